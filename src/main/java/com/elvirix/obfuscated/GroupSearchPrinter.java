/*
 * Formats a group search result as one block of console text with one line per group; request
 * failures are only logged.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

import java.util.Vector;

public class GroupSearchPrinter implements SearchGroupCallback {
	
	final PTTCli cli;
	
	public GroupSearchPrinter(PTTCli cli){
		this.cli = cli;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
	}

	@Override
	public void onResult(Vector<MyGroup> result) {
		StringBuffer sb = new StringBuffer();
		sb.append("Search Result: <ChannelName> (<Owner>)\n");
		// Each line shows the name, the type modifier in brackets and, when known, the owner's
		// username; an empty result prints just the header.
		for(MyGroup g : result){
			sb.append("  - "+g.group.getGroupName());
			sb.append(" [");
			sb.append(g.group.getTypeModifier());
			sb.append("] ");
			if(g.owner != null)
				sb.append("(Owner: "+g.owner.username+")");
			sb.append("\n");
		}
		
		cli.io.println(sb.toString());
	}

}

/*
 * Formats a user search result as one console block that starts with a header line.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.SearchUserCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

import java.util.Vector;

public class UserSearchPrinter implements SearchUserCallback {
	
	final PTTCli cli;
	
	public UserSearchPrinter(PTTCli cli){
		this.cli = cli;
	}

	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		// Failures are logged and not shown on the console.
		PTTCli.log.error("Search Users failed (code: "+errorCode+"): "+errorMsg);
		
	}

	@Override
	public void onResult(Vector<ClientData> users) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("Search User Result (Username - Alias): \n");
		// Each line lists the user id, username and alias separated by dashes; an empty result
		// prints just the header.
		for(ClientData cd : users){
			sb.append("  - "+cd.getUserId()+" - "+cd.getUsername()+" - "+cd.getAlias()+" \n");
		}
		
		
		cli.io.println(sb.toString());
		
	}

}

/*
 * Prints an error when switching into the group named groupName fails; a successful switch prints
 * nothing here, and request failures only reach the log.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class JoinGroupCallback implements SwitchGroupCallback {
	final PTTCli cli;
	final String groupName;
	
	public JoinGroupCallback(PTTCli cli, String groupName){
		this.cli = cli;
		this.groupName = groupName;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
	}

	@Override
	public void onGroupSwitchResponse(boolean result) {
		// error case 
		if(!result) // false == NOK
		{
			cli.io.println("Error: cant join group: "+groupName);
		}
		
	}

}

/*
 * Prints on the console whether rejecting a pending group request from userName succeeded; any
 * status other than RESPONSE_OKAY is printed as a failure, and request failures only reach the
 * log.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupMemberCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class RejectMemberCallback implements UpdateGroupMemberCallback {
	final PTTCli cli;
	final String userName;
	
	public RejectMemberCallback(PTTCli cli, String userName){
		this.cli = cli;
		this.userName = userName;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
		
	}

	@Override
	public void onUpdateGroupMemberResponse(int status) {
		if(status == RESPONSE_OKAY)
		{
			cli.io.println("Rejected group request from "+userName);
		}
		else
		{
			cli.io.println("Rejecting group request for "+userName+" failed");
		}
		
	}
	
}

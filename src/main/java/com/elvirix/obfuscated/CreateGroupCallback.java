/*
 * Handles the server's answer to creating a group. On RESPONSE_OKAY it joins the group under the
 * same name through cli.joinGroup, while pending and rejected outcomes are only printed.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class CreateGroupCallback implements UpdateGroupCallback {
	final PTTCli cli;
	final String groupName;
	
	public CreateGroupCallback(PTTCli cli, String groupName){
		this.cli = cli;
		this.groupName = groupName;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
		
	}

	@Override
	public void onUpdateGroupResponse(int responseStatus) {
		switch(responseStatus){
	
		case RESPONSE_OKAY:
			cli.joinGroup(groupName);
			break;
			
		case RESPONSE_PENDING:
			cli.io.println("Cant join directly. Group Admin/Owner will be notified.");
			break;
			
		case RESPONSE_REJECTED:
			cli.io.println("Creating group failed. Rejected");
			break;
			
		// Any other status is ignored without output, and request failures only reach the log.
		default:
			break;
		}
		
	}

}

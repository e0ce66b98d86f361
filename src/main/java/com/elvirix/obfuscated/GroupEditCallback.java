/*
 * Prints the server's answer to an update request for the given MyGroup; request failures are only
 * logged.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class GroupEditCallback implements UpdateGroupCallback {
	final PTTCli cli;
	final MyGroup group;
	
	public GroupEditCallback(PTTCli cli, MyGroup group){
		this.cli = cli;
		this.group = group;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
		
	}

	@Override
	public void onUpdateGroupResponse(int responseStatus) {
		// Okay and pending answers print the inner group descriptor, a rejection prints the whole
		// MyGroup, and any other status prints nothing.
		if (responseStatus == RESPONSE_OKAY) {
			cli.io.println("Update Group: "+group.group);
		} else if (responseStatus == RESPONSE_PENDING) {
			cli.io.println("Update Group - confirmation request send: "+group.group);
		} else if (responseStatus == RESPONSE_REJECTED) {
			cli.io.println("Update Group failed: "+group);
		}
		
	}

}

/*
 * Reports a failed access request for a private group found by GroupJoinOrCreateHandler, reading
 * the console and the group name from that handler.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

class GroupAccessRequestCallback implements UpdateMyGroupCallback {

	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
		
	}

	@Override
	public void onUpdateMyGroupResponse(int responseStatus) {
		// Only status 1 prints anything; any other status stays silent.
		if(responseStatus == 1)
			owner.cli.io.println("requesting group access failed. group: "+owner.groupName);
		
	}
	
	final GroupJoinOrCreateHandler owner;
	GroupAccessRequestCallback(GroupJoinOrCreateHandler owner){
		this.owner = owner;
	}
	
}

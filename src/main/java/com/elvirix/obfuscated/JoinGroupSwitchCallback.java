/*
 * Prints an error when switching into a public group found by GroupJoinOrCreateHandler fails,
 * taking the group name from that handler; success stays silent.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

class JoinGroupSwitchCallback implements SwitchGroupCallback {

	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
		
	}

	@Override
	public void onGroupSwitchResponse(boolean success) {
		if(!success)
			owner.cli.io.println("Error: can't join group: " + owner.groupName);
		
	}
	
	final GroupJoinOrCreateHandler owner;
	JoinGroupSwitchCallback(GroupJoinOrCreateHandler owner){
		this.owner = owner;
	}
	
}

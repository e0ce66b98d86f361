package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

/**
 * Access request callback for GroupJoinOrCreateHandler; only code 1 is reported, through the
 * owner's console.
 */
class GroupAccessRequestCallback implements UpdateMyGroupCallback {

	@Override
	public void onRequestFailed(int arg, int arg1, String arg2) {
		PTTCli.log.error("request failed ("+arg1+"):"+arg2);
		
	}

	@Override
	public void onUpdateMyGroupResponse(int arg0) {
		if(arg0 == 1)
			owner.cli.io.println("requesting group access failed. group: "+owner.groupName);
		
	}
	
	final GroupJoinOrCreateHandler owner;
	GroupAccessRequestCallback(GroupJoinOrCreateHandler owner){
		this.owner = owner;
	}
	
}

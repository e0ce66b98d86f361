package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

/**
 * Switch callback for GroupJoinOrCreateHandler; it reads the console and group name from its
 * owner.
 */
class JoinGroupSwitchCallback implements SwitchGroupCallback {

	@Override
	public void onRequestFailed(int arg0, int arg1, String arg2) {
		PTTCli.log.error("request failed ("+arg1+"):"+arg2);
		
	}

	@Override
	public void onGroupSwitchResponse(boolean arg0) {
		if(!arg0)
			owner.cli.io.println("Error: can't join group: " + owner.groupName);
		
	}
	
	final GroupJoinOrCreateHandler owner;
	JoinGroupSwitchCallback(GroupJoinOrCreateHandler owner){
		this.owner = owner;
	}
	
}

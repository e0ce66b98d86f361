/*
 * Prints a failed repeat access request for the named group; only status 1 prints, and other
 * statuses stay silent. It holds cli and groupName itself rather than reading them from a handler
 * as GroupAccessRequestCallback does.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class RequestGroupAccessCallback implements UpdateMyGroupCallback {
	final PTTCli cli;
	final String groupName;
	
	public RequestGroupAccessCallback(PTTCli cli, String groupName){
		this.cli = cli;
		this.groupName = groupName;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
	}

	@Override
	public void onUpdateMyGroupResponse(int responseStatus) {
		if(responseStatus == 1)
			cli.io.println("re-requesting group access failed. group: "+groupName);
	}
	

}

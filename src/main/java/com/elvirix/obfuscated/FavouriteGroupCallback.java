/*
 * Prints the outcome of setting or clearing the favourite flag on one of the user's groups; the
 * favourite field only chooses the wording of the success message.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class FavouriteGroupCallback implements UpdateMyGroupCallback {
	final PTTCli cli;
	final MyGroup group;
	final boolean favourite;
	
	public FavouriteGroupCallback(PTTCli cli, MyGroup group, boolean favourite){
		this.cli = cli;
		this.group = group;
		this.favourite = favourite;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
		
	}

	@Override
	public void onUpdateMyGroupResponse(int responseStatus) {
		
		// Only a status of 1 counts as an error, and it prints the whole MyGroup through its
		// string form; every other value is taken as success and prints the group name.
		if(responseStatus == 1){
			cli.io.println("Error: cant update group (code: "+responseStatus+"): "+group);
		}
		else{
			if(favourite){
				cli.io.println("Set favourite on group: "+group.group.getGroupName());
			}
			else{
				cli.io.println("UnSet favourite on group: "+group.group.getGroupName());
			}
		}
	}

}

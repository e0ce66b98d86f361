/*
 * Handles the answer to leaving a group, and optionally switches the user to the NULL group
 * afterwards.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

public class LeaveGroupCallback implements UpdateMyGroupCallback {
	final PTTCli cli;
	final MyGroup group;
	final boolean switchToNull;
	
	public LeaveGroupCallback(PTTCli cli, MyGroup group, boolean switchToNull){
		this.cli = cli;
		this.group = group;
		this.switchToNull = switchToNull;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
		
	}

	@Override
	public void onUpdateMyGroupResponse(int responseStatus) {
		
		// Status 1 is treated as an error; any other value counts as having left the group.
		if(responseStatus == 1){
			cli.io.println("Error: cant leave group (code: "+responseStatus+"): "+group);
		}
		else{
			cli.io.println("Left group: "+group.group.getGroupName());

			// The switch is sent as a raw PTTGroupSwitchRequest with id 0, the id GroupListPrinter
			// reports as the NULL group. It goes out only while connected, and a send failure is
			// logged rather than printed.
			if(switchToNull && cli.client.isConnected()){
				// switch to the NULL group
				try {
					cli.client.sendPacket( new PTTGroupSwitchRequest(0));
				} catch (PTTRemoteException e) {
					PTTCli.log.error("cant join the NULL group", e);
				}
			}
		}
	}

}

package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.Vector;

/**
 * Prints group requests and active group switches to the console.
 */
public class GroupListPrinter extends GroupListListener {

	final PTTCli cli;
	
	public GroupListPrinter(PTTCli cli) {
		super();
		this.cli = cli;
	}

	/**
     * called when a request from another client is cancelled
     * @param req the cancelled request
     * @param group the group for which the request was done
     */
	@Override
	public void onRequestNotificationCancelled(MyRequest req, MyGroup group) {
		StringBuffer sb = new StringBuffer();
		sb.append("request cancelled from: ");
		sb.append(req.client.alias);
		sb.append(" for group: ");
		sb.append(group.group.getGroupName());
		cli.io.println(sb.toString());
	}

	/**
     * called when a request from another client is received.
     * @param req the request
     * @param group the group for which the request was done
     */
	@Override
	public void onRequestNotification(MyRequest req, MyGroup group) {
		StringBuffer sb = new StringBuffer();
		sb.append("Got request from: ");
		sb.append(req.client.alias);
		sb.append(" for group: ");
		sb.append(group.group.getGroupName());
		// The printed commands take the requester's alias as their argument.
		sb.append("\n - To accept request send /accept ");
		sb.append(req.client.alias);
		sb.append("\n - To reject request send /reject ");
		sb.append(req.client.alias);
		cli.io.println(sb.toString());
	}

	/**
     * called when the active group changes
     * @param group the new active group.
     */
	@Override
	public void onActiveGroupSwitched(GroupDescriptor group) {
		// Group id 0 is the NULL group, the one LeaveGroupCallback switches to.
		if(group.getGroupId() != 0)
			cli.io.println("Changed Group: "+group.getGroupName());
		else
			cli.io.println("You are now in the NULL group.");
	}

	/**
	 * These group events are received but print nothing.
	 */
	@Override
	public void onGroupInvite(MyGroup group) {
		
	}

	@Override
	public void onGroupChanged(GroupDescriptor group) {
		
	}

	@Override
	public void onMyGroupsChanged(Vector myGroups) {
		
	}

	@Override
	public void onGroupOnlineUsersChanged(GroupDescriptor group) {
		
	}

}

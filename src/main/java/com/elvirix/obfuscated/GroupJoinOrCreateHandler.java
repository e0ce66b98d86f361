/*
 * Resolves a group name from search results. A matching public group is switched to, a matching
 * private one gets an access request, and no match creates the group. The follow-up callbacks read
 * cli and groupName back from this handler.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.PTTGroupTypeConstants;

import java.util.Vector;

public class GroupJoinOrCreateHandler implements SearchGroupCallback {
	
	final PTTCli cli;
	final String groupName;
	
	public GroupJoinOrCreateHandler(PTTCli cli, String groupName){
		this.cli = cli;
		this.groupName = groupName;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
		PTTCli.log.error("request failed ("+errorCode+"):"+errorMsg);
		
	}

	@Override
	public void onResult(Vector<MyGroup> result) {

		boolean found = false;
		for(MyGroup g : result){
			// Names match ignoring case, so "Team" selects "team"; the break means only the first
			// match is used.
			if(groupName.equalsIgnoreCase(g.group.getGroupName()))
			{
				found = true;
				// found the group
				if(g.group.getType() == PTTGroupTypeConstants.GROUP_TYPE_PUBLIC){
					// join direct
					cli.client.getGroupListController().switchGroup(g.group.getGroupId(), new JoinGroupSwitchCallback(this));
				}
				if(g.group.getType() == PTTGroupTypeConstants.GROUP_TYPE_PRIVATE){
					// private group: request access from the group admins
					cli.io.println("Info: Private group. sending access request to admins.");
					cli.client.getGroupListController().requestGroup(g.group.getGroupId(), new GroupAccessRequestCallback(this));
				}
				
				break;
			}
		}
		
		// A match of any other type sets found but runs neither branch, so nothing is joined or
		// created; an empty result creates the group.
		if(!found)
			cli.createGroup(groupName);
	}

}

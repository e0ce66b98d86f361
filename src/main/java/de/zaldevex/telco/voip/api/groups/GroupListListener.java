/*
 * Abstract base for group event listeners in which every hook has an empty body, so a subclass
 * overrides only the events it handles and nothing is abstract.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.Vector;

public abstract class GroupListListener
{
    /* Methoden */
	public void onActiveGroupSwitched(GroupDescriptor group) {}
    public void onGroupInvite(MyGroup group) {}
    public void onGroupChanged(GroupDescriptor group) {}
    public void onMyGroupsChanged(Vector myGroups) {}
    public void onGroupListUpdate(GroupDescriptor[] groups) {}
	public void onGroupOnlineUsersChanged(GroupDescriptor group) {}
    public void onRequestNotification(MyRequest groups, MyGroup me) {}
    public void onRequestNotificationCancelled(MyRequest group, MyGroup me) {}
}

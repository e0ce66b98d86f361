/*
 * Callback receiving the members of a group as an array of GroupMemberDescriptor.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

public interface GroupMembersCallback extends PTTApiCallback {
	public abstract void onResult(GroupMemberDescriptor[] members);
}

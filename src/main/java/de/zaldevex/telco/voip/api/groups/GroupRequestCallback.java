/*
 * Callback receiving the GroupDescriptor that answers a group request.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

public interface GroupRequestCallback extends PTTApiCallback {
	public abstract void onGroupResponse(GroupDescriptor group);
}

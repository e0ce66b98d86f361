/*
 * Callback for group updates whose int status is compared with the codes declared here: okay 0,
 * pending 1, rejected 2.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;

public interface UpdateGroupCallback extends PTTApiCallback {
	/* constant definitions */
	public static final int RESPONSE_OKAY = 0;
	public static final int RESPONSE_PENDING = 1;
	public static final int RESPONSE_REJECTED = 2;

	public abstract void onUpdateGroupResponse(int responseStatus);
}

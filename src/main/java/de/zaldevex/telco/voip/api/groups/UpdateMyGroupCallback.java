/*
 * Callback for MyGroup changes, reporting an int status against the codes declared here: okay 0,
 * pending 1 and rejected 2.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;

public interface UpdateMyGroupCallback extends PTTApiCallback {
	/* constant definitions */
	public static final int RESPONSE_OKAY = 0;
	public static final int RESPONSE_PENDING = 1;
	public static final int RESPONSE_REJECTED = 2;

	/* methods */
	public abstract void onUpdateMyGroupResponse(int responseStatus);
}

/*
 * Callback for member changes, reporting an int status with codes RESPONSE_OKAY 0 and
 * RESPONSE_ERROR 1.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;

public interface UpdateGroupMemberCallback extends PTTApiCallback {
	/* konstante definitions */
	public static final int RESPONSE_OKAY = 0;
	public static final int RESPONSE_ERROR = 1;

	public void onUpdateGroupMemberResponse(int status);
}

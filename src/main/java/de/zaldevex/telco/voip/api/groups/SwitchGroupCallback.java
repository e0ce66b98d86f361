/*
 * Callback reporting as a boolean whether a group switch succeeded.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;

public interface SwitchGroupCallback extends PTTApiCallback {
	public abstract void onGroupSwitchResponse(boolean result);
}

/*
 * Callback receiving a user search's result as a Vector of ClientData.
 */
package de.zaldevex.telco.voip.api.clients;

import de.zaldevex.telco.voip.api.PTTApiCallback;

import java.util.Vector;

public interface SearchUserCallback extends PTTApiCallback {
	/* öffentliche Methoden */
	public abstract void onResult(Vector<ClientData> result);
}

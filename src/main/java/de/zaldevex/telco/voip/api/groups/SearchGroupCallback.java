/*
 * Callback receiving group search results as a Vector of MyGroup.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;

import java.util.Vector;

public interface SearchGroupCallback extends PTTApiCallback {
	public void onResult(Vector<MyGroup> result);
}

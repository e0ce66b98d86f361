/*
 * Receives client list additions, changes and removals, each as a raw Vector.
 */
package de.zaldevex.telco.voip.api.clients;

import java.util.Vector;

public interface ClientListListener
{
    public void onClientAdded(Vector clients);
    public void onClientChanged(Vector clients);
    public void onClientRemoved(Vector usernames);
}

/*
 * Base class for connector event callbacks. Every method has an empty body, so a subclass
 * overrides only the events it cares about. PTTConnectorListenerList calls these methods when a
 * connector fires an event.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

public abstract class PTTConnectorListener {
	public void onConnectorStarted() {
	}

	public void onConnectorStopped() {
	}

	public void onAccountDataChanged(PTTConnectData connectData, PTTLoginData loginData) {
	}

	public void onPTTConnectStarted(PTTConnectData connectData, PTTLoginData loginData, boolean isReconnect) {
	}

	public void onPTTPacketReceived(PTTPacket packet) {
	}

	/**
	 * Arguments arrive unchanged from PTTConnectorListenerList.fireOnDisconnected.
	 */
	public void onPTTDisconnected(boolean wasConnected, int reason, String message, int otherClientId) {
	}

	public void onPTTConnected(PTTClientSocket socket, ClientDescriptor descriptor) {
	}

	public void onPTTClientOutOfDate(SoftwareUpdateDescriptor updateDescriptor) {
	}

	public void onPTTStatusListUpdate(StatusDescriptor[] availableStatus) {
	}

	public void onPTTStatusChanged(int newStatusCode) {
	}
}

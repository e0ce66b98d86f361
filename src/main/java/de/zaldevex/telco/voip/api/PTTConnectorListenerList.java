/*
 * Keeps the registered connector listeners and passes each event to them in registration order.
 * Registration is by object identity. The four connection events (connect started, connected,
 * disconnected, out of date) catch a RuntimeException per listener and log it, so the later
 * listeners still get the event. The other events let such an exception escape, which skips every
 * listener after the failing one.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PTTConnectorListenerList {
	private static final Log log = LogFactory.getLog(PTTConnectorListenerList.class);
	/**
	 * Raw Vector holding only PTTConnectorListener instances, as every fire method casts each
	 * element to that type.
	 */
	private Vector listeners = new Vector();

	/**
	 * Has no per-listener exception handling, so a RuntimeException from one listener stops this
	 * dispatch.
	 */
	public void fireOnConnectorStarted() {
		for (int i = 0; i < listeners.size(); i++) {
			((PTTConnectorListener) listeners.elementAt(i)).onConnectorStarted();
		}
	}

	public void fireOnConnectorStopped() {
		for (int i = 0; i < listeners.size(); i++) {
			((PTTConnectorListener) listeners.elementAt(i)).onConnectorStopped();
		}
	}

	public void fireOnAccountDataChanged(PTTConnectData connectData, PTTLoginData loginData) {
		for (int i = 0; i < listeners.size(); i++) {
			((PTTConnectorListener) listeners.elementAt(i)).onAccountDataChanged(connectData, loginData);
		}
	}

	/**
	 * A RuntimeException is logged with the listener's class name, and the loop goes on to the
	 * next listener.
	 */
	public void fireOnConnectStarted(PTTConnectData connectData, PTTLoginData loginData, boolean isReconnect) {
		for (int i = 0; i < listeners.size(); i++) {
			PTTConnectorListener listener = (PTTConnectorListener) listeners.elementAt(i);
			try {
				listener.onPTTConnectStarted(connectData, loginData, isReconnect);
			} catch (RuntimeException re) {
				log.error(listener.getClass().getName() + ".onPTTConnectStarted()", re);
			}
		}
	}

	public void fireOnConnected(PTTClientSocket socket, ClientDescriptor descriptor) {
		for (int i = 0; i < listeners.size(); i++) {
			PTTConnectorListener listener = (PTTConnectorListener) listeners.elementAt(i);
			try {
				listener.onPTTConnected(socket, descriptor);
			} catch (RuntimeException re) {
				log.error(listener.getClass().getName() + ".onPTTConnected()", re);
			}
		}
	}


	public void fireOnDisconnected(boolean wasConnected, int reason, String message, int otherClientId) {
		for (int i = 0; i < listeners.size(); i++) {
			PTTConnectorListener listener = (PTTConnectorListener) listeners.elementAt(i);
			try {
				listener.onPTTDisconnected(wasConnected, reason, message, otherClientId);
			} catch (RuntimeException re) {
				log.error(listener.getClass().getName() + ".onPTTDisconnected()", re);
			}
		}
	}


	public void fireOnSoftwareOutOfDate(SoftwareUpdateDescriptor updateDescriptor) {
		for (int i = 0; i < listeners.size(); i++) {
			PTTConnectorListener listener = (PTTConnectorListener) listeners.elementAt(i);
			try {
				listener.onPTTClientOutOfDate(updateDescriptor);
			} catch (RuntimeException re) {
				log.error(listener.getClass().getName() + ".onPTTClientOutOfDate()", re);
			}
		}
	}


	/**
	 * Duplicates are checked by reference (==), not equals, so the same instance is stored once
	 * while an equal but distinct object is added.
	 */
	public void addConnectListener(PTTConnectorListener listener) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.elementAt(i) == listener) {
				return;
			}
		}
		listeners.addElement(listener);
	}

	/**
	 * Removes the first entry identical to the argument; if it is not registered, nothing happens.
	 */
	public void removeConnectListener(PTTConnectorListener listener) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.elementAt(i) == listener) {
				listeners.removeElementAt(i);
				return;
			}
		}
	}

	public void fireOnPTTPacketReceived(PTTPacket packet) {
		for (int i = 0; i < listeners.size(); i++) {
			((PTTConnectorListener) listeners.elementAt(i)).onPTTPacketReceived(packet);
		}
	}

	public void fireOnPTTStatusListUpdate(StatusDescriptor[] availableStatus) {
		for (int i = 0; i < listeners.size(); i++) {
			((PTTConnectorListener) listeners.elementAt(i)).onPTTStatusListUpdate(availableStatus);
		}
	}

	public void fireOnPTTCurrentStatusChanged(int newStatusCode) {
		for (int i = 0; i < listeners.size(); i++) {
			((PTTConnectorListener) listeners.elementAt(i)).onPTTStatusChanged(newStatusCode);
		}
	}
}

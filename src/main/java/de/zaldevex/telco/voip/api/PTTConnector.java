/*
 * Abstract base for a push-to-talk connector. Subclasses supply the transport, properties, storage
 * and server data, while this class routes incoming packets to handlers registered per command
 * code, tracks notification subscription flags and a local busy state, and adds typed property
 * helpers. Packets enter through queueIncomingPacket. Start-call and voice-data packets run their
 * handlers at once on the calling thread. All other packets go into per-priority queues, which one
 * background thread drains, highest priority first. That thread starts on the first
 * addPacketHandler call, so packets queued before any handler is added wait until then.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PTTConnector {
	private static final Log log = LogFactory.getLog(PTTConnector.class);

	/**
	 * Busy states 0 to 3; setBusy accepts only these four values and rejects anything else.
	 */
	public final static int STATE_IDLE = 0;
	public final static int STATE_UNAVAILABLE = 1;
	public final static int STATE_IN_SESSION = 2;
	public final static int STATE_IN_PHONE_CALL = 3;

	/**
	 * Bit set of notification subscriptions; on each real change the whole set is sent to the
	 * server, not just the changed bits.
	 */
	private int subscriptions = 0;
	private int busyState = STATE_IDLE;
	/**
	 * Handlers per packet command code, run in the order they were added; duplicates are not
	 * filtered, so a handler added twice runs twice per packet.
	 */
	private Hashtable<Integer,Vector<PTTPacketHandler>> packetHandlers = new Hashtable<Integer,Vector<PTTPacketHandler>>();
	/**
	 * Pending packets keyed by priority; this map is also the monitor that the queue thread waits
	 * on and that producers notify.
	 */
	private final Hashtable<Integer,Vector<PTTPacket>> packetQueues = new Hashtable<Integer,Vector<PTTPacket>>();
	/**
	 * The single consumer of packetQueues; its loop never returns, so once started it stays alive
	 * and is never started a second time.
	 */
	private final Thread packetQueueThread = new Thread("packetQueueRunner") {
		public void run() {
			processPacketQueue();
		}
	};
	/**
	 * Protected so subclasses can fire connector events to the registered listeners.
	 */
	protected PTTConnectorListenerList connectListeners = new PTTConnectorListenerList();

	public abstract ObjectStore getStore(String tablename);
	public abstract boolean hasUDP();
	public abstract PTTConnection getConnection();
	public abstract boolean isConnected();
	public abstract int getCustomerId();
	public abstract int getGroupId();
	public abstract Date serverTime();
	public abstract int getUserId();
	public abstract ClientDescriptor getClientDescriptor();
	public abstract StatusDescriptor[] getStatusList();
	public abstract StatusDescriptor getStatusDescriptor(int statusId);
	public abstract PTTPlatform getPlatform();
	public abstract boolean isPttActive();
	public abstract String getProperty(String name);
	public abstract void setProperty(String name, String value);
	public abstract void onStoreReset();
	public abstract void resyncServerTime();
	public abstract PTTAudioFactory getAudioFactory();
	public abstract PTTPacket sendRequest(PTTPacket packet) throws IOException, InterruptedException;
	public abstract void sendRequest(PTTPacket packet, PTTResponseCallback callback);
	public abstract void sendPacket(PTTPacket packet) throws IOException;

	/**
	 * Does nothing and reports false here; only an overriding subclass gives it effect.
	 */
	public boolean haltCall() {

		return false;
	}

	/**
	 * Public fields that also have getters and setters; nothing in this class assigns them, so
	 * they stay null until set from outside.
	 */
	public GroupListController groupListController;
	public ClientListController clientListController;
	public CallController callController;
	public GenericMessageController messageController;

	public void addConnectorListener(PTTConnectorListener listener) {
		connectListeners.addConnectListener(listener);
	}


	public void removeConnectorListener(PTTConnectorListener listener) {
		connectListeners.removeConnectListener(listener);
	}

	/**
	 * The first registration also starts the queue thread, so queued packets are only handled once
	 * some handler exists.
	 */
	public void addPacketHandler(int packetCommandID, PTTPacketHandler handler) {
		if (!packetQueueThread.isAlive()) {
			packetQueueThread.start();
		}
		// The list for a code is created lazily on first registration for that code.
		Vector<PTTPacketHandler> packetHandlerList = packetHandlers.get(packetCommandID);
		if (packetHandlerList == null) {
			packetHandlerList = new Vector<PTTPacketHandler>();
			packetHandlers.put(packetCommandID, packetHandlerList);
		}
		packetHandlerList.addElement(handler);
	}

	protected void queueIncomingPacket(PTTPacket packet) {
		// packet codes 11 and 14 are handled at once, all others are queued by priority
		if (packet.getCode() == PTTProtocol.PTT_STARTCALL_REQUEST
 || packet.getCode() == PTTProtocol.PTT_VOICEDATA) {
			// Runs on the caller's thread, bypassing the queues, so these packets are never
			// delayed behind queued ones; an IOException is logged here instead of reaching the
			// caller.
			try {
				runPacketHandler(packet);
			} catch (IOException ioe) {
				log.warn("IOException in serialized packetHandler", ioe);
			}
		}
		else {
			// Holding the lock covers get-or-create of the queue and the add, so the consumer
			// never sees a half-built queue.
			synchronized (packetQueues) {
				Vector<PTTPacket> packetQueue = packetQueues.get(packet.getPriority());
				if (packetQueue == null) {
					packetQueue = new Vector<PTTPacket>();
					packetQueues.put(packet.getPriority(), packetQueue);
				}
				packetQueue.add(packet);
				// notify, not notifyAll, is enough because only packetQueueThread ever waits on
				// this monitor.
				packetQueues.notify();
			}
		}
	}

	/**
	 * Each pass takes at most one packet from the highest non-empty priority queue, or waits when
	 * all are empty. After a wake-up, packet is still null, so the pass ends and the next pass
	 * rescans. Handlers run after the lock is released, so producers are not blocked while a
	 * handler works.
	 */
	final void processPacketQueue() {
		while (true) {
			long start = System.currentTimeMillis();
			PTTPacket packet = null;
			try {
				synchronized (packetQueues) {
					// Reset after the lock is acquired, so time spent waiting for the lock is not
					// counted in the handler timing.
					start = System.currentTimeMillis();
					// priority 0 first, then 1, then 2
					Vector<PTTPacket> packetQueue = packetQueues.get(PTTPacket.PRIORITY_HIGH);
					if (packetQueue == null || packetQueue.isEmpty()) {
						packetQueue = packetQueues.get(PTTPacket.PRIORITY_NORMAL);
					}
					if (packetQueue == null || packetQueue.isEmpty()) {
						packetQueue = packetQueues.get(PTTPacket.PRIORITY_LOW);
					}
					if (packetQueue != null && !packetQueue.isEmpty()) {
						packet = packetQueue.remove(0);
					}
					if (packet == null) {
						// wait releases the lock so producers can add packets; a spurious wake-up
						// just leads to another empty scan.
						packetQueues.wait();
					}
				}
				if (packet != null) {
					runPacketHandler(packet);
				}
			} catch (IOException ioe) {
				log.warn("failed to runPacketHandler", ioe);
			} catch (InterruptedException ie){
				log.warn("incoming packet queue interrupted", ie);
			}
			long diff = System.currentTimeMillis() - start;
			// Only passes that handled a packet are timed; for example, handlers taking 150 ms for
			// one packet log a warning with its code and 150ms.
			if (diff > 100 && packet != null) {
				log.warn("long running packet handler(s) for packet cmd " + packet.getCode() + " took " + diff + "ms");
			}
		}
	}

	/**
	 * Runs every handler registered for the packet's code, in registration order; with none
	 * registered, nothing happens. A RuntimeException from one handler is logged and the rest
	 * still run. An IOException propagates and skips the remaining handlers.
	 */
	protected void runPacketHandler(PTTPacket packet) throws IOException {
		Vector<PTTPacketHandler> packetHandlerList = packetHandlers.get(packet.getCode());
		if (packetHandlerList != null) {
			for (int i = 0; i < packetHandlerList.size(); i++) {
				PTTPacketHandler h = packetHandlerList.elementAt(i);
				try {
					h.processPacket(packet);
				} catch (RuntimeException re) {
					log.error(h.getClass() + ".process(" + packet.getCode() +")", re);
				}
			}
		}
	}

	/**
	 * A null value is passed to setProperty as null rather than as the text "null".
	 */
	public void setIntProperty(String property, Integer value) {
		setProperty(property, value == null ? null : value.toString());
	}

	public void setIntProperty(String property, int i) {
		setProperty(property, Integer.toString(i));
	}

	public void setLongProperty(String property, Long value) {
		setProperty(property, value == null ? null : value.toString());
	}

	public void setLongProperty(String property, long l) {
		setProperty(property, Long.toString(l));
	}

	public void setBoolProperty(String property, Boolean b) {
		setProperty(property, b == null ? null : b.toString());
	}

	public void setBoolProperty(String property, boolean b) {
		setProperty(property, Boolean.toString(b));
	}

	/**
	 * Sends only when the flag set actually changes. For example, with flags 0b0101,
	 * setSubscription(0b0100) does nothing, while setSubscription(0b0010) makes 0b0111 and sends
	 * it. While disconnected the flags change locally only, and a failed send is logged with the
	 * local flags kept.
	 */
	public void setSubscription(int subscription) {
		if (!hasSubscription(subscription)) {
			subscriptions |= subscription;
			try {
				if (isConnected()) {
					sendPacket(new PTTChangeNotificationSubscription(subscriptions));
				}
			} catch (IOException e) {
				log.warn("failed to send subscription change", e);
			}
		}
	}

	/**
	 * Acts only when every bit of the mask is set. For example, with flags 0b0101,
	 * clearSubscription(0b0011) sees 0b0001 != 0b0011 and clears nothing, not even bit 0b0001.
	 */
	public void clearSubscription(int subscription) {
		if (hasSubscription(subscription)) {
			subscriptions &= ~subscription;
			try {
				if (isConnected()) {
					sendPacket(new PTTChangeNotificationSubscription(subscriptions));
				}
			} catch (IOException e) {
				log.warn("failed to send subscription change", e);
			}
		}
	}

	public boolean hasSubscription(int subscription) {
		// True only when all bits of the mask are set, so a mask of 0 always yields true.
		return (subscriptions &  subscription) == subscription;
	}

    /**
     * Status requests are sent without a callback, and the state is recorded at once, without
     * waiting for the server's answer. STATE_IN_SESSION is refused unless the current state is
     * idle. STATE_IN_PHONE_CALL records the state without sending anything. Unknown values return
     * false and leave the state unchanged.
     */
    public boolean setBusy(final int state) {
        switch(state){
            case STATE_IDLE:
                sendRequest(new PTTSwitchStatusRequest(StatusDescriptor.STATUS_ID_REQUEST_DEFAULT), null);
                break;
            case STATE_UNAVAILABLE:
                sendRequest(new PTTSwitchStatusRequest(StatusDescriptor.STATUS_ID_UNAVAILABLE),null);
                break;
            case STATE_IN_SESSION:
                if(getBusy() != STATE_IDLE) {
                    return false;
                }
                sendRequest(new PTTSwitchStatusRequest(StatusDescriptor.STATUS_ID_BUSY), null);
                break;
            case STATE_IN_PHONE_CALL:
            	break;
            default:
                return false;
        }
        busyState = state;
        return true;
    }
	
	/*
	 * getter for busy state
	 */
	public int getBusy() {
		// The value from the last accepted setBusy call, not a status read back from the server.
		return busyState;
	}

	/**
	 * @return The current subscription flags
	 */
	protected int getSubscriptionFlags() {
		return subscriptions;
	}

	public String getProperty(String property, String defaultValue) {
		String value = getProperty(property);
		// Only null falls back to the default; an empty string is returned as it is.
		return value == null ? defaultValue : value;
	}

	/**
	 * Missing or unparsable values give the default; for example, "12a" or "" returns
	 * defaultValue.
	 */
	public int getIntProperty(String property, int defaultValue) {
		String s = getProperty(property);
		if (s == null) {
			return defaultValue;
		}
		int value;
		try {
			value = Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			value = defaultValue;
		}
		return value;
	}

	public long getLongProperty(String property, long defaultValue) {
		String s = getProperty(property);
		if (s == null) {
			return defaultValue;
		}
		long value;
		try {
			value = Long.parseLong(s);
		} catch (NumberFormatException nfe) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * A missing property gives false; otherwise only y, on, true, 1 or yes, in any case, give
	 * true, and anything else, such as "no", gives false.
	 */
	public boolean getBoolProperty(String property) {
        String p = getProperty(property);
        if(p == null){
        	return false;
        }
        p = p.toLowerCase();
        return stringIsTrue(p);
    }

    /**
     * The default applies only when the property is missing; a present but unrecognised value such
     * as "maybe" gives false, not the default.
     */
    public boolean getBoolProperty(String property, boolean defaultvalue) {
        String p = getProperty(property);
        if (p == null) {
       	return defaultvalue;
        }
        p = p.toLowerCase();
        return stringIsTrue(p);
    }
    
    private static boolean stringIsTrue(String p) {
        if (p == null) {
            return false;
        }
        p = p.toLowerCase();
        // Exact matches after lower-casing, so " yes" with a space or "enabled" count as false.
        return (p.equals("y") || p.equals("on") || p.equals("true") || p.equals("1") || p.equals("yes")); 
    }
    
	public void setAudioBuffer(int bufferMilliseconds) {
		// Stored as a decimal string under ptt.audio.buffer, the key that getAudioBuffer reads.
		setProperty("ptt.audio.buffer", bufferMilliseconds + "");
	}

	public int getAudioBuffer() {
		// Falls back to 200 ms when the property is missing or not a valid integer.
		return getIntProperty("ptt.audio.buffer", 200);
	}

	public ClientListController getClientListController() {
		return clientListController;
	}

	public void setClientListController(ClientListController clientListController) {
		this.clientListController = clientListController;
	}

	public GroupListController getGroupListController() {
		return groupListController;
	}

	public void setGroupListController(GroupListController groupListController) {
		this.groupListController = groupListController;
	}

	public CallController getCallController() {
		return callController;
	}

	public void setCallController(CallController callController) {
		this.callController = callController;
	}

	public GenericMessageController getMessageController() {
		return messageController;
	}

	public void setMessageController(GenericMessageController messageController) {
		this.messageController = messageController;
	}
}

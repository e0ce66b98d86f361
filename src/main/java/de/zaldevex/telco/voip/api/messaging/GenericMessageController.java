/*
 * Routes incoming message notifications from the connector to one handler per message type, kept
 * in a shared table keyed by type. The constructor registers a packet handler that passes each
 * notification to onMessageNotification. It also registers a listener that resets every handler
 * when the account changes and saves them all when the connector stops. getHandler creates and
 * loads handlers on demand, and saveMessages persists them; both hold the table's lock while they
 * work.
 */
package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericMessageController {
	static final Log log = LogFactory.getLog(GenericMessageController.class);

    private GenericMessage lastMessage;
    /**
     * Keys are MessageType objects plus the audit chat type constant, and values are
     * GenericMessageTypeHandler instances. A handler enters the table only after a successful load
     * in getHandler.
     */
    Hashtable handlers = new Hashtable();

    private PTTConnector connector;

    public GenericMessageController(PTTConnector connector) {
        this.connector = connector;
        connector.addPacketHandler(PTTProtocol.PTT_MESSAGE_NOTIFICATION, new PTTPacketHandler() {
            @Override
            public void processPacket(PTTPacket packet) throws IOException {
                PTTMessageNotification notification = (PTTMessageNotification) packet;
				// The notification is closed in finally, so it is released even when routing
				// throws.
				try {
					onMessageNotification(notification);
				} finally {
					notification.close();
				}
            }
        });
        connector.addConnectorListener(new PTTConnectorListener() {
            @Override
            public void onAccountDataChanged(PTTConnectData connectData, PTTLoginData loginData) {
                log.info("account changed: resetting messages");
                for (Enumeration h = handlers.keys(); h.hasMoreElements(); )
                    ((GenericMessageTypeHandler) handlers.get(h.nextElement())).resetAll();
            }

            @Override
            public void onConnectorStopped() {
				saveMessages();
            }
        });
    }

    final void onMessageNotification(PTTMessageNotification notification) {
		GenericMessageTypeHandler messageTypeHandler;
		MessageType messageType;
		// Audit notifications skip the type lookup and go to the handler stored under the audit
		// chat type. messageType stays null, so the subtype check below is skipped.
		if (notification.getNotificationType() == PTTMessageNotification.TYPE_AUDIT) {
			messageType = null;
			messageTypeHandler = (GenericMessageTypeHandler) handlers.get(PTTMessageConstants.AUDIT_CHAT_TYPE);
		} else {
			messageType = notification.getMessage().getType();
			if (messageType == null)
				return;

			synchronized (handlers) {
				// The exact type is tried first, then the base type with subtype 0. For example,
				// type 5 subtype 3 with no exact handler falls back to the handler for (5, 0).
				messageTypeHandler = (GenericMessageTypeHandler) handlers.get(messageType);
				if (messageTypeHandler == null)
					messageTypeHandler = (GenericMessageTypeHandler) handlers.get(
							new MessageType(messageType.getType(),0));
			}
		}

        // Without a matching handler the notification is dropped, and lastMessage keeps its
        // previous value.
        if (messageTypeHandler != null) {
            lastMessage = messageTypeHandler.getMessage(notification);
            if (messageType != null && (messageType.getSubType() == 1 || messageType.getSubType() == 2))
                lastMessage = messageTypeHandler.getMessage(notification);
            messageTypeHandler.onMessageNotification(notification);
        }
    }

    public GenericMessage getLastMessage() {
        return lastMessage;
    }

    public GenericMessageTypeHandler getHandler(MessageType messageType) {
        if (messageType == null)
            throw new IllegalArgumentException("messageType is null");

        synchronized (handlers) {

            GenericMessageTypeHandler handler = (GenericMessageTypeHandler) handlers.get(messageType);
            if (handler == null) {

                handler = new GenericMessageTypeHandler(messageType, connector);
                boolean ok = false;
                int tries = 0;
                // tries is incremented before the test, so the first pass checks 1 < 2 and the
                // next check is 2 < 2, which ends the loop after one load attempt.
                while (!ok && ++tries < 2) {
                    try {
                        handler.load();
                        handlers.put(messageType, handler);
                        ok = true;

                    } catch (Exception e) {
                        log.error("tried " + tries + " times to load messages", e);
                    }
                }
            }
            // When loading failed, the new handler is still returned but not stored, so the next
            // call builds and loads a fresh one.
            return handler;
        }
    }

    public void saveMessages() {
    	log.info("save messages");
		synchronized (handlers) {
			for (Enumeration h = handlers.keys(); h.hasMoreElements(); ) {
				GenericMessageTypeHandler handler = (GenericMessageTypeHandler) handlers.get(h.nextElement());
				// A failing save is logged, and the loop goes on with the remaining handlers.
				try {
					log.info("save messages: "+handler.getMessageType());
					handler.save();
				} catch (IOException e) {
					log.warn("messages",e);
				}
			}
		}
	}

}

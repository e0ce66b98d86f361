/*
 * Keeps every message of one message type in memory as trees and syncs them with a store and the
 * server. load() must run first: it opens the store named "user.messages.<type>" and rebuilds root
 * messages, keyed by id, with their children. Local submissions are stored under a temporary
 * negative id until the server answers, then moved to the server root id. Server notifications
 * create, update or delete messages in these trees. Changes are saved, passed to registered
 * listeners and can play a throttled tone, while read and receive dates are pushed back to the
 * server as recipient-info requests.
 */
package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterList;
import de.zaldevex.telco.voip.protocol.packets.PTTDeleteMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateRecipientInfoRequest;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericMessageTypeHandler implements PTTMessageConstants {

	static final Log log = LogFactory.getLog(GenericMessageTypeHandler.class);

	private ObjectStore store;
	/**
	 * Set by load; until then resetAll does nothing, listRoots throws, and addListener does not
	 * call back.
	 */
	private boolean started = false;
	/**
	 * Maps an Integer key to a root message: the message's own id for local messages (negative
	 * while unsent) and the server root id for server trees; children are reached only through
	 * their root.
	 */
	Hashtable messageTrees = new Hashtable();
	private Vector listeners = new Vector();

	/**
	 * Time of the last message that could trigger playSound, used to hold back tones within 2000
	 * ms.
	 */
	private volatile long lastMessageArriveTime = 0;

	private MessageType messageType;

	private PTTConnector client;

	public GenericMessageTypeHandler(MessageType messageType,
			PTTConnector client) {
		if (messageType == null || client == null) {
			throw new IllegalArgumentException("null argument");
		}
		this.messageType = messageType;
		this.client = client;
	}

	private String getPrefix(MessageType type) {
		return "user.messages." + type.toString();
	}

	public MessageType getMessageType() {
		return messageType;
	}

	/**
	 * Clears the trees and deletes every stored object, then tells listeners to reload; before
	 * load the store is still unset.
	 */
	public void resetAll() {
		if (!started) {
			return;
		}
		log.info(getMessageType() + ": reset messages");
		messageTrees.clear();
		store.deleteAll();
		fireOnControllerLoadOrReset();
	}

	/**
	 * Each listener's exception is logged so the remaining listeners are still notified.
	 */
	private void fireOnControllerLoadOrReset() {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				((GenericMessageListener) listeners.elementAt(i))
						.onControllerLoadOrReset();
			} catch (Exception e) {
				log.warn(
						"could not invoke listener or listerner has thrown an error",
						e);
			}
		}
	}

	/**
	 * A listener added after load is called at once so it can read the current roots.
	 */
	public void addListener(GenericMessageListener l) {
		if (listeners.contains(l)) {
			return;
		}
		listeners.addElement(l);
		if (started) {
			l.onControllerLoadOrReset();
		}
	}

	public void removeListener(GenericMessageListener l) {
		if (listeners != null && l != null) {
			listeners.removeElement(l);
		}
	}

	public void load() throws Exception {
		// started is set before the store is opened, so it stays true even if loading fails below.
		started = true;

		log.info(getMessageType() + ": load");

		store = client.getStore(getPrefix(messageType));
		try {
			// Objects are taken from the front and removed, so each is handled exactly once in
			// listing order.
			Vector msgStores = store.listAll();
			log.debug("store has " + msgStores.size() + " objects");
			Hashtable trees = new Hashtable();
			Hashtable messageMap = new Hashtable();
			while (msgStores.size() > 0) {
				StoredObject obj = (StoredObject) msgStores.elementAt(0);
				msgStores.removeElementAt(0);
				try {
					// "r" is the root id and "m" the message id, both -1 when missing.
					int rootId = obj.getIntValue("r", -1);
					int msgId = obj.getIntValue("m", -1);

					// This exception is caught by the inner handler below, so one bad object is
					// logged and skipped without stopping the load.
					if (rootId < 0 || msgId == 0) {
						throw new RuntimeException("invalid id");
					}

					// Root id 0 marks a message never accepted by the server; it is keyed by its
					// own message id, the same key submitMessageAsync uses.
					if (rootId == 0) {
						// local message
						GenericMessage msg = new GenericMessage(obj);
						int fixedMsgId = msgId;
						if (trees.containsKey(new Integer(fixedMsgId))) {
							throw new RuntimeException(
									"Duplicate message tree "
											+ fixedMsgId);
						}

						trees.put(new Integer(fixedMsgId), msg);
						messageMap.put(rootId + "/" + msgId, msg);
					} else if (msgId == 1) {
						// server root message
						GenericMessage msg = new GenericMessage(obj);
						// A second object with the same root id is logged and dropped; the first
						// one stays.
						if (trees.containsKey(new Integer(rootId))) {
							throw new RuntimeException(
									"Duplicate message tree "
											+ rootId);
						}

						trees.put(new Integer(rootId), msg);
						messageMap.put(rootId + "/" + msgId, msg);
					} else {
						// server child message
						int parentId = obj.getIntValue("p", -1);
						GenericMessage parentMsg;
						if (parentId > 0
								&& (parentMsg = (GenericMessage) messageMap
										.get(rootId + "/" + parentId)) != null) {
							GenericMessage msg = new GenericMessage(obj);
							parentMsg.addChild(msg);
							messageMap.put(rootId + "/" + msgId,
									msg);
						}
					}
				} catch (Exception ee) {
					// All parameters are dumped so the failing object can be identified in the
					// log.
					StringBuffer buf = new StringBuffer();
					String names[] = obj.getParamNames();
					for (int i = 0; i < names.length; i++) {
						buf.append(names[i]);
						buf.append("=");
						buf.append(obj.getTextValue(names[i]));
						buf.append("\n");
					}
					log.error("Failed to load message. Message details:\n"
							+ buf, ee);
				}
			}

			// The new map replaces the old one only after every object was handled; messageMap is
			// only needed while loading.
			messageTrees = trees;
			log.info(getMessageType() + ": loaded "
					+ trees.size() + " messages");
		} catch (Exception ee) {
			// A failure outside the per-object handler, such as listing the store, wipes the store
			// and rethrows, so listeners are not notified.
			log.error("load", ee);
			store.deleteAll();
			throw ee;
		}

		fireOnControllerLoadOrReset();
	}

	/**
	 * Each root saves its whole subtree, so the count logged is the number of trees, not messages.
	 */
	public void save() throws IOException {
		Enumeration iter = messageTrees.elements();
		int count = 0;

		while (iter.hasMoreElements()) {
			GenericMessage m = (GenericMessage) iter.nextElement();
			m.saveRecursive();
			count++;
		}
		log.info(getMessageType() + ": saved " + count
				+ " messages");
	}

	public GenericMessage newMessage(int clientSubType) {
		// A handler with subtype 0 accepts any client subtype; for example type (T,0) with client
		// subtype 3 gives a message of type (T,3), while a handler of (T,2) rejects 3.
		if (messageType.getSubType() != 0
				&& messageType.getSubType() != clientSubType) {
			throw new IllegalArgumentException("");
		}

		return new GenericMessage(store, new MessageType(messageType.getType(),
				clientSubType));
	}

	/**
	 * A filter with subtype 0 matches all subtypes of its type; otherwise type and subtype must
	 * both be equal.
	 */
	public Vector listRoots(MessageType filter) {
		if (!started) {
			throw new IllegalStateException("Controller hasn't been started yet");
		}

		Vector result = new Vector();
		Enumeration iter = messageTrees.elements();
		while (iter.hasMoreElements()) {
			GenericMessage m = (GenericMessage) iter.nextElement();
			// subtype 0 matches every subtype of the filter's type
			if (filter.getSubType() == 0 ? m.getType()
					.getType() == filter.getType()
					: m.getType().equals(filter)) {
				result.addElement(m);
			}
		}
		return result;
	}

	/**
	 * Returns null at once without waiting for the server's answer.
	 */
	public String submitMessage(GenericMessage message)
			throws IOException, InterruptedException {

		submitMessageAsync( message);
		return null;
	}

	public void submitMessageAsync( GenericMessage message)
			throws IOException {

		// messages within an existing tree are not supported
		if (message.getRootId() != 0) {
			throw new RuntimeException("Not yet implemented");
		}

		// new Message submit
		// which does not belong to any existing tree.
		// ROOT = NEW / MSG = NEW
		if (message.getMessageId() == 0) {
			// find a new id for our local database
			int newMsgId = 1;
			Hashtable tmpId = messageTrees;
			if (tmpId != null) {
				synchronized (tmpId) {
					while (messageTrees.get((newMsgId * -1)) != null) {
						newMsgId++;
					}
				}
			}
			message.setMessageId(newMsgId * -1);
			log.debug("msgId: " + message.getMessageId());
		}

		// Parameter 90 holds the last failure reason; it is cleared before each attempt and set
		// again by the callbacks on failure.
		message.getAttributes().setTextParam(90, null);
		PTTSubmitMessageRequest req = new PTTSubmitMessageRequest(
				message.createDescriptorForSubmit());
		message.createPartsForSubmit( req.getParts());

		if (message.getSender() == null && client.getClientDescriptor() != null) {
			message.setSender(new MessageSenderDescriptor(client
					.getClientDescriptor()));
		}
		if (message.getAttributes().getDateParam(2) == null) {
			message.getAttributes().setDateParam(2,
					client.serverTime());
		}

		// The message is shown to listeners under its temporary key before the server answers.
		synchronized (messageTrees) {
			messageTrees.put(new Integer(message.getMessageId()), message);
		}
		fireOnCreatedOrChanged(message, true);

		client.sendRequest(
				req,
				new PTTResponseCallback() {
					public void onResponseReceived(PTTPacket response) {
						// Any other packet type is only logged, and the message stays under its
						// temporary key.
						if (!(response instanceof PTTUpdateMessageResponse)) {
							log
									.debug("submit: unexpected packet");
							return;
						}

						PTTUpdateMessageResponse resp = (PTTUpdateMessageResponse) response;
						if (resp.isSuccessful()) {
							log.debug("submit: succeeded; tmpMsgId: "
									+ message.getMessageId()
									+ ", serverMsgId: " + resp.getMessageId()
									+ "/" + resp.getRootId());

							// Moves the message under one lock: the temporary key is removed, the
							// server ids are adopted and the root id becomes the new key, for
							// example -1 becomes 57.
							synchronized (messageTrees) {
								messageTrees.remove(new Integer(
										message.getMessageId()));
								message.setRootId(resp.getRootId());
								message.setMessageId(resp.getMessageId());
								messageTrees.put(
													new Integer(message.getRootId()),
													message);
								fireOnCreatedOrChanged(message, true);
							} // synch
						} else {
							log
									.debug("submit: failed on server");
							// On rejection the message keeps its temporary key and carries the
							// server's reason so listeners can show it.
							message.getAttributes().setTextParam(90,
									resp.getFailureReason());
							fireOnCreatedOrChanged(message, true);
						}
					}

					public void onRequestFailed(int requestId, int errorCode,
							String errorMessage) {
						log
								.debug("submit: request failed");
						// A transport failure is reported the same way, with the error text in
						// parameter 90.
						message.getAttributes().setTextParam(90,
								errorMessage);
						fireOnCreatedOrChanged(message, true);
					}
				});
	}

	final void fireOnCreatedOrChanged(GenericMessage msg, boolean isLocal) {
		// Without a client descriptor nothing is saved and no listener is called.
		if (msg == null || client == null || client.getClientDescriptor() == null) {
			return;
		}
		if(msg.getSenderId()==0)
		msg.setSender(new MessageSenderDescriptor(client.getClientDescriptor()));

		// The message is saved before listeners run, so they see the stored state.
		trySave(msg);

		// Only a remote, unread message from another user counts as arrived;
		// onMessageCreatedOrChanged is called in every case.
		if (!isLocal && !msg.isRead() && msg.getSenderId() != client.getUserId()) {
			playSound();
		}

		for (int i = 0; i < listeners.size(); i++) {

			try {
				GenericMessageListener l = ((GenericMessageListener) listeners
						.elementAt(i));
				if(!isLocal && !msg.isRead() && msg.getSenderId() != client.getUserId())
					l.onMessageArrived(msg);
				l.onMessageCreatedOrChanged(msg, isLocal);
			} catch (Exception e) {
				log.warn(
						"could not invoke listener or listerner has thrown an error",
						e);
			}
		}
	}

	/**
	 * The tone is skipped when the property is off or getBusy() returns 1. The arrival time is
	 * updated even when no tone plays, so with messages at 0, 1500 and 3000 ms only the first
	 * plays, because each gap is 1500 ms.
	 */
	private void playSound() {
		if (client.getBoolProperty(
				"ptt.sound.message", true)
				&& client.getBusy() != 1) {
			long now = System.currentTimeMillis();
			if (now - lastMessageArriveTime > 2000) {
				client.getAudioFactory().playTone(
						ToneGenerator.getMessageTone(), false);
			}
			lastMessageArriveTime = now;
		}
	}

	private void fireOnDeleted(GenericMessage msg, boolean isLocal) {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				((GenericMessageListener) listeners.elementAt(i))
						.onMessageDeleted(msg, isLocal);
			} catch (Exception e) {
				log.warn(
						"could not invoke listener or listerner has thrown an error",
						e);
			}
		}
	}

	/**
	 * Message id 1 means the root itself; other ids are searched inside the root's tree, giving
	 * null when the root is unknown.
	 */
	public GenericMessage getMessage(PTTMessageNotification pkt) {
		MessageDescriptor md = pkt.getMessage();

		GenericMessage root = (GenericMessage)messageTrees.get(new Integer(md.getRootId()));
		GenericMessage msg = (md.getMessageId() == 1) ?root
				: (root == null ? null : root.findChild(md.getMessageId()));
		return msg;
	}

	public void onMessageNotification(PTTMessageNotification pkt) {
		log.debug("Notification: " + pkt);

		MessageDescriptor md = pkt.getMessage();

		GenericMessage root =(GenericMessage)messageTrees.get(new Integer(md.getRootId()));

		GenericMessage msg = (md.getMessageId() == 1) ? root
				: (root == null ? null : root.findChild(md.getMessageId()));

		// Any type other than NEW_OR_CHANGED or AUDIT is handled as a delete.
		boolean isUpdateAllowed = pkt.getNotificationType() == PTTMessageNotification.TYPE_AUDIT;
		boolean isUpdate = (pkt.getNotificationType() == PTTMessageNotification.TYPE_NEW_OR_CHANGED || isUpdateAllowed);

		// delete notification
		// -------------------
		if (!isUpdate) {
			// A delete for an unknown message is ignored; only a root is removed from the map, a
			// child is only deleted.
			if (msg != null) {
				if (msg == root) {
					messageTrees.remove(new Integer(md.getRootId()));
				}
				msg.deleteMessage();
				fireOnDeleted(msg, false);
			}
		} else if (msg != null) {
			// update notification
			// -------------------
			updateMessage(msg, md, pkt.getParts());
			fireOnCreatedOrChanged(msg, false);
		} else {
			// A non-root message whose root is unknown is dropped.
			if (root == null) {
				// new root
				// --------
				boolean isRootMsg = md
						.getMessageId() == 1;
				if (isRootMsg) {
					msg = new GenericMessage(store,
							md.getType(), md.getRootId(), md.getMessageId());
					updateMessage(msg, md, pkt.getParts());
					messageTrees.put(new Integer(md.getRootId()), msg);
					fireOnCreatedOrChanged(msg, false);
				}
			} else {
				// new child
				// ---------
				if (md.getParentId() != 1) {
					root = root.findChild(md.getParentId());
				}
				if (root != null) {
					msg = new GenericMessage(store,
							md.getType(), md.getRootId(), md.getMessageId());
					updateMessage(msg, md, pkt.getParts());
					root.addChild(msg);
					fireOnCreatedOrChanged(msg, false);
				}
			}
		}
	}

	/**
	 * After copying the server data, finds the current user's recipient entry. When it is missing,
	 * subtype 2 uses a new entry without dates, so local dates get pushed. Other subtypes take the
	 * first recipient and switch whenever another has an earlier receive or read date while both
	 * dates are set.
	 */
	private void updateMessage(GenericMessage msg,
			MessageDescriptor md, MessageParts parts) {
		msg.updateMessage(md, parts);

		ClientDescriptor cd = client.getClientDescriptor();
		if(cd==null){
			return;
		}
		GenericMessageRecipientInfo info = msg.findRecipient(cd.userId);
		if (info == null) {
			if (msg.getType().getSubType() == 2) {
				info = new GenericMessageRecipientInfo(cd.userId);
				info.setUserAlias(cd.alias);
				info.setUsername(cd.username);
			} else

			{

				Enumeration enumer = msg.getRecipients();
				while (enumer.hasMoreElements()) {
					GenericMessageRecipientInfo msgInfo = (GenericMessageRecipientInfo) enumer
							.nextElement();
					if (msgInfo == null) {
						continue;
					}
					if (info == null) {
						info = msgInfo;
					}
					if (info.getReceiveDate() != null
							&& msgInfo.getReceiveDate() != null
							&& info.getReceiveDate().after(
									msgInfo.getReceiveDate())) {
						info = msgInfo;
					}
					if (info.getReadDate() != null
							&& msgInfo.getReadDate() != null
							&& info.getReadDate().after(msgInfo.getReadDate())) {
						info = msgInfo;
					}
				}
			}
		}

		// The message is marked received whenever any entry is found, and read only when that
		// entry has a read date.
		if (info != null) {
			if (info.getReceiveDate() != null) {
				msg.setReceived();
			}
			if (info.getReadDate() != null) {
				msg.setRead();
			}

			msg.setReceived();

			tryUpdateRecipientInfo(msg, info);
		}
	}

	/**
	 * Sends only the dates the entry lacks but the message has: read as parameter 5 and received
	 * as parameter 4. The message is saved right away whether or not a request goes out.
	 */
	private void tryUpdateRecipientInfo(final GenericMessage message,
			final GenericMessageRecipientInfo info) {
		ParameterList pl = new ParameterList();

		Date received = message.getReceiveDate();
		Date read = message.getReadDate();

		if (info.getReadDate() == null && read != null) {
			pl.setDateParam(5, read);
		}
		if (info.getReceiveDate() == null && received != null) {
			pl.setDateParam(4, received);
		}
		if (pl.hasParams()) {

			client
					.sendRequest(
							new PTTUpdateRecipientInfoRequest(message.getRootId(),
									message.getMessageId(), pl),
							new PTTResponseCallback() {
								public void onRequestFailed(int requestId,
										int errorCode, String errorMessage) {
									log
											.warn("PTTUpdateRecipientInfoRequest"
													+ " request failed: "
													+ errorMessage);
								}

								public void onResponseReceived(
										PTTPacket response) {
									PTTUpdateMessageResponse uresp = (PTTUpdateMessageResponse) response;
									if (uresp.isSuccessful()) {
										// On success both dates are copied into the entry,
										// including one that was not sent, and the message is
										// saved again.
										info.setDateParam(5, read);
										info.setDateParam(4,
												received);
										trySave(message);
									}
								}

							});
		}

		trySave(message);
	}

	/**
	 * Save errors are only logged, so callers go on after a failed save.
	 */
	final void trySave(GenericMessage msg) {
		try {
			msg.save();
		} catch (IOException e) {
			log.error("save", e);
		}
	}

	/**
	 * Returns false if already read. Also returns false without a client descriptor, although the
	 * message was already marked read locally. Returns true even when no recipient entry exists
	 * and nothing is sent.
	 */
	public boolean setMessageRead(GenericMessage msg) {
		if (msg.isRead()) {
			return false;
		}
		msg.setRead();
		ClientDescriptor cd = client.getClientDescriptor();
		if (cd == null) {
			return false;
		}
		GenericMessageRecipientInfo info = msg.findRecipient(cd.userId);
		if (info != null) {
			tryUpdateRecipientInfo(msg, info);
		}
		return true;
	}

	public void deleteMessage(GenericMessage message)
			throws IOException, InterruptedException,
			MessageUpdateFailedException {
		
			// Types other than the two chat types need a blocking server delete first; a rejection
			// throws with the server's reason and keeps the local copy.
			if(!this.getMessageType().equals(DIRECT_CHAT_TYPE)&&
				!this.getMessageType().equals(GROUP_CHAT_TYPE)){
				PTTUpdateMessageResponse response = (PTTUpdateMessageResponse) client.sendRequest(
						new PTTDeleteMessageRequest(message.getRootId(),
								message.getMessageId()));
				if (!response.isSuccessful()) {
					throw new MessageUpdateFailedException(response
							.getFailureReason());
				}
				deleteLocally(message);
			}
			else
			{
				// chat messages are only deleted locally
				deleteLocally(message);
			}
	}

	/**
	 * Only temporary messages (negative id, under their own key) and roots (id 1, under the root
	 * id) are removed from the map; a child is only deleted. Listeners are told isLocal false.
	 */
	private void deleteLocally(GenericMessage msg) {
		if (msg.getMessageId() < 0) {
			messageTrees.remove(new Integer(msg.getMessageId()));
		} else if (msg.getMessageId() == 1) {
			messageTrees.remove(new Integer(msg.getRootId()));
		}
		// in any case:
		msg.deleteMessage();
		fireOnDeleted(msg, false);
	}
	
	public PTTConnector getConnector() {
		return client;
	}

}

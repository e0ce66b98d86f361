package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * One conversation: the group chat (id 0) or the direct chat with one peer (id = the peer's user
 * id). Its messages are the root messages of its type handler that belong to it, oldest first.
 */
public class Chat implements PTTMessageConstants {

	private final PTTClient client;

	/**
	 * the peer of a direct chat, null for the group chat
	 */
	private final ClientDescriptor partner;

	private GenericMessageTypeHandler typeHandler;

	/**
	 * the group chat
	 */
	public Chat(PTTClient client) {
		this(client, (ClientDescriptor) null);
	}

	/**
	 * the direct chat with the given peer
	 */
	public Chat(PTTClient client, ClientDescriptor partner) {
		this.client = client;
		this.partner = partner;
		this.typeHandler = findTypeHandler();
	}

	/**
	 * the chat the given chat message belongs to
	 *
	 * @throws IllegalArgumentException if it is no chat message or its peer is unknown
	 */
	public Chat(PTTClient client, GenericMessage msg) {
		this(client, partnerOf(client, msg));
	}

	private static ClientDescriptor partnerOf(PTTClient client, GenericMessage msg) {
		if (GROUP_CHAT_TYPE.equals(msg.getType())) {
			return null;
		}
		if (!DIRECT_CHAT_TYPE.equals(msg.getType())) {
			throw new IllegalArgumentException("not a chat message: " + msg.getType());
		}
		ClientDescriptor partner = getChatPartner(client, msg);
		if (partner == null) {
			throw new IllegalArgumentException("no chat partner");
		}
		return partner;
	}

	/**
	 * @return the peer of a direct message: its sender, or for a message of our own its first
	 *         recipient; null if it is not known
	 */
	public static ClientDescriptor getChatPartner(PTTClient client, GenericMessage msg) {
		if (msg.getSenderId() != 0 && msg.getSenderId() != client.getUserId()) {
			return new ClientDescriptor(msg.getSenderId(), client.getCustomerId(), 0, -1,
					msg.getSenderUsername(), msg.getSenderAlias());
		}
		GenericMessageRecipientInfo recipient = msg.getRecipient();
		if (recipient == null) {
			return null;
		}
		return new ClientDescriptor(recipient.getUserId(), client.getCustomerId(), 0, -1,
				recipient.getUsername(), recipient.getUserAlias());
	}

	private GenericMessageTypeHandler findTypeHandler() {
		GenericMessageController controller = client.getMessageController();
		return controller == null ? null : controller.getHandler(getMessageType());
	}

	public int getId() {
		return partner == null ? 0 : partner.userId;
	}

	public String getName() {
		if (partner == null) {
			return getGroupName();
		}
		return partner.alias != null ? partner.alias : partner.username;
	}

	/**
	 * @return the name of the active group, or "" without one
	 */
	public String getGroupName() {
		MyGroup myGroup = client.getGroupListController().getActiveMyGroup();
		if (myGroup == null || myGroup.group == null || myGroup.group.getGroupName() == null) {
			return "";
		}
		return myGroup.group.getGroupName();
	}

	public boolean isGroupChat() {
		return partner == null;
	}

	public MessageType getMessageType() {
		return partner == null ? GROUP_CHAT_TYPE : DIRECT_CHAT_TYPE;
	}

	public GenericMessageTypeHandler getTypeHandler() {
		return typeHandler;
	}

	public void setTypeHandler(GenericMessageTypeHandler typeHandler) {
		this.typeHandler = typeHandler;
	}

	/**
	 * @return whether the message belongs to this chat
	 */
	public boolean isChatFor(GenericMessage msg) {
		if (msg == null || !getMessageType().equals(msg.getType())) {
			return false;
		}
		if (partner == null) {
			return true;
		}
		if (msg.getSenderId() == partner.userId) {
			return true;
		}
		if (msg.getSenderId() != 0 && msg.getSenderId() != client.getUserId()) {
			return false;
		}
		// one of our own: sent to the peer, by the recipients the server reported or by name
		if (msg.hasRecipient(partner.userId)) {
			return true;
		}
		String recipients = msg.getAttributes().getRecipients();
		return recipients != null && (recipients.equals(partner.username)
				|| recipients.equals(partner.alias) || recipients.equals("" + partner.userId));
	}

	/**
	 * @return the messages of this chat, oldest first
	 */
	public GenericMessage[] getMessages() {
		Vector result = new Vector();
		if (typeHandler != null) {
			Vector roots = typeHandler.listRoots(getMessageType());
			for (int i = 0; i < roots.size(); i++) {
				GenericMessage msg = (GenericMessage) roots.elementAt(i);
				if (isChatFor(msg)) {
					result.addElement(msg);
				}
			}
		}
		GenericMessage[] messages = (GenericMessage[]) result.toArray(new GenericMessage[result.size()]);
		Arrays.sort(messages, new Comparator<GenericMessage>() {
			public int compare(GenericMessage a, GenericMessage b) {
				int age = a.compareAge(b);
				return age != 0 ? age : a.compareId(b);
			}
		});
		return messages;
	}

	public int getMessageCount() {
		return getMessages().length;
	}

	/**
	 * @return the number of messages from others not yet read
	 */
	public int getUnreadCount() {
		GenericMessage[] messages = getMessages();
		int count = 0;
		for (int i = 0; i < messages.length; i++) {
			if (!messages[i].isRead() && messages[i].getSenderId() != client.getUserId()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * marks every message from others read
	 */
	public void setRead() {
		GenericMessage[] messages = getMessages();
		for (int i = 0; i < messages.length; i++) {
			if (messages[i].getSenderId() != client.getUserId()) {
				setRead(messages[i]);
			}
		}
	}

	public void setRead(GenericMessage msg) {
		if (typeHandler != null && isChatFor(msg)) {
			typeHandler.setMessageRead(msg);
		}
	}

	/**
	 * sends a text message to this chat
	 *
	 * @return null on success, else the error
	 */
	public String submitMessage(String text) {
		return submitMessage(null, null, text);
	}

	/**
	 * sends a file (part 2 its name, part 3 its data) with a text to this chat
	 *
	 * @return null on success, else the error
	 */
	public String submitMessage(String fileName, byte[] data, String text) {
		if (typeHandler == null) {
			return "no message handler";
		}
		String recipients;
		if (partner == null) {
			String group = getGroupName();
			if (group.length() == 0) {
				return "no active group";
			}
			recipients = "#" + group;
		} else {
			recipients = partner.username != null ? partner.username : "" + partner.userId;
		}
		try {
			GenericMessage message = typeHandler.newMessage(getMessageType().getSubType());
			message.getAttributes().setRecipients(recipients);
			if (text != null) {
				message.addPart(PART_TEXT_BODY).setText(text);
			}
			if (fileName != null) {
				message.addPart(PART_FILENAME_BODY).setText(fileName);
				message.addPart(PART_FILE_BODY).setFile(data);
			}
			return typeHandler.submitMessage(message);
		} catch (Exception e) {
			return e.toString();
		}
	}

	/**
	 * sends a message of this chat again, e.g. one the server refused
	 *
	 * @return null on success, else the error
	 */
	public String submitMessage(GenericMessage message) {
		if (typeHandler == null) {
			return "no message handler";
		}
		try {
			return typeHandler.submitMessage(message);
		} catch (Exception e) {
			return e.toString();
		}
	}

	/**
	 * Called for each created, changed or deleted message of this chat's type. A chat built
	 * before the client had its message controller takes its type handler now, and a direct chat
	 * takes over the peer's current alias.
	 */
	public void onMessageCreatedOrChanged(GenericMessage msg) {
		if (typeHandler == null) {
			typeHandler = findTypeHandler();
		}
		if (partner != null && msg.getSenderId() == partner.userId && msg.getSenderAlias() != null) {
			partner.alias = msg.getSenderAlias();
		}
	}
}

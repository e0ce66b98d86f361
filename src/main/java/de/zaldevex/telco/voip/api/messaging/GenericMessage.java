package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.MessageAttributes;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessagePart;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;
import de.zaldevex.telco.voip.protocol.descriptors.MessageRecipientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * generic message implementation which is able to store
 * all types and parameters which are needed for further operations.
 */
public class GenericMessage implements PTTMessageConstants {
	/**
	 * Keys under which the fields are kept in the stored object. Prefixed keys carry numbers after
	 * the prefix: "P-5" is attribute param 5, "RU17" and "RA17" are username and alias of
	 * recipient 17, and "R-17-3" is param 3 of recipient 17.
	 */
	static final String FLAGS_NAME = "f";
	static final String MESSAGE_ID_NAME = "m";
	static final String PARAM_PREFIX = "P-";
	static final String PARENT_ID_NAME = "p";
	static final String RECIPIENT_ALIAS_PREFIX = "RA";
	static final String RECIPIENT_PARAM_PREFIX = "R-";
	static final String RECIPIENT_USERNAME_PREFIX = "RU";
	static final String RECIPIENTS_NAME = "to";
	static final String ROOT_ID_NAME = "r";
	static final String SENDER_ALIAS_NAME = "sa";
	static final String SENDER_ID = "si";
	static final String SENDER_NAME = "fr";
	static final String SUBTYPE_NAME = "s";

	static final String TYPE_NAME = "t";
	static final String USER_READ_TIME = "Uread";
	static final String USER_RECEIVE_TIME = "Urecv";

	private static final Log log = LogFactory.getLog(GenericMessage.class);
	protected static final String LINEBREAK = System.getProperty("line.separator");
	private int flags;

	private MessageSenderDescriptor sender = null;
	private MessageAttributes attributes = new MessageAttributes();
	private Hashtable recipients = new Hashtable();

	private Hashtable parts = new Hashtable();

	private GenericMessage parent = null;
	private Vector children = new Vector();

	private StoredObject storedObject;

	private MessageType type;
	/**
	 * id of first message of conversation
	 */
	private int rootId;
	/**
	 * message id of message
	 */
	private int messageId;

	/**
	 * create new message object in given object store
	 * 
	 * @param store     store where to create new blank object
	 * @param type      message type of object
	 * @param rootId    id of root message
	 * @param messageId message id which shall be used
	 */
	GenericMessage(ObjectStore store, MessageType type, int rootId, int messageId) {
		// The type check comes after newObject(), so a null type still creates a blank object in
		// the store before throwing.
		this.storedObject = store.newObject();
		if (type == null)
			throw new IllegalArgumentException("type is null");
		this.type = type;
		this.rootId = rootId;
		this.messageId = messageId;
	}

	/**
	 * create new message object from stored object
	 * 
	 * @param storedObject the stored object
	 * @throws Exception any problem on load the message
	 */
	GenericMessage(StoredObject storedObject) throws Exception {
		// load() throws a RuntimeException when the stored object has no non-negative root id, so
		// such an object never becomes a message.
		this.storedObject = storedObject;
		load();
	}

	/**
	 * create new message object in given object store
	 * 
	 * @param store store where to create new blank object
	 * @param type  message type of object
	 */
	GenericMessage(ObjectStore store, MessageType type) {
		this(store, type, 0, 0);
	}

	/**
	 * the parent can only be set once
	 * 
	 * @param parent
	 */
	private void setParent(GenericMessage parent) {
		// Re-parenting is refused so a message can never hang in two children lists; addChild
		// relies on this throwing before it appends.
		if (this.parent != null)
            throw new IllegalStateException("Can't change parent");
		this.parent = parent;
	}

	/**
	 * @return parent message
	 */
	public GenericMessage getParent() {
		return parent;
	}

	public MessageType getType() {
		return type;
	}

	public int getRootId() {
		return rootId;
	}

	void setRootId(int rootId) {
		this.rootId = rootId;
	}

	public int getMessageId() {
		return messageId;
	}

	void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	/**
	 * @return date when the stored object of this message was created
	 */
	public Date getLocalCreatedDate() {
		return new Date(storedObject.getCreatedDate());
	}

	public GenericMessagePart addPart(int code) {
		GenericMessagePart part = new GenericMessagePart(storedObject, code);
		// Parts are keyed by code, so adding a code that already exists replaces the earlier part
		// object.
		this.parts.put(new Integer(part.getCode()), part);
		return part;
	}

	public MessageAttributes getAttributes() {
		return attributes;
	}

	/**
	 * replace the attributes of this message
	 * 
	 * @param attributes
	 */
	public void setAttributes(MessageAttributes attributes) {
		this.attributes = attributes;
	}

	/**
	 * @return enumeration of {@link GenericMessageRecipientInfo}
	 */
	public Enumeration getRecipients() {
		return recipients.elements();
	}

	/**
	 * find first recipient of this message
	 * 
	 * @return generic message recipient info or null if message has no recipient
	 */
	public GenericMessageRecipientInfo getRecipient() {
		// Hashtable enumeration order is unspecified, so with several recipients "first" is
		// whichever one the table yields.
		Enumeration e = recipients.elements();
		if (!e.hasMoreElements())
			return null;
		return (GenericMessageRecipientInfo) e.nextElement();
	}

	/**
	 * find recipient if any in message
	 * 
	 * @param userId the user id to find recipient info
	 * @return generic message recipient info or null if message has no recipient
	 *         for given user id
	 */
	public GenericMessageRecipientInfo findRecipient(int userId) {
		Enumeration e = recipients.elements();
		while (e.hasMoreElements()) {
			GenericMessageRecipientInfo recipient = (GenericMessageRecipientInfo) e.nextElement();
			if (recipient.getUserId() == userId)
				return recipient;
		}
		return null;
	}

	/**
	 * @param code code of part
	 * @return part with given id from message or null if part does not exist
	 */
	public GenericMessagePart getPart(int code) {
		Enumeration e = parts.elements();
		while (e.hasMoreElements()) {
			GenericMessagePart part = (GenericMessagePart) e.nextElement();
			if (part.getCode() == code)
				return part;
		}
		return null;
	}

	/**
	 * @param sender message sender information if it exists
	 */
	void setSender(MessageSenderDescriptor sender) {
		this.sender = sender;
	}
	
	MessageDescriptor createDescriptorForSubmit() throws IOException {
		// The descriptor carries only ids, type and attributes; sender, recipients and parts are
		// not attached here.
		MessageDescriptor descriptor = new MessageDescriptor(rootId,messageId,type,0,0);
		descriptor.setAttributes(attributes);
		return descriptor;
	}

	void createPartsForSubmit(MessageParts msgParts) throws IOException {
		if (parts.size() > 0) {
			for (Enumeration p = parts.elements(); p.hasMoreElements(); ) {
				GenericMessagePart messagePart = (GenericMessagePart) p.nextElement();
				MessagePart part = new MessagePart(messagePart.getCode());
				// The opened input stream is handed over to the MessagePart and is not closed in
				// this method.
				part.setData(messagePart.getLength(), messagePart.openInputStream());
				msgParts.addPart(part);
			}
		}
	}

	/**
	 * update this message if changes have occurred in this message
	 * 
	 * @param descriptor
	 * @param messageParts
	 * @return true if update has changed this message false no changes have been
	 *         detected
	 */
	boolean updateMessage(MessageDescriptor descriptor, MessageParts messageParts) {
		boolean changed = false;

		// Type and flags are always taken from the descriptor, while sender and attributes are
		// replaced only when the descriptor has them.
		type = descriptor.getType();
		flags = descriptor.getFlags();

		MessageSenderDescriptor _sender = descriptor.getSender();
		if (_sender != null)
			this.sender = _sender;

		MessageAttributes _attributes = descriptor.getAttributes();
		if (_attributes != null) {
			log.debug("" + getRootId() + "/" + getMessageId() + ": attributes changed");
			changed = true;
			this.attributes = descriptor.getAttributes();
		}

		// Recipients are merged by recipient id and never removed; recipient updates alone leave
		// changed false.
		if (descriptor.getRecipients() != null)
			for (int step = 0; step < descriptor.getRecipients().size(); step++) {
				MessageRecipientDescriptor recipientDescriptor = (MessageRecipientDescriptor) descriptor.getRecipients().elementAt(step);

				log.debug("recipient: " + recipientDescriptor);

				GenericMessageRecipientInfo recipientInfo = (GenericMessageRecipientInfo) this.recipients.get(new Integer(recipientDescriptor.getRecipientId()));

				if (recipientInfo == null)
				{
					recipientInfo = new GenericMessageRecipientInfo(recipientDescriptor.getRecipientId());
					this.recipients.put(new Integer(
							recipientDescriptor.getRecipientId()), recipientInfo);
				}

				recipientInfo.updateInfo(recipientDescriptor);
			}

		if (messageParts.getParts() != null && messageParts.getParts().size() > 0) {
			log.debug("" + getRootId() + "/" + getMessageId() + ": parts changed");

			changed = true;
			for (int p = 0; p < messageParts.getParts().size(); p++) {
				MessagePart messagePart = (MessagePart) messageParts.getParts().elementAt(p);
				// A part with a known code is rewritten in place, and an unknown code adds a new
				// part to the same stored object.
				GenericMessagePart part = (GenericMessagePart) parts.get(new Integer(messagePart.getCode()));
				if (part == null) {
					part = new GenericMessagePart(storedObject, messagePart.getCode());
					parts.put(new Integer(messagePart.getCode()), part);
				}
				// A copy failure is logged and the loop goes on with the next part; changed stays
				// true.
				try {
					OutputStream out = part.openOutputStream();
					IOUtils.copyNclose(messagePart.getData(), out);
				} catch (IOException e) {
					log.error("update", e);
				}
			}
		}
		return changed;
	}

    /**
     * find child message with given message id
     *
     * @param messageId
     * @return the child message in this message tree or null if none matches
     */
    public GenericMessage findChild(int messageId) {
        GenericMessage child;
        // This is a depth-first search in insertion order: each child is checked before its own
        // subtree.
        for (int step = 0; step < children.size(); step++) {
            child = (GenericMessage) children.elementAt(step);
            if (child.getMessageId() == messageId)
                return child;
            child = child.findChild(messageId);
            if (child != null)
                return child;
        }
        return null;
    }

    /**
     * @return top message of this message tree
     */
    public GenericMessage getTopMessage() {
        GenericMessage p = parent;
        if (p == null)
            return this;
        else
            return p.getTopMessage();
    }

    /**
     * @return return true if this message has no parent
     */
    public boolean isTopMessage() {
        return parent == null;
    }

    void deleteMessage() {
		// The stored object is deleted before the message is detached from its parent. A failing
		// delete is only logged, and the message then stays in the tree. Its children
		// are not deleted here.
		try {
			storedObject.deleteObject();
		} catch (IOException e) {
			log.error("Delete", e);
			return;
		}
		if (parent != null)
			parent.children.removeElement(this);
	}

	void addChild(GenericMessage child) {
		child.setParent(this);
		children.addElement(child);
	}

	private void load() {
		// A missing message id loads as -1 and is accepted; only the root id is checked.
		rootId = storedObject.getIntValue(ROOT_ID_NAME, -1);
		messageId = storedObject.getIntValue(MESSAGE_ID_NAME, -1);

		if (rootId < 0)
			throw new RuntimeException("Invalid id");
		// Missing type or subtype become -1.
		type = new MessageType(storedObject.getIntValue(TYPE_NAME, -1), storedObject.getIntValue(SUBTYPE_NAME, -1));

		flags = storedObject.getIntValue(FLAGS_NAME, 0);

		// The sender is rebuilt only when a sender id was stored; name and alias are read as they
		// are.
		if (storedObject.hasParam(SENDER_ID))
			sender = new MessageSenderDescriptor(
					storedObject.getIntValue(SENDER_ID, 0),
					storedObject.getTextValue(SENDER_NAME),
					storedObject.getTextValue(SENDER_ALIAS_NAME));

		attributes = new MessageAttributes();
		attributes.setRecipients(storedObject.getTextValue(RECIPIENTS_NAME));

		// A recipient entry is created on the first key seen for its user id, so username, alias
		// and param keys may come in any order.
		String[] paramNames = this.storedObject.getParamNames();
		for (int step = 0; step < paramNames.length; step++) {
			try {
				if (paramNames[step].startsWith(PARAM_PREFIX)) {
					int paramCode = Integer.parseInt(paramNames[step].substring(PARAM_PREFIX.length()));
					attributes.setTextParam(paramCode, storedObject.getTextValue(paramNames[step]));
				} else if (paramNames[step].startsWith(RECIPIENT_USERNAME_PREFIX)) {
					int userId = Integer.parseInt(paramNames[step].substring(RECIPIENT_USERNAME_PREFIX.length()));
					GenericMessageRecipientInfo recipientInfo = (GenericMessageRecipientInfo) recipients.get(new Integer(userId));
					if (recipientInfo == null) {
						recipientInfo = new GenericMessageRecipientInfo(userId);
						recipients.put(new Integer(userId), recipientInfo);
					}
					recipientInfo.setUsername(storedObject.getTextValue(paramNames[step]));
				} else if (paramNames[step].startsWith(RECIPIENT_ALIAS_PREFIX)) {
					int userId = Integer.parseInt(paramNames[step].substring(RECIPIENT_ALIAS_PREFIX.length()));
					GenericMessageRecipientInfo recipientInfo = (GenericMessageRecipientInfo) recipients.get(new Integer(userId));
					if (recipientInfo == null) {
						recipientInfo = new GenericMessageRecipientInfo(userId);
						recipients.put(new Integer(userId), recipientInfo);
					}
					recipientInfo.setUserAlias(storedObject.getTextValue(paramNames[step]));
				} else if (paramNames[step].startsWith(RECIPIENT_PARAM_PREFIX)) {
					// The user id is read between the prefix and the next '-'. For "R-17-3": split
					// = 4, user id = "17", param code = "3".
					int split = paramNames[step].indexOf('-', RECIPIENT_PARAM_PREFIX.length());
					int userId = Integer.parseInt(paramNames[step].substring(RECIPIENT_PARAM_PREFIX.length(), split));
					int paramCode = Integer.parseInt(paramNames[step].substring(split + 1));
					GenericMessageRecipientInfo recipientInfo = (GenericMessageRecipientInfo) recipients.get(new Integer(userId));
					if (recipientInfo == null) {
						recipientInfo = new GenericMessageRecipientInfo(userId);
						recipients.put(new Integer(userId), recipientInfo);
					}
					recipientInfo.setTextParam(paramCode,storedObject.getTextValue(paramNames[step]));
				}
			} catch (NumberFormatException e) {
				// parameters with invalid numeric parts are ignored
			}
		}

		// Parts are registered by id only; their data stays in the stored object until it is read.
		int[] partIds = storedObject.listParts();
		for (int step = 0; step < partIds.length; step++) {
			parts.put(new Integer(partIds[step]), new GenericMessagePart(storedObject, partIds[step]));
		}
	}

	/**
	 * This writes every field into the stored object and then persists it with saveObject(). The
	 * parent id is written only for child messages, and the sender only when one is set.
	 */
	void save() throws IOException {
		storedObject.setIntValue(ROOT_ID_NAME, rootId);
		storedObject.setIntValue(MESSAGE_ID_NAME, messageId);

		if (parent != null)
			storedObject.setIntValue(PARENT_ID_NAME, parent.getMessageId());

		storedObject.setIntValue(TYPE_NAME, type.getType());
		storedObject.setIntValue(SUBTYPE_NAME, type.getSubType());

		storedObject.setIntValue(FLAGS_NAME, flags);

		if (sender != null) {
			storedObject.setIntValue(SENDER_ID, sender.getUserId());
			storedObject.setTextValue(SENDER_ALIAS_NAME, sender.getAlias());
			storedObject.setTextValue(SENDER_NAME, sender.getUsername());
		}

		storedObject.setTextValue(RECIPIENTS_NAME, attributes.getRecipients());
		for (int step = 0; step < attributes.getParams().size(); step++) {
			ParameterDescriptor param = (ParameterDescriptor) attributes.getParams().elementAt(step);
			storedObject.setTextValue(PARAM_PREFIX + param.getCode(), param.getValue());
		}

		// The read time is written back with its current value from the stored object.
		storedObject.setDateValue(USER_READ_TIME, this.getReadDate());

		Enumeration e = recipients.elements();
		while (e.hasMoreElements()) {
			GenericMessageRecipientInfo recipient = (GenericMessageRecipientInfo) e.nextElement();
			storedObject.setTextValue(RECIPIENT_USERNAME_PREFIX + recipient.getUserId(), recipient.getUsername());
			storedObject.setTextValue(RECIPIENT_ALIAS_PREFIX + recipient.getUserId(), recipient.getUserAlias());
			for (int step = 0; step < recipient.paramCount(); step++) {
				ParameterDescriptor param = recipient.getParamByIndex(step);
				storedObject.setTextValue(
						RECIPIENT_PARAM_PREFIX + recipient.getUserId() + "-" + param.getCode(),
						param.getValue());
			}
		}

		storedObject.saveObject();
	}

    /**
     * save this message and all its children
     */
    void saveRecursive() throws IOException {
		// The parent is saved before its children, depth-first.
		save();
		for (int step = 0; step < children.size(); step++)
			((GenericMessage) children.elementAt(step)).saveRecursive();
	}

	public boolean hasRecipient(int id) {
		return recipients.containsKey(new Integer(id));
	}

	public Date getReadDate() {
		return storedObject.getDateValue(USER_READ_TIME);
	}

	/**
	 * @return if message was read ({@link #getReadDate()} !=null)
	 */
	public boolean isRead() {
		return getReadDate() != null;
	}

	/**
	 * set message to read if it was not read
	 */
	void setRead() {
		// The first read time is kept; later calls don't move it.
		if (storedObject.getDateValue(USER_READ_TIME) == null)
			storedObject.setDateValue(USER_READ_TIME, new Date());
	}

	public Date getReceiveDate() {
		return storedObject.getDateValue(USER_RECEIVE_TIME);
	}

	/**
	 * @return if message was received ({@link #getReceiveDate()} !=null)
	 */
	public boolean isReceived() {
		// first try to fetch current recipient of our message
		GenericMessageRecipientInfo recipientInfo = getRecipient();
		if (recipientInfo == null)
			// no recipients in message
			return getReceiveDate() != null;
		else
			return getRecipient().getReceiveDate() != null;
	}

	/**
	 * set message to received if it was not received
	 */
	void setReceived() {
		if (storedObject.getDateValue(USER_RECEIVE_TIME) == null)
			storedObject.setDateValue(USER_RECEIVE_TIME, new Date());
	}

	public MessageSenderDescriptor getSender() {
		return sender;
	}

    public int getSenderId() {
        if (sender != null) {
            return sender.getUserId();
        } else {
            // 0 means there is no sender.
            return 0;
        }
    }

    public String getSenderAlias() {
        if (sender != null) {
            return sender.getAlias();
        } else {
            return null;
        }
    }

    public String getSenderUsername() {
        if (sender != null) {
            return sender.getUsername();
        } else {
            return null;
        }
    }

    public Date getCreationDate() {
		// The creation date is attribute date param 2; it is null when that param is absent.
		return attributes.getDateParam(2);
    }

    public GenericMessagePart getTextBody() {
		return getPart(1);
    }

    /**
     * lexicographic message order by rootId and then by messageId
     *
     * @param obj
     * @return -1 if obj is younger comparing rootId, messageId 0 if
     * rootId,messageIds are equal 1 if obj is older comparing rootId,
     * messageId
     */
    public int compareId(GenericMessage obj) {
        // Messages are ordered by root id, then by message id. For example, (5,9) against (5,12)
        // gives -1, and (6,1) against (5,12) gives 1.
        if (rootId < obj.rootId)
            return -1;
        if (rootId > obj.rootId)
            return 1;
        if (messageId < obj.messageId)
            return -1;
        if (messageId > obj.messageId)
            return 1;
        return 0;
    }
	
    /**
     * order for message age by creationDate
     *
     * @param obj
     * @return -1 if obj is younger than our message 0 if messages were created
     * at same time 1 if obj is older
     */
    public int compareAge(GenericMessage obj) {
        // A message without a creation date sorts after every dated message, and two undated
        // messages compare equal.
        if (getCreationDate() == null && obj.getCreationDate() == null) {
            return 0;
        } else if (getCreationDate() == null) {
            return 1;
        } else if (obj.getCreationDate() == null) {
            return -1;
        }
        if (getCreationDate().before(obj.getCreationDate())) {
            return -1;
        }
        if (getCreationDate().after(obj.getCreationDate())) {
            return 1;
        }
        return 0;
    }

	public boolean hasParts() {
		return !parts.isEmpty();
	}

	@Override
	public String toString() {
		String tostring="";
		// When there is no text part, getTextBody() is null and the exception is logged. The text
		// built so far is returned, and Object.toString() is used only when nothing was built.
		try {
			tostring = "MSG "+getMessageId()+":"+getRootId();
			tostring += " TYPE "+getType();
			tostring += LINEBREAK+" FROM "+getSenderAlias()+" TO "+getRecipient();
			tostring += LINEBREAK+" TEXT "+getTextBody().getText();
			tostring += LINEBREAK+" FILE "+getPart(2);
			tostring += LINEBREAK+" ERR "+getPart(90);
		} catch (Exception e) {
			log.warn(e);
		}
		if (tostring.isEmpty()) tostring = super.toString();
		return tostring;
	}

}

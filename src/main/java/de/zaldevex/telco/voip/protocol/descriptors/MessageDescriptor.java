/*
 * Serializes a message header: root, message and parent ids, a type/subtype pair, a flags word,
 * and an optional sender, attributes and recipient list. writeData first emits a presence mask
 * built from which optional parts are non-null, then the fixed fields, then only the present
 * parts. readData reads in the same order and uses the mask to decide which parts to construct.
 * Recipients travel as a count followed by each MessageRecipientDescriptor.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class MessageDescriptor extends DescriptorBlock {
    /**
     * Bits of the presence mask that precedes the header fields on the wire. writeData computes
     * them, and they are separate from the flags field.
     */
    public static final int SENDER_PRESENT_BIT = 1;

    public static final int ATTRIBUTES_PRESENT_BIT = 2;

    public static final int RECIPIENTS_PRESENT_BIT = 4;

    private MessageSenderDescriptor sender = null;

    private MessageAttributes attributes = null;

    /**
     * Holds MessageRecipientDescriptor elements. getRecipient and writeData cast each element, so
     * any other element type fails with ClassCastException.
     */
    private Vector recipients = null;

    private MessageType type;

    private int rootId;

    private int messageId;

    private int flags;

    private int parentId;

    /**
     * Leaves type null, and writeData dereferences type, so readData must fill the fields before
     * this instance is written.
     */
    public MessageDescriptor() throws IOException {
    }

    /**
     * Rejects a null type, negative flags and a negative parentId; rootId and messageId are not
     * checked. The optional parts stay null until set.
     */
    public MessageDescriptor(final int rootId, final int messageId, final MessageType type, final int flags, final int parentId) {
        super();
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (flags < 0) {
            throw new IllegalArgumentException("flags is negative");
        }
        if (parentId < 0) {
            throw new IllegalArgumentException("parent id is negative");
        }
        this.type = type;
        this.rootId = rootId;
        this.messageId = messageId;
        this.flags = flags;
        this.parentId = parentId;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getParentId() {
        return this.parentId;
    }

    public MessageSenderDescriptor getSender() {
        return this.sender;
    }

    public void setSender(final MessageSenderDescriptor aSender) {
        this.sender = aSender;
    }

    public MessageAttributes getAttributes() {
        return this.attributes;
    }

    public void setAttributes(final MessageAttributes aAttributes) {
        this.attributes = aAttributes;
    }

    public int getMessageId() {
        return this.messageId;
    }

    public void setMessageId(final int aMessageId) {
        this.messageId = aMessageId;
    }

    public Vector getRecipients() {
        return this.recipients;
    }

    /**
     * Indexes the Vector directly, so it throws if recipients is null or idx is out of range.
     */
    public MessageRecipientDescriptor getRecipient(final int idx) {
        return (MessageRecipientDescriptor) this.recipients.elementAt(idx);
    }

    public void setRecipients(final Vector aRecipients) {
        this.recipients = aRecipients;
    }

    public int getRootId() {
        return this.rootId;
    }

    public void setRootId(final int rootId) {
        this.rootId = rootId;
    }

    public MessageType getType() {
        return this.type;
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        // This local mask shadows the flags field. A sender and recipients but no attributes give
        // 1 | 4 = 5. An empty but non-null recipients Vector still sets its bit and writes a count
        // of 0.
        int flags = 0;
        if (this.sender != null) {
            flags |= SENDER_PRESENT_BIT;
        }
        if (this.attributes != null) {
            flags |= ATTRIBUTES_PRESENT_BIT;
        }
        if (this.recipients != null) {
            flags |= RECIPIENTS_PRESENT_BIT;
        }
        ProtoWriter.writeUInt32(out, flags);
        ProtoWriter.writeSInt32(out, this.rootId);
        ProtoWriter.writeSInt32(out, this.messageId);
        ProtoWriter.writeSInt32(out, this.type.getType());
        ProtoWriter.writeSInt32(out, this.type.getSubType());
        // The flags field is written with writeUInt32 after the type pair, and readData reads it
        // back with readVarInt at the same position.
        ProtoWriter.writeUInt32(out, this.flags);
        ProtoWriter.writeSInt32(out, this.parentId);
        if (this.sender != null) {
            this.sender.writeTo(out);
        }
        if (this.attributes != null) {
            this.attributes.writeTo(out);
        }
        if (this.recipients != null) {
            ProtoWriter.writeUInt32(out, this.recipients.size());
            for (int i = 0; i < this.recipients.size(); i++) {
                ((MessageRecipientDescriptor) this.recipients.elementAt(i)).writeTo(out);
            }
        }
    }

    @Override
    public void readData(final InputStream in) throws IOException {
        final int flags = WireFormat.readVarInt(in);
        this.rootId = WireFormat.readSignedInt(in);
        this.messageId = WireFormat.readSignedInt(in);
        final int type = WireFormat.readSignedInt(in);
        final int subType = WireFormat.readSignedInt(in);
        // The MessageType constructor throws IllegalArgumentException for a type of 0 or less or a
        // negative subtype, so such input aborts the read partway.
        this.type = new MessageType(type, subType);
        this.flags = WireFormat.readVarInt(in);
        this.parentId = WireFormat.readSignedInt(in);
        if ((flags & SENDER_PRESENT_BIT) != 0) {
            this.sender = new MessageSenderDescriptor();
            this.sender.readFrom(in);
        }
        if ((flags & ATTRIBUTES_PRESENT_BIT) != 0) {
            this.attributes = new MessageAttributes();
            this.attributes.readFrom(in);
        }
        if ((flags & RECIPIENTS_PRESENT_BIT) != 0) {
            this.recipients = new Vector();
            // A count of 0 or less reads no elements and leaves an empty but non-null Vector.
            final int fragmentsCount = WireFormat.readVarInt(in);
            int i = 0;
            while (i < fragmentsCount) {
                final MessageRecipientDescriptor data = new MessageRecipientDescriptor();
                data.readFrom(in);
                this.recipients.addElement(data);
                i++;
            }
        }
    }
}

/*
 * Reports a change to one message. The payload holds a type code, then a delete reason for every
 * type from TYPE_DELETED_BASE upward, then the message descriptor, then the message parts.
 * getPayload encodes the header into a buffer on each call and chains it with the parts' own
 * payload. setPayload reads the same sequence and hands the rest of the input to the parts object,
 * and close passes on to that object.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A notification packet about a new, changed, deleted or detached message.
 */
public class PTTMessageNotification extends PTTPacket {
	/**
	 * Threshold: types at or above this value carry a delete reason on the wire, which includes
	 * detached and audit as well as deleted.
	 */
	public static final int TYPE_DELETED_BASE=2;
	
	public static final int TYPE_NEW_OR_CHANGED=1;
	public static final int TYPE_DELETED=2;
	public static final int TYPE_DETACHED=3;
	public static final int TYPE_AUDIT=4;
		
	/**
	 * Created with the packet and reused: setPayload fills it, and getPayload chains its payload
	 * after the header.
	 */
	private MessageParts parts=new MessageParts();
	private int notificationType;
	private String deleteReason;
	private MessageDescriptor message;
	
	public PTTMessageNotification() {
		
	}
	
	public PTTMessageNotification(int notificationType,String deleteReason,MessageDescriptor message) {
		if(message==null) throw new IllegalArgumentException("message is null");
		// Types below TYPE_DELETED may not carry a reason; for delete types a null reason is still
		// accepted here.
		if(notificationType<TYPE_DELETED&&deleteReason!=null) throw new IllegalArgumentException("delete reason unexpected");
		
		
		this.notificationType=notificationType;
		this.deleteReason=deleteReason;
		this.message=message;
	}

	public String getDeleteReason() {
		return deleteReason;
	}


	public MessageDescriptor getMessage() {
		return message;
	}

	public int getNotificationType() {
		return notificationType;
	}
	
	@Override
	public InputStream getPayload() throws IOException {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		ProtoWriter.writeSInt32(baos,notificationType);		
		// For example, type 1 writes nothing here, while type 3 writes its reason string.
		if(notificationType>=TYPE_DELETED_BASE) {
			ProtoWriter.writeString(baos,deleteReason);
		}
				
		message.writeTo(baos);
		
		return new ChainedInputStream(new ByteArrayInputStream(baos.toByteArray()),parts.getPayload());
	}
	
	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		this.notificationType=WireFormat.readSignedInt(in);
		// For new or changed messages, any earlier reason is cleared.
		if(notificationType<TYPE_DELETED_BASE) {
			this.deleteReason=null;
		} else {
			this.deleteReason=WireFormat.readString(in);
		}
		message=new MessageDescriptor();
		message.readFrom(in);
		// The parts read whatever follows the descriptor.
		parts.setPayload(in);
	}

	@Override
	public int getPriority() {
		return PRIORITY_LOW;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_MESSAGE_NOTIFICATION;
	}

	public void close() {
		parts.close();
	}

	public MessageParts getParts() {
		return parts;
	}
	
	@Override
	public String toString() {
		return "PTTMessageNotification {n="+notificationType+", r="+message.getRootId()+", m="+message.getMessageId()+"}";
	}
	
	/**
	 * Only the type changes; the delete reason and message stay. Since 4 is above the base, the
	 * reason is written.
	 */
	public void setAuditType() {
		this.notificationType=TYPE_AUDIT;
	}
}

/*
 * Carries a change to an existing session: the session id, an operation code, and the user it
 * applies to. There are no flags, so all three fields are always present. Both setPayload and
 * writePayload use three zigzag signed ints in the fixed order sessionId, operation, userId. Each
 * setter calls invalidatePayload after storing its value.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSessionModify extends PTTPrebuiltPacket {

	/**
	 * Invite a user into a session
	 */
	public final static int OPERATION_INVITE = 0;

	/**
	 * Remove a user from a session
	 */
	public final static int OPERATION_REMOVE = 1;

	/**
	 * Reserves a talk slot for this session. <br/>
	 * This is a session wide reservation.
	 */
	public final static int OPERATION_RESERVE = 2;

	/**
	 * Starts a remote call in the given session
	 */
	public final static int OPERATION_START_REMOTE_CALL = 3;

	/**
	 * Stop a remote call in the given session
	 */
	public final static int OPERATION_STOP_REMOTE_CALL = 4;

	/**
	 * Expected to hold one of the OPERATION_* values, but no check is made, so any int is read and
	 * written unchanged.
	 */
	private int operation;

	private int sessionId;

	private int userId;

	public PTTSessionModify() {
	}

	/**
	 * The argument order matches the wire order, with the session first and the user last.
	 */
	public PTTSessionModify(int sessionId, int operation, int userId) {
		this.sessionId = sessionId;
		this.operation = operation;
		this.userId = userId;
	}

	public int getUserId() {
		return userId;
	}

	public int getOperation() {
		return operation;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
		invalidatePayload();
	}

	public void setOperation(int operation) {
		this.operation = operation;
		invalidatePayload();
	}

	public void setUserId(int userId) {
		this.userId = userId;
		invalidatePayload();
	}

	@Override
	public void setPayload(SliceableInputStream inputStream) throws IOException {
		// This order must match writePayload exactly, because the fields carry no tags and are
		// identified only by position.
		sessionId = WireFormat.readSignedInt(inputStream);
		operation = WireFormat.readSignedInt(inputStream);
		userId = WireFormat.readSignedInt(inputStream);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream outputStream) throws IOException {
		ProtoWriter.writeSInt32(outputStream, sessionId);
		ProtoWriter.writeSInt32(outputStream, operation);
		ProtoWriter.writeSInt32(outputStream, userId);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SESSION_MODIFY;
	}

	@Override
	public int getPriority() {
		return PRIORITY_HIGH;
	}
}

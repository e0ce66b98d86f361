/*
 * Carries a request to update a group, made of a group id, a status and a settings descriptor.
 * writePayload encodes them in that fixed order and setPayload decodes them in the same order.
 * Every setter and setPayload call invalidatePayload, so the inherited prebuilt payload is rebuilt
 * from the current fields the next time it is needed. newResponse builds the matching reply as a
 * SimpleResponse carrying this packet's id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateMyGroupRequest extends PTTPrebuiltPacket implements PTTUserGroupStatusConstants {
	private int groupId = 0;
	/**
	 * Status starts at -1, so a request made with the no-argument constructor and never given a
	 * status encodes -1 on the wire.
	 */
	private int status = -1;
	/**
	 * A settings object exists from construction because setPayload hands the current object to
	 * readDescriptor as the decode target instead of allocating one.
	 */
	private GroupSettingsDescriptor settings = new GroupSettingsDescriptor();

	public PTTUpdateMyGroupRequest() {
	}

	public PTTUpdateMyGroupRequest(int groupId, int status, GroupSettingsDescriptor settings) {
		this.setGroupId(groupId);
		this.setStatus(status);
		this.setSettings(settings);
	}

	/**
	 * @return the groupId
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * @param groupId the groupId to set
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
		invalidatePayload();
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
		invalidatePayload();
	}

	public void setSettings(GroupSettingsDescriptor settings) {
		this.settings = settings;
		invalidatePayload();
	}

	public GroupSettingsDescriptor getSettings() {
		return settings;
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, groupId);
		ProtoWriter.writeSInt32(out, status);
		ProtoWriter.writeMessage(out, settings);
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		groupId = WireFormat.readSignedInt(in);
		status = WireFormat.readSignedInt(in);
		// The decode target is whatever setSettings last stored, so a descriptor passed in earlier
		// is the one handed to readDescriptor.
		WireFormat.readDescriptor(in, settings);
		// Invalidation after decoding makes sure any payload built before the decode no longer
		// stands for these fields.
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_MY_GROUP_REQUEST;
	}

	public PTTPacket newResponse(int error) {
		// The reply takes the update-group response code and this request's id; the error value is
		// added afterwards through setResult.
		SimpleResponse out = new SimpleResponse(PTTProtocol.PTT_UPDATE_MY_GROUP_RESPONSE, getId());
		out.setResult(error);
		return out;
	}

}

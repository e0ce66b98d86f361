/*
 * Builds and parses the payload of a profile notification that may carry a settings descriptor, an
 * avatar stream, both or neither. A flags value is written first and says which parts follow: bit
 * 2 for settings and bit 4 for the avatar, while bit 1 is never set here. getPayload buffers the
 * flags, the settings and the avatar length in memory and then chains the avatar stream behind
 * them. setPayload reads the same sequence back.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.SettingsDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTMyProfileNotification extends PTTPacket {

	private SettingsDescriptor settings = null; // Optional
	private InputStream avatar = null; // Optional
	/**
	 * Byte count written before the avatar; it is only sent when avatar is non-null.
	 */
	private int avatarLength;

	/**
	 * @param settings
	 *            the settings to set
	 */
	public void setSettings(SettingsDescriptor settings) {
		this.settings = settings;
	}

	/**
	 * @return the settings
	 */
	public SettingsDescriptor getSettings() {
		return settings;
	}

	/**
	 * @return the avatar stream, or null if not set
	 */
	public InputStream getAvatar() {
		return avatar;
	}

	/**
	 * The length is stored as given and written as the avatar's size prefix; it is not checked
	 * against the stream.
	 */
	public void setAvatar(int length, InputStream in) {
		avatarLength = length;
		avatar = in;
	}
	
	@Override
	public int getCode() {
		return PTTProtocol.PTT_MY_PROFILE_NOTIFICATION;
	}

	@Override
	public InputStream getPayload() throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		
		// Example: settings set and no avatar gives flags 2; with both set the flags are 2|4 = 6.
		int flags = 0;
		if( settings != null )
			flags |= 2;
		if( avatar != null )
			flags |= 4;
		ProtoWriter.writeUInt32(head, flags);

		if( settings != null )
			ProtoWriter.writeMessage(head, settings);

		// Without an avatar the payload ends after the settings, so no length is written.
		if (avatar == null) {
			return new ByteArrayInputStream(head.toByteArray());
		}

		ProtoWriter.writeUInt32(head, avatarLength);
		
		return new ChainedInputStream(new ByteArrayInputStream(
					head.toByteArray()), avatar);
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		int flags = WireFormat.readVarInt(in);

		if( (flags & 2) != 0 ) {
			settings = new SettingsDescriptor();
			WireFormat.readDescriptor(in, settings);
		}

		if( (flags & 4) != 0 ) {
			// The length prefix is read first so that the slice spans just the avatar bytes that
			// follow it.
			avatarLength = WireFormat.readVarInt(in);
			avatar = in.slice(avatarLength);
		}
	}
	
	@Override
	public int getPriority() {
		return PRIORITY_LOW;
	}
}

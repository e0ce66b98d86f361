/*
 * Carries a profile update in which the password pair, the settings and the avatar are each
 * optional, led by a bit mask that says which of them are present. getPayload encodes the mask and
 * the present parts into memory on every call. When an avatar is set, it chains the avatar stream
 * after those bytes instead of copying it in. setPayload reads the mask and then only the flagged
 * parts, in the same order. The class extends PTTPacket rather than the prebuilt base, so nothing
 * is cached and the setters need no invalidation.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.SettingsDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTUpdateMyProfileRequest extends PTTPacket {
	/**
	 * The mask bits combine with OR; for example, a password change plus an avatar gives 1 | 4 =
	 * 5.
	 */
	public final static int FLAG_PASSWORD_SET = 1;

	public final static int FLAG_SETTINGS_SET = 2;

	public final static int FLAG_AVATAR_SET = 4;

	private SettingsDescriptor settings = null;
	private InputStream avatar = null;
	private String oldPassword, newPassword;
	private int avatarLength;

	public PTTUpdateMyProfileRequest() {
	}

	public void setSettings(SettingsDescriptor settings) {
		this.settings = settings;
	}

	public SettingsDescriptor getSettings() {
		return settings;
	}

	public InputStream getAvatar() {
		return avatar;
	}

	/**
	 * getPayload writes this length exactly as given ahead of the stream, and the decoder slices
	 * exactly that many bytes, so the length must equal the number of bytes the stream yields.
	 */
	public void setAvatar(int length, InputStream avatar) {
		this.avatarLength = length;
		this.avatar = avatar;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	/**
	 * Both passwords must be given together or both left null. Two nulls clear any stored pair,
	 * and exactly one null throws IllegalArgumentException, so the password bit always comes with
	 * both strings.
	 */
	public void setPassword(String oldPassword, String newPassword) {
		if (oldPassword == null && newPassword == null) {
			this.newPassword = this.oldPassword = null;
		} else if (oldPassword == null || newPassword == null) {
			throw new IllegalArgumentException("password");
		} else {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}
	}

	@Override
	public InputStream getPayload() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int flag = 0;
		if (oldPassword != null && newPassword != null) {
			flag |= FLAG_PASSWORD_SET;
		}
		if (settings != null) {
			flag |= FLAG_SETTINGS_SET;
		}
		if (avatar != null) {
			flag |= FLAG_AVATAR_SET;
		}
		// The mask goes first so the reader knows which optional sections follow, and the sections
		// are then written in ascending bit order.
		ProtoWriter.writeUInt32(out, flag);
		if (oldPassword != null && newPassword != null) {
			ProtoWriter.writeString(out, oldPassword);
			ProtoWriter.writeString(out, newPassword);
		}
		if (settings != null) {
			ProtoWriter.writeMessage(out, settings);
		}
		// Only the avatar length goes into the buffer, and the image bytes follow through the
		// chained stream. Without an avatar, the buffered bytes are the whole payload.
		if (avatar != null) {
			ProtoWriter.writeUInt32(out, avatarLength);
		} else {
			return new ByteArrayInputStream(out.toByteArray());
		}
		return new ChainedInputStream(new ByteArrayInputStream(out.toByteArray()), avatar);
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		// Each section is read only when its bit is set, in the same order getPayload wrote them;
		// bits other than these three are ignored.
		int flag = WireFormat.readVarInt(in);
		if ((flag & FLAG_PASSWORD_SET) != 0) {
			oldPassword = WireFormat.readString(in);
			newPassword = WireFormat.readString(in);
		}
		if ((flag & FLAG_SETTINGS_SET) != 0) {
			settings = new SettingsDescriptor();
			WireFormat.readDescriptor(in, settings);
		}
		if ((flag & FLAG_AVATAR_SET) != 0) {
			avatarLength = WireFormat.readVarInt(in);
			// The avatar is kept as the stream slice returned for avatarLength bytes rather than
			// read into an array here.
			this.avatar = in.slice(avatarLength);
		}
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_MY_PROFILE_REQUEST;
	}

	@Override
	public int getPriority() {
		// Profile updates are queued at low priority.
		return PRIORITY_LOW;
	}
}

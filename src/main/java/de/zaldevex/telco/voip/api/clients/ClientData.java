/*
 * Holds one client's descriptor with its last known position, its rights in the current group, the
 * call session it is in and a set of group ids. Accuracy equal to Integer.MAX_VALUE marks the
 * position as unknown. The constructors and updatePosition(null) set that value, hasPosition tests
 * it, and the coordinate and height getters throw while it holds. serializeTo and the InputStream
 * constructor handle the descriptor and the five position fields in one fixed order; rights,
 * session and known groups live only in memory.
 */
package de.zaldevex.telco.voip.api.clients;

import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class ClientData implements NoObfuscate {
	public static final String CLASS_VERSION = "2.4.0";

	/**
	 * Only the copy constructor given null leaves this null. The two ClientDescriptor constructors
	 * keep the caller's object, so updateDescriptor and updateStatus change that object in place.
	 */
	private ClientDescriptor descriptor;
	private double longitude;
	private double latitude;
	/**
	 * Integer.MAX_VALUE here means no position is known; hasPosition depends on this sentinel.
	 */
	private int accuracy;
	private int method;
	private long locateTime;
	/**
	 * Cleared by updateDescriptor when the group id changes, so rights read for the old group are
	 * not kept after a switch.
	 */
	private GroupRightsDescriptor rights = null;
	private SessionController callingSession = null;
	private Set<Integer> knownGroups = new HashSet<Integer>();

	/**
	 * Copies the descriptor and position only; rights, session and known groups are not copied, so
	 * the copy starts with none. A null argument gives no position and a null descriptor.
	 */
	public ClientData(ClientData client) {
		/* Daten anlegen */
		this.accuracy = Integer.MAX_VALUE;
		this.method = -1;
		this.locateTime = 0;

		if (client != null) {
			/* Daten kopieren */
			this.descriptor = new ClientDescriptor(client.descriptor);
			this.longitude = client.longitude;
			this.latitude = client.latitude;
			this.accuracy = client.getAccuracy();
			this.method = client.getMethod();
			this.locateTime = client.getLocateTime();
		}
	}

	public ClientData(ClientDescriptor clientDescriptor) {
		/* Überprüfen */
		if (clientDescriptor == null) {
			throw new IllegalArgumentException("null param");
		}

		/* Daten anlegen */
		this.accuracy = Integer.MAX_VALUE;
		this.method = -1;
		this.locateTime = 0;

		/* Daten wegkopieren */
		this.descriptor = clientDescriptor;
	}

	public ClientData(ClientDescriptor clientDescriptor,
			PositionDescriptor positionDescriptor) {
		/* Überprüfen */
		if (clientDescriptor == null) {
			throw new IllegalArgumentException("null param");
		}

		/* Daten anlegen */
		this.accuracy = Integer.MAX_VALUE;
		this.method = -1;
		this.locateTime = 0;

		/* Daten wegkopieren */
		this.descriptor = clientDescriptor;
		this.updatePosition(positionDescriptor);
	}

	/**
	 * Reads fields in exactly the order serializeTo writes them, so both sides must change
	 * together. Rights and session start null and the known group set empty.
	 */
	public ClientData(InputStream in) throws IOException {
		/* Daten einlesen */
		this.descriptor = (ClientDescriptor) WireFormat.readDescriptor(in,
				new ClientDescriptor());
		this.longitude = WireFormat.readSeconds(in);
		this.latitude = WireFormat.readSeconds(in);
		this.accuracy = WireFormat.readSignedInt(in);
		this.method = WireFormat.readSignedInt(in);
		this.locateTime = WireFormat.readLong(in);
	}

	public ClientDescriptor getDescriptor() {
		return this.descriptor;
	}

	public void serializeTo(OutputStream out) throws IOException {
		/* Daten schreiben */
		ProtoWriter.writeMessage(out, this.descriptor);
		ProtoWriter.writeScaledDouble(out, this.longitude);
		ProtoWriter.writeScaledDouble(out, this.latitude);
		ProtoWriter.writeSInt32(out, this.accuracy);
		ProtoWriter.writeSInt32(out, this.method);
		ProtoWriter.writeUInt64(out, this.locateTime);
	}

	/**
	 * Package-private writer of the same field setSession sets; isCalling is true while it is
	 * non-null.
	 */
	void setCalling(SessionController callingSession) {
		this.callingSession = callingSession;
	}

	public boolean isCalling() {
		return this.callingSession != null;
	}

	/**
	 * Copies group, status, username and alias into the held descriptor instead of storing the
	 * argument, keeping the user id. Example: held group 3, new group 4, so rights become null.
	 */
	public void updateDescriptor(ClientDescriptor clientDescriptor) {
		if (clientDescriptor.currentGroupId != this.descriptor.currentGroupId) {
			this.rights = null;
		}

		this.descriptor.currentGroupId = clientDescriptor.currentGroupId;
		this.descriptor.currentStatusId = clientDescriptor.currentStatusId;
		this.descriptor.username = clientDescriptor.username;
		this.descriptor.alias = clientDescriptor.alias;
	}

	public void updateStatus(int statusId) {
		this.descriptor.currentStatusId = statusId;
	}

	public int getUserId() {
		return this.descriptor.userId;
	}

	public String getAlias() {
		return this.descriptor.alias;
	}

	public String getUsername() {
		return this.descriptor.username;
	}

	public String toString() {
		return this.descriptor.toString();
	}

	public int getStatusId() {
		return this.descriptor.currentStatusId;
	}

	public double getLongitude() {
		/* Überprüfen */
		if (this.hasPosition()) {
			return this.longitude;
		} else {
			throw new IllegalStateException("position is unknown");
		}
	}

	public double getLatitude() {
		/* Überprüfen */
		if (this.hasPosition()) {
			return this.latitude;
		} else {
			throw new IllegalStateException("position is unknown");
		}
	}

	public int getAccuracy() {
		return this.accuracy;
	}

	public long getLocateTime() {
		return this.locateTime;
	}

	public int getMethod() {
		return this.method;
	}

	/**
	 * No height is stored: returns 0 whenever a position is known and throws otherwise.
	 */
	public double getHeight() {
		/* Prüfen */
		if (this.hasPosition()) {
			return 0;
		} else {
			throw new IllegalStateException("position is unknown");
		}
	}

	/**
	 * Null resets to the no-position state. A descriptor whose accuracy is Integer.MAX_VALUE is
	 * copied as given, and hasPosition then reports false too.
	 */
	public void updatePosition(PositionDescriptor positionDescriptor) {
		if (positionDescriptor == null) {
			this.longitude = 0;
			this.latitude = 0;
			this.accuracy = Integer.MAX_VALUE;
			this.method = -1;
			this.locateTime = 0;
		} else {
			this.longitude = positionDescriptor.getLongitude();
			this.latitude = positionDescriptor.getLatitude();
			this.accuracy = positionDescriptor.getAccuracy();
			this.method = positionDescriptor.getMethod();
			this.locateTime = positionDescriptor.getTimestamp();
		}
	}

	public boolean hasPosition() {
		return this.accuracy != Integer.MAX_VALUE;
	}

	public SessionController getSession() {
		return this.callingSession;
	}

	public void setSession(SessionController session) {
		this.callingSession = session;
	}

	public void setRights(GroupRightsDescriptor rights) {
		this.rights = rights;
	}

	public GroupRightsDescriptor getRights() {
		return this.rights;
	}

	/**
	 * Returns the live set, not a copy; callers add and remove group ids on it directly.
	 */
	public Set<Integer> getKnownGroups() {
		return this.knownGroups;
	}
}

/*
 * Holds one position fix: a location method, longitude and latitude as integer micro degrees, and
 * optional accuracy, altitude, speed, heading and timestamp. The flags bitmask decides which
 * optional fields are present, and readData and writeData share the same field order and flag
 * tests, so a value travels only when its flag is set. setAccuracy and setTimestamp set their own
 * flags, while altitude, speed and heading need an explicit setFlag. The remaining helpers
 * classify the method or compare it with another fix through PTTLocationMethods.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.Point2;
import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.Position;

import de.zaldevex.telco.voip.protocol.PTTLocationMethods;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PositionDescriptor extends DescriptorBlock {
	
	private int method = -1;

	// coordinates in micro degrees
	private int latitude;
	private int longitude;
	
	private int flags = 0;
	/**
	 * The initial -1 makes getAccuracy fall back to the method's default.
	 */
	private int accuracy = -1;
	private int altitude = -1;
	private int heading;
	private int speed = 0;
	private long timestamp = 0;
	
	public static final int FLAG_ACCURACY	=	0x01;
	public static final int FLAG_ALTITUDE	=	0x02;
	public static final int FLAG_SPEED		=	0x04;
	public static final int FLAG_HEADING	=	0x08;
	public static final int FLAG_TIMESTAMP	=	0x10;
	
	public PositionDescriptor() {
		
	}
	
	/**
	 * Longitude comes before latitude in the arguments.
	 */
	public PositionDescriptor(int method, double longitude, double latitude) {
		setMethod(method);
		setLongitude(longitude);
		setLatitude(latitude);
	}
	
	/**
	 * The accuracy and timestamp setters set flags of their own, so flags is copied last to match
	 * the other's exactly. Accuracy comes through getAccuracy, so a missing value arrives as the
	 * method's default.
	 */
	public PositionDescriptor(PositionDescriptor other) {
		setMethod(other.getMethod());
		setLongitude(other.getLongitude());
		setLatitude(other.getLatitude());
		setAccuracy(other.getAccuracy());
		setAltitude(other.getAltitude());
		setHeading(other.getHeading());
		setSpeed(other.getSpeed());
		setTimestamp(other.getTimestamp());
		this.flags = other.flags;
	}
	
	public void setMethod(int method) {
		this.method = method;
	}
	
	@Override
	public void readData(InputStream in) throws IOException {
		method = WireFormat.readSignedInt(in);
		longitude = WireFormat.readSignedInt(in);
		latitude = WireFormat.readSignedInt(in);
		// These flags decide which optional fields follow, in the fixed order accuracy, altitude,
		// speed, heading, timestamp.
		flags = WireFormat.readVarInt(in);
		if (hasFlag(FLAG_ACCURACY))
			accuracy = WireFormat.readSignedInt(in);
		if (hasFlag(FLAG_ALTITUDE))
			altitude = WireFormat.readSignedInt(in);
		if (hasFlag(FLAG_SPEED))
			speed = WireFormat.readSignedInt(in);
		if (hasFlag(FLAG_HEADING))
			heading = WireFormat.readSignedInt(in);
		if (hasFlag(FLAG_TIMESTAMP))
			timestamp = WireFormat.readLong(in);
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, method);
		ProtoWriter.writeSInt32(out, longitude);
		ProtoWriter.writeSInt32(out, latitude);
		ProtoWriter.writeUInt32(out, flags);
		if (hasFlag(FLAG_ACCURACY))
			ProtoWriter.writeSInt32(out, accuracy);
		if (hasFlag(FLAG_ALTITUDE))
			ProtoWriter.writeSInt32(out, altitude);
		if (hasFlag(FLAG_SPEED))
			ProtoWriter.writeSInt32(out, speed);
		if (hasFlag(FLAG_HEADING))
			ProtoWriter.writeSInt32(out, heading);
		if (hasFlag(FLAG_TIMESTAMP))
			ProtoWriter.writeUInt64(out, timestamp);

	}

	public boolean hasFlag(int flag) {
		// True only when every bit of the mask is set, e.g. FLAG_ACCURACY | FLAG_SPEED (0x05)
		// against flags 0x01 is false.
		return (flags & flag) == flag;
	}

	public void setFlag(int flag) {
		flags |= flag;
	}
	
	public void setLatitude(double lat) {
		// Scales degrees to micro degrees and truncates toward zero, e.g. 52.5200089 becomes
		// 52520008.
		latitude = (int) (lat * 1000000);
	}
	
	public void setLongitude(double lon) {
		longitude = (int) (lon * 1000000);
	}
	
	public double getLatitude() {
		return latitude / 1000000.0;
	}
	
	public double getLongitude() {
		return longitude / 1000000.0;
	}
	
	public int getAltitude() {
		return altitude;
	}
	
	/**
	 * Does not set FLAG_ALTITUDE, so the value is not written until setFlag is called.
	 */
	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}
	
	public int getSpeed() {
		return speed;
	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getHeading() {
		return heading;
	}
	
	public void setHeading(int heading) {
		this.heading = heading;
	}
	
	public int getAccuracy() {
		// A zero or negative stored accuracy is treated as not given, so the method's default from
		// PTTLocationMethods is returned.
		if(accuracy <= 0) {
			//use default accuracy for current Method
			return PTTLocationMethods.getAccuracy(method);
		} else {
			return accuracy;
		}
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
		// Integer.MAX_VALUE leaves the flag as it was, so that value is written only if the flag
		// was already set.
		if (accuracy < Integer.MAX_VALUE)
			setFlag(FLAG_ACCURACY);
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		setFlag(FLAG_TIMESTAMP);
		this.timestamp = timestamp;
	}
	
	public int getMethod() {
		return method;
	}
	
	@Override
	public String toString() {
		String s = "<PTTPositionDescriptor method=" + method + " latitude=" + getLatitude() + " longitude=" + getLongitude();
		if (hasFlag(FLAG_ALTITUDE))
			s += " altitude=" + getAltitude();
		if (hasFlag(FLAG_SPEED))
			s += " speed=" + getSpeed();
		if (hasFlag(FLAG_HEADING))
			s += " heading=" + getHeading();
		if (hasFlag(FLAG_ACCURACY))
			s += " accuracy=" + getAccuracy();
		if (hasFlag(FLAG_TIMESTAMP))
			s += " timestamp=" + getTimestamp();
		s += " flags=" + flags;
		s += ">";
		return s;
	}
	

	public Position getPoint() {
		return new Point2(getLongitude(), getLatitude());
	}
	
	public boolean isSatellitePosition() {
		return method == PTTLocationMethods.LOCATION_METHOD_GPS
			|| method == PTTLocationMethods.LOCATION_METHOD_GALILEO;
	}

	public boolean isObjectPosition() {
		// Any method other than these five counts as an object position, including -1 and unlisted
		// codes.
		return method != PTTLocationMethods.LOCATION_METHOD_OFF
			&& method != PTTLocationMethods.LOCATION_METHOD_GPS
			&& method != PTTLocationMethods.LOCATION_METHOD_GALILEO
			&& method != PTTLocationMethods.LOCATION_METHOD_HOMEZONE
			&& method != PTTLocationMethods.LOCATION_METHOD_MAP_POSITION;
	}
	
	public boolean isBetterMethod(PositionDescriptor other) {
		if (other == null) {
			return true;
		}
		// A null other always yields true; otherwise PTTLocationMethods receives the other method
		// first and this one second.
		return PTTLocationMethods.isBetterMethod(other.getMethod(), this.getMethod());
	}
	
}

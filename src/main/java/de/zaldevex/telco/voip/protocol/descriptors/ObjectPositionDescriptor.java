/*
 * Pairs an ObjectIdDescriptor with a longitude and latitude, plus up to three optional values:
 * accuracy, altitude and radius. A flags word records which optional values are present. The
 * setters turn the matching bit on and the getters throw IllegalStateException when it is off.
 * readData and writeData transfer each optional value only when its bit is set, after the id, the
 * coordinates and the flags themselves.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObjectPositionDescriptor extends DescriptorBlock {
    /**
     * Presence bits within flags. The flags word is written with writeUInt32 ahead of the optional
     * values.
     */
    private final static int FLAG_ACCURACY = 0x01;

    private final static int FLAG_ALTITUDE = 0x02;

    private final static int FLAG_RADIUS = 0x04;

    private ObjectIdDescriptor objectId;

    private int flags;

    private double longitude;

    private double latitude;

    private int radius;

    private int accuracy;

    private double altitude;

    public ObjectPositionDescriptor() {
        super();
    }

    /**
     * The no-argument constructor leaves objectId null, and writeData dereferences it, so an
     * instance needs either this constructor or a prior readData before it is written.
     */
    public ObjectPositionDescriptor(final ObjectIdDescriptor oid) {
        super();
        if (oid == null) {
            throw new IllegalArgumentException("null object id");
        }
        this.objectId = oid;
    }

    @Override
    public void readData(final InputStream in) throws IOException {
        // A new ObjectIdDescriptor is built on each read, and it is read before the coordinates,
        // matching the order in writeData.
        this.objectId = new ObjectIdDescriptor();
        this.objectId.readFrom(in);
        this.longitude = WireFormat.readSeconds(in);
        this.latitude = WireFormat.readSeconds(in);
        this.flags = WireFormat.readVarInt(in);
        // Each optional value is read only if its bit is set, in accuracy, altitude, radius order.
        // For example, flags 5 (1 | 4) reads accuracy and radius but no altitude.
        if (hasFlag(FLAG_ACCURACY)) {
            this.accuracy = WireFormat.readSignedInt(in);
        }
        if (hasFlag(FLAG_ALTITUDE)) {
            this.altitude = WireFormat.readSeconds(in);
        }
        if (hasFlag(FLAG_RADIUS)) {
            this.radius = WireFormat.readSignedInt(in);
        }
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        this.objectId.writeTo(out);
        ProtoWriter.writeScaledDouble(out, this.longitude);
        ProtoWriter.writeScaledDouble(out, this.latitude);
        ProtoWriter.writeUInt32(out, this.flags);
        if (hasFlag(FLAG_ACCURACY)) {
            ProtoWriter.writeSInt32(out, this.accuracy);
        }
        if (hasFlag(FLAG_ALTITUDE)) {
            ProtoWriter.writeScaledDouble(out, this.altitude);
        }
        if (hasFlag(FLAG_RADIUS)) {
            ProtoWriter.writeSInt32(out, this.radius);
        }
    }

    private boolean hasFlag(final int aFlag) {
        return (aFlag & this.flags) != 0;
    }

    private void setFlag(final int aFlag, final boolean aValue) {
        if (aValue) {
            this.flags |= aFlag;
        }
        else {
            this.flags &= ~aFlag;
        }
    }

    private void requireFlag(final int aFlag) {
        if (!hasFlag(aFlag)) {
            throw new IllegalStateException("no such field");
        }
    }

    public ObjectIdDescriptor getObjectId() {
        return this.objectId;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public boolean hasRadius() {
        return hasFlag(FLAG_RADIUS);
    }

    /**
     * @throws IllegalStateException if no radius is set
     */
    public double getRadius() {
        // radius is stored as an int and widened to double on return, so a radius of 150 comes
        // back as 150.0.
        requireFlag(FLAG_RADIUS);
        return this.radius;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    /**
     * Setting the radius marks it present. Apart from readData replacing the whole flags word,
     * nothing in this class marks it absent again.
     */
    public void setRadius(final int radius2) {
        setFlag(FLAG_RADIUS, true);
        this.radius = radius2;
    }

    public boolean hasAccuracy() {
        return hasFlag(FLAG_ACCURACY);
    }

    /**
     * @throws IllegalStateException if no accuracy is set
     */
    public int getAccuracy() {
        requireFlag(FLAG_ACCURACY);
        return this.accuracy;
    }

    public void setAccuracy(final int accuracy) {
        setFlag(FLAG_ACCURACY, true);
        this.accuracy = accuracy;
    }

    public boolean hasAltitude() {
        return hasFlag(FLAG_ALTITUDE);
    }

    /**
     * @throws IllegalStateException if no altitude is set
     */
    public double getAltitude() {
        requireFlag(FLAG_ALTITUDE);
        return this.altitude;
    }

    public void setAltitude(final double altitude) {
        setFlag(FLAG_ALTITUDE, true);
        this.altitude = altitude;
    }

    @Override
    public String toString() {
        // Prints all optional values whatever the flags say, so absent ones appear as 0 or as
        // their last value. The object id's own toString is nested inside.
        return new StringBuffer().append("<").append(getClass().getName()).append(" flags=\"").append(this.flags).append(
            "\" longitude=\"").append(this.longitude).append("\" latitude=\"").append(this.latitude).append("\" altitude=\"").append(
            this.altitude).append("\" accuracy=\"").append(this.accuracy).append("\" radius=\"").append(this.radius).append("\">").append(
            this.objectId).append("</").append(getClass().getName()).append(">").toString();
    }
}

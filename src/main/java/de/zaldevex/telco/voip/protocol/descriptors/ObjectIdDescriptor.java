/*
 * Identifies an object by a kind code plus kind-specific fields: a cell kind carries four ints and
 * an RFID kind carries one string. readData and writeData switch on the type, so only that kind's
 * fields go on the wire. The typed accessors call checkType, which throws IllegalStateException
 * when they are used on the wrong kind.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObjectIdDescriptor extends DescriptorBlock {
    public static final int TYPE_CELL = 1;

    public static final int TYPE_RFID_TAG = 2;

    public static final int TYPE_WIFI_ACCESS_POINT = 3;

    private int type;

    private int cellMcc;

    private int cellMnc;

    private int cellLac;

    private int cellId;

    private String rfidTag = null;

    public ObjectIdDescriptor() {
        super();
    }

    /**
     * Sets only the kind. The cell fields start at 0 and rfidTag at null, and the setters for that
     * kind then fill them.
     */
    public ObjectIdDescriptor(final int aType) {
        super();
        this.type = aType;
    }

    @Override
    public void readData(final InputStream in) throws IOException {
        // The type is read first and chooses what follows. TYPE_WIFI_ACCESS_POINT and any unknown
        // type read nothing further, so the other fields keep their previous values.
        this.type = WireFormat.readSignedInt(in);
        switch (this.type) {
        case TYPE_CELL:
            this.cellMcc = WireFormat.readSignedInt(in);
            this.cellMnc = WireFormat.readSignedInt(in);
            this.cellLac = WireFormat.readSignedInt(in);
            this.cellId = WireFormat.readSignedInt(in);
            break;
        case TYPE_RFID_TAG:
            this.rfidTag = WireFormat.readString(in);
            break;
        }
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        ProtoWriter.writeSInt32(out, this.type);
        switch (this.type) {
        case TYPE_CELL:
            // The field order here must match readData: MCC, MNC, LAC, then the cell id.
            ProtoWriter.writeSInt32(out, this.cellMcc);
            ProtoWriter.writeSInt32(out, this.cellMnc);
            ProtoWriter.writeSInt32(out, this.cellLac);
            ProtoWriter.writeSInt32(out, this.cellId);
            break;
        case TYPE_RFID_TAG:
            ProtoWriter.writeString(out, this.rfidTag);
        }
    }

    /**
     * Every typed getter and setter calls this guard, so setCellData on an RFID descriptor throws
     * before changing any field.
     */
    public void checkType(final int aType) {
        if (this.type != aType) {
            throw new IllegalStateException("wrong type");
        }
    }

    public int getType() {
        return this.type;
    }

    public int getCellId() {
        checkType(TYPE_CELL);
        return this.cellId;
    }

    public void setCellId(final int aCellId) {
        checkType(TYPE_CELL);
        this.cellId = aCellId;
    }

    public int getCellLac() {
        checkType(TYPE_CELL);
        return this.cellLac;
    }

    public void setCellLac(final int aCellLac) {
        checkType(TYPE_CELL);
        this.cellLac = aCellLac;
    }

    public int getCellMcc() {
        checkType(TYPE_CELL);
        return this.cellMcc;
    }

    public void setCellMcc(final int aCellMcc) {
        checkType(TYPE_CELL);
        this.cellMcc = aCellMcc;
    }

    public int getCellMnc() {
        checkType(TYPE_CELL);
        return this.cellMnc;
    }

    public void setCellMnc(final int aCellMnc) {
        checkType(TYPE_CELL);
        this.cellMnc = aCellMnc;
    }

    public String getRfidTag() {
        checkType(TYPE_RFID_TAG);
        return this.rfidTag;
    }

    public void setRfidTag(final String aRfidTag) {
        checkType(TYPE_RFID_TAG);
        this.rfidTag = aRfidTag;
    }

    public void setCellData(final int mcc, final int mnc, final int lac, final int cid) {
        checkType(TYPE_CELL);
        this.cellMcc = mcc;
        this.cellMnc = mnc;
        this.cellLac = lac;
        this.cellId = cid;
    }

    @Override
    public String toString() {
        // Prints every field regardless of type, so unused ones show their defaults, such as rfid
        // null for a cell.
        return "<ObjectIdDescriptor type=\"" + this.type + "\" mcc=\"" + this.cellMcc + "\" mnc=\"" + this.cellMnc
            + "\" lac=\"" + this.cellLac + "\" cid=\"" + this.cellId + "\" rfid=\"" + this.rfidTag + "\"/>";
    }
}

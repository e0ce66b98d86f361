/*
 * Carries one observed object on the wire: an ObjectIdDescriptor followed by fields that depend on
 * its type, two signed ints for a cell and one for an RFID tag. readData and writeData branch on
 * the same type in the same order, so a block written here reads back into the same fields. For
 * any other type only the id is sent. The cell getters check the id's type before returning a
 * value.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObservedObjectDescriptor extends DescriptorBlock {

	private ObjectIdDescriptor objectId;
	public int cellTimingAdvanced;
	public int cellSignalStrenght;
	public int rfidReaderRadius;

	public ObservedObjectDescriptor() {
	}

	public ObservedObjectDescriptor(ObjectIdDescriptor id) {
		objectId = id;
	}

	@Override
	public void readData(InputStream in) throws IOException {
		// The id is read and assigned before the switch because its type decides which fields
		// follow it.
		WireFormat.readDescriptor(in, objectId = new ObjectIdDescriptor());
		// type 1: cell id, type 2: RFID tag
		switch (objectId.getType()) {
		case ObjectIdDescriptor.TYPE_CELL: {
			cellSignalStrenght = WireFormat.readSignedInt(in);
			cellTimingAdvanced = WireFormat.readSignedInt(in);
			break;
		}
		case ObjectIdDescriptor.TYPE_RFID_TAG: {
			rfidReaderRadius = WireFormat.readSignedInt(in);
			break;
		}
		}

	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		ProtoWriter.writeMessage(out, objectId);
		switch (objectId.getType()) {
		case ObjectIdDescriptor.TYPE_CELL: {
			// Signal strength goes before timing advance, matching the read order in readData.
			ProtoWriter.writeSInt32(out, cellSignalStrenght);
			ProtoWriter.writeSInt32(out, cellTimingAdvanced);
			break;
		}
		case ObjectIdDescriptor.TYPE_RFID_TAG: {
			ProtoWriter.writeSInt32(out, rfidReaderRadius);
			break;
		}
		}
	}

	public int getType() {
		return objectId.getType();
	}

	public ObjectIdDescriptor getObjectId() {
		return objectId;
	}

	public int getCellSignalStrenght() {
		objectId.checkType(ObjectIdDescriptor.TYPE_CELL);
		return cellSignalStrenght;
	}

	public int getCellTimingAdvance() {
		objectId.checkType(ObjectIdDescriptor.TYPE_CELL);
		return cellTimingAdvanced;
	}

	/**
	 * Emits all three values whatever the type, so fields that do not apply show their default 0,
	 * followed by the id's own text.
	 */
	public String openDescriptorTag() {
		StringBuffer buf = new StringBuffer();
		buf.append("<");
		buf.append(getClass().getName());
		buf.append(" signal=\"");
		buf.append(cellSignalStrenght);
		buf.append("\" timing=\"");
		buf.append(cellTimingAdvanced);
		buf.append("\" rfid=\"");
		buf.append(rfidReaderRadius);
		buf.append("\">");
		buf.append(objectId);
		return buf.toString();
	}

	public String closeDescriptorTag() {
		return "</" + getClass().getName() + ">";
	}

	@Override
	public String toString() {
		return openDescriptorTag() + closeDescriptorTag();
	}

}

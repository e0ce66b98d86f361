/*
 * Holds one text item with a sequence number and an id, serialized as two signed ints and a string
 * in that order.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextDescriptor extends DescriptorBlock {
	
	public int sequence;
	public int id;
	public String textItem;
	
	public TextDescriptor() {
		//NOOP
	}
	
	public TextDescriptor(int sequence, int id, String textItem) {
		super();
		this.sequence = sequence;
		this.id = id;
		this.textItem = textItem;
	}

	public TextDescriptor(int sequence) {
		super();
		this.sequence = sequence;
	}

	@Override
	public void readData(InputStream in) throws IOException {
		// Field order here must match writeData: sequence, id, then text.
		sequence = WireFormat.readSignedInt(in);
		id = WireFormat.readSignedInt(in);
		textItem = WireFormat.readString(in);
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, sequence);
		ProtoWriter.writeSInt32(out, id);		
		ProtoWriter.writeString(out, textItem);

	}
	
	

	@Override
	public String toString() {
		// Returns the text alone, which is null for an instance built with only a sequence.
		return textItem;
	}



}

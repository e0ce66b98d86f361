/*
 * Pairs an integer code with a text value and serializes them as a signed int followed by a
 * string.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ParameterDescriptor extends DescriptorBlock {
	
	private int code;
	private String value;
	
	
	public ParameterDescriptor() {
		
	}
	
	public ParameterDescriptor(int code) {
		this.code = code;
		
	}
	public ParameterDescriptor(int code, String param) {
		this.code= code;
		value = param;
		
	}

	public int getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
		
	}

	@Override
	public void readData(InputStream in) throws IOException {
		// Reads in the same order writeData writes: code first, then value.
		code = WireFormat.readSignedInt(in);
		value = WireFormat.readString(in);
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, code);
		ProtoWriter.writeString(out, value);
	}
	
	/**
	 * An empty string counts as no value, the same as null.
	 */
	public boolean hasValue() {
		return value != null && value.length() > 0;
	}

	@Override
	public String toString() {
		// A null value prints as the text null, e.g. code 7 with no value gives 7=null.
		return String.valueOf(code) + "=" + String.valueOf(value);
	}



}

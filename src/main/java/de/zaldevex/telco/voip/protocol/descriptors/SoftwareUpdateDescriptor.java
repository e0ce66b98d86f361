/*
 * Carries a version string and a download location, serialized as two strings in that order.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoftwareUpdateDescriptor extends DescriptorBlock {
	
	public String version;
	public String downloadUrl;

	public SoftwareUpdateDescriptor() {
		
	}
	
	@Override
	public void readData(InputStream in) throws IOException {
		// Read in the same order writeData writes, version first.
		version = WireFormat.readString(in);
		downloadUrl = WireFormat.readString(in);
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		ProtoWriter.writeString(out, version);
		ProtoWriter.writeString(out, downloadUrl);
	}
	
}

package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The settings of a user's profile. The client reads no field of them: the block's bytes are kept
 * as they came and written back unchanged.
 */
public class SettingsDescriptor extends DescriptorBlock {

	public byte[] data = new byte[0];

	public SettingsDescriptor() {

	}

	@Override
	public void readData(InputStream in) throws IOException {
		data = WireFormat.readAll(in);
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		out.write(data);
	}
}

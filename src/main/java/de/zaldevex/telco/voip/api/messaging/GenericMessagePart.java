/*
 * Reads and writes one numbered part of a message's stored object, with the code selecting which
 * part. Every accessor opens a stream on the stored object, so the object holds the data and this
 * class keeps only the code. Text is encoded and decoded as UTF-8 bytes, with getText reading
 * through getFile. Streams are closed in finally blocks even when a read or write fails.
 */
package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.voip.api.storage.StoredObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class GenericMessagePart {
	private StoredObject storedObject;
	private int code;

	public GenericMessagePart(StoredObject storedObject, int code) {
		this.storedObject = storedObject;
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setText(String text) throws IOException {
		try {
			// UTF-8 is a charset every Java platform must support, so the
			// UnsupportedEncodingException branch only turns a checked exception into an unchecked
			// one.
			byte[] data = text.getBytes("UTF-8");
			OutputStream out = openOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public String getText() throws IOException {
		byte[] buffer = getFile();
		try {
			String text = new String(buffer, "UTF-8");
			return text;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void setFile(byte[] data) throws IOException {
		try {
			OutputStream out = openOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public byte[] getFile() throws IOException {
		InputStream in = openInputStream();
		byte[] buffer;
		// A part with no stored data reads as an empty file.
		if (in != null) {
			try {
				buffer = IOUtils.readAll(in);
			} finally {
				in.close();
			}
		} else
			buffer = new byte[0];
		return buffer;
	}

	public int getLength() {
		// The length is asked of the stored object rather than found by reading the part's stream.
		return storedObject.getPartLength(code);
	}

	public InputStream openInputStream() throws IOException {
		return storedObject.getPart(code);
	}

	public OutputStream openOutputStream() throws IOException {
		return storedObject.addPart(code);
	}

}

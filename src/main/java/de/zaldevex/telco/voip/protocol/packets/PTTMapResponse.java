/*
 * Holds the answer to a map tile request: a result code and the tile coordinates in a small
 * header, followed by an open-ended data stream. Unlike the prebuilt packets, it builds its
 * payload anew on each getPayload call. It encodes the header into a buffer and chains that buffer
 * ahead of the data stream. The data stream itself never goes into the header buffer.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTMapResponse extends PTTPacket {
	/**
	 * Values for responsecode.
	 */
	public static final int CODE_OKAY=1;
	public static final int CODE_ERROR=2;
	public static final int CODE_RETRY=3;
	
	private int responsecode;
	private InputStream data;
	private int x;
	private int y;
	private int zoom;
	
	public PTTMapResponse() {
		
	}
	
	public PTTMapResponse(int responsecode,int x,int y,int zoom,InputStream data) {
		this.responsecode=responsecode;
		this.x=x;
		this.y=y;
		this.zoom=zoom;
		this.data=data;
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		this.responsecode=WireFormat.readSignedInt(in);
		this.x=WireFormat.readSignedInt(in);
		this.y=WireFormat.readSignedInt(in);
		this.zoom=WireFormat.readSignedInt(in);
		// Everything after the four header ints is kept as data through slice(-1); no length
		// prefix is read.
		this.data=in.slice(-1);
	}

	@Override
	public InputStream getPayload() throws IOException {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		ProtoWriter.writeSInt32(out,this.responsecode);
		ProtoWriter.writeSInt32(out, this.x);
		ProtoWriter.writeSInt32(out, this.y);
		ProtoWriter.writeSInt32(out, this.zoom);
		// Without data, the payload is the header alone.
		if(data==null)return new ByteArrayInputStream(out.toByteArray());
		return new ChainedInputStream(
				new InputStream[] {new ByteArrayInputStream(out.toByteArray()),data});
	}

	public int getResponsecode() {
		return responsecode;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZoom() {
		return zoom;
	}

	public InputStream getData() {
		return data;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_MAP_RESPONSE;
	}

	@Override
	public int getPriority() {
		// Map answers are sent at low priority.
		return PRIORITY_LOW;
	}
	
	
}

/*
 * Carries a request for one map tile, given by layer, x, y and zoom, plus a free-form parameter
 * string, all written in that fixed order. newResponse builds the matching PTTMapResponse from
 * this request's coordinates and tags it with this request's id through setRequestId.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.util.geo.Tile;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTMapRequest extends PTTPrebuiltPacket {
	private int layer;
	private int x;
	private int y;
	private int zoom;
	private String params;
	
	public PTTMapRequest() {
		
	}
	
	public PTTMapRequest(int layer,int x,int y,int zoom,String params) {
		this.layer=layer;
		this.x=x;
		this.y=y;
		this.zoom=zoom;
		this.params=params;
	}
	
	/**
	 * Copies the tile's layer, coordinates and zoom.
	 */
	public PTTMapRequest(Tile t,String params) {
		this.layer=t.layer;
		this.x=t.tileX;
		this.y=t.tileY;
		this.zoom=t.zoom;
		this.params=params;
	}
	
	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		this.layer=WireFormat.readSignedInt(in);
		this.x=WireFormat.readSignedInt(in);
		this.y=WireFormat.readSignedInt(in);
		this.zoom=WireFormat.readSignedInt(in);
		this.params=WireFormat.readString(in);
		this.invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, layer);
		ProtoWriter.writeSInt32(out, x);
		ProtoWriter.writeSInt32(out, y);
		ProtoWriter.writeSInt32(out, zoom);
		ProtoWriter.writeString(out, params);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_MAP_REQUEST;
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

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
		this.invalidatePayload();
	}

	public void setX(int x) {
		this.x = x;
		this.invalidatePayload();
	}

	public void setY(int y) {
		this.y = y;
		this.invalidatePayload();
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		this.invalidatePayload();
	}

	public void setParams(String params) {
		this.params = params;
		this.invalidatePayload();
	}
	
	/**
	 * The response gets no data stream, only the given code, such as PTTMapResponse.CODE_ERROR,
	 * and this request's x, y and zoom. The layer is not copied.
	 */
	public PTTMapResponse newResponse(int code) {
		PTTMapResponse resp=new PTTMapResponse(code,this.x,this.y,this.zoom,null);
		resp.setRequestId(this.getId());
		return resp;
	}
	
	/**
	 * Tile takes x, y, zoom and layer in that order, which differs from the order on the wire.
	 */
	public Tile getTile() {
		return new Tile(x, y, zoom, layer);
	}
}

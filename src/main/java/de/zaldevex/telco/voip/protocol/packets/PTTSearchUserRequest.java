/*
 * Builds a user search request from a flags word and an optional search text. Bit 1 marks the text
 * as present and bit 2 requests the user's position. The constructor and setSearchtext set bit 1
 * only for a non-null text. The text is written and read right after the flags, and only when bit
 * 1 is set.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSearchUserRequest extends PTTPrebuiltPacket {
	/** searchtext set */
	public static final int FLAG_SEARCHTEXT_SET = 1;
	public static final int FLAG_REQUEST_POSITION = 2;
	
	private int flags = 0;
	private String searchText;
	
	public PTTSearchUserRequest() {
	}
	
	public PTTSearchUserRequest(String t, boolean requestPosition) {
		searchText = t;
		if( t != null ) {
			setFlag(FLAG_SEARCHTEXT_SET);
			this.searchText = t;
		}
		if( requestPosition ){
			setFlag(FLAG_REQUEST_POSITION);
		}
	}
	
	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeUInt32(out, flags);
		if( hasFlag(FLAG_SEARCHTEXT_SET) ) {
			ProtoWriter.writeString(out, searchText);
		}
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		flags = WireFormat.readVarInt(in);
		if( hasFlag(FLAG_SEARCHTEXT_SET) ) {
			searchText = WireFormat.readString(in);
		}
		invalidatePayload();
	}
	
	/**
	 * A null text leaves both the flag and any earlier text unchanged;
	 * unsetFlag(FLAG_SEARCHTEXT_SET) is what hides the text from getSearchtext and writePayload.
	 */
	public void setSearchtext(String t) {
		if( t != null ) {
			setFlag(FLAG_SEARCHTEXT_SET);
			this.searchText = t;
		}
		invalidatePayload();
	}
	
	public String getSearchtext() {
		return hasFlag(FLAG_SEARCHTEXT_SET) ? searchText : null;
	}
	
	
	public boolean hasFlag(int x) {
		// True only when all bits of x are set, e.g. hasFlag(3) needs both the text bit and the
		// position bit.
		return (flags & x) == x;
	}
	public void setFlag(int x) {
		flags |= x;
		invalidatePayload();
	}
	public void unsetFlag(int x) {
		flags &= (~x);
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SEARCH_USER_REQUEST;
	}
}

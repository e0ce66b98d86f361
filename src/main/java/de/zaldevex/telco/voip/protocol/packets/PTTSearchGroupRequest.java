/*
 * Builds a group search request from a flags word and a search text. Bit 1 marks that a text is
 * present and bit 2 asks for the owner. setSearchText updates both, and every flag change calls
 * invalidatePayload. writePayload sends the flags and then the text, and setPayload reads the text
 * only when bit 1 is set.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSearchGroupRequest extends PTTPrebuiltPacket {

	public static final int FLAG_SEARCHTEXT_SET  = 1;
	public static final int FLAG_REQUEST_OWNER = 2;
	
	private int flags;
	private String searchText;
	
	public PTTSearchGroupRequest() {
	}
	
	public PTTSearchGroupRequest(String t, boolean reqOwner) {
		setSearchText(t, reqOwner);
	}

	/**
	 * @return the searchText
	 */
	public String getSearchText() {
		// Returns null whenever the text bit is clear, even if a text was stored.
		return hasFlag(FLAG_SEARCHTEXT_SET) ? searchText : null;
	}

	/**
	 * @param t the searchText to set, or null
	 */
	public void setSearchText(String t, boolean reqOwner) {
		if( t != null ) {
			setFlag(FLAG_SEARCHTEXT_SET);
			this.searchText = t;
		} else {
			unsetFlag(FLAG_SEARCHTEXT_SET);
			this.searchText = null;
		}
		// A false reqOwner does not clear a previously set owner bit; only unsetFlag does that.
		if( reqOwner ) {
			setFlag(FLAG_REQUEST_OWNER);
		}
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeUInt32(out, flags);
		ProtoWriter.writeString(out, searchText);
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		flags = WireFormat.readVarInt(in);
		if( hasFlag(FLAG_SEARCHTEXT_SET) ) {
			searchText = WireFormat.readString(in);
		}
		invalidatePayload();
	}
	
	public boolean hasFlag(int x) {
		// Requires every bit of x, so a combined mask such as 3 is true only when both bits are
		// set.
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
		return PTTProtocol.PTT_SEARCH_GROUP_REQUEST;
	}
}// PTTSearchGroupRequest

/*
 * Holds the list of result descriptors returned for a group search. The wire form is a count
 * followed by that many descriptor messages. writePayload emits it from the list, and setPayload
 * appends the decoded entries to the same list. addResult and setPayload call invalidatePayload
 * after changing the list.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTSearchGroupResponse extends PTTPrebuiltPacket {

	/**
	 * Starts empty, so a response with no results writes a count of 0.
	 */
	private Vector results = new Vector();
	
	public PTTSearchGroupResponse() {
	}

	public PTTSearchGroupResponse( int requestId ) {
		setRequestId(requestId);
	}
	
	/**
	 * @return list of SearchGroupResultDescriptor objects
	 */
	public Vector getResults() {
		// Returns the list itself; changes made through it do not call invalidatePayload.
		return results;
	}
	
	/**
	 * Copies into a new array sized to the current count, so later additions do not show up in it.
	 */
	public SearchGroupResultDescriptor[] getResultsArray() {
		SearchGroupResultDescriptor[] r = new SearchGroupResultDescriptor[results.size()];
		results.copyInto(r);
		return r;
	}
	
	public int getCount() {
		return results.size();
	}
	
	public SearchGroupResultDescriptor getResult( int n ) {
		return (SearchGroupResultDescriptor) results.elementAt(n);
	}
	
	public void addResult(SearchGroupResultDescriptor r) {
		results.addElement(r);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeUInt32(out, results.size());
		for( int i = 0; i < results.size(); i++ ) {
			SearchGroupResultDescriptor u = (SearchGroupResultDescriptor) results.elementAt(i);
			ProtoWriter.writeMessage(out, u);
		}
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		SearchGroupResultDescriptor u;
		// Entries are appended, so decoding into an instance that already has results keeps those
		// first; a count of 0 or less adds nothing.
		int n = WireFormat.readVarInt(in);
		for( int i = 0; i < n; i++ ) {
			u = new SearchGroupResultDescriptor();
			WireFormat.readDescriptor(in, u);
			results.addElement(u);
		}
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SEARCH_GROUP_RESPONSE;
	}
}

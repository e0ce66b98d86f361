/*
 * Keeps ParameterDescriptor entries with one entry per code for insertions made through these
 * methods, since each of them goes through setTextParam. Dates are stored as whole seconds since
 * the epoch in decimal text. On the wire the list is a count followed by each entry as an embedded
 * message.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

public class ParameterList {

	private Vector params = new Vector();

	public ParameterList() {
	}

	/**
	 * Copies through setTextParam, so the new list gets fresh descriptors instead of sharing the
	 * other list's.
	 */
	public ParameterList(ParameterList other) {
		addParams(other.getParams());
	}

	public String getTextParam(int code) {
		for (int i = 0; i < params.size(); i++) {
			ParameterDescriptor param = (ParameterDescriptor) params.elementAt(i);
			if (param.getCode() == code)
				return param.getValue();
		}
		return null;
	}

	/**
	 * Updates the first entry with the code in place; a null value removes that entry instead, and
	 * a null for an absent code does nothing.
	 */
	public void setTextParam(int code, String value) {
		for (int i = 0; i < params.size(); i++) {
			ParameterDescriptor param = (ParameterDescriptor) params.elementAt(i);
			if (param.getCode() == code) {
				if (value == null) {
					params.removeElementAt(i);
				} else {
					param.setValue(value);
				}
				return;
			}
		}
		if (value != null)
			params.addElement(new ParameterDescriptor(code, value));
	}

	public Date getDateParam(int code) {
		String s = getTextParam(code);
		if (s == null || s.length() == 0)
			return null;
		try {
			// Seconds are scaled to milliseconds, e.g. "1700" becomes 1,700,000 ms; text that is
			// not a number yields null.
			return new Date(Long.parseLong(s) * 1000);
		} catch (NumberFormatException ex) {
		}
		return null;
	}

	public void setDateParam(int code, Date date) {
		if (date == null) {
			setTextParam(code, null);
		} else {
			// Integer division drops the milliseconds, so reading back loses sub-second precision.
			setTextParam(code, "" + (date.getTime() / 1000));
		}
	}

	public Vector getParams() {
		// Returns the live Vector, so changes made to it bypass setTextParam.
		return params;
	}

	public void writeParams(OutputStream out) throws IOException {
		ProtoWriter.writeUInt32(out, params.size());
		for (int i = 0; i < params.size(); i++) {
			ProtoWriter.writeMessage(out, (ParameterDescriptor) params.elementAt(i));
		}
	}

	public void readParams(InputStream in) throws IOException {
		int cnt = WireFormat.readVarInt(in);
		for (int i = 0; i < cnt; i++) {
			ParameterDescriptor param = new ParameterDescriptor();
			param.readFrom(in);
			// Each entry passes through setTextParam, so a repeated code keeps the last value
			// read.
			setTextParam(param.getCode(), param.getValue());
		}
	}

	public boolean hasParams() {
		return params.size() > 0;
	}

	public void clearParams() {
		params.setSize(0);
	}

	public void addParams(Vector list) {
		for (int i = 0; i < list.size(); i++) {
			ParameterDescriptor param = (ParameterDescriptor) list.elementAt(i);
			setTextParam(param.getCode(), param.getValue());
		}
	}
	
	public int paramCount() {
		return params.size();
	}
	
	public ParameterDescriptor getParamByIndex(int index) {
		return (ParameterDescriptor) params.elementAt(index);
	}

	

	@Override
	public String toString() {
		return params.toString();
	}

}

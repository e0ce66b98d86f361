package com.elvirix.obfuscated;

import java.io.IOException;

/**
 * XmlElement implements this and calls it recursively on each child.
 */
public interface XmlWritable {
	/**
	 * Schreibt die XML reprsentation eines Objektes. Der Zeiger auf dem 
	 * XmlWriter sollte danach direkt hinter dem Element stehen das mit 
	 * dem writeStartElement bzw. closeStartTag begonnen wurde.
	 */
	public void writeXml(XmlWriter xmlWriter) throws IOException;
}

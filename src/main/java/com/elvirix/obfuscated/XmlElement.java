package com.elvirix.obfuscated;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Repräsentiert eine einfaches Interface für XML Documente.
 */
public class XmlElement implements XmlWritable {

	/**
	 * Erzeugt ein neues Element mit dem gegeben Tagname
	 */
	public XmlElement(String tagName) {
		this.tagName = tagName;
		attributes = new Hashtable();
		children = new Vector();
		// Kept beside the Hashtable, whose iteration order is unspecified; this list fixes the
		// order attributes are written in.
		attributeNames = new Vector();
	}

	/**
	 * Returns the tagName.
	 * @return String
	 */
	public String getTagName() {
		return tagName;
	}

	/**
	 * Gibt den Text es Tags zurück
	 */
	public String getText() {
		return text;
	}

	/**
	 * Setzt den Text in den Tag
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Gibt ein Attribut zurück
	 */
	public String getAttribute(String name) {
		// Returns null for a name that was never set.
		return (String)attributes.get(name);
	}

	/**
	 * Setzt ein XML-Attribut
	 */
	public void setAttribute(String name, String value) {
		// A null name or value throws NullPointerException from Hashtable. Setting a name twice
		// lists it twice, so it is written twice with the latest value.
		attributes.put(name, value);
		
		// Attribut zur Liste hinzufügen damit die Reihenfolge beim
		// Schreiben gewahrt blbt
		attributeNames.add(name);
	}

	/**
	 * Fügt einen Tag als Kind and er Liste dieses Tags hinzu.
	 */
	public void addChild(XmlElement element) {
		children.add(element);
	}

	/**
	 * Returns the children.
	 * @return Vector
	 */
	public Vector getChildren() {
		// Returns the live Vector, so changes show up in later writeXml calls.
		return children;
	}

	/**
	 * Text is written before the children. An element with no children and null or empty text
	 * becomes self-closing.
	 */
	public void writeXml(XmlWriter xmlWriter) throws IOException {
		xmlWriter.writeStartElement(tagName);
		
		// Attribute schreiben
		Enumeration a = attributeNames.elements();
		while(a.hasMoreElements()) {
			String name = (String)a.nextElement();
			xmlWriter.writeAttribute(name, (String)attributes.get(name));
		}
		
		// ist kein text gesetzt wird er als leerstring betrachtet
		// ebenso wie null
		if(children.size() !=0 || (text != null && !text.equals(""))) {
			// wenn das tag kinder besitzt die kein leeres tag ist muss
			// der start tag geschlossen werden
			xmlWriter.closeStartTag();
			
			if(text != null && !text.equals("")) {
				xmlWriter.writeText(text);
			}			
			
			// Kinder
			for(int i = 0; i < children.size() ; i++) {
				((XmlElement)children.elementAt(i)).writeXml(xmlWriter);
			}
			
			// schließendes tag
			xmlWriter.writeEndElement();
			
		} else {
			// tag wird in diesem kontext nicht geschlossen
			xmlWriter.writeEndElement();
			
		}
	}

	public int getChildCount() {
		return children.size();
	}

    private String tagName;
    private String text;
    private Hashtable attributes;
    private Vector children;
    private Vector attributeNames;
}

/*
 * Writes indented XML through a Writer, tracking open elements on a stack. Callers pair each
 * writeStartElement with writeEndElement and call writeAttribute before closeStartTag. An element
 * whose start tag is never closed is written as self-closing.
 */
package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Stack;

public class XmlWriter {
	public XmlWriter(StringBufferWriter writer) {
		this.writer = writer;
	}
	
	public XmlWriter(OutputStream out) {
		writer = new OutputStreamWriter(out);
	}

	public void writeStartElement(String tagName) throws IOException {
		writeIndent();
		writer.write("<");
		writer.write(tagName);
        writer.write(" ");
        // elementStack holds open tag names and emptyFlags one flag per element, true until
        // closeStartTag; both grow and shrink together.
        elementStack.push(tagName);
        emptyFlags.push(new Boolean(true));
	}
	
	public void writeAttribute(String attr, String val) throws IOException {
		writer.write(attr);
		writer.write("=\"");
		writer.write(escape(val));
		writer.write("\" ");
	}
	
	public void writeObject(XmlSerializer ser, Object obj) throws IOException {
		ser.writeObject(obj, this);
	}
	
	/**
	 * Replaces the top flag so writeEndElement writes a full closing tag.
	 */
	public void closeStartTag() throws IOException {
		writer.write(">\n");
        writer.flush();
		
		emptyFlags.pop();
		emptyFlags.push(new Boolean(false));
	}
	
	/**
	 * Pops before indenting so the closing tag lines up with its start tag; writeStartElement("a")
	 * then writeEndElement() gives "<a />" and a newline.
	 */
	public void writeEndElement() throws IOException {
        String tagName = (String)elementStack.pop();

        if(((Boolean)emptyFlags.pop()).booleanValue()) {
            // wenn der start tag leer ist weil closeStart stag nicht aufgerufen
            // wurde so ist das tag zu beenden
            writer.write("/>\n");
            writer.flush();
    		return ;
    	} else {
    		writeIndent();    		
    	    writer.write("</" + tagName + ">\n");
    	    writer.flush();
    	}
	}

	/**
	 * One tab per currently open element.
	 */
	private void writeIndent() throws IOException {
		for(int i = 0; i < elementStack.size() ; i++) {
			writer.write("\t");
		}
	}
	
	public void writeText(String text) throws IOException {
		writer.write(escape(text));
	}
	
	public void close() throws IOException {
		writer.flush();
		writer.close();
	}
	

	
	/**
	 * Replaces every match left to right without regex: source "a.b.c", pattern "." and
	 * replacement "-" append "a-", then "b-", then the rest "c", giving "a-b-c".
	 */
	public static String replaceAll(String source, String pattern, String replacement) {
        StringBuffer result = new StringBuffer();
        
        int matchStart;
        int searchStart;
        while((matchStart = source.indexOf(pattern)) != -1){
            result.append(source.substring(0, matchStart) + replacement);
            searchStart = matchStart + pattern.length();
            source = source.substring(searchStart);
        }
        result.append(source);
        return result.toString();
	}

	public static String escape(String string) {
        // & goes first so entities from later steps are not escaped again: "<" gives "&lt;", not
        // "&amp;lt;".
        string = replaceAll(string,"&", "&amp;");
        string = replaceAll(string,"\"", "&quot;");
        string = replaceAll(string,"<", "&lt;");
        string = replaceAll(string,">", "&gt;");
        return string;
	}

	private Writer writer;
	private Stack elementStack = new Stack();
	private Stack emptyFlags = new Stack();
}

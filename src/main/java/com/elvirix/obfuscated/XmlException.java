package com.elvirix.obfuscated;

/**
 * Representiert XML Fehler
 **/
public class XmlException extends Exception {

    /**
     * Checked exception: callers must catch it or declare it in throws.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Konstruktor
     */
    public XmlException() {
        super();
    }

    /**
     * Erzeugt einen neue XML-Ausnahme mit der gegeben Fehlermeldung
     */
    public XmlException(String message) {
        super(message);
    }

}

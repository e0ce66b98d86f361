/*
 * Hook called by XmlWriter.writeObject; its writeObject writes nothing.
 */
package com.elvirix.obfuscated;

import java.io.IOException;

public class XmlSerializer {

    public void writeObject(Object obj, XmlWriter writer) throws IOException {
    }

}

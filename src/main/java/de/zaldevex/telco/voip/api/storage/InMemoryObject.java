/*
 * Keeps an object's parts in memory, each as a byte buffer keyed by part id. addPart hands out the
 * buffer itself for writing, and getPart reads a copy of its current bytes. Saving, dirty marking
 * and serialization do nothing here, and deSerialize always returns null.
 */
package de.zaldevex.telco.voip.api.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class InMemoryObject extends StoredObject {
    /**
     * Maps an Integer part id to a ByteArrayOutputStream; deleteObject sets it to null, which
     * makes the guarded methods throw IllegalStateException.
     */
    private Hashtable parts = new Hashtable();

    /**
     * Nothing to persist, because the parts live only in this object.
     */
    public void saveObject() throws IOException {
    }

    public void setDirty() {
    }

    /**
     * The buffer for an existing id is reused and reset, so a new write replaces the old bytes.
     * The returned stream stays in the table, so whatever is written to it later is what getPart
     * returns.
     */
    public OutputStream addPart(int id) throws IOException {
        if (parts == null) throw new IllegalStateException("object deleted");
        ByteArrayOutputStream out;
        out = (ByteArrayOutputStream) parts.get(new Integer(id));
        if (out == null) {
            out = new ByteArrayOutputStream();
            parts.put(new Integer(id), out);
        }
        out.reset();
        return out;
    }

    public void deleteObject() throws IOException {
        parts = null;
    }

    public void deletePart(int id) throws IOException {
        parts.remove(new Integer(id));
    }

    public Serializable deSerialize(InputStream in) throws IOException, ClassNotFoundException {
        return null;
    }

    /**
     * Returns a fresh stream over a copy of the bytes, so later writes to the part do not affect a
     * stream already returned. An unknown id gives null.
     */
    public InputStream getPart(int id) throws IOException {
        if (parts == null) throw new IllegalStateException("object deleted");
        ByteArrayOutputStream out;
        out = (ByteArrayOutputStream) parts.get(new Integer(id));
        if (out == null) return null;
        return new ByteArrayInputStream(out.toByteArray());
    }

    public int getPartLength(int partId) {
        if (parts == null) throw new IllegalStateException("object deleted");
        ByteArrayOutputStream out;
        out = (ByteArrayOutputStream) parts.get(new Integer(partId));
        // -1 marks an absent part, while 0 means a part that exists but is empty.
        if (out == null) return -1;
        return out.size();
    }

    public int[] listParts() {
        int[] result = new int[parts.size()];
        Enumeration e = parts.keys();
        int i = 0;
        while (e.hasMoreElements()) {
            result[i] = ((Integer) e.nextElement()).intValue();
            i++;
        }
        return result;
    }

    public void serialize(Object obj, OutputStream out) throws IOException {
    }
}

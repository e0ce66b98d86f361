/*
 * Base for a stored item made of numbered binary parts plus a table of named string parameters.
 * Typed getters and setters for int, long and Date all store their values as strings through
 * setTextValue, which calls setDirty only when a value really changes. Subclasses supply part
 * storage, serialization and persistence, and addPartSerializeable and getPartSerializeable join
 * part streams with serialize and deSerialize.
 */
package de.zaldevex.telco.voip.api.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class StoredObject {
    public static final String STORE_KEY_VERSION = "version";
    /**
     * Maps a String name to a String value. Hashtable takes no null keys or values, so null values
     * are removed rather than stored.
     */
    public Hashtable params = new Hashtable();

    /**
     * Milliseconds since the epoch, taken at construction.
     */
    public long createdDate;

    public long getCreatedDate() {
        return createdDate;
    }

    public StoredObject() {
        createdDate=System.currentTimeMillis();
        // This runs before subclass fields are initialized, so an override of setDirty must not
        // depend on them.
        setDirty();
    }

    public abstract void setDirty();

    public abstract OutputStream addPart(int id) throws IOException;

    public abstract void deleteObject() throws IOException;

    public abstract void deletePart(int id) throws IOException;

    public abstract Serializable deSerialize(InputStream in) throws IOException, ClassNotFoundException;

    public abstract InputStream getPart(int id) throws IOException;

    public abstract int getPartLength(int partId);

    public abstract int[] listParts();

    public abstract void saveObject() throws IOException;

    public abstract void serialize(Object obj, OutputStream out) throws IOException;

    public synchronized String[] getParamNames() {
        String[] result = new String[params.size()];
        int i = 0;
        Enumeration e = params.keys();
        while (e.hasMoreElements()) {
            result[i] = (String) e.nextElement();
            i++;
        }
        return result;
    }

    public boolean hasParam(String name) {
        return params.containsKey(name);
    }

    public String getTextValue(String name) {
        return (String) params.get(name);
    }

    /**
     * A null value removes the name. Setting a value equal to the current one leaves the object
     * clean, so setDirty runs only on a real change.
     */
    public void setTextValue(String name, String value) {
        if (value==null) {
            if (params.containsKey(name)) {
                params.remove(name);
                setDirty();
            }
        } else {
            if (!value.equals(params.get(name))) {
                params.put(name, value);
                setDirty();
            }
        }
    }

    /**
     * Falls back to defVal both when the name is missing and when its text is not a valid int.
     */
    public int getIntValue(String name, int defVal) {
        String result = getTextValue(name);
        if (result == null) return defVal;
        try {
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public void setIntValue(String name, int value) {
        setTextValue(name, "" + value);
    }

    public long getLongValue(String name, long defVal) {
        String result = getTextValue(name);
        if (result == null) return defVal;
        try {
            return Long.parseLong(result);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public void setLongValue(String name, long value) {
        setTextValue(name, "" + value);
    }

    public Date getDateValue(String name) {
        String result = getTextValue(name);
        if (result == null) return null;
        try {
            // Dates are stored as whole seconds, so a Date of 1,500,123 ms is stored as "1500" and
            // read back as 1,500,000 ms.
            long l = Long.parseLong(result) * 1000;
            return new Date(l);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setDateValue(String name, Date d) {
        if (d==null) {
            setTextValue(name,null);
        }  else  {
            setLongValue(name, d.getTime() / 1000);
        }
    }

    /**
     * The stream is flushed and closed after serialize, so serialize should not close it itself.
     */
    public void addPartSerializeable(int partId, Serializable ser) throws IOException {
        OutputStream out = addPart(partId);
        serialize(ser, out);
        out.flush();
        out.close();
    }

    /**
     * getPart may return null for an absent part; the null is still passed to deSerialize, and
     * only a non-null stream is closed.
     */
    public Serializable getPartSerializeable(int partId) throws IOException, ClassNotFoundException {
        InputStream in = getPart(partId);
        Serializable result = deSerialize(in);
        if (in != null) {
            in.close();
        }
        return result;
    }
}

/*
 * Object store whose objects live only in a Vector in memory; opening always succeeds and creating
 * or closing does nothing.
 */
package de.zaldevex.telco.voip.api.storage;

import java.io.IOException;
import java.util.Vector;

public class InMemoryStore extends ObjectStore {
    private Vector objects = new Vector();

    public void deleteAll() {
        objects.clear();
    }

    public Vector listAll() {
        // Returns the backing vector itself, so changes a caller makes to it, including sorting by
        // sortedListAll, change the store's contents.
        return objects;
    }

    /**
     * The new object is not added to objects here.
     */
    public StoredObject newObject() {
        return new InMemoryObject();
    }

    public void deleteObject(int index) {
        // Removes by position, so later objects shift down one index.
        objects.remove(index);
    }

    public void close() throws IOException {
    }

    public void create() throws IOException {
    }

    public boolean open() throws IOException {
        return true;
    }
}

/*
 * Base class for object stores: subclasses supply open/create/close and list access, and this
 * class adds lifecycle state, listener notification, sorting by creation time and index-based
 * helpers. start opens the store and creates it first when the first open fails; stop closes it.
 * Listeners are held in a Vector and notified in the order they were added.
 */
package de.zaldevex.telco.voip.api.storage;

import de.zaldevex.telco.util.CompareCallback;
import de.zaldevex.telco.util.Sort;

import java.io.IOException;
import java.util.Vector;

public abstract class ObjectStore {
    private boolean started=false;

    /**
     * A listener added twice is notified twice, and removeListener removes only the first
     * occurrence.
     */
    private Vector listeners;
    public void addListener(ObjectStoreListener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(ObjectStoreListener listener) {
        listeners.removeElement(listener);
    }

    public void fireMessageAdded(StoredObject cmd) {
        for (int i = 0; i < listeners.size(); i++) {
            ObjectStoreListener listener = (ObjectStoreListener) listeners.elementAt(i);
            listener.onObjectAdded(cmd);
        }
    }


    protected void fireMessageDeleted(StoredObject cmd) {
        for (int i = 0; i < listeners.size(); i++) {
            ObjectStoreListener listener = (ObjectStoreListener) listeners.elementAt(i);
            listener.onObjectDeleted(cmd);
        }
    }


    public ObjectStore() {
        listeners = new Vector();
    }

    public abstract void deleteAll();

    /**
     * started is set before opening, so a repeated start returns at once. If open returns false,
     * create runs and open is tried once more, and failure then throws IOException.
     */
    public final void start() throws IOException {
        if (started) return;
        started=true;
        if (!open()) create();
        if (!open()) throw new IOException("Cannot open store");
    }
    public final void stop() throws IOException {
        if (!started) return;
        started=false;
        close();
    }

    /**
     * Subclasses can call this to require that start has run and stop has not.
     */
    public void checkStarted() throws IllegalStateException {
        if (!started) throw new IllegalStateException("store not started");
    }

    public abstract boolean open() throws IOException;

    public abstract void create() throws IOException;

    public abstract void close() throws IOException;

    /**
     * Sorts the vector that listAll returns, not a copy, and returns that same vector. Multiplying
     * by direction flips the order: ascending puts times 100 and 200 as 100 then 200, and
     * descending compares -100 and -200, so 200 comes first.
     */
    public Vector sortedListAll(final boolean assending) {
        final Vector result = listAll();
        final int direction = assending ? 1 : -1;
        Sort.quicksort(result, new CompareCallback() {
            public int compare(Object a, Object b) {
                // Null entries sort first when ascending and last when descending.
                if (a == null) {
                    if (b == null) return 0;
                    return direction * -1;
                }
                if (b == null) return direction;
                StoredObject command1 = (StoredObject) a;
                long time1 = command1.getCreatedDate();
                StoredObject command2 = (StoredObject) b;
                long time2 = command2.getCreatedDate();
                if (time1 * direction > time2 * direction) return 1;
                if (command1.getCreatedDate() * direction < command2.getCreatedDate() * direction) return -1;
                return 0;
            }
        });
        return result;
    }

    public StoredObject getObject(int i) {
        return (StoredObject) listAll().elementAt(i);
    }

    /**
     * True only when the index is below the size and the entry there is not null.
     */
    public boolean hasObject(int i) {
        if (i >= listAll().size()) return false;
        return listAll().elementAt(i) != null;
    }

    public abstract Vector listAll();

    public abstract StoredObject newObject();

    public abstract void deleteObject(int index);

    public int size() {
        return listAll().size();
    }
}

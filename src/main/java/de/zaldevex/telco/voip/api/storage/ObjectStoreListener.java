/*
 * Callback for objects added to or removed from an ObjectStore; each registered listener gets
 * every event.
 */
package de.zaldevex.telco.voip.api.storage;

public interface ObjectStoreListener {
    void onObjectAdded(StoredObject obj);

    void onObjectDeleted(StoredObject obj);
}

/*
 * Keeps one stored object on disk as a metadata file named by its id in the store's object
 * directory, holding the created date and the parameter table. The object also has any number of
 * numbered part files named "<id>.<partId>" in the data directory. initParts scans the data
 * directory once and caches a FileObjectPart per file in a sorted map, and every part method calls
 * it first. saveObject writes metadata only after setDirty, and loadObject reads it back when the
 * store opens. deleteObject removes the files and then unregisters the object from its store.
 */
package de.zaldevex.telco.voip.j2seapi.storage;

import de.zaldevex.telco.voip.api.storage.StoredObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple (very basic) store implementation.
 * 
 */
public class FileObject extends StoredObject {
    private static final Log log = LogFactory.getLog(FileObject.class);
    
    private FileObjectStore store = null;
    /**
     * Null until initParts runs; the TreeMap keeps part ids ascending, which is the order
     * listParts returns.
     */
    private Map<Integer, FileObjectPart> parts = null;
    // avoid file saving if not dirty
    private boolean dirty = false;
    private int id;
    
    public FileObject(FileObjectStore store, int id) {
        this.store = store;
        this.id = id;
    }
    
    @Override
    public OutputStream addPart(int pId) throws IOException {
        initParts();
        
        // Replaces any existing entry for pId; the new part reads the old file length, and the
        // returned stream truncates the file and refreshes the length when it is closed.
        parts.put(pId, new FileObjectPart(pId, this));
        
        return parts.get(pId).getOutputStream();
    }
    
    @Override
    public void deletePart(int pId) throws IOException {
        initParts();
        
        // Deleting an unknown part id is a no-op.
        FileObjectPart part = parts.get(pId);
        if (part != null) {
            if (part.getFile().exists()) {
                part.getFile().delete();
            }
            parts.remove(pId);
        }
    }
    
    @Override
    public void deleteObject() throws IOException {
        initParts();
        
        File file = getFile();
        if (file.exists()) file.delete();
        
        for (FileObjectPart part : parts.values()) {
            file = part.getFile();
            if (file.exists()) file.delete();
        }
        
        // Removing the object from the store's list keeps a later store close from writing its
        // metadata again.
        store.deleteObject(this);
        dirty = false;
    }
    
    @Override
    public InputStream getPart(int pId) throws IOException {
        initParts();
        try {
            FileObjectPart part = parts.get(pId);
            // Null means either an unknown part id or a part file that no longer exists since the
            // directory was scanned.
            if (part == null) return null;
            return part.getInputStream();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public int getPartLength(int pId) {
        initParts();
        
        FileObjectPart part = parts.get(pId);
        // -1 separates an unknown part from an empty one, whose length is 0; known parts report
        // the length cached at construction or at the last close of a write stream.
        if (part == null) return -1;
        return part.getLength();
    }

    public void loadObject() throws IOException {
        ObjectInput ooi = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(getFile());
            ooi = new ObjectInputStream(fis);
            // The read order must match saveObject: the long date first, then the parameter table.
            createdDate = ooi.readLong();
            params = (Hashtable) ooi.readObject();
        } catch (ClassNotFoundException e) {
            // Turned into an IOException so that FileObjectStore.open treats an unreadable class
            // like any other broken file and deletes it.
            throw new IOException(e.getClass().getSimpleName());
        } finally {
            if (ooi != null) try { ooi.close(); } catch (Exception e) {}
            if (fis != null) try { fis.close(); } catch (Exception e) {}
        }
    }
    
    public void initParts() {
        if (parts != null) return;
        parts = new TreeMap<Integer, FileObjectPart>();
        
        File[] fs = store.getDataDir().listFiles();
        // listFiles returns null when the directory is missing or unreadable; parts stays an empty
        // map, so later calls do not scan again.
        if (fs == null) {
            log.error("corrupted store directory: " + store.getDataDir());
            return;
        }
        
        String partNamePrefix = id + ".";
        
        for (File f : fs) {
            // The prefix includes the dot, so for id 3 the names "3.0" and "3.12" match but "31.0"
            // does not, and "3.tmp" fails to parse and is skipped.
            if (!f.getName().startsWith(partNamePrefix)) continue;
            int partId;
            try {
                partId = Integer.parseInt(f.getName().substring(partNamePrefix.length()));
                parts.put(partId, new FileObjectPart(partId, this));
            } catch (NumberFormatException e) {
                // ignore file format problems
                log.warn("init parts ", e);
                continue;
            }
        }
    }

    @Override
    public void saveObject() throws IOException {
        // Objects without changes since setDirty are not rewritten.
        if (!dirty) return;
        ObjectOutput oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(getFile()));
            oos.writeLong(createdDate);
            oos.writeObject(params);
        } finally { if (oos != null) try { oos.close(); } catch (Exception e) {} }
    }
    
    @Override
    public int[] listParts() {
        initParts();
        
        int[] p = new int[parts.size()];
        int i = 0;
        for (int id : parts.keySet()) {
            p[i++] = id;
        }
        return p;
    }

    @Override
    public void setDirty() {
        dirty = true;
    }

    public File getFile() {
        // The file name is the decimal id, which FileObjectStore.open parses back into the id.
        return new File(store.getDir(), id + "");
    }

    public FileObjectStore getStore() {
        return store;
    }

    public int getId() {
        return id;
    }

    @Override
    public void serialize(Object o, OutputStream os) throws IOException {
        // The stream is not closed here, so the caller keeps ownership of os.
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(o);
    }
    
    @Override
    public Serializable deSerialize(InputStream is) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(is);
        return (Serializable) ois.readObject();
    }
}

/*
 * Keeps the objects of one named store of an application in two sibling directories under the
 * application's config directory: "<name>.obj" for per-object metadata files and "<name>.data" for
 * part files. create makes both directories, and open loads every metadata file into memory and
 * sets nextId above the largest id found. newObject hands out ids in sequence, and close saves
 * each object. Most object operations call checkStarted first. listStores finds store names by
 * their ".obj" entries.
 */
package de.zaldevex.telco.voip.j2seapi.storage;

import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.j2seapi.J2SEClientProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileObjectStore extends ObjectStore {
    private static final Log log = LogFactory.getLog(FileObjectStore.class);
    
    protected ArrayList<FileObject> objects = new ArrayList<FileObject>();
    protected int nextId = 0;
    protected File dir;
    protected File dataDir;
    
    public FileObjectStore(String applicationName, String name) {
        if (name == null) throw new IllegalArgumentException();
        String configDir = J2SEClientProperties.getConfigDirectory(applicationName);
        // Without a config directory, dir and dataDir stay null and open reports false.
        if (configDir == null) return;
        dir = new File(configDir + "/" + name + ".obj");
        dataDir = new File(configDir + "/" + name + ".data");
    }

    public File getDir() {return dir;}
    public File getDataDir() {return dataDir;}
    
    /**
     * Open the Store, loading all objects.
     * <br/>
     * Object files whose name is not a number or which cannot be read
     * are deleted.
     */
    @Override
    public boolean open() throws IOException {
        // Returns false when either directory is missing or is not a directory, leaving the loaded
        // object list unchanged.
        if (dir == null || !dir.exists()) return false;
        if (!dir.isDirectory()) return false;
        if (!dataDir.exists()) return false;
        if (!dataDir.isDirectory()) return false;
        
        HashMap<Integer, FileObject> ids = new HashMap<Integer, FileObject>();
        
        FileObject fo = null;
        File[] fs = dir.listFiles();
        int maxId = 0;
        for (int i = 0; i < fs.length; i++) {
            boolean delete = false;
            // try to load entries from files
            String name = fs[i].getName();
            try {
                int id = Integer.parseInt(name);
                // The id raises maxId before loading, so with files "0", "4" and "2" nextId
                // becomes 5, and a file "7" that fails to load still moves it to 8.
                if (maxId <= id) maxId = id + 1;
                fo = new FileObject(this, id);
                fo.loadObject();
                ids.put(id, fo);
            } catch (IOException e) {
                delete = true;
                log.warn("open", e);
            } catch (NumberFormatException e) {
                delete = true;
                log.warn("open", e);
            }
            
            // Removes the unparseable or unreadable metadata file from the object directory.
            if (delete) fs[i].delete();
        }
        
        // success -> switch lists
        objects.clear();
        // The list is replaced only after the whole directory has been scanned.
        objects.addAll(ids.values());
        nextId = maxId;
        
        return true;
    }

    @Override
    public void create() throws IOException {
        // Refuses when either directory already exists.
        if (dir.exists() || dataDir.exists()) throw new IOException("already exists");
        dir.mkdirs();
        dataDir.mkdirs();
    }

    @Override
    public void close() throws IOException {
        for (FileObject o : objects) {
            // Each object writes its metadata only if it was marked dirty.
            o.saveObject();
        }
    }

    @Override
    public Vector listAll() {
        checkStarted();
        
        // Returns a new Vector so that callers cannot change the internal list.
        Vector<FileObject> o = new Vector<FileObject>();
        for (FileObject f : objects) {
            o.addElement(f);
        }
        return o;
    }

    @Override
    public StoredObject newObject() {
        checkStarted();
        // Post-increment: after open set nextId to 5, the first new object gets id 5 and nextId
        // becomes 6.
        FileObject o = new FileObject(this, nextId++);
        objects.add(o);
        return o;
    }
    
    public void deleteObject(FileObject o) {
        checkStarted();
        objects.remove(o);
    }
    
    @Override
    public void deleteObject(int id) {
        checkStarted();
        FileObject o = objects.get(id);
        deleteObject(o);
    }
    
    @Override
    public void deleteAll() {
        checkStarted();
        
        log.debug("delete " + objects.size() + " objects");
        // Iterates a copy because each FileObject.deleteObject calls back into
        // deleteObject(FileObject), which removes it from objects; IOExceptions are ignored so one
        // failure does not stop the rest.
        for (FileObject o : new ArrayList<FileObject>(objects)) {
            try {
                o.deleteObject();
            } catch (IOException e) { }
        }
    }

    public static String[] listStores(String applicationName) throws IOException {
        String configDir = J2SEClientProperties.getConfigDirectory(applicationName);
        List<String> list = new ArrayList<String>();
        
        if (configDir != null) {
            File configDirFile = new File(configDir);
            File[] files = configDirFile.listFiles();
            // A null listing means the config directory is missing or cannot be read.
            if (files == null)
                throw new IOException("No access rights for working directory.");
            else {
                for (File file : files) {
                    // Strips the four characters ".obj", so "calls.obj" yields the store name
                    // "calls".
                    if (file.getName().endsWith(".obj")) list.add(file.getName().substring(0, file.getName().length() - 4));
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }
}

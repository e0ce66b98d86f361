/*
 * Represents one numbered part of a FileObject, stored as "<ownerId>.<partId>" in the store's data
 * directory, and caches its byte length. The length is read on construction and again each time a
 * stream from getOutputStream is closed, so getLength reports the size after the last completed
 * write.
 */
package de.zaldevex.telco.voip.j2seapi.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileObjectPart {
    private int id;
    private int length;
    private FileObject owner;
    
    public FileObjectPart(int id, FileObject owner) {
        this.id = id;
        this.owner = owner;
        loadLength();
    }
    
    final void loadLength() {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(getFile(), "r");
            // A missing or unreadable file gives length 0 rather than an error.
            length = (int) f.length();
        } catch (IOException e) {
            length = 0;
        } finally { if (f != null) try { f.close(); } catch (IOException e) {} }
    }
    
    public OutputStream getOutputStream() throws IOException {
        // Opening the stream truncates an existing part file; the cached length is updated only
        // when the stream is closed.
        return new PartOutputStream(this, getFile());
    }
    
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(getFile());
    }

    public File getFile() {
        return new File(owner.getStore().getDataDir(), owner.getId() + "." + id);
    }

    public int getId() {return id;}
    public int getLength() {return length;}

    private static class PartOutputStream extends FileOutputStream {
        
        final FileObjectPart part;
        
        PartOutputStream(final FileObjectPart part, File file)
            throws FileNotFoundException {
            super(file);
            
            this.part = part;
        }
        
        @Override
        public void close() throws IOException
        {
            try {
                super.close();    
            }
            finally
            {
                // In finally so the cached length is refreshed even when closing the file throws.
                part.loadLength();
            }
        }
    }
}

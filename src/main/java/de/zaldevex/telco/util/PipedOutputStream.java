package de.zaldevex.telco.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A piped output stream can be connected to a piped input stream
 * <br><br>
 * See the PipedInputStream for a more detailed description of Piped Streams.
 */
public class PipedOutputStream extends OutputStream implements NoObfuscate {
	private static final Log log = LogFactory.getLog(PipedOutputStream.class);

    private PipedInputStream sink;
    private byte[] buffer = null;  // Data to write at init
    
    public PipedOutputStream ()
    {	
    	
    }
    

    /** Create a new piped output stream to write data to the specified piped input stream.
     * @param sink	Output sink for PipedInputStream
     * @throws IOException if already connected 
     */
    public PipedOutputStream(PipedInputStream sink) throws IOException {
    	connect(sink);
    }
    
    /**
     * Create a new piped output stream with data to write to the specified piped input stream.
     * 
     * @param buf	Input data
     */
    public PipedOutputStream (byte[] buf)
    {
    	// The bytes are written in full when connect is called, and the pipe is then closed, so
    	// the reader sees this data followed by end of stream.
    	this.buffer = buf;
    }
    

    /** Synchronize this output stream with a receiving input stream.
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized void connect(PipedInputStream sink) throws IOException {
		if(sink == null) {
		    throw new NullPointerException();
		} else if (this.sink != null || sink.connected) {
		    throw new IOException("Already connected");
		}
		this.sink = sink;
		sink.in = -1;
		sink.out = 0;
		sink.connected = true;
		
		// This runs inside synchronized connect, so no other connect on this stream can interleave
		// before the close.
		if (buffer != null)
		{
			// Write data to sink stream
		
			this.write (buffer, 0, buffer.length);
			
			// and close everything
			
			this.close ();
		}
    }

    /** Write to the connected piped input stream.
     *
     * @param b the data to be written to the piped input stream.
     * @throws IOException if the pipe is broken, unconnected, closed.
     */
    public void write(int b) throws IOException {
		if (sink == null) {
		    throw new IOException("Pipe not connected");
		}
		sink.receive(b);
    }

    /** Write to the connected piped input stream.
     *
     * @param b	Input buffer
     * @param len	Length in octets to write
     * @param off	Offset in input buffer
     * @throws IOException if the pipe is broken, unconnected, closed.
     */
    public void write(byte b[], int off, int len) throws IOException  {
		if (sink == null) {
		    throw new IOException("Pipe not connected");
		} else if (b == null) {
		    throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0) ||
			   (off+len > b.length ) || ((off+len) < 0)) {
		    throw new IndexOutOfBoundsException();
		} else if (len == 0) {
		    // Zero length returns before the sink is touched.
		    return;
		}
	
		sink.receive(b,off,len);
    }

    /** Flush the data, waking up any readers if appropriate.
     *
     * @throws IOException if the pipe is broken, unconnected, closed.
     */
    public synchronized void flush() throws IOException {
		if (sink != null) {
		    // notifyAll needs the sink's monitor. It wakes readers waiting on the sink.
		    synchronized(sink) {
		    	sink.notifyAll();
		    }
		}
    }

    /** Close this piped output stream and releases any system resources
     * associated with this stream.  
     *
     * @throws IOException if an I/O error occurs.
     */
    public void close() throws IOException  {
		// Closing an unconnected stream does nothing, including one built from a byte array.
		if (sink != null) {
		    sink.receivedLast();
		}
    }
    
    public boolean isAlive () { 
    	// Requires connect to have been called, since sink is dereferenced.
    	return sink.connected  && !sink.closedByWriter && !sink.closedByReader;
    }
   
}

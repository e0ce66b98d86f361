/*
 * Mixes 16-bit little-endian PCM from several input streams into one caller buffer. read adds each
 * stream's available bytes into the buffer with clipping, drops streams that fail, and waits up to
 * 40 ms on this object when nothing arrived. addInputStream and close notify that wait.
 */
package de.zaldevex.telco.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class mixes audio on input stream level.
 * One should run it in own thread.
 * 
 */
public class MixedAudioInputStream extends InputStream implements NoObfuscate {
	
	private static final Log log = LogFactory.getLog(MixedAudioInputStream.class);
	
	private boolean debug = false;
	
	private Vector<InputStream> streams = new Vector<InputStream>();
	private boolean isClosed = false;
	
	// Scaling applied to the mixed samples
	private float scalingFactor = 1.0f;
	
	public MixedAudioInputStream() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param iStream
	 *            - array of at least one input stream
	 */
	public MixedAudioInputStream(InputStream iStream[]) {
		if (iStream == null) {
			throw new IllegalArgumentException("no stream");
		}
		for (int i = 0; i < iStream.length; i++)
			if (iStream[i] != null) {
				streams.addElement(iStream[i]);
				if (debug) {
					log.info("add initial input stream " + iStream[i]);
				}
			}
	}

	/**
	 * Constructor
	 * 
	 * @param is
	 *            - input stream
	 */
	public MixedAudioInputStream(InputStream is) {
		this(new InputStream[] { is });
	}


	public boolean addInputStream(InputStream iStream) {
		synchronized (this) {
			if (isClosed) return false;
			streams.addElement(iStream);
			if (debug) {
				log.info("add input stream " + iStream);
			}
			notify();
		}
		return true;
	}
	
	public int read () throws IOException
	/*************************************************************************
		NOT IMPLEMENTED
	*************************************************************************/
	{
		throw new UnsupportedOperationException("MixedAudioInputStream does not support reading unspecified length from stream");
	}
	
	/**
	 * Read from InputStream and mix buffer
	 */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int streamLength;
		
		
		int total = streams.size();
		
		byte[] inputBuf;
		int available;
		// -2 marks that no stream has been read yet. A pass raises it to at least -1, so the loop
		// runs one pass unless the mixer is already closed.
		int maxAvailable = -2;
		
		int remove = 0;

		// Only offset..offset+length is zeroed, so bytes the caller stored elsewhere are kept;
		// every stream's bytes are summed into it.
		Arrays.fill(buffer, offset, offset + length, (byte)0);
		
		// Iterating a copy lets failed streams be removed from the shared list mid-loop without
		// disturbing the iteration.
		Vector<InputStream> streams_copy = new Vector<InputStream>(streams);
		
		while (maxAvailable == -2 && !isClosed) {
			
			int i = 0;
			
			for (InputStream inputStream:streams_copy) {
			
				i++;
				
				// Sized like the whole caller buffer because mixByteArray requires equal lengths;
				// bytes outside offset..offset+length stay zero.
				inputBuf = new byte[buffer.length];
				
				try {
					available = inputStream.available(); 
					
					if (debug) {
						log.debug("stream " + i + " available: " + available);
					}
					
					if (available > 0) {
						streamLength = inputStream.read(inputBuf, offset, length);							
					} else if (available == 0) {
						// No data available in stream
						// but no end of stream happened
						// thus streamLength should be 0
						streamLength = 0;
					} else {
						if (debug) {
							log.debug("no data in stream " + inputStream);
						}
						streamLength = -1;
					}
					
				} catch (IOException e) {
					streamLength = -1;
					if (debug) {
						log.debug("end of stream");
					}
					remove++;
				}
				
				maxAvailable = Math.max(maxAvailable, streamLength);
				
				if (debug) {
					log.info("read input stream " + inputStream);
				}
				
				if (streamLength == -1) {
					// remove stream from list if it's closed
					try {
						inputStream.close();
					} catch (Exception e) {/* ignore */}
					if (debug) {
						log.info("remove input stream " + inputStream);
					}
					streams.remove(inputStream);
				}
				else {
					mixByteArray(buffer, inputBuf);
				}
			}
			synchronized (this) {
				// The mixer ends only when every snapshot stream threw and none remain, which
				// includes starting with no streams at all.
				if (remove == total && streams.isEmpty()) {
					close();
					throw new IOException("end of all streams");
				} else if (maxAvailable == -1 && !streams.isEmpty()) {
					maxAvailable = 0;
				}
			}
			// Waits up to 40 ms before returning 0 so callers do not spin; addInputStream or close
			// can end the wait early.
			if (maxAvailable == 0) {
				try {
					synchronized(this) {
						this.notify();
						this.wait(40);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
		}
		
		// Returns the largest count any stream gave, or -1 when the mixer was closed before any
		// pass.
		return maxAvailable == -2 ? -1 : maxAvailable;
	}

	private void mixByteArray(byte[] buffer1, byte[] buffer2) {
		if (buffer1.length != buffer2.length) {
			log.error("can't mix audio buffers with different length");
			throw new IllegalArgumentException("can't mix audio buffers with different length");
		}
		if ((buffer1.length % 2) > 0) {
			log.error("PCM stream buffer is uneven, 16Bit samples are expected");
			return;
		}
		
		// Each byte pair is one signed sample, low byte first: the low byte is masked and the high
		// byte keeps its sign, so 0x00,0x80 gives -32768.
		for(int i = 0; i < buffer1.length; i=i+2) {
			// get 16bit audio samples
			int sample1 = (0xff & (int) buffer1[i]) | ((int) buffer1[i + 1] << 8);
			int sample2 = (0xff & (int) buffer2[i]) | ((int) buffer2[i + 1] << 8);

			// calculate mix
			float sample = (float) sample1 + (float) sample2;

			// clipping condition
			if (sample >= 32767.0f) {
				// Sums are clipped before scaling: 20000 + 20000 = 40000 becomes 0x7fff, while
				// 1000 + -300 = 700 is kept and multiplied by scalingFactor.
				sample1 = 0x7fff;
			} else if (sample <= -32768.0f) {
				sample1 = -32768;
			} else {
				sample1 = (int) (sample * scalingFactor);
			}

			// Write 16bit samples
			buffer1[i] = (byte) (sample1 & 0xff);
			buffer1[i + 1] = (byte) ((sample1 >> 8) & 0xff);

		}
	}
	
	public boolean isActive() {
		synchronized (this) {
			return !this.isClosed;
		}
	}

	/**
	 * The flag is set under the lock first so a running read stops looping; then a copy of the
	 * streams is closed, ignoring their failures.
	 */
	public void close() {
		synchronized (this) {
			isClosed = true;
			this.notify();
		}
		
		for (InputStream inputStream : new Vector<InputStream>(streams)) {
			try {
				if (debug) {
					log.info("close input stream " + inputStream);
				}
				inputStream.close();
			} catch (Exception e) {/* ignore */}
		}
	}

}

package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * Collects the contents of an input stream in a background thread.
 */
public class StreamCollector extends Thread
{
	/** InputStream that is queued for collection */
	private InputStream is;
	
	/** StringWriter for collecting the stream data */
	private StringWriter buffer;
	
	/**
	 * Simply collects an inputstream and stores the data in a StringWriter
	 * @param is The InputStream
	 */
	public StreamCollector(InputStream is)
	{
		super();
		this.is = is;
		buffer = new StringWriter();
	}
	
	/**
	 * Starts collecting the InputStream
	 */
	public void run()
	{
		try{
			while(true)
			{
				// Each byte is written as one char, with no charset decoding. An IOException ends
				// collection silently.
				int c = is.read();
				if (c == -1) break;
				buffer.write(c);
			}
		}
		catch(IOException e){}
	}
	
	/**
	 * @return The result of the collection (may be called any time)
	 */
	public String getResult()
	{
		// Returns whatever has arrived so far; the result is complete only after the stream has
		// ended or failed.
		return buffer.toString();
	}
}

package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.TrafficCounter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to wrap OutputStream but checking how many bytes written.
 */
public class CountingOutputStream
	extends OutputStream
{
	final TrafficCounter counter;
	final OutputStream delegate;
	
	public CountingOutputStream(
		TrafficCounter counter,
		OutputStream delegate)
	{
		super();
		this.counter = counter;
		this.delegate = delegate;
	}
	
	public void write(byte b[], int off, int len)
	throws IOException
	{
		counter.addBytes(len); 
		delegate.write(b, off, len);
	} 
	
	public void write(int b)
	throws IOException
	{
		counter.addBytes(1);
		delegate.write(b);
	}	
	
	public void flush()
	throws IOException
	{
		delegate.flush();
	} 
} // end class CountingOutputStream

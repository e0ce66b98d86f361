package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.TrafficCounter;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream
	extends InputStream
{
	final TrafficCounter counter;
	final InputStream delegate;
	
	public CountingInputStream(
		TrafficCounter counter,
		InputStream delegate)
	{
		super();
		this.counter = counter;
		this.delegate = delegate;
	}
	
	public int available()
	throws IOException
	{
		return delegate.available();
	}
	
	public long skip(long i)
	throws IOException
	{
		long skipped = delegate.skip(i);
		counter.addBytes((int)skipped);
		return skipped;
	}
	
	public int read(byte b[], int off, int len)
	throws IOException
	{
		int n = delegate.read(b, off, len);
		if (n > 0) counter.addBytes(n);
		return n;
	} 
	
	public int read()
	throws IOException
	{
		int b = delegate.read();
		if (b >= 0) counter.addBytes(1);
		return b;
	}	
} // end class CountingInputStream

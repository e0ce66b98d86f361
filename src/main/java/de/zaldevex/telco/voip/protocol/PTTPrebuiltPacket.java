/*
 * Base for packets whose payload a subclass writes once into an internal buffer through
 * writePayload. Later reads return copies of those cached bytes until invalidatePayload forces a
 * rebuild.
 */
package de.zaldevex.telco.voip.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PTTPrebuiltPacket extends PTTPacket
{
	private boolean written = false;
	private ByteArrayOutputStream	payload		= new ByteArrayOutputStream();
	
	public InputStream getPayload() throws IOException
	{
		return new ByteArrayInputStream(getPayloadBytes());
	}
	
	public abstract void writePayload(OutputStream stream) throws IOException;
	
	/**
	 * The written flag is checked twice around the lock so the payload is built only once. A
	 * failure becomes a RuntimeException that carries only the original message and leaves written
	 * false.
	 */
	public byte[] getPayloadBytes()
	{
		if(!written)
			synchronized(payload)
			{
				if(!written)
				{
					try
					{
						payload.reset();
						writePayload(payload);
					}
					catch(IOException e)
					{
						throw new RuntimeException(e.getMessage());
					}
					written = true;
				}
			}
		return payload.toByteArray();
	}
	
	/**
	 * The next getPayloadBytes call resets the buffer and calls writePayload again.
	 */
	public void invalidatePayload()
	{
		written = false;
	}
	
	public int getPriority()
	{
		return PRIORITY_NORMAL;
	}
}

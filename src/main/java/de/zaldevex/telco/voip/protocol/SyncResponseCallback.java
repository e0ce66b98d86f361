/*
 * Passes a request's outcome to a waiting thread. Either the response packet or an IOException
 * goes into result[0], and one thread waiting on that same array is woken.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.BasePttSocket;

import java.io.IOException;

public class SyncResponseCallback implements PTTResponseCallback
{
	final BasePttSocket	socket;
	final Object[]				result;
	
	public SyncResponseCallback(BasePttSocket socket, Object[] result)
	{
		this.socket = socket;
		this.result = result;
	}
	
	public void onRequestFailed(int requestId, int errorCode, String errorMessage)
	{
		synchronized (result)
		{
			// The message follows the code with no separator, so code 5 with "x" gives "Error 5x".
			// A null message gives "Error 5".
			result[0] = new IOException("Error " + errorCode + ((errorMessage == null) ? "" : errorMessage));
			// This wakes a single waiter, and only one that waits on result while holding its
			// lock.
			result.notify();
		}
	}
	
	public void onResponseReceived(PTTPacket response)
	{
		synchronized (result)
		{
			result[0] = response;
			result.notify();
		}
	}
}

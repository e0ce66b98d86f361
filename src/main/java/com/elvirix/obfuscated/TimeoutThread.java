package com.elvirix.obfuscated;

/**
 * A simple class for invoking timeouts for whatever.
 */
public class TimeoutThread extends Thread
{
	/** slack added to the sleep time to cover the delay between reading the last timestamp and putting this thread to sleep */
	private static int SLACK_MILLIS = 10;

	/** Inactivity timout value in milliseconds */
	private long timeout;

	/** Last timestamp that was submitted in milliseconds since January 1, 1970, 00:00:00.0 */
	private long timestamp;

	/** Flag to indicate if listener was notified and has not been reset yet */
	private boolean waiting;

	/** Indicates wheter the timeout value has changed */
	private boolean timeoutChanged;

	/** Lock object for synchronizing the timeout and timeoutchanged */
	private String timeoutLock;

	/** Lock object for synchronizing the timestamp */
	private String timestampLock;

	/** Lock object for synchronizing if waiting */
	private String waitLock;

	/** Listener to be notified when timeout is reached */
	private TimeoutListener listener;

    /**
     * Creates a thread that notifies the listener if the timout value specified is exceeded by the timestamp updated through 'reset'
     * @param timeout The timeout value in milliseconds
     * @param l The listener to be nitified
     */
	public TimeoutThread(long timeout, TimeoutListener l)
	{
		super();
		this.waiting = false;
		// All three lock fields get the same string literal, which the JVM interns, so timeout,
		// timestamp and the waiting flag share one monitor.
		this.timeoutLock = "foobar";
		this.timestampLock = "foobar";
		this.waitLock = "foobar";
		// Goes through setTimeoutValue so the write happens under the lock; that also sets
		// timeoutChanged, which is why the flag is cleared again just below.
		this.setTimeoutValue(timeout);
		this.timeoutChanged = false;
		this.listener = l;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Starts the timeout thread.
	 */
	public void run()
	{
		// A timeout of zero or less ends the loop and the thread. The value is re-checked only
		// after a wait or sleep ends.
		while(this.getTimeout() > 0)
		{

			/** reset the timeout thread flag */
			synchronized(timeoutLock) { this.timeoutChanged = false;}

			/** load the last timestamp */
			long lastTimestamp = this.getTimestamp();

			/** get the real current time */
			long now = System.currentTimeMillis();

			/** Fire the timeout event if the timestamp has been exceeded */
			if (this.getTimeout() + lastTimestamp < now)
			{
				// Example: with timeout 5000 and the last reset at 1000, the listener fires once
				// the clock passes 6000.
				try
				{
					// we'll need to wait
					setWaiting(true);
					
					// notify the listener
					this.listener.timedout();

					// and wait until we're notified
					if (isWaiting())
					{
						// waiting is checked first, so a reset() made from inside timedout() skips
						// the wait.
						synchronized(waitLock)
						{
							// Woken by reset() or setTimeout(). An interrupt continues the loop
							// only if the timeout was changed; otherwise it ends the thread.
							waitLock.wait();
						}
					}
				}
				catch (InterruptedException e) {if (this.timeoutChanged) continue; else break;}
				catch (Exception e) {e.printStackTrace();}
			}

			/** sleep for the remaining time until timeout expires */
			try {if (this.getTimeout() + lastTimestamp - now + SLACK_MILLIS > 0 && ! isWaiting()) Thread.sleep(this.getTimeout() + lastTimestamp - now + SLACK_MILLIS);}
			catch (InterruptedException e) {if (this.timeoutChanged) continue; else break;}
		}
	}

	/**
	 * Resets the waiting flag and the timestamp
	 */
	public void reset()
	{
		// The timestamp is set before waiting is cleared, so the woken loop measures from this
		// reset.
		this.setTimestamp(System.currentTimeMillis());
		setWaiting(false);

		/** notify the waiting thread */		
		synchronized(waitLock){waitLock.notify();}
	}

	/**
	 * Configure the timeout value and set the timestamp to 'now'
	 * @param value The new timeout value
	 */
	public void setTimeout(long value)
	{
		// Changing the timeout also restarts the countdown from now.
		this.setTimestamp(System.currentTimeMillis());
		this.setTimeoutValue(value);
		
		/** notify the waiting thread */		
		synchronized(waitLock){waitLock.notify();}
	}

	/**
	 * @return the timeout value
	 */
	public long getTimeout()
	{
		synchronized(timeoutLock){return timeout;}
	}

	/**
	 * Set the timeout value
	 * @param value the timeout value
	 */
	private void setTimeoutValue(long value)
	{
		synchronized(timeoutLock)
		{
			timeout = value;
			// This flag lets an interrupted run() continue instead of exiting.
			timeoutChanged = true;
		}
	}

	/**
	 * @return The last timestamp when reset was invoked
	 */
	private long getTimestamp()
	{
		synchronized(timestampLock){return timestamp;}
	}

	/**
	 * @param value Set the timestamp
	 */
	private void setTimestamp(long value)
	{
		synchronized(timestampLock){timestamp = value;}
	}

	/**
	 * @return <b>true</b> if the timout occured and we're waiting for the listener to reset
	 */
	private boolean isWaiting()
	{
		synchronized(waitLock) {return waiting;}
	}

	/**
	 * @param value Sets the waiting flag
	 */
	private void setWaiting(boolean value)
	{
		synchronized(waitLock) {waiting = value;}
	}
}

package com.elvirix.obfuscated;

/**
* The thread for writing fragments to stream.
* 
*/
class WriterThread extends Thread {
	final     BasePttSocket parent;

	/**
	 * @param   parent   The socket whose queued fragments are written.
	 * @param   logId    The thread name.
	 */
	WriterThread(BasePttSocket parent, String logId)
	{
		super(logId);
		this.parent = parent;
	}

	@Override
	public void run()
	{
		try
		{
			parent.writeLoop();
		}
		catch(Throwable ex) {
			BasePttSocket.log.error("Write thread crashed", ex);
			parent.closed = true;
		}
	}
} //end class WriterThread

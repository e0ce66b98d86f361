package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.GroupListListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TimedAction extends GroupListListener{

	protected static final Log log = LogFactory.getLog(TimedAction.class);
	
	protected int startedCount;
	protected int failedCount;
	protected int rejectedCount;
	protected int doneCount;
	protected int checkCount;
	protected int wrongCount;
	
	public long nextRunTime = 0;
	public long lastStartTime = 0; 
	
	
	/**
	 * Plans the next run from now without executing.
	 */
	public TimedAction reschedule(){
		nextRunTime = computeNextTime(System.currentTimeMillis());
		return this;
	}

	public void execute(){
		lastStartTime = System.currentTimeMillis();
		doExecute();
		// The next run is computed from when doExecute finished, so a slow execution pushes it
		// back.
		nextRunTime = computeNextTime(System.currentTimeMillis());
	}
	
	
	
	public int[] getMetrics(){
		// failedCount is recomputed on every call as started minus done minus rejected. For
		// example, 10, 2 and 3 give 5.
		failedCount = (startedCount - doneCount) - rejectedCount;
		return new int[]{startedCount,doneCount,rejectedCount,failedCount,checkCount,wrongCount};
	}
	
	protected abstract long computeNextTime(long currentTime);

	protected abstract void terminate();

	protected abstract void doExecute();

	
}

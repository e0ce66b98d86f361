package com.elvirix.obfuscated;

/** Notified when a timeout has expired.
 */
public interface TimeoutListener {
    
	public void timedout() throws Exception;
    
} // end interface TimeoutListener

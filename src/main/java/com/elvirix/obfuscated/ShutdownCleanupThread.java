/*
 * When started, runs AwesomeTest.cleanup and nothing else.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.awesome.AwesomeTest;

public final class ShutdownCleanupThread extends Thread {

	@Override
	public void run() {
		AwesomeTest.cleanup();
	}
}

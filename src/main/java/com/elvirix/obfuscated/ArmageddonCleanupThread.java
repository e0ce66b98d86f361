package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.armageddon.Test;

final public class ArmageddonCleanupThread extends Thread {

	@Override
	public void run() {
		// Passes Test.running straight back to Test.setRunning when this thread runs.
		Test.setRunning(Test.running);
	}
}

package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.StressTest;

final public class CleanupThread extends Thread {
    
    @Override
    public void run(){
        // Does nothing unless StressTest.cleanupMode is set when the thread runs.
        if (StressTest.cleanupMode) {
            StressTest.cleanup();
        }
    }
} // CleanupThread

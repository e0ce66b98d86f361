package pttserver;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

/** Waits in the tests for what the stand-in server's clients learn asynchronously. */
public final class Await {

    private Await() {
    }

    /** Polls the condition until it holds, failing after 15 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, 15000, condition);
    }

    /** Polls the condition until it holds, failing after the given time. */
    public static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}

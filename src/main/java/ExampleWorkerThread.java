import java.io.IOException;

/**
 * Waits for a key on the console, then wakes main, which ends the example.
 */
final class ExampleWorkerThread extends Thread {
    ExampleWorkerThread() {
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // A key (with its line) ends the example; the end of the input, with no key, does not.
            if (System.in.read() < 0)
                return;
        } catch (IOException e) {
            return;
        }
        System.out.println("Finishing on key pressed");
        synchronized (PTTJ2SEExample1.MUTEX) {
            PTTJ2SEExample1.MUTEX.notify();
        }
    }
}

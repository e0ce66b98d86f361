package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.stresstest.StressTest;

import java.io.InputStream;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One runner per client, driving its five tasks from a single loop in one thread.
 */
public class ClientRunner implements Runnable {

    private static final Log log = LogFactory.getLog(ClientRunner.class);

    private boolean running = false;
    private Thread runnerThread;
    /**
     * load test specification
     */
    LoadTestConfig settings = null;
    /**
     * the client that gets controlled by this runner
     */
    J2SEClient client;
    /**
     * Stream of the randomly chosen audio file used for the next group call
     */
    protected InputStream audioStream;
    /**
     * actions to be executed on client
     */
    Vector<TimedAction> tasks;

    /**
     * Create new Runner, initializing internal client and settings.
     *  
     * @param client j2se client
     * @param settings load testing config
     */
    public ClientRunner(J2SEClient client, LoadTestConfig settings) {
        this.client = client;
        // Resets the walker in the passed settings each time a runner is built.
        settings.positionWalker.jitterTarget();
        this.settings = settings;
        init();
    }

    /**
     * The thread's main function.
     */
    @Override
    public void run() {
        running = true;
        runnerThread = Thread.currentThread();

        try {
            // A random start between 10000 and 10000 + waitUpToMS ms spreads out the clients.
            Thread.sleep((int) (Math.random() * settings.waitUpToMS) + 10000);
        } catch (InterruptedException ex) {
            return;
        }

        // *** START PERIODIC TASKS ***//
        for (int i = 0; i <= 4; i++) {
            // The bound 4 covers exactly the five tasks added in init; adding a task needs this
            // bound changed too.
            tasks.get(i).reschedule();
        }

        // Runs only when at least one wave file exists; otherwise the thread ends right after
        // scheduling.
        while (running && StressTest.waveFiles.length > 0) {
            if (client == null) {
                System.out.println(" ### ERROR: no client detected ### ");
                break;
            }

            if (!client.isConnected()) {
                try {
                    // Waits up to 15 s for a reconnect; still being disconnected after that ends
                    // the runner.
                    client.waitUntilConnected(15000);
                } catch (InterruptedException ex) {
                    System.out.println(" ### ERROR: disconnected client could not reconnect ### ");
                    break;
                }
                if (!client.isConnected()) {
                    System.out.println(" ### ERROR: disconnected client could not reconnect ### ");
                    break;
                }
            }

            long nextTime = Long.MAX_VALUE;
            for (TimedAction task : tasks) {
                // Each due task runs at most once per pass. nextTime is the earliest nextRunTime
                // after these runs.
                if (System.currentTimeMillis() >= task.nextRunTime) {
                    task.execute();
                }
                if (task.nextRunTime < nextTime) {
                    nextTime = task.nextRunTime;
                }
            }

            // sleep till tasks are ready to run
            long now = System.currentTimeMillis();
            if (nextTime > now) {
                try {
                    Thread.sleep(nextTime - now);
                } catch (InterruptedException ex) {
                    // An interrupt only cuts the sleep short; the loop stops once shutdown sets
                    // running to false.
                    log.info("is interrupted");
                }
            }

        } // while
    } // run

    /**
     * Set default values and register listeners. Usually called from Constructor.
     */
    private void init() {
        // Recording for group calls draws on this runner's audioStream.
        client.setAudioFactory(new ClientAudioFactory(this));

        // Order matters: run and collectMetrics reach tasks by position 0 to 4.
        tasks = new Vector<TimedAction>();

        // *** add TASKS ***//
        tasks.add(new CheckedGroupSwitchTask(settings, client));

        tasks.add(new GroupCallTask(settings, client, this));

        tasks.add(new WalkerPositionUpdateTask(settings, client));

        tasks.add(new StatusSwitchTask(settings, client));

        tasks.add(new ConnectionCutTask(settings, client));
    }

    /**
     * Make the Runner stop running, terminating all tasks and stopping the client.
     */
    public void shutdown() {
        running = false;
        for (TimedAction task : tasks) {
            task.terminate();
        }
        if (client.isStarted()) {
            client.stopClient();
        }
        if (runnerThread != null) {
            runnerThread.interrupt();
        }
    }

    final InputStream getAudioStream() {
        return audioStream;
    }

    /**
     * Collect all metrics produced by Timed Actions in the ClientRunner Thread and return a String containing CSV Data.
     * 
     * @return the metrics as String
     */
    public String collectMetrics() {
        // Field order is userId, ConnectionCutTask (index 4), CheckedGroupSwitchTask, GroupCallTask,
        // WalkerPositionUpdateTask and StatusSwitchTask, all joined with ';'.
        String[] d = new String[6];
        d[0] = "" + client.getUserId();
        d[2] = StringUtils.join(ArrayUtils.toObject(tasks.get(0).getMetrics()), ";");
        d[3] = StringUtils.join(ArrayUtils.toObject(tasks.get(1).getMetrics()), ";");
        d[4] = StringUtils.join(ArrayUtils.toObject(tasks.get(2).getMetrics()), ";");
        d[5] = StringUtils.join(ArrayUtils.toObject(tasks.get(3).getMetrics()), ";");
        d[1] = StringUtils.join(ArrayUtils.toObject(tasks.get(4).getMetrics()), ";");
        return StringUtils.join(d, ";");
    }
} // class ClientRunner

/*
 * Runs a stress test in the same way as the armageddon Test, but without encoding audio. main
 * loads the settings, registers a ShutdownCleanupThread, and checks that the wave directory holds
 * at least one .wav file. It then uses a StressAdminClient to clear old data and create temporary
 * groups and users, and starts a StressTestRunner with them. The runner sits in a static field, so
 * cleanup() can shut it down before clearing the data through a new admin connection.
 */
package de.zaldevex.telco.voip.stresstest.awesome;

import com.elvirix.obfuscated.ShutdownCleanupThread;
import com.elvirix.obfuscated.StressAdminClient;
import com.elvirix.obfuscated.StressTestRunner;

import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

public class AwesomeTest {

    private static String configPath = "conf/awesometest.properties";
    private static Properties props = new Properties();
    public static String prefix = "AWESOMETEST";
    private static boolean cleanupMode = false;

    private static StressTestRunner activeTest = null;

    public static void main(String[] args) {
        System.out.println("Starting awesome - ultimate - armageddon stresstest!");
        loadProperties();

        // The hook is registered before any exit path below, so it is in place even when the
        // directory check exits early.
        Runtime.getRuntime().addShutdownHook(new ShutdownCleanupThread());

        // load wave files
        String[] wavFiles = new File(props.getProperty("wavedir", ".")).list();
        // list() gives null for a missing path or a non-directory, and the program exits with
        // status 1.
        if (wavFiles == null) {
            System.out
                    .println(" ### Specified WAV_DIR does not exist or is not a directory. ### ");
            System.exit(1);
        } else {
            LinkedList<File> wavFileList = new LinkedList<>();
            for (int i = 0; i < wavFiles.length; i++) {
                File tmp = new File(props.getProperty("wavedir", ".") + "/" + wavFiles[i]);
                // The suffix test is case-sensitive and needs no dot, so "b.WAV" is left out.
                if (tmp.exists() && tmp.isFile() && tmp.getName().endsWith("wav")) {
                    wavFileList.add(tmp);
                }
            }
            waveFiles = new File[wavFileList.size()];
            waveFiles = wavFileList.toArray(waveFiles);
        }

        // The wave files are only checked for presence here; none of them is passed to the runner.
        if (null == waveFiles || waveFiles.length < 1) {
            System.out.println(" ### ERROR no wave files loaded. aborting ### ");
            return;
        }

        StressAdminClient admin = new StressAdminClient("admin", props, prefix);
        admin.connectAdmin(10 * 1000L);

        admin.cleanup();

        Vector<UserTO> tmpUser = null;
        Vector<Integer> tmpGroups = null;
        // create some users and groups
        try {
            // The groups property defaults to 10; an unparsable value lands in the catch below,
            // which exits with status 0.
            tmpGroups = admin.createTempGroups(Integer.parseInt(props.getProperty("groups", "10")));
            tmpUser = admin.createTempUsers(tmpGroups);
        } catch (Exception e) {
            System.out.println(" --- ERROR on creating group or users. Cleaning up --- ");
            e.printStackTrace();
            admin.stop();
            System.exit(0);
        }

        // The admin connection is closed before the runner starts; cleanup() opens its own
        // connection.
        admin.stop();

        activeTest = new StressTestRunner(tmpUser, tmpGroups, props);

        System.out.println(" --- Press return to finish the test --- ");

        // Finish the test
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        try {
            // Reaching end of input also continues, because readLine then returns null.
            br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println(" --- finishing test --- ");

        // System.exit starts the registered shutdown hook.
        System.exit(0);
    }

    /**
     * Read failures are printed and ignored, so the defaults written at each getProperty call take
     * over.
     */
    private static void loadProperties() {
        try (FileInputStream in = new FileInputStream(configPath)) {
            props.load(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        cleanupMode = Boolean.parseBoolean(props.getProperty("cleanupModus", "false"));
        // In cleanup mode the prefix is not extended.
        if (!cleanupMode && props.getProperty("prefix") != null) {
            prefix = prefix + "_" + props.getProperty("prefix");
        }
    }

    public static File[] waveFiles = null;

    public static void cleanup() {
        // The runner is shut down before the data is cleared; when main never created it, only the
        // cleanup runs.
        if (activeTest != null) {
            activeTest.shutdown();
        }
        StressAdminClient admin = new StressAdminClient("admin", props, prefix);
        // Connects with 5000, half of the 10 * 1000 that main uses.
        admin.connectAdmin(5000L);
        admin.cleanup();
        admin.stop();
    }
}

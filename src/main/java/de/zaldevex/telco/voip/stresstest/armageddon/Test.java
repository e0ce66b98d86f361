/*
 * Sets up and runs a load test from a properties file, then waits for the operator to end it. main
 * loads the settings, registers a shutdown hook, collects the .wav files and connects an
 * AdminClient. It clears old data, creates temporary groups and users, and stops the admin. Each
 * wave file is then encoded into packets, and a ClientDispatcher is started with the users,
 * groups, settings and packets. The shared static state (props, prefix, armageddonTest) is also
 * used by cleanup() and setRunning(), so loadProperties must run first.
 */
package de.zaldevex.telco.voip.stresstest.armageddon;

import com.elvirix.obfuscated.AdminClient;
import com.elvirix.obfuscated.ClientDispatcher;
import com.elvirix.obfuscated.ArmageddonCleanupThread;

import de.zaldevex.telco.voip.api.audio.J2SESpeexEncoder;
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

public class Test {

    /**
     * Relative path, resolved against the working directory the JVM was started in.
     */
    private static String configPath = "conf/armageddontest.properties";
    private static Properties props = new Properties();
    /**
     * loadProperties may extend this; for example prefix=run1 in the file gives AWESOMETEST_run1,
     * which every AdminClient here receives.
     */
    public static String prefix = "AWESOMETEST";
    private static boolean cleanupMode = false;

    private static ClientDispatcher armageddonTest = null;

    public static void main(String[] args) {
        System.out.println("Starting awesome - ultimate - armageddon stresstest!");
        loadProperties();

        // The hook is registered before any exit path below, so it is in place even when the wave
        // directory check exits early.
        Runtime.getRuntime().addShutdownHook(new ArmageddonCleanupThread());

        // load wave files
        String[] wavFiles = new File(props.getProperty("wavedir", ".")).list();
        // File.list() returns null when the path is missing or is not a directory, which exits
        // with status 1.
        if (wavFiles == null) {
            System.out
                    .println(" ### Specified WAV_DIR does not exist or is not a directory. ### ");
            System.exit(1);
        } else {
            LinkedList<File> wavFileList = new LinkedList<>();
            for (int i = 0; i < wavFiles.length; i++) {
                File tmp = new File(props.getProperty("wavedir", ".") + "/" + wavFiles[i]);
                // The suffix check is case-sensitive and needs no dot: "a.WAV" is skipped, while
                // "foowav" is accepted.
                if (tmp.exists() && tmp.isFile() && tmp.getName().endsWith("wav")) {
                    wavFileList.add(tmp);
                }
            }
            waveFiles = new File[wavFileList.size()];
            waveFiles = wavFileList.toArray(waveFiles);
        }

        // Returning here ends main before any admin connection is made.
        if (null == waveFiles || waveFiles.length < 1) {
            System.out.println(" ### ERROR no wave files loaded. aborting ### ");
            return;
        }

        AdminClient admin = new AdminClient("admin", props, prefix);
        // Passes 10000 (10 * 1000) here, while cleanup() passes 5000.
        admin.connectAdmin(10 * 1000L);

        admin.cleanup();

        Vector<UserTO> tmpUser = null;
        Vector<Integer> tmpGroups = null;
        // create some users and groups
        try {
            // Defaults to 10 groups; a non-numeric value throws NumberFormatException, which is
            // handled by the catch below.
            tmpGroups = admin.createTemporaryGroups(Integer.parseInt(props.getProperty("groups",
                    "10")));
            tmpUser = admin.createTemporaryUsers(tmpGroups);
        } catch (Exception e) {
            System.out.println(" --- ERROR on creating group or users. Cleaning up --- ");
            e.printStackTrace();
            admin.stop();
            // Exits with status 0 even though setup failed.
            System.exit(0);
        }

        admin.stop();

        // load encoded files

        Vector<Vector<byte[]>> encWaveFiles = new Vector<Vector<byte[]>>();
        for (File waveFile : waveFiles) {
            // A file that fails to open or encode is printed and skipped, so encWaveFiles can be
            // shorter than waveFiles while keeping its order.
            try (FileInputStream instream = new FileInputStream(waveFile)) {

                J2SESpeexEncoder encoder = new J2SESpeexEncoder(instream);
                try {
                    Vector<byte[]> packets = new Vector<>();
                    byte[] ba;
                    // A null packet ends the file; each non-null byte array is stored as one
                    // packet.
                    while ((ba = encoder.getNextPacket()) != null) {
                        packets.add(ba);
                    }
                    encWaveFiles.add(packets);
                } finally {
                    // In finally, so the encoder is stopped even if getNextPacket throws.
                    encoder.stopEncoder();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Kept in a static field so setRunning can shut the dispatcher down later.
        armageddonTest = new ClientDispatcher(tmpUser, tmpGroups, props, encWaveFiles);

        System.out.println(" --- Press return to finish the test --- ");

        // Finish the test
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        try {
            // Also returns at end of input (readLine gives null), so the test finishes then too.
            br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println(" --- finishing test --- ");

        System.exit(0);
    }

    /**
     * Read errors are only printed; props then stays empty and every getProperty default applies.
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
        // With cleanupModus=true the prefix stays plain AWESOMETEST.
        if (!cleanupMode && props.getProperty("prefix") != null) {
            prefix = prefix + "_" + props.getProperty("prefix");
        }
    }

    static File[] waveFiles = null;

    /**
     * Uses the current prefix, so it acts on the same name set that main created.
     */
    public static void cleanup() {
        AdminClient admin = new AdminClient("admin", props, prefix);
        admin.connectAdmin(5000L);
        admin.cleanup();
        admin.stop();
    }

    public static boolean running = true;

    /**
     * Any call shuts down and clears the dispatcher; only a true argument then also runs
     * cleanup().
     */
    public static void setRunning(boolean isRunning) {
        running = isRunning;
        if (armageddonTest != null) {
            armageddonTest.shutdown();
            armageddonTest = null;
        }
        if (isRunning) {
            cleanup();
        }
    }
}

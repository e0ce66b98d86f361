package de.zaldevex.telco.voip.stresstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;
import pttserver.PTTServer;

/**
 * StressTest.main in a JVM of its own (it ends with System.exit), against the stand-in server
 * started here: -p points it at the server, the shipped settings without a time limit make it wait
 * for Enter, which comes once its clients have run their tasks. It must write metrics.csv with a
 * row per client in which every task ran, and its shutdown hook must delete its users.
 */
public class StressLoadTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private PTTServer server;
    private Process process;

    @After
    public void stop() throws Exception {
        if (process != null) {
            process.destroyForcibly();
        }
        server.stop();
    }

    @Test
    public void runsClientsWritesMetricsAndCleansUp() throws Exception {
        server = new PTTServer(new File(PTTServer.DEFAULT_DATA), 0);
        int port = server.start();
        Properties props = new Properties();
        props.load(new FileInputStream("conf/stresstest.properties"));
        props.remove("timelimit");
        props.setProperty("users", "2");
        props.setProperty("groups", "1");
        props.setProperty("wavedir", new File("conf/wave").getAbsolutePath());
        props.setProperty("waitUpToMSUntilStartActions", "0");
        File conf = dir.newFile("stresstest.properties");
        props.store(new FileOutputStream(conf), null);

        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        File out = new File(dir.getRoot(), "out.txt");
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, StressTest.class.getName(),
                "-P", conf.getPath(), "-p", "" + port).directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
        long end = System.currentTimeMillis() + 20000;
        while (!new String(Files.readAllBytes(out.toPath())).contains("Press return to finish the test")) {
            assertTrue("clients not started:\n" + new String(Files.readAllBytes(out.toPath())), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // the runners start their tasks 10 s after the start
        Thread.sleep(14000);
        OutputStream enter = process.getOutputStream();
        enter.write('\n');
        enter.flush();
        assertTrue("StressTest did not end", process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());

        List<String> metrics = Files.readAllLines(new File(dir.getRoot(), "metrics.csv").toPath());
        assertEquals(metrics.toString(), 3, metrics.size());
        for (String row : metrics.subList(1, 3)) {
            String[] f = row.split(";");
            assertEquals(row, 31, f.length);
            for (int task = 1; task < 31; task += 6) {
                assertTrue(metrics.get(0).split(";")[task] + " never ran: " + row, Integer.parseInt(f[task]) > 0);
            }
        }

        InMemoryClient admin = new InMemoryClient();
        admin.startClient();
        admin.setAccount(new PTTConnectData("localhost", port, false), new PTTLoginData("public", "admin", "admin"));
        assertTrue(admin.waitUntilConnected(10000));
        for (UserTO u : admin.getUserEditor().getAllUsers()) {
            assertTrue(u.getUsername(), !u.getUsername().startsWith("STRESSTEST_"));
        }
        // the server's own groups stay
        end = System.currentTimeMillis() + 5000;
        while (admin.getGroupListController().localSearch("Lobby").isEmpty()) {
            assertTrue("Lobby deleted", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        admin.stopClient();
    }
}

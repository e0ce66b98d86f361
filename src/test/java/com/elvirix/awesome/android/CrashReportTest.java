package com.elvirix.awesome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.Permission;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.storage.CrashReporter;
import com.elvirix.awesome.android.storage.DefaultExceptionHandler;

/** An uncaught error is written down, the app restarted, and the report sent to this machine. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private AppTestSupport app;
    private HttpServer http;
    private volatile String report;
    private Thread.UncaughtExceptionHandler before;
    private final String url = CrashReporter.URL;

    /** Android ends the process where the app calls System.exit; here the test goes on instead. */
    @SuppressWarnings("removal")
    private static class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }

        @Override
        public void checkPermission(Permission perm) {
        }
    }

    @Before
    public void start() throws Exception {
        before = Thread.getDefaultUncaughtExceptionHandler();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/index.php", exchange -> {
            report = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        CrashReporter.URL = "http://localhost:" + http.getAddress().getPort() + "/index.php";
        app = new AppTestSupport();
    }

    @After
    @SuppressWarnings("removal")
    public void stop() throws Exception {
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(before);
        CrashReporter.URL = url;
        app.stop();
        http.stop(0);
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtErrorIsReportedOnTheNextStart() throws Exception {
        app.launchLogin();
        app.await("the crash handlers", () -> Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
        System.setSecurityManager(new NoExit());
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        crash.start();
        crash.join();
        System.setSecurityManager(null);
        app.processEnded();

        // the restart that the app scheduled
        AlarmManager alarms = (AlarmManager) app.app().getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        app.launch(LoginActivity.class, restart);
        app.await("the crash report", () -> report != null);
        assertTrue(report, report.contains("java.lang.IllegalStateException: test crash"));
    }
}

package com.elvirix.awesome.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.elvirix.awesome.android.gui.NotifyDialogsActivity;

/** A software update that the server announces at login is downloaded from this machine and offered. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {

    private final byte[] apk = "the new app".getBytes();
    private HttpServer http;
    private AppTestSupport app;

    @Before
    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/ptt_update.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        http.start();
        // the app's client type (31) and an address on this machine, as the data file's example
        app = new AppTestSupport("update.31 = 6.2.0, http://localhost:" + http.getAddress().getPort() + "/ptt_update.apk");
    }

    @After
    public void stop() throws Exception {
        app.stop();
        http.stop(0);
    }

    @Test
    public void updateIsDownloadedAndOfferedForInstall() throws Exception {
        // public folders such as Download lie in the external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        app.fillInAndConnect(app.launchLogin(), "public", "test", "test");
        app.await("the update dialog", () -> app.launchStarted(NotifyDialogsActivity.class) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("6.2.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.await("the download offered", () -> shadowOf(app.app()).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(app.app()).peekNextStartedActivity().getAction()));
        // the folder with the download, where it is installed from
        Uri offered = shadowOf(app.app()).getNextStartedActivity().getData();
        assertEquals("content://com.elvirix.awesome/download/Elvirix%20PTT_update.apk", offered.toString());
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), offered.getLastPathSegment());
        assertArrayEquals(apk, Files.readAllBytes(download.toPath()));
    }
}

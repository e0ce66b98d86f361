package com.elvirix.awesome.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.NullAudioFactory;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

import pttserver.PTTServer;

/**
 * Runs the app in Robolectric against the stand-in PTT server, started in-process on a free port.
 * The app's tests (this package and below) get {@link App} and the tab shadows below from the
 * robolectric.properties of this package:
 *
 * <pre>
 * app = new AppTestSupport();                       // starts the server
 * ElvirixTabActivity tabs = app.login("test", "test");  // customer "public"
 * app.await("...", () -> ...);                      // idles the main looper while waiting
 * app.stop();                                       // in @After
 * </pre>
 */
public class AppTestSupport {

    /**
     * The app's PTTApplication, which also plays Android's part for PTTService: a started service
     * is created on the main thread, and a bind (the app binds with flags 0) reaches it once it runs.
     */
    public static class App extends PTTApplication {
        ServiceController<PTTService> service;
        private final List<ServiceConnection> waiting = new ArrayList<ServiceConnection>();
        private final List<ServiceConnection> bound = new ArrayList<ServiceConnection>();
        private int startId;

        private static boolean isPTTService(Intent intent) {
            return intent.getComponent() != null && PTTService.class.getName().equals(intent.getComponent().getClassName());
        }

        @Override
        public ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Override
        public ComponentName startService(final Intent intent) {
            if (!isPTTService(intent)) {
                return super.startService(intent);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (service == null) {
                        service = Robolectric.buildService(PTTService.class, intent).create();
                        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                        info.service = intent.getComponent();
                        shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
                        for (ServiceConnection c : waiting) {
                            connect(c);
                        }
                        waiting.clear();
                    }
                    service.withIntent(intent).startCommand(0, ++startId);
                }
            });
            return intent.getComponent();
        }

        @Override
        public boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
            if (!isPTTService(intent)) {
                return super.bindService(intent, connection, flags);
            }
            if (service == null) {
                waiting.add(connection);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        connect(connection);
                    }
                });
            }
            return true;
        }

        private void connect(ServiceConnection connection) {
            bound.add(connection);
            connection.onServiceConnected(new ComponentName(this, PTTService.class), service.get().onBind(new Intent(this, PTTService.class)));
        }

        @Override
        public void unbindService(ServiceConnection connection) {
            if (!waiting.remove(connection) && !bound.remove(connection)) {
                super.unbindService(connection);
            }
        }

        @Override
        public boolean stopService(Intent intent) {
            if (!isPTTService(intent)) {
                return super.stopService(intent);
            }
            if (service == null) {
                return false;
            }
            service.destroy();
            service = null;
            shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
            return true;
        }
    }

    /** Android's own tab host in place of Robolectric's, which adds no tabs to the widget. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** Android's own tab spec in place of Robolectric's, which makes no indicator. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Android's own TabActivity in place of Robolectric's, whose tab host is not the layout's. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealParent {
    }

    /** Android's own ActivityGroup (the chat tab is one) in place of Robolectric's, so that its children's parent is known. */
    @Implements(android.app.ActivityGroup.class)
    public static class RealActivityGroup extends RealParent {
    }

    /** Android's own parent of an activity (a tab's is the tab screen), which Robolectric's shadow forgets. */
    @Implements(Activity.class)
    public static class RealParent extends ShadowActivity {
        @Override
        @Implementation
        protected Activity getParent() {
            return org.robolectric.util.ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    /** The tabs' activities are no SDK sandbox's (Robolectric's activity thread has no system context to ask). */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    public final PTTServer server;
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private final List<J2SEClient> clients = new ArrayList<J2SEClient>();

    /** Starts the stand-in server on a free port, and grants what the app asks the user for. */
    public AppTestSupport() throws Exception {
        this("");
    }

    /** As above, with lines added to the server's data file (e.g. "update.31 = 6.2.0, http://..."). */
    public AppTestSupport(String moreData) throws Exception {
        server = new PTTServer(new java.io.StringReader(new String(java.nio.file.Files.readAllBytes(new File(PTTServer.DEFAULT_DATA).toPath()), "UTF-8")
                + "\n" + moreData), 0);
        server.start();
        // a new process's FileProvider knows no folders of an earlier test's storage
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        shadowOf(app()).grantPermissions(app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    public static App app() {
        return (App) org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** The running PTTService (null before the app has started it). */
    public PTTService service() {
        return app().service == null ? null : app().service.get();
    }

    /** Launches an activity as Android would and shows it (created, started, resumed). */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        activities.add(c);
        c.setup();
        idle();
        return c.get();
    }

    /** Comes back to a launched activity as Android does when the one shown over it ends. */
    public void returnTo(Activity activity) {
        for (ActivityController<?> c : activities) {
            if (c.get() == activity) {
                c.pause().resume();
            }
        }
        idle();
    }

    /**
     * Forgets the service and the work queued on the main thread, as Android does once the app's
     * process has ended (as the app ends it on a crash).
     */
    public void processEnded() {
        ((org.robolectric.shadows.ShadowPausedMessageQueue) org.robolectric.shadow.api.Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        app().service = null;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
    }

    /** Pauses a launched activity as Android does once the app moved its task to the back. */
    public void toBack(Activity activity) {
        for (ActivityController<?> c : activities) {
            if (c.get() == activity) {
                c.pause();
            }
        }
        idle();
    }

    /** Ends a launched activity that finished, as Android then does (paused, stopped, destroyed). */
    public void close(Activity activity) {
        for (java.util.Iterator<ActivityController<?>> i = activities.iterator(); i.hasNext();) {
            ActivityController<?> c = i.next();
            if (c.get() == activity) {
                c.pause().stop().destroy();
                i.remove();
            }
        }
        idle();
    }

    /** Launches the activity that the app started last, if it is of the given type, else null. */
    public <T extends Activity> T launchStarted(Class<T> type) {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return launch(type, next);
            }
        }
        return null;
    }

    /** The launcher: the login screen, with the service started and bound. */
    public LoginActivity launchLogin() throws Exception {
        final LoginActivity login = launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        await("the login screen bound to the service", () -> login.findViewById(R.id.login_connect).hasOnClickListeners());
        return login;
    }

    /**
     * As a user: opens the menu, turns on the advanced fields, types this machine's address and the
     * server's port, customer, user and password, and presses connect.
     */
    public void fillInAndConnect(LoginActivity login, String customer, String user, String password) {
        login.findViewById(R.id.button_menu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String advanced = login.getString(R.string.menu_advanced);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (advanced.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle();
        type(login, R.id.login_server, "localhost");
        type(login, R.id.login_port, String.valueOf(server.getPort()));
        type(login, R.id.login_customer, customer);
        type(login, R.id.login_username, user);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_connect).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) {
        EditText field = (EditText) a.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /** Launches the app, logs in as a user of customer "public" and returns the tab screen. */
    public ElvirixTabActivity login(String user, String password) throws Exception {
        LoginActivity login = launchLogin();
        // a shown groups tab goes back to the first tab when a group switch reaches it, so the
        // login returns only after its switch has reached the app's listeners
        final CountDownLatch switched = new CountDownLatch(1);
        GroupListController groups = service().getGroupListController();
        groups.addListener(new GroupListListener() {
            @Override
            public void onActiveGroupSwitched(GroupDescriptor group) {
                switched.countDown();
            }
        });
        fillInAndConnect(login, "public", user, password);
        await("the tab screen", () -> shadowOf(app()).peekNextStartedActivity() != null
                && ElvirixTabActivity.class.getName().equals(shadowOf(app()).peekNextStartedActivity().getComponent().getClassName()));
        ElvirixTabActivity tabs = launchStarted(ElvirixTabActivity.class);
        await("the group switch of the login", () -> switched.getCount() == 0);
        // the listeners added later hear it in the same round of the group list's timer
        final CountDownLatch round = new CountDownLatch(1);
        ReflectionHelpers.<Timer>getField(groups, "asyncFireEvent").schedule(new TimerTask() {
            @Override
            public void run() {
                round.countDown();
            }
        }, 0);
        await("the end of that round", () -> round.getCount() == 0);
        return tabs;
    }

    /** A touch event of the given action, for a view's dispatchTouchEvent. */
    public static MotionEvent touch(int action) {
        return MotionEvent.obtain(0, 0, action, 0, 0, 0);
    }

    /** Runs what the app posted to the main thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 15 s for what the network brings, running the main thread meanwhile. */
    public void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** Counts what a second client hears: voice packets, call ends and session calls. */
    public static class Heard extends PTTConnectorListener {
        public volatile int voice, stops, sessionCalls;

        @Override
        public void onPTTPacketReceived(PTTPacket packet) {
            if (packet instanceof PTTVoiceData) {
                voice++;
            } else if (packet instanceof PTTStopCall) {
                stops++;
            } else if (packet instanceof PTTStartCallRequest
                    && ((PTTStartCallRequest) packet).getType() == PTTStartCallRequest.TYPE_SESSION_BROADCAST) {
                sessionCalls++;
            }
        }
    }

    /** Logs a second client in as a user of customer "public" (password = user name); stop() ends it. */
    public <T extends J2SEClient> T connect(T client, String user) throws Exception {
        clients.add(client);
        client.startClient();
        client.setAccount(new PTTConnectData("localhost", server.getPort(), false), new PTTLoginData("public", user, user));
        assertTrue(client.waitUntilConnected(10000));
        return client;
    }

    /** Logs in a second client without sound as a user of customer "public"; stop() ends it. */
    public InMemoryClient connect(String user) throws Exception {
        InMemoryClient client = new InMemoryClient();
        client.setAudioFactory(new NullAudioFactory(), true);
        return connect(client, user);
    }

    /** Ends the second clients, the activities, the service and the server. */
    public void stop() throws Exception {
        for (J2SEClient c : clients) {
            c.stopClient();
        }
        for (ActivityController<?> c : activities) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already ended by the test
            }
        }
        app().stopService(new Intent(app(), PTTService.class));
        server.stop();
    }
}

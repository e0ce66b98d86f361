package com.elvirix.awesome.android.gui;

import static com.elvirix.awesome.android.AppTestSupport.touch;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;

/** The dispatcher session and the SOS session reach a dispatcher, who hears their calls. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherAndSosTest {

    private AppTestSupport app;
    private J2SEClient dispatcher;
    private final AppTestSupport.Heard heard = new AppTestSupport.Heard();

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
        dispatcher = app.connect("dispatcher");
        dispatcher.addConnectorListener(heard);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private void awaitSessionCall(int calls) throws Exception {
        int before = heard.voice;
        app.await("session call " + calls + " heard by the dispatcher", () -> heard.sessionCalls == calls && heard.voice > before + 5);
    }

    @Test
    public void dispatcherCallFromTheMenu() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        tabs.findViewById(R.id.button_menu).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (tabs.getString(R.string.dispatcher_call).equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                menu.getListView().performItemClick(null, i, i);
            }
        }
        app.await("the session dialog", () -> app.service().getCurrentSession() != null
                && app.service().getCurrentSession().isReady());
        SessionDialogActivity dialog = app.launchStarted(SessionDialogActivity.class);
        assertNotNull(dialog);
        dialog.findViewById(R.id.session_call).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        awaitSessionCall(1);
    }

    /** A short tap of the dispatcher button starts no session; holding it does. */
    @Test
    public void dispatcherButtonTappedStartsNoSession() throws Exception {
        AppTestSupport.app().getSharedPreferences("elvirix", 0).edit()
                .putString("ptt.hardkey.delay.ms", "300").putString("dbutton", String.valueOf(KeyEvent.KEYCODE_F11)).commit();
        ElvirixTabActivity tabs = app.login("test", "test");
        tabs.getCurrentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F11));
        tabs.getCurrentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F11));
        app.idle();
        Thread.sleep(1000);
        app.idle();
        assertNull("a session after a tap", app.service().getCurrentSession());
        tabs.getCurrentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F11));
        app.await("the dispatcher session", () -> app.service().getCurrentSession() != null);
    }

    /** The dispatcher takes the SOS session, has the phone talk, and ends the session. */
    private void answerSos(int calls) throws Exception {
        app.await("the SOS session at the dispatcher", () -> !dispatcher.getCallController().getRingingSessions().isEmpty());
        SessionController sos = dispatcher.getCallController().getRingingSessions().firstElement();
        assertTrue(sos.isSosSession());
        dispatcher.getCallController().setActiveSession(sos);
        sos.startSosCall();
        awaitSessionCall(calls);
        sos.leaveSession();
        app.await("the SOS session ended", () -> app.service().getCurrentSession() == null);
    }

    @Test
    public void sosFromTheKeyTheButtonAndTheInactivityTimer() throws Exception {
        AppTestSupport.app().getSharedPreferences("elvirix", 0).edit()
                .putString("ptt.hardkey.delay.ms", "100").putString("sosbutton", String.valueOf(KeyEvent.KEYCODE_F12))
                .putString("ptt.inactivity.sos.time", "1").commit();
        ElvirixTabActivity tabs = app.login("test", "test");

        // the SOS key's intent
        tabs.sendBroadcast(new Intent("android.intent.action.SOS"));
        answerSos(1);

        // the button set as SOS button, held until the session starts
        tabs.getCurrentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12));
        app.await("the SOS session", () -> app.service().getCurrentSession() != null);
        tabs.getCurrentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F12));
        answerSos(2);

        // the lone worker's minute without activity: the timer's task runs
        Field task = PTTService.class.getDeclaredField("InactivityReminderTask");
        task.setAccessible(true);
        ((TimerTask) task.get(app.service())).run();
        answerSos(3);
    }
}

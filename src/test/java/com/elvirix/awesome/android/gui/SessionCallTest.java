package com.elvirix.awesome.android.gui;

import static com.elvirix.awesome.android.AppTestSupport.touch;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;

/** Private sessions with a second client, each carrying a call from the session dialog, until one hangs up. */
@RunWith(RobolectricTestRunner.class)
public class SessionCallTest {

    private AppTestSupport app;
    private J2SEClient other;
    private final AppTestSupport.Heard heard = new AppTestSupport.Heard();

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
        other = app.connect("test2");
        other.addConnectorListener(heard);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Talks in the session dialog that the app opened, until the other client hears it. */
    private SessionDialogActivity talkInTheSessionDialog(int calls) throws Exception {
        app.await("the session dialog", () -> app.service().getCurrentSession() != null
                && shadowOf(AppTestSupport.app()).peekNextStartedActivity() != null);
        SessionDialogActivity dialog = app.launchStarted(SessionDialogActivity.class);
        assertNotNull(dialog);
        if (app.service().getCurrentSession().isRinging()) {
            dialog.findViewById(R.id.session_invite).performClick();
        }
        app.await("the session ready", () -> app.service().getCurrentSession().isReady());
        int before = heard.voice;
        dialog.findViewById(R.id.session_call).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        app.await("the session call's voice at the other client", () -> heard.sessionCalls == calls && heard.voice > before + 5);
        dialog.findViewById(R.id.session_call).dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        app.idle();
        return dialog;
    }

    @Test
    public void sessionsFromAUserAndFromTheOtherClientCarryACall() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        UserlistActivity users = (UserlistActivity) tabs.getCurrentActivity();
        ListView list = (ListView) users.findViewById(R.id.userlist);
        app.await("test2 in the user list", () -> position(list, "test2") >= 0);
        list.performItemClick(null, position(list, "test2"), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SessionDialogActivity dialog = talkInTheSessionDialog(1);
        dialog.findViewById(R.id.session_hangup).performClick();
        app.await("the session ended", () -> app.service().getCurrentSession() == null);
        app.returnTo(tabs);

        assertTrue(other.getCallController().createSession(0, new int[] { 1 }, false, ""));
        SessionDialogActivity second = talkInTheSessionDialog(2);
        other.getCallController().getActiveSessions().get(0).leaveSession();
        app.await("the dialog closed when the other hung up", () -> second.isFinishing() && app.service().getCurrentSession() == null);
    }

    private static int position(ListView list, String user) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ClientData && user.equals(((ClientData) item).getUsername())) {
                return i;
            }
        }
        return -1;
    }
}

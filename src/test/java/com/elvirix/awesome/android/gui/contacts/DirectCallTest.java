package com.elvirix.awesome.android.gui.contacts;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.NullAudioFactory;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;

/** The contact tab's PTT: a group call with no contact ticked, a session with the ticked ones. */
@RunWith(RobolectricTestRunner.class)
public class DirectCallTest {

    private AppTestSupport app;
    private J2SEClient other;
    private final AppTestSupport.Heard heard = new AppTestSupport.Heard();

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
        other = new InMemoryClient();
        other.setAudioFactory(new NullAudioFactory(), true);
        other.addConnectorListener(heard);
        app.connect(other, "test3");
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private static MotionEvent touch(int action) {
        return MotionEvent.obtain(0, 0, action, 0, 0, 0);
    }

    @Test
    public void pttCallsTheGroupOrStartsASessionWithTheTickedContact() throws Exception {
        ElvirixTabActivity tabs = app.login("test2", "test2");
        tabs.switchTab(4);
        app.idle();
        ContactListActivity contacts = (ContactListActivity) tabs.getLocalActivityManager().getCurrentActivity();
        ListView list = (ListView) contacts.findViewById(R.id.searchUserResults);
        ((EditText) contacts.findViewById(R.id.searchUser)).setText("test3");
        app.await("test3's row", () -> list.getChildCount() == 1);
        View ptt = tabs.findViewById(R.id.button_ptt);

        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        app.await("the group call at test3", () -> heard.voice > 5);
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        app.await("the end of the group call", () -> heard.stops == 1);

        CheckBox tick = (CheckBox) list.getChildAt(0).findViewById(R.id.checkbox);
        tick.performClick();
        assertTrue(tick.isChecked());
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        app.await("the session at test3", () -> !other.getCallController().getActiveSessions().isEmpty());
    }
}

package com.elvirix.awesome.android.gui;

import static com.elvirix.awesome.android.AppTestSupport.touch;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;

/** Group calls and the contact tab's direct calls from the tab screen, heard by a second client. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {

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

    @Test
    public void pttButtonAndPttKeyCallTheGroupUntilReleased() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        Button ptt = (Button) tabs.findViewById(R.id.button_ptt);
        app.await("the service bound", () -> tabs.getService() != null);

        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        app.await("the voice at the other client", () -> heard.voice > 5);
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        app.await("the end of the call at the other client", () -> heard.stops == 1);
        app.await("the button back to the group", () -> "Lobby".equals(ptt.getText().toString()));

        int before = heard.voice;
        Intent key = new Intent("android.intent.action.PTT");
        tabs.sendBroadcast(new Intent(key).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
        app.await("the voice of the key's call", () -> heard.voice > before + 5);
        tabs.sendBroadcast(new Intent(key).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA)));
        app.await("the end of the key's call", () -> heard.stops == 2);
    }

    @Test
    public void callOfTheOtherIsPlayedShownWithItsSpeakerAndReplayed() throws Exception {
        final long[] played = new long[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
        ElvirixTabActivity tabs = app.login("test", "test");
        WAVAudioFactory wav = new WAVAudioFactory();
        other.setAudioFactory(wav, true);
        wav.setSourceFile("conf/wave/voice1.wav");
        assertTrue(other.getCallController().startGroupCall());
        wav.waitForEndOfFile();
        other.getCallController().stopCall();

        TextView speaker = (TextView) tabs.findViewById(R.id.speaker_text);
        app.await("the speaker shown", () -> "Test Two".equals(speaker.getText().toString()));
        app.await("the call played", () -> played[0] > 16000 && !app.service().getLastCall().isPlaying());

        long first = played[0];
        tabs.findViewById(R.id.playback_button).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        app.await("the call replayed", () -> played[0] > first + 16000);
    }

    @Test
    public void contactTabPttCallsTheGroupOrStartsASessionWithTheTickedContact() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        tabs.switchTab(4);
        app.idle();
        ContactListActivity contacts = (ContactListActivity) tabs.getLocalActivityManager().getCurrentActivity();
        ListView list = (ListView) contacts.findViewById(R.id.searchUserResults);
        ((EditText) contacts.findViewById(R.id.searchUser)).setText("test2");
        app.await("test2's row", () -> list.getChildCount() == 1);
        View ptt = tabs.findViewById(R.id.button_ptt);

        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        app.await("the group call at test2", () -> heard.voice > 5);
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        app.await("the end of the group call", () -> heard.stops == 1);

        CheckBox tick = (CheckBox) list.getChildAt(0).findViewById(R.id.checkbox);
        tick.performClick();
        assertTrue(tick.isChecked());
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        app.await("the session at test2", () -> !other.getCallController().getActiveSessions().isEmpty());
    }
}

package com.elvirix.awesome.android.gui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;

/** The history screen lists the calls heard and replays one. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private AppTestSupport app;
    private J2SEClient other;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
        other = new InMemoryClient();
        other.setAudioFactory(new WAVAudioFactory(), true);
        app.connect(other, "test2");
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void listsTheCallsAndReplaysOne() throws Exception {
        final long[] played = new long[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
        ElvirixTabActivity tabs = app.login("test", "test");
        WAVAudioFactory wav = (WAVAudioFactory) other.getAudioFactory();
        for (int i = 1; i <= 2; i++) {
            wav.setSourceFile("conf/wave/voice1.wav");
            assertTrue(other.getCallController().startGroupCall());
            wav.waitForEndOfFile();
            other.getCallController().stopCall();
            final int calls = i;
            app.await("call " + i + " played", () -> app.service().getCallController().getDirectCallHistory().getCount() == calls
                    && !app.service().getLastCall().isPlaying());
        }

        ((ShadowActivity) Shadow.extract(tabs)).clickMenuItem(R.id.menu_history);
        HistoryActivity history = app.launchStarted(HistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.history);
        app.await("the calls listed", () -> list.getChildCount() == 2);
        View row = list.getChildAt(1);
        assertEquals("Test Two", ((TextView) row.findViewById(R.id.calltitle)).getText().toString());
        long before = played[0];
        row.findViewById(R.id.playbutton).performClick();
        app.await("the call replayed", () -> played[0] > before + 16000);
    }
}

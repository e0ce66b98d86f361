package com.elvirix.awesome.android.gui;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;

/** A7: the user list tab shows the members of the current group with their status. */
@RunWith(RobolectricTestRunner.class)
public class UserlistActivityTest {

    private AppTestSupport app;
    private J2SEClient other;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** The rows as the list draws them: alias: status. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.username)).getText() + ": " + ((TextView) row.findViewById(R.id.statusfield)).getText());
        }
        return rows;
    }

    @Test
    public void showsTheGroupsMembersWithTheirStatus() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        other = app.connect("test2");

        tabs.switchTab(0);
        app.idle();
        ListView list = (ListView) tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.userlist);
        app.await("both members online", () -> rows(list).contains("Test: Online") && rows(list).contains("Test Two: Online"));

        other.sendRequest(new PTTSwitchStatusRequest(23), null);
        app.await("the other's new status", () -> rows(list).contains("Test Two: Pause"));
        other.stopClient();
        app.await("the other gone", () -> !rows(list).toString().contains("Test Two"));
    }
}

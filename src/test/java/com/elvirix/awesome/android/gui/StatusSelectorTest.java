package com.elvirix.awesome.android.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;

/** A3: the status selector of the tab screen lists the server's statuses and switches to one. */
@RunWith(RobolectricTestRunner.class)
public class StatusSelectorTest {

    private AppTestSupport app;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void listsTheUserStatusesAndSwitches() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        tabs.showStatusSelector();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            names.add(String.valueOf(dialog.getListView().getItemAtPosition(i)));
        }
        assertEquals(Arrays.asList("Online", "In Bearbeitung", "Bestaetigt", "Pause"), names);
        assertEquals(0, dialog.getListView().getCheckedItemPosition());

        shadowOf(dialog).clickOnItem(3);
        app.await("status Pause", () -> app.service().getClient().getStatusId() == 23);
        assertEquals("23", app.service().getClient().getProperty("user.ptt.status"));
        app.await("the status bar", () -> "Test: Pause".equals(((TextView) tabs.findViewById(R.id.statusbar_text)).getText().toString()));
    }
}

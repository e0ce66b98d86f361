package com.elvirix.awesome.android.gui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

/** A4: the groups tab lists my groups, searches, joins, leaves and switches, also by channel keys. */
@RunWith(RobolectricTestRunner.class)
public class GroupsActivityTest {

    private AppTestSupport app;
    private ElvirixTabActivity tabs;
    private ListView list;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void stop() throws Exception {
        // the channel keys' debounce is static: it keeps the first action the process saw
        PTTService.channelUpIntent = PTTService.channelDownIntent = null;
        app.stop();
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((GroupDescriptor) list.getAdapter().getItem(i)).getGroupName());
        }
        return names;
    }

    /** The rows as the list draws them: name (members online), and type (my state). */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.groupItemName)).getText() + ", "
                    + ((TextView) row.findViewById(R.id.groupStatusfield)).getText());
        }
        return rows;
    }

    private GroupsActivity openGroupsTab(String user) throws Exception {
        tabs = app.login(user, user);
        tabs.switchTab(2);
        app.idle();
        GroupsActivity groups = (GroupsActivity) tabs.getLocalActivityManager().getCurrentActivity();
        list = (ListView) groups.findViewById(R.id.groupsResults);
        app.await("the list", () -> list.getAdapter() != null);
        return groups;
    }

    /** Clicks the group's row and the option at the index given in the dialog that opens. */
    private void choose(String group, int option) {
        int row = names().indexOf(group);
        list.performItemClick(list.getChildAt(row), row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(option);
        app.idle();
    }

    /** The current group as the app's group list knows it (0: none). */
    private int current() {
        GroupDescriptor g = app.service().getGroupListController().getActiveGroup();
        return g == null ? 0 : g.getGroupId();
    }

    private String pttButton() {
        return ((Button) tabs.findViewById(R.id.button_ptt)).getText().toString();
    }

    @Test
    public void listsSearchesJoinsAndLeaves() throws Exception {
        GroupsActivity groups = openGroupsTab("test3");
        assertEquals(List.of("Lobby (1), Public"), rows());

        ((EditText) groups.findViewById(R.id.groupFindname)).setText("Talk");
        app.await("the search result", () -> names().equals(List.of("Talk")));
        choose("Talk", 0);
        app.await("the switch to Talk", () -> app.service().getCurrentGroup() != null && app.service().getCurrentGroup().getGroupId() == 4);
        app.await("Talk on the PTT button", () -> "Talk".equals(pttButton()));

        tabs.switchTab(2);
        app.await("my groups", () -> names().contains("Talk"));
        choose("Talk", 1);
        app.await("no group", () -> current() == 0);
        app.await("no current group", () -> app.service().getGroupListController().getCurrentMyGroup() == null);
        assertNull("group 0 is no group", app.service().getGroupListController().getActiveMyGroup());
    }

    @Test
    public void switchesByTheGroupSelectorAndTheChannelKeys() throws Exception {
        openGroupsTab("test");
        assertEquals(List.of("Lobby (1), Public", "Talk (0), Public", "Team (0), Private (member)"), rows());

        tabs.showGroupSelector();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int talk = -1;
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if ("Talk".equals(dialog.getListView().getItemAtPosition(i))) {
                talk = i;
            }
        }
        shadowOf(dialog).clickOnItem(talk);
        app.await("the switch to Talk", () -> current() == 4);

        PTTService.channelUpIntent = PTTService.channelDownIntent = null;
        List<Integer> seen = new ArrayList<Integer>();
        for (int i = 0; i < 3; i++) {
            final int before = current();
            app.service().sendBroadcast(new Intent("android.intent.action.CHANNELUP"));
            app.await("a channel up", () -> current() != before);
            seen.add(current());
        }
        assertEquals("three channel ups come round to Talk again", 4, (int) seen.get(2));
        assertEquals(3, new java.util.HashSet<Integer>(seen).size());
        app.service().sendBroadcast(new Intent("android.intent.action.CHANNELDOWN"));
        app.await("a channel down", () -> current() == seen.get(1));
    }

    /** The group picked in the options dialog is the one deleted, even when the list changes while the dialog is open. */
    @Test
    public void deletesTheGroupChosenEvenAfterTheListChanged() throws Exception {
        GroupsActivity groups = openGroupsTab("admin");
        int row = 0;
        String picked = names().get(row);
        list.performItemClick(list.getChildAt(row), row, row);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        String other = picked.equals("Talk") ? "Team" : "Talk";
        final int pickedId = idOf(picked), otherId = idOf(other);
        ((EditText) groups.findViewById(R.id.groupFindname)).setText(other);
        app.await("the search result", () -> names().equals(List.of(other)));
        shadowOf(options).clickOnItem(4);
        app.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        app.await("the picked group gone", () -> !mine(pickedId));
        assertTrue(other + " stays", mine(otherId));
    }

    private int idOf(String name) {
        return app.service().getGroupListController().getMyGroup(name).group.getGroupId();
    }

    private boolean mine(int id) {
        MyGroup g = app.service().getGroupListController().getMyGroup(id);
        return g != null && g.rights != null && g.rights.getStatus() != 0;
    }
}

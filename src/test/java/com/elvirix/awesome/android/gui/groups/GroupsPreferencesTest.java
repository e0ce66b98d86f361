package com.elvirix.awesome.android.gui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

/** A5: a group is created from the groups tab, edited in GroupsPreferences and deleted by its owner. */
@RunWith(RobolectricTestRunner.class)
public class GroupsPreferencesTest {

    private AppTestSupport app;
    private ElvirixTabActivity tabs;
    private GroupsActivity groups;
    private ListView list;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private int row(String group) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (group.equals(((GroupDescriptor) list.getAdapter().getItem(i)).getGroupName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens GroupsPreferences as the groups tab asks, sets it up, saves, and hands the result back
     * as Android does to a tab's activity: to the tab screen, naming the tab.
     */
    private void editAndSave(int mode, boolean textModerated) {
        IntentForResult request = shadowOf(groups).getNextStartedActivityForResult();
        GroupsPreferences prefs = app.launchStarted(GroupsPreferences.class);
        ((Spinner) prefs.findViewById(R.id.spinner)).setSelection(mode);
        ((CheckBox) prefs.findViewById(R.id.textmoderated)).setChecked(textModerated);
        prefs.findViewById(R.id.btn_save).performClick();
        assertTrue(prefs.isFinishing());
        ShadowActivity result = shadowOf(prefs);
        ReflectionHelpers.callInstanceMethod(Activity.class, tabs, "dispatchActivityResult",
                ClassParameter.from(String.class, tabs.getString(R.string.TabNameGroups)), ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, result.getResultCode()), ClassParameter.from(Intent.class, result.getResultIntent()),
                ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        app.idle();
    }

    private void chooseOption(String group, int option) {
        int row = row(group);
        list.performItemClick(null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        app.idle();
    }

    @Test
    public void createsEditsAndDeletesAGroup() throws Exception {
        tabs = app.login("test", "test");
        tabs.switchTab(2);
        app.idle();
        groups = (GroupsActivity) tabs.getLocalActivityManager().getCurrentActivity();
        list = (ListView) groups.findViewById(R.id.groupsResults);

        ((EditText) groups.findViewById(R.id.groupFindname)).setText("Crew");
        app.await("the empty search", () -> list.getAdapter().getCount() == 0);
        groups.findViewById(R.id.groupButton).performClick();
        editAndSave(1, false);
        app.await("the new group as current group", () -> app.service().getCurrentGroup() != null
                && "Crew".equals(app.service().getCurrentGroup().getGroupName()));
        assertEquals(tabs.getString(R.string.group_created), ShadowToast.getTextOfLatestToast());
        final int crew = app.service().getCurrentGroup().getGroupId();
        MyGroup mine = app.service().getGroupListController().getMyGroup(crew);
        assertEquals(1, mine.group.getType());
        assertEquals(app.service().getClient().getUserId(), mine.group.getOwnerId());

        tabs.switchTab(2);
        app.await("Crew in the list", () -> row("Crew") >= 0);
        chooseOption("Crew", 3);
        editAndSave(2, true);
        app.await("the update", () -> tabs.getString(R.string.group_updated).equals(ShadowToast.getTextOfLatestToast()));
        GroupDescriptor edited = app.service().getGroupListController().getMyGroup(crew).group;
        assertEquals(2, edited.getType());
        assertTrue(edited.isTextModerated());

        chooseOption("Crew", 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.await("the group gone", () -> app.service().getGroupListController().getMyGroup(crew) == null && row("Crew") < 0);
        app.await("no current group", () -> app.service().getClient().getGroupId() == 0);
    }
}

package com.elvirix.awesome.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.elvirix.awesome.android.AppTestSupport;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;

/** A6: join requests from other clients, and invitations from them, in NotifyDialogsActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotifyDialogsActivityTest {

    private AppTestSupport app;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private static int status(J2SEClient c, int groupId) {
        MyGroup g = c.getGroupListController().getMyGroup(groupId);
        return g == null ? 0 : g.rights.getStatus();
    }

    /** Waits for the app to open its notification dialog, shows it, and returns its alert. */
    private AlertDialog awaitDialog(String message) throws Exception {
        app.await("the notification dialog", () -> shadowOf(AppTestSupport.app()).peekNextStartedActivity() != null);
        assertNotNull(app.launchStarted(NotifyDialogsActivity.class));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        return alert;
    }

    /** Presses a button of the dialog, then the dialog ends and the tab screen is shown again. */
    private void press(AlertDialog alert, int button, ElvirixTabActivity tabs) {
        alert.getButton(button).performClick();
        app.idle();
        NotifyDialogsActivity notify = NotifyDialogsActivity.getInstance();
        assertTrue(notify.isFinishing());
        app.close(notify);
        app.returnTo(tabs);
    }

    @Test
    public void joinRequestsAreGrantedAndDenied() throws Exception {
        ElvirixTabActivity tabs = app.login("admin", "admin");
        J2SEClient test3 = app.connect("test3");
        J2SEClient dispatcher = app.connect("dispatcher");

        test3.getGroupListController().requestGroup(2, null);
        press(awaitDialog("Test Three asks to join Team."), DialogInterface.BUTTON_POSITIVE, tabs);
        app.await("test3 a member of Team", () -> status(test3, 2) == 3);

        dispatcher.getGroupListController().requestGroup(2, null);
        press(awaitDialog("Dispatcher asks to join Team."), DialogInterface.BUTTON_NEGATIVE, tabs);
        app.await("dispatcher refused", () -> status(dispatcher, 2) == 4);
    }

    @Test
    public void invitationsAreRejectedAndAccepted() throws Exception {
        ElvirixTabActivity tabs = app.login("test3", "test3");
        J2SEClient admin = app.connect("admin");

        admin.getGroupListController().inviteGroupMember(2, 3, null);
        press(awaitDialog("You are invited to join the group Team."), DialogInterface.BUTTON_NEGATIVE, tabs);
        app.await("the invitation rejected", () -> app.service().getGroupListController().getMyGroup(2) == null);

        admin.getGroupListController().inviteGroupMember(2, 3, null);
        press(awaitDialog("You are invited to join the group Team."), DialogInterface.BUTTON_POSITIVE, tabs);
        app.await("in Team", () -> app.service().getClient().getGroupId() == 2);
        assertEquals(3, app.service().getGroupListController().getMyGroup(2).rights.getStatus());
    }
}

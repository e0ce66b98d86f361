package com.elvirix.awesome.android.gui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;

import de.zaldevex.telco.voip.api.PTTClient;

/** The settings screens, opened from the tab screen's menu as the user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppTestSupport app;
    private ElvirixTabActivity tabs;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
        tabs = app.login("test", "test");
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private SettingsActivity openSettings() {
        ((ShadowActivity) Shadow.extract(tabs)).clickMenuItem(R.id.menu_settings);
        return app.launchStarted(SettingsActivity.class);
    }

    /** Clicks the preference with this key or title in the screen's list. */
    private static Preference click(PreferenceActivity screen, String keyOrTitle) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return p;
            }
        }
        throw new AssertionError("no preference " + keyOrTitle);
    }

    /** Types into the dialog that the latest click opened and presses its button. */
    private void answer(EditText field, String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field.setText(text);
        dialog.getButton(button).performClick();
        app.idle();
    }

    @Test
    public void settingsShowTheirValuesKeepAndApplyAChangeAndThePasscodeGuardsThem() throws Exception {
        PTTClient client = app.service().getClient();
        SettingsActivity settings = openSettings();
        assertTrue(((CheckBoxPreference) settings.findPreference("ptt.app.to.foreground")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("ptt.keepalive")).isChecked());
        assertEquals("75", ((EditTextPreference) settings.findPreference("ptt.sound.volume.voice.local")).getText());

        click(settings, "ptt.keepalive");
        assertEquals("true", client.getProperty("ptt.keepalive"));
        assertTrue(PTTService.keepAlive);

        EditTextPreference passcode = (EditTextPreference) click(settings, "ptt.settings.passcode");
        answer(passcode.getEditText(), "4711", DialogInterface.BUTTON_POSITIVE);
        assertEquals("4711", client.getProperty("ptt.settings.passcode"));

        // group management, one screen further
        click(settings, settings.getString(R.string.prefs_group_management));
        GroupManagementSettingsActivity groups = app.launchStarted(GroupManagementSettingsActivity.class);
        assertTrue(((CheckBoxPreference) groups.findPreference("ptt.group.creation")).isChecked());
        click(groups, "ptt.group.creation");
        assertEquals("false", client.getProperty("ptt.group.creation"));
        groups.finish();
        settings.finish();
        tabs.switchTab(2);
        app.idle();
        assertEquals(View.GONE, tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.groupButton).getVisibility());

        // now the passcode is asked for: a wrong one opens nothing, the right one the settings
        ((ShadowActivity) Shadow.extract(tabs)).clickMenuItem(R.id.menu_settings);
        NotifyDialogsActivity ask = app.launchStarted(NotifyDialogsActivity.class);
        answer((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView(), "1234", DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(app.app()).peekNextStartedActivity());
        assertFalse(ask.isFinishing());
        answer((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView(), "4711", DialogInterface.BUTTON_NEUTRAL);
        assertTrue(ask.isFinishing());
        settings = app.launchStarted(SettingsActivity.class);
        assertNotNull(settings);
        assertTrue(((CheckBoxPreference) settings.findPreference("ptt.keepalive")).isChecked());
    }

    /** Presses a key twice on a key screen, which takes it and closes. */
    private void pressTwice(Activity screen, int key) {
        for (int i = 0; i < 2; i++) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertTrue(screen.isFinishing());
        app.close(screen);
    }

    @Test
    public void hotkeyScreensTakeTheKeysThatTheAppThenObeys() throws Exception {
        PTTClient client = app.service().getClient();
        SettingsActivity settings = openSettings();
        click(settings, settings.getString(R.string.prefs_hotkey_title));
        HotkeySettingsActivity hotkeys = app.launchStarted(HotkeySettingsActivity.class);
        CheckBox media = (CheckBox) hotkeys.findViewById(R.id.prefs_hotkey_media_button);
        assertFalse(media.isChecked());
        media.performClick();
        assertEquals(2, client.getIntProperty("ptt.gui.hotkey.mediabutton", 0));

        hotkeys.findViewById(R.id.prefs_hotkey_sos_alert).performClick();
        pressTwice(app.launchStarted(SOSSettingsActivity.class), KeyEvent.KEYCODE_F1);
        hotkeys.findViewById(R.id.prefs_hotkey_dispatcher_session).performClick();
        pressTwice(app.launchStarted(DispatcherSettingsActivity.class), KeyEvent.KEYCODE_F2);
        assertEquals(KeyEvent.KEYCODE_F1, client.getIntProperty("sosbutton", 0));
        assertEquals(KeyEvent.KEYCODE_F2, client.getIntProperty("dbutton", 0));

        Activity tab = tabs.getLocalActivityManager().getCurrentActivity();
        tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        java.util.List<String> sent = new java.util.ArrayList<String>();
        for (Intent i : shadowOf(app.app()).getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        assertTrue(sent.toString(), sent.contains("android.intent.action.SOSCALL.down"));
        assertTrue(sent.toString(), sent.contains("android.intent.action.DISPATCHER.down"));

        hotkeys.findViewById(R.id.prefs_hotkey_ptt).performClick();
        PTTButtonSettingsActivity ptt = app.launchStarted(PTTButtonSettingsActivity.class);
        ptt.findViewById(R.id.button_hotkey_delete).performClick();
        assertEquals(0, client.getIntProperty("button", -1));
        assertEquals(0, PTTService.pttButton);

        // the SOS screen takes the dispatcher's key, and a later dispatcher visit left with Back keeps it so
        hotkeys.findViewById(R.id.prefs_hotkey_sos_alert).performClick();
        pressTwice(app.launchStarted(SOSSettingsActivity.class), KeyEvent.KEYCODE_F2);
        assertEquals(-2, client.getIntProperty("dbutton", 0));
        hotkeys.findViewById(R.id.prefs_hotkey_dispatcher_session).performClick();
        pressTwice(app.launchStarted(DispatcherSettingsActivity.class), KeyEvent.KEYCODE_BACK);
        assertEquals(-2, client.getIntProperty("dbutton", 0));
        assertEquals(KeyEvent.KEYCODE_F2, client.getIntProperty("sosbutton", 0));
    }
}

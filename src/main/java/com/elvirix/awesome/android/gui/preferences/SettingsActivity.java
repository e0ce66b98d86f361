package com.elvirix.awesome.android.gui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;

/**
 * The app settings, read and written in the "elvirix" preferences under the client property keys
 * (PTTService.getDefaultValues sets their defaults, its preference listener applies changes).
 * Checkboxes store "true" / "false" and numbers are stored as text, as the client properties are.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// This must come before the preferences are made, so they read and write the "elvirix"
		// file.
		getPreferenceManager().setSharedPreferencesName(AndroidPTTClient.PREFS_NAME);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		// sound
		addText(screen, "ptt.sound.volume.voice.local", R.string.prefs_title_ptt_volume, InputType.TYPE_CLASS_NUMBER);
		addCheckBox(screen, "ptt.sound.volume.boost.local", R.string.settings_voice_boost);
		addCheckBox(screen, "ptt.sound.mic.boost", R.string.settings_mic_boost);
		addCheckBox(screen, "ptt.sound.outgoingcall.start", R.string.settings_outgoing_call_tone);
		// start and screen
		addCheckBox(screen, "pref_autologin", R.string.settings_autologin);
		addCheckBox(screen, "pref_autostart", R.string.settings_autostart);
		addCheckBox(screen, "ptt.app.to.foreground", R.string.settings_app_to_foreground);
		addCheckBox(screen, "ptt.app.to.noKeyGuard", R.string.settings_no_keyguard);
		addCheckBox(screen, "screen.active", R.string.settings_screen_active);
		addCheckBox(screen, "ptt.keepalive", R.string.settings_keepalive);
		addCheckBox(screen, "pref_duplex_toggle", R.string.settings_duplex_toggle);
		// position and map
		addCheckBox(screen, "user.lbs.method", R.string.settings_location);
		addCheckBox(screen, "pref_gps_reminder", R.string.settings_gps_reminder);
		addCheckBox(screen, "user.ptt.gui.geoMapPanel.center", R.string.settings_map_center);
		addCheckBox(screen, "user.ptt.gui.geoMapPanel.ShowContacts", R.string.settings_map_show_contacts);
		// further screens
		addScreen(screen, R.string.prefs_hotkey_title, HotkeySettingsActivity.class);
		addScreen(screen, R.string.prefs_group_management, GroupManagementSettingsActivity.class);
		// typed like the passcode dialog of NotifyDialogsActivity
		addText(screen, "ptt.settings.passcode", R.string.settings_passcode, InputType.TYPE_CLASS_PHONE);
	}

	private void addCheckBox(PreferenceScreen pScreen, String pKey, int pTitle) {
		MyCheckBoxPreference preference = new MyCheckBoxPreference(this);
		preference.setKey(pKey);
		preference.setTitle(pTitle);
		pScreen.addPreference(preference);
	}

	private void addText(PreferenceScreen pScreen, String pKey, int pTitle, int pInputType) {
		EditTextPreference preference = new EditTextPreference(this);
		preference.setKey(pKey);
		preference.setTitle(pTitle);
		preference.setDialogTitle(pTitle);
		preference.getEditText().setInputType(pInputType);
		pScreen.addPreference(preference);
	}

	private void addScreen(PreferenceScreen pScreen, int pTitle, Class<?> pActivity) {
		Preference preference = new Preference(this);
		preference.setTitle(pTitle);
		preference.setIntent(new Intent(this, pActivity));
		pScreen.addPreference(preference);
	}
}

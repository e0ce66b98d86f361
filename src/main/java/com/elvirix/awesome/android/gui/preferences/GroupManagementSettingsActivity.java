/*
 * Preference screen for group management, stored in the shared preferences file "elvirix". A
 * change listener is registered but takes no action, so the preferences simply save their own
 * values.
 */
package com.elvirix.awesome.android.gui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elvirix.awesome.R;

public class GroupManagementSettingsActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// This must come before addPreferencesFromResource so the preferences read and write the
		// "elvirix" file.
		getPreferenceManager().setSharedPreferencesName("elvirix");
		addPreferencesFromResource(R.xml.preferences_group_management);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String pKey) {
	}
}

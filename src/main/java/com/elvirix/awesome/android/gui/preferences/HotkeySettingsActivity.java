/*
 * Hub screen for hotkey settings. Three buttons open the separate PTT, dispatcher and SOS key
 * screens. A radio group and two checkboxes are bound directly to client properties. Each control
 * is set from the client's stored value when the screen is created, and each change is written
 * straight back. When the service has no client, the controls keep their unchecked or layout
 * defaults and changes are not saved.
 */
package com.elvirix.awesome.android.gui.preferences;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.PTTClient;

public class HotkeySettingsActivity extends PTTServiceActivity {
	
	public static boolean backRepeat = false;
	public static int     choice = 0;
	public static int     customerButton = 0;

	private final String TAG = getClass().getSimpleName();

	RadioGroup onScreenFunction = null;
	/**
	 * Fetched once in onCreateNoService and shared by all the listeners below.
	 */
	private PTTClient pttClient = null;

	public HotkeySettingsActivity() {
	}

	@Override
	public void onCreateService() {}

	@Override
	public void onCreateNoService() {
		Log.i(TAG, "Service Activity started");
		setContentView(R.layout.hotkey);

		findViewById(R.id.prefs_hotkey_ptt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pV) {startActivity(new Intent(HotkeySettingsActivity.this, PTTButtonSettingsActivity.class));}
		});
		
		findViewById(R.id.prefs_hotkey_dispatcher_session).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pV) {startActivity(new Intent(HotkeySettingsActivity.this, DispatcherSettingsActivity.class));}
		});

		findViewById(R.id.prefs_hotkey_sos_alert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pV) {startActivity(new Intent(HotkeySettingsActivity.this, SOSSettingsActivity.class));}
		});

		RadioGroup tmpOnscreenFunction = (RadioGroup) findViewById(R.id.prefs_group_function_onscreen_button);
		pttClient = PTTService.getInstance().getClient();
		if (pttClient != null) {
			// Value 1 selects the dispatcher option and 2 the dispatcher session option; any other
			// value leaves the layout's default selection.
			if (pttClient.getIntProperty("ptt.gui.hotkey.function", 0) == 1) {
				((RadioButton) findViewById(R.id.prefs_onscreen_dispatcher)).setChecked(true);
			} else if (pttClient.getIntProperty("ptt.gui.hotkey.function", 0) == 2) {
				((RadioButton) findViewById(R.id.prefs_onscreen_dispatcher_session)).setChecked(true);
			}
		}
		// Attached after the initial selection, so restoring the stored value does not write it
		// back.
		tmpOnscreenFunction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				if (pttClient != null) {
					if (id == R.id.prefs_onscreen_dispatcher) {
						pttClient.setIntProperty("ptt.gui.hotkey.function", 1);
					} else if (id == R.id.prefs_onscreen_dispatcher_session) {
						pttClient.setIntProperty("ptt.gui.hotkey.function", 2);
					} else {
						// Any other radio id stores 0, the same as the default read above.
						pttClient.setIntProperty("ptt.gui.hotkey.function", 0);
					}
				}
			}
		});

		CheckBox tmpMediaButton = (CheckBox) findViewById(R.id.prefs_hotkey_media_button);
		// Only a stored 2 counts as checked; 0 and 1 both show unchecked.
		tmpMediaButton.setChecked(
				pttClient != null && pttClient.getIntProperty(
						"ptt.gui.hotkey.mediabutton", 0) == 2/* activated */);
		// Listener added after setChecked, so the initial state is not written back; once the box
		// is toggled, the property is always 1 or 2 and never 0.
		tmpMediaButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
				if (pttClient != null && pIsChecked) {
					pttClient.setIntProperty(
							"ptt.gui.hotkey.mediabutton",
							2/* activated */);
				} else if (pttClient != null) {
					pttClient.setIntProperty(
							"ptt.gui.hotkey.mediabutton",
							1/* not activated */);
				}
			}
		});

		CheckBox tmpSamsungButton = (CheckBox) findViewById(R.id.prefs_hotkey_samsung_button);
		// Stored as a boolean, unlike the integer properties above.
		tmpSamsungButton.setChecked(pttClient != null && pttClient.getBoolProperty(
				"ptt_gui_hotkey_samsung_headset", false));
		tmpSamsungButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
				if (pttClient != null && pIsChecked) {
					pttClient.setBoolProperty(
							"ptt_gui_hotkey_samsung_headset",
							true);
				} else if (pttClient != null) {
					pttClient.setBoolProperty(
							"ptt_gui_hotkey_samsung_headset",
							false);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		backRepeat = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

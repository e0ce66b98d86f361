package com.elvirix.awesome.android.gui.preferences;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

/**
 * Captures a hardware key as the PTT button. The same key must be pressed twice in a row,
 * and the state lives in static fields that outlive each instance.
 */
public class PTTButtonSettingsActivity extends PTTServiceActivity {

	public static boolean backRepeat = false;
	/**
	 * -2 matches no key, because key codes are never negative.
	 */
	public static int     choice = -2;
	public static int     customerButton = -1;
	public static int     dispatcherconflict = -2;
	public static int     sosconflict = -2;
	private final String TAG = getClass().getSimpleName();

	public PTTButtonSettingsActivity() {
	}

	@Override
	public void onCreateService() {}
	
	@Override
	public void onCreateNoService() {
		Log.i(TAG, "Service Activity started");
		setContentView(R.layout.dispatcher);
		// Each visit starts with no key chosen, so that onStop saves no choice of an earlier visit.
		choice = -2;
		customerButton = -1;
		dispatcherconflict = -2;
		sosconflict = -2;

		findViewById(R.id.button_hotkey_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pV) {
				// Delete stores 0 in both PTTService and the client property, then closes the
				// screen.
				customerButton = 0;
				PTTService.pttButton = customerButton;
				PTTService.getInstance().getClient().setIntProperty("button", customerButton);
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each visit starts with Back not yet pressed once.
		backRepeat = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();

		Log.e(TAG, "Customer wants pttButton " + customerButton);
		// Only a positive code is stored here, since a delete already saved its 0.
		if(customerButton > 0) {
			PTTService.pttButton = customerButton;
			PTTService.getInstance().getClient().setIntProperty("button", PTTService.pttButton);
			Log.e(TAG, "Set pttButton " + PTTService.getInstance().getClient().getIntProperty("button", PTTService.pttButton));
		}
		// A chosen key that was bound to dispatcher or SOS takes over, and the old binding is cleared to
		// -2. Only one of the two is cleared.
		if(dispatcherconflict == customerButton) {
			PTTService.dButton = -2;
			PTTService.getInstance().getClient().setIntProperty("dbutton", PTTService.dButton);
			Log.e(TAG, "Set dButton " + PTTService.getInstance().getClient().getIntProperty("dbutton", PTTService.dButton));
		} else if(sosconflict == customerButton) {
			PTTService.sosButton = -2;
			PTTService.getInstance().getClient().setIntProperty("sosbutton", PTTService.sosButton);
			Log.e(TAG, "Set sosButton " + PTTService.getInstance().getClient().getIntProperty("sosbutton", PTTService.sosButton));
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Volume keys adjust the app's audio stream while this screen is shown.
		this.setVolumeControlStream(AndroidAudioManager.audioStream);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		// Auto-repeat events are consumed and ignored.
		if (pEvent.getRepeatCount() == 0) {
			Log.e(TAG, "Customer wants key " + pEvent.getKeyCode());
			// A second press of the remembered key confirms it, and choice drops to 0 so a further
			// press starts over.
			if (pKeyCode == choice) {
				customerButton = choice;
				choice = 0;
				Toast.makeText(this, getString(R.string.prefs_button_conf), Toast.LENGTH_LONG).show();
				// workaround if xCover2 sends 80 instead of 27
				if (PTTService.xCover2) {
					if (customerButton == 80) {
						customerButton = 27;
					}
				}
				finish();
				return true;
			}

			// Any other key restarts the two-press selection.
			choice = 0; // reset


			// a key other than Menu (82) or Back Button (4) is remembered;
			// Menu is rejected, Back closes the view when pressed a second time
			switch(pKeyCode) {
				case KeyEvent.KEYCODE_MENU:
					Log.e(TAG, "Pressed Menu Button");
					Toast.makeText(this, getString(R.string.prefs_button_error), Toast.LENGTH_LONG).show();
					return false;
				case KeyEvent.KEYCODE_BACK:
					if(!backRepeat) {
						Log.e(TAG, "Pressed Back Button");
						Toast.makeText(this, getString(R.string.prefs_button_back), Toast.LENGTH_LONG).show();
						backRepeat = true;
						return false;
					} else {
						finish();
						return true;
					}
				default:
					// check of conflicts with other buttons
					if (pKeyCode == PTTService.dButton) {
						Toast.makeText(this, getString(R.string.prefs_button_usedispatcher), Toast.LENGTH_LONG).show();
						dispatcherconflict = pKeyCode;
					} else if (pKeyCode == PTTService.sosButton) {
						sosconflict = pKeyCode;
						Toast.makeText(this, getString(R.string.prefs_button_usesos), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, getString(R.string.prefs_button_s), Toast.LENGTH_LONG).show();
					}

					choice = pKeyCode;
			}
			return true;
		} else {
			return true;
		}
	}
	
	@Override
	public boolean onKeyUp(int pKeyCode, KeyEvent pEvent) {
		// Every key release is consumed, so default key-up handling does not run, and Back closes
		// the screen only through finish() in onKeyDown.
		return true;
	}
}

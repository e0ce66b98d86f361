/*
 * Turns hardware key report broadcasts into the app's own PTT and SOS down and up intents and
 * hands them to the running PTTService.
 */
package com.elvirix.awesome.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KeyReceiver extends BroadcastReceiver {

	private final String TAG = this.getClass().getSimpleName();
	private final boolean debug = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the hard-key report action is handled: key code 1015 maps to the PTT intents and
		// 1079 to the SOS intents, with report type 1 meaning down and 2 meaning up; any other
		// pair, including the default 0 when an extra is missing, is ignored.
		if ("com.samsung.android.knox.intent.action.HARD_KEY_REPORT".equals(intent.getAction())) {
			int keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 0);
			int keyEvent = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 0);
			if (keyCode == 1015 && keyEvent == 1) {
				Intent pttDown = new Intent("android.intent.action.PTT.down");
				PTTService.getInstance().sendIntent(pttDown);
				Log.d(TAG, "received intent " + intent.getAction() + " send " + pttDown);

			} else if (keyCode == 1015 && keyEvent == 2) {
				Intent pttUp = new Intent("android.intent.action.PTT.up");
				PTTService.getInstance().sendIntent(pttUp);
				Log.d(TAG, "received intent " + intent.getAction() + " send pttUp");
			} else if (keyCode == 1079 && keyEvent == 1) {
				Intent sosDown = new Intent("android.intent.action.SOSCALL.down");
				PTTService.getInstance().sendIntent(sosDown);
				Log.d(TAG, "received intent " + intent.getAction() + " send sosDown");
			} else if (keyCode == 1079 && keyEvent == 2) {
				Intent sosUp = new Intent("android.intent.action.SOSCALL.up");
				PTTService.getInstance().sendIntent(sosUp);
				Log.d(TAG, "received intent " + intent.getAction() + " send sosUp");
			}

		}
	}

}

/*
 * Asks for SMS read and receive permissions when the receiver is built and logs the text of
 * incoming SMS messages. The constructor checks permissions against the PTTService instance and
 * requests them through whichever activity singleton is present; onReceive only decodes the PDUs
 * and writes each message's index and body to the log.
 */
package com.elvirix.awesome.android;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;

public class SMSReceiver extends BroadcastReceiver {

	private final String TAG = this.getClass().getSimpleName();
	private final boolean debug = false;
	private Toast latestToast;
	int userId = -1;

	public SMSReceiver() {


		Log.d(TAG, "received created SMS receiver");

		// Picks the first non-null of ElvirixTabActivity, LoginActivity and NotifyDialogsActivity.
		// Permission requests need an activity and only exist from API 23 (M).
		Activity activity = ElvirixTabActivity.getInstance() == null ? LoginActivity.getInstance() == null ? NotifyDialogsActivity.getInstance() : LoginActivity.getInstance()
				: ElvirixTabActivity.getInstance();
		// Before Android M, or with no activity available, no request is made.
		if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(PTTService.getInstance(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
				try {
					Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
					// READ_SMS and RECEIVE_SMS are requested together when both are missing,
					// and a failed request is only logged.
					activity.requestPermissions(ContextCompat.checkSelfPermission(PTTService.getInstance(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
							? new String[] { Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS }
							: new String[] { Manifest.permission.READ_SMS }, 284280);
				} catch (Exception e) {
					Log.e(TAG, "requestPermission failed " + e);
				}
			}
		}

		// Covers READ_SMS already granted but RECEIVE_SMS missing; requesting is asynchronous, so
		// right after the first block asked for READ_SMS it still reads as denied here and this
		// block is skipped.
		if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(PTTService.getInstance(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(PTTService.getInstance(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
				try {
					Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
					// Uses the same request code as the first block, so the activity's result
					// handler cannot tell the two requests apart.
					activity.requestPermissions(new String[] { Manifest.permission.RECEIVE_SMS }, 284280);
				} catch (Exception e) {
					Log.e(TAG, "requestPermission failed " + e);
				}
			}
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, "received intent " + intent);
		Log.d(TAG, "On SMS RECEIVE");
		Bundle bundle = intent.getExtras();           //---get the SMS message passed in---
		SmsMessage[] msgs = null;
		if (bundle != null)
		{
			//---retrieve the SMS message received---
			Object[] pdus = (Object[]) bundle.get("pdus");
			// One SmsMessage per PDU in the pdus extra; a long message split into parts arrives as
			// several entries and is logged part by part.
			msgs = new SmsMessage[pdus.length];
			Log.e(TAG, "Messages are " +msgs.length);
			for (int i=0; i<msgs.length; i++){
				msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

			}
			for(SmsMessage message:msgs) {
				Log.e(TAG, "Message " +message.getIndexOnIcc() + " has body " +message.getMessageBody());
			}
		}

	}


}

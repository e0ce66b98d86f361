/*
 * Routes broadcast intents from the system, from other apps and from device hardware keys to the
 * running PTTService and the app's activities. onReceive tests the action string in a fixed order
 * and runs the first branch that matches. The branches cover boot and shutdown, app-facing
 * commands (show or hide the interface, change group, send a message, start or end a session,
 * report status) and, for most remaining actions, a connected service plus a long chain of vendor
 * key actions for push-to-talk, channel rotation, SOS, dispatcher, speaker and volume. Press and
 * release state lives in static fields on PTTService (BUTTON_DOWN_EVENT, timestamps, SOS and
 * dispatcher timers, the rotation counter), so a release action only stops a call after its
 * matching press was recorded. User searches finish later in callbacks, which call onReceive again
 * with the found UserId added to the same intent.
 */
package com.elvirix.awesome.android;

import android.app.KeyguardManager;
import android.app.RemoteInput;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import com.elvirix.awesome.android.gui.OverviewActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.history.HistoryActivity;

import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.SearchUserCallback;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.protocol.PTTClientType;

import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class IntentReceiver extends BroadcastReceiver {
	private final String TAG = getClass().getSimpleName();
	private final boolean debugEnabled = false;
    /**
     * Target user for the message and session actions, with -1 meaning unknown. The search
     * callbacks write it and then call onReceive again on this same receiver instance, so the
     * second pass reads the value found there.
     */
    int userId = -1;
    /**
     * Last volume toast from adjustVolume. It is cancelled before a new one is made, so quick
     * volume steps replace the shown text instead of queuing toasts.
     */
    private Toast latestToast;

 /**
  * Branches are tested in order and only the first matching action runs. An action named in two
  * conditions is therefore handled only by the earlier one; for example, PTT_RELEASE is in the
  * exempt list below and is then handled by the PTT-up branch.
  */
 @Override
public void onReceive(final Context context, final Intent intent) {
	// Extra receive logging, limited to the model and branding combinations checked here.
	if(  (PTTService.currentBrandingJordan && Build.MODEL.equalsIgnoreCase("TELO_TE580PD")  ) ||
			Build.MODEL.equalsIgnoreCase("TELOX_M6"))
		Log.d(TAG, "received intent " +  intent.getAction() + " at " + System.currentTimeMillis() + " instance " + this );
    /** keep-alive broadcast, nothing to do **/
    if ("com.android.keepalive".equals(intent.getAction()))
        return;
    // Fetched once and passed to easyTalkAnswerCall by the PTT-press branches, which use it to
    // check whether the lock screen is up.
    final KeyguardManager keyGuard = (KeyguardManager) context.getSystemService(context.KEYGUARD_SERVICE);

	// The same "elvirix" preference file that getProperty reads.
	SharedPreferences pref = context.getSharedPreferences("elvirix", 0);
	/** start PTT Service on startup if autostart is activated */
	if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction())) {
			// On shutdown or power-off, logOff stops the client, but only when a service exists
			// and is connected.
			logOff();
	} else if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			// commit() writes synchronously, so the running flag is stored as "false" before
			// startApp can run below.
			pref.edit().putString("ptt.service.running", "false").commit();
			// Autostart happens when either preference holds a truthy text. getProperty also turns
			// stored ints and booleans into text, so a stored boolean true reads as "true" and
			// passes stringIsTrue.
			if(stringIsTrue(getProperty(context, "pref_autostart"))||stringIsTrue(getProperty(context, "stored_login_state"))){
		            startApp(context, false);
			}
	} else if(android.content.Intent.ACTION_MAIN.equals(intent.getAction())) {
	    // A launch request brings the service UI to the front (bringToFront true) when connected;
	    // otherwise it opens the login screen.
	    startApp(context, true);
	} else if("com.ptt.stop.service".equals(intent.getAction())) {
		Log.d(TAG, "destroy Service");
		context.stopService(new Intent(context, PTTService.class));
	} else if("android.intent.action.P4.down".equals(intent.getAction())) {
		if(LoginActivity.getInstance() != null){
			LoginActivity.getInstance().openOptionsMenu();
		}
	} else if("com.ptt.set.login".equals(intent.getAction())) {
		if(LoginActivity.getInstance() != null){
			// The account data is applied to an already open login screen first. startApp then
			// either foregrounds the connected service or opens the login screen.
			LoginActivity.getInstance().setAccountData(intent);
		}
		startApp(context, false);
	} else if ("com.ptt.hide.interface".equals(intent.getAction())) {
		if (PTTService.getInstance() != null){
			// rotateGroupChannel also reads the hidden_interface flag, to decide whether rotation
			// errors are broadcast to other apps.
			PTTService.getInstance().getClient().setBoolProperty("hidden_interface", true);
		}
		if (ElvirixTabActivity.getInstance() != null){
			// Each open UI layer is sent to the background; layers that are not open are skipped
			// by the null checks.
			ElvirixTabActivity.getInstance().moveToBackground();
		}
		if (SessionDialogActivity.getInstance() != null){
			SessionDialogActivity.getInstance().moveToBackground();
		}
		if (LoginActivity.getInstance() != null){
			LoginActivity.getInstance().moveTaskToBack(true);
		}
	} else if ("com.ptt.show.interface".equals(intent.getAction())) {
			if (PTTService.getInstance() != null){
				PTTService.getInstance().getClient().setBoolProperty("hidden_interface", false);
				// bringToForeground(true) is the same call startApp makes for a launch request, so
				// the interface comes to the front.
				PTTService.getInstance().bringToForeground(true);
			}
	} else if("com.ptt.group.change".equals(intent.getAction())) {
		// Without a service the request is dropped silently, with no error broadcast.
		if (PTTService.getInstance() == null)
			return;
		MyGroup group = null;

		// The group is looked up by name in the user's own group list. A missing GroupName extra
		// and an unknown name both end in the error broadcast plus an error tone.
		if (intent.hasExtra("GroupName"))
			group = PTTService.getInstance().getGroupListController().getMyGroup(intent.getStringExtra("GroupName"));

		if (null == group) {
			Intent error = new Intent("com.ptt.group.change.error");
			PTTService.getInstance().sendIntent(error);
			PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
		}
		else {
			// The switch is asynchronous. An accepted switch plays the okay tone and a refused one
			// plays the error tone, but only a failed request also sends the error broadcast.
			PTTService.getInstance().getGroupListController().switchGroup(group.group.getGroupId(), new SwitchGroupCallback() {

				@Override
				public void onGroupSwitchResponse(boolean accepted) {
					if (accepted)
						PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getOkayTone(), true);
					else
						PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
				}

				@Override
				public void onRequestFailed(int requestId, int reasonCode,
						String reason) {
					Intent error = new Intent("com.ptt.group.change.error");
					PTTService.getInstance().sendIntent(error);
					PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
				}
			});
		}
	} else if("com.ptt.send.message".equals(intent.getAction())) {
		if (PTTService.getInstance() == null)
			return;
		final String Alias;
		 Alias = intent.getStringExtra("Alias");

		// A caller-given UserId skips the alias search. Otherwise the field is reset to -1, so a
		// value left over from an earlier intent is not reused.
		if (intent.hasExtra("UserId"))
			userId = intent.getIntExtra("UserId", -1);
		else
			userId = -1;
	    if (!intent.hasExtra("UserId")) {
	    	// Resolves the alias on the server, then re-enters onReceive with UserId set. The
	    	// second pass then passes the hasExtra check and goes on to the code below.
	    	PTTService.getInstance().getClientListController().searchUsers(Alias, false, new SearchUserCallback() {

				@Override
				public void onRequestFailed(int requestId, int reasonCode,
						String reason) {

					Intent error = new Intent("com.ptt.send.message.error");
					PTTService.getInstance().sendIntent(error);
					PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);

				}

				@Override
				public void onResult(Vector<ClientData> clients) {
					Vector<ClientData> results = new Vector<>(clients);


					if (!results.isEmpty()) {
	                   	// The first exact alias match wins, because the loop stops once userId is
	                   	// no longer -1. Example: results "ann" and "bob" with Alias "bob" set
	                   	// userId to bob's id at i = 1. With no match, -1 is put in the extra and
	                   	// the second pass reports the error.
	                   	for ( int i = 0; (userId == -1) && (i <  results.size()); i++) {
	                      	if (results.get(i).getAlias().equals(Alias))
	                             userId = results.get(i).getUserId();
	                    }
	                }
					// the answer comes later: the message goes on with the user found, or fails
					onReceive(context, intent.putExtra("UserId", userId));
				}});
	    	// The rest of this branch runs only on the second pass, after the search result has
	    	// arrived.
	    	return;
	    }

	    if (userId != -1)
	    {
	    	// The open chat for this user; it may be null, and then no message is submitted below.
	    	Chat sessionChat = PTTService.getInstance().getOpenChats().get(userId);

	    	// setFlags runs first because it replaces all flags, and addFlags then adds NEW_TASK
	    	// on top. NEW_TASK is required for starting an activity from a receiver's context, and
	    	// SINGLE_TOP lets an instance already on top take the OpenChat extra.
	    	Intent hElvirixTabActivity = new Intent(context, ElvirixTabActivity.class);
	    	hElvirixTabActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			hElvirixTabActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			hElvirixTabActivity.putExtra("OpenChat", userId);
			context.startActivity(hElvirixTabActivity);

			String Message = "";

			if (intent.hasExtra("Message"))
				Message = intent.getStringExtra("Message");

			// When the Message extra is present but getStringExtra returns null, handling stops
			// here. The chat screen has already been opened, and the notification is not
			// cancelled.
			if (Message == null)
				return;

			// Only an empty message falls back to the notification's reply text. RemoteInput
			// results are read only from API level KITKAT_WATCH on.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)  && Message.equals("")) {
				// reply text typed into the notification's remote input
				Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
				if (remoteInput != null)
					Message = remoteInput.getCharSequence("key_text_reply").toString();
			}

			// A message is sent only when it is non-empty and a chat is open for the user.
			// Otherwise nothing is sent, although the chat screen was already opened.
			if (!Message.equals("") && sessionChat != null)
				sessionChat.submitMessage(Message);
		}
		else
		{
			// The user was not found, so an error broadcast and an error tone are given.
			Intent error = new Intent("com.ptt.send.message.error");
			PTTService.getInstance().sendIntent(error);
			PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
		}

	    if (userId != -1)
		{
			// Message notifications are cancelled with the positive user id and the alias. The
			// session branch passes the negated id and an empty alias instead.
			PTTService.getInstance().cancelSessionNotification(userId, Alias);
			// ACTION_CLOSE_SYSTEM_DIALOGS is restricted from API 31 on
	    	if(Build.VERSION.SDK_INT < 31){
	    		// If sending the close-dialogs intent throws, the exception is logged, and the
	    		// notification has already been cancelled by then.
	    		try {
    				Intent sD = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    				PTTService.getInstance().sendIntent(sD);
    			}
    			catch(Exception e){
    				Log.e(TAG, "couldn't close dialog because intent was deprecated " + e);
    			}
	    	}
		}
	 
	} else if("com.ptt.session.start".equals(intent.getAction())) {
		// The whole branch is skipped when no service exists.
		if (PTTService.getInstance() != null) {

		// Same reset as in the message branch: without a UserId extra, the field goes back to -1.
		if (intent.hasExtra("UserId"))
	        	userId = intent.getIntExtra("UserId", -1);
	    else
	        userId = -1;

		if (userId != -1) {
			// Negated id and empty alias, as the session notification is cancelled this way,
			// unlike the message notification above.
			PTTService.getInstance().cancelSessionNotification(-userId, "");
			// ACTION_CLOSE_SYSTEM_DIALOGS is restricted from API 31 on
			if(Build.VERSION.SDK_INT < 31){
	    		try {
    				Intent sD = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    				PTTService.getInstance().sendIntent(sD);
    			}
    			catch(Exception e){
    				Log.e(TAG, "couldn't close dialog because intent was deprecated " + e);
    			}
	    	}
		}


		// A search runs only when the UserId is missing but an Alias is present. With neither
		// extra, userId stays -1 and the error path below runs.
		if (!intent.hasExtra("UserId") && intent.hasExtra("Alias"))
		{
			final String Alias = intent.getStringExtra("Alias");

			PTTService.getInstance().getClientListController().searchUsers(Alias, false, new SearchUserCallback() {

				@Override
				public void onRequestFailed(int requestId, int reasonCode,
						String reason) {

					Intent error = new Intent("com.ptt.session.start.error");
					PTTService.getInstance().sendIntent(error);
					PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);

				}

				@Override
				public void onResult(Vector<ClientData> clients) {
					Vector<ClientData> results = new Vector<>(clients);


					if (!results.isEmpty()) {
                        // Reset before matching, so an id left from another intent cannot stop the
                        // loop early.
                        userId = -1;
	                   	for ( int i = 0; (userId == -1) && (i <  results.size()); i++) {
	                      	if (results.get(i).getAlias().equals(Alias))
	                             userId = results.get(i).getUserId();
	                    }
	                }
					// the answer comes later: the session starts with the user found, or fails
					onReceive(context, intent.putExtra("UserId", userId));
				}});
			// The session is started on the second pass, once the callback has filled in UserId.
			return;
		}

		// The participant array holds the target user first and the own user id second.
		if (userId != -1)
		   	PTTService.getInstance().startSession(new int[]{userId, PTTService.getInstance().getClient().getUserId()});
		else
		{
			Intent error = new Intent("com.ptt.session.start.error");
			PTTService.getInstance().sendIntent(error);
			PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
		}
	    }

	} else if("com.ptt.session.end".equals(intent.getAction())) {
		// Ending works only through an open session dialog; otherwise the action is ignored.
		if (SessionDialogActivity.getInstance() != null)
			SessionDialogActivity.getInstance().stopSession();
	} else if("com.ptt.status.request".equals(intent.getAction())) {
		// The reply carries the service's static communicatedState. Without a running service, the
		// reply is broadcast directly with this app's package name added as the sender.
		Intent status = new Intent("com.ptt.status");
		status.putExtra("com.ptt.status.online", PTTService.communicatedState);
		if (PTTService.getInstance() != null)
			PTTService.getInstance().sendIntent(status);
		else
			context.sendBroadcast(status.putExtra("packageNameOfSender", context.getPackageName()));
	} else {
		// all other intents need a connected service, except the ones listed here
		if(!("com.meigsmart.meigkeyaccessibility.onkeyevent".equals(intent.getAction()) || "key.intent.action.onkeyevent".equals(intent.getAction()) ||
	          "com.easytalk.shortdial.SHOWN".equals(intent.getAction()) || "com.easytalk.shortdial.HIDE".equals(intent.getAction()) ||
	          "android.intent.action.PTT_PRESS".equals(intent.getAction()) || "android.intent.action.PTT_RELEASE".equals(intent.getAction()) ||
	          "android.intent.action.SPK.down".equals(intent.getAction()) || "android.intent.action.MUTE".equals(intent.getAction()) ||
	          "android.media.RINGER_MODE_CHANGED".equals(intent.getAction()) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK)
				|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
				|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_TAXI) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) || "android.intent.action.FUN.down".equalsIgnoreCase(intent.getAction())|| "android.intent.action.FUN.up".equalsIgnoreCase(intent.getAction()))
				&& startApp(context, false)) {
		    // For an action outside the exempt list, and a client type that is not exempt,
		    // startApp runs. If it opened the login screen (no connected service), the key is
		    // dropped here. If it is connected, it has brought the service forward without
		    // bringToFront and handling goes on below. Exempt actions and client types never reach
		    // startApp, because of the short-circuit.
		    return;
		}
		// These two actions are ignored once the connection check above has passed.
		if("android.intent.action.hallon".equals(intent.getAction()) ||  "android.intent.action.intraPTT".equals(intent.getAction())){
			return;
		}

	    	// A push-to-talk key press, as sent by several vendors' devices.
	    	if ("android.intent.action.PTT.down".equals(intent.getAction()) || "com.runbo.poc.key.down".equals(intent.getAction())|| "com.runbo.ptt.key.down".equals(intent.getAction())||
	    		 "com.dfl.a9.camdown".equals(intent.getAction()) || "unipro.hotkey.ptt.down".equals(intent.getAction()) || "com.bluebird.android.barcodeservice.KEY_PTT_PRESS".equals(intent.getAction()) || "com.ecom.intent.action.PTT_BUTTON_DOWN".equals(intent.getAction()))
	    	{
	    		// easyTalkAnswerCall may consume the press, either to answer a recent direct call
	    		// or to drop it under the sleep settings. In both cases nothing else happens here.
	    		if (easyTalkAnswerCall(keyGuard))
				    return;
		 		if(Build.MODEL.equalsIgnoreCase("r610"))
					return;
	    		// The press is only acted on when the service exists and its teloPTT flag is set.
	    		if (PTTService.getInstance() !=  null && PTTService.teloPTT == true){
    				// In toggle mode, a press while a call is marked down ends it and clears the
    				// mark. Otherwise a press starts a call only when none is marked, so repeated
    				// down broadcasts without a release start it just once.
    				if (PTTService.togglePTTButton && PTTService.BUTTON_DOWN_EVENT) {
		    			PTTService.getInstance().toggleCall(true);
		    			PTTService.BUTTON_DOWN_EVENT = false;
	    				return;
	    			}
    				if(!PTTService.BUTTON_DOWN_EVENT){
		    			PTTService.BUTTON_DOWN_EVENT = true;
		    			PTTService.getInstance().toggleCall(false);
		    		}
	    		}
	    	}
	    	else if ("android.intent.action.PTT.up".equals(intent.getAction()) || "com.runbo.poc.key.up".equals(intent.getAction())|| "com.runbo.ptt.key.up".equals(intent.getAction())||
		    		 "com.dfl.a9.camup".equals(intent.getAction()) || "unipro.hotkey.ptt.up".equals(intent.getAction()) || "android.intent.action.PTT_RELEASE".equals(intent.getAction()) || "com.bluebird.android.barcodeservice.KEY_PTT_RELEASE".equals(intent.getAction()) || "com.ecom.intent.action.PTT_BUTTON_UP".equals(intent.getAction()))	    	{
				// Releases are ignored on this model, as the matching presses are above.
				if(Build.MODEL.equalsIgnoreCase("r610"))
					return;
	    		if (PTTService.getInstance() !=  null && PTTService.teloPTT == true) {
                    // In toggle mode releases do nothing, because the next press ends the call.
                    if (PTTService.togglePTTButton) {
	    				return;
	    			}
	    			// A release stops the call only if a press was recorded, and then clears the
	    			// mark.
	    			if(PTTService.BUTTON_DOWN_EVENT){
	    			    PTTService.getInstance().toggleCall(true);
	    			    PTTService.BUTTON_DOWN_EVENT = false;
	    			}
                }
            }
	    	else if ("android.intent.action.PTT".equals(intent.getAction()) || "android.intent.action.SOFT_LEFT_BUTTON".equals(intent.getAction())){
				// Both of these actions are ignored on this model.
				if(Build.MODEL.equalsIgnoreCase("ur7_row"))
					return;

				// This model reports press and release in an int keycode extra: 1 is a press, 3 is
				// a release, and other values fall through without action.
				if(Build.MODEL.equals("V938")){
					Log.d(TAG, "received Contalk Intent, build model is " + Build.MODEL + " extra is  " + intent.getIntExtra("keycode", -1));
					int key = intent.getIntExtra("keycode", -1);
					// The toggle handling matches the PTT-down branch, but outside toggle mode the
					// call is started without checking BUTTON_DOWN_EVENT.
					if(key == 1){
						if(PTTService.togglePTTButton){
							if(PTTService.BUTTON_DOWN_EVENT){
								PTTService.getInstance().toggleCall(true);
								PTTService.BUTTON_DOWN_EVENT = false;
								return;
							}
							else{
								PTTService.BUTTON_DOWN_EVENT = true;
							}
						}
						PTTService.getInstance().toggleCall(false);
						Log.e(TAG, "received android.intent.action.PTT with int extra start call.");
						return;
					}

					// A release is ignored in toggle mode and otherwise stops the call
					// unconditionally.
					if(key == 3){
						if(PTTService.togglePTTButton){
							return;
						}
						PTTService.getInstance().toggleCall(true);
						Log.e(TAG, "received android.intent.action.PTT with string extra stop call.");
						return;
					}
				}
				else if (ElvirixTabActivity.getInstance() != null) {
					// The key event extra may be missing. A null event is handled as a press,
					// because only a non-null, non-DOWN event counts as a release.
					KeyEvent event = intent.getParcelableExtra(android.content.Intent.EXTRA_KEY_EVENT);
					if (PTTService.getInstance() != null) {
						// A release stops the call unless the media-button hotkey preference is
						// "2" or toggle mode is on.
						if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
							/** Key is released */
							if (event.getAction() == KeyEvent.ACTION_UP && !"2".equals(getProperty(context, "ptt.gui.hotkey.mediabutton"))) {
								if (PTTService.togglePTTButton == true) {
									return;
								}
								PTTService.getInstance().toggleCall(true);
							}
						} else if ((System.currentTimeMillis() - PTTService.BUTTON_DOWN) > 200) {
							/** Key is pressed down */
							if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && Build.MODEL.equals("RG720")) {
								// A press more than 200 ms after PTTService.BUTTON_DOWN starts a
								// call. For the client type and model checked here, a toast also
								// shows which action triggered it.
								String hint = "startCall triggered via intent " + intent.getAction();
								Toast.makeText(ElvirixTabActivity.getInstance(), hint, Toast.LENGTH_SHORT).show();
							}
							// easyTalkAnswerCall may consume the press before any call is started.
							if (easyTalkAnswerCall(keyGuard))
								return;
							// Toggle mode turns this press into a stop when a call is marked down;
							// otherwise the call is marked down and started below.
							if (PTTService.togglePTTButton == true) {
								if (PTTService.BUTTON_DOWN_EVENT) {
									PTTService.getInstance().toggleCall(true);
									PTTService.BUTTON_DOWN_EVENT = false;
									return;
								} else {
									PTTService.BUTTON_DOWN_EVENT = true;
								}
							}
							PTTService.getInstance().toggleCall(false);
						} else {
							// A press within 200 ms of BUTTON_DOWN, which the PTT_PRESS branch
							// stamps, is handled as a stop outside toggle mode. Example:
							// BUTTON_DOWN set 150 ms ago gives toggleCall(true).
							if (PTTService.togglePTTButton == true) {
								return;
							}
							PTTService.getInstance().toggleCall(true);
						}
					}
				}
	    	}
	    	else if("android.intent.action.MEDIA_BUTTON".equals(intent.getAction()) ) {
	    		// media button broadcasts are not handled here
	          }  else if("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT".equals(intent.getAction())) {
	        	  // The arguments are an Object array whose first element is the event name; for
	        	  // most names the second element is an Integer value.
	        	  Bundle extras = intent.getExtras();
	              try {
	            	String eventName;
	            	// The casts and the array access sit inside the try. Any exception from a
	            	// missing extra, a wrong type or a short array is logged at the catch below,
	            	// and the event is dropped.
	            	Object[] values_array  = (Object[]) extras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
	            	eventName = (String) values_array[0];
	            	Log.d(TAG, "received eventName " + intent.getExtras());
	            	// The same press logic as the PTT-down branch: toggle mode ends a marked call,
	            	// and otherwise a call is started once.
	            	if (eventName.equalsIgnoreCase("C:BEGIN*" )&& PTTService.getInstance() != null) {
	            		if(PTTService.togglePTTButton && PTTService.BUTTON_DOWN_EVENT){
	            			PTTService.getInstance().toggleCall(true);
	            			PTTService.BUTTON_DOWN_EVENT = false;
	            			return;
	            		}
	            		else if(!PTTService.BUTTON_DOWN_EVENT){
	            			PTTService.BUTTON_DOWN_EVENT = true;
	            			PTTService.getInstance().toggleCall(false);
	            		}
	            	}
	            	else if(eventName.equalsIgnoreCase("C:END*") && PTTService.getInstance() != null){
	            		if(PTTService.togglePTTButton)
	            			return;
	            		else if(PTTService.BUTTON_DOWN_EVENT){
		            		PTTService.getInstance().toggleCall(true);
		            		PTTService.BUTTON_DOWN_EVENT = false;
	            		}
	            	}
	            	else if(eventName.equalsIgnoreCase("C:SOS*") && PTTService.getInstance() != null){
	            		PTTService.getInstance().startSosSession();
	            	}
	            	else if (eventName.equalsIgnoreCase("PTT")) {
	            		if (values_array[1] != null){
	            			Log.d(TAG, "received eventValue " + values_array[1]);
		            		// A value of 0 means release (forcedStop true). The call changes only
		            		// when the recorded state matches forcedStop. Example: value 1 with
		            		// BUTTON_DOWN_EVENT false starts the call and sets the flag true; a
		            		// repeated 1 then finds true ≠ false and does nothing.
		            		boolean forcedStop = ((Integer)values_array[1] == 0) ? true : false;
		            		if(PTTService.BUTTON_DOWN_EVENT == forcedStop){
		            			Log.d(TAG, "received  event forcedStop " + forcedStop);
		            			PTTService.getInstance().toggleCall(forcedStop);
		            			PTTService.BUTTON_DOWN_EVENT = !forcedStop;
		            		}
	            		}
	            	}
	            	else{
	            		Log.e(TAG, "received event " + eventName);
	            	}
	            	// TALK and SOS are matched in this second, separate check, after the else
	            	// above has already logged them. They are handled only while the tab activity
	            	// exists.
	            	if (ElvirixTabActivity.getInstance() != null) {
		        		if(eventName.equals("TALK")) {
		        			Integer eventValue = (Integer) values_array[1];
		        			Log.d(TAG, "received intent vendor  " + intent + " event Name " + eventName + " eventValue " + eventValue);
		        			// TALK value 1 is a press, using the same toggle logic as the other
		        			// PTT keys; value 0 is a release.
		        			if(eventValue == 1){
		        				if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && Build.MODEL.equals("RG720")) {
									String hint = "startCall triggered via intent " + intent.getAction();
									Toast.makeText(ElvirixTabActivity.getInstance(), hint, Toast.LENGTH_SHORT).show();
								}
		        				if (PTTService.togglePTTButton && PTTService.BUTTON_DOWN_EVENT) {
		        					PTTService.getInstance().toggleCall(true);
		        					PTTService.BUTTON_DOWN_EVENT = false;
		        					return;
		        				}
		        				if (!PTTService.BUTTON_DOWN_EVENT) {
		        					PTTService.BUTTON_DOWN_EVENT = true;
		        					PTTService.getInstance().toggleCall(false);
		        				}
		        			}
			        		else if (eventValue.intValue() == 0) {
	                        	if(PTTService.togglePTTButton == true)
	        						return;
	        					if (PTTService.BUTTON_DOWN_EVENT){
	        						PTTService.getInstance().toggleCall(true);
	        						PTTService.BUTTON_DOWN_EVENT = false;
	        					}
		        			}
		        		}
		        		else if(eventName.equals("SOS")){
	        				Integer eventValue = (Integer) values_array[1];
	        				// Both 0 and 1 call scheduleSOSSession, which toggles. A 1 arms the
	        				// timer, and a 0 arriving before the hardkey delay runs out cancels
	        				// it.
	        				if(eventValue == 0 || eventValue == 1){
	        					scheduleSOSSession();
	        				}
	        			}
	        		}
	             } catch (Exception e) {
	               Log.e(TAG, "Exception while trying to cast vendor specific headset intent " + e.toString());
	             }
	       }
	       else if("android.intent.action.CHANNELUP.up".equals(intent.getAction()) || ("android.intent.action.P1.down".equals(intent.getAction())&&!Build.MODEL.equalsIgnoreCase("TELOX_M6"))
	    		   || "unipro.hotkey.p2.shortpress".equals(intent.getAction()) || "com.android.action.KEYCODE_FORWARD_NEW".equals(intent.getAction())
	    		   || "com.dfl.voice.shortpress".equals(intent.getAction()) || "android.intent.action.CHANNELUP".equals(intent.getAction())
				   || "android.intent.action.KNOB_PLUS".equals(intent.getAction()) || (Build.MODEL.equals("T620") && "com.android.extKey.one.shortpress".equals(intent.getAction()))){
	    	   // The first action seen here is stored in PTTService.channelDownIntent, and later
	    	   // only that same action rotates. Example: if CHANNELUP arrives first, a later
	    	   // KNOB_PLUS is ignored. rotateGroupChannel(true) is the up direction.
	    	   if(PTTService.channelDownIntent == null || PTTService.channelDownIntent.equals(intent.getAction())){
	    		   PTTService.channelDownIntent = intent.getAction();
		    	   rotateGroupChannel(true);
	    	   }
	       }
		   else if("android.intent.action.CHANNELDOWN.up".equals(intent.getAction()) || "android.intent.action.P2.down".equals(intent.getAction()) || "android.intent.action.CHANNELDOWN".equals(intent.getAction()) ||
				   " com.android.extKey.one.shortpress".equals(intent.getAction()) || "unipro.hotkey.p3.shortpress".equals(intent.getAction()) || "com.android.action.KEYCODE_BACKWARD".equals(intent.getAction())
				   || "android.intent.action.KNOB_MINUS".equals(intent.getAction())  || (Build.MODEL.equals("T620") && "com.android.extKey.two.shortpress".equals(intent.getAction()))){
		   	   // Same latch for the down direction, stored in channelUpIntent; this branch rotates
		   	   // with false.
		   	   if(PTTService.channelUpIntent == null || PTTService.channelUpIntent.equals(intent.getAction())){
		   		   PTTService.channelUpIntent = intent.getAction();
		   		   rotateGroupChannel(false);
		   	   }
		     }
	       else if(("android.intent.action.SOS.longpress".equals(intent.getAction()))&&Build.MODEL.equalsIgnoreCase("HF")) {
	        	// On this model an SOS long-press starts the session at once, without the hardkey
	        	// delay.
	        	PTTService.getInstance().startSosSession();
	       }
	       else if("com.android.ptt.sos".equals(intent.getAction()) || "android.intent.action.button1Key".equals(intent.getAction()) || "android.intent.action.SOS.down".equals(intent.getAction())
	    		   || "android.intent.action.SOSCALL.down".equals(intent.getAction()) || "android.intent.action.SOS_BUTTON".equals(intent.getAction())
				   || "android.intent.action.SOS".equals(intent.getAction()) || "com.ecom.intent.action.SOS_BUTTON_DOWN".equals(intent.getAction())
				   || ("com.android.extKey.one.down".equals(intent.getAction()) && !Build.MODEL.equalsIgnoreCase("T620"))){
			   // These SOS actions go through scheduleSOSSession, so the session starts only after
			   // the hardkey delay unless a matching up action or a second press cancels it.
			   Log.d(TAG, "SOS intent received sosScheduled " + PTTService.sosScheduled);

			   if ("android.intent.action.button1Key".equals(intent.getAction()))
				   Log.d(TAG, "received Contalk Intent, extra is  " + intent.getIntExtra("keycode", -1));

			   // Only logs every extra of this action; it does not change handling.
			   if ("android.intent.action.SOS".equalsIgnoreCase(intent.getAction())) {
				   Bundle extras = intent.getExtras();
				   if (extras != null) {
					   Set<String> keys = extras.keySet();
					   for (String s : keys) {
						   Log.d(TAG, "received intent SOS with" + s + " : " + ((extras.get(s) != null) ? extras.get(s) : "NULL"));
					   }
				   }
			   }
			   // button1Key triggers only with keycode 1; every other action in this group always
			   // schedules.
			   if ("android.intent.action.button1Key".equals(intent.getAction())) {
				   if (intent.getIntExtra("keycode", -1) == 1) {
					   scheduleSOSSession();
				   }
			   } else
				   scheduleSOSSession();
	       }
		   else if("android.intent.zrk.encoder.p".equals(intent.getAction())) {
			   // Each encoder step changes the local volume by 10 points on the 0–200 scale of
			   // adjustVolume.
			   adjustVolume(KeyEvent.KEYCODE_VOLUME_UP);
		   }
		   else if("android.intent.zrk.encoder.n".equals(intent.getAction())) {
		   	   adjustVolume(KeyEvent.KEYCODE_VOLUME_DOWN);
		   }
	       else if ("android.intent.action.PTT_PRESS".equals(intent.getAction())) {
	    	   // A press carrying a PTTNumber extra is a shortcut to a user or a group. Without
	    	   // the number it is a plain PTT press.
	    	   String PTTNum = null;
	    	   String extraShort = null;
	    	   if (intent.hasExtra("PTTNumber"))
	    	       PTTNum = intent.getStringExtra("PTTNumber");
	    	   if (intent.hasExtra("fromShortcut"))
	    		   extraShort = intent.getStringExtra("fromShortcut");

	    	   if (PTTNum == null) {
	    		   // plain PTT key press without a number
	    		   if ((ElvirixTabActivity.getInstance() != null) && (PTTService.easytalkShortdialForeground == false)) {
	    			   Log.d(TAG, "received Clamshell Press with extra PTTNum null, shortdial is in background, extraShort " + extraShort +" start call");
	    			   if (easyTalkAnswerCall(keyGuard))
					       return;

					   // Stamped before the checks below, so the media-key branch measures its 200
					   // ms window from this press.
					   PTTService.BUTTON_DOWN = System.currentTimeMillis();
					   // A call is started only when none is marked down, and is then marked.
					   // While the shortdial screen is shown (SHOWN/HIDE branches), plain presses
					   // are ignored.
					   if (PTTService.BUTTON_DOWN_EVENT == false) {

						   if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && Build.MODEL.equals("RG720")) {
							   String hint = "startCall triggered via intent " + intent.getAction();
							   Toast.makeText(ElvirixTabActivity.getInstance(), hint, Toast.LENGTH_SHORT).show();
						   }
						   // When not connected, the login screen opens and this press is dropped.
						   if (startApp(context, false))
					           return;
					       ElvirixTabActivity.getInstance().startCall();
					       PTTService.BUTTON_DOWN_EVENT = true;
					   }
				   } else if (PTTService.easytalkShortdialForeground == true) {
					   Log.d(TAG, "received Clamshell Press with extra PTTNum null, shortdial is in foreground, ignore intent");
				   }
			   } else if (intent.hasExtra("fromShortcut") && System.currentTimeMillis() - PTTService.BUTTON_CLAMSHELL > 1000) {

	    		   // the number may belong to a contact or a group, so search the users first
	    		   Log.d(TAG, "received Clamshell Press with extra PTTNum " + PTTNum + " extraShort is " + extraShort);
	    		   // Without a connected service the login screen opens and no search is made.
	    		   if (startApp(context, false))
				       return;
				   // Stamped after startApp. Another shortcut press less than 1000 ms later is
				   // only logged by the branch below.
				   PTTService.BUTTON_CLAMSHELL = System.currentTimeMillis();
					final String PTTNum2 = PTTNum;
	    		   PTTService.getInstance().getClientListController().searchUsers(PTTNum, false, new SearchUserCallback() {

						// A failed search gives no tone or broadcast.
						@Override
						public void onRequestFailed(int requestId,
								int reasonCode, String reason) {

						}

						@Override
						public void onResult(Vector<ClientData> clients) {
							Vector<ClientData> results = new Vector<>(clients);


							// With results, the first exact alias match gets a session; results
							// without an exact match do nothing, and there is no group fallback.
							// An empty result treats the number as a group name.
							if (!results.isEmpty()) {
				                userId = -1;
			                   	for ( int i = 0; (userId == -1) && (i <  results.size()); i++) {
			                      	if (results.get(i).getAlias().equals(PTTNum2))
			                             userId = results.get(i).getUserId();
			                    }
			                   	if (userId > -1)
			                   		PTTService.getInstance().startSession(new int[]{userId, PTTService.getInstance().getClient().getUserId()});
	                        }
							else {

								// The group lookup uses the user's own group list, as in the
								// group-change branch.
								MyGroup group = PTTService.getInstance().getGroupListController().getMyGroup(PTTNum2);

								if (null == group) {
									PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
								}
								else {
									PTTService.getInstance().getGroupListController().switchGroup(group.group.getGroupId(), new SwitchGroupCallback() {

										@Override
										public void onGroupSwitchResponse(boolean accepted) {
											if (accepted)
												PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getOkayTone(), true);
											else
												PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
										}

										@Override
										public void onRequestFailed(int requestId, int reasonCode,
																	String reason) {
											PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
										}
									});
								}
							}
						}});
	    	   } else if (intent.hasExtra("fromShortcut") && System.currentTimeMillis() - PTTService.BUTTON_CLAMSHELL < 1000) {
    			   // a second press within 1 second is only logged
    			   Log.e(TAG, "received second PTT Press with extra PTTNum " + PTTNum + " and extra fromS during " + (System.currentTimeMillis() - PTTService.BUTTON_CLAMSHELL) + " ms");
    		   }
	       }
	       /** state changes from Clamshell **/
	       else if ("com.easytalk.shortdial.SHOWN".equals(intent.getAction())){
    	       Log.d(TAG, "received Clamshell SHOWN, start to ignore press intent");
    	       // While set, PTT_PRESS without a number is ignored; the HIDE action clears it.
    	       PTTService.easytalkShortdialForeground = true;
    	   }
	       else if("com.easytalk.shortdial.HIDE".equals(intent.getAction())){
	    	   Log.d(TAG, "received Clamshell HIDE, handle press intents again");
	    	   PTTService.easytalkShortdialForeground = false;
	       }
	       else if ("android.intent.action.SPK.down".equals(intent.getAction()) || "android.intent.action.MUTE".equals(intent.getAction()) ) {
	    	   // Unlike most keys, these actions are exempt from startApp, so they return here
	    	   // when no service exists.
	    	   if (PTTService.getInstance() == null)
	    		   return;
	    	   // This model under this branding ignores the speaker keys.
	    	   if( (Build.MODEL.equalsIgnoreCase("TELO_TE580PD") && PTTService.currentBrandingJordan)){
		    	   return;
		       }
		       // matches() needs the whole lowercased model to fit one of the two patterns.
		       String[] value={ "e980", "r887\\Q\\E.*?\\Q\\E" };
	    	   boolean match = false;
	    	   String test = Build.MODEL.toLowerCase();
	    	   for (int i = 0; i < 2; i++) {
	    		   if (test.matches(value[i])==true){
	    			   match = true;
	    			   break;
	    		   }
	    	   }
	    	   // On models that do not match, and for MUTE on any model, the key flips the
	    	   // internal-speaker property. Flips within 500 ms of the last one (BUTTON_MUTE) are
	    	   // skipped; for example, a second press 300 ms later does nothing.
	    	   if (!match || "android.intent.action.MUTE".equals(intent.getAction())) {
	    		   long time = System.currentTimeMillis() - PTTService.BUTTON_MUTE;
		    	   Log.d(TAG, "ringer mode " + PTTService.getInstance().getAudioManager().getAudioService().getRingerMode() + " timediff " + (time) + " would be executed " + ((System.currentTimeMillis() - PTTService.BUTTON_MUTE) > 1000));
		           if(time > 500){
		        	   boolean internalSpkStatus = PTTService.getInstance().getClient().getBoolProperty("ptt.sound.internalspeaker", false);
		        	   PTTService.getInstance().getClient().setBoolProperty("ptt.sound.internalspeaker", !internalSpkStatus);
		        	   PTTService.getInstance().getAudioManager().setInternalSpeaker(-1);
		        	   PTTService.BUTTON_MUTE = System.currentTimeMillis() ;
		           }
	    	   }
	    	   if(OverviewActivity.getInstance() != null){
	    		   // Refreshes the overview's speaker item in every case, including skipped flips.
	    		   OverviewActivity.getInstance().setSpeakerItem();
	    	   }
	       }
	       else if ("android.media.RINGER_MODE_CHANGED".equals(intent.getAction())) {
	    	   // handle ringer mode
		    	   String[] value={ "e980", "r887\\Q\\E.*?\\Q\\E"};
		    	   boolean match = false;
		    	   String test = Build.MODEL.toLowerCase();
		    	   for (int i = 0; i < 2; i++) {
		    		   if (test.matches(value[i])==true) {
		    			   match = true;
		    		   }
		    	   }
		    	   	// Only on matching models does the ringer mode drive the speaker: a mode of 0
		    	   	// or 1 turns the internal speaker on, and higher values turn it off.
		    	   	if (match) {
		    	   		boolean currentSpeakerStatus = false;
		    	   		if(PTTService.getInstance().getAudioManager().getAudioService().getRingerMode() <= 1)
		    	   			currentSpeakerStatus = true;
				    	PTTService.getInstance().getClient().setBoolProperty("ptt.sound.internalspeaker", currentSpeakerStatus);
				    	PTTService.getInstance().getAudioManager().setInternalSpeaker(-1);
				    	Log.d(TAG, "ringer mode changed " + PTTService.getInstance().getAudioManager().getAudioService().getRingerMode() + " currentSpeakerStatus " + currentSpeakerStatus);
		    	   	}
	       }
	       else if("com.bluebird.android.keyevent".equals(intent.getAction())){
   			   intent.getIntExtra("action",-1);
   			   // Key code 291 forces the internal speaker on and 292 forces it off. Other codes
   			   // change nothing but still refresh the overview below.
   			   int keyCode = intent.getIntExtra("keycode",-1);
   			   if (keyCode == 291){
   				   PTTService.getInstance().getClient().setBoolProperty("ptt.sound.internalspeaker", true);
   				   PTTService.getInstance().getAudioManager().setInternalSpeaker(-1);
   			   }
   			   else if (keyCode == 292){
   				   PTTService.getInstance().getClient().setBoolProperty("ptt.sound.internalspeaker", false);
   				   PTTService.getInstance().getAudioManager().setInternalSpeaker(-1);
   			   }
   			   if(OverviewActivity.getInstance() != null){
   				   OverviewActivity.getInstance().setSpeakerItem();
   			   }
	       } else if("com.easytalk.volumeadjust".equals(intent.getAction())){
	    	   // The volume extra is a percentage. A missing or negative value leaves the settings
	    	   // untouched.
	    	   int factor = -1;
	    	   Log.d(TAG, "received intent " + intent.getAction());

	    	   if (intent.hasExtra("volume"))
	        		factor = intent.getIntExtra("volume", -1);

	    	   if (factor < 0 )
	    		   return;

	    	   Log.d(TAG, "received intent " + intent.getAction() + " volume percentage " + factor);
	    	   // The current local volume and boost are kept in static fields and properties
	    	   // before the override, so the volumereset action can restore them.
	    	   PTTService.savedPreferedVolume = PTTService.getInstance().getClient().getIntProperty("ptt.sound.volume.voice.local", -1);
	    	   PTTService.getInstance().getClient().setIntProperty("pref_saved_volume", PTTService.savedPreferedVolume);
	    	   PTTService.savedVoiceBoost = PTTService.getInstance().getClient().getBoolProperty("ptt.sound.volume.boost.local", false);
	    	   PTTService.getInstance().getClient().setBoolProperty("pref_saved_boost", PTTService.savedVoiceBoost);

	    	   // The given percentage becomes the local voice volume, with local boost switched
	    	   // off.
	    	   PTTService.getInstance().getClient().setIntProperty("ptt.sound.volume.voice.local", factor);
	    	   PTTService.getInstance().getClient().setBoolProperty("ptt.sound.volume.boost.local", false);

	       }
	       else if("com.easytalk.volumereset".equals(intent.getAction())) {
	    	   Log.d(TAG, "received intent " + intent.getAction());

	    	   // Restores only when something was saved. The -1 reset then makes a repeated reset
	    	   // do nothing.
	    	   if (PTTService.savedPreferedVolume != -1) {
	    		   PTTService.getInstance().getClient().setIntProperty("ptt.sound.volume.voice.local", PTTService.savedPreferedVolume);
	    		   PTTService.getInstance().getClient().setBoolProperty("ptt.sound.volume.boost.local", PTTService.savedVoiceBoost);
	    		   PTTService.savedPreferedVolume = -1;
	    	   }
	       }
	       else if ("com.meigsmart.meigkeyaccessibility.onkeyevent".equals(intent.getAction()) || "key.intent.action.onkeyevent".equals(intent.getAction())){
	    		// Missing extras read as -1, which matches neither action 0 nor action 1.
	    		int action = intent.getIntExtra("action",-1);
	    		int keyCode = intent.getIntExtra("keycode",-1);

		       if (action == 0) {
		    	  Log.d(TAG, "received keyCode " + keyCode);
		    	  /** PTT Down **/
		          if (keyCode == 142 && PTTService.getInstance() != null) {
		        	  if (easyTalkAnswerCall(keyGuard))
				          return;

		        	  if (PTTService.togglePTTButton) {
		        		  if (PTTService.BUTTON_DOWN_EVENT) {
		        			  PTTService.getInstance().toggleCall(true);
		        			  PTTService.BUTTON_DOWN_EVENT = false;
		        			  return;
		        		  } else {
		        			  PTTService.BUTTON_DOWN_EVENT = true;
		        		  }
		        	  }
		        	  PTTService.getInstance().toggleCall(false);
		          }
		          /** SOSCALL DOWN **/
		          else if (("com.meigsmart.meigkeyaccessibility.onkeyevent".equals(intent.getAction()) && keyCode == 133) || ("key.intent.action.onkeyevent".equals(intent.getAction()) && keyCode == 132)){
		        	  if (startApp(context, false))
				          return;
				      PTTService.getInstance().startSosSession();

		          }
		        } else if (action == 1) {
		          /** PTT UP **/
			      if (keyCode == 142 && PTTService.getInstance() != null) {
			    	  if (PTTService.togglePTTButton == true) {
			    	    return;
			    	  }
			    	  PTTService.getInstance().toggleCall(true);
			      }
		        }
		      }
	       /** Handling key events from Barcode Scanners **/
           else if ("com.symbol.button.R2".equalsIgnoreCase(intent.getAction()) ||
			        "com.symbol.button.L1".equals(intent.getAction()) ||
			        "com.symbol.button.L2".equals(intent.getAction())) {
	    	    // Button events from barcode scanners carry a KeyEvent, and repeated events are
	    	    // skipped.
	    	    KeyEvent keyEvent = ((KeyEvent) intent.getParcelableExtra(android.content.Intent.EXTRA_KEY_EVENT));
	   			if (keyEvent != null) {
	   				// ignore repeated key events
	   				if (keyEvent.getRepeatCount() == 0) {
	   					// R2 is push-to-talk. In toggle mode each delivered event flips the call
	   					// between stopped and started.
	   					if ("com.symbol.button.R2".equalsIgnoreCase(intent.getAction())) {
	   						if (PTTService.togglePTTButton) {
	        					if (PTTService.BUTTON_DOWN_EVENT) {
			    					PTTService.getInstance().toggleCall(true);
	        		 			    PTTService.BUTTON_DOWN_EVENT = false;
	        		 			    return;
	        		 			}
			    	    		PTTService.BUTTON_DOWN_EVENT = true;
			    	    		PTTService.getInstance().toggleCall(false);
			    	    		return;
	   		     		    }

	   		     		    // get action (e.g. "up" or "down")
	   					    boolean forcedStop = (keyEvent.getAction() == 1) ? true : false;
	   					    PTTService.getInstance().toggleCall(forcedStop);
	   					}
	   					else if ("com.symbol.button.L1".equals(intent.getAction())) {
	   						// L1 arms or cancels the delayed dispatcher session; L2 does the same
	   						// for SOS.
	   						scheduleDispatcherSession(context);
	   					}
	   					else if ("com.symbol.button.L2".equals(intent.getAction())) {
	   						scheduleSOSSession();
	   					}
	   			    }
	    	    }
	    	}
           else if("com.android.extKey.voice.down".equals(intent.getAction()) || "android.intent.action.P3.down".equals(intent.getAction())
        		   || "android.intent.action.FUN.down".equals(intent.getAction()) ||"android.intent.action.FUNC.down".equals(intent.getAction()) ||
				   "android.intent.action.DISPATCHER.down".equalsIgnoreCase(intent.getAction()) || "android.intent.action.FN.down".equalsIgnoreCase(intent.getAction())){
	    		// The down action arms the dispatcher timer, and the matching up action below
	    		// cancels it. A release before the hardkey delay runs out therefore starts
	    		// nothing.
	    		scheduleDispatcherSession(context);
	       }
           else if("android.intent.action.P3.up".equals(intent.getAction()) || "android.intent.action.FUN.up".equals(intent.getAction())|| "android.intent.action.FUNC.up".equals(intent.getAction())||
        		   "android.intent.action.DISPATCHER.up".equals(intent.getAction())){
        	   cancelDispatcherTimer();
           }
           else if("android.intent.action.SOSCALL.up".equals(intent.getAction()) || "android.intent.action.SOS.up".equals(intent.getAction())){
        	     // Releasing the SOS key before the delay runs out cancels the pending SOS
        	     // session.
        	     cancelSOSTimer();
           }
           else if("com.dfl.gps.off".equals(intent.getAction())){
        	   // The location method property is set to the text "false", and the next branch sets
        	   // it to "true".
        	   PTTService.getInstance().getClient().setProperty("user.lbs.method", "false");
           }
           else if("com.dfl.gps.on".equals(intent.getAction())){
        	   PTTService.getInstance().getClient().setProperty("user.lbs.method", "true");
        }
		   else if("com.dfl.knob".equals(intent.getAction())){
			   // A knob position above 0 selects a group whose name contains the position as at
			   // least two digits.
			   int frequency = -1;
			   if (intent.hasExtra("frequencyNum"))
				   frequency = intent.getIntExtra("frequencyNum", -1);
			   if(frequency > 0){
				   // Single digits get a leading zero, so 7 becomes "07" while 12 stays "12".
				   String number = "" + frequency;
				   if(frequency<10)
					   number ="0" + number;

				   MyGroup activeChannel = PTTService.getInstance().getGroupListController().getActiveMyGroup();
				   // If the active group's name already contains the number, nothing is switched.
				   if(activeChannel != null && activeChannel.group.getGroupName().contains(number))
					   return;

				   // The switch goes to the first search result. An empty result plays the error
				   // tone.
				   PTTService.getInstance().getGroupListController().searchGroups(number, false, new SearchGroupCallback() {

					   @Override
					   public void onRequestFailed(int requestId, int reasonCode, String reason) {
						   Log.i(TAG, "Search Group failed (ID: " + requestId + " ErrorCode: " + reasonCode + " Details: " + reason);
					   }

					   @Override
					   public void onResult(Vector<MyGroup> groups) {
						   if (groups.size() > 0) {
                               Log.i(TAG, "received Switch to group " + groups.get(0).group.getGroupName());
							   PTTService.getInstance().getGroupListController().switchGroup(groups.get(0).group.getGroupId(), new SwitchGroupCallback() {

								   @Override
								   public void onGroupSwitchResponse(boolean accepted) {
                                       Log.i(TAG, "received group switch response: " + accepted);
									   // An accepted switch sets the static announceGroupChange
									   // flag; a refused one does nothing more.
									   if (accepted)
									   PTTService.announceGroupChange = true;
								   }

								   @Override
								   public void onRequestFailed(int requestId, int reasonCode, String reason) {
									   Log.i(TAG, "received group switch failed: " + reason);
									   PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);

								   }
							   });
						   } else {
                               Log.i(TAG, "received switch to group failed");
							   PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);

						   }
					   }
				   });

			   }
		   }
	 }
 }

    /**
     * Works as a toggle. The first call arms a one-shot Timer that starts SOS after
     * ptt.hardkey.delay.ms (default 3000); a call while it is armed cancels instead. Example: a
     * press arms the timer at t = 0; an up action or a second press at t = 1 s cancels it;
     * otherwise SOS starts at t = 3 s. Without a service the flag is still set, so the next call
     * goes to cancelSOSTimer and clears it.
     */
    private void scheduleSOSSession(){
    	if(!PTTService.sosScheduled){
    		PTTService.sosScheduled = true;
 	       if(PTTService.getInstance() !=  null){
 	          PTTService.SOSTimer = new Timer();
			  PTTService.SOSTask = new TimerTask(){
			      @Override
				  public void run(){
					try{
						// The flag is cleared before starting, so a later press arms a new timer
						// even if startSosSession throws.
						PTTService.sosScheduled = false;
		                PTTService.getInstance().startSosSession();
					} catch(Exception e){
						Log.e(TAG, "SOSTimer writing exception " + e);
					}
				  }
			   };
			Log.d(TAG, "SOS will be scheduled");
			try {
			  // A scheduling failure is only logged, and sosScheduled stays true until the next
			  // call cancels it.
			  PTTService.SOSTimer.schedule(PTTService.SOSTask, PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.delay.ms", 3000));
			} catch (Exception e) {
			  Log.e(TAG, "Failed to schedule SOSTimer " + e);
			}
		}
		}
		else
			cancelSOSTimer();
    }

    /**
     * With no current session, this is the same arm-or-cancel toggle as scheduleSOSSession, but it
     * starts a dispatcher session after ptt.hardkey.delay.ms. While a session is running, the key
     * instead completes it through the session dialog, if that dialog is open.
     */
    private void scheduleDispatcherSession(final Context context){
    	if (PTTService.getInstance() == null)
    		return;
    	if (PTTService.getInstance().getCurrentSession() == null)
        {
            if(!PTTService.disScheduled){
            	PTTService.disScheduled = true;
		       if(PTTService.getInstance() !=  null){
		          PTTService.DispatcherTimer = new Timer();
				  PTTService.DispatcherTask = new TimerTask(){
				      @Override
					  public void run(){
						try{
							// This runs on the Timer's thread. When not connected it opens the
							// login screen and returns with disScheduled still true, so the next
							// key press cancels instead of arming.
							if (startApp(context, false))
							    return;
							PTTService.disScheduled = false;
			                PTTService.getInstance().startDispatcherSession();
						} catch(Exception e){
							Log.e(TAG, "DispatcherTimer writing exception " + e);
						}
					  }
				   };
				Log.d(TAG, "Dispatcher will be scheduled");
				try {
				  PTTService.DispatcherTimer.schedule(PTTService.DispatcherTask, PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.delay.ms", 3000));
				} catch (Exception e) {
				  Log.e(TAG, "Failed to schedule SOSTimer " + e);
				}
			}
           }
            else
                cancelDispatcherTimer();
        }
        else
        {
            if (SessionDialogActivity.getInstance() != null)
                SessionDialogActivity.getInstance().onSessionCompleted();
        }
    }

	/**
	 * answers an incoming direct call by hardkey while no UI is in foreground
	 * @param keyguard for checking lockscreen state
	 * @return true if the key event was consumed
	 */
	private boolean easyTalkAnswerCall(KeyguardManager keyguard) {
    	Log.d(TAG, "sleep mode " + PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.sleep.mode", 1) + " answer mode " + PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.mode", 1) + " answer time " + PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.time", 10));

		// Background handling applies for any sleep mode except 1. With mode 1, only the
		// group-to-answer check at the end runs.
		if (PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.sleep.mode", 1) != 1 ) {
			Log.d(TAG, "brandIs keyGuard "+ keyguard.inKeyguardRestrictedInputMode());
			if (ElvirixTabActivity.getInstance() != null) {
				Log.d(TAG, "brand is ElvirixFG "+ ElvirixTabActivity.getInstance().isInForeground());
			}
				if (SessionDialogActivity.getInstance() != null) {
				Log.d(TAG, "brand is SessionFG " + SessionDialogActivity.getInstance().isInForeground());
			}
			if (NotifyDialogsActivity.getInstance() != null) {
				Log.d(TAG, "brand is NotifyFG " + NotifyDialogsActivity.getInstance().isInForeground());
			}
			if (HistoryActivity.getInstance() != null){
				Log.d(TAG, "brand is HistoryFG " + HistoryActivity.getInstance().isInForeground());
			}

			// Background means one of these: the lock screen is up, the process lifecycle is only
			// CREATED, or none of the four activities exists in the foreground.
			if( (keyguard.inKeyguardRestrictedInputMode() ||
					ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED ) ||
					(((ElvirixTabActivity.getInstance() == null || ElvirixTabActivity.getInstance().isInForeground() == false) &&
							(SessionDialogActivity.getInstance() == null || SessionDialogActivity.getInstance().isInForeground() == false) &&
							(NotifyDialogsActivity.getInstance() == null || NotifyDialogsActivity.getInstance().isInForeground() == false) &&
							(HistoryActivity.getInstance() == null || HistoryActivity.getInstance().isInForeground() == false) ) ) ) {
				// Sleep mode 0 swallows every hardkey press while in the background.
				if(PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.sleep.mode", 1) == 0 ){
					// no hardkey handling allowed
					return true;
				}
				else {
					// A recent direct call is checked when the call history is not empty and
					// either the answer mode is above 0 or the sleep mode is 2.
					if ((PTTService.getInstance().getCallController().getDirectCallHistory().getCount() > 0) &&
							((PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.mode", 1) > 0) ||
									PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.sleep.mode", 1) == 2)) {
						IncomingCallData lastDirectCall = PTTService.getInstance().getCallController().getDirectCallHistory().getCall(0);
						long timeSinceCall = System.currentTimeMillis() - lastDirectCall.getTime();
						Log.d(TAG, "brand is timeSinceCall " + timeSinceCall);
						// The answer window is ptt.hardkey.answer.time seconds plus 2000 ms. With
						// the default of 10 it is 12000 ms, so a call 15 s old makes the press be
						// swallowed without answering.
						if (timeSinceCall > ((PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.time", 10) * 1000) + 2000) ){
							return true;
						}
						else {
							// In answer or sleep mode 2, the call's group is stored in
							// groupIdToAnswer before the call is started below.
							if (PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.sleep.mode", 1) == 2 ||
									PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.mode", 1) == 2) {
								PTTService.getInstance().groupIdToAnswer = lastDirectCall.getGroupId();
								Log.d(TAG, "groupIDtoAnswer " + PTTService.getInstance().groupIdToAnswer);
							}
						}
					}
					// answer allowed
					try {
						// Also reached when no recent call is checked, for example with an empty
						// history. The app comes forward and a call starts unless one is marked
						// down, and the press counts as consumed either way.
						PTTService.callScheduled = false;
						if (!PTTService.BUTTON_DOWN_EVENT) {
							PTTService.getInstance().bringToForeground(false);
							PTTService.getInstance().toggleCall(false);
							PTTService.BUTTON_DOWN_EVENT = true;
						}
					} catch (Exception e) {
						Log.e(TAG, "CallTimer writing exception " + e);
					}
					return true;
				}
			}
		}

		// hardkey handling with UI open or disabled hardkeys
		if (PTTService.getInstance().getCallController().getDirectCallHistory().getCount() > 0 &&
				PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.mode", 1 ) == 2) {

			// With the UI in front or sleep mode 1, answer mode 2 only marks the last direct
			// call's group within the same window. The method then returns false, so the press
			// goes on as a normal PTT press.
			IncomingCallData lastDirectCall = PTTService.getInstance().getCallController().getDirectCallHistory().getCall(0);
			long timeSinceCall = System.currentTimeMillis() - lastDirectCall.getTime();
			if (timeSinceCall <= (PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.time", 10) * 1000  + 2000) ){
				Log.d(TAG, "brand is timeSinceCall set group ID to answer " + timeSinceCall );
				PTTService.getInstance().groupIdToAnswer = lastDirectCall.getGroupId();
			}
			Log.d(TAG, "groupIDtoAnswer " + PTTService.getInstance().groupIdToAnswer);
		}

		return false;
	}
 
 /**
  * Clears the flag first, then cancels the task and the timer, each only if it is not null. Both
  * fields are nulled afterwards so that scheduleSOSSession creates fresh ones.
  */
 public void cancelSOSTimer()
 {
	 PTTService.sosScheduled = false;
	 if(PTTService.SOSTask != null )
	    	 PTTService.SOSTask.cancel();
	    if(PTTService.SOSTimer != null ){
	    	 try{
		    	 PTTService.SOSTimer.cancel();
		    	 PTTService.SOSTimer.purge();
	    	 }catch(Exception e)
	    	 {
	    		 Log.e(TAG, "Exception while canceling SOSTimer " + e.toString());
	    	 }
	     }
	    PTTService.SOSTimer = null;
		PTTService.SOSTask = null;
 }
 
 /**
  * Works the same way as cancelSOSTimer, for the dispatcher flag, timer and task.
  */
 public void cancelDispatcherTimer()
 {
	 PTTService.disScheduled = false;
	 if(PTTService.DispatcherTask != null )
		 PTTService.DispatcherTask.cancel();
	 if(PTTService.DispatcherTimer != null ){
		 try{
			 PTTService.DispatcherTimer.cancel();
			 PTTService.DispatcherTimer.purge();
		 }catch(Exception e)
		 {
			 Log.e(TAG, "Exception while canceling DispatcherTimer " + e.toString());
		 }
	 }
	 PTTService.DispatcherTimer = null;
	 PTTService.DispatcherTask = null;
 }
 
 /**
  * Matches case-insensitively against y, on, true, 1 and yes. Example: "Yes" becomes "yes" and
  * gives true; null and "2" give false.
  */
 private boolean stringIsTrue(String s) {
		if (s == null) {
			return false;
		}
		String value = s.toLowerCase(Locale.ENGLISH);
		if (value.equals("y") || value.equals("on") || value.equals("true") || value.equals("1") || value.equals("yes")) {
			return true;
		}
		return false;
	}

    /**
     * Returns true when the login screen was opened instead, which tells callers to drop the
     * current action. With a connected service it brings the service forward with the given flag
     * and returns false.
     */
    private boolean startApp(Context context, boolean bringToFront) /* true if the login activity is called instead */ {
        if ((PTTService.getInstance() !=null) && (PTTService.getInstance().isConnected())){
            PTTService.getInstance().bringToForeground(bringToFront);
            return false;
        } else {
            showLoginScreen(context);
            return true;
        }
    }
 
   private void showLoginScreen(Context context) {
    	   	Intent i = new Intent(context, LoginActivity.class);
    		// NEW_TASK is required because the activity is started from a receiver's context, not
    		// from an activity.
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(i);
   }
 
   /**
    * Stops the client only when the service exists and reports itself connected.
    */
   private void logOff() {
	   if (PTTService.getInstance() !=null){
		   if (PTTService.getInstance().isConnected())
			   PTTService.getInstance().getClient().stopClient();
	   }
   }
 
   /**
    * Reads the key as text from the "elvirix" preferences. An int or boolean stored there makes
    * getString throw ClassCastException, and the value is then turned into text. Example: an int 5
    * gives "5", and a missing key gives null from getString.
    */
   public String getProperty(Context context, String key)
   {
	   SharedPreferences pref = context.getSharedPreferences("elvirix", 0);
	   try{
		   return pref.getString(key, null);
	   }catch(java.lang.ClassCastException e){
		   try{
			   return Integer.toString(pref.getInt(key, 0));
		   }catch(java.lang.ClassCastException e2){
			   // not an int, try boolean next
		   }
		   
		   try{
			   return Boolean.toString(pref.getBoolean(key, false));
		   }catch(java.lang.ClassCastException e3){
			   // unsupported type
		   }
	   }
	   return null;
	   
   }
 
   /**
    * The counter goes up before the request and down once in every outcome. The error tone plays
    * only when the counter reaches 0. Example: two quick rotations give a count of 2; the first
    * failure brings it to 1 with no tone, and the second brings it to 0 and plays the tone.
    */
   public void rotateGroupChannel(boolean direction)
   {
	   setGroupRotationCounter(true);
	   PTTService.getInstance().getGroupListController().rotateChannel(direction, -1 ,new SwitchGroupCallback() {

			@Override
			public void onGroupSwitchResponse(boolean accepted) {
				if (accepted){
					// The service's activeChannelT199 moves by +1 for direction true and by -1 for
					// false, only on accepted switches.
					PTTService.getInstance().activeChannelT199 += ((direction == true) ? 1 : -1 );
					Log.d(TAG, "new active channel " + PTTService.getInstance().activeChannelT199);
					setGroupRotationCounter(false);
					PTTService.announceGroupChange = true;
				}
				else{
					// report the rotation error to other apps only while the interface is hidden
					if(PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false)){
						Intent error = new Intent("com.ptt.group.change.error");
						PTTService.getInstance().sendIntent(error);
					}
					setGroupRotationCounter(false);
					/** no error tone while further rotations are still pending **/
					if (PTTService.countGroupRotations == 0)
						PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
				}
			}

			@Override
			public void onRequestFailed(int requestId, int reasonCode, String reason) {
				Log.i(TAG, "group switch failed: " + reason);
				Intent error = new Intent("com.ptt.group.change.error");
				PTTService.getInstance().sendIntent(error);
				setGroupRotationCounter(false);
				if (PTTService.countGroupRotations == 0)
					PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
			}
	   	});
   }
   
   	/**
   	 * Synchronized on this receiver instance, so updates made from this receiver's rotation
   	 * callbacks do not interleave with each other.
   	 */
   	private synchronized void setGroupRotationCounter(boolean direction)
   	{
   		PTTService.countGroupRotations +=  (direction == true) ? 1 : -1;
   	}

    /**
     * Adjust the volume for local user
     */
  	private boolean adjustVolume(int keyCode)
	{
		// Works on a 0–200 scale on which an active boost adds 100, and stores the result back as
		// a 0–100 volume plus a boost flag.
		PTTService mainService = PTTService.getInstance();
		boolean startVal = false;
		boolean localBoost = mainService.getClient().getBoolProperty("ptt.sound.volume.boost.local", false);
		boolean serverBoost = mainService.getClient().getBoolProperty("ptt.sound.volume.boost", false);
		if (localBoost || serverBoost) startVal = true;
		int serverT199 = mainService.getClient().getIntProperty("ptt.sound.volume.voice", -1);
		// A server-set volume (any value of 0 or more) wins: it is only shown in a toast and
		// nothing is changed.
		if (serverT199 > -1) {
			// volume is forced by the server
			Toast.makeText(mainService, "Server forced volume setting is " + serverT199 + "%", Toast.LENGTH_SHORT).show();
			return true;
		}

		int currVol = mainService.getClient().getIntProperty("ptt.sound.volume.voice.local", AndroidAudioManager.getPredefinedVolume());
		// Example: local volume 80 with any boost active reads as 180 on the combined scale.
		if (startVal) currVol += 100;
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP /* 24 */ ) {
			currVol += 10;
			// Up adds 10 and is capped at 200, so 195 becomes 200.
			currVol = (currVol > 200) ? 200 : currVol; // max 200 %
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN /* 25 */) {
			currVol -= 10;
			// Down subtracts 10, with a floor of 100 under a server boost and 0 otherwise.
			// Example: a server boost with a local volume of 0 reads as 100 and drops to 90, which
			// is raised back to 100.
			currVol = (currVol < (serverBoost ? 100 : 0)) ? (serverBoost ? 100 : 0) : currVol; // a server forced boost keeps the volume at 100 or above
		}
		
		String text = mainService.getResources().getText(R.string.prefs_title_ptt_volume) + " " + currVol + " %";

		if (latestToast != null) latestToast.cancel();
		
		latestToast = Toast.makeText(mainService, text, Toast.LENGTH_SHORT);
		latestToast.show();

		// Splits the combined value back: above 100, or exactly 100 under a server boost, sets
		// local boost and stores the value minus 100. Example: 190 is stored as 90 with boost on.
		if (currVol > 100 || (serverBoost && currVol == 100)) {
			mainService.getClient().setBoolProperty("ptt.sound.volume.boost.local", true);
			currVol -= 100;
		}
		else {
			mainService.getClient().setBoolProperty("ptt.sound.volume.boost.local", false);
		}
		mainService.getClient().setIntProperty("ptt.sound.volume.voice.local", currVol);
		
		mainService.getAudioManager().setTargetVolume(-4, AndroidAudioManager.audioStream);
		// Returns the local boost read at the start, not the newly stored one.
		return localBoost;
	}

}

/*
 * Base activity that binds to PTTService, keeps both a direct reference and a Messenger to it, and
 * turns hardware key presses into push-to-talk calls, broadcasts, tab switches and list selection.
 * onCreate runs the subclass's onCreateNoService, then asks for the binding. When the connection
 * arrives, the activity registers its own Messenger with the service and then calls
 * onCreateService, so subclasses may use the service only from that point on. Service messages
 * reach handleMessageActivity through IncomingHandler. onKeyDown and onKeyUp share static button
 * flags on PTTService and the dispatcherDownSent field, so each kind of key down is matched by the
 * right key up.
 */
package com.elvirix.awesome.android.gui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.chat.ChatListActivity;
import com.elvirix.awesome.android.gui.contacts.ContactActivity;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;
import com.elvirix.awesome.android.gui.groups.GroupsActivity;
import com.elvirix.awesome.android.gui.history.HistoryActivity;
import com.elvirix.awesome.android.gui.preferences.HotkeySettingsActivity;

import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTClientType;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public abstract class PTTServiceActivity extends Activity {
    private final String TAG = getClass().getSimpleName();
	private final boolean DEBUG = false;
	/**
	 * Set true as soon as bindService is called in onCreate and reset in onDestroy, so it means a
	 * bind was requested, not that onServiceConnected has run yet.
	 */
	private boolean serviceBound = false;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the key handlers check it
	 * for null before acting.
	 */
	private PTTService localService = null;
	private Messenger mService;
	/**
	 * Passed as replyTo in the register message, so the service's replies land in IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

    protected PTTService getService() {
        return localService;
    }

    protected ServiceConnection getServiceConnection() {
	    return serviceConnection;
    }

    protected boolean isServiceBound() {
	    return serviceBound;
    }

    protected Messenger getMessenger() {
	    return mService;
    }

	public static final String LOGOUT = "logout";
	public static final String KICKED = "kicked";
	protected ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Log.i(TAG, "serviceConnection disconnected " + serviceConnection + " componentName " + className);
			localService = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.d(TAG, "serviceConnection connected " + serviceConnection + " service  " + service);
			// The cast only holds when the binder is the service's LocalBinder, which gives both
			// the service object and the messenger used on the next line.
			localService = ((PTTService.LocalBinder) service).getService();
			mService = new Messenger(((PTTService.LocalBinder) service).getMessenger());
		    // A failed registration is only logged; onCreateService still runs below, but no
		    // service messages will reach handleMessageActivity.
		    try {
			    // register this activity as a client of the service
			    Message msg = Message.obtain(null, PTTService.MSG_REGISTER_CLIENT);
			    msg.replyTo = mMessenger;
			    mService.send(msg);
		    }  catch (Exception e){
			    Log.d(TAG, "exception while trying to register client");
		    }
        	// Runs after localService and mService are both set, so subclass setup can rely on
        	// getService and getMessenger.
        	onCreateService();
		}

		@Override
		public void onNullBinding(ComponentName className) {
			Log.d(TAG, "serviceConnection onNullBinding " + serviceConnection + " componentName " + className);
		}
	};

	/**
	 * Handler of incoming messages from PTTService.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			handleMessageActivity(msg);
		}
	}

	/**
	 * The default only logs; subclasses override it to react to service messages.
	 */
	protected void handleMessageActivity(Message msg) {
		Log.d(TAG, "received message from PTTService " + msg.toString());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		// set Streamtype again
		super.onResume();
		// Reapplied on every resume so the hardware volume keys act on the stream held in
		// AndroidAudioManager.audioStream.
		setVolumeControlStream(AndroidAudioManager.audioStream);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unbinds through the application context, the same context onCreate bound with. The flag
		// is cleared even if unbinding throws.
		if (serviceBound  ) {
			Log.d(TAG, "serviceConnection unbindService " + serviceConnection + " application " + getApplication());
			try {
				getApplication().unbindService(serviceConnection);
			} catch (Exception e) {
				Log.e(TAG, "Service was not bound in onDestroy");
			}
			serviceBound = false;

		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass builds its views before the bind request, so onCreateService, which runs
		// later from the connection callback, can find them.
		onCreateNoService();
		if(!serviceBound)
		{
			Intent i = new Intent(this, PTTService.class);
			// The logout extra is forwarded only when the launching intent has one, and its
			// boolean value is copied onto the binding intent.
			if (getIntent().hasExtra(LOGOUT)) {
				i.putExtra(LOGOUT, (getIntent().getBooleanExtra(LOGOUT, false)));
			}
			Log.d(TAG, "serviceConnection bindService " + serviceConnection + " application " + getApplication());
			// Flags 0 omit BIND_AUTO_CREATE, so this binding does not create the service;
			// onServiceConnected fires only once the service is running.
			getApplication().bindService(i, serviceConnection, 0); 
			serviceBound = true;
		}
		setVolumeControlStream(AndroidAudioManager.audioStream);
	}

	/**
	 * Builds the launcher's install-shortcut broadcast with the app name and icon. "duplicate"
	 * false asks the launcher not to add a second copy, and tapping the shortcut opens
	 * LoginActivity.
	 */
	public void createShortCut() {


		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		shortcutIntent.putExtra("duplicate", false);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		sendBroadcast(shortcutIntent);
	}
	
	public abstract void onCreateNoService();
	public abstract void onCreateService();
	
	private Toast latestToast;

	/**
	 * Returns the parent activity when this one is embedded in another, otherwise this activity.
	 */
	private Context getContext() {
		Activity parent = getParent();

		if(parent == null) {
			return this;
		} else {
			return parent;
		}
	}
	

	/**
	 * Throws only when no bind was requested. A failed store start is logged, not rethrown, so the
	 * caller still gets the store object.
	 */
	public ObjectStore getStore(String objectStoreName) {
		if(!serviceBound)
			throw new IllegalStateException("No Service Connection yet. Call after onCreateService ...");
		
	    ObjectStore store = getService().getClient().getStore(objectStoreName);
	    try
	    {
	    	store.start();
	    }
	    catch (IOException e)
	    {
			Log.e(TAG, "Error starting Object store: " + e.getMessage());
	    }

	    return store;
	}

	private boolean shortPress;
	/**
	 * Set when a D button press with no current session broadcast a dispatcher-down, so onKeyUp
	 * sends the matching dispatcher-up instead of stopping a call.
	 */
	private boolean dispatcherDownSent;
	long cancelHeadsetstart;
	long cancelHeadsetstop;
	long headsetHelperstart;
	long headsetHelperstop;
	TimerTask headsetHookTask;
	Timer headsetHookTimer;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Until the service connects, key downs return false and are left to the system.
		if(localService == null){
			return false;
		}
		shortPress =false;

		// Volume keys change the volume through the service's audio manager when the branding flag
		// is set, when there is no display, or on Android 12 and later.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
				(PTTService.currentBrandingEasytalk || !PTTService.display || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
			// Acts on the first press. Held keys act again only when the key is not also the PTT,
			// SOS or D button and the repeat count is a multiple of 5: repeats 5, 10, 15 each step
			// the volume once.
			if(((event.getRepeatCount() < 1) || ((keyCode != PTTService.pttButton) && (keyCode != PTTService.sosButton) && (keyCode != PTTService.dButton) && (event.getRepeatCount() % 5 == 0)))) {
				int ck = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? -1 : 1 ;
				localService.getAudioManager().adjustVolume(ck);
			}
			Log.d(TAG, "volume button " + event.getRepeatCount());

		}
		// The headset hook key is always consumed. It acts only on the first press, and only if
		// more than 200 ms have passed since PTTService.BUTTON_DOWN.
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK){
			if (event.getRepeatCount() %10 == 0)
				Log.d(TAG, "KeyCode HeadsetHook down "+ event.getRepeatCount()+ " Samsung " + localService.getClient().getBoolProperty("ptt_gui_hotkey_samsung_headset", false) + " MediaButton "+ localService.getClient().getProperty("ptt.gui.hotkey.mediabutton"));
			if (event.getRepeatCount() < 1 && localService != null )
			{
				if (System.currentTimeMillis()-PTTService.BUTTON_DOWN>200)
				{
					// With the headset property set, presses alternate between ending and starting
					// a call, tracked in BUTTON_DOWN_EVENT, and onKeyUp does nothing. Without it,
					// each press starts the call and the key up ends it.
					if (localService.getClient().getBoolProperty("ptt_gui_hotkey_samsung_headset", false))
					{
						if (PTTService.BUTTON_DOWN_EVENT)
						{
							localService.toggleCall(true);
							Log.d(TAG, "KeyCode HeadsetHook down stops call (Samsung)");
							PTTService.BUTTON_DOWN_EVENT=false;
						}
						else
						{
							Log.d(TAG, "KeyCode HeadsetHook down starts call (Samsung)");
							localService.toggleCall(false);
							PTTService.BUTTON_DOWN_EVENT=true;
						}
					}
					else
					{
						Log.d(TAG, "KeyCode HeadsetHook down starts call");
						localService.toggleCall(false);
					}
				}
			}
			return true;
		} else {
			// ck is the repeat count at which the PTT, D and SOS branches act. With ck 1, a volume
			// key mapped as PTT starts a call only once held long enough to repeat.
			int ck = 0;
			if(PTTService.titan600 || (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
				ck = 1;  // ignore the initial press, act on the first repeat
			}
			if (PTTService.pttButton == keyCode) {
				if (event.getRepeatCount() == ck && localService != null)
				{
					// For one branding on one device model, a short toast shows the key code,
					// using the tab activity instance as context.
					if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && android.os.Build.MODEL.equals("RG720")) {
						String text = "startCall triggered via keyCode " + keyCode;
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(ElvirixTabActivity.getInstance(), text, duration);
						toast.show();
					}
					// In toggle mode, a press while BUTTON_DOWN_EVENT is set ends the call and
					// returns. Otherwise the flag is set and the call starts below; onKeyUp skips
					// stopCall in toggle mode.
					if (PTTService.togglePTTButton) {

						if (PTTService.BUTTON_DOWN_EVENT) {
							localService.toggleCall(true);

							PTTService.BUTTON_DOWN_EVENT = false;
							return true;
						}
						PTTService.BUTTON_DOWN_EVENT = true;
					}
					localService.startCall(false);
				}
				return true;

			} else if (PTTService.dButton == keyCode) {
				if (event.getRepeatCount() == ck && localService != null) {
					// With a current session, D starts a call only when the session type is 1 and
					// plays the error tone otherwise. With no session, it broadcasts
					// dispatcher-down and records that it did.
					SessionController session = localService.getCurrentSession();
					if (session != null) {
						dispatcherDownSent = false;
						if (session.getType() == 1) {
							localService.startCall(false);
						} else {
							localService.getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
						}
					} else {
						Log.d(TAG, "received dButton start dispatcher session " + PTTService.dButton);
						Intent intent = new Intent("android.intent.action.DISPATCHER.down");
						sendBroadcast(intent);
						dispatcherDownSent = true;
					}
				}
				return true;
			} else if (PTTService.sosButton == keyCode) {
				// The second operand alone decides, so the SOS down broadcast goes out on every
				// down event, repeats included, once the service is connected.
				if ((event.getRepeatCount() == ck && localService != null) || localService != null) {

					Intent intent = new Intent("android.intent.action.SOSCALL.down");
					sendBroadcast(intent);
				}
				return true;
			} else if (PTTService.titan600 && (keyCode == KeyEvent.KEYCODE_FOCUS)) {
				// Silently swallow this keycode
				return true;
			} else if (keyCode < KeyEvent.KEYCODE_STAR && keyCode > KeyEvent.KEYCODE_ENDCALL) {
				if (event.getRepeatCount() < 1) {
					// Key codes strictly between ENDCALL and STAR are KEYCODE_0 to KEYCODE_9, so
					// subtracting KEYCODE_0 gives the digit; for example, KEYCODE_5 gives "5",
					// sent once per press as a String extra.
					String tappedNum = String.valueOf(keyCode - KeyEvent.KEYCODE_0);
					Intent intent = new Intent("com.easytalk.shortdail.pressed");
					intent.putExtra("tappedNum", tappedNum);
					Log.i(getClass().getSimpleName(), "send Easytalk A100 Intent " + intent.getExtras().get("tappedNum"));
					sendBroadcast(intent);
				}
				return true;

			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Under these three flags, back from any screen not listed here goes to the
				// overview tab instead of the default back. Otherwise the current tab is saved
				// before the default back runs.
				if (PTTService.currentBrandingEasytalk && PTTService.currentBrandingOverview && PTTService.display) {
					if (!(this instanceof OverviewActivity)
							&& !(this instanceof HotkeySettingsActivity)
							&& !(this instanceof HistoryActivity)
							&& !(this instanceof AboutActivity)
							&& !(this instanceof ContactActivity)
							&& !(this instanceof LoginActivity)
							&& OverviewActivity.getInstance() != null) {
						ElvirixTabActivity.getInstance().switchTabByTag("overview");
						return true;
					}
				} else {
					if (ElvirixTabActivity.getInstance() != null) {
						ElvirixTabActivity.getInstance().saveCurrentTab();
					}
				}
				return super.onKeyDown(keyCode, event);

			} else if (android.os.Build.MODEL.equalsIgnoreCase("PNC380")
					&& (keyCode == KeyEvent.KEYCODE_POWER)) {
				// On this device model, the power key ends the session dialog's session, if one is
				// open, and is consumed.
				if (SessionDialogActivity.getInstance() != null) {
					SessionDialogActivity.getInstance().stopSession();
				}
				return true;
			} else if ((keyCode == KeyEvent.KEYCODE_F1) || (android.os.Build.MODEL.equalsIgnoreCase("PNC380") && (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT))) {

				// Opens the options menu on whichever of the tab and login activities currently
				// exist, possibly both.
				if (ElvirixTabActivity.getInstance() != null) {
					ElvirixTabActivity.getInstance().openOptionsMenu();

				}
				if (LoginActivity.getInstance() != null) {
					LoginActivity.getInstance().openOptionsMenu();

				}
				return true;

			} else if ((keyCode == KeyEvent.KEYCODE_F4 && !android.os.Build.MODEL.equalsIgnoreCase("PNC380")) || (android.os.Build.MODEL.equalsIgnoreCase("PNC380") && (keyCode == KeyEvent.KEYCODE_F3))) {

				Intent intent = new Intent("com.easytalk.shortdail.pressed");
				// tappedNum is put here as an int 0, while the digit branch above puts a String.
				intent.putExtra("tappedNum", 0);
				Log.i(getClass().getSimpleName(), "send Easytalk A100 Intent " + intent.getExtras().get("tappedNum"));
				sendBroadcast(intent);
				return true;

			} else if (keyCode == 286) {
				// The shortdial broadcast is sent only under the branding flag, but the key is
				// consumed either way.
				if (PTTService.currentBrandingEasytalk) {
					Intent intent = new Intent("com.easytalk.shortdail.pressed");
					intent.putExtra("tappedNum", 0);
					Log.i(getClass().getSimpleName(), "send Easytalk A100 Intent " + intent.getExtras().get("tappedNum"));
					sendBroadcast(intent);
				}
				Log.d(TAG, "recognized 286 but it was no TELOX_M6" + android.os.Build.MODEL);
				return true;
			} else if ((keyCode == 282) && (android.os.Build.MODEL.equalsIgnoreCase("r610") ||
					android.os.Build.MODEL.equalsIgnoreCase("TELOX_M6"))) {
				// On the first model, this switches to tab 1 only when the exclude_map string
				// resource reads "false". On the second model, it opens this activity's options
				// menu.
				if (android.os.Build.MODEL.equalsIgnoreCase("r610")) {
					if (ElvirixTabActivity.getInstance() != null && getResources().getString(R.string.exclude_map).equalsIgnoreCase("false")) {
						ElvirixTabActivity.getInstance().switchTab(1);
					}
				} else if (android.os.Build.MODEL.equalsIgnoreCase("TELOX_M6")) {
					openOptionsMenu();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (ElvirixTabActivity.getInstance() != null) {
					// Moves the list selection forward. If setItemSelection moved nothing, the tab
					// host moves one position right instead; the left branch below does the same
					// backward.
					if (!setItemSelection(null, 1)) {
						ElvirixTabActivity.getInstance().switchTabPosition(1);
					}
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (ElvirixTabActivity.getInstance() != null) {
					if (!setItemSelection(null, 0)) {
						ElvirixTabActivity.getInstance().switchTabPosition(-1);
					}
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				// Increments only up to 2: 0 becomes 1, 1 becomes 2, and 2 stays 2.
				if (localService.tm7level < 2) localService.tm7level++;
				return true;
			} else if (keyCode == 269) {
				// long press toggles between the saved voice volume and a fixed level
				if ((event.getRepeatCount() == 30) ) {
					if (localService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK) ||
							localService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_UH) ||
							localService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
							localService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
							localService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) ||
							localService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)) {

						// Acts once per hold, at repeat 30, for the listed client types.
						// savedPreferedVolume -1 means nothing is saved. The first long press
						// saves the voice volume and boost, then sets volume 10 with no boost; the
						// next one restores the saved values and resets the marker to -1.
						if (PTTService.savedPreferedVolume != -1 ) {
							localService.getClient().setIntProperty("ptt.sound.volume.voice.local", PTTService.savedPreferedVolume);
							localService.getClient().setBoolProperty("ptt.sound.volume.boost.local", PTTService.savedVoiceBoost);
							PTTService.savedPreferedVolume = -1 ;
						} else {
							PTTService.savedPreferedVolume = localService.getClient().getIntProperty("ptt.sound.volume.voice.local", -1);
							PTTService.savedVoiceBoost = localService.getClient().getBoolProperty("ptt.sound.volume.boost.local", false );
							localService.getClient().setIntProperty("ptt.sound.volume.voice.local", 10);
							localService.getClient().setBoolProperty("ptt.sound.volume.boost.local", false);
						}
						return true;
					}
				}
			}
		}
		// Unmatched keys, and matched branches that did not return, fall to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Without a service or client, every key up is consumed.
		if (localService != null && localService.getClient() != null) {
			// In toggle mode a PTT release does not match here and reaches the default handler,
			// since the call is ended by the next press instead.
			if (PTTService.pttButton == keyCode && !PTTService.togglePTTButton) {
				if (event.getRepeatCount() < 1) {
					localService.stopCall(false);

				}
				return true;
			} else if (PTTService.dButton == keyCode) {
				if (event.getRepeatCount() < 1) {
					// Mirrors the D key down: a broadcast dispatcher-down gets a dispatcher-up,
					// while a session press gets stopCall.
					if (dispatcherDownSent) {
						dispatcherDownSent = false;
						Intent intent = new Intent("android.intent.action.DISPATCHER.up");
						sendBroadcast(intent);
					} else {
						localService.stopCall(false);
					}

				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
				if (event.getRepeatCount() % 10 == 0)
				Log.d(TAG, "KeyCode HeadsetHook up " + event.getRepeatCount()+ " Samsung "+ localService.getClient().getBoolProperty("ptt_gui_hotkey_samsung_headset", false) + " MediaButton "+ localService.getClient().getProperty("ptt.gui.hotkey.mediabutton"));
				Log.d(TAG, "PTTServiceActivity KeyCode HeadsetHook " + event.getRepeatCount());
				if (event.getRepeatCount() < 1) {
					// With the headset property set, onKeyDown already did the toggling, so the
					// release is only consumed.
					if (localService.getClient().getBoolProperty("ptt_gui_hotkey_samsung_headset", false)){
						return true;
					}
					// With media button mode "2", the call ends only if more than 200 ms have
					// passed since PTTService.BUTTON_DOWN. Other modes end it on every first
					// release.
					if ("2".equals(localService.getClient().getProperty("ptt.gui.hotkey.mediabutton"))) {
						if (System.currentTimeMillis()-PTTService.BUTTON_DOWN>200){
							localService.toggleCall(true);
						}

					} else {
						localService.toggleCall(true);
					}
				}
				return true;
			} else if (PTTService.sosButton == keyCode) {

				Intent intent = new Intent("android.intent.action.SOSCALL.up");
				sendBroadcast(intent);
				return true;
			} else if (PTTService.dButton == keyCode) {
				Log.d(TAG, "received dButton start dispatcher session " + PTTService.dButton);

				Intent intent = new Intent("android.intent.action.DISPATCHER.up");
				sendBroadcast(intent);
				return true;

			} else {
				// An IllegalStateException from the default key-up handling is swallowed and
				// reported as unhandled.
				try {
					return super.onKeyUp(keyCode, event);
				} catch (IllegalStateException e1) {
					return false;
				}
			}
		}
		return true;
	}

    /**
     * Picks the list id by subclass type, or uses the given list. Returns false when no list is
     * found or nothing is selected, which makes the DPAD branches switch tabs. Forward moves only
     * while below the last visible position: selected 3 with last visible 7 becomes 4, and 7 stays
     * 7. Backward stops at 0.
     */
    public boolean setItemSelection(ListView l, int direction) {
    	// direction == 0 backward, up
		// direction > 0 forward, down
		// direction < 0 clears the selection
		int layout = -1;
		 
		if (this instanceof UserlistActivity) {
			 layout = R.id.userlist;
		}
		if (this instanceof ContactListActivity) {
			 layout = R.id.searchUserResults;
		}
		if (this instanceof ContactActivity) {
			 layout = R.id.ContactControl;
		}
		if (this instanceof GroupsActivity) {
			layout = R.id.groupsResults;
		}
		if (this instanceof ChatListActivity) {
			layout = R.id.chatlist;
		}
		if (layout < 0 && l == null) {
			return false;
		}
		// findViewById is reached only when layout was set, because a null list with no layout
		// returned above.
		if (l == null) l = (ListView) findViewById(layout);
		if (l == null) {
			return false;
		}
		int selected = l.getSelectedItemPosition();
		if (selected >= 0) {
			int lastpos = -1;
			if (direction > 0) {
				if (selected < l.getLastVisiblePosition()) {
					selected++;
				}
				lastpos = selected;
			} else if (direction == 0) {
				lastpos = (selected <= 0) ? 0 : selected - 1;
			}
			l.setSelection(lastpos);
			l.setItemChecked(lastpos, true);
			l.requestFocus();

			return true;
		}
		return false;
	}

}

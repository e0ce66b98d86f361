/*
 * Shows a status screen with the group title and last speaker, using layout t300k on TE300K
 * devices and t620 otherwise; on TE300K it also shows battery, signal and volume percentages read
 * from static PTTService fields. onCreate picks the layout and binds to PTTService.
 * onServiceConnected registers mMessenger so that IncomingHandler receives service messages, and
 * onDestroy unbinds and unregisters it. Each display update posts its TextView change through
 * runOnUiThread, and the signal, volume and title updates skip the post when their value has not
 * changed. The constructor stores the newest instance in the static INSTANCE so other code can
 * reach it.
 */
package com.elvirix.awesome.android.gui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

public class T620Activity extends PTTServiceActivity {
	
	private final String TAG = this.getClass().getSimpleName();

	private static T620Activity INSTANCE = null;
	private Boolean debug = true;
	
	private PTTService pttService = null;
	private GroupListController groupListController = null;

	private boolean serviceBound = false; 
	
	private static int currentBatteryLevel = 234;

	/**
	 * The starting speaker and group come from the launching Intent's extras in onCreate and are
	 * null when those extras are absent.
	 */
	private volatile String lastSpeaker = "";
	private volatile String currentGroup="";
	private volatile String currentGroupTitle = "";
	private volatile String currentSpeaker="";

	//communication with pttService service
	Messenger mService = null;
	/**
	 * Only IncomingHandler reads this; while it is neither 1 nor 2, a MSG_DISCONNECT leaves the
	 * activity open.
	 */
	int requestType;

	/**
	 * Handles messages from the PTTService that may finish this activity.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "received message from PTTService " + msg.toString());
			Log.d(TAG, "requestType is " + requestType);
			switch (msg.what) {
			// A disconnect finishes the screen only for requestType 1 or 2, while MSG_ON_DESTROY
			// finishes it in every case.
			case PTTService.MSG_DISCONNECT:
				if (requestType==1 || requestType==2) {
					Log.d(TAG, "requestType is " + requestType +" therefore finish activity!");
					finish();
				}
				break;
			case PTTService.MSG_ON_DESTROY:
				Log.d(TAG, " finish activity!");
				finish();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private boolean te300k = false;

	public T620Activity() {
		INSTANCE = this;
	}

	public static T620Activity getInstance() {
		return INSTANCE;
	}

	/**
	 * Updates the displayed battery level.
	 */
	public void updateBatteryLevel(){

		// Copies the service's static level; unlike the signal and volume updaters, this posts to
		// the UI even when the value is unchanged.
		currentBatteryLevel = PTTService.batteryLevel;

		final String levelUpdate = currentBatteryLevel + "%";


		T620Activity.this.runOnUiThread(new Runnable() {
			public void run() {
				final TextView batteryLevelText = (TextView) findViewById(R.id.batteryLevel);
				if (batteryLevelText!=null)
					batteryLevelText.setText(levelUpdate);
			}
		});
	}

	private int currentSignalLevel = -1;

	/**
	 * Sets the displayed signal level according to the current signalLevel 
	 */
	public void updateSignalLevel(){
		// The cached level makes a repeated call with an unchanged value return without touching
		// the UI. It starts at -1, so the first call posts unless the service level is also -1.
		if (currentSignalLevel != PTTService.signalLevel){
			currentSignalLevel = PTTService.signalLevel;
		}else{
			return;
		}

		float number = (float) currentSignalLevel;
		// Divides the level by 4 and scales it to a percentage: level 3 gives 3 / 4 * 100 = 75,
		// shown as "75%".
		number = number / 4f * 100;

		final String levelUpdateSignal = (int) number + "%";

		T620Activity.this.runOnUiThread(new Runnable() {
			public void run() {
				final TextView signalStrengthText = (TextView) findViewById(R.id.signalStrength);
				if (signalStrengthText!=null)
					signalStrengthText.setText(levelUpdateSignal);
			}
		});
	}

	private Integer currentVolumeLevel = 0;

	/**
	 * Set the displayed <b>volumeLevel</b> according to the current volume level.
	 */
	public void updateVolumeLevel(int vol){
		PTTClient ptt;
		//vol set from the outside of the PTTService.. therefore update the volumeLevel of the
		//PTTService to this value!
		if (vol>-1){
			PTTService.volumeLevel = vol;
		}
		// When the service holds -1, the voice volume is read from the client properties; with
		// boost enabled 100 is added, so a stored 80 becomes 180 and shows "180%".
		if (PTTService.volumeLevel == -1){
			ptt = PTTService.getInstance().getClient();
			PTTService.volumeLevel = ptt.getIntProperty("ptt.sound.volume.voice.local",-1);

			if (ptt.getBoolProperty("ptt.sound.volume.boost.local", false) == true) {
				PTTService.volumeLevel = PTTService.volumeLevel + 100;
			}

		}

		// currentVolumeLevel starts at 0, so a volume of 0 on the first call counts as unchanged
		// and is not posted.
		if (!currentVolumeLevel.equals(PTTService.volumeLevel)){
			currentVolumeLevel = PTTService.volumeLevel;
		}else{
			return;
		}
		final String levelUpdateVolume = currentVolumeLevel + "%";

		T620Activity.this.runOnUiThread(new Runnable() {
			public void run() {
				TextView speaker = (TextView) findViewById(R.id.volumeLevel);
				if (speaker!=null)
					speaker.setText(levelUpdateVolume);
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		//- CHECK WHICH DEVICE WE HAVE
		super.onCreate(savedInstanceState);
		// TE300K gets its own theme and layout and fills battery, signal and volume straight away;
		// te300k records this choice for onResume.
		if (PTTService.deviceTE300K) {
			this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
			this.setContentView(R.layout.t300k);
			updateSignalLevel();
			updateBatteryLevel();	
			updateVolumeLevel(-1);
			te300k = true;
		} else {
			T620Activity.this.setContentView(R.layout.t620);
		}
		Intent intent = getIntent();

		// get Information from the Intent
		this.lastSpeaker = intent.getStringExtra("lastSpeaker");
		this.currentGroup = intent.getStringExtra("currentGroup");
		// binds with flags 0, as the other screens do, so that serviceConnection registers mMessenger
		serviceBound = getApplication().bindService(new Intent(this, PTTService.class), serviceConnection, 0);
	}
	public void onCreateNoService() {
	}

	public void onCreateService() {
	}

	public void onStart() {
		super.onStart();
		// groupListController is filled only when the base class already holds a service at start.
		if(this.getService() != null)
			groupListController = getService().getGroupListController();
		updateBatteryLevel();
	}

	public void onResume() {
		super.onResume();
		//Speaker
		if (this.lastSpeaker!= null && te300k == false)
			setLastSpeaker(this.lastSpeaker);
		//Group
		ClientDescriptor currentSpeaker =  PTTService.getInstance().getLastSpeaker();
		// A last speaker other than the local user fills the title slot with currentSpeaker true;
		// otherwise the Intent's group name is shown and stored as currentGroup.
		if( currentSpeaker != null && currentSpeaker.userId != PTTService.getInstance().getClient().getUserId()){
			setGroupTitle(currentSpeaker.alias, true);		
		} else if (this.currentGroup != null) {
			setGroupTitle(this.currentGroup, false);
		}
		// TE300K refreshes its status values on every resume, though signal and volume still post
		// only when they changed.
		if (PTTService.deviceTE300K) {
			updateBatteryLevel();	
			updateSignalLevel();
			updateVolumeLevel(-1);
		}
	}

	public void onPause() {
		super.onPause();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		// Unbinding and unregistering happen only if a connection was actually delivered and
		// pttService was set; a bind that never connected skips both but still clears
		// serviceBound.
		if (serviceBound) {
			if(pttService != null) {
				getApplication().unbindService(serviceConnection);
				
				try {
		            Message msg = Message.obtain(null, PTTService.MSG_UNREGISTER_CLIENT);
		            msg.replyTo = mMessenger;
		            // replyTo tells the service which registered messenger to drop; a failure is
		            // only logged, so super.onDestroy still runs.
		            mService.send(msg);
				} catch (Exception e) {
					Log.e(TAG, "Exception while trying to unregister " + e);
				}
			} else {
				if(debug)
					Log.d(TAG,"pttService is null while calling T620Activity.onStop()");
			}
			serviceBound = false;
		}

		super.onDestroy();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w(TAG,"onServiceDisconnected");
			pttService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e(TAG,"onServiceConnected");
			// The cast assumes PTTService hands back its LocalBinder, meaning it runs in this
			// process.
			pttService = ((PTTService.LocalBinder)service).getService();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(pttService.isConnected()){
						Log.d(TAG,"service - connected");
					} else {
						Log.i(TAG,"service - disconnected");
					}
				}
			});
			//communication between service
			// Establish communication with the service since now we want to receive messages
			mService = new Messenger(((PTTService.LocalBinder)service).getMessenger());
			// Registering mMessenger as replyTo is what lets PTTService deliver MSG_DISCONNECT and
			// MSG_ON_DESTROY to IncomingHandler.
			try {
				Message msg = Message.obtain(null, PTTService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (Exception e1) {
				Log.d(TAG, "exception while trying to register client");
			}
		}
	};

	/**
	 * Set the displayed <b>groupName</b> according to the value of the current group.
	 * 
	 * @param groupTitle The Group Title to be set
	 */
	public void setGroupTitle(String groupTitle, boolean currentSpeaker) {
		Log.d(TAG, "setGroupTitle " + groupTitle+ " currentSpeaker " + currentSpeaker );

		if (!currentSpeaker) { //this was set from the Grouplist in the PTTService : set the currentGroupTitle
			this.currentGroup = groupTitle;
		}

		// The argument always becomes currentSpeaker. A non-empty value is displayed, while null
		// or "" falls back to currentGroup, so setGroupTitle("", true) shows the stored group
		// name.
		this.currentSpeaker = groupTitle;
		
		if (this.currentSpeaker!=null && (!this.currentSpeaker.equalsIgnoreCase(""))) {
			groupTitle = this.currentSpeaker;
		} else {
			groupTitle = this.currentGroup;
		}
				
		// A null-safe comparison with the last shown title: the field is updated and the UI post
		// made only when the title changes.
		if (currentGroupTitle==null ? groupTitle!=null : (!currentGroupTitle.equals(groupTitle))) {
			final String groupText = groupTitle;
			currentGroupTitle = groupTitle;
			T620Activity.this.runOnUiThread(new Runnable() {
				public void run() {
					TextView groupName = (TextView) findViewById(R.id.groupName);
					if (groupName!=null)
						groupName.setText(groupText);
				}
			});
		}

	}

	/**
	 * Set the displayed speaker according to the value of the current speaker.
	 */
	public void setLastSpeaker(String lastSpeaker) {
		this.lastSpeaker = lastSpeaker;
		final String user= lastSpeaker;
		T620Activity.this.runOnUiThread(new Runnable() {
			public void run() {
				TextView speaker = (TextView) findViewById(R.id.speakerText);
				if (speaker!=null)
					speaker.setText(user);
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On TE300K, BACK is consumed here so it cannot leave the screen; on other devices the tab
		// activity's flag is cleared and super handles the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK ) ) {
			if (PTTService.deviceTE300K) {
				return true;
			} else {
				Log.d(TAG, "setResult -1");
				ElvirixTabActivity.getInstance().showT620Activity = false;
			}
		} else if ((keyCode == KeyEvent.KEYCODE_MENU ) && (PTTService.deviceTE300K) ) {
			Log.d(TAG, "setResult -1");
			ElvirixTabActivity.getInstance().showT620Activity = false;
		} else if (event.getRepeatCount()==50 && (PTTService.deviceTE300K)) {
			if (keyCode == KeyEvent.KEYCODE_POUND) {
				Log.d(TAG, "setResult -1");
				ElvirixTabActivity.getInstance().showT620Activity = false;

				finish();
			}
		}

		return super.onKeyDown(keyCode, event);

	}
}

/*
 * Shows the call history list and keeps it current. The adapter is bound once the service is
 * available, and every client-list or call event, as well as each resume, asks the adapter to
 * reload. Rebuilding first tries to bind the adapter and listeners, then posts
 * notifyDataSetChanged to the UI thread, so callbacks from any thread can trigger it. The last
 * constructed instance is exposed statically, together with a last-speaker record and a foreground
 * flag. A messenger handler finishes the activity when the service reports a disconnect or its own
 * destruction.
 */
package com.elvirix.awesome.android.gui.history;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.util.Vector;

public class HistoryActivity extends PTTServiceActivity implements ClientListListener, CallControllerListener {
	private final String TAG = getClass().getSimpleName();
	private final static Boolean debugMode = false;
	
	private boolean isInForeground = false;

	private ElvirixTabActivity parent = null;
	private Resources res = null;
	
	private HistoryAdapter historyAdapter = null;
	private PTTService pttService;
	private CallController callController;
	private ClientListController clientlistController;
	private ClientDescriptor lastSpeaker = null;
	
	/**
	 * Set in the constructor, so it refers to the most recently created instance; nothing in this
	 * class clears it.
	 */
	private static HistoryActivity INSTANCE;
	public static HistoryActivity getInstance() {
		return INSTANCE;
	}
	public HistoryActivity() {
		super();
		INSTANCE = this;
	}
	
	private boolean isInContacList(int userId){
		 if(clientlistController.getBuddy(userId)!= null){
			return true; 
		 } 
		 else{
			return false; 
		 }
	}

	@Override
	public void onCreateNoService() {
		if (debugMode) Log.d(TAG, "onCreateNoService()");
	    setContentView(R.layout.history);
	    res = getResources(); 
	}

	@Override
	public void onCreateService() {
		if (debugMode) Log.d(TAG, "onCreateService()");
		// First point at which the service exists, so the adapter and listeners can be bound here.
		rebuildList();
	}

	@Override
	public void onResume() {
		if (debugMode) Log.d(TAG, "onResume()");
		// Refreshes before the flag is set and before the superclass resume; without a service
		// yet, rebuildList binds nothing and returns.
		rebuildList();
		isInForeground = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (debugMode) Log.i(TAG, "OnPause");
		isInForeground = false;
		super.onPause();
	}

	public boolean isInForeground() {
		return isInForeground;
	}

	private void bindListeners() {
		// Returns early, leaving historyAdapter null, when the service or the list view is
		// missing, so the next rebuildList tries again. Because rebuildList calls this only while
		// historyAdapter is null, listeners are added once per successful bind.
		PTTService ps = getService();
		if (ps == null)
			return;
		
		clientlistController = getService().getClientListController(); 
		callController = getService().getCallController();
		
		ListView lv = (ListView) findViewById(R.id.history); 
		if (lv == null)
			return;
		
		historyAdapter = new HistoryAdapter(this, getService());
		lv.setAdapter(historyAdapter);
		
		if (clientlistController != null)
			clientlistController.addListener(this);
		
		if(callController != null)
			callController.addListener(this);

		lv.setOnItemClickListener(listItemClickListener);
	}

	/**
	 * Item clicks do nothing; the adapter wires its actions onto each row's own play button and
	 * alias text instead.
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		}
	};
	
	public void rebuildList() {
		if (historyAdapter == null)
			bindListeners();

		if (historyAdapter != null) {
			// Posted to the UI thread because the adapter's reload and redraw must run there,
			// while listener callbacks may arrive elsewhere.
			runOnUiThread(new Runnable() {		
				public void run() {
					historyAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	public void setLastSpeaker(ClientDescriptor lastSpeaker) {
		this.lastSpeaker = lastSpeaker;		
	}
	
	public ClientDescriptor getLastSpeaker() {
		return lastSpeaker;		
	}
	
	public boolean isLastSpeaker(ClientDescriptor speaker) {
		// A null speaker is never the last speaker; otherwise the match is by user id alone.
		if (speaker != null)
			return (isLastSpeaker(speaker.userId));
		else
			return false;
	}
	
	public boolean isLastSpeaker(int userId) {
		// False while no last speaker has been recorded.
		return (lastSpeaker != null && lastSpeaker.userId == userId);
	}
	
/* ***************************************************************************
 * Service stuff
 * ***************************************************************************
 */
	private boolean serviceBound = false;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.w(TAG, "onServiceDisconnected");
			pttService = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.e(TAG, "onServiceConnected");
			pttService = ((PTTService.LocalBinder) binder).getService();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pttService.isConnected())
						Log.d(TAG, "service - connected");
					else
						Log.i(TAG, "service - disconnected");
				}
			});
			// Registers mMessenger through MSG_REGISTER_CLIENT so the service's messages reach
			// IncomingHandler; a send failure is only logged, leaving the activity unregistered.
			mService = new Messenger(((PTTService.LocalBinder) binder).getMessenger());
			try {
				// register this activity's messenger with the service
				Message msg = Message.obtain(null, PTTService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (Exception e) {
					Log.d(TAG, "exception while trying to register client");
			}

		}
	};

	/**
	 * Playback, session and client-list events all trigger the same full reload of the history.
	 */
	@Override
	public void onPlaybackStarted(IncomingCallData arg0) {
		rebuildList();
	}
	
	@Override
	public void onPlaybackCompleted(IncomingCallData arg0) {
		rebuildList();
	}

	@Override
	public void onSessionRequest(SessionController arg0) {
		rebuildList();
	}

	@Override
	public void onSessionAccepted(SessionController arg0) {
		rebuildList();
	}
	
	@Override
	public void onClientRemoved(Vector arg0) {
		rebuildList();
	}

	@Override
	public void onClientChanged(Vector arg0) {
		rebuildList();
	}

	@Override
	public void onClientAdded(Vector arg0) {
		rebuildList();
	}
	Messenger mService = null;
	/** Messenger Handling */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Bound to the looper of the thread that constructs the activity; both service shutdown
	 * messages close this screen, and any other message goes to the default handling.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		      switch (msg.what) {
				case PTTService.MSG_DISCONNECT:
					Log.d(TAG, " finish activity!");
					finish();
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

	@Override
	public void onDestroy(){
		// Listeners are removed first, so no later callback rebuilds the list of a destroyed
		// activity.
		if (clientlistController != null)
			clientlistController.removeListener(this);
		if (callController != null)
			callController.removeListener(this);
		if (serviceBound) {
			if (pttService != null) {
				// Unbinding and unregistering happen only while serviceBound is set and a service
				// is held; the flag is cleared afterwards, so a second pass does nothing.
				unbindService(serviceConnection);
				try {
					// unregister this activity's messenger from the service
					Message msg = Message.obtain(null, PTTService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (Exception e) {
					Log.e(TAG, "Exception while trying to unregister " + e);
				}
			} else if (debugMode) {
				Log.d(TAG, "pttService is null while calling ElvirixTabActivity.onStop()");
			}
			serviceBound = false;
		}
		super.onDestroy();
	}

	
}

/*
 * Shows the overview tab of a push-to-talk client and routes its buttons to the PTTService and to
 * the hosting ElvirixTabActivity. While started, the activity binds to the service and registers a
 * Messenger so the service can post messages back, one of which finishes the activity. Each
 * onResume, and each service connection that arrives while visible, runs initializeButtons, which
 * fills alias, status and group from the service's client where the launch intent gave none. It
 * then calls initializeGroups to compute three recent group ids, which setGroupButtons shows.
 * Public setters may be called off the UI thread, so they hand view changes to runOnUiThread and
 * cache icon ids to skip redundant redraws.
 */
package com.elvirix.awesome.android.gui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.ArrayList;

/**
 * An Activity class that shows the overview tab
 */
@SuppressWarnings("unused")
public class OverviewActivity extends PTTServiceActivity {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Gates the verbose log calls; it starts false and is never reassigned in this class.
	 */
	private Boolean debug = false;
	
	private static OverviewActivity INSTANCE;
	
	private PTTService pttService = null;
	private GroupListController groupListController = null;
	
	private OverviewActivity mContext;
	
	/**
	 * Header texts, first taken from the launch intent in onCreate and later replaced from the
	 * service. currentGroupTitle starts empty, so setGroupTitle("") does nothing until another
	 * title has been shown.
	 */
	private volatile String lastSpeaker = "";
	private volatile String currentGroup = "";
	private volatile String currentGroupTitle = "";
	private String currentAlias = "";
	private String currentStatus = "";
	/**
	 * Cached drawable ids of the icons last applied; 0 matches no resource id, so the first call
	 * to setSpeakerItem or setPTTButton always draws.
	 */
	private int currentSpeakerIcon = 0;
	private int currentPTTIcon = 0;
	/**
	 * The call replayed by the playback button; initializeButtons and the playback listener both
	 * overwrite it.
	 */
	IncomingCallData lastCall = null;
	AlertDialog dialog;

	private View groupButton;
	private View userListButton;
	
	private View mapButton;
	private View chatButton;
	private View lastSpeakerButton;
	private Button contactButton;
	
	private Button pttButton;
	private Button speakerButton;
	private Button button1, button2, button3;

	private boolean isVisible;
	
	/**
	 * Messenger to the service, created in onServiceConnected and used again in onStop to
	 * unregister.
	 */
	Messenger mService = null;
	private boolean serviceBound;

	/**
	 * Group ids behind the three quick group buttons, by slot; -1 means no group. initializeGroups
	 * rewrites them, and setGroupButtons and groupChangeListener read them.
	 */
	private int [] myLastCallGroupIds = new int [] {-1,-1,-1};

	
	public OverviewActivity() {
		// Each construction overwrites the static reference, so getInstance returns the most
		// recently created instance, which switchToElvirixTab uses as its context.
		INSTANCE = this;
		if (debug)
			Log.d(TAG, "OverviewActivity " + INSTANCE);
	}
	
	public static OverviewActivity getInstance() {
		return INSTANCE;
	}
	
	    /**
	     * Connection to the PTTService
	     */
	    private final ServiceConnection serviceConnection = new ServiceConnection() {

	        @Override
	        public void onServiceDisconnected(ComponentName name) {
	            // With pttService null, every touch and click listener that checks it ignores
	            // input until the service connects again.
	            Log.w(TAG, "onServiceDisconnected");
	            pttService = null;
	        }

	        @Override
	        public void onServiceConnected(ComponentName name, IBinder service) {
	            Log.e(TAG, "onServiceConnected");
	            // The cast only works when the service runs in this process and returns its
	            // LocalBinder.
	            PTTService.LocalBinder binder = (PTTService.LocalBinder) service;
	            pttService = binder.getService();

				OverviewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pttService.isConnected())
							Log.d(TAG, "service - connected");
						else
							Log.i(TAG, "service - disconnected");
					}
				});

				// Wraps the service's messenger binder so messages can be sent to it.
				mService = new Messenger(binder.getMessenger());
				try
				{
					// register this activity as a client of the service
					Message msg = Message.obtain(null, PTTService.MSG_REGISTER_CLIENT);
					// replyTo carries mMessenger, so the service can address IncomingHandler.
					msg.replyTo = mMessenger;
					mService.send(msg);
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception while trying to register client");
				}
				// isVisible is only true between onResume and onPause; when not visible, the next
				// onResume calls initializeButtons anyway.
				if (isVisible)
				{
					initializeButtons();
					String groupname = (pttService.getCurrentGroup() != null ?  pttService.getCurrentGroup().getGroupName() : "");
					setGroupTitle(groupname);
					setGroups(null);
					// PTT counts as active only if the status id is above 2 and the client's PTT
					// flag is set; for example, status 2 with the flag set still yields false and
					// the inactive icon.
					boolean clientinit = (!(pttService.getClient().getStatusId() <= 2) && pttService.getClient().isPttActive());
					setPTTActive(clientinit);
				
				}
	        }

	    };
	    
	/**
	 * Like the other parent calls, this requires the hosting parent to be an ElvirixTabActivity,
	 * or the cast throws.
	 */
	private View.OnClickListener showStatusSelector = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ElvirixTabActivity parent = (ElvirixTabActivity) getParent();
			parent.showStatusSelector();
			
		}
	};
	
    /**
     * Handles messages from the service. MSG_DISCONNECT is only logged, MSG_ON_DESTROY finishes
     * this activity, and anything else goes to Handler's default. It binds to the looper of the
     * thread that constructs the activity.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
        Log.d(TAG, "received message from PTTService " + msg.toString());
        Log.d(TAG, "requestType is " + requestType);
        	switch(msg.what)
          {
          case PTTService.MSG_DISCONNECT:
          {
          	Log.d(TAG, "requestType is " + requestType + " therefore finish activity!");
          	break;
          }
          case PTTService.MSG_ON_DESTROY:
          {
          	Log.d(TAG, " finish activity!");
          	OverviewActivity.this.finish();
          	break;
          }
          default:
          	super.handleMessage(msg);
          }
        }
      }
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    /**
     * Sends a down broadcast on press and an up broadcast on release. Returning true on
     * ACTION_DOWN keeps this view receiving the rest of the gesture, which is what lets the up
     * event arrive.
     */
    View.OnTouchListener startSosButton = new View.OnTouchListener() {
		
		
		@Override
		public boolean onTouch(View v, MotionEvent me) {
			if (me.getAction() == MotionEvent.ACTION_DOWN) {
				Intent intent = new Intent ("android.intent.action.SOSCALL.down");
				sendBroadcast(intent);
			}
			else
			if (me.getAction() == MotionEvent.ACTION_UP) {
				Intent intent = new Intent ("android.intent.action.SOSCALL.up");
				sendBroadcast(intent);
			}
				return true;
			}
		};
    private final View.OnClickListener showHistoryButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ElvirixTabActivity parent = (ElvirixTabActivity) getParent();
			parent.showHistory();
		}
	};
    /**
	 * Listener for Map, Group, Userlist, Chat and Contact buttons. Determines which one was
	 * touched and switches to the appropriate ElvirixTab.
	 */
	View.OnTouchListener openButtonListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			// Only ACTION_DOWN acts; other actions are consumed without effect.
			if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
				return true;
			}

			if (pttService == null) {
				return true;
			}

			String tab = "";
			if (mapButton != null && v.getId() == mapButton.getId()) {
				tab = getResources().getString(R.string.TabNameMap);
			}
			else if (groupButton != null && v.getId() == groupButton.getId()) {
				tab = getResources().getString(R.string.TabNameGroups);
			}
			else if (userListButton != null && v.getId() == userListButton.getId()) {
				tab = getResources().getString(R.string.TabNameUserlist);
	        }
			else if (chatButton != null && v.getId() == chatButton.getId()) {
				tab = getResources().getString(R.string.TabNameChat);
	        }
			else {
				tab = getResources().getString(R.string.TabNameDirectCall);
			}
			switchToElvirixTab(tab);

			return true;
		}

	};
	
	/**
	 * Listens for touchings of the playback icon. If touched, the last call is replayed.
	 */
	View.OnTouchListener playbackButtonListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {

			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && pttService != null) {
				
				// Takes the last call from the static service instance, not from the bound
				// pttService field.
				lastCall = PTTService.getInstance().getLastCall(); 
				
				if (lastCall != null) {
					// An IllegalStateException from replayCall is logged as a player already
					// running, and the touch is still consumed.
					try {
						lastCall.replayCall();
					} catch (IllegalStateException ise) {
						Log.e(TAG, "player already running");
					}
				}
			}

			return true;
		}
	};
	
	/**
	 * Listens for touching of the menu icon. If touched, the advanced menu
	 * dialog appears.
	 */
	View.OnTouchListener menuButtonListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {

			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && pttService != null) {
				final Resources res = OverviewActivity.this.getResources();
				final ArrayList<String> list = new ArrayList<String>();

				// Labels are added in menuOptions order, so a tapped item index maps straight back
				// to its resource id further down.
				for (int id : menuOptions) {
					list.add(res.getString(id));
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(OverviewActivity.this);
				// Easytalk branding replaces the builder with one using the branded dialog theme.
				if (PTTService.currentBrandingEasytalk)
					builder = new AlertDialog.Builder(OverviewActivity.this, R.style.BrandedDialogStyle);
				final CharSequence[] menu = list.toArray(new CharSequence[0]);
				final ElvirixTabActivity parent = (ElvirixTabActivity) getParent();

				builder.setTitle(OverviewActivity.this.getResources().getString(R.string.menu_advanced));
				builder.setItems(menu, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The index selects the resource id. For example, tapping item 2 yields
						// menu_shortdial with Easytalk branding and menu_settings without it,
						// because onCreate builds different arrays.
						int option = menuOptions[item];
						if (option == R.string.menu_status) {
							parent.showStatusSelector();
						} else if (option == R.string.tabs_dc_title) {
							switchToElvirixTab(OverviewActivity.this.getResources().getString(R.string.TabNameDirectCall));
						} else if (option == R.string.menu_shortdial) {
							Intent intent = new Intent("com.easytalk.shortdail.pressed");
							intent.putExtra("tappedNum", 0);
							Log.i(TAG, "send Easytalk ShortDial App Intent " + intent.getExtras().get("tappedNum"));
							PTTService.getInstance().sendIntent(intent);
						} else if (option == R.string.menu_settings) {
							parent.openSettingsTestPasscode();
						} else if (option == R.string.menu_about) {
							parent.openAboutDialog();
						} else if (option == R.string.menu_logout) {
							// Logout and exit first call the parent, then finish this activity.
							parent.logout();
							OverviewActivity.this.finish();
						} else if (option == R.string.menu_exit) {
							parent.exit();
							OverviewActivity.this.finish();
						}
						// This dialog is the callback parameter, which shadows the field of the
						// same name.
						dialog.dismiss();
					}
				});

				AlertDialog menuDialog = builder.create();
				menuDialog.show();
			}

			return true;
		}
	};
	private int[] menuOptions;
	int requestType;

	
	/**
	 * Only broadcasts a mute intent; the speaker icon changes separately through setSpeakerItem.
	 */
	View.OnTouchListener speakerButtonListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {

			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && pttService != null) {
				Intent intent = new Intent("android.intent.action.MUTE");
				sendBroadcast(intent);
			}

			return true;
		}
	};
	
	/**
	 * Maps the touched button to slot 0, 1 or 2, with any other view taken as slot 2. The group is
	 * switched only if that slot's id is at least 0 and still resolves in the group list;
	 * otherwise the click does nothing.
	 */
	View.OnClickListener groupChangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (pttService != null) {
				GroupDescriptor mGroup = null;
				
				if (v.getId() == button1.getId())
				{
					if (myLastCallGroupIds[0] >= 0 && pttService.getGroupListController().getMyGroup(myLastCallGroupIds[0]) != null)
						mGroup = pttService.getGroupListController().getMyGroup(myLastCallGroupIds[0]).group;
				}
				else if (v.getId() == button2.getId())
					{
						if (myLastCallGroupIds[1] >=0 &&  pttService.getGroupListController().getMyGroup(myLastCallGroupIds[1]) != null)
							mGroup = pttService.getGroupListController().getMyGroup(myLastCallGroupIds[1]).group;
					}
				else
					if (myLastCallGroupIds[2] >= 0 && pttService.getGroupListController().getMyGroup(myLastCallGroupIds[2]) != null)
						mGroup = pttService.getGroupListController().getMyGroup(myLastCallGroupIds[2]).group;

				if (mGroup == null ) /* no known group for this button */
					return;
				
				((ElvirixTabActivity) getParent()).switchGroup(mGroup.getGroupId());
				
			}
		}
	};
	private boolean groupColored = false;

	/**
	 * Chooses the active mic when speaking, the normal mic when the client's PTT flag is set, and
	 * the inactive mic otherwise. The icon is redrawn only when it differs from currentPTTIcon,
	 * and the group-name frame is painted active while speaking. The cache is updated before the
	 * UI post runs.
	 */
	public void setPTTButton(boolean isSpeaking)
	{
		int ptt_icon = R.drawable.ic_branded_mic_inactive;

		if (isSpeaking) 
			ptt_icon = R.drawable.ic_branded_mic_active;
		
		else if (PTTService.getInstance().getClient().isPttActive())
			ptt_icon = R.drawable.ic_branded_mic ;
		

		if (pttButton != null && currentPTTIcon != ptt_icon)
		{
			currentPTTIcon = ptt_icon;
			final Drawable icon_drawable = this.getResources().getDrawable(ptt_icon);
			// Despite its name, color holds a drawable id.
			int color = (isSpeaking ? R.drawable.frame_background_active : R.drawable.frame_background);
			try
			{
				final int colorActive = color;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pttButton.setBackground(icon_drawable);
						userListButton.setBackground(getDrawable(colorActive));
					}
				});
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception while trying to change icon " + e);
			}
		}

	}
	
	/**
	 * Unlike setPTTButton, this skips the icon cache and always posts a redraw. If PTT becomes
	 * inactive while the on-screen PTT button is held, the running call is stopped first.
	 */
	public void setPTTActive(boolean isActive) 
	{
		int ptt_icon = R.drawable.ic_branded_mic_inactive;

		if (isActive)
			ptt_icon = R.drawable.ic_branded_mic;
		else
		 if (buttonPressed(pttButton)) {
			Log.d(TAG, "client is becoming inactive during active ptt call");
			pttService.stopCall(false);
		 }
		 int background = ptt_icon;
		 runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pttButton != null)
						pttButton.setBackground(getDrawable(background));
				}
			});
	}
	
	/**
	 * Each slot takes PTTService.lastCallGroups[i] if it exists, is nonzero and is still in the
	 * group list, and falls back to the current group id, or -1 with no current group. For
	 * example, with lastCallGroups {7, 0}, current group 3 and group 7 known, the slots become {7,
	 * 3, 3}.
	 */
	private void initializeGroups()
	{
		if (pttService == null)
			pttService = PTTService.getInstance();

		GroupDescriptor mCurrentGroup = pttService.getCurrentGroup();

		if (groupListController == null)
			groupListController = pttService.getGroupListController();

		// update group ids, get them from my last call and check whether group ids still exist
		for (int i = 0; i < myLastCallGroupIds.length; i++) {

			myLastCallGroupIds[i] = (PTTService.lastCallGroups == null || PTTService.lastCallGroups.length <= i
					|| PTTService.lastCallGroups[i] == 0
					|| groupListController.getMyGroup(PTTService.lastCallGroups[i]) == null) ? 
					
					(mCurrentGroup != null ? mCurrentGroup.getGroupId() : -1)
					: PTTService.lastCallGroups[i];
		}
	}
	

		
	/**
	 * Recomputes the slots and redraws with myActiveGroup highlighted, without attaching listeners
	 * again.
	 */
	public void setGroups(MyGroup myActiveGroup)
	{
		initializeGroups();
		setGroupButtons(false, myActiveGroup);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		try{
		setContentView(R.layout.overview);
		}catch (Exception e)
		{
			Log.e(TAG, "failed to set contraint layout " + e.toString());
		}
		// These extras can be null; initializeButtons treats null and empty the same and fills
		// them from the service.
		lastSpeaker = getIntent().getStringExtra("lastSpeaker");
		currentGroup = getIntent().getStringExtra("currentGroup");
		currentAlias = getIntent().getStringExtra("alias");
		currentStatus = getIntent().getStringExtra("status");
		
		 // With Easytalk branding the menu gains short dial and has no logout or exit entries.
		 if (PTTService.currentBrandingEasytalk)
		 menuOptions = new int[] { R.string.menu_status, R.string.tabs_dc_title,
					R.string.menu_shortdial, R.string.menu_settings, R.string.menu_about};
		 else
			 menuOptions = new int[] { R.string.menu_status, R.string.tabs_dc_title,
				 R.string.menu_settings, R.string.menu_about, R.string.menu_logout,
					R.string.menu_exit};
	}

	@Override
	public void onCreateService() {}

	@Override
	public void onCreateNoService() {
		if (debug)
			Log.i(TAG, "OverviewActivity onCreateNoService");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// The bind uses the application context, so onStop unbinds through getApplication too.
		// Flag 0 omits BIND_AUTO_CREATE, so the bind does not start the service;
		// onServiceConnected fires only once the service exists.
		if (!serviceBound)
		{
	       Intent intent = new Intent(mContext, PTTService.class);
	       serviceBound = getApplication().bindService(intent, serviceConnection, 0);
            Log.d(TAG, "serviceConnection bindService was sufficient " + serviceBound);
		}
		

		
		if (getService() != null)
		{
			groupListController = getService().getGroupListController();

		}
	}
	
	private boolean buttonPressed(View v)
	{
		if (v == null)
			return false;
		
		return v.isPressed();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Lets onServiceConnected know the views may be refreshed.
		isVisible = true;
		initializeButtons();

	}
	
	private void initializeButtons()
	{
		if (pttService == null)
			pttService = PTTService.getInstance();
		
		/* fill in missing intent information from the service's client */
		if (PTTService.getInstance() != null && PTTService.getInstance().getClient() != null && PTTService.getInstance().getClient().getClientDescriptor() != null)
		{
			if (currentAlias == null || currentStatus == null || currentAlias.equals("") || currentStatus.equals(""))
			{
				currentAlias = (pttService.getClient().getClientDescriptor().alias);
				// Status id 5 is shown as "OK"; any other id uses the status descriptor's text.
				currentStatus = (pttService.getClient().getStatusId() == 5 ? "OK" : pttService.getClient().getStatusDescriptor().toString());
			}
			if (currentGroup == null || currentGroup.equals(""))
				currentGroup = (pttService.getCurrentGroup() != null ? pttService.getCurrentGroup().getGroupName() : "");


			// Entry 0 of the direct call history is taken as the last call.
			if (pttService.getCallController().getDirectCallHistory().getCount() > 0)
			{
				lastCall = PTTService.getInstance().getCallController().getDirectCallHistory().getCall(0);
				setLastSpeaker();
			}
		}
		
		
		if (lastSpeaker != null && !lastSpeaker.equals(""))
			setLastSpeaker();
		if (currentGroup != null && !currentGroup.equals(""))
			setGroupTitle(currentGroup);
		
		View menuButton = findViewById(R.id.branded_menu);
		if (menuButton != null)
		menuButton.setOnTouchListener(menuButtonListener);
	
		// The group-name view serves as the user list button; setGroupTitle writes its text and
		// the highlight code sets its background.
		userListButton = findViewById(R.id.groupname);
		userListButton.setOnTouchListener(openButtonListener);
	
		groupButton = findViewById(R.id.open_groups);
		groupButton.setOnTouchListener(openButtonListener);
		
		findViewById(R.id.playback_button).setOnTouchListener(playbackButtonListener);
		findViewById(R.id.open_history).setOnClickListener(showHistoryButton);

		chatButton = findViewById(R.id.chat_icon);
		// A property value of 1, the default, shows the chat icon; any other value hides it and
		// leaves it without a listener.
		int chatVisibility = pttService.getClient().getIntProperty("ptt.gui.chat.visibility", 1) == 1 ? View.VISIBLE : View.GONE;
		chatButton.setVisibility(chatVisibility);
		if (chatButton.getVisibility() == View.VISIBLE)
			chatButton.setOnTouchListener(openButtonListener);
		
		mapButton = findViewById(R.id.map_icon);
		// The map icon is shown only if the client allows maps and Easytalk branding is off.
		mapButton.setVisibility(pttService.getClient().isMapAllowed() && !(PTTService.currentBrandingEasytalk) ? View.VISIBLE : View.GONE);
		if (mapButton.getVisibility() == View.VISIBLE)
			mapButton.setOnTouchListener(openButtonListener);
		
		speakerButton = (Button) findViewById(R.id.speaker_icon);
		// setSpeakerItem redraws only when speakerButton is set, so it must run after the lookup
		// above.
		setSpeakerItem();
		speakerButton.setOnTouchListener(speakerButtonListener);
		setGroupTitle(pttService.getCurrentGroup() != null ?  pttService.getCurrentGroup().getGroupName() : "");
		
		// setGroupButtons reads myLastCallGroupIds, so the slots are recomputed first.
		initializeGroups();
		
		setGroupButtons(true, null);
		
		pttButton = (Button) findViewById(R.id.button_ptt);
		ElvirixTabActivity parent = (ElvirixTabActivity) this.getParent();
		// The PTT and last speaker listeners belong to the parent tab activity, so this activity
		// must be hosted in a ElvirixTabActivity.
		pttButton.setOnTouchListener(parent.pttButtonListener);
		lastSpeakerButton = findViewById(R.id.last_speaker);
		lastSpeakerButton.setOnTouchListener(parent.speakerListener);
		
		
		  Button sos = (Button) findViewById(R.id.sos_icon);
		  sos.setVisibility(pttService.getClient().getIntProperty("ptt.gui.sos.visibility", 1) == 1 ? View.VISIBLE : View.GONE);
		  if (sos.getVisibility() == View.VISIBLE)
			  sos.setOnTouchListener(startSosButton);
		
		contactButton = (Button) findViewById(R.id.contact_button);
		contactButton.setOnTouchListener(openButtonListener);
	}
	
	public void switchToElvirixTab(String tabName)
	{
		// The context is the most recently constructed OverviewActivity, not necessarily this one.
		Intent intent = new Intent(OverviewActivity.getInstance(), ElvirixTabActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses an existing ElvirixTabActivity, which receives the tab
		// to open in the "Open" extra.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Open", tabName);
		startActivity(intent);
	
	}
	
	public void setSpeakerItem() {


		int speaker_icon = 0;
		// With the internal speaker property set, the speaker_off icon is shown; otherwise
		// speaker_on.
		if (pttService.getClient().getBoolProperty("ptt.sound.internalspeaker", false)) 
			speaker_icon = R.drawable.ic_branded_speaker_off;
			else 
				speaker_icon = R.drawable.ic_branded_speaker_on;
			

		
		if (speakerButton != null && currentSpeakerIcon != speaker_icon)
		{

			currentSpeakerIcon = speaker_icon;
			
			final Drawable icon_drawable = this.getResources().getDrawable(speaker_icon);
		
			try
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						speakerButton.setBackground(icon_drawable);
					}
				});

			}
			catch (Exception e)
			{
				Log.e(TAG, "exception while trying to change icon " + e);
			}
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
		isVisible = false;
		
		// If the on-screen PTT button is still held when the activity leaves the foreground, the
		// call it started is stopped here.
		if (pttService != null && pttService.getClient() != null && buttonPressed(pttButton))
		{
			if (debug)
				Log.d(TAG, "pttCall was initiated via onScreenButton, button is pressed, therefore stop calls onPause");
			pttService.stopCall(false);
		}
		
	}
	
	@Override
	public void onStop()
	{
		// Unbinding and unregistering happen only for a bind made in onStart. If the connection
		// never arrived, mService is null, and the exception from send is logged.
		if (serviceBound)
		{
			try
			{
				getApplication().unbindService(serviceConnection);
			}
			catch (IllegalArgumentException iae)
			{
				Log.e(TAG, "serviceBound but unbinding was not possible " + iae.toString());
			}
			try
			{
				// unregister this activity as a client of the service
				Message msg = Message.obtain(null, PTTService.MSG_UNREGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
				
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception while trying to unregister " + e);
			}
			// Cleared so the next onStart binds again.
			serviceBound = false;
		}
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
	}
	
	/**
	 * Returns early when the title equals the one shown; for example, calling it twice with "A"
	 * posts only once. It also overwrites currentGroup, so the two stay in step.
	 */
	public void setGroupTitle(final String title) {
		if (currentGroupTitle == null || currentGroupTitle.equals(title))
			return;
		currentGroupTitle = title;
		currentGroup = title;
		
		try
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TextView groupView = (TextView) findViewById(R.id.groupname);
					if (groupView != null)
					{
						groupView.setText(title);
					}
					
				}});
		}
		catch (Exception e)
		{
			Log.e(TAG, "Currently no active view of OverviewActivity " + e);
		}
	}

	/**
	 * Shows the originator of history entry 0 only when that originator is not this client's user;
	 * the client's own calls leave the previous name on screen.
	 */
	public void setLastSpeaker() {
		if (PTTService.getInstance().getCallController().getDirectCallHistory().getCount() >= 1)
		{
			
			IncomingCallData mLastCall = PTTService.getInstance().getCallController().getDirectCallHistory().getCall(0);
			if (mLastCall.getOriginator().userId != PTTService.getInstance().getClient().getUserId())
			{
				lastSpeaker = mLastCall.getOriginator().alias;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							TextView speakerText = (TextView) findViewById(R.id.last_speaker);
							if (speakerText != null)
								speakerText.setText(lastSpeaker);
						}
						catch (Exception e)
						{
							Log.e(TAG, "Currently no active view of OverviewActivity " + e);
						}
					}
				});
			}
		}
	}
	
	

	/**
	 * Looks up views on first use, then reads the groups for the three slots. Labels become "1.
	 * name", "2. name" and "3. name". The group-name frame is highlighted when mActiveGroup is the
	 * current group, and button1 when it is slot 0's group; buttons 2 and 3 keep their
	 * backgrounds.
	 */
	public void setGroupButtons(boolean setListeners, MyGroup mActiveGroup) {
		
		
		if (button1 == null)
			button1 = (Button) findViewById(R.id.button_group1);
		if (button2 == null)
			button2 = (Button) findViewById(R.id.button_group2);
		if (button3 == null)
			button3 = (Button) findViewById(R.id.button_group3);
		if (userListButton == null)
			userListButton = findViewById(R.id.groupname);
		
		GroupListController mgroupListController = pttService.getGroupListController();
		MyGroup group1 = mgroupListController.getMyGroup(myLastCallGroupIds[0]);
		MyGroup group2 = mgroupListController.getMyGroup(myLastCallGroupIds[1]);
		MyGroup group3 = mgroupListController.getMyGroup(myLastCallGroupIds[2]);

		// If any slot fails to resolve, for example -1 when there was no current group, the texts
		// and highlights stay as they were.
		if (group1 != null && group2 != null && group3 != null) {
		final String[] groupNames = new String[] { "1. " + group1.group.getGroupName(), "2. " + group2.group.getGroupName(),
				"3. " + group3.group.getGroupName() };
		
		int groupcolor = (mActiveGroup != null && mActiveGroup.group.getGroupId() == pttService.getCurrentGroup().getGroupId() ? 
				R.drawable.frame_background_active: R.drawable.frame_background);
		
		int btn1color = (mActiveGroup != null && mActiveGroup.group.getGroupId() == group1.group.getGroupId() ?
				R.drawable.frame_background_active : R.drawable.frame_background);
		
		try {
			int groupcolorActive = groupcolor;
			int btn1colorActive = btn1color;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					button1.setText(groupNames[0]);
					button2.setText(groupNames[1]);
					button3.setText(groupNames[2]);
					
						
					userListButton.setBackground(getDrawable(groupcolorActive));
					button1.setBackground(getDrawable(btn1colorActive));

				}
			});

		} catch (Exception e) {
			Log.e(TAG, "failed to update UI " + e);
		}
		}

		// Only the initializeButtons path attaches listeners; setGroups passes false.
		if (setListeners) {
			button1.setOnClickListener(groupChangeListener);
			button2.setOnClickListener(groupChangeListener);
			button3.setOnClickListener(groupChangeListener);
			
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back clears the tab activity's showOverviewActivity flag before default key handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "setResult -1");
            ElvirixTabActivity.getInstance().showOverviewActivity = false;
        }
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows the user's groups, or the results of a group search, in a list inside a tabbed parent, and
 * lets the user join, leave, inspect, edit, delete or create groups. onCreateNoService builds the
 * views and listeners, then onCreateService gets the GroupListController from the service,
 * registers groupListListener and attaches a GroupsAdapter. Typing in the search field schedules a
 * search on a single-thread executor, and searchCallback pushes the results into the adapter on
 * the UI thread. updateListView is the shared refresh path: it reloads my groups when
 * currentSearchString is blank and reruns the search otherwise. Creating and editing go through
 * the GroupsPreferences activity, whose result comes back in onActivityResult with request code 1
 * for create and 0 for edit.
 */
package com.elvirix.awesome.android.gui.groups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GroupsActivity extends PTTServiceActivity {

	/**
	 * Built from the runtime class's simple name, so a subclass would log under its own name.
	 */
	private final String TAG = getClass().getSimpleName();
	private GroupListController groupListController = null;
	/**
	 * A single thread, so the delayed search task and the keyboard-hide task never run at the same
	 * time; it is shut down in onDestroy.
	 */
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> updateHandler = null; //Pending delayed search
	/**
	 * Pending task that hides the soft keyboard; cancelled and scheduled again on every text
	 * change.
	 */
	private ScheduledFuture<?> hideKeyboardHandler = null;

	private GroupsAdapter adapter = null;
	private ElvirixTabActivity parent = null;
	private Resources res = null;

	/**
	 * Volatile because the search task writes it on the executor thread while the UI thread and
	 * the controller callbacks read it. An empty value puts updateListView into "show my groups"
	 * mode, and onActivityResult uses it as the name of a new group.
	 */
	private volatile String currentSearchString = "";
	/**
	 * Created with the activity, so updateListView uses it to post adapter updates to that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set true in onResume and false in onPause; onActiveGroupSwitched reads it to decide whether
	 * to change tabs.
	 */
	private boolean activityvisible;


	/**
	 * Keys for the extras that showDialogChangeGroupsettings puts into the settings intent and
	 * that onActivityResult reads back from the result.
	 */
	public static String INTENT_EXTRA_GROUPID = "groupId";
	public static String INTENT_EXTRA_MODE = "mode";
	public static String INTENT_EXTRA_VOICEMODERATED = "voicemoderated";
	public static String INTENT_EXTRA_TEXTMODERATED = "textmoderated";
	public static String INTENT_EXTRA_POSITIONMODERATED = "positionmoderated";

	private Context context = null;

	/**
	 * The activity runs inside ElvirixTabActivity, so dialogs and intents are built on the parent's
	 * context. It is looked up lazily and then cached.
	 */
	private Context getContext(){
		if(context==null){
			context = getParent();
		}
		return context;
	}

	/**
	 * Sets the content view, finds the GUI elements and sets listeners
	 * Gets the resources for later use, sets invisible create button if allowGroupCreation == false
	 */
	@Override
	public void onCreateNoService() {
		setContentView(R.layout.groups);
		// Get a reference to the parent activity (ElvirixTabActivity)
		parent = (ElvirixTabActivity) getParent();

		// Every edit in this field goes through textWatcher, which drives the delayed search.
		TextView findname = (TextView) findViewById(R.id.groupFindname);
		findname.addTextChangedListener(textWatcher);

		findname.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Add the button listeners
		Button button = (Button) findViewById(R.id.groupButton);
		button.setOnClickListener(createButtonListener);
		// Kept for the dialogs and callbacks below, which build their strings from it.
		res = getResources();
		// onResume repeats this check each time the tab comes back.
		if(PTTService.allowGroupCreation)
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);
		if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN)||
				AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2)){
			findname.setBackgroundResource(R.drawable.edittext_border);
		}
		else if(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) ||
				AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
				AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
				AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) {

			findname.setBackgroundResource(R.drawable.edittext_border);
			button.setBackgroundResource(R.drawable.edittext_border);

			// When the branded text colour is pure white, the field and button text switch to the
			// primary colour.
			if(getResources().getColor(R.color.colorText) == Color.WHITE) {
				findname.setTextColor(getResources().getColor(R.color.colorPrimary));
				button.setTextColor(getResources().getColor(R.color.colorPrimary));
			}
		}
	}


	/**
	 * Sets the activity as visible, if allowGroupCreation == true, then set create button visible
	 */
	@Override
	public void onResume(){
		super.onResume();
		activityvisible = true;
		Button button = (Button) findViewById(R.id.groupButton);
		if(PTTService.allowGroupCreation)
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);
	}

	/**
	 * Sets the activity as invisible
	 */
	@Override
	public void onPause() {
		activityvisible = false;
		super.onPause();
	}

	/**
	 * Stops the executor thread used for the delayed search and keyboard tasks
	 */
	@Override
	public void onDestroy() {
		// shutdownNow interrupts the pending search and keyboard tasks. Removing the listener
		// afterwards stops the controller from calling back into this destroyed activity. The null
		// check covers the case where onCreateService never set a controller.
		executor.shutdownNow();
		if (groupListController != null)
			groupListController.removeListner(groupListListener);
		super.onDestroy();
	}

	/**
	 * Sets the groupListController, adds the listener and sets the adapter
	 */
	@Override
	public void onCreateService() {
		// If the service returns no controller, no listener is added and no adapter is created, so
		// adapter stays null.
		groupListController = getService().getGroupListController();
		if (groupListController != null) {
			groupListController.addListener(groupListListener);

			// The PTT button on the parent shows the current group's name, or the "no group"
			// string when there is none.
			MyGroup g = groupListController.getCurrentMyGroup();
			if (g != null) {
				parent.setPTTButtonText(g.group.getGroupName());
			}
			else
				parent.setPTTButtonText(res.getString(R.string.group_no_group));

			ListView listView = (ListView) findViewById(R.id.groupsResults);
			adapter = new GroupsAdapter(getContext(), groupListController);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(listItemClickListener);
		}
	}

	/**
	 * Creates a list of "joing","leave","details" with an additional "settings" and "delete"
	 * if my group can be edited. Creates an alertbox and listening for keypresses (e.g. TM7)
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

			// A null item gives one 500 ms vibration that starts at once; -1 means the pattern is
			// not repeated.
			final GroupDescriptor selectedGroup = (GroupDescriptor) adapter.getItem(position);
			if (selectedGroup == null) {
				Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v1.vibrate(new long[] {0,500}, -1);
			} else {
				// The order of insertion fixes the indices handled in the switch below: 0 join, 1
				// leave, 2 details, 3 settings, 4 delete.
				ArrayList<CharSequence> options = new ArrayList<CharSequence>();

				options.add(res.getString(R.string.groups_option_join));
				options.add(res.getString(R.string.groups_option_leave));
				options.add(res.getString(R.string.groups_option_details));

				//Check if group can be edited (settings) and deleted
				MyGroup mygroup = groupListController.getMyGroup(((GroupDescriptor) (adapter.getItem(position))).getGroupId());

				// Settings and delete are appended only when the user owns the group, so cases 3
				// and 4 can only be chosen for owned groups.
				if (mygroup != null && mygroup.group.getOwnerId() == getService().getClient().getUserId()) {
					options.add(res.getString(R.string.groups_option_settings));
					options.add(res.getString(R.string.groups_option_delete));
				}

				CharSequence[] items = options.toArray(new CharSequence[options.size()]);

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				// These four brands get the branded dialog style; every other brand keeps the
				// default builder made from the parent context.
				if(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||  AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)){
					builder = new AlertDialog.Builder(getContext(), R.style.BrandedDialogStyle);
				}
				builder.setTitle(res.getString(R.string.groups_option_text));
				builder.setItems(items, new DialogInterface.OnClickListener() {
		   			public void onClick(DialogInterface dialog, int item) {

		   				switch (item) {
		   				case 0:
		   					//"join group" - option
		   					Log.i(TAG, "user requests to joing group: " + selectedGroup.toString());
		   					MyGroup mygroup = groupListController.getMyGroup(selectedGroup.getGroupId());
		   					// groups of type 1 need a request unless the status is already 3
		   					if ((selectedGroup.getType() == 1) && ((mygroup == null) || (mygroup.rights == null) || (mygroup.rights.getStatus()!=3))){
		   						groupListController.requestGroup(selectedGroup.getGroupId(), groupRequestCallback);
		   						Log.i(TAG, "group request sent");
		   						Toast.makeText(getApplicationContext(), getString(R.string.group_request_sent), Toast.LENGTH_SHORT).show();
		   					} else {
			   					groupListController.switchGroup(selectedGroup.getGroupId(), null);
			   					((TextView) findViewById(R.id.groupFindname)).setText("");
		   					}
		   					break;

		   				case 1:
		   					//"leave group" option
		   					groupListController.switchToNullGroup(switchGroupCallback);
		   					break;

		   				case 2:
		   					//"details" option
		   					showGroupDetails(selectedGroup);
		   					break;

		   				case 3:
		   					//"change group settings" option
		   					//Open alert dialog with GroupSettings, showing currentSettings - Group have to exist (see above)
		   					//adds options to update the mode
		   					boolean createGroup = false;
		   					GroupDescriptor group = selectedGroup;
		   					// Stores false in the activity's flag and passes false on, so the
		   					// settings activity starts with request code 0 and its result updates
		   					// the existing group.
		   					GroupsActivity.this.createGroup = createGroup;
		   					showDialogChangeGroupsettings(group, createGroup);
		   					break;

		   				case 4:
		   					//"delete group" option
		   					deleteGroup(selectedGroup);
		   					break;
          				}
        			}
    			});

				// Handles D-pad keys for TM7 devices. Left and right call setItemSelection with 0
				// or 1, and center clicks the selected entry and returns true to consume the key.
				// Back dismisses the dialog. Every other key returns false, so the dialog's
				// default handling still applies.
				builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
					  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						  if(event.getAction()== KeyEvent.ACTION_DOWN){
							  if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
								  Log.d(TAG, "TM7 switch tab to right level " + PTTService.getInstance().tm7level);
									ListView myList = ((AlertDialog)dialog).getListView();
									setItemSelection(myList, 1);
							  }
							  else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
								  Log.d(TAG, "TM7 switch tab to left level " + PTTService.getInstance().tm7level);
								  ListView myList = ((AlertDialog)dialog).getListView();
								  setItemSelection(myList,0);
							  }
							  else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
								  Log.d(TAG, "TM7 center "+ PTTService.getInstance().tm7level);
								  ListView myList = ((AlertDialog)dialog).getListView();
											int item = myList.getSelectedItemPosition();
											try{
											// Simulates a tap on the selected row with a freshly
											// built view. If nothing is selected,
											// getSelectedItemPosition gives INVALID_POSITION, and
											// the resulting exception is only logged.
											myList.performItemClick(myList.getAdapter().getView(
											                    item, null, null), item, myList
											                    .getAdapter().getItemId(item));
											}catch(Exception x){
												Log.e(TAG, "List item no longer available "+x);
											}
								  return true;
							  }
							  else if (keyCode== KeyEvent.KEYCODE_BACK){
								  dialog.dismiss();
							  }
							  else{
								  Log.d(TAG, "TM7 delivers key Code " + keyCode);
							  }
						  }
						  return false;
					  }
					});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	};

	/**
	 * Asks for confirmation and calls deleteGroup method of groupListController if the user owns the group
	 */
	private void deleteGroup(final GroupDescriptor group) {
		//Open YesNoDialog "Are you sure" -yes -no

		MyGroup g = groupListController.getMyGroup(group.getGroupId());
		// Only the owner gets the confirmation dialog; for anyone else the call does nothing.
		if (g != null && g.group != null && getService().getClient().getUserId() == g.group.getOwnerId()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BrandedDialogStyle);
			// The message is the confirm string, a space, the group name and a question mark.
			builder.setMessage(res.getString(R.string.groups_confirm_delete) + " " + group.getGroupName() + "?");
			builder.setNegativeButton(res.getString(R.string.button_no), null);
			builder.setPositiveButton(res.getString(R.string.button_yes), new DialogInterface.OnClickListener() {

				//contains the code, when the user presses "YES" on the deleteBox
				public void onClick(DialogInterface dialog, int which) {
					// A response of any kind refreshes the list; a failed request is ignored.
					groupListController.deleteGroup(group.getGroupId(), new UpdateGroupCallback() {

						@Override
						public void onUpdateGroupResponse(int response) {
							updateListView();
						}

						@Override
						public void onRequestFailed(int requestId, int errorCode,
								String errorDetails) {
						}

					});
					// If the deleted group is the active one, the client also switches to no group
					// right away, without waiting for the delete response.
					MyGroup deleteGroup = groupListController.getCurrentMyGroup();
					if (deleteGroup!=null && deleteGroup.group.getGroupId()==group.getGroupId()){
						groupListController.switchToNullGroup(switchGroupCallback);
					}

				}

			});
			builder.show();
		}
	}

	/**
	 * If the intent carries a group id and the settings were confirmed, requestCode 1 creates a new group
	 * via groupListController.createNewGroup(), otherwise the already existing group is updated
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent result = data;
		// A null result intent, or one without a group id (default -1), leaves everything
		// unchanged.
		if (result != null) {
			Log.i(TAG, "result!=null");
			Log.i(TAG, "requestCode " + requestCode);
			Log.i(TAG, "resultCode " + resultCode);
			int groupId = result.getIntExtra(INTENT_EXTRA_GROUPID, -1);
			Log.i(TAG, "groupID " + groupId);
			if (groupId != -1) {
				// Starts from a fresh descriptor named after the current search text. If the id
				// belongs to one of my groups, that group's descriptor is used instead.
				GroupDescriptor groupDescriptor  = new GroupDescriptor(0,0, currentSearchString);
				if (groupListController.getMyGroup(groupId)!=null){
					groupDescriptor = groupListController.getMyGroup(groupId).group;
				}
				// The returned extras overwrite the moderation flags and the type; missing extras
				// become false and 0.
				groupDescriptor.setVoiceModerated(result.getBooleanExtra(INTENT_EXTRA_VOICEMODERATED, false));
				groupDescriptor.setTextModerated(result.getBooleanExtra(INTENT_EXTRA_TEXTMODERATED, false));
				groupDescriptor.setPositionModerated(result.getBooleanExtra(INTENT_EXTRA_POSITIONMODERATED, false));
				groupDescriptor.setType(result.getIntExtra(INTENT_EXTRA_MODE, 0));
				// Nothing is sent unless the static GroupsPreferences.confirmed flag is true.
				if (GroupsPreferences.confirmed) {
					// Request code 1 comes only from the create path in
					// showDialogChangeGroupsettings.
					if(requestCode == 1) {
						Log.i(TAG, "start createNewGroup!");
						groupListController.createNewGroup(groupDescriptor, new UpdateGroupCallback() {
							@Override
							public void onUpdateGroupResponse(int response) {
								// Response 0 means success, 1 and 2 mean failure, and any other
								// value is ignored. The toasts and adapter work go through
								// runOnUiThread because the callback may arrive on another thread.
								switch (response) {
								case 0: // new group created
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), getString(R.string.group_created), Toast.LENGTH_SHORT).show();
											updateListView();
										}
									});

									// switch to the new group
									int groupId = groupListController.getMyGroup(currentSearchString).group.getGroupId();

									groupListController.switchGroup(groupId, null);
									break;
								case 1: // creation failed
								case 2:
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), getString(R.string.group_creation_failed), Toast.LENGTH_SHORT).show();
											updateListView();
										}
									});
									break;
								default:
									break;
								}
							}

							@Override
							public void onRequestFailed(int requestId,
									int errorCode, String errorDetails) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(getApplicationContext(), getString(R.string.group_creation_failed), Toast.LENGTH_SHORT).show();
										updateListView();
									}
								});
							}
						});
					} else {
						//the group exists -> new settings for this specific group, choosen via groupId
						groupListController.updateGroup(groupDescriptor, new UpdateGroupCallback() {

							@Override
							public void onUpdateGroupResponse(int response) {
								switch (response) {
									case 0: // group updated
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(getApplicationContext(), getString(R.string.group_updated), Toast.LENGTH_SHORT).show();
												updateListView();
											}
										});
										break;
									case 1: // update failed
									case 2:
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(getApplicationContext(), getString(R.string.group_update_failed), Toast.LENGTH_SHORT).show();
												updateListView();
											}
										});
										break;
									default:
										break;
								}
							}

							@Override
							public void onRequestFailed(int requestId,
									int errorCode, String errorDetails) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(getApplicationContext(), getString(R.string.group_update_failed), Toast.LENGTH_SHORT).show();
										updateListView();
									}
								});
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Set true by the create button and false by the settings option;
	 * showDialogChangeGroupsettings receives it as a parameter to pick the request code.
	 */
	private boolean createGroup  = false; //flag for sending the right response

	private View.OnClickListener createButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The new group is named after the current search text. searchCallback disables this
			// button when the first result's name already equals that text.
			GroupDescriptor emptyGroup = new GroupDescriptor(0,0,currentSearchString);
			createGroup = true;
			showDialogChangeGroupsettings(emptyGroup ,createGroup);
			// Refreshes the list right after launching the settings activity, before any result
			// comes back.
			updateListView();
		}
	};

	/**
	 * Copies the descriptor's id, moderation flags and type into extras. It starts the settings
	 * activity with request code 1 for create and 0 for edit, and onActivityResult branches on
	 * that code.
	 */
	private void showDialogChangeGroupsettings(GroupDescriptor group, boolean createGroup){
		Intent intent = new Intent (getContext(), GroupsPreferences.class);
		//starts the activity with putExtras defining the settings, the user can goup through an edit them
		intent.putExtra(INTENT_EXTRA_GROUPID, group.getGroupId());
		intent.putExtra(INTENT_EXTRA_VOICEMODERATED, group.isVoiceModerated());
		intent.putExtra(INTENT_EXTRA_TEXTMODERATED, group.isTextModerated());
		intent.putExtra(INTENT_EXTRA_POSITIONMODERATED, group.isPositionModerated());
		intent.putExtra(INTENT_EXTRA_MODE, group.getType());
		if (createGroup){
			Log.i(TAG, "start activity for group creation!");
			startActivityForResult(intent,1);
		} else {
			startActivityForResult(intent,0);
		}
	}

	private void showGroupDetails(GroupDescriptor descriptor) {
		// Only BRAND_EASYTALK_UH gets the branded style here, and that builder uses this activity
		// rather than the parent context.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	     if(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)){
	          builder = new AlertDialog.Builder(this, R.style.BrandedDialogStyle);
	     }

		StringBuilder details = new StringBuilder("");

		// The name line is built before the type check, but the dialog is shown only when type is
		// not -1. The type indexes mode_array directly, so type 1 shows the array's second entry.
		details.append("\n" + res.getString(R.string.group_details_group) + descriptor.getGroupName());
		String[] modeArray = res.getStringArray(R.array.mode_array);
		if (descriptor!=null && descriptor.type!=-1){
			details.append("\n" + res.getString(R.string.group_prefs_mode) + ": " + modeArray[descriptor.type]);
			MyGroup mygroup = groupListController.getMyGroup(descriptor.getGroupId());
			// Status is owner or none for groups in my list, and the not-implemented text for
			// anything else.
			if (mygroup!=null && mygroup.group!=null ){
				if (getService().getClient().getUserId() == mygroup.group.getOwnerId()) {
					details.append("\n" + res.getString(R.string.group_details_status_owner));
					}
				else {
					details.append("\n" + res.getString(R.string.group_details_status_none));
				}
			}
			else {
				details.append("\n" + res.getString(R.string.group_details_status_notimpl));
			}

			// If a moderation getter throws, the exception is swallowed and the dialog still shows
			// the lines gathered so far.
			try{
			if (descriptor.isVoiceModerated()) {
				details.append("\n" + res.getString(R.string.group_prefs_voice));
			}

			if (descriptor.isTextModerated()) {
				details.append("\n" + res.getString(R.string.group_prefs_text));
			}

			if (descriptor.isPositionModerated()) {
				details.append("\n" + res.getString(R.string.group_prefs_position));
			}
			} catch (Exception e) {
					// ignore
			}
			builder.setMessage(details.toString());

			builder.setNeutralButton(res.getString(R.string.button_ok), null);

			builder.show();
		}

	}

	/**
	 * Each change cancels any pending search and keyboard hide before anything else. Empty text
	 * shows my groups at once and clears currentSearchString. Non-empty text schedules a search
	 * 1000 ms later, so typing "a" then "b" quickly gives one search for "ab" after a second of
	 * quiet. The keyboard is hidden 2500 ms after the last change.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		public void afterTextChanged(final Editable s) {
			//Remove pending updates, if any
			if (updateHandler != null) updateHandler.cancel(true);
			if (hideKeyboardHandler != null) hideKeyboardHandler.cancel(true);

			if (s.length() == 0) {
				if (adapter != null) {
					adapter.setMyGroupData(groupListController.getMyGroups());
					adapter.notifyDataSetChanged();
				}
				currentSearchString = "";
			} else {
				Runnable task;

				task = new Runnable() {
					public void run() {
						// Comparing trimmed text skips repeat searches, so "ab " after a search
						// for "ab" sends nothing.
						if (!currentSearchString.equals(s.toString().trim())) {
							currentSearchString = s.toString().trim();
							groupListController.searchGroups(currentSearchString, false, searchCallback);
						}
					}
				};

				updateHandler = executor.schedule(task, 1000, TimeUnit.MILLISECONDS);
			}
			Runnable task2 = new Runnable() {
				public void run() {
					// Runs on the executor thread, not the UI thread.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.groupFindname)).getWindowToken(), 0);
				}
			};

			hideKeyboardHandler = executor.schedule(task2, 2500, TimeUnit.MILLISECONDS);

		}
	};

	/**
	 * Events that change the lists refresh the view, and request and invite notifications are
	 * ignored. A switch of the active group sends the parent to tab 0, but only while this tab is
	 * visible.
	 */
	private GroupListListener groupListListener = new GroupListListener() {

		@Override
		public void onMyGroupsChanged(Vector groups) {
			updateListView();
		}

		@Override
		public void onGroupOnlineUsersChanged(GroupDescriptor group) {
			updateListView();
		}

		@Override
		public void onGroupListUpdate(GroupDescriptor[] groups) {
			updateListView();
		}

		@Override
		public void onRequestNotification(MyRequest req, MyGroup myGroup) {
		}

		@Override
		public void onRequestNotificationCancelled(MyRequest req, MyGroup myGroup) {
		}

		@Override
		public void onGroupInvite(MyGroup group) {
		}

		@Override
		public void onActiveGroupSwitched(GroupDescriptor group) {
			Log.d(TAG, "group changed, active group switched " + group.getGroupName());
			// switch to the first tab if this activity is visible
			if (GroupsActivity.this.activityvisible){
				GroupsActivity.this.parent.switchTab(0);
			}
		}
		@Override
		public void onGroupChanged(GroupDescriptor group) {
			Log.d(TAG, "group changed " + group.getGroupName());
			updateListView();
		}
	};


	SearchGroupCallback searchCallback = new SearchGroupCallback() {

		// The create button stays enabled unless the first result's name equals the search text,
		// ignoring case. For example, searching "Team" with first result "team" disables it, while
		// a match further down does not.
		public void onResult(final Vector<MyGroup> searchResult) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					boolean empty = true;
					if (searchResult.size()>0){
						if (searchResult.get(0).group.getGroupName().equalsIgnoreCase(currentSearchString)){
							empty = false;
						}
					}

					if (PTTService.allowGroupCreation)
						findViewById(R.id.groupButton).setEnabled(empty);

					adapter.setMyGroupData(searchResult);
					adapter.notifyDataSetChanged();
				}
			});
		}

		// Failures are only logged, and the list keeps its previous content.
		public void onRequestFailed(int requestId, int errorCode, String errorDetails) {
				Log.i(TAG, "Search Group failed (ID: " + requestId + " ErrorCode: " + errorCode + " Details: " + errorDetails);
		}
	};

	private SwitchGroupCallback switchGroupCallback = new SwitchGroupCallback(){

		@Override
		public void onGroupSwitchResponse(boolean success) {
			Log.d(TAG, "switch response " + success);
			// Used by both leave and delete; on success the PTT button goes back to the "no group"
			// text.
			if(success){
				parent.setPTTButtonText(res.getString(R.string.group_no_group));
				updateListView();
			}
		}

		@Override
		public void onRequestFailed(int requestId, int errorCode,
				String errorDetails) {
		}

	};

	/**
	 * Any response to a join request refreshes the list; a failed request shows a toast on the UI
	 * thread.
	 */
	private UpdateMyGroupCallback groupRequestCallback = new UpdateMyGroupCallback() {

		@Override
		public void onUpdateMyGroupResponse(int responseType) {
			updateListView();
		}

		@Override
		public void onRequestFailed(int requestId, int errorCode,
				String errorDetails) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), getString(R.string.group_request_failed), Toast.LENGTH_SHORT).show();
				}
			});
		}
	};


	/**
	 * Called from both the UI thread and controller callbacks. A blank or whitespace-only search
	 * posts a reload of my groups through mHandler. Otherwise it starts a new search, whose
	 * results reach the adapter through searchCallback.
	 */
	private void updateListView() {

		if (currentSearchString.trim().equalsIgnoreCase("")) {
			//Reload my groups
			// Ensure to do this on UI thread
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					adapter.setMyGroupData(groupListController.getMyGroups());
					adapter.notifyDataSetChanged();
				}
			});

		} else {
			//Search groups.
			groupListController.searchGroups(currentSearchString, false, searchCallback);
		}
	}

}

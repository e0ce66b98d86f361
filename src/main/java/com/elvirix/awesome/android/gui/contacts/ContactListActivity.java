/*
 * Screen that lists contacts and searches them, built in two steps: onCreateNoService sets up the
 * layout and search box, and onCreateService wires the adapter, the client list listener and the
 * first buddy-list load. Typing in the search box is debounced on a single-thread scheduled
 * executor: a search runs one second after the last change, falling back to the full buddy list
 * when the box is empty, and the keyboard is hidden after 2.5 seconds. Client list events and
 * search results end in rebuildUserList, which redraws the adapter on the UI thread. Tapping a row
 * opens ContactActivity, and an OK result starts a chat through the parent tab activity.
 */
package com.elvirix.awesome.android.gui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.api.clients.SearchUserCallback;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ContactListActivity extends PTTServiceActivity {

	private final String TAG = this.getClass().getSimpleName();
	private ContactAdapter contactAdapter = null;
	private ClientListController clientListController = null;
	/**
	 * One thread, so the search and keyboard tasks run one at a time in scheduling order; it is
	 * shut down in onDestroy.
	 */
	private ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor();
	/**
	 * Kept so that the next keystroke can cancel a search that has not yet run.
	 */
	private ScheduledFuture<?> updateHandler = null;

	private ScheduledFuture<?> hideKeyboardHandler = null;

	private TextView textView = null;

	private boolean longItemPress = false;
	private ElvirixTabActivity parent = null;
	private ClientData currentSelection = null;
	/**
	 * Last term scheduled for search; compared ignoring case, so typing "Bob " after "bob" trims
	 * to an equal term and schedules no new search.
	 */
	private String lastNeedle = "";
	private ClientDescriptor lastSpeaker = null;
	private static ContactListActivity INSTANCE = null;
	
	public ContactListActivity() {
		// The static instance is the most recently constructed activity; ContactAdapter reads
		// isLastSpeaker through it.
		INSTANCE = this;
	}
	
	public static ContactListActivity getInstance() {
		return INSTANCE;
	}

	/**
	 * Any add, remove or change only redraws the list; the vector passed in is ignored and the
	 * adapter data is not replaced.
	 */
	private ClientListListener clientlistListener = new ClientListListener() {

		@Override
		public void onClientRemoved(Vector clientList) {
			rebuildUserList();
		}

		@Override
		public void onClientChanged(Vector clientList) {
			rebuildUserList();
		}

		@Override
		public void onClientAdded(Vector clientList) {
			rebuildUserList();
		}
	};

	/**
	 * If the adapter does not exist yet, bindListeners tries to build it; the notification is then
	 * posted to the UI thread, so callers on other threads can use this method.
	 */
	public void rebuildUserList() {
		if (contactAdapter == null) {
			bindListeners();
		}
		if (contactAdapter != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contactAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(final Editable s) {
			// Each new edit cancels the pending search and keyboard tasks, so only the latest
			// edit's timers survive.
			if (updateHandler != null) {
				updateHandler.cancel(true);
			}

			if (hideKeyboardHandler != null) {
				hideKeyboardHandler.cancel(true);
			}

			final String needle = s.toString().trim();

			if (!needle.equalsIgnoreCase(lastNeedle)) {
				lastNeedle = needle;

				Runnable searchTask = new Runnable() {
					@Override
					public void run() {
						// Reads lastNeedle when the task runs rather than capturing the term, and
						// reloads the buddy list on the UI thread because that touches the
						// adapter.
						if (lastNeedle.length() > 0) {
							performSearch(lastNeedle);
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getUsersFromObjectStore();
								}
							});
						}
					}
				};
				// Debounce: typing "a", "ab", "abc" within a second leaves only one search, for
				// "abc", one second after the last key.
				updateHandler = executor.schedule(searchTask, 1,
						TimeUnit.SECONDS);
			}

			Runnable hideKeyBoard = new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							((EditText) findViewById(R.id.searchUser))
									.getWindowToken(), 0);
				}
			};
			// Rescheduled on every edit, even when the term is unchanged, so the keyboard hides
			// 2.5 seconds after the last edit.
			hideKeyboardHandler = executor.schedule(hideKeyBoard, 2500,
					TimeUnit.MILLISECONDS);
		}
	};

	private OnItemClickListener listItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			if (longItemPress) {
				// A flagged long press ends the current call instead of opening the details
				// screen, then clears the flag.
				getService().stopCall(false);
				longItemPress = false;
			} else {
				ClientData client = (ClientData) contactAdapter.getItem(pos);
				Log.i(TAG, "user clicked " + client.getAlias());
				Intent contactDetails = new Intent(ContactListActivity.this,
						ContactActivity.class);
				contactDetails.putExtra("clientId", client.getUserId());
				contactDetails.putExtra("userAlias", client.getAlias());
				contactDetails.putExtra("userName", client.getUsername());
				contactDetails.putExtra("userStatus", client.getStatusId());
				contactDetails.putExtra("hasPosition", client.hasPosition());
				contactDetails.putExtra("currentGroupId",
						client.getDescriptor().currentGroupId);
				currentSelection = client;
				// Request code 11 is matched in onActivityResult; currentSelection remembers which
				// client the result refers to.
				startActivityForResult(contactDetails, 11);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// On resume the list is refreshed from the current search text, or from the buddy list
		// when the box is empty; this and the volume stream setting only happen once the service
		// exists.
		if (getService() != null) {
			if(textView!= null){
			String searchtext = textView.getText().toString().trim();

			if (searchtext.length() > 0) {
				performSearch(searchtext);
			} else {
				getUsersFromObjectStore();
			}
		}
			
		setVolumeControlStream(AndroidAudioManager.audioStream);
			
		}
	}

	@Override
	public void onDestroy() {
		// Cancels pending searches and keyboard tasks and detaches the listener, so the controller
		// stops calling into this activity.
		executor.shutdownNow();
		if (clientListController != null) {
			clientListController.removeListener(clientlistListener);
		}
		super.onDestroy();
	}

	@Override
	public void onCreateNoService() {
		setContentView(R.layout.contactlist);
		textView = (TextView) findViewById(R.id.searchUser);
		textView.addTextChangedListener(textWatcher);
		textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// For the six listed brands the search box gets a bordered background, and if the
		// colorText resource is white its text uses colorPrimary instead.
		if(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2)
				|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)
				|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)){
			textView.setBackgroundResource(R.drawable.edittext_border);
			if(getResources().getColor(R.color.colorText) ==Color.WHITE ){
				textView.setTextColor(getResources().getColor(R.color.colorPrimary));
			}
			
			
		}
		// The hosting tab activity, used later to open a chat.
		parent = (ElvirixTabActivity) this.getParent();
	}

	@Override
	public void onCreateService() {
		// Runs once the service is available: builds the adapter, attaches the listener and shows
		// the buddy list at once.
		clientListController = getService().getClientListController();
		contactAdapter = new ContactAdapter(this, getService());

		if (clientListController != null) {
			clientListController.addListener(clientlistListener);
		}

		ListView lv = (ListView) findViewById(R.id.searchUserResults);
		lv.setAdapter(contactAdapter);
		lv.setOnItemClickListener(listItemClickListener);

		getUsersFromObjectStore();
	}

	/**
	 * Same wiring as onCreateService, used by rebuildUserList when no adapter exists; if the list
	 * view is not found, no adapter is created and rebuildUserList then skips the redraw.
	 */
	private void bindListeners() {
		if (getService() != null) {
			clientListController = getService().getClientListController();
			ListView lv = (ListView) findViewById(R.id.searchUserResults);
			if (lv == null) {
				return;
			}
			contactAdapter = new ContactAdapter(this, getService());
			lv.setAdapter(contactAdapter);

			if (clientListController != null) {
				clientListController.addListener(clientlistListener);
			}

			lv.setOnItemClickListener(listItemClickListener);
		}
	}

	/**
	 * Loads the buddy list into the adapter; if getBuddyList throws IllegalArgumentException, the
	 * error is logged and the previous data stays. Without a controller the list is emptied.
	 */
	private void getUsersFromObjectStore() {
		if (clientListController != null) {
			try {
				contactAdapter.setData(clientListController.getBuddyList());
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "Exception while trying to get buddy list " + ex);
			}
		} else {
			contactAdapter.setData(new Vector<ClientData>());
		}
		rebuildUserList();
	}

	/**
	 * Asynchronous: results arrive in the callback and are copied into a new vector before being
	 * handed to the adapter on the UI thread. A failed request is only logged, leaving the list as
	 * it was.
	 */
	private void performSearch(final String pattern) {
		clientListController.searchUsers(pattern, true,
				new SearchUserCallback() {
					@Override
					public void onResult(Vector<ClientData> users) {
						final Vector resultData = new Vector(users);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								contactAdapter.setData(resultData);
								rebuildUserList();
							}
						});
					}

					@Override
					public void onRequestFailed(int id, int errorCode,
							String details) {
						Log.e(TAG, "SearchRequestFailed (ID: " + id
								+ " ErrorCode: " + errorCode + " Details: "
								+ details);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from the details screen opens a chat with the client that was tapped.
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			parent.startChat(currentSelection);
		}
	}

	public void setLastSpeaker(ClientDescriptor client) {
		lastSpeaker = client;
	}

	public boolean isLastSpeaker(int userId) {
		return (lastSpeaker != null && lastSpeaker.userId == userId);
	}
	/**
	 * Finds the row position by treating the checkbox's parent as the row and that row's parent as
	 * the ListView, then adds or removes the user id in the controller's selection, which
	 * ContactAdapter reads back to set the checkbox on redraw.
	 */
	public void onCheckboxClicked(View view) {
	    // Is the view now checked?
	    boolean checked = ((CheckBox) view).isChecked();
	    ListView lv = (ListView)((View)view.getParent()).getParent();
	    int position = lv.getPositionForView((View)view.getParent());
	    ClientData client = (ClientData)contactAdapter.getItem(position);
	    
	    if(checked) {
	    	clientListController.addContactToSelection(client.getUserId());
	    } else {
	    	clientListController.removeContactFromSelection(client.getUserId());
	    }
	}
}

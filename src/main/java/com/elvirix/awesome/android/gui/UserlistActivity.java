/*
 * Lists the users of the current group in a ListView backed by UserlistAdapter and keeps it in
 * step with ClientListController through clientlistListener. onCreateNoService sets the layout,
 * the tab parent and the resources. onCreateService and onResume call rebuildUserList, which on
 * its first successful pass creates the adapter and registers the listener, and after that only
 * refreshes. Tapping a user opens a dialog whose item index selects the action. The last speaker
 * is held here, and UserlistAdapter queries it through the static getInstance.
 */
package com.elvirix.awesome.android.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.util.ArrayList;
import java.util.Vector;

public class UserlistActivity extends PTTServiceActivity  {

	private final String TAG = this.getClass().getSimpleName();

	private static UserlistActivity INSTANCE = null;
	private static final Boolean debug = false;

	private ElvirixTabActivity parent = null;
	private Resources res = null;
	private ClientListController clientlistController;

	// adapter for the list
	private UserlistAdapter userAdapter = null;
	private ClientDescriptor lastSpeaker = null;

	/**
	 * The listener that receives value changes in the ClientListController 
	 * and updates the list accordingly.
	 */
	private ClientListListener clientlistListener = new ClientListListener() {

		// Every kind of change triggers the same full reload through rebuildUserList, and the
		// passed vectors are not used.
		@Override
		public void onClientRemoved(Vector oldClients) {
			rebuildUserList();
		}

		@Override
		public void onClientChanged(Vector newClients) {
			rebuildUserList();
		}

		@Override
		public void onClientAdded(Vector addedClients) {
			rebuildUserList();
		}
	};

	/**
	 * Listener for a click on the list item for a callparty. Shows a context menu.
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

			// get the groupmember on which the user clicked
			final ClientData groupmember = (ClientData) userAdapter.getItem(position);
			// getItem returns null for a position beyond the data, and the click is then ignored.
			if (groupmember == null)
				return;

			ArrayList<String> menu = new ArrayList<String>();

			// If formatting the call label with the alias throws, the unformatted label is used
			// instead, so index 0 is still the call entry.
			try {
				menu.add(String.format(res.getString(R.string.users_context_menu_call), groupmember.getAlias()));
			} catch (Exception ex) {
				menu.add(res.getString(R.string.users_context_menu_call));
				Log.w(TAG, ex.getMessage(), ex);
			}

			// Items are added in a fixed order: call at 0, chat at 1, a map entry at 2 only when
			// the map is allowed and not excluded, then add-contact last if the member is not a
			// buddy. Add-contact therefore lands at 2 without the map entry and at 3 with it.
			menu.add(res.getString(R.string.users_context_menu_chat));
			// Map
			if (getService() != null && getService().getClient() != null && getService().getClient().isMapAllowed()
					&& res.getString(R.string.exclude_map).equalsIgnoreCase("false")) {
				if (groupmember.hasPosition()) {
					menu.add(res.getString(R.string.users_context_menu_show_position));
				} else {
					Log.e(TAG, "Groupmember " + groupmember + " has no position!");
					menu.add(res.getString(R.string.users_context_menu_no_position));
				}
			}
			if (!isInContactList(groupmember.getUserId())) //not in contactlist
				menu.add(res.getString(R.string.users_context_menu_add_buddy));

			CharSequence[] modes = new CharSequence[menu.size()];
			menu.toArray(modes);

			// create a dialog with the actions for this groupmember
			AlertDialog.Builder builder = new AlertDialog.Builder(UserlistActivity.this);

			// The four EasyTalk brands get the branded dialog style; every other brand keeps the
			// default builder.
			if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) ||
					AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
					AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
					AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) {

				builder = new AlertDialog.Builder(UserlistActivity.this, R.style.BrandedDialogStyle);
			}
			builder.setTitle(groupmember.getAlias());
			builder.setItems(modes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface di, int which) {
					switch(which) {
					// Call starts a session whose id array holds the member's id and the local
					// user's id.
					case 0:
						// CALL
						getService().startSession(new int[] { groupmember.getUserId(), getService().getClient().getUserId() });
						break;
					case 1:
						// CHAT
						parent.startChat(groupmember);
						break;
					// Index 2 repeats the map check to tell the map entry apart from add-contact.
					// With the map, it follows the member and switches to tab 1; without it, it
					// adds the buddy and opens the direct-call tab. When the map is shown, the
					// no-position entry also leads to following.
					case 2:
						// SHOW POSITION
						if (getService() != null && getService().getClient() != null) {
							if(getService().getClient().isMapAllowed() && getResources().getString(R.string.exclude_map).equalsIgnoreCase("false")) {
								getService().setUserIdToFollow(groupmember.getUserId());
								parent.switchTab(1);
							} else {
								//add to contactlist 
								clientlistController.addBuddy(clientlistController.getClientData(groupmember.getUserId()));
								parent.switchTabByTag(getResources().getString(R.string.TabNameDirectCall));
							}
						}
						break;
					// Index 3 exists only when the map entry took index 2 and the member is not
					// yet a contact.
					case 3:
						//add to contactlist 
						clientlistController.addBuddy(clientlistController.getClientData(groupmember.getUserId()));
						parent.switchTabByTag(getResources().getString(R.string.TabNameDirectCall));
						break;
					}
				}
			});

			//TM7 Functionality
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					//TM7 functionality
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Only key-down events are handled, and returning false leaves the key to
						// the dialog's default handling.
						ListView lv =null;
						if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							Log.d(TAG,"TM7 switch tab to right level "+ PTTService.getInstance().tm7level);
							lv = ((AlertDialog)dialog).getListView();
							setItemSelection(lv, 1);
							return false;
						}
						if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							Log.d(TAG,"TM7 switch tab to left level "+ PTTService.getInstance().tm7level);
							lv = ((AlertDialog)dialog).getListView();
							setItemSelection(lv, 0);
							return false;
						}

						if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
							Log.d(TAG,"TM7 center "+ PTTService.getInstance().tm7level);
							// click the currently selected item
							lv =  ((AlertDialog)dialog).getListView();
							// With no selection (-1) the centre key is consumed without a click.
							// Otherwise a row view is built from the adapter so that
							// performItemClick reaches the items listener above.
							int selection = lv.getSelectedItemPosition();

							if(selection<0)
								return true;
							try {
								lv.performItemClick(lv.getAdapter().getView(selection, null, null), selection, lv.getAdapter().getItemId(selection));
							} catch (Exception e) {
								Log.e(TAG, "ListItem not accessible " + e);
							}
							return true;
						} else if(keyCode== KeyEvent.KEYCODE_BACK) {
							// BACK dismisses the dialog yet still falls through to return false.
							dialog.dismiss();
						} else {
							Log.d(TAG, "TM7 delivers key Code "+keyCode);
							return false;
						}
					}
					return false;
				}
			});

			// show the dialog
			AlertDialog alert = builder.create();
			alert.show();
		}
	};


	public UserlistActivity() {
		INSTANCE = this;
	}

	public static UserlistActivity getInstance() {
		return INSTANCE;
	}

	/**
	 * checks if the user with the given id is in the contactlist
	 * @param userid
	 * @return true if user in contactlist, false otherwise
	 */
	private boolean isInContactList(int userid) {
		// Relies on clientlistController, which bindListeners sets; a user without a buddy entry
		// gets the add-contact item.
		return clientlistController.getBuddy(userid) != null;
	}

	public void onCreateNoService() {
		if(debug) Log.d(TAG, "onCreateNoService()");
		setContentView(R.layout.userlist);
		parent = (ElvirixTabActivity) this.getParent();
		res = getResources();
	}

	public void onCreateService() {
		if(debug) Log.d(TAG, "onCreateService()");
		rebuildUserList();
	}

	public void onResume() {
		if(debug) Log.d(TAG, "onResume()");
		rebuildUserList();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Detaching the listener stops controller changes from calling rebuildUserList on this
		// destroyed activity.
		if (clientlistController != null) {
			clientlistController.removeListener(clientlistListener);
		}
		super.onDestroy();
	}

	private void bindListeners() {
		if (getService() != null) {

			// The controller is taken even when the list view turns out to be missing.
			clientlistController = getService().getClientListController();

			ListView userlist = (ListView) findViewById(R.id.userlist);

			// Without the list view no adapter is created, so userAdapter stays null and the next
			// rebuildUserList tries binding again.
			if (userlist == null) {
				return;
			}

			userAdapter = new UserlistAdapter(this, this.getService());
			userlist.setAdapter(userAdapter);
			if (clientlistController != null) {
				clientlistController.addListener(clientlistListener);
			}
			userlist.setOnItemClickListener(listItemClickListener);
		}
	}

	/**
	 * Reacts to change events for the userlist
	 * 
	 */
	public void rebuildUserList() {
		// Binding is attempted lazily here because getService() may still be null; until binding
		// succeeds, the call does nothing.
		if (userAdapter==null) {
			bindListeners();
		}
		if (userAdapter != null) {  // gibt es schon eine Liste
			// The adapter reloads its data inside notifyDataSetChanged and the ListView refreshes
			// from it, so both are posted to the UI thread whichever thread calls in.
			runOnUiThread(new Runnable() { 
				public void run() {
					userAdapter.notifyDataSetChanged();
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

	public boolean isLastSpeaker(ClientDescriptor  clientTest) {
		if (clientTest != null) {
			return isLastSpeaker(clientTest.userId);
		}
		return false;
	}

	/**
	 * Matches by userId only, and gives false while no last speaker is set.
	 */
	public boolean isLastSpeaker(int userId) {
		if (lastSpeaker!=null && lastSpeaker.userId==userId) {
			return true;
		}
		return false;
	}


}

/*
 * Shows one contact's name, status image and favorite checkbox, above a list of actions built in
 * two steps. onCreateNoService reads the contact fields from the intent extras and adds the call
 * and chat rows. onCreateService then adds a show-position row and an invite row when the service
 * and group rights allow them. The index of a tapped row picks the action, so the order in which
 * rows are added decides which action each index runs. The checkbox adds the contact to the client
 * list controller's buddies or removes it from them.
 */
package com.elvirix.awesome.android.gui.contacts;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.ArrayList;

/**
 *
 * Shows a contact with its status, a favorite marker and a list of actions
 * (call, chat, show position, invite to the current group).
 *
 */
public class ContactActivity extends PTTServiceActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Values start from the intent extras. onCreateService replaces the position and group fields
     * with live ClientData when the controller knows the contact.
     */
    private int userId = -1;
    private String userAlias = "";
    private int userStatus = -1;
    private boolean userHasPosition = false;
    private int userCurrentGroupId = -1;
    /**
     * The rows are call (0), chat (1), an optional show position row, and an optional invite row
     * (2 without show position, 3 with it).
     */
    private ArrayList<String> buttonsNames = null;
    private ClientData contact = null;
    private GroupListController groupListController = null;
    private ClientListController clientListController = null;
    /**
     * The group the local user is currently in, which is the target of the invite action. It stays
     * -1 if there is no current group.
     */
    private int currentGroupId = -1;

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (contact == null) {
                Log.e(TAG, "contact is null");
            }
            if (isChecked) {
                if (contact != null) {
                    // The buddy is only added when ClientData was found, because addBuddy needs
                    // the contact object.
                    clientListController.addBuddy(contact);
                }
            } else {
                clientListController.removeBuddy(contact);
            }

        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int whichanswer, long id) {

            // When show position was not added, invite sits at index 2. For that reason, case 2
            // falls through to the invite unless its row is show position.
            switch (whichanswer) {
            case 0:
                // Starts a session containing the contact and the local user.
                getService().startSession(new int[]{ userId, getService().getClient().getUserId() });
                finish();
                break;
            case 1:
                startChat();
                break;
            case 2:
                if (getService() == null || getService().getClient() == null) {
                    break;
                }
                // Compares the row text rather than the index, because row 2 is either show
                // position or invite.
                if (buttonsNames.get(whichanswer).equals(getResources().getString(R.string.users_context_menu_show_position))) {
                    if (contact != null) {
                        clientListController.addBuddy(contact);
                    }
                    // Marks the contact to be followed, then switches to tab 1. This activity
                    // closes only if the tab activity exists.
                    getService().setUserIdToFollow(userId);
                    if(ElvirixTabActivity.getInstance() != null) {
                        ElvirixTabActivity.getInstance().switchTab(1);
                        finish();
                    }
                    break;
                }
                // row 2 is the invite here
            case 3:
                groupListController.inviteGroupMember(currentGroupId, userId, null);
                finish();
                break;
            }
        }
    };

    @Override
    public void onCreateNoService() {
        // The starting intent must carry extras. Missing numeric values fall back to -1 and
        // missing flags to false.
        Bundle extras = getIntent().getExtras();
        userId = extras.getInt("clientId", -1);
        userAlias = extras.getString("userAlias");
        userStatus = extras.getInt("userStatus", -1);
        userHasPosition = extras.getBoolean("hasPosition", false);
        userCurrentGroupId = extras.getInt("currentGroupId", -1);

        buttonsNames = new ArrayList<String>();

        try {
            // The call label is formatted with the alias. If formatting throws, the plain label is
            // used instead, so the call row always exists at index 0.
            buttonsNames.add(String.format(getResources().getString(R.string.users_context_menu_call), userAlias));
        } catch (Exception ex) {
            buttonsNames.add(getResources().getString(R.string.users_context_menu_call));
            Log.w(TAG, ex.getMessage(), ex);
        }
        buttonsNames.add(getResources().getString(R.string.users_context_menu_chat));
    }

    @Override
    public void onCreateService() {

        LayoutInflater li;
        li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.contact, null);
        setContentView(v);
        CheckBox checkBox = (CheckBox) findViewById(R.id.ContactFavoriteMarker);
        ((TextView) findViewById(R.id.ContactUserName)).setText(userAlias);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById(R.id.Header).setBackgroundColor(Color.LTGRAY);
            ((TextView) findViewById(R.id.ContactUserName)).setTextColor(Color.BLACK);
        }

        PTTService service = getService();

        PTTClient client = service.getClient();
        if (client != null) {
            groupListController = getService().getGroupListController();
            clientListController = getService().getClientListController();
            contact = clientListController.getClientData(userId);
            
            // A contact not in the client list is looked up in the search results next.
            if(contact == null) contact = clientListController.getClientDataFromSearch(userId);

            if (contact != null) {
                userHasPosition = contact.hasPosition();
                userCurrentGroupId = contact.getDescriptor().currentGroupId;
            }
            // Show position is offered only when all of these hold: maps are allowed, the contact
            // has a position, the exclude_map resource reads "false", and the contact is in this
            // client's group or the ShowContacts property is on. The contains check keeps the row
            // from being added twice.
            if (client.isMapAllowed() && userHasPosition
                    && getResources().getString(R.string.exclude_map).equalsIgnoreCase("false")
                    && (userCurrentGroupId == client.getGroupId() || client.getBoolProperty(
                            "user.ptt.gui.geoMapPanel.ShowContacts", false))
                            && !buttonsNames.contains(getResources().getString(R.string.users_context_menu_show_position))) {
                buttonsNames.add(getResources().getString(R.string.users_context_menu_show_position));
            }

            if (groupListController != null) {
                if (groupListController.getCurrentMyGroup() != null && groupListController.getCurrentMyGroup().group != null) {
                    currentGroupId = groupListController.getCurrentMyGroup().group.getGroupId();
                    // Invite needs one of these: this client owns the current group, has moderator
                    // or operator rights in it, or the group type is 0.
                    if ((groupListController.getCurrentMyGroup().group.getOwnerId() == client.getUserId())
                            || groupListController.getCurrentMyGroup().rights.isModerator()
                            || groupListController.getCurrentMyGroup().rights.isOperator()
                            || (groupListController.getCurrentMyGroup().group.type == 0)) {
                     if(!buttonsNames.contains(getResources().getString(R.string.users_context_menu_invite))) {                              
                         buttonsNames.add(getResources().getString(R.string.users_context_menu_invite));
                     }
                    }
                }
            }

            // check if the user exists in the favorites
            if (clientListController.getBuddy(userId) != null) {
                checkBox.setChecked(true);
            }

            // The listener is attached only after the initial check, so setting the saved favorite
            // state does not call addBuddy again.
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);

            StatusDescriptor statusDescriptor = StatusDescriptor.STATUS_UNKNOWN;
            if (service != null) {
                // The status descriptor comes from the status code passed in the extras, not from
                // the live ClientData.
                statusDescriptor = service.getStatusDescriptor(userStatus);
            }

            AndroidPTTClient androidPTTclient = (AndroidPTTClient) service.getClient();
            androidPTTclient.buildStatusImage(v, service, statusDescriptor, userAlias);
        }

        ListView listView = (ListView) findViewById(R.id.ContactControl);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                buttonsNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.requestFocus();
    }

    private void startChat() {
        // Returns result code -1, the value of Activity.RESULT_OK, to the starting activity and
        // closes. No chat is opened here.
        setResult(-1);
        finish();
    }
    
    
    @Override
    public boolean onKeyDown ( int keyCode, KeyEvent event ){
    
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // switch tab to right level            
            Log.d(TAG, "TM7 switch tab to right level " + PTTService.getInstance().tm7level);            
            // The left and right keys change the item selection but still reach the final return
            // false, so these key events are not reported as handled.
            setItemSelection(null,1);
       }  
       else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {    
           // switch tab to left level
           Log.d(TAG, "TM7 switch tab to left level " + PTTService.getInstance().tm7level);            
           setItemSelection(null,0);
       }  
       else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
         
           Log.d(TAG, "TM7 center " + PTTService.getInstance().tm7level);
           ListView listView = (ListView) findViewById(R.id.ContactControl);
           
           int position = listView.getSelectedItemPosition();
           if (position != AdapterView.INVALID_POSITION) {
               // Center simulates a tap on the focused row through the same item click listener. A
               // fresh row view is built for the call.
               listView.performItemClick( listView.getAdapter().getView(position, null, null), position, listView.getAdapter().getItemId(position) );
           }
           
           return true;
       }
       else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
            // Back keeps the default handling, which closes the activity.
            return super.onKeyDown(keyCode, event);
        }
		
		else {
		
			Log.d(TAG, "TM7 delivers key Code " + keyCode);  
      
        } 
    
        return false;
    }
}

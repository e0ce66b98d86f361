/*
 * Shows the open chats of the service in a list inside the parent ChatActivityGroup and keeps that
 * list current. onCreateNoService sets the layout first, and onCreateService then wires the
 * adapter to the list view and shares it with the parent group. It also registers for direct and
 * group chat messages, and each created or changed message from another user refreshes the list.
 * Tapping a row records that chat in the service, then starts ChatActivity under the group's local
 * activity manager and swaps its view in place of the list.
 */
package com.elvirix.awesome.android.gui.chat;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;

/**
 * Activity that presents the list of all open chats
 *
 */
public class ChatListActivity extends PTTServiceActivity implements GenericMessageListener {
    private final String TAG = this.getClass().getSimpleName();
    private static boolean debugMode = false;

	/**
	 * Static handle set to the most recently created instance in onCreateNoService.
	 */
	public static ChatListActivity list;

	/**
	 * Stays null until onCreateService runs, so onResume before that point skips the refresh.
	 */
	private ChatAdapter chatAdapter = null;
	
	
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
			ChatActivityGroup group = (ChatActivityGroup)getParent();
			// The row position indexes the adapter held by the parent group, which is the same
			// adapter registered in onCreateService.
			Chat chat = (Chat) group.getChatAdapter().getItem(pos);
			
			if (chat != null) {
				getService().setChatUser(chat.getId());
			}
			// Runs even when the row has no chat. startChatWindow then uses whatever chat user the
			// service already holds, and returns false if that user is not a valid open chat.
			startChatWindow();
		}
	};
	
	@Override
	protected void onResume() {
		
		if (debugMode) Log.d(TAG, "onResume");
		
		super.onResume();
		
		// Makes the hardware volume keys adjust the stream the app's audio manager plays on.
		setVolumeControlStream(AndroidAudioManager.audioStream);
		
		if (chatAdapter != null) updateList();
	}
	
	
	@Override
	public void onCreateNoService() {
		if (debugMode) Log.d(TAG, "onCreateNoService");
		
		list = this;
		setContentView(R.layout.chatlist);
	}
	
	@Override
	public void onCreateService() {
		if (debugMode) Log.d(TAG, "onCreate");
		
		PTTService service = getService();

		// Each listener added here is removed in onDestroy, so a destroyed activity is no longer
		// notified.
		service.getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE).addListener(this);
		service.getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE).addListener(this);
				
		ListView chatListView = (ListView) findViewById(R.id.chatlist);
		chatAdapter = new ChatAdapter(this, service);
		chatListView.setAdapter(chatAdapter);
		ChatActivityGroup group = (ChatActivityGroup)getParent();
		// The group keeps this adapter so that row clicks resolve against the same data the list
		// shows.
		group.setChatAdapter(chatAdapter);
		chatListView.setOnItemClickListener(listItemClickListener);
		
		if (chatAdapter != null) updateList();
	}
	
	@Override
	protected void onDestroy() {
		if (getService() != null && getService().getMessageController() != null) {
			getService().getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE).removeListener(this);
			getService().getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE).removeListener(this);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown ( int keyCode, KeyEvent event ) {
	    
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
		
            // Without the easytalk branding, the parent group handles back. With easytalk plus the
            // overview branding, back jumps to the "overview" tab. With easytalk alone, the
            // default handling runs.
            if (!PTTService.currentBrandingEasytalk) {
                ChatActivityGroup group = ChatActivityGroup.group;
                group.back();
                return true;
            } else if(PTTService.currentBrandingOverview) {
                ElvirixTabActivity.getInstance().switchTabByTag("overview");
                return true;
            }
		
        }
    
        return super.onKeyDown(keyCode, event);
        
    }
	
	public void updateList() {
		// setData and the notification are both posted to the UI thread, since updateList is also
		// called from the message listener.
		runOnUiThread(new Runnable() {
            public void run() {
            	ChatListActivity.this.chatAdapter.setData(getService().getOpenChats());
            	ChatListActivity.this.chatAdapter.notifyDataSetChanged();                        
            }
        });
	}
	
	private boolean startChatWindow() {
		
		PTTService service = getService();
		
		if (service == null) { return false; }
		
		// The service holds the selected chat id, which the row click sets. A negative value means
		// no chat is selected.
		int currentChat = service.getChatUser();
		
		if (debugMode) Log.d(TAG, "chatUser: " + currentChat);
		
		if (currentChat < 0) { return false; }
						
		// A stale id with no open chat stops here, before any activity is started.
		if (service.getOpenChats().get(currentChat) == null) { return false; }
		
		Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
    	intent.putExtra("activeChat", currentChat);
    	
    	// Every chat is started under the single id "show_chat", and the decor view of the started
    	// activity then replaces the group's current content.
    	View childChatWindow = ChatActivityGroup.group.getLocalActivityManager()
				.startActivity("show_chat", intent.addFlags
						(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();

    	ChatActivityGroup.group.replaceView(childChatWindow);
		return true;
	}

    @Override
    public void onMessageArrived(GenericMessage message) {
        //Not needed here.
    }

    @Override
    public void onMessageDeleted(GenericMessage message, boolean removedByUser) {
        //Not needed here.
    }

    @Override
    public void onMessageCreatedOrChanged(GenericMessage message, boolean isNewMessage) {

        if (message.getSender() == null) {
            Log.e(TAG, "received message from sender 'null' ");
            return;
        }

        // Messages this client sent itself are ignored, so only other users' messages trigger a
        // refresh.
        if ( message.getSenderId() == getService().getClient().getUserId() ) { return; }

        updateList();
    }

    @Override
    public void onControllerLoadOrReset() {
        //Not needed here.
    }
}

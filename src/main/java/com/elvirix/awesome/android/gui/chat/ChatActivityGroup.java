package com.elvirix.awesome.android.gui.chat;

import android.Manifest;
import android.app.ActivityGroup;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;

import de.zaldevex.telco.voip.api.messaging.Chat;

import java.util.ArrayList;

public class ChatActivityGroup extends ActivityGroup {

    private final String TAG = getClass().getSimpleName();


    private ArrayList<View> history;
	public static ChatActivityGroup group;
	
	protected static final int REQUEST_CODE_FILE_SELECTOR = 4712;

	private ElvirixTabActivity parent;


	private static String fileChooserDialogTitle = "";
	private Chat activeChat = null;
	private boolean debugMode = false;
    private ChatAdapter chatAdapter = null;

    
    /**
     * This static listener goes through the static group, so it relies on onCreate having run. The
     * chat is marked read before the chooser opens, and the chosen file comes back in
     * onActivityResult under REQUEST_CODE_FILE_SELECTOR.
     */
    public static View.OnClickListener fileButton = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			if (group.getActiveChat() == null) {
				return;
			}
			group.getActiveChat().setRead();
			ElvirixTabActivity.getInstance().updateChatTab();
			
			Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), fileChooserDialogTitle);
			try {
				group.startActivityForResult(intent, REQUEST_CODE_FILE_SELECTOR);

				
			} catch (ActivityNotFoundException ex) {
				// no file chooser available, nothing to do
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (debugMode) {
			Log.d(TAG, "OnCreate ");
		}
		
		super.onCreate(savedInstanceState);
		this.history = new ArrayList<View>();
		
		// Set after super.onCreate, because static listeners and ChatAdapter reach this instance
		// through group.
		group = this;
		parent = (ElvirixTabActivity)this.getParent();
		
		View view = getLocalActivityManager().startActivity("ChatListActivity", new Intent(this, ChatListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		replaceView(view);
		
		fileChooserDialogTitle = getString(R.string.app_name);
	}

	/**
	 * The history never grows past two views. The root chat list stays at index 0 and whatever
	 * sits above it is replaced. For example, [list, chatA] plus chatB gives [list, chatB].
	 */
	public void replaceView(View v) { //will be our replace view method
		//dropping our current/top view if it is not the root view
		
		if(history.size()>1)
			history.remove(history.size()-1);
		
		//adding the view (v) we are give to the Arraylist which implements the Stack style
		history.add(v);
		//showing the given view
		setContentView(v);
	}

	/**
	 * With a chat on top, this pops it and resets the chat user to -1 so that onResume does not
	 * reopen it. With only the root left, the group finishes.
	 */
	public void back() { //this will be our back method
	
		if (debugMode) {
			Log.d(TAG, "going back");
		}
		// if not root activity

		if (history.size() > 1) {
			
			// get current activity view
			ChatActivity currentActivity = (ChatActivity)getLocalActivityManager().getActivity("show_chat");
			// set active chat window not active because it will not be pausing
			if (currentActivity != null) {
				currentActivity.setInactive();
			}
			// don't reopen chat on resume
			PTTService.getInstance().setChatUser(-1);
			// remove current activity from list
			history.remove(history.size() - 1);
			// show previous view in queue
			setContentView(history.get(history.size() - 1));
			
			ChatListActivity.list.updateList();
		} else {
			finish();
		}

	}

	@Override
	public void onBackPressed() {

		group.back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back handling depends on the branding flags. Other keys, and the easytalk branch without
		// the overview tab, go to the parent tab activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (PTTService.currentBrandingEasytalk) {
				if (PTTService.currentBrandingOverview) {
					// just go back to overview tab
					ElvirixTabActivity.getInstance().switchTabByTag("overview");
					return true;
				} else {
					if (parent == null) {
						return false;
					}
				}
			} else {
				// save current tab for restoring on resume
				if (ElvirixTabActivity.getInstance() != null) {
					ElvirixTabActivity.getInstance().saveCurrentTab();
				}
				back();
				return true;
			}
		}
		return parent.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return parent.onKeyUp(keyCode, event);
	}
	
	public void setChatAdapter (ChatAdapter chatAdapter) {
	    this.chatAdapter = chatAdapter;
    }
	public ChatAdapter getChatAdapter () {
	    return this.chatAdapter;
    }
	@Override
	protected void onResume() {

		if (debugMode) {
			Log.d(TAG, "onResume");
		}

		// The chat user code decides what to show: -2 pops back to the chat list when a chat view
		// is on top, -1 opens nothing, and any other value is the key of an open chat to show. A
		// key with no open chat leaves the view unchanged.
		int activeChat = (PTTService.getInstance().getChatUser());

		// -2: return to the chat list, -1: no chat to open
		if (activeChat == -2 && history.size() > 1) {
			back();
		} else if (activeChat != -1) {
			Chat chat = PTTService.getInstance().getOpenChats().get(activeChat);
			if (chat != null) {

				Intent showChatIntent = new Intent(this, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				showChatIntent.putExtra("activeChat", activeChat);
                // All chats share one local activity id, so back() and onPause can find it.
                View view = getLocalActivityManager().startActivity("show_chat", showChatIntent).getDecorView();
                replaceView(view);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (debugMode) {
			Log.d(TAG, "onPause");
		}
		
		ChatActivity currentActivity = (ChatActivity)getLocalActivityManager().getActivity("show_chat");
		// set active chat window not active because it will not be pausing
		if (currentActivity != null) {
			currentActivity.setInactive();
		}
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// Every outcome here reaches ChatActivity: a cancel, missing data or an exception passes
		// null to attachFile.
		case REQUEST_CODE_FILE_SELECTOR:
			if (resultCode == RESULT_OK && data != null) {
				try {
					if (debugMode) {
						Log.d(TAG, "file selected: " + data.getDataString());
					}
                    ChatActivity.instance.attachFile(data.getData());
				} catch (Exception e) {
					Log.e(TAG, "File select error", e);
					ChatActivity.instance.attachFile(null);
				}
			} else {
				if (debugMode) {
					Log.d(TAG, "no file selected");
				}
				ChatActivity.instance.attachFile(null);
			}
			break;

            // image captured
            case PTTService.CAMERA_PICTURE_REQUEST:
                if (resultCode == RESULT_OK && PTTService.imageUri != null) {
                    ChatActivity.instance.attachFile(PTTService.imageUri);
                }
                break;
            // storage permission requested before capturing an image
            case PTTService.CAMERA_REQUEST_CODE:
                if (ContextCompat.checkSelfPermission(this.getParent(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, PTTService.CAMERA_PICTURE_REQUEST);
                }
                break;
            default:
                break;
        }
    }

	public Chat getActiveChat() {
		return activeChat;
	}

	public void setActiveChat(Chat activeChat) {
		this.activeChat = activeChat;
	}
}

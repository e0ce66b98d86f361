/*
 * Shows the messages of one chat and sends text, files and camera pictures into it.
 * onCreateService registers the activity as listener on the direct and group message handlers,
 * picks the chat named by the intent extra, and wires the buttons and the list adapter; the
 * message callbacks then refresh the list. send() takes the input text and the pending attachment
 * URI, resolves the URI to a file path and queues a SendMessageTask on the service executor, which
 * reads or shrinks the file and submits it. The pending attachment and the unsent text are static,
 * so they carry over to a newly created instance of the activity.
 */
package com.elvirix.awesome.android.gui.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;

import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class ChatActivity extends PTTServiceActivity implements GenericMessageListener {
	
	private final String TAG = getClass().getSimpleName();
	/**
	 * Gates the Log.d tracing and the null-handler errors in the lifecycle and message callbacks.
	 */
	private boolean debug = true;

	/**
	 * One mebibyte, 1048576 bytes; image attachments larger than this are scaled down before they
	 * are sent.
	 */
	private static int MB = 1024*1024;

	/**
	 * Chat shown on screen; null when the id from the intent is not found among the open chats, in
	 * which case send, updateList and initChatWindow do nothing.
	 */
	private Chat activeChat = null;

	private GenericMessageTypeHandler privateMessageController = null;
	private GenericMessageTypeHandler groupMessageController = null;
	private ImageButton buttonFile = null;
	private ImageButton buttonCamera = null;
	private EditText inputForm = null;
	/**
	 * Set true in onCreateService and onResume, false in setInactive; while false,
	 * onMessageCreatedOrChanged does not refresh the list.
	 */
	private boolean isActive = false;

	/**
	 * Set in onCreateNoService to the most recently created activity; onActivityResult hands the
	 * camera picture to it.
	 */
	public static ChatActivity instance = null;

	/**
	 * Highest message root id seen for the active chat, used by onMessageCreatedOrChanged to skip
	 * refreshes for older roots.
	 */
	private int lastRootId = 0;

	protected boolean wasOwnAction = false;

	private ChatAdapter chatAdapter = null;

	/**
	 * Width of the input field read in onCreateService, used as its maximum width and applied
	 * again after each clipboard paste.
	 */
	private int inputFormWidth = 0;

	/**
	 * URI of the pending attachment, set by attachFile and cleared once send queues it; being
	 * static, it outlives the activity instance.
	 */
	private static Uri fileAttachment = null;

	/**
	 * Set by resend and cleared by ResendMessageTask when it finishes.
	 */
	private GenericMessage resendMessage = null;

	/**
	 * Unsent input text saved in onPause and put back into the field by onCreateService.
	 */
	private static String textInput = null;

	/**
	 * Receives the camera result and the permission follow-up. For a taken picture it uses the URI
	 * in the result if present, otherwise the URI that openCameraToAttachPicture stored in
	 * PTTService.imageUri. For the camera permission request it opens the camera only when storage
	 * write permission is granted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PTTService.CAMERA_PICTURE_REQUEST) {
			if (resultCode == RESULT_OK) {
				ChatActivity inst = ChatActivity.getInstance();
				inst.attachFile(data != null && data.getData() != null ? data.getData() : PTTService.imageUri);
			}
		} else if (requestCode == PTTService.CAMERA_REQUEST_CODE) {
			if (ContextCompat.checkSelfPermission(getParent(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				openCameraToAttachPicture();
			}
		}
	}

	/**
	 * On Android M and later the camera permission is requested through the tab activity with
	 * CAMERA_REQUEST_CODE, and the camera is opened later from onActivityResult; earlier versions
	 * grant permissions at install time, so the camera opens at once.
	 */
	private View.OnClickListener cameraOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				if (ContextCompat.checkSelfPermission(getParent(), Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED) {
					try {
						Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
						ElvirixTabActivity.getInstance().requestPermissions(new String[]{Manifest.permission.CAMERA}, PTTService.CAMERA_REQUEST_CODE);
					} catch (Exception e) {
						Log.e(TAG, "requestPermission failed " + e);
					}
				} else {
					openCameraToAttachPicture();
				}
			} else {
				openCameraToAttachPicture();
			}
		}
	};

	/**
	 * Inserts an empty image row into MediaStore to obtain a content URI for the camera to write
	 * into, and keeps it in PTTService.imageUri so onActivityResult can attach it. The intent is
	 * started from the parent activity with CAMERA_PICTURE_REQUEST, so the result comes back with
	 * that request code.
	 */
	private void openCameraToAttachPicture() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "newfile.jpg");
		values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
		PTTService.imageUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, PTTService.imageUri);
		getParent().startActivityForResult(intent, PTTService.CAMERA_PICTURE_REQUEST);
	}

	/**
	 * Returns early without clearing the input when no chat is active. Otherwise hides the
	 * keyboard, clears the field on the UI thread and queues one send task; the chat is marked
	 * read and the chat tab refreshed even if nothing was queued.
	 */
	public void send() {
		if (activeChat == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputForm.getWindowToken(), 0);

		// Trimmed, so without an attachment input of only spaces gives length 0 and nothing is
		// sent.
		String text = inputForm.getText().toString().trim();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				inputForm.setText("");
			}
		});

		// With an attachment, the text goes along as its description, even when empty.
		if (fileAttachment != null) {

			String filePath = null;

			try {

				// The permission request is hosted by the first existing activity among
				// ElvirixTabActivity, LoginActivity and NotifyDialogsActivity.
				Activity activity = ElvirixTabActivity.getInstance() == null ? (LoginActivity.getInstance() == null ? NotifyDialogsActivity.getInstance() : LoginActivity.getInstance()) : ElvirixTabActivity.getInstance();

				// before you open a file to attach it to the message double check if we do have permissions to access the files
				if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						try {
							Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
							activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PTTService.EXTERNAL_STORAGE_REQUEST_CODE);
						} catch (Exception e) {
							Log.e(TAG, "requestPermission failed " + e);
						}
					}
				}

				if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						try {
							Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
							activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PTTService.EXTERNAL_STORAGE_REQUEST_CODE);
						} catch (Exception e) {
							Log.e(TAG, "requestPermission failed " + e);
						}
					}
				}

				Log.i(TAG,
						"selected file is "
								+ (fileAttachment != null ? fileAttachment
								.toString()
								: "null"));

				// FileUtils resolves the URI first; if anything in this block throws,
				// getPathFromURI is used as a fallback and may return null.
				filePath = FileUtils.getPath(getInstance(), fileAttachment);
			} catch (Exception e) {
				Log.e(TAG, "Exception for filepath " + fileAttachment.toString() + " exception " + e);
				filePath = getPathFromURI(getApplicationContext(), fileAttachment);
			}
			// Two parameters make doInBackground take the file branch. A null filePath makes new
			// File throw, which the inner catch swallows, so the text is then sent alone.
			new SendMessageTask().executeOnExecutor(PTTService.getInstance().executorService, text, filePath);
			// Clears the attachment and resets its icon right after queuing, before the task has
			// run.
			attachFile(null);
		} else if (text.length() > 0) {
			new SendMessageTask().executeOnExecutor(PTTService.getInstance().executorService, text);
		}
		// Marks the chat read and refreshes the chat tab for both the attachment and the text
		// case.
		activeChat.setRead();
		ElvirixTabActivity.getInstance().updateChatTab();
	}

	/**
	 * Parameter 0 is the text, optional parameter 1 a file path; returns true only when the chat
	 * reports no error. The OK button is disabled while the task runs and enabled again in
	 * onPostExecute whatever the result.
	 */
	private class SendMessageTask extends AsyncTask<String, Void, Boolean> {

		private final String TAG = SendMessageTask.class.getName();

		@Override
		protected void onPreExecute() {
			Button button = (Button) findViewById(R.id.ChatViewButtonOkay);
			if (button != null) {
				button.setEnabled(false);
			}
		}

		@Override
		protected Boolean doInBackground(String... identifiers) {
			try {
				String errorResult = null;
				Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.PNG;
				File imageFile = null;
				boolean isImageFile = false;

				// The file branch leaves imageFile null, and so falls back to a text-only send,
				// whenever the file is missing, unreadable or anything throws.
				if (identifiers.length > 1) {
					try {
						File file = new File(identifiers[1]);
						Activity activity = ElvirixTabActivity.getInstance() == null ? (LoginActivity.getInstance() == null ? NotifyDialogsActivity.getInstance() : LoginActivity.getInstance()) : ElvirixTabActivity.getInstance();

						// before you open a file to attach it to the message double check if we do have permissions to access the files
						if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED) {
								try {
									Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
									activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PTTService.EXTERNAL_STORAGE_REQUEST_CODE);
								} catch (Exception e) {
									Log.e(TAG, "requestPermission failed " + e);
								}
							}
						}
						// Only an existing, readable regular file becomes the attachment.
						if (file.exists() && file.isFile() && file.canRead()) {
							String mimeType = MessageUtils.getFileType(file.getName());
							Log.i(TAG, "file type is " + mimeType);
							// The MIME type comes from the file name. Image types set isImageFile,
							// and a type containing jpg or jpeg selects JPEG compression, others
							// PNG; non-image files are still attached but never resized.
							if (mimeType != null
									&& mimeType.contains("image")) {
								isImageFile = true;
								try {
									if (mimeType.toLowerCase(Locale.ENGLISH).contains("jpg") || mimeType.toLowerCase(Locale.ENGLISH).contains("jpeg")) {
										imageFormat = Bitmap.CompressFormat.JPEG;
									}
									imageFile = file;
								} catch (Exception e) {
								}
							} else {
								imageFile = file;
							}
						} else {
							Log.e(TAG, "selected file attachment does not exist");
						}
					} catch (Exception e) {

					}
				}

				// Text-only send; submitMessage returns an error string, or null on success.
				if (imageFile == null) {
					errorResult = activeChat.submitMessage(identifiers[0]);
				} else {
					byte[] imageData = new byte[0];

					// File length cast to int; the size decides between resizing and a raw read.
					int size = (int) imageFile.length();

					// Example: a 4 MB image gives the scale factor MB / size = 0.25 for
					// MessageUtils.resize; the bitmap is re-encoded at quality 80, which PNG
					// ignores, and its memory is freed with recycle. Any failure here, including
					// out-of-memory, aborts with false instead of sending the raw file.
					if (size > MB && isImageFile) {
						try {
							Bitmap bitmap = MessageUtils.resize(
									identifiers[1], (float) MB / size);

							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap.compress(imageFormat, 80, stream);
							imageData = stream.toByteArray();
							bitmap.recycle();

							size = imageData.length;
						} catch (Throwable e) {
							Log.e(TAG, "image could not be resized", e);
							return false;
						}
					} else {
						// Files at or below 1 MB, and non-image files of any size, are read in
						// whole into a buffer of exactly the file length.
						imageData = new byte[size];
						BufferedInputStream in = new BufferedInputStream(
								new FileInputStream(imageFile), size);
						in.read(imageData, 0, size);
						in.close();
					}
					String descriptionText = identifiers[0];

					// Sends the file name, the bytes and the input text as its description in one
					// message.
					errorResult = activeChat.submitMessage(imageFile.getName(), imageData, descriptionText);
				}

				if (errorResult != null) {
					Log.e(TAG, "sending error: " + errorResult);
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, "unhandled Exception " + e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Button button = (Button) findViewById(R.id.ChatViewButtonOkay);
			if (button != null) {
				button.setEnabled(true);
			}
		}
	}

	/**
	 * Each task is given its own message, so several resends may be queued at once.
	 */
	public void resend(GenericMessage resendMessage) {
		this.resendMessage = resendMessage;
		new ResendMessageTask(resendMessage).executeOnExecutor(PTTService.getInstance().executorService);
	}

	/**
	 * Submits the message it was built with; a submit exception is only logged and still yields
	 * TRUE, FALSE only when no chat is active.
	 */
	private class ResendMessageTask extends AsyncTask<String, Void, Boolean> {

		private final String TAG = ResendMessageTask.class.getName();

		private final GenericMessage message;

		/**
		 * Stores the message passed by resend.
		 */
		ResendMessageTask(GenericMessage message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.ChatViewButtonOkay).setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... identifiers) {
			if (activeChat != null) {
				try {
					activeChat.submitMessage(message);
				} catch (Exception e) {
					Log.e(TAG, "failed when trying to resend a message");
				}
				resendMessage = null;
				return Boolean.TRUE;
			} else {
				resendMessage = null;
				return Boolean.FALSE;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			findViewById(R.id.ChatViewButtonOkay).setEnabled(true);
		}
	}

	/**
	 * Returns the activity last set in onCreateNoService; null before any has been created.
	 */
	public static ChatActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreateNoService() {
		if (debug) {
			Log.d(TAG, "onCreateNoService");
		}
		setContentView(R.layout.chat_view);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		if (debug) {
			Log.d(TAG, "onDestroy");
		}
		if (privateMessageController != null) {
			privateMessageController.removeListener(this);
		} else {
			if (debug) {
				Log.e(TAG, "privateMessageController null!");
			}
		}
		if (groupMessageController != null) {
			groupMessageController.removeListener(this);
		} else {
			if (debug) {
				Log.e(TAG, "groupMessageController null!");
			}
		}
		super.onDestroy();
	}

	@Override
	public void onCreateService() {
		if (debug) {
			Log.d(TAG, "onCreateService");
		}
		privateMessageController = getService().getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE);
		groupMessageController = getService().getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE);

		privateMessageController.addListener(this);
		groupMessageController.addListener(this);

		int chatUser = getIntent().getIntExtra("activeChat", -1);
		activeChat = getService().getOpenChats().get(chatUser);

		ChatActivityGroup.group.setActiveChat(activeChat);

		if (debug) {
			Log.d(TAG, "chatUser: " + chatUser + " - " + (activeChat == null ? "not found" : activeChat.getName()));
		}

		isActive = true;

		buttonCamera = (ImageButton) findViewById(R.id.ChatViewButtonPhoto);
		buttonCamera.setOnClickListener(cameraOnClickListener);

		buttonFile = (ImageButton) findViewById(R.id.ChatViewButtonFile);
		buttonFile.setOnClickListener(ChatActivityGroup.fileButton);

		// Shows the active attachment icon when an attachment is still pending from an earlier
		// instance.
		if (fileAttachment != null) {
			buttonFile.setImageResource(R.drawable.ic_branded_attachment_active);
		}

		Button okayButton = (Button) findViewById(R.id.ChatViewButtonOkay);
		okayButton.setOnClickListener(sendButton);

		inputForm = (EditText) findViewById(R.id.ChatViewInput);

		// For the listed client brands the input gets a border background, and when the text color
		// resource is white, the input text uses the primary color instead.
		if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN)
				|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2)
				|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)
				|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)
				|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
				|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM))
			{
			inputForm.setBackgroundResource(R.drawable.edittext_border);
			if (ChatActivity.this.getResources().getColor(
					R.color.colorText) == Color.WHITE) {
				inputForm.setTextColor(getResources().getColor(
						R.color.colorPrimary));
			}
		}

		inputFormWidth = inputForm.getWidth();
		inputForm.setMaxWidth(inputFormWidth);
		// Restores text saved by onPause.
		if (textInput != null) {
			inputForm.setText(textInput);
		}

		if (inputForm != null) {
			inputForm.setOnLongClickListener(pasteClipboardListener);
			inputForm.setLongClickable(true);
		}

		ListView listView = (ListView) findViewById(R.id.ChatListView);
		chatAdapter = new ChatAdapter(ChatActivity.this, this.getService());
		listView.setAdapter(chatAdapter);
		// Clicking a message does nothing.
		listView.setOnItemClickListener(null);
		initChatWindow();
	}

	/**
	 * Uses -2 in the log when no chat is set; the list refresh, tab update and read marking happen
	 * only for an active, existing chat.
	 */
	private void initChatWindow() {
		int chatUser = activeChat == null ? -2 : activeChat.getId();

		Log.i(TAG, "initChatWindow for chatUser: " + chatUser + " - "
				+ (activeChat == null ? "[unknown user]" : activeChat.getName()));

		if (activeChat != null && isActive) {
			updateList();
			ElvirixTabActivity.getInstance().updateChatTab();
			activeChat.setRead();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ChatActivityGroup.group.back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onMessageArrived(GenericMessage message) {
	}

	@Override
	public void onControllerLoadOrReset() {
	}

	@Override
	public void onMessageCreatedOrChanged(GenericMessage msg, boolean isCreated) {
		if (debug) {
			Log.d(TAG, "onMessageCreated rootId: " + msg.getRootId() + " last: " + lastRootId);
		}
		if (!isActive) return;
		if (activeChat != null) {
			if (activeChat.isChatFor(msg)) {
				if (lastRootId < msg.getRootId() || msg.getRootId() == 0) {
					updateList();
				}
				if (lastRootId < msg.getRootId())
					lastRootId = msg.getRootId();
			}
		}
	}

	@Override
	public void onMessageDeleted(GenericMessage msg, boolean isDeleted) {
		initChatWindow();
	}

	/**
	 * Marks the chat read only if it was active, then stops list refreshes; the chat tab is
	 * refreshed in every case.
	 */
	public void setInactive() {
		if (activeChat != null && isActive) {
			activeChat.setRead();
		}
		isActive = false;
		ElvirixTabActivity.getInstance().updateChatTab();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setVolumeControlStream(AndroidAudioManager.audioStream);

		PTTService service = getService();

		if (activeChat != null && service != null) {
			int newChatUser = service.getChatUser();

			if (debug) {
				Log.d(TAG, "onResume, currentChatUser: " + activeChat.getId() + ", newChatUser: " + newChatUser);
			}
			if (newChatUser != -1
					&& newChatUser != activeChat.getId()) {
				// there is a new chat user requested
				if (newChatUser == -2) {
					// e.g. chat user is null => Back in List
					if (ChatActivityGroup.group != null) {
						ChatActivityGroup.group.back();
					}
				} else {
					activeChat = service.getOpenChats().get(newChatUser);
					ChatActivityGroup.group.setActiveChat(activeChat);
					if (debug) {
						Log.d(TAG, "init chat for new chatUser: "
								+ newChatUser + " - " + (activeChat == null ? "not found" : activeChat.getName()));
					}
					isActive = true;
					initChatWindow();
				}
			} else {
				// no new chat user...
				isActive = true;
			}
		}
	}

	@Override
	protected void onPause() {
		// Saves the unsent text, or an empty string when there is no field, so the next
		// onCreateService can restore it; an exception from super.onPause is logged rather than
		// thrown.
		textInput = (inputForm != null) && (inputForm.getText() != null) ? inputForm.getText().toString() : "";
		try {
			super.onPause();
		} catch (Exception e) {
			Log.w(TAG, "could not pause chat screen", e);
		}
	}

	/**
	 * Does nothing until both the adapter and a chat exist.
	 */
	public void updateList() {
		if (chatAdapter != null && activeChat != null) {
			// The messages are read on the calling thread; the adapter data is replaced and
			// notified on the UI thread.
			final GenericMessage[] newdata = activeChat.getMessages();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					chatAdapter.setData(newdata);
					chatAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private View.OnClickListener sendButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			send();
		}
	};

	/**
	 * Appends clipboard text, inserting a space when the field holds non-blank text not ending in
	 * a space: "hello" plus "world" gives "hello world". Returns true whether or not text was
	 * pasted, so the long click is always consumed.
	 */
	private View.OnLongClickListener pasteClipboardListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			ClipboardManager cb = ElvirixTabActivity.getInstance().getClipBoard();
			if (cb.hasText()) {
				CharSequence clip = cb.getText();
				String txt = inputForm.getText().toString();
				if (!txt.trim().equals("") && txt.charAt(txt.length() - 1) != ' ') {
					clip = " " + clip;
				}
				inputForm.append(clip);
				inputForm.setWidth(inputFormWidth);
			}
			return true;
		}
	};

	/**
	 * Null clears the attachment; both cases update the icon, so buttonFile must already be set by
	 * onCreateService.
	 */
	public void attachFile(Uri data) {
		fileAttachment = data;
		if (data == null) {
			buttonFile.setImageResource(R.drawable.ic_branded_attachment);
		} else {
			buttonFile.setImageResource(R.drawable.ic_branded_attachment_active);
		}
	}
	/**
	 * Maps a URI to a file path by provider; returns null below KitKat and for any URI no branch
	 * handles.
	 */
	@SuppressLint("NewApi")
	public static String getPathFromURI(Context context, Uri uri) {
		String filePath = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (DocumentsContract.isDocumentUri(context, uri)) {
				String docId = DocumentsContract.getDocumentId(uri);
				// ExternalStorageProvider
				if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
					// A document id such as primary:DCIM/a.jpg becomes the external storage
					// directory plus /DCIM/a.jpg; other volumes fall through to return null.
					String[] split = docId.split(":");

					if ("primary".equalsIgnoreCase(split[0])) {
						return Environment.getExternalStorageDirectory() + "/" + split[1];
					}

					// TODO handle non-primary volumes
				}
				// DownloadsProvider
				else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
					String resolvedFilePath=null;
					String id =docId;
					if(id!=null) {
						// An id like msf:42 is reduced to 42 and looked up as a MediaStore
						// Downloads _ID; the query needs Android Q, where that table exists, so
						// earlier versions return null.
						if (id.startsWith("msf:")) {
							id = id.split(":")[1];
						}

						Cursor cursor;
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
							cursor = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns._ID + "=?", new String[]{id}, null);
						}
						else {
							cursor=null;
						}
						if (cursor != null) {
							int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
							if (cursor.moveToFirst()) {
								resolvedFilePath = cursor.getString(column_index);
							}
							cursor.close();
						}

					}
					return resolvedFilePath;
				}
				// MediaProvider
				else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
					// A document id such as image:17 selects the images table and row _id 17; an
					// unknown type leaves the table URI null.
					String[] split = docId.split(":");
					String type = split[0];

					Uri contentUri = null;
					if ("image".equals(type)) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else if ("video".equals(type)) {
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else if ("audio".equals(type)) {
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}

					return getDataColumn(context, contentUri, "_id=?", new String[]{
							split[1]
					});
				}
			}
			// MediaStore (and general)
			else if ("content".equalsIgnoreCase(uri.getScheme())) {

				// For this photos authority the last path segment is returned as the path.
				if ("com.google.android.apps.photos.content".equals(uri.getAuthority()))
					return uri.getLastPathSegment();

				return getDataColumn(context, uri, null, null);
			}
			// File
			else if ("file".equalsIgnoreCase(uri.getScheme())) {
				return uri.getPath();
			}
		}
		return filePath;
	}

	/**
	 * Get the value of the data column for this Uri. This is useful for
	 * MediaStore Uris, and other file-based ContentProviders.
	 *
	 * @param context       The context.
	 * @param uri           The Uri to query.
	 * @param selection     (Optional) Filter used in the query.
	 * @param selectionArgs (Optional) Selection arguments used in the query.
	 * @return The value of the data column, which is typically a file path.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection,
									   String[] selectionArgs) {
		// Returns the _data value of the first row; null when there is no cursor, no row, or any
		// exception, including a missing column, and the cursor is always closed.
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = {
				column
		};

		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				final int index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(index);
			}
		} catch (Exception e) {
			Log.e("ChatActivity", "failed to get data column " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}


}

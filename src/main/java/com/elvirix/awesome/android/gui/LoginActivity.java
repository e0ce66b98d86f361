/*
 * Collects PTT login data in a form, hands it to the bound PTTService client, and reacts to the
 * client's connect and disconnect callbacks. Once the service is bound, onCreateService either
 * hands over to the tab activity for an existing connection, or fills the form through
 * loadAccountData, wires the buttons and registers pttConnectorListener. A connect click runs
 * doConnect, which goes to tryLogin when there is a password, or to the asynchronous auto-config
 * request when IMSI login has none. toggleView recomputes the visible fields from the imsiLogin,
 * advanced and show2FactorTan flags, so it must run again whenever one of them changes.
 */
package com.elvirix.awesome.android.gui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.audio.AndroidAudioManager;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigResponse;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This Activity asks the user for the login data (username or IMSI, password,
 * customer, server, port and whether to use TLS).
 * 
 * After the data has been entered it hands them to the client of the PTTService.
 */
public class LoginActivity extends PTTServiceActivity {
	static private final String TAG=LoginActivity.class.getSimpleName();
	/**
	 * Read from "ptt.settings.passcode" when the activity is created. A non-empty value switches
	 * PTTService.hideLoginData on, and the value is passed to the passcode dialog as an extra. It
	 * is static, so it outlives a single instance.
	 */
	static private String passCode ="";
	
	private static final Boolean debugMode = false;
	/**
	 * Eight spaces are put in the password field instead of the stored password whenever one
	 * exists. doConnect treats this exact text as "keep the stored password", so the stored value
	 * never has to appear in the form.
	 */
	private static final String BOGUS_PASSWORD="        ";
	/**
	 * Property key for the IMSI-login flag. loadAccountData uses the older key "ptt_imsi_login"
	 * only as the default when this key is not set.
	 */
	public static final String IMSI_LOGIN = "ptt.imsi.login";
	
	private CheckBox rememberCheckBox;
	private CheckBox useTlsCheckBox;
	private EditText customerEditText;
	private EditText usernameEditText;
	private EditText serverEditText;
	private EditText portEditText;
	private EditText imsiEditText;
	private EditText tanEditText;
	private Button connectButton;
	private Button registerButton;
	private TextView loginHintText;

	private Menu loginmenu;

	private ProgressDialog autoConfigDialog;
	
	private ProgressDialog connectDialog;

	/**
	 * Toggled from the menu. It shows the server, port and TLS fields and, for non-enterprise
	 * brands, also the customer field.
	 */
	private boolean advanced = false;
	/**
	 * When set, tryLogin sends the IMSI instead of customer and username, and doConnect starts
	 * auto-config instead when no password is known.
	 */
	private boolean imsiLogin = false;
	/**
	 * Set in onCreateNoService only when both "stored_login_state" and "pref_autologin" are true.
	 * While it is set, every toggleView call shows a fresh connecting dialog.
	 */
	private boolean activeReconnect = false;
	/**
	 * Set by a 2FACTOR_REQUIRED disconnect. It reveals the TAN field and makes tryLogin send the
	 * TAN with the reconnect before logging in again.
	 */
	private boolean show2FactorTan = false;

	private AlertDialog backgroundDialog;
	
	/**
	 * Client id delivered with the last ALREADY_LOGGED_IN or 2FACTOR_REQUIRED disconnect. tryLogin
	 * multiplies it with the TAN.
	 */
	private int otherClientIdToDisconnect;
	/**
	 * TAN used for the last two-factor reconnect. It comes from PTTService.currentTAN when that is
	 * non-negative, otherwise from the TAN field, where an invalid entry gives -1.
	 */
	private int tan;
	
	/**
	 * Cancelable dialog shown by toggleView during an automatic reconnect. Each toggleView call
	 * replaces it, and onStop dismisses it.
	 */
	private ProgressDialog connectingDialog;
	
	/*
	 * for finetuning the disconnectreason
	 */
	private int nEcounter=0;
	/**
	 * Component returned by the service start call. It is only logged here.
	 */
	private ComponentName serviceComponent;
	
	
	private View tanText;
	
	private String imei;
	private String imsi;
	private String msisdn;

	/**
	 * we have to store the password temporarily here because that way
	 * we're able to pick-out if the password field has been altered
	 * by the user.
	 * 
	 */
	private final View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Example: with a stored password the field shows eight spaces. Focusing it clears
			// them, and leaving it empty puts the spaces back, so doConnect keeps the stored
			// password. If the user types "abc", "abc" stays and is used for the login.
			if (hasFocus) {
				/* field has been focused, delete the bogus content */
				focusPassword = passwordEditText.getText().toString();
				if (focusPassword.equalsIgnoreCase(BOGUS_PASSWORD)){
					passwordEditText.setText("");
				}
			} else
				/* field has lost the focus
				 * if content has been altered, the user has entered a new one
				 */
				if (focusPassword.equalsIgnoreCase(BOGUS_PASSWORD) &&
						passwordEditText.getText().toString().equalsIgnoreCase("")) {
					/* .. the old value was bogus and nothing new was entered, restore it
					 */
					passwordEditText.setText(focusPassword);
				}
		}
	};
	
	/**
	 * stores the initial content of the password field on focus.
	 * if this remains the same upon lost-focus we keep the previous password
	 * because the edit has not been altered
	 */
	private String focusPassword=null;
	private EditText passwordEditText;

	/**
	 * Name and apn of the preferred entry. getDefaultAPN overwrites both, and findAPN also sets
	 * APN from each row it reads.
	 */
	public String APNname = "DefaultApn";
	public String APN = "ptt";
	/**
	 * Ids in the carriers table, where -1 means none was found. getDefaultAPN sets pttAPN when the
	 * preferred entry already has apn "ptt", and then loadAccountData skips its own search.
	 */
	private int formerAPN=-1;
	private int pttAPN=-1;
	private boolean APNpermission=false;
	
	/**
	 * Builder and dialog of the already-logged-in question. An alertDialog that is not null and
	 * still showing blocks a second question.
	 */
	AlertDialog.Builder alertbox=null;
	AlertDialog alertDialog=null;
	
	/**
	 * Assigned in the constructor, so getInstance returns the most recently constructed activity,
	 * not necessarily the visible one.
	 */
	private static LoginActivity INSTANCE = null;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start. When permissions are missing, checkPermissions also requests them,
		// and the answer arrives in onRequestPermissionsResult under
		// CHECK_SELF_PERMISSION_ID_REQUEST_CODE, which may go on to the background-location step.
		PTTService.permissionsGranted = checkPermissions(null, false);
		showPermissions = false;
	}

	public void loadAccountData() {
		// The form is filled from client properties. The stored password itself never enters the
		// field; only the placeholder marks that one exists.
		if (getService() != null) {
			usernameEditText.setText(getService().getClient().getProperty("ptt.user"));
			if (getService().getClient().getProperty("ptt.password") != null) {
				passwordEditText.setText(BOGUS_PASSWORD);
			}
			customerEditText.setText(getService().getClient().getProperty("ptt.customer"));
			PTTConnectData connectData = getConnectData();
			serverEditText.setText(connectData.getServer());
			portEditText.setText(String.valueOf(connectData.getPort()));
			// The newer key wins, and the old underscore key is read only to serve as its default.
			// For example, with only "ptt_imsi_login"=true stored, imsiLogin becomes true.
			boolean imsi_login = getService().getClient().getBoolProperty(IMSI_LOGIN,
					getService().getClient().getBoolProperty("ptt_imsi_login", false));
			imsiLogin = imsi_login;
			// "ptt.notls" defaults to true, so the TLS box stays unchecked unless false was stored
			// for it.
			boolean useTls = !getService().getClient().getBoolProperty("ptt.notls", true);
			useTlsCheckBox.setChecked(useTls);
			if (debugMode) Log.d(TAG, "useTls: " + useTls);
		}
		APNpermission=checkWriteAPNSettings();
		if (debugMode) Log.e(TAG, "Permission WRITE_APN_SETTINGS granted: " +APNpermission);
		// Applies only to the client type whose id is 10, and only with WRITE_APN_SETTINGS. It
		// remembers the preferred APN, and on the first pass looks up the "ptt" entry, makes it
		// preferred when found, and passes both ids to the service. The search runs only when
		// pttAPN is still negative.
		if(getService().getClient().getClientType().getId()==10&&APNpermission){
			formerAPN=getDefaultAPN();
			if(pttAPN<0){
				pttAPN=findAPN();
				if (debugMode) Log.e(TAG, "Found APN ptt "+pttAPN);
				if(pttAPN!=-1){
					setAPN(pttAPN);
				}
				getService().formerAPN=formerAPN;
				getService().pttAPN=pttAPN;
			}
		}
	}
	
	private void storeAccountData(PTTLoginData data) {
		// Enterprise brands hide the checkbox in toggleView, so their data is always stored. The
		// password is stored in the md5 form held by the login data, while host and port are
		// stored as typed in the form.
		if (rememberCheckBox.isChecked() || !rememberCheckBox.isShown()) {
			/* store account data into client properties */
			PTTClient client = getService().getClient();
			client.setProperty("ptt.user", data.getUsername());
			client.setProperty("ptt.password", data.getMd5password());
			client.setProperty("ptt.customer", data.getCustomer());
			client.setProperty("ptt.host", serverEditText.getText().toString());
			client.setProperty("ptt.port", portEditText.getText().toString());
			client.setProperty(IMSI_LOGIN, ""+imsiLogin);
			client.setBoolProperty("ptt.notls", !useTlsCheckBox.isChecked());
			// The IMSI is written through the service singleton rather than through the local
			// client reference. It is the value last read by readImsi or set by the auto-config
			// callback.
			PTTService.getInstance().getClient().setProperty("ptt.imsi",imsi);
		}
	}
	
	@Override
	protected void onResume() {
		// With "hidden_interface" set, the task is sent to the back on every resume, before the
		// rest of resume runs.
		if(PTTService.getInstance()!=null &&PTTService.getInstance().getClient().getBoolProperty("hidden_interface",false)){
			moveTaskToBack(true);
		}
		super.onResume();
		if (debugMode) Log.d(TAG, "onResume");
		if (getService() !=null) {
			// "connect.on.resume" is set back to "false" before connecting, so the stored
			// credentials are used once and a later resume does not connect again.
			if (getService().getClient().getBoolProperty("connect.on.resume", false)) {
				/* connect once with the stored credentials */
				getService().getClient().setProperty("connect.on.resume", "false");
				Log.i(TAG, "resuming with register credentials");
				loadAccountData();
				toggleView();
				// The click listener does not use its view argument, so null is enough to simulate
				// the button.
				connectButtonAction.onClick(null);
			}
			// Makes the hardware volume keys adjust the stream that the audio manager plays on.
			setVolumeControlStream(AndroidAudioManager.audioStream);
		}
	}
	
	/**
	 * hook to change the size of an Options Menu
	 *
	 * called when the user opens the options menu. On screens
	 * larger than large we temporarily change the screen layout
	 * size to large and then restore the previous setting.
	 */
	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// A masked size above 3 is the extra-large size class. Only for that call the layout is
		// reported as large, and the original bits are restored right afterwards, so the rest of
		// the app still sees the real size.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > 3) {
			/* on a larger screen device ... */
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}
	
	@Override
	protected void onStop() {
		if (debugMode) Log.d(TAG, "onStop");
		// All three dialogs are dismissed, so none of them stays attached to the stopped activity.
		if (backgroundDialog != null) backgroundDialog.dismiss();
		if (connectDialog != null) connectDialog.dismiss();
		if (connectingDialog != null) connectingDialog.dismiss();
		super.onStop();
	}
	private boolean isLogout = false;
	private boolean isKicked = false;
	/**
	 * Static flag that is true from tryAutoConfig until onAutoConfig answers or fails. The cancel
	 * listener of the auto-config dialog fails the request only while the flag is set.
	 */
	private static boolean autoConfigRunning = false;
    private final Handler mHandler = new Handler();
    /**
     * Timer and task of the delayed retry. delayAutoconfig replaces both, and cancelAutoconfig
     * cancels them and sets both to null.
     */
    private Timer AutoConfigTimer;
    private TimerTask AutoConfigTask;
    
	private void showAlreadyConnectedDialog(final int otherClientId) {
		// A dialog that is already showing wins. Once the user answers, alertDialog still holds
		// the dismissed dialog, but because it is no longer showing, a later disconnect can open a
		// new one.
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				return;
			}
		}
        final Resources res = getResources();
        // The dialog is built on the UI thread because this is called from the disconnect callback
        // of the client.
        runOnUiThread(new Runnable() {
            public void run() {
                alertbox = new AlertDialog.Builder(LoginActivity.this);
                alertbox.setMessage(res.getString(R.string.LOGIN_DIALOG_ALREADY_LOGGED_IN));
                alertbox.setPositiveButton(res.getString(R.string.button_yes),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                    	// Clearing both flags makes the disconnect handler show messages again
	                    	// if the takeover attempt fails.
	                    	isLogout = false;
	                    	isKicked = false;
	                    	try {
	                    		// Asks the client to reconnect and take the session over from the
	                    		// other client. The form is hidden and a progress dialog that
	                    		// cannot be canceled stays until a connect or disconnect callback
	                    		// dismisses it.
	                    		getService().getClient().reconnectKickOtherClient(otherClientId);
	                    	}catch(Exception e) {
	                    		Log.e(TAG,"Failed to reconnect, potentially missing file system access permission");
	                    	}
	                    	showInputElements(false);
	                    	connectDialog = ProgressDialog.show(LoginActivity.this, 
	                    											getText(R.string.login_connecting), 
	                    											getText(R.string.login_connecting), 
	                    											true, false);
	                    
	                    }
	            				});
	            alertbox.setNegativeButton(res.getString(R.string.button_no),
	                    new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								// Declining clears the account data held by the client. A failure
								// there is only logged.
								getService().getClient().setAccount(null, null);
							}catch(Exception e) {
								Log.e(TAG,"Failed to reset account data, potentially missing file system access permission");
							}
						}});
	            alertbox.setOnCancelListener(new OnCancelListener() {
	            	@Override
					public void onCancel(DialogInterface arg0) {
	            		Log.e(TAG,"alreadyShownDialog canceled");
						arg0.dismiss();
						// Clearing the reference lets a later disconnect ask again.
						alertDialog = null;
					}
	            });
	            try {
		            alertDialog = alertbox.create();
		            alertDialog.show();
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
	        }
	    });
	}

	
	private void showInputElements(final boolean show) {
		runOnUiThread(new Runnable() {
			public void run() {
				// INVISIBLE hides the form but keeps its space in the layout. This is done on the
				// UI thread because connector callbacks and dialog listeners call this method.
				RelativeLayout ll = (RelativeLayout)findViewById(R.id.layout_inputform);
				if (show) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	private final PTTConnectorListener pttConnectorListener = new PTTConnectorListener() {
		@Override
		public void onPTTConnected(PTTClientSocket sock, ClientDescriptor identifiedClient) {
			if(debugMode) Log.i(TAG, "onPTTConnected ---- isLogout " + isLogout + " isFinishing "+ isFinishing());
			if (connectDialog != null) {
				connectDialog.dismiss();
			}
			// The hint revealed for a "deactivated" refusal is hidden again once a connection
			// succeeds.
			loginHintText.setVisibility(View.GONE);
			// While finishing, the activity is neither finished again nor brought to the front.
			// When an update message is pending, the update dialog is shown instead of the tabs,
			// which it brings forward once answered.
			if (!isFinishing()) {
				if(!PTTService.updatemessage){
					if (PTTService.getInstance()!=null && PTTService.getInstance().isConnected()) {
						PTTService.getInstance().bringToForeground(true);
					} else if(PTTService.getInstance()!=null) {
						// Service is alive and GUI is running but not connected
						Log.e(TAG,"service connected, but client not connected to server");
						PTTService.getInstance().bringToForeground(true);
					}else {
						Log.e(TAG,"no service connected to GUI, but client connected to server");
					}
				} else {
					showUpdateNotification();
				}
				// finish runs in every branch of the non-finishing case, including the one that
				// shows the update dialog, so the login screen never stays behind a new
				// connection.
				finish();
			}
		}

		@Override
		public void onPTTDisconnected(boolean wasConnected, int reason,
				String reasonDetail, int otherClient) {
			if(debugMode) Log.i(TAG, "onPTTDisconnected " + wasConnected + " - " + PTTProtocol.getReasonText(reason) );
			// The switch handles each reason on its own. The shared part after it always restores
			// the form and may then show a toast.
			switch(reason) {
					case PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN:
						if (debugMode) Log.i(TAG,"disconnected with unknown reason");
					break;
					case PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN:
						// The id is kept in the field and also passed on. The dialog's Yes button
						// uses the passed id for the takeover.
						otherClientIdToDisconnect = otherClient;
						showAlreadyConnectedDialog(otherClient);
					break;
					case PTTProtocol.PTT_DISCONNECT_REASON_2FACTOR_REQUIRED:
						otherClientIdToDisconnect = otherClient;
						// The SMS receiver is registered unless currentBrandingEasytalk is set.
						// toggleView has to run on the UI thread to reveal the TAN field, and then
						// control falls through to the network cases, which only log.
						show2FactorTan=true;
						if (!PTTService.currentBrandingEasytalk) {
							PTTService.getInstance().registerSMSReceiver();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								toggleView();
							}
						});
						// fall through
					case PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR:
					case PTTProtocol.PTT_DISCONNECT_REASON_CANT_CONNECT:
					case PTTProtocol.PTT_DISCONNECT_REASON_HOST_UNKNOWN:
						if (debugMode) Log.i(TAG, "PTT_DISCONNECT_REASON_... (Network)");
					break;
					case PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR:
						if(debugMode) Log.i(TAG, "PTT_DISCONNECT_REASON_PROTOCOL_ERROR");
					break;
					// Any reason not listed above, for example LOGIN_REFUSED, ends up here and
					// clears the stored account of the client. A failure is logged with its
					// message.
					default:
						try {
						/*
						 * on default disconnects we reset the complete last sessions login data.
						 */
						getService().getClient().setAccount(null, null);
						}catch(Exception e) {
							Log.e(TAG, "onDisconnect: default - "+e.getMessage());
						}
					break;
			}
			
			// The form comes back for every reason, including after the takeover or TAN reconnect
			// attempts.
			showInputElements(true);
			if (connectDialog != null) {
				connectDialog.dismiss();
			}
			// No message is shown while finishing or after a deliberate logout or kick, which
			// exitPTT and the intent extras mark.
			if (!isFinishing() && !isLogout && !isKicked) {
				/* fine tuning the network disconnects:
				 * the first two network errors in a row are not shown
				 */
				if (reason == PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR && nEcounter<2) {
					// Trace: network errors one and two raise nEcounter to 1 and 2 without a
					// toast. The third is shown and resets it to 0. Any other shown reason also
					// resets the counter, so only consecutive network errors are counted.
					nEcounter++;
					if (debugMode) Log.d(TAG,"Network Error nr "+nEcounter);
				} else {
					// A refusal shows its reason detail, and the detail "deactivated" also reveals
					// the hint text. ALREADY_LOGGED_IN has its own dialog, and nothing else is
					// shown while the login data are hidden.
					if(reason == PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED) {
						showMessage(PTTProtocol.getReasonText(reason)+ ", "+reasonDetail);
						if("deactivated".equalsIgnoreCase(reasonDetail)) {
							loginHintText.setVisibility(View.VISIBLE);
						}
					} else if (reason != PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN && !PTTService.hideLoginData) {
						showMessage(PTTProtocol.getReasonText(reason));
					}
					nEcounter = 0;
				}
			}
		}
	};
	
	/**
	 * Request code of the overlay settings screen. onActivityResult lets this code through even
	 * without a result intent.
	 */
	private final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 2323;
	/**
	 * Runtime permissions that checkPermissions verifies. The constructor chooses the list once,
	 * by API level.
	 */
	String[] permissions;

	public LoginActivity() {
		// From S on, Bluetooth access needs BLUETOOTH_CONNECT and BLUETOOTH_SCAN at runtime. The
		// level just above Q adds the phone-number and precise phone state permissions, while Q
		// and earlier share one list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissions = new String[] { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
					Manifest.permission.READ_PRECISE_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN };
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			permissions = new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN,
					Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PRECISE_PHONE_STATE,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION };
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			permissions = new String[] { Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
					Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION };
		} else {
			permissions = new String[] { Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
					Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION };
		}
		INSTANCE = this;
	}
		
	private void requestOverlayPermission() {
		// The overlay permission is granted on a system settings screen rather than in a dialog,
		// so the outcome comes back through onActivityResult with
		// ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        if (!Settings.canDrawOverlays(this)) {
	            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
	            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
	        }
		}
	}
	
	/**
	 * Called while no PTTService is bound.
	 *
	 * <p>
	 * Starts the PTTService and sets up the login views.
	 * </p>
	 */
	@Override
	public void onCreateNoService() {
		if(debugMode) Log.i(TAG, "LoginActivity onCreateNoService");
		

		Intent startIntent = new Intent(this, PTTService.class);
		/* start the service explicitly */
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			serviceComponent = null;
			serviceComponent = getApplication().startForegroundService(startIntent);
		} else {
			serviceComponent = getApplication().startService(startIntent);
		}
		Log.e(TAG, "serviceConnection startService "+startIntent+" application "+getApplication()+"serviceComponent"+serviceComponent);

		// The "logout" and "kicked" extras keep the disconnect handler silent. With "logout",
		// onCreateService also stays on this screen instead of moving on to the tab activity.
		isLogout = getIntent().getBooleanExtra("logout", false);
		isKicked = getIntent().getBooleanExtra("kicked", false);

		if(PTTService.getInstance()!=null &&PTTService.getInstance().getClient().getBoolProperty("hidden_interface",false)){
			moveTaskToBack(true);
		}
		if (getService() !=null) {
			// activate hide login data and reconnect state if autologin is set to true
			passCode = getService().getClient().getProperty("ptt.settings.passcode","");
			PTTService.hideLoginData = !passCode.equals("");
			// Only a stored connected state combined with autologin turns activeReconnect on,
			// which makes toggleView show the connecting dialog.
			activeReconnect = getService().getClient().getBoolProperty("stored_login_state",false) &&
							  getService().getClient().getBoolProperty("pref_autologin", false);
		}
		if(debugMode) Log.i(TAG, "hideLoginData " + PTTService.hideLoginData);

		setContentView(R.layout.login);
		registerButton = (Button) findViewById(R.id.login_register);
		connectButton = (Button) findViewById(R.id.login_connect);
		imsiEditText = (EditText) findViewById(R.id.login_imsi_text);
		usernameEditText = (EditText) findViewById(R.id.login_username);
		customerEditText = (EditText) findViewById(R.id.login_customer);
		serverEditText = (EditText) findViewById(R.id.login_server);
		portEditText = (EditText) findViewById(R.id.login_port);
		passwordEditText = (EditText) findViewById(R.id.login_password);
		tanEditText = (EditText) findViewById(R.id.login_tan_text);
		tanText = findViewById(R.id.login_tan);
		rememberCheckBox = (CheckBox) findViewById(R.id.login_autoLogin);
		if(passwordEditText!=null) {
			passwordEditText.setOnFocusChangeListener(passwordFocusListener);
		}
		// Remember starts checked, so data is stored unless the user unchecks the box.
		rememberCheckBox.setChecked(true);
		useTlsCheckBox = (CheckBox) findViewById(R.id.login_useTls);
		if (getService() !=null) {
			// The TLS box mirrors the stored "ptt.notls" property here, and loadAccountData sets
			// it again later, once the service is available.
			boolean useTls = !getService().getClient().getBoolProperty("ptt.notls");
			if (debugMode) Log.d(TAG, "useTls Checkbox set to " + useTls);
			useTlsCheckBox.setChecked(useTls);
			if(debugMode) Log.d(TAG, "initalize l.558 useTls "+useTls);
		}
		loginHintText = (TextView) findViewById(R.id.login_hint_text);

		// When the os.name system property is "qnx", the IMSI label is renamed to ICC-ID, because
		// toggleView reads the SIM serial number instead of the subscriber id there.
		if (System.getProperty("os.name").equals("qnx")) {
			TextView imsiTitel = (TextView)findViewById(R.id.login_imsi);
			imsiTitel.setText("ICC-ID");
		}
		// The first toggleView call lays out the fields and, with activeReconnect set, shows the
		// connecting dialog.
		toggleView();
	}
	
	/**
	 * Called once the PTTService is available.
	 *
	 * <p>
	 * If the client is already connected the main tab activity is started,
	 * otherwise the login form is filled and activated.
	 * </p>
	 */
	@Override
	public void onCreateService() {
		// With "hidden_interface" set, the task is sent to the back before anything else happens.
		if(PTTService.getInstance()!=null &&PTTService.getInstance().getClient().getBoolProperty("hidden_interface",false)){
			moveTaskToBack(true);
		}
		if(debugMode) Log.i(TAG, "LoginActivity onCreateService");
		// activate hide login data, check for passcode
		if (getService() !=null) {
			passCode = getService().getClient().getProperty("ptt.settings.passcode","");
			// The IMSI is cleared and read again before the account data load. getConnectData also
			// fills empty server and port fields with the stored values.
			if (getSystemService(Context.TELEPHONY_SERVICE) != null) {
				imsi="";
				getConnectData();
			 	readImsi();
			}
			PTTService.hideLoginData = !passCode.equals("");
		}
		
		// Relies on the service being bound at this point, as the name of the callback says.
		if (getService().isConnected()) {
			if (debugMode) Log.i(TAG, "### Service connected");
			
			/* we already have an established connection */
			
			if (!isLogout) {
				/* the current connection did not result from logging out
				 * so take the old one */
				Intent intent = new Intent(this, ElvirixTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			// After a logout with a live connection, the method returns without wiring buttons or
			// the connector listener, so the form stays inactive.
			return;
		} else {
			// The data are loaded before toggleView, so the stored imsiLogin decides which fields
			// show. Registering pttConnectorListener is what brings connect and disconnect results
			// to this activity.
			loadAccountData();
			toggleView();
			registerButton.setOnClickListener(registerButtonAction);
			connectButton.setOnClickListener(connectButtonAction);
			findViewById(R.id.button_menu).setOnClickListener(menuButtonListener);
			getService().getClient().addConnectorListener(pttConnectorListener);
			showInputElements(true);
		}
	}

	/**
	 * called when an Intent comes back
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (debugMode) Log.i(TAG, "onActivityResult requestcode "+requestCode
				+ " resultcode "+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// A result that carries no Intent stops here, except for the overlay permission request.
		if (data == null && requestCode != ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
			return;
		}
		
		// Request code 1 returns credentials in its extras. They are put in the form, remember is
		// checked, TLS is switched off, and a connect click is simulated.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				usernameEditText.setText(data.getStringExtra("EXTRA_USERNAME"));
				passwordEditText.setText(data.getStringExtra("EXTRA_PASSWORD"));
				rememberCheckBox.setChecked(true);
				useTlsCheckBox.setChecked(false);
				connectButton.performClick();
			}
		}
		
		if(requestCode==ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
			// After returning from the overlay settings screen the service is brought to the
			// front, whatever the user chose.
			PTTService.getInstance().bringToForeground(true);
		}
	}

	/**
	 * Shows the about screen
	 */
	private void showAboutDialog() {
		Intent aboutIntent = new Intent(this,AboutActivity.class);
		startActivity(aboutIntent);
	}

	private void showAdvancedDialog() {
		// Flips advanced and redraws the fields.
		advanced ^= true;
		toggleView();
	}

	/**
	 * Returns whether the method was actually switched, so the menu check mark is only updated
	 * then. While the login data are hidden, and for the two brandings listed, nothing changes.
	 */
	private boolean switchLoginMethod() {
		if (!PTTService.hideLoginData) {
			PTTClientType ct=AndroidPTTClient.clientType();
			if(ct.equals(PTTClientType.BRAND_TALKIP_JORDAN)||ct.equals(PTTClientType.BRAND_TALKIP_JORDAN2)){
				return false;
			}
			imsiLogin ^= true;
			toggleView();
			return true;
		}
		return false;
	}
	
	private void exitPTT() {
    	try {
      	  // Errors from clearing the account are ignored, so exit always continues.
      	  getService().getClient().setAccount(null, null);
        } catch (Exception e) {
      	  
        }
    	// isLogout is set before the service stops, so any disconnect callback after this shows no
    	// message.
    	isLogout=true; 
    	
		if (getService() != null) {
			// Clearing "stored_login_state" keeps onCreateNoService from turning activeReconnect
			// on at the next start.
			getService().getClient().setBoolProperty("stored_login_state", false);
        }

    	// Resets the update flag and marks the next client start before stopping the service.
    	PTTService.updatemessage=false;
    	PTTService.clientstart=true;
    	Intent stopIntent = new Intent(this, PTTService.class);
		Log.e(TAG, "serviceConnection stopService "+stopIntent+" application "+getApplication());
		try {
			getApplication().stopService(stopIntent);
			if(debugMode) Log.d(TAG, "serviceConnection stopService "+stopIntent+" application "+getApplication());
		}catch(Exception e){
			Log.e(TAG, "serviceConnection could not stop service!" +e);
		}
		finish();
	}

	/*
	 * The entries of the menu dialog which replaces the options menu from API 33 on.
	 */
	private int[] menuOptions;

	private void menuForAPI33() {
		final Resources res = getResources();

		// The first entry offers the other login method. While IMSI login is active it shows the
		// username label, otherwise the IMSI label.
		menuOptions = new int[] { imsiLogin ? R.string.login_username : R.string.login_imsi,
				R.string.menu_advanced, R.string.menu_about, R.string.menu_exit };
		ArrayList<String> mMenuOptions = new ArrayList<String>();
		for (int i = 0; i < menuOptions.length; i++) {
			mMenuOptions.add(res.getString(menuOptions[i]));
		}

		AlertDialog.Builder menuDialog_builder = new AlertDialog.Builder(this);
		// The four brandings listed get the branded dialog style, and all others get the default.
		if (PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_UH) ||
				PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT) ||
					PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_CELLCOM) ||
						PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) {
			menuDialog_builder = new AlertDialog.Builder(LoginActivity.this, R.style.BrandedDialogStyle);
		}
		CharSequence[] menuOptionsAlert = mMenuOptions.toArray(new CharSequence[0]);
		menuDialog_builder.setTitle(getApplicationInfo().loadLabel(getPackageManager()).toString());
		menuDialog_builder.setItems(menuOptionsAlert, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemPosition) {
				// Positions map back to resource ids, so the order of menuOptions defines the
				// list. Anything that is not exit, advanced or about is the first entry, which
				// switches the login method.
				int option = menuOptions[itemPosition];
				if (option == R.string.menu_exit) {
					exitPTT();
				} else if (option == R.string.menu_advanced) {
					showAdvancedDialog();
				} else if (option == R.string.menu_about) {
					showAboutDialog();
				} else {
					switchLoginMethod();
				}
				dialog.dismiss();
			}
		});
		menuDialog_builder.create().show();
	}

	View.OnClickListener menuButtonListener = new View.OnClickListener() {
		/**
		 * Called when the menu button has been clicked
		 *
		 * @param v The view that was clicked.
		 */
		@Override
		public void onClick(View v) {
			// Below API 33 the normal options menu opens, and from 33 on the list dialog replaces
			// it.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
				openOptionsMenu();
			} else {
				menuForAPI33();
			}
		}
	};

	/**
	 * toggle the visibility of the views
	 *
	 * <p>
	 * Based on the imsiLogin and advanced variables decides on showing them.
	 * </p>
	 */
	public void toggleView() {
		int imsiTextVisible;
		int usernameVisible;
		int customerVisible;
		int advancedVisible;
		int registerVisibility;
		int rememberVisible;
		int useTlsVisible;
		String currentIMSI = "";

		// Example: an enterprise brand with imsiLogin and advanced both false shows the IMSI,
		// username and customer fields, and hides server, port, TLS, register and remember. A
		// non-enterprise brand with imsiLogin true hides username and customer but shows the IMSI.
		useTlsVisible = advanced ? View.VISIBLE : View.GONE;
		imsiTextVisible = (AndroidPTTClient.clientType().isEnterpriseBrand() || imsiLogin) ? View.VISIBLE : View.GONE;
		usernameVisible = imsiLogin ? View.GONE : View.VISIBLE;
		customerVisible = AndroidPTTClient.clientType().isEnterpriseBrand() ? (!imsiLogin ? View.VISIBLE : View.GONE)
				: (advanced ? View.VISIBLE : View.GONE);
		advancedVisible = advanced ? View.VISIBLE : View.GONE;
		registerVisibility = AndroidPTTClient.clientType().isEnterpriseBrand() ? View.GONE : View.VISIBLE;
		rememberVisible =  (AndroidPTTClient.clientType().isEnterpriseBrand()) ? View.GONE : View.VISIBLE;
		findViewById(R.id.login_imsi).setVisibility(imsiTextVisible);
		imsiEditText.setVisibility(imsiTextVisible);

		int show2FactorTanView = show2FactorTan ? View.VISIBLE : View.GONE;
		tanEditText.setVisibility(show2FactorTanView);
		tanText.setVisibility(show2FactorTanView);

		// The IMSI box is filled on every call, even when it is hidden, so that switching to IMSI
		// login shows the current value.
		Object phoneService = getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneService != null) {
			/* try to fill the IMSI/Ccid text box as the user might want to use that for
			 * the next login
			 */
			if (System.getProperty("os.name").equals("qnx")) {
				// Reading needs READ_PHONE_STATE from M on. Without it currentIMSI stays empty,
				// and a failing read also gives an empty string.
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					try {
						/* on QNX the sim serial number is read instead
			 			 */
						currentIMSI = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimSerialNumber();
					} catch (Exception e) {
						Log.e(TAG, "failed to access simserialnumber " + e.toString());
						currentIMSI = "";
					}
				}
			} else {
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					try {
						currentIMSI = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSubscriberId();
					} catch (Exception e) {
						Log.e(TAG, "failed to access subscriber id " + e.toString());
						currentIMSI = "";
					}
				}
			}
			// A null from the telephony service becomes an empty string, so setText never gets
			// null.
			if (currentIMSI == null) {
				currentIMSI = "";
			}
		} else {
			Log.w(TAG, "IMSI could not be read, TELEPHONY_SERVICE not present");
		}
		imsiEditText.setText(currentIMSI);
		// The box is always read-only. It only displays the value, and tryLogin uses the imsi
		// field filled by readImsi, not this text.
		imsiEditText.setEnabled(false);
		if (imsiLogin) {
			imsiEditText.requestFocus();
			imsiEditText.selectAll();
		}
		findViewById(R.id.login_username_text).setVisibility(usernameVisible);
		usernameEditText.setVisibility(usernameVisible);
		findViewById(R.id.login_customer_text).setVisibility(customerVisible);
		customerEditText.setVisibility(customerVisible);
		findViewById(R.id.login_server_text).setVisibility(advancedVisible);
		serverEditText.setVisibility(advancedVisible);
		findViewById(R.id.login_port_text).setVisibility(advancedVisible);
		portEditText.setVisibility(advancedVisible);
		/* enterprise brands have no register button */
		registerButton.setVisibility(registerVisibility);
		rememberCheckBox.setVisibility(rememberVisible);
		/* TLS Checkbox only in advanced mode */
		useTlsCheckBox.setVisibility(useTlsVisible);
		// Enabled states are reapplied on every call, which also closes a passcode dialog started
		// with request code 8.
		updateLoginData(PTTService.hideLoginData);
		
		if (activeReconnect) {
			OnCancelListener cancelListener = new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Canceling the connecting dialog brings the form back. While the login data
					// are hidden, the passcode dialog is opened first instead.
					if (!PTTService.hideLoginData) {
						showInputElements(true);
						if (debugMode) Log.d(TAG, "connectingDialog was canceled, but hideLoginData is not activated");
					} else {
						Intent notifyDialogIntend = new Intent(LoginActivity.this,NotifyDialogsActivity.class);
						notifyDialogIntend.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Extras "request" 8 and "caller" 1 go to NotifyDialogsActivity with
						// result code 8. updateLoginData later closes it with finishActivity(8).
						notifyDialogIntend.putExtra("request", 8);
						notifyDialogIntend.putExtra("passcode", passCode);
						notifyDialogIntend.putExtra("caller", 1);
						startActivityForResult(notifyDialogIntend, 8);
						if (debugMode) Log.d(TAG, "connectingDialog was canceled, hideLoginData is active");
					}
				}
			};
			OnDismissListener dismissListener = new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (debugMode) Log.d(TAG, "connectingDialog was dismissed");
					
				}
			};
			
				// A new progress dialog is shown on every toggleView call while activeReconnect is
				// set, and the previous one is dismissed first.
				if (connectingDialog != null) {
					connectingDialog.dismiss();
				}
				// Only the back key can cancel this dialog, since outside touches are disabled.
				// Cancel runs cancelListener, and dismiss only logs.
				connectingDialog = ProgressDialog.show(this, getText(R.string.login_connecting), getText(R.string.login_connecting), true, true, cancelListener);
				connectingDialog.setOnDismissListener(dismissListener);
				connectingDialog.setCanceledOnTouchOutside(false);
		}
	}

	/*
	 * the register button only creates an unused Intent
	 */
	private final View.OnClickListener registerButtonAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new Intent(LoginActivity.this, RegisterActivity.class);
		}
	};

	/*
	 * this gets triggered when the connect button is pressed at the
	 * very first view ... changing server, user, pw details ..
	 */
	private final View.OnClickListener connectButtonAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			/* hides the hint text */
			loginHintText.setVisibility(View.GONE);
			try {
				// Clearing updatemessage makes onPTTConnected bring the service forward instead of
				// the update dialog. Any exception, including a NumberFormatException from a
				// non-numeric port, ends in the generic toast.
				PTTService.updatemessage=false;
				doConnect();
			}catch(Exception e){
				Log.e(TAG,"Failed to connect, potentially missing file system access permission "+e);
				showMessage("Error: Login failed");
			}
		}
	};

	private void doConnect() throws IOException {
		// A new attempt is neither a logout nor a kick, so its disconnect messages are shown
		// again.
		isLogout = false;
		isKicked = false;
		if (getService() != null) {
			if (getService().getClient() == null) {
				return;
			}
		} else {
			if (debugMode) Log.i(TAG, "can not send new userdata ... not connected to service");
			return;
		}
		if(debugMode) Log.d(TAG, "#doConnect imsi "+imsi+" imei "+imei);
		PTTConnectData connectData = getConnectData();
		// The stored password is the default. The field overrides it unless it is empty or holds
		// the placeholder. For example, eight spaces keep the stored value, while "secret"
		// replaces it.
		String realPassword = getService().getClient().getProperty("ptt.password");
		if (passwordEditText!=null && 	passwordEditText.getText()!=null && passwordEditText.getText().toString()!=null &&
				!passwordEditText.getText().toString().equals(BOGUS_PASSWORD) && !passwordEditText.getText().toString().equals("") ) {
			/* only if someone has entered an explicit password */
			realPassword = passwordEditText.getText().toString();
		}
		// The IMSI is cleared before it is read again, so a failed read leaves it empty instead of
		// keeping an old value.
		imsi = "";
		if(debugMode) Log.d(TAG, "imsiLogin "+imsiLogin +" realPassword "+(realPassword == null ? "null" : "***")+" TelephonyService ");
		if (getSystemService(Context.TELEPHONY_SERVICE) != null) {
		 	readImsi();
			// Auto-config runs only for IMSI login without any password. Every other case goes to
			// tryLogin, which reports a missing password itself.
			if ((realPassword == null || realPassword.equals("")) && imsiLogin)
				tryAutoConfig(imei, imsi, msisdn, connectData);
			else
				tryLogin(connectData, realPassword);
		} else {
			Log.w(TAG, "IMSI/IMEI could not be read, TELEPHONY_SERVICE not present");
			tryLogin(connectData, realPassword);
		}
	}

	private void readImsi() {
		// Without READ_PHONE_STATE the permission is requested and no values are read. A grant
		// calls readImsi and toggleView again through onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			try {
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_ID_REQUEST_CODE);
				Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
			} catch (Exception e) {
				Log.e(TAG, "requestPermission failed " + e);
			}
		} else {
			try {
				// use SimSerialNumber on BlackBerry 10
				if (PTTService.getInstance() != null && PTTService.getInstance().getClient().getPlatform() == PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT) {
					imsi = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimSerialNumber();
				} else {
					imsi = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSubscriberId();
				}

				// IMEI and phone number are read as well, because auto-config sends all three.
				imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
				msisdn = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
			} catch (Exception e) {
				Log.e(TAG, "failed to access telephony component " + e.toString());
			}
		}
		// Null values become empty strings. A non-null IMSI, including an empty one, triggers
		// toggleView, which does not call back into readImsi.
		if (imsi == null) {
			imsi = "";
		} else {
			toggleView();
		}
		if (imei == null) imei = "";
		if (msisdn == null) msisdn = "";
	}

	private int readTAN() {
		// Only six characters with a value from 1 to 999999 count. For example "012345" gives
		// 12345, while "000000" or "12345" give -1.
		if (tanEditText.getText().length() == 6) {
			int tanValue = Integer.parseInt(String.valueOf(tanEditText.getText()));
			if (tanValue>0 && tanValue<1000000) {
				return tanValue;
			}
		}
		return -1;
	}

	public void tryAutoConfig(String imei, String imsi, String msisdn, PTTConnectData connectData) {
		// Without IMSI and IMEI there is nothing to send, so the method returns with the form
		// still visible and no dialog shown.
		if (imsi.equals("") && imei.equals("")) {
			/* no IMSI/IMEI available, the permissions are only checked here */
			if (!PTTService.currentBrandingEasytalk && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			}
			return;
		}
		if(debugMode) Log.d(TAG, "#tryAutoConfig imsi "+imsi+" imei "+imei);
		showInputElements(false);
		// Canceling while the request runs reports it as failed with "Canceled", which restores
		// the form and clears autoConfigRunning.
		OnCancelListener cancelListener = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (autoConfigRunning) {
					onAutoConfig.onRequestFailed(0, 0, "Canceled");
				}
			}
		};
		
		autoConfigDialog = ProgressDialog.show(this, getText(R.string.login_connecting),
				getText(R.string.login_connecting), true, true, cancelListener);
		// The flag is set before the request starts, so the callback, which clears it, always
		// comes after it.
		autoConfigRunning = true;
		startAutoConfig(imei, imsi, msisdn, connectData);
	}
	
	private void tryLogin(PTTConnectData connectData, String realPassword) throws IOException {
		if ((realPassword == null || realPassword.equals(""))) {
			showMessage("Error: No password");
		} else {
			if (show2FactorTan) {
				// A non-negative PTTService.currentTAN takes precedence over the TAN field.
				if (PTTService.currentTAN < 0) {
					if (tanEditText != null && !tanEditText.equals("")) {
						tan = readTAN();
					}
				} else {
					tan = PTTService.currentTAN;
				}
				Log.d(TAG,"tan is "+tan);
				try {
					// Sends the product of TAN and client id. For example, TAN 123456 and client
					// id 7 give 864192, and the long cast keeps the product from overflowing an
					// int. A failure is only logged, and the normal login follows anyway.
					getService().getClient().reconnectKickOtherClient((long) tan * otherClientIdToDisconnect);
				}catch (Exception e) {
					Log.e(TAG,"Failed to reconnect, potentially missing file system access permission");
				}
			}
			try {
				PTTLoginData loginData;
				if (imsiLogin) {
					if(debugMode) Log.d(TAG, "#tryLogin imsi "+imsi+" imei "+imei);
					// IMSI login needs the IMSI from readImsi. Without it the method stops before
					// touching the client.
					if (imsi == null || imsi.equals("")) {
						showMessage("Error: No access to IMSI");
						return;
					} else {
						loginData = new PTTLoginData(imsi, realPassword);
					}

				} else {
					if(debugMode) Log.d(TAG, "#tryLogin username "+usernameEditText.getText().toString());
					String username = usernameEditText.getText().toString();
					if (username == null || username.equals("")) {
						showMessage("Error: No username");
						return;
					} else {
						// Username login carries the customer text as well. An
						// IllegalArgumentException while building or setting the data is reported
						// below as an empty required field.
						loginData = new PTTLoginData(customerEditText.getText().toString(), username, realPassword);
					}
				}
				// The account is handed to the client first and stored second, so nothing is
				// stored when setAccount throws.
				getService().getClient().setAccount(connectData, loginData);
				storeAccountData(loginData);

				showInputElements(false);
			
				isLogout = false;
				OnCancelListener cancelListener = new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Canceling before the connection is up counts as a logout and clears the
						// account, so the disconnect that follows shows no message.
						if (getService() != null && getService().getClient() != null &&
							!getService().getClient().isConnected()) {
							isLogout = true;
							try {
								getService().getClient().setAccount(null, null);
							}catch (Exception e) {
								Log.e(TAG,"Failed to reset account data, potentially missing file system access permission");
							}
						}						
						showInputElements(true);
					}
				};
				connectDialog = ProgressDialog.show(this, getText(R.string.login_connecting), getText(R.string.login_connecting), true, true, cancelListener);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException in LoginData", e);
				showMessage("Error: At least one required field is empty.");
			} catch (IllegalStateException e) {
				Log.w(TAG, "IllegalStateException in LoginData: " + e.getMessage());
				showMessage("Error: Client not (re-)started yet, try again.");
				// An IllegalStateException means the client is not running. It is started so that
				// the next press can succeed.
				getService().getClient().startClient();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
    public void startAutoConfig(final String imei, final String imsi, final String msisdn, final PTTConnectData connectData) {
		// The request runs on the service's executor instead of the UI thread. Results arrive
		// through onAutoConfig.
		class AutoConfigTask extends AsyncTask {
			@Override
			protected Object doInBackground(Object... arg0) {
				PTTService.getInstance().getClient().requestAutoConfig(imei, imsi, msisdn, connectData, onAutoConfig);
				return null;
			}
		}
		AutoConfigTask act = new AutoConfigTask();
		act.executeOnExecutor(PTTService.getInstance().executorService);
	}
	
	PTTResponseCallback onAutoConfig = new PTTResponseCallback() {
		@Override
		public void onResponseReceived(PTTPacket response) {
			autoConfigRunning = false;
			PTTAutoConfigResponse acResp = (PTTAutoConfigResponse) response;

			// Result 1 and any LOGIN_METHOD other than "0" or "1" are logged as "not enabled". Any
			// result that is not 0 or 1 goes straight to the shared restore at the end.
			if (acResp.getResult() == 1) {
				Log.i(TAG, "AutoConfig is not enabled for this device");
			} else if (acResp.getResult() == 0) {
				// LOGIN_METHOD "0" means login with IMSI and the returned password, and "1" means
				// login with the returned customer, username and password.
				ParameterDescriptor pd = acResp.getParamByKey(PTTConfigure.LOGIN_METHOD);
				if (pd != null && pd.hasValue()) {
					if (pd.getValue().equals("0")) {
						ParameterDescriptor pwname = acResp.getParamByKey(PTTConfigure.LOGIN_PASSWORD_IMSI);
						String password = pwname.getValue();
						// imsi here is the activity field filled by readImsi. It is read again
						// only when it is null and the phone-state permission is granted.
						if (imsi == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
							if (PTTService.getInstance() != null && PTTService.getInstance().getClient().getPlatform() == PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT) {
								//on BlackBerry 10 we use the simserialnumber
								try {
									imsi = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimSerialNumber();
								} catch (Exception e) {
									Log.e(TAG, "failed to access simserialnumber " + e.toString());
								}
							} else {
								try {
									imsi = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSubscriberId();
								} catch (Exception e) {
									Log.e(TAG, "failed to access subscriber id " + e.toString());
								}
							}
						}
						// Without an IMSI or a password the form is shown again and the dialog is
						// dismissed before returning.
						if (imsi == null || password == null) {
							showInputElements(true);
							if (autoConfigDialog != null) {
								autoConfigDialog.dismiss();
							}
							return;
						}
						PTTLoginData loginData = new PTTLoginData(imsi, password);
						// Device info has the form "AndroidAPI" plus the SDK level, a bar and the
						// model, for example "AndroidAPI30|" followed by the model name.
						loginData.setDeviceTypeInfo("AndroidAPI" + android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.MODEL);
						Log.d(TAG, "set device type info AndroidAPI" + android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.MODEL);
						storeAccountData(loginData);
						if (PTTService.getInstance() != null && PTTService.getInstance().getClient() != null) {
							PTTService.getInstance().getClient().setProperty("ptt.imsi", imsi);
						}
						PTTConnectData connectData = getConnectData();
						try {
							getService().getClient().setAccount(connectData, loginData);
							showInputElements(false);
							isLogout = false;
							// Returning here keeps the form hidden. showConnectingDialog swaps the
							// auto-config dialog for the connecting dialog.
							showConnectingDialog();
							return;
						} catch (IOException e) {
							Log.e(TAG, "failed to connect exception " + e);
						}
					} else if (pd.getValue().equals("1")) {
						// Username and customer come from parameter keys 14 and 15, and the
						// password from LOGIN_PASSWORD_USERNAME.
						String username = acResp.getParamByKey(14).getValue();
						String customer = acResp.getParamByKey(15).getValue();
						String password = acResp.getParamByKey(PTTConfigure.LOGIN_PASSWORD_USERNAME).getValue();
						PTTLoginData loginData = new PTTLoginData(customer, username, password);
						loginData.setDeviceTypeInfo("AndroidAPI" + android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.MODEL);
						storeAccountData(loginData);
						PTTConnectData connectData = getConnectData();
						try {
							getService().getClient().setAccount(connectData, loginData);
							showInputElements(false);
							isLogout = false;
							showConnectingDialog();
							return;
						} catch (IOException e) {
							Log.e(TAG, "failed to connect exception " + e);
						}
					}
				} else {
					Log.i(TAG, "AutoConfig is not enabled for this device");
				}
			}
			// Shared end for "not enabled", unknown results and a failing setAccount: the form
			// comes back and the dialog closes.
			showInputElements(true);
			if (autoConfigDialog != null) {
				autoConfigDialog.dismiss();
			}
		}

		@Override
		public void onRequestFailed(int req, int errorCode, String error) {
			autoConfigRunning = false;
			Log.d(TAG, "PTTAutoLoginRequest failed: " + error + " - err: " + errorCode);
			showInputElements(true);
			if (autoConfigDialog != null) {
				autoConfigDialog.dismiss();
			}
			// Only for the one device model named and error code 201. Trace: times goes from 0 to
			// 13, so there are 13 retries 20 seconds apart, and the fourteenth failure stops. Each
			// retry restarts the service's connect cycle rather than auto-config itself.
			if (android.os.Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0") &&
					errorCode == 201 && times < 13) {
				/* trying 13 times at an interval of 20 seconds
				 */
				times=times+1;
				delayAutoconfig(20000);
			}
		}
	};
	private int times=0;

	private void showConnectingDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (autoConfigDialog != null) {
					autoConfigDialog.dismiss();
				}
				// This dialog cannot be canceled, so only a connect or disconnect callback closes
				// it.
				connectDialog = ProgressDialog.show(LoginActivity.this, getText(R.string.login_connecting),
						getText(R.string.login_connecting), true, false);
			}
		});
	}
    private void showMessage(final String s) {
        // mHandler was created with the activity, so toasts run on that thread even when
        // showMessage is called from other threads.
        mHandler.post(new Runnable() {
           public void run() {
        	   Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show();
           }
        });
     }
        
	
	protected PTTConnectData getConnectData() {
		// A non-empty field wins. An empty field is filled with the stored host or the default, so
		// the form shows what is used.
		String server = getService().getClient().getProperty("ptt.host", "ptt.server.example");
		boolean useTls;
		if (!serverEditText.getText().toString().trim().equals("")) {
			server = serverEditText.getText().toString();
		} else {
			serverEditText.setText(server);
		}
		int port = getService().getClient().getIntProperty("ptt.port", PTTProtocol.PTTSERVER_LISTEN_PORT);
		// Example: with an empty port field and no "ptt.port" stored, PTTSERVER_LISTEN_PORT is
		// used and written into the field. Non-numeric text makes parseInt throw.
		if (!portEditText.getText().toString().trim().equals("")) {
			port = Integer.parseInt(portEditText.getText().toString());
		} else {
			portEditText.setText(Integer.toString(port));
		}
		useTls=useTlsCheckBox.isChecked();
		if(debugMode) Log.d(TAG, "getConnectData l.510 useTls "+useTlsCheckBox.isChecked());
		return new PTTConnectData(server, port, useTls);
	}

	protected PTTConnectData reloadConnectData() {
		// Unlike getConnectData, this discards edits and resets server, port and TLS from the
		// stored properties.
		String server = getService().getClient().getProperty("ptt.host", "ptt.server.example");
		boolean useTls;
		serverEditText.setText(server);
		int port = getService().getClient().getIntProperty("ptt.port", PTTProtocol.PTTSERVER_LISTEN_PORT);
		portEditText.setText(Integer.toString(port));
		useTls = !getService().getClient().getBoolProperty("ptt.notls", true);
		useTlsCheckBox.setChecked(useTls);
		if (debugMode) Log.d(TAG, "reloadConnectData l.523 useTls "+useTls);
		return new PTTConnectData(server, port, useTls);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so that onOptionsItemSelected can refresh it by reflection.
		loginmenu=menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_menu, menu);
		// workaround to toggle the checkbox manually toggled by onOptionsItemSelected(item)
		MenuItem item=loginmenu.findItem(R.id.menu_advanced);
		if(item!=null){
			item.setChecked(advanced);
			if(advanced){
				item.setIcon(R.drawable.menu_advanced_login_checked);
			} else {
				item.setIcon(R.drawable.menu_advanced_login);				
			}
		}
		item=loginmenu.findItem(R.id.menu_imsi_login);
		if(item!=null){
			item.setChecked(imsiLogin);
			if(imsiLogin){
				item.setIcon(R.drawable.menu_sim_checked);
			} else {
				item.setIcon(R.drawable.menu_sim);				
			}
		}
		
		// The item is checked while the login data are visible.
		item=loginmenu.findItem(R.id.menu_change_login);
		if(item!=null){
			item.setChecked(!PTTService.hideLoginData);	
			if(!PTTService.hideLoginData){
				item.setIcon(R.drawable.menu_advanced_login_checked);
			}else {
				item.setIcon(R.drawable.menu_advanced_login);				
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// workaround to toggle the checkbox manually
		// the flag in the menu does not update automatically
		try {
			// Looks up two Window methods by reflection to redraw the panel. Any failure is
			// logged, and the item is still handled below.
			Method m = Window.class.getMethod("findMenuPanel", Menu.class);
			Window win = getWindow();
			MenuBuilder menu =(MenuBuilder) m.invoke(win, loginmenu);
			Method mm = Window.class.getMethod("onMenuModeChange", MenuBuilder.class);
			mm.invoke(win, menu);
		} catch(Exception e) {
			Log.e(TAG,"could not get method "+e);
		}
		
		if (item.getItemId() == R.id.menu_exit) {
			exitPTT();
			return true;
		} else if (item.getItemId() == R.id.menu_advanced) {
			showAdvancedDialog();
			// The check mark and icon follow the new advanced value.
			item.setChecked(advanced);
			if(advanced){
				item.setIcon(R.drawable.menu_advanced_login_checked);
			}else {
				item.setIcon(R.drawable.menu_advanced_login);				
			}
			return true;
		} else if (item.getItemId() == R.id.menu_about) {
			showAboutDialog();
			return true;
		} else if (item.getItemId() == R.id.menu_imsi_login) {
			if(switchLoginMethod()){
				// The check is updated only when switchLoginMethod really switched.
				item.setChecked(imsiLogin);
				if(imsiLogin){
					item.setIcon(R.drawable.menu_sim_checked);
				}else {
					item.setIcon(R.drawable.menu_sim);				
				}
			}
			return true;
		} else if (item.getItemId() == R.id.menu_change_login) {
			if (debugMode) Log.d(TAG, "changelogin is checked "+item.isChecked()+
					"hideLoginData "+PTTService.hideLoginData);
			// This only starts the passcode dialog, so hideLoginData is unchanged right after the
			// call and the check reflects the old state.
			enableChangeLoginData();
			item.setChecked(!PTTService.hideLoginData);
			if(!PTTService.hideLoginData){
				item.setIcon(R.drawable.ic_menu_advanced_checked);
			}else {
				item.setIcon(R.drawable.ic_menu_advanced);				
			}
			if (debugMode) Log.d(TAG, "changelogin after is checked "+item.isChecked()+
					"hideLoginData "+PTTService.hideLoginData);
			return true;
		}
		
		
		return false;
	}

    /**
     * While the login data are hidden, asks for the passcode
     * before they may be changed
     */
	private void enableChangeLoginData() {
		if (PTTService.hideLoginData) {
			// Opens the passcode dialog with request 8 for result code 8, and updateLoginData
			// closes it later.
			Intent notifyDialogIntend = new Intent(LoginActivity.this,NotifyDialogsActivity.class);
			notifyDialogIntend.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notifyDialogIntend.putExtra("request", 8);
			notifyDialogIntend.putExtra("passcode", passCode);
			notifyDialogIntend.putExtra("caller", 1);
			startActivityForResult(notifyDialogIntend, 8);
		}
	}

	 public boolean setAPN(int id) {
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("apn_id", id);
			boolean res = false;
			try{
			    // Makes the given id the preferred APN and then queries it. The result is true
			    // whenever the query returns a cursor, even an empty one, and an SQLException is
			    // logged and gives false.
			    resolver.update(PREFERRED_APN_URI, values, null, null);
			    Cursor c = resolver.query(PREFERRED_APN_URI, new String[] {"name", "apn"},
			    							"_id="+id,  null, null);
			    if(c != null) {
			        res = true;
			        c.close();
			    }
			}catch (SQLException e) {
				Log.d(TAG,e.getMessage());}
			Log.e(TAG,"APN ptt was set");
			return res;
	}

	public static final  Uri APN_TABLE_URI=Uri.parse("content://telephony/carriers");
	public String APNmcc;
	public String APNmnc;
	public static final  Uri PREFERRED_APN_URI=Uri.parse("content://telephony/carriers/preferapn");
	public String APNnumeric;
	public String APNpassword;
	
	private int findAPN(){
		String[] projection={"name","apn","_id","mnc","mcc","numeric","password"};
		String[] selection={"ptt"};
		// Queries the carriers table for rows with apn "ptt" and returns the id of the first
		// matching row, or -1 when there is none or the query fails. Each row read also overwrites
		// the public APN field.
		Cursor cursor=getContentResolver().query(APN_TABLE_URI, projection, "apn= ?", selection, null);
		Short apnID = -1;
		if(cursor==null) 	Log.e(TAG, "An error occured while searching for APN ptt");
		else if(cursor.getCount()<1) Log.e(TAG, "No ptt APN found, Search was not successfull");
		else{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				Short foundID= cursor.getShort(cursor.getColumnIndex("_id"));
				APN=cursor.getString(cursor.getColumnIndex("apn"));
				if(debugMode) Log.i(TAG,"Found APN Id "+foundID+ " apn "+APN );
				if(APN.equals("ptt")) {
					cursor.close();
					return foundID;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return apnID;
	}

	/**
	 * This reads the first row, or returns -1 when there is none. As a side effect it overwrites the
	 * public APN fields with the preferred entry.
	 */
	private int getDefaultAPN(){
		// A missing cursor or empty result returns -1 and leaves the public APN fields unchanged.
		Cursor c =getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
		if (c == null || !c.moveToFirst()) {
			if (c != null) c.close();
			return -1;
		}
		Short apnID= c.getShort(c.getColumnIndex("_id"));
		APNname=c.getString(c.getColumnIndex("name"));
		APNpassword=c.getString(c.getColumnIndex("password"));
		APN=c.getString(c.getColumnIndex("apn"));
		APNmcc=c.getString(c.getColumnIndex("mcc"));
		APNmnc=c.getString(c.getColumnIndex("mnc"));
		APNnumeric=c.getString(c.getColumnIndex("numeric"));
		if(debugMode) Log.i(TAG,"Preferred APN Id "+apnID+
				" name " +APNname +
				" password "+(APNpassword == null ? "null" : "***")+
				" apn "+APN+
				" mnc "+APNmnc +
				" mcc "+APNmcc+
				" numeric "+APNnumeric);
		// When the preferred entry already is "ptt", pttAPN is set, so loadAccountData skips its
		// search.
		if(APN.equals("ptt")) pttAPN=apnID;
		c.close();
		return apnID;
	}
	
	private void showAPNDialog(){
		Intent notifyDialogIntend = new Intent(LoginActivity.this,NotifyDialogsActivity.class);
		notifyDialogIntend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Opens the APN dialog with request 5 in a new task, without waiting for a result.
		notifyDialogIntend.putExtra("request", 5);
		startActivity(notifyDialogIntend);
	}
	
	
	private boolean checkWriteAPNSettings() {
		Context context=getService().getApplicationContext();
		// The permission is checked on the service's application context.
		if (context.checkCallingOrSelfPermission("android.permission.WRITE_APN_SETTINGS") != PackageManager.PERMISSION_GRANTED) 	{
			return false;
		}
		else {
			return true;
		}
	}

	public static LoginActivity getInstance(){
		return INSTANCE;
	}
	
	public void updateLoginData(boolean hide) {
		if(debugMode) Log.d(TAG,"update LoginData view, hideLoginData "+hide);
		// With hide true, every login field and the TLS box are locked. finishActivity(8) then
		// closes the passcode dialog if it is open.
		usernameEditText.setEnabled(!hide);
		customerEditText.setEnabled(!hide);
		serverEditText.setEnabled(!hide);
		portEditText.setEnabled(!hide);
		passwordEditText.setEnabled(!hide);
		useTlsCheckBox.setClickable(!hide);
		finishActivity(8);
	}
	
	
	/**
	 * fills the login form from the extras of the intent and connects
	 */
	public void setAccountData(Intent i) {
		// Only the extras present overwrite the form. Then a connect click is simulated with the
		// merged values.
		if (i.hasExtra("Name")) {
			String username=i.getStringExtra("Name");
			usernameEditText.setText(username);
		}
		if (i.hasExtra("Password")) {
			passwordEditText.setText(i.getStringExtra("Password"));
		}
		if (i.hasExtra("IMSI")) {
			imsiEditText.setText(i.getStringExtra("IMSI"));
		}
		if (i.hasExtra("Organisation")) {
			customerEditText.setText(i.getStringExtra("Organisation"));
		}
		if (i.hasExtra("Server")) {
			serverEditText.setText(i.getStringExtra("Server"));
		}
		if (i.hasExtra("Port")) {
			portEditText.setText(i.getStringExtra("Port"));
		}
		connectButtonAction.onClick(null); //simulation of click
	}
	
	/**
	 * Messages sent through this messenger arrive in IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/**
	 * Handler of incoming messages from the PTTService.
	 */
	class IncomingHandler	extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (debugMode) Log.d(TAG, "received message from PTTService "+msg.toString());
			switch (msg.what) {
				case PTTService.MSG_SHOW_UPDATE:
					// MSG_SHOW_UPDATE opens the update dialog, and every other message goes to the
					// base handler.
					showUpdateNotification();
					if (debugMode) Log.d(TAG,"ScreenActive added flag");
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
	/**
	 * Request codes sent with permission requests, so that onRequestPermissionsResult can tell the
	 * requests apart.
	 */
	private static final int READ_GPS_ID_REQUEST_CODE=74565;
	private static final int READ_COARSE_LOCATION_REQUEST_CODE=74566;
	private static final int READ_BACKGROUND_LOCATION_REQUEST_CODE=74567;
	private static final int REQUEST_CAMERA_PERMISSION=284280;
	private static final int READ_PHONE_ID_REQUEST_CODE=144470;
	private static final int READ_BLUETOOTH_ID_REQUEST_CODE=144471;
	private static final int CHECK_SELF_PERMISSION_ID_REQUEST_CODE=629145;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.e(TAG, "requestPermissions onRequestPermissionsResult! code " + requestCode);
		switch (requestCode) {
			case READ_PHONE_ID_REQUEST_CODE:
				// Only the first grant result is checked, since these codes request a single
				// permission.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "requestPermission phone state worked!");
					readImsi();
					toggleView();
				}
				break;
			case REQUEST_CAMERA_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				}
				break;
			case READ_GPS_ID_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "requestPermission fine location worked!");
				}
				break;
			case READ_COARSE_LOCATION_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "requestPermission coarse location worked!");
				}
				break;
			case READ_BACKGROUND_LOCATION_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "requestPermission background location worked!");
				}
				// Login goes on whether background location was granted or not.
				proceedWithLogin();
				break;
			case READ_BLUETOOTH_ID_REQUEST_CODE:
				if (grantResults.length > 0) {
					int result = grantResults[0];

				}
				break;
			case CHECK_SELF_PERMISSION_ID_REQUEST_CODE:
				// The missing-permissions list is rebuilt from this answer. A granted
				// READ_PHONE_STATE reads the IMSI at once and redraws the form.
				PTTService.missingPermissions = new ArrayList<String>();
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						PTTService.missingPermissions.add(permissions[i]);
					}
					if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						readImsi();
						toggleView();
					}
				}
				/* from Android 10 on the permission to
				 * access the background location is asked for
				 */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// From Q on, background location is asked only when fine location was granted
					// and background location was not. Every other case goes straight to
					// proceedWithLogin.
					if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
							checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						showBackgroundLocationPermissionDialog();
						Log.d(TAG, "showBackgroundLocationPermission Build Model "+ 	Build.MODEL);
					} else {
						proceedWithLogin();
					}
				} else {
					proceedWithLogin();
				}
				break;
			default:
				break;
		}
	}

	private void proceedWithLogin() {
		/* ask for the overlay permission, except on TE300 devices
		 */
		if (!Build.MODEL.equalsIgnoreCase("TELO_TE300") && !Build.MODEL.equalsIgnoreCase("TELO_TE300K")) {
			// The overlay permission is requested on all but the two device models named.
			requestOverlayPermission();
		}
		/* restart the connect cycle if it has been suspended
		 */
		if (PTTService.suspendConnectCycle) {
			// A suspended connect cycle is restarted, and a failure is logged.
			try {
				PTTService.getInstance().startConnectCycle();
			} catch (IOException e) {
				Log.e(TAG, "failed to startConnectCycle " + e);
			}
		}
	}

	private boolean checkPermissions(List<String> missingpermissions, boolean background) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Returns true only below M or when nothing is missing. Otherwise it requests the
			// missing permissions and returns false, and the answer arrives in
			// onRequestPermissionsResult.
			int requestCode = CHECK_SELF_PERMISSION_ID_REQUEST_CODE;
			if (missingpermissions == null) {
				missingpermissions = new ArrayList<String>();
			}
			if (!background) {
				requestCode = CHECK_SELF_PERMISSION_ID_REQUEST_CODE;
				for (String permission : permissions) {
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						missingpermissions.add(permission);
					}
				}
				/* all required permissions are granted
				 */
				if (missingpermissions.isEmpty()) {
					return true;
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// In background mode on Q and later, only background location is requested,
					// under its own request code.
					missingpermissions = Collections.singletonList(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
					requestCode = READ_BACKGROUND_LOCATION_REQUEST_CODE;
				}
			}
			/* request the missing permissions
			 */
				try {
					requestPermissions(missingpermissions.toArray(new String[missingpermissions.size()]), requestCode);
				} catch (Exception e) {
					Log.e(TAG, "requestPermission failed " + e);
				}
		} else {
			return true;
		}
		return false;
	}

	private boolean showPermissions = true;

	private void showBackgroundLocationPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_permission_background_title));
		String message = getResources().getString(R.string.dialog_permission_background_summary);
		/* try to build string, but fallback to default string if it
		 * does not match
		 */
		try {
			// The app name is filled into the summary. If formatting throws, the unformatted
			// summary stays as the message.
			message = String.format(getResources().getString(R.string.dialog_permission_background_summary, getResources().getString(R.string.app_name)));
		} catch (Exception e) {
			Log.e(TAG, "String format did not match! " + R.string.dialog_permission_background_summary);
		}
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Both buttons lead to the background-location request, and its answer then
					// triggers proceedWithLogin.
					PTTService.permissionsGranted = checkPermissions(null, true);
					dialog.dismiss();
				}
			});
		builder.setNegativeButton(getResources().getString(R.string.button_cancel),	new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					PTTService.permissionsGranted = checkPermissions(null, true);
					dialog.dismiss();
				}
			});
		backgroundDialog = builder.create();
		backgroundDialog.setCanceledOnTouchOutside(false);
		backgroundDialog.show();
	}

	public boolean showUpdateNotification() {
    	Log.d(TAG,"triggerNotification showUpdateNotification ");
		// Only when the service knows a download version is the update dialog (request 3) opened
		// and true returned. Otherwise it returns false and shows nothing.
		if(PTTService.getInstance()!=null && PTTService.getInstance().getDownloadVersion()!=null ){
	    	Intent notifyDialogIntend = new Intent(LoginActivity.this,NotifyDialogsActivity.class);
			notifyDialogIntend.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notifyDialogIntend.putExtra("request", 3);
			notifyDialogIntend.putExtra("softwareupdateUrl", PTTService.getInstance().getDownloadUrl());
			notifyDialogIntend.putExtra("softwareupdateVersion", PTTService.getInstance().getDownloadVersion());
			startActivity(notifyDialogIntend);
			return true;
		} else {
			return false;
		}
	}
	 
 public void delayAutoconfig(int millis) {
	 // Cancels any pending retry first, so at most one is scheduled.
	 cancelAutoconfig();
	 if(debugMode) Log.d(TAG,"Silence production started");
	 AutoConfigTimer =new Timer();
	 AutoConfigTask=new TimerTask(){
		 public void run(){
			 /* start the connect cycle in the service
			 */
			 try {
				 // Each call creates a new Timer, which has its own thread, so Looper.prepare runs
				 // only once per thread before calling into the service.
				 Looper.prepare();
				 PTTService.getInstance().startConnectCycle();
			 } catch(Exception e) {
				 Log.e(TAG,"failed to startConnectCycle "+e);
			 }
		 }
	 };
	 AutoConfigTimer.schedule(AutoConfigTask, millis);
		
 }
	
 public void cancelAutoconfig() {
		if(debugMode) Log.d(TAG,"Silence production stopped");
		// Both references are set to null, so a later delayAutoconfig starts from a clean state.
		if (AutoConfigTask!=null)
			AutoConfigTask.cancel();
		if (AutoConfigTimer!=null){
		try{
			AutoConfigTimer.cancel();
			AutoConfigTimer.purge();
		}catch(Exception e){
			Log.e(TAG, "Exception while canceling ScreenActiveTimer "+e.toString());
		}
		}
		AutoConfigTask=null;
		AutoConfigTimer=null;
 }
 
}

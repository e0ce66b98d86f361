/*
 * Main tabbed screen of the push-to-talk client. It builds the user list, optional map, groups,
 * chat, contacts and optional overview tabs in onCreate. It binds to PTTService in onStart; once
 * connected it registers a packet handler, a connector listener, a group list listener and a
 * Messenger, so the service can push codes to IncomingHandler, and onStop removes them and
 * unbinds. The on-screen PTT button, the status bar and the last-speaker label are driven from the
 * service state, and logout-type disconnects send the user to LoginActivity. Notification codes
 * queued in PTTService.messagesToShow are shown one at a time, and each shower takes its code off
 * the queue.
 */
package com.elvirix.awesome.android.gui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.chat.ChatActivityGroup;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;
import com.elvirix.awesome.android.gui.groups.GroupsActivity;
import com.elvirix.awesome.android.gui.history.HistoryActivity;
import com.elvirix.awesome.android.gui.map.MapActivity;
import com.elvirix.awesome.android.gui.preferences.SettingsActivity;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The constructor stores each new instance in the static INSTANCE, so getInstance returns the most
 * recently constructed activity. Listeners and other screens call back into the live tab screen
 * through it.
 */
public class ElvirixTabActivity extends TabActivity {

    /**
     * Every debug-only log in this class is gated by this flag, and it is false, so those logs are
     * skipped.
     */
    private static final Boolean debug = false;
    private final String TAG = getClass().getSimpleName();

    /**
     * Set in onServiceConnected and cleared on disconnect or a null binding. Most methods test it
     * for null before touching the client, because callbacks can arrive before binding completes
     * or after it ends.
     */
    private PTTService pttService = null;
    public Context mContext = null;

    /**
     * Holds the result of bindService. onStart binds only while it is false, and onStop resets it
     * so the next start binds again.
     */
    private boolean serviceBound = false;
    /**
     * True from the end of onResume until onPause or moveToBackground. It decides whether a
     * non-logout disconnect opens the login screen at once, and whether the delayed notification
     * timer shows its dialog.
     */
    private boolean isInForeground = false;

    /**
     * Set by exit, and by switchToLoginDialog when a logout stops a started client. While it is
     * set, the logout-type disconnect reasons no longer reopen the login screen.
     */
    private boolean loggedOff = false;
    /**
     * Set only by exit, so that switchToLoginDialog finishes this activity without starting
     * LoginActivity.
     */
    private boolean isExiting = false;

    /**
     * The value -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED. onPause and
     * unlockOrientation restore it, which releases any orientation lockOrientation pinned.
     * reqRotation keeps the last rotation that lockOrientation read, and -1 falls into its default
     * case.
     */
    private int savedOrientation = -1;
    private int reqRotation = -1;

    /**
     * Mirrors the pressed state the touch listener gives the PTT button. onPause checks it
     * together with isPressed, so a call started from the screen is stopped even if the view state
     * was reset.
     */
    private boolean buttonIsPressed = false;

    /**
     * Copied from the service in onResume only to fill the extras of the T620Activity intent. They
     * are volatile because the service side updates them from other threads.
     */
    private volatile ClientDescriptor lastSpeaker = null;
    private volatile GroupDescriptor currentGroup = null;
    /**
     * Wraps the service's messenger. It sends the register message on connection and the
     * unregister message in onStop, each with mMessenger as the reply target.
     */
    Messenger mService = null;
    /**
     * Resource id last applied to the playback button. setPlaybackIcon skips a request for the
     * same id, and 0 means no icon has been set yet.
     */
    private int currentIcon = 0;
    /**
     * When false, the next onResume skips launching T620Activity once and then resets the flag to
     * true.
     */
    public boolean showT620Activity = true;
    /**
     * Cleared when an incoming intent asks for a specific tab by tag through the "Open" extra.
     */
    public boolean showOverviewActivity = true;

    /**
     * Set when the service connects with no current group and the contacts tab is forced. The next
     * active-group switch clears it and returns to tab 0.
     */
    private boolean correctTab = false;
    /**
     * Tag of the selected tab, kept by the tab-change listener and switchTabByTag. Every overview
     * refresh checks it against "overview", and the empty start value lets equals run before any
     * tab change.
     */
    private String currentTabId = "";
    /**
     * Limits the Bluetooth connect permission request to once per start, and onStop clears it
     * again.
     */
    private boolean requestedBTPermission = false;

    ////////////////////////////////////////////////////////////
    // Service Connection                                     //
    ////////////////////////////////////////////////////////////

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The service returned no binder, so no client is reachable and the reference is dropped.
        public void onNullBinding(ComponentName componentName) {
            Log.i(TAG, "serviceConnection onNullBinding " + serviceConnection + " componentName "
                    + componentName);
            pttService = null;
        }

        // The service process went away. Dropping the reference makes the null checks elsewhere
        // skip service work until the next bind.
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "serviceConnection disconnected " + serviceConnection + " componentName "
                    + componentName);
            pttService = null;
        }

        // Runs on the main thread after onStart's bindService succeeds. The order matters: the map
        // tab and packet handler are set first, then listeners and the status bar, then chats and
        // any running session on a worker thread, then messenger registration, and finally the tab
        // to show.
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            Log.d(TAG, "serviceConnection connected " + serviceConnection + " service  "
                    + service);
            // bound to PTTService, cast the IBinder and get the service instance
            pttService = ((PTTService.LocalBinder) service).getService();
            // A binder that yields no service stops the setup here, before any listener is
            // registered.
            if (pttService == null)
                return;
            // Applies the server's current map permission at once, because the configure packet
            // below only covers later changes.
            if (pttService != null && pttService.getClient() != null)
                toggleMap();
            // re-evaluate map tab visibility when the server sends configure code 27
            pttService.getClient().addPacketHandler(PTTProtocol.PTT_CONFIGURE_PARAMETER,
                    new PTTPacketHandler() {
                        public void processPacket(PTTPacket packet) throws IOException {
                            PTTConfigureParameter param = (PTTConfigureParameter) packet;
                            if (param.getConfigureCode() == PTTConfigure.PTT_HIDE_CLIENTMAP)
                                toggleMap();
                        }
                    });

            // From here on, connects, disconnects and status changes update the status bar and can
            // switch to the login screen.
            pttService.getClient().addConnectorListener(connectorListener);
            // Fills the status bar with alias and status now that the client is reachable.
            updateServiceInfo();
            // The group listener, chat rebuild and session check run on a worker thread. Anything
            // that touches views inside is posted to the UI thread, for example setTabResource and
            // the keep-screen-on flag.
            new Thread("MessageHandler") {
                public void run() {
                    // Stored in the field so onStop can remove the listener and switchGroup can
                    // use the controller later.
                    groupListController = getService().getGroupListController();
                    if (groupListController != null)
                        groupListController.addListener(groupListListener);
                    initChats();
                    updateChatTab();
                    // A session already running when the screen binds gets the session dialog. The
                    // only exception is an SOS session this user started, detected by comparing
                    // the originator's user id with the own descriptor's.
                    if (pttService.getCurrentSession() != null) {
                        boolean sosSession = pttService.getCurrentSession().isSosSession();
                        ClientDescriptor owner = pttService.getClient().getClientDescriptor();
                        boolean iamOriginator = (pttService.getCurrentSession().getOriginator()
                                .getDescriptor().userId == owner.userId);
                        Log.d(TAG, "sosSession " + sosSession + " equals " + iamOriginator);
                        if (sosSession && iamOriginator) {
                            return;
                        }
                        Intent intent = new Intent(ElvirixTabActivity.this,
                                SessionDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // For the listed device models the screen is kept on while a session
                        // dialog is shown. Window flags are changed from the UI thread, hence the
                        // posted runnable.
                        if (Build.MODEL.equals("INRICO-TM7") || Build.MODEL.equals("TM7")
                                || Build.MODEL.equals("TM-7")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            });
                        }
                        // Launch failures are only logged, so the worker thread ends quietly.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "failed to start activity " + e);
                        }
                    }
                }
            }.start();
            // The local binder also exposes a messenger. Registering mMessenger as replyTo lets
            // the service push codes that IncomingHandler handles.
            mService = new Messenger(((PTTService.LocalBinder) service).getMessenger());

            try {
                Message msg = Message.obtain(null, PTTService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (Exception e) {
                Log.d(TAG, "exception while trying to register client");
            }

            // savedTab is written by saveCurrentTab in onStop, so a value of 0 or more restores
            // the tab the user last had. Otherwise, brandings outside the listed set open the
            // contacts tab when no current group exists, or tab 0 in any other case, while the
            // listed brandings open the "overview" tab and only log if it is absent.
            if (pttService.savedTab >= 0) {
                getTabHost().setCurrentTab(PTTService.getInstance().savedTab);
            } else if (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) &&
                    !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) &&
                     !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) &&
                    !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) &&
                    !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN) &&
                    !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2) &&
                    !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_GUI)) {
                // A null controller falls to the else branch and shows tab 0. Forcing the contacts
                // tab sets correctTab so the first active group returns the view to tab 0.
                if ((pttService.getGroupListController() != null) &&
                        (pttService.getGroupListController().getCurrentMyGroup() == null)) {
                        Log.e(TAG, "select contact tab due to the fact that current group is null!");
                        correctTab = true;
                        getTabHost().setCurrentTabByTag(getResources().getString(R.string.TabNameDirectCall));
                } else {
                    getTabHost().setCurrentTab(0);
                }
            } else {
                try {
                    getTabHost().setCurrentTabByTag("overview");
                } catch (Exception e) {
                    Log.e(TAG, "tab does not exist "+e);
                }
            }
        }
    };

    /**
     * Of the group callbacks, only the group change and the active-group switch act. They keep the
     * PTT button label and the overview's group buttons current, and all other callbacks are left
     * empty.
     */
    private GroupListListener groupListListener = new GroupListListener() {

        public void onGroupChanged(GroupDescriptor groupDescriptor) {
            if (debug)
                Log.d(TAG, "group changed, group is awesome" + groupDescriptor.getGroupName());
            // The overview is refreshed only with the overview branding and while its tab is
            // showing, because OverviewActivity.getInstance is used without a null check.
            if (PTTService.currentBrandingOverview && currentTabId.equals("overview"))
                OverviewActivity.getInstance().setGroupButtons(false, null);
        }

        public void onActiveGroupSwitched(GroupDescriptor aGroup) {
            if (debug)
                Log.d(TAG, "group changed, active group switched "
                        + aGroup.getGroupName());
            // Undoes the forced contacts tab chosen on connection once a group has become active.
            if (correctTab)
            {
                correctTab = false;
                getTabHost().setCurrentTab(0);
            }
            // show the active group name on the PTT button
            setPTTButtonText(aGroup.getGroupName());
            if (PTTService.currentBrandingOverview && currentTabId.equals("overview"))
                OverviewActivity.getInstance().setGroupButtons(false, null);
        }

        public void onGroupInvite(MyGroup group) {
        }

        public void onRequestNotification(MyRequest request, MyGroup group) {
        }

        public void onRequestNotificationCancelled(MyRequest request, MyGroup group) {
        }

        public void onGroupListUpdate(GroupDescriptor[] allGroups) {
        }

        public void onMyGroupsChanged(Vector myGroups) {
        }

        public void onGroupOnlineUsersChanged(GroupDescriptor group) {
        }
    };
    /**
     * Set on the connection worker thread and used by switchGroup, showGroupSelector and onStop.
     */
    private GroupListController groupListController;
    /**
     * Alias and status text filled by updateServiceInfo and read later by its UI-thread runnable.
     */
    private String myAlias;
    private String myStatusName;
    /**
     * RequestTask and RequestTimer belong to triggerNotifyDialog, and canceltriggerNotifyDialog
     * clears both.
     */
    private TimerTask RequestTask;
    private Timer RequestTimer;
    /**
     * True while the inactivity dialog is open. A cancel-reminder code only dismisses the dialog
     * while this is set.
     */
    private boolean inactivityWarningIsActive;
    /**
     * The inactivity reminder dialog, kept so onPause and the cancel code can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Passcode read when settings were requested. openSettings uses it to finish the passcode
     * dialog started with request code 8.
     */
    private String passcode;
    /**
     * String ids in the order shown by menuForAPI33, so a clicked position maps back to its
     * action.
     */
    private int[] menuOptions;

    /**
     * Tracks the connection for the status bar. A lost connection starts a delayed status-bar
     * update, and any reconnect cancels that update.
     */
    private PTTConnectorListener connectorListener = new PTTConnectorListener() {
        private Thread disconnectTimer = null;
        private volatile boolean wasConnected = false;

        // Runs when the client connects.
        public void onPTTConnected(PTTClientSocket clientSocket, ClientDescriptor clientDescriptor) {
            /* we connected, thus kill any running disconnect timer */
            disconnectTimerPurge();

            // Marks that a connection came up; the logout-type disconnect reasons reset it.
            wasConnected = true;

            // Replaces any disconnected text in the status bar with the live alias and status.
            updateServiceInfo();
            if (PTTService.currentBrandingOverview && currentTabId.equals("overview"))
                OverviewActivity.getInstance().setPTTButton(false);
        }

        public void onPTTDisconnected(boolean connectionWasUp, int disReason,
                                      String disString, int otherClientId) {
            if (debug)
                Log.i(TAG, "connectorListener - disconnected");

            if (debug)
                Log.i(TAG, "DISCONNECTED: reason=" + disReason + " details="
                    + disString);

            // Logout, refused login, already-logged-in and kicked show the disconnected state at
            // once and switch to login, unless the user already logged off. The kicked flag is
            // passed only for already-logged-in and kicked. Inside this branch loggedOff is false,
            // so the second argument is false and the account is not cleared there.
            switch (disReason) {
                // switch directly to login screen
                case PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT:
                case PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED:
                case PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN:
                case PTTProtocol.PTT_DISCONNECT_REASON_KICKED:
                    wasConnected = false;

                    disconnectInformation();
                    if (!loggedOff) {
                        switchToLoginDialog(((disReason == PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN) || (disReason == PTTProtocol.PTT_DISCONNECT_REASON_KICKED)), loggedOff);
                    }
                    break;

                // activate disconnect timer
                default:
                    if (isInForeground)
                        switchToLoginDialog(false, false);
                    disconnectTimerActivate(PTTProtocol.DEFAULT_CONNECTION_LOST_DELAY * 1000);
                    break;
            }

            return;
        }

        public void onPTTStatusChanged(int status) {
            updateServiceInfo();
        }

        /**
         * Destroy any previously set disconnect timer
         * @return True if a disconnect timer was destroyed, false otherwise
         */
        private boolean disconnectTimerPurge()
        {
            // An interrupt wakes the sleeping timer thread, and its catch block returns without
            // touching the status bar. A timer that has already finished counts as nothing
            // destroyed, and the field ends null either way.
            if (disconnectTimer != null) {
                if (disconnectTimer.isAlive()) {
                    disconnectTimer.interrupt();
                    disconnectTimer = null;
                    return (true);
                }
            }

            disconnectTimer = null;
            return (false);
        }

        /**
         * Activate a disconnect timer. After the timeout the disconnected
         * state is shown in the status bar.
         * @param timeout Delay in milliseconds before the status bar is updated
         */
        private void disconnectTimerActivate(final long timeout)
        {
            // A second disconnect while a timer still runs keeps the first deadline and does not
            // restart the countdown.
            if ((disconnectTimer == null) ||
                (!disconnectTimer.isAlive())) {
                (disconnectTimer = new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(timeout);
                            disconnectInformation();
                        } catch (InterruptedException ie) {
                            // do nothing, disconnect timer got purged
                        }
                    }
                }).start();
            }
        }

        // display the disconnected state in the status bar
        private void disconnectInformation ()
        {
            // Posted to the UI thread because it is called from the timer thread and from client
            // listener threads.
            runOnUiThread(new Runnable(){
                public void run ()
                {
                    // Without a service, client or descriptor, the text stays "unknown" and no
                    // alias prefix is shown.
                    String disconnectedAlias = null;
                    String disconnectedStatus = "unknown";
                    if (pttService != null && pttService.getClient() != null
                            && pttService.getClient().getClientDescriptor() != null) {
                        disconnectedAlias = pttService.getClient().getClientDescriptor().alias;
                        // The stored login state picks status descriptor 2 when set and 0
                        // otherwise, and that descriptor's name is shown.
                        boolean storedLoginState = pttService.getClient().getBoolProperty("stored_login_state",
                                false);
                        Log.d(TAG,"storedLoginState is "+storedLoginState);
                        if(storedLoginState) {
                            disconnectedStatus = pttService.getClient().getStatusDescriptor(2).name;
                        }
                        else {
                            disconnectedStatus = pttService.getClient().getStatusDescriptor(0).name;
                        }
                    }

                    // The text becomes "alias: status" when an alias is known, and the bare status
                    // otherwise.
                    TextView tv = (TextView) findViewById(R.id.statusbar_text);
                    if(disconnectedAlias == null)
                        tv.setText(disconnectedStatus);
                    else
                        tv.setText(disconnectedAlias + ": " + disconnectedStatus);
                }
            });
        }
    };

    /**
     * The handler is created with the instance, on the thread that constructs the activity, so
     * service messages are handled on that thread's looper.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Attached to the status bar text in onCreate, so a tap there opens the status chooser.
     */
    private View.OnClickListener showStatusSelector = new View.OnClickListener() {
        public void onClick(View view) {
            showStatusSelector();
        }
    };

    private Button pttButton;
    private ImageView playBackButton;

    /**
     * Each touch is logged with a timestamp into benchmark. In hold mode, down starts a call and
     * up stops it. With togglePTTButton set, BUTTON_DOWN_EVENT alternates: the first down starts a
     * call and sets it, and the next down stops the call, clears it and returns before the button
     * is marked pressed.
     */
    View.OnTouchListener pttButtonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            benchmark.add(new benchValue(System.currentTimeMillis(), "touch event"));
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (debug)
                    Log.d(TAG, "pttButton onTouch down, startCall " + System.currentTimeMillis());
                // For that branding on the listed model, on-screen touches are consumed without
                // starting or stopping anything.
                if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && Build.MODEL.equals("RG720"))
                    return true;

                // Any tab except contacts always makes a group call; the contacts tab may start a
                // session with the selected contacts instead.
                if (!getTabHost().getCurrentTabTag().equals(getResources().getString(R.string.TabNameDirectCall))) {
                    if (PTTService.togglePTTButton) {
                        if (PTTService.BUTTON_DOWN_EVENT) {
                            stopCall();
                            PTTService.BUTTON_DOWN_EVENT = false;
                            return true;
                        }
                        PTTService.BUTTON_DOWN_EVENT = true;
                    }
                    startCall();
                } else {

                    int[] selectedIndices = (pttService != null)
                            ? pttService.getClientListController().getSelectedContacts(false) : new int[0];
                    // On the contacts tab, touch down with contacts selected starts a session with
                    // them and the own user, and clears the selection. It returns before
                    // setPressed, so the button is not marked pressed and touch up has nothing to
                    // release. With none selected it is a group call.
                    if ((pttService != null) && (selectedIndices.length != 0)) {
                        pttService.startSession(pttService.getClientListController().getSelectedContacts(true));
                        pttService.getClientListController().clearContactSelection();
                        return true;
                    } else {
                        if (PTTService.togglePTTButton) {
                            if (PTTService.BUTTON_DOWN_EVENT) {
                                stopCall();
                                PTTService.BUTTON_DOWN_EVENT = false;
                                return true;
                            }
                            PTTService.BUTTON_DOWN_EVENT = true;
                        }
                        startCall();
                    }
                }
                // Marking the button pressed lets onPause stop the call if the screen is left
                // while the button is held.
                pttButton.setPressed(true);
                buttonIsPressed = true;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (debug)
                    Log.d(TAG, "pttButton onTouch down, startCall up " + System.currentTimeMillis());
                if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && Build.MODEL.equals("RG720"))
                    return true;
                if (!PTTService.togglePTTButton)
                    stopCall();
                if (pttButton.isPressed()) {
                    pttButton.setPressed(false);
                    buttonIsPressed = false;
                }
                return true;
            } else {
                // Other actions, such as moves, are only logged. Returning true keeps this
                // listener as the target for the rest of the gesture.
                benchmark.add(new benchValue(System.currentTimeMillis(), "not handled"));
                return true;
            }
        }
    };
    /**
     * Below API 33 the legacy options menu opens through openOptionsMenu. From API 33 the same
     * choices are offered in a dialog built by menuForAPI33.
     */
    View.OnTouchListener menuButtonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (Build.VERSION.SDK_INT < 33) {
                    ElvirixTabActivity.getInstance().openOptionsMenu();
                } else {
                    menuForAPI33();
                }
            }
            return true;
        }
    };

    /**
     * Each press toggles replay of the last received call and swaps the icon between speaker and
     * unselected playback. Player errors are only logged.
     */
    View.OnTouchListener playbackButtonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (pttService != null) {
                    IncomingCallData lastCallData = pttService.getLastCall();
                    if (lastCallData != null) {
                        try {
                            if (lastCallData.isPlaying()) {
                                Log.d(TAG, "call is active" + lastCallData.getId());
                                lastCallData.stopPlayback();
                                setPlaybackIcon(R.drawable.playback_unselected);
                            } else {
                                setPlaybackIcon(R.drawable.speaker);
                                lastCallData.replayCall();
                                Log.d(TAG, "call is inactive" + lastCallData.getId());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "player already running "+ e);
                        }
                    }
                }
            }
            return true;
        }
    };

    /**
     * Tapping the last-speaker label starts a session between that speaker and the own user id.
     * Nothing happens while any of the three lookups is null.
     */
    View.OnTouchListener speakerListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (PTTService.getInstance().lastSpeaker != null && getService() != null && getService().getClient() != null)
                        PTTService.getInstance().startSession(new int[]{PTTService.getInstance().lastSpeaker.userId, getService().getClient().getUserId()});
            }
            return true;
        }
    };

    public static final int CONTACT_ACTIVITY = 11;
    /**
     * Static handle set by the constructor and returned by getInstance.
     */
    private static ElvirixTabActivity INSTANCE = null;
    /**
     * Tab index kept by the tab-change listener. switchTabPosition steps from it, and the chat tab
     * long-press uses it.
     */
    protected int currentTab;
    protected ClipboardManager clipboard;
    /**
     * Timestamped entries appended on touches and call starts. It is created in onCreate, so these
     * paths need onCreate to have run first.
     */
    protected ArrayList<benchValue> benchmark;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // Activity Methods
    //
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////


    public ElvirixTabActivity() {
        // Records this instance for getInstance before any lifecycle method runs.
        INSTANCE = this;
    }

    // hide statusbar if needed - called in onChangeTab

    private void setVisibilityOfStatusBar (final int visibility) {
        // The view is looked up on the caller's thread and the change is posted, so the tab
        // listener can call it from any thread.
        final View statusBar = findViewById(R.id.layout_statusbar);
        runOnUiThread(new Runnable(){
            public void run ()
            {
                statusBar.setVisibility(visibility);
            }
        });
    }

    // hide PTTButton if needed - called in onChangeTab

    private void setVisibilityOfPTTButton (final int visibility) {
        // Hides or shows the whole button bar, the container of the PTT button.
        final View pttButton= findViewById(R.id.layout_buttonbar);
        runOnUiThread(new Runnable(){
            public void run ()
            {
                pttButton.setVisibility(visibility);
            }
        });
    }

    // hide tabWidget if needed - called in onChangeTab

    protected void setVisibilityOfTabWidget (boolean selective) {
        // The tab strip is hidden only when asked and the advanced view is off. For example, the
        // overview tab passes true, so its strip is GONE unless advancedView is set.
        final int visibility = (selective && !PTTService.advancedView)? View.GONE : View.VISIBLE;
        runOnUiThread(new Runnable(){
            public void run ()
            {
                getTabWidget().setVisibility(visibility);
            }
        });
    }

    // update the groups in the Overview Startpage

    public void updateGroupsInOverview(MyGroup currentgroup) {
        // Update groups Overview
        if (PTTService.currentBrandingOverview
                && currentTabId != null
                && currentTabId.equals("overview"))
            OverviewActivity.getInstance().setGroups(currentgroup);
    }

    // opens history

    public void showHistory() {
        // CLEAR_TOP with SINGLE_TOP brings an existing history screen forward instead of stacking
        // another one.
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Fills the service's open-chat map: key 0 holds the group chat and each direct chat is keyed
     * by the partner's user id. Entries that exist are kept, so repeated calls leave unread counts
     * intact. The chat tab icon is reset before the service is checked.
     */
    public void initChats() {
        if (debug)
            Log.d(TAG, "initialisation of chats");
        setTabResource(R.drawable.tab_icon_chat, chatTabIndex(),"");
        if (pttService == null)
            return;
        PTTClient client = pttService.getClient();
        if (client == null)
            return;
        SparseArray<Chat> chats = pttService.getOpenChats();
        if (chats == null) {
            chats = new SparseArray<Chat>();
        }
        if (client.getMessageController() == null)
            return;
        // add group chat
        Chat chat = chats.get(0);
        // The group chat is created only when key 0 is empty, and it gets the group chat type
        // handler.
        if (chat == null) {
            if (debug)
                Log.d(TAG, "adding group chat");
            chat = new Chat(client);
            if (chat.getTypeHandler() == null)
                chat.setTypeHandler(pttService.getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE));
            chats.put(0, chat);

            if (debug)
                Log.d(TAG, "added " + chat.getName());
        }

        // add direct chats
        GenericMessageTypeHandler messageTypeHandler = pttService.getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE);
        // Each root message of the direct chat type names a partner, and one chat is made per
        // partner. For example, two roots from the same partner give a single chat, because the
        // second finds the key already taken.
        if (messageTypeHandler != null && messageTypeHandler.getMessageType() != null) {
            Vector messages = messageTypeHandler.listRoots(messageTypeHandler.getMessageType());
            for (int i = 0; i < messages.size(); i++) {

                GenericMessage first = (GenericMessage) messages.elementAt(i);
                ClientDescriptor partner = Chat.getChatPartner(client, first);

                if ((partner != null) && chats.get(partner.userId) == null) {
                    if (debug)
                        Log.d(TAG, "adding direct chat for contact " + partner.alias);
                    chat = new Chat(client, partner);
                    if (chat.getTypeHandler() == null)
                        chat.setTypeHandler(messageTypeHandler);
                    chats.put(partner.userId, chat);
                }
            }
        }
    }

    /**
     * Tabs are added as user list, optional map, groups, chat, contacts. With the map (exclude_map
     * is "false") chat sits at index 3, and without it at index 2.
     */
    private int chatTabIndex() {
        return getResources().getString(R.string.exclude_map).equalsIgnoreCase("false") ? 3 : 2;
    }

    // show or hide the map tab depending on whether the map is allowed

    private void toggleMap() {
        // Runs on the UI thread. It acts only when the map tab was built, in which case index 1 is
        // the map tab, and it shows or hides that tab by the client's map permission. switchTab
        // and switchTabPosition skip a hidden tab.
        runOnUiThread(new Runnable() {
            public void run() {
                if (pttService == null)
                    return;
                if (!getResources().getString(R.string.exclude_map).equalsIgnoreCase("false"))
                    return;
                getTabHost().getTabWidget().getChildTabViewAt(1).setVisibility(
                        pttService.getClient().isMapAllowed() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Maps a queued code to its shower, and each shower removes its code from messagesToShow when
     * it cannot show. The cancel-reminder code removes itself and dismisses the dialog only while
     * an inactivity warning is open, so a cancel code arriving without one stays queued.
     */
    private void showNotificationDialog(int request) {
        Log.d(TAG, "showRequest " + request);
        switch (request) {
            case PTTService.MSG_SHOW_GROUP_REQUEST:
                showStoredGroupRequests();
                break;
            case PTTService.MSG_SHOW_GROUP_INVITATION:
                showGroupInvitation();
                break;
            case PTTService.MSG_SHOW_UPDATE:
                showUpdateNotification();
                break;
            case PTTService.MSG_SHOW_GPS_REMINDER:
                showGPSReminder();
                break;
            case PTTService.MSG_SHOW_ACTIVITY_REMINDER:
                showActivityReminderDialog();
                break;
            case PTTService.MSG_CANCEL_ACTIVITY_REMINDER:
                Log.d(TAG, "SOS cancelActivityDialog is active " + inactivityWarningIsActive);
                if (inactivityWarningIsActive) {
                    inactivityWarningIsActive = false;
                    int indexToRemove = PTTService.messagesToShow.indexOf(PTTService.MSG_CANCEL_ACTIVITY_REMINDER);
                    if (indexToRemove >= 0)
                        PTTService.messagesToShow.remove(indexToRemove);
                    if (dialog != null)
                        dialog.dismiss();
                }
                break;
        }
    }

    /**
     * The reminder code is removed before the dialog opens, so a later onResume does not queue it
     * again. The count fixed at 1 is formatted into the message, and a format mismatch leaves the
     * message empty. Both cancel and OK clear PTTService.activeInactivityWarning, since onResume
     * reopens the dialog while that flag is set.
     */
    private void showActivityReminderDialog() {
        Log.d(TAG, "SOS showActivityDialog");
        inactivityWarningIsActive = true;
        int indexToRemove = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_ACTIVITY_REMINDER);
        if (indexToRemove >= 0)
            PTTService.messagesToShow.remove(indexToRemove);
        // create AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int warningCountDown = 1;

        String message = "";
        try {
            message = String.format(getResources().getString(R.string.notification_inactivity_warning),
                    String.valueOf(warningCountDown));
        } catch (Exception e) {
            Log.e(TAG, "String format did not match! " + R.string.notification_inactivity_warning);
        }

        // create alert
        builder.setIcon(R.drawable.ic_branded_sos);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.notification_inactivity_title));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                int indexToRemove = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_ACTIVITY_REMINDER);
                if (indexToRemove >= 0) {
                    PTTService.messagesToShow.remove(indexToRemove);
                }
                PTTService.activeInactivityWarning = false;
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(
                getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int indexToRemove = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_ACTIVITY_REMINDER);
                        if (indexToRemove >= 0) {
                            PTTService.messagesToShow.remove(indexToRemove);
                        }
                        PTTService.activeInactivityWarning = false;
                        dialog.dismiss();
                    }
                });
        // show alertDialog
        dialog = builder.create();
        // Kept in the dialog field so onPause and the cancel code can dismiss it.
        dialog.show();
        Log.d(TAG, "dialog show");
    }

    /**
     * Returns the last constructed tab activity, or null before any exists.
     */
    public static ElvirixTabActivity getInstance() {
        return INSTANCE;
    }


    /**
     * Refreshes alias and status from the service and then the status bar, last speaker and PTT
     * button label on the UI thread. Status id 5 is shown as "OK" and others by name. A
     * disconnected client shows the connection-lost name and switches to login with the kicked
     * flag set. It returns at once while any of the needed objects is missing.
     */
    private void updateServiceInfo() {

        if (ElvirixTabActivity.getInstance() == null || pttService == null || pttService.getClient() == null
                || pttService.getClient().getClientDescriptor() == null) {
            return;
        }

        if (pttService.getClient().getClientDescriptor() != null) {

            myAlias = pttService.getClient().getClientDescriptor().alias;

            if (pttService.isConnected()) {
                StatusDescriptor status = pttService.getClient().getStatusDescriptor();

                if (debug)
                    Log.i(TAG, "service is connected and status changed "
                        + status.statusId);
                if (status.statusId == 5)
                    myStatusName = "OK";
                else
                    myStatusName = status.name;
            } else {
                if (debug)
                    Log.i(TAG, "service is disconnected");
                myStatusName = StatusDescriptor.STATUS_CONNECTION_LOST.name;
                switchToLoginDialog(true, false);
            }

            // View updates are posted because connector callbacks call this from client threads,
            // and any exception inside is only logged.
            getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        TextView tv = (TextView) findViewById(R.id.statusbar_text);
                        tv.setText(myAlias + ": " + myStatusName);

                        ClientDescriptor lastSpeaker = PTTService.getInstance().lastSpeaker;
                        // With no recorded speaker the label shows the own alias in light gray.
                        // For the listed brandings the speaker's alias gets the brand text color.
                        if (lastSpeaker == null) {
                            setLastSpeaker(myAlias, Color.LTGRAY);
                        } else {
                            if(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) ||
                                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
                                     AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
                                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM))
                                setLastSpeaker(PTTService.getInstance().lastSpeaker.alias, getResources().getColor(R.color.colorText));
                            else
                                setLastSpeaker(PTTService.getInstance().lastSpeaker.alias, Color.LTGRAY);
                        }

                        // The button shows the current group's name only while connected with a
                        // current group; otherwise its text is left as it is.
                        if (pttService.isConnected() && pttService.getGroupListController().getCurrentMyGroup() != null)
                            setPTTButtonText(pttService.getCurrentGroup().getGroupName());
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            });
            // update usertab in case service was used to change status

            UserlistActivity.getInstance().rebuildUserList();

            Log.d(TAG, "myStatus is "+myStatusName);
        }
    }

    /**
     * Sums unread counts over the open chats whose message type has a handler. For example, chats
     * with 2 and 3 unread give the title " *5" and the unread icon, while a sum of 0 gives the
     * plain icon and an empty title.
     */
    public void updateChatTab() {
        if (pttService == null) {
            if (debug)
                Log.i(TAG, "can not update tabtitle, service is null");
            return;
        }

        Resources res = getResources();

        SparseArray chats = pttService.getOpenChats();
        int sum = 0;

        for (int i = 0; i < chats.size(); i++) {
            Chat current = (Chat) chats.valueAt(i);

            if (pttService.getMessageTypeHandler(current.getMessageType()) != null) {
                sum = sum + current.getUnreadCount();
            }
        }

        String titleMsg = "";
        if (sum != 0) {
            titleMsg = " *" + sum;
            setTabResource(R.drawable.tab_icon_chat_unread, chatTabIndex(), titleMsg);
        } else {
            setTabResource(R.drawable.tab_icon_chat, chatTabIndex(), titleMsg);
        }
        if (debug)
            Log.i(TAG, "updating Chat Tab Title, " + sum + " unread messages");
    }

    /**
     * Compares each running service's class name with the given class, so true means a PTTService
     * instance is running now.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            Log.d(TAG, "serviceConnection bindService " + serviceConnection + " application " + getApplication()+ " is running "+isMyServiceRunning(PTTService.class));
            if (!isMyServiceRunning(PTTService.class)) {
                switchToLoginDialog(false, true);
            }
            Intent intent = new Intent(mContext, PTTService.class);
            serviceBound = getApplication().bindService(intent, serviceConnection, 0);
            Log.d(TAG, "serviceConnection bindService was sufficient " + serviceBound);

        }
        // The first queued notification is shown 3000 ms later through the timer; with nothing
        // queued, stored group requests are shown at once.
        if (PTTService.messagesToShow != null && PTTService.messagesToShow.size() > 0) {
            Log.d(TAG, "showRequest triggerNotifyDialog Celllstab "+PTTService.messagesToShow);
            triggerNotifyDialog(PTTService.messagesToShow.get(0), 3000);
        } else {
            // check for open requests
            if (PTTService.getInstance() != null && PTTService.getInstance().storedRequests.size() > 0) {
                showStoredGroupRequests();
            }
        }
        // Keeps the screen on for the listed device models whenever this screen starts.
        if (Build.MODEL.equals("INRICO-TM7") || Build.MODEL.equals("TM7")
            || Build.MODEL.equals("TM-7") || Build.MODEL.equals("TM-7PLUS")) {
            if (getWindow() != null)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public PTTService getService() {
        return pttService;
    }

    /**
     * Saves the tab first so the next connection can restore it. Listeners and the messenger are
     * unregistered only when bound with a live service. Unbinding then clears the bound flag, and
     * the Bluetooth flag is reset so the next start may ask again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (debug)
            Log.i(TAG, "ElvirixTabActivity onStop");

        saveCurrentTab();

        if (serviceBound) {
            if (pttService != null) {
                pttService.getClient().removeConnectorListener(
                        connectorListener);
                if (groupListController != null)
                    groupListController.removeListner(groupListListener);
                try {
                    Message msg = Message.obtain(null, PTTService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (Exception e) {
                    Log.e(TAG, "Exception while trying to unregister " + e);
                }
            } else {
                if (debug)
                    Log.d(TAG, "pttService is null while calling ElvirixTabActivity.onStop()");
            }
        }
        Log.d(TAG, "serviceConnection unbindService " + serviceConnection + " application " + getApplication());
        getApplication().unbindService(serviceConnection);
        serviceBound = false;
        requestedBTPermission = false;
    }

    /**
     * Dismisses the reminder dialog, which onResume reopens while still pending. A call started
     * from the on-screen button is stopped so it does not keep sending in the background. With
     * ptt.app.to.noKeyGuard set, the keyguard lock is created once (tracked by PTTService.mL) and
     * the keyguard is disabled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (debug)
            Log.i(TAG, "ElvirixTabActivity onPause");

        if (pttService != null && pttService.getClient() != null) {
            setRequestedOrientation(savedOrientation);
            if (pttButton != null && (pttButton.isPressed() || buttonIsPressed)) {
                if (debug)
                    Log.d(TAG, "pttCall was initiated via onScreenButton, button is pressed, therefore stop calls onPause");
                pttService.stopCall(false);
            }
            if (pttService.getClient().getBoolProperty("ptt.app.to.noKeyGuard")) {
                if (debug)
                    Log.i(TAG, "OnSharedPreferencesChanged turned KeyGuard off");
                if (!PTTService.mL) {
                    PTTService.mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    PTTService.mLock = PTTService.mKeyGuardManager.newKeyguardLock("ElvirixTabActivity");
                    PTTService.mL = true;
                }
                PTTService.mLock.disableKeyguard();
                PTTService.flagsset = false;
                PTTService.nKstatus = pttService.getClient().getBoolProperty(
                    "ptt.app.to.noKeyGuard");
            }

        }

        isInForeground = false;
    }

    /**
     * Reopens a pending inactivity reminder. It returns to the login screen when no service
     * instance exists, which skips the rest. It moves to the back for the hidden interface. The
     * listed models get T620Activity, which carries last speaker and group, unless it already has
     * focus. Other devices on API 31+ are asked once per start for Bluetooth connect. Then it
     * marks the foreground, sets the audio stream and restores the calling color.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (PTTService.activeInactivityWarning ||
                (PTTService.messagesToShow.size() > 0 && PTTService.messagesToShow
                        .contains(PTTService.MSG_SHOW_ACTIVITY_REMINDER))) {
            Log.d(TAG, "showActivityReminder " +
                    PTTService.activeInactivityWarning + " msg ");
            showActivityReminderDialog();
        }

        if (PTTService.getInstance() == null) {
            switchToLoginDialog(false, true);
            return;
        }
        if (PTTService.getInstance() != null
                &&
                PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false)) {
            moveToBackground();
        }

        if (Build.MODEL.equalsIgnoreCase("T620") || Build.MODEL.equalsIgnoreCase("HF") || PTTService.deviceTE300K) {
            if (showT620Activity) {
                if ((T620Activity.getInstance() == null) || (!T620Activity.getInstance().hasWindowFocus())) {
                    Intent switchToT620Activity = new Intent(this, T620Activity.class);
                    switchToT620Activity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The values come from the service instance checked above and are put into the
                    // intent only when present.
                    lastSpeaker = PTTService.getInstance().getLastSpeaker();
                    currentGroup = PTTService.getInstance().getCurrentGroup();
                    if (lastSpeaker != null) {
                        switchToT620Activity.putExtra("lastSpeaker", lastSpeaker.alias);
                    }
                    if (currentGroup != null) {
                        switchToT620Activity.putExtra("currentGroup", currentGroup.getGroupName());
                    }
                    startActivity(switchToT620Activity);
                }
            } else {
                showT620Activity = true;
            }
        }
        else {
            Log.e(TAG, "onResume " + requestedBTPermission);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !requestedBTPermission &&
                    checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
                requestedBTPermission = true;
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PTTService.BLUETOOTH_CONNECT_REQUEST_CODE);
            }
        }

        if (debug)
            Log.i(TAG, "ElvirixTabActivity onResume");

        isInForeground = true;

        PTTService.easytalkShortdialForeground = false;

        // Start listening for hardware controls
        setVolumeControlStream(AndroidAudioManager.audioStream);
        // When the service says a call is active, the button goes back to the calling look after
        // the screen returns.
        if (PTTService.colorButton) {
            showCallingState(PTTService.colorButton);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    /**
     * Moves the whole task behind others and clears the foreground flag at once, before onPause
     * runs.
     */
    public void moveToBackground() {
        this.moveTaskToBack(true);
        isInForeground = false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        PTTService instance = PTTService.getInstance();
        // With the hidden interface set, the screen moves to the back as soon as it is created.
        if (instance != null && PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false)) {
            moveToBackground();
        }

        // Created before the touch listeners are attached, because they append to it.
        benchmark = new ArrayList<benchValue>(0);

        if (debug)
            Log.d(TAG, "ElvirixTabActivity created");
        // Set before onStart, which uses it to build the bind intent.
        mContext = this;
        setContentView(R.layout.elvirix);
        // This initial stream is replaced by AndroidAudioManager.audioStream in onResume.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        pttButton = (Button) findViewById(R.id.button_ptt);
        pttButton.setOnTouchListener(pttButtonListener);
        boolean smallScreen = false;
        // Only the easytalk branding checks for a small screen. The lowercased model must fully
        // match one of the patterns, because String.matches needs a whole match. The empty \Q\E
        // quotes add nothing, so for example "r887 pro" matches "r887" followed by anything.
        if (PTTService.currentBrandingEasytalk) {

            String[] smallScreens = {"ur7_row", "pnc 370", "r610", "tk1000", "r720", "tm-7plus", "r887\\Q\\E.*?\\Q\\E", "r881\\Q\\E.*?\\Q\\E", "rp350"};

            String model = (android.os.Build.MODEL.toLowerCase());

            for (int i = 0; i < smallScreens.length; i++) {
                if (model.matches(smallScreens[(i)])) {
                    smallScreen = true;
                }
            }
        }
        Log.d(TAG, "smallScreen " + smallScreen);
        // Non-small screens get a 100 dp PTT button, converted to pixels by density. At density
        // 2.0 that is 200 px, set as the height at rotation 0 or 180 and as the width at 90 or
        // 270; the rotation constants are 0 to 3, so even means upright or upside down.
        int h       = 100;
        int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h ,getResources().getDisplayMetrics());
        if (!smallScreen) {
            ViewGroup.LayoutParams pttButtonLayout = pttButton.getLayoutParams();
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if ( (rotation % 2) == 0) {
                // 0 or 180
                pttButtonLayout.height = heightInPixels;
            }
            else {
                // 90 or 270
                pttButtonLayout.width =  heightInPixels;
            }
            pttButton.setLayoutParams(pttButtonLayout);
        }
        if ( AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2))
            pttButton.setBackgroundColor(Color.LTGRAY);

        View menuButton = findViewById(R.id.button_menu);
        menuButton.setOnTouchListener(menuButtonListener);

        playBackButton = (ImageView) this.findViewById(R.id.playback_button);

        playBackButton.setOnTouchListener(playbackButtonListener);

        // Tabs are added in a fixed order: user list, map when exclude_map is "false", groups,
        // chat, contacts, then overview for the overview branding. chatTabIndex and toggleMap rely
        // on this order.
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost(); // The activity TabHost

        // List Tab
        Intent intent = new Intent().setClass(this, UserlistActivity.class);
        tabHost.addTab(tabHost
                .newTabSpec(getResources().getString(R.string.TabNameUserlist))
                .setIndicator("",
                        res.getDrawable(R.drawable.tab_icon_userlist))
                .setContent(intent));

        // Map Tab
        if (getResources().getString(R.string.exclude_map)
                .equalsIgnoreCase("false")) {
            intent = new Intent().setClass(this, MapActivity.class);
            tabHost.addTab(tabHost.newTabSpec(
                    getResources().getString(R.string.TabNameMap))
                    .setIndicator("", res.getDrawable(R.drawable.tab_icon_map))
                    .setContent(intent));
        }

        // Groups Tab
        intent = new Intent().setClass(this, GroupsActivity.class);

        tabHost.addTab(tabHost.newTabSpec(
                getResources().getString(R.string.TabNameGroups))
                .setIndicator("", res.getDrawable(R.drawable.tab_icon_groups))
                .setContent(intent));

        // Chat Tab
        intent = new Intent().setClass(this, ChatActivityGroup.class);

        // The chat tab gets no drawable here; initChats and updateChatTab set its icon through
        // setTabResource.
        tabHost.addTab(tabHost.newTabSpec(
                getResources().getString(R.string.TabNameChat))
                .setIndicator("")
                .setContent(intent));

        // Contacts Tab
        intent = new Intent().setClass(this, ContactListActivity.class);

        tabHost.addTab(tabHost.newTabSpec(
                getResources().getString(R.string.TabNameDirectCall))
                .setIndicator("",
                        res.getDrawable(R.drawable.tab_icon_contacts))
                .setContent(intent));

        if (PTTService.currentBrandingOverview) {
            // Overview Tab
            intent = new Intent().setClass(this, OverviewActivity.class);
            // From KITKAT_WATCH on, the overview tab uses the branded icon and older versions use
            // the status bar icon.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH)
                tabHost.addTab(tabHost.newTabSpec("overview")
                        .setIndicator("", res.getDrawable(R.drawable.tab_icon_branded))
                        .setContent(intent));
            else
                tabHost.addTab(tabHost.newTabSpec("overview")
                        .setIndicator("", res.getDrawable(R.drawable.icon_statusbar))
                        .setContent(intent));
        }
        // Binding happens in onStart, so pttService is still null here and this call returns at
        // its guard.
        updateServiceInfo();

        // The overview tab hides the status bar, the button bar and, unless the advanced view is
        // on, the tab strip, and every other tab shows them. When currentBrandingJordan is set,
        // the selected tab is painted light blue and the others black.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabIdString) {
                if (debug)
                    Log.i(TAG, "tab changed");

                currentTab = getTabHost().getCurrentTab();
                currentTabId = tabIdString;

                int visibility;
                if (tabIdString.equals("overview"))
                    visibility = View.GONE;
                else
                    visibility = View.VISIBLE;
                setVisibilityOfStatusBar(visibility);
                setVisibilityOfTabWidget(visibility == View.GONE);
                setVisibilityOfPTTButton(visibility);

                if (PTTService.currentBrandingJordan)
                    for (int i = 0; i < getTabHost().getTabWidget().getTabCount(); i++) {
                        if (i == currentTab) {
                            Log.d(TAG, "currentTab selected color");
                            getTabHost().getTabWidget().getChildAt(currentTab)
                                    .setBackgroundColor(Color.parseColor("#54B8E9"));
                        } else
                            getTabHost().getTabWidget().getChildAt(i)
                                    .setBackgroundColor(Color.BLACK);
                    }
            }
        });

        // Clears each tab's background drawable so the colors set by the tab listener show
        // through.
        if (PTTService.currentBrandingJordan) {
            for (int i = 0; i < getTabHost().getTabWidget().getTabCount(); i++) {
                getTabHost().getTabWidget().getChildTabViewAt(i).setBackgroundDrawable(null);
            }
        }


        // A long press on the chat tab while it is already current goes back one chat level if a
        // chat user is selected, and consumes the press. Otherwise false lets normal tab handling
        // go on.
        getTabWidget().getChildAt(chatTabIndex()).setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                if (currentTab == getTabHost().getCurrentTab()) {
                    if (debug)
                        Log.i(TAG, "chat tab clicked while active");
                    if (PTTService.getInstance().getChatUser() >= 0)
                        ChatActivityGroup.group.back();
                    return true;
                }
                return false;
            }
        });
        // Handles the launch intent's extras the same way as intents delivered later.
        onNewIntent(getIntent());
        // clipboard
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // get textView and set onClickListener
        findViewById(R.id.statusbar_text).setOnClickListener(showStatusSelector);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // OpenChat selects that chat user and switches to the chat tab, skipping both while the
        // service is not bound. Open switches to the tab with the given tag. Both wait 50 ms on
        // the main handler so the tab host can settle first.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("OpenChat")) {
                final int id = extras.getInt("OpenChat");
                Handler timer = new Handler();
                timer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getService() != null) {
                            getService().setChatUser(id);
                            switchTab(chatTabIndex());
                        }
                    }
                }, 50);
            } else if (extras.containsKey("Open")) {
                final String tabs = extras.getString("Open");
                showOverviewActivity = false;
                Handler timer = new Handler();
                timer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchTabByTag(tabs);
                    }
                }, 50);
            }
        }
    }

    /**
     * Looks the button up again on the UI thread, because worker threads and listeners call this.
     */
    public void setPTTButtonText(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                pttButton = (Button) findViewById(R.id.button_ptt);
                pttButton.setText(text);
            }
        });
    }

    /**
     * Touches views directly, so callers must be on the UI thread. Calling shows the "on" text in
     * cyan for currentBrandingJordan or green otherwise, and the listed brandings use the active
     * frame drawable. Idle shows the group name when connected with a group, else "no group", on
     * gray or on a black frame for easytalk. The overview's PTT button is mirrored while its tab
     * shows.
     */
    public void showCallingState(boolean show) {
        benchmark.add(new benchValue(System.currentTimeMillis(), "showCallingState started"));

        if (debug)
            Log.i(TAG, "ShowCallingState");

        Button pttButton = (Button) findViewById(R.id.button_ptt);
        benchmark.add(new benchValue(System.currentTimeMillis(), "button found"));

        if (show) {
            pttButton.setText(getString(R.string.button_ptt_on));
            int color;
            if (PTTService.currentBrandingJordan)
                color = Color.CYAN;
            else
                color = Color.GREEN;

            if (PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_UH) ||
                    PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT) ||
                    PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_CELLCOM) ||
                     PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) {
                pttButton.setBackground(getResources().getDrawable(R.drawable.frame_background_active_ptt));
            }
            else
                pttButton.setBackgroundColor(color);
            if(PTTService.currentBrandingOverview && currentTabId != null &&
                    currentTabId.equals("overview")) {
                OverviewActivity.getInstance().setPTTButton(true);
            }
        } else {
            if (pttService != null && pttService.isConnected() && pttService.getGroupListController().getCurrentMyGroup() != null)
                setPTTButtonText(pttService.getCurrentGroup().getGroupName());
            else
                setPTTButtonText(getString(R.string.group_no_group));
            if (!PTTService.currentBrandingEasytalk)
                pttButton.setBackgroundColor(Color.LTGRAY);
            else {
                pttButton.setBackground(getResources().getDrawable(R.drawable.frame_background_black));
            }
            if(PTTService.currentBrandingOverview && currentTabId != null &&
                    currentTabId.equals("overview")) {
                OverviewActivity.getInstance().setPTTButton(false);
            }
        }
        benchmark.add(new benchValue(System.currentTimeMillis(), "button colored"));

    }

    /**
     * Posting to a Handler of the calling thread runs the service call after the current touch
     * event has returned. new Handler() needs a looper on that thread, as the main thread has.
     */
    public void startCall() {
        if (pttService != null) {
            benchmark.add(new benchValue(System.currentTimeMillis(), "startCall started"));
            new Handler().post(new Runnable() {
                public void run() {
                    pttService.startCall(true);
                }
            });
        }

        benchmark.add(new benchValue(System.currentTimeMillis(), "startCall finished"));
    }

    /**
     * Ends or toggles the call through the service, posted the same way as startCall.
     */
    public void stopCall() {
        if (pttService != null) {

            new Handler().post(new Runnable() {
                public void run() {
                    pttService.toggleCall(true);
                }
            });
        }
    }

    /**
     * Reuses the open chat keyed by the user id, or creates one with the handler for
     * MessageType(3, 1) and stores it. A failed creation is logged and leaves the tab unchanged.
     * Otherwise the user becomes the chat user and the chat tab is shown.
     */
    public void startChat(ClientData data) {
        if (data == null) {
            return;
        }

        if (pttService == null) {
            return;
        }
        int id = data.getUserId();

        Chat chat = pttService.getOpenChats().get(id);

        if (chat == null) {
            try {

                chat = new Chat(pttService.getClient(), data.getDescriptor());
                MessageType direct_chat_type = new MessageType(3, 1);
                chat.setTypeHandler(pttService.getMessageTypeHandler(direct_chat_type));

                pttService.getOpenChats().put(id, chat);
            } catch (Exception e) {
                Log.e(TAG, "failed to start chat ", e);
                return;
            }
        }

        pttService.setChatUser(id);
        switchTab(chatTabIndex());
    }

    /**
     * The whole change runs on the UI thread, so it may be called from the connection worker
     * thread.
     */
    public void setTabResource(final int newResID, final int tabId, final String newTitle) {
        runOnUiThread(new Runnable() {
            public void run() {
                View icon = getTabHost().getTabWidget().getChildTabViewAt(tabId)
                        .findViewById(android.R.id.icon);
                icon.setBackgroundResource(newResID);
                // a tab whose indicator got no icon has its icon view hidden
                icon.setVisibility(View.VISIBLE);
                ((TextView) getTabHost().getTabWidget()
                        .getChildTabViewAt(tabId)
                        .findViewById(android.R.id.title))
                        .setText(newTitle);
            }
        });
    }

    /**
     * Does nothing while PTTService.display is false or the id equals the current one. currentIcon
     * is updated before loading, so a load that throws is not retried for the same id.
     */
    public void setPlaybackIcon(int resourceId) {
        if (!PTTService.display)
            return;
        if (playBackButton != null && currentIcon != resourceId) {
            currentIcon = resourceId;
            try {
                playBackButton.setImageDrawable(mContext.getResources().getDrawable(
                        resourceId));
            } catch (Exception e) {
                Log.e(TAG, "exception while trying to change icon "+e);
            }
        }

    }

    /**
     * A hidden tab, such as a disallowed map, is never selected. The visibility is read on the
     * caller's thread and the switch itself is posted.
     */
    public void switchTab(final int tabID) {

        if (getTabHost().getTabWidget().getChildTabViewAt(tabID)
                .getVisibility() == View.GONE)
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                getTabHost().setCurrentTab(tabID);
            }
        });
    }

    /**
     * Also records the tag in currentTabId, so overview checks see the new tab without waiting for
     * the change listener.
     */
    public void switchTabByTag(final String tabID) {
        runOnUiThread(new Runnable() {
            public void run() {
                getTabHost().setCurrentTabByTag(tabID);
                currentTabId = tabID;
            }
        });

    }

    /**
     * Steps in the given direction, skipping hidden tabs; any index out of range wraps to tab 0.
     * With the map hidden, stepping right from tab 0 tries 1, finds it hidden, and lands on 2.
     * From the last of five tabs, 5 is out of range, so the result is 0.
     */
    public void switchTabPosition(int direction) { // direction = 1 for right

        int desiredTab = currentTab + direction;

        // out of range wraps to the first tab, hidden tabs are skipped
        while ((desiredTab < 0)
                || desiredTab >= getTabHost().getTabWidget().getTabCount()
                || getTabHost().getTabWidget().getChildTabViewAt(desiredTab)
                .getVisibility() == View.GONE) {
            if ((desiredTab < 0)
                    || desiredTab >= getTabHost().getTabWidget().getTabCount()) {
                desiredTab = 0;
            } else {
                desiredTab += direction;
            }
        }

        switchTab(desiredTab);

    }

    /**
     * A client type with id 10 gets the trimmed menu, whose first item toggles the speaker and is
     * labeled with the opposite of the current internalspeaker setting. All other clients get the
     * main menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        if (pttService != null && pttService.getClient() != null && pttService.getClient().getClientType().getId() == 10) {
            inflater.inflate(R.menu.main_menu_trim, menu);
            MenuItem itemSpeaker = menu.getItem(0);
            if (pttService != null && itemSpeaker != null) {
                if (pttService.getClient().getBoolProperty("ptt.sound.internalspeaker", false)) {
                    itemSpeaker.setIcon(R.drawable.menu_speaker);
                    itemSpeaker.setTitle(getString(R.string.menu_external_speaker));
                } else {
                    itemSpeaker.setIcon(R.drawable.menu_internal);
                    itemSpeaker.setTitle(getString(R.string.menu_internal_speaker));
                }
            }
        }
        else
            inflater.inflate(R.menu.main_menu, menu);
        return true;
    }


    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();

        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {

            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;

        } else {
            super.openOptionsMenu();
        }
    }

    // context Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        int menuId = item.getItemId();

          if (menuId == R.id.menu_exit) {
            exit();
            return true;
        }

         if (menuId == R.id.menu_logout) {
            logout();
            return true;
        }

        if (menuId == R.id.menu_settings) {
            openSettingsTestPasscode();
            return true;
        }

        if (menuId == R.id.menu_about) {
            openAboutDialog();
            return true;
        }

        if (menuId == R.id.menu_status) {
            showStatusSelector();
            return true;
        }

        // The dispatcher item starts a dispatcher session for every branding except the trim one.
        if (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TRIM) && menuId == R.id.menu_dispatcher) {
            if (pttService != null)
            pttService.startDispatcherSession();
            return true;
        }
        // History and the speaker toggle are handled here, but still fall through to return false.
        if (menuId == R.id.menu_history) {
            showHistory();
        } else if (menuId == R.id.menu_internal) {
            // Flips the internalspeaker property, labels the item with the other choice, and then
            // has the audio manager apply the new setting.
            if (!pttService.getClient().getBoolProperty("ptt.sound.internalspeaker", false)) {
                item.setIcon(R.drawable.menu_speaker);
                item.setTitle(getString(R.string.menu_external_speaker));
                Log.d(TAG, "InternalSpeaker is false, set it true");
                pttService.getClient().setBoolProperty("ptt.sound.internalspeaker", true);
            } else {
                item.setIcon(R.drawable.menu_internal);
                item.setTitle(getString(R.string.menu_internal_speaker));
                Log.d(TAG, "InternalSpeaker is true, set it false");
                pttService.getClient().setBoolProperty("ptt.sound.internalspeaker", false);
            }
            pttService.getAudioManager().setInternalSpeaker(-1);
        }

        return false;
    }

    private void menuForAPI33() {
        // Builds the same choices as the options menu as a dialog list. menuOptions keeps the
        // string ids in display order, so the clicked position selects the action. The trim
        // variant starts with a speaker item labeled by the current setting. The title is the app
        // label, and the listed brandings use the branded dialog style.
        Resources res = getResources();
        CharSequence[] items;
        // Main menu
        if (PTTService.currentBrandingTrim) {
            menuOptions = new int[]{
            pttService.getClient().getBoolProperty("ptt.sound.internalspeaker", false) ?
                    R.string.menu_external_speaker : R.string.menu_internal_speaker,
                    R.string.menu_status,
                    R.string.menu_settings,
                    R.string.menu_about,
                    R.string.menu_logout,
                    R.string.menu_exit};
        }
        else {
            menuOptions = new int[]{
                    R.string.dispatcher_call,
                    R.string.menu_status,
                    R.string.menu_settings,
                    R.string.menu_about,
                    R.string.menu_logout,
                    R.string.menu_exit};
        }
        List<String> temp = new ArrayList<String>();
        for (int id : menuOptions)
            temp.add(res.getString(id));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_UH) ||
                PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT) ||
                PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_CELLCOM) ||
                PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE))
            builder = new AlertDialog.Builder(this, R.style.BrandedDialogStyle);
        items = temp.toArray(new CharSequence[0]);

        builder.setTitle(getApplicationInfo().loadLabel(getPackageManager()).toString());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int menuItem = menuOptions[item];
                if (menuItem == R.string.menu_exit) {
                    exit();
                } else if (menuItem == R.string.menu_about) {
                    openAboutDialog();
                } else if (menuItem == R.string.menu_status) {
                    showStatusSelector();
                } else if (menuItem == R.string.dispatcher_call) {
                    if (pttService != null)
                        pttService.startDispatcherSession();
                } else if (menuItem == R.string.menu_settings) {
                    openSettingsTestPasscode();
                } else if (menuItem == R.string.menu_logout) {
                    logout();
                } else if (menuItem == R.string.menu_internal_speaker ||
                        menuItem == R.string.menu_external_speaker ) {
                    // The property is flipped first, then the audio manager is told to re-apply
                    // the speaker choice, as the options menu does.
                    boolean isInternalSpeaker = pttService.getClient().getBoolProperty("ptt.sound.internalspeaker", false);
                    pttService.getClient().setBoolProperty("ptt.sound.internalspeaker", !isInternalSpeaker);
                    pttService.getAudioManager().setInternalSpeaker(-1);
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Marks exiting and logged off so later disconnect and login paths do not reopen the login
     * screen. It clears the stored login state, stops PTTService through the application and
     * finishes this screen.
     */
    protected void exit() {
        isExiting = true;
        loggedOff = true;
        if (pttService != null) {
            PTTService.updatemessage = false;
            PTTService.clientstart = true;
            if (mContext == null) {
                mContext = this;
                Log.e(TAG, "context is null");
            }
        }

        if (getService() != null) {
            getService().getClient().setBoolProperty("stored_login_state", false);
        }

        try {
            Intent i = new Intent(this, PTTService.class);
            getApplication().stopService(i);
            if (debug) {
                Log.d(TAG, "serviceConnection stopService " + i +" application "+ getApplication());
            }
        } catch (Exception e) {
            Log.e(TAG, "serviceConnection could not stop service!" + e);
        }

        finish();
    }

    /**
     * Clears the stored login state, then opens the login screen with logout set, which stops
     * reconnecting and clears account data if the client was started.
     */
    protected void logout() {
        PTTService.updatemessage = false;

        if (getService() != null) {
            getService().getClient().setBoolProperty("stored_login_state", false);
        }

        switchToLoginDialog(false, true);
    }

    /**
     * Passes alias, customer and IMSI to the about screen when a client exists, and otherwise only
     * the alias "not logged in".
     */
    protected void openAboutDialog() {
        Intent intent = new Intent(this, AboutActivity.class);
        if (pttService != null && pttService.getClient() != null) {
            intent.putExtra("alias",
                    pttService.getClient().getClientDescriptor() != null ?
                            pttService.getClient().getClientDescriptor().alias : "");
            intent.putExtra("customer", pttService.getClient().getCurrentCustomer());
            intent.putExtra("imsi", pttService.getClient().getProperty("ptt.imsi"));
            if (debug)
                Log.i(TAG, pttService.getClient().getProperty("ptt.imsi", "keine imsi"));
        } else {
            if (debug)
                Log.i(TAG, "pttService equals null ... ");
            intent.putExtra("alias", "not logged in");
        }
        startActivity(intent);
    }

    /**
     * Calls getService without a null check, so it must only run while bound. An empty passcode
     * opens settings directly. Otherwise NotifyDialogsActivity runs with request 8, caller 2 and
     * the passcode under request code 8, which openSettings later finishes.
     */
    protected void openSettingsTestPasscode() {

        if (getService().getClient() == null)
            passcode = "";
        else
            passcode = getService().getClient().getProperty("ptt.settings.passcode", "");
        if (passcode.equals(""))
            startActivity(new Intent(this, SettingsActivity.class));
        else {
            Intent intent = new Intent(this, NotifyDialogsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("request", 8);
            intent.putExtra("caller", 2);
            intent.putExtra("passcode", passcode);
            startActivityForResult(intent, 8);
        }
    }

    /**
     * With logout set, the client is told not to reconnect on resume. If it was started, loggedOff
     * is set and the account is cleared, and a failure there is only logged. This screen always
     * finishes, and unless exiting, LoginActivity starts with the logout extra and kicked when
     * given. NEW_TASK lets this run even after finish.
     */
    public void switchToLoginDialog(boolean kicked, boolean logout) {

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        if (logout) {
            if (pttService != null && pttService.getClient() != null) {

                /* set the login to not try to reinitiate the login */
                pttService.getClient().setProperty("connect.on.resume", "false");

                if (pttService.getClient().isStarted()) {
                    /* set this indicator up to shutdown the service */
                    loggedOff = true;
                    try {
                        // empty login data to get rid of stored rid etc.
                        pttService.getClient().setAccount(null, null);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to reset account data, potentially missing file system access permission");
                    }

                }
            }
        }
        finish();

        if (!isExiting) {
            intent.putExtra("logout", true);
            if (kicked) {
                intent.putExtra("kicked", true);
            }
            startActivity(intent);
        }
    }

    /**
     * Lists only selectable mobile-client statuses and preselects the current one. For example,
     * statuses A, B and C where B is not selectable and C is current give the entries [A, C] with
     * index 1 preselected. The switch request is sent on a new thread, and its answer stores the
     * returned id as user.ptt.status; failures are ignored.
     */
    public void showStatusSelector() {
        if (pttService == null || !pttService.isConnected()) {
            Toast.makeText(this, getResources().getString(R.string.status_dialog_disconnected), Toast.LENGTH_SHORT).show();
            return;
        }

        int selectedIndex = -1;
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        final ArrayList<StatusDescriptor> selectable = new ArrayList<StatusDescriptor>();


        StatusDescriptor[] statuses = pttService.getClient().getStatusList();
        for (StatusDescriptor status : statuses) {
            if (status.isSelectable() && status.isMobileClientStatus()) {
                if (pttService.getClient().getStatusId() == status.statusId)
                    selectedIndex = selectable.size();
                adapter.add(status.name);
                selectable.add(status);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
                AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
                AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM))
            builder = new AlertDialog.Builder(this, R.style.BrandedDialogStyle);
        builder.setTitle(getResources().getString(R.string.status_dialog_title));
        builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
               new Thread(new Runnable() {
                    public void run() {
                        pttService.getClient().sendRequest(
                                new PTTSwitchStatusRequest(selectable.get(which).statusId), new PTTResponseCallback() {

                                    public void onResponseReceived(PTTPacket packet) {
                                        pttService.getClient().setProperty("user.ptt.status",
                                                Integer.valueOf(((PTTSwitchStatusMessage) packet).getStatusId()).toString());
                                    }

                                    public void onRequestFailed(int requestId, int errorCode, String message) {
                                    }
                                });
                    }
                }).start();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists the user's groups in controller order, and a choice switches group on a new thread. It
     * reads the controller from pttService, so the service must be bound.
     */
    public void showGroupSelector() {
        Vector <MyGroup> myGroups = pttService.getGroupListController().getMyGroups();
        GroupDescriptor groups[] = new GroupDescriptor[myGroups.size()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = myGroups.get(i).group;
        }


        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        final ArrayList<GroupDescriptor> selectable = new ArrayList<GroupDescriptor>();

        for (GroupDescriptor group : groups) {
            adapter.add(group.getGroupName());
            selectable.add(group);

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.groups_option_join));
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
               new Thread(new Runnable() {
                    public void run() {
                        switchGroup(selectable.get(which).getGroupId());
                    }
                }).start();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }



    /**
     * Uses the controller set on connection. A failed request sends a group-change error intent
     * through the service and plays the error tone. On success it updates the overview title and,
     * for the hidden interface, sends the new group name. An unsuccessful answer sends the error
     * intent only for the hidden interface and always plays the tone.
     */
    protected void switchGroup(int groupId) {
        groupListController.switchGroup(groupId, new SwitchGroupCallback() {
            @Override
            public void onRequestFailed(int requestId, int errorCode, String errorDescription) {
                Log.i(TAG, "group switch failed: " + errorDescription);

                Intent intent = new Intent("com.ptt.group.change.error");
                PTTService.getInstance().sendIntent(intent);
                if (debug)
                    Log.d(TAG, "received switched group requestFailed");
                PTTService.getInstance().getClient().getAudioFactory().playTone(
                        ToneGenerator.getErrorTone(), true);
            }

            public void onGroupSwitchResponse(boolean success) {
                if (success) {
                    if (debug)
                        Log.d(TAG, "received switched group was successful");
                    if (PTTService.currentBrandingOverview && currentTabId.equals("overview"))
                        OverviewActivity.getInstance().setGroupTitle(PTTService.getInstance()
                                .getGroupListController().getActiveMyGroup().group.getGroupName());
                    if (PTTService.getInstance().getClient().getBoolProperty("hidden_interface",
                            false)) {
                        Intent intent = new Intent("com.ptt.current.group");
                        intent.putExtra("GroupName", PTTService.getInstance()
                                .getGroupListController().getActiveMyGroup().group.getGroupName());
                        PTTService.getInstance().sendIntent(intent);
                    }
                } else {
                    if (PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false)) {
                        Intent intent = new Intent("com.ptt.group.change.error");
                        PTTService.getInstance().sendIntent(intent);
                    }
                    if (debug)
                        Log.d(TAG, "received switched group was not successful");
                    PTTService.getInstance().getClient().getAudioFactory().playTone(
                            ToneGenerator.getErrorTone(), true);
                }
            }
        });
    }

    /**
     * Pins the orientation that matches the current rotation and aspect. At rotation 90 with
     * 1280x720 the width is larger, so landscape is chosen. A natural-landscape device at 90
     * reports width smaller than height and gets reverse portrait. Reverse orientations are set
     * only above FROYO. If reading the display fails, width and height stay 0 and reqRotation
     * keeps its last value.
     */
    public void lockOrientation() {
        int width = 0;
        int height = 0;

        try {
            width = getWindowManager().getDefaultDisplay().getWidth();
            height = getWindowManager().getDefaultDisplay().getHeight();
            if (debug)
                Log.d(TAG, "orientation width " + width + " height " + height);
            reqRotation = getWindowManager().getDefaultDisplay().getRotation();
        } catch (Exception e) {
            Log.i(TAG, "Getting width/height failed because windowmanager is null");

        }

        if (debug)
            Log.d(TAG, "orientation requested rotation " + reqRotation);
        switch (reqRotation) {
            case Surface.ROTATION_90:
                if (width < height) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        if (debug)
                            Log.d(TAG, "orientation set reverse portrait");
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    Log.d(TAG, "orientation set landscape");
                }
                break;
            case Surface.ROTATION_270:
                if (width < height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    Log.d(TAG, "orientation set portrait");
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        Log.d(TAG, "orientation set reverse landscape");
                    }
                }
                break;
            case Surface.ROTATION_180:
                if (width > height) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        Log.d(TAG, "orientation set reverse landscape");
                    }
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        Log.d(TAG, "orientation set reverse portrait");
                    }
                }
                break;

            // Rotation 0 and unknown values choose plain landscape or portrait by aspect; equal
            // sizes, as in the 0 by 0 failure case, give portrait.
            case Surface.ROTATION_0:
            default:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    Log.d(TAG, "orientation set landscape");
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    Log.d(TAG, "orientation set reverse portrait");
                }
                break;
        }
    }

    /**
     * Restores the orientation kept in savedOrientation, releasing a lock set by lockOrientation.
     */
    public void unlockOrientation() {
        setRequestedOrientation(savedOrientation);
    }

    /**
     * When a passcode was required, the passcode dialog started with request code 8 is finished
     * before settings open.
     */
    public void openSettings() {

        if (passcode != null && !passcode.equals(""))
            finishActivity(8);

        startActivity(new Intent(this, SettingsActivity.class));

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // Intent Results
    //
    //
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing result intent returns early. For request code 8 the result is only logged in
        // debug mode.
        Log.i(TAG, "onActivityResult requestcode " + requestCode + " resultcode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null)
            return;
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK) {
                if (debug)
                    Log.d(TAG, "Result is okay");
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                if (debug)
                    Log.d(TAG, "Result is canceled");

            }
        }
    }

    public ClipboardManager getClipBoard() {
        return clipboard;
    }

    @Override
    public void onRestart() {
        if (debug)
            Log.d(TAG, "onRestart()");
        super.onRestart();
    }

    /**
     * Stores the tab index in the service, so a later connection restores it even if this activity
     * is recreated. It does nothing without a service instance.
     */
    public void saveCurrentTab() {
        if (PTTService.getInstance() == null)
            return;
        PTTService.getInstance().savedTab = this.getTabHost().getCurrentTab();
        Log.d(TAG, "save current tab " + PTTService.getInstance().savedTab + "!");
    }

    /**
     * For the listed brandings, light gray is replaced by the brand text color. The label also
     * becomes tappable to start a session with that speaker.
     */
    public void setLastSpeaker (String alias, int textColor) {
        TextView tv = (TextView) findViewById(R.id.speaker_text);
        if(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) ||
                AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
                 AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
                AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)
            ){
            if (textColor != Color.LTGRAY)
                tv.setTextColor(textColor);
            else tv.setTextColor(getResources().getColor(R.color.colorText));
        }
        else
            tv.setTextColor(textColor);
        tv.setText(alias);
        tv.setOnTouchListener(speakerListener);
    }

    /**
     * The D-pad left and right keys cycle through the visible tabs, and center is consumed. All
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (debug)
                Log.d(TAG, "TM7 switch tab to right level " + PTTService.getInstance().tm7level);
            switchTabPosition(1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (debug)
                Log.d(TAG, "TM7 switch tab to left level " + PTTService.getInstance().tm7level);
            switchTabPosition(-1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (debug)
                Log.d(TAG, "TM7 switch tab to center " + PTTService.getInstance().tm7level);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One timestamped label in the benchmark list.
     */
    protected class benchValue {
        public long time;
        public String description;

        public benchValue(long time, String description) {
            this.time = time;
            this.description = description;
        }
    }


    // ////////////////////////////////////////////////////////////
    // handles incoming messages from PTTService ///
    // ////////////////////////////////////////////////////////////
    class IncomingHandler extends Handler {
        /**
         * Runs on the thread that created mMessenger. MSG_START_SESSION opens the session dialog
         * unless the session is an SOS session started by this user; here the originator is
         * compared with the own descriptor by equals. The screen codes add or clear
         * keep-screen-on. Codes 21 to 28 go to showNotificationDialog, and everything else goes to
         * the default handler.
         */
        @Override
        public void handleMessage(Message msg) {
            if (debug)
                Log.d(TAG, "received message from PTTService " + msg.toString());
            switch (msg.what) {

                case PTTService.MSG_START_SESSION:
                    if (pttService.getCurrentSession() != null) {
                        ClientDescriptor owner = pttService.getClient().getClientDescriptor();
                        ClientDescriptor originator = pttService.getCurrentSession().getOriginator().getDescriptor();

                        if (pttService.getCurrentSession().isSosSession()
                                && originator.equals(owner)) {
                            return;
                        }

                        Intent intent = new Intent(ElvirixTabActivity.this,
                                SessionDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (Build.MODEL.equals("INRICO-TM7") || Build.MODEL.equals("TM7")
                                || Build.MODEL.equals("TM-7")) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        startActivity(intent);
                    }
                    break;

                case PTTService.MSG_SCREEN_ON:
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (debug)
                        Log.d(TAG, "ScreenActive added flag");
                    break;

                case PTTService.MSG_SCHEDULE_SCREEN_TIMER:
                    ElvirixTabActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (debug)
                        Log.d(TAG, "ScreenActive removed flag");

                    break;

                // From API 23 on, coarse location is requested when missing, and then the code
                // falls through to check fine location too.
                case PTTService.MSG_REQUEST_COARSE_LOCATION:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                            try {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        PTTService.COARSE_LOCATION_REQUEST_CODE);
                            } catch (Exception e) {
                                Log.e(TAG, "requestPermission failed " + e);
                            }
                        }
                    }
                    // continues with the fine location check
                case PTTService.MSG_REQUEST_FINE_LOCATION:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                            try {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        PTTService.FINE_LOCATION_REQUEST_CODE);
                            } catch (Exception e) {
                                Log.e(TAG, "requestPermission failed " + e);
                            }
                        }
                    }
                    break;
                // Background location can be requested only from API 29, which is why that version
                // is checked.
                case PTTService.MSG_REQUEST_BACKGROUND_LOCATION:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                            try {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                        PTTService.BACKGROUND_LOCATION_REQUEST_CODE);
                            } catch (Exception e) {
                                Log.e(TAG, "requestPermission background location failed " + e);
                            }
                        }
                    }
                    break;
                default:
                    // notification requests
                    if (msg.what >= 21 && msg.what <= 28) {
                        showNotificationDialog(msg.what);
                        break;
                    }
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Sends one group chat message on a background thread, with the text as the first argument. It
     * returns false when submitMessage reports an error or anything throws, and true otherwise.
     */
    private class SendMessageTask extends
            AsyncTask<String, Void, Boolean> {
        private final String TAG = SendMessageTask.class.getName();

        protected void onPreExecute() {

        }

        protected void onPostExecute(Boolean result) {

        }

        @Override
        protected Boolean doInBackground(String... messageIn) {
            try {
                Chat chat = new Chat(getService().getClient());
                if (chat.getTypeHandler() == null)
                    chat.setTypeHandler(pttService.getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE));
                String error = chat.submitMessage(messageIn[0]);
                if (error != null) {
                    Log.e(TAG, "sending error: " + error);
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "unhandled Exception " + e);
                return false;
            }
            return true;
        }
    }

    /**
     * True when at least one activity can handle the intent with default matching.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Without a service or a download version, the update code is taken off the queue and false is
     * returned. Otherwise NotifyDialogsActivity opens with request 3 and the download URL and
     * version.
     */
    public boolean showUpdateNotification() {
        Log.d(TAG, "triggerNotification showUpdateNotification ");
        if ((pttService == null) || (pttService.getDownloadVersion() == null)) {
            int indexToRemove = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_UPDATE);
            if (indexToRemove >= 0) {
                PTTService.messagesToShow.remove(indexToRemove);
            }
            return false;
        }
        Intent intent = new Intent(this, NotifyDialogsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("request", 3);
        intent.putExtra("softwareupdateUrl", pttService.getDownloadUrl());
        intent.putExtra("softwareupdateVersion", pttService.getDownloadVersion());
        startActivity(intent);
        return true;
    }

    /**
     * Without a service, the reminder code is taken off the queue. Otherwise NotifyDialogsActivity
     * opens with request 6.
     */
    private boolean showActivityReminder() {
        if (pttService == null) {
            int indexToRemove = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_ACTIVITY_REMINDER);
            if (indexToRemove >= 0) {
                PTTService.messagesToShow.remove(indexToRemove);
            }
            return false;
        }
        Intent intent = new Intent(this, NotifyDialogsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("request", 6);
        startActivity(intent);
        return true;
    }

    /**
     * Shows the GPS dialog (request 4) only when the reminder preference is on, the location
     * method property is true (its default) and GPS is off. It then marks the reminder shown and
     * leaves the code queued. In every other case it marks the reminder not shown and removes the
     * code.
     */
    private boolean showGPSReminder() {
        if ((pttService == null) || (pttService.getClient() == null) || pttService.getLocationManager() == null) {
            int indexToRemove = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_GPS_REMINDER);
            if (indexToRemove >= 0) {
                PTTService.messagesToShow.remove(indexToRemove);
            }
            return false;
        }
        if (pttService.getClient().getBoolProperty("pref_gps_reminder", false)
                &&
                pttService.getClient().getBoolProperty("user.lbs.method", true)
                &&
                !pttService.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Check other providers just for logging sake
            if (!pttService.getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Log.w(TAG, "Positioning enabled, but all location providers disabled!");
            }
            // trigger GPS dialog
            Intent intent = new Intent(this, NotifyDialogsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("request", 4);
            startActivity(intent);
            // store active dialog alert
            pttService.setGpsReminderAlreadyShown(true);
            return true;
        }
        pttService.setGpsReminderAlreadyShown(false);
        int indexToRemove = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_GPS_REMINDER);
        if (indexToRemove >= 0) {
            PTTService.messagesToShow.remove(indexToRemove);
        }
        return true;
    }

    /**
     * Without a service, the invitation code is removed. Otherwise the dialog opens with request 2
     * and the invitation group id.
     */
    private boolean showGroupInvitation() {
        Log.d(TAG, "triggerNotification show GroupInvitation " + pttService);
        if (pttService == null) {
            int indexToRemove = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_GROUP_INVITATION);
            if (indexToRemove >= 0) {
                PTTService.messagesToShow.remove(indexToRemove);
            }
            return false;
        }
        Intent intent = new Intent(this, NotifyDialogsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("request", 2);
        intent.putExtra("groupId", pttService.getInvitationGroupId());
        startActivity(intent);
        return true;
    }

    /**
     * Shows one stored request per call. The first one is removed from the service store before
     * its dialog (request 1) starts, so with three stored requests two remain for the next call.
     * An empty or missing store removes the request code and returns false.
     */
    public boolean showStoredGroupRequests() {
        if ((pttService == null) || (pttService.getStoredRequests() == null) ||
                (pttService.getStoredRequests().isEmpty())) {
            int indexToRemove = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_GROUP_REQUEST);

            if (indexToRemove >= 0)
                PTTService.messagesToShow.remove(indexToRemove);
            return false;
        } else {
            Log.d(TAG, "triggerNotification show GroupRequest " + pttService.getStoredRequests());
            Enumeration enumRequests = pttService.getStoredRequests().elements();
            if (enumRequests.hasMoreElements()) {
                MyRequest request = (MyRequest) enumRequests.nextElement();
                MyGroup group = pttService.getGroupListController().getMyGroup(
                        request.member.getGroupId());
                if (debug)
                    Log.d(TAG, "Request notification for " + group.group.getGroupName());
                Intent intent = new Intent(ElvirixTabActivity.this, NotifyDialogsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("request", 1);
                intent.putExtra("groupId", group.group.getGroupId());
                intent.putExtra("requestId", request.getId());
                pttService.removeStoredRequest(request.getId());
                startActivity(intent);
            }
        }
        return true;
    }

    /**
     * Replaces any pending trigger with a one-shot timer. When it fires, it reads the head of
     * messagesToShow rather than the request argument. It shows that entry only while this screen
     * is in front, and it runs on the timer's own thread.
     */
    public void triggerNotifyDialog(int request, int delay) {
        canceltriggerNotifyDialog();
        RequestTimer = new Timer();
        RequestTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (PTTService.messagesToShow.isEmpty()) {
                        return;
                    }
                    if (isInForeground)
                        showNotificationDialog(PTTService.messagesToShow.get(0));
                } catch (Exception e) {
                    Log.e(TAG, "showOpenGroupRequests writing exception", e);
                }

            }
        };
        RequestTimer.schedule(RequestTask, delay);

    }

    /**
     * Cancels the task and the timer and purges the timer's queue. It clears both fields so the
     * next trigger starts fresh.
     */
    public void canceltriggerNotifyDialog() {
        if (RequestTask != null) {
            RequestTask.cancel();
        }
        if (RequestTimer != null) {
            try {
                RequestTimer.cancel();
                RequestTimer.purge();
            } catch (Exception e) {
                Log.e(TAG, "Exception while canceling ScreenActiveTimer " + e.toString());
            }
            RequestTask = null;
            RequestTimer = null;
        }
    }

}

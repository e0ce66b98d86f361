package com.elvirix.awesome.android;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.ble.BLEServiceTIP;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.OverviewActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.T620Activity;
import com.elvirix.awesome.android.gui.UserlistActivity;
import com.elvirix.awesome.android.gui.bluetooth.PTTBluetoothService;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that holds the PTT client, the current session, call and speaker state, keep-alive
 * timers and device-specific LEDs or notifications. The static flags are shared across all
 * instances and callers.
 */
public class PTTService extends Service {

    private final String TAG = this.getClass().getSimpleName();

    private volatile NotificationManagerCompat mNotificationManager;

    private AndroidPTTClient pttClient;

    private volatile LocationManager locationManager;
    private PowerManager.WakeLock partialWakeLock;
    private static AndroidAudioManager audioManager;
    public static PTTBluetoothService mPTTBluetoothService;
    public static BLEServiceTIP mPTTBLEService;
    public static boolean deviceT780;
    public static boolean deviceTE300;
    public static boolean deviceTE300K;

    public static volatile boolean callStarted = false;
    public static volatile boolean recorderInGeneration = false;
    public static int lastStartCallFlag = 0;

    private volatile boolean sosSessionActive;

    private SessionController currentSession;
    private volatile GroupDescriptor currentGroup;

    public volatile ClientDescriptor lastSpeaker;
    public volatile ClientDescriptor currentSpeaker;

    private Handler serviceHandler;

    public static boolean extendRecordingTime = false;
    public static boolean extendRecTimerStarted = false;
    private Timer timerRecorderInGeneration;
    private TimerTask timerTaskRecorderInGeneration;

    public void stopCall(final boolean isGroupCall) {
        //timerRecorderInGeneration
        if (recorderInGeneration) {
            Log.i(TAG, "stopCall recorder in Generation");
            cancelTimerRecorderInGeneration();
            // Any earlier pending retry is dropped first, so only one stop retry is ever queued. A
            // cancelled Timer cannot schedule again, so a new one is made each time.
            timerRecorderInGeneration = new Timer();
            timerTaskRecorderInGeneration = new TimerTask() {
                @Override
                public void run() {
                    stopCall(isGroupCall);
                }
            };
            try {
                // While the recorder is still being set up, the stop is retried every 10 ms and
                // this call returns. If scheduling throws, the stop goes ahead at once.
                timerRecorderInGeneration.schedule(timerTaskRecorderInGeneration, 10);
                return;
            } catch (Exception e) {
                Log.e(TAG, "timerRecorderInGeneration was canceled" + e);
            }
        }
        //Start Timer extendRecordingTime
        if (extendRecordingTime) {
            // With extendRecordingTime set, the first call only schedules a second call 750 ms
            // later and returns. The second call finds the flag set, clears it and does the real
            // stop. So every stop is delayed by 750 ms.
            if (!extendRecTimerStarted) {
                extendRecTimerStarted = true;
                Timer RecordingTimer;
                RecordingTimer = new Timer();
                TimerTask RecordingTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        stopCall(isGroupCall);
                    }
                };
                try {
                    RecordingTimer.schedule(RecordingTimerTask, 750);
                } catch (Exception e) {
                    Log.e(TAG, "Cancelling timer caused an exception " + e);
                }
                return;
            } else {
                extendRecTimerStarted = false;
            }
        }
        //Timer extendRecordingTime. END
        if (sosSessionActive) {
            Log.d(TAG, "StopCall sosSessionActive");
            // In an SOS session a stop with no started call does nothing, so callStarted and the
            // calling state stay as they are.
            if (!callStarted) return;
        }

        // A group stop only acts when the last start used flag 1. Any other flag value makes the
        // group stop a no-op.
        if (isGroupCall && lastStartCallFlag != 1) return;

        SessionController session = getCurrentSession();
        if (session != null && !isGroupCall) {
            // In an SOS session the call controller's call is stopped as well as the session's
            // call. Outside SOS only the session's call is stopped.
            if (session.isSosSession()) {
                if (getCallController() != null) {
                    getCallController().stopCall();
                    if (pttClient.getBoolProperty("hidden_interface", false)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_UH)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)) {
                        // Empty Alias and Group tell listeners that nobody is speaking. This is
                        // only sent for the hidden interface or the listed EasyTalk client types.
                        Intent intent = new Intent("com.ptt.current.speaker");
                        intent.putExtra("Alias", "");
                        intent.putExtra("Group", "");
                        sendIntent(intent);
                    }
                    // This is a reference comparison. The speaker is cleared only when the local
                    // client's own descriptor was recorded as speaker, so a remote speaker is
                    // kept.
                    if (currentSpeaker == getClient().getClientDescriptor()) {
                        Log.d(TAG, "this.getClient currentSpeaker " + currentSpeaker);
                        currentSpeaker = null;
                    }
                } else {
                    Log.w(TAG, "stopCall while callController is null!");
                }
            }
            if (audioManager != null) {
                audioManager.startCallFlag = 0;
            }
            getCurrentSession().stopCall();
        } else {
            if (audioManager != null) {
                audioManager.startCallFlag = 0;
            }
            if (getCallController() != null) {
                getCallController().stopCall();
                if (pttClient.getBoolProperty("hidden_interface", false)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_UH)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)) {
                    Intent intent = new Intent("com.ptt.current.speaker");
                    intent.putExtra("Alias", "");
                    intent.putExtra("Group", "");
                    sendIntent(intent);
                }
                if (currentSpeaker == getClient().getClientDescriptor()) {
                    currentSpeaker = null;
                }
            } else {
                Log.w(TAG, "stopCall while callController is null!");
            }
        }
        // These steps run after every stop that got past the early returns, whether or not a call
        // controller was present.
        callStarted = false;
        showCallingState(false);
        ElvirixTabActivity tabActivity = ElvirixTabActivity.getInstance();
        if (tabActivity != null) tabActivity.unlockOrientation();
    }

    public void cancelTimerRecorderInGeneration() {
        if (timerTaskRecorderInGeneration != null)
            timerTaskRecorderInGeneration.cancel();
        if (timerRecorderInGeneration != null) {
            try {
                timerRecorderInGeneration.cancel();
                timerRecorderInGeneration.purge();
            } catch (Exception e) {
                Log.e(TAG, "Exception while canceling recorderInGenerationTimer " + e);
            }
        }
        timerTaskRecorderInGeneration = null;
        timerRecorderInGeneration = null;
    }

    public boolean isConnected() {
        return pttClient.isConnected();
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public SessionController getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(SessionController currentSession) {
        this.currentSession = currentSession;

        // Clearing the session also ends SOS state. On the two listed models both LED variants are
        // switched off.
        if (this.currentSession == null) {
            sosSessionActive = false;
            if (android.os.Build.MODEL.equals("SOTEN_XL01A")
                    || android.os.Build.MODEL.equals("TELO_TE385")) {
                activateLEDonT199(false, false);
                activateLEDonT199(false, true);
            }
        }
    }

    private int userIdToFollow;

    public void setUserIdToFollow(int userId) {
        this.userIdToFollow = userId;
    }

    public int getUserIdToFollow() {

        return userIdToFollow;
    }

    private int chatUser;

    public void setChatUser(int chatUser) {
        this.chatUser = chatUser;
    }

    public int getChatUser() {
        return chatUser;
    }

    public Handler bluetoothHandler;

    public Handler getBluetoothHandler() {
        return bluetoothHandler;
    }

    public void setPTTBluetoothService(PTTBluetoothService mPTTBluetoothService) {
        // A replaced Bluetooth service is stopped first when its state is non-zero. The new one
        // then takes the shared static slot.
        if (PTTService.mPTTBluetoothService != null && PTTService.mPTTBluetoothService.getState() != 0) {
            PTTService.mPTTBluetoothService.stop();
        }
        PTTService.mPTTBluetoothService = mPTTBluetoothService;
    }

    public PTTBluetoothService getPTTBluetoothService() {
        return mPTTBluetoothService;
    }

    public BLEServiceTIP getPTTBLEService() {
        // The BLE service is started lazily on first access.
        if (mPTTBLEService == null)
            return startBLEService();
        return mPTTBLEService;
    }

    /**
     * Returns false only while an SOS session is current. The start methods then do nothing, so an
     * SOS session is never replaced, not even by a new SOS session.
     */
    private boolean shutdownOldSession() {
        SessionController session = getCurrentSession();
        if (session == null) return true;

        // cancel this session only if it is NOT an sos session
        if (!session.isSosSession()) {
            if (session.isActive()) {
                session.leaveSession();
            }
            setCurrentSession(null);
            return true;
        }
        return false;
    }

    public void startSession(int[] clientIds) {
        if (shutdownOldSession()) {
            if (getCallController() != null) {
                // isPttDisabled is checked first, so no session is requested while PTT is
                // disabled. Either case sends the start-error intent and plays the error tone.
                // With no call controller nothing happens and no error is signalled.
                if (isPttDisabled() || !getCallController()
                        .createSession(0, clientIds, true, "")) {

                    Intent intent = new Intent("com.ptt.session.start.error");
                    PTTService.getInstance().sendIntent(intent);
                    getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
                }
            }
        }
    }

    public void startDispatcherSession() {
        if (shutdownOldSession()) {
            if (getCallController() != null) {
                if (!isPttDisabled() && getCallController()
                        .createSession(1, -1, true, "")) {
                    if (android.os.Build.MODEL.equals("SOTEN_XL01A")
                            || android.os.Build.MODEL.equals("TELO_TE385")) {
                        activateLEDonT199(true, true);
                    }
                } else {
                    // Unlike startSession, a failed dispatcher start only plays the error tone and
                    // sends no intent.
                    getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
                }
            }
        }
    }

    public void startSosSession() {
        if (shutdownOldSession()) {
            if (getCallController() != null) {
                cancelInactivityTimer();
                PTTService.getInstance().vibrate(1);
                // SOS does not check isPttDisabled. A rejected request sets startInactivitySOS
                // instead of playing a tone.
                if (!getCallController().createSession(2, -1, false,
                        StatusDescriptor.STATUS_SOS.name)) {
                    Log.d(TAG, "SOS Session was rejected, client offline");
                    startInactivitySOS = true;
                }
            }
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isPttDisabled() {

        if (pttClient == null) return true;
        if (!pttClient.isConnected()) return true;
        if (!pttClient.isPttActive()) return true;
        // PTT counts as disabled when there is no client, no connection, PTT is inactive, or the
        // busy value is non-zero.
        return pttClient.getBusy() != 0;
    }

    public static boolean display = true;
    public static boolean startInactivitySOS = false;

    public static boolean colorButton = false;

    public void showCallingState(final boolean callingState) {
        // colorButton records the state even when nothing is displayed.
        colorButton = callingState;
        if (display) {
            SessionController session = getCurrentSession();
            // With no session or an SOS session, the tab activity shows the state. A normal
            // session uses the session dialog. Both are posted through serviceHandler.
            if (session == null || session.isSosSession()) {
                serviceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ElvirixTabActivity tabActivity = ElvirixTabActivity.getInstance();
                        if (tabActivity != null)
                            tabActivity.showCallingState(callingState);
                    }
                });
            } else {
                serviceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SessionDialogActivity.getInstance() != null) {
                            SessionDialogActivity.getInstance().showCallingState(callingState);
                        }
                    }
                });
            }
        } else {
            if (deviceTE300 || deviceTE300K) {
                if (callingState) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Dispatcher")
                            .setContentText(getResources().getText(R.string.button_ptt_on))
                            .setContentTitle(getResources().getText(R.string.button_ptt_on))
                            .setAutoCancel(false)
                            .setOngoing(true);
                    // The large icon and badge are only set from KITKAT_WATCH on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.drawable.speaker))
                                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                                .setSmallIcon(R.drawable.icon_statusbar);
                    } else {
                        builder.setSmallIcon(R.drawable.icon_statusbar);
                    }
                    builder.setLights(Color.GREEN, 500, 100);//green, 500 ms on, 100 ms off
                    // A fixed notification id lets the cancel below remove this same ongoing
                    // notification.
                    mNotificationManager.notify(-4713, builder.build());
                } else {
                    mNotificationManager.cancel(-4713);
                }
            } else if (deviceT780) {
                activateLEDonT780(new boolean[]{false, callingState, false});
                Log.d(TAG, "T780 activateLED");
            }
        }
    }

    public GroupDescriptor getCurrentGroup() {
        // Once set, currentGroup is cached and never refreshed here. It comes from the current "my
        // group" if there is one, otherwise from the active group.
        if (currentGroup == null && getGroupListController() != null) {
            if (getGroupListController().getCurrentMyGroup() != null)
                currentGroup = getGroupListController()
                        .getCurrentMyGroup().group;
        }
        if (currentGroup == null && getGroupListController() != null) {
            currentGroup = getGroupListController().getActiveGroup();
        }

        return currentGroup;
    }

    public ClientDescriptor getLastSpeaker() {
        // This returns currentSpeaker, not the lastSpeaker field.
        return currentSpeaker;
    }

    public void setLastSpeaker() {
        // With no known speaker, the local client is recorded as speaker.
        currentSpeaker = currentSpeaker == null ? getClient().getClientDescriptor() : currentSpeaker;

        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                if (UserlistActivity.getInstance() != null) {
                    UserlistActivity.getInstance().setLastSpeaker(null);
                    UserlistActivity.getInstance().rebuildUserList();
                }
            }
        });
        if (pttClient.getBoolProperty("hidden_interface", false)
                || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK)
                || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_UH)
                || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)
                || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)
                || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
                || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)) {
            Intent intent = new Intent("com.ptt.current.speaker");
            intent.putExtra("Alias", "me");
            intent.putExtra("Group", getCurrentGroup() == null ? ""
                    : getCurrentGroup().getGroupName());
            sendIntent(intent);
        }
        lastSpeaker = currentSpeaker;
        if ((android.os.Build.MODEL.equalsIgnoreCase("T620")
                || android.os.Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K)
                && T620Activity.getInstance() != null) {
            if (lastSpeaker != null)
                T620Activity.getInstance().setLastSpeaker(lastSpeaker.alias);
        } else {
            if (OverviewActivity.getInstance() != null)
                OverviewActivity.getInstance().setLastSpeaker();
        }
    }

    public boolean setAPN(int newApnId) {
        boolean result = false;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        Uri curAPNUri = Uri.parse("content://telephony/carriers/preferapn");
        values.put("apn_id", newApnId);
        try {
            resolver.update(curAPNUri, values, null, null);
            // Only SQLException is caught; other exceptions from the resolver propagate. The
            // result is true whenever the query returns a cursor, and its rows are not read.
            Cursor mCursor = resolver.query(curAPNUri, new String[]{
                            "name", "apn"}, "_id=" + newApnId, null, null);
            if (mCursor != null) {
                result = true;
                mCursor.close();
            }
        } catch (SQLException e) {
            Log.d(TAG, e.getMessage());
        }
        return result;
    }

    public AndroidAudioManager getAudioManager() {
        return audioManager;
    }

    TimerTask KATask;
    TimerTask KASender;
    Timer KATimer;
    public static boolean keepAliveScheduled = false;

    public void startKeepAlive(boolean start) {
        if (start) {
            if (partialWakeLock == null) {
                createWakeLocks();
            }
            // The wake lock is acquired at most once. It is released only through
            // startKeepAlive(false).
            if (!partialWakeLock.isHeld()) {
                partialWakeLock.acquire();
            }
            keepAliveScheduled = true;
            KeepAlive();
        } else {
            if (partialWakeLock.isHeld()) {
                partialWakeLock.release();
            }
            keepAliveScheduled = false;
        }
    }

    public void KeepAlive() {
        if (PTTService.keepAliveScheduled) {
            // Earlier timers are cancelled first, so repeated calls never leave two keep-alive
            // timers running.
            cancelKeepAlive();
            //BTKeepAlive sender
            KATimer = new Timer();
            KATask = new TimerTask() {
                public void run() {
                    try {
                        Intent intent = new Intent("com.android.keepalive");
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "BTKeepAlive writing exception", e);
                    }
                }
            };
            //Keep alive timer for ptt client
            KASender = new TimerTask() {
                public void run() {
                    try {
                        wakeDevice(false, false);
                    } catch (Exception e) {
                        Log.e(TAG, "KeepAlive Sender writing exception", e);
                    }
                }
            };
            try {
                int millis = pttClient
                        .getIntProperty(
                                "ptt.keepalivetime",
                                PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE);
                // The interval is capped at 15 s. For example, a property of 30000 gives 15000:
                // the broadcast fires at 1 s and then every 15 s, and the wake task fires at 16 s
                // and then every 15 s. A value of zero or below makes schedule throw, which is
                // only logged.
                millis = Math.min(millis, 15000);

                KATimer.schedule(KATask, 1000, millis);
                KATimer.schedule(KASender, millis + 1000, millis);
            } catch (Exception e) {
                Log.e(TAG, "Failed to schedule KATimerS " + e);
            }
        }
    }

    public void cancelKeepAlive() {
        if (KATask != null)
            KATask.cancel();
        if (KATimer != null) {
            try {
                KATimer.cancel();
                // Cancelling the timer also discards KASender, which has no cancel of its own
                // here.
                KATimer.purge();//avoid memory leak
            } catch (Exception e) {
                Log.e(TAG, "Exception while canceling ScreenActiveTimer " + e.toString());
            }
        }
        KATimer = null;
        KATask = null;
    }

}

package com.elvirix.awesome.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.ble.BLEServiceTIP;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.OverviewActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.T620Activity;
import com.elvirix.awesome.android.gui.history.HistoryActivity;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Background Service for the PTT App.
 * <p/>
 * Holds one Instance of the PTTClient and keeps connection up.
 */
public class PTTService extends Service {

    /**
     * getClass() is evaluated at runtime, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    public static KeyguardManager.KeyguardLock mLock;

    public static boolean mL;

    /**
     * Holds "offline" or "online", the last state broadcast. It is volatile so every thread reads
     * the latest value.
     */
    public static volatile String communicatedState = "offline";

    public static boolean currentBrandingOverview;

    public static List<Integer> messagesToShow = new LinkedList<Integer>();

    public static BLEServiceTIP mPTTBLEService;
    public static TextToSpeech textToSpeech;

    /**
     * Starts at -2; onDestroy stores the speaker as on only when this is 1.
     */
    public static int internalSpeakerState = -2;

    public static boolean display = true;

    private static AndroidAudioManager audioManager;

    public static boolean deviceT780;
    public static boolean deviceTE300K;

    public ExecutorService executorService;
    public MediaSessionCompat mediaSessionCompat;

    private AndroidPTTClient pttClient;
    private volatile TelephonyManager telephonyManager;
    private volatile boolean sosSessionActive;

    BroadcastReceiver pttServiceReceiver;
    ArrayList<Messenger> mClients;

    CharSequence name;
    String desc;

    private PhoneStateListener phoneStateListener;
    private CallControllerListener callControllerListener;
    private PTTConnectorListener mPTTConnectorListener;

    public final BroadcastReceiver phoneStateReceiver;
    public final BroadcastReceiver screenStateReceiver;

    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;

    private IntentFilter smsFilter;

    /**
     * -1 is the value set whenever the SMS receiver is unregistered.
     */
    public static int currentTAN = -1;

    /**
     * Registers the SMS receiver and its filter.
     */
    public void registerSMSReceiver() {
        Log.d(TAG, "registerSMSReceiver");

        // Registering twice is a no-op while a receiver exists. Unregistering nulls it, so it can
        // be registered again.
        if (smsReceiver == null) {
            smsReceiver = new SMSReceiver();
            ComponentName root = new ComponentName(this, SMSReceiver.class);
            // The filter action is the flattened component name of SMSReceiver.
            smsFilter = new IntentFilter(root.flattenToString());
            smsFilter.addAction("");

            registerReceiver(smsReceiver, smsFilter);
        }

    }

    public void unregisterSMSReceiver() {
        Log.d(TAG, "unregisterSMSReceiver");

        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        // The TAN is reset to -1 even when no receiver was registered.
        currentTAN = -1;
    }

    BroadcastReceiver smsReceiver;

    @Override
    public void onDestroy() {


        Log.d(TAG, "serviceConnection PTTService on Destroy! instance" + this);

        // The loop runs backwards so that remove(i) in the catch only shifts entries already
        // visited; a dead client is dropped and the rest still get the message.
        for (int i = mClients.size() - 1; i >= 0; i--) {


            try {
                mClients
                        .get(i)
                        .send(Message.obtain(null,
                                8, Integer.valueOf(0)));
            } catch (Exception e) {
                Log.e(TAG, "Client " + mClients.get(i)
                        + " is dead");
                mClients.remove(i);
            }
        }


        if (mPTTBLEService != null) {
            mPTTBLEService.close();
            mPTTBLEService.stopSelf();

            mPTTBLEService = null;
        }

        // Only state 1 saves the internal speaker as on; the initial -2 and any other value save
        // false.
        getClient().setBoolProperty("ptt.sound.internalspeaker", internalSpeakerState == 1);

        try {

            this.getSharedPreferences("elvirix", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

            pttClient.setBoolProperty("ptt.service.running", false);

        } catch (Exception e) {

            Log.w(TAG, "could not reset saved service state");
        }


        super.onDestroy();


        try {
            removeLocationUpdates(true);

        } catch (Exception e) {

            Log.w(TAG, "could not cancel location updates");
        }


        try {

            if (getCallController() != null && callControllerListener != null) {

                getCallController().removeListener(callControllerListener);
            }

        } catch (Exception e) {

            Log.w(TAG, "could not remove callControllerListener");
        }



        try {
            unregisterReceiver(screenStateReceiver);
        } catch (Exception e) {
            Log.e(TAG, "screenStateReceiver could not be unregistered " + e);

        }
        unregisterSMSReceiver();


        try {

            pttClient.removeConnectorListener(mPTTConnectorListener);

            pttClient.stopClient();

        } catch (Exception e) {

            Log.w(TAG, "could not remove connector listener");
        }

        executorService.shutdown();


        // mL records that the static keyguard lock was disabled, so it is re-enabled once and then
        // cleared.
        if (mL) {
            mLock.reenableKeyguard();
            mL = false;
        }


        if (telephonyManager != null) {

            try {
                // LISTEN_NONE stops all phone state callbacks to this listener.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                Log.e(TAG, "listen failed " + e);
            }
        }

        cancelSilenceProduction();


        cancelShowGroupRequests();

        // This removes the status notification and all missed-session notifications.
        mNotificationManager.cancelAll();


        unregisterReceiver(phoneStateReceiver);

        unregisterReceiver(pttServiceReceiver);

        audioManager.destroyManager();

        audioManager = null;


        mediaSessionCompat.setActive(false);
        mediaSessionCompat.release();

        cancelKeepAlive();


        if (screenOnWakeLock != null && screenOnWakeLock.isHeld()) {
            screenOnWakeLock.release();
        }
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }


        cancelInactivityTimer();


        // indexOf gives a position, so remove(i) takes out the first 26 by index; remove(26) on
        // this List<Integer> would remove the element at index 26 instead.
        int i = messagesToShow.indexOf(26);

        if (i >= 0) {
            messagesToShow.remove(i);
        }

        PTTApplication application = (PTTApplication) getApplication();

        // Clearing the last activity makes later bringToForeground calls without backgroundApp
        // return false.
        application.setLastActivity(null);

        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        stopSelf();

    }

    public void bringToForeground() {
        // The device is woken only when an activity was actually started.
        if (bringToForeground(false)) {
            wakeDevice(true,false);
        }
    }


    public boolean bringToForeground(boolean backgroundApp) {

        Log.d(TAG, "sosSessionActive " + sosSessionActive);
        PTTApplication application = (PTTApplication) getApplication();

        // No activity is started while the client is missing, reports busy 1, or has no client
        // descriptor yet.
        if (getClient() == null || getClient().getBusy() == 1)
            return false;

        if (getClient().getClientDescriptor() == null) {
            Log.d(TAG, "client not active");
            return false;
        }

        boolean bSSession = (getCurrentSession() != null && getCurrentSession().isSosSession());

        boolean bOriginator = ((getCurrentSession() != null) && (getClient().getClientDescriptor().userId == getCurrentSession().getOriginator().getUserId()));


        if (getCurrentSession() != null)
            Log.d(TAG, "sosSession " + bSSession + " originator " + getCurrentSession().getOriginator().getUserId() + " user " + getClient().getClientDescriptor().userId + " equals " + bOriginator);

        //not relevant for the originator of an SOS session
        if (!sosSessionActive && (!bSSession || !bOriginator)) {
            if (!backgroundApp) {

                //We don't have a current activity
                if (application.getLastActivity() == null) {
                    return false;
                }

                //Bringing the app to the foreground is disabled and there is no session
                if (!getClient().getBoolProperty("ptt.app.to.foreground") && getCurrentSession() == null) {
                    return false;
                }
            }

            Class foregroundClass = LoginActivity.class;


            // While the app is in front and showing the tabs, a session dialog, the T620 screen or
            // the overview, it is not restarted. With the tabs and an active session, clients get
            // message 10 instead.
            if (application.determineForegroundStatus().get()) //if is in foreground
            {

                Activity currentActivity = application.getLastActivity();


                if (currentActivity != null) {


                    //no bring back app even if there is a session if the tabs are shown
                    if (currentActivity.getClass().equals(ElvirixTabActivity.class)) {

                        if (getCurrentSession() != null) {

                            // Backwards for the same reason as in onDestroy: a client removed
                            // after a failed send must not make the loop skip the next one.
                            for (int i = mClients.size() - 1; i >= 0; i--) {

                                try {
                                    mClients
                                            .get(i)
                                            .send(Message.obtain(null,
                                                    10, Integer.valueOf(0)));
                                } catch (Exception e) {
                                    Log.e(TAG, "Client " + mClients.get(i)
                                            + " is dead");
                                    mClients.remove(i);
                                }
                            }
                        }


                        return false;

                    } else if (getCurrentSession() != null && currentActivity.getClass().equals(SessionDialogActivity.class)) {

                        return false;

                    } else if (currentActivity.getClass().equals(T620Activity.class)) {

                        return false;

                    } else if (currentActivity.getClass().equals(OverviewActivity.class)) {

                        return false;
                    }


                }
            }

            // A connected client lands on the tabs, otherwise on the login screen.
            if (getClient().isConnected()) {
                foregroundClass = ElvirixTabActivity.class;

            }
            Intent foregroundIntent = new Intent(this, foregroundClass);
            // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity. CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance instead of stacking a new one.
            foregroundIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);


            startActivity(foregroundIntent);

            return true;

        } else {
            return false;
        }
    }

    private PowerManager.WakeLock screenOnWakeLock;
    private PowerManager.WakeLock partialWakeLock;

    protected void createWakeLocks() {

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and ON_AFTER_RELEASE keeps it
        // on briefly after release.
        screenOnWakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, PTTService.getInstance()
                        .getApplicationContext().getPackageName()
                        + ".PTT - WAKE UP");
        partialWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, PTTService.getInstance()
                        .getApplicationContext().getPackageName()
                        + ".PTT - PARTIAL WAKE LOCK");
    }


    public void wakeDevice(boolean fullscreen, boolean checkConnection) {

        // Both locks are created together, so this check also covers partialWakeLock.
        if (screenOnWakeLock == null) {
            createWakeLocks();
        }

        if (fullscreen) {
            if (!screenOnWakeLock.isHeld()) {
                // The screen lock times out after 10 seconds. If it is already held, release and
                // reacquire restart the 10-second window.
                screenOnWakeLock.acquire(10000);
            } else {
                screenOnWakeLock.release();
                screenOnWakeLock.acquire(10000);
            }

            if (getClient() != null) {
                try {
                    scheduleConnectionCheck();
                }catch(Exception e){
                    Log.e(TAG,"Failed to check connection, potentially missing file system access permission");
                }
            }


        } else {
            // The partial lock holds for 1 second and is only taken when not held, so an existing
            // hold is not extended.
            if (!partialWakeLock.isHeld()) {
                partialWakeLock.acquire(1000);
            }

            if (getClient() != null) {
                try {
                    scheduleConnectionCheck();
                }catch(Exception e){
                    Log.e(TAG,"Failed to check connection, potentially missing file system access permission");
                }
            }

        }


        if (checkConnection) {
            KeyguardManager keyManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock mLock = keyManager
                    .newKeyguardLock("PTT - dismiss KeyGuard");

            mLock.disableKeyguard();
        }

    }


    private volatile NotificationManagerCompat mNotificationManager;

    public void updateStatusNotification(String statusText, int connectionStatus) {

        try {
            // The fixed id -4711 makes every update replace the single status notification instead
            // of adding one.
            this.mNotificationManager
                    .notify(-4711,
                            getStatusNotification(statusText, connectionStatus));
        } catch (Exception ex) {
            Log.e(TAG, "failed to update status notification" + ex);
        }

        if (pttClient != null) {

            // Statuses up to 2 count as offline and anything higher as online, so 2 gives
            // "offline" and 3 gives "online". The broadcast goes out only when this differs from
            // the last state sent, and since that starts as "offline", the first offline update
            // sends nothing.
            String currentState = (connectionStatus <= 2) ? "offline" : "online";

            if (!communicatedState.equals(currentState)) {

                communicatedState = currentState;

                Intent intent = new Intent("com.ptt.status");
                intent.putExtra("com.ptt.status.online", currentState);
                this.sendBroadcast(intent);

            }

            if (currentBrandingOverview && OverviewActivity.getInstance() != null) {

                boolean active = connectionStatus > 2 && getClient().isPttActive();

                // A status of -1 marks PTT as active on the overview, although the same value
                // counts as offline for the broadcast, the T620 title and the T780 LED.
                if (connectionStatus == -1) {

                    active = true;
                }

                OverviewActivity.getInstance().setPTTActive(active);

            }

            if (Build.MODEL.equalsIgnoreCase("T620") || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K) {

                if (T620Activity.getInstance() != null && connectionStatus <= 2) {

                    T620Activity.getInstance().setGroupTitle(getString(R.string.statusbar_disconnected), false);

                    T620Activity.getInstance().setLastSpeaker("");

                }
            }

        }

        if (deviceT780) {

            if (connectionStatus <= 2) {

                activateLEDonT780(new boolean[]{true, false, false});

                Log.d(TAG, "T780 red LED on");


            } else {

                activateLEDonT780(new boolean[]{false, false, true});

                Log.d(TAG, "T780 blue LED on");

            }

        }

    }

    Hashtable<Integer, Integer> sessionIds;

    String ChannelID;

    int imp;

    NotificationCompat.Builder notificationBuilder;

    private void updateSessionNotification(String alias, int sessionId) {

        int icon = R.drawable.missed;
        int iNumber;

        // The notification id is the negated session id, so session 17 posts as -17. The same
        // value is the PendingIntent request code, which keeps each session's intents apart.
        int notificationID = -sessionId;

        if (sessionIds.contains(notificationID)) {

            iNumber = sessionIds.get(notificationID);

            iNumber++;
            Log.e(TAG, "session number " + iNumber);

            sessionIds.remove(notificationID);
            sessionIds.put(notificationID, iNumber);

            notificationBuilder.setNumber(iNumber);

            mNotificationManager.notify(notificationID, notificationBuilder.build());

        } else {

            // The first missed session for an id stores a count of 0. A later one raises the
            // count, shows it as the notification number and reposts the shared builder under the
            // same id.
            sessionIds.put(notificationID, 0);

            Intent notificationIntent = new Intent(this, HistoryActivity.class);


            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);


            String missedSession = getResources().getString(R.string.missed_call);


            Intent pIntent = new Intent(this, IntentReceiver.class);
            pIntent.setAction("com.ptt.session.start");
            pIntent.putExtra("android.intent.extra.NOTIFICATION_ID", notificationID);
            pIntent.putExtra("UserId", sessionId);


            PendingIntent pendingCallIntent = null;

            // From Android 12 a PendingIntent must state its mutability or creating it fails.
            // FLAG_ONE_SHOT lets the call-back action fire only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                pendingCallIntent = PendingIntent.getBroadcast(this, notificationID, pIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                pendingCallIntent = PendingIntent.getBroadcast(this, notificationID, pIntent,
                        PendingIntent.FLAG_ONE_SHOT);
            } else {
                pendingCallIntent = PendingIntent.getBroadcast(this, notificationID, pIntent,
                        PendingIntent.FLAG_ONE_SHOT);
            }

            String message = String.format(getResources().getString(R.string.users_context_menu_call), alias);

            // Channels are required from Android 8. Creating a channel that already exists does
            // not duplicate it, so this runs for every new session.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = null;
                mChannel = new NotificationChannel("TalkIP_channel_session", "TalkIPS", imp);

                mChannel.setDescription("Session channel of PTT Service");
                mChannel.setLightColor(Color.CYAN);
                mChannel.canShowBadge();
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder tmpNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "TalkIP_channel_session")
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon))
                    .setColor(Color.RED)
                    .setSmallIcon(icon)
                    .setContentText(alias)
                    .setContentTitle(missedSession)
                    .setContentIntent(pendingCallIntent)
                    .addAction(R.drawable.out, message, pendingCallIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setLights(0xffffffff, 500, 2000);

            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                pendingIntent = PendingIntent.getBroadcast(this, notificationID, pIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
            }
            else {
                // Below Android 12 a tap opens the history. Request code 0 with
                // FLAG_UPDATE_CURRENT gives all sessions one shared PendingIntent.
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (pendingIntent == null) {
                Log.e(TAG, "notification would be null for missed session from " + alias);
                return;
            }

            // This replaces the content intent set in the builder chain; the call action button
            // still uses pendingCallIntent.
            tmpNotificationBuilder.setContentIntent(pendingIntent);

            try {

                mNotificationManager.notify(notificationID, tmpNotificationBuilder.build());


            } catch (Exception ex) {


            }


        }
    }


    public void cancelSessionNotification(int sessionID, String alias) {

        Log.d(TAG, "cancelSessionNotification " + sessionID + " manager " + mNotificationManager);

        // Both calls target the untagged notification with this id.
        mNotificationManager.cancel(null, sessionID);
        mNotificationManager.cancel(sessionID);


    }

    private Notification getStatusNotification(String status, int connectionStatus) {

        int icon = R.drawable.icon;

        CharSequence contentText;
        CharSequence contentTitle;
        int color;

        Intent notificationIntent = new Intent(this, LoginActivity.class);


        contentTitle = this.getResources().getString(R.string.app_name);

        // Without a client, a descriptor or a connection, the text reads disconnected and a tap
        // opens the login. Otherwise it reads "alias: status" and opens the tabs.
        if (this.getClient() == null || this.getClient().getClientDescriptor() == null || !this.getClient().isConnected()) {

            contentText = getResources().getText(R.string.statusbar_disconnected).toString();
        } else {

            if (status == null || status.equals("")) {
                //Default Status

                if (this.getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) {

                    status = "OK";
                } else {

                    status = this.getClient().getStatusDescriptor().name;
                }
            }

            contentText = this.getClient().getClientDescriptor().alias + ": " + status;

            notificationIntent = new Intent(this, ElvirixTabActivity.class);
        }

        // create the intent
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = null;

        String finalText = contentTitle + " - " + contentText;

        // Same threshold as the online state: status 2 or lower is red, higher is blue.
        color = connectionStatus <= 2 ? Color.RED : Color.BLUE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationChannel mChannel = new NotificationChannel(ChannelID, name, imp);

            mChannel.setDescription(desc);
            mChannel.canShowBadge();
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


            mNotificationManager.createNotificationChannel(mChannel);
        }


        NotificationCompat.Builder statusNotification = new NotificationCompat.Builder(getApplicationContext(), ChannelID)

                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                .setSmallIcon(R.drawable.icon_statusbar)
                .setContentText(finalText)
                .setContentTitle(contentTitle)
                .setAutoCancel(false)
                .setOngoing(true);


        // The LED color is only set while display is false.
        if (!display) {
            statusNotification.setLights(color, 100, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            // Request code 0 is shared by every status update, so there is a single status
            // PendingIntent.
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        }


        if (pendingIntent == null) {
            Log.e(TAG, "notification would be null for status " + contentText);
            return null;
        }

        statusNotification.setContentIntent(pendingIntent);

        return statusNotification.build();
    }

}

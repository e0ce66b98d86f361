package com.elvirix.awesome.android;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;
import androidx.core.app.NotificationManagerCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.T620Activity;
import com.elvirix.awesome.android.gui.bluetooth.PTTBluetoothService;

import de.zaldevex.telco.util.MathFunc;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.calls.SessionControllerListener;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ObservedObjectDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PTTService extends Service {
    private final String TAG = this.getClass().getSimpleName();

    public static PTTBluetoothService mPTTBluetoothService = null;
    public static BluetoothAdapter mBluetoothAdapter = null;
    private final IBinder serviceBinder;
    private static PTTService INSTANCE;
    private volatile TelephonyManager telephonyManager = null;
    private volatile LocationManager locationManager = null;
    private volatile NotificationManagerCompat mNotificationManager = null;
    private static AndroidAudioManager audioManager = null;
    private AndroidPTTClient pttClient;
    private SessionController currentSession;
    private int activeSessionType;
    private volatile long lastPositionUpdateTime = 0L;
    private volatile long lastMessageArriveTime = 0L;
    private int savedForcedMethod;
    private int registeredLocationMethod;
    private boolean positioningActiveForStatus;
    private int location_min_dist;
    private final List<PTTPositionUpdate> cachedUpdates;
    private volatile PositionDescriptor lastPosition;
    private volatile PositionDescriptor cachedPosition;
    private final Vector<ObservedObjectDescriptor> lastObservedObjects;
    private volatile ObservedObjectDescriptor lastReportedServingCell;
    private volatile String downloadUrl;
    private volatile String downloadVersion;
    private volatile int invitationGroupId;
    private IncomingCallData lastCall;
    private GenericMessage lastMessage;
    private Handler serviceHandler;
    private boolean gpsReminderAlreadyShown;
    private boolean inactivityTimerActive;
    ArrayList<Messenger> mClients;
    public static boolean deviceT780;
    public static boolean deviceTE300;
    public static boolean deviceTE300K;
    public static int signalLevel = -1;


    /**
     * Default used until a pending check is measured. scheduleConnectionCheck resets to the same
     * value.
     */
    public static long lastConnectionCheckTime = PTTProtocol.MAX_VOICE_DELAY + 500;
    TimerTask CheckTask;
    Timer CheckTimer;
    /**
     * Notification ids waiting for the tab activity to come to the front. It never holds
     * duplicates.
     */
    public static List<Integer> messagesToShow = new LinkedList<Integer>();

    public volatile Hashtable storedRequests;


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "TserviceConnection onBind " + intent.getAction() + " " + intent.getDataString() + " " + intent.toString());
        return serviceBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "TserviceConnection onReBind " + intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "TserviceConnection onUnBind " + intent);
        // Returning false makes the system call onBind, not onRebind, for later binds.
        return false;
    }
    public static PTTService getInstance() {
        return INSTANCE;
    }

    /**
     * The message is fetched from the message controller on first use, and the cached field is
     * returned afterwards.
     */
    public GenericMessage getLastMessage()
    {
        if (lastMessage == null) {
            lastMessage = getMessageController().getLastMessage();
        }
        return lastMessage;
    }

    public String getDownloadUrl() { return downloadUrl;}

    public String getDownloadVersion() { return downloadVersion;}

    public void setGpsReminderAlreadyShown(boolean gpsReminderAlreadyShown){
        this.gpsReminderAlreadyShown = gpsReminderAlreadyShown;
    }

    public int getInvitationGroupId() { return invitationGroupId;}

    public Hashtable getStoredRequests(){
        return storedRequests;
    }

    /**
     * The long is boxed to a Long, so entries only match if they were stored with Long keys.
     */
    public void removeStoredRequest(long requestId){
        storedRequests.remove(requestId);
    }

    public void checkConnection()
    {
        CheckTimer = new Timer();
        CheckTask  = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (pttClient != null && pttClient.isConnected()) {
                        pttClient.checkConnection();
                    }else {
                        Log.e(TAG, "checkConnection pttClient is null or not connected");
                    }
                }catch (Exception e) {
                    Log.e(TAG, "checkConnection exception", e);
                }
            }
        };
        // A delay of 0 runs the check once, immediately, on this Timer's own thread.
        // scheduleConnectionCheck cancels it and clears both references.
        CheckTimer.schedule(CheckTask, 0);
    }

    public void scheduleConnectionCheck()
    {
        if (CheckTask != null) {
            // The measured value is the milliseconds since the pending check's scheduled run. For
            // example, scheduled at 10000 and now 10350 gives 350. Without a pending task it falls
            // back to the initial value from the field declaration.
            lastConnectionCheckTime = System.currentTimeMillis() - CheckTask.scheduledExecutionTime();
            CheckTask.cancel();
        }
        else {
            lastConnectionCheckTime = PTTProtocol.MAX_VOICE_DELAY + 500;
        }
        if (CheckTimer != null) {
            // Cancelling the timer ends its background thread. Purge drops the cancelled task from
            // its queue.
            CheckTimer.cancel();
            CheckTimer.purge();
        }
        CheckTimer = null;
        CheckTask  = null;
        int delay = PTTProtocol.MAX_VOICE_DELAY;
    }

    private void getSignalLevel(String site) {
        Log.d(TAG, "getSignalLevel " + site + deviceTE300K + T620Activity.getInstance());
        // Only TE300K devices on API 23 or later read the signal, because checkSelfPermission
        // needs API 23.
        if (deviceTE300K && android.os.Build.VERSION.SDK_INT >= 23) {
            int signal = 0;
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                if (telephonyManager.getAllCellInfo().isEmpty()) {
                    return;
                }
                // Only the first reported cell is used for the level.
                CellInfo ci = telephonyManager.getAllCellInfo().get(0);
                if (ci instanceof CellInfoGsm) {
                    CellSignalStrengthGsm gsm
                            = ((CellInfoGsm) ci).getCellSignalStrength();
                    Log.d(TAG, site + " GSM " + gsm.getDbm() + " level " +gsm.getLevel());
                    signal = gsm.getLevel();
                } else if (ci instanceof CellInfoWcdma) {
                    CellSignalStrengthWcdma wcdma
                            = ((CellInfoWcdma) ci).getCellSignalStrength();
                    Log.d(TAG, site + " Wcdma " + wcdma.getDbm() + " level " +wcdma.getLevel());
                    signal = wcdma.getLevel();
                } else if (ci instanceof CellInfoLte) {
                    CellSignalStrengthLte lte
                            = ((CellInfoLte) ci).getCellSignalStrength();
                    Log.d(TAG, site + " LTE " + lte.getDbm() + " level " +lte.getLevel());
                    signal = lte.getLevel();
                } else if (ci instanceof CellInfoCdma) {
                    CellSignalStrengthCdma cdma
                            = ((CellInfoCdma) ci).getCellSignalStrength();
                    Log.d(TAG, site + " CDMA " + cdma.getDbm() + " level " +cdma.getLevel());
                    signal = cdma.getLevel();
                }
            }
            // Every computed level is stored, and the T620 screen is refreshed if it exists.
            if (signal >= 0) {
                signalLevel = signal;
                if (T620Activity.getInstance() != null)
                T620Activity.getInstance().updateSignalLevel();
            }
        }
    }


    /**
     * Returns true once a cached fix has been evaluated or the LBS-off report was built. Returns
     * false when there is nothing new, when the cell is unchanged, or on any exception.
     */
    private boolean buildLocationUpdate()
    {
        int lbsMethod = getDesiredLocationMethod();
        // A change of method re-registers the location listeners before building the update.
        if (lbsMethod != registeredLocationMethod) {
            registerLocationUpdates();
        }
        long time = getClient().serverTime().getTime();

        // Remind the user about a disabled GPS
        if(!gpsReminderAlreadyShown){
            testGPSReminder();
        }

        try {
            // The lock on cachedUpdates is shared with sendLocationUpdate, which iterates and
            // clears the same list.
            synchronized(cachedUpdates) {
                // A null position or method 0 means there is no usable fix this round.
                if ((cachedPosition == null) || (cachedPosition.getMethod() == 0)) {
                    // do not re-build the whole update again and again
                    if ((lastPosition != null) && (lastPosition.getMethod() == 0)) {
                        return false;
                    }

                    // With LBS off, an empty position with method 0 is reported, and the observed
                    // cells are discarded.
                    if (lbsMethod == 0) {
                        // LBS turned off: report an empty position and drop the observed objects
                        if (lastPosition == null) lastPosition = new PositionDescriptor();
                        cachedPosition = lastPosition;
                        cachedPosition.setMethod(lbsMethod);
                        lastPosition = null;
                        PTTPositionUpdate u = new PTTPositionUpdate(false, lbsMethod, 0.0, 0.0);
                        u.setPosition(cachedPosition);
                        u.setTimestamp(time);
                        sendLocationUpdate();
                        if (pttClient != null) {
                            u.setStatusId(pttClient.getStatusId());
                        }
                        synchronized(lastObservedObjects) {
                            lastObservedObjects.clear();
                        }
                    }
                    else {
                        // With LBS on but no fix, a round proceeds only if cell observations
                        // exist.
                        if ((lastObservedObjects == null) || (lastObservedObjects.size() == 0)) {
                            return false;
                        }
                        // do not send another location update if it comes from the same BTS
                        if (lastReportedServingCell != null) {
                            if (lastObservedObjects.get(0).equals(lastReportedServingCell)) {
                                return false;
                            }
                        }
                    }
                }
                else {
                    double lon = cachedPosition.getLongitude();
                    double lat = cachedPosition.getLatitude();

                    // A fix is queued only when there is no previous one, when it moved at least
                    // location_min_dist metres, when its accuracy value exceeds the last one, or
                    // when it is more than 10 minutes (600000 ms) newer.
                    if ((lastPosition == null)
                            || (geoDistanceM(lastPosition.getLongitude(), lastPosition.getLatitude(), lon, lat) >= location_min_dist)
                            || (cachedPosition.getAccuracy() > lastPosition.getAccuracy())
                            || ((cachedPosition.getTimestamp() - lastPosition.getTimestamp()) > 10L * 60L * 1000L)) {

                        lastPosition = cachedPosition;
                        PTTPositionUpdate u = new PTTPositionUpdate(false, lbsMethod, lon, lat);
                        u.setTimestamp(time);
                        u.setPosition(cachedPosition);
                        if (pttClient != null) {
                            u.setStatusId(pttClient.getStatusId());
                        }

                        if ((lastObservedObjects != null) && (lastObservedObjects.size() > 0)) {
                            // The first observed object is kept as the serving cell, so later
                            // cell-only rounds from the same cell return false at the check below.
                            lastReportedServingCell = lastObservedObjects.get(0);
                            for(ObservedObjectDescriptor od : lastObservedObjects) {
                                u.addObject(od);
                            }
                        }
                        cachedUpdates.add(u);
                    }

                }
                // The fix is consumed here, whether or not it was queued, so the same position is
                // never evaluated twice.
                cachedPosition = null;
                return true;
            }

        }catch (Exception e) { Log.w(TAG, "error building position update " + e.getMessage(), e);}
        return false;
    }

    private void testGPSReminder(){
        if (this.getClient().getBoolProperty("pref_gps_reminder", false) && // reminder turned on
                this.getClient().getBoolProperty("user.lbs.method", true) && // LBS turned on
                !(this.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER))){ // GPS disabled on the phone
                // 24 is the message id passed to the clients or queued for later display.
                this.triggerNotification(24);
        }else{
            this.setGpsReminderAlreadyShown(false);
        }
    }

    private void triggerNotification(int msgToShow){
        PTTApplication ptta = (PTTApplication) getApplication();
        Log.d(TAG, "showRequest messagesToShow "  + messagesToShow.toString() + " triggered by " + msgToShow);
        // Clients get the message directly only while the app is in the foreground with
        // ElvirixTabActivity as its last activity. Otherwise the id is queued once in
        // messagesToShow.
        if (ptta.determineForegroundStatus().get() && ptta.getLastActivity() != null && ptta.getLastActivity().getClass().equals(ElvirixTabActivity.class)) {
            // Iterating backwards lets dead clients be removed without skipping the next entry.
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    Log.i(TAG, "triggerN send message to Client " + mClients.get(i) + "msgToShow " +msgToShow);
                    mClients.get(i).send(Message.obtain(null, msgToShow, 0));
                } catch (Exception e) {
                    Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                    mClients.remove(i);
                }
            }
        }else {
            if (!messagesToShow.contains(msgToShow)) {
                messagesToShow.add(msgToShow);
                Log.d(TAG, "showRequest add messagesToShow " + msgToShow + " in " + messagesToShow.toString());
            }
        }
    }

    /**
     * Spherical law of cosines with a 6371 km radius. Arguments are longitude first, then
     * latitude. One degree of latitude along a meridian gives about 111195 m.
     */
    public static double geoDistanceM(double lng1, double lat1, double lng2, double lat2) {
        double earthRadius = 6371; // kilometers (3958.75 miles)
        double rnd = Math.sin(Math.toRadians(lat1)) *
                Math.sin(Math.toRadians(lat2)) +
                Math.cos(Math.toRadians(lat1)) *
                        Math.cos(Math.toRadians(lat2)) *
                        Math.cos(Math.toRadians(lng2) - Math.toRadians(lng1));
        double dist = earthRadius * MathFunc.acos(rnd);
        double result = dist * 1000;  // in meters

        return result;
    }

    private boolean sendLocationUpdate() {
        try {
            if ((getClient() != null) && getClient().isConnected()) {
                if (cachedUpdates.size() > 0) {
                    synchronized(cachedUpdates) {
                        for(PTTPositionUpdate u : cachedUpdates) {
                            // Only the last queued update goes out through the single-argument
                            // send. All earlier ones are sent with the extra true flag.
                            if (cachedUpdates.indexOf(u) == (cachedUpdates.size() - 1)) {
                                pttClient.sendPacket(u);
                            } else {
                                pttClient.sendPacket(u, true);
                            }
                        }
                        // The queue is cleared only if the client is still connected after
                        // sending, so updates survive a disconnect that happens mid-send and are
                        // resent later.
                        if ((getClient() != null) && getClient().isConnected())
                            cachedUpdates.clear();
                    }
                    lastPositionUpdateTime = getClient().serverTime().getTime();
                }
                else {
                    long now = getClient().serverTime().getTime();
                    // After more than 15 minutes (900000 ms) without a sent update, the last
                    // position is forgotten. The next fix then passes the change test in
                    // buildLocationUpdate unconditionally.
                    if (now > (lastPositionUpdateTime + 15L * 60L * 1000L)) {
                        lastPosition = null;
                    }
                }
                return true;
            }

        }catch (Exception e) { Log.w(TAG, "error sending position update " + e.getMessage(), e);}
        return false;
    }

    /**
     * Result codes: 1 when GPS is enabled, 3 when only network location is enabled, 2 when neither
     * is. When LBS is off or positioning is inactive for the status, the forced method is returned
     * instead. Any exception yields 1.
     */
    private int getDesiredLocationMethod() {
        int retval = 1;
        try {
            PTTClient client = getClient();
            int forcedMethod;
            if ((client != null) && getClient().isConnected()) {
                positioningActiveForStatus = getClient().isPositioningActive();
                forcedMethod = getClient().getIntProperty("user.lbs.forcedMethod", -1);
                savedForcedMethod = forcedMethod;
                // A forced method of -1 means nothing is forced. 0 forces the user.lbs.method
                // preference off, and a positive value forces it on.
                if (savedForcedMethod != -1) {
                    if (savedForcedMethod == 0) {
                        if (pttClient.getBoolProperty("user.lbs.method", true)) {
                            pttClient.setBoolProperty("user.lbs.method", false);
                        }
                    }
                    else if (savedForcedMethod > 0) {
                        if (!pttClient.getBoolProperty("user.lbs.method", true)) {
                            pttClient.setBoolProperty("user.lbs.method", true);
                        }
                    }
                } else {
                    forcedMethod = 0;
                }
            } else {
                forcedMethod = 0;
            }
            boolean useAvailMethod = ((savedForcedMethod > 0) || pttClient.getBoolProperty("user.lbs.method", true));
            if (useAvailMethod && positioningActiveForStatus) { // enable/disable per status
                boolean gpsDeviceAvailable = false;
                try {
                    gpsDeviceAvailable = (locationManager != null) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "GPS Provider is not present");
                }

                // GPS first, then network location, else method 2
                if (!gpsDeviceAvailable) {
                    if ((locationManager != null) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        return 3;
                    }
                    retval = 2;
                }
            } else {
                retval = forcedMethod;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
        }

        return retval;
    }

    private void setLastCall(IncomingCallData ic) {
        this.lastCall = ic;
    }
    public IncomingCallData getLastCall() {
        return this.lastCall;
    }

    private void registerSessionListener(SessionController controller) {
        controller.addListener(new SessionControllerListener() {
            public void onSessionCompleted()
            {
                Log.d(TAG, "onSessionCompleted currentSession " + currentSession);
                if ((currentSession != null) && (currentSession.getOriginator() != null) && (pttClient != null)) {
                    if (deviceTE300 || deviceTE300K || deviceT780) {
                        // The notification with this id is cancelled only on these three device
                        // types.
                        mNotificationManager.cancel(-4712);
                    }
                    // -1 marks that no session is active.
                    activeSessionType = -1;
                    // Toasts are shown only for sessions this user started. Notification codes 10
                    // to 16 map to texts, and any other code shows nothing.
                    if (currentSession.getOriginator().getUserId() == pttClient.getUserId()) {
                        int notification = currentSession.getLastNotification();
                        Resources resources = getResources();
                        String msg = null;
                        switch (notification) {
                            case 10:
                                msg = resources.getString(R.string.session_response_denied);
                                break;
                            case 11:
                                msg = resources.getString(R.string.session_response_busy);
                                break;
                            case 12:
                                msg = resources.getString(R.string.session_response_hangup);
                                break;
                            case 13:
                                msg = resources.getString(R.string.session_response_unsupported);
                                break;
                            case 14:
                                msg = resources.getString(R.string.session_response_offline);
                                break;
                            case 15:
                                msg = resources.getString(R.string.session_response_refused);
                                break;
                            case 16:
                                msg = resources.getString(R.string.session_response_removed);
                                break;
                        }
                        if (msg != null) {
                            final String toastText = msg;
                            // Posting to serviceHandler runs the toast on that handler's thread
                            // instead of the listener's.
                            serviceHandler.post(new Runnable() {
                                public void run(){
                                    Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show(); // run on UI thread
                                }
                            });
                        }
                    } else if (currentSession.isMissed()) {
                        // remember missed call for display in notification bar
                        updateSessionNotification(currentSession.getOriginator().getAlias(), currentSession.getOriginator().getUserId());
                    }
                    // restart the inactivity timer when a session of type 2 ends while the timer is active
                    if (currentSession.getType() == 2 && inactivityTimerActive ) { scheduleInactivityTimer(true); }
                    setCurrentSession(null);
                }
            }
            public void onMembersChanged() {
            }

        });
    }

    protected void vibrate(final int key) {
        // Row index is the key: 0 is a call with one pulse, 1 is a message with two, and 2 is a
        // session with three. Each pulse lasts 300 ms with 200 ms gaps. Any other key throws an
        // index error.
        long[][] pattern = new long[][] {{0, 300},
                {0, 300, 200, 300},
                {0, 300, 200, 300, 200, 300}
        };
        if (key == 1 &&( (getClient().getBoolProperty("ptt.vibrate.message", true)) == false)) {
            return;
        }
        if (key == 2 && (!(getClient().getBoolProperty("ptt.vibrate.session", true)))) {
            return;
        }
        // Call vibration defaults to off, while message and session vibration default to on.
        if (key == 0 && (!(getClient().getBoolProperty("ptt.vibrate.call", false)))) {
            return;
        }
        // vibrate at most once within 2 seconds
        long now = System.currentTimeMillis();
        if (now - lastMessageArriveTime > 2000) {
            ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(pattern[key], -1);
        }
        // The timestamp is updated even when vibration is suppressed, so events arriving faster
        // than every 2000 ms keep the device silent after the first one.
        lastMessageArriveTime = now;
    }

    public void startBluetoothService() {
        if (audioManager != null) {
            audioManager.setBluetoothOptions();
        }
        Log.d(TAG, "BTService start");
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter.isEnabled()) {
            if(null == mPTTBluetoothService) {
                Log.d(TAG, "BTService BTAdapter enabled, create PTTBluetoothService");
                // The Bluetooth service is created once, and only while the adapter is enabled.
                mPTTBluetoothService = new PTTBluetoothService(this, null);
            }
        }
        String btDeviceAddress = getClient().getProperty("bluetooth.last.known.device");
        Log.d(TAG, "BTService last known BT device address: " + btDeviceAddress);
        if (btDeviceAddress != null && !btDeviceAddress.equals("")) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bd: pairedDevices) {
                // Addresses are compared case-insensitively against the stored last device. Every
                // bonded device that matches is connected.
                if (bd.getAddress().equalsIgnoreCase(btDeviceAddress)) {
                    Log.i(TAG, "BTService discovered last known device, connecting to MAC address: " + bd.getAddress());
                    mPTTBluetoothService.setCurrentDevice(bd);
                    mPTTBluetoothService.connect(bd);
                }
            }

        }
    }

}

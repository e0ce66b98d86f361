package com.elvirix.awesome.android;
import android.Manifest;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.OverviewActivity;
import com.elvirix.awesome.android.gui.T620Activity;
import com.elvirix.awesome.android.gui.UserlistActivity;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;
import com.elvirix.awesome.android.storage.ApkDownloadTask;
import com.elvirix.awesome.android.storage.AvatarCache;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ObjectIdDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ObservedObjectDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

public class PTTService extends Service {

    private final String TAG = this.getClass().getSimpleName();

    // If true, show extended information in log
    private final boolean D = false;

    // If true, show extended information related to phone calls
    private final boolean DEBUG_CALL = false;

    // If true, show extended information related to location updates
    private final boolean LocationD = false;

    // if true, show extended information related to connectivity, etc.
    private final boolean ConnectionD = true;

    /*
     * we act as singleton, therefore we need an instance
     */
    private static PTTService INSTANCE = null;

    /*
     * true while connected; the disconnect notice is scheduled only on the first disconnect afterwards
     */
    private volatile boolean wasRecentlyConnected = true;
    int[] networkStates = new int[25];
    int[] lastStates = new int[25];
    public int tm7level = 1;

    /*
     * the wrapper to PTT client services
     */
    private AndroidPTTClient pttClient = null;

    /*
     * the last session-controller
     */
    private SessionController currentSession = null;

    /*
     * the used telephony manager
     */
    private volatile TelephonyManager telephonyManager = null;

    /*
     *  the used location-manager
     */
    private volatile LocationManager locationManager = null;

    /*
     * The status notifier
     */
    private volatile NotificationManagerCompat mNotificationManager = null;

    /*
     * flag to indicate that positioning is activated, based up status
     */
    private boolean positioningActiveForStatus = false;

    /*
     * internal variables for location service
     */
    private int registeredLocationMethod = 0;

    /*
     * internal variable to temporarily store the last stable location method
     */
    private int savedForcedMethod = -1; // -1 = none

    /*
     * cached position updates, also used as lock for the cached position
     */
    private final List<PTTPositionUpdate> cachedUpdates = new ArrayList<>();

    /*
     * the last reported position
     */
    private volatile PositionDescriptor lastPosition = null;

    /*
     * the best recent position delivered by the location listener
     */
    private volatile PositionDescriptor cachedPosition = null;

    /*
     * handler for the timing of location updates
     */
    private volatile Handler locationUpdateTimer = null;

    /*
     * A record of all observed gsm/cdma cells we had at this point in time
     */
    private final Vector<ObservedObjectDescriptor> lastObservedObjects = new Vector<ObservedObjectDescriptor>();

    /*
     * A record of open chats, indexed by the user id of the direct chat peer, or 0 for group chats.
     */
    private volatile SparseArray<Chat> openChats = new SparseArray<Chat>();

    /*
     * Indicates the id of a user to follow, 0 if none
     */
    private int userIdToFollow = 0;

    /*
     * Indicates the last user in the chat panel
     */
    private int chatUser = -1;

    /*
     * the time stamp of the last message that arrived
     */
    private volatile long lastMessageArriveTime = 0;

    /*
     * the time stamp of the last location update packet we've received
     */
    private volatile long lastPositionUpdateTime = 0;

    /*
     * Last reported cell, set to null if none
     */
    private volatile ObservedObjectDescriptor lastReportedServingCell = null;

    /*
     * local store of received avatars
     */
    public AvatarCache avatarCache = null;

    /**
     * The lastSpeaker that was hearable in group
     */
    public volatile ClientDescriptor lastSpeaker = null;

    /**
     * The currentSpeaker, null while nobody is talking
     */
    public volatile ClientDescriptor currentSpeaker = null;

    /*
     * the group id to answer
     */
    public volatile int groupIdToAnswer = -1; // invalid per default

    public volatile long endTimeOfLastCall = 0;

    /**
     * The service binder that gives access to the local service object
     */
    private final IBinder serviceBinder = new LocalBinder();

    /*
     * the main handler of the software
     */
    private Handler serviceHandler = new Handler();

    public static KeyguardManager mKeyGuardManager;
    public static KeyguardManager.KeyguardLock mLock;
    public static boolean mL = false;

    public static boolean nKstatus = false;
    public static boolean flagsset = false;
    public static boolean centerPosition = true;

    public Boolean logoutFlag = false;

    /**
     * Indicates whether the two-factor TAN is to be shown
     */
    private boolean show2FactorTan = false;

    /**
     * the last connection state
     */
    private volatile int myLastConnectionState = -1;

    /**
     * Store incoming requests
     * key = request id, value = {@link de.zaldevex.telco.voip.api.groups.MyRequest}
     */
    public volatile Hashtable storedRequests = new Hashtable();

    public boolean restart = false;

    public boolean phoneconnected = false;

    public static boolean clientstart = true;

    public static boolean updatemessage = false;

    private boolean gpsReminderAlreadyShown = false;

    public volatile int activeChannelT199 = 1;

    public static boolean deviceTE300;
    public static boolean deviceTE300K;
    public static boolean deviceT780;

    public static boolean screenOff = false;
    public static boolean teloPTT = true;

    public static TextToSpeech textToSpeech;

    private Timer timerRecorderInGeneration = null;

    public static String packageName;

    public int pttAPN = -1;
    public int formerAPN = -1;

    /**
     * Set when the session request of the own SOS session was received
     */
    private volatile boolean sosSessionActive = false;

    public static int batteryLevel = 100;

    public static int internalSpeakerState = -2;

    private static AndroidAudioManager audioManager;

    public static int[] lastCallGroups = null;

    public static boolean announceGroupChange = false;

    public static boolean advancedDeviceWakeUp = false;

    protected boolean start = false;

    public static boolean currentBrandingEasytalk = false;

    public static boolean currentBrandingGoogle = false;

    public static boolean useSilence = false;

    public static boolean allowGroupCreation = false;

    public static boolean extendRecordingTime = false;

    private int activeSessionType = 0;

    private GenericMessage lastMessage;

    private volatile GroupDescriptor currentGroup = null;

    private volatile int invitationGroupId;

    private volatile String downloadUrl;

    private volatile String downloadVersion;

    public ExecutorService executorService;

    BroadcastReceiver smsReceiver;

    BroadcastReceiver pttServiceReceiver = new IntentReceiver();

    public static boolean keepAlive = false;

    public static boolean startInactivitySOS = false;

    public static boolean togglePTTButton = false;

    public static volatile int pttButton = -2;

    /*
     * silence pattern and the tone generated from it
     */
    final int[] silence = new int[]{2000, 0};
    final byte[] silenceTone = ToneGenerator.generateTone(silence);

    /*
     * registered messenger clients
     */
    ArrayList<Messenger> mClients = new ArrayList<>();

    /*
     * notification channel settings
     */
    String ChannelID = "TalkIP_channel_01";
    CharSequence name = "TalkIP";
    String desc = "Notification Channel of PTT Service";
    int imp = 2;

    Hashtable<Integer, Integer> chatIds = new Hashtable<>();
    Hashtable<Integer, Integer> sessionIds = new Hashtable<>();

    // inactivity timeout attributes
    private Timer warningTimer = null;

    /**
     * Holds the group of the current incoming call
     */
    private MyGroup talkingGroup = null;

    // Speech Recognition
    /**
     * Holds the number of speech request for setting the speech request code
     */
    private int speechRequestNo = 0;

    private boolean inactivityTimerActive = false;
    private int inactivityMode = -1;
    private int inactivityNotificationTime = -1;
    private int inactivityNotificationRepetitionTime = -1;
    private int inactivitySOSTime = -1;

    private boolean successfullyInitialized = false;
    private long timeNotificationSound = 0L;

    /*
     * implementation of the remote messaging interface
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    public class LocalBinder extends Binder {
        public PTTService getService() {
            return PTTService.this;
        }

        public IBinder getMessenger() {
            return mMessenger.getBinder();
        }
    }

    private PhoneStateListener dataStateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(final int state, final int networkType) {

            /* extend the array up to the new networkType */
            if (lastStates.length <= networkType) {
                int[] oldlast = lastStates;
                int[] oldcurr = lastStates;
                lastStates = new int[networkType + 1];
                networkStates = new int[networkType + 1];
                /* Copy over all old data */
                for (int xn = 0; xn < oldlast.length; xn++) {
                    lastStates[xn] = oldlast[xn];
                    networkStates[xn] = oldcurr[xn];
                }
            }

            if(ConnectionD) Log.d(TAG, "networkChange dataStateListener onDataConnectionStateChanged networkType: " + networkType + ", last connection state: "+ lastStates[networkType] +", new state: "+state);

            /* when changing networks, update the prev field and
                 fetch the state */
            networkStates[networkType] = state;
            lastStates[networkType] = networkStates[networkType];


            if (myLastConnectionState != state) {
                if (networkType == 0) {
                    return;
                }
                myLastConnectionState = state;
                if (pttClient != null && pttClient.isConnected()) {
                    try {
                        scheduleConnectionCheck();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to check connection");
                    }
                }
            }
            getSignalLevel("networkChange on DataConnectionStateChanged");
        }

    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(final int state, int networkType) {
            try {
                /* when changing networks, update the prev field and fetch the state */

                networkStates[networkType] = state;
                lastStates[networkType] = networkStates[networkType];


                if (myLastConnectionState != state) {
                    myLastConnectionState = state;
                    if (pttClient != null) {
                        if (networkType == 0) {
                            return;
                        }
                        myLastConnectionState = state;
                        if (pttClient.isConnected()) {
                            try {
                                scheduleConnectionCheck();
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to check connection");
                            }
                        } else {
                            AndroidPTTClient client = pttClient;
                        }
                    }
                }
            } catch (IndexOutOfBoundsException io) {
                Log.d(TAG, "catched strange exception from  device, possibly a software defect of Samsung Galaxy S21 " + io);
            }
        }

        @Override
        public void onSignalStrengthChanged(int signalLevel) {
            Log.d(TAG, "networkChange onSignalStrengthChanged " + signalLevel);
            getSignalLevel("networkChange onSignalStrengthChanged");
            if (getClient().getPlatform().equals(PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT)) {
                // Do not send cell tower positions on Blackberry devices.
                return;
            }
            ObjectIdDescriptor cellid = new ObjectIdDescriptor(1);
            CellLocation loc = null;
            if (Build.VERSION.SDK_INT >= 23
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                try {
                    if (ElvirixTabActivity.getInstance() != null)
                        ElvirixTabActivity.getInstance().requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }, 74565);
                    Log.e(TAG, "ACCESS_FINE_LOCATION permission not yet granted!");
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
            } else if (telephonyManager != null) {
                // Use telephonyManager only if the permission is granted or not required.
                try {
                    loc = telephonyManager.getCellLocation();
                } catch (NullPointerException e) {
                    Log.d(TAG, "catch weird exception of M2103K19PG Android 11, were we get a null pointer exception after testing for null");
                }
            }
            if (loc == null) {
                // the position can be null because of missing permissions
                return;
            }
            if (loc instanceof GsmCellLocation) {
                GsmCellLocation gsm = (GsmCellLocation) loc;
                cellid.setCellId(gsm.getCid());
                cellid.setCellLac(gsm.getLac());
            } else if (loc instanceof CdmaCellLocation) {
                CdmaCellLocation cdma = (CdmaCellLocation) loc;
                cellid.setCellId(cdma.getBaseStationId());
                cellid.setCellLac(cdma.getSystemId());
            }
            if (telephonyManager != null) {
                int mcc = 0;
                int mnc = 0;
                final String networkOperator = telephonyManager.getNetworkOperator();
                if (networkOperator != null && networkOperator.length() >= 5) {
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    mnc = Integer.parseInt(networkOperator.substring(3));
                } else {
                    mcc = getResources().getConfiguration().mcc;
                    mnc = getResources().getConfiguration().mnc;
                }
                cellid.setCellMcc(mcc);
                cellid.setCellMnc(mnc);
                ObservedObjectDescriptor oobj = new ObservedObjectDescriptor(cellid);
                oobj.cellTimingAdvanced = -1;
                if (signalLevel == 99) {
                    oobj.cellSignalStrenght = 127;
                } else {
                    oobj.cellSignalStrenght = Math.round(signalLevel * 100 / 31); // add signal strength
                }
            }

            super.onSignalStrengthChanged(signalLevel);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(TAG, "networkChange onSignalStrengthsChanged " + signalStrength.toString());
            getSignalLevel("networkChange onSignalStrengthsChanged");
            super.onSignalStrengthsChanged(signalStrength);
        }
    };


    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String str, int status, Bundle bundle) {
            str.equals(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void onProviderEnabled(String str) {
            if (registeredLocationMethod != getDesiredLocationMethod()) {
                registerLocationUpdates();
            }
        }

        @Override
        public void onProviderDisabled(String str) {
            if (registeredLocationMethod != getDesiredLocationMethod()) {
                registerLocationUpdates();
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            int desiredLocationMethod = getDesiredLocationMethod();

            if (desiredLocationMethod != registeredLocationMethod) {
                registerLocationUpdates();
            }

            if (desiredLocationMethod < 1) {
                return;
            }
            boolean isGPSProviderEnabled = false;
            try {
                isGPSProviderEnabled = ((locationManager != null) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            } catch (IllegalArgumentException exc) {
                // provider not known, treat as disabled
            }

            // 1 = gps, 3 = network
            int provider = (location.getProvider().equalsIgnoreCase("gps") && isGPSProviderEnabled) ? 1 : 3;

            synchronized (cachedUpdates) {
                boolean updateCache = (cachedPosition == null || (location.getTime() - cachedPosition.getTimestamp()) > 600000);

                if (!updateCache) { // filter if a better entry was recently reported
                    updateCache = location.hasAccuracy() ?
                            (location.getAccuracy() <= cachedPosition.getAccuracy()) ? // at least the same precision/accuracy
                                    provider <= cachedPosition.getMethod() :
                                    provider < cachedPosition.getMethod() :
                            (provider < cachedPosition.getMethod()) || (provider == cachedPosition.getMethod());
                }
                if (updateCache) {
                    if (provider == 3) {
                        if (lastObservedObjects == null) {
                            provider = 6;
                        } else {
                            lastObservedObjects.size();
                        }
                    }
                    cachedPosition = new PositionDescriptor(provider, location.getLongitude(), location.getLatitude());
                    if (location.hasAccuracy()) {
                        cachedPosition.setAccuracy(Math.round(location.getAccuracy()));
                        cachedPosition.setFlag(1);
                    }
                    cachedPosition.setTimestamp(location.getTime());
                }
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equalsIgnoreCase("user.lbs.method")) {
                Log.d(TAG, "onSharedPreferenceChanged equals " + key);
                registerLocationUpdates();
            }

            //Modify buffer length
            if (key.equalsIgnoreCase("ptt.sound.buffer")) {
                pttClient.setAudioBuffer(getClient().getIntProperty("ptt.sound.buffer", 200));
            }
            //Modify BT options
            if (key.equalsIgnoreCase("ptt.bluetooth.use.headset")) {
                audioManager.setHeadsetUsage();
            }
            if (key.equalsIgnoreCase("ptt.sound.btmic")) {
                audioManager.setHeadsetUsage();
            }
            if (key.equalsIgnoreCase("ptt.bluetooth.option1") || key.equalsIgnoreCase("ptt.bluetooth.option2") || key.equalsIgnoreCase("ptt.bluetooth.option3")) {
                audioManager.setBluetoothOptions();
            }
            if (key.equalsIgnoreCase("ptt.sound.outgoingcall.start") || key.equalsIgnoreCase("ptt.sound.outgoingcall.stop")) {
                audioManager.setBluetoothOptions();
            }
            //Listen to stream_fix
            if (key.equalsIgnoreCase("ptt.sound.stream_fix")) {
                audioManager.setAudioStream(-3);
            }
            // Listen to changes of internalspeaker
            if (key.equalsIgnoreCase("ptt.sound.internalspeaker")) {
                audioManager.setInternalSpeaker(-1);
            }
            // Listen to keyguard property changes
            if (key.equalsIgnoreCase("ptt.app.to.noKeyGuard")) {

                if (getClient().getBoolProperty("ptt.app.to.noKeyGuard", false)) {

                    if (nKstatus != getClient().getBoolProperty("ptt.app.to.noKeyGuard")) {

                        if (!mL) {
                            mKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                            mLock = mKeyGuardManager.newKeyguardLock("ElvirixTabActivity");
                            mL = true;
                        }
                        mLock.disableKeyguard();

                        flagsset = false;

                        nKstatus = getClient().getBoolProperty("ptt.app.to.noKeyGuard");
                    }

                } else if (!getClient().getBoolProperty("ptt.app.to.noKeyGuard", false)) {

                    if (nKstatus != getClient().getBoolProperty("ptt.app.to.noKeyGuard")) {

                        if (!mL) {
                            mKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                            mLock = mKeyGuardManager.newKeyguardLock("ElvirixTabActivity");

                            mL = true;
                        }
                        mLock.reenableKeyguard();

                        nKstatus = getClient().getBoolProperty("ptt.app.to.noKeyGuard");
                    }
                }
            }

            if (key.equalsIgnoreCase("button")) {
                if (Build.MODEL.equals("TELO_TE590") || Build.MODEL.equals("TELO_TE580")) {
                    if (getClient().getIntProperty("button", 0) == 0) {
                        teloPTT = false;
                    } else if (getClient().getIntProperty("button", 0) == 266) {
                        teloPTT = true;
                    }
                } else {
                    pttButton = getClient().getIntProperty("button", -2);
                }
            }

            // Create groups property
            if (key.equalsIgnoreCase("ptt.group.creation")) {
                allowGroupCreation = getClient().getBoolProperty("ptt.group.creation", false);
            }

            //Modify audiomanager mode
            if (key.equalsIgnoreCase("ptt.sound.modecom") || key.equalsIgnoreCase("ptt.sound.modecall")) {
                getClient().setBoolProperty("ptt.sound.modemanagement", true);
                audioManager.setUseAudioMode();
            }
            //Extend recording time listener
            if (key.equalsIgnoreCase("ptt.sound.extendrec")) {
                extendRecordingTime = getClient().getBoolProperty("ptt.sound.extendrec", false);
            }

            if (key.equalsIgnoreCase("ptt.keepalive")) {
                keepAlive = getClient().getBoolProperty("ptt.keepalive", false);
            }

            // Bluetooth silence transmission listener
            if (key.equalsIgnoreCase("ptt.bluetooth.usesilence")) {
                useSilence = getClient().getBoolProperty("ptt.bluetooth.usesilence", false);
            }

            // Center position button listener
            if (key.equalsIgnoreCase("user.ptt.gui.geoMapPanel.center")) {
                centerPosition = getClient().getBoolProperty("user.ptt.gui.geoMapPanel.center");
            }

            if (key.equalsIgnoreCase("pref_duplex_toggle")) {
                togglePTTButton = getCurrentGroup().isAwesome == 1 && getClient().getBoolProperty("pref_duplex_toggle", false);
            }
        }
    };

    private CallControllerListener callControllerListener = new CallControllerListener() {
        @Override
        public void onSessionAccepted(SessionController session) {
            Log.d(TAG, "onSessionAccepted " + session);
            activeSessionType = session.getType();
            if (deviceTE300 || deviceTE300K || deviceT780) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "Dispatcher").setContentText(getResources().getText(R.string.dispatcher_session)).setContentTitle(getResources().getText(R.string.dispatcher_session)).setAutoCancel(false).setOngoing(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.menu_dispatcher)).setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE).setSmallIcon(R.drawable.icon_statusbar);
                } else {
                    mBuilder.setSmallIcon(R.drawable.icon_statusbar);
                }
                mBuilder.setLights(Color.GREEN, 500, 0);
                mNotificationManager.notify(-4712, mBuilder.build());
            }
        }

        @Override
        public void onPlaybackStarted(final IncomingCallData call) {
            Log.i(TAG, "brand is onPlaybackStarted " + endTimeOfLastCall);
            // ensure that the end time is set
            endTimeOfLastCall = (endTimeOfLastCall < System.currentTimeMillis()) ?
                    System.currentTimeMillis() : endTimeOfLastCall;
            if (call.isLive()) {
                bringToForeground();
            }
            // We have to update the ui
            serviceHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        vibrate(0);
                        ClientDescriptor originator = call.getOriginator();
                        UserlistActivity userlistActivity = UserlistActivity.getInstance();
                        ContactListActivity contactactivity = ContactListActivity.getInstance();

                        setLastCall(call);

                        // get talking group in a variable to update the group overview on last pressed group
                        int callgroupid = call.getGroupId();
                        lastCallGroups = getGroupListController().getLastUsageGroups(3);
                        if (callgroupid > -1) {
                            talkingGroup = getGroupListController().getMyGroup(callgroupid);
                        } else {
                            talkingGroup = null;
                        }
                        if (ElvirixTabActivity.getInstance() != null)
                            ElvirixTabActivity.getInstance().updateGroupsInOverview(talkingGroup);

                        if (pttClient.getBoolProperty("hidden_interface", false) || currentBrandingEasytalk) {
                            Intent intent = new Intent("com.ptt.current.speaker");
                            intent.putExtra("Alias", originator.alias);
                            String groupName = null;
                            if (call.getGroupId() > -1) {
                                MyGroup mygroup = getGroupListController().getMyGroup(call.getGroupId());
                                if (mygroup != null && mygroup.group != null) {
                                    groupName = mygroup.group.getGroupName();
                                    intent.putExtra("Group", groupName);
                                }
                            }
                            Log.d(TAG, "current group of speaker " + originator.alias + " is " + groupName);
                            sendIntent(intent);
                        }
                        if (getClientListController().getClient(originator.userId) != null) {
                            currentSpeaker = originator;
                            lastSpeaker = originator;
                            if (ElvirixTabActivity.getInstance() != null)
                                ElvirixTabActivity.getInstance().setLastSpeaker(lastSpeaker.alias, Color.LTGRAY);
                            if (userlistActivity != null) {
                                userlistActivity.setLastSpeaker(originator);
                                userlistActivity.rebuildUserList();
                            }
                            if (contactactivity != null) {
                                contactactivity.setLastSpeaker(originator);
                                contactactivity.rebuildUserList();
                            }
                            if ((Build.MODEL.equalsIgnoreCase("T620") || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K) && T620Activity.getInstance() != null) {
                                if (deviceTE300K) {
                                    T620Activity.getInstance().setGroupTitle(lastSpeaker.alias, true);
                                } else {
                                    T620Activity.getInstance().setLastSpeaker(lastSpeaker.alias);
                                }
                            } else {
                                if (OverviewActivity.getInstance() != null)
                                    OverviewActivity.getInstance().setLastSpeaker();
                            }
                        } else {
                            if ((currentSession == null || getClientListController().getClient(call.getOriginator().userId) == null)
                                    && originator.alias != null) {
                                // this here is the call toast, after call has been started
                                PTTService activity = PTTService.getInstance();
                                Toast.makeText(activity, activity.getResources().getText(R.string.incoming_call_message) + originator.alias, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        // failures while updating the GUI are ignored
                    }
                }
            });

            // if the screen lock feature is active, ask the clients to keep the screen on
            if ((getClient().getBoolProperty("screen.active", false)) || Build.MODEL.equals("INRICO-TM7") || Build.MODEL.equals("TM7") || Build.MODEL.equals("TM-7PLUS")) {
                cancelScreenOnTimer();
                try {
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            Log.e(TAG, "Send message keep screen on to Client " + mClients.get(i));
                            mClients.get(i).send(Message.obtain(null, 3, 0));
                        } catch (Exception e) {
                            // The client is dead.  Remove it from the list;
                            // we are going through the list from back to front
                            // so this is safe to do inside the loop.
                            Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                            mClients.remove(i);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "could not add flag KeepScreenOn " + e);
                }
            }
        }

        @Override
        public void onPlaybackCompleted(IncomingCallData call) {
            endTimeOfLastCall = (endTimeOfLastCall < System.currentTimeMillis()) ?
                    System.currentTimeMillis() : endTimeOfLastCall;
            Log.d(TAG, "brand is onPlaybackCompleted " + endTimeOfLastCall);
            if (pttClient.getBoolProperty("hidden_interface", false) || currentBrandingEasytalk) {
                Intent intent = new Intent("com.ptt.current.speaker");
                intent.putExtra("Alias", "");
                intent.putExtra("Group", "");
                sendIntent(intent);
            }
            currentSpeaker = null;
            if (deviceTE300K && T620Activity.getInstance() != null)
                T620Activity.getInstance().setGroupTitle("", true);

            // set the playback unselected
            if (ElvirixTabActivity.getInstance() != null) {
                ElvirixTabActivity.getInstance().setPlaybackIcon(R.drawable.playback_unselected);
                ElvirixTabActivity.getInstance().updateGroupsInOverview(null);
            }
            // schedule the screen-on timer when the call was ended
            if (getClient().getBoolProperty("screen.active", false))
                scheduleScreenOnTimer();
        }

        @Override
        public void onSessionRequest(SessionController request) {
            Log.d(TAG, "onSessionRequest " + request);
            if (request.isEmptySession() && !request.isSosSession()) {
                request.leaveSession();
                getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
                return;
            }
            if (getCurrentSession() != null && request != getCurrentSession()) {
                if (!request.isSosSession()) {
                    // reject other sessions while a session is running
                    try {
                        request.rejectSession(11);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "IllegalStateException while trying to reject session " + e);
                    }
                } else if (getCurrentSession().isSosSession()) {
                    Log.w("SessionRequest", "New SOS session request arrived during active SOS session");
                    ClientDescriptor localClient = PTTService.this.getClient().getClientDescriptor();
                    // New session request must be sent by the client itself.
                    if (request.getOriginator().getDescriptor().userId == localClient.userId) {
                        // finish old sos session and create the next one
                        getCurrentSession().leaveSession();
                        // Register this request for later use
                        setCurrentSession(request);
                        registerSessionListener(request);
                    }
                } else {
                    // an SOS session replaces the current non-SOS session
                    getCurrentSession().leaveSession();
                    // Register this request for later use
                    setCurrentSession(request);
                    registerSessionListener(request);
                }
            } else {
                if (getCurrentSession() == null) {
                    setCurrentSession(request);
                    registerSessionListener(request);
                }
                ClientDescriptor localClient = PTTService.this.getClient().getClientDescriptor();
                ClientDescriptor originator = request.getOriginator().getDescriptor();
                if (request.isSosSession() && originator.userId == localClient.userId) {
                    // own SOS session: act as if we received a session accept message
                    sosSessionActive = true;
                    if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")) {
                        activateLEDonT199(true, false);
                    }
                } else {
                    bringToForeground();
                    vibrate(2);
                }
            }
        }
    };

    private GenericMessageListener mGenericMessageListener = new GenericMessageListener() {

        private Timer msgTimer = null;

        @Override
        public void onMessageArrived(GenericMessage msg) {

            Log.d(TAG, "chat message arrived");

            if (msg == null)
                return;

            String test = null;
            try {
                test = msg.getTextBody().getText();
                String[] test2 = test.split("nav: ");

                if (test2.length > 1) {
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + test2[1].replaceAll("\\s", ""));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            lastMessage = msg;

            bringToForeground();
            vibrate(1);
        }

        @Override
        public void onMessageCreatedOrChanged(GenericMessage msg, boolean isNewMessage) {

            Log.d(TAG, "chat message created or changed");

            if (isNewMessage && (inactivityMode == 1)) {
                scheduleInactivityTimer(true);
            }
            if (msg != null) {
                /*
                 * a chat message may be sent to the local user or to a Chat Group.
                 * Only foreign messages are notified about.
                 */
                updateRelatedChat(msg, false);

                if (msgTimer != null) {
                    msgTimer.cancel();
                    msgTimer.purge();
                }

                lastMessage = msg;

                msgTimer = new Timer();
                msgTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                if (ElvirixTabActivity.getInstance() != null) {
                                    ElvirixTabActivity.getInstance().updateChatTab();
                                }
                            }
                        },
                        500
                );
            }
        }

        @Override
        public void onMessageDeleted(GenericMessage message, boolean removed) {
            updateRelatedChat(message, true);
        }

        @Override
        public void onControllerLoadOrReset() {
            // no operation
        }


        /**
         * Updates the related chat, if existing, or registers it (if not existing) and notifies the chat.
         *
         * @param msg The GenericMessage instance related to its chat
         * @param toBeDeleted If true, no chat is created for the message;
         *                    if false, the chat is updated, or created if not yet existing.
         * @return Returns the related chat instance
         */
        private Chat updateRelatedChat(GenericMessage msg, boolean toBeDeleted) {
            Chat chat = null;
            int myUserId = getClient().getUserId();
            int peerId = 0;
            int senderId = msg.getSenderId();

            if (senderId != myUserId) {
                updateMessageNotification(msg);

                // For a direct message, the peer is the sender.
                if (msg.getType().equals(PTTMessageConstants.DIRECT_CHAT_TYPE))
                    peerId = senderId;
            } else if (msg.getType().equals(PTTMessageConstants.DIRECT_CHAT_TYPE) && msg.getRecipient() != null) {

                // A sent direct message, thus the peer is the remote recipient.
                peerId = msg.getRecipient().getUserId();
            }

            // One chat instance per peer; all group chats share the key 0
            chat = openChats.get(peerId);
            if (chat == null && !toBeDeleted) {
                try {
                    chat = new Chat(getClient(), msg);
                    openChats.put(peerId, chat);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Cannot create a chat for this message: " + msg.toString() + "; Reason: " + e.getMessage());
                }
            }

            if (chat != null) {
                chat.onMessageCreatedOrChanged(msg);
            }

            return chat;
        }
    };

    private PTTConnectorListener mPTTConnectorListener = new PTTConnectorListener() {
        private Thread disconnectTimer = null;

        @Override
        public void onPTTConnected(PTTClientSocket connector, ClientDescriptor clientDescriptor) {
            // Starts inactivity monitoring timer of the client
            if (initializeInactivityTimer()) {
                scheduleInactivityTimer(false);
            }
            disconnectTimerPurge();
            wasRecentlyConnected = true;

            if (clientDescriptor == null) {
                Log.e(TAG, "clientDescriptor is null in onPTTConnected");
                updateStatusNotification(StatusDescriptor.STATUS_UNKNOWN.name, -1);
            } else if (clientDescriptor.currentStatusId > 0) {
                String currentStatus = (getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) ? "OK" : getClient().getStatusDescriptor().name;
                updateStatusNotification(currentStatus, clientDescriptor.currentStatusId);
            }
            lastPosition = null;
            if (pttClient != null) {
                pttClient.setBoolProperty("stored_login_state", true);
            }

            // Register (again) the location updates
            serviceHandler.post(new Runnable() {
                @Override
                public void run() {
                    registerLocationUpdates();
                }
            });

            showRequest(21, 1000);
            if (smsReceiver != null)
                unregisterSMSReceiver();

            if (startInactivitySOS) {
                startInactivitySOS = false;
                startSosSession();
            }
        }

        @Override
        public void onPTTStatusListUpdate(StatusDescriptor[] descriptors) {
            int currentStatusId = pttClient.getStatusId();
            if (currentStatusId > 0) {
                String currentStatus = (getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) ? "OK" : getClient().getStatusDescriptor().name;
                updateStatusNotification(currentStatus, currentStatusId);
                registerLocationUpdates();
            }
        }

        @Override
        public void onPTTDisconnected(boolean connectionSuccessful, int reason, String details, int connectionAttemptNumber) {
            Log.i(TAG, "PTTClientSocket DISCONNECTED: reason=" + reason + " details=" + details + " was recently connected " + wasRecentlyConnected);
            long showMessageDelay = 1000;
            switch (reason) {
                case 2:
                    // Stops inactivity monitoring timer of the client
                    cancelInactivityTimer();

                    if (pttClient != null) {
                        pttClient.setBoolProperty("stored_login_state", false);
                    }

                    clientstart = true;
                    logoutFlag = true;
                    showMessageDelay = 100; //100ms quick log out
                    break;
                case 7:
                case 15:
                case 16:
                    clientstart = true;
                    logoutFlag = true;
                    showMessageDelay = 100; //100ms quick log out
                    break;
                default:
                    logoutFlag = false;
                    showMessageDelay =
                            PTTProtocol.DEFAULT_CONNECTION_LOST_DELAY * 1000;
                    break;
            }

            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    // Inform the registered clients
                    mClients.get(i).send(Message.obtain(null, 7, 0));
                } catch (Exception e) {
                    // The client is dead.  Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                    mClients.remove(i);
                }
            }

            if (wasRecentlyConnected) {
                disconnectTimerPurge();
                disconnectTimerActivate(showMessageDelay); // delay to showing status, depending on log out type
                wasRecentlyConnected = false;  //do this only after the first disconnect
            }

            if (getCurrentSession() != null) {
                PTTSessionNotification indication = new PTTSessionNotification(currentSession.getSessionId(), pttClient.getUserId(), 14);
                currentSession.onSessionNotification(indication);
                if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")) {
                    activateLEDonT199(false, false); //Switch off session LED
                    activateLEDonT199(false, true); //Switch off broadcast LED
                }
            }
        }

        private boolean disconnectTimerPurge() {
            if (disconnectTimer != null && disconnectTimer.isAlive()) {
                disconnectTimer.interrupt();
                disconnectTimer = null;
                return true;
            } else {
                disconnectTimer = null;
                return false;
            }
        }

        private void disconnectTimerActivate(final long timeout) {
            if (disconnectTimer == null || !disconnectTimer.isAlive()) {
                disconnectTimer = new Thread() {
                    public void run() {
                        try {
                            sleep(timeout);
                            disconnectInformation();
                        } catch (InterruptedException e) {
                        } // Nothing to do here
                    }
                };
                disconnectTimer.start();
            }
        }

        private void disconnectInformation() {
            updateStatusNotification(getResources().getText(R.string.statusbar_disconnected).toString(), 0);
        }

        @Override
        public void onPTTStatusChanged(int statusId) {
            String currentStatus = (statusId == 5) ? "OK" : getClient().getStatusDescriptor(statusId).name;
            updateStatusNotification(currentStatus, statusId);
            registerLocationUpdates();
        }

        @Override
        public void onPTTClientOutOfDate(SoftwareUpdateDescriptor softwareUpdateDescriptor) {

            Log.i(TAG, "Update: Client out of Date");

            if (clientstart == true) {
                updatemessage = true;

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && currentBrandingGoogle) {
                    // only notify about the update
                    downloadUrl = softwareUpdateDescriptor.downloadUrl;
                    downloadVersion = softwareUpdateDescriptor.version;
                    triggerNotification(23);
                    return;
                }

                if (softwareUpdateDescriptor.downloadUrl == null) {
                    Log.e(TAG, "There has been a problem reading the Softwareupdate downloadurl");
                } else {
                    new ApkDownloadTask(getApplicationContext(), packageName).executeOnExecutor(getInstance().executorService, softwareUpdateDescriptor.downloadUrl);
                }

                clientstart = false;
            }
        }
    };

    private PTTPacketHandler mPTTPacketHandler = new PTTPacketHandler() {
        @Override
        public void processPacket(PTTPacket packet) throws IOException {
            if (packet instanceof PTTConfigureParameter) {
                PTTConfigureParameter configure = (PTTConfigureParameter) packet;
                switch (configure.getConfigureCode()) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        registerLocationUpdates();
                        break;
                }
            }
        }
    };


    private GroupListListener groupListListener = new GroupListListener() {
        @Override
        public void onGroupListUpdate(GroupDescriptor[] groupDescriptors) {

        }

        @Override
        public void onGroupChanged(GroupDescriptor group) {
            Log.d(TAG, "group changed, group is awesome" + group.getGroupName());
        }

        @Override
        public void onMyGroupsChanged(Vector myGroups) {

        }

        @Override
        public void onGroupOnlineUsersChanged(GroupDescriptor group) {

        }

        @Override
        public void onActiveGroupSwitched(GroupDescriptor activeGroup) {
            Log.d(TAG, "group changed, active group switched " + activeGroup.getGroupName());
            currentGroup = activeGroup;
            internalSpeakerState = (getClient().getBoolProperty("ptt.sound.internalspeaker", false)) ? 1 : 0;
            if (activeGroup.isAwesome == 1) {
                audioManager.setInternalSpeaker(1);
                togglePTTButton = getClient().getBoolProperty("pref_duplex_toggle", false);
            } else {
                togglePTTButton = false;
                audioManager.setInternalSpeaker(internalSpeakerState);
            }
            if ((Build.MODEL.equalsIgnoreCase("T620") || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K) && T620Activity.getInstance() != null) {
                T620Activity.getInstance().setGroupTitle(currentGroup.getGroupName(), false);
            }
            if (OverviewActivity.getInstance() != null)
                OverviewActivity.getInstance().setGroupTitle(currentGroup.getGroupName());
            if (announceGroupChange) {
                announceGroupChange = false;
                if (getClient().getBoolProperty("ptt_sound_group_announcement", false) && textToSpeech != null) {
                    textToSpeech.speak(PTTService.getInstance().getGroupListController().getActiveMyGroup().group.getGroupName(), TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    byte[] tone = ToneGenerator.generateTone(new int[]{300, 880});
                    getClient().getAudioFactory().playTone(tone, false);
                }
                if (PTTService.getInstance().getClient().getBoolProperty("hidden_interface", true) || currentBrandingEasytalk) {
                    Intent intent = new Intent("com.ptt.current.group");
                    intent.putExtra("GroupName", PTTService.getInstance().getGroupListController().getActiveMyGroup().group.getGroupName());
                    PTTService.getInstance().sendIntent(intent);
                }
            }
        }

        @Override
        public void onRequestNotification(MyRequest request, MyGroup group) {
            if (!storedRequests.containsKey(request.getId())) {
                storedRequests.put(request.getId(), request);
                triggerNotification(21);
            } else {
                // request already stored, notify again
                triggerNotification(21);
            }
        }

        @Override
        public void onRequestNotificationCancelled(MyRequest request, MyGroup group) {

        }

        @Override
        public void onGroupInvite(MyGroup group) {
            Log.d(TAG, "triggerNotification on group invite " + group.group.getGroupName());
            invitationGroupId = group.group.getGroupId();
            triggerNotification(22);
        }
    };

    /*
     * reacts to phone calls and connectivity changes
     */
    public final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.PHONE_STATE".equals(intent.getAction())) {
                if (telephonyManager == null) {
                    telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                }
                int callState = telephonyManager.getCallState();
                if (callState != TelephonyManager.CALL_STATE_IDLE) {
                    if (callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (pttClient != null) {
                            if (pttClient.getBoolProperty("ptt.sound.session.in.call", false)) {
                                pttClient.setBusy(3);
                            } else {
                                pttClient.setBusy(1);
                            }
                            audioManager.cancelReleaseSpeakerTimer(true);
                            pttClient.setNotificationSounds(false);
                        }
                        if (getCallController() != null) {
                            getCallController().interruptIncomingCalls();
                        }
                        stopCall(false);
                    }
                } else if (pttClient != null) {
                    // phone call ended
                    if (pttClient.getBusy() == 1 || pttClient.getBusy() == 3) {
                        pttClient.setBusy(0);
                        try {
                            scheduleConnectionCheck();
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to check connection, potentially missing file system access permission");
                        }
                    }
                    pttClient.setNotificationSounds(true);
                }
            }
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())
                    && !intent.getBooleanExtra("noConnectivity", false) && pttClient != null
                    && pttClient.isConnected()) {
                try {
                    scheduleConnectionCheck();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to check connection, potentially missing file system access permission");
                }
            }
        }
    };

    /*
     * reacts to screen on/off and battery changes
     */
    public final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                screenOff = false;
                cancelKeepAlive();
                cancelSilenceProduction();
            } else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                screenOff = true;
                if (keepAlive) {
                    startKeepAlive(screenOff);
                }
                if (advancedDeviceWakeUp) {
                    produceSilence(true, 120000);
                }
                ElvirixTabActivity tabActivity = ElvirixTabActivity.getInstance();
                if (tabActivity != null) {
                    if (flagsset) {
                        if (!getClient().getBoolProperty("ptt.app.to.noKeyGuard")) {
                            tabActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ElvirixTabActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                                }
                            });
                        }
                    } else if (!flagsset && getClient().getBoolProperty("ptt.app.to.noKeyGuard")) {
                        tabActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ElvirixTabActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                            }
                        });
                    }
                    flagsset = true;
                }
            } else if (!"com.android.keepalive".equals(intent.getAction())
                    && "android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                batteryLevel = (int) ((float) (intent.getIntExtra("level", -1) * 100) / intent.getIntExtra("scale", -1));
                Log.d(TAG, "batteryLevel " + batteryLevel);
                if (deviceTE300K && T620Activity.getInstance() != null) {
                    T620Activity.getInstance().updateBatteryLevel();
                }
            }
        }
    };

    public PTTService() {
        super();
        INSTANCE = this;
    }
}

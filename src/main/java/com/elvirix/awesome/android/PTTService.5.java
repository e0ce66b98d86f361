package com.elvirix.awesome.android;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.audio.AndroidAudioRecorder;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import com.elvirix.awesome.android.storage.AvatarCache;
import com.elvirix.awesome.android.storage.ExceptionHandler;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListControllerImpl;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PTTService extends Service {

    private final String TAG = getClass().getSimpleName();

    /**
     * default number of worker threads for the thread executor pool
     */
    static int DEFAULT_THREAD_POOL_SIZE;

    private static AndroidAudioManager audioManager;

    public final BroadcastReceiver screenStateReceiver;

    public final BroadcastReceiver phoneStateReceiver;

    public ExecutorService executorService;

    private volatile TelephonyManager telephonyManager;

    private volatile NotificationManagerCompat mNotificationManager;

    public MediaSessionCompat mediaSessionCompat;


    /**
     * The client type (branding) of this installation.
     */
    public static PTTClientType currentBranding;
    public static boolean currentBrandingDefault, currentBrandingTrim, currentBrandingGoogle, currentBrandingEasytalk, currentBrandingJordan, currentBrandingOverview;


    public static TextToSpeech textToSpeech;
    public static String packageName;

    public static boolean centerPosition = true;

    private boolean successfullyInitialized;

    public static boolean deviceTE300K, deviceTE300, deviceT780;

    public static volatile int pttButton = -2;
    public static volatile int dButton = -2;
    public static volatile int sosButton = -2;

    public static int[] lastCallGroups;

    public static boolean teloPTT = true;
    public static boolean xCover2 = false;

    public static boolean useSilence = false;

    public static boolean titan600 = false;

    public static boolean rg730 = false;

    public static boolean allowGroupCreation = false;

    public static boolean extendRecordingTime = false;

    public static boolean keepAlive = false;

    public static boolean advancedDeviceWakeUp = false;

    public static boolean display = true;

    public static boolean nKstatus;

    BroadcastReceiver pttServiceReceiver;

    IntentFilter keyEventFilter;

    public AvatarCache avatarCache;

    protected boolean start;

    private PTTConnectorListener mPTTConnectorListener;
    private PTTPacketHandler mPTTPacketHandler;
    private GenericMessageListener mGenericMessageListener;
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
    private GroupListListener groupListListener;
    private CallControllerListener callControllerListener;

    private AndroidPTTClient pttClient;

    // Partial WakeLock
    private PowerManager.WakeLock partialWakeLock;

    // The Variable for the Notification Channel ID
    String ChannelID;

    // The variable for the Name of the Channel
    CharSequence name;


    @Override
    public void onCreate() {
        super.onCreate();

        packageName = getPackageName();

        // Create the executor service for handling async tasks
        DEFAULT_THREAD_POOL_SIZE = Math.max(Runtime.getRuntime().availableProcessors(), 4);
        executorService = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
            }
        }

        ExceptionHandler.register(this);
        // Install custom Exception Handler to catch uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        avatarCache = new AvatarCache();
        pttClient = new AndroidPTTClient(this);

        currentBranding = pttClient.getClientType();
        currentBrandingEasytalk = currentBranding.equals(PTTClientType.BRAND_EASYTALK_UH) || currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT)
                || currentBranding.equals(PTTClientType.BRAND_EASYTALK_TAXI) || currentBranding.equals(PTTClientType.BRAND_EASYTALK)
                || currentBranding.equals(PTTClientType.BRAND_EASYTALK_CELLCOM) || currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE);

        currentBrandingOverview = currentBrandingEasytalk && !currentBranding.equals(PTTClientType.BRAND_EASYTALK) && !currentBranding.equals(PTTClientType.BRAND_EASYTALK_TAXI)
                || currentBranding.equals(PTTClientType.BRAND_TALKIP_GUI) || currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN)
                || currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN2);

        currentBrandingGoogle = currentBranding.equals(PTTClientType.BRAND_TALKIP_GOOGLE) || currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) || currentBranding.equals(PTTClientType.BRAND_SWISSPHONE_GOOGLE);

        currentBrandingJordan = currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN_INRICO) || currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN)
                || currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN2);

        currentBrandingDefault = !(currentBrandingEasytalk || currentBrandingJordan || currentBrandingOverview);

        currentBrandingTrim = currentBranding.equals(PTTClientType.BRAND_TRIM) || currentBranding.equals(PTTClientType.BRAND_TRIM_LAN);

        deviceTE300K = android.os.Build.MODEL.equalsIgnoreCase("TELO_TE300K");
        deviceTE300 = android.os.Build.MODEL.equalsIgnoreCase("TELO_TE300");
        deviceT780 = android.os.Build.MODEL.equalsIgnoreCase("T780");

        pttClient.setBoolProperty("ptt.service.running", true);

        AndroidAudioRecorder.audioService = (AudioManager) this.getSystemService(AUDIO_SERVICE);

        mediaSessionCompat = new MediaSessionCompat(this, TAG);
        mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 0).build());
        mediaSessionCompat.setActive(true);

        display = !((Build.MODEL.equalsIgnoreCase("SOTEN_XL01A")
                || Build.MODEL.equalsIgnoreCase("TELO_TE385"))
                || (Build.MODEL.equalsIgnoreCase("PNC 370"))
                || (Build.MODEL.equalsIgnoreCase("TELO_TE390"))
                || (Build.MODEL.equalsIgnoreCase("TELO_TE390_G"))
                || (Build.MODEL.equalsIgnoreCase("T620"))
                || (deviceTE300)
                || (Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0"))
                || (Build.MODEL.equalsIgnoreCase("HF"))
                || (deviceT780) || (deviceTE300K));

        audioManager = new AndroidAudioManager(AndroidAudioRecorder.audioService, mediaSessionCompat);
        audioManager.start();

        pttClient.setClientListController(new ClientListController(pttClient));

        if (pttClient.getClientListController() != null) {
            pttClient.getClientListController().clearContactSelection();
        }

        pttClient.setGroupListController(new GroupListControllerImpl(pttClient));
        pttClient.getGroupListController().addListener(groupListListener);

        lastCallGroups = getGroupListController().getLastUsageGroups(2 + 1);

        pttClient.setCallController(new CallController(pttClient, getClientListController(), 200));

        if (getCallController() != null) {
            getCallController().recordCalls(true);
            getCallController().addListener(callControllerListener);
        }

        // if this is the easytalk branding or one of the listed devices then use the audio stream fix
        if (currentBrandingEasytalk || deviceTE300 || deviceTE300K || deviceT780 || Build.MODEL.equalsIgnoreCase("TELO_TE390") || Build.MODEL.equalsIgnoreCase("TELO_TE390_G")) {
            pttClient.setBoolProperty("ptt.sound.stream_fix", true);
        }

        // try to add all message listeners, might be already added if new instance of client was created
        new AsyncTask<MessageType, Long, Boolean>() {

            @Override
            protected Boolean doInBackground(MessageType... types) {
                try {
                    for (MessageType type : types) {
                        getMessageController().getHandler(type).addListener(PTTService.this.mGenericMessageListener);
                    }
                } catch (java.lang.Exception e) {
                    Log.d(TAG, "catch duplicate message tree exception " + e);
                    return false;
                }
                return true;
            }
        }.execute(PTTMessageConstants.DIRECT_CHAT_TYPE, PTTMessageConstants.GROUP_CHAT_TYPE);

        pttClient.setIntProperty("user.lbs.forcedMethod", -1);
        Log.i(TAG, "forcedLocationMethod set false");

        getDefaultValues();
        initializeInactivityTimer();

        pttClient.setSubscription(2);

        // register the preference change listener
        getSharedPreferences("elvirix", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // Show the status notification
        mNotificationManager = NotificationManagerCompat.from(this);
        updateStatusNotification("Service is running", -2);

        pttClient.addConnectorListener(mPTTConnectorListener);
        pttClient.addPacketHandler(5, mPTTPacketHandler);

        // add the phone state broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(phoneStateReceiver, intentFilter);

        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }

        pttButton = pttClient.getIntProperty("button", -2);
        sosButton = pttClient.getIntProperty("sosbutton", -2);
        dButton = pttClient.getIntProperty("dbutton", -2);

        if (pttButton == -2) {
            if (!Build.MODEL.equals("R881b")) {
                pttButton = KeyEvent.KEYCODE_CAMERA;
            }
            pttClient.setIntProperty("button", pttButton);
        }

        if (Build.MODEL.equals("TELO_TE590") || Build.MODEL.equals("TELO_TE580")) {
            if (getClient().getIntProperty("button", 0) == 0) {
                PTTService.teloPTT = false;
            } else if (getClient().getIntProperty("button", 0) == 0x10a) {
                PTTService.teloPTT = true;
            }
        }


        Log.d(TAG, "SOSButton is " + sosButton);
        Log.d(TAG, "currentBranding is " + currentBranding + " name is " + getClient().getClientType().getName() + " packageName " + getApplicationInfo().packageName);

        if (sosButton == -2) {
            if ((currentBranding.equals(PTTClientType.BRAND_TEAMCOM) || currentBranding.equals(PTTClientType.BRAND_TEAMCOM_LAN) || currentBranding.equals(PTTClientType.BRAND_TEAMCOM2))
                    && (Build.MODEL.equals("SM-G388F") || Build.MODEL.equals("SM-J320FN") || Build.MODEL.equals("SM-G390F"))) {
                sosButton = KeyEvent.KEYCODE_VOLUME_UP;
            }
            pttClient.setIntProperty("sosbutton", sosButton);
        }

        if (dButton == -2) {
            pttClient.setIntProperty("dbutton", dButton);
        }

        // start the ptt client
        pttClient.startClient();


        // automatic connect per saved login credentials and registration state
        if (pttClient.getBoolProperty("pref_autologin", false) || pttClient.getBoolProperty("stored_login_state", false)) {

            try {
                startConnectCycle();
            } catch (Exception e) {
                Log.e(TAG, "Failed to start connect cycle, potentially missing file system access permission");
            }
        }

        nKstatus = getClient().getBoolProperty("ptt.app.to.noKeyGuard");

        // register the broadcast receiver to get the notification for screen state

        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction("com.android.keepalive");

        if (deviceTE300K) {
            theFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        }

        this.registerReceiver(screenStateReceiver, theFilter);

        advancedDeviceWakeUp = android.os.Build.MANUFACTURER.toLowerCase().contains("huawei");

        //set the action to respond to
        ComponentName componentName = new ComponentName(this, IntentReceiver.class);
        keyEventFilter = new IntentFilter(componentName.flattenToString());
        keyEventFilter.addAction("ACTION_UNSOL_RESPONSE_OEM_HOOK_RAW");
        keyEventFilter.addAction("android.intent.action.SOSCALL.down");
        keyEventFilter.addAction("android.intent.action.SOSCALL.up");
        keyEventFilter.addAction("android.intent.action.MUTE");
        keyEventFilter.addAction("android.intent.action.DISPATCHER.down");
        keyEventFilter.addAction("android.intent.action.DISPATCHER.up");
        keyEventFilter.addAction("android.intent.action.SOS.down");
        keyEventFilter.addAction("android.intent.action.SOS.up");
        keyEventFilter.addAction("com.runbo.poc.key.down");
        keyEventFilter.addAction("com.runbo.poc.key.up");
        keyEventFilter.addAction("com.runbo.ptt.key.down");
        keyEventFilter.addAction("com.runbo.ptt.key.up");
        keyEventFilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        keyEventFilter.addAction("android.intent.action.hallon");
        keyEventFilter.addAction("android.intent.action.intraPTT");
        keyEventFilter.addAction("android.intent.action.PTT_PRESS");
        keyEventFilter.addAction("android.intent.action.PTT_RELEASE");
        keyEventFilter.addAction("com.dfl.a9.camdown");
        keyEventFilter.addAction("com.dfl.a9.camup");
        keyEventFilter.addAction("com.android.extKey.one.down");
        keyEventFilter.addAction("com.android.extKey.voice.down");
        keyEventFilter.addAction("com.dfl.gps.off");
        keyEventFilter.addAction("com.dfl.gps.on");
        keyEventFilter.addAction("com.dfl.knob");
        keyEventFilter.addAction("com.android.extKey.two.shortpress");
        keyEventFilter.addAction("com.android.extKey.one.shortpress");
        keyEventFilter.addAction(" com.android.extKey.one.shortpress");
        keyEventFilter.addAction("com.dfl.voice.shortpress");
        keyEventFilter.addAction("android.intent.action.P1.down");
        keyEventFilter.addAction("android.intent.action.P2.down");
        keyEventFilter.addAction("android.intent.action.P3.down");
        keyEventFilter.addAction("android.intent.action.P4.down");
        keyEventFilter.addAction("android.intent.action.knob.center");
        keyEventFilter.addAction("android.intent.action.FUN.down");
        keyEventFilter.addAction("android.intent.action.SPK.down");
        keyEventFilter.addAction("com.easytalk.volumeadjust");
        keyEventFilter.addAction("volume");
        keyEventFilter.addAction("com.easytalk.volumereset");
        keyEventFilter.addAction("com.easytalk.shortdial.SHOWN");
        keyEventFilter.addAction("com.easytalk.shortdial.HIDE");

        keyEventFilter.addAction("com.meigsmart.meigkeyaccessibility.onkeyevent");
        keyEventFilter.addAction("key.intent.action.onkeyevent");
        keyEventFilter.addAction("android.intent.action.button1Key");
        keyEventFilter.addAction("android.intent.action.FUNC.down");
        keyEventFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        keyEventFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");

        keyEventFilter.addAction("com.ptt.set.login");
        keyEventFilter.addAction("com.ptt.hide.interface");
        keyEventFilter.addAction("android.intent.action.CHANNELDOWN");
        keyEventFilter.addAction("android.intent.action.CHANNELUP");
        keyEventFilter.addAction("android.intent.action.KNOB_MINUS");
        keyEventFilter.addAction("android.intent.action.KNOB_PLUS");
        keyEventFilter.addAction("com.ptt.show.interface");
        keyEventFilter.addAction("com.ptt.group.change");
        keyEventFilter.addAction("com.ptt.session.start");
        keyEventFilter.addAction("com.ptt.session.end");
        keyEventFilter.addAction("com.ptt.send.message");
        keyEventFilter.addAction("android.media.RINGER_MODE_CHANGED");
        keyEventFilter.addAction("com.ptt.status.request");

        keyEventFilter.addAction("android.intent.action.PTT.down");
        keyEventFilter.addAction("android.intent.action.PTT.up");
        keyEventFilter.addAction("com.android.action.START_PTT");
        keyEventFilter.addAction("com.ptt.stop.service");

        keyEventFilter.addAction("com.bluebird.android.barcodeservice.KEY_PTT_PRESS");
        keyEventFilter.addAction("com.bluebird.android.barcodeservice.KEY_PTT_RELEASE");
        keyEventFilter.addAction("com.bluebird.android.keyevent");

        keyEventFilter.addAction("com.symbol.button.R2");

        keyEventFilter.addAction("unipro.hotkey.ptt.down");
        keyEventFilter.addAction("unipro.hotkey.ptt.up");
        keyEventFilter.addAction("android.intent.action.SOS.longpress");
        keyEventFilter.addAction("unipro.hotkey.p2.shortpress");
        keyEventFilter.addAction("unipro.hotkey.p3.shortpress");

        keyEventFilter.addAction("com.android.action.KEYCODE_FORWARD_NEW");
        keyEventFilter.addAction("com.android.action.KEYCODE_BACKWARD");
        keyEventFilter.addAction("android.intent.zrk.encoder.p");
        keyEventFilter.addAction("android.intent.zrk.encoder.n");

        keyEventFilter.addAction("android.intent.action.TTS_SERVICE");

        keyEventFilter.addAction("android.intent.action.FUN.up");
        keyEventFilter.addAction("com.android.extKey.voice.up");
        keyEventFilter.addAction("android.intent.action.P3.up");
        keyEventFilter.addAction("android.intent.action.FUNC.up");

        keyEventFilter.addAction("com.symbol.button.L1");
        keyEventFilter.addAction("com.symbol.button.L2");
        keyEventFilter.addAction("com.symbol.button.R1");

        if (deviceT780) {
            keyEventFilter.addAction("android.intent.action.FN.down");
            keyEventFilter.addAction("android.intent.action.CHANNELUP.up");
            keyEventFilter.addAction("android.intent.action.CHANNELDOWN.up");

        }

        this.registerReceiver(pttServiceReceiver, keyEventFilter);

        SmsManager.getDefault();

        Log.i(TAG, "Build model: " + Build.MODEL);

        if (Build.MODEL.equals("GT-S7710")) {
            xCover2 = true;
        } else if (Build.MODEL.equals("SM-G389F") && android.os.Build.VERSION.SDK_INT == 23) {
            getClient().setBoolProperty("ptt.bluetooth.usesilence", true);
        } else if (Build.MODEL.equals("Titan 600")) {
            titan600 = true;
        } else if (Build.MODEL.equals("RG730")) {
            rg730 = true;
        } else if (deviceTE300 || deviceTE300K || Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0")) {
            ToneGenerator.getStartOutgoingTone();
            Log.i(TAG, "Recognized TE300 or T526 start tone length is now " + ToneGenerator.ARGS_OKAY_LONG[0]);
            ToneGenerator.setStartOutgoingTone(1);
            ToneGenerator.getStartOutgoingTone();
        }

        useSilence = getClient().getBoolProperty("ptt.bluetooth.usesilence", false);

        allowGroupCreation = getClient().getBoolProperty("ptt.group.creation", false);

        centerPosition = getClient().getBoolProperty("user.ptt.gui.geoMapPanel.center", true);

        if (Build.MODEL.equals("SM-G901F")) {
            getClient().setBoolProperty("ptt.sound.extendrec", true);
            getClient().setBoolProperty("ptt.keepalive", true);
        }

        extendRecordingTime = getClient().getBoolProperty("ptt.sound.extendrec", false);

        // start the keep alive when the screen is off
        if ((keepAlive = getClient().getBoolProperty("ptt.keepalive", false))) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(DISPLAY_SERVICE);
                for (Display display : dm.getDisplays()) {

                    if (display.getState() == Display.STATE_OFF) {
                        startKeepAlive(keepAlive);

                        if (advancedDeviceWakeUp) {
                            produceSilence(true, 120000);
                        }


                    }
                }
            } else {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                if (!pm.isScreenOn()) {
                    startKeepAlive(keepAlive);

                }

            }
        }

        if (partialWakeLock == null) {
            createWakeLocks();
        }
        if (!partialWakeLock.isHeld()) {
            partialWakeLock.acquire();
        }

        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int i) {

                Log.d(TAG, "received intent textToSpeech status " + i);

                if (i == TextToSpeech.SUCCESS) {
                    successfullyInitialized = true;
                } else {
                    successfullyInitialized = false;
                    Log.d(TAG, "TTS not ready, status " + i);
                }
            }
        });

        // set the name of the Channel and its ID
        ChannelID = getResources().getString(R.string.app_name) + "_channel_01";
        name = getResources().getString(R.string.app_name);

        Activity activity = (ElvirixTabActivity.getInstance() == null) ?
                (LoginActivity.getInstance() != null) ? LoginActivity.getInstance() : NotifyDialogsActivity.getInstance() :
                ElvirixTabActivity.getInstance();

        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
            if (result != PackageManager.PERMISSION_GRANTED) {
                // request the grant for the permission
                try {
                    Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
                    activity.requestPermissions(new String[]{Manifest.permission.READ_SMS}, 284280);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
            }
        }

        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);
            if (result != PackageManager.PERMISSION_GRANTED) {
                // request the grant for the permission
                try {
                    Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
                    activity.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, 284280);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
            }
        }

        if (!display) {
            currentBrandingOverview = false;
        }
    }
}

package com.elvirix.awesome.android;

import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.net.Uri;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.ble.BLEServiceTIP;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All state here is static. It lives for the whole process rather than for one service instance
 * and is shared by every thread that touches it.
 */
public class PTTService extends Service {
    /**
     * This is an extra key under which a sender puts its package name.
     */
    public static final String PACKAGE_NAME_OF_SENDER = "packageNameOfSender";

    private static PTTService INSTANCE;

    static final String KEY_TEXT_REPLY = "key_text_reply";

    /**
     * The platform builds this category by appending a company id, as a decimal number, to
     * "android.bluetooth.headset.intent.category.companyid.". A vendor headset event is only
     * delivered to a receiver whose filter carries the matching category.
     */
    private static final String VENDOR_CATEGORY = "android.bluetooth.headset.intent.category.companyid.85";
    private static final String VENDOR_CATEGORY_PHONAK = "android.bluetooth.headset.intent.category.companyid.85";
    public static final String VENDOR_SPECIFIC = "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT";
    /**
     * The platform delivers this extra as an Object array of the event's arguments, not as a
     * single string.
     */
    public static final String VENDOR_EXTRAS = "android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS";
    public static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    //Samsung XCover intents (Knox hard key report)
    public static final String ACTION_INTENT_SAMSUNG_XCOVER = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT";
    /**
     * This extra holds one of the key report type values, KEY_DOWN or KEY_UP below.
     */
    public static final String ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_EVENT = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE";
    public static final String ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE = "com.samsung.android.knox.intent.extra.KEY_CODE";
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_PTT = 1015;
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_SOS = 1079;
    /**
     * These are values of the KEY_REPORT_TYPE extra: a press reports 1 and a release reports 2.
     * The key itself arrives separately in the KEY_CODE extra, as one of the two codes above.
     */
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEY_DOWN = 1;
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEY_UP = 2;


    public static final String ACTION_INTENT_RUNBO_PTT_DOWN = "com.runbo.ptt.key.down";
    public static final String ACTION_INTENT_RUNBO_PTT_UP = "com.runbo.ptt.key.up";
    public static final String ACTION_INTENT_RUNBO_POC_DOWN = "com.runbo.poc.key.down";
    public static final String ACTION_INTENT_RUNBO_POC_UP = "com.runbo.poc.key.up";

    public static final String ACTION_INTENT_E966P_DIS = "android.intent.action.FUNC.down";
    public static final String ACTION_INTENT_E966P_DIS_UP = "android.intent.action.FUNC.up";

    //bluebird intents
    public static final String ACTION_INTENT_BLUEBIRD_PTT = "com.bluebird.android.barcodeservice.KEY_PTT_PRESS";
    public static final String ACTION_INTENT_BLUEBIRD_PTT_RELEASE = "com.bluebird.android.barcodeservice.KEY_PTT_RELEASE";
    public static final String ACTION_INTENT_BLUEBIRD_MUTE = "com.bluebird.android.keyevent";

    public static final String ACTION_INTENT_DISPATCHER_UP = "android.intent.action.DISPATCHER.up";
    public static final String ACTION_INTENT_DISPATCHER_DOWN = "android.intent.action.DISPATCHER.down";
    public static final String ACTION_INTENT_PTT_UP = "android.intent.action.PTT.up";
    public static final String ACTION_INTENT_PTT_DOWN = "android.intent.action.PTT.down";
    public static final String ACTION_INTENT_SOS_UP = "android.intent.action.SOSCALL.up";
    public static final String ACTION_INTENT_SOS_DOWN = "android.intent.action.SOSCALL.down";
    public static final String ACTION_INTENT_SOS3 = "android.intent.action.SOS.down";
    public static final String ACTION_INTENT_SOS3_UP = "android.intent.action.SOS.up";

//intents for T320 volume knob
    public static final String ACTION_INTENT_T320_KNOB_VOLUME_DOWN = "android.intent.zrk.encoder.n";
    public static final String ACTION_INTENT_T320_KNOB_VOLUME_UP = "android.intent.zrk.encoder.p";

    //intents for T780-Series
    public static final String ACTION_INTENT_T780_DISPATCHER_CALL = "android.intent.action.FN.down";

    //intents for T199-Series
    public static final String ACTION_INTENT_T199_SOS = "com.android.extKey.one.down";
    public static final String ACTION_INTENT_T199_DIS = "com.android.extKey.voice.down";
    public static final String ACTION_INTENT_T199_DIS_UP = "com.android.extKey.voice.up";
    /**
     * On the T199, the PTT key arrives through these "cam" actions rather than through the generic
     * PTT actions.
     */
    public static final String ACTION_INTENT_T199_PTT_DOWN = "com.dfl.a9.camdown";
    public static final String ACTION_INTENT_T199_PTT_UP = "com.dfl.a9.camup";
    public static final String ACTION_INTENT_T199_CHANNEL = "com.dfl.knob";
    /**
     * This key is read from the T199 knob intent, which carries the channel in this extra.
     */
    public static final String ACTION_INTENT_T199_CHANNEL_EXTRA = "frequencyNum";
    public static final String ACTION_INTENT_T199_GPS_OFF = "com.dfl.gps.off";
    public static final String ACTION_INTENT_T199_GPS_ON = "com.dfl.gps.on";
    //intents for T620-Series
    public static final String ACTION_INTENT_T620_CHANNEL_UP = "com.android.extKey.one.shortpress";
    public static final String ACTION_INTENT_T620_CHANNEL_DOWN = "com.android.extKey.two.shortpress";

    //intents for T292-Series
    public static final String ACTION_INTENT_T292_SOS = "android.intent.action.SOS.longpress";
    public static final String ACTION_INTENT_T292_PTT_UP = "unipro.hotkey.ptt.up";
    public static final String ACTION_INTENT_T292_PTT_DOWN = "unipro.hotkey.ptt.down";
    public static final String ACTION_INTENT_T292_CHANNEL_DOWN = "unipro.hotkey.p3.shortpress";
    public static final String ACTION_INTENT_T292_CHANNEL_UP = "unipro.hotkey.p2.shortpress";

    public static final String ACTION_SVOICE = "com.sec.action.SVOICE";

    //intents for RG310
    public static final String ACTION_RG310_SOS = "android.intent.action.SOS_BUTTON";


    //intents for Titan600
    public static final String ACTION_TITAN600_SOS = "com.android.ptt.sos";


    //intents for CONTalk Series
    public static final String ACTION_INTENT_CONTALK_SOS = "android.intent.action.button1Key";

    //intents for Zebra buttons
    public static final String ACTION_INTENT_ZEBRA_BUTTON_1 = "com.symbol.button.L1";
    public static final String ACTION_INTENT_ZEBRA_BUTTON_2 = "com.symbol.button.L2";
    public static final String ACTION_INTENT_ZEBRA_BUTTON_3 = "com.symbol.button.R1";
    public static final String ACTION_INTENT_ZEBRA_PTT = "com.symbol.button.R2";

    //intents for control by other apps
    public static final String ACTION_INTENT_CURRENT_GROUP = "com.ptt.current.group";
    /**
     * The group-change extra uses the same "GroupName" key. A receiver reading either constant
     * gets the same extra.
     */
    public static final String ACTION_INTENT_CURRENT_GROUP_EXTRA = "GroupName";
    public static final String ACTION_INTENT_CURRENT_SPEAKER = "com.ptt.current.speaker";
    public static final String ACTION_INTENT_CURRENT_SPEAKER_EXTRA = "Alias";
    public static final String ACTION_INTENT_CURRENT_SPEAKER_GROUP_EXTRA = "Group";
    public static final String ACTION_INTENT_GROUP_CHANGE = "com.ptt.group.change";
    public static final String ACTION_INTENT_GROUP_CHANGE_EXTRA = "GroupName";
    public static final String ACTION_INTENT_GROUP_CHANGE_ERROR = "com.ptt.group.change.error";
    public static final String ACTION_INTENT_SEND_CHAT = "com.ptt.send.message";
    public static final String ACTION_INTENT_SEND_CHAT_SUCCESS = "com.ptt.send.message.success";
    public static final String ACTION_INTENT_SEND_CHAT_ERROR = "com.ptt.send.message.error";
    /**
     * "UserId" and "Alias" are shared with the start-session extras, so the same key names serve
     * both actions.
     */
    public static final String ACTION_INTENT_SEND_CHAT_EXTRA_ID = "UserId";
    public static final String ACTION_INTENT_SEND_CHAT_EXTRA_ALIAS = "Alias";
    public static final String ACTION_INTENT_SEND_CHAT_MESSAGE = "Message";
    public static final String ACTION_INTENT_HIDE_INTERFACE = "com.ptt.hide.interface";
    public static final String ACTION_INTENT_SHOW_INTERFACE = "com.ptt.show.interface";
    public static final String ACTION_INTENT_STOP_SERVICE = "com.ptt.stop.service";
    public static final String ACTION_INTENT_START_SESSION = "com.ptt.session.start";
    public static final String ACTION_INTENT_START_SESSION_SUCCESS = "com.ptt.session.start.success";
    public static final String ACTION_INTENT_START_SESSION_ERROR = "com.ptt.session.start.error";
    public static final String ACTION_INTENT_START_SESSION_EXTRA_ID = "UserId";
    public static final String ACTION_INTENT_START_SESSION_EXTRA_NAME = "Alias";
    public static final String ACTION_INTENT_STOP_SESSION = "com.ptt.session.end";
    public static final String ACTION_INTENT_SET_LOGIN = "com.ptt.set.login";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_IMSI = "IMSI";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_ORG = "Organisation";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_SERVER = "Server";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_PW = "Password";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_NAME = "Name";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_PORT = "Port";
    public static final String ACTION_INTENT_STATUS_REQUEST = "com.ptt.status.request";
    public static final String ACTION_INTENT_STATUS = "com.ptt.status";
    /**
     * This is an extra key, not an action. It rides on ACTION_INTENT_STATUS.
     */
    public static final String ACTION_INTENT_STATUS_ONLINE_EXTRA = "com.ptt.status.online";

    //intents for PNC370 / PNC380 key events
    public static final String ACTION_INTENT_PNC380 = "key.intent.action.onkeyevent";
    public static final String ACTION_INTENT_PNC370 = "com.meigsmart.meigkeyaccessibility.onkeyevent";
    public static final String PHONAK_PTT_STRING = "PTT";

    //intents for T300-Series
    public static final String ACTION_INTENT_T300_CHANNEL_UP = "com.android.action.KEYCODE_FORWARD_NEW";
    public static final String ACTION_INTENT_T300_CHANNEL_DOWN = "com.android.action.KEYCODE_BACKWARD";

    //intents for TM7
    public static final String ACTION_INTENT_TM7_P2 = "android.intent.action.P2.down";
    public static final String ACTION_INTENT_TM7_P1 = "android.intent.action.P1.down";
    public static final String ACTION_INTENT_TM7_P3 = "android.intent.action.P3.down";
    public static final String ACTION_INTENT_TM7_P3_UP = "android.intent.action.P3.up";
    public static final String ACTION_INTENT_TM7_P4 = "android.intent.action.P4.down";
    public static final String ACTION_INTENT_TM7_KNOB_CENTER = "android.intent.action.knob.center";

    //intents for TE620-Series
    public static final String ACTION_INTENT_TE620_CHANNEL_UP = "com.dfl.voice.shortpress";
    public static final String ACTION_INTENT_TE620_CHANNEL_DOWN = " com.android.extKey.one.shortpress";


    /**
     * Intent actions match as whole, case-sensitive strings. These plain PTT and SOS actions
     * therefore never match the ".up" or ".down" variants listed elsewhere, and each variant needs
     * its own constant.
     */
    public static final String ACTION_INTENT_PTT = "android.intent.action.PTT";
    public static final String ACTION_INTENT_SOS = "android.intent.action.SOS";

    public static final String ACTION_INTENT_MUTE = "android.intent.action.MUTE";
    public static final String ACTION_INTENT_RINGER_MODE = "android.media.RINGER_MODE_CHANGED";
    public static final String ACTION_INTENT_RECEIVED_SMS = "";
    public static final String ACTION_INTENT_INRICO_UPDATE_WITHOUT_SCREEN = "unipro.install.pack";
    /**
     * These extra keys travel with ACTION_INTENT_INRICO_UPDATE_WITHOUT_SCREEN and name the package
     * file and the package.
     */
    public static final String ACTION_INTENT_INRICO_UPDATE_WITHOUT_SCREEN_PATH = "package_path";
    public static final String ACTION_INTENT_INRICO_UPDATE_WITHOUT_SCREEN_NAME = "package_name";
    public static final String ACTION_INTENT_CLAMSHELL_PRESS = "android.intent.action.PTT_PRESS";
    /**
     * These extra keys travel with ACTION_INTENT_CLAMSHELL_PRESS.
     */
    public static final String ACTION_INTENT_CLAMSHELL_PRESS_EXTRA_NUM = "PTTNumber";
    public static final String ACTION_INTENT_CLAMSHELL_PRESS_EXTRA_SHORT = "fromShortcut";
    public static final String ACTION_INTENT_CLAMSHELL_PTT_RELEASE = "android.intent.action.PTT_RELEASE";
    public static final String ACTION_INTENT_CLAMSHELL_HALLON = "android.intent.action.hallon";
    public static final String ACTION_INTENT_CLAMSHELL_INTRA = "android.intent.action.intraPTT";
    public static final String ACTION_INTENT_CLAMSHELL_EASYTALK = "com.easytalk.shortdail.pressed";
    public static final String ACTION_INTENT_CLAMSHELL_EASYTALK_SHOWN = "com.easytalk.shortdial.SHOWN";
    public static final String ACTION_INTENT_CLAMSHELL_EASYTALK_HIDE = "com.easytalk.shortdial.HIDE";
    public static final String ACTION_INTENT_CLAMSHELL_EASYTALK_EXTRA = "tappedNum";

    //intents for TE580-Series
    public static final String ACTION_INTENT_TE580PD_CHANNEL_UP = "android.intent.action.KNOB_PLUS";
    public static final String ACTION_INTENT_TE580PD_CHANNEL_DOWN = "android.intent.action.KNOB_MINUS";
    public static final String ACTION_INTENT_TE580_MUTE = "android.intent.action.SPK.down";

    //intents for TE590-Series
    public static final String ACTION_INTENT_TE590_CHANNEL_UP = "android.intent.action.CHANNELUP";
    public static final String ACTION_INTENT_TE590_CHANNEL_DOWN = "android.intent.action.CHANNELDOWN";
    public static final String ACTION_INTENT_TE590_DIS = "android.intent.action.FUN.down";
    public static final String ACTION_INTENT_TE590_DIS_UP = "android.intent.action.FUN.up";


    //channel key intents
    public static final String ACTION_INTENT_CHANNELUP_DOWN = "android.intent.action.CHANNELUP.down";
    public static final String ACTION_INTENT_CHANNELUP_UP = "android.intent.action.CHANNELUP.up";
    public static final String ACTION_INTENT_CHANNELDOWN_DOWN = "android.intent.action.CHANNELDOWN.down";
    public static final String ACTION_INTENT_CHANNELDOWN_UP = "android.intent.action.CHANNELDOWN.up";

    //Easytalk volume intents
    public static final String ACTION_INTENT_EASYTALK_VOLUMEADJUST = "com.easytalk.volumeadjust";
    /**
     * This extra key carries the level on ACTION_INTENT_EASYTALK_VOLUMEADJUST.
     */
    public static final String ACTION_INTENT_EASYTALK_VOLUMEADJUST_PERCENTAGE = "volume";
    public static final String ACTION_INTENT_EASYTALK_VOLUMERESET = "com.easytalk.volumereset";

    public static final String SOS_STRING = "SOS";
    public static final String TALK_STRING = "TALK";

    public static final String ACTION_WEB_SEARCH = "android.speech.action.WEB_SEARCH";
    public static final String ACTION_MEDIA_BUTTON_INTENT = "android.intent.action.MEDIA_BUTTON";


    //intents for B01
    public static final String B01_PTT_DOWN = "C:BEGIN*";
    public static final String B01_PTT_UP = "C:END*";
    public static final String B01_SOS = "C:SOS*";

    public static final String ACTION_SOFT_KEY_LEFT = "android.intent.action.SOFT_LEFT_BUTTON";

    //intents for ECom devices
    public static final String ACTION_INTENT_ECOM_PTT = "com.ecom.intent.action.PTT_BUTTON_DOWN";
    public static final String ACTION_INTENT_ECOM_PTT_RELEASE = "com.ecom.intent.action.PTT_BUTTON_UP";
    public static final String ACTION_INTENT_ECOM_SOS = "com.ecom.intent.action.SOS_BUTTON_DOWN";

    public static final String ACTION_CLOSE_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";
    public static final String ACTION_VOICE_SEARCH = "android.speech.action.VOICE_SEARCH_HANDS_FREE";

    /**
     * Permission and activity results come back with the code they were requested with. Every
     * value in this list must stay distinct so the results can be told apart.
     */
    public static final int FINE_LOCATION_REQUEST_CODE = 74565;
    public static final int COARSE_LOCATION_REQUEST_CODE = 74566;
    public static final int BACKGROUND_LOCATION_REQUEST_CODE = 74567;
    public static final int CAMERA_REQUEST_CODE = 74568;
    public static final int CAMERA_PICTURE_REQUEST = 74569;
    public static final int PHONE_STATE_REQUEST_CODE = 144470;
    public static final int RECORD_AUDIO_REQUEST_CODE = 144471;
    public static final int MULTIPLE_REQUEST_CODE = 629145;
    public static final int BLUETOOTH_REQUEST_CODE = 214375;
    public static final int BLUETOOTH_ADMIN_REQUEST_CODE = 214376;
    public static final int BLUETOOTH_CONNECT_REQUEST_CODE = 214377;
    public static final int BLUETOOTH_SCAN_REQUEST_CODE = 214384;
    public static final int EXTERNAL_STORAGE_REQUEST_CODE = 284280;

    public static final int GROUP_REQUEST_HANDLER = 1;
    public static final int GROUP_INVITE_HANDLER = 2;
    public static final int UPDATE_HANDLER = 3;
    public static final int GPS_REMINDER_HANDLER = 4;
    public static final int APN_DIALOG_HANDLER = 5;
    public static final int ACTIVITY_REMINDER_HANDLER = 6;
    public static final int PASSCODE_HANDLER = 8;

    /**
     * New message codes must not reuse a value already taken here: 1 to 10, 21 to 28 and 101 to
     * 103.
     */
    public static final int MSG_CANCEL_ACTIVITY_REMINDER = 27;
    public static final int MSG_ON_CREATE = 5;
    public static final int MSG_CONNECT = 6;
    public static final int MSG_DISCONNECT = 7;
    public static final int MSG_ON_DESTROY = 8;
    public static final int MSG_EXIT = 9;
    public static final int MSG_START_SESSION = 10;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SCREEN_ON = 3;
    public static final int MSG_SCHEDULE_SCREEN_TIMER = 4;
    public static final int MSG_SHOW_GROUP_REQUEST = 21;
    public static final int MSG_SHOW_GROUP_INVITATION = 22;
    public static final int MSG_SHOW_UPDATE = 23;
    public static final int MSG_SHOW_GPS_REMINDER = 24;
    public static final int MSG_SHOW_ACTIVITY_REMINDER = 26;
    public static final int MSG_SHOW_PASSCODE = 28;
    public static final int MSG_REQUEST_FINE_LOCATION = 101;
    public static final int MSG_REQUEST_COARSE_LOCATION = 102;
    public static final int MSG_REQUEST_BACKGROUND_LOCATION = 103;
    private static final String ACTION_INTENT_START_PTT = "com.android.action.START_PTT";

    public static final int PATTERN_CALL = 0;
    public static final int PATTERN_MESSAGE = 1;
    public static final int PATTERN_SESSION = 2;

    /**
     * A static int is 0 until assigned, so any pool built from it before assignment gets a size of
     * 0.
     */
    static int DEFAULT_THREAD_POOL_SIZE;

    /**
     * A java.util.Timer cannot take new tasks once cancelled, and a TimerTask can be scheduled
     * only once. Each new schedule therefore needs a fresh Timer and TimerTask. The same holds for
     * the dispatcher and SOS pairs below.
     */
    public static Timer CallTimer;
    public static TimerTask CallTask;
    /**
     * Volatile makes a write visible to other threads at once. A read followed by a write is still
     * not atomic, so two threads can both see false before either sets it.
     */
    public static volatile boolean callScheduled;

    /**
     * This stays "offline" until some other code writes it. Volatile lets every thread see the
     * latest write.
     */
    public static volatile String communicatedState = "offline";

    /**
     * This stays null until assigned, so readers must handle null before taking its length.
     */
    public static int[] lastCallGroups;
    /**
     * It starts at -2, and currentTAN below starts at -1. Both start below zero rather than at
     * Java's default of 0.
     */
    public static volatile int dButton = -2;
    public static int currentTAN = -1;

    public static Timer DispatcherTimer;
    public static TimerTask DispatcherTask;

    public static Timer SOSTimer;
    public static TimerTask SOSTask;
    public static Uri imageUri;

    /**
     * Both durations are in minutes, while Timer delays take milliseconds. For example,
     * MINUTES_SOS of 2 becomes 2 * 60 * 1000 = 120000 ms.
     */
    public static final int MINUTES_NOTIFICATION = 1;
    public static final int MINUTES_SOS = 2;
    public static boolean disKey;
    private static AndroidAudioManager audioManager;

    /**
     * This is an action string for keep-alive intents.
     */
    public static final String KEEP_ALIVE = "com.android.keepalive";

    public static boolean bleCapable;

    public static BluetoothAdapter mBluetoothAdapter;
    public static BLEServiceTIP mPTTBLEService;

    /**
     * Each branding flag defaults to false. None of these fields is set from the constant above in
     * the shown code.
     */
    public static PTTClientType currentBranding;
    public static boolean currentBrandingDefault;
    public static boolean currentBrandingTrim;
    public static boolean currentBrandingGoogle;
    public static boolean currentBrandingEasytalk;
    public static boolean currentBrandingJordan;

    public static boolean currentBrandingOverview;

    public static boolean deviceTE300K;
    public static boolean deviceTE300;

    public static boolean announceGroupChange;

    public static boolean mL;
    public static KeyguardManager mKeyGuardManager;
    public static boolean flagsset;
    public static KeyguardManager.KeyguardLock mLock;

    public static boolean deviceT780;
    /**
     * Each path names one sysfs brightness file, one per LED colour.
     */
    public static final String  T780_BLUE_LED_DEV = "/sys/class/leds/blue/brightness";
    public static final String  T780_GREEN_LED_DEV = "/sys/class/leds/green/brightness";
    public static final String  T780_RED_LED_DEV = "/sys/class/leds/red/brightness";

    public static boolean advancedView;

    public static int activePlaybackId;
    /**
     * These three flags start true, unlike the other boolean fields, which default to false.
     */
    public static boolean centerPosition = true;
    public static boolean initialPosition = true;

    public static boolean clientstart = true;
}

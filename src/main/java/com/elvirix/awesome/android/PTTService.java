/*
 * Runs the Android background service that owns the single AndroidPTTClient and wires it to the
 * rest of the app. onCreate builds the client and its client-list, group-list and call
 * controllers, adds the listeners, registers the broadcast receivers, and starts a connect cycle
 * when auto-login or a stored login state is set. Server events arrive through the connector,
 * call, group, message and packet listeners, which update status notifications, session state,
 * chats and the GUI singletons, often through serviceHandler posts. Location fixes collected by
 * the LocationListener become PTTPositionUpdate packets in buildLocationUpdate and are sent by
 * sendLocationUpdate, both driven by Handler loops that registerLocationUpdates sets up. Many
 * static flags (call, button, branding and device flags) are shared with activities and receivers,
 * several java.util.Timer tasks handle keep-alive, inactivity, screen-on and connection checks,
 * and onDestroy undoes the registrations and releases the wake locks.
 */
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
import de.zaldevex.telco.voip.protocol.PTTConfigure;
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
import android.bluetooth.BluetoothAdapter;
import com.elvirix.awesome.android.ble.BLEServiceTIP;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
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
import com.elvirix.awesome.android.gui.bluetooth.PTTBluetoothService;
import de.zaldevex.telco.util.MathFunc;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.calls.SessionControllerListener;
import java.util.LinkedList;
import java.util.Set;
import android.app.Notification;
import android.content.pm.ServiceInfo;
import com.elvirix.awesome.android.gui.LoginActivity;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.SmsManager;
import android.view.Display;
import android.view.KeyEvent;
import androidx.core.content.ContextCompat;
import com.elvirix.awesome.android.audio.AndroidAudioRecorder;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import com.elvirix.awesome.android.storage.ExceptionHandler;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListControllerImpl;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import java.util.concurrent.Executors;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.history.HistoryActivity;
import android.os.Looper;
import androidx.core.app.RemoteInput;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Background Service for the PTT App.
 * <p/>
 * Holds one Instance of the PTTClient and keeps connection up.
 * <p/>
 *	Service for PTT calls
 *	provides methods to indicate whether a call is currently attempted
 * <p/>
 * Service that holds the PTT client, the current session, call and speaker state, keep-alive
 * timers and device-specific LEDs or notifications. The static flags are shared across all
 * instances and callers.
 */
@SuppressWarnings("deprecation")
public class PTTService extends Service {
    /**
     * Extra key that sendIntent adds to every broadcast it sends, holding this app's packageName
     * as its value.
     */
    public static final String PACKAGE_NAME_OF_SENDER = "packageNameOfSender";

    /**
     * Same key string as the RemoteInput built in updateMessageNotification; the reply typed into
     * a chat notification is stored under this key in the results of the reply intent.
     */
    static final String KEY_TEXT_REPLY = "key_text_reply";

    /**
     * Holds the same category string as the next constant; onCreate adds that literal category to
     * keyEventFilter.
     */
    private static final String VENDOR_CATEGORY = "android.bluetooth.headset.intent.category.companyid.85";
    private static final String VENDOR_CATEGORY_PHONAK = "android.bluetooth.headset.intent.category.companyid.85";
    /**
     * Action of headset vendor-specific events and the extras key for their arguments; onCreate
     * registers the action on keyEventFilter, so these events reach pttServiceReceiver.
     */
    public static final String VENDOR_SPECIFIC = "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT";
    public static final String VENDOR_EXTRAS = "android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS";
    public static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    //Samsung XCover intents (Knox hard key report)
    public static final String ACTION_INTENT_SAMSUNG_XCOVER = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT";
    public static final String ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_EVENT = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE";
    public static final String ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE = "com.samsung.android.knox.intent.extra.KEY_CODE";
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_PTT = 1015;
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_SOS = 1079;
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEY_DOWN = 1;
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEY_UP = 2;


    /**
     * Press and release actions of two hardware keys; onCreate registers all four on
     * keyEventFilter.
     */
    public static final String ACTION_INTENT_RUNBO_PTT_DOWN = "com.runbo.ptt.key.down";
    public static final String ACTION_INTENT_RUNBO_PTT_UP = "com.runbo.ptt.key.up";
    public static final String ACTION_INTENT_RUNBO_POC_DOWN = "com.runbo.poc.key.down";
    public static final String ACTION_INTENT_RUNBO_POC_UP = "com.runbo.poc.key.up";

    /**
     * Down and up actions of a function key; both are registered on keyEventFilter in onCreate.
     */
    public static final String ACTION_INTENT_E966P_DIS = "android.intent.action.FUNC.down";
    public static final String ACTION_INTENT_E966P_DIS_UP = "android.intent.action.FUNC.up";

    //bluebird intents
    public static final String ACTION_INTENT_BLUEBIRD_PTT = "com.bluebird.android.barcodeservice.KEY_PTT_PRESS";
    /**
     * The press action above, this release action and the key-event action on the next line are
     * all registered on keyEventFilter in onCreate.
     */
    public static final String ACTION_INTENT_BLUEBIRD_PTT_RELEASE = "com.bluebird.android.barcodeservice.KEY_PTT_RELEASE";
    public static final String ACTION_INTENT_BLUEBIRD_MUTE = "com.bluebird.android.keyevent";

    /**
     * Generic down and up actions for dispatcher, PTT and SOS keys; onCreate registers all eight
     * on keyEventFilter.
     */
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
    /**
     * Knob turn actions; onCreate registers both on keyEventFilter.
     */
    public static final String ACTION_INTENT_T320_KNOB_VOLUME_UP = "android.intent.zrk.encoder.p";

    //intents for T780-Series
    public static final String ACTION_INTENT_T780_DISPATCHER_CALL = "android.intent.action.FN.down";

    //intents for T199-Series
    public static final String ACTION_INTENT_T199_SOS = "com.android.extKey.one.down";
    /**
     * SOS, voice-key, camera-key, knob and GPS on/off actions of one device family; onCreate
     * registers each of them on keyEventFilter.
     */
    public static final String ACTION_INTENT_T199_DIS = "com.android.extKey.voice.down";
    public static final String ACTION_INTENT_T199_DIS_UP = "com.android.extKey.voice.up";
    public static final String ACTION_INTENT_T199_PTT_DOWN = "com.dfl.a9.camdown";
    public static final String ACTION_INTENT_T199_PTT_UP = "com.dfl.a9.camup";
    /**
     * updateGroupChannel broadcasts this same action with the channel number under the extra named
     * on the next line, and keyEventFilter also lists the action, so the service's own receiver
     * matches that broadcast as well.
     */
    public static final String ACTION_INTENT_T199_CHANNEL = "com.dfl.knob";
    public static final String ACTION_INTENT_T199_CHANNEL_EXTRA = "frequencyNum";
    public static final String ACTION_INTENT_T199_GPS_OFF = "com.dfl.gps.off";
    public static final String ACTION_INTENT_T199_GPS_ON = "com.dfl.gps.on";
    //intents for T620-Series
    public static final String ACTION_INTENT_T620_CHANNEL_UP = "com.android.extKey.one.shortpress";
    /**
     * Channel up and down short-press actions, registered on keyEventFilter in onCreate.
     */
    public static final String ACTION_INTENT_T620_CHANNEL_DOWN = "com.android.extKey.two.shortpress";

    //intents for T292-Series
    public static final String ACTION_INTENT_T292_SOS = "android.intent.action.SOS.longpress";
    /**
     * Hotkey actions for PTT down/up, an SOS long press and channel up/down; onCreate registers
     * each of them on keyEventFilter.
     */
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
    /**
     * Button actions; the R2 action is registered together with the other PTT actions in onCreate,
     * while L1, L2 and R1 are added near the end of the filter setup.
     */
    public static final String ACTION_INTENT_ZEBRA_BUTTON_2 = "com.symbol.button.L2";
    public static final String ACTION_INTENT_ZEBRA_BUTTON_3 = "com.symbol.button.R1";
    public static final String ACTION_INTENT_ZEBRA_PTT = "com.symbol.button.R2";

    //intents for control by other apps
    public static final String ACTION_INTENT_CURRENT_GROUP = "com.ptt.current.group";
    public static final String ACTION_INTENT_CURRENT_GROUP_EXTRA = "GroupName";
    /**
     * Broadcast through sendIntent whenever the speaker changes: onPlaybackStarted fills Alias and
     * Group, onPlaybackCompleted and stopCall send both empty, and setLastSpeaker sends Alias as
     * me. It is sent only while hidden_interface is true or one of the Easytalk client types is
     * active.
     */
    public static final String ACTION_INTENT_CURRENT_SPEAKER = "com.ptt.current.speaker";
    public static final String ACTION_INTENT_CURRENT_SPEAKER_EXTRA = "Alias";
    public static final String ACTION_INTENT_CURRENT_SPEAKER_GROUP_EXTRA = "Group";
    /**
     * Group change request action, registered on keyEventFilter; the error action below is not
     * used elsewhere in this class.
     */
    public static final String ACTION_INTENT_GROUP_CHANGE = "com.ptt.group.change";
    public static final String ACTION_INTENT_GROUP_CHANGE_EXTRA = "GroupName";
    public static final String ACTION_INTENT_GROUP_CHANGE_ERROR = "com.ptt.group.change.error";
    /**
     * Chat send action: registered on keyEventFilter and also used as the action of the inline
     * reply on chat notifications, where UserId and Alias identify the chat peer.
     */
    public static final String ACTION_INTENT_SEND_CHAT = "com.ptt.send.message";
    public static final String ACTION_INTENT_SEND_CHAT_SUCCESS = "com.ptt.send.message.success";
    public static final String ACTION_INTENT_SEND_CHAT_ERROR = "com.ptt.send.message.error";
    public static final String ACTION_INTENT_SEND_CHAT_EXTRA_ID = "UserId";
    public static final String ACTION_INTENT_SEND_CHAT_EXTRA_ALIAS = "Alias";
    public static final String ACTION_INTENT_SEND_CHAT_MESSAGE = "Message";
    /**
     * Show and hide interface actions, both registered on keyEventFilter.
     */
    public static final String ACTION_INTENT_HIDE_INTERFACE = "com.ptt.hide.interface";
    public static final String ACTION_INTENT_SHOW_INTERFACE = "com.ptt.show.interface";
    /**
     * Stop-service action, registered on keyEventFilter.
     */
    public static final String ACTION_INTENT_STOP_SERVICE = "com.ptt.stop.service";
    /**
     * Session start action: registered on keyEventFilter and used as the call-back action of
     * missed-session notifications; startSession broadcasts the error action below when a session
     * cannot be created.
     */
    public static final String ACTION_INTENT_START_SESSION = "com.ptt.session.start";
    public static final String ACTION_INTENT_START_SESSION_SUCCESS = "com.ptt.session.start.success";
    public static final String ACTION_INTENT_START_SESSION_ERROR = "com.ptt.session.start.error";
    public static final String ACTION_INTENT_START_SESSION_EXTRA_ID = "UserId";
    public static final String ACTION_INTENT_START_SESSION_EXTRA_NAME = "Alias";
    public static final String ACTION_INTENT_STOP_SESSION = "com.ptt.session.end";
    /**
     * Login-setting action with its extras for IMSI, organisation, server, password, name and
     * port; the action is registered on keyEventFilter.
     */
    public static final String ACTION_INTENT_SET_LOGIN = "com.ptt.set.login";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_IMSI = "IMSI";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_ORG = "Organisation";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_SERVER = "Server";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_PW = "Password";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_NAME = "Name";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_PORT = "Port";
    /**
     * The request action is registered on keyEventFilter; the status action below is what
     * updateStatusNotification broadcasts, with online or offline under the extra key, and only
     * when that state changes.
     */
    public static final String ACTION_INTENT_STATUS_REQUEST = "com.ptt.status.request";
    public static final String ACTION_INTENT_STATUS = "com.ptt.status";
    public static final String ACTION_INTENT_STATUS_ONLINE_EXTRA = "com.ptt.status.online";

    //intents for PNC370 / PNC380 key events
    public static final String ACTION_INTENT_PNC380 = "key.intent.action.onkeyevent";
    /**
     * Key event actions of two device types, both registered on keyEventFilter.
     */
    public static final String ACTION_INTENT_PNC370 = "com.meigsmart.meigkeyaccessibility.onkeyevent";
    public static final String PHONAK_PTT_STRING = "PTT";

    //intents for T300-Series
    public static final String ACTION_INTENT_T300_CHANNEL_UP = "com.android.action.KEYCODE_FORWARD_NEW";
    /**
     * Channel forward and backward actions, registered on keyEventFilter.
     */
    public static final String ACTION_INTENT_T300_CHANNEL_DOWN = "com.android.action.KEYCODE_BACKWARD";

    //intents for TM7
    public static final String ACTION_INTENT_TM7_P2 = "android.intent.action.P2.down";
    /**
     * P1 to P4 down, P3 up and knob center actions; onCreate registers all six on keyEventFilter.
     */
    public static final String ACTION_INTENT_TM7_P1 = "android.intent.action.P1.down";
    public static final String ACTION_INTENT_TM7_P3 = "android.intent.action.P3.down";
    public static final String ACTION_INTENT_TM7_P3_UP = "android.intent.action.P3.up";
    public static final String ACTION_INTENT_TM7_P4 = "android.intent.action.P4.down";
    public static final String ACTION_INTENT_TM7_KNOB_CENTER = "android.intent.action.knob.center";

    //intents for TE620-Series
    public static final String ACTION_INTENT_TE620_CHANNEL_UP = "com.dfl.voice.shortpress";
    public static final String ACTION_INTENT_TE620_CHANNEL_DOWN = " com.android.extKey.one.shortpress";


    public static final String ACTION_INTENT_PTT = "android.intent.action.PTT";
    public static final String ACTION_INTENT_SOS = "android.intent.action.SOS";

    public static final String ACTION_INTENT_MUTE = "android.intent.action.MUTE";
    /**
     * Ringer mode changes are registered on keyEventFilter, so pttServiceReceiver sees them too.
     */
    public static final String ACTION_INTENT_RINGER_MODE = "android.media.RINGER_MODE_CHANGED";
    public static final String ACTION_INTENT_RECEIVED_SMS = "";
    public static final String ACTION_INTENT_INRICO_UPDATE_WITHOUT_SCREEN = "unipro.install.pack";
    public static final String ACTION_INTENT_INRICO_UPDATE_WITHOUT_SCREEN_PATH = "package_path";
    public static final String ACTION_INTENT_INRICO_UPDATE_WITHOUT_SCREEN_NAME = "package_name";
    /**
     * Of this group onCreate registers PTT_PRESS, PTT_RELEASE, hallon, intraPTT and the shortdial
     * SHOWN and HIDE actions on keyEventFilter.
     */
    public static final String ACTION_INTENT_CLAMSHELL_PRESS = "android.intent.action.PTT_PRESS";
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
    /**
     * Knob plus and minus and the speaker-key down action, all registered on keyEventFilter.
     */
    public static final String ACTION_INTENT_TE580PD_CHANNEL_DOWN = "android.intent.action.KNOB_MINUS";
    public static final String ACTION_INTENT_TE580_MUTE = "android.intent.action.SPK.down";

    //intents for TE590-Series
    public static final String ACTION_INTENT_TE590_CHANNEL_UP = "android.intent.action.CHANNELUP";
    /**
     * Channel up and down and the function key down and up actions, all registered on
     * keyEventFilter.
     */
    public static final String ACTION_INTENT_TE590_CHANNEL_DOWN = "android.intent.action.CHANNELDOWN";
    public static final String ACTION_INTENT_TE590_DIS = "android.intent.action.FUN.down";
    public static final String ACTION_INTENT_TE590_DIS_UP = "android.intent.action.FUN.up";


    //channel key intents
    public static final String ACTION_INTENT_CHANNELUP_DOWN = "android.intent.action.CHANNELUP.down";
    /**
     * Only the two .up actions are registered, and only when deviceT780 is set; the .down actions
     * are not added to keyEventFilter.
     */
    public static final String ACTION_INTENT_CHANNELUP_UP = "android.intent.action.CHANNELUP.up";
    public static final String ACTION_INTENT_CHANNELDOWN_DOWN = "android.intent.action.CHANNELDOWN.down";
    public static final String ACTION_INTENT_CHANNELDOWN_UP = "android.intent.action.CHANNELDOWN.up";

    //Easytalk volume intents
    public static final String ACTION_INTENT_EASYTALK_VOLUMEADJUST = "com.easytalk.volumeadjust";
    /**
     * Volume adjust and reset actions are registered on keyEventFilter; onCreate also adds this
     * extra's name as an action there.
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
     * Request codes handed to requestPermissions; the requesting activity gets them back in its
     * permission callback. This class itself uses the fine location and record audio codes.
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

    /**
     * Ids of the dialog handlers; they are numbered apart from the MSG_ codes below, and several
     * values coincide with those codes.
     */
    public static final int GROUP_REQUEST_HANDLER = 1;
    public static final int GROUP_INVITE_HANDLER = 2;
    public static final int UPDATE_HANDLER = 3;
    public static final int GPS_REMINDER_HANDLER = 4;
    public static final int APN_DIALOG_HANDLER = 5;
    public static final int ACTIVITY_REMINDER_HANDLER = 6;
    public static final int PASSCODE_HANDLER = 8;

    /**
     * What-codes of Messages exchanged with registered Messenger clients. IncomingHandler handles
     * MSG_REGISTER_CLIENT, MSG_UNREGISTER_CLIENT and MSG_EXIT; the service sends MSG_SCREEN_ON,
     * MSG_SCHEDULE_SCREEN_TIMER, MSG_DISCONNECT, MSG_ON_DESTROY, MSG_START_SESSION and the
     * MSG_SHOW_ and MSG_CANCEL_ codes to its clients.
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
    /**
     * Registered on keyEventFilter in onCreate like the public actions.
     */
    private static final String ACTION_INTENT_START_PTT = "com.android.action.START_PTT";

    /**
     * Match the key argument of vibrate: 0 for calls, 1 for messages, 2 for sessions.
     */
    public static final int PATTERN_CALL = 0;
    public static final int PATTERN_MESSAGE = 1;
    public static final int PATTERN_SESSION = 2;

    /**
     * default number of worker threads for the thread executor pool
     */
    static int DEFAULT_THREAD_POOL_SIZE;

    public static Timer CallTimer;
    public static TimerTask CallTask;
    public static volatile boolean callScheduled;

    /**
     * Last online or offline state broadcast by updateStatusNotification; a new broadcast goes out
     * only when this value changes.
     */
    public static volatile String communicatedState = "offline";
    /**
     * Dispatcher key code from the dbutton property; -2 means unset and is stored back as is by
     * onCreate.
     */
    public static volatile int dButton = -2;
    /**
     * Reset to -1 by unregisterSMSReceiver, which runs on every successful connect.
     */
    public static int currentTAN = -1;

    public static Timer DispatcherTimer;
    public static TimerTask DispatcherTask;

    public static Timer SOSTimer;
    public static TimerTask SOSTask;
    public static Uri imageUri;

    public static final int MINUTES_NOTIFICATION = 1;
    public static final int MINUTES_SOS = 2;
    public static boolean disKey;

    /**
     * Action that the keep-alive task broadcasts; screenStateReceiver registers it but its
     * onReceive ignores it.
     */
    public static final String KEEP_ALIVE = "com.android.keepalive";

    public static boolean bleCapable;

    /**
     * Fetched lazily by startBluetoothService and startBLEService; stays null on devices without
     * Bluetooth.
     */
    public static BluetoothAdapter mBluetoothAdapter;
    /**
     * Created once by startBLEService while Bluetooth is on; onDestroy closes it and sets it back
     * to null.
     */
    public static BLEServiceTIP mPTTBLEService;

    /**
     * The client type (branding) of this installation.
     */
    public static PTTClientType currentBranding;
    /**
     * Branding flags derived from currentBranding in onCreate; the default flag is true only when
     * none of the Easytalk, Jordan or overview flags is set.
     */
    public static boolean currentBrandingDefault;
    public static boolean currentBrandingTrim;
    public static boolean currentBrandingJordan;

    /**
     * Also forced to false at the end of onCreate when display is false.
     */
    public static boolean currentBrandingOverview;
    /**
     * Brightness files written by activateLEDonT780, which repeats these paths as literals.
     */
    public static final String  T780_BLUE_LED_DEV = "/sys/class/leds/blue/brightness";
    public static final String  T780_GREEN_LED_DEV = "/sys/class/leds/green/brightness";
    public static final String  T780_RED_LED_DEV = "/sys/class/leds/red/brightness";

    public static boolean advancedView;

    public static int activePlaybackId;
    /**
     * Mirrors user.ptt.gui.geoMapPanel.center; read in onCreate and updated by the preference
     * listener.
     */
    public static boolean centerPosition = true;
    public static boolean initialPosition = true;

    /**
     * Allows one update check per start: onPTTClientOutOfDate clears it, and logout or kick
     * disconnects set it again.
     */
    public static boolean clientstart = true;

    public static boolean BUTTON_DOWN_EVENT = false;
    public static long BUTTON_CLAMSHELL = 0;
    public static long BUTTON_MUTE = 0;
    public static String channelUpIntent;
    public static String channelDownIntent;
    public static int countGroupRotations = 0;
    public static boolean sosScheduled = false;
    public static boolean disScheduled = false;
    public static boolean easytalkShortdialForeground = false;
    public static boolean hideLoginData = false;
    public static int savedPreferedVolume = -1;
    public static boolean savedVoiceBoost = false;
    public static int volumeLevel = -1;
    public int savedTab = -1;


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
    /**
     * Per network type state, indexed by the networkType of data-connection callbacks;
     * dataStateListener grows both arrays when a larger type arrives.
     */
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

    /**
     * Moved forward to the current time by the playback callbacks, never backwards.
     */
    public volatile long endTimeOfLastCall = 0;

    /**
     * The service binder that gives access to the local service object
     */
    private final IBinder serviceBinder = new LocalBinder();

    /*
     * the main handler of the software
     */
    private Handler serviceHandler = new Handler();

    /**
     * Shared keyguard lock, created once by the preference listener; mL records that it exists so
     * onDestroy can re-enable the keyguard.
     */
    public static KeyguardManager mKeyGuardManager;
    public static KeyguardManager.KeyguardLock mLock;
    public static boolean mL = false;

    /**
     * Last applied value of ptt.app.to.noKeyGuard; the preference listener acts only when the
     * property differs from it.
     */
    public static boolean nKstatus = false;
    /**
     * Set by the first screen-off with a tab activity, reset by the preference listener; it
     * decides whether screen-off adds or clears the keyguard window flag.
     */
    public static boolean flagsset = false;

    /**
     * Set on logout, kick, too-old client and required second factor; while true startConnectCycle
     * returns at once.
     */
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

    /**
     * Set when the server reports the client as out of date.
     */
    public static boolean updatemessage = false;

    /**
     * Changed only through setGpsReminderAlreadyShown and reset to false by testGPSReminder when
     * no reminder is due; while false each location build checks the reminder.
     */
    private boolean gpsReminderAlreadyShown = false;

    /**
     * Specifies on which channel the calls are recieved
     */
    public volatile int activeChannelT199 = 1;

    /**
     * Model flags set in onCreate from Build.MODEL, compared without case.
     */
    public static boolean deviceTE300;
    public static boolean deviceTE300K;
    public static boolean deviceT780;

    /**
     * Tracks screen state from screenStateReceiver.
     */
    public static boolean screenOff = false;
    /**
     * On two models the button property switches this flag instead of setting the PTT key code: 0
     * turns it off, 266 on.
     */
    public static boolean teloPTT = true;

    /**
     * Created in onCreate and, if null, in playInactivityNotificationSound; onDestroy shuts it
     * down and sets it to null.
     */
    public static TextToSpeech textToSpeech;

    /**
     * Retry timer of stopCall while the recorder is still being created.
     */
    private Timer timerRecorderInGeneration = null;

    /**
     * Set in onCreate; sendIntent attaches it to every broadcast, and the update download uses it.
     */
    public static String packageName;

    public int pttAPN = -1;
    public int formerAPN = -1;

    /**
     * Set when the session request of the own SOS session was received
     */
    private volatile boolean sosSessionActive = false;

    /**
     * Percent value from battery broadcasts, which are registered only when deviceTE300K is set.
     */
    public static int batteryLevel = 100;

    /**
     * -2 until the first group switch sets it to 1 or 0 from ptt.sound.internalspeaker; onDestroy
     * saves it as true only when it is 1.
     */
    public static int internalSpeakerState = -2;

    /**
     * Created in onCreate and set to null in onDestroy; the preference listener and call methods
     * use it without a null check.
     */
    private static AndroidAudioManager audioManager;

    /**
     * The three most recently used groups, refreshed when playback starts.
     */
    public static int[] lastCallGroups = null;

    /**
     * One-shot flag: the next active group switch announces the group and clears it.
     */
    public static boolean announceGroupChange = false;

    /**
     * Set in onCreate from Build.MANUFACTURER; when true every screen-off starts silence
     * production.
     */
    public static boolean advancedDeviceWakeUp = false;

    protected boolean start = false;

    public static boolean currentBrandingEasytalk = false;

    public static boolean currentBrandingGoogle = false;

    public static boolean useSilence = false;

    public static boolean allowGroupCreation = false;

    public static boolean extendRecordingTime = false;

    /**
     * Type of the accepted session, -1 after a session completes.
     */
    private int activeSessionType = 0;

    /**
     * Newest chat message that arrived or changed, used by getLastMessage.
     */
    private GenericMessage lastMessage;

    /**
     * Cached active group; onActiveGroupSwitched replaces it and getCurrentGroup fills it lazily.
     */
    private volatile GroupDescriptor currentGroup = null;

    /**
     * Group id of the latest invitation, read back through getInvitationGroupId.
     */
    private volatile int invitationGroupId;

    /**
     * URL and version of an update that is only announced, not downloaded.
     */
    private volatile String downloadUrl;

    private volatile String downloadVersion;

    /**
     * Fixed pool created in onCreate, used for the update download and shut down in onDestroy.
     */
    public ExecutorService executorService;

    /**
     * Non-null only while registered; registerSMSReceiver and unregisterSMSReceiver use null as
     * the registered marker.
     */
    BroadcastReceiver smsReceiver;

    /**
     * Receiver for all actions on keyEventFilter, registered in onCreate.
     */
    BroadcastReceiver pttServiceReceiver = new IntentReceiver();

    /**
     * Mirrors ptt.keepalive; when true every screen-off starts the keep-alive timers.
     */
    public static boolean keepAlive = false;

    /**
     * Set when an SOS session could not be created; the next onPTTConnected clears it and retries
     * the SOS.
     */
    public static boolean startInactivitySOS = false;

    /**
     * True only while the active group has isAwesome 1 and pref_duplex_toggle is on.
     */
    public static boolean togglePTTButton = false;

    /**
     * PTT key code from the button property; -2 means unset until onCreate picks a default.
     */
    public static volatile int pttButton = -2;

    /*
     * silence pattern and the tone generated from it
     */
    final int[] silence = new int[]{2000, 0};
    /**
     * Silence sent to keep the BT headset on
     */
    final byte[] silenceTone = ToneGenerator.generateTone(silence);

    // --------------- Base and Commands for the Service and the Activity to Communicate ---------------------
    // Keeps track of all current registered clients.
    /*
     * registered messenger clients
     */
    ArrayList<Messenger> mClients = new ArrayList<>();

    // The Variable for the Notification Channel ID
    /*
     * notification channel settings
     */
    String ChannelID = "TalkIP_channel_01";
    // The variable for the Name of the Channel
    CharSequence name = "TalkIP";
    /**
     * Description of the status notification channel.
     */
    String desc = "Notification Channel of PTT Service";
    /**
     * Importance passed to both notification channels this class creates.
     */
    int imp = 2;

    /**
     * Chat ids with a posted notification: set to 0 when an unread message is notified, removed
     * when a read one cancels it.
     */
    Hashtable<Integer, Integer> chatIds = new Hashtable<>();
    /**
     * Missed-session counts keyed by notification id, the negated user id.
     */
    Hashtable<Integer, Integer> sessionIds = new Hashtable<>();
    /**
     * Builders of missed-session notifications keyed by notification id; their presence decides
     * between first-miss and repeat handling.
     */
    Hashtable<Integer, NotificationCompat.Builder> sessionNotificationBuilders = new Hashtable<>();

    // inactivity timeout attributes
    private Timer warningTimer = null;

    /**
     * Holds the group of the current incoming call
     */
    private MyGroup talkingGroup = null;

    /**
     * Used as the utterance id for each speak request, and incremented after every request.
     */
    // Speech Recognition
    /**
     * Holds the number of speech request for setting the speech request code
     */
    private int speechRequestNo = 0;

    /**
     * Specifies whether inactivity reminder should be set or not
     */
    private boolean inactivityTimerActive = false;
    /**
     * Specifies which inactivity scenario should be triggered
     */
    private int inactivityMode = -1;
    /**
     * Inactivity setting after how many min user inactivity is observed
     */
    private int inactivityNotificationTime = -1;
    /**
     * Interval in seconds at which the inactivity notification sound is repeated
     */
    private int inactivityNotificationRepetitionTime = -1;
    /**
     * Inactivity setting after how many min user SOS is initialized
     */
    private int inactivitySOSTime = -1;

    /**
     * Set by the speech engine's init callback; only a successful init lets
     * playInactivityNotificationSound speak.
     */
    private boolean successfullyInitialized = false;
    /**
     * Specifies time when lastTime notification sound was activated
     */
    private long timeNotificationSound = 0L;

    // Target we publish for clients to send messages to.
    /*
     * implementation of the remote messaging interface
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Registered in onStartCommand for data-connection changes only. Each network type keeps its
     * last seen state in networkStates and lastStates, and a change of the overall state while
     * connected triggers an immediate connection check.
     */
    private PhoneStateListener dataStateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(final int state, final int networkType) {

            /* extend the array up to the new networkType */
            if (lastStates.length <= networkType) {
                // Grows both arrays to networkType + 1 entries before they are indexed, copying
                // the old entries; e.g. networkType 30 with length 25 yields arrays of 31, so the
                // writes below stay in range.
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
            // Both arrays get the same value, so after this line lastStates and networkStates
            // agree for this network type.
            lastStates[networkType] = networkStates[networkType];


            // Only a change of the overall state matters. For networkType 0 the method returns
            // before recording the new state, so the same state counts as new again on the next
            // callback and getSignalLevel is skipped.
            if (myLastConnectionState != state) {
                if (networkType == 0) {
                    return;
                }
                myLastConnectionState = state;
                // A check runs only while connected; scheduleConnectionCheck starts
                // pttClient.checkConnection at once on a fresh timer thread.
                if (pttClient != null && pttClient.isConnected()) {
                    try {
                        scheduleConnectionCheck();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to check connection");
                    }
                }
            }
            // Refreshes signalLevel, which has an effect only when deviceTE300K is set.
            getSignalLevel("networkChange on DataConnectionStateChanged");
        }

    };

    /**
     * Listens for signal strength from onStartCommand and, once registerLocationUpdates registers
     * it for cells, for cell location. The legacy signal callback records the serving cell in
     * lastObservedObjects, which buildLocationUpdate attaches to position updates.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(final int state, int networkType) {
            // Unlike dataStateListener this variant does not grow the arrays, so an out-of-range
            // networkType throws and is caught below. Here myLastConnectionState is recorded
            // before the networkType 0 check.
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
                        // As in dataStateListener, connection checks only run while connected.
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
            // The legacy strength value is turned into a percentage below; getSignalLevel reads
            // cell info itself and does not use it.
            getSignalLevel("networkChange onSignalStrengthChanged");
            if (getClient().getPlatform().equals(PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT)) {
                // Do not send cell tower positions on Blackberry devices.
                return;
            }
            // Filled with cell id, area code, MCC and MNC before it is wrapped into the
            // ObservedObjectDescriptor stored for location updates.
            ObjectIdDescriptor cellid = new ObjectIdDescriptor(1);
            CellLocation loc = null;
            // Without ACCESS_FINE_LOCATION on API 23 and later the cell location is not read; the
            // tab activity, if one exists, is asked for the permission and loc stays null, which
            // ends the method below.
            if (Build.VERSION.SDK_INT >= 23
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                try {
                    if (ElvirixTabActivity.getInstance() != null)
                        ElvirixTabActivity.getInstance().requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }, FINE_LOCATION_REQUEST_CODE);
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
            // With no cell, lastObservedObjects keeps its previous entry and
            // super.onSignalStrengthChanged is skipped.
            if (loc == null) {
                // the position can be null because of missing permissions
                return;
            }
            // GSM cells report cid and lac; CDMA cells put base station id and system id into the
            // same two fields. Other CellLocation types leave both unset.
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
                // The operator string is a three-digit MCC followed by the MNC; e.g. "12345" gives
                // mcc 123 and mnc 45, and "12301" gives mnc 1 because it is parsed as an int.
                // Shorter or missing strings fall back to the configuration's mcc and mnc.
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
                // Timing advance is not known from this callback and is stored as -1.
                oobj.cellTimingAdvanced = -1;
                // Maps the 0 to 31 strength scale to 0 to 100 with integer division before
                // rounding, so 31 gives 100 and 15 gives 1500 / 31 = 48; the value 99 is stored as
                // 127 instead.
                if (signalLevel == 99) {
                    oobj.cellSignalStrenght = 127;
                } else {
                    oobj.cellSignalStrenght = Math.round(signalLevel * 100 / 31); // add signal strength
                }
                // The vector is replaced, not appended to, so it holds only the newest serving
                // cell; the lock matches the clearing in buildLocationUpdate.
                synchronized (lastObservedObjects) {
                    lastObservedObjects.clear();
                    lastObservedObjects.add(oobj);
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


    /**
     * Receives fixes from the GPS and network providers registered in registerLocationUpdates and
     * keeps the best recent one in cachedPosition, which the periodic build turns into a position
     * update.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String str, int status, Bundle bundle) {
            str.equals(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void onProviderEnabled(String str) {
            // A provider switched in the system settings can change the method
            // getDesiredLocationMethod picks; registration is redone only if it now differs from
            // the registered one.
            if (registeredLocationMethod != getDesiredLocationMethod()) {
                registerLocationUpdates();
            }
        }

        @Override
        public void onProviderDisabled(String str) {
            // Same re-check as onProviderEnabled.
            if (registeredLocationMethod != getDesiredLocationMethod()) {
                registerLocationUpdates();
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // Each fix also re-checks the desired method, so a change of settings or status takes
            // effect with the next fix.
            int desiredLocationMethod = getDesiredLocationMethod();

            if (desiredLocationMethod != registeredLocationMethod) {
                registerLocationUpdates();
            }

            // Method 0 means positioning is off, so the fix is dropped after any re-registration.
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

            // A fix counts as GPS (1) only when it came from the gps provider and that provider is
            // still enabled; any other fix counts as network (3). The cachedUpdates lock guards
            // cachedPosition against buildLocationUpdate.
            synchronized (cachedUpdates) {
                // A new fix replaces a missing cached fix, or one more than 600000 ms (10 minutes)
                // older than it, in every case.
                boolean updateCache = (cachedPosition == null || (location.getTime() - cachedPosition.getTimestamp()) > 600000);

                // Otherwise a lower method number ranks higher. With accuracy, an equal or better
                // accuracy needs a method no worse than the cached one, a worse accuracy needs a
                // strictly better method; e.g. cached network fix (3) at 30 m: a GPS fix at 50 m
                // is taken (1 < 3), a network fix at 50 m is not, a network fix at 20 m is.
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
                    // The descriptor takes longitude before latitude; accuracy is rounded to whole
                    // meters and the fix time, not the arrival time, becomes the timestamp.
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

    /**
     * Registered on the elvirix preferences in onCreate and removed in onDestroy. Each key is
     * compared on its own, so one change can reach several branches; most branches copy a property
     * into a static flag or push it into audioManager.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // A changed LBS setting can change the desired method, which registerLocationUpdates
            // compares with the registered one.
            if (key.equalsIgnoreCase("user.lbs.method")) {
                Log.d(TAG, "onSharedPreferenceChanged equals " + key);
                registerLocationUpdates();
            }

            //Modify buffer length
            if (key.equalsIgnoreCase("ptt.sound.buffer")) {
                // Buffer length defaults to 200 when the property is unset.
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

                // Keyguard handling acts only when the value differs from nKstatus. The
                // KeyguardLock is created once and marked by mL so onDestroy can re-enable it;
                // flagsset is reset so the next screen-off sets the window flag again.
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

                    // Turning the property off re-enables the keyguard through the same shared
                    // lock.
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

            // On the two listed models the button value only switches teloPTT: 0 turns it off, 266
            // on, other values leave it. On all other models the value becomes the PTT key code,
            // -2 when unset.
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
                // Changing either audio mode forces ptt.sound.modemanagement on before the manager
                // applies the mode.
                getClient().setBoolProperty("ptt.sound.modemanagement", true);
                audioManager.setUseAudioMode();
            }
            //Extend recording time listener
            if (key.equalsIgnoreCase("ptt.sound.extendrec")) {
                extendRecordingTime = getClient().getBoolProperty("ptt.sound.extendrec", false);
            }

            // Only the flag changes here; the keep-alive timers start with the next screen-off.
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
                // Duplex toggling applies only while the current group has isAwesome 1, the same
                // rule as in onActiveGroupSwitched.
                togglePTTButton = getCurrentGroup().isAwesome == 1 && getClient().getBoolProperty("pref_duplex_toggle", false);
            }
        }
    };

    /**
     * Added to the call controller in onCreate and removed in onDestroy; its callbacks drive
     * speaker state, notifications and screen handling for incoming calls and sessions.
     */
    private CallControllerListener callControllerListener = new CallControllerListener() {
        @Override
        public void onSessionAccepted(SessionController session) {
            Log.d(TAG, "onSessionAccepted " + session);
            // Holds the accepted session's type until the completion listener sets it to -1.
            activeSessionType = session.getType();
            // Devices flagged deviceTE300, deviceTE300K or deviceT780 get an ongoing dispatcher
            // notification with id -4712 and a green light; the session completion listener
            // cancels the same id.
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
            // Both playback callbacks move endTimeOfLastCall forward to now if it lies in the
            // past. Only live calls may bring the app to the front.
            if (call.isLive()) {
                bringToForeground();
            }
            // We have to update the ui
            serviceHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This block runs on serviceHandler's thread; any exception is swallowed by
                    // the catch at its end, so one failing GUI step silently skips the rest.
                    try {
                        // vibrate(0) uses the call pattern and vibrates only when ptt.vibrate.call
                        // is true, which defaults to false.
                        vibrate(0);
                        ClientDescriptor originator = call.getOriginator();
                        UserlistActivity userlistActivity = UserlistActivity.getInstance();
                        ContactListActivity contactactivity = ContactListActivity.getInstance();

                        setLastCall(call);

                        // get talking group in a variable to update the group overview on last pressed group
                        int callgroupid = call.getGroupId();
                        // The three most recently used groups feed the group overview.
                        lastCallGroups = getGroupListController().getLastUsageGroups(3);
                        // A group id of -1 or less means the call belongs to no group, which
                        // clears talkingGroup.
                        if (callgroupid > -1) {
                            talkingGroup = getGroupListController().getMyGroup(callgroupid);
                        } else {
                            talkingGroup = null;
                        }
                        if (ElvirixTabActivity.getInstance() != null)
                            ElvirixTabActivity.getInstance().updateGroupsInOverview(talkingGroup);

                        // With hidden_interface or an Easytalk client type the speaker's alias is
                        // broadcast, plus the group name when the call belongs to a known group.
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
                        // Only callers found in the client list become currentSpeaker and
                        // lastSpeaker and update the user lists and the overview or T620 screens;
                        // unknown callers get at most a toast.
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
                            // On deviceTE300K the speaker alias goes into the group title slot;
                            // onPlaybackCompleted clears it again with an empty title.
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
                            // The client-list lookup already failed in this branch, so the toast
                            // normally shows whenever the caller has an alias.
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
                // With screen.active or on the listed models, a pending screen-on timer is
                // cancelled and each client is sent MSG_SCREEN_ON; onPlaybackCompleted starts the
                // timer again when the call ends.
                cancelScreenOnTimer();
                try {
                    // Iterating from the end lets dead clients be removed without skipping
                    // entries; every send loop over mClients in this class uses the same pattern.
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            Log.e(TAG, "Send message keep screen on to Client " + mClients.get(i));
                            mClients.get(i).send(Message.obtain(null, MSG_SCREEN_ON, 0));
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
            // Same forward-only update as in onPlaybackStarted.
            endTimeOfLastCall = (endTimeOfLastCall < System.currentTimeMillis()) ?
                    System.currentTimeMillis() : endTimeOfLastCall;
            Log.d(TAG, "brand is onPlaybackCompleted " + endTimeOfLastCall);
            // Empty Alias and Group tell listeners that nobody is speaking.
            if (pttClient.getBoolProperty("hidden_interface", false) || currentBrandingEasytalk) {
                Intent intent = new Intent("com.ptt.current.speaker");
                intent.putExtra("Alias", "");
                intent.putExtra("Group", "");
                sendIntent(intent);
            }
            // currentSpeaker null marks the end of incoming speech; lastSpeaker is kept for
            // display.
            currentSpeaker = null;
            if (deviceTE300K && T620Activity.getInstance() != null)
                T620Activity.getInstance().setGroupTitle("", true);

            // set the playback unselected
            if (ElvirixTabActivity.getInstance() != null) {
                // Resets the playback icon and removes the talking-group highlight in the
                // overview.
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
            // Empty non-SOS requests are left at once with an error tone; SOS requests go on even
            // when empty.
            if (request.isEmptySession() && !request.isSosSession()) {
                request.leaveSession();
                getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
                return;
            }
            // A second session while one is current: plain sessions are rejected with code 11, the
            // value the completion listener maps to the busy message.
            if (getCurrentSession() != null && request != getCurrentSession()) {
                if (!request.isSosSession()) {
                    // reject other sessions while a session is running
                    try {
                        request.rejectSession(11);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "IllegalStateException while trying to reject session " + e);
                    }
                } else if (getCurrentSession().isSosSession()) {
                    // During an SOS session a new SOS request replaces it only when this client
                    // started the new one; foreign SOS requests change nothing.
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
                // With no current session the request becomes current and gets the completion
                // listener; if it already is current nothing is registered again.
                if (getCurrentSession() == null) {
                    setCurrentSession(request);
                    registerSessionListener(request);
                }
                ClientDescriptor localClient = PTTService.this.getClient().getClientDescriptor();
                ClientDescriptor originator = request.getOriginator().getDescriptor();
                // For an SOS started by this client there is no foreground switch or vibration;
                // sosSessionActive blocks bringToForeground and changes stopCall until
                // setCurrentSession(null) clears it. Two models also light the red LED.
                if (request.isSosSession() && originator.userId == localClient.userId) {
                    // own SOS session: act as if we received a session accept message
                    sosSessionActive = true;
                    if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")) {
                        activateLEDonT199(true, false);
                    }
                } else {
                    // Any other session request brings the app forward and vibrates with the
                    // session pattern when ptt.vibrate.session, default true, allows it.
                    bringToForeground();
                    vibrate(2);
                }
            }
        }
    };

    /**
     * Added to the direct and group chat handlers by the AsyncTask in onCreate. It keeps openChats
     * in step with message changes and limits chat tab refreshes to one per burst.
     */
    private GenericMessageListener mGenericMessageListener = new GenericMessageListener() {

        // Debounce timer for chat tab refreshes, replaced on every created or changed message.
        private Timer msgTimer = null;

        @Override
        public void onMessageArrived(GenericMessage msg) {

            Log.d(TAG, "chat message arrived");

            if (msg == null)
                return;

            // A text containing "nav: " is treated as a navigation target: the part after the
            // first occurrence, up to a second one if present, with all whitespace removed,
            // becomes the query of a navigation URI opened in the maps app; e.g. "go nav: 52.5,
            // 13.4" gives q=52.5,13.4. Such messages return early, so lastMessage is not set and
            // there is no vibration.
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

            // Other messages become lastMessage and bring the app forward; vibrate(1) checks
            // ptt.vibrate.message, default true.
            lastMessage = msg;

            bringToForeground();
            vibrate(1);
        }

        @Override
        public void onMessageCreatedOrChanged(GenericMessage msg, boolean isNewMessage) {

            Log.d(TAG, "chat message created or changed");

            // In inactivity mode 1 a new chat message counts as activity and restarts the
            // inactivity timer.
            if (isNewMessage && (inactivityMode == 1)) {
                scheduleInactivityTimer(true);
            }
            if (msg != null) {
                /*
                 * a chat message may be sent to the local user or to a Chat Group.
                 * Only foreign messages are notified about.
                 */
                updateRelatedChat(msg, false);

                // Cancelling the previous timer means a burst of messages refreshes the chat tab
                // once, 500 ms after the last one.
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
            // Chats are keyed by peer: a direct message from or to user 42 uses key 42, and every
            // group message uses key 0, so all group chats share one Chat instance.
            Chat chat = null;
            int myUserId = getClient().getUserId();
            int peerId = 0;
            int senderId = msg.getSenderId();

            // Only messages from other users reach updateMessageNotification, which cancels the
            // notification for read messages and posts it for unread ones.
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
            // Deletions never create a chat; a message the Chat constructor refuses with
            // IllegalArgumentException leaves chat null and only logs a warning.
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

    /**
     * Added to the client in onCreate and removed in onDestroy. Connect and disconnect callbacks
     * drive the status notification, the stored login state and a delayed disconnected notice run
     * on disconnectTimer.
     */
    private PTTConnectorListener mPTTConnectorListener = new PTTConnectorListener() {
        // Thread that sleeps before showing the disconnected notice; interrupting it during the
        // sleep drops the notice.
        private Thread disconnectTimer = null;

        @Override
        public void onPTTConnected(PTTClientSocket connector, ClientDescriptor clientDescriptor) {
            // Starts inactivity monitoring timer of the client
            if (initializeInactivityTimer()) {
                // scheduleInactivityTimer(false) creates a timer only if none exists, so a
                // reconnect does not restart a running countdown.
                scheduleInactivityTimer(false);
            }
            // A connect before the notice fired cancels it, and wasRecentlyConnected arms the
            // notice for the next disconnect.
            disconnectTimerPurge();
            wasRecentlyConnected = true;

            // A null descriptor shows the unknown status with connectionStatus -1; a status id of
            // 0 or less leaves the notification as it is. The SOS status is shown as "OK".
            if (clientDescriptor == null) {
                Log.e(TAG, "clientDescriptor is null in onPTTConnected");
                updateStatusNotification(StatusDescriptor.STATUS_UNKNOWN.name, -1);
            } else if (clientDescriptor.currentStatusId > 0) {
                String currentStatus = (getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) ? "OK" : getClient().getStatusDescriptor().name;
                updateStatusNotification(currentStatus, clientDescriptor.currentStatusId);
            }
            // Clearing lastPosition makes the next fix count as new in buildLocationUpdate, so a
            // position is reported soon after each connect.
            lastPosition = null;
            if (pttClient != null) {
                // stored_login_state lets onCreate reconnect automatically after a restart; a
                // logout disconnect sets it back to false.
                pttClient.setBoolProperty("stored_login_state", true);
            }

            // Register (again) the location updates
            serviceHandler.post(new Runnable() {
                @Override
                public void run() {
                    registerLocationUpdates();
                }
            });

            // showRequest ignores its first argument; after 1000 ms it only re-reads the knob
            // channel on two models.
            showRequest(21, 1000);
            // The SMS receiver is dropped once connected, which also resets currentTAN to -1.
            if (smsReceiver != null)
                unregisterSMSReceiver();

            // An SOS that failed while offline, marked by startSosSession through
            // startInactivitySOS, is retried once on this connect.
            if (startInactivitySOS) {
                startInactivitySOS = false;
                startSosSession();
            }
        }

        @Override
        public void onPTTStatusListUpdate(StatusDescriptor[] descriptors) {
            // Status list changes refresh the notification text and re-register location updates,
            // since getDesiredLocationMethod reads the status-based positioning flag.
            int currentStatusId = pttClient.getStatusId();
            if (currentStatusId > 0) {
                String currentStatus = (getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) ? "OK" : getClient().getStatusDescriptor().name;
                updateStatusNotification(currentStatus, currentStatusId);
                registerLocationUpdates();
            }
        }

        @Override
        public void onPTTDisconnected(boolean wasConnected, int reason, String details, int otherClientId) {
            Log.i(TAG, "PTTClientSocket DISCONNECTED: reason=" + reason + " details=" + details + " was recently connected " + wasRecentlyConnected);
            // Delay before the disconnected notice: 100 ms after a logout, kick, too-old client or
            // required second factor, otherwise DEFAULT_CONNECTION_LOST_DELAY seconds, e.g. a
            // value of 10 gives 10000 ms. The short cases also set logoutFlag, which stops
            // startConnectCycle, and clientstart, which allows a new update check.
            long showMessageDelay = 1000;
            switch (reason) {
                case PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT:
                    // Stops inactivity monitoring timer of the client
                    cancelInactivityTimer();

                    // Only a logout clears the stored login state and stops the inactivity timer.
                    if (pttClient != null) {
                        pttClient.setBoolProperty("stored_login_state", false);
                    }

                    clientstart = true;
                    logoutFlag = true;
                    showMessageDelay = 100; //100ms quick log out
                    break;
                case PTTProtocol.PTT_DISCONNECT_REASON_KICKED:
                case PTTProtocol.PTT_DISCONNECT_REASON_CLIENT_TOO_OLD:
                case PTTProtocol.PTT_DISCONNECT_REASON_2FACTOR_REQUIRED:
                    clientstart = true;
                    logoutFlag = true;
                    showMessageDelay = 100; //100ms quick log out
                    break;
                default:
                    // Any other reason clears logoutFlag, so the connect cycle may run again.
                    logoutFlag = false;
                    showMessageDelay =
                            PTTProtocol.DEFAULT_CONNECTION_LOST_DELAY * 1000;
                    break;
            }

            // Each registered client is sent MSG_DISCONNECT; dead clients are removed.
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    // Inform the registered clients
                    mClients.get(i).send(Message.obtain(null, MSG_DISCONNECT, 0));
                } catch (Exception e) {
                    // The client is dead.  Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                    mClients.remove(i);
                }
            }

            // Only the first disconnect after a connection starts the notice, so repeated
            // disconnect callbacks while offline do not restart its delay.
            if (wasRecentlyConnected) {
                disconnectTimerPurge();
                disconnectTimerActivate(showMessageDelay); // delay to showing status, depending on log out type
                wasRecentlyConnected = false;  //do this only after the first disconnect
            }

            // A session still open is fed a notification with code 14, which the completion
            // listener shows as offline, and on two models both LEDs are turned off.
            if (getCurrentSession() != null) {
                PTTSessionNotification indication = new PTTSessionNotification(currentSession.getSessionId(), pttClient.getUserId(), 14);
                currentSession.onSessionNotification(indication);
                if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")) {
                    activateLEDonT199(false, false); //Switch off session LED
                    activateLEDonT199(false, true); //Switch off broadcast LED
                }
            }
        }

        // Returns true only if a notice thread was still running and got interrupted; in every
        // case the field ends up null.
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
            // A notice already pending keeps running; onPTTDisconnected purges first, so its own
            // delay applies.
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
            // Status 0 counts as offline in updateStatusNotification, so the notification turns
            // red and the offline state is broadcast.
            updateStatusNotification(getResources().getText(R.string.statusbar_disconnected).toString(), 0);
        }

        @Override
        public void onPTTStatusChanged(int statusId) {
            // Status id 5 is shown as "OK", other ids by their descriptor name; a status change
            // also re-registers location updates.
            String currentStatus = (statusId == 5) ? "OK" : getClient().getStatusDescriptor(statusId).name;
            updateStatusNotification(currentStatus, statusId);
            registerLocationUpdates();
        }

        @Override
        public void onPTTClientOutOfDate(SoftwareUpdateDescriptor softwareUpdateDescriptor) {

            Log.i(TAG, "Update: Client out of Date");

            // clientstart makes this run once per start or logout, so repeated out-of-date notices
            // do not start several downloads.
            if (clientstart == true) {
                updatemessage = true;

                // Above Android O with currentBrandingGoogle the update is only announced through
                // MSG_SHOW_UPDATE, and clientstart stays true.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && currentBrandingGoogle) {
                    // only notify about the update
                    downloadUrl = softwareUpdateDescriptor.downloadUrl;
                    downloadVersion = softwareUpdateDescriptor.version;
                    triggerNotification(MSG_SHOW_UPDATE);
                    return;
                }

                // Without a URL nothing is downloaded, yet clientstart is still cleared below;
                // otherwise ApkDownloadTask runs on executorService.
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
            // Only configure packets for the four LBS parameters matter here; each makes
            // registerLocationUpdates re-read intervals and method.
            if (packet instanceof PTTConfigureParameter) {
                PTTConfigureParameter configure = (PTTConfigureParameter) packet;
                switch (configure.getConfigureCode()) {
                    case PTTConfigure.LBS_LOCATE_INTERVAL:
                    case PTTConfigure.LBS_SEND_INTERVAL:
                    case PTTConfigure.LBS_GPS_DELTA:
                    case PTTConfigure.LBS_FORCED_METHOD:
                        registerLocationUpdates();
                        break;
                }
            }
        }
    };


    /**
     * Added to the group list controller in onCreate; only active group switches, request
     * notifications and invitations have effects here.
     */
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
            // The new group is cached and decides the speaker: groups with isAwesome 1 force the
            // internal speaker on and honour pref_duplex_toggle, others restore the saved
            // ptt.sound.internalspeaker choice and turn toggling off.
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
            // The next switch after announceGroupChange was set is announced by speaking the group
            // name, or by a tone when speech is off or missing; with hidden_interface or an
            // Easytalk client type it is also broadcast as com.ptt.current.group.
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
            // Each request id is stored once; a repeated notification for the same id still
            // triggers MSG_SHOW_GROUP_REQUEST again.
            if (!storedRequests.containsKey(request.getId())) {
                storedRequests.put(request.getId(), request);
                triggerNotification(MSG_SHOW_GROUP_REQUEST);
            } else {
                // request already stored, notify again
                triggerNotification(MSG_SHOW_GROUP_REQUEST);
            }
        }

        @Override
        public void onRequestNotificationCancelled(MyRequest request, MyGroup group) {

        }

        @Override
        public void onGroupInvite(MyGroup group) {
            Log.d(TAG, "triggerNotification on group invite " + group.group.getGroupName());
            // Only the latest invitation's group id is kept; getInvitationGroupId reads it back.
            invitationGroupId = group.group.getGroupId();
            triggerNotification(MSG_SHOW_GROUP_INVITATION);
        }
    };

    /*
     * reacts to phone calls and connectivity changes
     */
    public final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any ringing or off-hook state marks the client busy: 3 when
            // ptt.sound.session.in.call is set, else 1, which also makes bringToForeground and
            // startCall do nothing. Incoming PTT audio is interrupted, notification sounds are
            // turned off and an own transmission is stopped.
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
                        // Only a busy state set by a phone call (1 or 3) is cleared, followed by
                        // an immediate connection check; notification sounds come back on in
                        // either case.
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
            // Connectivity changes with connectivity present trigger a check only while connected.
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
            // Screen on stops the keep-alive timers and the silence production that screen off
            // started.
            if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                screenOff = false;
                cancelKeepAlive();
                cancelSilenceProduction();
            } else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                screenOff = true;
                // keepAlive starts periodic broadcasts and wake-ups; advancedDeviceWakeUp adds a
                // silent tone every 120000 ms (2 minutes).
                if (keepAlive) {
                    startKeepAlive(screenOff);
                }
                if (advancedDeviceWakeUp) {
                    produceSilence(true, 120000);
                }
                ElvirixTabActivity tabActivity = ElvirixTabActivity.getInstance();
                if (tabActivity != null) {
                    // FLAG_DISMISS_KEYGUARD is added on the first screen-off when
                    // ptt.app.to.noKeyGuard is set; on later screen-offs it is cleared when the
                    // property is off. flagsset records that the first pass happened and is reset
                    // by the preference listener.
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
                // Level scaled to percent with float division, then truncated: level 45 of scale
                // 50 gives 90, level 7 of scale 9 gives 77.
                batteryLevel = (int) ((float) (intent.getIntExtra("level", -1) * 100) / intent.getIntExtra("scale", -1));
                Log.d(TAG, "batteryLevel " + batteryLevel);
                if (deviceTE300K && T620Activity.getInstance() != null) {
                    T620Activity.getInstance().updateBatteryLevel();
                }
            }
        }
    };

    /**
     * The instance becomes the static singleton returned by getInstance as soon as it is
     * constructed, before onCreate runs.
     */
    public PTTService() {
        super();
        INSTANCE = this;
    }


    /**
     * Classic Bluetooth service, created by startBluetoothService or replaced through
     * setPTTBluetoothService.
     */
    public static PTTBluetoothService mPTTBluetoothService = null;
    /**
     * Minimum distance in meters from user.lbs.gpsDelta, used for provider registration and for
     * the report rule in buildLocationUpdate.
     */
    private int location_min_dist;
    private IncomingCallData lastCall;
    /**
     * -1 until getSignalLevel publishes a level from cell info.
     */
    public static int signalLevel = -1;


    /**
     * Time between the previous check's scheduled run and the next check request, or
     * MAX_VOICE_DELAY + 500 when there was no previous check.
     */
    public static long lastConnectionCheckTime = PTTProtocol.MAX_VOICE_DELAY + 500;
    /**
     * Task and timer of the latest connection check, replaced by each scheduleConnectionCheck.
     */
    TimerTask CheckTask;
    Timer CheckTimer;

    /**
     * List holding events to be displayed
     */
    public static List<Integer> messagesToShow = new LinkedList<Integer>();


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "TserviceConnection onBind " + intent.getAction() + " " + intent.getDataString() + " " + intent.toString());
        // Local clients get LocalBinder, which exposes both the service object and the Messenger.
        return serviceBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "TserviceConnection onReBind " + intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "TserviceConnection onUnBind " + intent);
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }
    public static PTTService getInstance() {
        return INSTANCE;
    }

    public GenericMessage getLastMessage()
    {
        // Falls back to the message controller's last message when none arrived since start.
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

    public void removeStoredRequest(long requestId){
        storedRequests.remove(requestId);
    }

    public void checkConnection()
    {
        // Each call starts a new Timer whose task runs immediately, so the check runs on that
        // timer's thread instead of the caller's.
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
        CheckTimer.schedule(CheckTask, 0);
    }

    public void scheduleConnectionCheck()
    {
        // Measures how long ago the previous check task was scheduled to run, e.g. a task run at
        // 1000 and a call at 4000 gives 3000, then cancels the old timer before starting a new
        // immediate check.
        if (CheckTask != null) {
            lastConnectionCheckTime = System.currentTimeMillis() - CheckTask.scheduledExecutionTime();
            CheckTask.cancel();
        }
        else {
            lastConnectionCheckTime = PTTProtocol.MAX_VOICE_DELAY + 500;
        }
        if (CheckTimer != null) {
            CheckTimer.cancel();
            CheckTimer.purge();
        }
        CheckTimer = null;
        CheckTask  = null;
        int delay = PTTProtocol.MAX_VOICE_DELAY;
        checkConnection();
    }

    private void getSignalLevel(String site) {
        Log.d(TAG, "getSignalLevel " + site + deviceTE300K + T620Activity.getInstance());
        // Only deviceTE300K on API 23 or later publishes a level. The first getAllCellInfo entry
        // gives the 0 to 4 level of its cell type; without the location permission signal stays 0
        // and is still published.
        if (deviceTE300K && android.os.Build.VERSION.SDK_INT >= 23) {
            int signal = 0;
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                if (telephonyManager.getAllCellInfo().isEmpty()) {
                    return;
                }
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
            if (signal >= 0) {
                signalLevel = signal;
                if (T620Activity.getInstance() != null)
                T620Activity.getInstance().updateSignalLevel();
            }
        }
    }


    /**
     * Called by the build loop every location_min_time ms, plus the hourly offset for method 2. It
     * turns cachedPosition into a queued PTTPositionUpdate when it differs enough from
     * lastPosition and returns true when the cached fix was consumed; with positioning off it
     * queues an empty position and sends it right away.
     */
    private boolean buildLocationUpdate()
    {
        int lbsMethod = getDesiredLocationMethod();
        if (lbsMethod != registeredLocationMethod) {
            registerLocationUpdates();
        }
        long time = getClient().serverTime().getTime();

        // Remind the user about a disabled GPS
        if(!gpsReminderAlreadyShown){
            // The GPS reminder check runs on each build while gpsReminderAlreadyShown is false.
            testGPSReminder();
        }

        try {
            synchronized(cachedUpdates) {
                // No usable fix: either positioning is off or there is only cell information. If
                // the last reported position already had method 0, nothing is rebuilt and false is
                // returned.
                if ((cachedPosition == null) || (cachedPosition.getMethod() == 0)) {
                    // do not re-build the whole update again and again
                    if ((lastPosition != null) && (lastPosition.getMethod() == 0)) {
                        return false;
                    }

                    // Positioning off: an empty position with method 0 is queued and sent at once
                    // and the cell list is cleared; lastPosition is set to null afterwards.
                    if (lbsMethod == 0) {
                        // LBS turned off: report an empty position and drop the observed objects
                        if (lastPosition == null) lastPosition = new PositionDescriptor();
                        cachedPosition = lastPosition;
                        cachedPosition.setMethod(lbsMethod);
                        lastPosition = null;
                        PTTPositionUpdate u = new PTTPositionUpdate(false, lbsMethod, 0.0, 0.0);
                        u.setPosition(cachedPosition);
                        u.setTimestamp(time);
                        if (pttClient != null) {
                            u.setStatusId(pttClient.getStatusId());
                        }
                        cachedUpdates.add(u);
                        sendLocationUpdate();
                        synchronized(lastObservedObjects) {
                            lastObservedObjects.clear();
                        }
                    }
                    else {
                        // Cell-only case: no cells, or the same serving cell as last reported,
                        // returns false; a different cell falls through and returns true without
                        // queuing an update.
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

                    // A fix is reported when nothing was reported yet, it moved at least
                    // location_min_dist meters, its accuracy value exceeds the last one, or it is
                    // more than 10 minutes newer. E.g. with 50 m, a move of 0.0005 degrees of
                    // latitude (about 55.6 m) is reported, one of 0.0004 degrees (about 44.5 m)
                    // only if another rule holds.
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

                        // All cells seen are attached, and the first one is remembered as the
                        // serving cell for the duplicate test of the cell-only case.
                        if ((lastObservedObjects != null) && (lastObservedObjects.size() > 0)) {
                            lastReportedServingCell = lastObservedObjects.get(0);
                            for(ObservedObjectDescriptor od : lastObservedObjects) {
                                u.addObject(od);
                            }
                        }
                        cachedUpdates.add(u);
                    }

                }
                // The cached fix is consumed even when it was not reported, so the next build
                // waits for a new fix from the listener.
                cachedPosition = null;
                return true;
            }

        }catch (Exception e) { Log.w(TAG, "error building position update " + e.getMessage(), e);}
        return false;
    }

    private void testGPSReminder(){
        // The reminder needs pref_gps_reminder, user.lbs.method and a disabled GPS provider; in
        // all other cases the shown flag is reset, so the reminder can come again.
        if (this.getClient().getBoolProperty("pref_gps_reminder", false) && // reminder turned on
                this.getClient().getBoolProperty("user.lbs.method", true) && // LBS turned on
                !(this.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER))){ // GPS disabled on the phone
                this.triggerNotification(MSG_SHOW_GPS_REMINDER);
        }else{
            this.setGpsReminderAlreadyShown(false);
        }
    }

    /**
     * Shared by update, GPS, group and inactivity notices; queued ids stay in messagesToShow until
     * other code removes them, as the inactivity methods do for their own ids.
     */
    private void triggerNotification(int msgToShow){
        PTTApplication ptta = (PTTApplication) getApplication();
        Log.d(TAG, "showRequest messagesToShow "  + messagesToShow.toString() + " triggered by " + msgToShow);
        // Clients get the message directly only while the app is in the foreground with
        // ElvirixTabActivity as its last activity. Otherwise the id is queued once in
        // messagesToShow.
        if (ptta.determineForegroundStatus().get() && ptta.getLastActivity() != null && ptta.getLastActivity().getClass().equals(ElvirixTabActivity.class)) {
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
     * Great-circle distance by the spherical law of cosines on a 6371 km sphere, returned in
     * meters, with longitude before latitude for each point. Identical points give 1 inside the
     * arc cosine and 0 m; with an arc cosine in radians, points one degree of latitude apart on
     * one meridian give about 111195 m.
     */
    public static double geoDistanceM(double lng1, double lat1, double lng2, double lat2) {
        double earthRadius = 6371; // kilometers (3958.75 miles)
        double rnd = Math.sin(Math.toRadians(lat1)) *
                Math.sin(Math.toRadians(lat2)) +
                Math.cos(Math.toRadians(lat1)) *
                        Math.cos(Math.toRadians(lat2)) *
                        Math.cos(Math.toRadians(lng2) - Math.toRadians(lng1));
        double dist = earthRadius * MathFunc.acos(rnd);
        return dist * 1000;  // in meters
    }

    /**
     * Flushes the queued position updates while connected and returns true; returns false when
     * offline or on an error, leaving the queue for the next run.
     */
    private boolean sendLocationUpdate() {
        try {
            if ((getClient() != null) && getClient().isConnected()) {
                if (cachedUpdates.size() > 0) {
                    synchronized(cachedUpdates) {
                        // Every update but the last is sent with the extra true argument, the last
                        // one without it; the queue is cleared only if the connection still holds
                        // after sending.
                        for(PTTPositionUpdate u : cachedUpdates) {
                            if (cachedUpdates.indexOf(u) == (cachedUpdates.size() - 1)) {
                                pttClient.sendPacket(u);
                            } else {
                                pttClient.sendPacket(u, true);
                            }
                        }
                        if ((getClient() != null) && getClient().isConnected())
                            cachedUpdates.clear();
                    }
                    // Time of the last actual send; the idle rule below measures from it.
                    lastPositionUpdateTime = getClient().serverTime().getTime();
                }
                else {
                    // With nothing queued for more than 15 minutes since the last send,
                    // lastPosition is dropped so the next fix is reported regardless of distance.
                    long now = getClient().serverTime().getTime();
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
     * Picks the location method: 0 off, 1 GPS, 3 network when GPS is off, 2 when neither provider
     * is enabled. While connected a forced method also rewrites user.lbs.method: forced 0 turns it
     * off, a forced value above 0 turns it on, -1 leaves it. An exception before a return keeps
     * the default 1.
     */
    private int getDesiredLocationMethod() {
        int retval = 1;
        try {
            PTTClient client = getClient();
            int forcedMethod;
            // Status-based positioning and the forced method are refreshed only while connected;
            // offline, the last positioningActiveForStatus and savedForcedMethod stay in effect.
            if ((client != null) && getClient().isConnected()) {
                positioningActiveForStatus = getClient().isPositioningActive();
                forcedMethod = getClient().getIntProperty("user.lbs.forcedMethod", -1);
                savedForcedMethod = forcedMethod;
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
                    // No forced method (-1) and the offline case both leave forcedMethod 0 for the
                    // fallback at the end.
                    forcedMethod = 0;
                }
            } else {
                forcedMethod = 0;
            }
            // Providers are consulted when a method is forced on or the user setting allows
            // positioning, and the current status enables it. Otherwise the forced value is
            // returned, e.g. forced 3 with positioning inactive for the status returns 3, and no
            // forced method returns 0.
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
                    // An enabled GPS keeps the default 1; otherwise the network provider wins if
                    // enabled, else 2, which registerLocationUpdates turns into an hourly
                    // schedule.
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

    /**
     * Adds the completion listener to a session. On completion it reads currentSession rather than
     * the controller it was added to, and does nothing when there is no current session, no
     * originator or no client.
     */
    private void registerSessionListener(SessionController controller) {
        controller.addListener(new SessionControllerListener() {
            public void onSessionCompleted()
            {
                Log.d(TAG, "onSessionCompleted currentSession " + currentSession);
                if ((currentSession != null) && (currentSession.getOriginator() != null) && (pttClient != null)) {
                    // Removes the dispatcher notification that onSessionAccepted posted on the
                    // same devices.
                    if (deviceTE300 || deviceTE300K || deviceT780) {
                        mNotificationManager.cancel(-4712);
                    }
                    activeSessionType = -1;
                    // For own sessions the last notification code picks a toast: 10 denied, 11
                    // busy, 12 hangup, 13 unsupported, 14 offline, 15 refused, 16 removed; other
                    // codes show nothing. Missed foreign sessions get a missed-session
                    // notification keyed by the originator's user id.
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
                    // An ended type-2 session restarts the inactivity timer while it is active;
                    // clearing the session then also clears sosSessionActive and the LEDs through
                    // setCurrentSession.
                    setCurrentSession(null);
                }
            }
            public void onMembersChanged() {
            }

        });
    }

    /**
     * Key 0 (call) gives one 300 ms pulse, 1 (message) two and 2 (session) three, with 200 ms
     * gaps. Each kind has its own setting: message and session default to on, call to off.
     */
    protected void vibrate(final int key) {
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
        if (key == 0 && (!(getClient().getBoolProperty("ptt.vibrate.call", false)))) {
            return;
        }
        // vibrate at most once within 2 seconds
        long now = System.currentTimeMillis();
        // Vibrates only if more than 2000 ms passed since the previous request; the time is
        // updated even when skipped, so requests every 1.5 s vibrate only the first time.
        if (now - lastMessageArriveTime > 2000) {
            ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(pattern[key], -1);
        }
        lastMessageArriveTime = now;
    }

    /**
     * Applies the Bluetooth options, creates the classic Bluetooth service once when the adapter
     * is enabled, then connects to the last known device if it is among the paired ones; the
     * address match ignores case.
     */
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
                mPTTBluetoothService = new PTTBluetoothService(this, null);
            }
        }
        String btDeviceAddress = getClient().getProperty("bluetooth.last.known.device");
        Log.d(TAG, "BTService last known BT device address: " + btDeviceAddress);
        if (btDeviceAddress != null && !btDeviceAddress.equals("")) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bd: pairedDevices) {
                if (bd.getAddress().equalsIgnoreCase(btDeviceAddress)) {
                    Log.i(TAG, "BTService discovered last known device, connecting to MAC address: " + bd.getAddress());
                    mPTTBluetoothService.setCurrentDevice(bd);
                    mPTTBluetoothService.connect(bd);
                }
            }

        }
    }

	/**
	 * Set by startConnectCycle when it stops for a missing READ_PHONE_STATE permission.
	 */
	public static boolean suspendConnectCycle;

	/**
	 * Returns null when the device has no Bluetooth adapter. The BLE service is created and
	 * initialised once while Bluetooth is on; with ptt_ble_autostart and a saved address it
	 * reconnects to the last known device. Both return paths give the same field, which is null
	 * while Bluetooth was off at every call.
	 */
	public BLEServiceTIP startBLEService() {
		Log.d(TAG, "BLEService start");

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "BLE not supported, Bluetooth Adapter null");
			return null;
		}

		if (mBluetoothAdapter.isEnabled()) // bluetooth is enabled
		{
			if (mPTTBLEService == null) {
				Log.d(TAG, "BLEService BTAdapter enabled, create PTTBluetoothService");
				mPTTBLEService = new BLEServiceTIP(this.getApplicationContext(), null);
				mPTTBLEService.initialize();
			}
		}

		String lastDeviceAddress = getClient().getProperty("bluetooth_last_known_ble_device");
		Log.d(TAG, "BLEService last known BLE device address: " + lastDeviceAddress);
		if ((getClient().getBoolProperty("ptt_ble_autostart") == true) && (lastDeviceAddress != null) && !lastDeviceAddress.equals("")) {
			if (mPTTBLEService != null) {
				mPTTBLEService.connectLastKnownDevice(lastDeviceAddress);
			}

			Log.i(TAG, "BLEService discovered last known device connecting to MAC address: " + lastDeviceAddress);
			return mPTTBLEService;
		}
		return mPTTBLEService;
	}

	/**
	 * Builds connection and login data from stored properties and hands them to
	 * pttClient.setAccount. It does nothing while logged out, without a client, when already
	 * connected or when the phone-state permission is missing; the IMSI path may hand over to
	 * LoginActivity's auto-configuration instead.
	 */
	public void startConnectCycle() throws IllegalStateException, IOException {
		// no connection while logged out or already connected
		if (logoutFlag || pttClient==null || pttClient.isConnected()) {
			if (pttClient==null) {
				Log.e(TAG,"PTTClient is null in start connect cycle!");
			}
			return;
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
				checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// The suspension is only recorded; the cycle runs again when startConnectCycle is
			// called again, e.g. by onStartCommand with a startId above 1.
			suspendConnectCycle = true;
			return;
		}

		// An unset or empty host falls back to the default host string, a port of 0 to the
		// protocol default port.
		String server = pttClient.getProperty("ptt.host", "ptt.server.example");
		if (server == null || server.equals("")) {
			server = "ptt.server.example";
		}
		int port = pttClient.getIntProperty("ptt.port", PTTProtocol.PTTSERVER_LISTEN_PORT);
		if (port == 0) {
			port = PTTProtocol.PTTSERVER_LISTEN_PORT;
		}
		String imsi = "";
		String imei = "";
		String phnr = "";

		// The IMSI is read only with the permission; any failure or null leaves an empty string,
		// which blocks IMSI login below.
		if (this.getSystemService(Context.TELEPHONY_SERVICE) != null) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
					|| checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				try {
					imsi = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
				} catch (Exception e) {
					Log.e(TAG, "failed to access subscriber id " + e.toString());
					imsi = "";
				}
			}
			if ((imsi == null) || (imsi == ""))
				imsi = "";
		}
		// ptt.notls defaults to true, so TLS is off unless the property is set to false.
		boolean useTLS = !pttClient.getBoolProperty("ptt.notls",  true);
		Log.d(TAG, "useTls "+useTLS);
		PTTConnectData connectData = new PTTConnectData(server, port, useTLS);

		//retrieve a login data set
		PTTLoginData loginData = null;
		// IMSI login is chosen by ptt.imsi.login, defaulting to ptt_imsi_login. A stored password
		// is reused when the stored ptt.imsi matches the current IMSI, or when ptt.imsi.login read
		// without a default is false. Without a usable password, auto-configuration with IMEI,
		// IMSI and phone number is started and the method returns without setting an account.
		if (PTTService.getInstance().getClient().getBoolProperty("ptt.imsi.login",pttClient.getBoolProperty("ptt_imsi_login", false)) == true) {
			if (imsi.equals("")) { // no IMSI available -> no login possible
				return;
			} else if (pttClient.getProperty("ptt.password", null) != null &&
					(pttClient.getProperty("ptt.imsi", "xy").equals(imsi) ||
							pttClient.getBoolProperty("ptt.imsi.login") == false)) //login data from old IMSI was found, use them
			{
				loginData = new PTTLoginData(imsi, pttClient.getProperty("ptt.password"));
			}
			else // no login data  for current IMSI available yet try autoconfig
			{
				imei = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				phnr = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();

				Log.d(TAG, "#doConnect imsi " + imsi + " imei " + imei);
				if (imei == null) {
					imei = "";
				}
				if (phnr == null) {
					phnr = "";
				}
					LoginActivity.getInstance().tryAutoConfig(imei, imsi, phnr, connectData);
				return;
			}
		}
		else if (pttClient.getProperty("ptt.user", null) != null){
			// Otherwise customer, user name and password form the login when ptt.user is set; with
			// no user, loginData stays null and setAccount gets only the connect data.
			loginData = new PTTLoginData(pttClient.getProperty("ptt.customer", null),pttClient.getProperty("ptt.user"),pttClient.getProperty("ptt.password"));
		}
		if(loginData != null) {
			// Device info has the form AndroidAPI<sdk>|<model>, e.g. AndroidAPI30|<model> on API
			// 30.
			loginData.setDeviceTypeInfo("AndroidAPI" + android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.MODEL);
		}
		pttClient.setAccount(connectData, loginData);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"serviceConnection onStartCommand " + intent +" flags "+flags+" startID "+ startId);

		// onCreate already starts the cycle when auto-login or the stored login state is set;
		// later start commands, with startId above 1, retry it.
		if(startId > 1) {
			try{
				startConnectCycle();
			}catch (Exception e){
				Log.e(TAG, "Failed to start connect cycle, potentially missing file system access permission");
			}
		}
		Notification notification = getStatusNotification("", -1);
		if (notification == null)
			Log.e(TAG,"notification is null in onStartCommand, can't startForeground()");
		else {
			try {
				// Runs as a foreground service with notification id -4711, the id
				// updateStatusNotification reuses, so status updates replace this notification.
				// API 30 and later declare location and microphone types, API 29 location only.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
					startForeground(-4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
				else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
					startForeground(-4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				else
					startForeground(-4711, notification);
			} catch (Exception e) {
				Log.e(TAG, "startForeground() failed");
			}
		}

		// listen on data state changes
		if (telephonyManager != null) {
			try {
				// The data listener and the signal listener are registered again on each start
				// command; registering a listener again replaces its event set.
				telephonyManager.listen(dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE); // Log data changes
				telephonyManager.listen(phoneStateListener,
						PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
			} catch (Exception e) {
				Log.e(TAG, "listen failed "+e);
			}
		}

		// START_STICKY lets the system recreate the service after it was killed, with a null
		// intent.
		return START_STICKY;
	}


    public MediaSessionCompat mediaSessionCompat;
    /**
     * SOS key code from the sosbutton property; -2 means unset.
     */
    public static volatile int sosButton = -2;
    /**
     * Model flags set once in onCreate from Build.MODEL.
     */
    public static boolean xCover2 = false;

    public static boolean titan600 = false;

    public static boolean rg730 = false;

    /**
     * False for the models listed in onCreate; it switches showCallingState and the status
     * notification lights to the no-display path and forces currentBrandingOverview off.
     */
    public static boolean display = true;

    /**
     * Filter of pttServiceReceiver, built in onCreate.
     */
    IntentFilter keyEventFilter;

    // Partial WakeLock
    private PowerManager.WakeLock partialWakeLock;


    /**
     * Sets up the whole service: thread pool, client and controllers, listeners and receivers,
     * device and branding flags, wake lock and speech engine. Along the way it starts a connect
     * cycle when auto-login or the stored login state applies and asks for SMS permissions through
     * whichever activity is open. The controllers exist before their listeners are added, and
     * getDefaultValues runs before the inactivity settings and most flags are read.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        packageName = getPackageName();

        // Create the executor service for handling async tasks
        DEFAULT_THREAD_POOL_SIZE = Math.max(Runtime.getRuntime().availableProcessors(), 4);
        // Pool size is the core count with a minimum of 4, e.g. 8 threads on an 8-core device and
        // 4 on a dual-core one.
        executorService = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
            }
        }

        // Install custom Exception Handler to catch uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        // Uncaught exceptions of every thread go to ExceptionHandler from here on.
        ExceptionHandler.register(this);

        avatarCache = new AvatarCache();
        // The client must exist before the branding flags below, which all derive from its client
        // type.
        pttClient = new AndroidPTTClient(this);

        currentBranding = pttClient.getClientType();
        // The Easytalk flag covers six client types; the overview flag is Easytalk except
        // BRAND_EASYTALK and BRAND_EASYTALK_TAXI, plus the GUI and two Jordan types, and the
        // default flag means none of Easytalk, Jordan or overview.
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

        // Marks the service as running; onDestroy sets the property back to false.
        pttClient.setBoolProperty("ptt.service.running", true);

        // The system AudioManager is stored statically in AndroidAudioRecorder and reused by
        // playInactivityNotificationSound.
        AndroidAudioRecorder.audioService = (AudioManager) this.getSystemService(AUDIO_SERVICE);

        // The session is made active in playing state before the audio manager is built, which
        // takes it as an argument; onDestroy deactivates and releases it.
        mediaSessionCompat = new MediaSessionCompat(this, TAG);
        mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 0).build());
        mediaSessionCompat.setActive(true);

        // display is false for the listed models and for deviceTE300, deviceTE300K and deviceT780.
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

        // Controllers are created in dependency order: client list, then group list with its
        // listener, then the call controller, which takes the client list controller.
        pttClient.setClientListController(new ClientListController(pttClient));

        if (pttClient.getClientListController() != null) {
            pttClient.getClientListController().clearContactSelection();
        }

        pttClient.setGroupListController(new GroupListControllerImpl(pttClient));
        pttClient.getGroupListController().addListener(groupListListener);

        // 2 + 1 keeps the three most recent groups, as in onPlaybackStarted.
        lastCallGroups = getGroupListController().getLastUsageGroups(2 + 1);

        pttClient.setCallController(new CallController(pttClient, getClientListController(), 200));

        if (getCallController() != null) {
            // Calls are recorded, and callControllerListener receives call and session events.
            getCallController().recordCalls(true);
            getCallController().addListener(callControllerListener);
        }

        // if this is the easytalk branding or one of the listed devices then use the audio stream fix
        if (currentBrandingEasytalk || deviceTE300 || deviceTE300K || deviceT780 || Build.MODEL.equalsIgnoreCase("TELO_TE390") || Build.MODEL.equalsIgnoreCase("TELO_TE390_G")) {
            // These client types and models force ptt.sound.stream_fix on at every start.
            pttClient.setBoolProperty("ptt.sound.stream_fix", true);
        }

        // try to add all message listeners, might be already added if new instance of client was created
        new AsyncTask<MessageType, Long, Boolean>() {

            @Override
            protected Boolean doInBackground(MessageType... types) {
                try {
                    // Adds the chat listener to the direct and group chat handlers off the main
                    // thread; an exception, such as a listener already present, stops the loop and
                    // returns false.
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

        // The forced location method starts as none on each start, so getDesiredLocationMethod
        // honours only values set during this run.
        pttClient.setIntProperty("user.lbs.forcedMethod", -1);
        Log.i(TAG, "forcedLocationMethod set false");

        // Defaults are filled before initializeInactivityTimer reads its properties.
        getDefaultValues();
        initializeInactivityTimer();

        pttClient.setSubscription(2);

        // register the preference change listener
        getSharedPreferences("elvirix", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // Show the status notification
        mNotificationManager = NotificationManagerCompat.from(this);
        // -2 counts as offline, giving a red notification; communicatedState starts as offline, so
        // no status broadcast is sent here.
        updateStatusNotification("Service is running", -2);

        pttClient.addConnectorListener(mPTTConnectorListener);
        // Configure-parameter packets reach mPTTPacketHandler.
        pttClient.addPacketHandler(PTTProtocol.PTT_CONFIGURE_PARAMETER, mPTTPacketHandler);

        // add the phone state broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Phone-state and connectivity broadcasts reach phoneStateReceiver until onDestroy.
        this.registerReceiver(phoneStateReceiver, intentFilter);

        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }

        // Key codes read -2 when unset. An unset PTT key becomes the camera key, except on one
        // model where -2 remains, and is written back; unset SOS and dispatcher keys are stored as
        // well.
        pttButton = pttClient.getIntProperty("button", -2);
        sosButton = pttClient.getIntProperty("sosbutton", -2);
        dButton = pttClient.getIntProperty("dbutton", -2);

        if (pttButton == -2) {
            if (!Build.MODEL.equals("R881b")) {
                pttButton = KeyEvent.KEYCODE_CAMERA;
            }
            pttClient.setIntProperty("button", pttButton);
        }

        // Applies the teloPTT rule of the preference listener at start; 0x10a equals the 266 used
        // there.
        if (Build.MODEL.equals("TELO_TE590") || Build.MODEL.equals("TELO_TE580")) {
            if (getClient().getIntProperty("button", 0) == 0) {
                PTTService.teloPTT = false;
            } else if (getClient().getIntProperty("button", 0) == 0x10a) {
                PTTService.teloPTT = true;
            }
        }


        Log.d(TAG, "SOSButton is " + sosButton);
        Log.d(TAG, "currentBranding is " + currentBranding + " name is " + getClient().getClientType().getName() + " packageName " + getApplicationInfo().packageName);

        // An unset SOS key becomes volume up only for the BRAND_TEAMCOM client types on three
        // listed models; otherwise -2 is stored.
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

            // Auto-connect happens with pref_autologin or when stored_login_state says the last
            // run ended logged in.
            try {
                startConnectCycle();
            } catch (Exception e) {
                Log.e(TAG, "Failed to start connect cycle, potentially missing file system access permission");
            }
        }

        // Remembers the keyguard setting, so the preference listener reacts only to real changes.
        nKstatus = getClient().getBoolProperty("ptt.app.to.noKeyGuard");

        // register the broadcast receiver to get the notification for screen state

        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The keep-alive action is registered but ignored by screenStateReceiver; battery changes
        // are added only for deviceTE300K.
        theFilter.addAction("com.android.keepalive");

        if (deviceTE300K) {
            theFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        }

        this.registerReceiver(screenStateReceiver, theFilter);

        // Set from Build.MANUFACTURER; enables silence production on each screen-off.
        advancedDeviceWakeUp = android.os.Build.MANUFACTURER.toLowerCase().contains("huawei");

        //set the action to respond to
        ComponentName componentName = new ComponentName(this, IntentReceiver.class);
        // The filter's first action is the flattened IntentReceiver component name; hardware key,
        // headset, control and device actions follow, and pttServiceReceiver receives all of them.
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

        // These three actions are added only when deviceT780 is set.
        if (deviceT780) {
            keyEventFilter.addAction("android.intent.action.FN.down");
            keyEventFilter.addAction("android.intent.action.CHANNELUP.up");
            keyEventFilter.addAction("android.intent.action.CHANNELDOWN.up");

        }

        // Registered until onDestroy unregisters it.
        this.registerReceiver(pttServiceReceiver, keyEventFilter);

        SmsManager.getDefault();

        Log.i(TAG, "Build model: " + Build.MODEL);

        // Model-specific tweaks: one model sets xCover2, one on API 23 forces Bluetooth silence,
        // others set titan600 or rg730, and deviceTE300, deviceTE300K and one more model select
        // start tone 1 in ToneGenerator.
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

        // The flags are read after the tweaks above, so forced properties take effect.
        useSilence = getClient().getBoolProperty("ptt.bluetooth.usesilence", false);

        allowGroupCreation = getClient().getBoolProperty("ptt.group.creation", false);

        centerPosition = getClient().getBoolProperty("user.ptt.gui.geoMapPanel.center", true);

        // One model forces extended recording and keep-alive on before those flags are read.
        if (Build.MODEL.equals("SM-G901F")) {
            getClient().setBoolProperty("ptt.sound.extendrec", true);
            getClient().setBoolProperty("ptt.keepalive", true);
        }

        extendRecordingTime = getClient().getBoolProperty("ptt.sound.extendrec", false);

        // start the keep alive when the screen is off
        if ((keepAlive = getClient().getBoolProperty("ptt.keepalive", false))) {

            // Keep-alive starts at once if a display is already off; older APIs use
            // PowerManager.isScreenOn instead. Later changes are handled by screenStateReceiver.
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

        // The partial wake lock is held without a timeout for the service's lifetime and released
        // in onDestroy or by startKeepAlive(false).
        if (partialWakeLock == null) {
            createWakeLocks();
        }
        if (!partialWakeLock.isHeld()) {
            partialWakeLock.acquire();
        }

        // Speech initialises asynchronously; successfullyInitialized gates its use in
        // playInactivityNotificationSound, while onActiveGroupSwitched only checks that
        // textToSpeech is not null.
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
        // Status channel id and name derive from the app name, e.g. app name X gives X_channel_01.
        name = getResources().getString(R.string.app_name);

        // Permission requests go through the tab activity, else the login activity, else the
        // dialogs activity; with none open nothing is requested.
        Activity activity = (ElvirixTabActivity.getInstance() == null) ?
                (LoginActivity.getInstance() != null) ? LoginActivity.getInstance() : NotifyDialogsActivity.getInstance() :
                ElvirixTabActivity.getInstance();

        // READ_SMS is requested, together with RECEIVE_SMS when that is missing too; the second
        // block asks for RECEIVE_SMS alone when READ_SMS is already granted.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
            if (result != PackageManager.PERMISSION_GRANTED) {
                // request the grant for the permission
                try {
                    Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
                    activity.requestPermissions(ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                            ? new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}
                            : new String[]{Manifest.permission.READ_SMS}, 284280);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
            }
        }

        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);
            if (result != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                // request the grant for the permission
                try {
                    Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
                    activity.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, 284280);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
            }
        }

        // Without a display the overview branding is switched off whatever the client type says.
        if (!display) {
            currentBrandingOverview = false;
        }
    }


    /**
     * Filter built by registerSMSReceiver.
     */
    private IntentFilter smsFilter;

    /**
     * Registers the SMS receiver and its filter.
     */
    public void registerSMSReceiver() {
        Log.d(TAG, "registerSMSReceiver");

        // Registers only once; unregisterSMSReceiver sets the field to null, which allows a later
        // registration.
        if (smsReceiver == null) {
            smsReceiver = new SMSReceiver();
            ComponentName root = new ComponentName(this, SMSReceiver.class);
            smsFilter = new IntentFilter(root.flattenToString());
            smsFilter.addAction("");

            registerReceiver(smsReceiver, smsFilter);
        }

    }

    public void unregisterSMSReceiver() {
        Log.d(TAG, "unregisterSMSReceiver");

        // Unregisters only if registered, so a second call only resets currentTAN.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        currentTAN = -1;
    }

    /**
     * Tears down what onCreate set up: clients are told MSG_ON_DESTROY first, the speaker choice
     * is saved, then listeners, location updates, receivers and the client are stopped, and
     * finally the keyguard, phone listeners, timers, notifications, audio, media session, wake
     * locks and speech engine are released.
     */
    @Override
    public void onDestroy() {


        Log.d(TAG, "serviceConnection PTTService on Destroy! instance" + this);

        for (int i = mClients.size() - 1; i >= 0; i--) {


            try {
                mClients
                        .get(i)
                        .send(Message.obtain(null,
                                MSG_ON_DESTROY, Integer.valueOf(0)));
            } catch (Exception e) {
                Log.e(TAG, "Client " + mClients.get(i)
                        + " is dead");
                mClients.remove(i);
            }
        }


        // The BLE service is closed and dropped, so the next start creates a new instance.
        if (mPTTBLEService != null) {
            mPTTBLEService.close();
            mPTTBLEService.stopSelf();

            mPTTBLEService = null;
        }

        // Saves the internal speaker choice; internalSpeakerState is -2 until a group switch sets
        // it, which saves false.
        getClient().setBoolProperty("ptt.sound.internalspeaker", internalSpeakerState == 1);

        try {

            this.getSharedPreferences("elvirix", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

            pttClient.setBoolProperty("ptt.service.running", false);

        } catch (Exception e) {

            Log.w(TAG, "could not reset saved service state");
        }


        super.onDestroy();


        try {
            // true also stops the periodic build and send loops.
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
        // unregisterSMSReceiver checks for null itself.
        unregisterSMSReceiver();


        try {

            pttClient.removeConnectorListener(mPTTConnectorListener);

            pttClient.stopClient();

        } catch (Exception e) {

            Log.w(TAG, "could not remove connector listener");
        }

        // shutdown lets queued tasks such as a running update download finish but accepts no new
        // ones.
        executorService.shutdown();


        // Only the shared mLock is re-enabled; the locks wakeDevice creates are not kept.
        if (mL) {
            mLock.reenableKeyguard();
            mL = false;
        }


        if (telephonyManager != null) {

            try {
                // LISTEN_NONE stops all phone state callbacks to each listener.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                telephonyManager.listen(dataStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                Log.e(TAG, "listen failed " + e);
            }
        }

        cancelSilenceProduction();


        cancelShowGroupRequests();

        // Removes the status, session, chat and dispatcher notifications alike.
        mNotificationManager.cancelAll();


        unregisterReceiver(phoneStateReceiver);

        unregisterReceiver(pttServiceReceiver);

        // audioManager is static, so getAudioManager returns null from here on.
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


        // Drops a queued inactivity reminder, since the timer that raised it is cancelled.
        int i = messagesToShow.indexOf(MSG_SHOW_ACTIVITY_REMINDER);

        if (i >= 0) {
            messagesToShow.remove(i);
        }

        PTTApplication application = (PTTApplication) getApplication();

        application.setLastActivity(null);

        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        stopSelf();

    }

    /**
     * Wakes the screen only when the app was actually brought forward; the keyguard is not
     * dismissed.
     */
    public void bringToForeground() {
        if (bringToForeground(false)) {
            wakeDevice(true,false);
        }
    }


    /**
     * Returns true when it started LoginActivity or ElvirixTabActivity. It refuses while busy is
     * 1, without a client descriptor and for this client's own SOS; with backgroundApp false it
     * also needs a last activity and either ptt.app.to.foreground or a current session.
     */
    public boolean bringToForeground(boolean backgroundApp) {

        Log.d(TAG, "sosSessionActive " + sosSessionActive);
        PTTApplication application = (PTTApplication) getApplication();

        // Busy 3, set when sessions continue during phone calls, does not block here.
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
            // The app moves forward unless sosSessionActive is set or the current session is an
            // SOS started by this client.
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


            // When the app is already in front, the tab, session dialog, T620 and overview screens
            // stay as they are; the tab activity is instead sent MSG_START_SESSION when a session
            // exists.
            if (application.determineForegroundStatus().get()) //if is in foreground
            {

                Activity currentActivity = application.getLastActivity();


                if (currentActivity != null) {


                    //no bring back app even if there is a session if the tabs are shown
                    if (currentActivity.getClass().equals(ElvirixTabActivity.class)) {

                        if (getCurrentSession() != null) {

                            for (int i = mClients.size() - 1; i >= 0; i--) {

                                try {
                                    mClients
                                            .get(i)
                                            .send(Message.obtain(null,
                                                    MSG_START_SESSION, Integer.valueOf(0)));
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

            // The target is the tab activity while connected, else the login screen; CLEAR_TOP
            // with SINGLE_TOP reuses a running instance.
            if (getClient().isConnected()) {
                foregroundClass = ElvirixTabActivity.class;

            }
            Intent foregroundIntent = new Intent(this, foregroundClass);
            foregroundIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);


            startActivity(foregroundIntent);

            return true;

        } else {
            return false;
        }
    }

    /**
     * Screen-bright lock created with partialWakeLock; wakeDevice holds it for 10 s at a time.
     */
    private PowerManager.WakeLock screenOnWakeLock;

    /**
     * Creates both wake locks: a bright lock that turns the screen on when acquired and keeps it
     * on briefly after release, and a partial CPU lock. The tags are the package name plus a
     * suffix.
     */
    protected void createWakeLocks() {

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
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


    /**
     * The first flag chooses the bright lock for 10 s over a short partial lock; both paths start
     * an immediate connection check. The second flag disables the keyguard through a new local
     * KeyguardLock.
     */
    public void wakeDevice(boolean fullscreen, boolean checkConnection) {

        if (screenOnWakeLock == null) {
            createWakeLocks();
        }

        if (fullscreen) {
            // Releasing and acquiring again restarts the 10000 ms timeout when the lock is already
            // held.
            if (!screenOnWakeLock.isHeld()) {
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
            // When the partial lock is already held, as after onCreate, no extra 1000 ms hold is
            // taken.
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

    /**
     * Replaces notification -4711 and mirrors the state elsewhere. A connectionStatus of 2 or less
     * counts as offline, e.g. -2 at start or 0 for the disconnect notice; any value above 2 counts
     * as online.
     */
    public void updateStatusNotification(String statusText, int connectionStatus) {

        try {
            this.mNotificationManager
                    .notify(-4711,
                            getStatusNotification(statusText, connectionStatus));
        } catch (Exception ex) {
            Log.e(TAG, "failed to update status notification" + ex);
        }

        if (pttClient != null) {

            String currentState = (connectionStatus <= 2) ? "offline" : "online";

            // com.ptt.status is broadcast only when the online or offline state changes, carrying
            // the new state string.
            if (!communicatedState.equals(currentState)) {

                communicatedState = currentState;

                Intent intent = new Intent("com.ptt.status");
                intent.putExtra("com.ptt.status.online", currentState);
                this.sendBroadcast(intent);

            }

            if (currentBrandingOverview && OverviewActivity.getInstance() != null) {

                // The overview's PTT indicator is on for online states with PTT active, and always
                // for -1, which onPTTConnected passes for a missing descriptor.
                boolean active = connectionStatus > 2 && getClient().isPttActive();

                if (connectionStatus == -1) {

                    active = true;
                }

                OverviewActivity.getInstance().setPTTActive(active);

            }

            if (Build.MODEL.equalsIgnoreCase("T620") || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K) {

                // On those screens an offline state shows the disconnected text as title and
                // clears the speaker.
                if (T620Activity.getInstance() != null && connectionStatus <= 2) {

                    T620Activity.getInstance().setGroupTitle(getString(R.string.statusbar_disconnected), false);

                    T620Activity.getInstance().setLastSpeaker("");

                }
            }

        }

        if (deviceT780) {

            // deviceT780 LEDs: red for offline, blue for online.
            if (connectionStatus <= 2) {

                activateLEDonT780(new boolean[]{true, false, false});

                Log.d(TAG, "T780 red LED on");


            } else {

                activateLEDonT780(new boolean[]{false, false, true});

                Log.d(TAG, "T780 blue LED on");

            }

        }

    }

    /**
     * Builder of the latest chat notification, replaced by updateMessageNotification.
     */
    NotificationCompat.Builder notificationBuilder;

    /**
     * Posts or updates a missed-session notification per originator; the id is the negated user
     * id, e.g. user 42 uses -42, so several callers stack up. The first miss stores count 0, each
     * further one raises it and shows it as the notification number: the third miss from user 42
     * shows 2.
     */
    private void updateSessionNotification(String alias, int sessionId) {

        int icon = R.drawable.missed;
        int iNumber;

        int notificationID = -sessionId;

        if (sessionNotificationBuilders.containsKey(notificationID)) {

            iNumber = sessionIds.get(notificationID);

            iNumber++;
            Log.e(TAG, "session number " + iNumber);

            sessionIds.remove(notificationID);
            sessionIds.put(notificationID, iNumber);

            sessionNotificationBuilders.get(notificationID).setNumber(iNumber);

            mNotificationManager.notify(notificationID, sessionNotificationBuilders.get(notificationID).build());

        } else {

            // The first missed session for an id stores a count of 0. A later one raises the
            // count, shows it as the notification number and reposts the builder kept for that id.
            sessionIds.put(notificationID, 0);

            Intent notificationIntent = new Intent(this, HistoryActivity.class);


            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);


            String missedSession = getResources().getString(R.string.missed_call);


            // The call action broadcasts com.ptt.session.start to IntentReceiver with the
            // notification id and the user id of the caller.
            Intent pIntent = new Intent(this, IntentReceiver.class);
            pIntent.setAction("com.ptt.session.start");
            pIntent.putExtra("android.intent.extra.NOTIFICATION_ID", notificationID);
            pIntent.putExtra("UserId", sessionId);


            PendingIntent pendingCallIntent = null;

            // From API 31 a mutability flag is required; below that the one-shot flag alone is
            // used.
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

            // The session channel is created before the builder refers to its id.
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

            // Replaces the content intent set above: from API 31 by a broadcast of the same
            // IntentReceiver intent, below that by opening HistoryActivity.
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                pendingIntent = PendingIntent.getBroadcast(this, notificationID, pIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
            }
            else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (pendingIntent == null) {
                Log.e(TAG, "notification would be null for missed session from " + alias);
                return;
            }

            tmpNotificationBuilder.setContentIntent(pendingIntent);
            sessionNotificationBuilders.put(notificationID, tmpNotificationBuilder);

            // Posting failures are ignored; the builder stays stored, so the next miss updates the
            // count.
            try {

                mNotificationManager.notify(notificationID, tmpNotificationBuilder.build());


            } catch (Exception ex) {


            }


        }
    }


    /**
     * Cancels by notification id and drops the stored builder; sessionIds keeps its entry, but the
     * next miss takes the first-miss path because that checks the builders, so the count starts
     * again at 0.
     */
    public void cancelSessionNotification(int sessionID, String alias) {

        Log.d(TAG, "cancelSessionNotification " + sessionID + " manager " + mNotificationManager);

        mNotificationManager.cancel(null, sessionID);
        mNotificationManager.cancel(sessionID);
        sessionNotificationBuilders.remove(sessionID);


    }

    /**
     * Builds the ongoing status notification: app name as title, alias and status as text while
     * connected (the SOS status shown as OK), else the disconnected text. Tapping opens
     * ElvirixTabActivity when connected and LoginActivity otherwise; returns null only if no
     * PendingIntent could be made.
     */
    private Notification getStatusNotification(String status, int connectionStatus) {

        int icon = R.drawable.icon;

        CharSequence contentText;
        CharSequence contentTitle;
        int color;

        Intent notificationIntent = new Intent(this, LoginActivity.class);


        contentTitle = this.getResources().getString(R.string.app_name);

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

        // Red for offline states (2 or less), blue otherwise; the colour is used only as a light
        // when display is false.
        color = connectionStatus <= 2 ? Color.RED : Color.BLUE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            // On API 26 and later the channel must exist before a notification is posted on it.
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


        if (!display) {
            statusNotification.setLights(color, 100, 0);
        }

        // API 31 and later require an explicit mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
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

   
   public volatile static boolean callStarted = false;
   public volatile static boolean lockOrientation = false;
   //time at which the PTT button went down, 0 while it is up
   public static long BUTTON_DOWN = 0;
   public static boolean permissionsGranted = false;

   public static List< String > missingPermissions = new ArrayList< String >( );
   private long location_min_time;
   private long sendInterval;
   private Runnable locationUpdateBuilder, locationUpdateSender;

   public void updateMessageNotification( GenericMessage msg )
   {
      int id = msg.getSenderId( );
      String name = msg.getSenderAlias( );
      
      if ( PTTMessageConstants.GROUP_CHAT_TYPE.equals( msg.getType( ) ) )
         id = 0;

      if ( mNotificationManager == null )
         mNotificationManager = NotificationManagerCompat.from( this );

      if ( msg.isRead( ) )
      {
         mNotificationManager.cancel( id );
         chatIds.remove( id );
      }
      else
      {
         chatIds.put( id, 0 );
         int icon = R.drawable.chat_selected_unread;
         
         long when = msg.getReceiveDate( ).getTime( );
         
         String body = "";
         
         try
         {
            body = msg.getTextBody( ).getText( );
         }
         catch ( Exception e )
         {}
         if ( body.length( ) > 80 )
            body = body.substring( 0, 77 ) + "...";
         
         //add group name to group messages notification
         if ( PTTMessageConstants.GROUP_CHAT_TYPE.equals( msg.getType( ) ) )
         {
            try
            {
               Chat groupChat = getOpenChats( ).get( 0 );
               name += groupChat != null ? groupChat.getGroupName( ) : "";
            }
            catch ( Exception e )
            {
               Log.e( TAG, "error", e );
            }
         }

         //if clicked, will open the app with the chat view of the sender
         Intent intent = new Intent( this, ElvirixTabActivity.class );
         // NEW_TASK is needed to start an activity from outside an activity. CLEAR_TOP with
         // SINGLE_TOP reuses a running ElvirixTabActivity instead of stacking a new one.
         intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
         intent.putExtra( "OpenChat", id );
         
         ChatChannelID = "TalkIP_channel_chat";
         if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
         {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext( ), ChannelID )
                  .setLargeIcon( BitmapFactory.decodeResource( getResources( ), R.drawable.icon ) )
                  .setBadgeIconType( NotificationCompat.BADGE_ICON_LARGE )
                  .setSmallIcon( icon )
                  .setContentTitle( name )
                  .setContentText( body )
                  .setAutoCancel( true )
                  .setLights( Color.BLUE, 500, 2000 )
                  .setWhen( when )
                  .setContentIntent(
                        PendingIntent.getActivity( this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE ) );
         }
         else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
         {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext( ), ChannelID )
                  .setLargeIcon( BitmapFactory.decodeResource( getResources( ), R.drawable.icon ) )
                  .setBadgeIconType( NotificationCompat.BADGE_ICON_LARGE )
                  .setSmallIcon( icon )
                  .setContentTitle( name )
                  .setContentText( body )
                  .setAutoCancel( true )
                  .setLights( Color.BLUE, 500, 2000 )
                  .setWhen( when )
                  .setContentIntent(
                        PendingIntent.getActivity( this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT ) );
         }
         else
         {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext( ), ChannelID )
                  .setLargeIcon( BitmapFactory.decodeResource( getResources( ), icon ) )
                  .setSmallIcon( icon )
                  .setContentTitle( name )
                  .setContentText( body )
                  .setAutoCancel( true )
                  .setOnlyAlertOnce( true )
                  .setLights( Color.BLUE, 500, 2000 )
                  .setWhen( when )
                  .setContentIntent(
                        PendingIntent.getActivity( this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT ) );
         }
         
         if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH )
         {
            String replyLabel = getResources( ).getString( R.string.chat_message_reply ) + " " + name;
            RemoteInput remoteInput = new RemoteInput.Builder( "key_text_reply" ).setLabel( replyLabel ).build( );
            
            // Build a PendingIntent for the reply action to trigger.
            Intent replyIntent = new Intent( this, IntentReceiver.class );
            replyIntent.setAction("com.ptt.send.message");
            replyIntent.putExtra("UserId", id );
            replyIntent.putExtra("Alias", name );

            // Flag indicating that if the described PendingIntent already exists, the current one should be updated
            PendingIntent replyPendingIntent = null;
            
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
               replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext( ), id,
                                                               replyIntent, 167772160 );
            else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
               replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext( ), id,
                                                               replyIntent, 134217728 );
            else
               replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext( ), id,
                                                               replyIntent, 134217728 );
            
            Log.d( TAG, "no exception trigger reply" );
            
            // Create the reply action and add the remote input.
            NotificationCompat.Action action = 
                  new NotificationCompat.Action.Builder( R.drawable.ic_chat_send,
                                                         replyLabel, replyPendingIntent )
                  .addRemoteInput( remoteInput ).setAllowGeneratedReplies( true ).build( );
            
            // Build the notification and add the action.
            notificationBuilder.addAction( action );
         }

         notificationBuilder.build( );
         mNotificationManager.notify( id, notificationBuilder.build( ) );
      }
   }

   String ChatChannelID;
   @SuppressWarnings("deprecation")
   private void registerLocationUpdates( )
   {
      if ( locationManager == null )
         locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );

      if ( telephonyManager == null )
         telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );

      int oldLocationMethod = getDesiredLocationMethod( );
      boolean useNewInterval = registeredLocationMethod != oldLocationMethod;

      if ( useNewInterval )
      {
         registeredLocationMethod = oldLocationMethod;
         removeLocationUpdates(false);
      }

      long lt1 = pttClient.getLongProperty( "user.lbs.locateInterval", 15l ) * 1000l;

      int dt1 = pttClient.getIntProperty( "user.lbs.gpsDelta", 50 );

      long st1 = pttClient.getLongProperty( "user.lbs.sendInterval", 30l ) * 1000l;
      
      lt1 = Math.max( lt1, 1000l );
      dt1 = Math.max( dt1, 1 );
      st1 = Math.max( st1, 1000l );

      long tdelta = 0;

      if ( lt1 != location_min_time || dt1 != location_min_dist || st1 != sendInterval || useNewInterval )
      {
         location_min_time = lt1;
         location_min_dist = dt1;
         sendInterval = st1;
         
         removeLocationTimer( );
         oldLocationMethod = getDesiredLocationMethod( );
         
         if ( oldLocationMethod == 0 )
            return;

         if ( oldLocationMethod == 2 )
            tdelta = 3600000l - location_min_time;// 60 minute trigger interval

      }
      else
         return;

      if ( locationUpdateTimer == null )
      {
         locationUpdateTimer = new Handler( Looper.getMainLooper( ) );
         
         final long tdelta1 = tdelta;
         
         //for streaming mode: round-robin trigger for updates based on trigger intervals
         locationUpdateBuilder = new Runnable( )
         {
            public void run( )
            {
               if ( pttClient != null )
                  buildLocationUpdate( );

               if ( locationUpdateTimer != null )
                  locationUpdateTimer.postDelayed( this, location_min_time + tdelta1 );
            }
         };
         
         locationUpdateTimer.postDelayed( locationUpdateBuilder, location_min_time + tdelta );
         
         //for streaming mode: round-robin trigger for updates based on send intervals
         locationUpdateSender = new Runnable( )
         {
            public void run( )
            {
               if ( pttClient != null && pttClient.isConnected( ) )
                  sendLocationUpdate( );

               locationUpdateTimer.postDelayed( this, sendInterval + tdelta1 );
            }
         };
         
         locationUpdateTimer.postDelayed( locationUpdateSender, sendInterval + tdelta );
         Log.i( TAG, "new locateInterval initiated with: " + ( location_min_time + tdelta ) + "s interval and " + location_min_dist +
               "m min distance, cell based" + ( getDesiredLocationMethod( ) == 1 ? " and GPS" : "" ) + ", sendInterval: " + ( sendInterval + tdelta1 ) + "ms" );
      }

      //register the location sources for the current location method
      serviceHandler.post( new Runnable( )
      {
         public void run( )
         {
            switch ( registeredLocationMethod )
            {
               case 0:
                  buildLocationUpdate( );
                  return;

               case 1:
                  if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                     try
                     {
                        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, location_min_time, location_min_dist, locationListener );
                     }
                     catch ( IllegalArgumentException e )
                     {
                        Log.e( TAG, "requestLocationException " + e );
                     }
                  else
                     Log.e( TAG, "ACCESS_FINE_LOCATION permission not yet granted!" );
                  // fall through

               case 2:
                  if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                     try
                     {
                        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, location_min_time, location_min_dist, locationListener );
                     }
                     catch ( IllegalArgumentException e )
                     {}
                  else
                     Log.e( TAG, "ACCESS_FINE_LOCATION permission not yet granted!" );
                  // fall through

               case 3:
                  if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                  {
                     if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission( Manifest.permission.ACCESS_BACKGROUND_LOCATION ) != PackageManager.PERMISSION_GRANTED )
                        Log.e( TAG, "ACCESS_BACKGROUND_LOCATION permission not yet granted!" );

                     try
                     {
                        locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, location_min_time, location_min_dist, locationListener );
                     }
                     catch ( IllegalArgumentException e )
                     {}
                  }
                  else
                     Log.e( TAG, "ACCESS_FINE_LOCATION permission not yet granted!" );

                  if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                     try
                     {
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
                        {
                           Activity activity = ElvirixTabActivity.getInstance( ) == null ? LoginActivity.getInstance( ) == null ? NotifyDialogsActivity.getInstance( ) : LoginActivity.getInstance( ) : ElvirixTabActivity.getInstance( );
                           if ( activity != null )
                           {
                              try
                              {
                                 Log.e( TAG, "READ_PHONE_STATE permission not yet granted!" );
                                 activity.requestPermissions( new String [ ]
                                 { Manifest.permission.ACCESS_FINE_LOCATION }, FINE_LOCATION_REQUEST_CODE );
                              }
                              catch ( Exception e )
                              {
                                 Log.e( TAG, "requestPermission failed " + e );
                              }
                           }
                        }
                        else
                           telephonyManager.listen( phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SIGNAL_STRENGTH );
                     }
                     catch ( Exception e )
                     {
                        Log.e( TAG, "could not listen to cell location permission denied " + e );
                     }
                  else
                     Log.e( TAG, "ACCESS_COARSE_LOCATION permission not yet granted!" );

                  break;

               default:
                  return;// do nothing
            }

            lastPosition = null;
         }
      } );
   }

   private void removeLocationTimer( )
   {
      if ( locationUpdateTimer != null )
      {
         locationUpdateTimer.removeCallbacks( locationUpdateBuilder );
         locationUpdateTimer.removeCallbacks( locationUpdateSender );
         locationUpdateTimer = null;
      }
   }
   
   @SuppressWarnings("deprecation")
   private void removeLocationUpdates( boolean removeTimer )
   {
      if ( telephonyManager == null )
         telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
   
      if ( telephonyManager != null )
         try { telephonyManager.listen( phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SIGNAL_STRENGTH ); }
         catch ( Exception e )
         { Log.e( TAG, "listen failed " + e ); }
   
      if ( locationManager == null )
         locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );
   
      if ( locationManager != null )
         locationManager.removeUpdates( locationListener );
   
      //also stop the periodic build and send timers
      if ( removeTimer )
         removeLocationTimer( );
   }
   
   public PTTClient getClient( )
   {
      return pttClient;
   }

   public ClientListController getClientListController( )
   {
      return pttClient == null ? null : pttClient.getClientListController( );
   }

   public GroupListController getGroupListController( )
   {
      return pttClient == null ? null : pttClient.getGroupListController( );
   }

   public CallController getCallController( )
   {
      return pttClient == null ? null : pttClient.getCallController( );
   }

   public StatusDescriptor getStatusDescriptor( int userId )
   {
      return pttClient.getStatusDescriptor( userId );
   }

   public SparseArray< Chat > getOpenChats( )
   {
      return this.openChats;
   }

   public GenericMessageTypeHandler getMessageTypeHandler( MessageType messageType )
   {
      return pttClient == null ? null : pttClient.getMessageController( ) != null ? pttClient.getMessageController( ).getHandler( messageType ) : null;
   }

   public GenericMessageController getMessageController( )
   {
      return pttClient == null ? null : pttClient.getMessageController( );
   }

   public boolean haltCall( )
   {
      boolean rc = currentSpeaker != null;

      if ( rc )
      {
         int targetUserId = currentSpeaker == getClient( ).getClientDescriptor( ) ? lastSpeaker.userId : currentSpeaker.userId;

         getCallController( ).haltCall( targetUserId );
      }

      return rc;
   }

   public void toggleCall( boolean forceStop )
   {
      if ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionsGranted ) && missingPermissions != null && missingPermissions.contains( Manifest.permission.RECORD_AUDIO ) )
      { // request permission
         Log.e( TAG, "RECORD_AUDIO permission not yet granted!" );

         try
         {
            if ( ElvirixTabActivity.getInstance( ) != null )
               ElvirixTabActivity.getInstance( ).requestPermissions( new String [ ]
               { Manifest.permission.RECORD_AUDIO }, RECORD_AUDIO_REQUEST_CODE );

            if ( LoginActivity.getInstance( ) != null )
               LoginActivity.getInstance( ).requestPermissions( new String [ ]
               { Manifest.permission.RECORD_AUDIO }, RECORD_AUDIO_REQUEST_CODE );
         }
         catch ( Exception e )
         {
            Log.e( TAG, "requestPermission RECORD_AUDIO failed " + e );
         }

         return;
      }

      if ( callStarted || forceStop )
      {
         stopCall( false );
         BUTTON_DOWN = 0;
      }
      else if ( BUTTON_DOWN == 0 )
      {
         BUTTON_DOWN = System.currentTimeMillis( );
         startCall( false );
      }
   }
   
   public void startCall( boolean lockOrientation )
   {
      //restart the inactivity timer while it is active
      if ( inactivityTimerActive )
      {
         scheduleInactivityTimer( true );
      }
      
      if ( pttClient.getBusy() == 1 )
         return;

      PTTService.lockOrientation = lockOrientation;

      SessionController scc = getCurrentSession( );
      
      if ( scc == null )
      {
         callStarted = true;         
         audioManager.startCallFlag = 1;
      }
      else if ( scc.isSosSession( ) )
      {
         if ( !scc.isReady( ) ) // join SOS call
         {
            callStarted = true;
            audioManager.startCallFlag = 1;
         }
         else if ( scc.isSosCallActive( ) ) // SOS call already active
         {
            return;
         }
         else
         {
            callStarted = true;
            audioManager.startCallFlag = 2;
         }        
      }
      else // GC, ready
      {  
         callStarted = true;
         audioManager.startCallFlag = 2;
      }
   }

   public void startDispatcherCall( )
   {
      scheduleInactivityTimer( true );

      SessionController scc = getCurrentSession( );
      
      if ( scc == null )
      {
         callStarted = true;
         audioManager.startCallFlag = 3;
      }
      else if ( scc.isSosSession( ) )
      {
         if ( !scc.hasReadyClient( )) // dispatcher join SOS call
         {  
            callStarted = true;
            audioManager.startCallFlag = 3;
         }
         else if ( scc.getLastNotification( ) == 3 )
         {
            return;     
         }
         else // talk allowed
         {            
            callStarted = true;
            audioManager.startCallFlag = 2;
         }        
      }
      else // lets go
      {
         callStarted = true;
         audioManager.startCallFlag = 3;
      }
   }

    public static volatile boolean recorderInGeneration = false;
    public static int lastStartCallFlag = 0;
    public static boolean extendRecTimerStarted = false;
    private TimerTask timerTaskRecorderInGeneration;

    public void stopCall(final boolean isGroupCall) {
        //timerRecorderInGeneration
        if (recorderInGeneration) {
            Log.i(TAG, "stopCall recorder in Generation");
            cancelTimerRecorderInGeneration();
            timerRecorderInGeneration = new Timer();
            timerTaskRecorderInGeneration = new TimerTask() {
                @Override
                public void run() {
                    stopCall(isGroupCall);
                }
            };
            try {
                timerRecorderInGeneration.schedule(timerTaskRecorderInGeneration, 10);
                return;
            } catch (Exception e) {
                Log.e(TAG, "timerRecorderInGeneration was canceled" + e);
            }
        }
        //Start Timer extendRecordingTime
        if (extendRecordingTime) {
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
            if (!callStarted) return;
        }

        if (isGroupCall && lastStartCallFlag != 1) return;

        SessionController session = getCurrentSession();
        if (session != null && !isGroupCall) {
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
                        Intent intent = new Intent("com.ptt.current.speaker");
                        intent.putExtra("Alias", "");
                        intent.putExtra("Group", "");
                        sendIntent(intent);
                    }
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

        if (this.currentSession == null) {
            sosSessionActive = false;
            if (android.os.Build.MODEL.equals("SOTEN_XL01A")
                    || android.os.Build.MODEL.equals("TELO_TE385")) {
                activateLEDonT199(false, false);
                activateLEDonT199(false, true);
            }
        }
    }

    public void setUserIdToFollow(int userId) {
        this.userIdToFollow = userId;
    }

    public int getUserIdToFollow() {

        return userIdToFollow;
    }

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
        if (PTTService.mPTTBluetoothService != null && PTTService.mPTTBluetoothService.getState() != 0) {
            PTTService.mPTTBluetoothService.stop();
        }
        PTTService.mPTTBluetoothService = mPTTBluetoothService;
    }

    public PTTBluetoothService getPTTBluetoothService() {
        return mPTTBluetoothService;
    }

    public BLEServiceTIP getPTTBLEService() {
        if (mPTTBLEService == null)
            return startBLEService();
        return mPTTBLEService;
    }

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
        return pttClient.getBusy() != 0;
    }

    public static boolean colorButton = false;

    public void showCallingState(final boolean callingState) {
        colorButton = callingState;
        if (display) {
            SessionController session = getCurrentSession();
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
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.drawable.speaker))
                                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                                .setSmallIcon(R.drawable.icon_statusbar);
                    } else {
                        builder.setSmallIcon(R.drawable.icon_statusbar);
                    }
                    builder.setLights(Color.GREEN, 500, 100);//green, 500 ms on, 100 ms off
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
        return currentSpeaker;
    }

    public void setLastSpeaker() {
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
                KATimer.purge();//avoid memory leak
            } catch (Exception e) {
                Log.e(TAG, "Exception while canceling ScreenActiveTimer " + e.toString());
            }
        }
        KATimer = null;
        KATask = null;
    }

    /**
     * Timer with few seconds to send silence tone to BT headset
     */
    Timer SilenceTimer;
    /**
     * Specified task so that it can be canceled
     */
    TimerTask SilenceTask;
    /**
     * Timer with 30 sec to send the screen-on message to the registered clients
     */
    Timer ScreenActiveTimer;
    /**
     * Specified task so that it can be canceled
     */
    TimerTask ScreenActiveTask;
    /**
     * Timer to read and broadcast the group channel after a delay
     */
    Timer RequestTimer;
    /**
     * Specified task so that it can be canceled
     */
    TimerTask RequestTask;
    /**
     * Inactivity Timer
     */
    private Timer InactivityTimer;
    /**
     * Inactivity TimerTask
     */
    private TimerTask InactivityReminderTask;
    /**
     * Brightness values written to the T780 LED files
     */
    public static final byte[] T780_LIGHT_ON = new byte[]{'2', '5', '5'};
    public static final byte[] T780_LIGHT_OFF = new byte[]{(byte) 48};
    /**
     * Minutes left after the inactivity notification until SOS is triggered
     */
    private int inactivityNotificationTimeLeft;
    /**
     * Specifies user stayed over the notification threshold
     */
    public static boolean activeInactivityWarning = false;

    public void getDefaultValues() {
        // Getting default value from resource file if property not set.
        if (pttClient.getProperty("ptt.sound.volume.voice.local") == null)
            pttClient.setProperty("ptt.sound.volume.voice.local",
                    getString(R.string.pref_ptt_volume_value));
        if (pttClient.getProperty("ptt.sound.volume.boost.local") == null)
            pttClient.setProperty("ptt.sound.volume.boost.local",
                    getString(R.string.ptt_sound_boost_value));
        if (pttClient.getProperty("ptt.sound.mic.boost") == null)
            pttClient.setProperty("ptt.sound.mic.boost",
                    getString(R.string.ptt_sound_mic_boost_value));
        if (pttClient.getProperty("pref_autologin") == null)
            pttClient.setProperty("pref_autologin",
                    getString(R.string.pref_autologin_value));
        if (pttClient.getProperty("pref_autostart") == null)
            pttClient.setProperty("pref_autostart",
                    getString(R.string.pref_autostart_value));
        if (pttClient.getProperty("ptt.app.to.foreground") == null)
            pttClient.setProperty("ptt.app.to.foreground",
                    getString(R.string.ptt_app_to_foreground_value));
        if (pttClient.getProperty("ptt.app.to.noKeyGuard") == null)
            pttClient.setProperty("ptt.app.to.noKeyGuard",
                    getString(R.string.ptt_app_to_noKeyGuard_value));
        if (pttClient.getProperty("pref_gps_reminder") == null)
            pttClient.setProperty("pref_gps_reminder",
                    getString(R.string.pref_gps_reminder_value));
        if (pttClient.getProperty("pref_timestamps") == null)
            pttClient.setProperty("pref_timestamps",
                    getString(R.string.pref_timestamps_value));
        if (pttClient.getProperty("user.ptt.gui.geoMapPanel.ShowContacts") == null)
            pttClient.setProperty("user.ptt.gui.geoMapPanel.ShowContacts",
                    getString(R.string.pref_show_contacts_value));
        if (pttClient.getProperty("exclude_map") == null)
            pttClient.setProperty("exclude_map",
                    getString(R.string.exclude_map));
        // If group creation is not permitted, always force the default value
        if (!Boolean.parseBoolean(getResources().getString(
                R.string.group_create_permission)))
            pttClient.setProperty("ptt.group.creation",
                    getString(R.string.group_create_default));
        // Otherwise set the default value only if the property is not set yet
        else if (pttClient.getProperty("ptt.group.creation") == null)
            pttClient.setProperty("ptt.group.creation",
                    getString(R.string.group_create_default));
        if (pttClient.getProperty("pref_group_subscription") == null)
            pttClient.setProperty("pref_group_subscription",
                    getString(R.string.pref_group_subscription));
        if (pttClient.getProperty("user.lbs.method") == null)
            pttClient.setProperty("user.lbs.method",
                    getString(R.string.user_lbs_method));
        if (pttClient.getProperty("ptt.keepalive") == null)
            pttClient.setProperty("ptt.keepalive",
                    getString(R.string.ptt_keepalive_value));
        if (pttClient.getProperty("screen.active") == null)
            pttClient.setProperty("screen.active",
                    getString(R.string.screen_active_value));
        if (pttClient.getProperty("ptt.sound.outgoingcall.start") == null)
            pttClient.setProperty("ptt.sound.outgoingcall.start",
                    getString(R.string.ptt_sound_outgoingcall_value));
        if (pttClient.getProperty("user.ptt.gui.geoMapPanel.center") == null)
            pttClient.setProperty("user.ptt.gui.geoMapPanel.center", "true");
        if (pttClient.getProperty("hidden_interface") == null)
            pttClient.setProperty("hidden_interface",
                    getString(R.string.hidden_interface));
        if (pttClient.getProperty("ptt_imsi_login") == null)
            pttClient.setProperty("ptt_imsi_login",
                    getString(R.string.ptt_imsi_login));
        if (pttClient.getProperty("ptt_sound_group_announcement") == null)
            pttClient.setProperty("ptt_sound_group_announcement",
                    getString(R.string.ptt_sound_group_announcement));
        if (pttClient.getProperty("pref_duplex_toggle") == null) {
            pttClient.setProperty("pref_duplex_toggle",
                    getString(R.string.pref_duplex_toggle_value));
        }
    }

    /**
     * Send silence to allow Bluetooth or GPIO headset to stay on
     *
     * @param fromStartUp whether the silence production should be (re)started
     */
    public void produceSilence(boolean fromStartUp, int silenceCharacterInterval) {
        if (fromStartUp) {
            cancelSilenceProduction();
            SilenceTimer = new Timer();
            SilenceTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        PTTService.getInstance().getClient().getAudioFactory().playTone(silenceTone, false);
                    } catch (Exception e) {
                        Log.e(TAG, "BTKeepAlive writing exception", e);
                    }
                }
            };
            SilenceTimer.schedule(SilenceTask, 1900, silenceCharacterInterval);
        }
    }

    /**
     * Cancel the silence production
     */
    public void cancelSilenceProduction() {
        if (SilenceTask != null) {
            SilenceTask.cancel();
        }
        if (SilenceTimer != null) {
            try {
                SilenceTimer.cancel();
                SilenceTimer.purge();
            } catch (Exception e) {
                Log.e(TAG, "Exception while canceling ScreenActiveTimer " + e.toString());
            }
        }
        SilenceTask = null;
        SilenceTimer = null;
    }

    public void scheduleScreenOnTimer() {
        Log.d(TAG, "ScreenActiveSchedules Timer");
        //check if the previous screenactive has been scheduled then the timer is cancelled and again timer is rescheduled.
        if (ScreenActiveTimer == null) {
            ScreenActiveTimer = new Timer();
            ScreenActiveTask = new TimerTask() {
                @Override
                public void run() {
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            if (!(Build.MODEL.equals("INRICO-TM7") || Build.MODEL.equals("TM7") || Build.MODEL.equals("TM-7PLUS"))) {
                                mClients.get(i).send(Message.obtain(null, MSG_SCHEDULE_SCREEN_TIMER, 0));
                            }
                        } catch (Exception e) {
                            // The client is dead.
                            Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                            mClients.remove(i);
                        }
                    }
                }
            };
            try {
                ScreenActiveTimer.schedule(ScreenActiveTask, 30000);
            } catch (Exception e) {
                Log.e(TAG, "Exception occured while scheduling ScreenActiveTimer " + e);
            }
        } else {
            cancelScreenOnTimer();
            scheduleScreenOnTimer();
        }
    }

    public void cancelScreenOnTimer() {
        if (ScreenActiveTask != null) {
            ScreenActiveTask.cancel();
        }
        if (ScreenActiveTimer != null) {
            try {
                ScreenActiveTimer.cancel();
                ScreenActiveTimer.purge();
            } catch (Exception e) {
                Log.e(TAG, "Exception while canceling ScreenActiveTimer " + e.toString());
            }
            ScreenActiveTask = null;
            ScreenActiveTimer = null;
        }
    }

    public boolean initializeInactivityTimer() {
        inactivityMode = getClient().getIntProperty("ptt.inactivity.mode", 0);
        inactivityNotificationTime = getClient().getIntProperty("ptt.inactivity.notification.time", 0);
        inactivityNotificationRepetitionTime = getClient().getIntProperty("ptt.inactivity.notification.repetition.time", 0);
        inactivitySOSTime = getClient().getIntProperty("ptt.inactivity.sos.time", 0);
        inactivityTimerActive = inactivityMode > 0 || inactivityNotificationTime > 0 || inactivitySOSTime > 0;
        Log.d(TAG, "InactivityTimer initialize is active " + inactivityTimerActive + " notification after " + inactivityNotificationTime + "min, sos after " + inactivitySOSTime + " min");
        return inactivityTimerActive;
    }

    public void scheduleInactivityTimer(boolean isStartUp) {
        if (InactivityTimer == null) {
            initializeInactivityTimer();
            activeInactivityWarning = false;
            Log.d(TAG, "triggered initialize cancel activity reminder");
            int indexOfInactivityLong = messagesToShow.indexOf(MSG_SHOW_ACTIVITY_REMINDER);
            if (indexOfInactivityLong >= 0) {
                messagesToShow.remove(indexOfInactivityLong);
            }
            Log.d(TAG, "Inactivity Timer not initialized");
            InactivityTimer = new Timer();
            InactivityReminderTask = new TimerTask() {
                @Override
                public void run() {
                    showInactivityWarning();
                }

            };
            try {
                int timeToWaitMinutes = inactivityNotificationTime > 0 ? inactivityNotificationTime : inactivitySOSTime;
                if (timeToWaitMinutes > 0 && (inactivityNotificationRepetitionTime > 0 || inactivitySOSTime > 0)) {
                    InactivityTimer.schedule(InactivityReminderTask, timeToWaitMinutes * 60 * 1000, 60 * 1000);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception occured while scheduling ScreenActiveTimer " + e);
            }
        } else if (isStartUp) {
            triggerNotification(MSG_CANCEL_ACTIVITY_REMINDER);
            cancelInactivityTimer();
            scheduleInactivityTimer(true);
        } else {
            Log.d(TAG, "Inactivity Timer already initialized");
        }
    }

    private void showInactivityWarning() {
        bringToForeground();
        //first show negative notification icon
        if (!activeInactivityWarning) {
            activeInactivityWarning = true;
            if (inactivityNotificationTime > 0) {
                //set the timer length for SOS after the notification sign was shown
                if (inactivitySOSTime > 0) {
                    inactivityNotificationTimeLeft = inactivitySOSTime - inactivityNotificationTime;
                }
                Log.d(TAG, "triggered inactivity notification");
                int indexOfInactivityL = messagesToShow.indexOf(MSG_CANCEL_ACTIVITY_REMINDER);
                if (indexOfInactivityL >= 0)
                    messagesToShow.remove(indexOfInactivityL);
                triggerNotification(MSG_SHOW_ACTIVITY_REMINDER);
                playInactivityNotificationSound();
            } else {
                inactivityNotificationTimeLeft = 0;
            }
        } else {
            inactivityNotificationTimeLeft = inactivityNotificationTimeLeft - 1;
        }
        //trigger SOS once the remaining time is used up, otherwise repeat the sound if due
        if (inactivitySOSTime > 0 && inactivityNotificationTimeLeft <= 0) {
            scheduleSOS();
        } else if (inactivityNotificationRepetitionTime > 0 && ((System.currentTimeMillis() - timeNotificationSound) / 1000) >= inactivityNotificationRepetitionTime) {
            playInactivityNotificationSound();
        }
    }

    private void playInactivityNotificationSound() {
        timeNotificationSound = System.currentTimeMillis();
        //initialize textToSpeech
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(getApplicationContext(),
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            Log.d(TAG, "received intent textToSpeech status " + status);
                            if (status == TextToSpeech.SUCCESS) {
                                successfullyInitialized = true;
                            } else {
                                successfullyInitialized = false;
                                Log.d(TAG, "TTS not ready, status " + status);
                            }
                        }
                    }
            );
        }
        getClient().getAudioFactory().playTone(ToneGenerator.getSosToneShort(), true);
        if (successfullyInitialized) {
            //wait for the SOS tone to finish before speaking
            try {
                Log.e(TAG, "SOS Tone Length sleep 450");
                Thread.sleep(450);
                Log.e(TAG, "SOS Tone Length slept450");
            } catch (Exception e) {
                Log.e(TAG, "Thread waiting for SOS Tone to complete was interrupted " + e);
            }
            //set notification volume to max
            int currentVolume = AndroidAudioRecorder.audioService.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            Log.d(TAG, "SOS volume not " + currentVolume);
            try {
                if (AndroidAudioRecorder.audioService.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) != currentVolume)
                    AndroidAudioRecorder.audioService.setStreamVolume(AudioManager.STREAM_NOTIFICATION, AndroidAudioRecorder.audioService.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            } catch (Exception e) {
                Log.e(TAG, "change of notification stream volume not allowed");
            }
            String messageToSpeak = "Warning";
            textToSpeech.speak(messageToSpeak, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(speechRequestNo));
            speechRequestNo = speechRequestNo + 1;
            try {
                if (AndroidAudioRecorder.audioService.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) != currentVolume)
                    AndroidAudioRecorder.audioService.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentVolume, 0);
            } catch (Exception e) {
                Log.e(TAG, "change of notification stream volume not allowed");
            }
        }
    }

    private void scheduleSOS() {
        int indexOfInactivityL = messagesToShow.indexOf(MSG_SHOW_ACTIVITY_REMINDER);
        if (indexOfInactivityL >= 0)
            messagesToShow.remove(indexOfInactivityL);
        activeInactivityWarning = false;
        triggerNotification(MSG_CANCEL_ACTIVITY_REMINDER);
        Log.d(TAG, "triggered SOS cancel activity reminder");
        (PTTService.getInstance()).startSosSession();
    }

    public void cancelInactivityTimer() {
        Log.d(TAG, "Inactivity Timer canceled");
        if (InactivityReminderTask != null) {
            InactivityReminderTask.cancel();
        }
        if (InactivityTimer != null) {
            try {
                InactivityTimer.cancel();
                InactivityTimer.purge();
            } catch (Exception e) {
                Log.e(TAG, "Exception while canceling LoneWorkerTimer " + e.toString());
            }
            InactivityReminderTask = null;
            InactivityTimer = null;
        }
    }

    public void showRequest(int requestMode, int delay) {
        cancelShowGroupRequests();
        RequestTimer = new Timer();
        RequestTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")) {
                        updateGroupChannel();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "showOpenGroupRequests writing exception", e);
                }
            }
        };
        RequestTimer.schedule(RequestTask, delay);
    }

    public void cancelShowGroupRequests() {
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

    /**
     * Reads the T199 knob channel from storage, stores it in activeChannelT199 and broadcasts it
     */
    public void updateGroupChannel() {
        File baseDirectory = Environment.getExternalStorageDirectory();
        Log.d(TAG, "File external storage " + baseDirectory);
        File sdcardLocation = new File(baseDirectory, "/AirTalkee/data/knob.txt");
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(sdcardLocation));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
            Log.e(TAG, "Read file from storage ");
        } catch (Exception e) {
            Log.e(TAG, "Failed to read file from storage " + e.toString());
        }
        try {
            activeChannelT199 = Integer.parseInt(text.toString());
            Log.d(TAG, "read channel from file " + sdcardLocation + " channeltext " + text);
            final Intent knobIntent = new Intent("com.dfl.knob");
            knobIntent.putExtra("frequencyNum", activeChannelT199);

            Log.i(TAG, "nothing send T199 Intent " + knobIntent.getExtras().get("frequencyNum"));
            sendBroadcast(knobIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse text to int " + e);
        }
    }

    public void activateLEDonT199(final boolean activate, boolean isGreenLED) {
        String cmdString = isGreenLED ? "green" : "red";
        String ledCmd = activate ? "led.on" : "led.off";
        final String cmd = "com.dfl." + cmdString + ledCmd;
        final Intent LEDIntent = new Intent(cmd);
        ScheduledExecutorService worker =
                Executors.newScheduledThreadPool(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    sendBroadcast(LEDIntent);
                } catch (Exception e) {
                    Log.e(TAG, "LEDTask writing exception", e);
                }
            }

        };

        ScheduledFuture<?> future = worker.schedule(task, 50, TimeUnit.MILLISECONDS);
        // Wait for task to be done
        while (future.isDone() == false) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        worker.shutdown();
    }

    /**
     * @param shouldLight an array of boolean that defines the state. 0 is red (alarm), 1 is green (notification), 2 is blue (intercom connected)
     */
    public static void activateLEDonT780(boolean[] shouldLight) {
        try {
            //If no LED is requested, light blue when connected and red otherwise
            if (Arrays.equals(shouldLight, new boolean[]{false, false, false})) {
                shouldLight[(getInstance().getClient().isConnected()) ? 2 : 0] = true;
            }
            String colorPath;
            byte[] colorBrightness;
            for (int i = 0; i < shouldLight.length; i++) {
                colorBrightness = shouldLight[i] ? T780_LIGHT_ON : T780_LIGHT_OFF;
                colorPath = i == 2 ? "/sys/class/leds/blue/brightness" : i == 1 ? "/sys/class/leds/green/brightness" : "/sys/class/leds/red/brightness";
                FileOutputStream fileOutputStream = new FileOutputStream(colorPath);
                Log.d("PTTService", "activateLEDonT780 write " + colorPath + " value " + colorBrightness);
                fileOutputStream.write(colorBrightness);
                fileOutputStream.close();
            }
        } catch (Exception e) {
            Log.e("PTTService", "setting color on TE780 did not work " + e);
        }
    }

    public void sendIntent(Intent intent) {
        intent.putExtra("packageNameOfSender", packageName);
        sendBroadcast(intent);
    }

    class IncomingHandler extends Handler { // Handler of incoming messages from clients.

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                //Message sent to the service from client
                case MSG_REGISTER_CLIENT:
                    //Register the client's messenger so that it receives messages from the service
                    mClients.add(msg.replyTo);
                    break;

                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;

                case MSG_EXIT:
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            mClients.get(i).send(Message.obtain(null, MSG_ON_DESTROY, 0));
                        } catch (Exception e) {
                            // The client is dead.
                            Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                            mClients.remove(i);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * Binder handed to local clients
     */
    public class LocalBinder extends Binder {
        public PTTService getService() {
            // Return this service instance so clients can call its public methods
            return PTTService.this;
        }

        //Return the messenger for this service to send to the client
        public IBinder getMessenger() {
            return mMessenger.getBinder();
        }
    }
}

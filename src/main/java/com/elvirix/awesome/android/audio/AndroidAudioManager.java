/*
 * Controls audio routing, stream volume, audio mode and Bluetooth or wired headset state for a
 * push-to-talk client, and runs a polling loop that starts calls. The constructor reads client
 * properties, picks the volume stream, saves its volume and registers one receiver on a
 * HandlerThread for adapter, headset, plug and SCO broadcasts. Callers bracket each playback or
 * recording with setSpeaker and releaseSpeaker. The first request schedules setSpeakerDelayed and
 * the last release schedules releaseSpeakerDelayed, each on its own Timer and under the shared
 * speakerLock. Most state is static, so all instances and the broadcast thread share it. run()
 * acts on startCallFlag, which is set outside this class.
 */
package com.elvirix.awesome.android.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import androidx.media.VolumeProviderCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.T620Activity;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTPlatform;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends Thread so that start() runs the call-start loop in run(). The loop ends once the static
 * destroy flag is true, which destroyManager sets.
 */
public class AndroidAudioManager extends Thread{
  
  
  private final String TAG = getClass().getSimpleName();
  
  /**
   * Audio types are negative so that setSpeaker and setTargetVolume can tell them apart from
   * non-negative raw volume values, which setTargetVolume applies directly.
   */
  public final static int AUDIO_TYPE_PLAYING = -1;
  
  public final static int AUDIO_TYPE_RECORDING = -2;

  public final static int AUDIO_TYPE_NONE = -3;

  /**
   * Passed by adjustVolume. setTargetVolume ignores it while countAudio is zero or less, so a
   * volume key press with no active audio only stores the setting.
   */
  public final static int AUDIO_TYPE_VOLUME_CHANGED = -4;
  
  //BT Manager vars
  
  /**
   * Headset connection state action (API 11 and higher)
   */
  public static final String ACTION_HEADSET_STATE_CHANGED_API11 = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";
  
  /**
   * Headset connection state extra (API 11 and higher)
   */
  public static final String EXTRA_HEADSET_STATE_API11 = "android.bluetooth.profile.extra.STATE";
  
  /**
   * Headset connection state action (API 8)
   */
  public static final String ACTION_HEADSET_STATE_CHANGED_API8 = "android.bluetooth.headset.action.STATE_CHANGED";
  
  /**
   * Headset connection state extra (API 8)
   */
  public static final String EXTRA_HEADSET_STATE_API8 = "android.bluetooth.headset.extra.STATE";
  
  /**
   * Last received headset state
   */
  public static int HEADSET_STATE = AndroidAudioManager.INVALID;

  /**
   * Disconnected headset
   */
  static final int STATE_HEADSET_DISCONNECTED = 0;

  /**
   * Connecting headset
   */
  static final int STATE_HEADSET_CONNECTING = 1;
  
  /**
   * Connected headset
   */
  static final int STATE_HEADSET_CONNECTED  = 2;
  
  /**
   * Headset error state
   */
  static final int STATE_HEADSET_ERROR      = -1;
  
  /**
   * Constant used to ensure SCO is disconnected
   */
  static final int SCO_AUDIO_STATE_DISCONNECTED = 0;
  
  /**
   * Constant used to ensure SCO is connected
   */
  static final int SCO_AUDIO_STATE_CONNECTED = 1;
  
  /**
   * SCO error state
   */
  static final int SCO_AUDIO_STATE_ERROR = -1;
  
  /**
   * SCO audio state intents
   */
  public static final String ACTION_SCO_AUDIO_STATE_CHANGED = "android.media.SCO_AUDIO_STATE_CHANGED";
  /**
   * Handled like ACTION_SCO_AUDIO_STATE_CHANGED: the receiver passes all three SCO and headset
   * audio actions to handleScoAction.
   */
  public static final String ACTION_SCO_AUDIO_STATE_UPDATED = "android.media.ACTION_SCO_AUDIO_STATE_UPDATED";
  /**
   * Read first by handleScoAction. EXTRA_HEADSET_AUDIO_STATE is read only when this one is
   * missing.
   */
  public static final String EXTRA_SCO_AUDIO_STATE   = "android.media.extra.SCO_AUDIO_STATE";
  public static final String ACTION_HEADSET_AUDIO_STATE_CHANGED = "android.bluetooth.headset.action.AUDIO_STATE_CHANGED";
  public static final String EXTRA_HEADSET_AUDIO_STATE = "android.bluetooth.profile.extra.AUDIO_STATE";
  

  /**
   * Percentage from the last getTargetVolume call inside setTargetVolume. getTargetVolume caps it
   * at 200.
   */
  public volatile int targetVolume;
  /**
   * Delay in milliseconds before the release task runs. TeamCom brands in MODE_IN_CALL use a fixed
   * 1000 ms instead.
   */
  public volatile int timer = 10;
  /**
   * Signal volume saved just before the btfixace tone is played muted. The next release with
   * acebugfix set restores it.
   */
  public static int savedSGVolume;

  /**
   * True from the first setSpeaker until the release task clears it with countAudio at zero or
   * below. While it is true, further setSpeaker calls only adjust routing or volume and schedule
   * nothing.
   */
  private volatile Boolean setSpeakerRequested = false;
 
  /**
   * Polled by waitForSpeaker. Set when setup finishes on non-Bluetooth routing, or when the SCO
   * connected broadcast arrives. Cleared at the end of each release so the next setup task runs
   * again.
   */
  private volatile boolean setSpeakerDone = false;
  /**
   * Set when a playback joins an active recording and routing was recomputed for it. The next
   * release task then only resets routing and returns, leaving mode and volumes alone.
   */
  private volatile boolean playOutgoing;
  
  /**
   * Locking structure for diverse threads which call setSpeaker/releaseSpeaker inparallel
   */
  public final static Lock speakerLock = new ReentrantLock();

  /**
   * Holds an AudioManager mode or USE_AUDIO_MODE_NONE. setUseAudioMode recomputes it on each
   * setup, and releaseSpeakerDelayed uses it to decide whether the mode must be reset to normal.
   */
  public static int useAudioMode;
  /**
   * Values written to startCallFlag. run() consumes each one and resets the flag to CALL_TYPE_NONE
   * after one attempt.
   */
  public static final int CALL_TYPE_GROUP = 1;
  public static final int CALL_TYPE_SESSION = 2;
  public static final int CALL_TYPE_DISPATCHER = 3;

  public static final int CALL_TYPE_NONE = 0;

  /**
   * Routing states used by getDesiredAudioState, getCurrentAudioState and switchAudioRouting. NONE
   * turns the speakerphone off and stops SCO if it was in use.
   */
  private static final int USE_SPEAKERPHONE = 0;
  private static final int USE_WIRED = 1;
  private static final int USE_BLUETOOTH = 2;

  /**
   * INVALID marks savedAudioState as not yet recorded. switchAudioRouting does nothing while it
   * holds this value.
   */
  private static final int DEFAULT_AUDIO_STATE = USE_SPEAKERPHONE;
  private static final int NONE = -1;
  private static final int INVALID = -2;
  
  static final int USE_AUDIO_MODE_NORMAL = 0;
  static final int USE_AUDIO_MODE_VOICE_CALL = 2;
  static final int USE_AUDIO_MODE_IN_COMMUNICATION = 3;
  
  /**
   * With this value setSpeakerDelayed leaves the platform mode unchanged, and
   * releaseSpeakerDelayed does not reset it.
   */
  static final int USE_AUDIO_MODE_NONE = -1;
    
  /**
   * Routing chosen by the last setup. setAudioStream reads it to pick stream 6 for Bluetooth, and
   * releaseSpeakerDelayed sets it back to NONE.
   */
  public static int currentAudioState = DEFAULT_AUDIO_STATE;

  /**
   * Routing in place before a switch. switchAudioRouting compares against it to decide whether to
   * stop SCO or change the speakerphone, and each release resets it to INVALID.
   */
  private static int savedAudioState = INVALID;
  /**
   * Device numbers stored by setDeviceType. LINTECH and PTT100 force MODE_NORMAL for Bluetooth.
   * LINTECH also enables one SCO reconnect and turns off the outgoing tone properties.
   */
  static final int DEVICE_UNKNOWN = 0;
  static final int DEVICE_PTT100 = 1;
  static final int DEVICE_LINTECH = 2;
  static final int DEVICE_SAVOX = 3;
  
  private static int deviceType = DEVICE_UNKNOWN;
  
  private PTTService pttService;

  /**
   * The Android Audio service
   */
  private AudioManager audioService;
  
  /**
   * Two separate Timer threads, so setup tasks run one after another, and release tasks do too.
   * Tasks from both timers can still overlap and therefore contend for speakerLock.
   */
  private static Timer setSpeakerTimer = new Timer();
  private static Timer releaseSpeakerTimer = new Timer();

  /**
   * Set from the ptt.bluetooth.use.headset property by setHeadsetUsage. The btfixace release path
   * also forces it, so a headset is ignored while the muted tone plays.
   */
  public static boolean useHeadset;

  /**
   * Set after the btfixace tone was played. The following release restores the signal volume and
   * clears it.
   */
  private static boolean acebugfix = false;
  public static boolean acecallstart = false;
  private static boolean btfixlower11 = false;
  public boolean btfixhigher11 = false;
  /**
   * Chosen in setBluetoothOptions from ptt.bluetooth.option3 or by device model. When the released
   * routing was Bluetooth, releaseSpeakerDelayed plays a muted error tone.
   */
  private static boolean btfixace = false;
  public int startCallFlag = 0;
  
  private static boolean doacebugfix = false;
  public static boolean btfixacesignal = false;
  /**
   * Both model checks are evaluated once, when the class loads. For these devices setAudioStream
   * uses STREAM_DTMF whenever Bluetooth routing does not apply.
   */
  private static boolean ruggear = "RG220".equals(Build.MODEL) || "RG500".equals(Build.MODEL);
  private static boolean titan = Build.MODEL.toLowerCase(Locale.ENGLISH).contains("titan");
  /**
   * When true, handleScoAction sets the SCO stream to the raw value 100 on connect. Otherwise it
   * applies the playback target volume.
   */
  public volatile static boolean callstarted = false;
  public static boolean internalspeaker = false;
  /**
   * Static, so destroyManager on any instance ends the run loop. The constructor clears it.
   */
  public static boolean destroy = false;
  public static boolean micBoost = true;
  /**
   * When true, the SCO stream may be set to its maximum step. Otherwise setTargetVolume keeps it
   * one step lower.
   */
  public static boolean BTMicBoost = false;

  /**
   * Highest percentage allowed with volume boost. The constructor sets 200 for the EasyTalk brands
   * and 160 for all others.
   */
  static int MAX_VOLUME = 160; 
  
  /**
   * Read from AudioManager in the constructor. startBluetoothSco does nothing while it is false.
   */
  private boolean BTscoAvailable = false;
  private static final boolean DEBUG = true;
  private static final boolean DEBUG_CALL = false;
  
  /**
   * Saved volume per audio stream, used to reset the volume when no audio
   * action needs the stream anymore. -1 marks that nothing is saved.
   */
  public static int[] savedStreamVolumes = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
  /**
   * Stream whose volume setTargetVolume changes, chosen by setAudioStream. Every stream number
   * assigned here (0, 1, 3, 6, 8) is below 9, the length of savedStreamVolumes, which it indexes.
   */
  public volatile static int audioStream = AudioManager.STREAM_VOICE_CALL;
  
  /**
   * flag that marks bt headset is actively used
   */
  public volatile static boolean BTinUse = false;
  
  /**
   * flag that marks wired headset is actively used
   */
  public volatile static boolean headSetInUse = false;
  
  /**
   * Marks that the SCO audio connection is established
   */
  public volatile static boolean BTconnected = false;
  
  /**
   * Marks that BluetoothAdapter has acquired rx/tx
   */
  public volatile static boolean BTacquired = false;
  
  /**
   * Allows one LINTECH SCO reconnect per connection. handleScoAction clears it after a reconnect
   * and sets it again on each connect.
   */
  public static boolean firstBTdisconnect = true;
  
  /**
   * Counter for recording/playback actions shared for all audio actions
   */
  public volatile static int countAudio = 0;
  
  /**
   * Counter only for playback actions, used to manage stop audiomode
   */
  public volatile static int countPlayer = 0;
  
  /**
   * Counter only for recording actions, used to manage stop audiomode
   */
  public volatile static int countRecorder = 0;
  
  /**
   * Replaced on every setAudioStream call, so its range and start value follow the current boost
   * settings.
   */
  private VolumeProviderCompat myVolumeProvider;
  /**
   * Kept so the previous toast can be cancelled. Repeated volume presses then show only the newest
   * value.
   */
  private Toast latestToast;
  
  /**
   * Media session used for remote volume handling
   */
  private final MediaSessionCompat mediaSession;
  
  /**
   * Thread for processing Broadcast onReceive outside of main thread while BT synchronisation
   */
  HandlerThread btHandlerThread;


  /**
   * Setup order matters here. The service instance must already hold a client, because the
   * property reads below go through it. The stream is chosen before its volume is saved, and the
   * receivers are registered last on their own looper thread.
   */
  public AndroidAudioManager(AudioManager aS, MediaSessionCompat mS) {
    if (DEBUG) Log.d(TAG, "AndroidAudioManager created");
    // Static, so a new manager must clear it, or its run loop would exit at once after an earlier
    // destroyManager.
    destroy = false;
    //get AudioManager
    this.pttService = PTTService.getInstance();
    this.audioService = aS;
    this.mediaSession = mS;
    // a Headset with microphone can be used for calls.
    setUseAudioMode();
    if (DEBUG) Log.d(TAG, "useAudioMode is " + useAudioMode + " BT available: " + BTscoAvailable);
    
    //initialize BT
    BTscoAvailable = audioService.isBluetoothScoAvailableOffCall();


    setHeadsetUsage();
    // A negative argument makes setInternalSpeaker read ptt.sound.internalspeaker instead of
    // taking an explicit value.
    setInternalSpeaker(-1);
    
    /*
     * Initialize AudioManager and Bluetooth vars
     */
    setAudioStream(AndroidAudioManager.AUDIO_TYPE_NONE);
    
    // Stores the stream's starting volume, so a release that happens before any setup can restore
    // it.
    AndroidAudioManager.savedStreamVolumes[AndroidAudioManager.audioStream] 
        = audioService.getStreamVolume(AndroidAudioManager.audioStream);
    if (DEBUG) Log.d(TAG, "STREAMVOLUME AAMconst reset to stream " 
        + AndroidAudioManager.audioStream + " saved " 
        + AndroidAudioManager.savedStreamVolumes[AndroidAudioManager.audioStream]);
    
    setBluetoothOptions();
    
    // Initialize Service Filter for all BT/AudioManager actions
    final IntentFilter btBroadcastFilter = new IntentFilter(bluetoothAdapterStateChange);
    // The adapter filter also takes both headset connection actions and the wired plug action. SCO
    // audio actions go into a second filter.
    btBroadcastFilter.addAction(ACTION_HEADSET_STATE_CHANGED_API8);
    btBroadcastFilter.addAction(ACTION_HEADSET_STATE_CHANGED_API11);
    btBroadcastFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    final IntentFilter btBroadcastHeadsetFilter = new IntentFilter(ACTION_SCO_AUDIO_STATE_CHANGED);
    btBroadcastHeadsetFilter.addAction(ACTION_SCO_AUDIO_STATE_UPDATED);
    btBroadcastHeadsetFilter.addAction(ACTION_HEADSET_AUDIO_STATE_CHANGED);

    // Broadcasts report only changes, so the current headset profile state is queried once to
    // initialise BTinUse.
    testHeadsetConnection();

    // handler thread for broadcast
    btHandlerThread = new HandlerThread("AndroidBluetoothAudioHandler");
    // The looper must run before getLooper, which waits for it. Both registrations use this
    // handler, so onReceive runs off the main thread, one intent at a time.
    btHandlerThread.start();
    Looper myLooper = btHandlerThread.getLooper();
    Handler myHandler = new Handler(myLooper);
    pttService.registerReceiver(btStateReceiver, btBroadcastFilter, null, myHandler);
    pttService.registerReceiver(btStateReceiver, btBroadcastHeadsetFilter, null, myHandler);


    // EasyTalk brands allow boosted volume up to 200 percent, and all other brands up to 160.
    if (!(pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK) ||
          pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI) ||
          pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_UH) ||
          pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
          pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
          pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM))) {
      MAX_VOLUME = 160;
    } else {
      MAX_VOLUME = 200;
    }
    
    // Starts the optional Bluetooth and BLE services at creation. The receiver repeats this when
    // the adapter turns on.
    if (getClient().getBoolProperty("ptt.bluetooth.autostart")) {
      pttService.startBluetoothService();
    }
    
    if (getClient().getBoolProperty("ptt_ble_autostart")) {
      pttService.startBLEService();
    }
  }

  private PTTClient getClient() {
    return pttService.getClient();
  }
  /******************************************************************BT*****************************************************************/
  
  public final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
    
    // Dispatches on the intent action. Adapter state, headset connection, SCO audio and wired plug
    // each take their own branch, and any other action is ignored.
    @Override
    public void onReceive(Context context, Intent intent) {
      if (DEBUG) Log.d(TAG, "btIntentReceiver received intent " + intent.getAction());
      if (bluetoothAdapterStateChange.equals(intent.getAction())) {
        // local Bluetooth adapter
        if (DEBUG) Log.i(TAG, "+++ BROADCAST RECEIVED (ACTION_STATE_CHANGED) +++");
        // STATE_OFF and STATE_TURNING_ON change nothing. The services are only stopped once the
        // adapter starts turning off.
        switch (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE)) {
          case BluetoothAdapter.STATE_OFF:
          case BluetoothAdapter.STATE_TURNING_ON:
          {
            break;
          }
          case BluetoothAdapter.STATE_ON:
          {
            // The adapter came back on, so the optional services are started again under the same
            // properties as in the constructor.
            if (getClient().getBoolProperty("ptt.bluetooth.autostart")) {
              pttService.startBluetoothService();
            }
            if (getClient().getBoolProperty("ptt_ble_autostart")) {
              pttService.startBLEService();
            }
            break;
          }
          case BluetoothAdapter.STATE_TURNING_OFF:
          { 
            // Marks the headset as unavailable so getDesiredAudioState stops choosing Bluetooth.
            // Then it stops both services and clears their static references, so autostart can
            // create new ones.
            setBluetoothAdapterState(false);
            if (PTTService.mPTTBluetoothService != null) {
              pttService.phoneconnected=false;
              PTTService.mPTTBluetoothService.stop();
              PTTService.mPTTBluetoothService = null;
              Log.i(TAG, "Bluetooth Service stopped");
            }
            if (PTTService.mPTTBLEService != null) {
              PTTService.mPTTBLEService.close();
              PTTService.mPTTBLEService.stopSelf();
              PTTService.mPTTBLEService = null;
            }
            break;
          }
          default:
          {
            Log.e(TAG, "Unexpected Bluetooth.Adapter State");
            break;
          }
        }
      } else if (bluetoothHeadsetStateChange.equals(intent.getAction())
           || ACTION_HEADSET_STATE_CHANGED_API11.equals(intent.getAction())) {
        if (DEBUG) Log.d(TAG, "received Extras " +  intent.getExtras());
        // Both the API 8 and API 11 headset connection actions reach handleHeadsetState, which
        // picks the matching extra key.
        handleHeadsetState(intent);
      } else if ((ACTION_SCO_AUDIO_STATE_CHANGED.equals(intent.getAction())
           || ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction()))
           || ACTION_HEADSET_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
        handleScoAction(intent);
      } else if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
        // Missing extras count as 0. A wired headset counts as usable only when state and
        // microphone are both 1. For example, headphones without a microphone (state 1, mic 0) set
        // headSetInUse to false.
        int state = 0;
        if (intent.hasExtra("state")) {
          state = intent.getIntExtra("state", -1);
        } 
        int microPhoneState = 0;
        if (intent.hasExtra("microphone")) {
          microPhoneState = intent.getIntExtra("microphone", -1);
        }
        Log.d(TAG, "waitFor wiredConnected state " + state + " mic " + microPhoneState);
        if (pttService != null) {
          if ((state == 1) && (microPhoneState == 1)) {
            headSetInUse = true;
            // The argument depends on the case: -1 with a headset microphone, 1 on TE300 devices
            // without it, and 0 otherwise.
            ToneGenerator.setStartOutgoingTone(-1);
          } else {
            headSetInUse = false;
            if (PTTService.deviceTE300) {
              ToneGenerator.setStartOutgoingTone(1);
            } else {
              ToneGenerator.setStartOutgoingTone(0); 
            }
          }
        }
      }
    
    }
    
    
  };
  
  
  /**
   * Intent used to broadcast AdapterStateChange
   */
  private static final String bluetoothAdapterStateChange = "android.bluetooth.adapter.action.STATE_CHANGED";

  /* Intent used to broadcast headset connection changed (API 8)*/
  private static final String bluetoothHeadsetStateChange = "android.bluetooth.headset.action.STATE_CHANGED";

  /**
   * Polls setSpeakerDone every 10 ms until the timeout passes. Example: timeout 500 ms, setup done
   * after 30 ms, playing over wired with the outgoing start tone enabled: the method sleeps a
   * further 350 ms (450 on TELO_TE590P) and returns true after about 380 ms. On Bluetooth it also
   * returns true once a call has started, even without setSpeakerDone. An interruption returns
   * false.
   */
  public boolean waitForSpeaker(long timeout, boolean play) {
    long start = System.currentTimeMillis();
    
    try {
      while (!setSpeakerDone && (System.currentTimeMillis() < (start + timeout))) {           
          Thread.sleep(10);
          if (DEBUG) {
            Log.d(TAG,
                "waitForSpeaker waited for setSpeakerDoneCond since "
                    + (System.currentTimeMillis() - start) + "ms");
          }
      }
 
      int waitTime = 350;
      if (android.os.Build.MODEL.equalsIgnoreCase("TELO_TE590P")) {
        waitTime = 450;
      }
      if (play && (getDesiredAudioState() == USE_WIRED)
          && pttService.getClient().getProperty("ptt.sound.outgoingcall.start", "false").equals("true")) {
        Thread.sleep(waitTime);
        if (DEBUG) Log.d(TAG, "waitForSpeaker waited for playback of wired " + (System.currentTimeMillis() - start) + "ms");
      }

      if (setSpeakerDone) {
        if (DEBUG) Log.i(TAG, "waitForSpeaker returned successful after " + (System.currentTimeMillis() - start));
        return true;
      } else if (AndroidAudioManager.currentAudioState == USE_BLUETOOTH) {
        if(PTTService.callStarted) {
          if (DEBUG) Log.i(TAG, "waitForSpeaker returned successful for BT after " + (System.currentTimeMillis() - start));
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
      
    } catch(Exception e) {
      Log.e(TAG, "waitForSpeaker was interrupted ", e);
    }
    return false;
  }
  
  /**
   * Polls about every 10 ms. Each non-zero startCallFlag triggers at most one call attempt, and
   * calling state is shown only when the start reports success.
   */
  @Override
  public void run() {
    if (DEBUG) Log.d(TAG, "Destroy is " + destroy);
    while(destroy == false) {
      Boolean isCalling = false;
      PTTClient client = pttService.getClient();
      // The client may not exist yet during service start. The loop waits without touching the
      // flag, so a request made meanwhile is handled once the client appears.
      if ( client == null ) {
        try {
          Log.w(TAG, "AndroidAudioManager is waiting for pttClient initialization");
          Thread.sleep(10);
        } catch (InterruptedException e) {
        }
      } else {
        ElvirixTabActivity tabActivity = ElvirixTabActivity.getInstance();
        switch (startCallFlag) {
          case CALL_TYPE_NONE: {
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            break;
          }  
          case CALL_TYPE_GROUP: {
            // Marks a call start in progress for other code while the controller is being called,
            // and is cleared after this case.
            PTTService.recorderInGeneration = true;
            if (PTTService.lockOrientation && tabActivity != null) {
              tabActivity.lockOrientation();
            }
            // Selects the hotkey behaviour. A missing property counts as 0 in this first check, so
            // the group-call branch runs. Value 1 starts a direct call, and any other value uses
            // the current session.
            if (client.getIntProperty("ptt.gui.hotkey.function", 0) == 0 ) {
              try{
                if (PTTService.getInstance().groupIdToAnswer != -1){
                  isCalling = pttService.getCallController().startDirectCall(0,
                      pttService.groupIdToAnswer, null);
                  // Clears the pending answer target so the next press starts a normal group call.
                  PTTService.getInstance().groupIdToAnswer = -1;
                } else {
                  isCalling = pttService.getCallController().startGroupCall();
                }
                if (isCalling == true) {
                  pttService.setLastSpeaker();
                }
              } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while trying to start a call " +  e);
              }
            } else if (client.getIntProperty("ptt.gui.hotkey.function", 1) == 1) {
              isCalling = pttService.getCallController().startDirectCall(2, 0);
            } else {
              // Only sessions of type 1 can start a call. Other session types play the error tone,
              // and with no session a dispatcher session is opened instead of calling.
              SessionController sCtrl = pttService.getCurrentSession();
              if (sCtrl != null) {
                if (sCtrl.getType() == 1) {
                  isCalling = sCtrl.startCall();
                } else {
                  pttService.getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
                  isCalling = false;
                }
              } else {
                pttService.startDispatcherSession();
                isCalling = false;
              }
              
            }
            PTTService.lastStartCallFlag = startCallFlag;
            PTTService.recorderInGeneration = false;
            // Cleared here, and in every other case too, so the same request cannot start a second
            // call on the next iteration.
            startCallFlag = AndroidAudioManager.CALL_TYPE_NONE;         
            break;
          }
          case CALL_TYPE_SESSION: {
            SessionController sCtrl = pttService.getCurrentSession();
            if (PTTService.lockOrientation && SessionDialogActivity.getInstance() != null) {
              SessionDialogActivity.getInstance().lockOrientation();
            }
            
            if (sCtrl != null) {
              isCalling = sCtrl.startCall();
            } else {
              isCalling = false;
            }
            PTTService.lastStartCallFlag = startCallFlag;
            startCallFlag = AndroidAudioManager.CALL_TYPE_NONE;
            break;
          }
          case CALL_TYPE_DISPATCHER: {
            if (PTTService.lockOrientation && tabActivity != null) {
              tabActivity.lockOrientation();
            }
            isCalling = pttService.getCallController().startDirectCall(2, -1);
            PTTService.lastStartCallFlag = startCallFlag;
            startCallFlag = AndroidAudioManager.CALL_TYPE_NONE;
            break;
          }
          // Unknown flag values are only recorded and cleared.
          default: {
            PTTService.lastStartCallFlag = startCallFlag;
            startCallFlag = AndroidAudioManager.CALL_TYPE_NONE;
            break;
          }
        }
        if (isCalling == true) {
         pttService.showCallingState(true);
        }
      }
    }
  }

  
  /**
   * Synchronized on this instance, the same monitor setSpeaker and releaseSpeaker hold. The nested
   * call from their blocks re-enters it.
   */
  private synchronized void setCounter(boolean raise) {
    countAudio = ((raise == true) ? countAudio+1 : countAudio-1);
  }
  
  private synchronized int getCounter() {
    return countAudio;
  }
  

  /**
   * enables Speaker to play/record as well as it adjusts volume.
   * Only first call is active till last release happens
   * 
   * @param aud use AUDIO_TYPE_PLAYING==-1 AUDIO_TYPE_RECORDING==-2 for known or other positive/negative values 
   * for predefined and target the volume to be set up on main audio Stream
   */
  public void setSpeaker(final int aud) {
    // When the client reports busy state 3, the request is dropped before any counter changes.
    if (PTTService.getInstance().getClient().getBusy() == 3) {
      return;
    }
    
    // Counters and the first-request test are updated in one block, so only one of several
    // parallel callers sees itself as first.
    boolean firstRequest;
    synchronized (this) {
      setCounter(true);

      countPlayer = (aud == AUDIO_TYPE_PLAYING) ? countPlayer+1 : countPlayer;
    
      countRecorder = (aud == AUDIO_TYPE_RECORDING) ? countRecorder+1: countRecorder;

      firstRequest = !setSpeakerRequested;
      setSpeakerRequested = true;
    }
    
    if (DEBUG) Log.d(TAG,  "countAudio setSpeaker " + countAudio);
    
    /*
     * First play/record without concurrent record/play
     * --> task has to be scheduled
     */
    if (firstRequest) {
      
      final TimerTask setSpeakerTask = new TimerTask() {
        public void run() {
          /*
           * Critical section as mini protection for paralell calls
           */
          try {
            if (DEBUG) Log.d(TAG, "setSpeakerTask tries to enter speakerLock");
            // Waits up to 1 s for a running release task. If the lock is not obtained the setup is
            // skipped and only logged.
            if (speakerLock.tryLock(1000, TimeUnit.MILLISECONDS)) {
              if (DEBUG) Log.d(TAG, "setSpeakerTask holds speakerLock");
              // Skips setup when a setup or an SCO connect has already marked the speaker ready.
              if (!setSpeakerDone) {
                setSpeakerDelayed(aud);
              }
            } else {
              Log.e(TAG, "setSpeakerTask could not acquire speakerLock");
            }
          } catch (Exception e) {
            Log.e(TAG, "setSpeaker semaphore was interrupted" + e);
          } finally {
            try {
              // Runs even when tryLock failed. The catch absorbs the exception that unlock then
              // throws.
              speakerLock.unlock();

            } catch (Exception e) {
              Log.e(TAG, "setSpeaker semaphore was interrupted" + e);
            }
          }
        }
      };
      // A delay of 0 runs the task on the timer thread as soon as possible. setSpeaker returns
      // before setup finishes, so callers use waitForSpeaker.
      setSpeakerTimer.schedule(setSpeakerTask, 0);
      Log.i(TAG,"setSpeakerDelayed() scheduled");
      
    } else {
      // Example: one recording is active (countRecorder 1) and the first playback arrives
      // (countPlayer 1). Routing is recomputed for it and playOutgoing marks the case for the next
      // release.
      if (countRecorder > 0 && countPlayer == 1) {
        playOutgoing = true;
        AndroidAudioManager.currentAudioState = getDesiredAudioState();
        switchAudioRouting(AndroidAudioManager.currentAudioState);   
      }  
      if (DEBUG) Log.d(TAG, "setTargetVolume setSpeaker volume predefined " + aud);
      // Repeated requests only reapply the volume for their type. A recording request returns at
      // once inside setTargetVolume.
      setTargetVolume(aud, AndroidAudioManager.audioStream);
    }
  }
  
  /**
   * Runs on the setup timer thread under speakerLock. The steps run in this order: save and switch
   * routing, choose the stream, save its volume, set the mode, apply the target volume. The stream
   * depends on the new routing, and the saved volume must be read before it is changed.
   */
  private void setSpeakerDelayed(int aud) {
      if (DEBUG) Log.d(TAG, "performing setSpeaker");


    // getCurrentAudioState never yields INVALID, so the switch below is not blocked by a missing
    // saved state.
    AndroidAudioManager.savedAudioState = getCurrentAudioState();

    AndroidAudioManager.currentAudioState = getDesiredAudioState();
        
    // A recording leaves speakerphone or NONE routing unchanged, while wired and Bluetooth routing
    // are switched for every type. For example, a recording with desired state USE_SPEAKERPHONE
    // (0) skips the switch, and one with USE_WIRED (1) performs it.
    if((aud != AUDIO_TYPE_RECORDING) || (currentAudioState > USE_SPEAKERPHONE)) {
      switchAudioRouting(AndroidAudioManager.currentAudioState);

      AndroidAudioManager.savedAudioState = AndroidAudioManager.currentAudioState;

    }
    

    setAudioStream(aud);
    

    
    AndroidAudioManager.savedStreamVolumes[AndroidAudioManager.audioStream] 
        = audioService.getStreamVolume(AndroidAudioManager.audioStream);
    
    if (DEBUG) Log.d(TAG, "STREAMVOLUME setDe stream " + AndroidAudioManager.audioStream 
        + " save " + AndroidAudioManager.savedStreamVolumes[AndroidAudioManager.audioStream]);
              
    setUseAudioMode();
    
    if (useAudioMode == USE_AUDIO_MODE_NONE) {
      if (DEBUG) Log.d(TAG, "AudioMode base case, use no AudioMode");
    } else {
      if (DEBUG) Log.d(TAG, "AudioMode case " + useAudioMode);
      // Sets the mode only when it differs, then reads it back, because the platform may refuse
      // the change.
      if (audioService.getMode() != useAudioMode) {
        if (DEBUG) Log.d(TAG, "AudioMode has to be set " + useAudioMode);
        audioService.setMode(useAudioMode);
        if (audioService.getMode() != useAudioMode) {
          Log.e(TAG, "AudioMode couldn't be set!");
        }
      }
    }
    if (DEBUG) Log.d(TAG, "setTargetVolume setSpeakerDelayed volume predef " + aud);
    setTargetVolume(aud,AndroidAudioManager.audioStream);
    // On Bluetooth the speaker counts as ready only when the SCO connected broadcast arrives, and
    // handleScoAction sets the flag then.
    if (AndroidAudioManager.currentAudioState != USE_BLUETOOTH) {
      setSpeakerDone = true;
    }
    return;
  }

  /**
   * Starts from speakerphone, or NONE when the internal speaker is chosen. When headsets are
   * allowed, a wired headset wins unless a Bluetooth headset is in use and preferred. Example:
   * wired plugged in, BTinUse true, preferBT true gives USE_BLUETOOTH.
   */
  private int getDesiredAudioState() {
    int resultState = USE_SPEAKERPHONE;

    if (internalspeaker) {
      resultState = NONE; 
    }
    if (useHeadset) {
      if (audioService.isWiredHeadsetOn() && !(BTinUse && preferBT)) {
        resultState = USE_WIRED;
      } else if (BTinUse){
        resultState = USE_BLUETOOTH;
      }
    }
    
    return resultState;
  }
  
  /**
   * Priority is speakerphone, then SCO, then wired, then NONE. Example: speakerphone off, SCO on
   * and wired plugged in give USE_BLUETOOTH.
   */
  private int getCurrentAudioState() {
    boolean speakerOn = audioService.isSpeakerphoneOn();
    boolean btOn = audioService.isBluetoothScoOn();
    boolean wiredOn = audioService.isWiredHeadsetOn();
    if (DEBUG) Log.d(TAG, "current audio routing saved (SpeakerPhone/Wired/BT): " + speakerOn + "/"
        + wiredOn + "/" + btOn);

    if (DEBUG) Log.d(TAG, "Use headset setting: "  + useHeadset + ", Bluetooth device present (BTinUse): " + BTinUse);
    
    if (DEBUG) Log.d(TAG, "BTacquired/BTconnected before setSpeaker: "
            + AndroidAudioManager.BTacquired + "/" + AndroidAudioManager.BTconnected);
    
    // Copies BTacquired into BTconnected before setup, so the SCO checks in startBluetoothSco
    // start from the acquisition state.
    AndroidAudioManager.BTconnected = AndroidAudioManager.BTacquired;

    return (speakerOn ? USE_SPEAKERPHONE : (btOn ? USE_BLUETOOTH : (wiredOn ? USE_WIRED
        : NONE)));
  }

  
  /**
   * Sets the volume of the given stream. Negative values are audio types whose
   * target volume is calculated from the volume settings, other values are set directly.
   */
  public void setTargetVolume(int aud, int stream) {
    // Recording never changes the volume. Negative types become a percentage via getTargetVolume,
    // which is then mapped to the stream's steps.
    if (aud == AUDIO_TYPE_RECORDING) {
      return;
    }
    if ((aud == AUDIO_TYPE_VOLUME_CHANGED) && (countAudio <= 0)) {
      return;
    }
    
    if (DEBUG) Log.d(TAG, "STREAMVOLUME setTa stream " + stream + " predef " + aud 
        + " saved " + AndroidAudioManager.savedStreamVolumes[stream]);
    
    int volume = aud;
    if(aud < 0) {
      targetVolume = getTargetVolume(aud);
      
      /*
       * Convert the percentage into the Android range of this stream.
       */
      int maxVolume = audioService.getStreamMaxVolume(stream);
      
      // Example: target 50 with 15 steps gives 0.5*15+1 = 8.5, truncated to 8. Target 100 gives
      // 16, clamped to 15 below. On stream 6 without BTMicBoost this becomes 14. Targets above 100
      // map like 100, and 0 stays 0.
      int hardwareVolume = ((targetVolume == 0) ? (targetVolume)  
                                                : (int) (((Math.min(targetVolume, 100))/100.0) * maxVolume + 1));
      if (hardwareVolume > maxVolume) {
        hardwareVolume = maxVolume;
      }
      // stream 6 is the Bluetooth SCO stream, kept one step below maximum without BT mic boost
      if (stream == 6 && (hardwareVolume == maxVolume)) {
        if (!BTMicBoost) {
          hardwareVolume  -= 1;
        }
      }
      volume = hardwareVolume;
    }
   
    Log.e(TAG, "Volume uses AudioStream " + stream + " volume " + audioService.getStreamVolume(stream)+ " hardwareVolume " + volume);
    // The focus request sits inside the DEBUG check, so it happens only while DEBUG is true.
    if (DEBUG)Log.d(TAG, "AudioFocus " + audioService.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN));
      
    // On rg730 devices the volume is written even when it already matches.
    if (PTTService.rg730 || (audioService.getStreamVolume(stream) != volume)) {
      Log.e(TAG, "AudioStream "+ stream + " set volume: " + volume + " max Vol: " + audioService.getStreamMaxVolume(stream));

      // Only the first change per stream saves the original value, so repeated changes keep the
      // volume from before the audio action for releaseSpeakerDelayed to restore.
      if (savedStreamVolumes[stream] == -1) {
        savedStreamVolumes[stream] = audioService.getStreamVolume(stream);
        if (DEBUG) Log.d(TAG, "STREAMVOLUME setTa saveV to stream " + stream + " saved " + savedStreamVolumes[stream]);
      } else {
        if (DEBUG) Log.d(TAG, "STREAMVOLUME setTa already exists for stream " + stream + " saved " + savedStreamVolumes[stream]);
      }
      audioService.setStreamVolume(stream, volume, 0);

    } else {
        Log.e(TAG, "AudioStream " + stream + " volume is correct: " + volume + " max Vol: " + audioService.getStreamMaxVolume(stream));
    }
  }
  
  
  // smaller/equal aud --> priority for save
  private int getTargetVolume(final int aud) {
    // A recording counts as 100 percent. Otherwise the server setting wins when it is set (0 or
    // more), falling back to the local setting, then predefinedVolume. Example: local 40 with
    // boost and MAX_VOLUME 160 gives min(140, 160) = 140. The same local 40 without boost gives
    // 40, and a local 130 without boost gives 100.
    int newVolume;
    int volume;
    int targetVlm;
    
    boolean boostLocal = getClient().getBoolProperty("ptt.sound.volume.boost.local", false);
    boolean boostServer = getClient().getBoolProperty("ptt.sound.volume.boost", false);
    int boostForce = (boostLocal || boostServer) ? 1 : 0;

    if (aud == AUDIO_TYPE_RECORDING) {
      volume = 100;
    } else {
      volume = -1;
    }
    
    if (volume == -1) {
      newVolume = getClient().getIntProperty("ptt.sound.volume.voice", -1);
      if (newVolume > -1) {
        volume = newVolume;
        if (DEBUG) Log.d(TAG, "Server forced volume setting is " + volume + "%");
      } else {
        volume = getClient().getIntProperty("ptt.sound.volume.voice.local", predefinedVolume);
        if (DEBUG) Log.d(TAG, "Local volume setting is " + volume + "%");
      }
    }
   
    if (boostForce != 0) {
      targetVlm = Math.min(volume + 100, MAX_VOLUME);
    } else {
      targetVlm = (Math.min(volume, 100));
    }
    
    if (DEBUG) Log.d(TAG, "Volume new Vol: " + volume + "% - target Vol: " + targetVlm);
    if (DEBUG) Log.d(TAG, "Target volume including voice boost setting is " + targetVlm + "%");
    return targetVlm > 200 ? 200 : targetVlm;
  }
  
  
  /**
   * Changes only what differs from savedAudioState. Moving to Bluetooth starts SCO and may turn
   * the speakerphone off. Moving to speakerphone or NONE may stop SCO. Wired routing with preferBT
   * false only marks the wired headset as in use.
   */
  private void switchAudioRouting(int NEW_AUDIO_STATE) {
    if (savedAudioState == INVALID) {
      if (DEBUG) Log.d(TAG, "no audio routing saved yet, will not be switched");
      return;
    }
    if (DEBUG) Log.i(TAG, "switchAudioRouting from state " + savedAudioState + " to state " + NEW_AUDIO_STATE);
    switch (NEW_AUDIO_STATE) {
      case USE_SPEAKERPHONE:
        if (DEBUG) Log.d(TAG, "Case USE_SPEAKERPHONE");
        // SCO is stopped here only when this class has not acquired it. stopBluetoothSco then acts
        // only when BTconnected is set.
        if ((savedAudioState == USE_BLUETOOTH) && !BTacquired) {
          stopBluetoothSco();
        }
        if (!((savedAudioState == USE_SPEAKERPHONE) && audioService.isSpeakerphoneOn())) {
          audioService.setSpeakerphoneOn(true);
          Log.d(TAG, "switch case speakerphone true");
        }
        break;
      case USE_BLUETOOTH:
        if (DEBUG) Log.d(TAG, "case USE_BLUETOOTH bluetooth sco on " + audioService.isBluetoothScoOn());
        if (DEBUG) Log.i(TAG, "activating bluetooth headset");
        // Coming from speakerphone, the speakerphone is turned off if SCO is already on, and
        // turned on if it is not.
        if (savedAudioState == USE_SPEAKERPHONE) {
          audioService.setSpeakerphoneOn(!audioService.isBluetoothScoOn());
          if (DEBUG) Log.d(TAG, "case bt turn speakerphone " + !audioService.isBluetoothScoOn());
        }
        startBluetoothSco();
        break;
      case USE_WIRED:
        // With preferBT set, the wired case skips this block and falls through to the NONE
        // handling.
        if (!preferBT) {
          if (DEBUG) Log.d(TAG, "Case USE_WIRED");
          headSetInUse = true;
          if (DEBUG) Log.d(TAG,"FALL-THROUGH internalSpeaker " + internalspeaker + " clientType " 
              + pttService.getClient().getClientType());
          
          if ( (!internalspeaker &&
                !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK)) &&
                   (!pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)) &&
                   (!pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_UH)) &&
                   (!pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)) &&
                   (!pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) &&
           !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) {
            // no further routing change for a wired headset
          }
          break;
        }
        // wired headset while Bluetooth is preferred: handled like NONE
      case NONE:
        if (DEBUG) Log.d(TAG, "case NONE");
        // The speakerphone is turned off if it was the saved routing or is still on. SCO is
        // stopped only if Bluetooth was the saved routing.
        if ((savedAudioState == USE_SPEAKERPHONE) || audioService.isSpeakerphoneOn()) {
          audioService.setSpeakerphoneOn(false);
          if (DEBUG)Log.d(TAG, "switch case none false");
        }
        if (savedAudioState == USE_BLUETOOTH) {
          stopBluetoothSco();
        }
        break;
      default:
        break;
    }

    if (DEBUG) Log.i(TAG, "SpeakerPhone/Wired/BT after switching: " + audioService.isSpeakerphoneOn() + "/"
            + audioService.isWiredHeadsetOn() + "/" + audioService.isBluetoothScoOn());
  }

  /**
   * release of Speakers if there is no more channel active
   */
  public void releaseSpeaker(int aud) {

    // Counters are decremented under the same monitor setSpeaker uses, so the count seen below is
    // consistent with parallel requests.
    synchronized (this) {
      setCounter(false);
      countPlayer = ((aud == AUDIO_TYPE_PLAYING) ? countPlayer-1 : countPlayer);
      countRecorder = ((aud == AUDIO_TYPE_RECORDING) ? countRecorder-1: countRecorder);
    }
    
    if (DEBUG) Log.d(TAG,  "countAudio releaseSpeaker " + countAudio);
 
    // Schedules a release once the last active action ends after a setup was requested. The
    // btfixace call-start flag also forces a release.
    if ((setSpeakerRequested == true && countAudio <= 0) || acecallstart == true){
      
      final int releaseAud = aud;
      final TimerTask releaseSpeakerTask = new TimerTask() {
          public void run() {
            try {
              if (DEBUG) Log.d(TAG, "releaseSpeakerTask tries to enter speakerLock");
              if (speakerLock.tryLock(1000, TimeUnit.MILLISECONDS)) {
                if (DEBUG) Log.d(TAG, "releaseSpeakerTask holds speakerLock");
                // The count is checked again when the task runs, so a setSpeaker that arrives
                // during the delay keeps routing and volume in place.
                if (countAudio <= 0) {
                  setSpeakerRequested = false;
                  releaseSpeakerDelayed(releaseAud);
                }
                } else {
                  Log.e(TAG, "releaseSpeakerTask could not acquire speakerLock");
                }
            } catch(InterruptedException e) {
              Log.e(TAG, "releaseSpeakerTask semaphore was interrupted");
            } finally {
              try{
                speakerLock.unlock();
              } catch (Exception e) {
                Log.e(TAG, "Exception trying to unlock speakerLock" + e);
              }
              if (DEBUG) Log.d(TAG, "releaseSpeakerTask released speakerLock");
            }
        }
      };
      Log.d(TAG, "releaseSpeaker setting release timer");
      // TeamCom brands in MODE_IN_CALL wait 1 s before releasing, and all others wait the timer
      // delay (10 ms by default).
      if ((AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TEAMCOM) ||
          AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TEAMCOM_LAN) ||
          AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TEAMCOM2))
          && (useAudioMode == AudioManager.MODE_IN_CALL) ) {
        releaseSpeakerTimer.schedule(releaseSpeakerTask, 1000);
      } else {
        releaseSpeakerTimer.schedule(releaseSpeakerTask, timer);
      }
    }
  }
  

  
  /**
   * process element closing functionality if no channel active
   */
  private void releaseSpeakerDelayed(int aud) {
    
    // A playback that only joined an active recording restores routing and returns. Mode, volumes
    // and setSpeakerDone stay as they are for the recording.
    if (aud == AUDIO_TYPE_PLAYING && (countPlayer == 1) && playOutgoing) {
      switchAudioRouting(NONE);
      playOutgoing = false;
      return;
    }
    // save this information since currentAudioState is global and can be changed by other setspeaker.
    boolean BluetoothIsReleased = currentAudioState == USE_BLUETOOTH;
    if (DEBUG) Log.d(TAG, "performing releaseSpeaker");
    if (useAudioMode != USE_AUDIO_MODE_NONE) {
      if (DEBUG) Log.d(TAG, "AudioMode was set, reset AudioMode");
      Log.e(TAG, "Audiomode was set, current:" + audioService.getMode() + " reset to 0");
      audioService.setMode(AudioManager.MODE_NORMAL);
    }
    switchAudioRouting(NONE);
    // Restores every stream with a saved value. The values are non-negative, so setTargetVolume
    // sets them directly. Example: savedStreamVolumes[0] = 5 resets stream 0 to 5 and marks it -1
    // again.
    for(int i = 0; i < AndroidAudioManager.savedStreamVolumes.length; i++) {
      if(AndroidAudioManager.savedStreamVolumes[i] > -1){
        if (DEBUG) Log.d(TAG, "STREAMVOLUME relDe reset " + i + " to  saved "
            + savedStreamVolumes[i]);
        setTargetVolume(AndroidAudioManager.savedStreamVolumes[i], i);
        AndroidAudioManager.savedStreamVolumes[i] = -1;
      }
    }

    // With btfixace and Bluetooth routing, the routing reset is deferred to the tone step below.
    // Otherwise routing state is reset, and any pending fix or call-start flag restores headset
    // use.
    if ((currentAudioState == USE_BLUETOOTH) && btfixace) {
      doacebugfix = true;
      Log.i(TAG, "btfixace activated");
    } else {
      if (acebugfix == true) {
        Log.i(TAG, "btfixace acebugfix reset signal volume");
        AndroidAudioManager.currentAudioState = NONE;
        AndroidAudioManager.savedAudioState = INVALID;
        useHeadset = true;
        getClient().setSignalVolume(savedSGVolume);
        acebugfix = false;
      } else {
        if (acecallstart == true) {
          Log.e(TAG, "btfixace acecallstart");
          AndroidAudioManager.currentAudioState = NONE;
          AndroidAudioManager.savedAudioState = INVALID;
          useHeadset = true;
          acecallstart = false;
        } else {
          AndroidAudioManager.currentAudioState = NONE;
          AndroidAudioManager.savedAudioState = INVALID;
        }
      }
    }
    // Raises a negative count by one, for example from -1 to 0, so a surplus release does not
    // leave the next setSpeaker below the threshold.
    if (countAudio < 0) {
      setCounter(true);
      Log.d(TAG, "CountAudio was lower than 0, had to be increased!");
    }  
    
    // Turns headsets off, mutes the signal volume after saving it and plays the error tone.
    // acebugfix makes the next release restore both.
    if (doacebugfix == true) {
      doacebugfix = false;
      Log.e(TAG, "btfixace plays tone");
      AndroidAudioManager.currentAudioState = NONE;
      AndroidAudioManager.savedAudioState = INVALID;
      useHeadset = false;
      savedSGVolume = getClient().getSignalVolume();
      getClient().setSignalVolume(0);
      getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
      acebugfix = true;
    }
    
    // Waits up to 1 s, in 10 ms steps, for handleScoAction on the broadcast thread to clear
    // BTconnected, so that a quick new setup does not see a stale SCO link.
    if (BluetoothIsReleased == true) {
      // wait up to 1s for the SCO connection to be disconnected
        
      long start = System.currentTimeMillis();
      
      while (AndroidAudioManager.BTconnected && (System.currentTimeMillis() <(start+1000))) {           
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (DEBUG) Log.d(TAG, "releaseBT waited for BT disconnect since " + (System.currentTimeMillis() - start) + "ms");
      }
    }

    // Cleared last, so waitForSpeaker callers see the speaker as ready until the release has
    // finished.
    setSpeakerDone = false;
    
    audioService.abandonAudioFocus(null);
  }

  
  /**
   * Sets new state for bt headsets intent
   * 
   * @param intent headset connection state intent
   */
  public void handleHeadsetState(Intent intent) {
    if (DEBUG) Log.d(TAG, "handleHeadsetState " + intent);
    if (intent == null) {
      return;
    }
    // Devices above Honeycomb report the state in the profile extra, and older ones in the API 8
    // extra. A missing extra yields INVALID, which falls to the default branch.
    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
      HEADSET_STATE = intent.getIntExtra(EXTRA_HEADSET_STATE_API11, INVALID);
    } else {
      HEADSET_STATE = intent.getIntExtra(EXTRA_HEADSET_STATE_API8, INVALID);
    }
    switch (HEADSET_STATE) {
      // A connected headset enables Bluetooth routing, and setHeadsetUsage may turn SCO on if a
      // call is running.
      case STATE_HEADSET_CONNECTED:
        Log.i(TAG, "Bluetooth headset connected");

        pttService.phoneconnected = true;
 
        BTinUse = true;
        setHeadsetUsage();
        if (DEBUG) Log.d(TAG, "waitFor btConnected");
        if (pttService != null) {
          headSetInUse = true;
        }
        break;
      // A disconnect stops SCO and the current call, then clears the headset flags so the next
      // setup routes elsewhere.
      case STATE_HEADSET_DISCONNECTED:
        Log.i(TAG, "Bluetooth disconnected");
        audioService.stopBluetoothSco();
        pttService.phoneconnected = false;
        
        pttService.stopCall(false);
        BTinUse = false;
        setHeadsetUsage();
        if (DEBUG) Log.d(TAG, "waitFor btConnected");
        if (pttService != null) {
          headSetInUse = false;
        }
        break;
      case STATE_HEADSET_CONNECTING: 
        // A headset still connecting is not usable yet, so it is not chosen for routing.
        BTinUse = false;
        break;
      case STATE_HEADSET_ERROR:
        Log.e(TAG, "Bluetooth headset error");
        audioService.stopBluetoothSco(); // TODO: still needed, check
        BTinUse = false;
        setHeadsetUsage();
        break;
      default:
        Log.e(TAG, "Bluetooth headset: " + HEADSET_STATE);
        BTinUse = false;
        break;
    }
  }
  
  /**
   * reacts to SCO_audio intents
   *  <ul>
   *  <li> {@link #SCO_AUDIO_STATE_CONNECTED}
   *  <li> {@link #SCO_AUDIO_STATE_DISCONNECTED}
   * </ul>
   * 
   * @param intent SCO audio state intent
   */
  public void handleScoAction(Intent intent) {
    if (intent == null) {
      return;
    }
    // A missing SCO extra falls back to the headset audio state extra. If both are missing, the
    // state reads as SCO_AUDIO_STATE_ERROR and falls to the default branch without changing any
    // state.
    int audioState = intent.getIntExtra(EXTRA_SCO_AUDIO_STATE, SCO_AUDIO_STATE_ERROR);

    if (audioState == SCO_AUDIO_STATE_ERROR) {
      audioState = intent.getIntExtra(EXTRA_HEADSET_AUDIO_STATE, SCO_AUDIO_STATE_ERROR);
    } 
    switch (audioState) {
      // SCO is up. Setting setSpeakerDone releases waitForSpeaker and any setup that skips its
      // work. The speakerphone is then turned off so audio stays on the headset.
      case SCO_AUDIO_STATE_CONNECTED:
        Log.i(TAG, "received intent BT SCO_AUDIO_STATE_CONNECTED SpeakerPhone/Wired/BT scoaudiostateconn: " + audioService.isSpeakerphoneOn() + "/"
            + audioService.isWiredHeadsetOn() + "/" + audioService.isBluetoothScoOn());
        AndroidAudioManager.BTconnected = true;
        if (DEBUG) Log.d(TAG, "BTconnected handleScoAction connected sets " + AndroidAudioManager.BTconnected);

        AndroidAudioManager.BTinUse = true;
        
        setSpeakerDone = true;
        
        // stream 6 is the Bluetooth SCO stream
        if (AndroidAudioManager.callstarted) {
          // During a call, 100 is a non-negative value, so setTargetVolume sets it as a raw stream
          // value, not a percentage.
          if (DEBUG) Log.d(TAG, "setTargetVolume handleScoAction connected volume RECORDING");
          setTargetVolume(100, 6);
        } else {
          if (DEBUG) Log.d(TAG, "setTargetVolume handleScoAction connected volume PLAYING");
          setTargetVolume(AUDIO_TYPE_PLAYING, 6);
        }
            
        if (audioService.isSpeakerphoneOn()) {
          audioService.setSpeakerphoneOn(false);
        }

        firstBTdisconnect = true;
        
        break;
      case SCO_AUDIO_STATE_DISCONNECTED:
        Log.w(TAG, "received intent BT SCO_AUDIO_STATE_DISCONNECTED");
        
        AndroidAudioManager.BTconnected = false;
        if (DEBUG)Log.d(TAG, "BTconnected handleScoAction disconnected sets " + BTconnected);
        // XXX: LINTECH workaround
        if (BTacquired && (firstBTdisconnect && (deviceType == DEVICE_LINTECH))) {
          if (DEBUG) Log.e(TAG, "LINTECH workaround Sco disconnected, reconnect");
          // Reconnects only once per connection, only while this class holds SCO and only on
          // LINTECH devices.
          firstBTdisconnect = false;
          switchAudioRouting(USE_BLUETOOTH);
        }

        if (DEBUG) Log.i(TAG,"handleScoAction BTacquired " + BTacquired);
   
        // XXX: LINTECH workaround end
        
        if (DEBUG)Log.d(TAG, "FALL-THROUGH internalSpeaker " + internalspeaker + " clientType "  
            + pttService.getClient().getClientType());
        
        // Without the internal speaker and outside the EasyTalk brands, a lost SCO link that this
        // class still holds switches routing back. The headset state is then queried again to
        // refresh BTinUse.
        if ( (!internalspeaker &&
              !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK)) &&
                 (!pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) &&
                 (!pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_UH)) &&
                 (!pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)) &&
                 (!pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) &&
         !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)) {

          if (BTacquired) {
            switchAudioRouting((!internalspeaker) ? USE_SPEAKERPHONE : NONE);
          }
          testHeadsetConnection();
      }
        break;
      default:
        if (DEBUG) Log.d(TAG, "BT SCO_AUDIO_STATE: " + audioState);
        break;
    }
  }
  
  private void startBluetoothSco() {
    if (DEBUG)Log.d(TAG, "startBluetoothSco BTacquired " + BTacquired + " BTconnected "+ BTconnected + " BTscoAvailable " 
        + BTscoAvailable);
    // SCO is started only when it is available and neither acquired nor connected. BTacquired is
    // set before the platform calls, so a second request in between does nothing.
    if (BTscoAvailable && !BTacquired && !BTconnected) {
      BTacquired = true;
      audioService.startBluetoothSco();
      audioService.setBluetoothScoOn(true);
      Log.i(TAG, "startBluetoothSco BT acquired");
      //TODO: Bluetooth status set by broadcaster
    } else {
      if (DEBUG) Log.d(TAG, "BTacquired "+BTacquired+" BTconnected "+BTconnected+" BTscoAvailable "+BTscoAvailable);
    }
  }
  
  private void stopBluetoothSco() {
    Log.i(TAG, "stopBluetoothSco BTacquired is " + BTacquired);
    
    // Does nothing unless SCO was acquired or connected. BTconnected stays for the SCO broadcast
    // to clear.
    if (!BTacquired && !BTconnected) {
      Log.w(TAG, "stopBluetoothSco() did nothing, BTconnected && BTacquired == false");
    } else {
      audioService.stopBluetoothSco();
      BTacquired = false;
      if (DEBUG) Log.d(TAG, "BTacquired false");
      //TODO: Bluetooth status set by broadcaster
    }
  }

  public void setBluetoothOptions() {
    
    // Three option properties select a Bluetooth handling mode. When none is set, the choice falls
    // to SDK level and model: above Honeycomb btfixhigher11, except GT-S7562. GT-S7562 and
    // GT-S5830i get btfixace, and all others btfixlower11.
    btfixlower11 = getClient().getBoolProperty("ptt.bluetooth.option1");
    btfixhigher11 = getClient().getBoolProperty("ptt.bluetooth.option2");
    btfixace = getClient().getBoolProperty("ptt.bluetooth.option3");

    Log.i(TAG, "Before setBluetoothOptions btfixlower11" + btfixlower11 + " btfixhigher11 " + btfixhigher11 + " Btotpion3 " + btfixace + " btfixacesignal " + btfixacesignal);
    btfixacesignal = false;
    if (!btfixlower11 && !btfixhigher11 && !btfixace) {
      if ((android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) && !("GT-S7562".equals(android.os.Build.MODEL))) {
        btfixhigher11 = true;
      } else {
        if (("GT-S5830i".equals(android.os.Build.MODEL)) || ("GT-S7562".equals(android.os.Build.MODEL))) {
          btfixace = true;
        } else {
          btfixlower11 = true;
        }
      }
    }
    // The btfixace signal flag is set only when the outgoing call start tone is also enabled. It
    // is cleared first, so a changed property takes effect.
    if (btfixace) {
      if ((getClient().getBoolProperty("ptt.sound.outgoingcall.start")) == true) {
        btfixacesignal = true;
      }
    }
    // For LINTECH devices under btfixhigher11 the outgoing call start and stop tones are switched
    // off in the stored properties.
    if (btfixhigher11) {
      if (deviceType == DEVICE_LINTECH) {
        getClient().setBoolProperty("ptt.sound.outgoingcall.start", false);
        getClient().setBoolProperty("ptt.sound.outgoingcall.stop", false);
      }
    }

    Log.i(TAG, "After setBluetoothOptions  btfixlower11 " + btfixlower11 + " btfixhigher11 " + btfixhigher11 + " btfixace " +btfixace + " btfixacesignal " +btfixacesignal);
  }
 
  
  /**
   *  false := no headset in use
   */
  public boolean setHeadsetUsage() {
    // Headset use defaults to on when the property is missing.
    if (getClient().getBoolProperty("ptt.bluetooth.use.headset", true)) {
      Log.i(TAG, "Useheadset enabled");
      useHeadset = true;
    } else {
      Log.i(TAG, "Useheadset disabled");
      useHeadset = false;
    }
    // During a call the SCO state is aligned with the new setting. For example, disabling headsets
    // while Bluetooth is in use turns SCO off.
    if (PTTService.callStarted) {
      if ( audioService != null) {
        if (audioService.isBluetoothScoOn() != (useHeadset && BTinUse)) {
         audioService.setBluetoothScoOn(((useHeadset && BTinUse) ? true : false));
        }
      }
    }

    // Refreshed here so a changed property applies to the next SCO volume change.
    BTMicBoost = getClient().getBoolProperty("ptt.sound.btmic", false);
    return useHeadset;
  }
  

  private String lastHeadsetState = "";

  /**
   * When true, a Bluetooth headset in use beats a wired one in getDesiredAudioState, and wired
   * routing falls through to the NONE handling in switchAudioRouting.
   */
  private boolean preferBT = true;
  

  public void setAudioStream(int aud) {
    // Order of checks: Bluetooth routing (except on the BlackBerry 10 port) uses stream 6. The two
    // rugged models use DTMF. Internal-speaker playback and RP350 use voice call. One model uses
    // system, the stream fix property uses music, and everything else uses voice call.
    if (AndroidAudioManager.currentAudioState == USE_BLUETOOTH
        && pttService.getClient().getPlatform() !=PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT ) {
      // stream 6 is the Bluetooth SCO stream
      if (DEBUG) Log.d(TAG, "Volume set AudioStream 6");
      AndroidAudioManager.audioStream = 6;
    } else {
      if (ruggear || titan) {
        AndroidAudioManager.audioStream = AudioManager.STREAM_DTMF;
      } else {
        if (AndroidAudioManager.internalspeaker && aud != AUDIO_TYPE_RECORDING
            || Build.MODEL.equalsIgnoreCase("RP350")) {
          AndroidAudioManager.audioStream = AudioManager.STREAM_VOICE_CALL;
        } else {

          if (Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0")) {
            AndroidAudioManager.audioStream = AudioManager.STREAM_SYSTEM;
          } else if (getClient().getBoolProperty("ptt.sound.stream_fix", false)) {
            AndroidAudioManager.audioStream = AudioManager.STREAM_MUSIC;
          } else {
            AndroidAudioManager.audioStream = AudioManager.STREAM_VOICE_CALL;
          }
        }
      }
    }
    // The volume provider counts in steps of 10 percent. Example: with boost and MAX_VOLUME 160 it
    // has 16 steps, and a target of 70 starts it at step 7.
    int maxV = (getClient().getBoolProperty("ptt.sound.volume.boost", false) ||
        getClient().getBoolProperty("ptt.sound.volume.boost.local", false)) ? MAX_VOLUME 
                                                                        : 100;
    myVolumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE,
          /*max volume*/maxV/10, getTargetVolume(-1)/10) {
      
      @Override
      public void onAdjustVolume(int direction) {
          // Volume keys are routed through adjustVolume, which stores the new setting and applies
          // it, and its return value becomes the provider's current volume.
          setCurrentVolume(AndroidAudioManager.this.adjustVolume(direction));
          if (DEBUG) Log.d(TAG, "onAdjustVolume " + direction);
          super.onAdjustVolume(direction);
      }
    };
    // The session is activated when present. Remote volume handling is used only outside EasyTalk
    // branding, below SDK 31 and while the display flag is set.
    if (mediaSession != null) {
      if (!mediaSession.isActive()) {
        mediaSession.setActive(true);
      }
      if (!PTTService.currentBrandingEasytalk) {
        if (android.os.Build.VERSION.SDK_INT < 31) {
          if (PTTService.display) {
            mediaSession.setPlaybackToRemote(myVolumeProvider);
          }
        }
      }

    } else {
      Log.e(TAG, "mediaSession does not exist");
    }
  }
  
  public int getAudioSource() {
    // The BlackBerry 10 port records from the voice recognition source, and all other platforms
    // from the default source.
    if (getClient() != null && getClient().getPlatform() == PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT) {
      return MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }
    return MediaRecorder.AudioSource.DEFAULT;
  }

  /**
   * A non-negative argument sets the internal speaker explicitly (1 means on), and a negative one
   * reads the property.
   */
  public void setInternalSpeaker(int itl) {
    boolean saved = internalspeaker;
    if (itl >= 0) {
      internalspeaker = (itl == 1);
    } else {
      if (getClient().getBoolProperty("ptt.sound.internalspeaker", false)) {
        Log.i(TAG, "UsePhoneSpeaker enabled");
        internalspeaker = true;
      } else {
        Log.i(TAG, "UsePhoneSpeaker disabled");
        internalspeaker = false;
      }
    }
    if (DEBUG)Log.d(TAG, "internal " + AndroidAudioManager.internalspeaker + " previous was " + saved + " countAudio " + countAudio);
    // Only a change during active audio reroutes. Turning the internal speaker on also picks the
    // playback stream first. Example: switching it on with one playback active selects the voice
    // call stream, then moves routing to NONE.
    if ((saved != AndroidAudioManager.internalspeaker) && (countAudio > 0) ) {
      if (AndroidAudioManager.internalspeaker) {
        setAudioStream(AUDIO_TYPE_PLAYING);
      }

      int newState = getDesiredAudioState();
      if (DEBUG)Log.d(TAG, "internal switchAudioRouting " + newState);
      switchAudioRouting(getDesiredAudioState());
    }
     
    // Refreshed on every call, whatever the argument.
    AndroidAudioManager.micBoost = getClient().getBoolProperty("ptt.sound.mic.boost", false);
    
  }
  
  public void setBluetoothAdapterState(boolean val) {
   // Only sets BTinUse. Routing follows on the next setup or switch.
   BTinUse = val;
  }
  
  /**
   * Stops the Bluetooth service with its restart flag set, ends the broadcast looper, unregisters
   * the receiver and finally sets destroy so run() exits.
   */
  public void destroyManager() {
    if (PTTService.mPTTBluetoothService != null){
      pttService.restart = true;
      PTTService.mPTTBluetoothService.stop();
    }
    if (btHandlerThread != null) {
      //android api 18 has new quitSafely function for Messageshandling
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        btHandlerThread.quitSafely();
      } else {
        btHandlerThread.quit();
      }
    }

    pttService.unregisterReceiver(btStateReceiver);
    destroy = true;
  }

  /**
   * Sets the AudioDevice
   * @param inType the device number
   */
  public void setDeviceType(int inType) {
    if (DEBUG) Log.d(TAG, "DeviceType is " + deviceType + " set " + inType);
    deviceType = inType;
  } 
  
  /**
   * @return the active device number
   */
  public int getDeviceType() {
    if (DEBUG) Log.d(TAG, "DeviceType " + deviceType);
    return deviceType;
  }
  
  public AudioManager getAudioService() {
    return audioService;
  }
  
  /**
   * -1 means no predefined volume. getTargetVolume uses the value as the fallback when neither the
   * server nor the local volume property is set.
   */
  private static int predefinedVolume = -1;

  public static void setpredefinedVolume(int predefined) {
    AndroidAudioManager.predefinedVolume = predefined;
    if(DEBUG) Log.i("AndroidAudioManager", "Predefined volume is " + predefinedVolume);
  }
  
  /**
   * Both branches share the property rules: ptt.sound.modecall selects MODE_IN_CALL, otherwise
   * ptt.sound.modecom selects MODE_IN_COMMUNICATION, otherwise no mode. With a Bluetooth headset
   * in use, LINTECH and PTT100 devices always get MODE_NORMAL, and two listed models
   * MODE_IN_COMMUNICATION.
   */
  public void setUseAudioMode() {
    if (BTinUse && useHeadset) {
      if (deviceType == DEVICE_LINTECH || deviceType == DEVICE_PTT100) {
        if (DEBUG) Log.d(TAG, "PTT100 and Lintech can't cope with another mode than MODE_NORMAL, use MODE_NORMAL");
        useAudioMode = AudioManager.MODE_NORMAL;
      } else if (android.os.Build.MODEL.equals("Archos 35 Titanium")||
          android.os.Build.MODEL.equals("SM-J320FN")) {
        if (DEBUG) Log.d(TAG, "Archos 35 Titanium uses MODE_IN_COMMUNICATION for Bluetooth");
        useAudioMode = AudioManager.MODE_IN_COMMUNICATION;
      } else {
        // While the user has not managed modes, RugGear devices get ptt.sound.modecom written as
        // true. The value is stored in the properties and persists for later calls.
        if (!getClient().getBoolProperty("ptt.sound.modemanagement", false)) {
          if (DEBUG) Log.i(TAG, "useAudioMode user hasn't changed AudioModeSettings yet");
          if (android.os.Build.MODEL.equals("RG220") || android.os.Build.MODEL.equals("RG500")) {
            if (DEBUG) Log.i(TAG, "useAudioMode Recognized RugGear, set MODE_IN_COMMUNICATION property true");
            getClient().setBoolProperty("ptt.sound.modecom", true);
          }
        }
        if (!getClient().getBoolProperty("ptt.sound.modecall", false)) {
          if (getClient().getBoolProperty("ptt.sound.modecom", false)) {
            if (DEBUG) Log.d(TAG, "setUseAudioMode to MODE_IN_COMMUNICATION");
            useAudioMode = AudioManager.MODE_IN_COMMUNICATION;
          } else {
            if (DEBUG) Log.d(TAG, "setUseAudioMode no AudioMode in use");
            useAudioMode = USE_AUDIO_MODE_NONE;
          }
        } else {
          if (DEBUG) Log.d(TAG, "setUseAudioMode to MODE_VOICECALL");
          useAudioMode = AudioManager.MODE_IN_CALL;
        }
      }
    } else {
      if (!getClient().getBoolProperty("ptt.sound.modemanagement", false)) {
        if (DEBUG) Log.i(TAG, "useAudioMode user hasn't changed AudioModeSettings yet");
        if (android.os.Build.MODEL.equals("RG220") || android.os.Build.MODEL.equals("RG500")) {
          if (DEBUG) Log.i(TAG, "useAudioMode Recognized RugGear, set MODE_IN_COMMUNICATION property true");
          getClient().setBoolProperty("ptt.sound.modecom", true);

        }
      }
      if (!getClient().getBoolProperty("ptt.sound.modecall", false)) {
        if (getClient().getBoolProperty("ptt.sound.modecom", false)) {
          if (DEBUG) Log.d(TAG, "setUseAudioMode to MODE_IN_COMMUNICATION");
          useAudioMode = AudioManager.MODE_IN_COMMUNICATION;
        } else {
          if (DEBUG) Log.d(TAG, "setUseAudioMode no AudioMode in use");
          useAudioMode = USE_AUDIO_MODE_NONE;
        }
      } else {
        if (DEBUG) Log.d(TAG, "setUseAudioMode to MODE_VOICECALL");
        useAudioMode = AudioManager.MODE_IN_CALL;
      }
    }
  }
  
  public static int getPredefinedVolume() {
    return predefinedVolume;
  }

  public int adjustVolume(int direction) {
    // Starts from the current target including boost and moves it by 10 percent per press. Raising
    // caps at MAX_VOLUME, and lowering floors at 100 under server boost or at 0 otherwise.
    int volume = getTargetVolume(-1);
    
    Boolean boost = getClient().getBoolProperty("ptt.sound.volume.boost", false);

    if (direction > 0) {
      volume = volume + 10;
      volume = Math.min(volume, AndroidAudioManager.MAX_VOLUME);
      
    } else if (direction < 0) {
      volume = volume - 10;
      volume = Math.max(volume, boost? 100 : 0);
    }
    
    if(DEBUG) Log.d(TAG, "Target volume including voice boost setting is " + volume + "%");

    // The toast shows the full percentage before the boost part is split off for storage.
    CharSequence text = pttService.getResources().getText(R.string.prefs_title_ptt_volume) + " " + volume + " %";
    if (latestToast != null) {
      latestToast.cancel();
    }
    latestToast = Toast.makeText(pttService, 
        text, Toast.LENGTH_SHORT);
    latestToast.show();
    if (PTTService.deviceTE300K) {
      if (T620Activity.getInstance() != null) {
        T620Activity.getInstance().updateVolumeLevel(volume);
        if (DEBUG) Log.d(TAG, "volumeLevel " + volume);
      }
    }
    
    // values above 100, and 100 under server boost, are stored as local boost plus the remaining volume
    if (volume>100 || (boost && volume == 100)) {
      pttService.getClient().setBoolProperty("ptt.sound.volume.boost.local", true);
      volume = volume - 100;
    } else {
      pttService.getClient().setBoolProperty("ptt.sound.volume.boost.local", false);
    }
    pttService.getClient().setIntProperty("ptt.sound.volume.voice.local", volume);


    // Applies the new setting only while audio is active, because setTargetVolume ignores this
    // type when countAudio is zero or below.
    setTargetVolume(AUDIO_TYPE_VOLUME_CHANGED, AndroidAudioManager.audioStream);
    return volume;
  }
  
  public void testHeadsetConnection() {
    // leads to immediate error if either BT service is not initialized or
    // there is a connected headset so exception handling not necessary
    try {
    if (PTTService.mBluetoothAdapter == null) {
      PTTService.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    // getProfileConnectionState is called through reflection, and any failure is only logged,
    // leaving BTinUse unchanged.
    java.lang.reflect.Method currentMethod = PTTService.mBluetoothAdapter.getClass()
        .getMethod("getProfileConnectionState", int.class);

    int state = (Integer) currentMethod.invoke(PTTService.mBluetoothAdapter,
        BluetoothProfile.HEADSET);
    if (DEBUG) Log.d(TAG, "received HeadsetAdapterState " + state);
    // Only a connected headset profile marks Bluetooth as in use. Connecting and disconnecting
    // states both clear it.
    if (state == BluetoothAdapter.STATE_CONNECTED) {
      setBluetoothAdapterState(true);
    } else {
      setBluetoothAdapterState(false);
    }
    } catch(Exception e) {
        Log.e(TAG, "detection of Headset connectivity failed with exception " + e);
    }
  }

  public void cancelReleaseSpeakerTimer(boolean releaseHappened) {
  }

}

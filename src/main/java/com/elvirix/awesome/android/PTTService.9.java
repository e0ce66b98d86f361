package com.elvirix.awesome.android;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioRecorder;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class PTTService extends Service {

    private final String TAG = getClass().getSimpleName();
    private AndroidPTTClient pttClient;
    public static String packageName;
    public static TextToSpeech textToSpeech;
    private boolean successfullyInitialized;
    /**
     * Silence sent to keep the BT headset on
     */
    final byte[] silenceTone;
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
     * Specifies which inactivity scenario should be triggered
     */
    private int inactivityMode;
    /**
     * Specifies on which channel the calls are recieved
     */
    public volatile int activeChannelT199;
    /**
     * Brightness values written to the T780 LED files
     */
    public static final byte[] T780_LIGHT_ON = new byte[]{'2', '5', '5'};
    /**
     * The ASCII digit '0', written as brightness off.
     */
    public static final byte[] T780_LIGHT_OFF = new byte[]{(byte) 48};
    /**
     * List holding events to be displayed
     */
    public static List<Integer> messagesToShow = new LinkedList<>();
    /**
     * Inactivity setting after how many min user inactivity is observed
     */
    private int inactivityNotificationTime;
    /**
     * Minutes left after the inactivity notification until SOS is triggered
     */
    private int inactivityNotificationTimeLeft;
    /**
     * Interval in seconds at which the inactivity notification sound is repeated
     */
    private int inactivityNotificationRepetitionTime;
    /**
     * Inactivity setting after how many min user SOS is initialized
     */
    private int inactivitySOSTime;
    /**
     * Specifies user stayed over the notification threshold
     */
    public static boolean activeInactivityWarning = false;
    /**
     * Specifies whether inactivity reminder should be set or not
     */
    private boolean inactivityTimerActive;
    /**
     * Specifies time when lastTime notification sound was activated
     */
    private long timeNotificationSound;
    /**
     * Used as the utterance id for each speak request, and incremented after every request.
     */
    private int speechRequestNo;

    /**
     * Fills in resource defaults only for properties that are still null, so values already stored
     * are kept. The one exception is ptt.group.creation, which is forced when creation is not
     * permitted. This method needs pttClient to be set.
     */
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
            // The old timer is stopped first, so at most one silence timer runs.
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
            // The first silence tone comes after 1900 ms, then one follows every
            // silenceCharacterInterval ms. When fromStartUp is false, this method does nothing.
            SilenceTimer.schedule(SilenceTask, 1900, silenceCharacterInterval);
        }
    }

    /**
     * Cancel the silence production
     */
    public void cancelSilenceProduction() {
        // Calling this when nothing is scheduled only leaves both fields null.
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
                    // The loop runs backwards so that removing a dead client does not skip the
                    // next one.
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            // Message 4 is not sent on the TM7 models, but the loop and the
                            // removal of dead clients still run.
                            if (!(Build.MODEL.equals("INRICO-TM7") || Build.MODEL.equals("TM7") || Build.MODEL.equals("TM-7PLUS"))) {
                                mClients.get(i).send(Message.obtain(null, 4, 0));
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
                // This is a single shot after 30000 ms; it is not repeated.
                ScreenActiveTimer.schedule(ScreenActiveTask, 30000);
            } catch (Exception e) {
                Log.e(TAG, "Exception occured while scheduling ScreenActiveTimer " + e);
            }
        } else {
            // A cancelled Timer cannot be scheduled again, so the timer is cancelled and rebuilt.
            // The recursion ends because cancelScreenOnTimer sets ScreenActiveTimer to null.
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

    /**
     * Reads the inactivity settings, given in minutes, with the repetition interval in seconds. It
     * returns whether any of them turns inactivity handling on.
     */
    public boolean initializeInactivityTimer() {
        inactivityMode = getClient().getIntProperty("ptt.inactivity.mode", 0);
        inactivityNotificationTime = getClient().getIntProperty("ptt.inactivity.notification.time", 0);
        inactivityNotificationRepetitionTime = getClient().getIntProperty("ptt.inactivity.notification.repetition.time", 0);
        inactivitySOSTime = getClient().getIntProperty("ptt.inactivity.sos.time", 0);
        // Inactivity handling is on if any of the settings is above 0. Properties that are missing
        // read as 0, which means off.
        inactivityTimerActive = inactivityMode > 0 || inactivityNotificationTime > 0 || inactivitySOSTime > 0;
        Log.d(TAG, "InactivityTimer initialize is active " + inactivityTimerActive + " notification after " + inactivityNotificationTime + "min, sos after " + inactivitySOSTime + " min");
        return inactivityTimerActive;
    }

    public void scheduleInactivityTimer(boolean isStartUp) {
        // A new timer is only created when none exists. Otherwise the running schedule is kept,
        // unless isStartUp is set.
        if (InactivityTimer == null) {
            initializeInactivityTimer();
            activeInactivityWarning = false;
            Log.d(TAG, "triggered initialize cancel activity reminder");
            // indexOf followed by remove(int) removes the Integer value 26. Calling remove(26)
            // directly would pick the remove-by-position overload instead.
            int indexOfInactivityLong = messagesToShow.indexOf(26);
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
                // Nothing is scheduled unless there is a wait time and either a repeating sound or
                // an SOS time is set. A notification with neither repetition nor SOS therefore
                // never fires.
                if (timeToWaitMinutes > 0 && (inactivityNotificationRepetitionTime > 0 || inactivitySOSTime > 0)) {
                    // The period must stay at one minute, because showInactivityWarning counts
                    // inactivityNotificationTimeLeft down by one on each tick. For example, with
                    // notification 5 and SOS 15, the first tick comes after 300000 ms, and SOS is
                    // reached on the tick at minute 15.
                    InactivityTimer.schedule(InactivityReminderTask, timeToWaitMinutes * 60 * 1000, 60 * 1000);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception occured while scheduling ScreenActiveTimer " + e);
            }
        } else if (isStartUp) {
            triggerNotification(27);
            cancelInactivityTimer();
            scheduleInactivityTimer(true);
        } else {
            Log.d(TAG, "Inactivity Timer already initialized");
        }
    }

    /**
     * This runs once a minute on the inactivity Timer thread. The first call shows warning 26 and
     * plays the sound; later calls count down until SOS.
     */
    private void showInactivityWarning() {
        bringToForeground();
        //first show negative notification icon
        if (!activeInactivityWarning) {
            activeInactivityWarning = true;
            if (inactivityNotificationTime > 0) {
                //set the timer length for SOS after the notification sign was shown
                if (inactivitySOSTime > 0) {
                    // This is the number of minutes still to wait after the warning. For example,
                    // SOS 15 and notification 5 leave 10 ticks before scheduleSOS.
                    inactivityNotificationTimeLeft = inactivitySOSTime - inactivityNotificationTime;
                }
                Log.d(TAG, "triggered inactivity notification");
                // A pending 27 is cleared first, so that 26 and 27 are not both queued in
                // messagesToShow.
                int indexOfInactivityL = messagesToShow.indexOf(27);
                if (indexOfInactivityL >= 0)
                    messagesToShow.remove(indexOfInactivityL);
                triggerNotification(26);
                playInactivityNotificationSound();
            } else {
                inactivityNotificationTimeLeft = 0;
            }
        } else {
            // Any tick after the first warning uses up one minute of the remaining time.
            inactivityNotificationTimeLeft = inactivityNotificationTimeLeft - 1;
        }
        //trigger SOS once the remaining time is used up, otherwise repeat the sound if due
        if (inactivityNotificationTimeLeft <= 0) {
            scheduleSOS();
        } else if (inactivityNotificationRepetitionTime > 0 && ((System.currentTimeMillis() - timeNotificationSound) / 1000) >= inactivityNotificationRepetitionTime) {
            playInactivityNotificationSound();
        }
    }

    private void playInactivityNotificationSound() {
        // The timestamp is taken before the tone plays, so the repetition interval is counted from
        // the start of the sound.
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
        // Speech only happens once onInit has already reported success. A call that has just
        // created the engine may therefore play only the tone.
        if (successfullyInitialized) {
            //wait for the SOS tone to finish before speaking
            try {
                Log.e(TAG, "SOS Tone Length sleep 450");
                // This sleep blocks the calling thread, which is the inactivity Timer thread when
                // called from showInactivityWarning.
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
            // QUEUE_FLUSH drops any utterance still queued. The counter gives each request its own
            // utterance id.
            textToSpeech.speak(messageToSpeak, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(speechRequestNo));
            speechRequestNo = speechRequestNo + 1;
            try {
                // The volume is only restored when it was changed, that is, when the saved value
                // differed from the maximum.
                if (AndroidAudioRecorder.audioService.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) != currentVolume)
                    AndroidAudioRecorder.audioService.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentVolume, 0);
            } catch (Exception e) {
                Log.e(TAG, "change of notification stream volume not allowed");
            }
        }
    }

    /**
     * Clears the warning state and queues event 27 before the SOS session is started.
     */
    private void scheduleSOS() {
        // The warning entry 26 is cleared before 27 is triggered, so only the SOS event stays
        // queued.
        int indexOfInactivityL = messagesToShow.indexOf(26);
        if (indexOfInactivityL >= 0)
            messagesToShow.remove(indexOfInactivityL);
        activeInactivityWarning = false;
        triggerNotification(27);
        Log.d(TAG, "triggered SOS cancel activity reminder");
        (PTTService.getInstance()).startSosSession();
    }

    /**
     * A cancelled Timer cannot be reused, so both fields are nulled to let scheduleInactivityTimer
     * build a new one.
     */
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
        // Any earlier request is cancelled, so only the most recent one fires, after delay ms.
        cancelShowGroupRequests();
        RequestTimer = new Timer();
        RequestTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // The channel is only read and broadcast on these two models; on other models
                    // the timer fires and does nothing.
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
        // File(parent, child) resolves this path under the external storage directory despite the
        // leading slash.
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
            // The lines are joined without a separator, so a file with "1" and "2" on two lines
            // parses as 12. If the file is missing or empty, parseInt throws, activeChannelT199
            // keeps its old value and nothing is broadcast.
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
        // The action is built as, for example, "com.dfl.greenled.on" or "com.dfl.redled.off".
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

        // The broadcast is sent on a worker thread after 50 ms. The loop below polls every 10 ms,
        // so this method returns only once the broadcast has been sent.
        ScheduledFuture<?> future = worker.schedule(task, 50, TimeUnit.MILLISECONDS);
        // Wait for task to be done
        while (future.isDone() == false) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Each call creates its own worker, so it is shut down here to release its thread.
        worker.shutdown();
    }

    /**
     * @param shouldLight an array of boolean that defines the state. 0 is red (alarm), 1 is green (notification), 2 is blue (intercom connected)
     */
    public static void activateLEDonT780(boolean[] shouldLight) {
        try {
            //If no LED is requested, light blue when connected and red otherwise
            if (Arrays.equals(shouldLight, new boolean[]{false, false, false})) {
                // When connected, blue is lit; otherwise red is lit.
                shouldLight[(getInstance().getClient().isConnected()) ? 2 : 0] = true;
            }
            String colorPath;
            byte[] colorBrightness;
            for (int i = 0; i < shouldLight.length; i++) {
                colorBrightness = shouldLight[i] ? T780_LIGHT_ON : T780_LIGHT_OFF;
                // Index 2 is blue, 1 is green, and every other index writes to red.
                colorPath = i == 2 ? "/sys/class/leds/blue/brightness" : i == 1 ? "/sys/class/leds/green/brightness" : "/sys/class/leds/red/brightness";
                FileOutputStream fileOutputStream = new FileOutputStream(colorPath);
                Log.d("PTTService", "activateLEDonT780 write " + colorPath + " value " + colorBrightness);
                // The sysfs file takes the brightness as ASCII text: "255" for on, and 48, which
                // is ASCII '0', for off.
                fileOutputStream.write(colorBrightness);
                fileOutputStream.close();
            }
        } catch (Exception e) {
            Log.e("PTTService", "setting color on TE780 did not work " + e);
        }
    }


    // --------------- Base and Commands for the Service and the Activity to Communicate ---------------------

    // Keeps track of all current registered clients.
    ArrayList<Messenger> mClients;
    // Target we publish for clients to send messages to.
    final Messenger mMessenger;

    public void sendIntent(Intent intent) {
        // Every broadcast sent through this method carries the static packageName as the sender.
        intent.putExtra("packageNameOfSender", packageName);
        sendBroadcast(intent);
    }

    class IncomingHandler extends Handler { // Handler of incoming messages from clients.

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                //Message sent to the service from client
                case 1:
                    //Register the client's messenger so that it receives messages from the service
                    mClients.add(msg.replyTo);
                    break;

                case 2:
                    // Removal is by object equality, so it has no effect if the messenger was
                    // never registered.
                    mClients.remove(msg.replyTo);
                    break;

                case 9:
                    // Message 9 is relayed to every client as message 8. Clients that fail to
                    // receive it are dropped, going backwards so that no entry is skipped.
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            mClients.get(i).send(Message.obtain(null, 8, 0));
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

/*
 * Shows the dialog for one push-to-talk group session. onCreateService fetches the current
 * SessionController from the service, wires the buttons and registers the activity as the
 * session's listener. Each listener callback or button action goes through updateUI, which
 * throttles refreshes with a Timer and then redraws the ringing or ready state on the main thread.
 * While the session rings, a second timer replays the session tone. Holding the PTT button starts
 * a call and releasing it stops the call; hangup or back leaves the session and finishes.
 * sessionLock keeps stopSession from clearing the session while a queued redraw is reading it.
 */
package com.elvirix.awesome.android.gui;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.calls.SessionControllerListener;
import de.zaldevex.telco.voip.protocol.PTTClientType;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SessionDialogActivity extends PTTServiceActivity implements
        SessionControllerListener {
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Each constructed instance overwrites this, and nothing here clears it, so getInstance can
     * return an activity that has already finished.
     */
    private static SessionDialogActivity INSTANCE;
    /**
     * Milliseconds between accepted refresh requests, and also the delay before each accepted
     * refresh runs.
     */
    private static final long UPDATE_INTERVAL = 100L;
    /**
     * Earliest wall-clock time at which scheduleUpdate accepts a new task; it starts at 0, so the
     * first request is always scheduled.
     */
    private long nextUpdateTime;
    /**
     * Repeating ring-tone task; non-null means the tone is currently scheduled.
     */
    protected TimerTask signalTimer;
    /**
     * Stays null until onCreateService finds a session, and stopSession sets it back to null; the
     * UI runnable and stopSession read and write it under sessionLock.
     */
    private SessionController session = null;
    private TextView stateLabel = null;
    private TextView memberList = null;
    private Button pttButton = null;
    private Button hangupButton = null;
    private Button inviteButton = null;
    private ImageButton remoteCallButton = null;
    /**
     * The originator's alias or, without an originator, the targets text; used as the caller-name
     * prefix of the ringing label.
     */
    private String userName = "";
    private Resources res = null;
    /**
     * Starts false and is not changed in this class, so the debug logs stay off.
     */
    private Boolean debugMode = false;
    /**
     * Passed to setRequestedOrientation when a call stops; -1 is Android's unspecified
     * orientation, which hands orientation back to the system.
     */
    private int savedOrientation = -1;
    private int reqOrientation = -1;
    /**
     * Runs signalTimer; onStop cancels it and sets it to null, because a cancelled Timer cannot
     * schedule again, and updateUI builds a new one when ringing resumes.
     */
    private Timer timer = new Timer();
    private final Object sessionLock = new Object();
    /**
     * Created lazily by scheduleUpdate and cancelled in onDestroy.
     */
    private Timer updateTimer = null;
    /**
     * Volatile because stopSession sets it and the queued UI runnable reads it to skip redraws
     * once the session has been left.
     */
    private volatile boolean removed = false;
    private boolean isInForeground = false;
    private int reqRotation = -1;
    /**
     * Tracks the touch down and up seen by actionSend, so onPause can stop a call even if the
     * view's pressed state is already cleared.
     */
    private boolean buttonIsPressed = false;

    public SessionDialogActivity() {
        INSTANCE = this;
    }

    public static SessionDialogActivity getInstance() {
        return INSTANCE;
    }

    /**
     * Only inflates the layout and sets the default title; the views are looked up and wired
     * later, in onCreateService.
     */
    @Override
    public void onCreateNoService() {

        // With the hidden_interface property set, the task is sent to the back so the dialog works
        // without being shown.
        if ((PTTService.getInstance() != null) && (PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false) == true))
            moveToBackground();

        if (debugMode)
            Log.i(TAG, "OnCreateNoService");
        res = getResources();
        setContentView(R.layout.session_dialog);

        setTitle(res.getString(R.string.session_dialog_title));
    }

    @Override
    public void onStart() {
        super.onStart();

        // When screen.active is set, the screen stays on while this window is visible.
        if ((PTTService.getInstance() != null) && (PTTService.getInstance().getClient() != null)) {
            boolean screenActive = PTTService.getInstance().getClient().getBoolProperty("screen.active", false);

            if (screenActive)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // A touch outside the dialog does not finish it, so the session ends only through hangup,
        // back, or session completion.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause clears this flag; here it is set first, and moveToBackground clears it again
        // when the interface is hidden.
        isInForeground = true;

        if ((PTTService.getInstance() != null) && (PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false) == true))
            moveToBackground();
    }

    public void moveToBackground() {

        // Moves the whole task, not only this activity, behind other tasks.
        moveTaskToBack(true);
        isInForeground = false;
    }

    @Override
    public void onCreateService() {
        if ((getService() != null) && (getService().getClient().getBoolProperty("hidden_interface", false) == true)) {
            moveTaskToBack(true);
        }

        if (debugMode)
            Log.i(TAG, "OnCreateService");

        // Clears the calling indicator on the tab screen and stops any running call before the
        // dialog takes over the session.
        if (ElvirixTabActivity.getInstance() != null) {
            ElvirixTabActivity.getInstance().showCallingState(false);
        }
        if (PTTService.getInstance() != null) {
            PTTService.getInstance().stopCall(true);
        }

        if (debugMode)
            Log.i(TAG, "Session: started SessionDialog");

        // Prefers the bound service and falls back to the static service singleton.
        if (getService() != null) {
            session = getService().getCurrentSession();
        } else {
            if (PTTService.getInstance() != null) {
                session = PTTService.getInstance().getCurrentSession();
            }
        }

        // Without a session there is nothing to show; stopSession with a null session only marks
        // the dialog removed and finishes it.
        if (session == null) {
            Log.w(TAG, "Session is null, closing session dialog");
            stopSession();
            return;
        }

        if (session.getTopic() != null && session.getTopic().length() > 0) {
            setTitle(session.getTopic());
        }

        stateLabel = (TextView) findViewById(R.id.session_text);
        memberList = (TextView) findViewById(R.id.session_members);
        // Lets a long member list scroll inside its TextView.
        memberList.setMovementMethod(new ScrollingMovementMethod());

        pttButton = (Button) findViewById(R.id.session_call);
        // On these device models the on-screen PTT button is shrunk to zero width and height; its
        // touch listener is still attached below.
        if ((Build.MODEL.equals("ur7_row")) || (Build.MODEL.equals("PNC 370")) || (Build.MODEL.equals("INRICO-TM7")) || (Build.MODEL.equals("TM7")) || (Build.MODEL.equals("TM-7PLUS")))  {
            ViewGroup.LayoutParams params = pttButton.getLayoutParams();
            params.height = 0;
            params.width = 0;
            pttButton.setLayoutParams(params);
        }
        hangupButton = (Button) findViewById(R.id.session_hangup);
        inviteButton = (Button) findViewById(R.id.session_invite);
        remoteCallButton = (ImageButton) findViewById(R.id.session_remote_call);

        pttButton.setOnTouchListener(actionSend);
        inviteButton.setOnClickListener(actionAcceptOrInvite);
        hangupButton.setOnClickListener(actionRejectOrHangup);
        remoteCallButton.setOnClickListener(actionToggleRemoteCall);

        // Fixes the name used in the ringing label: the caller's alias for a session started by
        // someone, otherwise the target list.
        if (session.getOriginator() != null)
            userName = session.getOriginator().getAlias();
        else
            userName = session.getTargets();

        if (session != null) {
            // Registering before the first updateUI lets member changes and session completion
            // refresh or finish the dialog from now on.
            session.addListener(this);
            updateUI();
        } else {
            Log.e(TAG, "Session was null in onCreateSessionDialog!");
            stopSession();
            return;
        }
    }

    @Override
    protected void onPause() {
        if (debugMode)
            Log.i(TAG, "OnPause");

        isInForeground = false;

        // stop possibly active call if Activity gets paused
        if ((pttButton != null) && (pttButton.isPressed() || buttonIsPressed)) {
            if (debugMode)
                Log.d(TAG, "pttCall was initiated via onScreenButton, button is pressed, therefore stop calls onPause");
            // Stops the call with false, the same as stopSessionCall, but without resetting the
            // requested orientation.
            getService().stopCall(false);
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (debugMode) {
            Log.i(TAG, "OnStop");
        }
        // Cancels the ring tone and its timer; both are set to null so updateUI can rebuild them
        // if the session still rings after a restart.
        if (signalTimer != null) {
            signalTimer.cancel();
            signalTimer = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removing the listener keeps the controller from calling back into a destroyed activity;
        // cancelling updateTimer drops any pending refresh.
        if (session != null)
            session.removeListener(this);
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onMembersChanged() {
        updateUI();
    }

    /**
     * Throttles refreshes: a request at t=1000 sets nextUpdateTime to 1100 and runs at about 1100;
     * a request at 1050 is dropped. The queued task reads the session state only when it runs, so
     * it also covers changes from dropped requests.
     */
    private void scheduleUpdate(TimerTask task) {
        if (updateTimer == null)
            updateTimer = new Timer();
        if (nextUpdateTime <= System.currentTimeMillis()) {
            nextUpdateTime = System.currentTimeMillis() + UPDATE_INTERVAL;
            try {
                // Timer.schedule throws IllegalStateException on a cancelled timer; that and any
                // other failure are logged, and the refresh is lost.
                updateTimer.schedule(task, UPDATE_INTERVAL);
            } catch (Exception e) {
                Log.e(TAG, "Failed to schedule updateTimer " + e);
            }
        }
    }

    private void updateUI() {
        if (debugMode)
            Log.i(TAG, "updateUI");

        // Runs on the timer thread, so all view work is handed to the main thread through
        // runOnUiThread.
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (debugMode)
                        Log.d(TAG, "updateUI scheduled task running");

                    runOnUiThread(new Runnable() {
                        public void run() {

                            // Skips redraws queued before stopSession finished the dialog.
                            if (removed)
                                return;
                            // Holding the lock keeps stopSession from setting session to null
                            // between the null check and the reads below.
                            synchronized (sessionLock) {
                                if (session == null)
                                    return;
                                if (session.isRinging()) {
                                    // The null check starts the tone only once, however many
                                    // refreshes happen while the session rings.
                                    if (signalTimer == null) {
                                        signalTimer = new TimerTask() {
                                            @Override
                                            public void run() {
                                                getService()
                                                        .getClient()
                                                        .getAudioFactory()
                                                        .playTone(
                                                                ToneGenerator
                                                                        .getSessionTone(),
                                                                false);
                                            }
                                        };
                                        if (timer == null) {
                                            timer = new Timer();
                                        }
                                        // Plays the tone at once and then every 3000 ms until the
                                        // task is cancelled.
                                        timer.scheduleAtFixedRate(signalTimer,
                                                0, 3000);
                                    }

                                    // If the local user started the session, the label has no
                                    // name; otherwise it is prefixed with the caller's name.
                                    if (session.getOriginatorId() == getService()
                                            .getClient().getUserId()) {
                                        stateLabel.setText(res
                                                .getString(R.string.session_dialog_ring));
                                    } else {
                                        stateLabel.setText(userName
                                                + " "
                                                + res.getString(R.string.session_dialog_ring));
                                    }

                                    memberList.setText(session.getTargets());
                                    hangupButton.setText(res
                                            .getString(R.string.button_deny));
                                    inviteButton.setText(res
                                            .getString(R.string.button_accept));
                                    // While ringing, talking is disabled and only accept or deny
                                    // are possible.
                                    pttButton.setEnabled(false);
                                    inviteButton.setEnabled(true);
                                    // On this model focus goes to the accept button, so the left
                                    // and right handling in onKeyDown can move it.
                                    if (Build.MODEL.equals("PNC 370"))
                                        inviteButton.requestFocus();
                                } else {
                                    // Only the tone task is cancelled here; the timer itself stays
                                    // and is reused by the next ringing phase.
                                    if (signalTimer != null) {
                                        signalTimer.cancel();
                                        signalTimer = null;
                                    }

                                    stateLabel.setText(res
                                            .getString(R.string.session_dialog_ready));
                                    memberList.setText(session.getTargets());
                                    hangupButton.setText(res
                                            .getString(R.string.session_dialog_stop));
                                    if (Build.MODEL.equals("PNC 370"))
                                        hangupButton.requestFocus();

                                    pttButton.setEnabled(true);
                                    // When remote calls are allowed, the speaker toggle replaces
                                    // the accept button, and its icon shows whether the SOS call
                                    // is active.
                                    if (session.isRemoteCallAllowed()) {
                                        inviteButton.setVisibility(Button.GONE);
                                        remoteCallButton
                                                .setVisibility(ImageButton.VISIBLE);
                                        if (session.isSosCallActive())
                                            remoteCallButton
                                                    .setImageResource(R.drawable.speaker_muted);
                                        else
                                            remoteCallButton
                                                    .setImageResource(R.drawable.speaker);
                                    } else {
                                        // Otherwise the accept button stays visible but disabled,
                                        // since there is nothing left to accept.
                                        inviteButton.setText(res
                                                .getString(R.string.button_accept));
                                        inviteButton.setEnabled(false);
                                        inviteButton.setVisibility(Button.VISIBLE);
                                        remoteCallButton
                                                .setVisibility(ImageButton.GONE);
                                    }
                                }
                                sessionLock.notifyAll();
                            }
                        }
                    });

                } catch (Exception ex) {
                    // Only exceptions thrown while posting are caught here; the runnable itself
                    // runs later on the main thread, outside this try.
                    Log.e(TAG, "UpdateTimer writing exception " + ex);
                }
            }
        };
        Log.d(TAG, "UpdateTimer will be scheduled");
        scheduleUpdate(updateTask);
    }

    /**
     * Finishes only; the listener is removed later in onDestroy.
     */
    @Override
    public void onSessionCompleted() {
        if (debugMode)
            Log.i(TAG, "SessionCompleted");
        finish();
    }

    //
    // handle button events
    //
    View.OnTouchListener actionSend = new View.OnTouchListener() {
        // Always returns true, so the button consumes every event and produces no click. A touch
        // down starts a call only while the session is active; a touch up always stops the call,
        // even if none was started.
        public boolean onTouch(View v, MotionEvent e) {
            if (getService() == null)
                return true;
            if (e == null)
                return true;
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                buttonIsPressed = true;
                // A null session means stopSession has already run.
                if (session == null) {
                    // Session aborted, finish this activity and return
                    finish();
                    return true;
                } else {
                    if (session.isActive()) {
                        // Posting defers the call start until the current touch handling on the
                        // main thread has returned.
                        new Handler().post(new Runnable() {
                            public void run() {

                                // For one brand on one device model, a toast reports that the call
                                // was started from here.
                                if ((AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK))
                                        && (Build.MODEL.equals("RG720")))
                                    Toast.makeText(ElvirixTabActivity.getInstance(), "startCall triggered via SessionListener", Toast.LENGTH_SHORT).show();

                                startSessionCall();
                            }
                        });
                    }
                }
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                // A new Handler is created on each touch; it posts to the main thread's looper,
                // because touch events arrive there.
                buttonIsPressed = false;
                new Handler().post(new Runnable() {
                    public void run() {
                        stopSessionCall();
                    }
                });
            }
            return true;
        }
    };

    View.OnClickListener actionAcceptOrInvite = new View.OnClickListener() {
        // If the session is ringing, the tone stops and the session becomes the active one in the
        // call controller; in every case with a service the UI is refreshed.
        public void onClick(View arg0) {
            if (getService() != null) {
                if (session != null && session.isRinging()) {
                    if (signalTimer != null) {
                        signalTimer.cancel();
                        signalTimer = null;
                    }
                    getService().getCallController().setActiveSession(session);
                }
                updateUI();
            }
        }

    };

    View.OnClickListener actionRejectOrHangup = new View.OnClickListener() {
        public void onClick(View arg0) {
            // Both deny while ringing and stop while ready map to leaving the session.
            stopSession();
        }

    };

    View.OnClickListener actionToggleRemoteCall = new View.OnClickListener() {
        public void onClick(View arg0) {
            // Starts or stops the SOS call based on its current state; only IOException is caught,
            // and the icon changes only on the next updateUI.
            try {
                if (session.isSosCallActive()) {
                    session.stopSosCall();
                } else {
                    session.startSosCall();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * The steps run in a fixed order: stop the call, leave the session, disable the PTT button,
     * then clear the session here and in the service. An exception in any step is logged and skips
     * the later steps, but the dialog is still marked removed and finished.
     */
    public void stopSession() {
        if (debugMode)
            Log.i(TAG, "stopSession");
        synchronized (sessionLock) {
            if (session != null) {
                try {
                    stopSessionCall();
                    session.leaveSession();

                    // Sent through runOnUiThread, so the views are changed on the main thread
                    // whichever thread calls stopSession.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pttButton.setOnTouchListener(null);
                            pttButton.setEnabled(false);
                        }
                    });

                    // Once this is null, later touches finish the activity and queued redraws
                    // return early.
                    session = null;
                    if (getService() != null)
                        getService().setCurrentSession(null);

                } catch (Exception e) {
                    Log.w(TAG, "exception in stopSession:", e);
                }
            }
            // Wakes any threads waiting on sessionLock.
            sessionLock.notifyAll();
        }
        // Set after the lock is released; any redraw still queued sees it and returns.
        removed = true;
        finish();
    }

    /**
     * true paints the talking state and false the idle one. Of the brands checked, the two
     * TALKIP_JORDAN brands turn cyan while talking; the four EASYTALK brands checked get a frame
     * drawable or a dark green or transparent fallback and mirror the state to OverviewActivity;
     * all other brands use green and light gray.
     */
    public void showCallingState(boolean state) {
        if (pttButton == null)
            return;
        if (state) {
            pttButton.setText(getString(R.string.button_ptt_on));
            if ((!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN)) && (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2)) && (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)) && (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)) && (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) && (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)))
                pttButton.setBackgroundColor(Color.GREEN);
            else {
                if ((AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM))) {
                    if (OverviewActivity.getInstance() != null)
                        OverviewActivity.getInstance().setPTTButton(true);
                    // View.setBackground needs API level 16 (JELLY_BEAN), so older systems use a
                    // plain color.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        pttButton.setBackground(getResources().getDrawable(R.drawable.frame_background_active_ptt));
                    else
                        pttButton.setBackgroundColor(Color.parseColor("#097100"));
                } else {
                    pttButton.setBackgroundColor(Color.CYAN);
                }
            }
        } else {
            pttButton.setText(getString(R.string.button_ptt));
            if ((!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)) && (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)) && (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) && (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)))
                pttButton.setBackgroundColor(Color.LTGRAY);
            else {
                if (OverviewActivity.getInstance() != null)
                    OverviewActivity.getInstance().setPTTButton(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    pttButton.setBackground(getResources().getDrawable(R.drawable.frame_background_black));
                else
                    pttButton.setBackgroundColor(Color.TRANSPARENT);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the session and then, because keycode 4 falls outside the range below, still
        // reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopSession();
        }
        // Keycodes 19 to 22 are the D-pad up, down, left and right keys. On this model, left and
        // right move focus between accept and hangup when the target is enabled, and up and down
        // are consumed.
        if ((Build.MODEL.equals("PNC 370")) && (keyCode > 18) && (keyCode < 23)) {
            if ((keyCode == 21) || (keyCode == 22)) {
                if (inviteButton.hasFocus() && hangupButton.isEnabled())
                    return hangupButton.requestFocus();
                else {
                    if (inviteButton.isEnabled())
                        return inviteButton.requestFocus();
                }
            }
            return true;
        } else {

            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Stores the current display rotation in reqRotation; width and height are only logged. A
     * failure is logged, and reqRotation keeps its old value.
     */
    public void lockOrientation() {
        try {
            int width = this.getWindowManager().getDefaultDisplay().getWidth();
            int height = this.getWindowManager().getDefaultDisplay().getHeight();

            if (debugMode)
                Log.d(TAG, "orientation width " + width + " height " + height);
            // Get the current orientation.
            reqRotation = this.getWindowManager().getDefaultDisplay()
                    .getRotation();
        } catch (Exception ex) {
            Log.i(TAG, "Getting width/height failed because windowmanager is null");
        }

    }

    private void startSessionCall() {
        // Records the display rotation at call start, then starts the call with true.
        reqOrientation = this.getWindowManager().getDefaultDisplay()
                .getRotation();

        Log.e(TAG, "requested Orientation is " + this.getWindowManager().getDefaultDisplay().getRotation());
        getService().startCall(true);
    }

    private void stopSessionCall() {
        // Resets the requested orientation to unspecified before stopping the call, and stops the
        // call only if the service is still available.
        setRequestedOrientation(savedOrientation);
        if (getService() != null)
            getService().stopCall(false);
    }

    /**
     * True between onResume and onPause, or until moveToBackground clears it.
     */
    public boolean isInForeground() {
        return isInForeground;
    }

}

/*
 * Shows an about screen with client API version, revision and server version, plus alias, customer
 * and IMSI rows when the launching intent carries an "alias" extra. onCreateNoService sets the
 * layout and binds to PTTService without auto-create. On connection the activity takes the
 * in-process service and registers mMessenger with the service's Messenger as a reply-to client.
 * onPause and onDestroy unbind and unregister once, guarded by serviceBound. IncomingHandler
 * finishes the activity when the service reports MSG_ON_DESTROY, and onPause finishes it whenever
 * it leaves the foreground.
 */
package com.elvirix.awesome.android.gui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTVersion;

public class AboutActivity extends PTTServiceActivity {
    /**
     * Uses the runtime class's simple name, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; teardown only unbinds and
     * unregisters while it is non-null.
     */
    private PTTService pttService = null;
    /**
     * True only if bindService accepted the request; it gates teardown so unbinding happens at
     * most once across onPause and onDestroy.
     */
    private boolean serviceBound = false;
    /**
     * Wraps the service's messenger binder and carries the register and unregister messages.
     */
    Messenger mService = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected");
            // Once this is cleared, onPause and onDestroy log instead of unbinding, but they still
            // reset serviceBound.
            pttService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.e(TAG, "onServiceConnected");

            // The cast holds only when the service runs in this process and returns its
            // LocalBinder.
            PTTService.LocalBinder localBinder = (PTTService.LocalBinder) binder;
            pttService = ((PTTService.LocalBinder) binder).getService();

            // The connection state is only logged; the check is posted to the UI thread.
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (pttService.isConnected()) {
                                Log.d(TAG, "service - connected");
                            } else {
                                Log.i(TAG, "service - disconnected");
                            }
                        }
                    });

            // The registration message sets replyTo to mMessenger, which lets the service push
            // codes such as MSG_ON_DESTROY back to IncomingHandler.
            mService = new Messenger(localBinder.getMessenger());
            try {
                // register this client with the service
                Message msg = Message.obtain(null, PTTService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (Exception e) {
                // A failed send is only logged, and the activity then gets no service messages.
                Log.d(TAG, "exception while trying to register client");
            }
        }
    };

    @Override
    public void onCreateNoService() {
        setContentView(R.layout.about);
        setTitle(getString(R.string.menu_about));

        // Flags of 0 omit BIND_AUTO_CREATE, so onServiceConnected fires only if PTTService is
        // already running or gets started elsewhere.
        serviceBound = getApplication().bindService(new Intent(this, PTTService.class), serviceConnection, 0);
    }

    @Override
    public void onCreateService() {
        // Stays "n.a." when PTTVersion has no server version.
        String vs = "n.a.";

        if (PTTVersion.SERVER_VERSION != null) {
            vs = PTTVersion.SERVER_VERSION.getVersionString();
        }

        Intent intent = getIntent();

        // With an alias extra, the alias, customer and IMSI rows are filled from the extras;
        // without it, those three rows are emptied with removeAllViews. Both branches fill the
        // client API, revision and server version fields the same way.
        if (intent.hasExtra("alias")) {
            Bundle bundle = intent.getExtras();

            ((TextView) findViewById(R.id.about_alias_data)).setText(bundle.getString("alias"));
            String customer = bundle.getString("customer");
            ((TextView) findViewById(R.id.about_customer_data)).setText(customer);
            ((TextView) findViewById(R.id.about_imsi_data)).setText(bundle.getString("imsi"));
            ((TextView) findViewById(R.id.about_clientapi_data))
                    .setText(PTTProtocol.VERSION_IMPL.getVersionString());
            ((TextView) findViewById(R.id.about_revision_data)).setText("615033");
            ((TextView) findViewById(R.id.about_server_version_data)).setText(vs);
        } else {
            ((RelativeLayout) findViewById(R.id.about_alias)).removeAllViews();
            ((RelativeLayout) findViewById(R.id.about_imsi)).removeAllViews();
            ((RelativeLayout) findViewById(R.id.about_customer)).removeAllViews();

            ((TextView) findViewById(R.id.about_clientapi_data))
                    .setText(PTTProtocol.VERSION_IMPL.getVersionString());
            ((TextView) findViewById(R.id.about_revision_data)).setText("615033");
            ((TextView) findViewById(R.id.about_server_version_data)).setText(vs);
        }
    }

    @Override
    public void onPause() {
        // Teardown needs both a successful bind and a live connection; a bind that never connected
        // is only logged.
        if (serviceBound) {
            if (pttService != null) {
                getApplication().unbindService(serviceConnection);

                try {
                    // unregister this client from the service
                    Message msg = Message.obtain(null, PTTService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (Exception e) {
                    Log.e(TAG, "Exception while trying to unregister " + e);
                }
            } else {
                Log.d(TAG, "pttService is null while calling ElvirixTabActivity.onStop()");
            }

            // Resetting here makes the same block in onDestroy a no-op after a pause.
            serviceBound = false;
        }

        // Every pause closes the screen, so it is rebuilt from scratch on each launch.
        finish();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Runs only when onPause has not already torn down the binding.
        if (serviceBound) {
            if (pttService != null) {
                getApplication().unbindService(serviceConnection);

                try {
                    // unregister this client from the service
                    Message msg = Message.obtain(null, PTTService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (Exception e) {
                    Log.e(TAG, "Exception while trying to unregister " + e);
                }
            } else {
                Log.d(TAG, "pttService is null while calling ElvirixTabActivity.onStop()");
            }

            serviceBound = false;
        }

        super.onDestroy();
    }

    /**
     * The reply-to handed to the service; the no-argument Handler uses the looper of the thread
     * that constructs the activity.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "received message from PTTService " + msg.toString());

            // Only MSG_ON_DESTROY is acted on; other codes go to Handler's default handleMessage.
            switch (msg.what) {
                case PTTService.MSG_ON_DESTROY:
                    Log.d(TAG, " finish activity!");
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}

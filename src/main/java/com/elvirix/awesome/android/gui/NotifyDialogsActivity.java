/*
 * Shows one modal AlertDialog, chosen by the intent's "request" extra: 1 group join request, 2
 * group invite, 3 software update, 4 GPS reminder, 5 APN settings, 8 passcode entry. On each
 * resume it re-reads the extras, resolves the request and group through the GroupListController,
 * and calls the matching show method. Each dialog button acts on the controller, starts a settings
 * screen or download, and then finishes the activity. Service messages arriving in
 * handleMessageActivity can close the activity early. onDestroy removes this dialog's entry
 * (requestType + 20) from PTTService.messagesToShow.
 */
package com.elvirix.awesome.android.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.storage.ApkDownloadTask;

import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.protocol.PTTClientType;

public class NotifyDialogsActivity extends PTTServiceActivity {
    /**
     * Assigned in the constructor; nothing in this class resets it, so it refers to the most
     * recently constructed instance.
     */
    private static NotifyDialogsActivity INSTANCE = null;
    private final String TAG = getClass().getSimpleName();
    /**
     * Stays false here, so the extra logs in onPause and passcode verification stay off.
     */
    private Boolean debugMode = false;

    /**
     * Holds whichever dialog was shown last; onPause and onDestroy dismiss it, and each show
     * method replaces it.
     */
    AlertDialog dialog;
    private boolean isInForeground = false;

    public NotifyDialogsActivity() {
        super();
        INSTANCE = this;
    }

    /**
     * Get the current instance for use in other services.
     *
     * @return The instance or null if the activity is not running.
     */
    public static NotifyDialogsActivity getInstance() {
        return INSTANCE;
    }

    @Override
    protected void handleMessageActivity(Message msg) {
        // requestType is the value read in the latest onResume, or 0 before the first one.
        Log.d(TAG, "received handleMessage from PTTService " + msg.toString());
        Log.d(TAG, "requestType is " + requestType);

        switch (msg.what) {
            case PTTService.MSG_DISCONNECT:
                // A disconnect closes only the join-request (1) and invite (2) dialogs; the
                // update, GPS, APN and passcode dialogs stay open.
                if (requestType == 1 || requestType == 2) {
                    Log.d(TAG, "requestType is " + requestType + " therefore finish activity!");
                    finish();
                }
                break;
            case PTTService.MSG_ON_DESTROY:
                Log.d(TAG, "finish activity!");
                finish();
                break;
            default:
                super.handleMessageActivity(msg);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.elvirix.awesome.android.gui.PTTServiceActivity#onCreateService()
     */
    @Override
    public void onCreateService() {
        // Caches the controller when the service is available; onResume falls back to
        // PTTService.getInstance() if it is still null.
        if (getService() != null) {
            groupListController = getService().getGroupListController();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // For an update dialog (request 3) on a connected client, the update flag is cleared and
        // the service is brought to the foreground as this activity goes away.
        if (getService() != null
                && getService().getClient().isConnected()
                && getIntent().getIntExtra("request", 0) == 3) {
            getService();
            PTTService.updatemessage = false;
            getService().bringToForeground(true);
        }

        if (getService() != null && PTTService.messagesToShow.isEmpty() == false) {
            Log.d(
                    TAG,
                    "showRequest remove messagesToShow "
                            + this.requestType
                            + 20
                            + " in "
                            + PTTService.messagesToShow.toString());

            // Entries are keyed by requestType + 20; for example, a join request (type 1) looks
            // for 21, the same code its buttons pass to showRequest. Only the first matching entry
            // is removed, by index.
            int position = PTTService.messagesToShow.indexOf(this.requestType + 20);

            if (position >= 0) {
                PTTService.messagesToShow.remove(position);
            }
        }
        super.onDestroy();
    }

    private GroupListController groupListController = null;
    private String passcode = "";
    private String userInput = "";
    private static final int LOGINACTIVITY_CALLED = 1;
    /**
     * Set in onResume from the "request" extra, which defaults to 0 and then hits the default
     * branch of the switch.
     */
    int requestType;

    /**
     * Shows a dialog to accept, reject or ignore a group join request.
     */
    public void showRequest(final MyRequest request, final MyGroup myGroup) {
        // Missing data closes the activity without showing a dialog; onResume passes null here
        // when the controller is unavailable or the ids do not resolve.
        if (request == null || myGroup == null) {
            Log.w(TAG, "Group request should be shown, but data was incomplete.");
            finish();
            return;
        }

        Resources r = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set dialog title (safely) with group name
        try {
            // If the title template fails to format, the catch falls back to the bare group name.
            builder.setTitle(
                    String.format(
                            r.getString(R.string.group_join_request_title),
                            myGroup.group.getGroupName()));
        } catch (Exception e1) {
            // set dialog title without group name
            builder.setTitle(myGroup.group.getGroupName());
            Log.w(TAG, e1.getMessage(), e1);
        }
        // set dialog message (safely) with requester alias and group name
        try {
            builder.setMessage(
                    String.format(
                            r.getString(R.string.group_join_request_message),
                            request.client.alias,
                            myGroup.group.getGroupName()));
        } catch (Exception e1) {
            // The fallback appends the requester alias to the raw, unformatted template.
            builder.setMessage(
                    r.getString(R.string.group_join_request_message)
                            + " *** "
                            + request.client.alias);
            Log.w(TAG, e1.getMessage(), e1);
        }
        // Back cannot dismiss the dialog, so the user must press one of the three buttons; the
        // cancel listener repeats the ignore path for any other cancel.
        builder.setCancelable(false);
        builder.setPositiveButton(
                r.getString(R.string.button_accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each choice reports the decision to the controller, then asks the
                        // service to showRequest(21, 1000) before closing.
                        groupListController.acceptRequest(request, null);
                        getService().showRequest(21, 1000);
                        finish();
                    }
                });
        builder.setNegativeButton(
                r.getString(R.string.button_deny),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        groupListController.rejectRequest(request, null);
                        getService().showRequest(21, 1000);
                        finish();
                    }
                });
        builder.setNeutralButton(
                r.getString(R.string.button_ignore),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignore uses ignoreRequest and sends no accept or reject.
                        groupListController.ignoreRequest(request);
                        getService().showRequest(21, 1000);
                        finish();
                    }
                });

        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        groupListController.ignoreRequest(request);
                        getService().showRequest(21, 1000);
                        finish();
                    }
                });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // For one client type, the positive and negative buttons get a light gray background; this
        // runs after show(), once the buttons exist.
        if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN)) {
            Button b1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button b2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            b1.setBackgroundColor(Color.LTGRAY);
            b2.setBackgroundColor(Color.LTGRAY);
        }
    }

    @Override
    public void onResume() {
        isInForeground = true;
        // Every resume re-reads all extras and builds a fresh dialog, because onPause dismissed
        // the previous one.
        requestType = getIntent().getIntExtra("request", 0);
        Log.d(TAG, "requestType " + requestType);
        // Missing ids default to 0 and are still looked up; whatever the controller returns for
        // them decides whether showRequest or showInvite closes early.
        Long reqId = getIntent().getLongExtra("requestId", 0);
        int groupId = getIntent().getIntExtra("groupId", 0);
        passcode = getIntent().getStringExtra("passcode");
        int caller = getIntent().getIntExtra("caller", 0);
        String softwareupdateUrl = getIntent().getStringExtra("softwareupdateUrl");
        String softwareupdateVersion = getIntent().getStringExtra("softwareupdateVersion");
        MyRequest request = null;
        MyGroup myGroup = null;
        // Needed when onCreateService found no service; if this also yields null, request and
        // myGroup stay null.
        if (groupListController == null) {
            groupListController = PTTService.getInstance().getGroupListController();
        }
        if (groupListController != null) {
            request = groupListController.getMyRequest(reqId);
            myGroup = groupListController.getMyGroup(groupId);
        }

        switch (requestType) {
            case 1:
                showRequest(request, myGroup);
                break;
            case 2:
                showInvite(myGroup);
                break;
            case 3:
                showUpdate(softwareupdateUrl, softwareupdateVersion);
                break;
            case 4:
                showGpsReminder();
                break;
            case 5:
                showAPNDialog();
                break;
            case 8:
                showPasscodeDialog(passcode, caller);
                break;
            default:
                Log.w(TAG, "No handler for dialog type " + requestType);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dismissing on pause leaves a single dialog, the one the next onResume rebuilds.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (debugMode) {
            Log.i(TAG, "OnPause");
        }
        // Read through isInForeground(), which reports true only between onResume and onPause.
        isInForeground = false;
        super.onPause();
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    @Override
    public void onCreateNoService() {
    }

    public void showInvite(MyGroup myGroup) {
        if (myGroup == null) {
            Log.w(TAG, "Group invite should be shown, but data was incomplete.");
            finish();
            return;
        }

        Resources r = getResources();
        // If the invite is for the group already current, by group id, the activity closes without
        // asking.
        if (groupListController.getCurrentMyGroup() != null
                && groupListController.getCurrentMyGroup().group.getGroupId() == myGroup.group.getGroupId()) {
            /*
             * We are already in this group.
             */
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set dialog title (safely) with group name
        try {
            builder.setTitle(
                    String.format(
                            r.getString(R.string.group_invite_title),
                            myGroup.group.getGroupName()));
        } catch (Exception e1) {
            // set dialog title without group name
            builder.setTitle(myGroup.group.getGroupName());
            Log.w(TAG, e1.getMessage(), e1);
        }
        // set dialog message (safely) with group name
        try {
            builder.setMessage(
                    String.format(
                            r.getString(R.string.group_invite_text), myGroup.group.getGroupName()));
        } catch (Exception e1) {
            builder.setMessage(r.getString(R.string.group_invite_text));
            Log.w(TAG, e1.getMessage(), e1);
        }
        builder.setCancelable(false);
        builder.setNegativeButton(
                r.getString(R.string.button_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No rejects the invite; Yes accepts it and then switches to that group,
                        // in that order.
                        groupListController.rejectGroupInvite(myGroup.group.getGroupId(), null);
                        finish();
                    }
                });
        builder.setPositiveButton(
                r.getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        groupListController.acceptGroupInvite(myGroup.group.getGroupId(), null);
                        groupListController.switchGroup(myGroup.group.getGroupId(), null);
                        finish();
                    }
                });

        // Ignore and cancel just close, with no call to the controller.
        builder.setNeutralButton(
                r.getString(R.string.button_ignore),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        dialog = builder.create();
        dialog.show();
        if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN)) {
            Button b1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button b2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            b1.setBackgroundColor(Color.LTGRAY);
            b2.setBackgroundColor(Color.LTGRAY);
        }
    }

    public void showUpdate(final String downloadUrl, String updateVersion) {
        // On API 23 and later, write-storage permission is requested if missing, but the dialog is
        // shown right away without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                // Ask for permission
                Log.e(TAG, "WRITE_EXTERNAL_STORAGE permission not yet granted!");
                int PERMISSION_ALL = 0x45678;
                requestPermissions(
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_ALL);
            } catch (Exception e) {
                Log.e(TAG, "requestPermission failed " + e);
            }
        }
        // Stays true while the update dialog is up; each button and the cancel listener set it
        // back to false.
        PTTService.updatemessage = true;
        Resources r = getResources();

        final Context context = getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(NotifyDialogsActivity.this);
        builder.setTitle(this.getResources().getString(R.string.LOGIN_DIALOG_UPDATE_TITLE));
        try {
            // The version is concatenated before String.format runs; if the combined text is not a
            // valid format, the catch shows the same text unformatted.
            builder.setMessage(
                    String.format(
                            r.getString(R.string.LOGIN_DIALOG_UPDATE_OPEN)
                                    + updateVersion
                                    + " ?"));
        } catch (Exception e1) {
            // set dialog message without formatting
            builder.setMessage(
                    r.getString(R.string.LOGIN_DIALOG_UPDATE_OPEN) + updateVersion + " ?");
            Log.w(TAG, e1.getMessage(), e1);
        }
        builder.setCancelable(true);
        builder.setPositiveButton(
                r.getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null or empty URL is only logged and the dialog still closes;
                        // otherwise ApkDownloadTask runs on the service's executorService with the
                        // URL as its single argument.
                        if (downloadUrl == null) {
                            Log.e(
                                    TAG,
                                    "DownloadURL There has been a problem reading the Softwareupdate downloadurl");
                        } else {
                            if (downloadUrl.equals("")) {
                                Log.e(TAG, "DownloadURL is empty");
                            } else {
                                // Uses the application context captured above, which is not tied
                                // to this activity finishing.
                                new ApkDownloadTask(context, getResources().getString(R.string.app_name))
                                        .executeOnExecutor(
                                                PTTService.getInstance().executorService,
                                                new String[]{downloadUrl});
                            }
                        }
                        PTTService.updatemessage = false;
                        finish();
                    }
                });
        builder.setNegativeButton(
                r.getString(R.string.button_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PTTService.updatemessage = false;
                        finish();
                    }
                });

        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        PTTService.updatemessage = false;
                        finish();
                    }
                });

        dialog = builder.create();
        dialog.show();

        if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN)) {
            Button b1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button b2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            b1.setBackgroundColor(Color.LTGRAY);
            b2.setBackgroundColor(Color.LTGRAY);
        }
    }

    public void showGpsReminder() {
        Resources r = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(NotifyDialogsActivity.this);
        builder.setMessage(r.getString(R.string.gps_disabled_warning));
        builder.setCancelable(true);
        builder.setTitle(this.getResources().getString(R.string.prefs_title_gps_reminder));
        builder.setPositiveButton(
                r.getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent gpsOptionsIntent =
                                new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Yes opens the system location source settings, then closes this
                        // activity.
                        startActivity(gpsOptionsIntent);
                        finish();
                    }
                });
        builder.setNegativeButton(
                r.getString(R.string.button_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });

        dialog = builder.create();
        dialog.show();
        if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN)) {
            Button b1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button b2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            b1.setBackgroundColor(Color.LTGRAY);
            b2.setBackgroundColor(Color.LTGRAY);
        }
    }

    public void showAPNDialog() {
        Resources r = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(NotifyDialogsActivity.this);
        builder.setMessage(r.getString(R.string.apn_dialog_settings));
        builder.setCancelable(true);
        builder.setTitle(this.getResources().getString(R.string.prefs_title_apn_dialog));
        builder.setPositiveButton(
                r.getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes opens the system APN settings, then closes this activity.
                        Intent intentApn = new Intent(android.provider.Settings.ACTION_APN_SETTINGS);
                        startActivity(intentApn);
                        finish();
                    }
                });
        builder.setNegativeButton(
                r.getString(R.string.button_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        dialog = builder.create();
        dialog.show();
        if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN)) {
            Button b1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button b2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            b1.setBackgroundColor(Color.LTGRAY);
            b2.setBackgroundColor(Color.LTGRAY);
        }
    }

    public void showPasscodeDialog(final String passcode, final int caller) {
        Resources r = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(NotifyDialogsActivity.this);
        builder.setMessage(r.getString(R.string.passcode_required));
        // Not cancelable by Back, so only Verify or Cancel ends the dialog normally.
        builder.setCancelable(false);
        builder.setTitle(this.getResources().getString(R.string.passcode_required_title));
        final EditText passcodeEditText = new EditText(this);
        // Phone-type input, masked by PasswordTransformationMethod, with the keyboard shown on
        // open.
        passcodeEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        passcodeEditText.setTransformationMethod(new PasswordTransformationMethod());
        builder.setView(passcodeEditText);

        builder.setNeutralButton(
                r.getString(R.string.button_verify),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (debugMode) {
                            Log.d(TAG, "Verifying passcode input");
                        }
                        userInput = passcodeEditText.getText().toString();

                        // Only an exact string match succeeds; a null passcode extra never
                        // matches.
                        if (userInput.equals(passcode)) {
                            // Caller 1 unhides the login data through LoginActivity's instance;
                            // any other caller sets RESULT_OK and opens settings through
                            // ElvirixTabActivity's instance.
                            if (caller == 1) {
                                PTTService.hideLoginData = false;
                                LoginActivity.getInstance().updateLoginData(PTTService.hideLoginData);
                            } else {
                                setResult(RESULT_OK);
                                ElvirixTabActivity.getInstance().openSettings();
                            }
                            finish();
                        } else {
                            Log.d(TAG, "Wrong passcode " + passcodeEditText.getText().toString().equals(passcode));
                            // A wrong entry builds and shows a fresh passcode dialog, which
                            // replaces the dialog field, so the user can retry any number of
                            // times.
                            showPasscodeDialog(passcode, caller);
                        }
                    }
                });

        builder.setNegativeButton(
                r.getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Report the passcode request back to the caller.
        Intent returnIntent = new Intent();
        // The result is set when the dialog appears, so a cancel returns RESULT_OK with request 8;
        // the setResult(RESULT_OK) on a correct non-login entry replaces it with a result without
        // this extra.
        returnIntent.putExtra("request", 8);
        setResult(RESULT_OK, returnIntent);

        if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN)) {
            Button b1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button b2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            b1.setBackgroundColor(Color.LTGRAY);
            b2.setBackgroundColor(Color.LTGRAY);
        }
    }
}

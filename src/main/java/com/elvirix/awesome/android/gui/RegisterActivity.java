/*
 * Registration screen built on PTTServiceActivity. Before the binding, it lays out the form and
 * marks the result canceled. Once the service connects, it wires the create button and fills the
 * email and username fields from the first device account whose name matches EMAIL_PATTERN.
 * Pressing create only disables the button.
 */
package com.elvirix.awesome.android.gui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends PTTServiceActivity {
    private EditText email;
    private EditText password;
    private EditText username;
    private Button createButton;

    @Override
    public void onCreateNoService() {
        setContentView(R.layout.register);
        // The result stays canceled unless changed later, so leaving the screen reports
        // RESULT_CANCELED; USER_CREATED is the success code.
        setResult(RESULT_CANCELED);
        createButton = (Button) findViewById(R.id.register_create);
        email = (EditText) findViewById(R.id.register_email);
        password = (EditText) findViewById(R.id.register_password);
        username = (EditText) findViewById(R.id.register_username);
    }

    public void postData() {
        createButton.setEnabled(false);
    }

    private double lat;
    private double lon;

    private Activity me = this;

    private void leaveRegistration(String msg) {
        // The toast uses the PTTService instance as its context, and the activity finishes right
        // after showing it.
        Toast t = Toast.makeText(PTTService.getInstance(),
                msg, Toast.LENGTH_LONG);
        t.show();
        me.finish();
    }

    private Location tryGetPosition() {
        // Always null, so onCreateService stores 0 for both lat and lon.
        return null;
    }

    private final String TAG = getClass().getSimpleName();

    @Override
    public void onCreateService() {
        Log.d(TAG, "Local service bound.");

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postData();
            }
        });

        String emailAddress = tryGetEmail();
        if (emailAddress == null) {
            emailAddress = "";
        } else {
            // The username is filled with the text before the first '@' of the matched account
            // name.
            String[] emailParts = emailAddress.split("@");
            username.setText(emailParts[0]);
        }

        Location ld = tryGetPosition();
        if (ld != null) {
            lon = ld.getLongitude();
            lat = ld.getLatitude();
        } else {
            lon = 0;
            lat = 0;
        }

        // Always true at this point, because a missing address was replaced by the empty string
        // above.
        if (emailAddress != null)
            email.setText(emailAddress);
    }

    /**
     * Needs a first character that is not a digit, then word characters with optional
     * dot-separated parts. After the '@' come domain parts and a final dot plus 2 to 4 letters, so
     * the part before the first dot holds at least two characters.
     */
    private final static String EMAIL_PATTERN =
            "^[^0-9][a-zA-Z0-9_]+([.][a-zA-Z0-9_]+)*[@][a-zA-Z0-9_]+([.][a-zA-Z0-9_]+)*[.][a-zA-Z]{2,4}$";

    private String tryGetEmail() {
        Context context = this;
        try {
            // AccountManager is reached by reflection. get(Context) is static, so the receiver
            // passed to invoke is ignored, and each account's public name field is read directly.
            Class<?> accountManagerClass = Class.forName("android.accounts.AccountManager");
            Method method = accountManagerClass.getMethod(
                    "get", Context.class);
            Object accountManager = method.invoke(method, context);
            method = accountManagerClass.getMethod("getAccounts");
            Object accountsArray = method.invoke(accountManager);
            for (int i = 0; i < Array.getLength(accountsArray); ++i) {
                Object account = Array.get(accountsArray, i);
                Field name = account.getClass().getField("name");
                String accountName = (String) name.get(account);
                Log.d(TAG, "found email account: " + accountName);
                // Accounts are checked in array order, and the first full match is returned.
                Pattern pattern = Pattern.compile(EMAIL_PATTERN);
                Matcher matcher = pattern.matcher(accountName);
                if (matcher.matches()) {
                    return accountName;
                }
            }

        } catch (ClassNotFoundException e) {
            Log.d(TAG, "No AccountManager Class");

        } catch (SecurityException e) {
            Log.d(TAG, "AccountManager", e);
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "AccountManager", e);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "AccountManager", e);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "AccountManager", e);
        } catch (InvocationTargetException e) {
            Log.d(TAG, "AccountManager", e);
        } catch (NoSuchFieldException e) {
            Log.d(TAG, "AccountManager", e);
        }

        return null;
    }

    public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
    public static final String EXTRA_USERNAME = "EXTRA_USERNAME";
    /**
     * RESULT_FIRST_USER is the first result code the platform leaves free for apps.
     */
    public static final int USER_CREATED = RESULT_FIRST_USER;

}

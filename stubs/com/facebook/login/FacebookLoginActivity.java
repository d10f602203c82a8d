// Stand-in for the Facebook SDK's login (com.facebook.login): the login screen, where the user accepts the permissions.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Shows the permissions asked for. logIn(userId) answers with a new access token for them,
 * fail(message) with an error; back answers cancelled. Must be declared in the app's manifest.
 */
public class FacebookLoginActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_TOKEN = "access_token";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        TextView text = new TextView(this);
        text.setText("Log in with Facebook\n" + (permissions == null ? "" : String.join(", ", permissions)));
        setContentView(text);
    }

    /** The user logs in and grants the permissions asked for. */
    public void logIn(String userId) {
        setResult(RESULT_OK, answer(userId, getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS)));
        finish();
    }

    /** The login fails with this message. */
    public void fail(String message) {
        setResult(RESULT_CANCELED, error(message));
        finish();
    }

    /** The result data of a login: a new access token for this user and these permissions. */
    public static Intent answer(String userId, ArrayList<String> permissions) {
        // Random here, not issued by Facebook, so Facebook's servers would refuse this token.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return new Intent()
                .putExtra(EXTRA_TOKEN, Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
                .putExtra(EXTRA_USER_ID, userId)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, permissions == null ? new ArrayList<String>() : permissions);
    }

    /** The result data of a failed login. */
    public static Intent error(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }
}

// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): the sign-in screen, where the user picks an account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows what the app asks for; signIn(profile) answers with that account, back answers cancelled.
 * Must be declared in the app's manifest.
 */
public class GoogleSignInActivity extends Activity {

    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        TextView text = new TextView(this);
        text.setText("Sign in with Google\n" + (scopes == null ? "" : String.join("\n", scopes)));
        setContentView(text);
    }

    /** The user picks this account (profile keys as in GoogleSignInAccount). */
    public void signIn(Bundle profile) {
        setResult(RESULT_OK, answer(profile));
        finish();
    }

    /** The result data this screen gives back for the account chosen. */
    public static Intent answer(Bundle profile) {
        return new Intent().putExtra(EXTRA_ACCOUNT, new Bundle(profile));
    }
}

// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): the sign-in calls; not signed in until the sign-in screen's answer is read.
package com.google.android.gms.auth.api.signin;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Map;

/**
 * The account signed in is kept in the app's preferences, like Play services' cached sign-in,
 * from the moment getSignInResultFromIntent reads it from the sign-in screen's answer until
 * signOut or revokeAccess.
 */
public class GoogleSignInApi {

    private static final String PREFS = "com.google.android.gms.auth.signin";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        final OptionalPendingResult<GoogleSignInResult> pending = new OptionalPendingResult<>();
        GoogleSignInAccount account = getSignedInAccount(client.getContext());
        if (account != null) {
            pending.setResult(new GoogleSignInResult(account, new Status(Status.SUCCESS)));
        } else {
            // Nothing cached: the silent attempt answers later that a sign-in is needed.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    pending.setResult(new GoogleSignInResult(null, new Status(Status.SIGN_IN_REQUIRED)));
                }
            });
        }
        return pending;
    }

    /** The stand-in sign-in screen (GoogleSignInActivity), with the scopes the client asks for. */
    public Intent getSignInIntent(GoogleApiClient client) {
        ArrayList<String> scopes = new ArrayList<>();
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options != null) {
            for (Scope scope : options.getScopes()) {
                scopes.add(scope.getScopeUri());
            }
            if (options.isEmailRequested()) {
                scopes.add("email");
            }
        }
        return new Intent(client.getContext(), GoogleSignInActivity.class)
                .putStringArrayListExtra(GoogleSignInActivity.EXTRA_SCOPES, scopes);
    }

    /** Reads the sign-in screen's answer; an account in it becomes the signed-in account. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Bundle profile = data == null ? null : data.getBundleExtra(GoogleSignInActivity.EXTRA_ACCOUNT);
        if (profile == null || profile.getString("id") == null) {
            return new GoogleSignInResult(null, new Status(Status.SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(profile);
        SharedPreferences.Editor editor = prefs(ActivityThread.currentApplication()).edit().clear();
        for (String key : profile.keySet()) {
            Object value = profile.get(key);
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value != null) {
                editor.putString(key, value.toString());
            }
        }
        editor.apply();
        return new GoogleSignInResult(account, new Status(Status.SUCCESS));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return forget(client);
    }

    /**
     * This does the same as signOut here, while the real call also revokes the granted scopes.
     */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return forget(client);
    }

    /** The account signed in on this app, or null (stand-in; also read by the Plus stand-in). */
    public static GoogleSignInAccount getSignedInAccount(Context context) {
        Map<String, ?> stored = prefs(context).getAll();
        if (!stored.containsKey("id")) {
            return null;
        }
        Bundle profile = new Bundle();
        for (Map.Entry<String, ?> e : stored.entrySet()) {
            if (e.getValue() instanceof Integer) {
                profile.putInt(e.getKey(), (Integer) e.getValue());
            } else {
                profile.putString(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return new GoogleSignInAccount(profile);
    }

    private PendingResult<Status> forget(GoogleApiClient client) {
        final PendingResult<Status> pending = new PendingResult<>();
        if (!client.isConnected()) {
            pending.setResult(new Status(Status.SIGN_IN_REQUIRED));
            return pending;
        }
        prefs(client.getContext()).edit().clear().apply();
        pending.setResult(new Status(Status.SUCCESS));
        return pending;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

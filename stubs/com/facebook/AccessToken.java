// Stand-in for the Facebook SDK (sign-in): the access token of the logged-in user, kept in the app's preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AccessToken {

    private static final String PREFS = "facebook_login";

    private static AccessToken current;
    static final List<AccessTokenTracker> trackers = new ArrayList<>();

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    /**
     * Unlike the SDK's tokens, which also carry an application id and an expiry date, these hold
     * only the token, user and permissions, so they never expire.
     */
    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public String getToken() {
        return token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Makes the token current, stores it and tells the trackers (on the main thread). */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        final AccessToken old;
        final List<AccessTokenTracker> toTell;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
            toTell = new ArrayList<>(trackers);
        }
        Context app = FacebookSdk.getApplicationContext();
        if (app != null) {
            SharedPreferences.Editor editor = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
            if (accessToken != null) {
                editor.putString("token", accessToken.token).putString("userId", accessToken.userId)
                        .putStringSet("permissions", accessToken.permissions);
            }
            editor.apply();
        }
        // Trackers hear of a change only when the new token is a different object, whereas the SDK
        // compares the old and new tokens by value.
        if (old == accessToken) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AccessTokenTracker tracker : toTell) {
                    tracker.onCurrentAccessTokenChanged(old, accessToken);
                }
            }
        });
    }

    /** A new application: its stored token becomes current and earlier trackers are dropped. */
    static synchronized void load(Context app) {
        trackers.clear();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        current = token == null ? null : new AccessToken(token, prefs.getString("userId", null),
                prefs.getStringSet("permissions", Collections.<String>emptySet()));
    }
}

// Stand-in for Google Play services' Instance ID (com.google.android.gms.iid): push registration tokens for this app instance.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The app instance gets a random id on first use; a token is made from that id, the app and the
 * sender, so later calls give the same token. Without a network the service can't be reached.
 */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Runs on any thread, whereas the real getToken throws IOException("MAIN_THREAD") on the main
     * thread.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String id = getId();
        try {
            // The token is computed locally and no server is asked.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (id + "|" + context.getPackageName() + "|" + authorizedEntity + "|" + scope)
                            .getBytes(StandardCharsets.UTF_8));
            return id + ":" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private String getId() {
        synchronized (InstanceID.class) {
            return readOrMakeId();
        }
    }

    private String readOrMakeId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            byte[] bytes = new byte[8];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }
}

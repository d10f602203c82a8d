/*
 * Obtains a GCM registration token on a background worker for a project ID taken from the intent's
 * "projectID" extra, or from the stored "projectID" preference when the extra is absent. The token
 * request is tried up to MAX_ATTEMPTS times, pausing about two seconds after each IO failure, and
 * a received token is handed to GCMUtils.storeGCM. Unless the intent has onTokenRefresh set to
 * true, the outcome is then sent as a local broadcast whose action is REGISTRATION_COMPLETE or
 * REGISTRATION_FAIL. Without any project ID the intent is dropped and nothing is broadcast.
 */
package com.ixdanix.spilsdk.utils.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.IOException;
import java.util.Random;

/**
 * Service class to handle the GCM registration token.
 * Registers the GCM sender id, and receives the token.
 */
public class GCMRegistrationIntentService extends IntentService {

    /**
     * These fields are not final, so reassigning REGISTRATION_COMPLETE or REGISTRATION_FAIL
     * changes the action the service broadcasts and that receivers must match.
     */
    public static  String REGISTRATION_COMPLETE = "complete";
    public static  String REGISTRATION_FAIL = "fail";
    public static  String SENT_TOKEN_TO_SERVER = "send_token_to_server";

    private static final String TAG = "GCM_RegIntentService";

    private static final String[] TOPICS = {"global"};

    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * The name given to IntentService names its worker thread, which handles queued intents one at
     * a time.
     */
    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LoggingUtil.v("Called GCMRegistrationIntentService.onHandleIntent(Intent intent)");

        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // get the project ID from the intent, falling back to the stored one
        String projectID = intent.getExtras().getString("projectID", null);

        if(projectID == null) {
            projectID = sharedPreferences.getString("projectID", null);
        }

        // check for the presence of a projectID
        if(projectID != null) {
            String token = null;
            try {
                InstanceID instanceID = InstanceID.getInstance(this);

                int attempts = 0;
                // Set once to 2000 plus 0 to 249 ms, so each pause lasts between 2000 and 2249 ms.
                long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(250);

                for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                    attempts++;

                    try {
                        token = instanceID.getToken(projectID, "GCM", null);
                        // A null token is retried at once, with no pause, and still counts against
                        // the attempt limit.
                        if(token == null) {
                            continue;
                        }
                    } catch (IOException e) {

                        LoggingUtil.e("error registering new gcm " + e.getMessage());

                        // No pause after the last failed attempt, since no retry follows.
                        if (i == MAX_ATTEMPTS) {
                            break;
                        }

                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            // Restores the interrupt flag that catching the exception cleared; the
                            // loop still carries on.
                            Thread.currentThread().interrupt();
                        }
                        backoff *= 1;
                        continue;
                    }
                    // Reached only with a non-null token, ending the retries.
                    break;
                }

                if (token != null) {
                    LoggingUtil.i("Received GCM Registration Token after " + attempts + " attempts");
                    GCMUtils.storeGCM(this, token);
                } else {
                    LoggingUtil.e("Unable to fetch GCM token. whats wrong?");
                }
            } catch (Exception e) {
                // Any other failure, such as one from InstanceID.getInstance, leaves token null,
                // so a non-refresh intent still broadcasts the fail action.
                LoggingUtil.d("Failed to complete token refresh: " + e);
            }

            // a token refresh does not broadcast a registration complete
            if (intent.getBooleanExtra("onTokenRefresh", false)) {
                LoggingUtil.d("coming from a token refresh. do not start anything");
            } else {
                LoggingUtil.d("send registration " + (token != null ? "complete" : "fail"));

                // The action is the literal string "complete", or "fail" when no token came, so
                // receivers must register for those same values.
                Intent registrationComplete = new Intent(token != null ? REGISTRATION_COMPLETE : REGISTRATION_FAIL);
                // Delivered only to receivers registered with LocalBroadcastManager in this app
                // process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
            }
        }
    }

    private static final Random random = new Random();

}

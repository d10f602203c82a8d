// Stand-in for the Facebook SDK (sign-in): SDK start-up for an application.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    /** Starts the SDK for this application and loads its stored access token. */
    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        if (app != applicationContext) {
            applicationContext = app;
            AccessToken.load(app);
        }
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}

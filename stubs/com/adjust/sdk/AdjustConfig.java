// Stand-in for the Adjust SDK (attribution): the app's Adjust settings.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    /** A context, an app token without blanks, and the sandbox or production environment. */
    public boolean isValid() {
        // Adjust also requires a 12-character token; any length passes here.
        return context != null && appToken != null && appToken.matches("\\S+")
                && (ENVIRONMENT_SANDBOX.equals(environment) || ENVIRONMENT_PRODUCTION.equals(environment));
    }
}

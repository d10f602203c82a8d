package com.ixdanix.spilsdk.utils.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class to handle config related actions
 */
public class ConfigUtil {

    /**
     * Stores the json config in the shared prefs.
     */
    public static void processConfigJSON(String configJSON, Context context) {
        LoggingUtil.v("Called ConfigUtil.processConfigJSON(String configJSON, Context context)");
        // Config, packages, app version and registration ID all share this one preferences file,
        // named after the app package.
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        //Check if new config is available. If not nothing has changed.
        if (configJSON != null) {
            //Overwrite the stored json preferences
            settings.edit().putString("GameConfig", configJSON).apply();
        }
    }

    /**
     * Request the current GameConfig from the backend.
     */
    public static void requestConfig(Context context) {
        LoggingUtil.v("Called ConfigUtil.requestConfig(Context context)");
        Event event = new Event();
        event.setName("requestConfig");
        SpilSdk.getInstance(context).trackEvent(event, null);
    }

    /**
     * Returns the String value for the given key.
     */
    public static String getConfigValue(String key, Context context) {
        LoggingUtil.v("Called ConfigUtil.getConfigValue(String key, Context context)");
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Check if there is updated data received.
        String gameConfig = settings.getString("GameConfig", null);
        // A stored config always wins; the asset file is read only while nothing is stored under
        // "GameConfig".
        if (gameConfig != null) {
            try {
                JSONObject jObject = new JSONObject(gameConfig);
                // getString throws when the key is missing, so an absent key ends up returning
                // null through the catch below.
                return jObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else { //Otherwise read it from the assets/defaultGameConfig.json file.
            // Returns null when the asset is missing or unreadable, in which case nothing is
            // stored and null is returned.
            String defaultConfig = loadConfigFromAssets(context);
            if (defaultConfig != null) {
                //Store the default config in the shared preferences
                settings.edit().putString("GameConfig", defaultConfig).apply();
                try {
                    JSONObject jObject = new JSONObject(defaultConfig);
                    return jObject.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the whole game config as a json string.
     */
    public static String getConfigAll(Context context) {
        LoggingUtil.v("Called ConfigUtil.getConfigAll(Context context)");
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Check if there is updated data received.
        String gameConfig = settings.getString("GameConfig", null);
        if (gameConfig != null) {
            try {
                JSONObject jObject = new JSONObject(gameConfig);
                // Parsing and re-serialising means invalid stored JSON yields null rather than the
                // raw string.
                return jObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {//Otherwise read it from the assets/defaultGameConfig.json file.
            String defaultConfig = loadConfigFromAssets(context);
            if (defaultConfig != null) {
                //Added to shared preferences for faster look up
                settings.edit().putString("GameConfig", defaultConfig).apply();
                try {
                    JSONObject jObject = new JSONObject(defaultConfig);
                    return jObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //return null if there is no config available.
        return null;
    }

    /**
     * Helper method to load the config from assets if available.
     */
    private static String loadConfigFromAssets(Context context) {
        LoggingUtil.v("Called ConfigUtil.loadConfigFromAssets(Context context)");
        try {
            InputStream is = context.getAssets().open("defaultGameConfig.json");
            // Read to the end, since available() and a single read may both give less than the
            // file holds.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) > 0) {
                content.write(buffer, 0, read);
            }
            is.close();
            // The asset is decoded as UTF-8.
            return content.toString("UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}

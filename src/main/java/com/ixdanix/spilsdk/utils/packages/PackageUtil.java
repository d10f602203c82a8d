/*
 * Keeps the latest package JSON under the "GamePackages" key in the app's package-named
 * preferences and answers lookups by reparsing that string on every call. The stored object is
 * expected to hold a "packages" array and a "promotions" array, each made of objects carrying a
 * "packageId". Each getter returns null when nothing is stored, when no entry matches, or when
 * parsing fails or a key is missing. requestPackages only sends the "requestPackages" event; in
 * this class only processPackageJSON writes the store.
 */
package com.ixdanix.spilsdk.utils.packages;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class to handle package related actions
 */
public class PackageUtil {

    /**
     * Stores the json packages in the shared prefs
     */
    public static void processPackageJSON(String packageJSONString, Context context) {
        LoggingUtil.v("Called PackageUtil.processPackageJSON(String packageJSONString, Context context)");
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        //Check if new packages are available. If not nothing has changed.
        if (packageJSONString != null) {
            // Replaces the whole stored document; a null argument keeps the previous one.
            settings.edit().putString("GamePackages", packageJSONString).apply();
        }
    }

    /**
     * Returns the package by the given id
     */
    public static String getPackage(Context context, String packageId) {
        LoggingUtil.v("Called PackageUtil.getPackage(Context context, String packageId)");
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Check if there is updated data received.
        String gamePackages = settings.getString("GamePackages", null);
        if (gamePackages != null) {
            try {
                JSONObject jObject = new JSONObject(gamePackages);

                // getString gives back the array's JSON text, which is then parsed again; a
                // missing "packages" key throws and the method returns null.
                JSONArray packagesArray = new JSONArray(jObject.getString("packages"));
                for (int i = 0; i < packagesArray.length(); i++) {
                    // The first entry whose packageId matches wins. An entry lacking packageId
                    // throws, ending the search with null even if a later entry would match.
                    // Example: with [{"packageId":"a"},{"packageId":"b"}], asking for "b" returns
                    // the second object's JSON text.
                    if (packagesArray.getJSONObject(i).getString("packageId").equals(packageId)) {
                        return packagesArray.getJSONObject(i).toString();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns all the packages
     */
    public static String getAllPackages(Context context) {
        LoggingUtil.v("Called PackageUtil.getAllPackages(Context context)");
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Check if there is updated data received.
        String gamePackages = settings.getString("GamePackages", null);
        if (gamePackages != null) {
            try {
                JSONObject jObject = new JSONObject(gamePackages);

                JSONArray packagesArray = new JSONArray(jObject.getString("packages"));
                // An empty array yields "[]", not null.
                return packagesArray.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the promotion by the given id
     */
    public static String getPromotion(Context context, String packageId) {
        LoggingUtil.v("Called PackageUtil.getPromotion(Context context, String packageId)");
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Check if there is updated data received.
        String gamePackages = settings.getString("GamePackages", null);
        if (gamePackages != null) {
            try {
                JSONObject jObject = new JSONObject(gamePackages);

                // Promotions are looked up by packageId, not by a promotion id, and follow the
                // same first-match rule as getPackage.
                JSONArray promotionAr = new JSONArray(jObject.getString("promotions"));
                for (int i = 0; i < promotionAr.length(); i++) {
                    if (promotionAr.getJSONObject(i).getString("packageId").equals(packageId)) {
                        return promotionAr.getJSONObject(i).toString();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Request the current packages from the backend.
     */
    public static void requestPackages(final Context context) {
        LoggingUtil.v("Called PackageUtil.requestPackages(final Context context)");
        Event event = new Event();
        event.setName("requestPackages");
        // The listener ignores the response, so nothing here stores the answer.
        SpilSdk.getInstance(context).trackEvent(event, new EventActionListener() {
            @Override
            public void onResponse(ResponseEvent responseEvent) {
            }
        });
    }
}

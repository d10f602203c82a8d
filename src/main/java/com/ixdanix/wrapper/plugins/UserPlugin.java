/*
 * Answers script queries about the user and device under the plugin name "user": the Google Play
 * advertising ID, the device's Android ID and the language of the default locale. Each action
 * answers through the callback before call returns.
 */
package com.ixdanix.wrapper.plugins;

import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixdanix.wrapper.core.JSWrapper;
import com.ixdanix.wrapper.core.WrapperCallback;
import com.ixdanix.wrapper.core.WrapperPlugin;
import com.ixdanix.wrapper.core.WrapperSimpleResult;
import com.ixdanix.wrapper.errors.WrapperMethodNotFoundError;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class UserPlugin extends WrapperPlugin {

    private static final String LOG_TAG = "UserPlugin";

    public UserPlugin() {
    }

    @Override
    public String getName() {
        return "user";
    }

    @Override
    public void call(String action, final Map<String, Object> parameters, final WrapperCallback resultCallback) {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so this action needs
        // call to come from a background thread.
        if (action.equals("getAdvertisingId")) {
            String adId = getAdvertisingId();
            if (adId != null) {
                resultCallback.onSuccess(new WrapperSimpleResult("id", adId));
            } else {
                resultCallback.onError(null);
            }
        } else if (action.equals("getDeviceUUID")) {
            resultCallback.onSuccess(new WrapperSimpleResult("id", getDeviceUUID()));
        } else if (action.equals("getLanguage")) {
            // getLanguage gives only the language code, such as "en", not a full tag like "en-US".
            resultCallback.onSuccess(new WrapperSimpleResult("language", Locale.getDefault().getLanguage()));
        }else {
            resultCallback.onError(new WrapperMethodNotFoundError(action));
        }
    }

    /**
     * Each Play services failure is logged and gives null, which call reports through onError with
     * no error object.
     */
    private String getAdvertisingId() {
        AdvertisingIdClient.Info info = null;

        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(JSWrapper.getInstance().getContext());
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException on getting adId: " + e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(LOG_TAG, "GooglePlayServicesRepairableExcetion on getting adId: " + e.getMessage());
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(LOG_TAG, "GooglePlayServicesNotAvailableException on getting adId: " + e.getMessage());
        }

        if (info != null) {
            return info.getId();
        } else {
            return null;
        }
    }

    /**
     * ANDROID_ID resets on a factory reset, and from Android O on it differs per app signing key.
     */
    private String getDeviceUUID() {
        return Settings.Secure.getString(JSWrapper.getInstance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

// Stand-in for the Fyber SDK (ad service): answers ad requests on the main thread.
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.AdActivity;
import com.fyber.ads.AdFormat;

final class AdRequests {

    private AdRequests() {
    }

    /** Before Fyber was started the request is an error; after it, the ad is available. */
    static void request(final Context context, final AdFormat format, final RequestCallback callback,
                        final VirtualCurrencyRequester virtualCurrencyRequester, final Boolean notifyUserOnCompletion) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Fyber.Settings settings = Fyber.getSettings();
                if (settings == null) {
                    callback.onRequestError(RequestError.SDK_NOT_STARTED);
                } else {
                    boolean notify = notifyUserOnCompletion != null ? notifyUserOnCompletion : settings.shouldNotifyUserOnCompletion();
                    callback.onAdAvailable(AdActivity.intentFor(context, format, virtualCurrencyRequester, notify));
                }
            }
        });
    }
}

// Stand-in for the Fyber SDK (ad service): asks the virtual currency server for the coins earned since the last request; the server's side (coins earned by completed videos) is kept here.
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fyber.Fyber;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public final class VirtualCurrencyRequester {

    /** Coins a rewarded video watched to its end earns. */
    public static final int COINS_PER_VIDEO = 10;
    private static final String CURRENCY_ID = "coins";
    private static final String CURRENCY_NAME = "Coins";

    private static int unpaidCoins;

    private final VirtualCurrencyCallback callback;

    private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
        this.callback = callback;
    }

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        return new VirtualCurrencyRequester(callback);
    }

    /** Credits coins to the user, paid out by the next request. */
    public static synchronized void earn(int coins) {
        unpaidCoins += coins;
    }

    private static synchronized int payOut() {
        int coins = unpaidCoins;
        unpaidCoins = 0;
        return coins;
    }

    /** Answers on the main thread; without a security token the server refuses the request. */
    public void request(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Fyber.Settings settings = Fyber.getSettings();
                if (settings == null) {
                    callback.onRequestError(RequestError.SDK_NOT_STARTED);
                } else if (settings.getSecurityToken() == null || settings.getSecurityToken().isEmpty()) {
                    callback.onError(new VirtualCurrencyErrorResponse("Invalid signature: no security token"));
                } else {
                    int coins = payOut();
                    if (settings.shouldNotifyUserOnReward() && coins > 0) {
                        Toast.makeText(context, "You received " + coins + " " + CURRENCY_NAME, Toast.LENGTH_SHORT).show();
                    }
                    callback.onSuccess(new VirtualCurrencyResponse(coins, CURRENCY_ID, CURRENCY_NAME));
                }
            }
        });
    }
}

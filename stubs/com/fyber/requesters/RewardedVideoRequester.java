// Stand-in for the Fyber SDK (ad service): requests a rewarded video; once the SDK is started it is available, and a video watched to its end asks the attached virtual currency requester for the reward.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public final class RewardedVideoRequester {

    private final RequestCallback callback;
    private VirtualCurrencyRequester virtualCurrencyRequester;
    /** Null: as the SDK settings say. */
    private Boolean notifyUserOnCompletion;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester withVirtualCurrencyRequester(VirtualCurrencyRequester virtualCurrencyRequester) {
        this.virtualCurrencyRequester = virtualCurrencyRequester;
        return this;
    }

    public RewardedVideoRequester notifyUserOnCompletion(boolean notify) {
        this.notifyUserOnCompletion = notify;
        return this;
    }

    public void request(Context context) {
        AdRequests.request(context, AdFormat.REWARDED_VIDEO, callback, virtualCurrencyRequester, notifyUserOnCompletion);
    }
}

package com.ixdanix.spilsdk.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixdanix.spilsdk.ads.dfp.DFPAdActivity;
import com.ixdanix.spilsdk.ads.fyber.FyberActivity;
import com.ixdanix.spilsdk.ads.fyber.FyberUtil;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes the ad events of DFP, Fyber and ChartBoost on to one OnAdsListener.
 */
public class NativeAdCallbacks {

    private OnAdsListener adsListener;

    public NativeAdCallbacks(OnAdsListener adsListener) {
        LoggingUtil.v("Called NativeAdCallbacks.constructor(OnAdsListener adsListener)");
        this.adsListener = adsListener;
    }

    public void adAvailable(String type) {
        LoggingUtil.v("Called NativeAdCallbacks.adAvailable(String type)");
        adsListener.AdAvailable(type);
    }

    public void adNotAvailable(String type) {
        LoggingUtil.v("Called NativeAdCallbacks.adNotAvailable(String type)");
        adsListener.AdNotAvailable(type);
    }

    public void adStarted() {
        LoggingUtil.v("Called NativeAdCallbacks.adStarted()");
        adsListener.AdStart();
    }

    /**
     * Sends {"network", "type", "reason"} to the listener; a Fyber rewarded video closed after its
     * reward also carries the reward FyberUtil kept. The network's host activity, if still open,
     * is finished, since the ad it waited for is over.
     */
    public void adFinished(String network, String type, String reason) {
        LoggingUtil.v("Called NativeAdCallbacks.adFinished(String network, String type, String reason)");
        JSONObject response = new JSONObject();
        try {
            response.put("network", network);
            response.put("type", type);
            response.put("reason", reason);
            // The reward is added only for a Fyber rewarded video closed while FyberUtil still
            // holds a reward.
            if (network.equals("Fyber") && type.equals("rewardVideo") && reason.equals("close")
                    && FyberUtil.getReward() != null) {
                response.put("reward", FyberUtil.getReward());
            }
        } catch (JSONException e) {
            // A failed put is only printed. The listener still gets the fields added before it.
            e.printStackTrace();
        }

        // The host activity is finished before the listener hears, so the game gets AdFinished
        // after the ad screen is gone.
        if (network.equals("DFP") && DFPAdActivity.activity != null) {
            DFPAdActivity.activity.finish();
        } else if (network.equals("Fyber") && FyberActivity.activity != null) {
            FyberActivity.activity.finish();
        }

        adsListener.AdFinished(response.toString());
    }

    /**
     * A spinner centred in its RelativeLayout parent, shown by the host activities while they wait
     * for the ad.
     */
    public static View showSpinner(Activity activity) {
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        // The centring rule only applies when the spinner is added to a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        spinner.setLayoutParams(params);
        return spinner;
    }
}

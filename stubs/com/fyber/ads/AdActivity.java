// Stand-in for the Fyber SDK (ad service): the screen that plays a Fyber ad to its end and finishes with its result ("AD_STATUS" for an interstitial, "ENGAGEMENT_STATUS" for a rewarded video).
package com.fyber.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.requesters.VirtualCurrencyRequester;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AdActivity extends Activity {

    private static final AtomicInteger nextAd = new AtomicInteger();
    /** The virtual currency requester of each rewarded video not yet played. */
    private static final Map<Integer, VirtualCurrencyRequester> currencyRequesters = new ConcurrentHashMap<>();

    /** The intent that shows one ad of this format. */
    public static Intent intentFor(Context context, AdFormat format, VirtualCurrencyRequester virtualCurrencyRequester, boolean notifyUserOnCompletion) {
        int ad = nextAd.incrementAndGet();
        if (virtualCurrencyRequester != null) {
            currencyRequesters.put(ad, virtualCurrencyRequester);
        }
        return new Intent(context, AdActivity.class)
                .putExtra("AD_FORMAT", format.name())
                .putExtra("AD_ID", ad)
                .putExtra("NOTIFY_USER_ON_COMPLETION", notifyUserOnCompletion);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes at once as if watched to its end; the real ad screen plays the ad and may be
        // closed early.
        Intent result = new Intent();
        if (AdFormat.valueOf(getIntent().getStringExtra("AD_FORMAT")) == AdFormat.INTERSTITIAL) {
            result.putExtra("AD_STATUS", InterstitialAdCloseReason.ReasonUserClosedAd);
        } else {
            // played to its end: the reward is credited and the attached requester asks for it
            result.putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED");
            VirtualCurrencyRequester.earn(VirtualCurrencyRequester.COINS_PER_VIDEO);
            if (getIntent().getBooleanExtra("NOTIFY_USER_ON_COMPLETION", true)) {
                Toast.makeText(this, "Video watched, your coins are on the way", Toast.LENGTH_SHORT).show();
            }
            VirtualCurrencyRequester requester = currencyRequesters.remove(getIntent().getIntExtra("AD_ID", 0));
            if (requester != null) {
                requester.request(getApplicationContext());
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }
}

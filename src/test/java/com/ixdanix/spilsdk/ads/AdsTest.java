/*
 * Covers the ad calls the page makes on the "spilsdk" plugin for DFP, Fyber and Chartboost,
 * checking the spilAd* events the page receives and the host activities the SDK starts. setUp
 * resets the networks' static enabled flags and the DFP interstitial, then gives the backend no ad
 * networks. Each test then supplies ids either through initializeVideoService or through a backend
 * adNetworks reply. Page.scriptCount is read before each call so awaitEvent only matches events
 * from scripts run after it. Started activities are built by hand from the intents the app
 * recorded.
 */
package com.ixdanix.spilsdk.ads;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.fyber.ads.AdActivity;
import com.ixdanix.spilsdk.ads.chartboost.ChartBoostUtil;
import com.ixdanix.spilsdk.ads.dfp.DFPAdActivity;
import com.ixdanix.spilsdk.ads.dfp.DFPUtil;
import com.ixdanix.spilsdk.ads.fyber.FyberActivity;
import com.ixdanix.spilsdk.ads.fyber.FyberUtil;
import com.ixdanix.testing.AppTest;
import com.ixdanix.testing.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad flows through the spilsdk plugin as the page calls it, with the ad networks' stand-ins. */
public class AdsTest extends AppTest {
    /**
     * These flags and the DFP interstitial are static, so without this reset values from an
     * earlier test would carry into the next.
     */
    @Before
    public void setUp() throws Exception {
        new DFPUtil().setPublisherInterstitialAd(null);
        DFPUtil.isInterstitialEnabled = FyberUtil.isInterstitialEnabled = ChartBoostUtil.isInterstitialEnabled = false;
        FyberUtil.isVideoEnabled = ChartBoostUtil.isVideoEnabled = ChartBoostUtil.isMoreAppsEnabled = false;
        // no networks from the backend's init: each test sets up the ones it uses
        backend.setAdNetworks(new JSONObject());
    }

    /**
     * With null, the networks get only what the backend's reply or the game config provides.
     */
    private void startApp(String videoServiceConfig) {
        startApp();
        if (videoServiceConfig != null) {
            // Success shows as a null "error" field in the call's result.
            assertTrue(Page.call("spilsdk", "initializeVideoService", videoServiceConfig).isNull("error"));
        }
    }

    /** Calls the method and returns the payload of the event it leads to. */
    private static Object callAndAwait(String method, String event) {
        // Read before the call so an identical event from an earlier step is not matched.
        int from = Page.scriptCount();
        Page.call("spilsdk", method, null);
        return Page.awaitEvent(event, from);
    }

    /** Launches the activity of that class that the app started, as Android would. */
    private static <T extends Activity> T launchStarted(Class<T> type) {
        // Pops recorded intents in order and drops those for other classes, so the first started
        // activity of the wanted class is the one built.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * optString gives "" for a missing field, so a payload without network, type or reason fails
     * as a plain mismatch.
     */
    private static void assertFinished(Object payload, String network, String type, String reason) {
        JSONObject finished = (JSONObject) payload;
        assertEquals(network, finished.optString("network"));
        assertEquals(type, finished.optString("type"));
        assertEquals(reason, finished.optString("reason"));
    }

    @Test
    public void dfpInterstitialIsShownAndClosed() {
        startApp("{\"dfpAdUnitId\":\"/1234/game/interstitial\"}");
        int from = Page.scriptCount();
        Page.call("spilsdk", "requestDFPInterstitial", null);
        Page.awaitEvent("spilAdStart", from);

        DFPAdActivity host = launchStarted(DFPAdActivity.class);
        // Once the host is set up, the page must get spilAdFinished with network DFP, type
        // interstitial and reason close, and the host must be finishing.
        assertFinished(Page.awaitEvent("spilAdFinished", from), "DFP", "interstitial", "close");
        assertTrue(host.isFinishing());
    }

    @Test
    public void dfpWithoutAdUnitIsNotAvailableAndNothingIsShown() throws Exception {
        // The interstitial object is still created with an empty adUnitId (awaited below), but a
        // request must end in spilAdNotAvailable.
        backend.setAdNetworks(new JSONObject("{\"DFP\":{\"adUnitId\":\"\",\"adType\":\"interstitial\"}}"));
        startApp(null);
        Page.idleUntil(() -> DFPUtil.getPublisherInterstitialAd() != null);

        int from = Page.scriptCount();
        Page.call("spilsdk", "requestDFPInterstitial", null);
        assertEquals("interstitial", Page.awaitEvent("spilAdNotAvailable", from));
        // Runs all pending main-looper work so a late spilAdStart script or activity start would
        // show up before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Only scripts from this request on are checked; the single quotes match the event name as
        // it appears in the evaluated script text.
        for (String script : Page.xWalkView().getEvaluatedScripts().subList(from, Page.scriptCount())) {
            assertFalse(script, script.contains("'spilAdStart'"));
        }
        Intent started;
        // Drains every recorded activity intent; none may target DFPAdActivity.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertNotEquals(new ComponentName(RuntimeEnvironment.getApplication(), DFPAdActivity.class), started.getComponent());
        }
    }

    @Test
    public void fyberVideoPaysItsReward() {
        startApp("{\"fyberAppId\":\"12345\",\"fyberToken\":\"token\"}");
        assertEquals("rewardVideo", callAndAwait("requestFyberVideo", "spilAdAvailable"));
        int from = Page.scriptCount();
        Page.call("spilsdk", "playVideo", null);
        Page.awaitEvent("spilAdStart", from);

        // the host launches the ad for a result; the ad plays to its end and hands its result back
        FyberActivity host = launchStarted(FyberActivity.class);
        // The Fyber host starts the ad for a result; the test builds AdActivity from that intent
        // and returns its result to the host.
        Intent adIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        ShadowActivity ad = shadowOf(Robolectric.buildActivity(AdActivity.class, adIntent).setup().get());
        shadowOf(host).receiveResult(adIntent, ad.getResultCode(), ad.getResultIntent());

        JSONObject finished = (JSONObject) Page.awaitEvent("spilAdFinished", from);
        assertFinished(finished, "Fyber", "rewardVideo", "close");
        JSONObject reward = finished.optJSONObject("reward");
        // The reward names currency "coins" and carries a positive amount as a string, parsed
        // here.
        assertEquals("coins", reward.optString("currencyId"));
        assertTrue(Integer.parseInt(reward.optString("reward")) > 0);
        assertTrue(host.isFinishing());
    }

    @Test
    public void fyberVideoLeftEarlyOrPlayedWithNoAdPendingIsDismissed() {
        startApp("{\"fyberAppId\":\"12345\",\"fyberToken\":\"token\"}");
        assertEquals("rewardVideo", callAndAwait("requestFyberVideo", "spilAdAvailable"));
        int from = Page.scriptCount();
        Page.call("spilsdk", "playVideo", null);
        // the user leaves the ad before it has played
        FyberActivity host = launchStarted(FyberActivity.class);
        Intent adIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED with no data stands for leaving the ad before it has played; the reason
        // must be dismiss.
        shadowOf(host).receiveResult(adIntent, Activity.RESULT_CANCELED, null);
        assertFinished(Page.awaitEvent("spilAdFinished", from), "Fyber", "rewardVideo", "dismiss");
        assertTrue(host.isFinishing());

        // played again without a new request: that ad is used up
        from = Page.scriptCount();
        Page.call("spilsdk", "playVideo", null);
        // Without a new request the host finishes at once and the page again gets dismiss.
        assertTrue(launchStarted(FyberActivity.class).isFinishing());
        assertFinished(Page.awaitEvent("spilAdFinished", from), "Fyber", "rewardVideo", "dismiss");
    }

    @Test
    public void fyberVideoWithoutSecurityTokenIsDismissed() throws Exception {
        // The backend sends an empty token; the wait below holds until Fyber's settings carry that
        // empty token.
        backend.setAdNetworks(new JSONObject("{\"Fyber\":{\"appId\":\"12345\",\"token\":\"\",\"adType\":\"interstitial\"}}"));
        startApp(null);
        Page.idleUntil(() -> com.fyber.Fyber.getSettings() != null && "".equals(com.fyber.Fyber.getSettings().getSecurityToken()));

        assertEquals("rewardVideo", callAndAwait("requestFyberVideo", "spilAdAvailable"));
        int from = Page.scriptCount();
        Page.call("spilsdk", "playVideo", null);
        FyberActivity host = launchStarted(FyberActivity.class);
        Intent adIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(AdActivity.class, adIntent).setup();
        // With no token, playing the ad must end in dismiss.
        assertFinished(Page.awaitEvent("spilAdFinished", from), "Fyber", "rewardVideo", "dismiss");
    }

    @Test
    public void chartboostStartsWithThePageIdsThenRequestsAndPlays() throws Exception {
        // no Chartboost session from an earlier test, and no ids in the stored or the backend's config
        Chartboost.startWithAppId(null, null, null);
        // Drops both Chartboost ids from the game config, so only the ids the page passes can
        // start Chartboost.
        JSONObject config = defaultGameConfig();
        config.remove("chartBoostAppId");
        config.remove("chartBoostAppSignature");
        useGameConfig(config);

        startApp("{\"chartboostAppId\":\"cb-app\",\"chartboostSignature\":\"cb-signature\"}");
        // Each row holds the request method, the expected ad type and the play method; the three
        // run in turn on the same session.
        String[][] flows = {
                {"requestChartboostInterstitial", "interstitial", "playInterstitial"},
                {"requestChartboostVideo", "rewardVideo", "playVideo"},
                {"requestChartboostMoreApps", "moreApps", "playMoreApps"}};
        for (String[] flow : flows) {
            assertEquals(flow[1], callAndAwait(flow[0], "spilAdAvailable"));
            int from = Page.scriptCount();
            Page.call("spilsdk", flow[2], null);
            Page.awaitEvent("spilAdStart", from);
            assertFinished(Page.awaitEvent("spilAdFinished", from), "ChartBoost", flow[1], "close");
        }
    }

    @Test
    public void rewardVideoComesFromTheNetworkTheBackendChooses() throws Exception {
        // Fyber is the only network, with adType rewardVideo, so requestRewardVideo has to be
        // served by it.
        backend.setAdNetworks(new JSONObject("{\"Fyber\":{\"appId\":\"12345\",\"token\":\"reward-token\",\"adType\":\"rewardVideo\"}}"));
        startApp(null);
        Page.idleUntil(() -> com.fyber.Fyber.getSettings() != null && "reward-token".equals(com.fyber.Fyber.getSettings().getSecurityToken()));
        assertEquals("rewardVideo", callAndAwait("requestRewardVideo", "spilAdAvailable"));
    }

    @Test
    public void advertisementShowRequestsFromTheNetworkItNames() throws Exception {
        startApp("{\"chartboostAppId\":\"cb-app\",\"chartboostSignature\":\"cb-signature\"}");
        // An advertisement reply naming ChartBoost with adType moreApps must lead the SDK to
        // request that ad, which the page sees as spilAdAvailable moreApps.
        backend.answer("levelComplete", new JSONObject("{\"name\":\"levelComplete\",\"type\":\"advertisement\","
                + "\"action\":\"show\",\"data\":{\"ChartBoost\":{\"adType\":\"moreApps\"}}}"));
        int from = Page.scriptCount();
        Page.call("spilsdk", "trackEvent", "{\"name\":\"levelComplete\"}");
        assertEquals("moreApps", Page.awaitEvent("spilAdAvailable", from));
    }
}

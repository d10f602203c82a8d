/*
 * Tests the page's adjust, ga, user and facebook modules and read back what reached the service
 * libraries: Adjust's tracked events and the tracker's sent hits. Each test first calls start,
 * which puts the default game config, less some keys, both in the stored preferences and in the
 * backend, then starts the app and waits for the page to load. With adjustAppToken or
 * googleAnalytics left out, calls are expected to fail until the page sends init. Facebook login
 * is played by building the login activity from the intent the app started and feeding its result
 * back to MainActivity.
 */
package com.ixdanix.wrapper.plugins;

import android.app.Activity;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.login.FacebookLoginActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixdanix.SpilWrapperSampleApp.MainActivity;
import com.ixdanix.testing.AppTest;
import com.ixdanix.testing.Page;
import com.ixdanix.wrapper.core.JSWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's adjust, ga, user and facebook messages, answered through the service stand-ins. */
public class ServicePluginsTest extends AppTest {
    /**
     * Set by start and read by the tests and by login.
     */
    private MainActivity activity;

    /** Starts the app; the config stored from an earlier run and the backend's lack these keys. */
    private void start(String... keysLeftOut) throws Exception {
        // The keys live in an object under the app's package name; getJSONObject throws if the
        // default config has no such object.
        JSONObject config = defaultGameConfig();
        for (String key : keysLeftOut) {
            config.getJSONObject(RuntimeEnvironment.getApplication().getPackageName()).remove(key);
        }
        // Both the stored config and the backend's lose the keys, so neither the cached nor the
        // fetched config brings them back.
        useGameConfig(config);
        activity = startApp();
        // Messages are sent only once the page has loaded.
        Page.idleUntil(() -> Page.xWalkView().getLoadedUrl() != null);
    }

    /**
     * Fails unless the reply is a failure and returns message.code; a failure without a message
     * object throws a NullPointerException.
     */
    private static int errorCode(JSONObject reply) {
        assertFalse(reply.toString(), reply.optBoolean("success"));
        return reply.optJSONObject("message").optInt("code");
    }

    @Test
    public void adjustTracksEventsOnceInitialized() throws Exception {
        start("adjustAppToken");
        // Without an app token, trackEvent is refused with 300.
        assertEquals(300, errorCode(Page.call("adjust", "trackEvent", "{\"event\":\"abc123\"}")));

        assertTrue(Page.call("adjust", "init", "{\"appToken\":\"qlympicsbox1\"}").getBoolean("success"));
        // After init, the event "abc" is refused with 301, while "abc123" below is accepted.
        assertEquals(301, errorCode(Page.call("adjust", "trackEvent", "{\"event\":\"abc\"}")));
        // A revenue amount of 0 leaves the tracked event with no revenue, as asserted below.
        assertTrue(Page.call("adjust", "trackEvent", "{\"event\":\"abc123\",\"callback\":{\"level\":\"3\"},"
                + "\"partner\":{\"p\":\"x\"},\"revenue\":{\"amount\":0,\"currency\":\"EUR\"}}").getBoolean("success"));
        assertTrue(Page.call("adjust", "trackEvent", "{\"event\":\"buy123\",\"revenue\":{\"amount\":1.99,\"currency\":\"EUR\"}}").getBoolean("success"));

        // Only the two accepted calls reach Adjust; the calls refused with 300 and 301 add
        // nothing, so the list holds exactly two events.
        List<AdjustEvent> tracked = Adjust.getDefaultInstance().getTrackedEvents();
        assertEquals(2, tracked.size());
        assertEquals("3", tracked.get(0).getCallbackParameters().get("level"));
        assertEquals("x", tracked.get(0).getPartnerParameters().get("p"));
        assertNull(tracked.get(0).getRevenue());
        assertEquals(1.99, tracked.get(1).getRevenue(), 0.001);
        assertEquals("EUR", tracked.get(1).getCurrency());
    }

    @Test
    public void gaSendsScreensAndEventsOnceInitialized() throws Exception {
        start("googleAnalytics");
        // Both ga methods give 151 before init.
        assertEquals(151, errorCode(Page.call("ga", "trackScreen", "{\"screenName\":\"menu\"}")));
        assertEquals(151, errorCode(Page.call("ga", "trackEvent", "{\"category\":\"game\"}")));

        assertTrue(Page.call("ga", "init", "{\"trackerId\":\"UA-123-4\"}").getBoolean("success"));
        assertTrue(Page.call("ga", "trackScreen", "{\"screenName\":\"menu\"}").getBoolean("success"));
        assertTrue(Page.call("ga", "trackEvent", "{\"category\":\"game\",\"action\":\"start\",\"label\":\"level1\"}").getBoolean("success"));

        // The hits are read from the tracker for the id the page handed init.
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).newTracker("UA-123-4").getSentHits();
        assertEquals(2, hits.size());
        assertEquals("screenview", hits.get(0).get("hitType"));
        assertEquals("menu", hits.get(0).get("screenName"));
        assertEquals("start", hits.get(1).get("action"));
        assertEquals("level1", hits.get(1).get("label"));
        // The event hit carries the screen name set by the earlier trackScreen, so the tracker
        // keeps the last screen.
        assertEquals("menu", hits.get(1).get("screenName"));
    }

    @Test
    public void userAnswersDeviceQueries() throws Exception {
        start();
        // The id is set after the app has started, so getDeviceUUID is expected to read it when
        // called rather than keep a value from startup.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3e9a0c71d24b68");
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(),
                Page.call("user", "getAdvertisingId", null).getJSONObject("message").getString("id"));
        assertEquals("5f3e9a0c71d24b68", Page.call("user", "getDeviceUUID", null).getJSONObject("message").getString("id"));
        assertEquals(Locale.getDefault().getLanguage(), Page.call("user", "getLanguage", null).getJSONObject("message").getString("language"));
    }

    /** Sends login, lets the user answer on the login screen, and returns the reply. */
    private JSONObject login(Consumer<FacebookLoginActivity> user) {
        // Remembering the count lets the reply be taken as the first message posted after the
        // login message.
        List<String> posted = JSWrapper.getInstance().getPostedMessages();
        int before = posted.size();
        // Sent straight to JSWrapper with id 7; the reply is picked by position, not id.
        JSWrapper.getInstance().onMessage(1, "{\"id\":7,\"module\":\"facebook\",\"method\":\"login\",\"parameters\":{\"permissions\":[\"public_profile\"]}}");
        // Read without idling, so the plugin has to start the login screen within onMessage; if it
        // did not, started is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        FacebookLoginActivity screen = Robolectric.buildActivity(FacebookLoginActivity.class, started.intent).setup().get();
        user.accept(screen);
        // Hands the screen's result code and intent back to MainActivity for the login request.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Page.idleUntil(() -> posted.size() > before);
        try {
            return new JSONObject(posted.get(before));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void facebookLoginGivesTokenAndEvent() throws Exception {
        start();
        assertFalse(Page.call("facebook", "getToken", null).getBoolean("success"));
        // Later events are looked for only among scripts run after this point.
        int scripts = Page.scriptCount();

        assertTrue(login(screen -> screen.logIn("user-1")).getBoolean("success"));
        String token = Page.call("facebook", "getToken", null).getJSONObject("message").getString("token");
        assertNotNull(token);
        // The event payload carries the same token that getToken returns.
        assertEquals(token, ((JSONObject) Page.awaitEvent("facebookTokenChanged", scripts)).getString("token"));
    }

    @Test
    public void facebookLoginCancelledOrFailed() throws Exception {
        start();
        // Backing out of the login screen counts as a cancel, code 101.
        assertEquals(101, errorCode(login(Activity::onBackPressed)));
        // A failed login gives code 100 with the failure text as its description.
        JSONObject failed = login(screen -> screen.fail("network down"));
        assertEquals(100, errorCode(failed));
        assertEquals("network down", failed.getJSONObject("message").getString("description"));
        // Neither attempt leaves a token behind.
        assertFalse(Page.call("facebook", "getToken", null).getBoolean("success"));
    }
}

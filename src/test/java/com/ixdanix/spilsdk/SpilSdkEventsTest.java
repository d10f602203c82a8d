/*
 * Drives the SDK through a started MainActivity, then checks what the backend recorded and what
 * the listeners got back. startSdk keeps the ActivityController in a field so a test can later
 * pause, stop or destroy the activity. count and last scan backend.getEvents() by each event's
 * "name" field. idleUntilReceived loops the main looper until enough events with a name have
 * arrived. Tests that restart the app call SpilSdkBase.resetContext() between destroy and the next
 * startSdk, and some set stored or static state before the first start.
 */
package com.ixdanix.spilsdk;

import android.content.Context;
import android.os.Looper;

import com.ixdanix.SpilWrapperSampleApp.MainActivity;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.utils.session.DeviceUtil;
import com.ixdanix.testing.AppTest;
import com.ixdanix.testing.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Spil SDK event tracking against the stand-in backend, with the app started as it joins SpilSdk. */
public class SpilSdkEventsTest extends AppTest {
    /**
     * Set by startSdk; a test that never calls it leaves this null, so controller.pause() would
     * throw there.
     */
    private ActivityController<MainActivity> controller;

    /** Starts the app as startApp() does, keeping its controller for the tests that pause or restart it. */
    private SpilSdk startSdk() {
        controller = startAppController();
        return SpilSdk.getInstance(controller.get());
    }

    /**
     * Counts every recorded event with that name, so a first send and its queued resend count as
     * 2. optString gives "" for an event without a name, which never equals a non-empty name.
     */
    private int count(String name) {
        int n = 0;
        for (JSONObject e : backend.getEvents()) {
            if (name.equals(e.optString("name"))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Keeps overwriting found, so it returns the match nearest the end of getEvents(), or null if
     * nothing matches.
     */
    private JSONObject last(String name) {
        JSONObject found = null;
        for (JSONObject e : backend.getEvents()) {
            if (name.equals(e.optString("name"))) {
                found = e;
            }
        }
        return found;
    }

    /**
     * times is a lower bound: the wait ends once at least that many have arrived, so extra copies
     * cannot stall it.
     */
    private void idleUntilReceived(String name, int times) {
        Page.idleUntil(() -> count(name) >= times);
    }

    @Test
    public void trackedEventReachesBackendWithDeviceDataAndReplyReachesListener() throws Exception {
        SpilSdk sdk = startSdk();
        List<ResponseEvent> responses = new CopyOnWriteArrayList<>();
        Event event = new Event();
        event.setName("levelComplete");
        event.addCustomData("level", "3");
        // The value mixes &, =, + and %, which all have meaning in form or URL encoding; the
        // backend must still see it byte for byte.
        event.addCustomData("note", "fish & chips = 2+2 at 100%");
        sdk.trackEvent(event, responses::add);

        // Waiting on the listener first means the request has completed before awaitEvent reads
        // what the backend recorded.
        Page.idleUntil(() -> !responses.isEmpty());
        JSONObject sent = backend.awaitEvent("levelComplete");
        assertEquals(sdk.getSpilUID(), sent.getJSONObject("data").getString("uid"));
        assertFalse(sent.getJSONObject("data").getString("sessionId").isEmpty());
        assertEquals("Android", sent.getJSONObject("data").getString("os"));
        assertTrue(sent.getJSONObject("data").has("deviceModel"));
        assertEquals("com.ixdanix.QlympicsBoxing", sent.getJSONObject("data").getString("packageName"));
        assertEquals("3", sent.getJSONObject("customData").getString("level"));
        assertEquals("fish & chips = 2+2 at 100%", sent.getJSONObject("customData").getString("note"));
        // ts must equal the timestamp the Event carried, and queued false marks a first send
        // rather than a resend.
        assertEquals(event.getTimestamp(), sent.getLong("ts"));
        assertFalse(sent.getBoolean("queued"));

        ResponseEvent response = responses.get(0);
        assertEquals("levelComplete", response.getName());
        assertEquals("event", response.getType());
        assertEquals("received", response.getAction());
    }

    @Test
    public void configReplyIsStoredAndReadBack() throws Exception {
        // The path is relative to the working directory, so this read only finds the shipped
        // default config when the test runs from the module root.
        JSONObject config = new JSONObject(
                new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/defaultGameConfig.json")), "UTF-8"));
        config.put("dailyBonus", "250");
        backend.setConfig(config);
        SpilSdk sdk = startSdk();

        // Polls because the config reply arrives asynchronously after start; only then is the
        // stored value readable.
        Page.idleUntil(() -> "250".equals(sdk.getConfigValue("dailyBonus")));
        assertEquals("250", new JSONObject(sdk.getConfigAll()).getString("dailyBonus"));
        // An unknown key gives null, not an empty string.
        assertNull(sdk.getConfigValue("noSuchKey"));
    }

    @Test
    public void packagesReplyIsReadBackByPackageAndPromotion() throws Exception {
        // Two packages with empty item lists and a promotion for gems_50 only, so gems_10 checks
        // the case with no promotion.
        backend.setPackages(new JSONObject("{\"packages\":[{\"packageId\":\"gems_10\",\"items\":[]},"
                + "{\"packageId\":\"gems_50\",\"items\":[]}],"
                + "\"promotions\":[{\"packageId\":\"gems_50\",\"discount\":\"50%\"}]}"));
        SpilSdk sdk = startSdk();
        // The wait below covers the packages reply arriving after this call returns.
        sdk.requestPackages();

        Page.idleUntil(() -> sdk.getPackage("gems_50") != null);
        assertEquals("gems_10", new JSONObject(sdk.getPackage("gems_10")).getString("packageId"));
        assertEquals(2, new JSONArray(sdk.getAllPackages()).length());
        assertEquals("50%", new JSONObject(sdk.getPromotion("gems_50")).getString("discount"));
        assertNull(sdk.getPromotion("gems_10"));
        assertNull(sdk.getPackage("unknown"));
    }

    @Test
    public void noAnswerInTenSecondsGivesQueuedResponseAndResendsQueued() throws Exception {
        SpilSdk sdk = startSdk();
        // With a null answer the backend records the request but sends no reply until answer is
        // called again with a body.
        backend.answer("slowEvent", null);
        List<ResponseEvent> responses = new CopyOnWriteArrayList<>();
        Event event = new Event();
        event.setName("slowEvent");
        sdk.trackEvent(event, responses::add);
        // The request has reached the backend, but with no reply the listener has not been called
        // yet.
        idleUntilReceived("slowEvent", 1);
        assertTrue(responses.isEmpty());

        // Moves the main looper's clock 10 seconds ahead; with still no reply, exactly one
        // response of type queued must reach the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, responses.size());
        assertEquals("slowEvent", responses.get(0).getName());
        assertEquals("queued", responses.get(0).getType());

        // The backend answers late: the held request gets its reply and the queued copy goes out.
        backend.answer("slowEvent", new JSONObject("{\"name\":\"slowEvent\",\"type\":\"event\",\"action\":\"late\"}"));
        idleUntilReceived("slowEvent", 2);
        // The resent copy is flagged queued yet keeps the original event timestamp, so the backend
        // can tell a resend from a new event.
        assertTrue(last("slowEvent").getBoolean("queued"));
        assertEquals(event.getTimestamp(), last("slowEvent").getLong("ts"));
    }

    @Test
    public void failedRequestGivesErrorResponse() {
        SpilSdk sdk = startSdk();
        // With the backend stopped the HTTP request fails, and that failure must reach the
        // listener as a response of type error.
        backend.stop();
        List<ResponseEvent> responses = new CopyOnWriteArrayList<>();
        Event event = new Event();
        event.setName("offlineEvent");
        sdk.trackEvent(event, responses::add);

        Page.idleUntil(() -> !responses.isEmpty());
        assertEquals("error", responses.get(0).getType());
    }

    @Test
    public void sessionStartHeartbeatAndStop() throws Exception {
        SpilSdk sdk = startSdk();
        // Taken before waiting for sessionStart, so the span measured up to shut is a lower bound
        // on how long the app was open.
        long open = System.nanoTime();
        List<String> answered = new CopyOnWriteArrayList<>();
        sdk.setOnEventReceived(response -> answered.add(response.getName()));
        // The reply is in before the clock moves on, so the start is not re-sent as queued.
        Page.idleUntil(() -> answered.contains("sessionStart"));
        // No heartbeat goes out before the clock moves.
        assertEquals(0, count("heartBeat"));

        // 60 seconds of looper time must bring the first heartBeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntilReceived("heartBeat", 1);

        long shut = System.nanoTime();
        // Pausing the activity ends the session, which sends sessionStop.
        controller.pause();
        idleUntilReceived("sessionStop", 1);
        // the total time open (ms of real time) covers at least the time the test saw the app open
        long tto = Long.parseLong(last("sessionStop").getJSONObject("data").getString("tto"));
        // (shut - open) is in nanoseconds; dividing by 1,000,000 gives ms, e.g. 2,500,000,000 ns
        // becomes 2500 ms, which tto must reach.
        assertTrue(tto >= (shut - open) / 1000000);
        // The time open only grows, so the stop's tto must not fall below the earlier heartbeat's.
        assertTrue(tto >= Long.parseLong(last("heartBeat").getJSONObject("data").getString("tto")));
        // Two more minutes after the stop must bring no further heartbeat and no second
        // sessionStart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(1, count("heartBeat"));
        assertEquals(1, count("sessionStart"));
    }

    @Test
    public void sessionStoredBeforeARebootIsNotCarriedOn() throws Exception {
        // The last run stored its session before the device restarted, when the monotonic clock
        // stood further on than it does now.
        Context app = RuntimeEnvironment.getApplication();
        // last_time_open is set one hour (3,600,000,000,000 ns) ahead of the current nanoTime, a
        // reading the clock cannot yet have reached.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("last_time_open", System.nanoTime() + 3600_000_000_000L)
                .putString("sessionId", "before-reboot").commit();
        // Clears the static cached session id by reflection, so the SDK can only go by the stored
        // values.
        Field sessionId = DeviceUtil.class.getDeclaredField("sessionId");
        sessionId.setAccessible(true);
        sessionId.set(null, null); // the app's process is new
        startSdk();
        // The stored id must not be reused, because its stored open time lies after now.
        assertNotEquals("before-reboot", backend.awaitEvent("sessionStart").getJSONObject("data").getString("sessionId"));
    }

    @Test
    public void installThenUpdateReportedOnceEach() throws Exception {
        // The first start must send requestConfig and install.
        startSdk();
        idleUntilReceived("requestConfig", 1);
        idleUntilReceived("install", 1);

        // The same version started again reports nothing.
        controller.pause().stop().destroy();
        // resetContext makes the next startSdk set the SDK up again rather than reuse the instance
        // tied to the destroyed activity.
        SpilSdkBase.resetContext();
        startSdk();
        // The second requestConfig shows the second start has finished; the counts at the end
        // check it sent no install.
        idleUntilReceived("requestConfig", 2);

        // A newer version reports an update, once.
        shadowOf(controller.get().getPackageManager())
                .getInternalMutablePackageInfo("com.ixdanix.QlympicsBoxing").versionCode = 21;
        // Starts 3 and 4 both run with version 21; only the first of them may report update, and
        // the loop waits for each start's requestConfig.
        for (int start = 3; start <= 4; start++) {
            controller.pause().stop().destroy();
            SpilSdkBase.resetContext();
            startSdk();
            idleUntilReceived("requestConfig", start);
        }
        idleUntilReceived("update", 1);
        // Checked after all four starts: one install from the first, one update from the third.
        assertEquals(1, count("install"));
        assertEquals(1, count("update"));
    }
}

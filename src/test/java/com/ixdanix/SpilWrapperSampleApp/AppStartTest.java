/*
 * Robolectric tests that start the wrapper app and check what its start sets up, the ui plugin,
 * the spilsdk plugin's own calls and the SDK calls the game makes directly. Each test first calls
 * startApp from AppTest and then drives the page through Page.call, passing a module, a method and
 * a JSON parameter string, and reads the "success" flag and "message" of the result. Backend
 * replies are staged with backend.answer before the call that triggers them, and tracked events
 * are read back with backend.awaitEvent.
 */
package com.ixdanix.SpilWrapperSampleApp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ImageView;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.testing.AppTest;
import com.ixdanix.testing.Page;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.xwalk.core.XWalkPreferences;

import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start, the ui plugin, the spilsdk plugin's own calls and the SDK calls the game makes. */
public class AppStartTest extends AppTest {

    /**
     * Modules the start test walks through; each must answer an unknown method with error code 2.
     */
    private static final String[] MODULES = {"adjust", "ui", "ga", "spilsdk", "user", "facebook", "shop"};

    @Test
    public void startAppliesTheConfigAndLoadsTheLiveUrl() throws Exception {
        MainActivity activity = startApp();

        ImageView splash = activity.findViewById(R.id.splashImage);
        assertNotNull(splash.getDrawable());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // The page loads asynchronously, so the test waits until a URL is set before comparing it.
        Page.idleUntil(() -> Page.xWalkView().getLoadedUrl() != null);
        assertEquals("https://games.example.com/qlympicsboxing/index.html", Page.xWalkView().getLoadedUrl());
        assertTrue(Page.xWalkView().getUserAgentString().endsWith(" AndroidSpilWrapper"));
        // a release build leaves the page closed to remote debugging
        assertFalse(XWalkPreferences.getValue("remote-debugging"));
        // landscapeLeft and landscapeRight give the sensor landscape orientation; fullscreen is on
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Other UI flags may be set as well, so only the fullscreen bit is tested.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // projectId registers the device for push
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The project id arrives as a string extra on the registration service intent, not as a
        // number.
        assertEquals("100000000001", registration.getStringExtra("projectID"));
        // Adjust and GA were initialised from the config, so tracking works at once
        assertTrue(Page.call("adjust", "trackEvent", "{\"event\":\"abc123\"}").getBoolean("success"));
        assertTrue(Page.call("ga", "trackScreen", "{\"screenName\":\"title\"}").getBoolean("success"));

        // all seven plugins are registered: an unknown method, not an unknown module
        for (String module : MODULES) {
            assertEquals(module, 2, Page.call(module, "noSuchMethod", null).getJSONObject("message").getInt("code"));
        }
    }

    @Test
    public void uiShowsSplashAndOpensExternal() throws Exception {
        MainActivity activity = startApp();
        View splash = activity.findViewById(R.id.splashImage);

        // The splash and the page swap visibility, and the hidden one becomes GONE rather than
        // INVISIBLE.
        Page.call("ui", "showSplash", null);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, Page.xWalkView().getVisibility());
        Page.call("ui", "hideSplash", null);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, Page.xWalkView().getVisibility());

        assertEquals(activity.getPackageName(), Page.call("ui", "getAppId", null).getJSONObject("message").getString("appId"));

        // A URI opens as a view intent whose data string is the URI as given.
        assertTrue(Page.call("ui", "openExternal", "{\"uri\":\"https://example.com/boxing\"}").getBoolean("success"));
        assertEquals("https://example.com/boxing", shadowOf(activity).getNextStartedActivity().getDataString());
        // a package name launches that app
        assertTrue(Page.call("ui", "openExternal", "{\"uri\":\"" + activity.getPackageName() + "\"}").getBoolean("success"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With no parameters the call fails with code 1, against code 2 for an unknown method.
        JSONObject missingUri = Page.call("ui", "openExternal", null);
        assertFalse(missingUri.getBoolean("success"));
        assertEquals(1, missingUri.getJSONObject("message").getInt("code"));
    }

    @Test
    public void spilSdkPluginTracksAndAnswers() throws Exception {
        MainActivity activity = startApp();
        SpilSdk sdk = SpilSdk.getInstance(activity);

        JSONObject data = new JSONObject("{\"bonus\":5,\"gift\":{\"kind\":\"gloves\"}}");
        // The reply is staged before the call, so it is ready when the tracked levelStart reaches
        // the backend.
        backend.answer("levelStart", new JSONObject().put("name", "levelStart").put("type", "event").put("action", "received").put("data", data));
        // The script count is taken before the call and handed to awaitEvent as its starting
        // point.
        int from = Page.scriptCount();
        assertTrue(Page.call("spilsdk", "trackEvent", "{\"name\":\"levelStart\",\"data\":{\"level\":\"3\"}}").getBoolean("success"));
        JSONObject response = (JSONObject) Page.awaitEvent("spilTrackingResponse", from);
        assertEquals("levelStart", response.getString("name"));
        // Comparing the whole data as a string also checks the nested gift object.
        assertEquals(data.toString(), response.getJSONObject("data").toString());
        // The page's data reaches the backend under customData, while playerDataStatus below
        // carries its values under data.
        assertEquals("3", backend.awaitEvent("levelStart").getJSONObject("customData").getString("level"));

        String uid = Page.call("spilsdk", "getSpilUserId", null).getJSONObject("message").getString("id");
        assertEquals(sdk.getSpilUID(), uid);
        JSONObject config = Page.call("spilsdk", "getConfig", null).getJSONObject("message");
        assertTrue(config.has(activity.getPackageName()));

        HashMap<String, String> gameData = new HashMap<>();
        gameData.put("coins", "120");
        sdk.updateGamedData(gameData);
        assertEquals("120", backend.awaitEvent("playerDataStatus").getJSONObject("data").getString("coins"));
        // The id given here comes back under customData as uniqueNotificationId.
        sdk.sendNotificationEvent("note-7", "notificationReceived");
        assertEquals("note-7", backend.awaitEvent("notificationReceived").getJSONObject("customData").getString("uniqueNotificationId"));

        // The verbose "Called ..." lines written by LoggingUtil are kept in the SDK log.
        assertTrue(sdk.getLog().contains("Called SpilSdkBase.sendNotificationEvent"));
        sdk.clearLog();
        // A shorter search text than the one above, so any line naming the call would fail the
        // check.
        assertFalse(sdk.getLog().contains("sendNotificationEvent"));
    }

    @Test
    public void crashReportsReachTheBackend() throws Exception {
        startApp();
        // handleSilentException reports the exception without ending the app, and ACRA hands the
        // report to the sender that tracks it.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("glove strap snapped"));
        JSONObject report = backend.awaitEvent("crashReport");
        assertNotNull(report);
        // The stack trace begins with the exception class and its message.
        assertTrue(report.getJSONObject("data").getString("stackTrace").startsWith("java.lang.IllegalStateException: glove strap snapped"));
    }
}

/*
 * Tests drive the running app through Page as the page would, each inside AppTest's fresh backend
 * and reset SDK state. One checks that JSWrapper answers a known module method and returns error
 * code 1 for an unparsable message or an unknown module and 2 for an unknown method. One plays a
 * video ad and presses back before it ends. One shows that an event sent before the
 * storage-permission answer reaches the backend once the permission is denied.
 */
package com.ixdanix.wrapper;

import android.Manifest;
import android.content.pm.PackageManager;

import com.ixdanix.SpilWrapperSampleApp.MainActivity;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.testing.AppTest;
import com.ixdanix.testing.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** JSWrapper's routing, the back press through the plugins, and the permission answer. */
public class WrapperCoreTest extends AppTest {
    /**
     * Fails the test, printing the whole reply, unless the reply is a failure; then returns
     * message.code, so a failure without a message object throws a NullPointerException.
     */
    private static int errorCode(JSONObject reply) {
        assertFalse(reply.toString(), reply.optBoolean("success"));
        return reply.optJSONObject("message").optInt("code");
    }

    @Test
    public void messagesAreRouted() throws Exception {
        MainActivity activity = startApp();
        JSONObject reply = Page.call("ui", "getAppId", null);
        assertTrue(reply.getBoolean("success"));
        assertEquals(activity.getPackageName(), reply.getJSONObject("message").getString("appId"));

        // The cut-off JSON gives no id, so Page.send waits for a reply with id 0; the wrapper has
        // to answer with that id for this line to return.
        assertEquals(1, errorCode(Page.send("{\"id\":7,\"module\":", 0)));
        JSONObject unknownModule = Page.call("nosuchmodule", "getAppId", null);
        assertEquals(1, errorCode(unknownModule));
        assertTrue(unknownModule.getJSONObject("message").toString().contains("nosuchmodule"));
        // A known module with an unknown method gives 2, not the 1 of an unknown module.
        assertEquals(2, errorCode(Page.call("ui", "noSuchMethod", null)));
    }

    @Test
    public void backPressClosesTheAdOnScreenThroughTheSdkAndGoesOn() throws Exception {
        MainActivity activity = startApp();
        Page.call("spilsdk", "initializeVideoService", "{\"chartboostAppId\":\"cb-app\",\"chartboostSignature\":\"cb-signature\"}");
        // Counting scripts first means the availability event is looked for only among scripts run
        // after the request.
        int from = Page.scriptCount();
        Page.call("spilsdk", "requestChartboostVideo", null);
        assertEquals("rewardVideo", Page.awaitEvent("spilAdAvailable", from));

        // the video is on screen until the main looper turns; back closes it before it completes
        from = Page.scriptCount();
        // The back press comes before the main looper turns, so it meets the video still on screen
        // and the finish reason is expected to be "dismiss".
        SpilSdk.getInstance(activity).playVideo();
        activity.onBackPressed();
        assertEquals("dismiss", ((JSONObject) Page.awaitEvent("spilAdFinished", from)).getString("reason"));
        // every plugin of the app lets the back press go on
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionReleasesQueuedEvents() throws Exception {
        // Built without startApp, so the permission prompt is left unanswered and the event stays
        // queued.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page.call("spilsdk", "trackEvent", "{\"name\":\"levelStart\"}");
        // No user id can be made before the answer, so nothing has been sent.
        assertTrue(backend.getEvents().isEmpty());

        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject levelStart = backend.awaitEvent("levelStart");
        assertNotNull(levelStart);
        // A user id is made even though storage was denied.
        assertFalse(levelStart.getJSONObject("data").getString("uid").isEmpty());
        assertNotNull(backend.awaitEvent("requestConfig"));
    }
}

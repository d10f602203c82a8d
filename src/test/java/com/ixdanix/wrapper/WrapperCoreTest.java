package com.ixdanix.wrapper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixdanix.SpilWrapperSampleApp.MainActivity;
import com.ixdanix.testing.AppTest;
import com.ixdanix.testing.Page;
import com.ixdanix.wrapper.core.WrapperCallback;
import com.ixdanix.wrapper.core.WrapperPlugin;
import com.ixdanix.wrapper.plugins.UserInterfacePlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JSWrapper's routing, the back press and activity results through the plugins, and the permission answer. */
public class WrapperCoreTest extends AppTest {
    private static int errorCode(JSONObject reply) {
        assertFalse(reply.toString(), reply.optBoolean("success"));
        return reply.optJSONObject("message").optInt("code");
    }

    @Test
    public void messagesAreRoutedAndBackPressGoesOn() throws Exception {
        MainActivity activity = startApp();
        JSONObject reply = Page.call("ui", "getAppId", null);
        assertTrue(reply.getBoolean("success"));
        assertEquals(activity.getPackageName(), reply.getJSONObject("message").getString("appId"));

        assertEquals(1, errorCode(Page.send("{\"id\":7,\"module\":", 0)));
        JSONObject unknownModule = Page.call("nosuchmodule", "getAppId", null);
        assertEquals(1, errorCode(unknownModule));
        assertTrue(unknownModule.getJSONObject("message").toString().contains("nosuchmodule"));
        assertEquals(2, errorCode(Page.call("ui", "noSuchMethod", null)));

        // Every plugin of the app lets the back press go on.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionReleasesQueuedEvents() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page.call("spilsdk", "trackEvent", "{\"name\":\"levelStart\"}");
        // No user id can be made before the answer, so nothing has been sent.
        assertTrue(backend.getEvents().isEmpty());

        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject levelStart = backend.awaitEvent("levelStart");
        assertNotNull(levelStart);
        assertFalse(levelStart.getJSONObject("data").getString("uid").isEmpty());
        assertNotNull(backend.awaitEvent("requestConfig"));
    }

    @Test
    public void pluginDecidesBackPressAndGetsActivityResults() {
        VetoActivity activity = Robolectric.buildActivity(VetoActivity.class).setup().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("back"), VetoPlugin.seen);

        Intent request = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(request, 42);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("picked", "x"));
        assertEquals(Arrays.asList("back", "result 42 " + Activity.RESULT_OK + " x"), VetoPlugin.seen);
    }

    /** A game's activity with a plugin that keeps the back press for itself. */
    public static class VetoActivity extends WrapperActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            List<Class<? extends WrapperPlugin>> plugins = new ArrayList<>();
            plugins.add(UserInterfacePlugin.class);
            plugins.add(VetoPlugin.class);
            VetoPlugin.seen.clear();
            initializeWrapper(plugins);
        }
    }

    public static class VetoPlugin extends WrapperPlugin {
        static final List<String> seen = new ArrayList<>();

        @Override
        public String getName() {
            return "veto";
        }

        @Override
        public void call(String method, Map<String, Object> parameters, WrapperCallback resultCallback) {
            resultCallback.onSuccess(null);
        }

        @Override
        public boolean onBackPressed() {
            seen.add("back");
            return false;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            seen.add("result " + requestCode + " " + resultCode + " " + data.getStringExtra("picked"));
        }
    }
}

package com.ixdanix.testing;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ixdanix.SpilWrapperSampleApp.MainActivity;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.SpilSdkBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

/**
 * Base of the tests that start the app: a fresh stand-in backend around each test, and the SDK's
 * static state (kept by Robolectric from one test to the next) reset before and after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer backend;

    @Before
    public void startBackend() {
        // The SDK is reset before each test as well, since its static state may be left behind by
        // a test that does not extend this class.
        resetSdk();
        backend = BackendServer.start();
    }

    @After
    public void stopBackend() {
        // The backend stops before the SDK is reset. The reset runs even if the test failed.
        backend.stop();
        resetSdk();
    }

    private static void resetSdk() {
        SpilSdkBase.resetContext();
        SpilSdkBase.started = false;
        SpilSdkBase.writeExternalPermissionAsked = false;
        SpilSdk.mHelper = null;
    }

    /** The app's default game config (src/main/assets/defaultGameConfig.json). */
    protected static JSONObject defaultGameConfig() throws Exception {
        // The path is relative, so tests must run from the module directory.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/defaultGameConfig.json")), StandardCharsets.UTF_8));
    }

    /** The game config stored from an earlier run, and the one the backend holds. */
    protected void useGameConfig(JSONObject config) {
        backend.setConfig(config);
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so this must run before startApp for the app to read it at
        // start.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("GameConfig", config.toString()).commit();
    }

    /** Starts MainActivity and answers the storage permission as a user would. */
    protected static MainActivity startApp() {
        return startAppController().get();
    }

    /** As startApp, keeping the controller for tests that take the activity further through its lifecycle. */
    protected static ActivityController<MainActivity> startAppController() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Only the callback is answered here; unlike StartApp, no permission is granted to the
        // shadow application.
        controller.get().onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return controller;
    }
}

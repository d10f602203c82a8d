package com.ixdanix.start;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import com.facebook.login.FacebookLoginActivity;
import com.ixdanix.SpilWrapperSampleApp.MainActivity;
import com.ixdanix.testing.Page;
import com.ixdanix.wrapper.core.JSWrapper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part (Android and Crosswalk) for the app under Robolectric. Starts
 * the stand-in backend, takes the Application and MainActivity through create / start / resume,
 * answers the storage-permission prompt (with storage mounted and an ANDROID_ID set, as on a device), runs the services
 * the app starts, hands the page's messages (one JSON message a line, from
 * the file named by -Dmessages) to the running JSWrapper and prints what comes back. On a stand-in
 * sign-in screen the app opens, it does the user's part and logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // The backend is up before the app starts so its first requests find it; the finally block
        // stops it even when a step throws.
        BackendServer backend = BackendServer.start();
        try {
            // Storage is reported mounted before setup, so the app sees it that way from its first
            // check.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // a device has its own 64-bit ANDROID_ID; Robolectric's has none
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                    Long.toHexString(new SecureRandom().nextLong()));
            // setup() takes the activity through create, start and resume in one call.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // The permission is granted to the application before the answer is delivered, so a
            // later permission check agrees with the answer.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // Waits up to ten seconds of real time for the page to load and fails the run if it
            // never does.
            Page.idleUntil(() -> Page.xWalkView().getLoadedUrl() != null);
            System.out.println("loaded: " + Page.xWalkView().getLoadedUrl());

            // These lists keep growing. The two counters let each line print only what arrived
            // since the line before.
            List<String> replies = JSWrapper.getInstance().getPostedMessages();
            List<String> scripts = Page.xWalkView().getEvaluatedScripts();
            List<Activity> launched = new ArrayList<>();
            int repliesShown = 0;
            int scriptsShown = 0;
            // The path comes from -Dmessages and is relative to the working directory. Blank lines
            // are skipped and get no wait.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("messages", "example/messages.jsonl")))) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                System.out.println("page -> " + line);
                // A line that is not JSON, or has no id, waits for a reply carrying id 0.
                int id = idOf(line);
                JSWrapper.getInstance().onMessage(1, line);
                // Each line waits at most three seconds. A line that never gets a reply with its
                // id costs the wait but does not stop the run.
                long end = System.currentTimeMillis() + 3000;
                // repliedTo parses every reply so far, so one reply that is not JSON throws out of
                // the run.
                while (!repliedTo(replies, id) && System.currentTimeMillis() < end) {
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                // Services and screens the line started are run only after its reply, then the
                // looper is idled again so their work is posted before printing.
                Page.runStartedServices();
                launchStartedActivities(activity, launched);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                for (; repliesShown < replies.size(); repliesShown++) {
                    System.out.println("  reply: " + replies.get(repliesShown));
                }
                for (; scriptsShown < scripts.size(); scriptsShown++) {
                    System.out.println("  event: " + scripts.get(scriptsShown));
                }
            }
            // After the last line, one more second and an idle, so events fired late are still
            // printed.
            Thread.sleep(1000);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (; scriptsShown < scripts.size(); scriptsShown++) {
                System.out.println("  event: " + scripts.get(scriptsShown));
            }
            for (JSONObject event : backend.getEvents()) {
                System.out.println("backend received: " + event);
            }
            // The activity is torn down while the backend is still running.
            controller.pause().stop().destroy();
        } finally {
            backend.stop();
        }
    }

    /**
     * The host's part for activities the app started: each is launched; one started for a result
     * hands its result back, once it has finished, to the activity launched before it.
     */
    private static void launchStartedActivities(MainActivity main, List<Activity> launched) throws Exception {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the same start
            // An intent that names no component has no class to build here, so it is dropped.
            if (started.intent.getComponent() == null) {
                continue;
            }
            System.out.println("  host starts " + started.intent.getComponent().getShortClassName());
            // The caller is chosen before the new activity is added, so a result goes to the
            // screen that started it.
            Activity caller = launched.isEmpty() ? main : launched.get(launched.size() - 1);
            Activity activity = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup().get();
            launched.add(activity);
            if (activity instanceof FacebookLoginActivity) {
                System.out.println("  user logs in on " + activity.getLocalClassName());
                ((FacebookLoginActivity) activity).logIn("start-user");
            }
            // A plain start records request code -1, so only starts made for a result hand one
            // back.
            if (started.requestCode >= 0) {
                // Waits up to ten seconds for the screen to finish; its result is read only after
                // that.
                Page.idleUntil(activity::isFinishing);
                shadowOf(caller).receiveResult(started.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** The id the page gave the line; a line that is not JSON is answered with id 0. */
    private static int idOf(String line) {
        try {
            // A message without an id counts as id 0, the same as a line that is not JSON.
            return new JSONObject(line).optInt("id", 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    private static boolean repliedTo(List<String> replies, int id) throws Exception {
        for (String reply : replies) {
            // A reply without an id reads as -1, so it never matches a line, whose id is at least
            // 0 when none is given.
            if (new JSONObject(reply).optInt("id", -1) == id) {
                return true;
            }
        }
        return false;
    }
}

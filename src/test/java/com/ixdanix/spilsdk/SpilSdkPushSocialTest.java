/*
 * Exercises push registration, notification replies, the overlay web view and Google+ sign-in
 * through the page's "spilsdk" calls and the SDK. setUp starts the app before each test.
 * trackAnswered makes the backend answer one event with a chosen type, action and data, calls
 * trackEvent from the page, then waits until the SDK's log shows it handled that response.
 * Robolectric records started activities and services rather than running them, so each test pulls
 * the intent from the shadow application and builds the component from it by hand.
 */
package com.ixdanix.spilsdk;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.iid.InstanceID;
import com.ixdanix.SpilWrapperSampleApp.MainActivity;
import com.ixdanix.spilsdk.events.JavascriptBridge;
import com.ixdanix.spilsdk.social.SpilSocialActivity;
import com.ixdanix.spilsdk.utils.gcm.GCMRegistrationIntentService;
import com.ixdanix.spilsdk.web.WebViewActivity;
import com.ixdanix.testing.AppTest;
import com.ixdanix.testing.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration and notifications, the overlay's bridge and Google+ sign-in. */
public class SpilSdkPushSocialTest extends AppTest {
    private ActivityController<MainActivity> controller;
    /**
     * The application context, used to read the recorded services and activities and the
     * notification manager.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = startAppController();
    }

    private SpilSdk sdk() {
        return SpilSdk.getInstance(controller.get());
    }

    /** Tracks an event from the page that the backend answers with the given reply. */
    private void trackAnswered(String name, String type, String action, String data) throws Exception {
        // The reply JSON is built by concatenation, so name, type and action must not contain
        // quotes and data must already be JSON text.
        backend.answer(name, new JSONObject("{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"action\":\""
                + action + "\",\"data\":" + data + "}"));
        assertTrue(Page.call("spilsdk", "trackEvent", "{\"name\":\"" + name + "\"}").getBoolean("success"));
        // SpilSdk logs each response it processes; the reply has been handled once it is there.
        Page.idleUntil(() -> sdk().getLog().contains("ResponseEvent{name=" + name + ", type=" + type));
    }

    private List<Notification> notifications() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registerDeviceStoresTheTokenGetPushTokenReturns() throws Exception {
        // Before any registration there is no token, so the call reports no success.
        assertFalse(Page.call("spilsdk", "getPushToken", null).getBoolean("success"));
        assertTrue(Page.call("spilsdk", "registerDevice", "{\"projectId\":\"4242\"}").getBoolean("success"));

        Intent service;
        // Drains recorded services until the one whose projectID is "4242"; if none matches,
        // service ends null and the assertNotNull fails.
        while ((service = shadowOf(app).getNextStartedService()) != null
                && !"4242".equals(service.getStringExtra("projectID"))) {
            // skips the registration started by the config's projectId
        }
        assertNotNull(service);
        // Runs the registration service's work here, on the test thread, before the token is read.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, service).create().handleIntent();

        JSONObject reply = Page.call("spilsdk", "getPushToken", null);
        // The stored token must equal what InstanceID returns for the same project id and scope.
        assertEquals(InstanceID.getInstance(app).getToken("4242", "GCM", null),
                reply.getJSONObject("message").getString("token"));
    }

    @Test
    public void notificationShownWhileEnabledAndOpeningItReportsAndFiresEvent() throws Exception {
        // notificationData is itself a JSON string inside data, hence the escaped quotes; the page
        // later receives it as {"gift":5}.
        String data = "{\"uniqueNotificationID\":\"n-1\",\"title\":\"Gift\",\"message\":\"Come back\","
                + "\"notificationData\":\"{\\\"gift\\\":5}\"}";
        trackAnswered("dailyCheck", "notification", "show", data);
        // Notifications are on at first, so the first reply posts exactly one.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Come back", shadowOf(notification).getContentText().toString());

        sdk().disableNotifications();
        trackAnswered("dailyCheck2", "notification", "show", data);
        // Still one: once notifications are disabled, the second reply posts nothing.
        assertEquals(1, notifications().size());

        // The user taps it after the app has gone: the app starts from its launch intent.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        SpilSdkBase.resetContext();
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Starting from that intent must hand the notification's data to the page as
        // spilNotification and report notificationOpened with its unique id.
        assertEquals("{\"gift\":5}", Page.awaitEvent("spilNotification"));
        JSONObject opened = backend.awaitEvent("notificationOpened");
        assertEquals("n-1", opened.getJSONObject("customData").getString("uniqueNotificationId"));
    }

    @Test
    public void overlayOpensWebViewWhoseBridgeClosesIt() throws Exception {
        // An overlay reply carrying a url makes the SDK start WebViewActivity.
        trackAnswered("levelEnd", "overlay", "show", "{\"url\":\"https://games.example.com/offer.html\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        WebViewActivity overlay = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // The WebView is the first child of the first child under the content view; a change to
        // the overlay's layout breaks this lookup.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The loaded URL is the given one with a fragment appended after "#".
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://games.example.com/offer.html#"));

        // Scripts the page ran before this count are ignored by awaitEvent below.
        int scripts = Page.scriptCount();
        ((JavascriptBridge) shadowOf(webView).getJavascriptInterface("jsbridge")).closeWebView();
        assertTrue(overlay.isFinishing());
        JSONObject told = (JSONObject) Page.awaitEvent("spilTrackingResponse", scripts);
        assertEquals("close", told.getString("action"));
        // Closing must also track an overlay event whose data has action close and a positive ts.
        JSONObject tracked = backend.awaitEvent("overlay");
        assertEquals("close", tracked.getJSONObject("data").getString("action"));
        assertTrue(tracked.getJSONObject("data").getLong("ts") > 0);
    }

    @Test
    public void googlePlusSignInThenSignOutRunSocialActivityToItsEnd() {
        sdk().interactWithSocialNetwork("googleplus", "signin");
        // interactWithSocialNetwork only records a start of SpilSocialActivity; the test builds
        // it, then the sign-in screen it starts for a result.
        SpilSocialActivity social = Robolectric.buildActivity(SpilSocialActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult signInScreen = shadowOf(social).getNextStartedActivityForResult();
        GoogleSignInActivity screen = Robolectric.buildActivity(GoogleSignInActivity.class, signInScreen.intent).setup().get();
        Bundle profile = new Bundle();
        profile.putString("id", "g-77");
        profile.putString("email", "player@example.com");
        profile.putString("displayName", "Player One");
        profile.putInt("gender", 1);
        // gender is put as an int, unlike the string fields.
        screen.signIn(profile);
        // Hands the sign-in screen's result code and intent back to SpilSocialActivity, as Android
        // would on return.
        shadowOf(social).receiveResult(signInScreen.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Page.idleUntil(social::isFinishing);
        assertEquals("g-77", GoogleSignInApi.getSignedInAccount(app).getId());

        sdk().interactWithSocialNetwork("googleplus", "signout");
        SpilSocialActivity signOut = Robolectric.buildActivity(SpilSocialActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Runs a second of delayed main-looper work before waiting for the sign-out activity to
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Page.idleUntil(signOut::isFinishing);
        assertNull(GoogleSignInApi.getSignedInAccount(app));
    }

    @Test
    public void cancelledSignInClosesSocialActivity() {
        sdk().interactWithSocialNetwork("googleplus", "signin");
        SpilSocialActivity social = Robolectric.buildActivity(SpilSocialActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult signInScreen = shadowOf(social).getNextStartedActivityForResult();
        // A cancelled result with no data must finish the activity at once and leave no signed-in
        // account.
        shadowOf(social).receiveResult(signInScreen.intent, Activity.RESULT_CANCELED, null);
        assertTrue(social.isFinishing());
        assertNull(GoogleSignInApi.getSignedInAccount(app));
    }
}

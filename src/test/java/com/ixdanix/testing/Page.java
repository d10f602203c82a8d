package com.ixdanix.testing;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.ixdanix.wrapper.core.JSWrapper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the page's part in tests: hands messages to the running JSWrapper as Crosswalk would and
 * waits, idling the main looper, for what comes back.
 */
public final class Page {
    /**
     * The first id handed out is 1001, kept apart from the small fixed ids (0, 7) that tests send
     * by hand.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1000);

    private Page() {
    }

    /** Idles the main looper until the condition holds; fails after ten seconds of real time. */
    public static void idleUntil(BooleanSupplier condition) {
        // The looper is idled before each check, so even a condition that already holds costs one
        // idle.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last turn
            // still passes.
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Does the host's part for services the app started: creates each and hands it its intent. An
     * intent that names no component is for another app's service (the store's), which this host lacks.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        // Each started service is taken off the queue once. A service started twice is built
        // twice.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each service is freshly created and then given its intent with flags 0 and start
                // id 1.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends one message and returns the reply that carries its id. */
    public static JSONObject call(String module, String method, String parametersJson) {
        int id = nextId.incrementAndGet();
        // The module and method are put in unescaped, so they must hold no quotes. parametersJson
        // goes in as raw JSON, and null becomes {}.
        String message = "{\"id\":" + id + ",\"module\":\"" + module + "\",\"method\":\"" + method
                + "\",\"parameters\":" + (parametersJson == null ? "{}" : parametersJson) + "}";
        return send(message, id);
    }

    /** Hands a raw message to JSWrapper.onMessage and returns the reply with the given id. */
    public static JSONObject send(String message, int expectedId) {
        List<String> posted = JSWrapper.getInstance().getPostedMessages();
        // Only replies posted after this send are searched, so an earlier reply with the same id
        // is not taken.
        int before = posted.size();
        JSWrapper.getInstance().onMessage(1, message);
        JSONObject[] reply = new JSONObject[1];
        idleUntil(() -> {
            for (int i = before; i < posted.size(); i++) {
                JSONObject r = parse(posted.get(i));
                if (r.optInt("id", -1) == expectedId) {
                    reply[0] = r;
                    return true;
                }
            }
            return false;
        });
        return reply[0];
    }

    /** Waits for the JS event fired under the given name and returns its payload (null for none). */
    public static Object awaitEvent(String eventName) {
        return awaitEvent(eventName, 0);
    }

    /** Waits for a JS event fired after the given number of scripts and returns its payload. */
    public static Object awaitEvent(String eventName, int fromScript) {
        // With a wrapper name W, the script W.triggerEvent('e', {"a":1}) yields {"a":1}: the
        // prefix and the last character are cut off.
        String prefix = JSWrapper.getInstance().getName() + ".triggerEvent('" + eventName + "', ";
        Object[] payload = new Object[1];
        idleUntil(() -> {
            List<String> scripts = xWalkView().getEvaluatedScripts();
            // The first match at or after fromScript wins. Passing scriptCount() taken before a
            // call skips events fired earlier.
            for (int i = fromScript; i < scripts.size(); i++) {
                String s = scripts.get(i);
                if (s.startsWith(prefix)) {
                    String json = s.substring(prefix.length(), s.length() - 1);
                    try {
                        // A payload of null becomes Java null rather than JSONObject.NULL.
                        payload[0] = json.equals("null") ? null : new org.json.JSONTokener(json).nextValue();
                    } catch (JSONException e) {
                        throw new AssertionError(e);
                    }
                    return true;
                }
            }
            return false;
        });
        return payload[0];
    }

    /** How many scripts the page has been handed so far, to wait for later events only. */
    public static int scriptCount() {
        return xWalkView().getEvaluatedScripts().size();
    }

    public static XWalkView xWalkView() {
        // This assumes the wrapper's activity is a WrapperActivity; any other activity throws
        // ClassCastException.
        return ((com.ixdanix.wrapper.WrapperActivity) JSWrapper.getInstance().getActivity()).getXWalkView();
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}

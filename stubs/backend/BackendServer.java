// Stand-in for the game's Spil backend (the event tracking server DataSender posts to): a small HTTPS server on loopback.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The game's backend: keeps every event it receives and answers each one.
 * <p>
 * Request: DataSenderJob's form body, POSTed to /android_event:
 * {@code name=N&data={..}&customData={..}&ts=T&queued=0|1}, each value URL encoded. Each is kept as
 * {"name": N, "data": {..}, "customData": {..}, "ts": T, "queued": true|false}.
 * <p>
 * Reply (ResponseEvent's format, see ResponseEvent), one JSON object:
 * {"name": N, "type": T, "action": A, "data": {..}}
 * <ul>
 * <li>requestConfig: {"name":"requestConfig","type":"config","action":"update","data": the game config}</li>
 * <li>requestPackages: {"name":"requestPackages","type":"packages","action":"update",
 * "data": {"packages": [..], "promotions": [..]}}</li>
 * <li>advertisementInit: {"name":"advertisementInit","type":"advertisement","action":"init",
 * "data": {"DFP": {..}, "Fyber": {..}, "ChartBoost": {..}}}</li>
 * <li>requestRewardVideo: {"name":"requestRewardVideo","type":"advertisement","action":"show",
 * "data": {network: {..}}}, the first ad network held whose adType is rewardVideo (none: {})</li>
 * <li>any other event: {"name": N, "type":"event","action":"received","data":{}}</li>
 * </ul>
 * answer(name, reply) replaces the reply for that event name (e.g. an overlay, an advertisement
 * show, a notification); answer(name, null) leaves that event unanswered: its requests are held
 * until a reply is set for the name (then answered late with it), stop, or the client gives up. The data it starts with: the game's config is the app's own default
 * (src/main/assets/defaultGameConfig.json), packages and ad networks are read from packages.json and
 * adNetworks.json in stubs/backend.
 */
public class BackendServer {

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> answers = new HashMap<String, JSONObject>();
    private volatile boolean stopped = false;
    private volatile JSONObject config;
    private volatile JSONObject packages;
    private volatile JSONObject adNetworks;

    private BackendServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts the server on a free loopback port, with the key store named by system property
     * backend.keyStore (password changeit), and points spilsdk.serverUrl at it.
     */
    public static BackendServer start() {
        try {
            String keyStorePath = System.getProperty("backend.keyStore");
            if (keyStorePath == null) {
                throw new IllegalStateException("system property backend.keyStore is not set");
            }
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStorePath)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);

            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            });
            httpsServer.setExecutor(executor);

            BackendServer backend = new BackendServer(httpsServer, executor);
            backend.config = readJSON("src/main/assets", "defaultGameConfig.json");
            backend.packages = readJSON("stubs/backend", "packages.json");
            backend.adNetworks = readJSON("stubs/backend", "adNetworks.json");
            httpsServer.createContext("/android_event", backend::handle);
            httpsServer.start();
            System.setProperty("spilsdk.serverUrl",
                    "https://localhost:" + httpsServer.getAddress().getPort() + "/android_event");
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend could not start: " + e, e);
        }
    }

    /**
     * Stops the server; requests held unanswered are let go without a reply.
     */
    public void stop() {
        stopped = true;
        synchronized (answers) {
            answers.notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Every event received so far, in order.
     */
    public List<JSONObject> getEvents() {
        synchronized (events) {
            return new ArrayList<JSONObject>(events);
        }
    }

    /**
     * Waits up to 10 s (real time) for the first event of that name; null if none came.
     */
    public JSONObject awaitEvent(String name) {
        long end = System.currentTimeMillis() + 10000;
        synchronized (events) {
            while (true) {
                for (JSONObject event : events) {
                    if (name.equals(event.optString("name"))) {
                        return event;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    events.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    public void setConfig(JSONObject gameConfig) {
        this.config = gameConfig;
    }

    public void setPackages(JSONObject packagesAndPromotions) {
        this.packages = packagesAndPromotions;
    }

    public void setAdNetworks(JSONObject adInitData) {
        this.adNetworks = adInitData;
    }

    /**
     * From now on answers events of that name with the given reply; null: leaves them unanswered
     * until a reply is set again.
     */
    public void answer(String eventName, JSONObject reply) {
        synchronized (answers) {
            answers.put(eventName, reply);
            answers.notifyAll();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject event = parse(body);
            String name = event.optString("name");
            synchronized (events) {
                events.add(event);
                events.notifyAll();
            }

            JSONObject reply;
            synchronized (answers) {
                // answer(name, null): hold the request until a reply is set for the name or the
                // server stops.
                while (answers.containsKey(name) && answers.get(name) == null) {
                    if (stopped) {
                        return;
                    }
                    answers.wait(200);
                }
                reply = answers.get(name);
            }
            if (reply == null) {
                reply = reply(name);
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject reply(String name) throws JSONException {
        switch (name) {
            case "requestConfig":
                return reply(name, "config", "update", config);
            case "requestPackages":
                return reply(name, "packages", "update", packages);
            case "advertisementInit":
                return reply(name, "advertisement", "init", adNetworks);
            case "requestRewardVideo":
                return reply(name, "advertisement", "show", networkFor("rewardVideo"));
            default:
                return reply(name, "event", "received", new JSONObject());
        }
    }

    /** The first ad network held that shows ads of that type, under its name; none: empty. */
    private JSONObject networkFor(String adType) throws JSONException {
        JSONObject networks = adNetworks;
        for (Iterator<String> names = networks.keys(); names.hasNext(); ) {
            String network = names.next();
            if (adType.equals(networks.getJSONObject(network).optString("adType"))) {
                return new JSONObject().put(network, networks.getJSONObject(network));
            }
        }
        return new JSONObject();
    }

    private static JSONObject reply(String name, String type, String action, JSONObject data) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("name", name);
        reply.put("type", type);
        reply.put("action", action);
        reply.put("data", data != null ? data : new JSONObject());
        return reply;
    }

    /** Reads the form name=..&data=..&customData=..&ts=..&queued=.., as a form server decodes it. */
    private static JSONObject parse(String body) throws JSONException {
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!form.containsKey("name") || !form.containsKey("data") || !form.containsKey("customData")
                || !form.containsKey("ts") || !form.containsKey("queued")) {
            throw new JSONException("not an event: " + body);
        }
        JSONObject event = new JSONObject();
        event.put("name", form.get("name"));
        event.put("data", new JSONObject(form.get("data")));
        event.put("customData", new JSONObject(form.get("customData")));
        event.put("ts", Long.parseLong(form.get("ts").trim()));
        event.put("queued", "1".equals(form.get("queued").trim()));
        return event;
    }

    private static JSONObject readJSON(String dir, String file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(dir, file)), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

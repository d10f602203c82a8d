package com.ixdanix.spilsdk.ads;

import com.fyber.ads.banners.a.c;
import com.fyber.b.g;
import com.fyber.utils.t;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Fyber's banner request operation against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class BannerOperationTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banners", exchange -> {
            // Each line is an id and an image URL separated by a space; the test expects two
            // entries back, in this order.
            byte[] body = ("b1 http://127.0.0.1/banner1.png\n"
                    + "b2 http://127.0.0.1/banner2.png\n").getBytes(StandardCharsets.UTF_8);
            // The length given is the body's byte count, so the server sends a fixed
            // Content-Length rather than chunks.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void futureHoldsTheServedBanners() throws Exception {
        // Waits at most 10 seconds; a timeout throws TimeoutException and fails the test.
        List<c> banners = g.a(new t(base + "/banners"), "SPRING").get(10, TimeUnit.SECONDS);

        assertEquals(2, banners.size());
        assertEquals("b1", banners.get(0).getId());
        assertEquals("http://127.0.0.1/banner2.png", banners.get(1).getUrl());
        // The promocode passed in is expected on the returned banners; checked here on the second.
        assertEquals("SPRING", banners.get(1).getPromocode());
    }

    @Test
    public void ioExceptionReachesTheFuturesCaller() throws Exception {
        try {
            // No context's path is a prefix of /missing, so the JDK server answers 404.
            g.a(new t(base + "/missing"), "SPRING").get(10, TimeUnit.SECONDS);
            fail("a 404 must fail the Future");
        } catch (ExecutionException e) {
            // ExecutionException wraps what the task threw; its cause must be an IOException.
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void runLogsTheIOExceptionAndHandsItOn() throws Exception {
        // With the server stopped, the request cannot connect, and the test expects an IOException
        // in the log.
        server.stop(0);
        // g is made only through g.a(request, promocode), which submits it as a Callable; its run() as a Runnable
        Constructor<g> operation = g.class.getDeclaredConstructor(t.class, String.class);
        operation.setAccessible(true);
        // run() is called directly on the test thread, so its log entry exists when the call
        // returns.
        operation.newInstance(new t(base + "/banners"), "SPRING").run();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BannerRequesterNetworkOperation");
        // Only the last entry for that tag is checked, so earlier logs do not matter; an empty
        // list would throw here.
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals("An error occurred", last.msg);
        assertTrue(last.throwable instanceof IOException);
    }
}

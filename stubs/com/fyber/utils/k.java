// Stand-in for the Fyber SDK (ad service): an HTTP GET and the body it got back.
package com.fyber.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class k {

    private final String url;
    private String body;

    private k(String url) {
        this.url = url;
    }

    /** A GET of this URL, not yet performed. */
    public static k b(String url) {
        return new k(url);
    }

    /**
     * Performs the GET and keeps the body.
     *
     * @throws IOException when the server cannot be reached or answers with an error status.
     */
    public k a() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
        return this;
    }

    /** The body of the response, null before a(). */
    public String c() {
        return body;
    }
}

// Stand-in for the Fyber SDK (ad service): the base of an ad request operation; the response body holds one ad a line, "<id> <url>".
package com.fyber.b;

import com.fyber.utils.k;
import com.fyber.utils.t;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class b<T extends com.fyber.ads.a.b> extends n<List<T>> {

    /** The promocode the ads are requested for, handed to each ad. */
    protected final String b;

    protected b(t request, String promocode) {
        super(request);
        this.b = promocode;
    }

    /**
     * Makes one ad of each "<id> <url>" line (blank lines are skipped), then hands the list to
     * a(List), or calls b() when there is none.
     *
     * @throws IOException for a line that is not an id and a URL.
     */
    @Override
    protected List<T> a(k response) throws IOException {
        List<T> ads = new ArrayList<>();
        String body = response.c() == null ? "" : response.c();
        for (String line : body.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.trim().split("\\s+");
            if (fields.length != 2) {
                throw new IOException("Malformed ad line: " + line);
            }
            ads.add(a(fields[1], fields[0]));
        }
        if (ads.isEmpty()) {
            b();
        } else {
            a(ads);
        }
        return ads;
    }

    /** Makes one ad. */
    protected abstract T a(String url, String id);

    /** Called with the ads of a response that had some. */
    protected abstract void a(List<T> ads);

    /** Called when a response had no ads. */
    protected abstract void b();
}

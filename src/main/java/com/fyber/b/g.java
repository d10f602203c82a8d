/*
 * Submits a banner request as a Callable through Fyber.getConfigs() and hands back a Future of the
 * resulting list. The constructor clears c_2. a(url, id) builds a c from the url, the id and field
 * b. An IOException during the operation yields a null list, and the result and b() hooks do
 * nothing.
 */
package com.fyber.b;

import android.support.annotation.NonNull;

import com.fyber.Fyber;
import com.fyber.ads.banners.a.c;
import com.fyber.utils.t;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class g extends b {
    private g(final t request, final String promocode) {
        super(request, promocode);
        this.c_2 = false;
    }

    public static Future<List<c>> a(final t request, String promocode) {
        // the cast selects the Callable overload, since this operation is also a Runnable
        return Fyber.getConfigs().a((Callable) new g(request, promocode));
    }

    @NonNull
    @Override
    protected final com.fyber.ads.a.b a(String url, String id) {
        return new c(url, id, b);
    }

    @Override
    protected final List a(IOException exception) {
        return null;
    }

    @Override
    protected final void a(List result) {

    }

    @Override
    protected final void b() {

    }

    @Override
    protected final String e() {
        return "BannerRequesterNetworkOperation";
    }
}

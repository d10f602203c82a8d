// Stand-in for the Fyber SDK (ad service): a banner ad, with the promocode it was requested for.
package com.fyber.ads.banners.a;

import com.fyber.ads.a.b;

public class c extends b {

    private final String promocode;

    public c(String url, String id, String promocode) {
        super(url, id);
        this.promocode = promocode;
    }

    public String getPromocode() {
        return promocode;
    }
}

// Stand-in for the Fyber SDK (ad service): one ad from an ad response, with its URL and id.
package com.fyber.ads.a;

public abstract class b {

    private final String url;
    private final String id;

    protected b(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }
}

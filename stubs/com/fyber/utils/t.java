// Stand-in for the Fyber SDK (ad service): a network request, holding the URL it is sent to.
package com.fyber.utils;

public class t {

    private final String url;

    public t(String url) {
        this.url = url;
    }

    /** The request URL. */
    public String f() {
        return url;
    }
}

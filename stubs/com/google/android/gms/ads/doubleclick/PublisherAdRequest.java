// Stand-in for Google Mobile Ads (DFP, ad service): an ad request with the publisher's custom targeting, which the stand-in service doesn't use.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    public static final class Builder {
        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}

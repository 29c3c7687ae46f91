// Stand-in for Google Mobile Ads' PublisherAdRequest: the ad service can't be had here.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        /**
         * Builds an empty request that holds no targeting.
         */
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}

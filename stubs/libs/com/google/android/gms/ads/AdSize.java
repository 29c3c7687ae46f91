// Stand-in for Google Mobile Ads' AdSize: the ad service can't be had here.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no size, unlike the SDK's 300x250 constant.
     */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}

// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here): only
// the members that MainActivity and AdFragment call. See AdView.

package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here): only
// the members that MainActivity and AdFragment call. See AdView.

package com.google.android.gms.ads;

import java.util.List;

public final class RequestConfiguration {
    public static final class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}

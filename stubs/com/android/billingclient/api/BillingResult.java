// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here): only the
// members that MainActivity calls. See BillingClient.

package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return "stand-in";
    }
}

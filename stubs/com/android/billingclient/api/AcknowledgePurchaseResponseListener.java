// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here): only the
// members that MainActivity calls. See BillingClient.

package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

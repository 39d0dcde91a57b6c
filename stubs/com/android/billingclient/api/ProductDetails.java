// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here): only the
// members that MainActivity calls. See BillingClient.

package com.android.billingclient.api;

/** The details of one offered product; the stand-in offers every product that is asked for. */
public final class ProductDetails {
    ProductDetails() {
    }
}

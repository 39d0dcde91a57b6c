// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here): only the
// members that MainActivity calls. It answers unpaid: no past purchases, every product asked for is
// offered, and a purchase flow ends cancelled, without payment. Like the real client it answers on
// the main thread some time after each call, never inside it. Only test code sets it to paid.

package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    /** False here: no code outside the tests sets it. */
    private static boolean paid;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, 100);
    }

    private static List<Purchase> purchases() {
        return paid ? Collections.singletonList(new Purchase("stand-in-token")) : Collections.<Purchase>emptyList();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        later(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        later(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> offered = new ArrayList<>();
        for (int i = 0; i < params.productList.size(); i++) {
            offered.add(new ProductDetails());
        }
        later(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), offered));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        later(() -> listener.onPurchasesUpdated(
                new BillingResult(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED),
                paid ? purchases() : null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        later(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}

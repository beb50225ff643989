/*
 * Stand-in for the Play Billing client (not served by the registry). No store is reached: setup
 * answers OK, no purchase is owned, and every purchase flow ends as cancelled by the user, so
 * every module stays unpaid. Only a test's own call to answerWith may change those answers.
 * Results come back on the main thread, after the call, as the real client delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Response codes. */
    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    private static int setupResponse = BillingResponse.OK;
    private static int flowResponse = BillingResponse.USER_CANCELED;
    private static final List<Purchase> owned = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the code that setup answers, and the code that a purchase flow ends with.
     * A flow that ends OK owns its SKU from then on. Owned purchases are forgotten.
     */
    public static void answerWith(int setupCode, int flowCode) {
        setupResponse = setupCode;
        flowResponse = flowCode;
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        connected = setupResponse == BillingResponse.OK;
        final int code = setupResponse;
        handler.post(() -> stateListener.onBillingSetupFinished(code));
    }

    public void endConnection() {
        connected = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = !connected ? BillingResponse.SERVICE_DISCONNECTED
                : params.getSkuDetails() == null ? BillingResponse.ITEM_UNAVAILABLE : flowResponse;
        List<Purchase> purchases = null;
        if (code == BillingResponse.OK) {
            Purchase purchase = new Purchase(params.getSkuDetails().getSku());
            owned.add(purchase);
            purchases = new ArrayList<>();
            purchases.add(purchase);
        }
        final int result = code;
        final List<Purchase> bought = purchases;
        handler.post(() -> listener.onPurchasesUpdated(result, bought));
        return code;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(connected ? new ArrayList<>(owned) : null);
    }

    /** Every SKU asked for is offered. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        final int code = connected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        handler.post(() -> detailsListener.onSkuDetailsResponse(code, details));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

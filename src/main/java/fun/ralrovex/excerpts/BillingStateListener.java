package fun.ralrovex.excerpts;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;

import app.logging.LogFacade;

/**
 * Started by BillingManager.init. Records how setup ended; after a successful setup it fetches
 * the SKU details that a purchase flow needs and records a purchase of the module that the store
 * already holds.
 */
class BillingStateListener implements BillingClientStateListener {
    private final BillingManager manager;
    private final String uid;

    BillingStateListener(BillingManager manager, String uid) {
        this.manager = manager;
        this.uid = uid;
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        LogFacade.debug("onBillingSetupFinished() uid '%s' rc %d", uid, responseCode);
        manager.lastResponseCode = responseCode;
        if (responseCode != BillingClient.BillingResponse.OK) {
            return;
        }

        manager.querySKUDetails();
        String skuId = ExcerptConfig.getInstance().getSkuId(uid);
        for (Purchase purchase : manager.queryPurchases()) {
            if (purchase.getSku().equals(skuId) && manager.isUnpaid()) {
                manager.payComplete();
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        LogFacade.info("onBillingServiceDisconnected() uid '%s'", uid);
        manager.lastResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
    }
}

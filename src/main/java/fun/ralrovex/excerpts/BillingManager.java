/*
 * Keeps one app-wide billing state for an in-app unlock tied to a module uid, and decides which
 * items stay hidden behind a veil until the user pays or watches ads. init must run first: it
 * binds the activity and uid, creates the BillingClient with a purchase listener, starts its
 * connection and loads the default SharedPreferences. querySKUDetails fills skuDetailsMap
 * asynchronously, and paymentThroughBillingClient reads it later. The purchase listener records
 * lastResponseCode, which payment checks before picking a route. A successful purchase sets a
 * "paid_" preference flag, which isPaid and needVeil read.
 */
package fun.ralrovex.excerpts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import app.logging.LogFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Billing manager */
class BillingManager {

    /**
     * Eagerly created singleton, so every caller shares the activity, client, prefs and SKU cache
     * below.
     */
    private static final BillingManager instance = new BillingManager();

    private Activity activity;
    private String uid;
    private BillingClient billingClient;
    private SharedPreferences prefs;
    /**
     * SkuDetails keyed by SKU id; filled only by the querySKUDetails callback.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Written by the purchase listener set up in init. It starts at 0, so payment uses the billing
     * client route until BILLING_UNAVAILABLE is recorded.
     */
    int lastResponseCode;

    private BillingManager() {
    }

    /** Return instance. */
    static BillingManager getInstance() {
        return instance;
    }

    /**
     * Builds the preference key for the paid flag, e.g. SKU "abc" gives "paid_abc". Returns null
     * when the config has no SKU for the uid.
     */
    private static String getSkuIdField(String uid) {
        String skuID = ExcerptConfig.getInstance().getSkuId(uid);
        LogFacade.debug("getSKUIDField() SKU ID '%s'", skuID);

        if (skuID == null) {
            LogFacade.info("getSKUIDField() SKU ID for %s not found.", uid);
            return null;
        }
        return "paid_" + skuID;
    }

    /**
     * Called by the purchase listener on OK or ITEM_ALREADY_OWNED. The flag is written before the
     * activity is reinitialized, so isPaid is already true when initialize reads it.
     */
    final void payComplete() {
        LogFacade.debug("payComplete() uid %s", uid);

        final String field = getSkuIdField(uid);

        // apply() writes asynchronously, but the in-memory prefs show the new value at once.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(field, true);
        editor.apply();

        try {
            ((ExcerptActivity) activity).initialize();

        } catch (ClassCastException e) {
            // The activity is not an ExcerptActivity, so the screen is not refreshed, but the paid
            // flag is already stored.
            LogFacade.info("payComplete() Can't detect an activity %s", activity);
        }
    }

    /**
     * Shows nothing for OK, SERVICE_DISCONNECTED, BILLING_UNAVAILABLE, FEATURE_NOT_SUPPORTED and
     * USER_CANCELED. Shows a network message for SERVICE_UNAVAILABLE and a generic payment error
     * for any other code.
     */
    final void showErrorBillingDialog(int rc) {
        LogFacade.debug("showErrorBillingDialog() rc %d", rc);
        if (rc == BillingClient.BillingResponse.OK) {
            return;
        } else if (rc == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
            LogFacade.warn("showErrorBillingDialog() rc is" +
                    " BillingClient.BillingResponse.SERVICE_DISCONNECTED, skip dialog");
            return;
        } else if (rc == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            LogFacade.warn("showErrorBillingDialog() rc is" +
                    " BillingClient.BillingResponse.BILLING_UNAVAILABLE, skip dialog");
            return;
        } else if (rc == BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED) {
            LogFacade.warn("showErrorBillingDialog() rc is" +
                    " BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED, skip dialog");
            return;
        } else if (rc == BillingClient.BillingResponse.USER_CANCELED) {
            LogFacade.debug("showErrorBillingDialog() rc is" +
                    " BillingClient.BillingResponse.USER_CANCELED, skip dialog");
            return;
        }

        int id;
        if (rc == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
            id = R.string.network_connection_is_down;
        } else {
            id = R.string.payment_something_wrong;
        }

        ViewUtils.showDialog(activity, id);
    }

    /**
     * Launches the Play purchase flow with the SkuDetails stored by querySKUDetails, so that query
     * must have completed for this SKU. The result comes back through the listener set in init.
     */
    private void paymentThroughBillingClient() {
        String skuID = ExcerptConfig.getInstance().getSkuId(uid);
        LogFacade.debug("paymentThroughBillingClient() skuID '%s'", skuID);

        if (skuID == null) {
            LogFacade.info("paymentThroughBillingClient() SKU for '%s' not found.", uid);
            return;
        }

        LogFacade.debug("paymentThroughBillingClient() Start a billing client for '%s'", uid);

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetailsMap.get(skuID));
        BillingFlowParams flowParams = builder.build();

        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Fallback when in-app billing is unavailable. It reads the target package from the string
     * resource "market_app_id_<uid>" and opens its store page.
     */
    private void paymentThroughMarket() {
        String resName = "market_app_id_" + uid;
        int id;

        try {
            id = ViewUtils.getResourceId(activity, "string", resName);

        } catch (Resources.NotFoundException e) {
            LogFacade.info("paymentThroughMarket() Resource with name %s not found.", resName);
            return;
        }

        String pckg = activity.getResources().getString(
                id
        );

        try {
            final String scheme = "market://details?id=";
            Uri uri = Uri.parse(scheme + pckg);
            LogFacade.debug("paymentThroughMarket() URI for MARKET is %s", uri);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

        } catch (Exception e) {
            final String scheme = "https://play.google.com/store/apps/details?id=";
            Uri uri = Uri.parse(scheme + pckg);
            LogFacade.debug("paymentThroughMarket() URI for HTTPS is %s", uri);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Picks the route from the last code the purchase listener recorded: the market page after
     * BILLING_UNAVAILABLE, otherwise the billing client flow.
     */
    public void payment() {
        LogFacade.debug("payment() uid '%s'", uid);

        if (lastResponseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            LogFacade.warn("payment() Billing unavailable, direct switch to market");
            paymentThroughMarket();
            return;
        }

        LogFacade.debug("payment() Direct billing, start");
        paymentThroughBillingClient();
    }

    /**
     * Synchronous query for in-app purchases. It needs a billing client from init.
     */
    final List<Purchase> queryPurchases() {
        LogFacade.debug("queryPurchases()");
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        return result.getPurchasesList();
    }

    /**
     * Requests details for the uid's single SKU. The callback runs later and adds each returned
     * item to skuDetailsMap only when the code is OK. Failures leave the map unchanged.
     */
    final void querySKUDetails() {
        LogFacade.debug("querySKUDetails()");

        final String skuType = "inapp";
        final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();

        final List<String> skuList = new ArrayList<>();
        final String skuID = ExcerptConfig.getInstance().getSkuId(uid);

        if (skuID == null) {
            LogFacade.info("querySKUDetails() SKU ID for %s not found.", uid);
            return;
        }

        skuList.add(skuID);

        builder.setSkusList(skuList);
        builder.setType(skuType);

        billingClient
                .querySkuDetailsAsync(builder.build(), (code, skuDetailsList) -> {
                    LogFacade.debug("querySKUDetails() rc %d", code);

                    if (code == BillingClient.BillingResponse.OK) {
                        LogFacade.debug("querySKUDetails() skuDetailsList %s", skuDetailsList);
                        for (SkuDetails skuDetails : skuDetailsList) {
                            LogFacade.debug("querySKUDetails() details %s", skuDetails);
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }
                    }
                });
    }

    /**
     * Rebuilds state only when the activity instance differs by reference or the uid differs, so
     * repeated calls with the same pair keep the current connection. uid must be non-null because
     * equals is called on it.
     */
    void init(Activity activity, String uid) {
        final Activity current = this.activity;

        if (activity != current || !uid.equals(this.uid)) {
            this.activity = activity;
            this.uid = uid;

            if (billingClient != null) {
                // Closes the old client so that two clients never stay connected at once.
                billingClient.endConnection();
            }

            BillingClient.Builder builder = BillingClient.newBuilder(activity);
            builder.setListener((code, purchases) -> {
                LogFacade.debug("init() onPurchasesUpdated() rc %d", code);

                if (purchases == null) {
                    LogFacade.debug("init() onPurchasesUpdated() purchases == null");
                }

                // Recorded before branching, so payment sees failure codes too, including
                // BILLING_UNAVAILABLE.
                lastResponseCode = code;

                if (code == BillingClient.BillingResponse.OK) {
                    LogFacade.debug("init() onPurchasesUpdated() BillingClient.BillingResponse.OK");
                } else if (code == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    LogFacade.debug(
                            "init() onPurchasesUpdated() BillingClient.BillingResponse.ITEM_ALREADY_OWNED");
                } else {
                    showErrorBillingDialog(code);
                    return;
                }
                payComplete();
            });

            billingClient = builder.build();
            billingClient.startConnection(new BillingStateListener(this, uid));

            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        }
    }

    /**
     * Decides whether item index current is veiled, given count items. sizeWithBlank here is
     * columns*2, without the blank cell that firstVeilItem adds. In the non-multi-column case with
     * 3 columns, sizeWithBlank is 6, so open2=15, open3=18 and open4=21. Items 16 to 20 are always
     * veiled. Items 21 and up are veiled unless an ad was watched or the module is paid. Items 0
     * to 15 are open. Otherwise the threshold comes from firstVeilItem and only applies while
     * unpaid.
     */
    boolean needVeil(int current, int count) {
        LogFacade.debug("needVeil() currentItem %d", current);

        final ExcerptConfig config = ExcerptConfig.getInstance();
        final int columns = config.getColumnCount();
        final int lastFullModule = 2;
        final int sizeWithBlank = columns * lastFullModule;
        LogFacade.debug("needVeil() sizeWithBlank %d", sizeWithBlank);

        if (!ExcerptConfig.isMultiColumn(count / sizeWithBlank - 1)) {
            final int open2 = sizeWithBlank * 2 + (sizeWithBlank / 2);
            final int open3 = sizeWithBlank * 3;
            final int open4 = sizeWithBlank * 4 - (sizeWithBlank / 2);

            LogFacade.debug("needVeil() notTranslatedModule" +
                            " secondItem %d" +
                            "  thirdItem %d" +
                            "  fourItem %d",
                    open2, open3, open4

            );

            // Only middle pages
            if (current > open2 && current < open4) {
                return true;
            }

            // Thanks
            int viewedAdsCount = config.loadViewedAdsCount();
            LogFacade.debug("needVeil() viewedAdsCount %d", viewedAdsCount);

            if (current > open3) {

                final boolean wasThanks = viewedAdsCount > 0 || isPaid();
                LogFacade.debug("needVeil() wasThanks %b", wasThanks);
                return !wasThanks;
            }

            return false;
        }

        int open2 = firstVeilItem(count);

        LogFacade.debug("needVeil() uid '%s'" +
                        "  current %d" +
                        "  count %d" +
                        "  i %d",
                uid, current, count, open2
        );

        return current > open2 && isUnpaid();
    }

    // First item/page for veil.
    static int firstVeilItem(int lastItem) {
        final ExcerptConfig config = ExcerptConfig.getInstance();

        final int columns = config.getColumnCount();
        final int blankModule = 1;
        final int lastFullModule = 2;

        final int sizeWithBlank = columns * lastFullModule + blankModule;
        LogFacade.debug("firstVeilItem() sizeWithBlank %d", sizeWithBlank);

        int countNotBlankItem = lastItem / sizeWithBlank;
        LogFacade.debug("firstVeilItem() countNotBlankItem %d", countNotBlankItem);

        int lastSeeNotBlank = countNotBlankItem / 4;
        LogFacade.debug("firstVeilItem() lastSeeNotBlank %d", lastSeeNotBlank);

        int viewedAdsCount = config.loadViewedAdsCount();
        LogFacade.debug("firstVeilItem() viewedAdsCount %d", viewedAdsCount);

        lastSeeNotBlank += viewedAdsCount;

        // Minimum free start.
        final int min = 12;

        if (lastSeeNotBlank < min) {
            return sizeWithBlank * min;
        }

        return lastSeeNotBlank * sizeWithBlank;
    }

    boolean isUnpaid() {
        return !isPaid();
    }

    /**
     * False when the uid has no SKU, or when the "paid_" flag was never set. Needs prefs from
     * init.
     */
    boolean isPaid() {
        LogFacade.debug("isPaid() uid '%s'", uid);

        final String field = getSkuIdField(uid);
        LogFacade.debug("isPaid() SKU field is '%s'", field);

        if (field == null) {
            LogFacade.info("isPaid() SKU for '%s' not found.", uid);
            return false;
        }

        boolean paid = prefs.getBoolean(field, false);
        LogFacade.debug("isPaid() paid for module '%s' is %b", uid, paid);

        return paid;
    }
}

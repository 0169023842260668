// Stand-in for the RuStore BillingClient SDK (RuStoreBillingClientFactory): makes the billing
// client. Nothing is ever paid in this build: the store owns no purchase and every purchase
// attempt ends unpaid. Only a test may give the store a purchase, with setTestPurchase.
package ru.rustore.sdk.billingclient;

import android.content.Context;

import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

public final class RuStoreBillingClientFactory {
    public static final RuStoreBillingClientFactory INSTANCE = new RuStoreBillingClientFactory();

    /** The purchase the store reports, or null; only setTestPurchase changes it. */
    static volatile Purchase sTestPurchase = null;

    private RuStoreBillingClientFactory() {
    }

    /**
     * Test hook, the only way to make the store report a purchase: from now on getPurchases,
     * getPurchaseInfo and purchaseProduct report a purchase of productId in the given state, and
     * RuStore counts as installed. A null productId removes the purchase again (the default state:
     * no purchase, RuStore not installed).
     */
    public static void setTestPurchase(String productId, PurchaseState state) {
        sTestPurchase = productId == null ? null : new Purchase("test-purchase-" + productId, productId, state);
    }

    /** For the RuStore stand-ins in other packages: true while a test purchase is set. */
    public static boolean hasTestPurchase() {
        return sTestPurchase != null;
    }

    public RuStoreBillingClient create(Context context, String consoleApplicationId, String deeplinkScheme,
                                       Object themeProvider, Object externalPaymentLoggerFactory,
                                       boolean debugLogs) {
        return new RuStoreBillingClient();
    }
}

// Stand-in for the RuStore core SDK (RuStoreUtils): the RuStore app is never installed here, except
// while a test has set a purchase with RuStoreBillingClientFactory.setTestPurchase.
package ru.rustore.sdk.core.util;

import android.content.Context;

import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;

public final class RuStoreUtils {
    public static final RuStoreUtils INSTANCE = new RuStoreUtils();

    private RuStoreUtils() {
    }

    public boolean isRuStoreInstalled(Context context) {
        return RuStoreBillingClientFactory.hasTestPurchase();
    }
}

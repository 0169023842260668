// Stand-in for the RuStore BillingClient SDK (RuStoreBillingClientExtKt): purchases are
// unavailable because RuStore is not installed, except while a test purchase is set with
// RuStoreBillingClientFactory.setTestPurchase.
package ru.rustore.sdk.billingclient.utils.pub;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.core.tasks.Task;

public final class RuStoreBillingClientExtKt {
    private RuStoreBillingClientExtKt() {
    }

    public static Task<FeatureAvailabilityResult> checkPurchasesAvailability(RuStoreBillingClient.Companion companion) {
        if (RuStoreBillingClientFactory.hasTestPurchase()) {
            return Task.forResult(FeatureAvailabilityResult.Available.INSTANCE);
        }
        return Task.forResult(new FeatureAvailabilityResult.Unavailable(new RuStoreException("RuStore is not installed")));
    }
}

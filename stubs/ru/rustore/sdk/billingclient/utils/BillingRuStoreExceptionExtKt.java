// Stand-in for the RuStore BillingClient SDK (BillingRuStoreExceptionExtKt): the real
// resolveForBilling shows RuStore's own dialog (e.g. "install RuStore"); here it only logs.
package ru.rustore.sdk.billingclient.utils;

import android.content.Context;
import android.util.Log;

import ru.rustore.sdk.core.exception.RuStoreException;

public final class BillingRuStoreExceptionExtKt {
    private BillingRuStoreExceptionExtKt() {
    }

    public static void resolveForBilling(RuStoreException exception, Context context) {
        Log.w("RuStoreBilling", "resolveForBilling: " + exception.getMessage());
    }
}

/*
 * Keeps a process-wide RuStore billing client in a static field: install builds it from the
 * Application and each later call replaces it, while provideRuStorebillingClient returns null
 * until install has run.
 */
package com.belledex.yape;

import android.app.Application;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;

public class PaymentsModule {
    private static RuStoreBillingClient ruStoreBillingClient;

    public static void install(Application application) {
        ruStoreBillingClient = RuStoreBillingClientFactory.INSTANCE.create(
                application,
                "YOUR_RUSTORE_CONSOLE_APP_ID",
               "yapeappscheme",
                null,
                null,
                false);
    }

    public static RuStoreBillingClient provideRuStorebillingClient() {
        return ruStoreBillingClient;
    }
}

// Stand-in for the RuStore BillingClient SDK (RuStoreBillingClient): gives the product and purchase
// use cases. Companion mirrors the Kotlin companion object the SDK's extension functions take.
package ru.rustore.sdk.billingclient;

import android.content.Intent;

public class RuStoreBillingClient {
    public static final Companion Companion = new Companion();

    private final ProductsUseCase mProducts = new ProductsUseCase();
    private final PurchasesUseCase mPurchases = new PurchasesUseCase();

    RuStoreBillingClient() {
    }

    public ProductsUseCase getProducts() {
        return mProducts;
    }

    public PurchasesUseCase getPurchases() {
        return mPurchases;
    }

    /** The real client reads the payment sheet's answer from the deep link; there is none here. */
    public void onNewIntent(Intent intent) {
    }

    public static final class Companion {
        private Companion() {
        }
    }
}

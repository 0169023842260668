// Stand-in for the RuStore BillingClient SDK (purchases use case): the store owns no purchase and
// every purchase attempt ends unpaid (PaymentResult.Failure). Only the purchase a test set with
// RuStoreBillingClientFactory.setTestPurchase is reported.
package ru.rustore.sdk.billingclient;

import java.util.ArrayList;
import java.util.List;

import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;
import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.tasks.Task;

public class PurchasesUseCase {
    PurchasesUseCase() {
    }

    /**
     * With a test purchase of this product: CONFIRMED answers Success, INVOICE_CREATED answers
     * Cancelled with its purchase id (the sheet was closed before paying). Anything else: Failure.
     */
    public Task<PaymentResult> purchaseProduct(String productId) {
        Purchase purchase = RuStoreBillingClientFactory.sTestPurchase;
        if (purchase != null && purchase.getProductId().equals(productId)) {
            if (purchase.getPurchaseState() == PurchaseState.CONFIRMED) {
                return Task.forResult(new PaymentResult.Success());
            }
            if (purchase.getPurchaseState() == PurchaseState.INVOICE_CREATED) {
                return Task.forResult(new PaymentResult.Cancelled(purchase.getPurchaseId()));
            }
        }
        return Task.forResult(new PaymentResult.Failure());
    }

    public Task<Purchase> getPurchaseInfo(String purchaseId) {
        Purchase purchase = RuStoreBillingClientFactory.sTestPurchase;
        if (purchase != null && purchase.getPurchaseId().equals(purchaseId)) {
            return Task.forResult(purchase);
        }
        return Task.forError(new RuStoreException("Purchase not found: " + purchaseId));
    }

    public Task<List<Purchase>> getPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        Purchase purchase = RuStoreBillingClientFactory.sTestPurchase;
        if (purchase != null) {
            purchases.add(purchase);
        }
        return Task.forResult(purchases);
    }
}

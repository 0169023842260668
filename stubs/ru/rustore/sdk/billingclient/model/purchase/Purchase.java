// Stand-in for the RuStore BillingClient SDK (Purchase): a purchase as the store reports it.
package ru.rustore.sdk.billingclient.model.purchase;

public class Purchase {
    private final String mPurchaseId;
    private final String mProductId;
    private final PurchaseState mPurchaseState;

    public Purchase(String purchaseId, String productId, PurchaseState purchaseState) {
        mPurchaseId = purchaseId;
        mProductId = productId;
        mPurchaseState = purchaseState;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public String getProductId() {
        return mProductId;
    }

    public PurchaseState getPurchaseState() {
        return mPurchaseState;
    }
}

// Stand-in for the RuStore BillingClient SDK (PurchaseState): the purchase states the app checks.
package ru.rustore.sdk.billingclient.model.purchase;

public enum PurchaseState {
    INVOICE_CREATED,
    CONFIRMED
}

// Stand-in for the RuStore BillingClient SDK (PaymentResult): how a purchase attempt ended.
package ru.rustore.sdk.billingclient.model.purchase;

/**
 * Told apart by subclass; only Cancelled holds data (the purchase id), and the private constructor
 * bars subclasses outside this class.
 */
public abstract class PaymentResult {
    private PaymentResult() {
    }

    public static final class Success extends PaymentResult {
        public Success() {
        }

        @Override
        public String toString() {
            return "PaymentResult.Success";
        }
    }

    public static final class Failure extends PaymentResult {
        public Failure() {
        }

        @Override
        public String toString() {
            return "PaymentResult.Failure";
        }
    }

    public static final class Cancelled extends PaymentResult {
        private final String mPurchaseId;

        public Cancelled(String purchaseId) {
            mPurchaseId = purchaseId;
        }

        public String getPurchaseId() {
            return mPurchaseId;
        }

        @Override
        public String toString() {
            return "PaymentResult.Cancelled(purchaseId=" + mPurchaseId + ")";
        }
    }
}

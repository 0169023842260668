// Stand-in for the RuStore BillingClient SDK (Product): a product as the store lists it; getPrice
// is in minimal currency units (kopecks).
package ru.rustore.sdk.billingclient.model.product;

public class Product {
    private final String mProductId;
    private final String mTitle;
    private final String mPriceLabel;
    private final Integer mPrice;

    public Product(String productId, String title, String priceLabel, Integer price) {
        mProductId = productId;
        mTitle = title;
        mPriceLabel = priceLabel;
        mPrice = price;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPriceLabel() {
        return mPriceLabel;
    }

    public Integer getPrice() {
        return mPrice;
    }
}

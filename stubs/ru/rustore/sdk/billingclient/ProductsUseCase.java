// Stand-in for the RuStore BillingClient SDK (products use case): the store sells one product,
// "premium", for 299 roubles (getPrice is in kopecks).
package ru.rustore.sdk.billingclient;

import java.util.ArrayList;
import java.util.List;

import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.core.tasks.Task;

public class ProductsUseCase {
    ProductsUseCase() {
    }

    public Task<List<Product>> getProducts(List<String> productIds) {
        List<Product> products = new ArrayList<>();
        if (productIds.contains("premium")) {
            products.add(new Product("premium", "Premium", "299 \u20bd", 29900));
        }
        return Task.forResult(products);
    }
}

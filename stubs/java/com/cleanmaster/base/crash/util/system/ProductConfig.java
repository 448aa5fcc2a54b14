package com.cleanmaster.base.crash.util.system;

/**
 * Stand-in for the crash library's product setting, written into each crash record.
 */
public class ProductConfig {

    private static ProductId productId = ProductId.OU;

    public static void setProductId(ProductId id) {
        productId = id;
    }

    public static ProductId getProductId() {
        return productId;
    }
}

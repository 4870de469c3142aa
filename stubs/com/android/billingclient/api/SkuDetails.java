// Stand-in for Google Play Billing (com.android.billingclient), which cannot be had here: only the
// members that LaunchActivity calls. It answers unpaid: no products, no purchases, and a purchase
// flow that pays nothing; only a test's own call adds a purchase to BillingClient.purchases.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

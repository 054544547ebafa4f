// Stand-in for Google Play Billing's Purchase. The stand-in client has none of its own; a test
// makes one with new Purchase(sku) and hands it to BillingClient.setTestPurchases.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;

    /** For tests only: an acknowledged, auto-renewing purchase of sku. */
    public Purchase(String sku) { this.sku = sku; }

    public String getSku() { return sku; }

    public String getPurchaseToken() { return "test-token-" + sku; }

    public boolean isAcknowledged() { return true; }

    public boolean isAutoRenewing() { return true; }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) { this.purchases = purchases; }

        public List<Purchase> getPurchasesList() { return purchases; }
    }
}

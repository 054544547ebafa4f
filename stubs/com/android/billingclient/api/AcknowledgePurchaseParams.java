// Stand-in for Google Play Billing's AcknowledgePurchaseParams.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private Builder() {}

        /**
         * The token is ignored here; the real builder keeps it.
         */
        public Builder setPurchaseToken(String purchaseToken) { return this; }

        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(); }
    }
}

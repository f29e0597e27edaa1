// Stand-in for the billing library (com.android.billingclient): the payment service of an outside
// company, which can not be had here. It answers unpaid: no purchase is made or owned through it.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The token is ignored here; the library's params carry it.
         */
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}

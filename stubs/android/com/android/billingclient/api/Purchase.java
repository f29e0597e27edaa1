// Stand-in for the billing library (com.android.billingclient): the payment service of an outside
// company, which can not be had here. It answers unpaid: no purchase is made or owned through it.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    final String skuType;
    private final String sku;
    private final String purchaseToken;

    public Purchase(String skuType, String sku, String purchaseToken) {
        this.skuType = skuType;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Always PURCHASED here; the library reads it from the purchase and can give PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /**
     * Always true here; the library reports whether the purchase was acknowledged.
     */
    public boolean isAcknowledged() {
        return true;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + purchaseToken + "\"}";
    }

    /** Nothing here can sign a receipt. */
    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "Purchase " + getOriginalJson();
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}

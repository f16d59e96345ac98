/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves:
 * only the members that this app calls, written from those calls.
 * The params object is its own builder.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}

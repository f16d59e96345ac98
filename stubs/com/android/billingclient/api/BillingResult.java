/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves:
 * only the members that this app calls, written from those calls.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

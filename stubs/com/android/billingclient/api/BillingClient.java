/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves:
 * only the members that this app calls, written from those calls.
 * It answers unpaid: the connection is set up, product details come from the catalogue file
 * billing-catalogue.json, every purchase flow is cancelled by the user, nothing is owned, and a
 * consume succeeds.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    PurchasesUpdatedListener listener;

    private BillingClient() {
    }

    /** The client is its own builder. */
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient build() {
        return this;
    }

    /**
     * The result arrives at once on the calling thread and is always OK; the library instead
     * connects to the Play service and calls back later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream("billing-catalogue.json")) {
            JSONArray catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject entry = catalogue.getJSONObject(i);
                    if (entry.getString("productId").equals(product.productId)
                            && entry.getString("type").equals(product.productType)) {
                        found.add(new ProductDetails(entry));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("billing-catalogue.json cannot be read", e);
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * The listener hears USER_CANCELED before this returns, and no purchase screen is shown; in
     * the library the flow opens Play's purchase screen and the listener hears the outcome
     * afterwards.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), Collections.emptyList());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
    }
}

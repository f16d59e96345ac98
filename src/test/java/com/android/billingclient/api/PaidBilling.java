/*
 * Replaces BillingClient methods under Robolectric so that tests can drive a paying store. Owned
 * purchases and consumed tokens live in static lists shared by every client until reset clears
 * them. purchase builds a purchase whose token and signature come from the product id.
 * launchBillingFlow adds to the owned list and reports through the client's own listener,
 * queryPurchasesAsync hands out a copy of that list, and consumeAsync moves a token from owned to
 * consumed. Product-detail queries are counted and then still run the real method.
 */
package com.android.billingclient.api;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tests only: a shadow that makes the billing stand-in answer paid. A purchase flow buys the
 * product for the flow's account id, or answers ITEM_ALREADY_OWNED while it is owned; owned
 * purchases are listed until consumed. Product queries are counted.
 */
@Implements(BillingClient.class)
public class PaidBilling {
    /**
     * Static, so a test can seed it before a buy; reset must run before each test, because nothing
     * else here clears it.
     */
    public static final List<Purchase> owned = new ArrayList<>();
    public static final List<String> consumed = new ArrayList<>();
    public static int productQueries;

    @RealObject
    private BillingClient client;

    public static void reset() {
        owned.clear();
        consumed.clear();
        productQueries = 0;
    }

    public static Purchase purchase(String productId, String accountId) throws JSONException {
        // For coins_100 this gives token "token-coins_100" and signature "signature-coins_100",
        // the values the payment tests assert on.
        JSONObject json = new JSONObject().put("productId", productId).put("purchaseToken", "token-" + productId)
                .put("purchaseState", 0).put("obfuscatedAccountId", accountId);
        return new Purchase(json.toString(), "signature-" + productId);
    }

    @Implementation
    protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        productQueries++;
        // @Direct calls the real method and skips this shadow, so product details and prices still
        // come from the library itself.
        reflector(BillingClientReflector.class, client).queryProductDetailsAsync(params, listener);
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) throws JSONException {
        // Only the first product in the flow params is looked at and bought.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                // Ownership is matched by product id alone, whatever the account; the failure
                // reaches only the listener, while the flow call itself returns OK.
                client.listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
                return new BillingResult(BillingClient.BillingResponseCode.OK);
            }
        }
        Purchase bought = purchase(productId, params.obfuscatedAccountId);
        owned.add(bought);
        client.listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(bought));
        return new BillingResult(BillingClient.BillingResponseCode.OK);
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // A copy, so a consume made while the listener walks the list does not change what it was
        // given.
        listener.onQueryPurchasesResponse(new BillingResult(BillingClient.BillingResponseCode.OK), new ArrayList<>(owned));
    }

    @Implementation
    protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        consumed.add(params.purchaseToken);
        // Removes every owned purchase carrying this token, not just the first one.
        owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        listener.onConsumeResponse(new BillingResult(BillingClient.BillingResponseCode.OK), params.purchaseToken);
    }

    @ForType(BillingClient.class)
    interface BillingClientReflector {
        @Direct
        void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);
    }
}

/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves:
 * only the members that this app calls, written from those calls.
 * Built from one entry of billing-catalogue.json: a one-time product ("inapp") has its price as
 * a one-time offer, a subscription ("subs") as the only phase of its only offer.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    ProductDetails(JSONObject entry) {
        productId = entry.optString("productId");
        if (BillingClient.ProductType.INAPP.equals(entry.optString("type"))) {
            oneTimeOffer = new OneTimePurchaseOfferDetails(entry);
            subscriptionOffers = null;
        } else {
            oneTimeOffer = null;
            subscriptionOffers = Collections.singletonList(new SubscriptionOfferDetails(entry));
        }
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    /** The price fields that a one-time offer and a pricing phase share. */
    public static class Price {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(JSONObject entry) {
            formattedPrice = entry.optString("formattedPrice");
            priceAmountMicros = entry.optLong("priceAmountMicros");
            priceCurrencyCode = entry.optString("priceCurrencyCode");
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject entry) {
            super(entry);
        }
    }

    public static class PricingPhase extends Price {
        PricingPhase(JSONObject entry) {
            super(entry);
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(JSONObject entry) {
            phases = Collections.singletonList(new PricingPhase(entry));
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    public static class SubscriptionOfferDetails {
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject entry) {
            pricingPhases = new PricingPhases(entry);
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }
}

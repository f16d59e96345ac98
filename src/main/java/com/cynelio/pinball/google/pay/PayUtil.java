/*
 * Helpers for the billing code. They build the verification request for a purchase and read price,
 * currency and formatted price from product details. One-time offers come first, with the first
 * subscription pricing phase as the fallback. They also read user and product IDs off a purchase
 * and fix the product type queried.
 */
package com.cynelio.pinball.google.pay;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.cynelio.pinball.google.pay.model.PayUserBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayUtil {

    /**
     * Price fields are added only when the product's details are in detailsMap, which happens
     * after loadDetails or startBuy looked it up. Restored purchases never looked up in this
     * session are sent without them.
     */
    public static Map<String, String> getReqParam(PayUserBase payUserBase, Purchase purchase,
                                                  Map<String, ProductDetails> detailsMap,
                                                  boolean isRestore) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", getUserId(purchase, payUserBase.getUserId()));
        params.put("signature", purchase.getSignature());
        params.put("purchaseData", purchase.getOriginalJson());
        params.put("isRestore", isRestore ? "1" : "0");
        // env comes from updateUserInfo, so it stays unset unless the four-argument overload was
        // called.
        params.put("env", payUserBase.getEnv());
        params.put("appId", "com.cynelio.pinball");

        // 传完整的真实货币单位和价格给服务器
        String productID = PayUtil.getProductId(purchase);
        ProductDetails details = detailsMap.get(productID);
        if (details != null) {
            String price = PayUtil.getFormattedPrice(details);
            String priceCurrencyCode = PayUtil.getPriceCurrencyCode(details);
            double priceAmount = PayUtil.getPrice(details);

            params.put("price", price);
            params.put("priceCurrencyCode", priceCurrencyCode);
            // The double is turned into text, so 0.99 is sent as "0.99".
            params.put("priceAmount", priceAmount + "");
        }

        return params;
    }

    /**
     * A subscription product without offers would fail in getPricingPhase, since it reads index 0
     * of the offer list.
     */
    public static String getPriceCurrencyCode(final ProductDetails details) {
        String rval;
        ProductDetails.OneTimePurchaseOfferDetails otpDetails = getOneTimePurchaseOfferDetails(details);
        if (otpDetails != null) {
            rval = otpDetails.getPriceCurrencyCode();
        } else {
            ProductDetails.PricingPhase priceInfo = getPricingPhase(details);
            rval = priceInfo.getPriceCurrencyCode();
        }
        return rval;
    }

    public static double getPrice(final ProductDetails details) {
        long price = 0;

        ProductDetails.OneTimePurchaseOfferDetails otpDetails = getOneTimePurchaseOfferDetails(details);
        if (otpDetails != null) {
            price = otpDetails.getPriceAmountMicros();
        } else {
            ProductDetails.PricingPhase priceInfo = getPricingPhase(details);
            price = priceInfo.getPriceAmountMicros();
        }
        // Play reports micro-units: 990000 divided by 1000000 gives 0.99.
        return ((double) price) / 1000000;
    }

    public static String getFormattedPrice(final ProductDetails details) {
        ProductDetails.OneTimePurchaseOfferDetails otpDetails = getOneTimePurchaseOfferDetails(details);
        if (otpDetails != null) {
            return otpDetails.getFormattedPrice();
        }
        ProductDetails.PricingPhase priceInfo = getPricingPhase(details);
        return priceInfo.getFormattedPrice();
    }

    public static ProductDetails.OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails(final ProductDetails details) {
        return details.getOneTimePurchaseOfferDetails();
    }

    public static ProductDetails.PricingPhase getPricingPhase(final ProductDetails details) {
        // Uses only the first offer and its first phase, which for a free trial may be the trial
        // phase.
        List<ProductDetails.SubscriptionOfferDetails> oddList = details.getSubscriptionOfferDetails();
        ProductDetails.SubscriptionOfferDetails sodd = oddList.get(0);
        //--sodd.getPricingPhases().getPricingPhaseList()循环显示全部的subscription 周期 比如DAYS、MONTHS，
        ProductDetails.PricingPhase pp = sodd.getPricingPhases().getPricingPhaseList().get(0);
        return pp;
    }

    /**
     * Only the OK code counts; every other code, including ITEM_ALREADY_OWNED, is a failure here.
     */
    public static boolean isOK(int errCode) {
        return errCode == BillingClient.BillingResponseCode.OK;
    }

    public static String getUserId(Purchase p, long fallback) {
        String userId = null;
        AccountIdentifiers accountIdentifiers = p.getAccountIdentifiers();
        if (accountIdentifiers != null) {
            userId = accountIdentifiers.getObfuscatedAccountId();
        } else {
            userId = fallback + "";
        }
        return userId;
    }

    public static String getProductId(Purchase p) {
        // Only the first product is read, so a purchase of several products is keyed by its first
        // one.
        List<String> products = p.getProducts();
        return products.get(0);
    }

    public static String getProductType() {
        // inapp 指購買一次就可永久使用的商品。
        // subs 定期定额购买。
        return BillingClient.ProductType.INAPP;
    }

}

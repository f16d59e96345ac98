/*
 * Wraps Play Billing for in-app products. It looks up product details, launches purchases, sends
 * each bought receipt to a server URL and consumes the purchase after the server answers. Every
 * path waits on connectSub through startConnect before using the client. Details are cached in
 * detailsMap, and a lookup still running is reused from mMapProductObservable. Purchase results
 * arrive in onPurchasesUpdated and go back to the buyer through buyCBs, keyed by product ID;
 * lastBuyCB covers failures that carry no purchase. Each verification outcome is also posted to
 * the JS side as IAP_VERIFY_COMPLETE. updateUserInfo must supply the URL before any receipt can be
 * verified.
 */
package com.cynelio.pinball.google.pay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cynelio.pinball.google.pay.model.PayDetail;
import com.cynelio.pinball.google.pay.model.PayUserBase;
import com.lib.amir.helper.JSONHelper;
import com.lib.amir.js.JSDictionary;
import com.lib.amir.js.JSRun;
import com.lib.amir.net.HMFHTTPClient;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePay implements PurchasesUpdatedListener {

    final private String TAG = "GooglePay";

    private Activity mActivity;
    private BillingClient client;
    /**
     * Holds the last setup response code. Connection errors in startBuy and restorePurchased
     * overwrite it with 10001, so loadDetails errors may then report 10001.
     */
    private int connectCode = BillingClient.BillingResponseCode.OK;

    final private PayUserBase baseParam = new PayUserBase();
    private PayCallBack.IBuyProductCB lastBuyCB = null;
    private PayCallBack.IRestoreCB restoreCB = null;
    /**
     * Restored purchases whose account ID is not a positive number are stored here instead of
     * being verified.
     */
    final private List<HoldPurchaseInfo> _holdPurchased = new ArrayList<>();

    /**
     * Holds the lookup observable per product ID while a query is pending. The entry is removed
     * once that query emits.
     */
    final private Map<String, Observable<LoadProductResp>> mMapProductObservable = new HashMap<>();
    final private Map<String, ProductDetails> detailsMap = new HashMap<>();
    /**
     * Buy callbacks waiting for a verification result, one per product ID; a new buy of the same
     * product replaces the older one.
     */
    private Map<String, PayCallBack.IBuyProductCB> buyCBs = new HashMap<>();
    /**
     * Replays true after a successful setup, so later subscribers proceed without reconnecting. It
     * is errored on a failed setup and replaced on disconnect.
     */
    private BehaviorSubject<Boolean> connectSub = BehaviorSubject.create();

    final private BillingClientStateListener clientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // A failed setup errors the subject only if it has not already ended. startConnect
            // then sees the error and replaces the subject.
            connectCode = billingResult.getResponseCode();
            if (PayUtil.isOK(connectCode)) {
                connectSub.onNext(true);
            } else if(!connectSub.hasComplete() && !connectSub.hasThrowable()) {
                connectSub.onError(new Throwable("" + connectCode));
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // A fresh subject has no value, which makes the next startConnect call startConnection
            // again.
            connectSub = BehaviorSubject.create();
        }
    };

    public GooglePay(Activity activity) {
        this.mActivity = activity;

        // client starts null, so each new instance builds a client with pending purchases enabled
        // and this object as listener, then connects at once.
        if (client == null) {
            client = BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            startConnect();
        }
    }

    private Observable<Boolean> startConnect() {
        // A failed subject is swapped for a new one before checking for a value. Failure therefore
        // leads to a new subject and then a reconnect.
        if (this.connectSub.hasThrowable()) {
            this.connectSub = BehaviorSubject.create();
        }

        // startConnection runs whenever the subject holds no value yet; once setup succeeds it
        // replays true instead.
        if (!this.connectSub.hasValue()) {
            client.startConnection(this.clientStateListener);
        }

        return this.connectSub;
    }

    public void loadDetails(final String productID, final boolean isSubscription, final PayCallBack.ILoadDetailCB cb) {
        // The connection comes first, then the details from cache or query. Errors from either
        // step reach the error branch and report connectCode.
        startConnect()
                .flatMap(rval -> _dealLoadProduct(productID))
                .subscribe(resp -> {
                    ProductDetails details = resp.details;
                    int respCode = resp.respCode;
                    if (details == null) {
                        cb.onQueryProduct(null, respCode);
                    } else {
                        PayDetail payDetail = new PayDetail();
                        payDetail.setProductId(details.getProductId());

                        // One-time products show their offer price. Otherwise the first pricing
                        // phase of the first subscription offer is used.
                        if (details.getOneTimePurchaseOfferDetails() != null) {
                            String priceFmt = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            payDetail.setPrice(priceFmt);
                        } else {
                            ProductDetails.SubscriptionOfferDetails sodd = details.getSubscriptionOfferDetails().get(0);
                            ProductDetails.PricingPhase pp = sodd.getPricingPhases().getPricingPhaseList().get(0);
                            String priceFmt = pp.getFormattedPrice();
                            payDetail.setPrice(priceFmt);
                        }

                        cb.onQueryProduct(payDetail, 0);
                    }
                }, e -> {
                    e.printStackTrace();
                    cb.onQueryProduct(null, connectCode);
                });
    }

    private Observable<LoadProductResp> _dealLoadProduct(final String productID) {
        // Cached details return at once with code 0. A pending lookup returns its stored
        // observable. Otherwise a new query is created and stored.
        ProductDetails details = detailsMap.get(productID);
        if (details != null) {
            return _declLoadProductRes(details, 0);
        }

        Observable<LoadProductResp> observable = mMapProductObservable.get(productID);
        if (observable != null) {
            return observable;
        }
        observable = _declLoadProduct(productID);
        mMapProductObservable.put(productID, observable);
        return observable;
    }
    private Observable<LoadProductResp> _declLoadProductRes(ProductDetails details, int respCode) {
        LoadProductResp resp = new LoadProductResp();
        resp.details = details;
        resp.respCode = respCode;
        return Observable.just(resp);
    }
    private Observable<LoadProductResp> _declLoadProduct(final String productID) {
        // The query runs only when subscribed. Its callback emits one response and then completes.
        return Observable.create(emitter-> {
            QueryProductDetailsParams queryParams = _createQueryParam(productID);
            client.queryProductDetailsAsync(queryParams, (billingResult, list) -> _onProductDetailResult(productID, billingResult, list, emitter));
        });
    }

    private QueryProductDetailsParams _createQueryParam(final String productID) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productID)
                .setProductType(PayUtil.getProductType())
                .build());
        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    private void _onProductDetailResult(String productID, BillingResult billingResult, List<ProductDetails> list, ObservableEmitter<LoadProductResp> emitter) {
        int respCode = billingResult.getResponseCode();
        ProductDetails details = null;
        // A non-OK code leaves details null but is still emitted, so callers see the billing code.
        if (PayUtil.isOK(respCode)) {
            details = _onHandleProductDetails(productID, list);
        }

        LoadProductResp resp = new LoadProductResp();
        resp.details = details;
        resp.respCode = respCode;
        emitter.onNext(resp);
        emitter.onComplete();
        // The entry is dropped after emitting, so the next request hits detailsMap or starts a new
        // query.
        mMapProductObservable.remove(productID);
    }

    private ProductDetails _onHandleProductDetails(String productID, List<ProductDetails> list) {
        ProductDetails rsp = null;
        // Every returned product is cached, not just the requested one. The method returns the
        // matching one or null.
        for (ProductDetails it : list) {
            String curPID = it.getProductId();
            detailsMap.put(curPID, it);
            if (productID.equals(curPID)) {
                rsp = it;
            }
        }
        return rsp;
    }

    public void startBuy(final String productID, final boolean isSubscription, final PayCallBack.IBuyProductCB cb) {
        // Lookup failure reports its billing code. A connection error reports 10001 and also
        // stores it in connectCode.
        startConnect()
                .flatMap(rval -> _dealLoadProduct(productID))
                .subscribe(resp -> {
                    ProductDetails details = resp.details;
                    int respCode = resp.respCode;
                    if (details == null) {
                        cb.onBuyProductResult(null, respCode);
                    } else {
                        buy(productID, cb);
                    }
                }, e -> {
                    connectCode = 10001;
                    cb.onBuyProductResult(null, connectCode);
                    e.printStackTrace();
                });
    }

    private void buy(final String productID, final PayCallBack.IBuyProductCB cb) {
        // Both registrations happen before the flow starts, so onPurchasesUpdated and
        // handBuyFailed can find the callback.
        buyCBs.put(productID, cb);
        lastBuyCB = cb;

        // Usually a cache hit here, because startBuy has just loaded these details.
        final Observable<LoadProductResp> observable = _dealLoadProduct(productID);
        observable.subscribe(resp -> {
            // success
            ProductDetails details = resp.details;
            int respCode = resp.respCode;

            // Missing details or a non-zero code drops the callback.
            if (details == null || respCode > 0) {
                delBuyCB(productID);
            } else {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details)
                                .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(String.valueOf(baseParam.getUserId()))
                        .setObfuscatedProfileId(baseParam.getEnv())
                        .build();

                // launchBillingFlow runs on the UI thread. A non-OK launch is reported at once; an
                // OK launch waits for onPurchasesUpdated.
                mActivity.runOnUiThread(() -> {
                    BillingResult billingResult = client.launchBillingFlow(mActivity, billingFlowParams);
                    if (!PayUtil.isOK(billingResult.getResponseCode())) {
                        cb.onBuyProductResult(null, billingResult.getResponseCode());
                        delBuyCB(productID);
                    }
                });
            }
        }, e -> {
            // error
            e.printStackTrace();
            cb.onBuyProductResult(null, 10000);
            delBuyCB(productID);
        });
    }

    public void restore(boolean isSubscription, PayCallBack.IRestoreCB cb) {
        // Only one restore callback is held; a later restore replaces it.
        restoreCB = cb;
        restorePurchased(true, isSubscription);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        final int responseCode = billingResult.getResponseCode();
        // Only PURCHASED entries are verified here. Pending and unspecified purchases are skipped
        // until a later update.
        if (PayUtil.isOK(responseCode) && list != null) {

            for (Purchase purchase : list) {
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED: {
                        verifyIAP(baseParam, purchase, false);
                        break;
                    }
                    case Purchase.PurchaseState.PENDING: {
                        break;
                    }
                    case Purchase.PurchaseState.UNSPECIFIED_STATE: {
                        break;
                    }
                }
            }

        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            // Owned purchases are queried with isRestore false, so they are verified like a new
            // buy and answer the waiting buy callback.
            restorePurchased(false, false);
            restorePurchased(false, true);

        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {

            handBuyFailed(responseCode);

        } else {

            handBuyFailed(responseCode);

        }
    }

    private void verifyIAP(PayUserBase gpay_user_base, Purchase purchase, boolean isRestore) {
        PayCallBack.IBuyProductCB cb;
        // For a restore, rspCode is 1 when the server returned a response and 0 otherwise.
        // restoreCB is cleared after the first result, so with several restored purchases only the
        // first reaches it.
        cb = isRestore ? ((rsp, code) -> { // 恢复回调
            if (restoreCB != null) {
                restoreCB.onRestoreResult(code, rsp == null ? 0 : 1);
                restoreCB = null;
            }
        }) : ((rsp, code) -> { // 购买回调
            // The buy callback is found by the purchase's first product ID and removed after it is
            // called.
            String productID = PayUtil.getProductId(purchase);
            PayCallBack.IBuyProductCB _cb = buyCBs.get(productID);
            if (_cb != null) {
                _cb.onBuyProductResult(rsp, code);
            }
            delBuyCB(productID);
        });

        verifyIAP(gpay_user_base, purchase, isRestore, cb);
    }

    private void verifyIAP(PayUserBase gpay_user_base, Purchase purchase, boolean isRestore, PayCallBack.IBuyProductCB cb) {

        String url = gpay_user_base.getUrl();
        // With no URL set, the result is 4202 and no request is sent.
        if (TextUtils.isEmpty(url)) {
            cb.onBuyProductResult(null, 4202);
            return;
        }

        // 校验收据
        final Map<String, String> params = PayUtil.getReqParam(gpay_user_base, purchase, detailsMap, isRestore);

        Log.d(TAG, "params:" + JSONHelper.toJSONString(params));

        // Outcomes: a null response reports the client code plus a failed JS event. A response
        // sends a success event, consumes the purchase, then reports 4201 if dealPaymentId is not
        // positive, else 0 with the response as a map. Any exception inside reports 4203.
        HMFHTTPClient.post(url, params, mActivity, (code, err, resp) -> {
            Log.d(TAG, "code:" + code);
            try {
                String productID = PayUtil.getProductId(purchase);
                if (resp == null) {
                    cb.onBuyProductResult(null, code);

                    reportVerifyToJS(isRestore, false, productID, err);
                } else {
                    Log.d(TAG, "resp:" + resp.toString());

                    reportVerifyToJS(isRestore, true, productID, err);

                    // Consume the purchase.
                    finishTransaction(purchase);

                    long muid = resp.optLong("dealPaymentId", 0);
                    if (muid <= 0) {
                        // 附带的dealPayId为空
                        cb.onBuyProductResult(null, 4201);
                    } else {
                        cb.onBuyProductResult(JSONHelper.toMap(resp), 0);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                cb.onBuyProductResult(null, 4203);
            }
        });
    }

    /**
     * Flags are sent as 1 or 0, and null product or error strings are left out. Posting errors are
     * only logged.
     */
    private void reportVerifyToJS(Boolean isRestore,
                                  Boolean verifySuccessed,
                                  String productIdentifier,
                                  String errorDesc) {
        try{
            JSDictionary jsDic = new JSDictionary();
            jsDic.put("isRestore", isRestore ? 1 : 0);
            jsDic.put("verifySuccessed", verifySuccessed ? 1 : 0);
            if (productIdentifier != null) {
                jsDic.put("productIdentifier", productIdentifier);
            }
            if (errorDesc != null) {
                jsDic.put("errorDesc", errorDesc);
            }

            JSRun.post("IAP_VERIFY_COMPLETE", jsDic);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void restorePurchased(boolean isRestore, boolean isSubscription) {
        // The product type always comes from PayUtil.getProductType, not from isSubscription.
        startConnect().subscribe(rval -> {
            String productType = PayUtil.getProductType();
            doRestorePuchased(isRestore, productType);
        }, e -> {
            // A connection error only matters for a pending restore, which is answered with 10001
            // and 0.
            if (restoreCB != null) {
                connectCode = 10001;
                restoreCB.onRestoreResult(connectCode, 0);
                restoreCB = null;
            }
        });
    }

    private void doRestorePuchased(boolean isRestore, String productType) {
        try {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(productType)
                    .build();

            // A non-OK query answers restoreCB with that code and 0, and an empty list answers it
            // with 0 and 0. Only then is restoreCB cleared; otherwise verification answers it.
            client.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
                int responseCode = billingResult.getResponseCode();
                if (!PayUtil.isOK(responseCode)) {
                    if (restoreCB != null) {
                        restoreCB.onRestoreResult(billingResult.getResponseCode(), 0);
                        restoreCB = null;
                    }
                    return;
                }

                if (list.isEmpty()) {
                    if (restoreCB != null) {
                        restoreCB.onRestoreResult(0, 0);
                        restoreCB = null;
                    }
                    return;
                }

                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Purchases without a valid user id are held back
                        String userId = PayUtil.getUserId(purchase, baseParam.getUserId());
                        if (isValidUserId(userId)) {
                            verifyIAP(baseParam, purchase, isRestore);
                        } else {
                            _holdPurchased.add(new HoldPurchaseInfo(purchase, isRestore));
                        }
                    }
                }

            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private boolean isValidUserId(String userId) {
        // "42" is valid. Null, "0", "-5" and "abc" are not, since parsing errors fall through to
        // false.
        if (userId == null) {
            return false;
        }
        try {
            long id = Long.valueOf(userId);
            if ( id > 0) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    private void handBuyFailed(int responseCode) {
        // Buy failures carry no purchase, so the most recent buy callback is the one answered.
        PayCallBack.IBuyProductCB cb = lastBuyCB;
        if (cb == null) {
            return;
        }

        cb.onBuyProductResult(null, responseCode);

        // Collection.remove drops only one map entry that holds this callback.
        buyCBs.values().remove(cb);
        lastBuyCB = null;
    }

    private void finishTransaction(Purchase purchase) {
        // Consuming lets the one-time product be bought again. The consume result is checked but
        // not used.
        startConnect().subscribe(rval -> doFinishTransaction(purchase), e -> e.printStackTrace());
    }

    private void doFinishTransaction(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        client.consumeAsync(consumeParams, (billingResult, purchaseToken) -> PayUtil.isOK(billingResult.getResponseCode()));
    }

    public void updateUserInfo(long userId, final String url, final String uid) {
        // baseParam is shared by every later launch and verification request.
        baseParam.setUserId(userId);
        baseParam.setUrl(url);
        baseParam.setUid(uid);
    }

    public void updateUserInfo(long userId, final String url, final String uid, final String env) {
        // env is stored before the other fields, which the three-argument overload sets.
        baseParam.setEnv(env);
        updateUserInfo(userId, url, uid);
    }

    private void delBuyCB(String productID) {
        // lastBuyCB is cleared even when the product ID is null or empty.
        if (productID != null && !productID.isEmpty()) {
            buyCBs.remove(productID);
        }
        lastBuyCB = null;
    }

    private class LoadProductResp {
        /**
         * details is null when the product was not found or the query failed; respCode holds the
         * billing response code.
         */
        ProductDetails details;
        int respCode;
    }

    private class HoldPurchaseInfo {
        Purchase purchase;
        Boolean isRestore;

        HoldPurchaseInfo(Purchase p, Boolean r) {
            this.purchase = p;
            this.isRestore = r;
        }
    }

}

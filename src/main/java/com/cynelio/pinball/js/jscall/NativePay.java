/*
 * Payment entry points called from JavaScript with JSON parameters. They share one GooglePay
 * instance that is created on first use with the activity the constructor stored. loadProduct
 * fetches a product's price and buy starts a purchase, and both report back through
 * NativeCallJs.jsCallback with the caller's parameters. A non-null result with a code of 0 or less
 * is sent as success with code 0. Any other outcome is sent with its own code and no data.
 */
package com.cynelio.pinball.js.jscall;

import android.app.Activity;
import android.util.Log;

import com.cynelio.pinball.google.pay.GooglePay;
import com.lib.amir.call.NativeCallJs;
import com.lib.amir.helper.JSONHelper;
import com.lib.amir.helper.MapHelper;

import java.util.HashMap;
import java.util.Map;

public class NativePay {

    private static Activity mActivity;
    /**
     * Bound to the activity that is current at first use. Constructing NativePay later does not
     * rebind it.
     */
    private static GooglePay GOGPay;

    public NativePay(Activity context) {
        mActivity = context;
    }

    /**
     * 支付服务，加载指定项目信息！
     */
    public static void loadProduct(String parameters) {
        Log.i("JSNativePay", "loadProduct parameters:" + parameters);
        Map<String, Object> param = JSONHelper.parseObject(parameters);
        String productId = MapHelper.getString(param, "productId");
        boolean subs = MapHelper.getInt(param, "subs") > 0;

        getIAP().loadDetails(productId, subs, (detail, resultCode) -> {
            Map<String, Object> resp = new HashMap<String, Object>();
            if (detail != null && resultCode <= 0) {
                resp.put("productId", detail.getProductId());
                resp.put("price", detail.getPrice());
                resultCode = 0;
            }
            NativeCallJs.getInstance().jsCallback(parameters, resp, resultCode);
        });
    }

    /**
     * 支付服务购买指定项目！
     */
    public static void buy(String parameters) {
        Log.i("JSNativePay", "buy parameters:" + parameters);
        Map<String, Object> param = JSONHelper.parseObject(parameters);
        long userId = MapHelper.getLong(param, "userId");
        boolean subs = MapHelper.getInt(param, "subs") > 0;
        // Without a positive userId no purchase starts, and JS immediately gets code 1005 with an
        // errMsg.
        if (userId <= 0) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("errMsg", "User did not login.");
            NativeCallJs.getInstance().jsCallback(parameters, result, 1005);
            return;
        }

        String productId = MapHelper.getString(param, "productId");
        String url = MapHelper.getString(param, "url");
        String env = MapHelper.getString(param, "env");
        String uniqueId = MapHelper.getString(param, "uniqueId");
        // User info and environment are pushed before startBuy so that this purchase uses them.
        getIAP().updateUserInfo(userId, url, uniqueId, env);
        getIAP().startBuy(productId, subs, (resp, resultCode) -> {
            Map<String, Object> result = new HashMap<String, Object>();
            if (resp != null && resultCode <= 0) {
                // The purchase response map itself is returned, and jsCallback then adds errorCode
                // into it.
                result = resp;
                resultCode = 0;
            }

            NativeCallJs.getInstance().jsCallback(parameters, result, resultCode);
        });
    }

    /**
     * Same update as in buy but without an environment. setUserInfo calls this.
     */
    public static void saveUserInfo(long userId, String url, String uniqueId) {
        getIAP().updateUserInfo(userId, url, uniqueId);
    }

    private static GooglePay getIAP() {
        if (GOGPay == null) {
            GOGPay = new GooglePay(mActivity);
        }
        return GOGPay;
    }

    public static void setIsPrd(boolean isPrd) {
    }

}

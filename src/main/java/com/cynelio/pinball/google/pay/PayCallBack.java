/*
 * Callback shapes for payment results: product lookup with an error code, purchase result with the
 * server response map, and restore outcome with a found flag.
 */
package com.cynelio.pinball.google.pay;

import com.cynelio.pinball.google.pay.model.PayDetail;

import java.util.Map;

public interface PayCallBack {

    interface ILoadDetailCB { void onQueryProduct(PayDetail payDetail, int errCode); }

    interface IBuyProductCB { void onBuyProductResult(Map<String, Object> resp, int errCode); }

    interface IRestoreCB { void onRestoreResult(int restoreCode, int rspCode); }

}

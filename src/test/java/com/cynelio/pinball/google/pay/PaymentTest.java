/*
 * Runs NativePay and GooglePay against the billing library as Robolectric provides it, with no
 * PaidBilling shadow, so a buy by a logged-in user ends with errorCode 1. Its googlePay and
 * restore helpers are shared with PaidPaymentTest.
 */
package com.cynelio.pinball.google.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cynelio.pinball.js.jscall.NativeCom;
import com.cynelio.pinball.js.jscall.NativePay;

import org.cocos2dx.javascript.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Payments against the billing stand-in as it is: unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /** The GooglePay that NativePay made, as the app joins them. */
    static GooglePay googlePay() throws ReflectiveOperationException {
        // Reads NativePay's private static GOGPay by reflection, so renaming that field breaks
        // both payment test classes.
        Field field = NativePay.class.getDeclaredField("GOGPay");
        field.setAccessible(true);
        return (GooglePay) field.get(null);
    }

    /** Restores and waits for the callback: {restoreCode, rspCode}. */
    static int[] restore() throws Exception {
        // -1 marks "no answer yet"; the lambda writes through the array because a local captured
        // by a lambda must be effectively final.
        int[] result = {-1, -1};
        googlePay().restore(false, (restoreCode, rspCode) -> {
            result[0] = restoreCode;
            result[1] = rspCode;
        });
        // The wait ends only when restoreCode changes, so a callback that reported restoreCode -1
        // would never end it.
        Game.idleUntil(() -> result[0] != -1);
        return result;
    }

    @Test
    public void loadProductGivesTheCataloguePriceOrNone() throws Exception {
        Game.start();
        NativePay.loadProduct("{\"productId\":\"coins_100\",\"_cbID\":\"3\"}");
        assertEquals("Native.doCB(`3`, {\"productId\":\"coins_100\",\"price\":\"R$ 4,99\",\"errorCode\":0})",
                Game.awaitScript("Native.doCB(`3`"));
        NativePay.loadProduct("{\"productId\":\"gems_1\",\"_cbID\":\"4\"}");
        // An id with no catalogue entry still answers errorCode 0, only without productId and
        // price.
        assertEquals("Native.doCB(`4`, {\"errorCode\":0})", Game.awaitScript("Native.doCB(`4`"));
    }

    @Test
    public void buyNeedsALoginAndIsCancelledWhenUnpaid() throws Exception {
        Game.start();
        // userId 0 is refused as not logged in with code 1005, while userId 7 with a verify url
        // then gets as far as the unpaid store and ends with code 1.
        NativePay.buy("{\"productId\":\"coins_100\",\"userId\":0,\"_cbID\":\"5\"}");
        assertEquals("Native.doCB(`5`, {\"errMsg\":\"User did not login.\",\"errorCode\":1005})",
                Game.awaitScript("Native.doCB(`5`"));
        NativePay.buy("{\"productId\":\"coins_100\",\"userId\":7,\"url\":\"http://127.0.0.1/verify\",\"_cbID\":\"6\"}");
        assertEquals("Native.doCB(`6`, {\"errorCode\":1})", Game.awaitScript("Native.doCB(`6`"));
    }

    @Test
    public void restoreWithNothingOwned() throws Exception {
        Game.start();
        NativeCom.setUserInfo("{\"userId\":7,\"payVerifyUrl\":\"http://127.0.0.1/verify\"}");
        assertArrayEquals(new int[]{0, 0}, restore());
    }
}

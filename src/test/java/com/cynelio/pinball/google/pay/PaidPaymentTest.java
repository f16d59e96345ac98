/*
 * Drives NativePay end to end with PaidBilling making each billing flow succeed and a LocalServer
 * answering verification posts. Each test sets the server's answer, calls NativePay or GooglePay,
 * and waits for the callback script that Game records. The tests check that repeated product loads
 * share one store query, and that a verified buy is called back, announced as IAP_VERIFY_COMPLETE
 * and consumed. They also check the fields of the verify form, the error codes of failed
 * verifications, and that restore sends only purchases whose account matches the known user.
 */
package com.cynelio.pinball.google.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PaidBilling;
import com.cynelio.pinball.js.jscall.NativeCom;
import com.cynelio.pinball.js.jscall.NativePay;

import org.cocos2dx.javascript.Game;
import org.cocos2dx.javascript.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Payments with the billing stand-in set to paid by a test-only shadow, verified by a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaidBilling.class, instrumentedPackages = "com.android.billingclient.api")
public class PaidPaymentTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // PaidBilling's lists and counter are static, so they are cleared before every test,
        // before the game is started again.
        PaidBilling.reset();
        server = new LocalServer();
        Game.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Splits the last form body the server received into decoded pairs; the limit of 2 keeps any
     * '=' inside a value, so "a=b=c" gives key a and value "b=c". It fails if no request arrived,
     * since lastBody is then null.
     */
    private Map<String, String> request() {
        Map<String, String> form = new HashMap<>();
        for (String pair : server.lastBody.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private String buy(String cbId, String url) throws InterruptedException {
        // userId 7 is the value request() later expects; awaitScript matches the prefix
        // Native.doCB(`id`, so a distinct cbId for each call keeps the callbacks apart.
        NativePay.buy("{\"productId\":\"coins_100\",\"userId\":7,\"env\":\"test\",\"url\":\"" + url + "\",\"_cbID\":\"" + cbId + "\"}");
        return Game.awaitScript("Native.doCB(`" + cbId + "`");
    }

    @Test
    public void buyIsVerifiedReportedConsumedAndCalledBack() throws Exception {
        NativePay.loadProduct("{\"productId\":\"coins_100\",\"_cbID\":\"1\"}");
        NativePay.loadProduct("{\"productId\":\"coins_100\",\"_cbID\":\"2\"}");
        // Both loads must give the same answer apart from the callback id, and a count of 1 shows
        // the second load did not query the store again.
        assertEquals(Game.awaitScript("Native.doCB(`1`").replace("`1`", "`2`"), Game.awaitScript("Native.doCB(`2`"));
        assertEquals(1, PaidBilling.productQueries);

        server.answer = "{\"errorCode\":0,\"dealPaymentId\":55,\"coins\":100}";
        String callback = buy("3", server.url("/verify"));
        assertTrue(callback, callback.contains("\"dealPaymentId\":55") && callback.contains("\"coins\":100")
                && callback.contains("\"errorCode\":0"));
        assertEquals("NotificationCenter.post(`IAP_VERIFY_COMPLETE`, {\"isRestore\": 0,\"verifySuccessed\": 1,"
                + "\"productIdentifier\": `coins_100`})", Game.awaitScript("IAP_VERIFY_COMPLETE"));
        // The token PaidBilling.purchase builds for coins_100, which shows that the verified
        // purchase was consumed.
        assertEquals(Collections.singletonList("token-coins_100"), PaidBilling.consumed);

        Map<String, String> request = request();
        assertEquals("7", request.get("userId"));
        assertEquals("signature-coins_100", request.get("signature"));
        assertTrue(request.get("purchaseData").contains("\"productId\":\"coins_100\""));
        assertEquals("0", request.get("isRestore"));
        assertEquals("test", request.get("env"));
        assertEquals("com.cynelio.pinball", request.get("appId"));
        // These price fields come from the real product details that PaidBilling lets through, the
        // same price that loadProduct reports.
        assertEquals("R$ 4,99", request.get("price"));
        assertEquals("BRL", request.get("priceCurrencyCode"));
        assertEquals("4.99", request.get("priceAmount"));
        // Only the form of the sign is checked, 32 uppercase hex characters, not its value.
        assertTrue(request.get("sign"), request.get("sign").matches("[0-9A-F]{32}"));
    }

    @Test
    public void verifyFailuresReachTheBuyCallback() throws Exception {
        server.answer = "{\"errorCode\":0}";
        // A success answer without a dealPaymentId still fails the buy, with code 4201.
        assertEquals("Native.doCB(`4`, {\"errorCode\":4201})", buy("4", server.url("/verify")));

        server.answer = "{\"errorCode\":3001,\"errMsg\":\"bad receipt\"}";
        // The server's error code goes to the callback unchanged, and its errMsg becomes errorDesc
        // in the failed IAP_VERIFY_COMPLETE post.
        assertEquals("Native.doCB(`5`, {\"errorCode\":3001})", buy("5", server.url("/verify")));
        assertTrue(Game.scripts().contains("NotificationCenter.post(`IAP_VERIFY_COMPLETE`, {\"isRestore\": 0,"
                + "\"verifySuccessed\": 0,\"productIdentifier\": `coins_100`,\"errorDesc\": `bad receipt`})"));

        server.lastBody = null;
        // With an empty verify url the buy fails with 4202 and no request is sent, as lastBody
        // staying null shows.
        assertEquals("Native.doCB(`6`, {\"errorCode\":4202})", buy("6", ""));
        assertNull(server.lastBody);
    }

    @Test
    public void anOwnedItemIsVerifiedAsTheBuy() throws Exception {
        // The product is already owned, so PaidBilling answers ITEM_ALREADY_OWNED; the owned
        // purchase is still verified as an ordinary buy, with isRestore 0.
        PaidBilling.owned.add(PaidBilling.purchase("coins_100", "7"));
        server.answer = "{\"errorCode\":0,\"dealPaymentId\":56}";
        String callback = buy("7", server.url("/verify"));
        assertTrue(callback, callback.contains("\"dealPaymentId\":56") && callback.contains("\"errorCode\":0"));
        assertEquals("0", request().get("isRestore"));
    }

    @Test
    public void restoreVerifiesOwnedPurchasesOfAKnownAccount() throws Exception {
        NativeCom.setUserInfo("{\"userId\":7,\"payVerifyUrl\":\"" + server.url("/verify") + "\"}");
        server.answer = "{\"errorCode\":0,\"dealPaymentId\":57}";
        PaidBilling.owned.add(PaidBilling.purchase("coins_500", "7"));
        // One owned purchase gives restoreCode 0 and rspCode 1 here, while nothing owned gives {0,
        // 0} in PaymentTest.
        assertArrayEquals(new int[]{0, 1}, PaymentTest.restore());
        assertEquals("1", request().get("isRestore"));
        assertEquals("7", request().get("userId"));

        server.lastBody = null;
        PaidBilling.owned.clear();
        // Same product but account "guest", which does not match userId 7 set above, so restore
        // must hold this purchase back.
        PaidBilling.owned.add(PaidBilling.purchase("coins_500", "guest"));
        PaymentTest.googlePay().restore(false, (restoreCode, rspCode) -> {
            throw new AssertionError("a held purchase is not sent");
        });
        // No callback is expected, so the test waits a fixed time and idles the game before it
        // checks that nothing was posted.
        Thread.sleep(300);
        Game.idle();
        assertNull(server.lastBody);
    }
}

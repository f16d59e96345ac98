/*
 * Exercises HMFHTTPClient's get and post against a LocalServer, and IntervalHelper's wait between
 * toggles. The HTTP calls answer asynchronously through hand, so each call first sets code to -1
 * and then idles the game until the handler has overwritten it.
 */
package com.lib.amir.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lib.amir.helper.IntervalHelper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Game;
import org.cocos2dx.javascript.LocalServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    private int code;
    private JSONObject json;

    private void hand(int code, String message, JSONObject json) {
        this.code = code;
        this.json = json;
    }

    /**
     * -1 marks "no answer yet"; a handler that reported -1 itself would keep the wait going.
     */
    private void get(AppActivity activity, String url) throws InterruptedException {
        code = -1;
        HMFHTTPClient.get(url, activity, this::hand);
        Game.idleUntil(() -> code != -1);
    }

    @Test
    public void getHandsOnTheJsonOrTheFailure() throws Exception {
        AppActivity activity = Game.start();
        try (LocalServer server = new LocalServer()) {
            server.answer = "{\"notice\":\"hello\"}";
            get(activity, server.url("/notice"));
            // With the server's usual answer the code is 0 and the body arrives parsed as JSON.
            assertEquals(0, code);
            assertEquals("hello", json.getString("notice"));

            server.status = 503;
            get(activity, server.url("/notice"));
            // A 503 status is handed on as the code, with no JSON.
            assertEquals(503, code);
            assertNull(json);
        }
        get(activity, "ftp://127.0.0.1/notice");
        // A URL that is not HTTP fails with code 404 without any server involved.
        assertEquals(404, code);
    }

    @Test
    public void postSendsItsFormAsAFormAndReadsACompressedAnswer() throws Exception {
        AppActivity activity = Game.start();
        try (LocalServer server = new LocalServer()) {
            // The answer is sent gzip-compressed, and the client must still parse it.
            server.gzip = true;
            server.answer = "{\"errorCode\":0,\"coins\":100}";
            Map<String, String> form = new HashMap<>();
            form.put("userId", "7");
            code = -1;
            HMFHTTPClient.post(server.url("/verify"), form, activity, this::hand);
            Game.idleUntil(() -> code != -1);
            assertEquals(0, code);
            assertEquals(100, json.getInt("coins"));
            // The client adds a sign field next to the caller's own form fields.
            assertTrue(server.lastBody, server.lastBody.contains("userId=7") && server.lastBody.contains("sign="));
            assertTrue(server.lastContentType, server.lastContentType.startsWith("application/x-www-form-urlencoded"));
        }
    }

    @Test
    public void intervalHelperWaitsAfterEachToggle() throws Exception {
        // 300 ms between toggles: true at first, false right after a toggle, true again once 350
        // ms have passed.
        IntervalHelper helper = new IntervalHelper(300);
        assertTrue(helper.isCanToggle());
        helper.toggle();
        assertFalse(helper.isCanToggle());
        Thread.sleep(350);
        assertTrue(helper.isCanToggle());
    }
}

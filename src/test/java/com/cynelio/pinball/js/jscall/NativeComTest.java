/*
 * Checks NativeCom's static calls from JS on a freshly started game. Each test passes JSON text
 * the way JS would, then reads the returned value, the callback script Game records, or the state
 * left in Android services, AppsFlyer, the Facebook logs or the view tree. Robolectric shadows
 * provide the sign-in activity result, telephony, clipboard and vibrator.
 */
package com.cynelio.pinball.js.jscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.cynelio.pinball.google.LoginWithGoogle;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeComTest {

    @Test
    public void mediaChannelAnswersAtOnceAfterAttributionOrItsFailure() throws Exception {
        AppActivity activity = Game.start();
        Map<String, Object> paid = new HashMap<>();
        // Non-organic conversion data carries its media_source, which getMediaChannel then answers
        // with errorCode 0.
        paid.put("af_status", "Non-organic");
        paid.put("media_source", "googleadwords_int");
        activity.onConversionDataSuccess(paid);
        NativeCom.getMediaChannel("{\"_cbID\":\"1\"}");
        assertEquals("Native.doCB(`1`, {\"media_source\":\"googleadwords_int\",\"errorCode\":0})",
                Game.awaitScript("Native.doCB(`1`"));

        // A fresh start followed by a failed conversion makes the channel "fail" with 9999, so the
        // earlier success is not what is answered.
        Game.start().onConversionDataFail("timeout");
        NativeCom.getMediaChannel("{\"_cbID\":\"2\"}");
        assertEquals("Native.doCB(`2`, {\"media_source\":\"fail\",\"errorCode\":9999})",
                Game.awaitScript("Native.doCB(`2`"));
    }

    @Test
    public void googleLoginHandsTheAccountToJs() throws Exception {
        AppActivity activity = Game.start();
        NativeCom.googleLogin("{\"_cbID\":\"3\"}");
        // The sign-in intent NativeCom started for a result; answering it reaches
        // AppActivity.onActivityResult, which passes it on by request code.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"1089\",\"email\":\"ana@example.com\","
                + "\"displayName\":\"Ana Lima\",\"givenName\":\"Ana\",\"familyName\":\"Lima\","
                + "\"photoUrl\":\"https://example.com/ana.png\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"o1089\",\"grantedScopes\":[\"email\"]}");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        String script = Game.awaitScript("Native.doCB(`3`");
        for (String field : new String[]{"\"email\":\"ana@example.com\"", "\"id\":\"1089\"", "\"displayName\":\"Ana Lima\"",
                "\"givenName\":\"Ana\"", "\"familyName\":\"Lima\"", "\"photoUrl\":\"https://example.com/ana.png\"", "\"errorCode\":0"}) {
            assertTrue(script, script.contains(field));
        }
        // Signs out so that a later test starts without this account.
        LoginWithGoogle.getInstance().logout();
    }

    @Test
    public void logEventReachesAppsFlyerAndFacebook() throws Exception {
        Game.start();
        // Debug logging on both SDKs makes each event show up in the logs that Game.awaitLog
        // searches.
        AppsFlyerLib.getInstance().setDebugLog(true);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        NativeCom.logEvent("{\"event\":\"af_purchase\",\"withAF\":1,\"values\":{\"price\":4.99,\"userId\":\"7\"}}");
        String facebookEvent = Game.awaitLog("FacebookSDK.AppEvents", "\"_eventName\":\"af_purchase\"");
        // Numbers in values reach Facebook as text, so 4.99 appears as "4.99".
        assertTrue(facebookEvent, facebookEvent.contains("\"price\":\"4.99\"") && facebookEvent.contains("\"userId\":\"7\""));
        Game.awaitLog("AppsFlyer_6.12.2", "sendTrackingWithEvent: af_purchase");

        NativeCom.logEvent("{\"event\":\"facebook_registration\"}");
        // The event name facebook_registration is sent to Facebook as
        // fb_mobile_complete_registration.
        Game.awaitLog("FacebookSDK.AppEvents", "\"_eventName\":\"fb_mobile_complete_registration\"");

        int logged = Game.logs("FacebookSDK.AppEvents").size();
        // Without an event name nothing reaches the Facebook log, so the count stays the same.
        NativeCom.logEvent("{\"withAF\":1,\"values\":{\"price\":1}}");
        assertEquals(logged, Game.logs("FacebookSDK.AppEvents").size());
    }

    @Test
    public void deviceIdIsTheAppsFlyerUid() {
        Game.start();
        String uid = NativeCom.getAFUID("{}");
        assertFalse(uid.isEmpty());
        // The device id is the AppsFlyer uid with the prefix AppsFlyerUID_, so the two calls must
        // agree.
        assertEquals("AppsFlyerUID_" + uid, NativeCom.getDeviceId("{}"));
    }

    @Test
    public void setUserInfoNeedsAPositiveUserId() {
        Game.start();
        NativeCom.setUserInfo("{\"userId\":7,\"payVerifyUrl\":\"http://127.0.0.1/verify\",\"uniqueId\":\"u7\"}");
        assertEquals("7", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        NativeCom.setUserInfo("{\"userId\":0}");
        // userId 0 is ignored, leaving the AppsFlyer user id at 7.
        assertEquals("7", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
    }

    @Test
    public void deviceAndAppFacts() {
        AppActivity activity = Game.start();
        assertTrue(NativeCom.getstatusBarHeight("{}") > 0);
        assertEquals("1.0.0", NativeCom.osVersion("{}"));
        // The screen size comes back as JSON array text with width first.
        assertEquals("[320,470]", NativeCom.getScreenSize("{}"));
        assertEquals("US", NativeCom.getCountryCode("{}"));
        assertEquals("com.cynelio.pinball", NativeCom.getAppId("{}"));
        assertEquals("GooglePlay", NativeCom.store("{}"));

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("46001");
        // "46001" gives "460", while a three-digit "460" gives an empty string.
        assertEquals("460", NativeCom.getMobileCountryCode("{}"));
        shadowOf(telephony).setSimOperator("460");
        assertEquals("", NativeCom.getMobileCountryCode("{}"));
    }

    @Test
    public void clipboardVibrationAndLargeText() {
        AppActivity activity = Game.start();
        NativeCom.pasteboardSet("invite-42");
        Game.idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        NativeCom.vibrate("");
        // An empty argument still vibrates, for 2 milliseconds.
        assertEquals(2, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        NativeCom.displayLargeText("1000");
        NativeCom.displayLargeText("2000");
        Game.idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay frame is the content view's last child, added by AppActivity.onCreate after
        // the game's views.
        FrameLayout frame = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        // Two calls leave one label showing the second text, so displayLargeText reuses a single
        // view instead of adding one per call.
        assertEquals(1, frame.getChildCount());
        assertEquals("2000", ((TextView) frame.getChildAt(0)).getText().toString());
    }
}

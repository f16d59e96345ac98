/*
 * Starts the app as a fresh process would, then plays two calls from the game's JS side and checks
 * the script each sends back to the engine. The first is a media-channel query, answered once an
 * organic conversion arrives; the second is a Google login whose sign-in activity comes back
 * cancelled.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cynelio.pinball.js.jscall.NativeCom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startJoinsNativeCallsToTheEngine() throws Exception {
        AppActivity activity = Game.start();
        // The _cbID given here, 5, becomes the first argument of the Native.doCB script that the
        // test waits for.
        NativeCom.getMediaChannel("{\"_cbID\":\"5\"}");
        Map<String, Object> organic = new HashMap<>();
        organic.put("af_status", "Organic");
        activity.onConversionDataSuccess(organic);
        assertEquals("Native.doCB(`5`, {\"media_source\":\"Organic_Conversions\",\"errorCode\":0})",
                Game.awaitScript("Native.doCB(`5`"));

        NativeCom.googleLogin("{\"_cbID\":\"6\"}");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Native.doCB(`6`, {\"errorCode\":6554})", Game.awaitScript("Native.doCB(`6`"));
    }
}

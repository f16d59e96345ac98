package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.cynelio.pinball.apppflyer.AFConversionData;
import com.cynelio.pinball.google.LoginWithGoogle;
import com.cynelio.pinball.js.calljs.CallJs;
import com.cynelio.pinball.js.jscall.NativeCom;
import com.cynelio.pinball.js.jscall.NativePay;
import com.lib.amir.net.HMFHTTPClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host and the game's JS side: starts the app as a fresh process would, and reads
 * the scripts that reach the engine through CallJs.
 */
public class Game {

    /** Starts the app as a fresh process would: the app's singletons are cleared first. */
    public static AppActivity start() {
        try {
            for (Object[] field : new Object[][]{{CallJs.class, "mInstance"}, {LoginWithGoogle.class, "Login"},
                    {NativePay.class, "GOGPay"}, {NativeCom.class, "showText"}, {HMFHTTPClient.class, "requestQueue"}}) {
                Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
                f.setAccessible(true);
                if (f.get(null) instanceof RequestQueue) {
                    ((RequestQueue) f.get(null)).stop();
                }
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AFConversionData.media_source = "";
        AFConversionData.parameters = "";
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Runs what is queued on the main (UI and, here, GL) thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts that reached the engine so far. */
    public static List<String> scripts() {
        return logs("CallJsHelper eval js");
    }

    public static List<String> logs(String tag) {
        idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The first script that reached the engine with this part, waiting for network answers. */
    public static String awaitScript(String part) throws InterruptedException {
        return awaitLog("CallJsHelper eval js", part);
    }

    /** The first message under this tag with this part, waiting up to ten seconds for it. */
    public static String awaitLog(String tag, String part) throws InterruptedException {
        String[] found = {null};
        idleUntil(() -> {
            for (String message : logs(tag)) {
                if (message.contains(part)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        if (found[0] == null) {
            throw new AssertionError("no message with " + part + " in " + logs(tag));
        }
        return found[0];
    }

    /** Idles the main thread until the condition holds, waiting up to ten seconds for network threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }
}

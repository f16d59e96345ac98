package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command, not a test (surefire's default run skips the name): starts the app under
 * Robolectric, then plays the game's JS side with the calls of the file given as -Dcalls=FILE,
 * one a line such as {@code NativeCom.getScreenSize {"_cbID":"1"}}, each invoked on the main
 * thread as the engine's reflection bridge does. The engine stand-in prints the scripts that
 * come back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayCalls {

    @Test
    public void play() throws Exception {
        AppActivity activity = Game.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            String[] classAndMethod = call[0].split("\\.");
            Method method = Class.forName("com.cynelio.pinball.js.jscall." + classAndMethod[0])
                    .getMethod(classAndMethod[1], String.class);
            System.out.println("[call] " + line.trim() + " -> " + method.invoke(null, call.length > 1 ? call[1] : ""));
            // No sign-in service runs here: an activity started for a result is cancelled.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            }
            for (int i = 0; i < 10; i++) {
                Game.idle();
                Thread.sleep(100);
            }
        }
        Game.idle();
    }
}

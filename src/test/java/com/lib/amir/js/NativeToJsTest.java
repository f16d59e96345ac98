/*
 * Checks the exact script text the native side sends to JS, read back as the last script Game
 * recorded. It covers JSRun.post for each value type, JSDictionary entries under a German default
 * locale, and NativeCallJs callbacks addressed by the _cbID found in the JS parameters.
 */
package com.lib.amir.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lib.amir.call.NativeCallJs;

import org.cocos2dx.javascript.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeToJsTest {

    private static String last() {
        List<String> scripts = Game.scripts();
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void postEscapesTemplateTextInEachOverload() {
        Game.start();
        JSRun.post("READY");
        assertEquals("NotificationCenter.post(`READY`, {})", last());
        JSRun.post("SAY", "a`b\\c${x}");
        // Backtick, backslash and dollar are escaped so the text stays inside a JS template
        // literal: a`b\c${x} becomes a\`b\\c\${x}.
        assertEquals("NotificationCenter.post(`SAY`, `a\\`b\\\\c\\${x}`)", last());
        JSRun.post("COUNT", 5);
        assertEquals("NotificationCenter.post(`COUNT`, 5)", last());

        // Under a German locale a locale-aware format would print 1,500000; the expected 1.500000
        // shows the float is written with a point and six decimals.
        Locale.setDefault(Locale.GERMANY);
        JSDictionary dictionary = new JSDictionary();
        dictionary.put("name", "x`$");
        // A null string becomes an empty template literal, and true is written as 1.
        dictionary.put("missing", (String) null);
        dictionary.put("level", 3);
        dictionary.put("ratio", 1.5f);
        dictionary.put("stamp", 12345678901L);
        dictionary.put("vip", true);
        JSRun.post("STATE", dictionary);
        assertEquals("NotificationCenter.post(`STATE`, {\"name\": `x\\`\\$`,\"missing\": ``,\"level\": 3,"
                + "\"ratio\": 1.500000,\"stamp\": 12345678901,\"vip\": 1})", last());
    }

    @Test
    public void callbacksTakeTheIdFromTheParameters() {
        Game.start();
        NativeCallJs callJs = NativeCallJs.getInstance();
        Map<String, Object> result = new HashMap<>();
        result.put("coins", 10);
        callJs.jsCallback("{\"_cbID\":9}", result, "E1");
        assertEquals("Native.doCB(`9`, {\"coins\":10,\"errorCode\":\"E1\"})", last());

        // A numeric code and a message give errorCode and errorMsg fields; with no _cbID the id is
        // empty.
        callJs.jsCallback("{}", 4, "busy");
        String script = last();
        assertTrue(script, script.startsWith("Native.doCB(``, {") && script.contains("\"errorCode\":4")
                && script.contains("\"errorMsg\":\"busy\""));

        Exception failure = new IllegalStateException("broken");
        callJs.jsCallback("{\"_cbID\":\"10\"}", failure);
        // For an exception the error code is the exception's hashCode.
        assertTrue(last().contains("\"errorCode\":" + failure.hashCode()));

        int count = Game.scripts().size();
        // Parameters that are not JSON, or null, send no script at all.
        callJs.jsCallback("not json", new HashMap<>(), 0);
        callJs.jsCallback(null, new HashMap<>(), 0);
        assertEquals(count, Game.scripts().size());

        // Each double quote is replaced by &#&, so {"a":1} becomes {&#&a&#&:1}.
        assertEquals("{&#&a&#&:1}", callJs.compressOriginJSON("{\"a\":1}"));
    }
}

/*
 * Builds a JavaScript object literal one entry at a time: each put appends a quoted key and a
 * formatted value to one buffer, with a comma before every entry after the first. toParam wraps
 * the buffer in braces. Strings go into escaped backtick template literals, so JSRun.post can
 * splice the result straight into a script.
 */
package com.lib.amir.js;

import java.util.Locale;

/**
 * JSDictionary
 * <pre>
 * 本类得使用方法，例子
 * JSDictionary result = new JSDictionary();
 * result.put("refer_to_js", "ok");
 * result.put("stamp", System.currentTimeMillis());
 * String js = "NotificationCenter.post('demo', " + result.toParam() + ")";
 * Log.i("tag", js);
 * NativeCallJs.getInstance().evalJS(js);
 * </pre>
 */

public class JSDictionary {
    private static Locale en = new Locale("en");
    private StringBuilder str = new StringBuilder();

    public JSDictionary(){

    }

    public void put(String key, String value) {
        value = value!=null?value:"";
        appendSplite();
        // A null value becomes an empty literal; a value of a`b is written as "k": `a\`b`.
        str.append(String.format(en, "\"%s\": `%s`", key, escapeTemplate(value)));
    }

    private static String escapeTemplate(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes must be doubled first, or the backslashes added before backticks and dollar
        // signs would be doubled again.
        return s.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
    }

    public void put(String key, int value) {
        appendSplite();
        str.append(String.format(en, "\"%s\": %d", key, value));
    }
    public void put(String key, float val){
        appendSplite();
        // %f always prints six decimals, so 1.5f becomes 1.500000; the en locale keeps the decimal
        // separator a dot.
        str.append(String.format(en, "\"%s\": %f", key, val));
    }
    public void put(String key, long val){
        appendSplite();
        str.append(String.format(en, "\"%s\": %d", key, val));
    }

    public void put(String key, boolean val){
        appendSplite();
        // Booleans reach the script as 1 or 0, not true or false.
        str.append(String.format(en, "\"%s\": %d", key, val?1:0));
    }

    private void appendSplite() {
        if (str.length() > 0) {
            str.append(",");
        }
    }

    /**
     *
     * @return 返回js字符串
     */
    public String toParam() {
        return "{" + str.toString() + "}";
    }


    /**
     *
     * @return 返回js字符串
     */
    @Override
    public String toString() {
        return toParam();
    }

    /**
     * Returns 0 for null or non-numeric text.
     */
    public static long sToL(String str){
        try{
            return Long.parseLong(str);
        }catch (Exception e){

        }
        return 0;
    }
}

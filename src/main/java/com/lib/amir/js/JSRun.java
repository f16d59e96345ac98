/*
 * Builds NotificationCenter.post calls as JavaScript source and hands each one to NativeCallJs for
 * evaluation. The notification name and any string argument go into backtick template literals
 * after escaping. An int is inlined as a number, and a JSDictionary as its object literal text.
 */
package com.lib.amir.js;

import com.lib.amir.call.NativeCallJs;

import java.util.Locale;

/**
 * 本类提供简单的方法运行js代码
 * js代码通过NativeCallJs单例来执行。
 * 这里使用NotificationCenter.post('msg', params) 来向js发出消息。
 * JSDictionary用来处理js的对象得方法参数问题
 */

public class JSRun {
    /**
     * A fixed English locale keeps %d output in ASCII digits whatever the device locale is.
     */
    private static Locale en = new Locale("en");

    public static void run(String js) {
        NativeCallJs.getInstance().evalJS(js);
    }

    private static String escapeTemplate(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first, then backticks and dollar signs are escaped, so the text
        // cannot close the literal or start a ${} interpolation.
        return s.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
    }
    /**
     * 运行NotificationCenter.post(notificationName, ...)
     * @param notificationName 消息名
     */
    public static void post(String notificationName) {
        // With no payload, an empty object {} is passed.
        String js = String.format(en, "NotificationCenter.post(`%s`, {})", escapeTemplate(notificationName));
        run(js);
    }

    /**
     * 运行NotificationCenter.post(notificationName, param)
     * @param notificationName 消息名
     * @param param 字符串参数
     */
    public static void post (String notificationName, String param){
        String js = String.format(en, "NotificationCenter.post(`%s`, `%s`)", escapeTemplate(notificationName), escapeTemplate(param));
        run(js);
    }

    /**
     * 运行NotificationCenter.post(notificationName, param)
     * @param notificationName 消息名
     * @param param int参数
     */
    public static void post (String notificationName, int param){
        String js = String.format(en, "NotificationCenter.post(`%s`, %d)", escapeTemplate(notificationName), param);
        run(js);
    }

    /**
     * 运行NotificationCenter.post(notificationName, param)
     * @param notificationName 消息名
     * @param param 字典参数
     */
    public static void post(String notificationName, JSDictionary param) {
        // The dictionary text is inserted without further escaping, because its string values were
        // escaped when they were put.
        String paramString = param.toParam();
        String js = String.format(en, "NotificationCenter.post(`%s`, %s)", escapeTemplate(notificationName), paramString);
        run(js);
    }
}

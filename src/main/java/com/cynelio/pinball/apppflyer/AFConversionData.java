/*
 * Holds the install's attribution source and answers JavaScript requests for it. When
 * getMediaChannel arrives before any attribution result, its parameters wait in the static
 * parameters field. conversionData or conversionDataFail then answers that request. An empty
 * media_source means no result has arrived yet.
 */
package com.cynelio.pinball.apppflyer;

import com.lib.amir.call.NativeCallJs;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据来源
 */
public class AFConversionData {
    public static String media_source = "";
    public static String parameters = "";

    /**
     * Only an af_status of exactly "Non-organic" keeps the reported media_source. A missing
     * af_status, or any other value, stores "Organic_Conversions".
     */
    public static void conversionData(Map<String, Object> conversionData) {
        if (conversionData.containsKey("af_status")) {
            if (conversionData.get("af_status").toString().equals("Non-organic")) {
                media_source = conversionData.get("media_source").toString();
            } else {
                media_source = "Organic_Conversions";
            }
        } else {
            media_source = "Organic_Conversions";
        }
        // TODO 是否调jscall回调
        if (!parameters.equals("")) {
            callJs(0);
        }
    }

    public static void conversionDataFail() {
        // A waiting JS request is answered with 9999. "fail" is stored either way, so a later
        // getMediaChannel answers 9999 straight away.
        if (!parameters.equals("")) {
            // TODO 是否调jscall回调
            callJs(9999);
        }
        media_source = "fail";
    }

    /**
     * Three states decide the reply. An empty media_source means pending, so the request is
     * stored, and a second early call replaces the first. "fail" answers 9999, and any other value
     * answers 0.
     */
    public static void getMediaChannel(String parameters) {
        if (media_source.equals("")) {
            AFConversionData.parameters = parameters;
        } else if (media_source.equals("fail")) {
            callJs(9999, parameters);
        } else {
            callJs(0, parameters);
        }
    }

    public static void callJs(int Code) {
        callJs(Code, parameters);
    }

    /**
     * The reply always carries the current media_source, so it must already be set before this
     * runs.
     */
    public static void callJs(int Code, String parameters) {
        Map<String, Object> result = new HashMap<>();
        result.put("media_source", media_source);

        NativeCallJs.getInstance().jsCallback(parameters, result, Code);
    }
}

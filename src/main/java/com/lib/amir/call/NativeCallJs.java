/*
 * Process-wide singleton that turns native results into JavaScript calls. It holds one ICallJs
 * sink set through setCallJs, and evalJS drops scripts while none is set. Each jsCallback overload
 * builds a result map with errorCode and sometimes errorMsg, then goes through the two-argument
 * version. That version reads `_cbID` from the original JSON parameters and emits a Native.doCB
 * call.
 */
package com.lib.amir.call;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class NativeCallJs {

    public interface ICallJs {
        void call(String js);
    }

    private static NativeCallJs mInstance;
    /**
     * Only one sink is held, so a later setCallJs replaces the earlier one.
     */
    private ICallJs iCallJs;

    public static NativeCallJs getInstance() {
        if (mInstance == null) {
            synchronized (NativeCallJs.class) {
                if (mInstance == null) {
                    mInstance = new NativeCallJs();
                }
            }
        }
        return mInstance;
    }

    public void setCallJs(ICallJs iCallJs) {
        this.iCallJs = iCallJs;
    }

    public void evalJS(String js) {
        if (this.iCallJs != null) {
            this.iCallJs.call(js);
        }
    }

    /**
     * For parameters {"_cbID":"7"} and result {"errorCode":0} it evaluates Native.doCB(`7`,
     * {"errorCode":0}). A missing `_cbID` sends an empty id. Null or unparsable parameters send
     * nothing, so the JS callback never fires.
     */
    public void jsCallback(final String parameters, final Map<String, Object> result) {
        if (parameters == null) {
            return;
        }
        try {
            Map<String, Object> param = (Map<String, Object>) JSON.parseObject(parameters, Map.class);
            final String cbID = param.get("_cbID") == null ? "" : param.get("_cbID").toString();
            this.evalJS(String.format("Native.doCB(`%s`, %s)", cbID, JSON.toJSONString(result)));
        } catch (Exception e) {
            Log.e("jsCallback: ", e.toString());
        }
    }

    /**
     * Adds errorCode to the caller's own map. Null parameters return before the map is changed.
     */
    public void jsCallback(final String parameters, final Map<String, Object> result, final int resultCode) {
        if (parameters == null) {
            return;
        }
        result.put("errorCode", resultCode);
        this.jsCallback(parameters, result);
    }

    public void jsCallback(final String parameters, final Map<String, Object> result, final String resultCode) {
        if (parameters == null) {
            return;
        }
        result.put("errorCode", resultCode);
        this.jsCallback(parameters, result);
    }

    public void jsCallback(final String parameters, final int resultCode, final String resultCodeMsg) {
        Map<String, Object> returnVal = new HashMap<String, Object>();
        returnVal.put("errorCode", resultCode);
        returnVal.put("errorMsg", resultCodeMsg);
        this.jsCallback(parameters, returnVal);

    }

    /**
     * The errorCode is the exception's hashCode, which varies per instance, and errorMsg may be
     * null.
     */
    public void jsCallback(final String parameters, Exception e) {
        Map<String, Object> returnVal = new HashMap<String, Object>();
        returnVal.put("errorCode", e.hashCode());
        returnVal.put("errorMsg", e.getMessage());
        this.jsCallback(parameters, returnVal);

    }

    /**
     * Replaces every double quote with "&#&". Null input returns null.
     */
    public String compressOriginJSON(String originJSON) {
        if (originJSON != null) {
            return originJSON.replaceAll("\"", "&#&");
        }
        return null;
    }
}

/*
 * Hands script strings from NativeCallJs to the Cocos2d-x JavaScript engine. The singleton
 * registers itself as the NativeCallJs sink, so each string passed to NativeCallJs.evalJS arrives
 * in callJs. There it is posted to the GL thread and evaluated, and both the script and its result
 * are logged. Until init runs, NativeCallJs has no sink and drops every script.
 */
package com.cynelio.pinball.js.calljs;

import android.util.Log;

import com.lib.amir.call.NativeCallJs;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * 通知JS
 */
public class CallJs {
    public NativeCallJs nativeCallJs;
    private static CallJs mInstance;
    private AppActivity mActivity;

    private CallJs(AppActivity activity) {
        this.mActivity = activity;

        this.nativeCallJs = NativeCallJs.getInstance();
        this.nativeCallJs.setCallJs(new NativeCallJs.ICallJs() {
            @Override
            public void call(String js) {
                callJs(js);
            }
        });
    }

    /**
     * Double-checked creation. Only the first call's activity is kept, and later calls return the
     * existing instance unchanged.
     */
    public static CallJs init(AppActivity activity) {
        if (mInstance == null) {
            synchronized (CallJs.class) {
                if (mInstance == null) {
                    mInstance = new CallJs(activity);
                }
            }
        }
        return mInstance;
    }

    private void callJs(final String js) {
        if (this.mActivity == null) {
            return;
        }

        // The engine is evaluated on the GL thread, so the script runs later and its result is
        // only logged, never returned.
        this.mActivity.runOnGLThread(() -> {
            Log.i("CallJsHelper eval js", js);
            String result = Cocos2dxJavascriptJavaBridge.evalString(js);
            // Concatenating with "" makes a null result log as "null" instead of failing.
            Log.i("CallJsHelper eval result", result + "");
        });

    }
}

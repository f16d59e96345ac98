/*
 * Starts the Cocos2d-x game activity and builds the native side around it. It publishes itself
 * through getActivity, sets up the JS bridge, adds a full-screen overlay frame for large text,
 * creates the native-call and payment handlers, then starts Facebook and AppsFlyer. Activity
 * results are passed to handlers registered per request code, and AppsFlyer conversion outcomes go
 * on to AFConversionData.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.cynelio.pinball.R;
import com.cynelio.pinball.apppflyer.AFConversionData;
import com.cynelio.pinball.js.calljs.CallJs;
import com.cynelio.pinball.js.jscall.NativeCom;
import com.cynelio.pinball.js.jscall.NativePay;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.Map;

/**
 * The app's start: joins the JS bridge, the native calls, payments, Facebook and AppsFlyer.
 */
public class AppActivity extends Cocos2dxActivity implements AppsFlyerConversionListener {

    public interface ActivityResultHandler {
        void handActivityResult(int resultCode, Intent data);
    }

    /**
     * Set in each onCreate and never cleared here, so getActivity returns the most recently
     * created instance, or null before the first one.
     */
    private static AppActivity sActivity;
    /**
     * Keyed by request code; registering again under the same code replaces the earlier handler.
     */
    private final SparseArray<ActivityResultHandler> resultHandlers = new SparseArray<>();
    private AppEventsLogger mFBLogger;

    public static AppActivity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the bridge and handlers below are built, so getActivity already returns
        // this instance while they are set up.
        sActivity = this;

        CallJs.init(this);
        // Added over the game's content view after super.onCreate, so it is the content view's
        // last child; NativeCom receives it to host the large-text label.
        FrameLayout largeTextFrame = new FrameLayout(this);
        addContentView(largeTextFrame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        new NativeCom(this, largeTextFrame);
        new NativePay(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        mFBLogger = AppEventsLogger.newLogger(this);

        // init must come before start; passing this activity as the listener sends conversion
        // results to onConversionDataSuccess and onConversionDataFail below.
        AppsFlyerLib.getInstance().init(getString(R.string.af_dev_key), this, getApplication());
        AppsFlyerLib.getInstance().start(this);
    }

    public void setActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        resultHandlers.put(requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The superclass sees every result first; a request code with no registered handler is
        // then ignored.
        ActivityResultHandler handler = resultHandlers.get(requestCode);
        if (handler != null) {
            handler.handActivityResult(resultCode, data);
        }
    }

    public AppEventsLogger getmFBLogger() {
        return mFBLogger;
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        AFConversionData.conversionData(conversionData);
    }

    @Override
    public void onConversionDataFail(String error) {
        AFConversionData.conversionDataFail();
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attribution) {
    }

    @Override
    public void onAttributionFailure(String error) {
    }
}

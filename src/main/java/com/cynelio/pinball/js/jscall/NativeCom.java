/*
 * Static entry points that the JavaScript side calls by name, each taking one string that is often
 * a JSON object. The constructor stores the activity and the text frame in static fields, so it
 * must run before the methods that read them. Results that need no waiting are returned directly
 * as strings or ints. The Google login result comes back later through NativeCallJs.jsCallback,
 * which echoes the caller's parameters so the `_cbID` in them reaches the right JS callback. Other
 * methods forward to AppsFlyer, the Facebook event logger, the clipboard, the vibrator and
 * NativePay.
 */
package com.cynelio.pinball.js.jscall;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.cynelio.pinball.ULargeTextView;
import com.cynelio.pinball.apppflyer.AFConversionData;
import com.cynelio.pinball.google.LoginWithGoogle;
import com.lib.amir.call.NativeCallJs;
import com.lib.amir.helper.JSONHelper;
import com.lib.amir.helper.MapHelper;
import com.lib.amir.util.ScreenAdaptiveHelper;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

public class NativeCom {

    /**
     * Null until an instance is constructed. Several methods call it outside any try block, so
     * calling them earlier throws.
     */
    public static AppActivity mActivity;
    private static FrameLayout showTextFrame;
    /**
     * Created on the first displayLargeText call and reused afterwards.
     */
    private static ULargeTextView showText;

    /**
     * Each new instance overwrites both static fields, so the most recently constructed activity
     * and frame are the ones used.
     */
    public NativeCom(AppActivity context, FrameLayout showTextFrame_) {
        mActivity = context;
        showTextFrame = showTextFrame_;
    }

    public static void getMediaChannel(String param) {
        AFConversionData.getMediaChannel(param);
    }

    /**
     * The argument is ignored; the height comes from the stored activity.
     */
    public static int getstatusBarHeight(String param) {
        return ScreenAdaptiveHelper.getstatusBarHeight(mActivity);

    }

    /**
     * Returns this app's own package versionName, not the Android release. Any failure, including
     * no activity stored yet, yields an empty string.
     */
    public static String osVersion(String param) {
        String versionName = "";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = mActivity.getPackageManager();
            // 读取当前应用包的版本名
            PackageInfo packInfo = packageManager.getPackageInfo(mActivity.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionName = packInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * The original parameters are passed through to jsCallback only to carry the caller's `_cbID`.
     * When an account is returned, the code is forced to 0 and the profile fields are sent.
     * Otherwise an empty map goes back with whatever code the login produced.
     */
    public static void googleLogin(String parameters) {
        LoginWithGoogle.getInstance().login((resultCode, account) -> {
            Map<String, Object> resp = new HashMap<String, Object>();
            if (account != null) {
                String photoUrl = "";
                Uri photoUrlUri = account.getPhotoUrl();
                if (photoUrlUri != null) {
                    // A missing photo is sent as an empty string rather than omitted.
                    photoUrl = photoUrlUri.toString();
                }

                resp.put("email", account.getEmail());
                resp.put("id", account.getId());
                resp.put("photoUrl", photoUrl);
                resp.put("displayName", account.getDisplayName());
                resp.put("familyName", account.getFamilyName());
                resp.put("givenName", account.getGivenName());
                resultCode = 0;
            }
            NativeCallJs.getInstance().jsCallback(parameters, resp, resultCode);
        });
    }

    /**
     * Returns JSON-array text such as "[1080,1920]". It reads the activity through
     * AppActivity.getActivity(), so it does not depend on the constructor.
     */
    public static String getScreenSize(String parameters) {
        Point size = new Point();
        AppActivity.getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        return "[" + size.x + "," + size.y + "]";
    }

    public static String getCountryCode(String parameters) {
        try {
            String deviceLang;
            // From API 24 the configuration holds a locale list, and the first entry is the
            // primary locale. Older versions expose a single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                deviceLang = AppActivity.getActivity().getResources().getConfiguration().getLocales().get(0)
                        .getCountry();
            } else {
                deviceLang = AppActivity.getActivity().getResources().getConfiguration().locale.getCountry();
            }
            return deviceLang;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was thrown. A locale that simply has no country returns
        // an empty string instead.
        return "hk";
    }

    /**
     * Expects JSON such as {"event":"x","withAF":1,"values":{...}}. The same event goes to
     * AppsFlyer only when withAF is above 0, and always to Facebook when its logger exists. Any
     * exception is printed and the event is dropped.
     */
    public static void logEvent(String parameters) {
        try {
            Map<String, Object> param = JSONHelper.parseObject(parameters);
            Map<String, Object> values;
            if (param.containsKey("values")) {
                values = (Map<String, Object>) param.get("values");
            } else {
                values = null;
            }
            String key = MapHelper.getString(param, "event");
            boolean withAF = MapHelper.getInt(param, "withAF") > 0;
            // Price defaults to 20 when absent. It is used only for the AppsFlyer purchase event.
            float price = MapHelper.getFloat(values, "price", 20);
            String userId = MapHelper.getString(values, "userId");
            // Facebook统计事件参数
            Bundle bundle = new Bundle();
            if (values != null) {
                for (String vkey : values.keySet()) {
                    // Each value is sent to Facebook as its toString text. A null value throws
                    // here, and the outer catch then drops the event for both services.
                    bundle.putString(vkey, values.get(vkey).toString());
                }
            }
            // appsflyer统计事件
            if (withAF) {
                // Purchases get a fixed event shape: currency code BRL, revenue from price, and
                // the user id. Other events pass the values map as given, or an empty map.
                if (key.equals("af_purchase")) {
                    Map<String, Object> eventValues = new HashMap<String, Object>();
                    eventValues.put("af_currency", "BRL");
                    eventValues.put("af_revenue", price);
                    eventValues.put("af_customer_user_id", userId);
                    AppsFlyerLib.getInstance().logEvent(mActivity, "af_purchase", eventValues);
                } else {
                    Map<String, Object> eventValues;
                    if (values == null) {
                        eventValues = new HashMap<String, Object>();
                    } else {
                        eventValues = values;
                    }
                    AppsFlyerLib.getInstance().logEvent(mActivity, key, eventValues);
                }
            }
            // Facebook统计事件
            AppEventsLogger logger = mActivity.getmFBLogger();
            if (logger != null) {
                // Two keys are renamed to Facebook standard events and logged without parameters.
                // Every other key is logged under its own name with the bundle.
                if ("facebook_registration".equals(key)) {
                    logger.logEvent("fb_mobile_complete_registration");
                } else if ("facebook_tutorial".equals(key)) {
                    logger.logEvent("fb_mobile_tutorial_completion");
                } else {
                    logger.logEvent(key, bundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the AppsFlyer UID with a prefix, e.g. "abc" becomes "AppsFlyerUID_abc". It returns
     * "" when the UID is null and null when the call throws; getAFUID returns the raw value
     * instead.
     */
    public static String getDeviceId(String parameters) {
        String deviceId = null;
        try {
            deviceId = AppsFlyerLib.getInstance().getAppsFlyerUID(AppActivity.getActivity());
            if (deviceId != null) {
                return "AppsFlyerUID_" + deviceId;
            }
        } catch (final Exception e) {
            Log.e("JSNative", e.toString());
            return null;
        }

        return "";
    }

    public static String getAFUID(String parameters) {
        String deviceId = null;
        try {
            deviceId = AppsFlyerLib.getInstance().getAppsFlyerUID(AppActivity.getActivity());
        } catch (final Exception e) {
            Log.e("JSNative", e.toString());
        }

        return deviceId;
    }

    /**
     * A userId of 0 or less leaves both AppsFlyer and the payment user info unchanged. Otherwise
     * the id is set as the AppsFlyer customer id in decimal text and passed with the URL and
     * unique id to the payment helper.
     */
    public static void setUserInfo(String parameters) {
        Map<String, Object> param = JSONHelper.parseObject(parameters);
        long userId = MapHelper.getLong(param, "userId");
        String payVerifyUrl = MapHelper.getString(param, "payVerifyUrl");
        String uniqueId = MapHelper.getString(param, "uniqueId");
        if (userId <= 0) {
            return;
        }
        AppsFlyerLib.getInstance().setCustomerUserId("" + userId);
        NativePay.saveUserInfo(userId, payVerifyUrl, uniqueId);
    }

    public static String store(String parameters) {
        return "GooglePlay";
    }

    /**
     * The argument is the raw text to copy, not JSON. The clipboard is set on the UI thread.
     */
    public static void pasteboardSet(String content) {
        mActivity.runOnUiThread(() -> {
            try {
                ClipboardManager clipboardManager = (ClipboardManager) mActivity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, content);
                clipboardManager.setPrimaryClip(clip);
            } catch (final Exception e) {
                Log.e("pasteboardSet:", e.toString());
            }

        });
    }

    /**
     * The argument is ignored.
     */
    public static void vibrate(String content) {
        try {
            Vibrator vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            // A 2 ms pulse at amplitude 200 on the 1 to 255 scale. VibrationEffect exists from API
            // 26. Older versions take the length alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createOneShot(2, 200);
                vib.vibrate(effect);
            } else {
                vib.vibrate(2);
            }
        } catch (final Exception e) {
            Log.e("vibrate:", e.toString());
        }
    }

    /**
     * Runs on the UI thread because it creates and updates a view. The view attaches to the frame
     * given to the constructor.
     */
    public static void displayLargeText(final String str){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (showText==null){
                    showText = new ULargeTextView(showTextFrame,mActivity);
                }
                showText.show(str);
            }
        });
    }

    /**
     * Returns the package name, or an empty string if it cannot be read.
     */
    public static String getAppId(String parameters) {
        String appId = "";
        try {
            appId = AppActivity.getActivity().getPackageName();
        } catch (Exception e) {

        }
        return appId;

    }

    /**
     * The SIM operator string is the mobile country code followed by the network code, so the
     * first three digits are kept, e.g. "72405" gives "724". A string of three or fewer
     * characters, or no SIM, returns "".
     */
    public static String getMobileCountryCode(String parameters) {
        String mcc = "";
        try {
            TelephonyManager telManager = (TelephonyManager) AppActivity.getActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telManager.getSimOperator();
            if (operator != null && operator.length() > 3) {
                mcc = operator.substring(0, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mcc;
    }
}

package com.lib.amir.util;

import android.content.Context;
import android.content.res.Resources;

public class ScreenAdaptiveHelper {

    /**
     * The framework's status bar height in pixels, 0 when the device has none.
     */
    public static int getstatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}

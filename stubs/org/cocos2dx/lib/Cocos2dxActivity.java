/*
 * Stand-in for the Cocos2d-x engine's activity, which no registry serves. The engine's GL
 * thread is not rebuilt: runOnGLThread hands the work to the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}

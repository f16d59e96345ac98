/*
 * Stand-in for the GetApps referrer listener that AppsFlyer's classes name and no registry
 * serves. Only the interface, so that the JVM's verifier passes; no referrer client exists here.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}

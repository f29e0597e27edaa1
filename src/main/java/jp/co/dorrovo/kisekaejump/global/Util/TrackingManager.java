/*
 * Sends screen-view events to Firebase Analytics through one lazily created instance; each event
 * carries the screen name and a fixed version string and is logged with the analytics object held
 * by AppDelegate.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.os.Bundle;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;

public class TrackingManager {
    //----------------------------------------------------------------
    // define
    //----------------------------------------------------------------
    // FirebaseAnalytics
    private static final String SCREEN_EVENT_NAME = "スクリーン";
    private static final String SCREEN_EVENT_PARAM_ACTIVE_SCREEN_NAME = "active_screen_name";
    private static final String SCREEN_EVENT_PARAM_APP_VERSION = "app_version";

    //----------------------------------------------------------------
    // member
    //----------------------------------------------------------------
    private static TrackingManager instance;

    //----------------------------------------------------------------
    // function
    //----------------------------------------------------------------
    public static TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    private TrackingManager() {
    }

    //----------------------------------------------------------------
    // Firebase Analytics
    //----------------------------------------------------------------
    /**
     * Screenトラッキング送信（FirebaseAnalytics）
     */
    public void sendScreenTracking(final String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString(SCREEN_EVENT_PARAM_ACTIVE_SCREEN_NAME, screenName);
        // The version sent is this literal, not one read from the installed package.
        bundle.putString(SCREEN_EVENT_PARAM_APP_VERSION, "1.0.18");
        // Every screen is logged under the same event name and told apart by the
        // active_screen_name parameter.
        AppDelegate.getInstance().getFirebaseAnalytics().logEvent(SCREEN_EVENT_NAME, bundle);
    }
}

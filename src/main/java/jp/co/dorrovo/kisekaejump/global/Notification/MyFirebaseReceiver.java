/*
 * Handles a tap on a push notification, which arrives as a broadcast whose "url_scheme" extra
 * holds the pushed url. If the app is marked active, ExternalSchemeUtil turns the scheme into an
 * intent. That intent is either started directly or, when it carries a popup web view URL, shown
 * as a PopWebView over the current activity. Otherwise the app's launch intent is started and the
 * same extra is passed on.
 */
package jp.co.dorrovo.kisekaejump.global.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Common.PopWebView;
import jp.co.dorrovo.kisekaejump.global.Util.ExternalSchemeUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 * 通知タップ時の処理を行います。
 */
public class MyFirebaseReceiver extends BroadcastReceiver {

    private static final String TAG = "Kise_MyFirebaseReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isForeground = AppDelegate.getInstance().isAppActive;
        if (isForeground) {
            // 起動してる
            startActivity(context, intent);
            LogUtil.d(TAG, "Intent:起動している状態");
        } else {
            // 起動してない
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // CLEAR_TOP on the package launch intent brings the app's entry activity back to the
            // top, and the scheme goes with it as the "url_scheme" extra, which may be null.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("url_scheme", intent.getStringExtra("url_scheme"));
            context.startActivity(launchIntent);
            LogUtil.d(TAG, "Intent:起動していない状態");
        }
    }

    /**
     * 通知からの画面遷移を構築します。
     */
    private void startActivity(Context context, Intent intent) {
        String scheme = intent.getStringExtra("url_scheme");
        Intent nextIntent = ExternalSchemeUtil.createIntentFromScheme(context, scheme);
        // If ExternalSchemeUtil returns null, the tap does nothing while the app is active.
        if (nextIntent != null) {
            String url = nextIntent.getStringExtra(ExternalSchemeUtil.POPUP_WEBVIEW_URL_KEY);
            // An intent without the popup web view URL extra is started as a normal screen change.
            if (url == null) {
                context.startActivity(nextIntent);
            } else {
                LogUtil.d(TAG, "popupWebviewUrl:" + url);

                // The popup is built on the current activity's context, and when none is recorded
                // the tap only writes a log line.
                Context currentContext = AppDelegate.getInstance().getCurrentActivityContext();
                if (currentContext != null) {
                    PopWebView popWebView = new PopWebView(currentContext, url);
                    popWebView.setViewToWindowManager();
                } else {
                    LogUtil.d(TAG, "CurrentActivityContextがnull");
                }
            }
        }
    }
}

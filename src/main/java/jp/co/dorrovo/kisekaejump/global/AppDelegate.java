/*
 * Holds app-wide state for the process: a static reference to the running Application, a Firebase
 * Analytics instance, the Activity context last registered by BaseActivity, a public launch flag
 * read by ReceiveDataActivity, and a timestamp used to ignore repeated taps. The static reference
 * is set in onCreate, so getInstance returns null before then.
 */
package jp.co.dorrovo.kisekaejump.global;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class AppDelegate extends Application {

    private final static String TAG = "Kise_AppDelegate";

    private static AppDelegate app = null;
    /**
     * Minimum gap in milliseconds between two taps that isClickEvent accepts.
     */
    private final static long DELAY_TIME = 1000; // ダブルタップガード タップ間隔

    private long touchedOldTime = 0; // ダブルタップガード 前回実行時間
    public boolean isAppActive = false; // アプリの起動判定（起動時URLスキーマ対策）

    private FirebaseAnalytics firebaseAnalytics = null;

    private Context currentActivityContext = null; // 現在開いているActivityのContext情報


    public static AppDelegate getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.v(TAG, "--- onCreate() in ---");

        app = this;

        // Obtain the FirebaseAnalytics instance. google analytics util
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public void setCurrentActivityContext(Activity activity) {
        currentActivityContext = activity;
    }

    public Context getCurrentActivityContext() {
        return this.currentActivityContext;
    }

    /**
     * Stores now as the last tap without any check, so an isClickEvent call within the next second
     * returns false.
     */
    public void setTouchedOldTime() {
        touchedOldTime = System.currentTimeMillis();
    }

    /**
     * Accepts a tap only if DELAY_TIME has passed since the stored time; e.g. stored 10000, now
     * 10400 gives 400 < 1000, so it returns false and keeps the old time, rejecting taps until a
     * full second after the last accepted one.
     */
    public boolean isClickEvent() {

        long currentTime = System.currentTimeMillis();
        long diffTime = currentTime - touchedOldTime;
        LogUtil.d(TAG, "前回のタッチイベントからの時間差 = " + diffTime);

        if(diffTime < DELAY_TIME) {
            LogUtil.d(TAG, "タッチイベント連続実行！！");
            return false;
        }
        touchedOldTime = currentTime;
        return true;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

}

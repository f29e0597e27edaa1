/*
 * Runs the review-prompt state machine kept in the "DataSave" preferences and shows ReviewPopView
 * when the state reaches 1. update first advances the state from the caller's time, then reads it
 * back and attaches a lazily created overlay if it is 1. The states are 0 unset, 1 prompting, 2
 * reviewed, 3 waiting until reviewPopDate, and 4 declined. ReviewPopView's buttons write 2, 3 and
 * 4.
 */
package jp.co.dorrovo.kisekaejump.global.Review;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReviewUpdateTimer {
    /**
     * Created on first need and then reused, so repeated updates attach the same overlay instead
     * of building new ones.
     */
    private ReviewPopView reviewPopView;
    private Context context;

    public ReviewUpdateTimer(Context context) {
        this.context = context;
    }

    /**
     * レビューの状態を更新し、必要ならポップを表示する
     */
    public void update(Calendar currentTime) {
        updateReviewStat(currentTime);
        SharedPreferences pref = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        int reviewStat = pref.getInt("reviewStat", 0);
        if (reviewStat == 1) { //ポップ表示

            if(reviewPopView == null) {
                reviewPopView = new ReviewPopView(context);
            }
            // Runs on every update while the state is 1, and returns early if the overlay is
            // already showing.
            reviewPopView.setViewToWindowManager();
        }
    }

    /**
     * レビューの状態を更新
     */
    private void updateReviewStat(Calendar currentTime) {
        SharedPreferences pref = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        int reviewStat = pref.getInt("reviewStat", 0); //未初期化は初回と判断
        Calendar calendar = new GregorianCalendar();
        Date nowDate = currentTime.getTime();
        // On first run, the first prompt is scheduled 24 hours after the given time.
        if (reviewStat == 0) {
            //初回起動時

            final SharedPreferences.Editor editor = pref.edit();
            editor.putString("reviewVersion", "1.0.18");
            calendar.setTime(nowDate);
            calendar.add(Calendar.SECOND, 86400); //24時間後
            editor.putLong("reviewPopDate", calendar.getTimeInMillis()); //ミリ秒で保存
            editor.putInt("reviewStat", 3); //待つ
            editor.apply();
        } else if (reviewStat == 1) {
            //ポップしているとき
            //何もしない
        } else if (reviewStat == 2) {
            //いいねポップを受け取り済みのとき

            //アップデート時
            String savedVersion = pref.getString("reviewVersion", "");
            // This is a plain string comparison. An empty saved value counts as older, since
            // "1.0.18".compareTo("") is 6. "1.0.17" is also older, because '8' > '7'. Either case
            // re-arms a 24-hour wait.
            if ("1.0.18".compareTo((null == savedVersion) ? "0" : savedVersion) > 0) {
                final SharedPreferences.Editor editor = pref.edit();
                editor.putString("reviewVersion", "1.0.18");
                calendar.setTime(nowDate);
                calendar.add(Calendar.SECOND, 86400);
                editor.putLong("reviewPopDate", calendar.getTimeInMillis());
                editor.putInt("reviewStat", 3); //待つ
                editor.apply();
            }
        } else if (reviewStat == 3) {
            //待っている状態のとき

            //アップデート時
            String savedVersion = pref.getString("reviewVersion", "");
            if ("1.0.18".compareTo((null == savedVersion) ? "0" : savedVersion) > 0) {
                final SharedPreferences.Editor editor = pref.edit();
                editor.putString("reviewVersion", "1.0.18");
                calendar.setTime(nowDate);
                calendar.add(Calendar.SECOND, 86400);
                editor.putLong("reviewPopDate", calendar.getTimeInMillis());
                editor.putInt("reviewStat", 3); //待つ
                editor.apply();
                // Returning here skips the due-date check, so the fresh wait is not tested in this
                // pass.
                return;
            }
            // A missing date reads as 0, which any real current time exceeds, so the prompt is due
            // at once.
            long reviewPopDate = pref.getLong("reviewPopDate", 0); //0未設定は即時ポップと判断

            // ret ends as -1 before the due time and as 0 or 1 at or after it. For example, with
            // reviewPopDate 1000 and now 1000, ret is 0, so the state moves to 1.
            int ret = 1;
            if (nowDate.getTime() < reviewPopDate) {
                ret = -1;
            } else if (nowDate.getTime() == reviewPopDate) {
                ret = 0;
            }
            if (0 <= ret) {
                final SharedPreferences.Editor editor = pref.edit();
                editor.putInt("reviewStat", 1);
                editor.apply();
            }
        } else if (reviewStat == 4) {
            //いいねポップを受け取らないとき
            //何もしない
        }
    }
}

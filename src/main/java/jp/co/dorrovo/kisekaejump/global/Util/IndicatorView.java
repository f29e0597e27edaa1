/*
 * Builds a full-screen overlay, a half-transparent black layer with a centred progress bar, and
 * adds it to or removes it from the window manager on demand. The constructor prepares the layout
 * and window parameters once. The show and remove methods are meant to be called in pairs on the
 * same instance; adding twice or removing a view that is not attached is only logged.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.co.dorrovo.kisekaejump.global.R;

public class IndicatorView {

    private static final String TAG = "Kise_IndicatorView";
    private FrameLayout layout;
    private LayoutParams windowParams;
    private WindowManager wm;

    public IndicatorView(Context context, int width, int height) {

        // オーバーレイ用のレイアウトを作る
        layout = new FrameLayout(context);

        // ウィンドウの設定
        windowParams = new LayoutParams();
        // Type and flags keep their LayoutParams defaults. Only position, full size and a
        // translucent format are set, so the dim layer lets the screen below show through.
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = LayoutParams.MATCH_PARENT;
        windowParams.height = LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.TRANSLUCENT;

        View translucentView = new View(context);
        // Alpha 128 of 255 gives roughly 50% black over the screen.
        translucentView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        FrameLayout.LayoutParams layoutParams
                = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        translucentView.setLayoutParams(layoutParams);
        layout.addView(translucentView);

        // ProgressBarを中央に配置する
        try {
            // Inflating needs an Activity context; with any other context the cast throws and is
            // caught, leaving only the dim layer with no spinner. Inflating with layout as parent
            // but not attaching it yields FrameLayout.LayoutParams, which the next cast relies on.
            ProgressBar progressBar = (ProgressBar) ((Activity) context).getLayoutInflater().inflate(R.layout.progress_bar_layout, layout, false);
            FrameLayout.LayoutParams progressBarLayoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
            progressBarLayoutParams.gravity = Gravity.CENTER;
            // width and height are applied as pixels and override the size in the layout file.
            progressBarLayoutParams.width = width;
            progressBarLayoutParams.height = height;
            layout.addView(progressBar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setViewToWindowManager() {
        try {
            // Adding a view that is already attached throws; the error is logged and the call has
            // no further effect.
            wm.addView(layout, windowParams);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    public void removeViewFromWindowManager() {
        try {
            // Removing a view that is not attached throws and is only logged.
            wm.removeView(layout);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }
}

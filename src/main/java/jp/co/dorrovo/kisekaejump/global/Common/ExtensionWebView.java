/*
 * A WebView that calls the registered callback each time scrolling reaches the bottom, less an
 * optional margin. onScrollChanged compares the bottom of the visible area with the scroll range.
 * isScrolledEnd keeps the callback from firing again until the view scrolls back above the
 * threshold, which re-arms it.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 拡張WebView
 * スクロール位置を監視し, 底辺へスクロールしたタイミングでコールバックを呼び出す
 */
public class ExtensionWebView extends WebView {

    /** スクロール完了判定後のコールバック */
    public interface OnScrollCallback {
        /**
         * onScrolledEnd
         * スクロール完了判定後のコールバック
         */
        void onScrolledEnd();
    }

    /** スクロール完了判定後のコールバック */
    private OnScrollCallback onScrollCallback;

    /** 下部のマージン値 */
    private int scrolledEndThreshold = 0;

    /** スクロール完了判定済みフラグ */
    private boolean isScrolledEnd = false;

    public ExtensionWebView(Context context) {
        super(context);
    }

    public ExtensionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtensionWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setOnScrollCallback
     * スクロール完了判定後コールバックの設定
     * @param callback
     */
    public void setOnScrollCallback(OnScrollCallback callback) {
        this.onScrollCallback = callback;
    }

    /**
     * setScrolledEndThreshold
     * 下部のマージンの設定 スクロール完了判定時に使用
     * @param threshold
     */
    public void setScrolledEndThreshold(int threshold) {
        // Negative values are clamped to 0, so the end check never needs scrolling past the real
        // end.
        this.scrolledEndThreshold = (threshold > 0) ? threshold : 0;
    }

    /**
     * getComputeVerticalScrollRange
     * 縦のスクロール範囲を取得
     * @return
     */
    public int getComputeVerticalScrollRange() {
        // Exposes the protected computeVerticalScrollRange to code outside the view.
        return computeVerticalScrollRange();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (onScrollCallback != null) {
            // Fires when top plus visible height comes within the threshold of the range. For
            // example, with range 2000, threshold 100 and extent 800, any t of 1100 or more counts
            // as the end.
            if (computeVerticalScrollRange() - scrolledEndThreshold <=  t + computeVerticalScrollExtent()) {
                if (!isScrolledEnd) {
                    isScrolledEnd = true;
                    onScrollCallback.onScrolledEnd();
                }
            } else {
                // The reset only happens while a callback is set. With none set, the flag keeps
                // its last value.
                isScrolledEnd = false;
            }
        }
    }
}

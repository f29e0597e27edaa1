/*
 * A ScrollView that forwards scroll changes to one ScrollViewListener. It skips events where any
 * old or new coordinate is negative, as during overscroll bounce, and events whose position equals
 * the last one forwarded. lastX and lastY update only when an event is forwarded.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

	private int lastY = 0;
	private int lastX = 0;

	// スクロール時に発火するリスナークラス
	private ScrollViewListener scrollViewListener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 *  スクロール時に発火するリスナークラス
	 *  setter用メソッド
	 */
	public void setOnScrollViewListener(ScrollViewListener l) {
		this.scrollViewListener = l;
	}

	/*
	 *（独自）スクロールリスナー
	 *  継承元を基準に独自実装のpublicメソッドを拡張
	 */
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {

		super.onScrollChanged(x, y, oldx, oldy);

		//リスナークラスが生成している時のみ監視、前回ポジションを保持、前回、現在のポジションが0未満(バウンズ発生)の場合は除外
		if(this.scrollViewListener != null && y >= 0 && oldy >= 0 && x >= 0 && oldx >= 0) {
			// Compares with the last forwarded position rather than oldx and oldy. Both start at
			// 0, so an event reporting (0, 0) before any forwarded scroll is dropped.
			if(lastY != y || lastX != x) {
				lastX = x;
				lastY = y;
				scrollViewListener.onScrollChanged(x, y, oldx, oldy);
			}
		}
	}

	public interface ScrollViewListener {
		void onScrollChanged(int x, int y, int oldx ,int oldy);
	}
}

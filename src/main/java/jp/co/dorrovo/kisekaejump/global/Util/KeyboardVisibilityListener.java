/*
 * Watches every global layout pass of a root view and tells the listener whether the keyboard is
 * shown, but only when that state changes.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import jp.co.dorrovo.kisekaejump.global.Search.OnKeyboardVisibilityListener;

public class KeyboardVisibilityListener {
	public static void setListener(final View activityRootView, final OnKeyboardVisibilityListener listener) {
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// The Rect is reused across layout passes. wasOpend starts false, so the first report
			// comes only when the keyboard first opens.
			private final Rect r = new Rect();
			boolean wasOpend = false;

			@Override
			public void onGlobalLayout() {
				activityRootView.getWindowVisibleDisplayFrame(r);
				// 画面の高さと表示領域の差が100pxを超えたらキーボード表示中とみなす
				boolean isOpend = (activityRootView.getRootView().getHeight() - r.height()) > 100;

				// Layout passes fire often; comparing with the last state means each open or close
				// is reported once.
				if (isOpend == wasOpend) {
					return;
				}

				wasOpend = isOpend;

				listener.onVisibilityChanged(isOpend);
			}
		});
	}
}

/*
 * Single callback that reports, as a boolean, whether something became visible.
 */
package jp.co.dorrovo.kisekaejump.global.Search;

public interface OnKeyboardVisibilityListener {

    void onVisibilityChanged(boolean visible);
}

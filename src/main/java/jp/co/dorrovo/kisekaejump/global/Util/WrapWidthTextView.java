/*
 * Measures in two passes: first as a normal TextView, then, for text of two or more lines, again
 * at an exact width equal to its widest line plus compound padding.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

/**
 * A TextView whose width wraps its text. A plain TextView that breaks its text into several lines
 * takes all the width it is offered; this one narrows to its widest line, so centring it centres
 * the text.
 */
public class WrapWidthTextView extends TextView {

    public WrapWidthTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        // With no layout yet, or zero or one line, the first measurement is kept.
        if (layout == null || layout.getLineCount() < 2) {
            return;
        }
        float maxLineWidth = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            maxLineWidth = Math.max(maxLineWidth, layout.getLineWidth(i));
        }
        int width = (int) Math.ceil(maxLineWidth) + getCompoundPaddingLeft() + getCompoundPaddingRight();
        // Only a narrower width is applied, so the view never grows past what the first pass
        // allowed.
        if (width < getMeasuredWidth()) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}

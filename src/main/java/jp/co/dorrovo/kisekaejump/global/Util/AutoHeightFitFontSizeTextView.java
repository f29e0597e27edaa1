/*
 * TextView that, after every layout pass, lowers its text size by 1 px at a time until the number
 * of lines times the font's line spacing fits the view height, stopping at 5 px.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 何行になってもテキストがTextViewにおさまるように文字サイズを自動調整するTextView
 */
public class AutoHeightFitFontSizeTextView  extends TextView {
    private static final float MIN_TEXT_SIZE = 5;

    private Paint paint = new Paint();

    public AutoHeightFitFontSizeTextView(Context context) {
        super(context);
    }

    public AutoHeightFitFontSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHeightFitFontSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the line spacing of the internal Paint at the size the last resize left it; before
     * the first layout the Paint still has its default size.
     */
    public float getFontHeight() {
        return this.paint.getFontMetrics(null);
    }

    private void resize() {
        int h = getHeight();

        float textSize = getTextSize();

        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(this.getTypeface());
        paint.setTextSize(textSize);

        // Lines are counted only at "\n", so automatic wrapping is not counted and split drops
        // trailing empty lines. Example: a 90 px tall view with three lines keeps shrinking until
        // the line spacing is 30 px or less.
        int lineNumber = this.getText().toString().split("\n").length;
        float textHeight = paint.getFontMetrics(null);
        while (h < (int) (textHeight * lineNumber)) {
            if (MIN_TEXT_SIZE >= textSize) {
                textSize = MIN_TEXT_SIZE;
                break;
            } else {
                textSize--;
                paint.setTextSize(textSize);
                textHeight = paint.getFontMetrics(null);
            }
        }
        // Set in pixels to match getTextSize. The size is only ever reduced here, so a later
        // layout starts from the shrunken size and the text does not grow back if the view gets
        // taller.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        resize();
    }
}

/*
 * TextView that, after every layout pass, measures its whole text as a single line and lowers the
 * text size by 1 px at a time until that width fits the view, stopping at 5 px.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 横幅にテキストが収まらない場合、テキストが収まるようにテキストサイズを自動調整するTextView
 */
public class AutoWidthFitFontSizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 5;

    public AutoWidthFitFontSizeTextView(Context context) {
        super(context);
    }

    public AutoWidthFitFontSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void resize() {
        // 横幅を取得
        int w = getWidth();
        // テキストサイズを取得
        float currentTextSize = getTextSize();
        // テキストの横幅計算用のpaintオブジェクトを生成、各種値を設定
        Paint paint = new Paint();
        paint.setTextSize(currentTextSize);
        // テキストの横幅を求める
        float textWidth = paint.measureText(getText().toString());
        // テキスト自動リサイズ (横幅)
        while (w < textWidth) {
            // テキストサイズが下限に満たない場合は下限の値をセット
            if (MIN_TEXT_SIZE >= currentTextSize) {
                currentTextSize = MIN_TEXT_SIZE;
                break;
            } else {
                // テキストサイズを1下げる
                currentTextSize--;
                paint.setTextSize(currentTextSize);
                textWidth = paint.measureText(getText().toString());
            }
        }
        // テキストサイズを設定
        setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        resize();
    }

}

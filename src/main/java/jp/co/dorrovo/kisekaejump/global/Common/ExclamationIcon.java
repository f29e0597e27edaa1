/*
 * Draws a triangle outline with a filled "!" inside, sized to the view's own bounds. Color, stroke
 * width, glyph size, glyph offsets and typeface come from setters and are read at each onDraw.
 * Both constructors set up the same centered, antialiased Paint and a reusable Path.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 * 三角形の枠付きの「！」アイコン
 */
public class ExclamationIcon extends View {
    private final String EXCLAMAATION_CHARACTER = "!";
    private Path path;
    private Paint paint;
    private int color = Color.BLACK;
    /**
     * Glyph size in sp, converted to pixels at draw time.
     */
    private float exclamationSize = 5f;
    private float strokeWidth = 3f;
    private float exclamationOffsetX;
    private float exclamationOffsetY;

    public ExclamationIcon(Context context) {
        super(context);
        paint = new Paint();
        paint.setTextAlign(Align.CENTER);
        paint.setAntiAlias(true);
        path = new Path();
    }
    public ExclamationIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setTextAlign(Align.CENTER);
        paint.setAntiAlias(true);
        path = new Path();
    }


    /**
     * 「!」マークのフォントを設定するためのメソッド
     * @param typeface
     */
    public void setTypeface(Typeface typeface) {
        if (typeface != null) {
            this.paint.setTypeface(typeface);
        } else {
            LogUtil.e("ExclamationIcon", "setTypeface()  typefaceがnull");
        }
    }

    /**
     * The setters only store values; none of them calls invalidate, so a change shows at the next
     * redraw.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
    public void setExclamationSize(float exclamationSize) {
        this.exclamationSize = exclamationSize;
    }
    public void setColor(int color) {
        this.color = color;
    }

    public void setExclamationOffsetX(float exclamationOffsetX) {
        this.exclamationOffsetX = exclamationOffsetX;
    }

    public void setExclamationOffsetY(float exclamationOffsetY) {
        this.exclamationOffsetY = exclamationOffsetY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        // 前回描画分の三角形を消してから描き直す
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        // The apex is at top center, and the base corners are inset 1 px from each side on the
        // bottom edge.
        path.moveTo(getWidth()*0.5f, 0);
        path.lineTo(getWidth()-1, getHeight());
        path.lineTo(1, getHeight());
        path.close();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        canvas.drawLine(0, getHeight()-1.5f, getWidth(), getHeight()-1.5f, paint);

        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, exclamationSize, getResources().getDisplayMetrics());
        paint.setTextSize(size);
        paint.setStyle(Paint.Style.FILL);
        // Align.CENTER makes textX the glyph's horizontal center, and the offset shifts it left by
        // half its value. Example: width 40 and offsetX 4 give 18.
        float textX = (getWidth() - exclamationOffsetX)*0.5f;
        // textY is the baseline, kept above the base stroke. Example: height 40, stroke 3 and
        // offsetY 0 give 35.5.
        float textY = getHeight() - (strokeWidth + 1.5f) - exclamationOffsetY;
        canvas.drawText(EXCLAMAATION_CHARACTER, textX, textY, paint);
    }
}

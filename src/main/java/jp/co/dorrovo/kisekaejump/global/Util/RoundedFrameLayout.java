/*
 * Clips the drawing of its children to a rounded rectangle. onSizeChanged records the layout's
 * size and setCornerRadius sets the radius. rebuildPath turns both into one reused Path, and
 * dispatchDraw clips the canvas to that path.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * クラス名    ：RoundedFrameLayout
 * 概要        ：子Viewの描画を角丸にクリップするフレームレイアウト
 */

public class RoundedFrameLayout extends FrameLayout{
    //角丸の半径
    private int cornerRadius;
    //Path と Rect は再利用で別のメモリーを確保しないようにする
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundedFrameLayout(Context context) {
        super(context);
        setCornerRadius(0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCornerRadius(0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCornerRadius(0);
    }

    /**
     * Only a changed radius rebuilds the path and redraws. The rect stays empty until the first
     * size change, so the path is empty before layout.
     */
    public void setCornerRadius(int cornerSize) {
        if (cornerRadius != cornerSize) {
            cornerRadius = cornerSize;
            rebuildPath();
            invalidate();
        }
    }

    private void rebuildPath() {
        path.reset();
        // For a 200x100 layout with radius 16, the path covers 0,0 to 200,100 with each corner
        // rounded by a 16-pixel arc.
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        path.close();
    }

    @Override
    protected void onSizeChanged(int w, int h, int previousWidth, int previousHeight) {
        super.onSizeChanged(w, h, previousWidth, previousHeight);

        // FrameLayout サイズ変更によって角丸矩形を更新する
        rect.set(0, 0, w, h);
        rebuildPath();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Restoring to this count keeps the clip from affecting later drawing. The layout's own
        // background is drawn before dispatchDraw, so it is not clipped.
        int saveCount = canvas.save();

        // 角丸マスク
        canvas.clipPath(path);

        // メインコンテンツの描画
        super.dispatchDraw(canvas);

        canvas.restoreToCount(saveCount);
    }
}

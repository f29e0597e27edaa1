/*
 * Draws a row of small rounded dots that marks the current page of a paged view. setPageNum
 * rebuilds one dot per page and highlights the first. setPosition then repaints so the dot at the
 * given index gets the opaque background and the rest get a faint one of the same RGB. Both
 * backgrounds are built once in initialize, and every dot shares those two drawable instances.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PageIndicatorView extends LinearLayout {
    //=========================================================
    // define
    //=========================================================
    private int viewSize;
    private int marginX;
    private int marginY;
    /**
     * Half the dot size, so a square dot of viewSize pixels is drawn as a circle; integer division
     * rounds an odd size down, e.g. 7 gives 3.
     */
    private int cornerRadius;

    //=========================================================
    // variable
    //=========================================================
    private GradientDrawable darkGradientDrawable;    // 暗色の背景
    private GradientDrawable lightGradientDrawable;   // 明色の背景

    private ArrayList<View> dotViewAry; // ドットのView配列

    //==========================================================
    // constructor
    //==========================================================
    public PageIndicatorView(Context context) {
        // A color of -1 is 0xFFFFFFFF, so the default dots are white.
        this(context, -1);
    }

    public PageIndicatorView(Context context, int color) {
        super(context);
        // Defaults are dp values scaled by screen density: at density 2.0 each dot is 12 px wide
        // with 8 px on each side and no vertical margin.
        float scale = getResources().getDisplayMetrics().density;
        int viewSize = (int)(6 * scale);
        int marginX = (int)(4 * scale);
        int marginY = 0;
        initialize(color, viewSize, marginX, marginY);
    }

    public PageIndicatorView(Context context, int color, int viewSize, int marginX, int marginY) {
        super(context);
        initialize(color, viewSize, marginX, marginY);
    }

    private void initialize(int color, int viewSize, int marginX, int marginY) {
        this.viewSize = viewSize;
        this.cornerRadius = viewSize / 2;    // 角丸半径
        this.marginX = marginX;
        this.marginY = marginY;

        // R,G,B取得
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Alpha 51 of 255 is about 20% opacity for inactive dots; any alpha in the passed color is
        // ignored, and the current dot is fully opaque.
        int colorDark = Color.argb(51, red, green, blue);
        int colorLight = Color.argb(255, red, green, blue);

        // 暗色の背景
        darkGradientDrawable = new GradientDrawable();
        darkGradientDrawable.setColor(colorDark);
        darkGradientDrawable.setCornerRadius(cornerRadius);

        // 明色の背景
        lightGradientDrawable = new GradientDrawable();
        lightGradientDrawable.setColor(colorLight);
        lightGradientDrawable.setCornerRadius(cornerRadius);

        dotViewAry = new ArrayList<>();     // ドットのView配列
    }

    public void setPageNum(int pageCount) {
        // ドットのView作成
        this.removeAllViewsInLayout();
        dotViewAry.clear();

        for(int i = 0; i < pageCount; i++) {
            // ドット作成
            View view = new View(this.getContext());

            view.setBackground(darkGradientDrawable);
            LayoutParams params = new LayoutParams(viewSize,viewSize);
            params.setMargins(marginX, marginY, marginX, marginY);

            view.setLayoutParams(params);
            this.addView(view);

            dotViewAry.add(view);
        }
        setPosition(0);
    }

    public void setPosition(int position) {
        int pageCount = dotViewAry.size();
        // Out-of-range positions, including any position when there are no dots, leave the current
        // highlight unchanged.
        if(0 <= position && position < pageCount) {
            for (int i = 0; i < pageCount; i++) {
                if (i == position) {
                    dotViewAry.get(i).setBackground(lightGradientDrawable);
                } else {
                    dotViewAry.get(i).setBackground(darkGradientDrawable);
                }
            }
        }
    }
}

/*
 * Builds a history list row in code: a vertical LinearLayout holding a stretched image, a one-line
 * title, and a FrameLayout that stacks a subtitle, a small price icon and red price text. Each
 * size, margin and text size is a base pixel value multiplied by screenRate. The constructor only
 * creates and sizes the views, and leaves its protected fields for binding code to fill.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;

public class HistoryViewHolder extends RecyclerView.ViewHolder {
    protected CachedImageView image;
    protected TextView title;
    protected TextView subTitle;
    protected ImageView price;
    protected TextView priceText;

    public HistoryViewHolder(Context context, LinearLayout layout, float screenRate, float imageWidth, float imageHeight) {
        super(layout);
        // 全体レイアウト
        LinearLayout.LayoutParams historyParam = new LinearLayout.LayoutParams((int)(imageWidth * screenRate), LinearLayout.LayoutParams.WRAP_CONTENT);
        historyParam.setMargins((int)(10 * screenRate), (int)(10 * screenRate), 0, 0);
        
        layout.setLayoutParams(historyParam);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        this.image = new CachedImageView(context);
        // The image fills the row width and is imageHeight times screenRate tall. FIT_XY stretches
        // the bitmap to that box without keeping its aspect ratio.
        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(imageHeight * screenRate));
        this.image.setLayoutParams(imageParam);
        this.image.setScaleType(ImageView.ScaleType.FIT_XY);
        layout.addView(this.image);
        
        FrameLayout textLayout = new FrameLayout(context);
        LinearLayout.LayoutParams textlayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayout.setLayoutParams(textlayoutParam);
        
        this.title = new TextView(context);
        // COMPLEX_UNIT_PX makes 12 * screenRate a raw pixel size, so the text scales by the same
        // factor as the layout and not by the system font scale.
        this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * screenRate);
        this.title.setTextColor(Color.BLACK);

        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.title.setLayoutParams(titleParam);
        this.title.setMaxLines(1);
        this.title.setEllipsize(TextUtils.TruncateAt.END);

        layout.addView(this.title);
        
        this.subTitle = new TextView(context);
        this.subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * screenRate);
        this.subTitle.setTextColor(Color.BLACK);

        FrameLayout.LayoutParams subTitleParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.subTitle.setLayoutParams(subTitleParam);
        this.subTitle.setMaxLines(1);
        this.subTitle.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(this.subTitle);
 
        layout.addView(textLayout);
        
        this.price = new ImageView(context);
        // The price icon is a 12 * screenRate square, centered vertically in the frame. FIT_CENTER
        // keeps the drawable's proportions inside that square.
        FrameLayout.LayoutParams priceParam = new FrameLayout.LayoutParams((int)(12 * screenRate), (int)(12 * screenRate));
        priceParam.gravity = Gravity.CENTER_VERTICAL;
        this.price.setLayoutParams(priceParam);
        this.price.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        this.priceText = new TextView(context);
        this.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * screenRate);
        this.priceText.setTextColor(Color.RED);

        FrameLayout.LayoutParams priceTextParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.priceText.setLayoutParams(priceTextParam);
        this.priceText.setMaxLines(1);

        // A FrameLayout stacks its children from the top-left corner in the order they are added.
        // The subtitle, icon and price text therefore overlap, and priceText is drawn last, on
        // top.
        textLayout.addView(this.price);
        textLayout.addView(this.priceText);
    }
}

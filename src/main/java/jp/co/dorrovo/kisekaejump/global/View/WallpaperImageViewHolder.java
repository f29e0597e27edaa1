/*
 * Builds one wallpaper cell as a FrameLayout holding, in this order, a CachedImageView, a fully
 * transparent sample ImageView, and a 1 dp grey border. The border is added last, so it draws over
 * both. Cell width is 40% of the given width, and height scales by the aspect ratio UserData
 * reports for its resolution id. x stores the side inset that centres the sample, so the adapter
 * can reuse it.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;

/**
 *
 * RecyclerViewを利用するためにホルダーの生成
 * おすすめセクションの壁紙欄を表示する
 *
 */

public class WallpaperImageViewHolder extends RecyclerView.ViewHolder {

    protected FrameLayout wallpaperImageLayout;
    protected CachedImageView image;
    protected ImageView sample;

    /**
     * Side inset of the sample in pixels, read by WallpaperImageAdapter to place the sample at the
     * top on even positions.
     */
    protected int x;

    public WallpaperImageViewHolder(Context context, FrameLayout itemView, float screenRate, float width)
    {
        super(itemView);

        int bordorWidth =  ImageUtil.dpToPx(context,1);
        int resolusionId = UserData.getInstance().resolutionId;
        // width / 2.5 equals 0.4 * width, so dispHeight is about dispWidth times the aspect ratio;
        // width 1000 with ratio 2 gives 400 by 800.
        int dispWidth = (int)(width * 0.400f );
        int dispHeight = (int)( width * 1.0f/2.5f * UserData.getInstance().getAspectRatioHeightWithResolutionId(resolusionId)) ;

        wallpaperImageLayout = itemView;

        //縦横の調整
        LinearLayout.LayoutParams param= new LinearLayout.LayoutParams(dispWidth,dispHeight);
        // The cell size is fixed here, so every holder built from the same width and resolution id
        // has the same size.
        wallpaperImageLayout.setLayoutParams(param);

        image = new CachedImageView(context);
        image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        wallpaperImageLayout.addView(image);

        // Viewに枠の色、太さ、角丸を指定
        View border = new View(context);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(bordorWidth, Color.argb(255,170,170,170));
        drawable.setCornerRadius(0);

        // Viewに背景として枠を設定
        border.setBackground(drawable);

        //横幅・高さの指定
        LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(-1,-1);
        //レイアウトの指定
        layoutParams.setMargins(
                (int)(0),
                (int)(0),
                (int)(0),
                (int)(0));

        // -1 by -1 with zero margins makes the border cover the whole cell.
        border.setLayoutParams(layoutParams);

        sample= new ImageView(context);

        // Worked example with dispWidth 400 and dispHeight 800: sampleX 350, sampleY (int)(350 *
        // 0.17167382) = 60, x = 25, y = 800 - 25 - 60 = 715. The sample's bottom edge then sits x
        // above the cell bottom, the same as its side gaps.
        int sampleX = (int)(dispWidth * 0.875f);
        int sampleY = (int)(sampleX * 0.171673820f);
        x = (int)((dispWidth - sampleX )/2);
        int y = (int)(dispHeight - x - sampleY);

        //レイアウトの指定
        FrameLayout.LayoutParams paramSample = new FrameLayout.LayoutParams(sampleX,sampleY);
        paramSample.setMargins(
                x,
                y,
                (int)(0 * screenRate),
                0);
        sample.setLayoutParams(paramSample);

        sample.setImageResource(R.drawable.sample);
        // Alpha 0 makes the sample invisible while it still takes up its place in the layout.
        sample.setAlpha(0.0f);
        wallpaperImageLayout.addView(sample);
        // Added after the image and the sample so the border is drawn on top of both.
        wallpaperImageLayout.addView(border);
    }
}

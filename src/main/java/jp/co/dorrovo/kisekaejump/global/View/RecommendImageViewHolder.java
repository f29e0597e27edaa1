/*
 * Sizes a LinearLayout cell to 144 by 128 times rate, with left and top margins of 15 and 10 times
 * rate, and fills it with one CachedImageView stretched to the whole cell. For example, rate 2.0
 * gives a 288 by 256 cell with margins of 30 and 20; the int casts drop any fraction.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;

/**
 *
 * RecyclerViewを利用するためにホルダーの生成
 * おすすめセクションのアイコン欄を表示する
 *
 */

public class RecommendImageViewHolder extends RecyclerView.ViewHolder {

    protected LinearLayout recommendImageLayout;
    protected CachedImageView image;

    public RecommendImageViewHolder(Context context, LinearLayout itemView, float rate)
    {
        super(itemView);

        // Kept as a field so the size and the child view are applied to the same layout
        // RecyclerView holds.
        recommendImageLayout = itemView;

        //横幅・高さの指定
        LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams((int)(144 * rate),(int)(128*rate));
        //レイアウトの指定
        layoutParams.setMargins(
                (int)(15*rate),
                (int)(10*rate),
                (int)(0*rate),
                0);

        recommendImageLayout.setLayoutParams(layoutParams);

        image = new CachedImageView(context);

        //ImageViewの横幅・高さの設定
        LinearLayout.LayoutParams image_layoutParams= new LinearLayout.LayoutParams(-1,-1);
        // -1 by -1 is MATCH_PARENT for both sides, so the image fills the cell.
        image.setLayoutParams(image_layoutParams);
        //縦横いっぱいになるように伸縮
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        recommendImageLayout.addView(image);
    }
}

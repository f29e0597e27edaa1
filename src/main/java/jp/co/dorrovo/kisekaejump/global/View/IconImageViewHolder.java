/*
 * Builds one square icon cell in code. A LinearLayout root, sized to squareSize times screenRate,
 * wraps a RoundedFrameLayout. That frame holds a CachedImageView and, when sampleVisibility is
 * VISIBLE, a tilted sample overlay drawn above it. The adapter later loads the image and, in the
 * visible case, passes sampleImage along.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

public class IconImageViewHolder extends RecyclerView.ViewHolder {
    protected CachedImageView image;
    protected ImageView sampleImage;
    private int iconSize;

    public IconImageViewHolder(Context context, LinearLayout layout, int sampleVisibility, float screenRate, float squareSize, int corner) {
        super(layout);
        this.iconSize = (int) (squareSize * screenRate);

        // corner is a percentage of the icon side, truncated by int division. A 200 px icon with
        // corner 20 gets a 40 px radius, and corner 0 gives a zero radius.
        int iconCorner = this.iconSize * corner / 100;

        LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(this.iconSize, this.iconSize);
        // The root gets margins of 10 * screenRate px on the left and top only.
        imageLayoutParam.setMargins((int) ( 10 * screenRate), (int) ( 10 * screenRate),0,0);

        layout.setLayoutParams(imageLayoutParam);
        RoundedFrameLayout iconImageFrame = new RoundedFrameLayout(context);

        iconImageFrame.setCornerRadius(iconCorner);
        iconImageFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        this.image = new CachedImageView(context);
        this.image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // FIT_XY stretches the image to the full square regardless of its aspect ratio.
        this.image.setScaleType(ImageView.ScaleType.FIT_XY);

        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.image.setLayoutParams(imageParam);
        iconImageFrame.addView(this.image);

        // sampleImage exists only in this case and stays null otherwise. This matches the adapter,
        // which passes it only when sampleVisibility is VISIBLE.
        if(sampleVisibility == View.VISIBLE) {
            this.sampleImage = new ImageView(context);
            LinearLayout.LayoutParams sampleImageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            this.sampleImage.setLayoutParams(sampleImageParam);
            this.sampleImage.setImageResource(R.drawable.sample);
            this.sampleImage.setRotation(-45);
            this.sampleImage.setScaleX(1.2f);
            this.sampleImage.setScaleY(1.2f);
            // The overlay is added after the image, so it draws above it. It starts fully
            // transparent, rotated -45 degrees and scaled to 1.2.
            this.sampleImage.setAlpha(0);
            iconImageFrame.addView(this.sampleImage);
        }

        layout.addView(iconImageFrame);
    }
}

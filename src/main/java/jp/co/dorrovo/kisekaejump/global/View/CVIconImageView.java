/*
 * A RecyclerView holder for a rounded frame: it sets margins scaled by density and prepares a
 * sample image rotated by -45 degrees, scaled to 1.2 and fully transparent. It also inserts a new
 * CachedImageView stretched with FIT_XY. setSampleVisibility changes only the sample's visibility,
 * not the alpha set here.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

public class CVIconImageView extends RecyclerView.ViewHolder {
    public RoundedFrameLayout roundedFrameLayout;
    public CachedImageView image;
    public ImageView sampleImage;

    public CVIconImageView(RoundedFrameLayout layout, Context context, float screenDensity) {
        super(layout);

        this.roundedFrameLayout = layout;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int)(11.5f*screenDensity), (int)(10.5f*screenDensity), 0, 0);
        roundedFrameLayout.setLayoutParams(params);
        sampleImage = (ImageView) roundedFrameLayout.findViewById(R.id.popular_icon_sample);
        sampleImage.setRotation(-45);
        sampleImage.setScaleX(1.2f);
        sampleImage.setScaleY(1.2f);
        // Alpha 0 keeps the sample unseen even while its visibility is VISIBLE.
        sampleImage.setAlpha(0.0f);
        image = new CachedImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // Index 0 places the image below the children from the layout, so the sample draws on top
        // of it.
        roundedFrameLayout.addView(image,0);
    }

    public void setSampleVisibility(int visibility){
        sampleImage.setVisibility(visibility);
    }
}

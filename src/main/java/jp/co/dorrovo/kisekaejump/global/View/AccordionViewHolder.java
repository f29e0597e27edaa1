/*
 * Holds a RecyclerView row built from a LinearLayout: it gives the row wrap-content size with
 * density-scaled left and top margins and looks up the row's image child by id.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.R;

public class AccordionViewHolder extends RecyclerView.ViewHolder {
    protected LinearLayout wallpaplerLayout;
    protected CachedImageView image;
    public AccordionViewHolder(LinearLayout layout, float screenDensity) {
        super(layout);

        this.wallpaplerLayout = layout;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in dp units; at density 2.0 this gives 25 px left and 20 px top, with the
        // int cast truncating fractions.
        params.setMargins((int)(12.5*screenDensity), (int)(10*screenDensity),0,0);
        wallpaplerLayout.setLayoutParams(params);
        image = (CachedImageView) wallpaplerLayout.findViewById(R.id.populer_wallpaper_image);

    }
}

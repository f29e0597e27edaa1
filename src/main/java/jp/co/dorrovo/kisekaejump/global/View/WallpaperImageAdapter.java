/*
 * Binds wallpaper image names to cells. Each cell loads "productId/name" through a CmdProductImg
 * built from the same two parts, and places a sample overlay that alternates by position. Cells
 * are FrameLayouts built by WallpaperImageViewHolder. The first holder's sample layout params are
 * copied once into sampleDefaultParams, so odd positions can restore them on recycled holders that
 * an even position has altered.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 *
 * RecyclerViewを利用するためにアダプターの生成
 * おすすめセクションの壁紙欄を表示する
 *
 */

public class WallpaperImageAdapter extends RecyclerView.Adapter<WallpaperImageViewHolder> {

    private float screenRate;
    private float width;
    private String productId;
    private ArrayList<String> wallpapersImage;
    private Context context;
    /**
     * Snapshot of the holder's initial sample placement, with top margin y near the bottom; it is
     * never modified after the copy is made.
     */
    private FrameLayout.LayoutParams sampleDefaultParams;

    public WallpaperImageAdapter(Context context, float screenRate, float width, String productId, ArrayList<String> wallpapersImage)
    {
        this.screenRate = screenRate;
        this.width = width;
        this.productId = productId;
        this.wallpapersImage = wallpapersImage;
        this.context = context;
    }

    @Override
    public WallpaperImageViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        LogUtil.d("IconImageAdapter","ビューの生成");
        FrameLayout layout = new FrameLayout(context);
        WallpaperImageViewHolder holder = new WallpaperImageViewHolder(context,layout,screenRate,width);
        // Taken on the first create, before that holder is bound, so it holds untouched params;
        // later holders are not copied.
        if (sampleDefaultParams == null) {
            sampleDefaultParams = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) holder.sample.getLayoutParams());
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(WallpaperImageViewHolder holder, final int position)
    {
        final String image_name = wallpapersImage.get(position);
        LogUtil.d("IconImageAdapter",wallpapersImage.get(position));
        // For example, productId "p1" and image "a.jpg" give "p1/a.jpg".
        String fullpath = productId + "/" + image_name;

        CmdProductImg cmd = new CmdProductImg();
        cmd.setParam(productId,image_name);
        holder.image.setUrl(fullpath,cmd,holder.sample);

        // Even positions move the sample to inset x from both left and top, replacing the bottom
        // placement set by the holder. Odd positions restore the holder's original placement.
        if( (position % 2) ==0){
            //レイアウトの指定
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)(holder.sample).getLayoutParams();
            // The top margin is set to x, the same inset as the left one, so the sample moves to
            // the top-left corner; holder.x is already an int, so the cast changes nothing.
            param.setMargins(
                    (int)(holder.x),
                    holder.x,
                    (int)(0*screenRate),
                    0);
            holder.sample.setLayoutParams(param);
        } else {
            // A fresh copy is assigned each time because the even branch changes the current
            // params in place; handing over sampleDefaultParams itself would let a later even bind
            // overwrite the stored default.
            holder.sample.setLayoutParams(new FrameLayout.LayoutParams(sampleDefaultParams));
        }
    }

    @Override
    public int getItemCount() {
        return wallpapersImage.size();
    }
}

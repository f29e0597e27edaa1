/*
 * Supplies a RecyclerView with one cell per image path in the list it is given. Each cell is a
 * bare LinearLayout wrapped by RecommendImageViewHolder, which sizes it by screenRate. Binding
 * hands the path to the holder's CachedImageView together with a CmdPreviewImg request whose path
 * is set to that same value. The list is kept by reference, so its size at each call decides the
 * item count.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdPreviewImg;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 *
 * RecyclerViewを利用するためにアダプターの生成
 * おすすめセクションのアイコン欄を表示する
 *
 */

public class RecommendImageAdapter extends RecyclerView.Adapter<RecommendImageViewHolder> {

    /**
     * Scale factor passed unchanged to every holder, which multiplies its fixed pixel sizes by it.
     */
    private float screenRate;
    private ArrayList<String> recommendImage;
    private Context context;

    public RecommendImageAdapter(Context context, float screenRate, ArrayList<String> recommendImage)
    {
        this.screenRate = screenRate;
        this.recommendImage = recommendImage;
        this.context = context;
    }

    @Override
    public RecommendImageViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        LogUtil.d("IconImageAdapter","ビューの生成");
        LinearLayout layout = new LinearLayout(context);
        // parent is not used; the holder sets the new layout's own size and margins.
        return new RecommendImageViewHolder(context,layout,screenRate);
    }

    @Override
    public void onBindViewHolder(RecommendImageViewHolder holder, final int position)
    {
        // position comes from RecyclerView and stays below getItemCount, the current list size.
        final String image_name = recommendImage.get(position);
        CmdPreviewImg cmd = new CmdPreviewImg();
        cmd.path = image_name;
        holder.image.setUrl(image_name,cmd);
    }

    @Override
    public int getItemCount() {
        return recommendImage.size();
    }
}

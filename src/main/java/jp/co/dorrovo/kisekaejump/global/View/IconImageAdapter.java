/*
 * Feeds a RecyclerView of product icon images. For each position, the file name is joined with the
 * product id to load the image into an IconImageViewHolder, with the holder's sample overlay added
 * when sampleVisibility is VISIBLE. The construction parameters are stored once and passed
 * unchanged to every holder it creates.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class IconImageAdapter extends RecyclerView.Adapter<IconImageViewHolder> {

    private Context context;
    private int sampleVisibility;
    private float screenRate;
    private String productId;
    private int corner;

    private ArrayList<String> iconsImage;
    private float squareSize;

    /**
     * Keeps a reference to the caller's list, not a copy, so later changes to that list show up in
     * getItemCount and in binding.
     */
    public IconImageAdapter(Context context, int sampleVisibility, float screenRate, String productId, ArrayList<String> iconsImage, float squareSize, int corner) {
        this.sampleVisibility = sampleVisibility;
        this.screenRate = screenRate;
        this.productId = productId;
        this.iconsImage = iconsImage;
        this.context = context;
        this.corner = corner;
        this.squareSize = squareSize;
    }

    @NonNull
    @Override
    public IconImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogUtil.d("IconImageAdapter", "ビューの生成");
        // Each holder gets a fresh LinearLayout as its root. The parent is not used, and the
        // holder sizes the root itself.
        return new IconImageViewHolder(context, new LinearLayout(context), sampleVisibility, screenRate, squareSize, corner);
    }

    @Override
    public void onBindViewHolder(@NonNull IconImageViewHolder holder, int position) {
        String iconImage = iconsImage.get(position);
        LogUtil.d("IconImageAdapter", iconsImage.get(position));
        // The cache key is productId/fileName: product 12 with icon a.png gives 12/a.png. The
        // command is built from the same two values.
        String imageLink =  productId + "/" + iconImage;

        CmdProductImg cmdProductImg = new CmdProductImg();
        cmdProductImg.setParam(productId, iconImage);
        // Only INVISIBLE and VISIBLE load an image. VISIBLE also passes the sample overlay and the
        // factor 0.3f. Any other value, such as GONE, leaves the holder's image untouched.
        if(sampleVisibility == View.INVISIBLE) {
            holder.image.setUrl(imageLink, cmdProductImg);
        }else if(sampleVisibility == View.VISIBLE) {
            holder.image.setUrl(imageLink, cmdProductImg, holder.sampleImage, 0.3f);
        }
    }

    @Override
    public int getItemCount() {
        return iconsImage.size();
    }
}

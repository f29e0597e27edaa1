/*
 * Shows a list of content entries, each cell built in code by HistoryViewHolder from the current
 * base width, image height and screen rate. Binding loads the preview image and sets title and
 * subtitle. It then places the price badge and the subtitle horizontally within the scaled cell
 * width, depending on the sales format and membership. changeContent swaps the list and
 * changeLayout changes the rate; both rebind every row.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.History.HistoryContentsInfo;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdPreviewImg;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class HistoryViewAdapter extends RecyclerView.Adapter<HistoryViewHolder> {

    private float layoutWidth;
    private float imageHeight;
    private float screenRate;
    private Context context;
    private ArrayList<HistoryContentsInfo> contentsInfo;

    public HistoryViewAdapter(Context context, float rate, ArrayList<HistoryContentsInfo> contentsInfo) {
        // Default base cell width and image height, both multiplied by screenRate when used.
        layoutWidth = 144;
        imageHeight = 128;
        this.contentsInfo = new ArrayList<>();
        // The caller's list is kept by reference.
        this.contentsInfo = contentsInfo;
        this.screenRate = rate;
        this.context = context;
    }

    /**
     * Affects holders created later and the width used in later binds; no rebind is triggered
     * here.
     */
    public void changeContentSize(float width, float height) {
        layoutWidth = width;
        imageHeight = height;

    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogUtil.d("IconImageAdapter", "ビューの生成");
        LinearLayout itemView = new LinearLayout(context);
        return new HistoryViewHolder(context, itemView, screenRate, layoutWidth, imageHeight);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {

        /** 画像のセット */
        String contentsUrl = contentsInfo.get(position).image;

        CmdPreviewImg preview_img_cmd = new CmdPreviewImg();
        preview_img_cmd.path = contentsUrl;
        holder.image.setUrl(contentsUrl, preview_img_cmd);

        holder.title.setText(contentsInfo.get(position).title);
        holder.title.setGravity(Gravity.CENTER_HORIZONTAL);

        holder.subTitle.setText(contentsInfo.get(position).subTitle);
        holder.subTitle.setGravity(Gravity.CENTER_HORIZONTAL);

        // Padding of 12*screenRate px added to the price width; it is kept unless the item is
        // monthly (salesFormat 1).
        int priceAdjustRate = (int) (12 * screenRate);
        if (contentsInfo.get(position).salesFormat == 0) {        /** 有料コンテンツの場合 */

            /** 料金表示をセットする */
            holder.priceText.setText(contentsInfo.get(position).price);
            holder.price.setBackgroundResource(R.drawable.icon_price);
            holder.price.setVisibility(View.VISIBLE);

        } else if (contentsInfo.get(position).salesFormat == 1) { /** 月額コンテンツの場合 */

            holder.priceText.setText(context.getText(R.string.word_monthly_only));
            holder.price.setVisibility(View.GONE);

            priceAdjustRate = 0;
        }

        // サムネイルの横幅
        int layoutWidth = (int) (this.layoutWidth * screenRate);
        LogUtil.d("layoutWidth", String.valueOf(layoutWidth));

        // The price width is that padding plus the measured width of the price text in its current
        // paint.
        int priceWidth = priceAdjustRate + (int)Layout.getDesiredWidth(holder.priceText.getText(), holder.priceText.getPaint());

        // 会員で月額コンテンツ以外の時は0
        if (UserData.getInstance().isMember && contentsInfo.get(position).salesFormat != 1) {
            // Members get no price space for any item that is not monthly.
            priceWidth = 0;
        }
        LogUtil.d("priceWidth", String.valueOf(priceWidth));

        // The price badge sits flush right: a 288px cell with a 60px price gives x 228.
        int pricePosX = layoutWidth - priceWidth;
        int namePosX = 0;
        LogUtil.d("pricePosX", String.valueOf(pricePosX));

        int nameWidth = (int)Layout.getDesiredWidth(holder.subTitle.getText(), holder.subTitle.getPaint());

        // Three subtitle layouts: centered if half its width plus the price fits in half the cell
        // (name 100: 50+60 < 144, x = 94); else right-aligned just left of the price if both fit
        // (name 200: 260 < 288, x = 28); otherwise x stays 0 and its width is cut to pricePosX.
        if( nameWidth*0.5 + priceWidth < 0.5*layoutWidth ) {
            namePosX = (layoutWidth / 2) - (nameWidth / 2);
        } else if( nameWidth+priceWidth < layoutWidth ) {
            namePosX = layoutWidth - (nameWidth + priceWidth);
        } else {
            nameWidth = pricePosX;
        }

        //大フォント端末レイアウト調整
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)(holder.subTitle.getLayoutParams());
        LogUtil.d("nameWidth", String.valueOf(nameWidth));
        // The subtitle's layout width becomes nameWidth, so in the third case a long subtitle is
        // limited to the space left of the price.
        flp.width = (int) nameWidth;
        holder.subTitle.setLayoutParams(flp);

        holder.subTitle.setTranslationX(namePosX);
        holder.price.setTranslationX(pricePosX);
        // For members the price text is moved right by the full cell width; for others it is
        // right-aligned.
        if( UserData.getInstance().isMember ){
            holder.priceText.setTranslationX(layoutWidth);
        }else{
            holder.priceText.setGravity(Gravity.END);
        }


        LogUtil.d("HistoryViewAdapter", "layoutWidth == " + layoutWidth);
        LogUtil.d("HistoryViewAdapter", "priceWidth == " + priceWidth);
        LogUtil.d("priceText", String.valueOf(holder.priceText.getTranslationX()));

    }

    @Override
    public int getItemCount() {
        return contentsInfo.size();
    }

    /**
     * Replaces the list reference and rebinds all rows.
     */
    public void changeContent(ArrayList<HistoryContentsInfo> changeContentsInfo) {
        contentsInfo = changeContentsInfo;

        this.notifyDataSetChanged();
        LogUtil.d("chengeContent", "chengeContent呼びだし");
    }

    /**
     * The new rate is used by later binds and newly created holders.
     */
    public void changeLayout(float screenRate) {
        this.screenRate = screenRate;
        notifyDataSetChanged();
    }



}

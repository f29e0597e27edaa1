/*
 * Wraps an already inflated item preview layout: it looks up the child views by id, styles them,
 * and positions the title and subtitle horizontally against a content image. setContentTitleText
 * and setContentItemText make the same three-way choice of width and x offset, but place the text
 * differently in the last two cases. The constructor requires the layout to contain every id it
 * dereferences.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;

public class ItemPreviewViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout newArrivalLayout = null;
    public CachedImageView contentsImage = null;
    public ImageView priceImage = null;
    public TextView titleText = null;
    public TextView subTitleText = null;
    public LinearLayout itemInfoLaout = null;
    public TextView priceText = null;
    public TextView newText = null;
    public TextView rankingText = null;
    public ImageView rankingIcon = null;

    public ItemPreviewViewHolder(LinearLayout newArrivalLayout, float screenRate){
        super(newArrivalLayout);

        // Only this view and rankingIcon may be absent from the layout without failing here.
        // setInfomationVisible checks this one for null.
        itemInfoLaout = newArrivalLayout.findViewById(R.id.item_infomation_layout);

        this.newArrivalLayout = newArrivalLayout;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins((int) (5.5f * screenRate), 0, (int) (6f * screenRate), 0);
        this.newArrivalLayout.setLayoutParams(param);

        this.contentsImage = newArrivalLayout.findViewById(R.id.contents_image);
        this.contentsImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        this.priceImage = newArrivalLayout.findViewById(R.id.price_image);
        // The price icon becomes a 12 * screenRate square, centered vertically through
        // LinearLayout params.
        LinearLayout.LayoutParams priceImageParam2 = new LinearLayout.LayoutParams((int) (12 * screenRate), (int) (12 * screenRate));
        priceImageParam2.gravity = Gravity.CENTER_VERTICAL;
        this.priceImage.setLayoutParams(priceImageParam2);

        rankingIcon = newArrivalLayout.findViewById(R.id.ranking_icon);

        this.titleText = newArrivalLayout.findViewById(R.id.title_text);
        this.titleText.setTextColor(Color.BLACK);
        this.titleText.setMaxLines(1);

        this.subTitleText = newArrivalLayout.findViewById(R.id.sub_title_text);
        this.subTitleText .setTextColor(Color.BLACK);
        this.subTitleText .setMaxLines(1);

        this.priceText = newArrivalLayout.findViewById(R.id.price_text);
        this.priceText.setTextColor(Color.RED);
        this.priceText.setMaxLines(1);

        this.newText = newArrivalLayout.findViewById(R.id.new_arrival_text);
        this.newText.setTextColor(Color.RED);
        this.newText.setMaxLines(1);
        this.newText.setText(LocaleUtil.getString(R.string.word_new) + "  ");

        this.rankingText = newArrivalLayout.findViewById(R.id.out_of_ranking_text);
        this.rankingText.setTextColor(Color.BLACK);
        this.rankingText.setMaxLines(1);
    }

    /**
     * Sizes and shifts the title for an image of width imageWidth placed imageWidthPadding from
     * the left of a span innerScale wide.
     */
    public void setContentTitleText(float imageWidth, float imageWidthPadding, float innerScale) {
        float layoutPos = imageWidthPadding;
        float layoutWidth = 0;

        // If the image's center lies left of the span's center, the title is centered in the span
        // at the image's width: span 300, image 100 and padding 50 give 100 < 150, so x is 100 and
        // width 100. If the image ends inside the span, the title keeps the padding as x and the
        // image width: padding 120 gives x 120, width 100. Otherwise, it runs from the padding to
        // the span's right edge: image 200 and padding 150 give x 150, width 150.
        if (imageWidth * 0.5f + layoutPos < (1.0f) * innerScale * 0.5f) {
            layoutPos = ((1.0f) * innerScale * 0.5f) - (imageWidth / 2.0f);
            layoutWidth = imageWidth;
        } else if (imageWidth + layoutPos < 1.0f * innerScale) {
            layoutWidth = imageWidth;
        } else {
            layoutWidth = (1.0f * innerScale) - layoutPos;
        }

        // The cast requires titleText's parent in the inflated layout to be a RelativeLayout. The
        // width is truncated to int, while the x shift stays fractional.
        RelativeLayout.LayoutParams textParam = (RelativeLayout.LayoutParams) this.titleText.getLayoutParams();
        textParam.width = (int) layoutWidth;
        this.titleText .setLayoutParams(textParam);

        this.titleText .setTranslationX(layoutPos);
    }

    /**
     * Makes the same choice as setContentTitleText, but for subTitleText, and the last two cases
     * measure the position from the right side.
     */
    public void setContentItemText(float imageWidth, float imageWidthPadding, float innerScale) {
        float layoutPos = imageWidthPadding;
        float layoutWidth = 0;

        if (imageWidth * 0.5f + layoutPos < (1.0f) * innerScale * 0.5f) {
            layoutPos = ((1.0f) * innerScale * 0.5f) - (imageWidth / 2.0f);
            layoutWidth = imageWidth;
        } else if (imageWidth + layoutPos < 1.0f * innerScale) {
            layoutWidth = imageWidth;
            // The offset becomes the gap between the image's right end and the span's right edge:
            // span 300, image 100 and padding 120 give x 80.
            layoutPos = (1.0f * innerScale) - (imageWidth + layoutPos);
        } else {
            layoutWidth = (1.0f * innerScale) - layoutPos;
            // When the image overruns the span, the text starts at x 0 with the width left after
            // the padding: 300 - 150 = 150.
            layoutPos = 0;
        }

        RelativeLayout.LayoutParams textParam2 = (RelativeLayout.LayoutParams) this.subTitleText.getLayoutParams();
        textParam2.width = (int) layoutWidth;
        this.subTitleText.setLayoutParams(textParam2);

        this.subTitleText .setTranslationX(layoutPos);
    }

    /**
     * Passes a View visibility constant through, and does nothing when the layout had no item
     * information view.
     */
    public void setInfomationVisible(int visible) {
        if(this.itemInfoLaout != null) {
            this.itemInfoLaout.setVisibility(visible);
        }
    }
}

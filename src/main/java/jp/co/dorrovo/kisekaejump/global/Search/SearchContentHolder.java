/*
 * Recycler view holder for one search result cell. The constructor sizes the passed row, finds its
 * child views by id, styles them and hides both ranking views, keeping the rest in public fields
 * for the adapter to fill. The two helpers place a text view horizontally inside a cell of known
 * width by setting its layout width and translationX. They differ only in how a text that sits
 * right of centre is handled.
 */
package jp.co.dorrovo.kisekaejump.global.Search;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;

public class SearchContentHolder extends RecyclerView.ViewHolder {

    public LinearLayout searchContentLayout;
    public CachedImageView contentImage;
    public TextView titleText;
    public TextView subTitleText;
    public TextView priceText;
    public TextView newText;
    public ImageView priceImage;

    /**
     * The scale multiplies fixed sizes into pixels; with scale 2.0 the row gets 12 px side margins
     * and a 20 px bottom margin. The row must contain every id looked up below: findViewById
     * returns null for a missing id, and the setter that follows would then throw.
     */
    public SearchContentHolder(LinearLayout view, float scale) {
        super(view);
        searchContentLayout = view;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int)(6.0f * scale), 0, (int)(6.0f * scale),(int) (10.0f * scale));

        searchContentLayout.setLayoutParams(params);

        contentImage = (CachedImageView) searchContentLayout.findViewById(R.id.contents_image);
        contentImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        priceImage = (ImageView)searchContentLayout.findViewById(R.id.price_image);
        // The price icon is a square of 12 × scale pixels, centred vertically in its row.
        params = new LinearLayout.LayoutParams((int)(12.0f * scale), (int)(12.0f * scale));
        params.gravity = Gravity.CENTER_VERTICAL;
        priceImage.setLayoutParams(params);

        ImageView rankingIcon = (ImageView)searchContentLayout.findViewById(R.id.ranking_icon);
        rankingIcon.setVisibility(View.GONE);
        titleText = (TextView)searchContentLayout.findViewById(R.id.title_text);
        titleText.setTextColor(Color.BLACK);
        titleText.setMaxLines(1);

        subTitleText = (TextView)searchContentLayout.findViewById(R.id.sub_title_text);
        subTitleText.setTextColor(Color.BLACK);
        subTitleText.setMaxLines(1);

        priceText = (TextView)searchContentLayout.findViewById(R.id.price_text);
        priceText.setTextColor(Color.RED);
        priceText.setMaxLines(1);

        newText = (TextView)searchContentLayout.findViewById(R.id.new_arrival_text);
        newText.setTextColor(Color.RED);
        newText.setMaxLines(1);
        // Two trailing spaces are appended after the localized label as a gap.
        newText.setText(LocaleUtil.getString(R.string.word_new) + "  ");

        TextView rankingText = (TextView)searchContentLayout.findViewById(R.id.out_of_ranking_text);
        rankingText.setVisibility(View.GONE);
    }

    /**
     * If the text's midpoint (x + textWidth/2) lies left of the cell centre, x is moved so the
     * text is centred. Otherwise, if the right edge reaches or passes cellMaxWidth, the width is
     * clipped to cellMaxWidth − x and x is kept. For cell 200 with text 80 at x 20: 60 < 100, so x
     * becomes 60. For text 150 at x 100: the width becomes 100. The view's layout params must be
     * RelativeLayout.LayoutParams or the cast fails, and the width is truncated to int.
     */
    public void setContentTitleText(float textWidth, float x, float cellMaxWidth, TextView textView){
        if(textWidth * 0.5f + x < cellMaxWidth * 0.5f) {
            x = cellMaxWidth / 2.0f - textWidth / 2.0f;
        }else if(!(textWidth + x < cellMaxWidth)) {
            textWidth = cellMaxWidth - x;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        layoutParams.width = (int)textWidth;
        textView.setLayoutParams(layoutParams);
        textView.setTranslationX(x);
    }

    /**
     * The first case centres the text as in setContentTitleText. When the text fits, x is replaced
     * by the space left on the right, cellMaxWidth − (x + textWidth). When it overflows, the width
     * is clipped to cellMaxWidth − x and the translation is reset to 0. For cell 200 with text 60
     * at x 100: 130 ≥ 100 and 160 < 200, so x becomes 40. For text 150 at x 100: width 100, x 0.
     */
    public void setContentItemText(float textWidth, float x, float cellMaxWidth, TextView textView){
        if(textWidth * 0.5f + x < cellMaxWidth * 0.5f) {
            x = cellMaxWidth / 2.0f - textWidth / 2.0f;
        }else if(textWidth + x < cellMaxWidth) {
            x = cellMaxWidth - (x + textWidth);
        }else{
            textWidth = cellMaxWidth - x;
            x = 0;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        layoutParams.width = (int)textWidth;
        textView.setLayoutParams(layoutParams);
        textView.setTranslationX(x);
    }
}

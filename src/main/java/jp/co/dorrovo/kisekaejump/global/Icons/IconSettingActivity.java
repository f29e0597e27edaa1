/*
 * Shows a four-column grid of icon designs for one product and opens IconSelectActivity for the
 * tapped design. onCreate takes productId and, if given, a JSON array of icon entries from the
 * intent; when none is parsed, it fetches product data through NetworkManager and keeps only
 * entries with category_id 2. setLayout derives every size from the screen width and stores it in
 * fields that the inner adapter and view holder read when building cells, so those fields must be
 * set before the RecyclerView lays out. Each cell loads its image through CachedImageView, using a
 * key built from product_id and filename.
 */
package jp.co.dorrovo.kisekaejump.global.Icons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイコン選択
 */
public class IconSettingActivity extends BaseActivity {

    private final static String TAG = "Kise_IconSettingActv";

    private String productId;                              // プロダクトID
    /**
     * Corner radius in pixels, one fifth of iconSize; shared by the cell's clipping layout and its
     * border drawable.
     */
    private int iconCornerRadius;                          // アイコンの角の丸み
    /**
     * Top margin of each grid cell, equal to the RecyclerView's left and bottom padding.
     */
    private int marginY;                                   // アイテム同士の縦方向のマージン
    private int iconSize;                                  // アイコンのサイズ
    private int stroke;                                    // 枠線の太さ
    /**
     * Entries shown in the grid, in display order; adapter positions index straight into it, and
     * it must be non-null before the adapter is asked for its count.
     */
    private JSONArray iconData;                            // アイコンデータ
    private LinearLayout linearLayout;                     // ツールバー以外のレイアウト用
    private float screenRate;                              // 画面幅を基準にした拡張率

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_icon_setting);

        linearLayout = findViewById(R.id.iconsetting_linear);

        // インテントからプロダクトIDとアイコンデータを取得する
        Intent intent = getIntent();
        productId = intent.getStringExtra("productId");

        if (intent.hasExtra("iconData")) {

            try {
                // A malformed iconData string leaves iconData null, which falls through to
                // fetching from the server below.
                iconData = new JSONArray(intent.getStringExtra("iconData"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // On both paths, setLayout runs only after iconData has been assigned, which getItemCount
        // relies on.
        if (iconData == null) {

            // アイコンデータ取得
            connectIconData();

        } else{
            setLayout();
        }

        // 戻るボタン
        ImageView backButton = findViewById(R.id.header_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton();
            }
        });

        // ホームに戻るボタン
        ImageView logoImage = findViewById(R.id.header_bar_logo);
        logoImage.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backTopButton();
            }
        });

        // ヘルプボタン
        ImageView helpImage = findViewById(R.id.header_bar_howtouse);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpButton();
            }
        });
    }

    /**
     * 戻るボタン
     */
    private void backButton() {

        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    /**
     * トップに戻るボタン
     */
    private void backTopButton() {

        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    /**
     * ヘルプボタン
     */
    private void helpButton() {

        Intent intent = new Intent(this, WebViewActivity.class);           // 遷移先となるアクティビティを呼び出す
        intent.putExtra("url", Net.getWebUrl("HelpLauncher")); // URLの場所を渡す
        startActivity(intent); // アクティビティの開始
        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
    }

    /**
     * アイコンデータ取得
     */
    private void connectIconData() {

        // アイコンデータ取得通信
        LogUtil.d(TAG, "プロダクトID:" + productId);
        CmdProductData cmdProductData = new CmdProductData();
        cmdProductData.setParam(productId);
        // The callback is the only place the fetched list is stored; on error it returns before
        // iconData is assigned, so no grid is built and the screen shows only its header.
        NetworkManager.getInstance().connect(cmdProductData, new ResponseCallback() {

            @Override
            public void response(Object response, boolean hasErr) {

                if (hasErr) {
                    return;
                }

                iconData = new JSONArray();

                // The response is read as a JSONArray whose first element is the list of product
                // entries; optJSONArray yields null when that element is missing or is not an
                // array, which leaves iconData empty.
                JSONArray results = (JSONArray) response;

                // カテゴリ2のアイコンのみ選択
                JSONArray array = results.optJSONArray(0);
                if (array != null) {

                    int count = array.length();
                    for (int i = 0; i < count; i++) {

                        JSONObject data = null;
                        try {
                            data = array.getJSONObject(i);

                            int category = data.getInt("category_id");

                            // Only category 2 entries are kept, e.g. entries with category_id 1,
                            // 2, 2 and 3 yield two icons; an entry without an integer category_id
                            // throws, and it is logged and skipped without stopping the loop.
                            if (category == 2) {

                                iconData.put(data);
                            }

                        } catch (JSONException e) {

                            LogUtil.d(TAG, "CmdProductData " + e.toString());
                            e.printStackTrace();
                        }
                    }
                }

                // Each successful response replaces iconData with a fresh array before the grid is
                // rebuilt.
                LogUtil.d(TAG, "iconData:" + iconData.length());

                // レイアウト設定
                setLayout();
            }
        });
    }

    /**
     * レイアウト設定
     */
    private void setLayout()
    {
        // レイアウトをクリア
        linearLayout.removeAllViewsInLayout();

        // 画面の大きさから拡張率を計算してアイコンのサイズを決定
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sizes scale from a 320-pixel-wide design: on a 1080-pixel screen the rate is 3.375, 60 ×
        // 3.375 = 202.5 truncates to 202 for iconSize, and 202 / 5 gives a corner radius of 40.
        screenRate = (float)metrics.widthPixels / 320.0f;
        iconCornerRadius = (int)(60.0f * screenRate);

        // iconSize is copied before the division so it keeps the full value.
        iconSize = iconCornerRadius;
        iconCornerRadius /= 5;

        stroke = ImageUtil.dpToPx(this, 1);

        // タイトル
        TextView titleText = new TextView(this);
        titleText.setText("アイコン選択");
        titleText.setTextColor(Color.BLACK);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, ImageUtil.dpToPx(this, 20), 0, 0);
        titleText.setLayoutParams(lp);
        linearLayout.addView(titleText);

        // 説明文
        TextView messageText = new TextView(this);
        messageText.setText("使いたいアイコンのデザインをタップしよう！！");
        messageText.setTextColor(Color.BLACK);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each side margin is two percent of screen width, e.g. 21 pixels on a 1080-pixel screen.
        lp.setMargins((int)(metrics.widthPixels * 0.02f), ImageUtil.dpToPx(this, 16), (int)(metrics.widthPixels * 0.02f), 0);
        messageText.setLayoutParams(lp);
        linearLayout.addView(messageText);

        // 区切り線
        View lineView = new View(this);
        lineView.setBackgroundColor(Color.argb(255, 128, 128, 128));
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(this, 1));
        lp.setMargins(0, ImageUtil.dpToPx(this, 10), 0, 0);
        lineView.setLayoutParams(lp);
        linearLayout.addView(lineView);

        RecyclerView recyclerView = new RecyclerView(this);

        // 80 / 5 = 16 scaled units, e.g. 54 pixels at 3.375, used as the left and bottom padding
        // and as each cell's top margin; there is no top or right padding.
        int pad = (int)(80 * screenRate / 5.0f);
        marginY = pad;

        recyclerView.setPadding(pad, 0, 0, pad);
        // With clipping off, cells scroll into the padding area instead of being cut at its edge.
        recyclerView.setClipToPadding(false);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 gives the grid the container's leftover space after the fixed-size views above
        // it.
        lp.weight = 1;
        recyclerView.setLayoutParams(lp);

        RecyclerView.Adapter adapter = new IconSettingAdapter(this);
        recyclerView.setAdapter(adapter);

        // Four columns per row; each cell wraps its content, the iconSize square.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is the adapter position and indexes iconData directly.
                selectIcon(position);
            }
        }));

        linearLayout.addView(recyclerView);
    }

    /**
     * アイコンを選択する
     * @param position:選択された位置
     */
    private void selectIcon(int position) {

        try {
            Intent intent = new Intent(this, IconSelectActivity.class);
            // Only the tapped entry is passed on, serialised back to a JSON string; an
            // out-of-range position throws JSONException, which is logged, and no screen opens.
            intent.putExtra("iconData", iconData.getJSONObject(position).toString());
            intent.putExtra("productId", productId);
            intent.putExtra("isPurchased", true);               // 購入済み
            intent.putExtra("returnBackPage", true);

            startActivity(intent);

        } catch (JSONException e) {

            LogUtil.d(TAG, "selectIcon " + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * ViewHolder
     */
    private class IconSettingViewHolder extends RecyclerView.ViewHolder {

        /**
         * Created once per holder and refilled through setImage each time the holder is bound.
         */
        private CachedImageView iconImage;                                       // アイコンイメージ

        public IconSettingViewHolder(Context context, RoundedFrameLayout layout)
        {
            super(layout);

            // アイコンイメージ
            iconImage = new CachedImageView(context);
            iconImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // FIT_XY stretches the image to fill the square without keeping its aspect ratio.
            iconImage.setScaleType(ImageView.ScaleType.FIT_XY);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize);
            iconImage.setLayoutParams(lp);
            layout.addView(iconImage);

            // 枠線
            View frameView = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setStroke(stroke, Color.argb(255, 128,128, 128));
            shape.setCornerRadius(iconCornerRadius);
            frameView.setBackground(shape);
            frameView.setLayoutParams(new FrameLayout.LayoutParams(iconSize, iconSize));
            // The border view is added after the image so it draws over it, with the same size and
            // corner radius as the clipping layout.
            layout.addView(frameView);
        }

        /**
         * 画像設定
         * @param data：アイコンデータ
         */
        public void setImage(JSONObject data) {

            if (data == null)
            {
                return;
            }
            try
            {
                // Both fields are required; if either is missing, getString throws and setUrl is
                // not called, so the recycled view is left unchanged.
                String id = data.getString("product_id");
                String filename = data.getString("filename");

                // キャッシュキーはproduct_id + "/" + filenameから生成したもの
                CmdProductImg productImg = new CmdProductImg();
                productImg.setParam(id, filename);

                // Example: product_id "12" and filename "a.png" give the key "12/a.png"; the
                // command built just above carries the same two values for the download.
                String cashKey = id + "/" + filename;
                iconImage.setUrl(cashKey, productImg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * リストアダプター
     */
    private class IconSettingAdapter extends RecyclerView.Adapter<IconSettingActivity.IconSettingViewHolder> {

        /**
         * Held weakly so the adapter alone does not keep the activity alive.
         */
        private WeakReference<Context> weakContext;

        public IconSettingAdapter(Context context)
        {
            super();

            this.weakContext = new WeakReference<Context>(context);
        }

        @NonNull
        @Override
        public IconSettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            IconSettingActivity.IconSettingViewHolder viewHolder = null;

            // The cell is built only while the context is still reachable.
            Context context = weakContext.get();
            if (context != null)
            {
                RoundedFrameLayout item = new RoundedFrameLayout(context);
                // Corner radius and sizes are read from the activity fields when the cell is
                // created, so cells match the last setLayout call.
                item.setCornerRadius(iconCornerRadius);

                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                // Only a top margin is applied; GridLayoutManager spaces the columns by dividing
                // the width into four equal spans.
                lp.setMargins(0, marginY, 0, 0);
                item.setLayoutParams(lp);
                viewHolder = new IconSettingActivity.IconSettingViewHolder(context, item);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull IconSettingViewHolder holder, int position)
        {
            try {
                holder.setImage(iconData.getJSONObject(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount()
        {
            // The count follows iconData's current length.
            return iconData.length();
        }
    }
}

/*
 * Builds the cells of a My Page list of selected items from a JSON array. The constructor turns
 * each JSON object into a ContentsInfo record once, and onBindViewHolder turns those records into
 * image, title, price, rank and NEW-badge views. The adapter always reports selectMax cells, and
 * any position without a parsed item is drawn as a "not selected" placeholder. A touch listener
 * attached to the RecyclerView in the constructor opens the detail screen for a real item; for a
 * placeholder it opens search or a subscription dialog, depending on membership and the billing
 * flag. Pixel sizes come from the image size times screenRate; refreshLayout recomputes them, and
 * refreshData clears the items and detaches the listener.
 */
package jp.co.dorrovo.kisekaejump.global.Mypage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.AutoSubscriptions.AutoSubscriptionsDialog;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdPreviewImg;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.View.ItemPreviewViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPageUseItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final static String TAG = "MyPageUseItemAdapter";

    private LayoutInflater inflater;
    private RecyclerView myRecyclerView;
    private RecyclerItemClickListener itemClickListener;

    private float imageWidth;   // 画像の幅
    private float imageHeight;  // 画像の高さ
    private float screenRate;   // dpi補正値

    private float width;
    private float height;
    private float iMargin;
    /**
     * Base margin of 1 * 2.0 = 2.0 around each image, before scaling. iMargin multiplies it by
     * screenRate, so a screenRate of 1.5 gives 3 px.
     */
    private final float kImageMargin = 1 * 2.0f;    // 画像周りの空白
    /**
     * When true, a non-member who taps a placeholder gets no dialog and nothing happens.
     */
    private boolean isStopBilling=true;

    /**
     * One drawable per rank from 1 to 10. onBindViewHolder picks from it only for ranks of 10 or
     * lower.
     */
    private int[] rankingResourceIds = new int[]{R.drawable.ranking_1, R.drawable.ranking_2, R.drawable.ranking_3, R.drawable.ranking_4,R.drawable.ranking_5,
            R.drawable.ranking_6,R.drawable.ranking_7,R.drawable.ranking_8,R.drawable.ranking_9,R.drawable.ranking_10};

    // テキスト用のサイズ調整
    private float fontRate;
    /**
     * Cell width in pixels, truncated through an int cast. onBindViewHolder also subtracts the
     * ranking icon width from it before fitting the text.
     */
    private float layoutWidth;
    /**
     * Recomputed at the start of every bind as 18 * fontRate, then applied in pixels to each text
     * view.
     */
    private float textSize;
    // コンテンツ情報
    private JSONArray selectItemAry;
    /**
     * One entry per object parsed without error, in array order, so list index equals adapter
     * position.
     */
    private ArrayList<ContentsInfo> useItemList;

    /**
     * Value returned by getItemCount, independent of how many items were parsed.
     */
    private int selectMax;
    private Context context;

    /**
     * The context is cast to Activity for the inflater and for transitions, so it must be an
     * Activity. The sizes are derived before the listener is created and the data is parsed.
     */
    MyPageUseItemAdapter(Context context, JSONArray selectItemAry, int selectMax, float imageWidth, float imageHeight, float screenRate, RecyclerView recyclerView,boolean isStopBilling) {
        super();

        this.context = context;
        inflater = ((Activity) context).getLayoutInflater();

        this.isStopBilling = isStopBilling;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.screenRate = screenRate;
        this.selectItemAry = selectItemAry;

        // コンテンツ情報生成
        useItemList = new ArrayList<ContentsInfo>();
        this.selectMax = selectMax;     // 表示最大数

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        this.screenRate = screenRate;
        // Example with imageWidth 100 and screenRate 2: iMargin 4, width 200, height likewise
        // scaled, fontRate (2+1)/2 = 1.5, layoutWidth 200 + 8 = 208.
        iMargin = kImageMargin * screenRate;    // 画像周りの空白を算出
        width = imageWidth * screenRate;
        height = imageHeight * screenRate;

        fontRate = (screenRate + 1.0f) / 2.0f;  // フォントの拡大率（画面倍率と1の中間）
        layoutWidth = (int) (width + iMargin * 2);      // 項目の横幅

        // The listener acts only while AppDelegate.isClickEvent() returns true. A false value
        // drops the tap silently.
        itemClickListener = new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {

            // 項目をタップした場合の処理
            @Override
            public void onItemClick(int tapPos) {
                LogUtil.d(TAG, "ItemClick pos:" + tapPos + " selectItemAry.length():" + (selectItemAry == null ? 0 : selectItemAry.length()) + " useItemList.size():" + useItemList.size());
                if (!AppDelegate.getInstance().isClickEvent()){
                    return;
                }
                // Order matters: a null array or a tap past the array length counts as a
                // placeholder before useItemList is indexed. The next branch covers items in the
                // array that were not added to the list.
                if (selectItemAry == null || tapPos >= selectItemAry.length()) { // 「選択中」欄タップ
                    selectUnselectedItem(context);
                } else if (tapPos >= useItemList.size()) {  // 「選択中」欄外タップ

                    // 「選択中」欄をタップした場合と同じ処理
                    selectUnselectedItem(context);

                } else {
                    // 選択中アイテムタップ
                    Intent storeDetailActIntent = new Intent(context, StoreDetailActivity.class);
                    // Hands the item's full server JSON to the detail screen as a string extra
                    // under "json".
                    storeDetailActIntent.putExtra("json", useItemList.get(tapPos).myJsonObject.toString());
                    context.startActivity(storeDetailActIntent);
                    ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                }
            }
        });
        myRecyclerView = recyclerView;
        // Attached here and removed only by refreshData. Each new adapter made for the same
        // RecyclerView adds another listener.
        myRecyclerView.addOnItemTouchListener(itemClickListener);

        // コンテンツデータ設定
        setContentData();

        LogUtil.d(TAG, "selectItemAry = " + selectItemAry);
    }

    /**
     * 選択中欄をタップした場合と同じ処理
     */
    private void selectUnselectedItem(Context context){
        // Members go straight to search. Non-members see the subscription dialog only when billing
        // is not stopped.
        if(UserData.getInstance().isMember) {
            // 未選択をタップした場合処理
            Intent searchIntent = new Intent(context.getApplicationContext(), SearchActivity.class);
            context.startActivity(searchIntent);
            ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
        }else if(!isStopBilling){
            AutoSubscriptionsDialog dialog = new AutoSubscriptionsDialog(context);
            // The subscription button first removes the dialog from the window manager, then opens
            // the monthly introduction screen with the slide-in transition.
            dialog.subscription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.removeViewFromWindowManager();
                    Intent monthlyPaymentActIntent = new Intent(context.getApplicationContext(), MonthlyIntroduceActivity.class);
                    context.startActivity(monthlyPaymentActIntent);
                    ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                }
            });
            // The dialog is shown only after its button listener is attached.
            dialog.setViewToWindowManager();
        }
    }
    // レイアウト調整（横幅などが変わることがあるので）
    public void refreshLayout(float screenRate, float imageWidth, float imageHeight) {
        // Same formulas as the constructor. notifyDataSetChanged then rebinds the visible cells,
        // so they pick up the new sizes and font scale.
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.screenRate = screenRate;
        iMargin = kImageMargin * screenRate;    // 画像周りの空白を算出
        width = imageWidth * screenRate;
        height = imageHeight * screenRate;

        fontRate = (screenRate + 1.0f) / 2.0f;
        layoutWidth = (int) (width + iMargin * 2);      // 項目の横幅

        notifyDataSetChanged();
    }

    // データをクリア
    public void refreshData() {
        // After this, getItemCount still returns selectMax, so every cell bound later shows the
        // placeholder, and taps are no longer handled.
        useItemList.clear();
        myRecyclerView.removeOnItemTouchListener(itemClickListener);
    }

    // コンテンツデータ設定
    private void setContentData() {
        // With no array the list stays empty, and every cell shows the placeholder.
        if (selectItemAry == null) {
            LogUtil.d(TAG, "通信データはnullです。");
            return;
        }

        LogUtil.d("########", "" + selectItemAry.toString());

        if (selectItemAry.length() > 0) {
            LogUtil.d(TAG, ("selectItemAry.length : " + selectItemAry.length()));
            LogUtil.d(TAG, ("selectItemAry : " + selectItemAry.toString()));
            // A JSONException from any required key (category_id, title_id, name, charged, price,
            // published_at) ends the whole loop. Items added before it remain, and later ones are
            // skipped.
            try {
                int length = selectItemAry.length();
                LogUtil.d(TAG, "selectItemAry.length() == " + selectItemAry.length());
                for (int i = 0; i < length; i++) {
                    ContentsInfo contentsInfo = new ContentsInfo();
                    JSONObject itemData = selectItemAry.getJSONObject(i);
                    LogUtil.d(TAG, "contentsArray.getJSONObject(i) == " + selectItemAry.getJSONObject(i).toString());
                    contentsInfo.myJsonObject = itemData;

                    contentsInfo.category_id = itemData.getInt("category_id");
                    LogUtil.d(TAG, "title_id" + itemData.getInt("title_id"));
                    // The title is looked up through UserData by title_id rather than read from
                    // the item. The subtitle has "<br>" and "<br />" removed.
                    contentsInfo.title = UserData.getInstance().getWorkName(itemData.getInt("title_id"));
                    contentsInfo.subTitle = itemData.getString("name").replaceAll("<br>", "").replaceAll("<br />", "");

                    // 料金情報
                    if(!UserData.getInstance().isMember) {
                        if (itemData.getInt("charged") == 0) {
                            contentsInfo.price = context.getString(R.string.word_free);
                        } else {
                            contentsInfo.price = itemData.getString("price");
                        }
                    }
                    // 新着の期限設定
                    String myCurrentTime = UserData.getInstance().nowTime;
                    // Defaults to showing NEW. It stays false when the server time is missing or
                    // either date fails to parse.
                    boolean isComplete = false;

                    if ((myCurrentTime != null) && (itemData.getString("published_at") != null)){
                        // 現在日時を取得
                        LogUtil.d(TAG, "サーバーの現在時刻 : " + myCurrentTime);
                        Calendar nowDate = new GregorianCalendar();
                        // 60 * 60 * 24 * 7 = 604800 seconds, the length of the NEW window.
                        int timeLimit = 60 * 60 * 24 * 7; // NEW!!を表示する期限(秒) = 1週間
                        Calendar newLimitDate = new GregorianCalendar();
                        try {
                            // Formatオブジェクトを作る
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
                            // 文字列をDateに変換
                            nowDate.setTime(dateFormat.parse(myCurrentTime));
                            // Both strings must match the pattern "yyyy-MM-dd HH:mm:ss". The
                            // server time, not the device clock, is the reference.
                            newLimitDate.setTime(dateFormat.parse(itemData.getString("published_at")));
                            // 丁度1週間経った時点の日時を取得
                            newLimitDate.add(Calendar.SECOND, timeLimit);

                            LogUtil.d(TAG, "nowDate(現在日時) : " + nowDate.getTime());
                            LogUtil.d(TAG, "newLimitDate(新着「NEW!!」表示期限日時) : " + newLimitDate.getTime());
                            // compareTo is 0 at the exact limit, positive after it, and negative
                            // before it. Only the positive case sets isComplete.
                            int compareTimeResultWeekly = nowDate.compareTo(newLimitDate);
                            if (compareTimeResultWeekly == 0) {
                                // nowDate(現在日時)とnewLimitDateは同じです。
                                LogUtil.d(TAG, "nowDate(現在日時)とnewLimitDateは同じです。NEW表示");

                                //NEW表示
                                isComplete = false;
                            } else if (compareTimeResultWeekly > 0) {
                                // nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より未来の日時です。NEW非表示
                                LogUtil.d(TAG, "nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より未来の日時です。NEW非表示");

                                //NEW非表示
                                isComplete = true;
                            } else {
                                // nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より過去の日時です。NEW表示
                                LogUtil.d(TAG, "nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より過去の日時です。NEW表示");

                                //NEW表示
                                isComplete = false;
                            }
                        } catch (ParseException e) {
                            // A parse failure is only printed. isComplete stays false, so the
                            // badge shows.
                            e.printStackTrace();
                        }
                    }
                    // NEWかの判断
                    contentsInfo.isNewHide = isComplete;

                    // 画像URL
                    try {
                        // KJUtility maps key 6 to the JSON field that holds the list image. The
                        // path becomes product_id + "/" + that field's value.
                        int previewImageKey = 6;//一覧画像で表示するので6を指定する
                        String productId = itemData.getString("product_id");
                        String imageKey = KJUtility.getPreviewImageKey(previewImageKey);
                        contentsInfo.imageUrl = productId + "/" + itemData.getString(imageKey);
                    } catch (JSONException e) {
                        // A missing image field leaves imageUrl null, but the item is still added
                        // below.
                        e.printStackTrace();
                    }
                    LogUtil.d(TAG, "category_id = " + contentsInfo.category_id + "  title = " + contentsInfo.title + "  subTitle = " + contentsInfo.subTitle + "  price = " + contentsInfo.price + "  imageUrl = " + contentsInfo.imageUrl + "  rank = " + contentsInfo.rank);
                    useItemList.add(contentsInfo);
                    LogUtil.d(TAG, "useItemList.size = " + useItemList.size() + contentsInfo.subTitle);
                    int position = useItemList.size() + 1;
                    // Called for each added item while the constructor is still running, before
                    // the adapter has been handed to any RecyclerView.
                    notifyItemChanged(position);
                    LogUtil.d(TAG, String.format("  %d番目にnotifyItemInsertedしました。", position));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An empty array adds nothing, so all cells become placeholders.
            LogUtil.d("#$#$", "全件取得したので、以後通信しないようにする");
        }
    }

    // 表示するアイテム数
    public int getItemCount() {
        LogUtil.d(TAG, "アイテム数 : " + selectMax);
        // The grid always shows this many cells, filling any beyond the parsed items with
        // placeholders.
        return selectMax;
    }

    // ---  表示状態に関しての設定
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogUtil.d(TAG, "コンテンツのビュー生成");

        // Viewのレイアウト設定
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.item_preview, parent, false);
        // screenRate is passed so the holder can scale its own views.
        ItemPreviewViewHolder viewHolder = new ItemPreviewViewHolder(linearLayout, screenRate);   // ビューの拡大率を渡す
        return viewHolder;
    }

    // 各項目の表示内容を設定
    public void onBindViewHolder(RecyclerView.ViewHolder rHolder, int position) {
        // 表示情報の変更
        textSize = 18 * fontRate;   // 基準の18からフォントの拡大率分増えるようにする。

        // テキスト用のパラメーターを設定
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins scale with screenRate. At 2 they are left 11, top 6, right 12, bottom 19 px
        // after truncation.
        textParams.setMargins((int) (5.5f * screenRate), (int) (3f * screenRate), (int) (6f * screenRate), (int) (9.5f * screenRate));

        // Every holder comes from onCreateViewHolder, which only creates ItemPreviewViewHolder, so
        // the cast matches.
        ItemPreviewViewHolder viewHolder = (ItemPreviewViewHolder) rHolder;
        viewHolder.newArrivalLayout.setLayoutParams(textParams);

        // 共通の表示、非表示処理の設定
        viewHolder.contentsImage.setLayoutParams(new LinearLayout.LayoutParams((int) (width + iMargin * 2), (int) (height + iMargin * 2)));

        // Starts from default values: isNewHide false and null strings. The placeholder branch
        // uses it only to carry the label text.
        ContentsInfo content = new ContentsInfo();

        // 未選択の場合の処理
        if (selectItemAry == null || position >= selectItemAry.length() || position >= useItemList.size()) {
            //画像Viewに未選択の画像設定をする
            viewHolder.contentsImage.setImageResource(R.drawable.mypage_no_thumbnail);
            // The placeholder is marked by red title text, hidden rank and NEW views, and a hidden
            // lower row with price and subtitle.
            viewHolder.titleText.setTextColor(Color.RED);
            viewHolder.rankingIcon.setVisibility(View.GONE);
            viewHolder.newText.setVisibility(View.GONE);
            viewHolder.newArrivalLayout.findViewById(R.id.item_under_layout).setVisibility(View.GONE);
            // 全てを未選択としてタイトルに未選択のテキストを表示
            content.title = context.getString(R.string.mypage_not_selected);
            viewHolder.titleText.setText(content.title);
            viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            // あふれ調整のための処理
            viewHolder.setContentTitleText((int) Layout.getDesiredWidth(viewHolder.titleText.getText(), viewHolder.titleText.getPaint()),
                    (!content.isNewHide) ? (int) Layout.getDesiredWidth(viewHolder.newText.getText(), viewHolder.newText.getPaint()) : 0,
                    layoutWidth);
        } else {    // 通常の埋め方
            // 画像情報の設定
            content = useItemList.get(position);
            // The request command carries the same relative path that setUrl receives. The
            // holder's image view downloads the image from it.
            CmdPreviewImg send = new CmdPreviewImg();

            send.path = useItemList.get(position).imageUrl; // ダウンロードする画像の指定
            viewHolder.contentsImage.setUrl(useItemList.get(position).imageUrl, send);// サーバーに画像をリクエスト

            // ランキング情報の設定
            if (content.rank != null) {
                // rank is a string and must parse as an integer, or parseInt throws. Ranks up to
                // 10 get an icon, and higher ranks are shown as text.
                int rank = Integer.parseInt(content.rank);
                LogUtil.d(TAG, "ランキング : " + rank);
                if (rank <= 10) {
                    // ランキング情報の設定（画像）セット
                    Bitmap ranking_icon = BitmapFactory.decodeResource(viewHolder.newArrivalLayout.getResources(), rankingResourceIds[rank - 1 % rankingResourceIds.length]);
                    if (ranking_icon == null) {
                        LogUtil.d(TAG, "ランキング画像読み込み失敗 ");
                    }
                    viewHolder.rankingIcon.setImageBitmap(ranking_icon);
                    // Ranks 1 to 3 get a 48 * fontRate icon, and ranks 4 to 10 one at 0.8 of that.
                    // At fontRate 1.5 that is 72 px or 57 px wide, and the same width is taken off
                    // layoutWidth.
                    if (rank <= 3) {
                        LinearLayout.LayoutParams textParamsWeekly = new LinearLayout.LayoutParams((int) (48.0 * fontRate), (int) (48 * 0.8 * fontRate));
                        textParamsWeekly.gravity = Gravity.CENTER_VERTICAL;
                        viewHolder.rankingIcon.setLayoutParams(textParamsWeekly);
                        layoutWidth -= (int) (48.0 * fontRate);
                    } else {
                        LinearLayout.LayoutParams textParamsWeekly = new LinearLayout.LayoutParams((int) (48 * 0.8 * fontRate), (int) (48 * 0.8 * fontRate));
                        textParamsWeekly.gravity = Gravity.CENTER_VERTICAL;
                        viewHolder.rankingIcon.setLayoutParams(textParamsWeekly);
                        layoutWidth -= (int) (48 * 0.8 * fontRate);
                    }
                    // ランキングアイコンのテキストを隠す
                    TextView out_of_ranking_text = viewHolder.newArrivalLayout.findViewById(R.id.out_of_ranking_text);
                    // The rank text view gets filler text and is then hidden, so only the icon
                    // shows.
                    out_of_ranking_text.setText("12"); // 仮の文字を入れる。
                    out_of_ranking_text.setVisibility(View.GONE);


                    viewHolder.rankingIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.rankingIcon.setVisibility(View.GONE);

                    // ランキング情報の設定（テキスト）
                    viewHolder.rankingText.setText(content.rank.toString());
                    // Ranks above 10 are drawn as plain text at twice the normal text size.
                    viewHolder.rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize * 2);
                    viewHolder.rankingText.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.rankingIcon.setVisibility(View.GONE);
                viewHolder.rankingText.setVisibility(View.GONE);
            }

            // NEW!!表示設定情報の設定
            if (content.isNewHide) {
                viewHolder.newText.setVisibility(View.GONE);
            } else {
                viewHolder.newText.setVisibility(View.VISIBLE);
                viewHolder.newText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
                LogUtil.d(TAG, "NEW!!のfontRate = " + fontRate);
                LogUtil.d(TAG, "NEW!!のtextSize = " + viewHolder.newText.getTextSize());

            }

            // タイトル表示
            viewHolder.titleText.setText(content.title);
            // The title and NEW widths are measured after their text and size are set, so
            // setContentTitleText fits them against layoutWidth with current metrics.
            viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            LogUtil.d(TAG, "TOP タイトル onGlobalLayout");

            // あふれ調整のための処理
            viewHolder.setContentTitleText((int) Layout.getDesiredWidth(viewHolder.titleText.getText(), viewHolder.titleText.getPaint()),
                    (!content.isNewHide) ? (int) Layout.getDesiredWidth(viewHolder.newText.getText(), viewHolder.newText.getPaint()) : 0,
                    layoutWidth);

            // Extra room for the price image, 6 * 2 * screenRate px (24 px at a rate of 2), added
            // to the measured price text width.
            int priceWidth = (int) (screenRate * 6 * 2);

            if(!UserData.getInstance().isMember) {

                // 料金表示
                viewHolder.priceText.setText(content.price);
                viewHolder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
                viewHolder.priceText.setVisibility(View.VISIBLE);
                viewHolder.priceImage.setVisibility(View.VISIBLE);
            }else{
                // Members reserve no price space, and the empty, hidden price text measures as
                // zero width.
                priceWidth = 0;
                // 料金表示 会員の場合は非表示にする
                viewHolder.priceText.setText("");
                viewHolder.priceText.setVisibility(View.GONE);
                viewHolder.priceImage.setVisibility(View.GONE);
            }


            // サブタイトル表示
            viewHolder.subTitleText.setText(content.subTitle);
            // The subtitle and price share the lower row. setContentItemText gets the subtitle
            // width, the price width plus image allowance, and layoutWidth to share that space.
            viewHolder.subTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            LogUtil.d(TAG, "TOP サブタイトル");

            // あふれ調整のための処理
            viewHolder.setContentItemText((int) Layout.getDesiredWidth(viewHolder.subTitleText.getText(), viewHolder.subTitleText.getPaint()),
                    priceWidth + (int) Layout.getDesiredWidth(viewHolder.priceText.getText(), viewHolder.priceText.getPaint()),
                    layoutWidth);

        }
    }


    // ---------------------------

    // 構造体
    private class ContentsInfo {
        /**
         * Stays null unless assigned. The bind then hides both rank views.
         */
        private String rank;        // 順位
        /**
         * The unchanged server object, passed as a string to the detail screen on tap.
         */
        private JSONObject myJsonObject;// 全コンテンツ情報Json
        private int category_id;         // カテゴリーID
        private String title;       // 作品名
        private String subTitle;    // 話名
        private String price;       // 価格
        /**
         * Relative path of the form product_id/filename, or null when the image field was missing.
         */
        private String imageUrl;    // 画像URL
        /**
         * false means the NEW badge is shown. That is the default when dates are missing or
         * unreadable.
         */
        private boolean isNewHide;  // NEW非表示か否か

        /**
         * Resets every field explicitly, so an unparsed record reads as no rank, no price and a
         * visible NEW badge.
         */
        public ContentsInfo() {
            rank = null;
            myJsonObject = null;
            category_id = 0;
            title = null;
            subTitle = null;
            price = null;
            imageUrl = null;
            isNewHide = false;
        }
    }

}

/*
 * Shows a confirmation screen for applying one music player widget product, then applies it
 * through the music widget database helper. onCreate reads the product id and "profile" value from
 * the "json" intent extra, builds the header, the list and two buttons sized from the screen
 * width, and leaves the rest to listeners. Tapping the apply button shows a loading indicator and
 * starts the helper; its callback stores the product ids in the "DataSave" preferences, sends an
 * update broadcast and shows a completion dialog. If the callback arrives after onStop, the dialog
 * waits on the isBackground and showDialogRequest flags until onRestart. resetLayout repeats the
 * collectionView size formulas on the existing views when the configuration changes.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.IndicatorView;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.View.MusicWidgetItemViewAdapter;
import jp.co.dorrovo.kisekaejump.global.Widget.DownloadWidgetDataCallback;
import jp.co.dorrovo.kisekaejump.global.Widget.WidgetDataManager;

import org.json.JSONException;
import org.json.JSONObject;

/**音楽プレイヤーのウィジットの設定確認画面
 *
 */
public class SetMusicWidgetThemeActivity
        extends BaseActivity
{
    /**
     * Log tag passed to every LogUtil call in this class.
     */
    private final String TAG = "SetMusicWidgetThemeActivity";

    /**
     * Ratio of the current screen width to a 320 px base, used to scale every hand-made size; for
     * example a 1080 px wide screen gives 3.375. It is set in onCreate and set again in
     * resetLayout.
     */
    private float screenRate;

    /**各デバイスのdpi取得用*/
    private DisplayMetrics metrics;

    /**データ用*/
    private JSONObject receiveData;
    /**
     * Set from "product_id" only when the "json" extra exists and parses; otherwise it stays null.
     * It is used as the adapter marker, as the argument to the helper, and in both stored
     * preference values.
     */
    private String productid;
    /**
     * Set from "profile" in the same try block, after product_id, so a missing product_id also
     * leaves this null; it is handed to settingMusicWidgetData unchanged.
     */
    private String jsonFileName;  //ダウンロード、解凍するリソースのjson内にあるjsonFieldName

    /**
     * Created in collectionView; onRestart and resetLayout both call it, so both depend on
     * onCreate having completed.
     */
    private MusicWidgetItemViewAdapter adapter;

    /**
     * Built in code rather than taken from the layout; it sits inside a FrameLayout, so
     * resetLayout casts its params to FrameLayout.LayoutParams.
     */
    private Button setWidgetBtn;  //ウィジットに設定ボタン
    /**
     * Added to the same FrameLayout after the apply button so it draws on top of it; resetLayout
     * finds that frame through this view's parent.
     */
    private ImageView checkImage;  //ウィジットに設定ボタンに重ね合わせるチェックマーク画像
    /**
     * Added directly to the page LinearLayout, so its params are LinearLayout.LayoutParams here
     * and in resetLayout.
     */
    private Button backBtn;  //戻るボタン

    /**
     * Null until the first apply tap; each tap creates a new one, and the helper callback and
     * onDestroy remove it from the window manager.
     */
    private IndicatorView indicatorView;  //ローディングのくるくる

    /**現在、アプリが終了状態かのフラグ*/
    private boolean isBackground = false;
    /**配置/解除完了時のダイアログ表示の要求があるかのフラグ*/
    private boolean showDialogRequest = false;

    /**
     * The layout must be set before checkBackgroundVisible and collectionView look up views, and
     * screenRate must be computed before collectionView, which sizes everything from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "------SetMusicWidgetThemeActivity開始------");

        //端末の横幅320を基準とした比率
        setContentView(R.layout.activity_music_widget);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        metrics = this.getResources().getDisplayMetrics();
        // Example: widthPixels 720 gives 720 / 320 = 2.25.
        screenRate = metrics.widthPixels / 320F;

        //会員の場合のみ背景を表示する
        checkBackgroundVisible();

        collectionView();
    }

    /**
     * Marks the screen as hidden so that a completion callback arriving now sets a request instead
     * of opening a dialog.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        LogUtil.d(TAG, "onStop()");
        isBackground = true;
    }

    /**
     * Removes the indicator only if a tap ever created one; before the first tap the field is
     * null.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(indicatorView != null){
            indicatorView.removeViewFromWindowManager();
        }
    }

    /**
     * The deferred dialog is shown only when both flags are true, meaning the helper finished
     * while the screen was stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        LogUtil.d(TAG, "onRestart() isBackground:" + isBackground + "  showDialogRequest:" + showDialogRequest);

        //アプリが終了状態で配置/解除完了時のダイアログ表示の要求があったら
        if(isBackground && showDialogRequest)
        {
            isBackground = false;
            showDialogRequest = false;
            showCompleteDialog();
        }

        // Both flags are cleared even when only one was set, for example stopped without a
        // finished apply, so an old request never carries over to a later restart.
        isBackground = false;
        showDialogRequest = false;

        // Rebinds every row on return, so the list reflects any change made while the screen was
        // away.
        adapter.notifyDataSetChanged();
    }

    //端末の戻るボタン
    @Override
    public void onBackPressed()
    {
        // Closes with no enter animation and the out_down exit animation, as the close and back
        // buttons also do.
        super.onBackPressed();
        finish();
        overridePendingTransition(0,R.anim.out_down);
    }

    //端末の縦横変更を反映
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        //端末の縦横変更を反映
        resetLayout();
    }

    /**
     * Builds the whole page: header actions, texts, intent parsing, the list, and the two
     * code-built buttons. The intent must be parsed before the adapter receives choosingProductId.
     */
    private void collectionView(){

        FrameLayout headerBarLayout = findViewById(R.id.musinc_widget_page_header_bar);
        ImageView searchBtn = headerBarLayout.findViewById(R.id.header_bar_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //多重タップチェック
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        });
        searchBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
        ImageView logoBtn = headerBarLayout.findViewById(R.id.header_bar_logo);
        logoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //多重タップチェック
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }
                //ホーム画面を開く
                Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                // CLEAR_TOP with SINGLE_TOP removes the activities above an existing TopActivity
                // and reuses that instance; this screen then finishes itself.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0,R.anim.out_down);
            }
        });
        logoBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        ImageView closeBtn = headerBarLayout.findViewById(R.id.header_bar_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //多重タップチェック
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }
                finish();
                overridePendingTransition(0,R.anim.out_down);
            }
        });
        closeBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        //タイトルのセット
        TextView text1 = findViewById(R.id.music_widget_page_title_1);
        text1.setText(R.string.music_player_confirm_title);

        //説明文章のセット
        TextView text2 = findViewById(R.id.music_widget_page_description_1);
        text2.setText(R.string.music_player_confirm_description_1);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        text2.setLineSpacing(0.0F, 1.2F);

        //送られてきたデータを解析
        try{
            // Without a "json" extra, receiveData, productid and jsonFileName all stay null and
            // the page is still built.
            if(getIntent().hasExtra("json")){
                receiveData = new JSONObject(getIntent().getStringExtra("json"));
                // getString throws JSONException when the key is absent, which skips the remaining
                // assignments.
                productid = receiveData.getString("product_id");
                LogUtil.d(TAG, "受け取ったデータ\n" + receiveData);

                //トップ画面のウィジット配置処理のパスを取得
                jsonFileName = receiveData.getString("profile");
            }
        }catch (JSONException e){
            // The parse error is only printed; the screen carries on with whatever fields were set
            // before it.
            e.printStackTrace();
        }

        //選択中項目見出しのセット
        TextView text3 = findViewById(R.id.music_widget_page_title_2);
        text3.setText(R.string.music_player_confirm_tab_selected_item);
        text3.setVisibility(View.VISIBLE);

        //「音楽プレイヤーの使い方」文字セット
        TextView helpTextView = findViewById(R.id.music_widget_page_howtouse_text);
        helpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //多重タップチェック
                if(AppDelegate.getInstance().isClickEvent()){
                    Intent intent = new Intent(SetMusicWidgetThemeActivity.this, WebViewActivity.class);
                    intent.putExtra("url", Net.getWebUrl("HelpMusicPlayer"));
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                }

            }
        });

        //「音楽プレイヤーの使い方」画像セット
        ImageView helpImageView = findViewById(R.id.music_widget_page_howtouse_image);
        helpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //多重タップチェック
                if(AppDelegate.getInstance().isClickEvent()){
                    Intent intent = new Intent(SetMusicWidgetThemeActivity.this, WebViewActivity.class);
                    intent.putExtra("url", Net.getWebUrl("HelpMusicPlayer"));
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                }

            }
        });

        //リストのセット
        RecyclerView listView = findViewById(R.id.music_widget_page_layout_1);
        listView.setVisibility(View.VISIBLE);
        // The cast assumes the list's parent in the layout is a LinearLayout.
        LinearLayout.LayoutParams listViewlayoutParams = (LinearLayout.LayoutParams)listView.getLayoutParams();
        listViewlayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Height is 180 base units, for example 180 * 3.375 = 607 px on a 1080 px wide screen.
        listViewlayoutParams.height = (int)(180 * screenRate);
        listView.setLayoutParams(listViewlayoutParams);
        // Disables nested scrolling, so the list does not pass its scroll to an enclosing
        // scrolling parent.
        listView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                //アイテム同士のサイズ調整
                outRect.set(0, (int)(10 * (metrics.widthPixels / 320f)), 0, 0);
            }
        });

        // Base item size of 290 x 130 units; the adapter receives it with screenRate, and
        // resetLayout passes the same pair again.
        float musicWidgetWidth = 290f;
        float musicWidgetHeight = 130f;
        adapter = new MusicWidgetItemViewAdapter(this, musicWidgetWidth, musicWidgetHeight, screenRate);
        adapter.isVisibleTextOnly = true;  //テキストのみ表示
        listView.setAdapter(adapter);
        // Assigned after setAdapter but before getWidgetData, so the rows it produces can compare
        // against this id.
        adapter.choosingProductId = productid;  //設定中の商品であるという目印をつけるための値を設定
        adapter.getWidgetData(4, 5);

        //ウィジットに設定ボタン
        float applyWidgetButtonWidth = metrics.widthPixels * 0.65F;  //ボタンの横幅
        // The apply and back buttons share this size: width is 65% of the screen and height is
        // width / 5.5, for example 1080 * 0.65 = 702 and 702 / 5.5 = 127.6, cast to 127.
        float applyWidgetButtonHeight = applyWidgetButtonWidth / 5.5f;
        setWidgetBtn = new Button(this);
        setWidgetBtn.setBackgroundResource(R.drawable.launcher_green_button);
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams((int)applyWidgetButtonWidth, (int)applyWidgetButtonHeight);
        setWidgetBtn.setLayoutParams(buttonLayoutParams);
        // Size is given in raw pixels scaled by screenRate, for example 14 * 3.375 = 47.25 px.
        setWidgetBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * screenRate);

        //テキストの位置
        setWidgetBtn.setPadding((int)(25 * screenRate), 0, 0, (int)(3 * screenRate));

        setWidgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //多重タップチェック
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }
                //前回と同じ商品かチェックする
                SharedPreferences data = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                // The default "" means that with no earlier save isSameItem is false, and a null
                // productid also compares false.
                String prevProductId = data.getString("MusicPlayerCachedProductId", "");
                boolean isSameItem = prevProductId.equals(productid);
                LogUtil.d(TAG, "isSameItem : " + isSameItem);  //true : 前回と同じ商品の場合

                //ローディングのくるくるを出す
                indicatorView = new IndicatorView(SetMusicWidgetThemeActivity.this,
                        (int)(50 * screenRate), (int)(50 * screenRate));
                // The indicator stays up until the helper's onFinish removes it or the activity is
                // destroyed.
                indicatorView.setViewToWindowManager();

                // The cast expects the MUSIC helper from WidgetDataManager to be a
                // MusicWidgetDBHelper.
                MusicWidgetDBHelper musicWidgetDBHelper = (MusicWidgetDBHelper)WidgetDataManager.getInstance().getHelper(WidgetDataManager.WidgetDataType.MUSIC);
                // Passes the product id, the profile value, true and isSameItem; all result
                // handling happens in onFinish.
                musicWidgetDBHelper.settingMusicWidgetData(productid, jsonFileName, true, isSameItem, new DownloadWidgetDataCallback(){
                    @Override
                    public void onFinish(boolean isFailed, boolean isPurchasedItem){

                        //くるくるを消す
                        if(indicatorView != null){
                            indicatorView.removeViewFromWindowManager();
                        }

                        //プレイヤーを設定したかを返す
                        Intent data = new Intent();
                        // The result is set before the isFailed check, so the caller receives
                        // isSetPlayer true even when applying failed.
                        data.putExtra("isSetPlayer", true);
                        setResult(RESULT_OK, data);

                        // On failure only the indicator removal and the result take place; no
                        // preference is written, no broadcast is sent and no dialog is shown.
                        if(!isFailed)
                        {
                            //正常に配置できた
                            LogUtil.d(TAG, "音楽プレイヤー設定完了 onFinish()  isFailed : " + isFailed + "  isPurchasedItem : " + isPurchasedItem);
                            SharedPreferences.Editor editor = getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit();
                            //保存先のプロダクトIDを設定。未購読アイテムの時はダウンロードはするがプレイヤーとしては使用できないように未購読の目印を頭につける
                            String saveProductId = (isPurchasedItem) ? productid : "notPurchased-" + productid;
                            // Example: product "abc" that is not purchased is stored as
                            // "notPurchased-abc", while the cached key keeps the plain "abc", so
                            // the next tap on the same product still sees isSameItem as true.
                            editor.putString("MusicPlayerProductId", saveProductId);
                            editor.putString("MusicPlayerCachedProductId", productid);
                            editor.apply();
                            LogUtil.d(TAG, "設定完了  プロダクトIDを保存 : " + saveProductId);

                            //ウィジットの表示情報をセットするブロードキャストを送る
                            Intent _intent = new Intent("jp.co.dorrovo.kisekaejump.global.music.data.update");
                            // Sent after the preferences are written; apply() updates the
                            // in-memory values at once, so readers in this process see the new
                            // ids. The dialog then opens right away, or waits for onRestart if
                            // onStop has run.
                            sendBroadcast(_intent);

                            //ダイアログを表示
                            if(isBackground){
                                //アプリが終了状態の場合
                                showDialogRequest = true;
                            }else{
                                //アプリが起動中の場合
                                showCompleteDialog();
                            }

                        }
                    }
                });

            }
        });

        //ウィジットに設定ボタン
        setWidgetBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Darkens the background while it is pressed and clears the filter on up or
                // cancel; returning false leaves the event unconsumed, so the click listener still
                // fires.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The multiply color has RGB of 128 each and the add color is zero, so
                        // each channel becomes about half as bright.
                        setWidgetBtn.getBackground().setColorFilter(new LightingColorFilter(Color.argb(128, 128, 128, 128), 0x00000000));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setWidgetBtn.getBackground().setColorFilter(null);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        setWidgetBtn.setText(R.string.music_player_confirm_button_done);
        setWidgetBtn.setTextColor(Color.WHITE);
        // Keeps the current typeface family and only switches it to bold.
        setWidgetBtn.setTypeface(setWidgetBtn.getTypeface(), Typeface.BOLD);

        //ウィジット画像と重ね合わせるチェックマーク画像
        checkImage = new ImageView(this);
        checkImage.setImageResource(R.drawable.checkmark);
        checkImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The checkmark is 55% of the button height, for example 127.6 * 0.55 = 70.2, laid out as
        // 70 px.
        float checkmarkimagesize = applyWidgetButtonHeight * 0.55F;
        // The resource integer is scaled by screenRate and truncated to a whole pixel before it is
        // stored as a float.
        float checkMarkImageMarginLeft = (int)(getResources().getInteger(R.integer.musicplayer_confirmitem_button_apply_margin_left) * screenRate);
        FrameLayout.LayoutParams checkImageLayoutParams = new FrameLayout.LayoutParams((int)checkmarkimagesize, (int)checkmarkimagesize);
        // The top margin is (127.6 - 70.2) / 2.3 = 24.96, cast to 24; the bottom margin is 2 base
        // units.
        checkImageLayoutParams.setMargins((int)(checkMarkImageMarginLeft), (int)((applyWidgetButtonHeight - checkmarkimagesize) / 2.3F), 0, (int)(2 * screenRate));
        checkImage.setLayoutParams(checkImageLayoutParams);

        //ボタンと画像をまとめて表示する枠
        LinearLayout.LayoutParams btnAndImageParentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnAndImageParentLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The vertical margin above and below the frame is 30% of the button height, for example
        // 127.6 * 0.3 = 38 px.
        int btnAndImageParentMargin = (int)(applyWidgetButtonHeight * 0.3F);
        btnAndImageParentLayoutParams.setMargins(0, btnAndImageParentMargin, 0, btnAndImageParentMargin);
        FrameLayout btnAndImageParentLayout = new FrameLayout(this);
        btnAndImageParentLayout.setLayoutParams(btnAndImageParentLayoutParams);

        // The child added later draws above the earlier one in a FrameLayout, which is why the
        // button is added before the checkmark.
        btnAndImageParentLayout.addView(setWidgetBtn);
        btnAndImageParentLayout.addView(checkImage);
        LinearLayout inLayout = findViewById(R.id.music_widget_page_in_layout);
        // Appended to the end of the layout's inner LinearLayout, so the back button added
        // afterwards appears below it.
        inLayout.addView(btnAndImageParentLayout);

        //戻るボタン
        backBtn = new Button(this);
        backBtn.setBackgroundResource(R.drawable.more);
        LinearLayout.LayoutParams backBtnLayoutParams = new LinearLayout.LayoutParams(
                (int)applyWidgetButtonWidth, (int)applyWidgetButtonHeight);
        backBtnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The 10 dp bottom margin is converted by ImageUtil and does not follow screenRate.
        backBtnLayoutParams.setMargins(0, 0, 0, ImageUtil.dpToPx(this, 10));
        backBtn.setLayoutParams(backBtnLayoutParams);
        backBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * screenRate);

        //テキストの位置
        backBtn.setPadding(0, 0, 0, (int)(2.5F * screenRate));

        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //多重タップチェック
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }
                // Same exit as the header close button and the device back key.
                tapBackButton();
            }
        });

        //戻るボタン
        backBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        backBtn.getBackground().setColorFilter(new LightingColorFilter(Color.argb(128, 128, 128, 128), 0x00000000));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        backBtn.getBackground().setColorFilter(null);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        backBtn.setText(R.string.word_cancel);
        backBtn.setTextColor(Color.WHITE);
        backBtn.setTypeface(backBtn.getTypeface(), Typeface.BOLD);
        inLayout.addView(backBtn);

    }

    //端末の縦横変更を反映
    private void resetLayout(){

        // Re-reads metrics first, because every size below, and the list's item offsets, derive
        // from it.
        metrics = this.getResources().getDisplayMetrics();
        screenRate = metrics.widthPixels / 320F;

        //リストのセット
        RecyclerView listView = findViewById(R.id.music_widget_page_layout_1);
        LinearLayout.LayoutParams listViewlayoutParams = (LinearLayout.LayoutParams)listView.getLayoutParams();
        listViewlayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        listViewlayoutParams.height = (int)(180 * screenRate);
        listView.setLayoutParams(listViewlayoutParams);

        float musicWidgetWidth = 290f;
        float musicWidgetHeight = 130f;
        // The adapter resizes its own rows from the new rate using the same 290 x 130 base.
        adapter.refreshLayout(screenRate, musicWidgetWidth, musicWidgetHeight);

        //ウィジットに設定ボタン
        float applyWidgetButtonWidth = metrics.widthPixels * 0.65F;  //ボタンの横幅
        float applyWidgetButtonHeight = applyWidgetButtonWidth / 5.5f;
        // Reuses the params objects made in collectionView, so this method must not run before
        // onCreate has built the views.
        FrameLayout.LayoutParams buttonLayoutParams = (FrameLayout.LayoutParams)setWidgetBtn.getLayoutParams();
        buttonLayoutParams.width = (int)applyWidgetButtonWidth;
        buttonLayoutParams.height = (int)applyWidgetButtonHeight;
        setWidgetBtn.setLayoutParams(buttonLayoutParams);
        setWidgetBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * screenRate);
        //テキストの位置
        setWidgetBtn.setPadding((int)(25 * screenRate), 0, 0, (int)(3 * screenRate));

        //ウィジット画像と重ね合わせるチェックマーク画像
        float checkmarkimagesize = applyWidgetButtonHeight * 0.55F;
        float checkMarkImageMarginLeft = (int)(getResources().getInteger(R.integer.musicplayer_confirmitem_button_apply_margin_left) * screenRate);
        FrameLayout.LayoutParams checkImageLayoutParams = (FrameLayout.LayoutParams)checkImage.getLayoutParams();
        checkImageLayoutParams.height = (int)checkmarkimagesize;
        checkImageLayoutParams.width = (int)checkmarkimagesize;
        checkImageLayoutParams.setMargins((int)(checkMarkImageMarginLeft), (int)((applyWidgetButtonHeight - checkmarkimagesize) / 2.3F), 0, (int)(2 * screenRate));
        checkImage.setLayoutParams(checkImageLayoutParams);
        //ボタンと画像をまとめて表示する枠
        FrameLayout btnAndImageParentLayout = (FrameLayout)checkImage.getParent();
        LinearLayout.LayoutParams btnAndImageParentLayoutParams = (LinearLayout.LayoutParams)btnAndImageParentLayout.getLayoutParams();
        int btnAndImageParentMargin = (int)(applyWidgetButtonHeight * 0.3F);
        btnAndImageParentLayoutParams.setMargins(0, btnAndImageParentMargin, 0, btnAndImageParentMargin);
        btnAndImageParentLayout.setLayoutParams(btnAndImageParentLayoutParams);

        //戻るボタン
        LinearLayout.LayoutParams backBtnLayoutParams = (LinearLayout.LayoutParams)backBtn.getLayoutParams();
        backBtnLayoutParams.width = (int)applyWidgetButtonWidth;
        backBtnLayoutParams.height = (int)applyWidgetButtonHeight;
        backBtnLayoutParams.setMargins(0, 0, 0, ImageUtil.dpToPx(this, 10));
        // Bottom padding here is 1 base unit, while collectionView uses 2.5.
        backBtn.setLayoutParams(backBtnLayoutParams);
        //テキストのサイズ
        backBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * screenRate);
        //テキストの位置
        backBtn.setPadding(0, 0, 0, (int)(1 * screenRate));

    }

    //戻るボタンをタップ時の処理
    private void tapBackButton(){
        // Same finish and animation as onBackPressed, but without calling super.
        finish();
        overridePendingTransition(0,R.anim.out_down);
    }

    //会員かどうかで背景の表示を切り替える
    private void checkBackgroundVisible(){

        ImageView backgroundView = findViewById(R.id.music_widget_background);
        // Membership is read only once, from onCreate; onRestart does not check it again.
        if(UserData.getInstance().isMember)
        {
            backgroundView.setVisibility(View.VISIBLE);
        }
        else
        {
            //会員でない場合は背景を非表示
            backgroundView.setVisibility(View.GONE);
        }

    }

    //ウィジットの配置/解除が完了した際のダイアログ表示
    private void showCompleteDialog(){
        // Shows the dialog only while the activity is neither finishing nor destroyed; otherwise
        // it only logs, and the request is already cleared.
        if(!this.isFinishing() && !this.isDestroyed())
        {
            //画面に表示されている場合のみダイアログを表示
            LogUtil.d(TAG, "showCompleteDialog() 表示有効");

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // Not cancelable, so only the OK button closes it.
            dialog.setCancelable(false);

            TextView textView = new TextView(this);
            textView.setText(R.string.pop_music_player_setting_setup_complete_description_1);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // This padding is in raw pixels and is not scaled by screenRate.
            textView.setPadding(20, 0, 20, 20);
            dialog.setView(textView);

            dialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            // Each call builds and shows a new dialog.
            dialog.create().show();
        }
        else
        {
            LogUtil.d(TAG, "showCompleteDialog() 表示無効");
        }
    }
}

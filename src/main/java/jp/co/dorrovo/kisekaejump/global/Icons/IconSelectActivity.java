/*
 * Lists the device's launchable apps in a grid so the user can choose which app should get the
 * icon passed in through the iconData extra, then either sends that choice to IconSaveActivity or
 * first runs a purchase, ticket-exchange or member page-selection flow. onCreate reads the product
 * flags and JSON strings from the intent extras and queries the package manager, and setLayout
 * builds every view in code, including the search row and the RecyclerView whose inner adapter
 * keeps both the full and the filtered icon lists. A grid tap goes through selectIcon, which
 * branches on isMember, isSelected and isPurchased. The network callbacks show and hide the shared
 * indicatorView around each request and set those flags, so later taps take the direct save path.
 * setLayout clears and rebuilds the whole screen, so it also runs again on configuration changes.
 */
package jp.co.dorrovo.kisekaejump.global.Icons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Mypage.CmdSetItem;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdTicketExchange;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp.CmdStampCount;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdGetChargeInfo;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Payment.PaymentPlugin;
import jp.co.dorrovo.kisekaejump.global.Payment.PurchaseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.ChoosePaymentPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.ItemFilledSelectPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.ItemSelectCompletePopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.ItemSelectPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.TicketExchangePopView;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.IndicatorView;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Androidでインストールされているアプリとアイコンをリスト表示するActivity
public class IconSelectActivity extends BaseActivity {
    /**
     * Log tag for the activity; the inner adapter declares its own TAG, which shadows this one
     * inside the adapter.
     */
    private final static String TAG = "Kise_IconSelectActv";

    /**
     * Recreated by every setLayout call; it is held as a field so the cancel button can hide the
     * soft keyboard using its window token.
     */
    private EditText searchBar;                                         //検索バー
    /**
     * Replaced by every setLayout call, so a rebuilt screen always starts with no search filter
     * applied.
     */
    private IconRecyclerViewAdapter adapter;          //RecyclerViewアダプタ
    /**
     * Launcher activities from getResolveInfoList; the reload button replaces it with a fresh
     * query and passes it to the adapter.
     */
    private List<ResolveInfo> resolveInfoList;		//すべてのアプリ情報を格納するList

    /**
     * One shared instance that is added to the window before each network request and removed in
     * that request's callback, so each show has to be matched by exactly one remove on every path.
     */
    private IndicatorView indicatorView;				//インジケーター

    private LinearLayout linearLayout;                //アイコン選択画面用レイアウト
    /**
     * Device width in pixels divided by 320, used to scale sizes from a 320 px design; for
     * example, a 1080 px wide screen gives 3.375.
     */
    private float screenRate;                         //スクリーン比率

    private String productId;                         //商品ID

    /**
     * Parsed from the itemData extra and left null when that extra is absent; selectIcon,
     * ticketCheck and purchaseComplete read its charged, stamp_dl_flg and stamp values.
     */
    private JSONObject itemData;                            //単ページ購入データ
    /**
     * Parsed from the iconData extra; setLayout reads its product_id and filename to load the
     * preview shown in appIcon.
     */
    private JSONObject iconData;
    /**
     * Set to true after a successful purchase or ticket exchange, which sends later taps straight
     * to startIconSaveActivity.
     */
    private boolean isPurchased;                      //単ページ購入フラグ（true=購入済み）
    private boolean isFree;                           //単ページ無料フラグ
    /**
     * With isSelected and isPurchased both false, a true value makes selectIcon open the
     * page-selection popup instead of starting a purchase.
     */
    private boolean isMember;                         //会員決済フラグ（true=決済済み）

    /**
     * Set to true by completeSelectItem, which also makes later taps go straight to
     * startIconSaveActivity.
     */
    private boolean isSelected;                       //単ページ選択フラグ（true=選択済み）
    /**
     * selectItemMax minus this count gives the number of pages still selectable, as shown in
     * showItemSelectPopView.
     */
    private int selectItemNum;                        //単ページ選択済み数
    private int selectItemMax;                        //単ページ選択可能数

    /**
     * Created only by showStampCard after a successful purchase whose item has a positive stamp
     * value; onConfigurationChanged relays layout changes to it while it is non-null.
     */
    private StampCardView stampCardView;              //スタンプカード

    /**
     * Preview of the icon being applied; startIconSaveActivity encodes its loaded bitmap and
     * forwards it, so the preview must finish loading before a save can happen.
     */
    private  CachedImageView appIcon;

    /**
     * Number of whole tickets the user's stamps cover, set by ticketCheck and read again by
     * ticketExchangePop.
     */
    private int ticketNum;                                    //使用可能チケット数（購入時のポップアップ表示用）
    /**
     * Kept so that purchase and ticketConfirm can remove the choice popup; both set it back to
     * null afterwards so the popup is never removed twice.
     */
    private ChoosePaymentPopView paymentPop;    //チケット交換 or 購入選択ポップアップ

    /**
     * Reads the launch extras, builds the screen and wires the three header buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_select);
        //-------------------------------
        //ソフトキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //-------------------------------
        //インジケーター作成
        indicatorView = new IndicatorView(this,ImageUtil.dpToPx(this,50),ImageUtil.dpToPx(this,50));
        //-------------------------------
        //表示アイコン情報の取得
        Bundle extras = getIntent().getExtras();
        // Without extras, productId stays null and every flag and count keeps its default of false
        // or 0.
        if( extras != null ){
            //商品ID
            productId = extras.getString("productId");
            // Both JSON strings are optional, but a string that is present and fails to parse ends
            // onCreate here, before the layout and header listeners are set up.
            try{
                //単ページ情報取得
                String itemDataStr = extras.getString("itemData");
                // A missing itemData extra leaves the field null.
                if( itemDataStr != null ){
                    itemData = new JSONObject(itemDataStr);
                }

                //アイコン情報取得
                String iconDataStr = extras.getString("iconData");
                // A missing iconData extra leaves the field null.
                if( iconDataStr != null ){
                    iconData = new JSONObject(iconDataStr);
                }
            }catch(Exception ex){
                LogUtil.d(TAG, ex.toString());
                return;
            }

            // Each flag defaults to false when its key is absent.
            isPurchased = extras.getBoolean("isPurchased", false);
            isFree = extras.getBoolean("isFree", false);
            isMember = extras.getBoolean("isMember", false);

            // Counts default to 0, and with both at 0 showItemSelectPopView takes the "all slots
            // filled" branch because 0 >= 0.
            isSelected = extras.getBoolean("isSelected", false);
            selectItemNum = extras.getInt("selectItemNum", 0);
            selectItemMax = extras.getInt("selectItemMax", 0);
        }
        // Logs the values taken from the intent.
        LogUtil.d(TAG,"productId = " + productId);
        LogUtil.d(TAG,"isPurchased = " + isPurchased);
        LogUtil.d(TAG,"isFree = " + isFree);
        LogUtil.d(TAG,"isMember = " + isMember);
        LogUtil.d(TAG,"isSelected = " + isSelected);
        LogUtil.d(TAG,"selectItemNum = " + selectItemNum);
        LogUtil.d(TAG,"selectItemMax = " + selectItemMax);
        //--------------------------
        //アイコン選択画面用レイアウトを取得
        linearLayout = this.findViewById(R.id.iconselect_linear);
        // Lets the container take focus in touch mode, so the cancel button's requestFocus can
        // pull focus away from searchBar and hide the cancel button through the focus listener.
        linearLayout.setFocusableInTouchMode(true);
        //--------------------------

        //すべてのアプリ情報を取得
        resolveInfoList = getResolveInfoList();

        //layout取得と追加
        setLayout();

        //戻るボタン処理設定
        ImageView backButton = (ImageView)findViewById(R.id.header_bar_back);
        // The back arrow closes this screen with the right-slide exit animation.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton();
            }
        });

        //トップ戻るボタン処理設定
        ImageView backTopButton = (ImageView)findViewById(R.id.header_bar_logo);
        // The touch listener gives the logo visual feedback while pressed, and the click listener
        // below performs the navigation.
        backTopButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backTopButton();
            }
        });
        //ヘルプボタン処理設定
        ImageView helpButton = (ImageView)findViewById(R.id.header_bar_howtouse);
        // Opens the launcher help page in WebViewActivity.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpButton();
            }
        });

    }
    /**
     * No work beyond the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }
    /* オリエンテーション変更時 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs when the activity handles a configuration change itself instead of being recreated;
        // setLayout recomputes screenRate from the new width and rebuilds every view, including a
        // new adapter.
        super.onConfigurationChanged(newConfig);
        //レイアウト作成
        setLayout();

        //スタンプカードFlotingViewのレイアウト変更
        if (stampCardView != null) {
            // Uses the screenRate that setLayout has just updated, which is why setLayout runs
            // first.
            stampCardView.changeLayout(this,getContentHeight(),screenRate);
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; results from activities started here are not processed.
        LogUtil.d(TAG,"onActivityResult");
    }

    @Override
    protected void onDestroy() {
        // No cleanup beyond the superclass.
        super.onDestroy();
    }

    //--------------------------------------------------------
    //戻るでアプリ詳細画面に戻る
    //--------------------------------------------------------
    private void backButton(){

        //画面を戻す
        finish();
        // Set right after finish so the closing transition uses the back animation pair.
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);

    }
    //戻るでトップ画面に戻る
    //--------------------------------------------------------
    private void backTopButton(){

        // CLEAR_TOP together with SINGLE_TOP brings an existing TopActivity in this task to the
        // front, clears the activities above it and delivers the intent to that instance instead
        // of creating a new one.
        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        // Finishes this screen as well, so it is gone even if TopActivity was not below it in the
        // task.
        finish();

        //画面を戻す
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    //--------------------------------------------------------
    //アイコン選択画面HELP表示
    //--------------------------------------------------------
    private void helpButton(){
        //HELP表示画面起動
        Intent intent=new Intent(IconSelectActivity.this, WebViewActivity.class);
        // The URL comes from Net.getWebUrl under the "HelpLauncher" key.
        intent.putExtra("url", Net.getWebUrl("HelpLauncher"));
        startActivity(intent);
        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
    }

    //--------------------------------------------------------
    //スタンプカード表示
    //--------------------------------------------------------
    private void showStampCard(){

        // Passes the full display height here, while onConfigurationChanged later passes
        // getContentHeight, which subtracts the status bar outside multi-window mode.
        DisplayMetrics hDisplayMetrics = getResources().getDisplayMetrics();
        stampCardView = new StampCardView(this,hDisplayMetrics.heightPixels,screenRate);
        //WindowManagerに追加
        stampCardView.setViewToWindowManager();
    }

    //--------------------------------------------------------
    //コンテンツ表示可能な高さを計算して返す
    //--------------------------------------------------------
    private int getContentHeight(){

        // Result is the usable height in pixels for the stamp card layout.
        int retHeight = 0;
        //コンテンツ表示領域の高さを取得
        DisplayMetrics hDisplayMetrics = getResources().getDisplayMetrics();
        // isInMultiWindowMode exists only from API 24, so the version check has to run before the
        // call.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.isInMultiWindowMode()) {
            //マルチウインドウモードであればステータスバーなどは表示されないと判断
            //高さはDisplay全体
            retHeight = hDisplayMetrics.heightPixels;

            LogUtil.d(TAG,"getContentHeight マルチウィンドウモード " + retHeight);
        }else{
            // Looks up the platform's status_bar_height dimension by name, because no public
            // constant gives its resource id.
            int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // For example, a 2340 px display with an 84 px status bar gives 2256.
            int statusBarHeight = this.getResources().getDimensionPixelSize(resourceId);
            //Displayの高さ（ステータスバーを除く）をセット
            retHeight = hDisplayMetrics.heightPixels - statusBarHeight;

            LogUtil.d(TAG,"getContentHeight 通常モード " + retHeight);
        }
        return retHeight;
    }

    //--------------------------------------------------------
    //画面
    //--------------------------------------------------------
    private void setLayout(){
        //---------------------
        //一旦削除
        linearLayout.removeAllViewsInLayout();

        //---------------------
        //縦横比率設定
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Pixel width changes with orientation, so every screenRate-based size is recomputed on
        // each call.
        int width = dm.widthPixels;
        //320pxでの比率を求める
        screenRate = width / 320f;
        //---------------------
        //タイトル
        TextView title = new TextView(this);
        // Title centred at the top, 18 dp bold black text.
        title.setText("アプリ選択");
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);  //dp
        title.setTextColor(Color.BLACK);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams params0 =
                new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are converted from dp with ImageUtil.dpToPx, so they do not follow screenRate.
        params0.setMargins(ImageUtil.dpToPx(this,20),ImageUtil.dpToPx(this,15),ImageUtil.dpToPx(this,20),0);
        params0.gravity = Gravity.CENTER_HORIZONTAL;
        title.setLayoutParams(params0);

        linearLayout.addView(title);
        //---------------------
        //アイコン選択画面の説明
        TextView descriptionText = new TextView(this);
        descriptionText.setText("選んだアイコンを使用するアプリをタップしよう！！");
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13f);  //dp
        descriptionText.setTextColor(Color.BLACK);
        // Sets a text input type on a plain, non-editable TextView.
        descriptionText.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(ImageUtil.dpToPx(this,20),ImageUtil.dpToPx(this,15),ImageUtil.dpToPx(this,20),0);
        params1.gravity = Gravity.CENTER_HORIZONTAL;
        descriptionText.setLayoutParams(params1);
        linearLayout.addView(descriptionText);

        //---------------------
        //選択したアイコンの表示（角丸）
        //アイコンサイズ
        int iconSize = (int)(60f *screenRate);
        //角丸サイズ
        int radius = iconSize / 5 ;
        //枠線サイズ
        int strokeWidth = ImageUtil.dpToPx(this,1);

        //角丸コンテナ
        RoundedFrameLayout container = new RoundedFrameLayout(this);
        //角丸を設定
        container.setCornerRadius(radius);
        //現在の大きさを指定
        LinearLayout.LayoutParams params1b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Preview size is 60 × screenRate with a corner radius of one fifth of that; at screenRate
        // 3.375 this gives a 202 px square with a 40 px radius.
        params1b.setMargins(0,ImageUtil.dpToPx(this,10),0,0);
        params1b.gravity = Gravity.CENTER_HORIZONTAL;
        container.setLayoutParams(params1b);
        // The rounded container clips the preview to the corner radius set above.
        linearLayout.addView(container);

        //アイコン表示
        appIcon = new CachedImageView(this);
        // Builds the relative image path "product_id/filename" and hands CmdProductImg to
        // CachedImageView for loading; a missing key only prints the stack trace, leaving appIcon
        // without a bitmap, so startIconSaveActivity later returns without starting anything.
        try {
            String product_id = iconData.getString("product_id");
            String filename = iconData.getString("filename");
            CmdProductImg cmd = new CmdProductImg();

            cmd.setParam(product_id, filename);
            String imageurl;
            imageurl = product_id+"/"+filename;
            appIcon.setUrl(imageurl, cmd);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // FIT_XY stretches the loaded image to fill the square exactly, ignoring its aspect ratio.
        appIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(iconSize,iconSize);
        appIcon.setLayoutParams(paramsFrame);
        container.addView(appIcon);
        //枠線を表示するためのView
        View borderView = new View(this);
        //枠線
        GradientDrawable border = new GradientDrawable();
        // Added to the FrameLayout after appIcon so the grey stroke draws on top of it, and it
        // uses the same radius so the stroke follows the clipped corners.
        border.setStroke(strokeWidth, Color.argb(255, 128, 128, 128));
        border.setCornerRadius(radius);
        //角丸を設定
        borderView.setBackground(border);
        FrameLayout.LayoutParams linElement = new FrameLayout.LayoutParams(iconSize, iconSize);
        borderView.setLayoutParams(linElement);
        container.addView(borderView);


        //---------------------
        //検索フィールド（ヘッダー）
        LinearLayout layoutHeader = new LinearLayout(this);
        // Horizontal row holding the search field and the cancel button.
        layoutHeader.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params5.setMargins(ImageUtil.dpToPx(this,15),ImageUtil.dpToPx(this,15),ImageUtil.dpToPx(this,15),0);

        layoutHeader.setLayoutParams(params5);
        linearLayout.addView(layoutHeader);


        // Search field with a search action on the keyboard; the filtering itself is triggered by
        // the key listener below.
        searchBar = new EditText(this);
        searchBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13f);  //dp
        searchBar.setInputType(InputType.TYPE_CLASS_TEXT);
        // Asks the soft keyboard to show a search action key.
        searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // No right padding, because the field's right edge sits against the cancel button.
        searchBar.setPadding(ImageUtil.dpToPx(this, 5),
                ImageUtil.dpToPx(this,5),
                0,
                ImageUtil.dpToPx(this,5));

        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the field fill the row's width that the cancel button does not use.
        params6.weight = 1f;
        params6.gravity = Gravity.CENTER_VERTICAL;
        searchBar.setLayoutParams(params6);

        GradientDrawable border2 = new GradientDrawable();
        border2.setStroke(ImageUtil.dpToPx(this, 1), Color.argb(255, 128, 128, 128));
        border2.setCornerRadius(ImageUtil.dpToPx(this,5));
        // Semi-transparent light fill inside the rounded grey outline.
        border2.setColor(Color.argb(128,200,255,255));
        searchBar.setBackground(border2);

        searchBar.setHint("アプリ名でさがす");
        // Responds only to an Enter key-down: hides the keyboard, then filters the grid by the
        // current text.
        searchBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                        //ソフトキーボードを隠す
                        InputMethodManager imn = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imn.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        LogUtil.d(TAG, "検索開始!! " + v.getClass().getName());

                        if (adapter != null) {
                            //RecyclerViewアダプタに検索文字を設定
                            String searchText = ((EditText) (v)).getText().toString();
                            // Filtering runs on each Enter; an empty string clears the filter and
                            // brings back the full list.
                            adapter.searchIcon(searchText);
                        }
                    }
                }
                // Returning false leaves the key event to the EditText's default handling as well.
                return false;
            }
        });
        layoutHeader.addView(searchBar);



        //キャンセルボタン
        TextView textCancel = new TextView(this);
        // Transparent background so only the blue text shows.
        textCancel.setBackgroundColor(Color.argb(0, 0, 0, 0));
        textCancel.setText("キャンセル");
        textCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15f);  //dp
        textCancel.setTextColor(Color.rgb(0,0,255));

        LinearLayout.LayoutParams paramsCancel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsCancel.setMargins(ImageUtil.dpToPx(this,10), 0, 0, 0);
        paramsCancel.gravity = Gravity.CENTER_VERTICAL;
        textCancel.setLayoutParams(paramsCancel);

        // Hidden until searchBar gains focus.
        textCancel.setVisibility(View.GONE);

        // Hides the keyboard and moves focus to the container; the typed text and the current
        // filter stay as they are.
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ソフトキーボードを隠す
                InputMethodManager imn = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imn.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                //カーソルを外す
                linearLayout.requestFocus();
            }
        });

        //EditText編集時に Cancelボタンを表示/非表示
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                LogUtil.d(TAG,"searchBar hasFocus:" + hasFocus);
                // Shows the cancel button while the field is focused and hides it again once focus
                // moves away, including when the cancel button moves focus to the container.
                if(hasFocus){
                    textCancel.setVisibility(View.VISIBLE);
                }else{
                    textCancel.setVisibility(View.GONE);
                }

            }

        });
        // Cancel sits to the right of the search field.
        layoutHeader.addView(textCancel);
        //---------------------
        //アイコンリスト用スクロール領域
        LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(this,100));
        // Height starts at 100 dp with weight 1, and the top margin scales with screenRate, for
        // example 8 × 3.375 = 27 px on a 1080 px wide screen.
        params8.setMargins(0,(int)(8f * screenRate),0,0);
        params8.weight = 1;

        // One vertical LinearLayout inside the NestedScrollView holds the grid, the reload button,
        // the divider and the help link, so all of them scroll together.
        LinearLayout layout = new LinearLayout(this);
        NestedScrollView scrollView = new NestedScrollView(this);
        scrollView.setLayoutParams(params8);
        linearLayout.addView(scrollView);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);

        //アイコンリスト(ScrollView内)
        int ss = (int)(40f *screenRate / 5f);
        // Left and bottom padding ss is 40 × screenRate / 5, which is 8 × screenRate, or 27 px at
        // screenRate 3.375.
        RecyclerView iconsList = new RecyclerView(this);
        iconsList.setPadding(ss, 0, 0, ss);
        iconsList.setClipToPadding(true);
        iconsList.setVerticalScrollBarEnabled(false);
        // Nested scrolling is off so the outer NestedScrollView handles all scrolling, and with
        // WRAP_CONTENT height the grid lays out every row inside it.
        iconsList.setNestedScrollingEnabled(false);
        iconsList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        //表示形式をグリッド型に変更
        GridLayoutManager layoutManager = new GridLayoutManager(this,4);
        // Four icons per row.
        iconsList.setLayoutManager(layoutManager);
        //RecyclerViewにアダプタをセット
        adapter = new IconRecyclerViewAdapter(this,resolveInfoList,screenRate);
        // Built from the current resolveInfoList; each setLayout creates a new adapter, so icons
        // and labels are loaded again on every rebuild.
        iconsList.setAdapter(adapter);
        iconsList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        //アイテムクリック処理を設定
        iconsList.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    // The position is a position in the adapter, and getIconInfo maps it to the
                    // filtered list while a search is active.
                    @Override public void onItemClick(int position) {
                        LogUtil.d(TAG,"ItemClick pos:" + position);
                        //選択アイコン情報をRecyclerViewアダプタから取得
                        IconRecyclerViewAdapter.IconInfo iconInfo = adapter.getIconInfo(position);
                        // A non-null entry is passed on to the purchase and selection decision in
                        // selectIcon.
                        if( iconInfo != null){
                            selectIcon(iconInfo);
                        }
                    }
                })
        );
        layout.addView(iconsList);

        //---------------------
        //アプリ一覧を更新ボタン
        Button reloadListButton = new Button(this);
        // Reloads the installed app list without recreating the screen.
        reloadListButton.setText("アプリ一覧をリロード");
        reloadListButton.setTextColor(Color.WHITE);
        reloadListButton.setTypeface(reloadListButton.getTypeface(), Typeface.BOLD);
        // Text size is given in pixels scaled by screenRate, so it matches the button's scaled
        // size rather than following dp.
        reloadListButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * screenRate);

        GradientDrawable drawable1 = new GradientDrawable();
        drawable1.setColor(Color.argb(255, 234, 103, 130));
        //小さい時でも、ボタン内の文字列が表示できるように合わせる
        drawable1.setCornerRadius(36f * screenRate / 3f);
        // Corner radius is 12 × screenRate, one third of the 36 × screenRate button height.
        reloadListButton.setBackground(drawable1);

        // Button size is 180 × 36 scaled; at screenRate 3.375 that is 607 × 121 px.
        LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams((int)(180 * screenRate), (int)(36 * screenRate));
        params10.gravity = Gravity.CENTER_HORIZONTAL;
        params10.setMargins(0,(int)(7 * screenRate),0,(int)(7 * screenRate));
        reloadListButton.setLayoutParams(params10);

        // Darkens the button while it is pressed.
        reloadListButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
        reloadListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Queries the package manager again, rebuilds the entries from the new list and
                // redraws it.
                resolveInfoList = getResolveInfoList();
                // setIconInfo reloads the label and icon for each entry and keeps appInfoList in
                // step, so getItemCount and the rebuilt list stay the same size.
                adapter.setIconInfo(resolveInfoList);
                adapter.notifyDataSetChanged();

            }
        });
        layout.addView(reloadListButton);
        //---------------------
        //区切り線
        View divider1 = new View(this);
        // A 1 dp grey line between the reload button and the help link.
        divider1.setBackgroundColor(Color.rgb(170, 170, 170));
        LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(this,1));
        divider1.setLayoutParams(params7);
        layout.addView(divider1);


        // A text link, 44 dp tall and spanning the full width, that opens help for apps missing
        // from the grid.
        TextView customHelpButton = new TextView(this);
        customHelpButton.setText("アプリが見つからない方はコチラ");
        customHelpButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15f);  //dp
        customHelpButton.setTextColor(Color.BLACK);
        customHelpButton.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams paramscustom = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(this,44));
        customHelpButton.setLayoutParams(paramscustom);
        customHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ヘルプ画面表示
                Intent intent=new Intent(IconSelectActivity.this, WebViewActivity.class);
                // The URL comes from Net.getWebUrl under the "Help3" key.
                intent.putExtra("url", Net.getWebUrl("Help3"));
                startActivity(intent);
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        });
        layout.addView(customHelpButton);


    }


    //--------------------------------------------------------
    //アプリ一覧の生成
    //--------------------------------------------------------
    private List<ResolveInfo> getResolveInfoList(){

        //PackageManager取得
        final PackageManager pm = getPackageManager();
        //暗黙的インテント生成
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        // ACTION_MAIN together with CATEGORY_LAUNCHER matches activities shown in the launcher, so
        // an app with several launcher entries appears several times, once per activity.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        //インストール済みアプリ情報リスト取得
        List<ResolveInfo> appInfo = pm.queryIntentActivities(intent, 0);

        // Returns the package manager's result list as is, with no sorting or de-duplication.
        return appInfo;
    }

    //--------------------------------------------------------
    //アイコン選択
    //--------------------------------------------------------
    private void selectIcon(IconRecyclerViewAdapter.IconInfo iconData){
        // Member with nothing yet selected or purchased leads to the selection popup, in which
        // case the tapped app is not used; already purchased or selected leads to the save screen;
        // any other case requests charge info and branches on it.
        LogUtil.d(TAG,"selectIcon");

        //会員決済処理済みなら単ページ選択画面を表示
        if(isMember && !isSelected && !isPurchased){
            // The chosen app is dropped here, so after a successful selection the user has to tap
            // an app again to save it.
            showItemSelectPopView();
            return;
        }
        //単ページ購入確認
        if(isPurchased || isSelected){

            // Item is already owned, so the chosen app goes straight to the save screen.
            startIconSaveActivity(iconData);

        }else{

            LogUtil.d(TAG,"インジケータ表示");
            // Shown before the request; the callback removes it first, whatever the outcome.
            indicatorView.setViewToWindowManager();
            //チャージ情報を取得する
            CmdGetChargeInfo cmd = new CmdGetChargeInfo();
            LogUtil.d(TAG,"productId:" + productId);
            // Charge info is requested for the productId taken from the extras.
            cmd.setParam(productId);

            NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
                @Override
                public void response(Object data,boolean error){
                    LogUtil.d(TAG,"インジケータ非表示");
                    // Removed before the error check, so failed requests also clear the indicator.
                    indicatorView.removeViewFromWindowManager();

                    //エラー
                    if( error ){return;}
                    // Any failure below, including a cast, a missing key or a null itemData, is
                    // caught and logged by the catch at the end.
                    try{
                        //チャージデータが実売データでない場合は購入不可
                        JSONArray jsonAry = (JSONArray)data;
                        // Only the first element of the response array is read.
                        JSONObject dataObj = jsonAry.getJSONObject(0);

                        // Any salesformat other than 0 ends the tap silently, with no message to
                        // the user.
                        int sales = dataObj.getInt("salesformat");
                        if( sales != 0){
                            return;
                        }

                        //単ページ購入データを取得
                        int charged = itemData.getInt("charged");
                        //無料商品
                        if( charged == 0){
                            // getFreeItem has an empty body, so a free item ends the tap here with
                            // no further action.
                            getFreeItem();
                            return;
                        }
                        //本体が有料だった場合にもicondataの課金情報はfree(charged=0)の場合の対策
                        //無料商品チェック
                        jsonAry = (JSONArray)data;
                        if( jsonAry == null ){
                            return;
                        }

                        // This point is reached only when itemData's charged is non-zero; for
                        // example, itemData charged=1 with server charged=0 sets isFree and calls
                        // getFreeItem, while a non-zero server value goes on to ticketCheck.
                        int chargedChk = jsonAry.getJSONObject(0).getInt("charged");
                        //無料商品
                        if( chargedChk == 0 && charged != chargedChk){
                            //ページ購入状態を無料に
                            isFree = true;
                            // As in the earlier free branch, nothing further happens after this
                            // call.
                            getFreeItem();
                        // 有料
                        }else {
                            //丸秘チケットを使用可能な場合には、購入フローに入る
                            isFree = false;
                            // Paid item: ticketCheck decides between a direct purchase and the
                            // ticket or purchase choice.
                            ticketCheck();
                        }
                    }catch(Exception ex){
                        // Logs any exception raised while handling the response.
                        LogUtil.d(TAG,"selectIcon " + ex.toString());
                    }
                }
            });

        }

    }

    //無料商品の取得処理（処理なし）
    private void getFreeItem(){
    }


    //--------------------------------------------------------
    //アイコン情報保存ActivityのInent紐付送信
    //--------------------------------------------------------
    private void startIconSaveActivity(IconRecyclerViewAdapter.IconInfo iconData){

        // A save can happen only after CachedImageView has loaded the preview as a BitmapDrawable;
        // before that the drawable is null or of another type, and the method returns without
        // starting anything.
        Drawable appIconDrawable = appIcon.getDrawable();
        if( !(appIconDrawable instanceof BitmapDrawable)){
            return;
        }
        // The bitmap is read from the preview on screen, not downloaded again.
        Bitmap appIconBitmap = ((BitmapDrawable)appIconDrawable).getBitmap();
        if( appIconBitmap != null){

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Encodes the preview as PNG, a lossless format, and passes the bytes as an intent
            // extra.
            appIconBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            // Logs the chosen app before starting the save screen.
            LogUtil.d(TAG,"startIconSaveActivity packageName:" + iconData.packageName + " appName:" + iconData.name);
            //Activityに情報を埋め込んでインテント起動
            Intent intent = new Intent(getApplicationContext(),IconSaveActivity.class);
            // IconSaveActivity reads these four extras under the same keys: packageName,
            // activityName, appName and iconImage.
            intent.putExtra("packageName", iconData.packageName);
            intent.putExtra("activityName", iconData.activityName);
            intent.putExtra("appName", iconData.name);
            intent.putExtra("iconImage",outputStream.toByteArray());

            // This screen is not finished, so returning from the save screen comes back to the
            // grid.
            startActivity(intent);
            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
        }




    }


    //--------------------------------------------------------
    //丸秘チケットチェック
    //--------------------------------------------------------
    private void ticketCheck(){

        //丸秘チケット未使用なら直接購入処理
        if(itemData.optInt("stamp_dl_flg",0) == 0){
            // optInt treats a missing stamp_dl_flg as 0, so items without the flag skip the stamp
            // check and go straight to purchase.
            purchase();
            return;
        }

        // Removed at the start of the CmdStampCount callback.
        indicatorView.setViewToWindowManager();

        //丸秘スタンプ数を取得
        CmdStampCount cmd = new CmdStampCount();
        // Sets CmdStampCount's new flag before the request is sent.
        cmd.setNewFlag();   //newフラグセット
        // Unused stamp count decides whether the ticket option is offered.
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object dat, boolean error) {
                // Removed before the error check so that every outcome clears it.
                indicatorView.removeViewFromWindowManager();
                //エラー
                if( error ){
                    LogUtil.d(TAG,"ticketCheck CmdStampCount エラー");
                    return;
                }
                try{
                    // The stamp count comes from the first element's "nums".
                    JSONArray jsonAry = (JSONArray) dat;
                    JSONObject dataObj = jsonAry.getJSONObject(0);
                    int nums = dataObj.getInt("nums");
                    LogUtil.d(TAG,"未使用スタンプ数:" + nums);
                    //枚数が足りない場合は直接購入処理
                    if(nums < 5){
                        // Fewer than 5 stamps cannot make one ticket, so the purchase starts
                        // without the choice popup.
                        purchase();
                        return;
                    }

                    // Five stamps make one ticket, and leftover stamps are dropped by integer
                    // division; for example, 12 stamps give 2 tickets.
                    ticketNum = nums / 5;

                    //購入・チケットの選択ポップアップ表示
                    choosePayment();

                }catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
    //--------------------------------------------------------
    //購入・チケットの選択ポップアップ表示
    //--------------------------------------------------------
    private void choosePayment(){
        //ポップアップ生成と表示
        paymentPop = new ChoosePaymentPopView(this,ticketNum);
        //Ticketボタン
        paymentPop.ticketButton.setOnClickListener(new View.OnClickListener() {
            // The ticket button takes the exchange path.
            @Override
            public void onClick(View v) {

                // Logs the tap before ticketConfirm removes the popup.
                LogUtil.d(TAG,"ChoosePaymentPopView チケット交換ボタンタッチ");

                // ticketConfirm removes the popup before starting the exchange.
                ticketConfirm();
            }
        });
        //購入ボタン
        paymentPop.paymentButton.setOnClickListener(new View.OnClickListener() {
            // The purchase button takes the payment path, and purchase removes the popup itself.
            @Override
            public void onClick(View v) {
                // Logs the tap before purchase removes the popup and starts payment.
                LogUtil.d(TAG,"ChoosePaymentPopView 購入ボタンタッチ");
                //購入処理
                purchase();
            }
        });
        //WindowManagerに追加
        paymentPop.setViewToWindowManager();
        // The popup stays on screen until one of its two buttons is tapped.
        LogUtil.d(TAG,"choosePayment ポップアップ表示");
    }
    //--------------------------------------------------------
    //チケット交換確認
    //--------------------------------------------------------
    private void ticketConfirm(){
        //ポップアップを消す
        paymentPop.removeViewFromWindowManager();
        // Cleared so a later purchase call does not try to remove this popup again.
        paymentPop = null;
        //チケット交換処理
        ticketExchange();
    }
    //--------------------------------------------------------
    //チケット交換処理
    //--------------------------------------------------------
    private void ticketExchange(){
        // Removed on the error and failure paths below, or in ticketExchangePop on success.
        indicatorView.setViewToWindowManager();

        // Exchanges a ticket for the productId taken from the extras.
        CmdTicketExchange cmd = new CmdTicketExchange();
        cmd.setParam(productId);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object dat,boolean error) {

                // An exchange error only logs and removes the indicator, with no message shown to
                // the user.
                if(error){
                    LogUtil.d(TAG,"チケットの交換に失敗");
                    indicatorView.removeViewFromWindowManager();
                    return;
                }
                // Logs the raw exchange response.
                LogUtil.d(TAG,"CmdTicketExchange data " + dat.toString());
                try{
                    //チケットの交換に成功したかどうかを判定する
                    JSONArray jsonAry = (JSONArray)dat;
                    // The exchange counts as done only when the first element's "success" is true;
                    // a false value only removes the indicator.
                    if(jsonAry.getJSONObject(0).getBoolean("success")){
                        //交換成功の場合は、交換ポップ表示
                        ticketExchangePop();
                    }else{
                        //交換に成功しなかった場合
                        indicatorView.removeViewFromWindowManager();
                    }
                }catch (JSONException ex) {
                    //失敗
                    LogUtil.d(TAG,ex.toString());
                    // A response that does not parse is treated the same as an unsuccessful
                    // exchange.
                    indicatorView.removeViewFromWindowManager();
                }

            }
        });
    }

    //--------------------------------------------------------
    //チケット交換完了ポップ表示
    //--------------------------------------------------------
    private void ticketExchangePop(){

        // On the success path the indicator is removed here instead of in the callback.
        indicatorView.removeViewFromWindowManager();
        // From here on, a tap on any app goes straight to startIconSaveActivity.
        isPurchased = true;
        //購入したチケットの枚数を計算
        int exchangeNum = ticketNum - 1;
        //ポップアップ表示
        TicketExchangePopView exchangePop = new TicketExchangePopView(this,exchangeNum);
        // The popup receives one less than ticketNum, the count offered in the choice popup; for
        // example, 2 becomes 1.
        exchangePop.setViewToWindowManager();

    }
    //--------------------------------------------------------
    //購入処理
    //--------------------------------------------------------
    private void purchase(){

        // Removed by purchaseComplete once the payment callback reports back.
        indicatorView.setViewToWindowManager();
        // Set only when the choice popup was shown; the direct purchase paths from ticketCheck
        // arrive here with it still null.
        if(paymentPop != null){
            paymentPop.removeViewFromWindowManager();
            paymentPop = null;
        }
        // Logs the productId being purchased before the payment starts.
        LogUtil.d(TAG,"purchase 購入開始!! productId:" + productId);

        //購入処理開始
        PaymentPlugin.getInstance().purchase(this,productId,0,new PurchaseCallback() {
            @Override
            public void onFinish(boolean err) {
                // Passes the payment result on; err is true when the purchase failed.
                purchaseComplete(err);
            }
        });
    }
    //--------------------------------------------------------
    //購入完了通知
    //--------------------------------------------------------
    private void purchaseComplete(boolean err){
        //成功した場合は、単ページ購入フラグをON
        if(!err){
            //スタンプカード表示
            try{
                // A positive "stamp" value on the item shows the stamp card; a missing key is only
                // logged and does not stop the purchase from being recorded.
                if(itemData.getInt("stamp") > 0){
                    showStampCard();
                }
            }catch(JSONException e){
                LogUtil.d(TAG,"purchaseComplete " + e.toString());
            }
            // On success the next tap saves directly, and the indicator is removed after this
            // block whether or not the purchase succeeded.
            isPurchased = true;
            //チャージデータ再取得要求をセットしてIntent発行
            Intent result = new Intent();
            // isDetailUpdate asks the calling screen to reload its charge data.
            result.putExtra("isDetailUpdate",true);
            // The result reaches the caller when this screen finishes, if the caller started it
            // for a result.
            setResult(RESULT_OK,result);

        }
        //インジケーターを閉じる
        indicatorView.removeViewFromWindowManager();
    }


    //---------------------------
    //単ページ選択
    //---------------------------
    //--------------------------------------------------------
    //単ページ選択開始表示
    //--------------------------------------------------------
    private void showItemSelectPopView(){
        // Compares the selected count with the maximum; for example, max 3 with 3 selected shows
        // the "filled" popup, while max 3 with 1 selected offers 2 more.
        LogUtil.d(TAG,"showItemSelectPopView");
        //選択可能数 = 単ページ選択可能数 - 単ページ選択済み数
        //選択済み数が選択可能数に達している場合
        if(selectItemNum >= selectItemMax){
            //ポップアップを表示
            ItemFilledSelectPopView fPop = new ItemFilledSelectPopView(this,selectItemMax);
            //WindowManagerに追加
            fPop.setViewToWindowManager();
            // No selection request is made once the limit has been reached.
            return;
        }
        // Receives the number of pages still selectable, selectItemMax minus selectItemNum.
        ItemSelectPopView selectPop = new ItemSelectPopView(this,selectItemMax - selectItemNum);
        // OKボタン
        selectPop.button1.setOnClickListener(new View.OnClickListener() {
            // Only the OK button is wired here; it closes the popup and then sends the selection
            // request.
            @Override
            public void onClick(View v) {
                //ポップアップを閉じる
                selectPop.removeViewFromWindowManager();
                //単ページ選択開始
                selectPageItem();
            }
        });
        //WindowManagerに追加
        selectPop.setViewToWindowManager();
    }

    //--------------------------------------------------------
    //単ページ選択開始
    //--------------------------------------------------------
    private void selectPageItem(){

        // Removed in completeSelectItem on success, or by the OK button of the error dialog on
        // failure, so it stays behind any alert until the user taps OK.
        indicatorView.setViewToWindowManager();

        //単ページ選択
        CmdSetItem cmd = new CmdSetItem();
        // Registers the page selection for productId.
        cmd.setParam(productId);
        // A network error, a parse error and a non-zero result all end in the same error alert.
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object dat,boolean error) {

                //エラー
                if( error ){
                    // Logs the failed selection request before showing the alert.
                    LogUtil.d(TAG,"selectPageItem CmdSetItem エラー");
                    //アラートを表示
                    showErrorAlert(getString(R.string.pop_purchased_failed_selection));
                    return;
                }
                try{
                    //選択OKなら処理続行
                    JSONArray jsonAry = (JSONArray)dat;
                    JSONObject dataObj = jsonAry.getJSONObject(0);
                    // A "result" of 0 means the selection was accepted.
                    int purchased = dataObj.getInt("result");
                    //選択OK
                    if(purchased == 0){
                        //選択完了処理
                        completeSelectItem();
                        // Returning here skips the error alert that follows the try block.
                        return;
                    }
                }catch (JSONException e) {
                    // A parse failure falls through to the same alert as a refused selection.
                    LogUtil.d(TAG,"selectPageItem " + e.toString());
                    e.printStackTrace();
                }
                //アラートを表示
                showErrorAlert(getString(R.string.pop_purchased_failed_selection));
            }
        });

    }

    //--------------------------------------------------------
    //単ページ選択完了
    //--------------------------------------------------------
    private void completeSelectItem(){
        // Removes the indicator shown by selectPageItem.
        indicatorView.removeViewFromWindowManager();
        // Further taps go straight to startIconSaveActivity.
        isSelected = true;
        //選択完了表示
        ItemSelectCompletePopView completePop = new ItemSelectCompletePopView(this);
        //WindowManagerに追加
        completePop.setViewToWindowManager();

        //チャージデータ再取得要求をセットしてIntent発行
        Intent result = new Intent();
        // isDetailSelect tells the calling screen that a page was selected.
        result.putExtra("isDetailSelect",true);
        // Sets the result that is sent back when this screen finishes.
        setResult( RESULT_OK, result);
    }

    //--------------------------------------------------------
    //エラー表示
    //--------------------------------------------------------
    private void showErrorAlert(String mess){

        // Shows a single OK dialog whose button also removes the indicator left up by
        // selectPageItem.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //キャンセル不可
        builder.setCancelable(false);
        //本文
        builder.setMessage(mess);
        //-----
        //ボタン追加 OKボタン
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // setCancelable(false) means only this button can close the dialog, so the indicator
            // is always removed when the dialog goes away.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //インジケーターを閉じる
                indicatorView.removeViewFromWindowManager();

            }
        });

        //ダイアログを表示
        AlertDialog dialog = builder.create();
        // Shown on top of the indicator that is still in the window.
        dialog.show();

    }

    //RecyclerView
    private class IconRecyclerViewAdapter extends RecyclerView.Adapter<IconRecyclerViewAdapter.IconViewHolder> {

        /**
         * Separate log tag for the adapter.
         */
        private static final String TAG = "Kise_IconRecyclerAdpt";

        /**
         * Taken from the activity and used to inflate each grid cell.
         */
        private LayoutInflater inflater;
        /**
         * Used to load each app's label and icon.
         */
        private PackageManager pm;
        /**
         * Reference to the list passed in; getItemCount uses its size while no filter is active.
         */
        private List<ResolveInfo> appInfoList;      //システム上のアプリリスト
        /**
         * Built eagerly from appInfoList in the same order, so its size always equals
         * appInfoList's size.
         */
        private ArrayList<IconInfo> iconInfoAry;    //実際に表示するアイコン情報
        /**
         * Null means no filter is active; when non-null, binding, counting and lookups all use
         * this list.
         */
        private ArrayList<IconInfo> searchIconInfoAry;   //検索で見つかったアイコン情報

        /**
         * Scale passed on to each view holder for icon and label sizes.
         */
        private float screenRate;

        /**
         * Loads the label and icon for every entry up front on the calling thread, which is the UI
         * thread when called from setLayout.
         */
        IconRecyclerViewAdapter(Context context,List<ResolveInfo> appInfoList,float rate){
            // The context must be an Activity for this cast to succeed.
            this.inflater = ((Activity)context).getLayoutInflater();
            this.pm = context.getPackageManager();
            this.appInfoList = appInfoList;
            this.screenRate = rate;

            //アイコン情報を格納
            iconInfoAry = new ArrayList<>();
            // One IconInfo per ResolveInfo, in the package manager's order.
            for(ResolveInfo appInfo:appInfoList){
                //アプリの名前を取得
                String name = appInfo.loadLabel(pm).toString();
                //パッケージ名を取得
                String packageName = appInfo.activityInfo.packageName;
                //アクティビティ名を取得
                String activityName = appInfo.activityInfo.name;
                //アイコンを取得
                Drawable iconImage = appInfo.loadIcon(pm);
                //リストデータに保存
                IconInfo iconInfo = new IconInfo(name,packageName,activityName,iconImage);
                // Stores the entry in the full icon list.
                iconInfoAry.add(iconInfo);
            }
        }



        //ViewHoldersが要求された時に呼び出される
        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //レイアウトファイルからviewを生成
            //layout_root親からresourceで指定したレイアウトでビューをインスタンス化し、戻り値のレイアウトにアタッチ
            View v =inflater.inflate(R.layout.icon_view_layout, parent, false);
            // The root of icon_view_layout must be a LinearLayout, because the holder adds its
            // views to it.
            LinearLayout layout = (LinearLayout) v;
            // The holder creates the icon and label views itself and sizes them by screenRate.
            IconViewHolder vh =new IconViewHolder(layout,screenRate);
            return vh;
        }

        //各ViewHolderが再利用され連動するときに呼び出される
        //positionのデータを対応する画面に設定
        @Override
        public void onBindViewHolder(IconViewHolder holder,int position) {

            // Picks the list that matches getItemCount, so positions stay in range.
            IconInfo info = null;
            //検索時にはそれの入った配列から取得
            if(searchIconInfoAry != null){
                // While searching, positions index into the filtered list.
                info = searchIconInfoAry.get(position);
            }else{
                // Without a filter, positions index into the full list.
                info = iconInfoAry.get(position);
            }

            // Label and icon come straight from the loaded entry.
            holder.nameText.setText(info.name);
            // The icon is the Drawable loaded when the list was built.
            holder.iconImage.setImageDrawable(info.iconImage);

        }

        //Datasetに含まれているアイテムの数を返す
        //RecyclerViewに表示するやつの個数
        @Override
        public int getItemCount() {
            // A filtered list takes priority, even when it is empty, which shows an empty grid.
            if(searchIconInfoAry != null){
                return searchIconInfoAry.size();
            }else if(appInfoList != null) {
                // Same size as iconInfoAry, because both come from the same list.
                return appInfoList.size();
            }
            // Fallback when no list has been set.
            return 0;
        }

        //アイコン情報を設定
        void setIconInfo(List<ResolveInfo> appInfoList){

            //アプリリストを設定
            this.appInfoList = appInfoList;

            //アイコン情報を格納配列をクリア
            iconInfoAry.clear();

            //アイコン情報を格納
            for(ResolveInfo appInfo:appInfoList){
                //アプリの名前を取得
                String name = appInfo.loadLabel(pm).toString();
                //パッケージ名を取得
                String packageName = appInfo.activityInfo.packageName;
                //アクティビティ名を取得
                String activityName = appInfo.activityInfo.name;
                //アイコンを取得
                Drawable iconImage = appInfo.loadIcon(pm);
                //リストデータに保存
                IconInfo iconInfo = new IconInfo(name,packageName,activityName,iconImage);
                // Rebuilds the full list in the new order.
                iconInfoAry.add(iconInfo);
            }

        }
        //アプリ情報検索
        void searchIcon(String searchText){
            // A null search clears the filter without asking the grid to redraw.
            if(searchText == null){
                searchIconInfoAry = null;
                return;
            }
            // Clearing the text brings back the full list.
            if(searchText.equals("")){
                searchIconInfoAry = null;
                //検索解除時は全件表示に戻す
                this.notifyDataSetChanged();
                return;
            }

            // Matching uses String.contains, so it is case-sensitive; for example, "Map" matches
            // "Maps" but not "maps".
            searchIconInfoAry = new ArrayList<>();
            // Always filters from the full list, never from the previous result.
            int max = iconInfoAry.size();
            for(int i = 0;i < max;i++){
                IconInfo info = iconInfoAry.get(i);
                // Checks whether the app's name contains the search text.
                if(info.name.contains(searchText)){
                    // Logs each matching app.
                    LogUtil.d(TAG,"[" + i + "]ヒット!! " + info.name);
                    // Matches keep their order from the full list.
                    searchIconInfoAry.add(info);
                }
            }

            // Redraws the grid with the filtered list.
            this.notifyDataSetChanged();

        }
        //選択アイコンの情報を返す
        IconInfo getIconInfo(int position){

            // Uses the same list selection as onBindViewHolder, so a tapped position maps to the
            // entry it displays.
            if(searchIconInfoAry != null){
                return  searchIconInfoAry.get(position);
            }
            // Index into the full list when no filter is active.
            return iconInfoAry.get(position);
        }

        /**
         * Holds one entry's label, package, launcher activity and icon as they were loaded.
         */
        private  class  IconInfo{
            String name;
            String packageName;
            String activityName;
            Drawable iconImage;

            /**
             * Stores the four values as passed in.
             */
            IconInfo(String appName,String packageName,String activityName,Drawable appImg){
                this.name = appName;
                this.packageName = packageName;
                this.activityName = activityName;
                this.iconImage = appImg;
            }
        }

        //ViewHolderを格納
        class IconViewHolder extends RecyclerView.ViewHolder{
            /**
             * Created in code and kept so onBindViewHolder can update them.
             */
            TextView nameText;
            ImageView iconImage;

            /**
             * Views are added once, when the holder is created on a freshly inflated layout;
             * rebinding only changes their content.
             */
            IconViewHolder(LinearLayout layout,float rate){
                super(layout);

                //アイコン
                iconImage = new ImageView(layout.getContext());
                // Square icon of 60 × rate, the same size as the preview at the top of the screen.
                LinearLayout.LayoutParams params  =
                        new  LinearLayout.LayoutParams((int)(60f * rate), (int)(60f * rate));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                iconImage.setLayoutParams(params);
                // The icon goes first, above the label.
                layout.addView(iconImage);

                //名前
                nameText = new TextView(layout.getContext());
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
                nameText.setTextColor(Color.BLACK);
                // Long names stay on one line and end with an ellipsis.
                nameText.setMaxLines(1);
                nameText.setEllipsize(TextUtils.TruncateAt.END);
                nameText.setGravity(Gravity.CENTER_HORIZONTAL);
                // Label width is 70 × rate, slightly wider than the 60 × rate icon above it.
                LinearLayout.LayoutParams params2  =
                        new  LinearLayout.LayoutParams((int)(70f * rate), LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.gravity = Gravity.CENTER_HORIZONTAL;
                // Bottom margin of 10 × rate separates the grid rows.
                params2.setMargins(0,0,0, (int)(10f * rate));
                nameText.setLayoutParams(params2);
                layout.addView(nameText);

            }
        }
    }
}

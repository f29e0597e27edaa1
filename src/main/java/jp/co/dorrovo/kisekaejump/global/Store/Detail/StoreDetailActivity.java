/*
 * Builds and refreshes a store detail page for one listing and its linked icon set, and runs the
 * free-get, stamp-ticket, billing and member-slot selection flows from that page. On creation a
 * chain of server calls, each started from the previous callback, fills PageContentsInfo and the
 * ownership, membership and selection flags: product items, purchase checks for the product and
 * for its icon set, recommendations, icon set data, my-page membership, then the listing metadata
 * when the screen was opened with only an id. checkPublish() then decides whether the listing is
 * outside its sale window and calls layout(), which clears the scroll content and rebuilds every
 * view in code from that shared state. Successful free-gets, purchases, ticket exchanges and
 * selections, and the OK button of the error dialog, all end in checkPublish(), so the page is
 * redrawn with the new flags. A server-time check sets isStopBilling, which keeps share buttons,
 * paid buy buttons and the recommend strip off the page.
 */
package jp.co.dorrovo.kisekaejump.global.Store.Detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.AutoSubscriptions.AutoSubscriptionsDialog;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.Common.IconTextView;
import jp.co.dorrovo.kisekaejump.global.Common.ObservableScrollView;
import jp.co.dorrovo.kisekaejump.global.Common.RequestQueueManager;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.ConfirmTermsOfServicePopView;
import jp.co.dorrovo.kisekaejump.global.Icons.IconSettingsActivity;
import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Mypage.MyPageActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdPreviewImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Image.CmdPostingImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Mypage.CmdMypageData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Mypage.CmdSetItem;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdFreeGet;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdPurchaseList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdTicketExchange;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp.CmdStampCount;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdGetChargeInfo;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdSetList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdRecommendList;
import jp.co.dorrovo.kisekaejump.global.Network.DownloadResponseCallback;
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
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.MonthlyRecommendPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.MusicWidgetCharaPreviewPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.SelectDownloadWallpaperSizePopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.TicketExchangePopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.WarningBeforePurchasePopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.WarningBeforeSettingPopView;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.AutoWidthFitFontSizeTextView;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.IndicatorView;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;
import jp.co.dorrovo.kisekaejump.global.Util.SaveToPhotosAlbum;
import jp.co.dorrovo.kisekaejump.global.Util.SocialShares;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;
import jp.co.dorrovo.kisekaejump.global.Util.WrapWidthTextView;
import jp.co.dorrovo.kisekaejump.global.View.IconImageAdapter;
import jp.co.dorrovo.kisekaejump.global.View.RecommendImageAdapter;
import jp.co.dorrovo.kisekaejump.global.View.WallpaperImageAdapter;
import jp.co.dorrovo.kisekaejump.global.Widget.Music.SetMusicWidgetThemeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store detail screen for one product. It is opened either with a full "json" extra holding the
 * product metadata or with only a "productId" extra, and on start it asks the server for its time
 * to decide whether billing is stopped.
 *
 * Store detail screen. Loading runs as a chain of network calls, each started from the previous
 * callback: product data, purchase check, icon purchase check, recommend list, icon set data, then
 * connectionMypageData.
 *
 * Store detail screen. It resolves membership first, then the content data, then whether the
 * content is published, and calls layout() once at the end of that chain.
 *
 * This is the store item detail screen. The page is built in code from contentsInfo and the
 * ownership and membership flags, and layout() rebuilds it.
 *
 * Detail screen for one store listing and its optional icon set. The purchased and selected flags
 * and the selection count are kept here, and every purchase or selection path ends in
 * checkPublish() to refresh the screen.
 */
public class StoreDetailActivity extends BaseActivity {

    /**
     * Log tag used by the lifecycle callbacks; the network chain and the purchase flow log under
     * the same text written as a literal.
     */
    private final static String TAG = "Kise_StoreDetail";

    /**
     * Request code that onActivityResult matches to read the isDetailUpdate and isDetailSelect
     * extras; results carrying any other code except 21003 fall through the switch without effect.
     */
    private final static int REQUEST_CODE_ICON_SELECT = 13001;

    // スタンプカードView
    private StampCardView stampCardView;

    /**
     * Holders for the icon grid and the wallpaper grid. Each is created on the first layout() pass
     * that needs it and is emptied with removeAllViewsInLayout on later passes, so the same
     * instance is re-added to the page on every rebuild.
     */
    private LinearLayout iconLinear;
    private LinearLayout wallpaperLinear;
    /**
     * Root of the scroll content. layout() empties it at the start of each pass and appends every
     * section in page order; the progress spinner, the unreleased notice and the failure/retry
     * views also live here.
     */
    private LinearLayout linearLayout;

    /**
     * Scroll container whose listener feeds curScrollY; layout() posts a scrollTo on it so that a
     * rebuild keeps the reader's position on the page.
     */
    private ObservableScrollView mainScrollLayout;

    /*
     * 画面スクロール処理用変数
     * 初期位置へのスクロールが終わってからtrue
     * */
    private boolean isUpdateScrollPosition;

    /**
     * Inflater used only by progressBarLayout; resetLayout fetches it again after a configuration
     * change.
     */
    private LayoutInflater inflater;
    /**
     * Display size in pixels, re-read by resetLayout. screenHeight is used to place the spinner,
     * the unreleased notice and the failure text near the middle of the screen.
     */
    private float screenWidth;
    private float screenHeight;
    // 画面サイズ倍率
    private float screenRate;
    /**
     * Full display width in pixels; the wallpaper grid divides it by 2.5 to size each row, and the
     * wallpaper adapter receives it as the tile base width.
     */
    private float wallpaperWidth;

    /**
     * Created anew by each saveToPhoto call and kept as a field so that onRequestPermissionsResult
     * and the 21003 branch of onActivityResult reach the instance that started the save.
     */
    private SaveToPhotosAlbum saveToPhotosAlbum;

    /**
     * Set by the product step and by both purchase-check steps when their request fails, so
     * layout() draws the failure text and retry button instead of the page; each of those steps
     * clears it again when its request succeeds.
     */
    private boolean isConnectionFailed;

    // ページコンテンツのデータ
    private PageContentsInfo contentsInfo;

    // インジケータ
    private IndicatorView indicatorView;

    /**
     * True when the listing's charged value is 0, or when buyPageItem finds a free period in the
     * charge info. It picks the free button in layout(), lets getFreeItem proceed, and adds the
     * no-charge note once the item is owned.
     */
    private boolean isFree;

    /**
     * The character preview pop most recently opened from the category 4 grid; onDestroy removes
     * it from the window manager.
     */
    private MusicWidgetCharaPreviewPopView musicWidgetCharaPreviewPopView;

    /**
     * Spinner added by progressBarLayout; it goes away when the next layout() pass clears
     * linearLayout.
     */
    private ProgressBar viewProgressBar;

    // アイコンセットのpage_list設定済みか
    private boolean isIconSelect = false;
    // page_list設定済みか
    private boolean isSelect = false;

    // 購入状況
    private boolean isPurchased = false;
    // アイコンセットを購入しようとしているか
    private boolean isBuyIconPackMode = false;
    /**
     * Set when the listing has status 0 or the server time is outside its sale window; layout()
     * then shows only the unreleased notice. Nothing in this class sets it back to false once set.
     */
    private boolean isUnpublished = false;

    // アイコンセットが無償か
    private boolean isIconFree = false;
    // アイコンセットの購入状況
    private boolean isIconPurchased = false;

    /**
     * Last vertical scroll offset, recorded only while isUpdateScrollPosition is true so the jumps
     * caused by clearing and refilling the views during a rebuild are not stored.
     */
    private int curScrollY;
    /**
     * Pixel offset of the first visible recommend card, saved in onStop and handed to
     * scrollToPositionWithOffset on the next rebuild together with recommendScrollIndex.
     */
    private int positionOffset;

    /**
     * Listing metadata. When the activity starts with only a productId it stays null until
     * connectionToContentsData fetches it, and layout() shows the failure view while it is null.
     * It is also the buy target for buyPageItem and the source of the share message and share
     * image.
     */
    private JSONObject receiveData;
    // アイコンセットの情報
    private JSONObject iconData;

    /**
     * Raw item array from the product-data reply, kept so connectionToContentsData can build the
     * animation lists once the category is known in the id-only entry mode.
     */
    private JSONArray tempProductItemData;
    // 購入対象の出品情報
    private JSONObject buyItemData;

    /**
     * Membership as determined by the my-page request on this screen. layout() and the purchase
     * paths read this field, while onResume and the music settings button read the flag held by
     * UserData instead.
     */
    private boolean isMember;

    // 選択しているページコンテンツの数
    private int selectItemNum = 0;
    // 選択できるページコンテンツの数
    private int selectItemMax = 0;
    // スタンプチケット数
    private int ticketNum = 0;

    /**
     * Product ids that occupy the member's my-page slots, appended while selectItemNum is counted.
     */
    private ArrayList<String> selectedProductId = new ArrayList<>();

    private ConfirmTermsOfServicePopView confirmTermsPop;

    /**
     * Starts as true and is cleared only when the server-time request succeeds and
     * checkStopBilling says so. It stays true if the request fails, if parsing throws, or before
     * the reply arrives.
     *
     * This starts true, which keeps share, price and recommend views off the page until it is
     * cleared.
     */
    private boolean isStopBilling = true;

    // チケット・購入選択ポップアップ
    private ChoosePaymentPopView choosePaymentPopView;

    /**
     * Animation frame file names per character: key 0 holds the first content_id group, and each
     * list is ordered by the two-digit frame number at the end of the file name.
     */
    private Map<Integer, ArrayList<String>> animIconList = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content view is set first because every findViewById below and the views built by
        // layout() depend on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_detail);
        LogUtil.d(TAG, "onCre");

        //サーバー時刻から課金停止フラグを取得
        final CmdBannerList cmd = new CmdBannerList();
        // Server-time request; the reply carries the time in its second element and
        // checkStopBilling turns it into isStopBilling. Nothing orders this reply against the
        // content chain started by connect() below, so the first layout() pass can still see the
        // initial true value.
        cmd.setNewFlag();
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object response, boolean isConnectionFailed) {
                if (!isConnectionFailed) {
                    try {
                        JSONArray arrayData = (JSONArray) response;
                        // The second element of the reply holds server_time; a reply without it
                        // throws JSONException, which is only printed and leaves isStopBilling at
                        // true.
                        JSONObject info = arrayData.getJSONObject(1);
                        String time = info.getString("server_time");
                        isStopBilling = UserData.getInstance().checkStopBilling(time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        //向き指定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //コンテンツ情報
        contentsInfo = new PageContentsInfo();

        //タイトルの情報受け取り
        try {
            // Two entry modes: a "json" extra with the full listing, or only a "productId" extra.
            // In the second mode receiveData stays null and connectionToContentsData fills
            // everything once the network chain reaches it.
            if (getIntent().hasExtra("json")) {
                receiveData = new JSONObject(getIntent().getStringExtra("json"));
                LogUtil.d(TAG, "セットメタ : \n" + receiveData.toString());

                // Any missing key throws JSONException, which skips the rest of this block; fields
                // not yet read keep their defaults and receiveData still holds the parsed object.
                contentsInfo.productId = receiveData.getString("product_id");
                contentsInfo.iconProductId = receiveData.getString("icon_product_id");
                contentsInfo.categoryId = receiveData.getInt("category_id");

                // The preview field name comes from KJUtility.getPreviewImageKey(5); the preview
                // path joins product id and file name, so product P1 with file a.png gives
                // "P1/a.png".
                contentsInfo.fileName = receiveData.getString(KJUtility.getPreviewImageKey(5));
                contentsInfo.previewUrl = contentsInfo.productId + "/" + contentsInfo.fileName;

                contentsInfo.price = receiveData.getString("price");
                contentsInfo.publishedAt = receiveData.getString("published_at");
                contentsInfo.finishedAt = receiveData.getString("finished_at");
                contentsInfo.bgColor = ImageUtil.colorFromHex(receiveData.getString("bgcolor"));

                contentsInfo.title = UserData.getInstance().getWorkName(receiveData.getInt("title_id"));
                contentsInfo.author = UserData.getInstance().getCopyright(receiveData.getInt("title_id"));
                contentsInfo.name = receiveData.getString("name");
                contentsInfo.introduction = receiveData.getString("introduction");
                contentsInfo.fontColor = ImageUtil.colorFromHex(receiveData.getString("fontcolor"));
                // salesformat defaults to 0 when absent; layout() treats 0 as normal sale and 1 as
                // monthly-only.
                contentsInfo.salesFormat = receiveData.optInt("salesformat", 0);

                // charged == 0 marks the listing free; this block never sets isFree back to false.
                if (receiveData.getInt("charged") == 0) {
                    isFree = true;
                }
                if (contentsInfo.categoryId != 5) {
                    contentsInfo.corner = receiveData.getInt("corner");
                }
                //コピーライト指定があれば作者表記を上書き
                String cpright = receiveData.getString("copyright");
                if (!cpright.equals("")) {
                    contentsInfo.author = cpright;
                }
            } else {
                // With only an id, the other fields stay at their defaults until
                // connectionToContentsData runs at the end of the chain.
                contentsInfo.productId = getIntent().getStringExtra("productId");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        linearLayout = (LinearLayout) findViewById(R.id.store_detail_linear);
        // Disables splitting of touch events between children, so two buttons on the page cannot
        // take taps at the same time.
        linearLayout.setMotionEventSplittingEnabled(false); //タップイベントの付与を停止

        inflater = getLayoutInflater();

        //DisplayMetricsクラスのインスタンス生成
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //画面サイズを取得
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // screenRate maps a 320-unit design width to the device: a 1080 px wide screen gives
        // 3.375, so a 32-unit button is (int)(32 * 3.375) = 108 px.
        screenRate = screenWidth / 320;
        wallpaperWidth = dm.widthPixels;

        // 画像DLキュー 優先順位低に
        RequestQueueManager.getInstance().setAllQueuePriorityLow();

        final AppDelegate appDelegate = AppDelegate.getInstance();

        //通信
        connect();
        progressBarLayout();

        // メニュー用ボタン
        if (menuView == null) {
            menuView = new TopMenuView(this, screenRate, screenHeight);
            menuView.createMenuButton();
        }

        //ヘッダー用ボタン
        //戻るボタン
        ImageView btnBack = (ImageView) findViewById(R.id.header_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isClickEvent guards each tap handler on this screen against repeated taps; back
                // navigation finishes this screen with a slide-out animation.
                if (appDelegate.isClickEvent()) {
                    menuView.tapBackButton();
                    finish();
                    overridePendingTransition(0, R.anim.out_right);
                }
            }
        });
        btnBack.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        //スタンプ
        ImageView btnStamp = (ImageView) findViewById(R.id.header_bar_right_button);
        // The stamp card view is built once here and reused by the header button and by
        // purchaseComplete when the bought item carries stamps.
        stampCardView = new StampCardView(this, screenHeight, screenRate);
        btnStamp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appDelegate.isClickEvent()) {
                    //スタンプカード表示
                    stampCardView.setViewToWindowManager();
                }
            }
        });
        btnStamp.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        //マイページ
        ImageView btnMypage = (ImageView) findViewById(R.id.header_bar_mypage_button);
        btnMypage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appDelegate.isClickEvent()) {
                    ImageView newMark = (ImageView) findViewById(R.id.top_header_new_badge);

                    // The NEW badge view is handed to the menu view before My Page opens.
                    menuView.touchMenu(newMark, 4);
                    Intent intent = new Intent(getApplicationContext(), MyPageActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_up, R.anim.in_up_back);
                }
            }
        });
        btnMypage.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        //つかいかた(右)
        ImageView btnHowToUse = (ImageView) findViewById(R.id.header_bar_howtouse);
        btnHowToUse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appDelegate.isClickEvent()) {
                    Intent i = new Intent(StoreDetailActivity.this, WebViewActivity.class);
                    // The help page URL is resolved by key through Net.getWebUrl and passed to the
                    // web view screen as the "url" extra.
                    String url = Net.getWebUrl("HelpMusicPlayer");
                    i.putExtra("url", url);
                    startActivity(i);
                    overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                }
            }
        });
        btnHowToUse.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        //ロゴボタン
        ImageView btnLogo = (ImageView) findViewById(R.id.header_bar_logo);
        btnLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appDelegate.isClickEvent()) {

                    Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP returns to an existing top screen instead
                    // of stacking a new one; this detail screen then finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //初期化
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); //初期化
                    startActivity(intent);

                    menuView.tapBackButton();
                    finish();
                    overridePendingTransition(0, R.anim.out_right);

                }
            }
        });
        btnLogo.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

        ViewTreeObserver vto = linearLayout.getViewTreeObserver();
        // One-shot layout listener: it logs the status-bar height after the first layout pass and
        // removes itself so it does not fire on every later pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 取得
                LogUtil.d(TAG, "getStatusBarHeight :" + TopMenuView.getStatusBarHeight(StoreDetailActivity.this));
                linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        mainScrollLayout = (ObservableScrollView) findViewById(R.id.scroll_store_detail);
        mainScrollLayout.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Offsets are stored only after layout() has restored the previous position; while
                // views are being rebuilt the content height changes and would otherwise overwrite
                // curScrollY.
                if (isUpdateScrollPosition) {
                    curScrollY = t;
                }
            }
        });

    } //onCreate

    @Override
    protected void onStart() {
        super.onStart();
        //アナリティクス　画面のトラッキング　セット＆送信
        TrackingManager.getInstance().sendScreenTracking("ストア詳細画面");
    }

    //Activityに戻ってきた際に呼ばれます。
    @Override
    public void onRestart() {
        super.onRestart();
        LogUtil.d(TAG, "onRestart");
        //レイアウト再更新
        layout();
        int sdk = Build.VERSION.SDK_INT;
        /* マルチウィンドウモード変更時の対応 */
        if (sdk >= 24) {
            if (isInMultiWindowMode()) {
                LogUtil.d(TAG, "マルチウィンドウモード中です。");
                menuView.setMenuHeight(this);
            } else {
                LogUtil.d(TAG, "マルチウィンドウモードではない。");
            }
        }
        // The menu button destroyed in onStop is recreated here under the same condition, a terms
        // pop that exists and is not showing, so the two calls stay paired; with no terms pop yet
        // neither call runs.
        if (confirmTermsPop != null) {
            if (!confirmTermsPop.isShowing()) {
                menuView.createMenuButton();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        //マイページ表示・非表示
        FrameLayout stampFrame = (FrameLayout) findViewById(R.id.header_bar_stamp_frame);
        FrameLayout mypageFrame = (FrameLayout) findViewById(R.id.header_bar_mypage_frame);

        // Category 4 switches to the music header; other categories show My Page for members and
        // the stamp card button for non-members.
        if (contentsInfo.categoryId != 4) {
            if (UserData.getInstance().isMember) {
                stampFrame.setVisibility(View.INVISIBLE);
                mypageFrame.setVisibility(View.VISIBLE);

                //マイページNEW
                SharedPreferences sharedPref = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                ImageView newBadge = (ImageView) findViewById(R.id.top_header_new_badge);
                boolean isTapped = sharedPref.getBoolean("tappedMypage", false);
                if (isTapped) {
                    //タップ済みなら非表示
                    newBadge.setVisibility(View.INVISIBLE);
                } else {
                    //未タップならNEW表示
                    newBadge.setVisibility(View.VISIBLE);
                }
            } else {
                stampFrame.setVisibility(View.VISIBLE);
                mypageFrame.setVisibility(View.INVISIBLE);
            }

            // The badge inside the My Page frame is set again from the same flag after the branch,
            // for members and non-members alike.
            ImageView newBadge = (ImageView) mypageFrame.findViewById(R.id.top_header_new_badge);
            SharedPreferences sharedPref = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            boolean isTapped = sharedPref.getBoolean("tappedMypage", false);
            if (isTapped) {
                //タップ済みなら非表示
                newBadge.setVisibility(View.INVISIBLE);
            } else {
                //未タップならNEW表示
                newBadge.setVisibility(View.VISIBLE);
            }
        } else {
            //ミュージックウィジェット用ヘッダーに切替
            switchMusicWidgetHeader();
        }
    }

    //Activityが止まった際に呼ばれます。
    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");

        //recommendStorePosition
        if (contentsInfo.recommendView != null) {
            // Saves the first visible recommend index and its offset so the next layout() restores
            // the strip. Example: first child at x = 20 with screenRate 3.375 and the list at x =
            // 0 gives (int)(20 - 50.625) - 0 = -30.
            contentsInfo.recommendScrollIndex = ((LinearLayoutManager) contentsInfo.recommendView.getLayoutManager())
                    .findFirstVisibleItemPosition();

            final View v = contentsInfo.recommendView.getChildAt(0);
            positionOffset = (v == null) ? 0 : (int) (v.getX() - 15 * screenRate) - (int) contentsInfo.recommendView.getX();
        }
        // Mirrors onRestart: the menu button is destroyed only when a terms pop exists and is not
        // showing.
        if (confirmTermsPop != null) {
            if (!confirmTermsPop.isShowing()) {
                menuView.destroyMenuButton();
            }
        }
    }

    //Activityが一時停止した際に呼ばれます。
    @Override
    protected void onPause() {
        super.onPause();

    }

    //アクティビティ終了
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the last character preview pop so it does not stay in the window manager after
        // the activity is gone.
        if (musicWidgetCharaPreviewPopView != null) {
            musicWidgetCharaPreviewPopView.removeViewFromWindowManager();
            musicWidgetCharaPreviewPopView = null;
        }

        if (menuView != null) {
            menuView.destroyMenuButton();
        }

    }


    /**
     * 他のActivityから戻り用
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ICON_SELECT:
                if (resultCode == RESULT_OK) { // 成功判定
                    String resultStr;
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        resultStr = extras.toString();
                        LogUtil.d(TAG, "IconSelectActivityから intent:" + resultStr);
                    } else {
                        LogUtil.d(TAG, "IconSelectActivityから intent:null");
                    }

                    boolean isDetailUpdate = data.getBooleanExtra("isDetailUpdate", false);
                    // isDetailUpdate marks the product as purchased; without it, isDetailSelect
                    // marks it as selected. The flags show on the next layout() pass.
                    if (isDetailUpdate) {
                        //更新のみ行う
                        isPurchased = true;
                    } else {
                        //選択して戻ってきた場合
                        if (data.getBooleanExtra("isDetailSelect", false)) {
                            isSelect = true;
                        }
                    }
                }
                break;
            // Results for request code 21003 are forwarded to the photo-album saver, which
            // requires that a save has been started so the field is set.
            case 21003:
                saveToPhotosAlbum.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //端末の戻るボタン
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Tells the menu about the back tap and finishes with the same slide-out used by the
        // header back button.
        menuView.tapBackButton();
        finish();
        overridePendingTransition(0, R.anim.out_right);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded only once a save has created the saver.
        if (saveToPhotosAlbum != null) {
            saveToPhotosAlbum.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //構成変更の際にレイアウト更新
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChanged");
        // Recomputes sizes and rebuilds the page in place rather than relying on activity
        // recreation.
        resetLayout();
    }

    /**
     * レイアウトの再設定
     */
    private void resetLayout() {
        linearLayout = (LinearLayout) findViewById(R.id.store_detail_linear);

        inflater = getLayoutInflater();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Same 320-unit scaling as onCreate; the menu and the stamp card are resized before
        // layout() redraws the page at the new rate.
        screenRate = screenWidth / 320.0F;
        wallpaperWidth = dm.widthPixels;

        RequestQueueManager.getInstance().setAllQueuePriorityLow();
        menuView.setMenuHeight(this);
        stampCardView.changeLayout(this, screenHeight, screenRate);
        layout();
    }

    /**
     * プログレスバー
     */
    private void progressBarLayout() {
        // The spinner is 50 units wide and sits half the screen height minus 50 units from the
        // top: on 1080×1920 (rate 3.375) that is 168 px wide and (int)(960 - 168.75) = 791 px
        // down.
        viewProgressBar = (ProgressBar) inflater.inflate(R.layout.progress_bar_layout, linearLayout, false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (50 * screenRate), LinearLayout.LayoutParams.MATCH_PARENT);
        p.setMargins(0, (int) ((screenHeight/2) - (25 * screenRate * 2)), 0, 0);
        p.gravity = Gravity.CENTER;
        viewProgressBar.setLayoutParams(p);
        linearLayout.addView(viewProgressBar);
    }



    private void connect() {

        // First step of the loading chain: fetches the item list for productId, sorts it into
        // wallpapers, icons, per-resolution wallpaper lists and animation previews, then calls
        // checkPurchase(). A failed request sets isConnectionFailed and calls layout() so the
        // retry view shows, and the chain stops there.
        CmdProductData cmd = new CmdProductData();
        cmd.setParam(contentsInfo.productId);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean is_error) {
                if (is_error == true) {
                    LogUtil.d("Kise_StoreDetail", "CmdProductData error");
                    isConnectionFailed = true;
                    layout();
                    return;
                }
                LogUtil.d("Kise_StoreDetail", "connect data:" + obj.toString());
                try {
                    // Items are in the first inner array; the whole array is kept in
                    // tempProductItemData for the animation parser used in the id-only entry mode.
                    JSONArray data = ((JSONArray) obj).getJSONArray(0);
                    tempProductItemData = null;
                    tempProductItemData = data;
                    int size = data.length();

                    Map<Integer, String> tempBgPreviewUrl = new HashMap<Integer, String>();


                    LogUtil.d("Kise_StoreDetail", "カテゴリー" + contentsInfo.categoryId + "  size " + size);
                    // Lists are filled only while both are empty, so pressing retry after a later
                    // step failed does not add the same files a second time.
                    if ( (contentsInfo.wallpapersImage.size() == 0) && (contentsInfo.iconsImage.size() == 0) ) {

                        ArrayList<String> urls_720 = new ArrayList<String>();
                        ArrayList<String> urls_1440 = new ArrayList<String>();

                        for (int i = 0; i < size; i++) {
                            // Category 1 items are grouped by resolution_id into two lists, 4 and
                            // 8, which feed the download and the size label; items with any other
                            // resolution id are left out of these lists.
                            if (data.getJSONObject(i).getInt("category_id") == 1) {
                                int resId = data.getJSONObject(i).getInt("resolution_id");
                                LogUtil.d("Kise_StoreDetail", "resId : " + data.getJSONObject(i).getInt("resolution_id") + "\nfilename : " + data.getJSONObject(i).getString("filename"));
                                if(resId == 4) {
                                    urls_720.add(data.getJSONObject(i).getString("filename"));
                                }else if(resId == 8) {
                                    urls_1440.add(data.getJSONObject(i).getString("filename"));
                                }
                            }

                            // Only category 1 items matching the device's resolutionId go to the
                            // on-screen wallpaper grid; category 2 items feed both the icon grid
                            // and iconsData, which is passed to the icon settings screen.
                            if( data.getJSONObject(i).getInt("category_id") == 1 && data.getJSONObject(i).getInt("resolution_id") == UserData.getInstance().resolutionId) {
                                contentsInfo.wallpapersImage.add(data.getJSONObject(i).getString("filename"));
                            }else if (data.getJSONObject(i).getInt("category_id") == 2) {
                                contentsInfo.iconsImage.add(data.getJSONObject(i).getString("filename"));
                                contentsInfo.iconsData.add(data.getJSONObject(i));
                            }else if (data.getJSONObject(i).getInt("category_id") == 3) {
                                String key = data.getJSONObject(i).getString("filename");
                                // Only first frames (names ending in 01) become previews. Example:
                                // "stop_03_01.png" strips to "stop_03_01", its last two characters
                                // are "01", and the two characters before "_01" give "03", so it
                                // is stored under key 3.
                                if(key.contains("stop_")) {
                                    String temp = key.replace(".png", "").replace(".jpg", "");
                                    if (key.substring(temp.length() - 2, temp.length()).equals("01")) {
                                        int keyInt = Integer.valueOf((temp.substring(temp.length() - 5, temp.length() - 3)));
                                        LogUtil.d("Kise_StoreDetail", "ストアに表示するのアニメーションアイコン追加 key : " + keyInt + "  url = " + key);
                                        tempBgPreviewUrl.put(keyInt, key);
                                    }
                                }
                                // On the final element, keys 1 up to the map size are appended in
                                // order, so previews appear sorted by that number whatever order
                                // the server sent.
                                if (i == size - 1) {
                                    int iconsTempSize = tempBgPreviewUrl.size();
                                    for (int k = 1; k < iconsTempSize+1 ; k++) {
                                        contentsInfo.iconsImage.add(tempBgPreviewUrl.get(k));
                                    }
                                }
                            }
                        }

                        // Only non-empty lists are stored, so isExistWallPaperUrl(4) or (8) stays
                        // false when no file of that resolution came back.
                        if(urls_720.size() > 0) contentsInfo.wallpaperUrls.put(4 , urls_720);
                        if(urls_1440.size() > 0) contentsInfo.wallpaperUrls.put(8 , urls_1440);
                    }


                    // When the category is already known from the json extra the animation lists
                    // are built now; the id-only mode builds them in connectionToContentsData from
                    // tempProductItemData.
                    if (contentsInfo.categoryId == 4) {
                        setMusicPlayerSampleAnimationUrls(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A success clears a failure flag left by an earlier attempt, so layout() stops
                // showing the retry view; parse errors above are only printed and the chain
                // continues.
                if (isConnectionFailed != false) {
                    isConnectionFailed = false;
                }

                checkPurchase();
            }
        });
    }


    /**
     * 購入確認
     */
    private void checkPurchase() {
        // Second step: a non-empty first array in the purchase list for productId means this
        // account already owns the product. A request error stops the chain with the failure view;
        // a parse error keeps the earlier isPurchased value and the chain continues.
        CmdPurchaseList cmd = new CmdPurchaseList();
        cmd.setProductId(contentsInfo.productId);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean is_error) {
                if (is_error == true) {
                    LogUtil.d("Kise_StoreDetail", "CmdPurchaseList error");
                    isConnectionFailed = true;
                    layout();
                    return;
                }
                LogUtil.d("Kise_StoreDetail", "data:" + obj.toString());
                try {
                    if (((JSONArray) obj).getJSONArray(0) != null && ((JSONArray) obj).getJSONArray(0).length() != 0) {
                        isPurchased = true;
                        LogUtil.d("Kise_StoreDetail", "購入済み");
                    } else {
                        isPurchased = false;
                        LogUtil.d("Kise_StoreDetail", "未購入");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.d("Kise_StoreDetail", "購入確認時");
                }

                if (isConnectionFailed != false) {
                    isConnectionFailed = false;
                }

                checkIconPurchase();

            }
        });
    }

    /**
     * アイコンの購入確認
     */
    private void checkIconPurchase() {
        // Third step: the same ownership rule for the linked icon set's iconProductId, setting
        // isIconPurchased before the recommendation request.
        CmdPurchaseList cmd = new CmdPurchaseList();
        cmd.setProductId(contentsInfo.iconProductId);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean is_error) {
                if (is_error == true) {
                    LogUtil.d("Kise_StoreDetail", "CmdPurchaseList error");
                    isConnectionFailed = true;
                    layout();
                    return;
                }
                LogUtil.d("Kise_StoreDetail", "data:" + obj.toString());
                try {
                    if (((JSONArray) obj).getJSONArray(0) != null  && ((JSONArray) obj).getJSONArray(0).length() != 0) {
                        isIconPurchased = true;
                        LogUtil.d("Kise_StoreDetail", "アイコン購入済み");
                    } else {
                        isIconPurchased = false;
                        LogUtil.d("Kise_StoreDetail", "アイコン未購入");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.d("Kise_StoreDetail", "購入確認時");
                }
                if (isConnectionFailed != false) {
                    isConnectionFailed = false;
                }

                connectionRecommendData();
            }
        });
    }

    /**
     * おすすめ一覧の取得
     */
    private void connectionRecommendData() {
        CmdRecommendList cmd = new CmdRecommendList();
        // Requests page 1 with 5 recommended items, passing status 1 for members and 0 otherwise;
        // the parse loop below reads exactly that many entries.
        int size = 5;
        int page = 1;
        cmd.setParam(page, size);
        cmd.setStatus(UserData.getInstance().isMember ? 1 : 0); // 会員ステータスを渡す。 1:会員, 0:非会員


        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean is_error) {
                if (is_error == true) {
                    LogUtil.d("Kise_StoreDetail", "CmdRecommendList error");
                } else {
                    LogUtil.d("Kise_StoreDetail", "data:" + obj.toString());

                    try {
                        // Each entry adds its JSON object, its product id and an image path built
                        // as productId/file; the three lists stay index-aligned. A reply with
                        // fewer than 5 entries throws partway and keeps the entries already added.
                        for (int i = 0; i < size; i++) {
                            contentsInfo.recommendDate.add(((JSONArray) obj).getJSONArray(0).getJSONObject(i));
                            contentsInfo.recommendProductId.add(((JSONObject) contentsInfo.recommendDate.get(i)).getString("product_id"));
                            String recommendUrl = ((JSONObject) contentsInfo.recommendDate.get(i)).getString(KJUtility.getPreviewImageKey(4));
                            contentsInfo.recommendImage.add((String) contentsInfo.recommendProductId.get(i) + "/" + recommendUrl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isConnectionFailed != false) {
                        isConnectionFailed = false;
                    }
                }
                // The chain continues whether or not the recommendations loaded; a failure here
                // leaves the strip empty but does not show the retry view.
                conectionIconsData();
            }
        });
    }


    /**
     * アイコンのデータ取得
     */
    private void conectionIconsData() {
        // Fifth step: loads the listing for iconProductId. The first object of the first array
        // becomes iconData, which makes layout() add the icon pack block; it also replaces
        // iconProductId with the reply's value, builds iconUrl as productId/preview image and sets
        // isIconFree when charged is 0.
        CmdSetList cmd = new CmdSetList();
        cmd.setParam(contentsInfo.iconProductId);
        LogUtil.d("Kise_StoreDetail", "ピッタリ");
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean is_error) {
                if (is_error == true) {
                    LogUtil.d("Kise_StoreDetail", "CmdSetList error");
                } else {
                    LogUtil.d("Kise_StoreDetail", "data:" + obj.toString());
                    if (((JSONArray) obj).length() > 0) {
                        try {
                            iconData = ((JSONArray) obj).getJSONArray(0).getJSONObject(0);
                            if (iconData != null) {
                                contentsInfo.iconImage = iconData.getString("preview_image_1");
                                contentsInfo.iconName = iconData.getString("name");
                                contentsInfo.iconProductId = iconData.getString("product_id");
                                LogUtil.d("Kise_StoreDetail", contentsInfo.iconImage + contentsInfo.iconName);
                                contentsInfo.iconUrl = contentsInfo.iconProductId + "/" + contentsInfo.iconImage;
                                contentsInfo.iconPrice = iconData.getString("price");
                                contentsInfo.iconSalesFormat = iconData.optInt("salesformat", 0);
                                if (iconData.getInt("charged") == 0) {
                                    isIconFree = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                connectionMypageData();
            }
        });
    }

    /**
     * Sixth step: reads the member's my-page data. result 0 with a non-empty product_id means an
     * active membership: it stores isMember in UserData, counts slots and filled slots, and marks
     * isSelect or isIconSelect when a slot holds this product or its icon set. Any other reply or
     * an error leaves isMember false, and every path continues to connectionToContentsData.
     */
    private void connectionMypageData() {
        CmdMypageData cmd = new CmdMypageData();
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean isError) {
                int i;
                if (isError) {
                    LogUtil.d("Kise_StoreDetail", "CmdMypageData error");
                    isMember = false;
                    connectionToContentsData();
                    return;
                }
                LogUtil.d("Kise_StoreDetail", "data:" + data.toString());
                try {
                    if (((JSONArray)data).getJSONObject(0).getInt("result") == 0) {
                        if (!((JSONArray)data).getJSONObject(0).getString("product_id").equals("")) {
                            isMember = true;
                            UserData.getInstance().setMonthlyCourseFlag(isMember);
                            JSONArray contents = ((JSONArray)data).getJSONObject(0).getJSONObject("mypage").getJSONArray("contents");
                            LogUtil.d("Kise_StoreDetail", "data:" + ((JSONArray) data).getJSONObject(0).toString());
                            // Slots are strings and empty ones are free. Example: ["A", "", "B"]
                            // gives selectItemMax 3 and selectItemNum 2, so showItemSelectPopView
                            // offers one more slot.
                            selectItemMax = contents.length();
                            selectItemNum = 0;
                            for (int i2 = 0; i2 < selectItemMax; i2++) {
                                if (!contents.getString(i2).equals("")) {
                                    selectItemNum++;
                                    selectedProductId.add(contents.getString(i2));
                                }
                            }
                            String psId = null;
                            // productId is normally already set from the extras; otherwise the id
                            // is taken from receiveData.
                            if (contentsInfo.productId == null) {
                                psId = receiveData.getString("product_id");
                            } else if (contentsInfo.productId != null) {
                                psId = contentsInfo.productId;
                            }
                            for (i = 0; i < selectItemMax; i++) {
                                LogUtil.d("Kise_StoreDetail", "productIdAry:" + contents.toString() + "id : " + psId);
                                if (contents.getString(i).equals(psId)) {
                                    isSelect = true;
                                } else if (contents.getString(i).equals(contentsInfo.iconProductId)) {
                                    isIconSelect = true;
                                }
                            }
                            // For category 4, a member who has not bought the item is treated as
                            // selected, so the buy buttons give way to the owned state in
                            // layout().
                            if (contentsInfo.categoryId == 4 && !isPurchased) {
                                isSelect = true;
                            }
                            LogUtil.d("Kise_StoreDetail", "isMenber:" + isMember);
                        } else {
                            isMember = false;
                            UserData.getInstance().setMonthlyCourseFlag(isMember);
                        }
                    } else {
                        isMember = false;
                        UserData.getInstance().setMonthlyCourseFlag(isMember);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                connectionToContentsData();
            }
        });
    }

    /**
     * Rebuilds animIconList from the item array. Entries are walked in order, grouped by
     * consecutive content_id, and entries with content_id 0 or less are skipped. When a larger id
     * appears, the collected names are ordered by the two digits before the extension and stored
     * under the previous id minus one. Example: ids 1, 1, 2 with a_02.png, a_01.png, b_01.png give
     * key 0 -> [a_01.png, a_02.png] and key 1 -> [b_01.png]. When the first positive id is above
     * 1, an empty list is stored under key 0 first.
     */
    private void setMusicPlayerSampleAnimationUrls(JSONArray array) {
        try {
            int len = array.length();
            animIconList.clear();
            int index = 1;
            ArrayList<String> list = new ArrayList<>();
            Map<Integer,String> temp = new HashMap<>();
            ArrayList<String> tmpArray = new ArrayList<>();
            for(int i=0;i<len;i++){
                int notZeroStart = 0;
                int target = notZeroStart+i;
                int next = Integer.parseInt(array.getJSONObject(target).getString("content_id"));
                if(next<=0){
                    continue;
                }
                if(index<next){
                    Map<Integer,String> tempMap = new HashMap<>();
                    int listLen = list.size();
                    for(int l=0;l<listLen;l++){
                        String text = list.get(l).replace(".png","").replace(".jpg","");
                        // The key is the two characters before the extension: "a_01.png" becomes
                        // "a_01", then "01", then 1; names in a group sharing those digits keep
                        // only the later one.
                        int key = Integer.valueOf(list.get(l).substring(text.length()-2,text.length()));
                        tempMap.put(key,list.get(l));
                    }
                    ArrayList<String> urlList = new ArrayList<>();
                    int tempLen = tempMap.size();
                    // Keys 1 up to the map size are read in order, so frames are listed by number
                    // rather than by server order.
                    for(int urlCount = 1;urlCount<tempLen+1;urlCount++){
                        urlList.add(tempMap.get(urlCount));
                        LogUtil.d("Kise_StoreDetail","アニメーションポップに渡すurl群  url : "+tempMap.get(urlCount));
                    }
                    animIconList.put(index-1,urlList);
                    list = new ArrayList<String>();
                    list.add(array.getJSONObject(target).getString("filename"));
                    index = next;
                }else{
                    list.add(array.getJSONObject(target).getString("filename"));
                }
            }
            // After the loop the last open group is stored the same way, under its own id minus
            // one.
            Map<Integer,String> tempMap = new HashMap<>();
            int listLen = list.size();
            for(int l=0;l<listLen;l++){
                String text = list.get(l).replace(".png","").replace(".jpg","");
                int key = Integer.valueOf(list.get(l).substring(text.length()-2,text.length()));
                tempMap.put(key,list.get(l));
            }
            ArrayList<String> urlList = new ArrayList<>();
            int tempLen = tempMap.size();
            for(int urlCount = 1;urlCount<tempLen+1;urlCount++){
                urlList.add(tempMap.get(urlCount));
                LogUtil.d("Kise_StoreDetail", "(最後)アニメーションポップに渡すurl群  url : " + tempMap.get(urlCount));
            }
            animIconList.put(index-1,urlList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void connectionToContentsData() {
        if (receiveData == null) {
            CmdSetList cmdSetList = new CmdSetList();
            cmdSetList.setParam(contentsInfo.productId);
            NetworkManager.getInstance().connect(cmdSetList, new ResponseCallback() {
                @Override
                public void response(Object data, boolean isError) {
                    if (isError) {
                        LogUtil.d("Kise_StoreDetail", "productIdからreceiveData取得失敗");
                        layout();
                        return;
                    }
                    LogUtil.d("Kise_StoreDetail", "スキーム等からのデータ" + data.toString());
                    try {
                        LogUtil.d("Kise_StoreDetail", ((JSONArray) data).getJSONArray(0).getJSONObject(0).toString());
                        receiveData = ((JSONArray) data).getJSONArray(0).getJSONObject(0);
                        LogUtil.d("Kise_StoreDetail", "connectionToContentsData" + receiveData.toString());
                        contentsInfo.productId = receiveData.getString("product_id");
                        contentsInfo.iconProductId = receiveData.getString("icon_product_id");
                        contentsInfo.fileName = receiveData.getString(KJUtility.getPreviewImageKey(5));
                        contentsInfo.previewUrl = contentsInfo.productId + "/" + contentsInfo.fileName;
                        contentsInfo.price = receiveData.getString("price");
                        contentsInfo.publishedAt = receiveData.getString("published_at");
                        contentsInfo.finishedAt = receiveData.getString("finished_at");
                        // In the id-only mode the category is known only now, so the
                        // category-dependent work below (corner, music header, animation lists)
                        // runs after it is read.
                        contentsInfo.categoryId = receiveData.getInt("category_id");
                        contentsInfo.bgColor = ImageUtil.colorFromHex(receiveData.getString("bgcolor"));
                        contentsInfo.title = UserData.getInstance().getWorkName(receiveData.getInt("title_id"));
                        contentsInfo.author = UserData.getInstance().getCopyright(receiveData.getInt("title_id"));
                        contentsInfo.name = receiveData.getString("name");
                        contentsInfo.introduction = receiveData.getString("introduction");
                        contentsInfo.fontColor = ImageUtil.colorFromHex(receiveData.getString("fontcolor"));
                        contentsInfo.salesFormat = receiveData.optInt("salesformat",0);
                        // iconData was set by conectionIconsData earlier in the chain; its values
                        // overwrite the icon fields again here.
                        if (iconData != null) {
                            contentsInfo.iconImage = iconData.getString("preview_image_1");
                            contentsInfo.iconName = iconData.getString("name");
                            contentsInfo.iconProductId = iconData.getString("product_id");
                            LogUtil.d("Kise_StoreDetail", contentsInfo.iconImage + contentsInfo.iconName);
                            contentsInfo.iconUrl = contentsInfo.iconProductId + "/" + contentsInfo.iconImage;
                            contentsInfo.iconPrice = iconData.getString("price");
                            contentsInfo.iconSalesFormat = iconData.optInt("salesformat",0);
                        }
                        // isFreeTmp first holds the listing's charged value and then the icon
                        // set's when iconData exists, so without an icon set isIconFree follows
                        // the listing's own charged flag.
                        int isFreeTmp = receiveData.getInt("charged");
                        if(isFreeTmp == 0){
                            isFree = true;
                        }
                        if (iconData != null) {
                            isFreeTmp = iconData.getInt("charged");
                        }
                        if(isFreeTmp == 0){
                            isIconFree = true;
                        }
                        if(contentsInfo.categoryId != 5) {
                            contentsInfo.corner = receiveData.getInt("corner");
                        }
                        // Category 4 repeats the my-page rule: members who have not bought it
                        // count as selected. onResume ran before the category was known, so the
                        // music header is switched here, and the animation lists are built from
                        // the kept item array if the first step did not build them.
                        if (contentsInfo.categoryId == 4) {
                            if (isMember) {
                                if(!isPurchased) {
                                    isSelect = true;
                                }
                            }
                            switchMusicWidgetHeader();
                            if(animIconList.size() <= 0 && tempProductItemData != null){
                                setMusicPlayerSampleAnimationUrls(tempProductItemData);
                            }
                        }
                        String copy = receiveData.getString("copyright");
                        if(!copy.equals("")){
                            contentsInfo.author = copy;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    checkPublish();
                }
            });
        } else {
            checkPublish();
        }
    }

    /**
     * Decides whether the listing may be shown and always ends in layout(). status 0 marks it
     * unreleased at once. Otherwise, when UserData holds a server time, the listing counts as
     * unreleased if that time is before published_at, or at or after finished_at; a finished_at of
     * "0000-00-00 00:00:00" means no end. Example: a server time equal to finished_at makes
     * compareTo return 0, which counts as ended.
     */
    private void checkPublish() {
        LogUtil.d("Kise_StoreDetail", "checkPublish()  公開チェック");
        try {
            if (receiveData != null) {
                if (receiveData.getInt("status") == 0) {
                    isUnpublished = true;
                    layout();
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both checks parse with the same pattern; a string that does not match throws
        // ParseException, which is printed and skips that one check, leaving isUnpublished as it
        // was.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        String nowTime = UserData.getInstance().nowTime;
        LogUtil.d("Kise_StoreDetail", "サーバーの現在時刻 : " + nowTime);
        // Without a server time in UserData neither date check runs, and only the status check can
        // hide the listing.
        if(nowTime != null) {
            if (contentsInfo.publishedAt != null) {
                LogUtil.d("Kise_StoreDetail", "サーバーの現在時刻 : " + nowTime);
                try {
                    Date nowDate = dateFormat.parse(nowTime);
                    Date publishDate = dateFormat.parse(contentsInfo.publishedAt);
                    LogUtil.d("Kise_StoreDetail", "nowDate(現在日時) : " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE).format(nowDate)));
                    LogUtil.d("Kise_StoreDetail", "publishDate : " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE).format(publishDate)));
                    int res = nowDate.compareTo(publishDate);
                    LogUtil.d("Kise_StoreDetail", String.valueOf(res));
                    if (res >= 0) {
                        // nowDateがpublishDateよりも未来の場合と、同じ場合 res=1もしくは0
                        LogUtil.d("Kise_StoreDetail", "nowDate(現在日時)はpublishDateよりも未来の日時、または同じ日時です。");
                    } else if (res < 0) {
                        // nowDateがpublishDateよりも過去の場合 res=-1
                        LogUtil.d("Kise_StoreDetail", "nowDate(現在日時)はpublishDateよりも過去の日時です。");
                        isUnpublished = true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (contentsInfo.finishedAt != null) {
                LogUtil.d("Kise_StoreDetail", "サーバーの現在時刻 : " + nowTime);
                if(!contentsInfo.finishedAt.equals("0000-00-00 00:00:00")) {
                    try {
                        Date nowDate = dateFormat.parse(nowTime);
                        Date finishedDate = dateFormat.parse(contentsInfo.finishedAt);
                        LogUtil.d("Kise_StoreDetail", "nowDate(現在日時) : " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE).format(nowDate)));
                        LogUtil.d("Kise_StoreDetail", "finishedDate : " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE).format(finishedDate)));
                        int res = nowDate.compareTo(finishedDate);
                        LogUtil.d("Kise_StoreDetail", String.valueOf(res));
                        if (res >= 0) {
                            // nowDateがfinishedDateよりも未来の場合と、同じ場合 res=1もしくは0
                            LogUtil.d("Kise_StoreDetail", "nowDate(現在日時)はfinishedDateよりも未来の日時、または同じ日時です。");
                            isUnpublished = true;
                        } else if (res < 0) {
                            // nowDateがfinishedDateよりも過去の場合 res=-1
                            LogUtil.d("Kise_StoreDetail", "nowDate(現在日時)はfinishedDateよりも過去の日時です。");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        layout();
    }

    /**
     * 詳細画面のレイアウトを組み立てる。取得に失敗した場合は再実行ボタンを表示する。
     */
    private void layout() {

        // Scroll tracking is off until the rebuilt page has been scrolled back to curScrollY by
        // the runnable posted at the end of this method.
        isUpdateScrollPosition = false;

        AppDelegate appDelegate = AppDelegate.getInstance();
        // Each pass starts from an empty root, which also removes the spinner left by
        // progressBarLayout.
        linearLayout.removeAllViewsInLayout();

        LogUtil.d("Kise_StoreDetail","isConnectionFailed"+String.valueOf(isConnectionFailed));

        // The full page is built only with metadata present and no failed step; otherwise control
        // falls through to the failure text and retry button at the end of this method.
        if (receiveData != null && !isConnectionFailed)
        {
            //未公開の場合は専用の表示のみ
            if (isUnpublished)
            {
                TextView notPublish = new TextView(this);
                notPublish.setText(R.string.purchased_unreleased);
                notPublish.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                notPublish.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams notPublishParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The notice sits at half of (screen height - 70 dp), raised by 22 dp.
                int y = (int) (screenHeight - ImageUtil.dpToPx(StoreDetailActivity.this, 70) ) / 2;
                notPublishParams.setMargins(0, (y - ImageUtil.dpToPx(StoreDetailActivity.this, 22)), 0, 0);
                notPublishParams.gravity = Gravity.CENTER_HORIZONTAL;
                notPublish.setLayoutParams(notPublishParams);
                linearLayout.addView(notPublish);
                return;
            }

            LinearLayout mainLayout = new LinearLayout(StoreDetailActivity.this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            CachedImageView newImg = new CachedImageView(StoreDetailActivity.this);
            CmdPreviewImg path = new CmdPreviewImg();
            path.path = contentsInfo.previewUrl;
            mainLayout.setBackgroundColor(contentsInfo.bgColor);
            newImg.setUrl(contentsInfo.previewUrl, path);

            LogUtil.d("Kise_StoreDetail", "プレビュー画像のpath : " + path.path);

            // The preview is 310 units high, 160 for category 4; at rate 3.375 that is 1046 px or
            // 540 px.
            int previewDp = 310;
            if (contentsInfo.categoryId == 4)
                previewDp = 160;

            float calPreviewHeight = screenRate * previewDp;

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)calPreviewHeight);
            int topMargin = 3;
            int bottomMargin = 10;
            int top = 0;
            // Category 5 adds space above the preview and the title, and widens the gap under the
            // title from 10 to 25 units only when there is no introduction.
            if( contentsInfo.categoryId == 5 ){
                topMargin = 9;
                top = 10;
                //作品紹介がないときのみ下の余白を広げる
                if(this.contentsInfo.introduction.isEmpty())
                    bottomMargin = 25;
                else
                    bottomMargin = 10;
            }
            // Side margins pass 5 * screenRate through dpToPx, so they grow with both screen width
            // and density.
            param1.setMargins(ImageUtil.dpToPx(StoreDetailActivity.this, (int) (5 * screenRate)),
                    ImageUtil.dpToPx(StoreDetailActivity.this, (int) (topMargin*screenRate)),
                    ImageUtil.dpToPx(StoreDetailActivity.this, (int) (5 * screenRate)), 0);
            param1.gravity = Gravity.CENTER_HORIZONTAL;
            newImg.setLayoutParams(param1);
            mainLayout.addView(newImg);

            TextView titleText = new TextView(StoreDetailActivity.this);

            // Empty title or name get placeholders, and both line-break tags in the name become
            // newlines; these edits change contentsInfo itself, so they persist across rebuilds.
            if (contentsInfo.title.equals("")){
               contentsInfo.title = "Title";
            }
            if (contentsInfo.name.equals("")){
                contentsInfo.name = "Text";
            }
            contentsInfo.name = contentsInfo.name.replaceAll("<br>", "\n");
            contentsInfo.name = contentsInfo.name.replaceAll("<br />", "\n");

            titleText.setText(contentsInfo.title + "\n" + contentsInfo.name);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            titleText.setTextColor(contentsInfo.fontColor);
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param2.setMargins(ImageUtil.dpToPx(StoreDetailActivity.this, 20), (int) (top * screenRate), ImageUtil.dpToPx(StoreDetailActivity.this, 20), (int) (bottomMargin*screenRate));
            param2.gravity = Gravity.CENTER_HORIZONTAL;
            titleText.setLayoutParams(param2);
            mainLayout.addView(titleText);
            // The introduction is added only when non-empty; setHtmlText shrinks any text from ※
            // onward.
            if (!contentsInfo.introduction.isEmpty()) {
                TextView htmlText = setHtmlText(contentsInfo.introduction);
                mainLayout.addView(htmlText);
            }

            /***購入ボタン達***/
            FrameLayout rl = new FrameLayout(StoreDetailActivity.this);
            // The button row is a FrameLayout whose children are placed by left margin: share
            // icons at 5, 47, 89 and 131 units (32 wide plus a 10-unit gap) and the main button at
            // 177 units.
            LinearLayout.LayoutParams crBig = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            crBig.setMargins( 0, 0, 0, (int)(8*screenRate));
            rl.setLayoutParams( crBig );

            /** line **/
            RoundedFrameLayout imFrame = new RoundedFrameLayout(this);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams.setMargins((int)(5*screenRate), 0, 0, 0);
            frameParams.gravity = Gravity.CENTER_VERTICAL;
            imFrame.setLayoutParams(frameParams);
            rl.addView(imFrame);

            // Each share button is built in all cases but attached to its frame only while billing
            // is not stopped; otherwise the frames stay empty but keep their place in the row.
            Button button = new Button(this);
            int btWidth = (int)(32 * screenRate);
            int btHeight = (int)(32 * screenRate);
            button.setBackgroundResource(R.drawable.line);
            button.setLayoutParams(new FrameLayout.LayoutParams(btWidth, btHeight));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!appDelegate.isClickEvent()) return;
                    postToLine();
                }
            });
            button.setOnTouchListener(new LightingFilterOnTouchListener(
                    LightingFilterOnTouchListener.FilterType.DARK));
            //停止フラグON時 設置させない。
            if (!isStopBilling)
                imFrame.addView(button);

            /** instagram **/
            RoundedFrameLayout imFrame01 = new RoundedFrameLayout(this);
            FrameLayout.LayoutParams frameParams01 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams01.setMargins((int)(47*screenRate), 0, 0, 0);
            frameParams01.gravity = Gravity.CENTER_VERTICAL;
            imFrame01.setLayoutParams(frameParams01);
            rl.addView(imFrame01);

            Button button1 = new Button(this);
            int btWidth1 = (int)(32 * screenRate);
            int btHeight1 = (int)(32 * screenRate);
            button1.setBackgroundResource(R.drawable.instagram);
            button1.setLayoutParams(new FrameLayout.LayoutParams(btWidth1, btHeight1));
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!appDelegate.isClickEvent()) return;
                    postToInstagram();
                }
            });
            button1.setOnTouchListener(new LightingFilterOnTouchListener(
                    LightingFilterOnTouchListener.FilterType.DARK));

            //停止フラグON時 設置させない。
            if (!isStopBilling)
                imFrame01.addView(button1);

            /** Twitter **/
            RoundedFrameLayout imFrame02 = new RoundedFrameLayout(this);
            FrameLayout.LayoutParams frameParams02 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams02.setMargins((int)(89*screenRate), 0, 0, 0);
            frameParams02.gravity = Gravity.CENTER_VERTICAL;
            imFrame02.setLayoutParams(frameParams02);
            rl.addView(imFrame02);

            Button button2 = new Button(this);
            int btWidth2 = (int)(32 * screenRate);
            int btHeight2 = (int)(32 * screenRate);
            button2.setBackgroundResource(R.drawable.twitter);
            button2.setLayoutParams(new FrameLayout.LayoutParams(btWidth2, btHeight2));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!appDelegate.isClickEvent()) return;
                    postToTwitter();
                }
            });
            button2.setOnTouchListener(new LightingFilterOnTouchListener(
                    LightingFilterOnTouchListener.FilterType.DARK));

            //停止フラグON時 設置させない。
            if (!isStopBilling)
                imFrame02.addView(button2);

            /** facebook **/
            RoundedFrameLayout imFrame03 = new RoundedFrameLayout(this);
            FrameLayout.LayoutParams frameParams03 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams03.setMargins((int)(131*screenRate), 0, 0, 0);
            frameParams03.gravity = Gravity.CENTER_VERTICAL;
            imFrame03.setLayoutParams(frameParams03);
            rl.addView(imFrame03);

            Button button3 = new Button(this);
            int btWidth3 = (int)(32 * screenRate);
            int btHeight3 = (int)(32 * screenRate);
            button3.setBackgroundResource(R.drawable.facebook);
            button3.setLayoutParams(new FrameLayout.LayoutParams(btWidth3, btHeight3));
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!appDelegate.isClickEvent()) return;
                    postToFacebook();
                }
            });
            button3.setOnTouchListener(new LightingFilterOnTouchListener(
                    LightingFilterOnTouchListener.FilterType.DARK));

            //停止フラグON時 設置させない。
            if (!isStopBilling)
                imFrame03.addView(button3);

            // viewWidth and viewHeigth size btn_makeEffect, and margin locates it and the download
            // icon for category 5.
            int viewWidth = 0;
            int viewHeigth = (int) (30 * screenRate);
            Button btn_makeEffect = null;
            int margin; // 購入ボタンとの間隔

            // Not owned and not selected: the action button depends on category, free flag,
            // membership and salesFormat. Owned or selected listings go to the gray checkmark
            // button in the else branch.
            if (!isPurchased && !isSelect) {
                // Category 5: a download button. Members get the terms pop and then the download;
                // non-members get the auto-subscription dialog leading to the monthly
                // introduction, and nothing at all while billing is stopped.
                if (contentsInfo.categoryId == 5)
                {
                    viewWidth = (int) (150 * screenRate);

                    btn_makeEffect = new Button(this);
                    btn_makeEffect.setBackgroundResource(R.drawable.button_red03);
                    btn_makeEffect.setText(getString(R.string.purchased_button_download_wallpaper));
                    btn_makeEffect.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13*screenRate);
                    int paddingLR = (int)(15*screenRate);
                    int paddingB = (int)(2*screenRate);
                    btn_makeEffect.setPadding( paddingLR, 0, 0, paddingB );
                    // margin 45 places this button at (45 + 25 + 96) = 166 units and the download
                    // icon at 45 + 127 = 172 units.
                    margin = 45;
                    final AutoSubscriptionsDialog autoSubscriptionsDialog;
                    autoSubscriptionsDialog = new AutoSubscriptionsDialog(StoreDetailActivity.this);

                    btn_makeEffect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            if (isMember) {
                                StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                        StoreDetailActivity.this,
                                        new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                    @Override
                                    public void onResult(boolean agreed) {
                                        if (agreed) {
                                            DownloadWallPaper();
                                        }
                                    }
                                });
                                StoreDetailActivity.this.confirmTermsPop.show();

                            }else{
                                if (isStopBilling) return;
                                //自動継続の案内を促す処理
                                autoSubscriptionsDialog.setViewToWindowManager();
                                autoSubscriptionsDialog.subscription.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        autoSubscriptionsDialog.removeViewFromWindowManager();
                                        Intent intent = new Intent(getApplication(), MonthlyIntroduceActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                    }
                                });

                            }

                        }
                    });
                    btn_makeEffect.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));

                }else{
                // Free and sold normally: a free button that runs buyPageItem after the terms are
                // accepted, attached only while billing is not stopped.
                if (isFree && contentsInfo.salesFormat == 0) {

                    viewWidth = (int) (138 * screenRate);
                    IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                    buttonView.setLayoutParams(burattonParams);
                    buttonView.setBackgroundResource(R.drawable.button_red);

                    buttonView.setBackgroundSize(viewWidth, (int) (27 * screenRate));
                    buttonView.setIconBackgroundResource(R.drawable.icon_white_price);
                    buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    buttonView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                    buttonView.getText().setText(R.string.word_free);
                    buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * screenRate);
                    buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        buyPageItem();
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    buttonView.fitToSizeOfText();
                    //停止フラグON時 設置させない。
                    if (!isStopBilling)
                        rl.addView(buttonView);
                } else if (!isMember && contentsInfo.salesFormat == 0) {
                    // Non-members on normal sale see the price. After the terms, category 4 first
                    // shows a usage warning (unless isMusicConfirmDisplayed is stored) and the
                    // monthly recommendation before buyPageItem; other categories buy at once.
                    viewWidth = (int) (138 * screenRate);
                    IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                    buttonView.setLayoutParams(burattonParams);
                    buttonView.setBackgroundResource(R.drawable.button_red03);

                    buttonView.setBackgroundSize(viewWidth, (int) (27 * screenRate));
                    buttonView.setIconBackgroundResource(R.drawable.icon_white_price);
                    buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    buttonView.setIconMargin(-999, -999, (int) (2 * screenRate), -999);
                    buttonView.getText().setText(this.contentsInfo.price);
                    buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * screenRate);
                    buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            confirmTermsPop = new ConfirmTermsOfServicePopView( StoreDetailActivity.this, new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        if( contentsInfo.categoryId == 4 ) {
                                            SharedPreferences sPref;
                                            boolean isDisplayed;
                                            sPref = getSharedPreferences("DataSave", MODE_PRIVATE);
                                            // The warning appears only until
                                            // isMusicConfirmDisplayed is stored; this path only
                                            // reads it, while completed category 4 purchases and
                                            // the music settings warning store it.
                                            isDisplayed = sPref.getBoolean("isMusicConfirmDisplayed", false);
                                            LogUtil.d("Kise_StoreDetail", "表示済みチェック  isMusicConfirmDisplayed  isDisplayed : " + isDisplayed);
                                            // 未表示の場合（利用方法表示）
                                            if (isDisplayed == false) {
                                                final WarningBeforePurchasePopView confirmPopView = new WarningBeforePurchasePopView(StoreDetailActivity.this);
                                                // The confirm button goes to the help page; the
                                                // payment button moves on to the monthly
                                                // recommendation pop, whose own payment button
                                                // finally runs buyPageItem.
                                                confirmPopView.confirmButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!appDelegate.isClickEvent()) return;
                                                        confirmPopView.removeViewFromWindowManager();

                                                        Intent intent = new Intent(StoreDetailActivity.this, WebViewActivity.class);
                                                        intent.putExtra("url", Net.getWebUrl("HelpMusicPlayer"));
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                                    }
                                                });

                                                confirmPopView.paymentButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!appDelegate.isClickEvent()) return;
                                                        confirmPopView.removeViewFromWindowManager();

                                                        final MonthlyRecommendPopView recommendPopView = new MonthlyRecommendPopView(StoreDetailActivity.this);
                                                        recommendPopView.paymentButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                recommendPopView.removeViewFromWindowManager();
                                                                buyPageItem();
                                                            }
                                                        });
                                                        recommendPopView.setViewToWindowManager();
                                                    }
                                                });

                                                confirmPopView.setViewToWindowManager();
                                            } else {
                                                final MonthlyRecommendPopView recommendPopView = new MonthlyRecommendPopView(StoreDetailActivity.this);
                                                recommendPopView.paymentButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!appDelegate.isClickEvent()) return;
                                                        recommendPopView.removeViewFromWindowManager();
                                                        buyPageItem();
                                                    }
                                                });

                                                recommendPopView.setViewToWindowManager();
                                            }
                                        }else{
                                            buyPageItem();
                                        }
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });

                    buttonView.fitToSizeOfText();
                    //停止フラグON時 設置させない。
                    if (!isStopBilling)
                        rl.addView(buttonView);
                } else if (contentsInfo.salesFormat == 0) {
                    // Members on normal sale get a select button that spends a my-page slot
                    // through showItemSelectPopView. Unlike the price and free buttons, this one
                    // is attached even while billing is stopped.
                    IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                    buttonView.setLayoutParams(burattonParams);

                    viewWidth = (int) (138 * screenRate);
                    viewHeigth = (int) (27 * screenRate);
                    buttonView.setBackgroundSize(viewWidth, viewHeigth);
                    buttonView.setBackgroundResource(R.drawable.button_red);
                    buttonView.setIconBackgroundResource(R.drawable.icon_heart_white);
                    buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    buttonView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                    buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                    buttonView.getText().setText(R.string.purchased_button_select);
                    buttonView.setPadding(0, 0, 0, (int) (1.5 * screenRate));
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;

                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        showItemSelectPopView();
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    rl.addView(buttonView);
                } else if (contentsInfo.salesFormat == 1) { //月額販売のみの場合
                    // Monthly-only: members can select it into a slot; non-members get a button to
                    // the monthly introduction, which is attached only while billing is not
                    // stopped.
                    if (isMember) {
                        IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                        FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                        buttonView.setLayoutParams(burattonParams);

                        viewWidth = (int) (138 * screenRate);
                        viewHeigth = (int) (27 * screenRate);
                        buttonView.setBackgroundSize(viewWidth, viewHeigth);
                        buttonView.setBackgroundResource(R.drawable.button_red);
                        buttonView.setIconBackgroundResource(R.drawable.icon_heart_white);
                        buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                        buttonView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                        buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                        buttonView.getText().setText(R.string.purchased_button_select);
                        buttonView.setPadding(0, 0, 0, (int) (1.5 * screenRate));
                        buttonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!appDelegate.isClickEvent()) return;

                                StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                        StoreDetailActivity.this,
                                        new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                    @Override
                                    public void onResult(boolean agreed) {
                                        if (agreed) {
                                            showItemSelectPopView();
                                        }
                                    }
                                });
                                StoreDetailActivity.this.confirmTermsPop.show();
                            }
                        });
                        buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                                LightingFilterOnTouchListener.FilterType.DARK));
                        rl.addView(buttonView);
                    } else {
                        IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                        FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                        buttonView.setLayoutParams(burattonParams);

                        viewWidth = (int) (138 * screenRate);
                        viewHeigth = (int) (27 * screenRate);
                        buttonView.setBackgroundSize(viewWidth, viewHeigth);
                        buttonView.setBackgroundResource(R.drawable.button_red);
                        buttonView.setIconBackgroundResource(R.drawable.icon_heart_white);
                        buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                        buttonView.setIconMargin(-999, -999, (int) (3 * screenRate), -999);
                        buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                        buttonView.getText().setText(getString(R.string.purchased_button_monthly_only));
                        buttonView.setPadding(0, 0, 0, 0);
                        buttonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!appDelegate.isClickEvent()) return;
                                StoreDetailActivity.this.startActivity(new Intent(StoreDetailActivity.this, MonthlyIntroduceActivity.class));
                                StoreDetailActivity.this.overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                            }
                        });
                        buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                                LightingFilterOnTouchListener.FilterType.DARK));
                        //停止フラグON時 設置させない。
                        if (!isStopBilling)
                            rl.addView(buttonView);
                    }
                }
                margin = 56;
                }
            }
            else {
                // Owned or selected: a gray checkmark button labelled selected when isSelect is
                // set and purchased otherwise; it has no click handler.
                viewWidth = (int) (138 * screenRate);

                IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                buttonView.setLayoutParams(burattonParams);
                buttonView.setBackgroundResource(R.drawable.button_gray02);

                buttonView.setBackgroundSize(viewWidth, (int) (28 * screenRate));
                buttonView.setIconBackgroundResource(R.drawable.checkmark);
                buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                buttonView.setIconMargin(-999, -999, (int) (2 * screenRate), -999);
                buttonView.getText()
                        .setText(isSelect
                                ? R.string.purchased_button_selected
                                : R.string.purchased_button_purchased);
                buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                rl.addView(buttonView);
                // For category 5 this margin puts the download icon at 56 + 127 = 183 units.
                margin = 56;
            }

            /** 壁紙一括ボタン等**/
            if (btn_makeEffect != null) {
                FrameLayout.LayoutParams downloadParams = new FrameLayout.LayoutParams(viewWidth, viewHeigth);
                downloadParams.setMargins((int) ((margin + 25 + 96) * screenRate), 0, 0, 0);
                downloadParams.gravity = Gravity.CENTER_VERTICAL;
                btn_makeEffect.setLayoutParams(downloadParams);
                btn_makeEffect.setTextColor(Color.WHITE);
                btn_makeEffect.setTypeface(btn_makeEffect.getTypeface(), Typeface.BOLD);
                rl.addView(btn_makeEffect);
            }
            // Category 5 gets the download icon beside the button area whether or not the listing
            // is owned.
            if( contentsInfo.categoryId == 5 ) {
                ImageView download = new ImageView(StoreDetailActivity.this);
                download.setImageResource(R.drawable.dl_icon);
                FrameLayout.LayoutParams downloadIconParams = new FrameLayout.LayoutParams((int) (17 * screenRate), (int) (16 * screenRate));
                margin += 127;
                downloadIconParams.setMargins((int) (margin * screenRate), 0, 0, 0);
                downloadIconParams.gravity = Gravity.CENTER_VERTICAL;
                download.setLayoutParams(downloadIconParams);
                rl.addView(download);
            }
            mainLayout.addView(rl);

            LinearLayout liner = new LinearLayout(StoreDetailActivity.this);
            LinearLayout.LayoutParams distacingLiner = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            distacingLiner.setMargins( 0, 0, 0, (int)(10* screenRate) );//線との距離
            liner.setLayoutParams( distacingLiner );
            // Owned or selected: a category-specific action row. Category 3 opens icon settings, 4
            // the music player settings, 2 a single wallpaper download, and any other category a
            // wallpaper download plus a use-icons button.
            if (isPurchased || isSelect) {

                if( contentsInfo.categoryId == 3 ){
                    Button downloadBtn = new Button(StoreDetailActivity.this);
                    {
                        downloadBtn.setBackgroundResource(R.drawable.button_red_long);
                        downloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                        downloadBtn.setTextColor(Color.WHITE);
                        downloadBtn.setTypeface(downloadBtn.getTypeface(), Typeface.BOLD);
                        downloadBtn.setText(R.string.purchased_button_use_icons);
                        downloadBtn.setPadding((int) (15 * screenRate), 0, 0, (int) (1.5 * screenRate));
                        FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams((int) (298 * screenRate), (int) (30 * screenRate));
                        burattonParams.setMargins((int) (11 * screenRate), (int) (10 * screenRate), 0, ImageUtil.dpToPx(StoreDetailActivity.this, (int)(2*screenRate)));
                        downloadBtn.setLayoutParams(burattonParams);
                    }
                    downloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;

                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        // Icon settings receives the product id, the category 2
                                        // item objects as one JSON list string, and the corner
                                        // style.
                                        Intent intent = new Intent(getApplication(), IconSettingsActivity.class);
                                        intent.putExtra("productId", contentsInfo.productId);
                                        intent.putExtra("iconsData", contentsInfo.iconsData.toString());
                                        intent.putExtra("corner", contentsInfo.corner);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    downloadBtn.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));

                    ImageView gearImage = new ImageView(StoreDetailActivity.this);
                    gearImage.setImageResource(R.drawable.gearmark);
                    FrameLayout.LayoutParams gearParams = new FrameLayout.LayoutParams((int) (17 * screenRate), (int) (17 * screenRate));
                    gearParams.setMargins((int) (113 * screenRate), (int) (16 * screenRate), 0, 0);
                    gearImage.setLayoutParams(gearParams);
                    FrameLayout ll = new FrameLayout(StoreDetailActivity.this);
                    ll.addView(downloadBtn);
                    ll.addView(gearImage);
                    liner.addView(ll);
                }
                else if( contentsInfo.categoryId == 4){
                    FrameLayout ll = new FrameLayout(StoreDetailActivity.this);
                    int download_width = (int)(290*screenRate);
                    // The button height is a tenth of its width: 290 units at rate 3.375 is 978 px
                    // wide and 97 px high.
                    int download_height = (int)(download_width*0.1f);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    lp.setMargins( (int)(15*screenRate), (int)(10 * screenRate), 0, ImageUtil.dpToPx(StoreDetailActivity.this, (int)(2*screenRate)));
                    ll.setLayoutParams(lp);
                    //音楽player設定ボタン
                    final Button musicSettingButton = new Button(this);
                    musicSettingButton.setLayoutParams(new FrameLayout.LayoutParams(download_width, download_height));
                    musicSettingButton.setBackgroundResource(R.drawable.button_green_long);
                    musicSettingButton.setText(R.string.word_music_player_settings);
                    musicSettingButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13*screenRate);
                    musicSettingButton.setTypeface(musicSettingButton.getTypeface(), Typeface.BOLD);
                    musicSettingButton.setTextColor( Color.WHITE );
                    musicSettingButton.setPadding((int) (15 * screenRate),0,0,(int) (1 * screenRate));
                    musicSettingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!AppDelegate.getInstance().isClickEvent()) return;

                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        SharedPreferences sPref;
                                        Intent intent;
                                        boolean isDisplayed;

                                        sPref = getSharedPreferences("DataSave", MODE_PRIVATE);
                                        // Once isMusicConfirmDisplayed is stored the settings
                                        // screen opens directly. Otherwise members see a warning
                                        // whose two buttons both store the flag and then open help
                                        // or settings, while non-members go straight to settings
                                        // without storing it.
                                        isDisplayed = sPref.getBoolean("isMusicConfirmDisplayed", false);
                                        LogUtil.d("Kise_StoreDetail", "表示済みチェック  isMusicConfirmDisplayed  isDisplayed : " + isDisplayed);

                                        // 表示済みの場合（音楽ICON設定へ
                                        if (isDisplayed) {
                                            intent = new Intent(getApplicationContext(), SetMusicWidgetThemeActivity.class);
                                            LogUtil.d("Kise_StoreDetail", "渡すデータ = " + String.valueOf(StoreDetailActivity.this.receiveData));
                                            // The settings screen gets the full listing as "json"
                                            // and this class name as "prev_activity".
                                            intent.putExtra("json", StoreDetailActivity.this.receiveData.toString());
                                            intent.putExtra("prev_activity", StoreDetailActivity.class.getName());

                                            startActivity(intent);
                                            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                        }
                                        // 未表示の場合
                                        else {
                                            // 月額会員なら設定前の注意を表示
                                            if (UserData.getInstance().isMember)
                                            {
                                                final SharedPreferences.Editor editor = sPref.edit();
                                                final WarningBeforeSettingPopView confirmPopView = new WarningBeforeSettingPopView(StoreDetailActivity.this);
                                                confirmPopView.confirmButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (appDelegate.isClickEvent()) {
                                                            confirmPopView.removeViewFromWindowManager();
                                                            editor.putBoolean("isMusicConfirmDisplayed", true);
                                                            editor.apply();

                                                            LogUtil.d("Kise_StoreDetail", "方法確認ボタン  [isMusicConfirmDisplayed]  表示済み : isMusicConfirmDisplayed");
                                                            // 利用方法へ遷移
                                                            Intent intent = new Intent(StoreDetailActivity.this, WebViewActivity.class);
                                                            intent.putExtra("url", Net.getWebUrl("HelpMusicPlayer"));
                                                            startActivity(intent);
                                                            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);

                                                        }
                                                    }
                                                });

                                                confirmPopView.settingButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (appDelegate.isClickEvent()) {
                                                            confirmPopView.removeViewFromWindowManager();
                                                            editor.putBoolean("isMusicConfirmDisplayed", true);
                                                            editor.apply();

                                                            LogUtil.d("Kise_StoreDetail", "設定ボタン  [isMusicConfirmDisplayed]  表示済み : isMusicConfirmDisplayed");
                                                            // 音楽プレイヤー設定画面へ遷移
                                                            Intent intent = new Intent(getApplicationContext(), SetMusicWidgetThemeActivity.class);
                                                            LogUtil.d("Kise_StoreDetail", "渡すデータ = " + String.valueOf(StoreDetailActivity.this.receiveData));
                                                            intent.putExtra("json", StoreDetailActivity.this.receiveData.toString());
                                                            intent.putExtra("prev_activity", StoreDetailActivity.class.getName());

                                                            startActivity(intent);
                                                            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                                        }
                                                    }
                                                });

                                                confirmPopView.setViewToWindowManager();


                                            } else {
                                                Intent settingIntent = new Intent(getApplicationContext(), SetMusicWidgetThemeActivity.class);
                                                LogUtil.d("Kise_StoreDetail", "渡すデータ = " + String.valueOf(StoreDetailActivity.this.receiveData));
                                                settingIntent.putExtra("json", StoreDetailActivity.this.receiveData.toString());
                                                settingIntent.putExtra("prev_activity", StoreDetailActivity.class.getName());
                                                startActivity(settingIntent);
                                                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                            }
                                        }

                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    musicSettingButton.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    ll.addView(musicSettingButton);
                    ImageView mendouImage = new ImageView(StoreDetailActivity.this);
                    {
                        mendouImage.setBackgroundResource(R.drawable.menu_w);
                        mendouImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        float buttonHeight = download_height;
                        // The menu icon is 60% of the button height tall and 90% of that wide,
                        // centred vertically; its left offset is an integer resource times
                        // screenRate.
                        float downloadL = buttonHeight * 0.6f;//アイコンが丸いのでheightに合わせる
                        float marginR = (int)(getResources().getInteger(R.integer.item_page_button_musicplayer_settings_margin_left)*screenRate);
                        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams((int)(downloadL*0.9f), (int)(downloadL));
                        menuParams.setMargins((int)(marginR), (int)((buttonHeight-downloadL)/2), 0, (int)(2*screenRate));
                        mendouImage.setLayoutParams(menuParams);
                    }
                    ll.addView(mendouImage);
                    liner.addView(ll);
                }
                else if (contentsInfo.categoryId == 2){
                    Button downloadBtn = new Button(StoreDetailActivity.this);
                    {
                        downloadBtn.setBackgroundResource(R.drawable.button_red_long);
                        downloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                        downloadBtn.setTextColor(Color.WHITE);
                        downloadBtn.setTypeface(downloadBtn.getTypeface(), Typeface.BOLD);
                        downloadBtn.setText(getString(R.string.purchased_button_download_wallpaper));
                        downloadBtn.setPadding((int) (15 * screenRate), 0, 0, (int) (3 * screenRate));
                        FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams((int) (298 * screenRate), (int) (30 * screenRate));
                        burattonParams.setMargins((int) (10 * screenRate), (int) (11 * screenRate), (int) (15 * screenRate), ImageUtil.dpToPx(StoreDetailActivity.this, (int)(2*screenRate)));
                        downloadBtn.setLayoutParams(burattonParams);
                    }
                    downloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;

                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        DownloadWallPaper();
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    downloadBtn.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));

                    ImageView download = new ImageView(StoreDetailActivity.this);
                    download.setImageResource(R.drawable.dl_icon);
                    FrameLayout.LayoutParams downloadIconParams = new FrameLayout.LayoutParams((int) (17 * screenRate), (int) (16 * screenRate));
                    downloadIconParams.setMargins((int) (90 * screenRate), (int) (16.5f * screenRate), 0, 0);
                    download.setLayoutParams(downloadIconParams);
                    FrameLayout ll = new FrameLayout(StoreDetailActivity.this);
                    ll.addView(downloadBtn);
                    ll.addView(download);
                    liner.addView(ll);
                }
                else{
                    // Default branch: a half-width wallpaper download button with its icon,
                    // followed by a use-icons button on the same row.
                    Button downloadBtn = new Button(StoreDetailActivity.this);
                    {
                        downloadBtn.setBackgroundResource(R.drawable.button_red03);
                        downloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                        downloadBtn.setTextColor(Color.WHITE);
                        downloadBtn.setTypeface(downloadBtn.getTypeface(), Typeface.BOLD);
                        downloadBtn.setText(getString(R.string.purchased_button_download_wallpaper));
                        downloadBtn.setPadding((int) (15 * screenRate), 0, 0, (int) (3 * screenRate));
                        FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams((int) (150 * screenRate), (int) (30 * screenRate));
                        burattonParams.setMargins((int) (10 * screenRate), (int) (11 * screenRate), (int) (15 * screenRate), ImageUtil.dpToPx(StoreDetailActivity.this, (int)(2*screenRate)));
                        downloadBtn.setLayoutParams(burattonParams);
                    }
                    downloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;

                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        DownloadWallPaper();
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    downloadBtn.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));

                    ImageView download = new ImageView(StoreDetailActivity.this);
                    download.setImageResource(R.drawable.dl_icon);
                    FrameLayout.LayoutParams downloadIconParams = new FrameLayout.LayoutParams((int) (17 * screenRate), (int) (16 * screenRate));
                    downloadIconParams.setMargins((int) (16 * screenRate), (int) (17 * screenRate), 0, 0);
                    download.setLayoutParams(downloadIconParams);
                    FrameLayout ll = new FrameLayout(StoreDetailActivity.this);
                    ll.addView(downloadBtn);
                    ll.addView(download);
                    liner.addView(ll);

                    //アイコン使用ボタン
                    final IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                    LinearLayout.LayoutParams burattonParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    burattonParams.setMargins(0, (int) (10 * screenRate), 0, ImageUtil.dpToPx(StoreDetailActivity.this, (int)(2*screenRate)));
                    buttonView.setLayoutParams(burattonParams);

                    buttonView.setBackgroundResource(R.drawable.button_red03);
                    buttonView.setBackgroundSize((int) (138*screenRate), (int) (30 * screenRate));
                    buttonView.setChildrenLayoutMargin(-999, -999, (int) (6 * screenRate), -999);
                    buttonView.setIconBackgroundResource(R.drawable.gearmark);
                    buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    buttonView.setIconMargin(-999, -999, (int) (10 * screenRate), -999);
                    buttonView.getText().setText(R.string.purchased_button_use_icons);
                    buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                    buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        Intent intent = new Intent(getApplication(), IconSettingsActivity.class);
                                        intent.putExtra("productId", contentsInfo.productId);
                                        intent.putExtra("iconsData", contentsInfo.iconsData.toString());
                                        intent.putExtra("corner", contentsInfo.corner);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();

                        }
                    });
                    liner.addView(buttonView);
                }
                mainLayout.addView(liner);

                // After a free listing is owned, a note is added saying no charge was applied.
                if(isFree ){
                    TextView thisIsFreeText = new TextView(this);
                    thisIsFreeText.setText(R.string.purchased_no_charge_was_actually_applied);
                    thisIsFreeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                    thisIsFreeText.setTextColor(contentsInfo.fontColor);
                    LinearLayout.LayoutParams loverParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    loverParams.setMargins((int)(10*screenRate), (int)(10*screenRate), (int)(10*screenRate), (int)(12*screenRate));
                    loverParams.gravity = Gravity.CENTER_HORIZONTAL;
                    thisIsFreeText.setLayoutParams(loverParams);
                    mainLayout.addView(thisIsFreeText);
                }
            }

            // mainLayout gets a 20 dp bottom gap, which the warning block and the size label below
            // reset to zero when they follow directly.
            LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
            mainParams.setMargins(0, 0, 0, ImageUtil.dpToPx(StoreDetailActivity.this, 20));
            mainParams.gravity = Gravity.CENTER_HORIZONTAL;
            mainLayout.setLayoutParams(mainParams);

            linearLayout.addView(mainLayout);

            // Categories other than 5, 4 and 2 get a red heading and two warning paragraphs with
            // help links; the heading text changes while billing is stopped.
            if( contentsInfo.categoryId != 5 && contentsInfo.categoryId != 4 && contentsInfo.categoryId != 2 ) {
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
                lp2.setMargins(0, 0, 0, 0);
                mainLayout.setLayoutParams(lp2);

                TextView textTitle = new TextView(StoreDetailActivity.this);
                if (isStopBilling)
                {
                    //停止フラグON時は見出しを差し替える
                    textTitle.setText(getString(R.string.purchased_android8_warning_title2));
                }
                else
                {
                    textTitle.setText(getString(R.string.purchased_android8_warning_title));
                }
                textTitle.setTextColor(Color.RED);
                final float textSize = 14f;
                textTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                int padding = (int) ((5 * screenRate));
                textTitle.setPadding(0, padding, 0, 0);
                LinearLayout.LayoutParams paramTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramTitle.gravity = Gravity.CENTER_HORIZONTAL;
                textTitle.setLayoutParams(paramTitle);
                linearLayout.addView(textTitle);

                //FAQリンク用TextView
                final TextView assertText00 = new TextView(StoreDetailActivity.this);
                //文字色
                assertText00.setTextColor(Color.BLACK);
                //link付きテキスト
                StringBuilder assertMsg00_buf = new StringBuilder();
                assertMsg00_buf.append(getString(R.string.purchased_android8_warning_text));
                SpannableString assertMsg00 = new SpannableString(assertMsg00_buf);
                //太字にする文字列
                String bold_text_01 = getString(R.string.purchased_android8_warning_bold_start_01);
                String bold_text_02 = getString(R.string.purchased_android8_warning_bold_start_02);
                // Spans: the first character turns red, two resource substrings turn bold and a
                // third becomes the link, each located by indexOf in the full text, so the warning
                // text resource must contain those substrings.
                assertMsg00.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//先頭1文字だけ赤色に変える
                assertMsg00.setSpan(new StyleSpan(Typeface.BOLD), assertMsg00_buf.indexOf(bold_text_01), assertMsg00_buf.indexOf(bold_text_01) + bold_text_01.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                assertMsg00.setSpan(new StyleSpan(Typeface.BOLD), assertMsg00_buf.indexOf(bold_text_02), assertMsg00_buf.indexOf(bold_text_02) + bold_text_02.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //リンク文字を設定
                String link_text = getString(R.string.purchased_android8_warning_faq_link_start);
                assertMsg00.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the link dims it, opens the help page for key
                        // ShortcutIconAttention and closes the menu.
                        assertText00.setLinkTextColor(Color.argb(100, 0, 159, 252));
                        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        intent.putExtra("url", Net.getWebUrl("ShortcutIconAttention"));
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                        menuView.removeViewFromWindowManager(false);//メニューを閉じる
                    }
                }, assertMsg00_buf.indexOf(link_text), assertMsg00_buf.indexOf(link_text) + link_text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                assertText00.setText(assertMsg00);
                assertText00.setLinkTextColor(Color.argb(255, 0, 159, 252));//本来のリンクの色
                // A transparent highlight removes the default tap background, and
                // LinkMovementMethod is what makes the ClickableSpan receive taps.
                assertText00.setHighlightColor(Color.argb(0, 255, 255, 255));
                assertText00.setMovementMethod(LinkMovementMethod.getInstance());
                //文字サイズ
                assertText00.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                //行間を調整
                assertText00.setLineSpacing(0, 1.3f);
                assertText00.setPadding((int) (10 * screenRate), (int) (3 * screenRate), (int) (10 * screenRate), (int) (5 * screenRate));
                //レイアウトパラメータ
                LinearLayout.LayoutParams assertLayout00 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mainParams.gravity = Gravity.CENTER_HORIZONTAL;
                assertText00.setLayoutParams(assertLayout00);
                //Viewに貼る
                linearLayout.addView(assertText00);

                /***警告文2行目***/
                final TextView assertText01 = new TextView(StoreDetailActivity.this);
                //文字色
                assertText01.setTextColor(Color.BLACK);
                //link付きテキスト
                SpannableString assertMsg01 = new SpannableString(getString(R.string.purchased_android8_warning_text01));
                // The second paragraph repeats the pattern: red first character and a link span
                // opening the help page for key IconUnableAddHomeScreen.
                String link_text01 = getString(R.string.purchased_android8_warning_here_link_start);
                assertMsg01.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //リンク文字を設定
                assertMsg01.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        assertText01.setLinkTextColor(Color.argb(100, 0, 159, 252));
                        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        intent.putExtra("url", Net.getWebUrl("IconUnableAddHomeScreen"));
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                        menuView.removeViewFromWindowManager(false);//メニューを閉じる
                    }
                }, assertMsg01.toString().indexOf(link_text01), assertMsg01.toString().indexOf(link_text01) + link_text01.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                assertText01.setText(assertMsg01);
                assertText01.setLinkTextColor(Color.argb(255, 0, 159, 252));//本来のリンクの色
                assertText01.setHighlightColor(Color.argb(0, 255, 255, 255));
                assertText01.setMovementMethod(LinkMovementMethod.getInstance());
                //文字サイズ
                assertText01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                //行間を調整
                assertText01.setLineSpacing(0, 1.3f);
                assertText01.setPadding((int) (10 * screenRate), ImageUtil.dpToPx(this,10), (int) (10 * screenRate), (int) (7 * screenRate));
                //レイアウトパラメータ
                LinearLayout.LayoutParams assertLayout01 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mainParams.gravity = Gravity.CENTER_HORIZONTAL;
                assertText01.setLayoutParams(assertLayout01);
                //Viewに貼る
                linearLayout.addView(assertText01);
                /***警告文2行目終わり***/
            }

            LinearLayout.LayoutParams liner2 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

            //壁紙サイズ表示
            if( contentsInfo.categoryId != 3 && contentsInfo.categoryId != 4 ){
                // A size label for categories other than 3 and 4 lists the sizes whose resolution
                // lists (4 and 8) exist; it is omitted when neither exists.
                int marginTop;
                int paddingTop;
                // The label is pulled up 5 units for categories other than 5 and 2, and padded 5
                // units at the top for those two.
                if( contentsInfo.categoryId != 5 && contentsInfo.categoryId != 2 ) {
                    marginTop = (int) (-5 * screenRate);
                    paddingTop = 0;
                }else{
                    paddingTop = (int) (5 * screenRate);
                    marginTop = 0;
                }

                String subName = null;
                // Example: both lists present give both sizes joined by a slash; only list 8 gives
                // the second size alone.
                if( isExistWallPaperUrl(4) && isExistWallPaperUrl(8))
                    subName = getString(R.string.word_wallpaper_size) + "：1080×1920／1125×2436";
                else if( isExistWallPaperUrl(4) )
                    subName = getString(R.string.word_wallpaper_size) + "：1080×1920";
                else if( isExistWallPaperUrl(8) )
                    subName = getString(R.string.word_wallpaper_size) + "：1125×2436";

                if( subName != null ) {
                    TextView textView01 = new TextView( this );
                    textView01.setText( subName );
                    textView01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                    textView01.setTextColor(Color.RED); // 赤文字
                    textView01.setGravity(Gravity.START );
                    textView01.setPadding((int)(10*screenRate), paddingTop, (int)(10*screenRate), (int)(5*screenRate));
                    liner2.gravity = Gravity.CENTER_HORIZONTAL;
                    liner2.setMargins(0, marginTop, 0, 0);
                    textView01.setLayoutParams(liner2);
                    linearLayout.addView(textView01);

                    // mainLayout's bottom gap is removed so the label sits directly under the
                    // buttons.
                    LinearLayout.LayoutParams fl0lp2 = (LinearLayout.LayoutParams)mainLayout.getLayoutParams();
                    fl0lp2.setMargins(0, 0, 0, 0);
                    mainLayout.setLayoutParams(fl0lp2);
                }
            }

            // Category 5 has no grids; other categories get the wallpaper grid (titled for 1 and
            // 2) and, except category 2, an icon or character grid.
            if (contentsInfo.categoryId != 5) {
                //////////壁紙一覧
                if( contentsInfo.categoryId == 1 || contentsInfo.categoryId == 2 ) {
                    final LinearLayout wallpaperTitle = new LinearLayout( StoreDetailActivity.this );
                    wallpaperTitle.setOrientation( LinearLayout.VERTICAL );
                    wallpaperTitle.setBackgroundColor( contentsInfo.bgColor );
                    LinearLayout.LayoutParams BGParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    BGParams.gravity = Gravity.CENTER_HORIZONTAL;
                    wallpaperTitle.setLayoutParams( BGParams );

                    //壁紙というタイトル
                    final TextView tvName8 = new TextView( StoreDetailActivity.this );
                    tvName8.setText(getString(R.string.purchased_tab_lock_home_screen_wallpaper));
                    tvName8.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                    tvName8.setTextColor(contentsInfo.fontColor);
                    tvName8.setTypeface(tvName8.getTypeface(), Typeface.BOLD);
                    tvName8.setBackgroundColor(contentsInfo.bgColor);
                    LinearLayout.LayoutParams param8 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    param8.setMargins( 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ), 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ) );
                    param8.gravity = Gravity.CENTER_HORIZONTAL;
                    tvName8.setLayoutParams( param8 );
                    wallpaperTitle.addView(tvName8);
                    linearLayout.addView( wallpaperTitle );
                }

                if (wallpaperLinear == null) {
                    wallpaperLinear = new LinearLayout( StoreDetailActivity.this );
                    wallpaperLinear.setOrientation( LinearLayout.VERTICAL );
                }

                wallpaperLinear.removeAllViewsInLayout();
                RecyclerView itemList = new RecyclerView( StoreDetailActivity.this );
                int spanCount = 2;
                // One column when fewer than two wallpapers, so a single image takes the full row
                // instead of half of it.
                if( contentsInfo.wallpapersImage.size() < 2 ) spanCount = 1;
                itemList.setLayoutManager( new GridLayoutManager( StoreDetailActivity.this, spanCount));

                itemList.addItemDecoration(new RecyclerView.ItemDecoration(){
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                        // Every tile gets a 16-unit top gap; tiles at odd positions, the second
                        // column, also get a 12-unit left gap.
                        outRect.top = (int)(16*screenRate);
                        outRect.bottom = 0;

                        outRect.right=0;
                        int p =parent.getChildLayoutPosition(view);
                        if((p+1)%2==0) {

                            outRect.left = (int)(12*screenRate);
                        }
                    }
                });

                int resolutionId = UserData.getInstance().resolutionId;
                // Rows round halves up: 5 images give (int)(2.5 + 0.5) = 3 rows, 4 give 2, and 0
                // images still reserve one row.
                int itemCount = (int)( contentsInfo.wallpapersImage.size() / 2f + 0.5f );
                if( itemCount == 0 ) itemCount = 1;
                LogUtil.d("Kise_StoreDetail", "壁紙段数" + itemCount);
                LogUtil.d("Kise_StoreDetail","wallpapersImage.size()" + (contentsInfo.wallpapersImage.size()/2));
                // Each row is width / 2.5 times the resolution's aspect factor plus the 16-unit
                // gap; on a 1080 px screen at rate 3.375 that is 432 × factor + 54 px per row.
                // Nested scrolling is off, so this fixed height has to hold every tile.
                double calHeight = wallpaperWidth / 2.5;
                calHeight = calHeight * UserData.getInstance().getAspectRatioHeightWithResolutionId( resolutionId );//幅の定数を縦横比に合わせる
                calHeight = calHeight + (int) (16 * screenRate);
                calHeight = calHeight * itemCount;
                LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, (int) calHeight);
                param3.gravity = Gravity.CENTER_HORIZONTAL;
                itemList.setLayoutParams(param3);

                wallpaperLinear.addView(itemList);

                RecyclerItemClickListener itemListener = new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    // アイテムクリック
                    @Override
                    public void onItemClick(int position) {
                        if (!appDelegate.isClickEvent()) return;

                        StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                StoreDetailActivity.this,
                                new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                            @Override
                            public void onResult(boolean agreed) {
                                if (agreed) {
                                    // Tapping a wallpaper follows the button rules: unowned
                                    // members select, normal sale buys unless billing is stopped,
                                    // monthly-only opens the introduction, and owned or selected
                                    // listings download.
                                    if (!isPurchased && !isSelect) {
                                        if (isMember) {
                                            showItemSelectPopView();
                                        } else if (contentsInfo.salesFormat == 0) {
                                            if (!isStopBilling) {
                                                buyPageItem();
                                            }
                                        } else if (contentsInfo.salesFormat == 1) { //月額販売のみ
                                            Intent intent = new Intent(StoreDetailActivity.this, MonthlyIntroduceActivity.class);
                                            StoreDetailActivity.this.startActivity(intent);
                                            StoreDetailActivity.this.overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                        }
                                    } else {
                                        DownloadWallPaper();
                                    }
                                }
                            }
                        });
                        StoreDetailActivity.this.confirmTermsPop.show();

                    }
                });
                WallpaperImageAdapter adapter = new WallpaperImageAdapter(this, screenRate, wallpaperWidth, contentsInfo.productId, contentsInfo.wallpapersImage );
                itemList.addOnItemTouchListener(itemListener);
                itemList.setAdapter(adapter);
                itemList.setNestedScrollingEnabled( false );

                ////////壁紙説明文
                if( contentsInfo.categoryId == 1 || contentsInfo.categoryId == 2 ) {
                    // The description and wallpaperLinear itself are added to the page only for
                    // categories 1 and 2.
                    TextView textView2 = new TextView(StoreDetailActivity.this);
                    textView2.setText(getString(R.string.purchased_description_1));
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                    textView2.setTextColor( Color.argb( 255, 192, 192, 192 ) ); // 灰色
                    LinearLayout.LayoutParams param8 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    param8.setMargins(ImageUtil.dpToPx(StoreDetailActivity.this, 10), ImageUtil.dpToPx(StoreDetailActivity.this, 15), ImageUtil.dpToPx(StoreDetailActivity.this, 20), ImageUtil.dpToPx(StoreDetailActivity.this, 12));
                    param8.gravity = Gravity.CENTER_HORIZONTAL;
                    textView2.setLayoutParams( param8 );
                    wallpaperLinear.addView(textView2);

                    linearLayout.addView(wallpaperLinear);
                }

                ///ここからアイコン
                if( contentsInfo.categoryId != 2 ) {
                    //タイトル
                    final LinearLayout wrapper = new LinearLayout( StoreDetailActivity.this );
                    wrapper.setOrientation( LinearLayout.VERTICAL );
                    wrapper.setBackgroundColor( contentsInfo.bgColor ); // 背景色設定
                    LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ); // 横幅MATCH_PARENT
                    param4.gravity = Gravity.CENTER_HORIZONTAL; // 中央
                    wrapper.setLayoutParams(param4);

                    // The section title reads as a character list for category 4 and an icon list
                    // otherwise.
                    final TextView tvName4 = new TextView( StoreDetailActivity.this );
                    if (contentsInfo.categoryId == 4)
                        tvName4.setText( R.string.purchased_tab_character_list );
                    else
                        tvName4.setText(R.string.purchased_tab_icon_list);

                    tvName4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                    tvName4.setTextColor(contentsInfo.fontColor);
                    tvName4.setTypeface(tvName4.getTypeface(), Typeface.BOLD);
                    tvName4.setBackgroundColor(contentsInfo.bgColor);
                    LinearLayout.LayoutParams param4_01 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    param4_01.setMargins( 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ), 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ) );
                    param4_01.gravity = Gravity.CENTER_HORIZONTAL;
                    tvName4.setLayoutParams(param4_01);
                    wrapper.addView(tvName4);
                    linearLayout.addView( wrapper );

                    if (iconLinear == null) {
                        iconLinear = new LinearLayout( StoreDetailActivity.this );
                        iconLinear.setOrientation( LinearLayout.VERTICAL );
                    }
                    //アイコンレイアウト開始

                    iconLinear.removeAllViewsInLayout();

                    if( contentsInfo.categoryId == 4 ) {
                        final AutoWidthFitFontSizeTextView textView = new AutoWidthFitFontSizeTextView( this );
                        textView.setText( R.string.purchased_description_2 );
                        textView.setTextColor( Color.argb( 255, 128, 128, 128 ) ); // 灰色

                        //文字列の幅を測り、画面幅の80%までに収める
                        Paint paint = new Paint();
                        // The caption width is its text measured at 14 dp, capped at 80% of the
                        // screen width, and its height is 7% of that width: a 1000 px text on a
                        // 1080 px screen is capped at 864 px and is 60 px high.
                        paint.setTextSize( ImageUtil.dpToPx( StoreDetailActivity.this, 14 ) );
                        int wWidth = (int) paint.measureText( textView.getText().toString() );
                        int checkWidth = (int) (screenWidth * 0.8f);
                        if( wWidth >= checkWidth ) wWidth = checkWidth;
                        LogUtil.d( "Kise_StoreDetail", "scereenWidth : " + screenWidth);

                        textView.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( wWidth, (int)(wWidth*0.07f) );
                        param.gravity = Gravity.CENTER_HORIZONTAL;
                        param.setMargins( ImageUtil.dpToPx( StoreDetailActivity.this, 10 ), ImageUtil.dpToPx( StoreDetailActivity.this, 12 ), ImageUtil.dpToPx( StoreDetailActivity.this, 10 ), 0 );
                        textView.setLayoutParams( param );
                        iconLinear.addView( textView );
                    }

                    RecyclerView iconListView = new RecyclerView( this );
                    int iconListHeight = 0;
                    float iconSize;

                    if (contentsInfo.categoryId != 4) {
                        // Four columns: rows = (int)(n / 4 + 0.75), so 9 icons give 3 rows, 8 give
                        // 2, and 0 still reserve one; each row is 76 units.
                        itemCount = (int)( contentsInfo.iconsImage.size() / 4f + 0.75f );
                        if( itemCount == 0 ) itemCount = 1;
                        iconListHeight = (int)(76 * screenRate) * itemCount;
                        LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconListHeight);
                        param6.setMargins( 0, 0, (int) (10 * screenRate), (int) (8*screenRate));
                        iconListView.setLayoutParams( param6 );
                        spanCount = 4;
                        iconSize = 66.0f;

                    } else {
                        // Category 4 forces corner 0 and uses three columns of 103.5 units: 7
                        // characters give (int)(2.33 + 0.75) = 3 rows.
                        this.contentsInfo.corner = 0;
                        itemCount = (int)( contentsInfo.iconsImage.size() / 3f + 0.75f );
                        if( itemCount == 0 ) itemCount = 1;
                        iconListHeight = (int)(103.5f*screenRate) * itemCount;
                        LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, iconListHeight);
                        param6.setMargins( 0, 0, (int) (4.5f * screenRate), (int) (10 * screenRate) );
                        iconListView.setLayoutParams( param6 );
                        spanCount = 3;
                        iconSize = 93.5f;
                    }

                    iconListView.setLayoutManager( new GridLayoutManager( this, spanCount));

                    RecyclerItemClickListener iconListener = new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                        // アイテムクリック
                        @Override
                        public void onItemClick(int position) {
                            if (!appDelegate.isClickEvent()) return;

                            if( contentsInfo.categoryId == 4){
                                int listSize = animIconList.size();
                                // A tap past the last animation group reuses the last group's
                                // frames for the preview pop.
                                int charaIndex = position >= listSize ? listSize - 1 : position;
                                musicWidgetCharaPreviewPopView = new MusicWidgetCharaPreviewPopView( StoreDetailActivity.this, contentsInfo.productId, animIconList.get(charaIndex), 200 );
                                musicWidgetCharaPreviewPopView.setViewToWindowManager();
                            }else{
                                StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                        StoreDetailActivity.this,
                                        new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                    @Override
                                    public void onResult(boolean agreed) {
                                        if (agreed) {
                                            if (!isPurchased && !isSelect) {
                                                if (isMember) {
                                                    showItemSelectPopView();
                                                } else if (contentsInfo.salesFormat == 0) {
                                                    if (!isStopBilling) {
                                                        buyPageItem();
                                                    }
                                                } else if (contentsInfo.salesFormat == 1) { //月額販売のみ
                                                    Intent intent = new Intent(StoreDetailActivity.this, MonthlyIntroduceActivity.class);
                                                    StoreDetailActivity.this.startActivity(intent);
                                                    StoreDetailActivity.this.overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                                }
                                            } else {
                                                // Owned or selected: icon settings open scrolled to
                                                // the tapped icon through the "scrollPos" extra.
                                                Intent intent = new Intent(getApplication(), IconSettingsActivity.class);
                                                intent.putExtra("productId", contentsInfo.productId);
                                                intent.putExtra("iconsData", contentsInfo.iconsData.toString());
                                                intent.putExtra("scrollPos", position);
                                                intent.putExtra("corner", contentsInfo.corner);
                                                StoreDetailActivity.this.startActivity(intent);
                                                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                            }
                                        }
                                    }
                                });
                                StoreDetailActivity.this.confirmTermsPop.show();
                            }
                        }
                    });

                    // The adapter gets type 4 for owned, selected or category 4 listings and 0
                    // otherwise.
                    int iconAdapterType = 0;//0だとicon
                    if (isPurchased || isSelect) iconAdapterType = 4;
                    if( contentsInfo.categoryId == 4) iconAdapterType = 4;

                    IconImageAdapter iconAdapter = new IconImageAdapter(this, iconAdapterType, screenRate, contentsInfo.productId, contentsInfo.iconsImage, iconSize, contentsInfo.corner);
                    iconListView.addOnItemTouchListener(iconListener);
                    iconListView.setAdapter(iconAdapter);
                    iconListView.setNestedScrollingEnabled( false );
                    iconLinear.addView( iconListView );
                    linearLayout.addView(iconLinear);
                }
            }

            //おすすめアイコンパック
            if (iconData != null) {

                // The icon pack block appears whenever the icon set lookup returned a listing;
                // tapping anywhere on it opens a new detail screen with iconData as its "json"
                // extra.
                LinearLayout wrapperOther = new LinearLayout( StoreDetailActivity.this );
                wrapperOther.setOrientation( LinearLayout.VERTICAL );
                wrapperOther.setBackgroundColor( contentsInfo.bgColor );
                LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                param5.gravity = Gravity.CENTER_HORIZONTAL; // 中央
                wrapperOther.setLayoutParams(param5);

                final TextView tvName5 = new TextView( StoreDetailActivity.this );
                tvName5.setText(R.string.purchased_icon_pack_for_you);
                tvName5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                tvName5.setTextColor(contentsInfo.fontColor);
                tvName5.setTypeface(tvName5.getTypeface(), Typeface.BOLD);
                tvName5.setBackgroundColor(contentsInfo.bgColor);
                LinearLayout.LayoutParams param5_01 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                param5_01.setMargins( 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ), 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ) );
                param5_01.gravity = Gravity.CENTER_HORIZONTAL;
                tvName5.setLayoutParams( param5_01 );
                wrapperOther.addView(tvName5);

                linearLayout.addView( wrapperOther );

                final FrameLayout rl2 = new FrameLayout( StoreDetailActivity.this );
                rl2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!appDelegate.isClickEvent()) return;
                        Intent intent = new Intent(getApplication(), StoreDetailActivity.class);
                        intent.putExtra("json", iconData.toString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                    }
                });

                CachedImageView posterImg = new CachedImageView( StoreDetailActivity.this );
                CmdPreviewImg posterPathImg = new CmdPreviewImg();
                posterPathImg.path = contentsInfo.iconUrl;
                posterImg.setUrl( contentsInfo.iconUrl, posterPathImg );
                FrameLayout.LayoutParams param_log = new FrameLayout.LayoutParams( (int) (144 * screenRate), (int) (218 * screenRate) );
                param_log.setMargins( (int) (8 * screenRate), 0, 0, 0 );
                posterImg.setLayoutParams( param_log );
                rl2.addView( posterImg );

                final TextView textView1 = new TextView( StoreDetailActivity.this );
                textView1.setText( R.string.purchased_absolutely_stunning );
                textView1.setTextSize( TypedValue.COMPLEX_UNIT_PX, screenRate*13 );
                textView1.setTextColor( Color.argb( 255, 128, 128, 128 ) ); // 灰色
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams( (int) (160 * screenRate), (int) (32 * screenRate) );
                param.setMargins( (int) (160 * screenRate), (int) (32 * screenRate), 0, 0 );
                textView1.setLayoutParams( param );
                rl2.addView( textView1 );

                final TextView yearSaleName = new TextView( StoreDetailActivity.this );
                yearSaleName.setMaxLines( 3 );
                yearSaleName.setEllipsize( TextUtils.TruncateAt.END );
                yearSaleName.setText( contentsInfo.iconName );
                yearSaleName.setTextSize( TypedValue.COMPLEX_UNIT_PX, 16 * screenRate );
                yearSaleName.setTextColor( Color.BLACK );
                yearSaleName.setTypeface( yearSaleName.getTypeface(), Typeface.BOLD );
                FrameLayout.LayoutParams param5I = new FrameLayout.LayoutParams( (int) (160 * screenRate), (int) (56 * screenRate) );
                param5I.setMargins( (int) (160 * screenRate), (int) (72 * screenRate), 0, 0 );
                yearSaleName.setLayoutParams( param5I );
                rl2.addView( yearSaleName );

                Button useIconButton = null;
                // Buttons by state: owned shows purchased plus use-icons; members see select, or
                // selected plus use-icons; non-members see the price, which buys after the terms,
                // or the monthly-only button.
                if (isIconPurchased) {
                    IconTextView purchasedView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams purchasedParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    purchasedParams.setMargins((int) (165 * screenRate), (int) (131 * screenRate), 0, 0);
                    purchasedView.setLayoutParams(purchasedParams);
                    purchasedView.setBackgroundResource(R.drawable.button_gray02);
                    purchasedView.setBackgroundSize((int) (140 * screenRate), (int) (30 * screenRate));
                    purchasedView.setIconImageResource(R.drawable.checkmark);
                    purchasedView.getIcon().setScaleType(ImageView.ScaleType.FIT_CENTER);
                    purchasedView.setIconSize((int) (17 * screenRate), (int) (19 * screenRate));
                    purchasedView.setIconMargin(-999, -999, (int) (5 * screenRate), (int) (1 * screenRate));
                    purchasedView.getText().setText(R.string.purchased_button_purchased);
                    purchasedView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                    purchasedView.setClickable(true);
                    rl2.addView(purchasedView);

                    IconTextView useIconView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams useIconParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    useIconParams.setMargins((int) (165 * screenRate), (int) (174 * screenRate), 0, 0);
                    useIconView.setLayoutParams(useIconParams);
                    useIconView.setBackgroundResource(R.drawable.button_red03);
                    useIconView.setBackgroundSize((int) (140 * screenRate), (int) (30 * screenRate));
                    useIconView.setIconBackgroundResource(R.drawable.gearmark);
                    useIconView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    useIconView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                    useIconView.getText().setText(R.string.purchased_button_use_icons);
                    useIconView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                    useIconView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    useIconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        Intent intent = new Intent(getApplication(), IconSettingsActivity.class);
                                        intent.putExtra("productId", contentsInfo.iconProductId);
                                        intent.putExtra("iconsData", contentsInfo.iconsData.toString());
                                        intent.putExtra("corner", contentsInfo.corner);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    rl2.addView(useIconView);
                } else if (isMember) {
                    // Members who have not placed the set pick it into a slot through
                    // showIconSelectPopView; once placed they see a selected label and a use-icons
                    // button.
                    if (!isIconSelect) {
                        IconTextView selectView = new IconTextView(StoreDetailActivity.this);
                        FrameLayout.LayoutParams selectParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        selectParams.setMargins((int) (170 * screenRate), (int) (131 * screenRate), 0, 0);
                        selectView.setLayoutParams(selectParams);
                        selectView.setBackgroundResource(R.drawable.button_red);
                        selectView.setBackgroundSize((int) (126 * screenRate), (int) (30 * screenRate));
                        selectView.setIconBackgroundResource(R.drawable.icon_heart_white);
                        selectView.setIconSize((int) (16 * screenRate), (int) (15 * screenRate));
                        selectView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                        selectView.getText().setText(R.string.purchased_button_select);
                        selectView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                        selectView.setOnTouchListener(new LightingFilterOnTouchListener(
                                LightingFilterOnTouchListener.FilterType.DARK));
                        selectView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!appDelegate.isClickEvent()) return;
                                StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                        StoreDetailActivity.this,
                                        new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                    @Override
                                    public void onResult(boolean agreed) {
                                        if (agreed) {
                                            showIconSelectPopView();
                                        }
                                    }
                                });
                                StoreDetailActivity.this.confirmTermsPop.show();
                            }
                        });
                        rl2.addView(selectView);
                    } else {
                        Button selectedButton = new Button(StoreDetailActivity.this);
                        selectedButton.setTextColor(Color.WHITE);
                        selectedButton.setTypeface(selectedButton.getTypeface(), Typeface.BOLD);
                        selectedButton.setBackgroundResource(R.drawable.purchased);
                        selectedButton.setText(getString(R.string.purchased_button_selected));
                        selectedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                        selectedButton.setPadding((int) (15 * screenRate), 0, 0,
                                (int) (1 * screenRate) + (int) (3 * screenRate));
                        FrameLayout.LayoutParams selectedParams = new FrameLayout.LayoutParams((int) (140 * screenRate), (int) (30 * screenRate));
                        selectedParams.setMargins((int) (165 * screenRate), (int) (131 * screenRate), 0, 0);
                        selectedButton.setLayoutParams(selectedParams);
                        rl2.addView(selectedButton);

                        useIconButton = new Button(StoreDetailActivity.this);
                        useIconButton.setTextColor(Color.WHITE);
                        useIconButton.setTypeface(useIconButton.getTypeface(), Typeface.BOLD);
                        useIconButton.setBackgroundResource(R.drawable.icon_use);
                        useIconButton.setText(getString(R.string.purchased_button_use_icons));
                        useIconButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                        useIconButton.setPadding((int) (15 * screenRate), 0, 0,
                                (int) (1 * screenRate) + (int) (1.5 * screenRate));
                        FrameLayout.LayoutParams useIconParams = new FrameLayout.LayoutParams((int) (140 * screenRate), (int) (30 * screenRate));
                        useIconParams.setMargins((int) (165 * screenRate), (int) (174 * screenRate), 0, 0);
                        useIconButton.setLayoutParams(useIconParams);
                        useIconButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!appDelegate.isClickEvent()) return;
                                StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                        StoreDetailActivity.this,
                                        new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                    @Override
                                    public void onResult(boolean agreed) {
                                        if (agreed) {
                                            Intent intent = new Intent(getApplication(), IconSettingsActivity.class);
                                            intent.putExtra("productId", contentsInfo.iconProductId);
                                            intent.putExtra("iconsData", contentsInfo.iconsData.toString());
                                            intent.putExtra("corner", contentsInfo.corner);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                        }
                                    }
                                });
                                StoreDetailActivity.this.confirmTermsPop.show();
                            }
                        });
                        useIconButton.setOnTouchListener(new LightingFilterOnTouchListener(
                                LightingFilterOnTouchListener.FilterType.DARK));
                    }
                    if (useIconButton != null) {
                        rl2.addView(useIconButton);
                    }
                } else if (contentsInfo.iconSalesFormat == 0) {
                    IconTextView priceView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams priceParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    priceParams.setMargins((int) (170 * screenRate), (int) (130 * screenRate), 0, 0);
                    priceView.setLayoutParams(priceParams);
                    priceView.setBackgroundResource(R.drawable.button_red03);
                    priceView.setBackgroundSize((int) (126 * screenRate), (int) (28 * screenRate));
                    priceView.setIconBackgroundResource(R.drawable.icon_white_price);
                    priceView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    priceView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                    priceView.getText().setText(contentsInfo.iconPrice);
                    priceView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                    priceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        // buyIconPack re-checks the stop flag from a fresh server
                                        // time before switching the buy target to iconData.
                                        buyIconPack();
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    priceView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    rl2.addView(priceView);
                } else if (contentsInfo.iconSalesFormat == 1) { //月額販売のみの場合
                    IconTextView monthlyView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams monthlyParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    monthlyParams.setMargins((int) (170 * screenRate), (int) (130 * screenRate), 0, 0);
                    monthlyView.setLayoutParams(monthlyParams);
                    monthlyView.setBackgroundResource(R.drawable.button_red03);
                    monthlyView.setBackgroundSize((int) (126 * screenRate), (int) (28 * screenRate));
                    monthlyView.setIconBackgroundResource(R.drawable.icon_heart_white);
                    monthlyView.setIconSize((int) (16 * screenRate), (int) (15 * screenRate));
                    monthlyView.setIconMargin(-999, -999, (int) (3 * screenRate), (int) (1 * screenRate));
                    monthlyView.getText().setText(getString(R.string.purchased_button_monthly_only));
                    monthlyView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                    monthlyView.setTextMargin(-999, -999, -999, (int) (2 * screenRate));
                    monthlyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            StoreDetailActivity.this.startActivity(new Intent(StoreDetailActivity.this, MonthlyIntroduceActivity.class));
                            StoreDetailActivity.this.overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                        }
                    });
                    monthlyView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    rl2.addView(monthlyView);
                }

                TextView sameIconsText = new TextView(StoreDetailActivity.this);
                sameIconsText.setText(R.string.purchased_same_icons_as_others);
                sameIconsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
                sameIconsText.setTextColor(Color.argb(255, 192, 192, 192)); // 灰色
                FrameLayout.LayoutParams sameIconsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(StoreDetailActivity.this, 32));
                sameIconsParams.setMargins((int) (8 * screenRate), (int) (225 * screenRate), 0, (int) (8 * screenRate));
                sameIconsText.setLayoutParams(sameIconsParams);
                rl2.addView(sameIconsText);
                linearLayout.addView(rl2);
            }

            //区切り線
            View borderLine = new View(StoreDetailActivity.this);
            borderLine.setBackgroundColor(Color.argb(255, 170, 170, 170));
            LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(StoreDetailActivity.this, 1));
            borderParams.setMargins((int) (10 * screenRate), 0, 0, (int) (1 * screenRate));
            borderLine.setLayoutParams(borderParams);
            linearLayout.addView(borderLine);

            //おすすめ一覧 停止フラグON時 設置させない。
            if (!isStopBilling) {
                // The recommend strip is built only while billing is not stopped. A new
                // RecyclerView replaces contentsInfo.recommendView on each pass and starts at the
                // index and offset saved in onStop.
                LinearLayout recommendLayout = new LinearLayout(StoreDetailActivity.this);
                recommendLayout.setOrientation(LinearLayout.VERTICAL);
                recommendLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView recommendTitle = new TextView(StoreDetailActivity.this);
                recommendTitle.setText(getString(R.string.purchased_tab_recommened));
                recommendTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                recommendTitle.setTextColor(Color.argb(255, 128, 128, 128)); // 灰色
                recommendTitle.setTypeface(recommendTitle.getTypeface(), Typeface.BOLD);
                LinearLayout.LayoutParams recommendTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                recommendTitleParams.setMargins((int) (10 * screenRate), 0, 0, 0);
                recommendTitle.setLayoutParams(recommendTitleParams);
                recommendLayout.addView(recommendTitle);
                linearLayout.addView(recommendLayout);

                contentsInfo.recommendView = new RecyclerView(StoreDetailActivity.this);
                LinearLayoutManager manager = new LinearLayoutManager(StoreDetailActivity.this);
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                manager.scrollToPositionWithOffset(contentsInfo.recommendScrollIndex, positionOffset);
                contentsInfo.recommendView.setLayoutManager(manager);
                contentsInfo.recommendView.setPadding(0, 0, (int) (15 * screenRate), 0);
                contentsInfo.recommendView.setClipToPadding(false);
                LinearLayout.LayoutParams recommendParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (140 * screenRate));
                recommendParams.setMargins(0, 0, 0, (int) (10 * screenRate));
                contentsInfo.recommendView.setLayoutParams(recommendParams);
                RecyclerItemClickListener recommendListener = new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    // アイテムクリック
                    @Override
                    public void onItemClick(int position) {
                        if (!appDelegate.isClickEvent()) return;
                        Intent intent = new Intent(getApplication(), StoreDetailActivity.class);
                        // The tapped position indexes recommendDate, and that listing's JSON opens
                        // another detail screen.
                        intent.putExtra("json", ((JSONObject) contentsInfo.recommendDate.get(position)).toString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                    }
                });
                RecommendImageAdapter recommendAdapter = new RecommendImageAdapter(this, screenRate, contentsInfo.recommendImage);
                contentsInfo.recommendView.addOnItemTouchListener(recommendListener);
                contentsInfo.recommendView.setAdapter(recommendAdapter);
                contentsInfo.recommendView.setNestedScrollingEnabled(false);
                recommendLayout.addView(contentsInfo.recommendView);

                View recommendBorder = new View(StoreDetailActivity.this);
                recommendBorder.setBackgroundColor(Color.argb(255, 170, 170, 170));
                LinearLayout.LayoutParams recommendBorderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(StoreDetailActivity.this, 1));
                recommendBorderParams.setMargins((int) (10 * screenRate), 0, ImageUtil.dpToPx(StoreDetailActivity.this, 10), (int) (1 * screenRate));
                recommendBorder.setLayoutParams(recommendBorderParams);
                linearLayout.addView(recommendBorder);
            }

            //著作権表示 下部の余白は画面幅の25%（最大128dp）
            int bottomSpace = (int) (getResources().getDisplayMetrics().widthPixels * 0.25f);
            int footerSpace = bottomSpace > ImageUtil.dpToPx(StoreDetailActivity.this, 128) ? ImageUtil.dpToPx(StoreDetailActivity.this, 128) : bottomSpace;
            TextView authorText = new WrapWidthTextView(StoreDetailActivity.this);
            authorText.setText("©" + contentsInfo.author.replaceAll("<br>", "\n").replaceAll("<br />", "\n"));
            authorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            authorText.setTextColor(Color.argb(255, 192, 192, 192)); // 灰色
            LinearLayout.LayoutParams authorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            authorParams.setMargins((int) (10 * screenRate), 0, (int) (10 * screenRate),
                    footerSpace + ImageUtil.dpToPx(StoreDetailActivity.this, 10));
            authorParams.gravity = Gravity.CENTER_HORIZONTAL;
            authorText.setLayoutParams(authorParams);
            linearLayout.addView(authorText);

            //前回のスクロール位置へ戻す
            ObservableScrollView scrollLayout = this.mainScrollLayout;
            if (scrollLayout != null) {
                // Posted so it runs after the new children have been laid out; scroll tracking
                // resumes only then.
                scrollLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mainScrollLayout != null) {
                            mainScrollLayout.scrollTo(0, curScrollY);
                            isUpdateScrollPosition = true;
                        }
                    }
                });
            }
            return;
        }

        //取得失敗時の表示
        TextView failedText = new TextView(this);
        failedText.setText(R.string.purchased_description_3);
        failedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        failedText.setTextColor(Color.argb(255, 170, 170, 170));
        LinearLayout.LayoutParams failedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The failure text sits half of (screen height - 70 dp) minus 64 dp from the top.
        failedParams.setMargins(0, (int) (screenHeight - ImageUtil.dpToPx(this, 70)) / 2 - ImageUtil.dpToPx(this, 64), 0, 0);
        failedParams.gravity = Gravity.CENTER_HORIZONTAL;
        failedText.setLayoutParams(failedParams);
        linearLayout.addView(failedText);

        RoundedFrameLayout retryFrame = new RoundedFrameLayout(this);
        retryFrame.setCornerRadius((int) (5 * screenRate));
        LinearLayout.LayoutParams retryFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        retryFrameParams.setMargins(0, (int) (5 * screenRate), 0, 0);
        retryFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
        retryFrame.setLayoutParams(retryFrameParams);
        linearLayout.addView(retryFrame);

        Button retryButton = new Button(this);
        retryButton.setText(R.string.purchased_run_again);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setBackgroundColor(Color.argb(255, 170, 170, 170));
        retryButton.setLayoutParams(new LinearLayout.LayoutParams(ImageUtil.dpToPx(this, 240), ViewGroup.LayoutParams.WRAP_CONTENT));
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!appDelegate.isClickEvent()) return;
                // Retry restarts the whole chain from connect() and swaps the page for the
                // spinner; flags and lists filled by the earlier attempt are kept.
                connect();
                linearLayout.removeAllViewsInLayout();
                progressBarLayout();
            }
        });
        retryButton.setOnTouchListener(new LightingFilterOnTouchListener(
                LightingFilterOnTouchListener.FilterType.LIGHT));
        retryFrame.addView(retryButton);
    }

    /**
     * 指定サイズの壁紙URLが存在するかの判定
     *
     * @param size 壁紙サイズ
     * @return 確認（false:なし　true:ある）
     */
    private boolean isExistWallPaperUrl(int size) {

        // True only when connect() stored a non-empty list for that resolution id.
        return contentsInfo.wallpaperUrls.get(size) != null;
    }//isExistWallPaperUrl

    /**
     * ※を含むテキストかの判定
     * 
     * @param srcText srcText
     * @return 確認（false:含まない　true:含む）
     */
    private boolean isHtmlText(final String srcText) {
        LogUtil.d("Kise_StoreDetail", "" + srcText.toString());
        // True when the text contains ※; that is the only test made.
        return srcText.indexOf("※") != -1;
    }//isHtmlText


    /**
     * 商品説明テキストの生成
     *
     * @param text String text
     * @return TextView text
     */
    private TextView setHtmlText(String text) {

        /***************************************/
        //説明テキストの設定
        /***************************************/
        int Margin = 15;
        LogUtil.d("Kise_StoreDetail", "HTML" + text.toString());
        // Both line-break tag forms become newlines before display.
        String strHtml = text
                .replaceAll("<br>", "\n")
                .replaceAll("<br />", "\n");
        LogUtil.d("Kise_StoreDetail", "HTML" + strHtml.toString());
        TextView introText = new TextView(this);
        introText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        introText.setTextColor(contentsInfo.fontColor);
        introText.setLineSpacing(0,1.3f);
        // Example: "Body\n※Note" shows the text from ※ to the end at 75% size, and the bottom
        // margin grows from 15 to 40 units.
        if(isHtmlText(strHtml)) {
            // ※以降の文字を小さく表示
            Margin = 40;
            int startIndex = strHtml.indexOf("※");
            SpannableString spannableString = new SpannableString(strHtml);
            spannableString.setSpan(new RelativeSizeSpan(0.75f),startIndex, strHtml.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            introText.setText(spannableString);
        } else {
            introText.setText(strHtml);
        }

        //layoutParams
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // マージンの設定
        textParams.setMargins(
                (int)ImageUtil.dpToPx(this, (int)(3 * screenRate)),
                0,
                (int)ImageUtil.dpToPx(this, (int)(3 * screenRate)),
                (int)(Margin * screenRate)
        );
        textParams.gravity = Gravity.CENTER_VERTICAL;
        introText.setLayoutParams(textParams);

        return introText;

    }//setHtmlText

    /**
     * 壁紙を写真アルバムに保存
     * @param size 画像サイズ
     */
    private void saveToPhoto(int size) {
        // A new saver is made on each call; a resolution with no list saves nothing.
        saveToPhotosAlbum = new SaveToPhotosAlbum(this);
        ArrayList<String> s = (ArrayList<String>) contentsInfo.wallpaperUrls.get(size);
        LogUtil.d("Kise_StoreDetail","saveTo + "+ s + "+" + contentsInfo.productId);
        if(s != null) saveToPhotosAlbum.saveWithDownload(s, contentsInfo.productId);
    }//saveToPhoto

    /**
     * 壁紙のダウンロード
     */
    private void DownloadWallPaper() {

        // Both sizes present opens a size chooser, one size saves that size directly, and no size
        // does nothing.
        boolean isExistWallPaper480 = isExistWallPaperUrl(4);
        boolean isExistWallPaper960 = isExistWallPaperUrl(8);

        // 両サイズが存在する場合はサイズを選択させる
        if(isExistWallPaper480 && isExistWallPaper960) {

            (new SelectDownloadWallpaperSizePopView(this, new SelectDownloadWallpaperSizePopView.OnSelectSizeListener() {
                @Override
                public void Result(int ans) {
                    // A chooser result of -1 saves nothing.
                    if (ans != -1) saveToPhoto(ans);
                }
            })).setViewToWindowManager();

            // 片方のサイズのみ存在する場合
        } else if(isExistWallPaper480) {

            saveToPhoto(4);

        } else if(isExistWallPaper960) {

            saveToPhoto(8);
        }

    }//DownloadWallPaper

    /**
     * SNS（Twitter）のシェア
     *
     */
    private void postToTwitter() {

        // Sharing needs the target app installed; otherwise a dialog names the app.
        final SocialShares socialShares = new SocialShares(this);
        if(socialShares.isInstall(this, "com.twitter.android")) {
            CmdPostingImg cmdPostingImg = new CmdPostingImg();
            try {
                cmdPostingImg.path = receiveData.getString("posting_image_2");
                LogUtil.d("Kise_StoreDetail", receiveData.getString("posting_image_2"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Downloads posting_image_2, writes it to a temp file and posts posting_message with
            // it. A request error shows the generic failure text, null bytes show the share
            // download error, and a null file URI ends without a message.
            NetworkManager.getInstance().download(cmdPostingImg, new DownloadResponseCallback() {
                @Override
                public void response(byte[] responseBytes, boolean isError) {
                    if (isError) {
                        LogUtil.d("Kise_StoreDetail","postToTwitter エラー");
                        snsError(getString(R.string.purchased_description_3));
                    } else {
                        if (responseBytes == null) {
                            LogUtil.d("Kise_StoreDetail","postToTwitter DLエラー");
                            snsError(getString(R.string.pop_purchased_share_sns_description_2));
                        } else {
                            LogUtil.d("Kise_StoreDetail","postToTwitter エラーなし");
                            Uri uri = ImageUtil.saveTempFile(getApplicationContext(), responseBytes);
                            if (uri != null) {
                                LogUtil.d("Kise_StoreDetail","URI:" + uri.getPath());
                                String text;
                                try {
                                    text = receiveData.getString("posting_message");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    text = null;
                                }
                                if (text == null) {
                                    text = "";
                                }
                                socialShares.postToTwitter(text, uri);
                            }
                        }
                    }
                }
            });
        } else {
            showNotInstallAppDiaLog("Twitter");
        }
    }//postToTwitter

    /**
     * SNS（LINE）のシェア
     *
     */
    private void postToLine() {

        final SocialShares socialShares = new SocialShares(this);
        if(socialShares.isInstall(this, "jp.naver.line.android")) {
            String text;
            CmdPostingImg cmdPostingImg = new CmdPostingImg();
            try {
                cmdPostingImg.path = receiveData.getString("posting_image_2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                text = receiveData.getString("posting_message");
                LogUtil.d("Kise_StoreDetail","saveTo + "+ contentsInfo.wallpapersImage + "+" + contentsInfo.productId);
            } catch (JSONException e) {
                e.printStackTrace();
                text = null;
            }
            if (text == null) {
                text = "";
            }
            // This share sends the message and the posting image URL as one text; no image is
            // downloaded.
            socialShares.postToLine(text + " " + cmdPostingImg.getURL());

        } else {
            showNotInstallAppDiaLog("LINE");
        }
    }//postToLine

    /**
     * SNS（Instagram）のシェア
     *
     */
    private void postToInstagram() {

        final SocialShares socialShares = new SocialShares(this);
        if(socialShares.isInstall(this, "com.instagram.android")) {
            CmdPostingImg cmdPostingImg = new CmdPostingImg();
            try {
                cmdPostingImg.path = receiveData.getString("posting_image_2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Same download and temp-file steps as the other image share, but only the image is
            // posted.
            NetworkManager.getInstance().download(cmdPostingImg, new DownloadResponseCallback() {
                @Override
                public void response(byte[] responseBytes, boolean isError) {
                    if (isError) {
                        LogUtil.d("Kise_StoreDetail","postToInstagram エラー");
                        snsError(getString(R.string.purchased_description_3));
                    } else {
                        if (responseBytes == null) {
                            LogUtil.d("Kise_StoreDetail","postToInstagram DLエラー");
                            snsError(getString(R.string.pop_purchased_share_sns_description_2));
                        } else {
                            Uri uri = ImageUtil.saveTempFile(getApplicationContext(), responseBytes);
                            if (uri != null) {
                                LogUtil.d("Kise_StoreDetail","URI:" + uri.getPath());
                                socialShares.postToInstagram(uri);
                            }

                        }
                    }
                }
            });
        } else {
            showNotInstallAppDiaLog("Instagram");
        }


    }//postToInstagram

    /**
     * SNS（Facebook）のシェア
     *
     */
    private void postToFacebook() {
        final SocialShares socialShares = new SocialShares(this);
        if(socialShares.isInstall(this, "com.facebook.katana")) {
            String text;
            try {
                text = receiveData.getString("posting_message");
            } catch (JSONException e) {
                e.printStackTrace();
                text = null;
            }

            LogUtil.d("Kise_StoreDetail","postToFacebook()(registerId) text:" + text);

            // Without a message an empty text is shared. A message without an http or https URL is
            // replaced by a share URL built from register_id; one containing a URL is cut down to
            // that URL.
            if(text == null) {
                text = "";
            } else {
                if (!text.contains("http://") && !text.contains("https://")) {
                    // URLが含まれていない場合は共有用URLを生成する
                    try {
                        String registerId = receiveData.getString("register_id");
                        LogUtil.d("Kise_StoreDetail", "registerId(bef):" + registerId);
                        // One zero is added once to ids shorter than four characters: "12" becomes
                        // "012".
                        if (registerId.length() < 4) {
                            registerId = "0" + registerId;
                        }
                        LogUtil.d("Kise_StoreDetail", "registerId(aft):" + registerId);
                        text = "http://share.example/redirect/sns/" + registerId + "/";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // URL以降の部分のみを取り出す
                    String urlHead;
                    if (text.contains("http://")) {
                        urlHead = "http";
                    } else {
                        urlHead = "https";
                    }
                    String[] temp = text.split(urlHead);
                    text = urlHead + temp[1];
                }
            }


            socialShares.postToFacebook(text);
        } else {
            showNotInstallAppDiaLog("Facebook");
        }
    }//postToFacebook

    /**
     * SNSシェア失敗時の処理
     * 
     * @param message 表示するエラーメッセージ
     */
    private void snsError(String message) {
        // The dialog cannot be cancelled by touching outside it; any indicator still showing is
        // removed first.
        final AppDelegate appDelegate = AppDelegate.getInstance();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        // OKボタン
        alertDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(appDelegate.isClickEvent()) {
                    dialog.cancel();
                }
            }
        });
        if(indicatorView != null) {
            indicatorView.removeViewFromWindowManager();
            indicatorView = null;
        }
        alertDialog.create().show();
    }//snsError

    /**
     * SNSアプリ未インストール時処理
     *
     * @param appName アプリ名を渡す
     */
    private void showNotInstallAppDiaLog(String appName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView textView = new TextView(this);

        // The dialog body is the app name followed by the not-installed text resource.
        textView.setText(appName + getString(R.string.pop_purchased_share_sns_description_1));
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setPadding(30, 50, 30, 50);

        builder.setView(textView);
        // OKボタン
        builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }//showNotInstallAppDiaLog

    /**
     * 商品の購入
     */
    private void buyPageItem() {

        /***************************************/
        //定期購読中
        /***************************************/
        if(isMember && !isFree) {
            // Members are stopped here for paid listings with the already-subscribed message; its
            // OK button rebuilds the page through showErrorAlertView.
            showErrorAlertView(getString(R.string.pop_purchased_currently_subscribed_title));
            return;
        }

        /***************************************/
        //インジケータ表示
        /***************************************/
        indicatorView = new IndicatorView(this, (int) (50 * screenRate), (int) (50 * screenRate));
        indicatorView.setViewToWindowManager();

        /***************************************/
        //課金情報取得
        /***************************************/
        buyItemData = receiveData;
        isBuyIconPackMode = false;
        CmdGetChargeInfo cmdGetChargeInfo = new CmdGetChargeInfo();
        cmdGetChargeInfo.setParam(contentsInfo.productId);
        NetworkManager.getInstance().connect(cmdGetChargeInfo, new ResponseCallback() {
            @Override
            public void response(Object response, boolean isError) {
                // インジケータを消す
                indicatorView.removeViewFromWindowManager();
                if (isError) {
                    LogUtil.d("Kise_StoreDetail","CmdGetChargeInfo error");

                } else {
                    LogUtil.d("Kise_StoreDetail",response.toString());
                    try {
                        LogUtil.d("Kise_StoreDetail",((JSONArray) response).getJSONObject(0).toString());
                        // Server time comes in the second element; a stopped billing state ends
                        // the flow. A parse failure of this check lets the flow continue.
                        String serverTime = ((JSONArray) response).getJSONObject(1).getString("server_time");
                        if (UserData.getInstance().checkStopBilling(serverTime)) {
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        /***************************************/
                        //salesformatの確認
                        /***************************************/
                        // 課金形態は0のみが対象
                        if (((JSONArray) response).getJSONObject(0).getInt("salesformat") != 0) return;

                        /***************************************/
                        //無料アイテムの場合の処理
                        /***************************************/
                        if(buyItemData.getInt("charged") == 0) {

                            getFreeItem();

                        } else {

                            /***************************************/
                            //無料期間中の場合の処理
                            /***************************************/
                            if (((JSONArray) response).getJSONObject(0).getInt("charged") == 0) {
                                // The listing is paid but the charge info reports charged 0, so it
                                // counts as a free period and goes through the free-get path.
                                buyItemData.getInt("charged");
                                isFree = true;
                                getFreeItem();
                            } else {
                                // 有料の場合
                                isFree = false;
                                // チケットの確認
                                ticketCheck();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }//buyPageItem

    /**
     * 無料アイテムの取得
     *
     */
    private void getFreeItem() {

        /***************************************/
        // 無料で取得できるかの確認
        /***************************************/
        if(!isBuyIconPackMode) {
            // Free-get runs only for a free, not yet owned target: the product in normal mode, the
            // icon set in icon-pack mode. Example: isFree false logs and ends.
            if(!isFree) {
                LogUtil.d("Kise_StoreDetail","無料じゃない");
                return;
            } else if(isPurchased){
                LogUtil.d("Kise_StoreDetail","既に購入済み");
                return;
            }
        } else {
            if(!isIconFree) {
                LogUtil.d("Kise_StoreDetail","無料じゃない(Icon)");
                return;
            } else if(isIconPurchased){
                LogUtil.d("Kise_StoreDetail","既に購入済み(Icon)");
                return;
            }
        }

        /***************************************/
        //無料GET
        /***************************************/
        LogUtil.d("Kise_StoreDetail","無料で取得");
        CmdFreeGet cmdFreeGet = new CmdFreeGet();
        try {
            // The request uses buyItemData's product_id, which is the listing or iconData
            // depending on the mode.
            cmdFreeGet.setParam(buyItemData.getString("product_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().connect(cmdFreeGet, new ResponseCallback() {
            @Override
            public void response(Object response, boolean isError) {
                if (isError) {
                    LogUtil.d("Kise_StoreDetail","CmdFreeGet error");
                    showErrorAlertView(getString(R.string.pop_purchased_failed_connect_free));
                } else {
                    LogUtil.d("Kise_StoreDetail",response.toString());
                    try {
                        // success false means the free period has ended; the alert's OK rebuilds
                        // the page.
                        if (!((JSONArray) response).getJSONObject(0).getBoolean("success")) {
                            // 期間終了
                            showErrorAlertView(getString(R.string.pop_purchased_finish_avaliable_free_title));
                            LogUtil.d("Kise_StoreDetail","このアイテムの無料期間は終了しました。");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    /***************************************/
                    //購入成功時の処理
                    /***************************************/
                    // 購入状態の更新
                    if (indicatorView != null) {
                        indicatorView.removeViewFromWindowManager();
                    }
                    // The mode decides which ownership flag a success sets.
                    if (!isBuyIconPackMode) {
                        isPurchased = true;
                    } else {
                        isIconPurchased = true;
                    }


                    //Music確認画面表示状態の保存
                    if (contentsInfo.categoryId == 4) {
                        // 確認画面表示状態の保存
                        SharedPreferences.Editor editor = getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("isMusicConfirmDisplayed", true);
                        editor.apply();
                        LogUtil.d("Kise_StoreDetail", "音楽ウイジェット購入前ポップアップ  [" + "isMusicConfirmDisplayed" + "]  表示済み : " + "isMusicConfirmDisplayed");

                    }

                    checkPublish();

                }

            }
        });
    }//getFreeItem

    /**
     * Icon set purchase: fetches a fresh server time and, if billing is not stopped, makes
     * iconData the buy target in icon-pack mode, then takes the free-get path for a free set or
     * ticketCheck otherwise. A request error or a stopped state ends without a message.
     */
    private void buyIconPack() {
        // 支払い停止状況を判断
        CmdBannerList cmd = new CmdBannerList();
        cmd.setNewFlag();
        NetworkManager manager = NetworkManager.getInstance();
        manager.connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                if (!error) {
                    try {
                        JSONObject serverTime = ((JSONArray) result).getJSONObject(1);
                        String date = serverTime.getString("server_time");
                        UserData userData = UserData.getInstance();
                        if (!userData.checkStopBilling(date)) {
                            buyItemData = iconData;
                            isBuyIconPackMode = true;
                            if (isIconFree) {
                                getFreeItem();
                            } else {
                                ticketCheck();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Decides between direct purchase and the ticket choice. stamp_dl_flg 0 buys at once;
     * otherwise it shows the indicator, re-checks the stop flag from the stamp count reply and
     * compares the stamp count. A JSONException reading stamp_dl_flg falls through to the stamp
     * check.
     */
    private void ticketCheck() {
        // スタンプチケットが使えない場合は購入処理をそのまま進める
        try {
            if (buyItemData.getInt("stamp_dl_flg") == 0) {
                purchase();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // インジケータviewの追加
        if (indicatorView == null) {
            indicatorView = new IndicatorView(this, (int)(50 * screenRate), (int)(50 * screenRate));
        }
        indicatorView.setViewToWindowManager();
        CmdStampCount cmd = new CmdStampCount();
        cmd.setNewFlag();
        NetworkManager manager = NetworkManager.getInstance();
        manager.connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                // インジケータviewの削除
                indicatorView.removeViewFromWindowManager();
                if (error) {
                    LogUtil.d("Kise_StoreDetail","CmdStampCount error");
                    return;
                } else {
                    LogUtil.d("Kise_StoreDetail", result.toString());
                }
                try {
                    // レスポンス確認
                    JSONObject serverTime = ((JSONArray) result).getJSONObject(1);
                    String date = serverTime.getString("server_time");
                    UserData userData = UserData.getInstance();
                    if (userData.checkStopBilling(date)) {
                        return;
                    }
                    // スタンプ数取得
                    JSONObject stamp = ((JSONArray) result).getJSONObject(0);
                    // Five stamps make one ticket: 4 stamps go straight to purchase, 12 give
                    // ticketNum 2 and the payment choice.
                    int stampNum = stamp.getInt("nums");
                    // スタンプ数で分岐
                    if (stampNum < 5) {
                        // 購入へ
                        purchase();
                    } else {
                        // The indicator was removed above; clearing the field lets the next step
                        // create a new one.
                        indicatorView = null;
                        // 支払い方法選択へ
                        ticketNum = stampNum / 5;
                        choosePayment();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the choice with the ticket count; the payment button goes to purchase() and the ticket
     * button to the exchange.
     */
    private void choosePayment() {
        final AppDelegate appDelegate = AppDelegate.getInstance();
        choosePaymentPopView = new ChoosePaymentPopView(this, ticketNum);
        choosePaymentPopView.setViewToWindowManager();
        choosePaymentPopView.paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 連続タップ対策
                if (appDelegate.isClickEvent()) {
                    // 購入処理へ
                    purchase();
                }
            }
        });
        choosePaymentPopView.ticketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 連続タップ対策
                if (appDelegate.isClickEvent()) {
                    // チケット消費へ
                    ticketConfim();
                }
            }
        });
    }

    /**
     * The exchange request is started before the choice pop is removed and cleared.
     */
    private void ticketConfim() {
        ticketExchange();
        choosePaymentPopView.removeViewFromWindowManager();
        choosePaymentPopView = null;
    }

    /**
     * Spends a ticket on buyItemData's product. success marks the target owned through
     * ticketExchangePop and, for category 4, stores the warning flag; a request error or success
     * false ends without a message.
     */
    private void ticketExchange() {
        // インジケータviewの追加
        if (indicatorView == null) {
            indicatorView = new IndicatorView(this, (int)(50 * screenRate), (int)(50 * screenRate));
        }
        indicatorView.setViewToWindowManager();
        CmdTicketExchange cmd = new CmdTicketExchange();
        try {
            cmd.setParam(buyItemData.getString("product_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager manager = NetworkManager.getInstance();
        manager.connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                // インジケータviewの削除
                indicatorView.removeViewFromWindowManager();
                if (error) {
                    LogUtil.d("Kise_StoreDetail","CmdTicketExchange error");
                    return;
                } else {
                    LogUtil.d("Kise_StoreDetail", result.toString());
                }
                try {
                    JSONObject data = ((JSONArray) result).getJSONObject(0);
                    // レスポンス確認
                    if (data.getBoolean("success")) {
                        // ポップアップ表示
                        ticketExchangePop();
                        // 音楽ウィジェット画面遷移時ポップアップ表示制御
                        if (contentsInfo.categoryId == 4) {
                            SharedPreferences settings = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("isMusicConfirmDisplayed", true);
                            editor.apply();
                            LogUtil.d("Kise_StoreDetail", "音楽ウイジェット購入前ポップアップ  [" + "isMusicConfirmDisplayed" + "]  表示済み : " + "isMusicConfirmDisplayed");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Marks the target owned, shows the remaining ticket count (2 tickets before the exchange show
     * 1), and rebuilds through checkPublish().
     */
    private void ticketExchangePop() {
        indicatorView.removeViewFromWindowManager();
        if (!isBuyIconPackMode) {
            isPurchased = true;
        } else {
            isIconPurchased = true;
        }
        TicketExchangePopView ticketExchangePopView = new TicketExchangePopView(this, ticketNum - 1);
        ticketExchangePopView.setViewToWindowManager();
        checkPublish();
    }

    /**
     * Starts store billing for buyItemData's product id; the payment choice pop, if still open, is
     * removed first. onFinish hands the result to purchaseComplete. A missing product_id removes
     * the indicator and leaves icon-pack mode.
     */
    private void purchase() {
        LogUtil.d("Kise_StoreDetail", "購入開始");
        // インジケータviewの追加
        if (indicatorView == null) {
            indicatorView = new IndicatorView(this, (int)(50 * screenRate), (int)(50 * screenRate));
        }
        indicatorView.setViewToWindowManager();
        // ポップビューの削除
        if (choosePaymentPopView != null) {
            choosePaymentPopView.removeViewFromWindowManager();
            choosePaymentPopView = null;
        }
        try {
            LogUtil.d("Kise_StoreDetail", "購入処理開始 : " + buyItemData.getString("product_id"));
            PaymentPlugin.getInstance().purchase(this, buyItemData.getString("product_id"), 0, new PurchaseCallback() {
                @Override
                public void onFinish(boolean isError) {
                    indicatorView.removeViewFromWindowManager();
                    purchaseComplete(isError);
                }
            });
        } catch (JSONException e) {
            // インジケータviewの削除
            indicatorView.removeViewFromWindowManager();
            isBuyIconPackMode = false;
            e.printStackTrace();
        }
    }

    /**
     * On success: shows the stamp card when the item carries stamps, stores the category 4 warning
     * flag, marks the target owned and rebuilds. With or without success, icon-pack mode is reset
     * so the next buy starts from the listing.
     */
    public void purchaseComplete(boolean isError) {
        LogUtil.d("Kise_StoreDetail", "購入完了(キャンセルでも通る)");
        if (!isError) {
            // スタンプ数で分岐
            try {
                if (buyItemData.getInt("stamp") > 0) {
                    if (stampCardView != null) {
                        // スタンプカード表示
                        stampCardView.setViewToWindowManager();
                    }
                }
                // 音楽ウィジェット画面遷移時ポップアップ表示制御
                if (contentsInfo.categoryId == 4) {
                    SharedPreferences settings = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("isMusicConfirmDisplayed", true);
                    editor.apply();
                    LogUtil.d("Kise_StoreDetail", "音楽ウイジェット購入前ポップアップ  [" + "isMusicConfirmDisplayed" + "]  表示済み : " + "isMusicConfirmDisplayed");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!isBuyIconPackMode) {
                isPurchased = true;
            } else {
                isIconPurchased = true;
            }
            // 出品状態のチェック
            checkPublish();
        }
        isBuyIconPackMode = false;
    }

    /**
     * The OK button rebuilds the page through checkPublish() before closing; any indicator still
     * showing is removed first.
     */
    private void showErrorAlertView(String message) {
        final AppDelegate appDelegate = AppDelegate.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(StoreDetailActivity.this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.word_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // 連続タップ対策
                        if (!appDelegate.isClickEvent()) {
                            return;
                        }
                        checkPublish();
                        dialog.cancel();
                    }
                });
        if (indicatorView != null) {
            indicatorView.removeViewFromWindowManager();
            indicatorView = null;
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showItemSelectPopView() {
        final AppDelegate appDelegate = AppDelegate.getInstance();
        // Full slots show the filled pop, otherwise the remaining count is offered: max 3 with 1
        // used offers 2. Non-members keep both counts at 0 and get the filled pop.
        if (selectItemNum >= selectItemMax) {
            // ポップアップ表示
            ItemFilledSelectPopView itemFilledSelectPopView = new ItemFilledSelectPopView(this, selectItemMax);
            itemFilledSelectPopView.setViewToWindowManager();
        } else {
            // ポップアップ表示
            final ItemSelectPopView itemSelectPopView = new ItemSelectPopView(this, (selectItemMax - selectItemNum));
            itemSelectPopView.setViewToWindowManager();
            itemSelectPopView.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 連続タップ対策
                    if (appDelegate.isClickEvent()) {
                        selectPageItem();
                        itemSelectPopView.removeViewFromWindowManager();
                    }
                }
            });
        }
    }

    private void selectPageItem() {
        // PageListカードを設定
        CmdSetItem cmd = new CmdSetItem();
        // Places productId in a my-page slot; an error or a non-zero result shows the selection
        // failure alert.
        cmd.setParam(contentsInfo.productId);
        NetworkManager manager = NetworkManager.getInstance();
        manager.connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                if (error) {
                    LogUtil.d("Kise_StoreDetail", "CmdSetItem error");
                    showErrorAlertView(StoreDetailActivity.this.getString(R.string.pop_purchased_failed_selection));
                    return;
                } else {
                    LogUtil.d("Kise_StoreDetail", result.toString());
                }
                try {
                    JSONObject data = ((JSONArray) result).getJSONObject(0);
                    if (data.getInt("result") != 0) {
                        LogUtil.d("Kise_StoreDetail", "CmdSetItem error");
                        showErrorAlertView(StoreDetailActivity.this.getString(R.string.pop_purchased_failed_selection));
                        return;
                    }
                    completeSelectItem();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void completeSelectItem() {
        // Marks the product selected, counts the slot as used and rebuilds the page.
        isSelect = true;
        new ItemSelectCompletePopView(this).setViewToWindowManager();
        // 選択数を更新
        selectItemNum++;
        checkPublish();
    }

    private void showIconSelectPopView() {
        final AppDelegate appDelegate = AppDelegate.getInstance();
        // Same slot rule as showItemSelectPopView; the icon set uses the same pool of slots.
        if (selectItemNum >= selectItemMax) {
            // ポップアップ表示
            ItemFilledSelectPopView itemFilledSelectPopView = new ItemFilledSelectPopView(this, selectItemMax);
            itemFilledSelectPopView.setViewToWindowManager();
        } else {
            final ItemSelectPopView itemSelectPopView = new ItemSelectPopView(this, (selectItemMax - selectItemNum));
            itemSelectPopView.setViewToWindowManager();
            itemSelectPopView.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 連続タップ対策
                    if (appDelegate.isClickEvent()) {
                        selectIconPack();
                        itemSelectPopView.removeViewFromWindowManager();
                    }
                }
            });
        }
    }

    private void selectIconPack() {
        // PageListカードを設定
        CmdSetItem cmd = new CmdSetItem();
        // Places iconProductId in a my-page slot with the same error handling as selectPageItem.
        cmd.setParam(contentsInfo.iconProductId);
        NetworkManager manager = NetworkManager.getInstance();
        manager.connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                if (error) {
                    LogUtil.d("Kise_StoreDetail", "CmdSetItem error");
                    showErrorAlertView(StoreDetailActivity.this.getString(R.string.pop_purchased_failed_selection));
                    return;
                } else {
                    LogUtil.d("Kise_StoreDetail", result.toString());
                }
                try {
                    JSONObject data = ((JSONArray) result).getJSONObject(0);
                    if (data.getInt("result") != 0) {
                        LogUtil.d("Kise_StoreDetail", "CmdSetItem error");
                        showErrorAlertView(StoreDetailActivity.this.getString(R.string.pop_purchased_failed_selection));
                        return;
                    }
                    completeSelectIconPack();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void completeSelectIconPack() {
        // Marks the icon set selected, counts the slot as used and rebuilds the page.
        isIconSelect = true;
        new ItemSelectCompletePopView(this).setViewToWindowManager();
        // 選択数を更新
        selectItemNum++;
        checkPublish();
    }

    private void switchMusicWidgetHeader() {
        // 各機能ボタンを非表示にする
        FrameLayout stampFrameLayout = findViewById(R.id.header_bar_stamp_frame);
        FrameLayout myPageFrameLayout = findViewById(R.id.header_bar_mypage_frame);
        FrameLayout howToUseFrameLayout = findViewById(R.id.header_bar_howtouse_frame);
        stampFrameLayout.setVisibility(View.INVISIBLE);
        myPageFrameLayout.setVisibility(View.INVISIBLE);
        // ヘルプボタンを表示にする
        howToUseFrameLayout.setVisibility(View.VISIBLE);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////  商品詳細ページ用data構造体   ////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    public class PageContentsInfo {
        // カテゴリーID
        private int categoryId;
        // ページタイトル
        private String title;
        // プロダクトID
        private String productId;
        // 商品名
        private String name;
        // 著者
        private String author;
        // 価格
        private String price;
        /**
         * 0 means normal sale and 1 monthly-only in layout(); no other value gets a button there.
         */
        private int salesFormat;
        // ウィジェットアイコン名
        private String iconName;
        // プレビュー動画のURL
        private String previewUrl;
        // メイン画像
        private String fileName;
        // おすすめのrecyclerview
        private RecyclerView recommendView;
        // 説明文
        private String introduction;
        // 文字の色
        private int fontColor;
        // 背景色
        private int bgColor;
        // 角の形
        private int corner;
        // アイコンの購入情報
        private String iconPrice;
        /**
         * Same two values as salesFormat, read for the icon pack block's buttons.
         */
        private int iconSalesFormat;
        // アイコンのプロダクトID
        private String iconProductId;
        // 画像のリスト
        private ArrayList<String> iconsImage = new ArrayList<>();
        /**
         * Wallpaper file names for the device's resolution only; they fill the grid and its row
         * count.
         */
        private ArrayList<String> wallpapersImage = new ArrayList<>();
        /**
         * Recommend image paths built as productId/file, index-aligned with recommendProductId and
         * recommendDate.
         */
        private ArrayList<String> recommendImage = new ArrayList<>();
        /**
         * Preview file name of the icon set; iconUrl joins it with iconProductId.
         */
        private String iconImage;
        // 出品日
        private String publishedAt;
        // 終売日
        private String finishedAt;
        // おすすめ
        private ArrayList<String> recommendProductId = new ArrayList<>();
        /**
         * Recommended listings as JSON; a tapped position indexes it to open that listing.
         */
        private ArrayList<JSONObject> recommendDate = new ArrayList<>();
        /**
         * Category 2 item objects, passed to icon settings as one JSON list string.
         */
        private ArrayList<JSONObject> iconsData = new ArrayList<>();
        private String iconUrl;
        /**
         * Wallpaper file lists keyed by resolution id 4 or 8; a key is present only when its list
         * is non-empty.
         */
        private HashMap<Integer, ArrayList<String>> wallpaperUrls = new HashMap<>();
        // おすすめのスクロール位置
        private int recommendScrollIndex;
    }
}//StoreDetailActivity

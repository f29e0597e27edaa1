package jp.co.dorrovo.kisekaejump.global.Store.Detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.ObservableScrollView;
import jp.co.dorrovo.kisekaejump.global.Common.RequestQueueManager;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.ConfirmTermsOfServicePopView;
import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Mypage.MyPageActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerList;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.ChoosePaymentPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.MusicWidgetCharaPreviewPopView;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.IndicatorView;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.SaveToPhotosAlbum;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store detail screen for one product. It is opened either with a full "json" extra holding the
 * product metadata or with only a "productId" extra, and on start it asks the server for its time
 * to decide whether billing is stopped.
 */
public class StoreDetailActivity extends BaseActivity {

    private final static String TAG = "Kise_StoreDetail";

    /**
     * Matched in onActivityResult. Results with this code set isPurchased or isSelect.
     */
    private final static int REQUEST_CODE_ICON_SELECT = 13001;
    private StampCardView stampCardView;

    private LinearLayout iconLinear;
    private LinearLayout wallpaperLinear;
    private LinearLayout linearLayout;

    private ObservableScrollView mainScrollLayout;

    private boolean isUpdateScrollPosition;

    private LayoutInflater inflater;
    private float screenWidth;
    private float screenHeight;
    private float screenRate;
    private float wallpaperWidth;

    private SaveToPhotosAlbum saveToPhotosAlbum;

    private boolean isConnectionFailed;

    private PageContentsInfo contentsInfo;

    private IndicatorView indicatorView;

    private boolean isFree;

    private MusicWidgetCharaPreviewPopView musicWidgetCharaPreviewPopView;

    private ProgressBar viewProgressBar;

    private boolean isIconSelect = false;
    private boolean isSelect = false;

    private boolean isPurchased = false;
    private boolean isBuyIconPackMode = false;
    private boolean isUnpublished = false;

    private boolean isIconFree = false;
    private boolean isIconPurchased = false;

    private int curScrollY;
    private int positionOffset;

    private JSONObject receiveData;
    private JSONObject iconData;

    private JSONArray tempProductItemData;
    private JSONObject buyItemData;

    private boolean isMember;

    private int selectItemNum = 0;
    private int selectItemMax = 0;
    private int ticketNum = 0;

    private ArrayList<String> selectedProductId = new ArrayList<>();

    private ConfirmTermsOfServicePopView confirmTermsPop;

    /**
     * Starts as true and is cleared only when the server-time request succeeds and
     * checkStopBilling says so. It stays true if the request fails, if parsing throws, or before
     * the reply arrives.
     */
    private boolean isStopBilling = true;

    private ChoosePaymentPopView choosePaymentPopView;
    private Map<Integer, ArrayList<String>> animIconList = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_detail);
        LogUtil.d(TAG, "onCre");

        //サーバー時刻から課金停止フラグを取得
        final CmdBannerList cmd = new CmdBannerList();
        cmd.setNewFlag();
        // The callback runs after onCreate has moved on, so nothing later in onCreate can rely on
        // isStopBilling having been updated.
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object response, boolean isConnectionFailed) {
                // This reads the callback parameter, which hides the field of the same name. The
                // field is not touched here.
                if (!isConnectionFailed) {
                    try {
                        JSONArray arrayData = (JSONArray) response;
                        // The reply is expected to be an array whose element at index 1 is an
                        // object carrying "server_time".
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
            // Without the "json" extra, only productId is filled in, and every other field of
            // contentsInfo keeps its default.
            if (getIntent().hasExtra("json")) {
                receiveData = new JSONObject(getIntent().getStringExtra("json"));
                LogUtil.d(TAG, "セットメタ : \n" + receiveData.toString());

                // getString and getInt throw on a missing key. The first missing key ends parsing,
                // so every field after it keeps its default.
                contentsInfo.productId = receiveData.getString("product_id");
                contentsInfo.iconProductId = receiveData.getString("icon_product_id");
                contentsInfo.categoryId = receiveData.getInt("category_id");

                contentsInfo.fileName = receiveData.getString(KJUtility.getPreviewImageKey(5));
                // For example, productId "A1" and fileName "b.png" give "A1/b.png".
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
                // "salesformat" is optional and falls back to 0. The other keys here are required.
                contentsInfo.salesFormat = receiveData.optInt("salesformat", 0);

                // Only a "charged" value of 0 marks the product free. Any other value leaves
                // isFree false.
                if (receiveData.getInt("charged") == 0) {
                    isFree = true;
                }
                // "corner" is read for every category except 5. For category 5, corner keeps its
                // default.
                if (contentsInfo.categoryId != 5) {
                    contentsInfo.corner = receiveData.getInt("corner");
                }
                //コピーライト指定があれば作者表記を上書き
                String cpright = receiveData.getString("copyright");
                if (!cpright.equals("")) {
                    contentsInfo.author = cpright;
                }
            } else {
                contentsInfo.productId = getIntent().getStringExtra("productId");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        linearLayout = (LinearLayout) findViewById(R.id.store_detail_linear);
        linearLayout.setMotionEventSplittingEnabled(false); //タップイベントの付与を停止

        inflater = getLayoutInflater();

        //DisplayMetricsクラスのインスタンス生成
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //画面サイズを取得
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Scale factor against a 320 px base width. A 1080 px wide screen gives 3.375.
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
                // Every header button acts only when isClickEvent() returns true.
                if (appDelegate.isClickEvent()) {
                    menuView.tapBackButton();
                    finish();
                    // A zero enter animation leaves the revealed screen still while this one
                    // slides out to the right.
                    overridePendingTransition(0, R.anim.out_right);
                }
            }
        });
        btnBack.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        //スタンプ
        ImageView btnStamp = (ImageView) findViewById(R.id.header_bar_right_button);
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
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing TopActivity, finishing
                    // everything above it instead of creating a new instance.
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
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 取得
                LogUtil.d(TAG, "getStatusBarHeight :" + TopMenuView.getStatusBarHeight(StoreDetailActivity.this));
                // The listener removes itself, so the status bar height is logged only once, after
                // the first layout pass.
                linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        mainScrollLayout = (ObservableScrollView) findViewById(R.id.scroll_store_detail);
        mainScrollLayout.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // The vertical offset is kept only while isUpdateScrollPosition is set. Otherwise
                // curScrollY holds its last value.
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
        // This pairs with onStop. The menu button is destroyed and rebuilt only while the terms
        // popup exists and is not showing. When confirmTermsPop is null, neither step runs.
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

        // Category 4 gets the music widget header. All other categories show either the stamp
        // button or my page, depending on membership.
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

            // This runs for members and non-members alike, so the badge inside mypageFrame always
            // follows "tappedMypage".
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
            // This saves the recommend list position so it can be restored when the screen
            // returns. The layout manager must be a LinearLayoutManager, or the cast throws.
            contentsInfo.recommendScrollIndex = ((LinearLayoutManager) contentsInfo.recommendView.getLayoutManager())
                    .findFirstVisibleItemPosition();

            final View v = contentsInfo.recommendView.getChildAt(0);
            // The offset is the first child's x minus a 15-unit margin scaled by screenRate, minus
            // the list's own x, with the first part truncated to int. With screenRate 3.375, child
            // x 100 and list x 0, this gives (int)(100 - 50.625) = 49. With no child, it is 0.
            positionOffset = (v == null) ? 0 : (int) (v.getX() - 15 * screenRate) - (int) contentsInfo.recommendView.getX();
        }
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
        // The popup is taken out of the window manager before the reference is dropped, so it does
        // not outlive the activity.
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
        // Code 21003 is handed straight to saveToPhotosAlbum, and other codes are ignored.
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

                    // "isDetailUpdate" takes precedence, and "isDetailSelect" is checked only when
                    // it is false. Both flags are only ever set to true here.
                    boolean isDetailUpdate = data.getBooleanExtra("isDetailUpdate", false);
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
            case 21003:
                saveToPhotosAlbum.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //端末の戻るボタン
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        menuView.tapBackButton();
        finish();
        // Uses the same exit animation as the header back button.
        overridePendingTransition(0, R.anim.out_right);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded only once saveToPhotosAlbum has been created.
        if (saveToPhotosAlbum != null) {
            saveToPhotosAlbum.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //構成変更の際にレイアウト更新
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChanged");
        // Rebuilds the layout for the new configuration, since the activity handles the change
        // itself here.
        resetLayout();
    }
}

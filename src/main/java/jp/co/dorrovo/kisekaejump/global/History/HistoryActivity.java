package jp.co.dorrovo.kisekaejump.global.History;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.RequestQueueManager;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Mypage.MyPageActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdPurchaseList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Payment.PaymentPlugin;
import jp.co.dorrovo.kisekaejump.global.Payment.PurchaseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;
import jp.co.dorrovo.kisekaejump.global.View.CopyrightView;
import jp.co.dorrovo.kisekaejump.global.View.HistoryViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入履歴のアクティビティクラス
 */
public class HistoryActivity extends BaseActivity {

    // ログタグ
    public static final String TAG = "Kise_History";

    /**
     * Spinner inflated once by progressBarLayout into history_linear; each tab tap shows it, and a
     * successful page response or a view builder hides it again.
     */
    private ProgressBar viewProgressBar;
    // リサイクルビュー
    private RecyclerView contentLayout;

    /**
     * Outer scroll container whose scroll listener drives paging; the RecyclerView inside has
     * nested scrolling turned off, so this view does the scrolling, and restoreComplete scrolls it
     * back to the top.
     */
    private NestedScrollView scrollView;

    //壁紙IconモデルArrayList
    private ArrayList<HistoryContentsInfo> wallIconInfo;

    //アイコンモデルArrayList
    private ArrayList<HistoryContentsInfo> iconInfo;

    //音楽プレイヤーリストモデルArrayList
    private ArrayList<HistoryContentsInfo> musicPlayerInfo;

    // タイトル文字列
    private TextView titleText;

    /**
     * カテゴリごとの読み込みページ番号
     */
    private int[] pageNum;

    /**
     * カテゴリごとの取得済み最終ページ番号
     */
    private int[] lastPageNum;

    /**
     * Per-tab flag that stays true until a page comes back empty; once false, reaching the bottom
     * no longer requests pages for that tab until restoreComplete sets it true again.
     */
    private boolean[] isLoadMore;
    /**
     * Per-tab flag cleared while a scroll-triggered request is outstanding, so repeated scroll
     * events send only one request; a view builder reads it to choose between a full adapter
     * refresh (true) and just setting it true again (false). On an error response it stays false,
     * so scroll paging for that tab pauses until that tab's next successful draw or a reset.
     */
    private boolean[] isViewCreate;

    /**
     * Display metrics read in onCreate and read again in onConfigurationChanged.
     */
    private DisplayMetrics dm;    // 画面サイズ格納用
    /**
     * Screen width in pixels, the base for G_ra and for the 32% tab widths.
     */
    private float G_w; //画面横サイズ
    /**
     * Screen height in pixels, used for the vertical placement of the spinner and of the
     * empty-history label.
     */
    private float G_h; //画面縦サイズ
    /**
     * Scale factor equal to the width divided by 320; for a 1080 px wide screen it is 3.375, so a
     * 10-unit margin becomes 33 px.
     */
    private float G_ra; //画像倍率
    /**
     * Footer view whose top edge is the scroll threshold for loading the next page; it is hidden
     * while a tab has no items.
     */
    private CopyrightView copyrightView;
    /**
     * One adapter shared by all three tabs; it is created by the first view builder that gets a
     * non-empty list, and after that changePurchased swaps its contents.
     */
    private HistoryViewAdapter historyViewAdapter;

    /**
     * Visible tab, 1 to 3; the tap listeners and onRestart read it, while requests use
     * currentCategory (tab 1 maps to 1, tab 2 to 3, tab 3 to 4).
     */
    private int nowTab;

    /**
     * Page background that each tapTab method recolors to that tab's accent color.
     */
    private View switchBackground;

    /**
     * Tab buttons; the selected tab gets choseDrawable, and the other two share otherDrawable.
     */
    private ImageView tab1;
    private ImageView tab2;
    private ImageView tab3;

    /**
     * Tab labels: black and bold when selected, white and normal otherwise.
     */
    private TextView tab1Title;
    private TextView tab2Title;
    private TextView tab3Title;

    /**
     * Strips under the tabs; only the selected tab's strip is visible, tinted with the accent
     * color.
     */
    private View tab1UnderBar;
    private View tab2UnderBar;
    private View tab3UnderBar;

    /**
     * Stamp card overlay, created in onCreate and rescaled in onConfigurationChanged.
     */
    private StampCardView stampCardView;
    private ImageView restore;
    /**
     * White background for the selected tab, with only the top corners rounded.
     */
    private GradientDrawable choseDrawable;
    /**
     * Background shared by both unselected tabs; each tapTab method recolors this one object, so
     * both unselected tabs change color together.
     */
    private GradientDrawable otherDrawable;

    /**
     * Request category of the visible tab (1, 3 or 4). The scroll listener, the fetch callbacks
     * and layout() all check it, so a response for a tab the user has already left updates that
     * tab's list but is not drawn.
     */
    private int currentCategory;

    /**
     * Inflater used only by progressBarLayout; it must be set before that call.
     */
    private LayoutInflater inflater;

    /**
     * Single "no purchase history" label shared by the three tabs; it is created lazily by the
     * first empty view builder, so it is null until then and each use is null-checked.
     */
    private TextView nonHistory;

    /**
     * Sets up per-tab state before onCreate runs; index 0 is tab 1, index 1 is tab 2 and index 2
     * is tab 3.
     */
    public HistoryActivity() {
        super();
        wallIconInfo = new ArrayList<>();
        iconInfo = new ArrayList<>();
        musicPlayerInfo = new ArrayList<>();
        // Each tab starts on page 1; this holds the last page requested, not the last page
        // received.
        pageNum = new int[]{1, 1, 1};
        // -1 means no page has been received yet, so the first fetch for page 1 goes to the
        // network.
        lastPageNum = new int[]{-1, -1, -1};
        // Every tab may load more pages until one comes back empty.
        isLoadMore = new boolean[]{true, true, true};
        // Starts true so the first draw of each tab does a full adapter refresh.
        isViewCreate = new boolean[]{true, true, true};
    }

    /**
     * アクセストラッキング
     */
    @Override
    protected void onStart() {
        // The superclass call comes first, before the screen view is reported.
        super.onStart();
        // 購入履歴画面をトラッキングします。
        TrackingManager tm = TrackingManager.getInstance();
        // Reports a screen view on each start, including returns from the detail or my-page
        // screens.
        tm.sendScreenTracking("購入履歴画面");

    }

    /**
     * onCreate 画面生成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below; every lookup in this method
        // depends on it.
        setContentView(R.layout.activity_history);

        // タテ画面固定
        setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);

        // Captured by the click listeners below; each of them checks isClickEvent() before acting.
        AppDelegate appDelegate = AppDelegate.getInstance();

        // 画面サイズ取得
        dm = getResources().getDisplayMetrics();
        // Pixel sizes of the current display.
        G_w = dm.widthPixels;
        G_h = dm.heightPixels;
        // 320を基準とした画像倍率
        G_ra = G_w / 320;
        // The scroll listener below is attached to this view.
        scrollView = findViewById(R.id.history_scroll);

        // Tab 1 is the starting category, matching the tapTab1 call further down.
        currentCategory = 1;
        // Resets lastPageNum to -1 so that each tab's first fetch in this instance goes to the
        // network.
        for (int i = 0, len = lastPageNum.length; i < len; i++) {
            lastPageNum[i] = -1;
        }

        /* メニューバー作成 */
        if (menuView == null) {
            // The inherited menu view is built only when it is not already set.
            menuView = new TopMenuView(this, G_ra, G_h);
            menuView.createMenuButton();
        }

        // コピーライト
        copyrightView = findViewById(R.id.copyright_header);

        // 画面幅の４分の１
        int viewHeight = (int) (getResources().getDisplayMetrics().widthPixels * 0.25f);

        // Caps the footer height; for a 1080 px wide screen 25% is 270 px, and if 128dp converts
        // to 384 px the 270 is kept.
        if (viewHeight > ImageUtil.dpToPx(this, 128)) {
            // 上限サイズ（128dp）をピクセルへ変換
            viewHeight = ImageUtil.dpToPx(this, 128);
        }
        // Bottom padding is the height less 14dp; with 270 px and 14dp as 42 px this gives 228 px.
        int copyrightPadding = viewHeight - ImageUtil.dpToPx(this, 14);
        // Only bottom padding is applied, which keeps space at the end of the scrolling content.
        copyrightView.setPadding(0, 0, 0, copyrightPadding);

        // コピーライト非表示
        copyrightView.setVisibility(View.GONE);

        // Paging trigger: it fires once scrollY reaches the footer's top minus the viewport
        // height, so with the footer top at 3000 and an 1800 px viewport it fires at scrollY 1200
        // and every scroll event after that.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                                                 @Override
                                                 public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                                                     if (scrollY >= (copyrightView.getTop() - v.getHeight())) {

                                                         LogUtil.d(TAG, "最下端までスクロールしました。");

                                                         LogUtil.d(TAG, String.valueOf(pageNum));

                                                         LogUtil.d(TAG, String.valueOf(isLoadMore[1]) + isViewCreate[1] + currentCategory);

                                                         // Only the visible category pages; the inner checks
                                                         // repeat the category so that each branch stands on
                                                         // its own.
                                                         if (currentCategory == 1) {

                                                             // Both flags must be true: more pages may exist and
                                                             // no scroll-triggered request is pending.
                                                             if (isLoadMore[0] && isViewCreate[0] && currentCategory == 1) {
                                                                 // The page is raised before the fetch, so pageNum
                                                                 // holds the page just requested; a later tab tap
                                                                 // passes it back and gets a redraw once lastPageNum
                                                                 // has caught up.
                                                                 pageNum[0]++;
                                                                 getWallIcon(pageNum[0]);
                                                                 // Cleared after the call so that later scroll events
                                                                 // skip this tab until its view builder sets the flag
                                                                 // true again.
                                                                 isViewCreate[0] = false;
                                                             }

                                                         } else if (currentCategory == 3) {

                                                             // Same paging step for tab 2, using slot 1 and
                                                             // category 3.
                                                             if (isLoadMore[1] && isViewCreate[1] && currentCategory == 3) {

                                                                 LogUtil.d(TAG, "アイコン最下端");

                                                                 pageNum[1]++;
                                                                 getIcon(pageNum[1]);
                                                                 isViewCreate[1] = false;

                                                             }

                                                         } else if (currentCategory == 4) {

                                                             // Same paging step for tab 3, using slot 2 and
                                                             // category 4.
                                                             if (isLoadMore[2] && isViewCreate[2] && currentCategory == 4) {

                                                                 LogUtil.d(TAG, "音楽プレイヤー最下端");

                                                                 pageNum[2]++;
                                                                 getMusicTheme(pageNum[2]);
                                                                 isViewCreate[2] = false;

                                                             }
                                                         }
                                                     }
                                                 }
                                             }
        );

        // レイアウンインフレータの生成
        inflater = this.getLayoutInflater();

        // The grid stays hidden until the first response arrives.
        contentLayout = findViewById(R.id.history_recycler_view);
        // Hidden now; the fetch callback or the view builder makes it visible again.
        contentLayout.setVisibility(View.GONE);
        // プログレスバー
        progressBarLayout();

        // Set here, but tapTab1 sets it again below.
        nowTab = 1;

        /**
         * 復元ボタン
         */
        restore = findViewById(R.id.history_content_button);
        // Opens the restore confirmation; the isClickEvent check keeps repeated taps from opening
        // several dialogs.
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Double-tap guard from appDelegate.
                if (appDelegate.isClickEvent()) {
                    restoreDialog();
                }
            }
        });

        // Corner radius of 10dp converted to pixels, shared by both tab drawables.
        float round = ImageUtil.dpToPx(getApplicationContext(), 10);
        // GradientDrawable takes x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the two top corners are rounded here.
        float[] radius = new float[]{round, round, round, round, 0, 0, 0, 0};

        // 白色背景
        choseDrawable = new GradientDrawable();
        // Selected-tab color: opaque white.
        choseDrawable.setColor(Color.argb(255, 255, 255, 255));
        choseDrawable.setCornerRadii(radius);

        // オレンジ色
        otherDrawable = new GradientDrawable();
        // Starting unselected color, matching the one tapTab1 applies.
        otherDrawable.setColor(Color.argb(255, 191, 141, 44));
        otherDrawable.setCornerRadii(radius);

        /**
         * 背景色
         */
        switchBackground = findViewById(R.id.history_bg);
        // Tab 1's accent color, the same value tapTab1 applies.
        switchBackground.setBackgroundColor(Color.argb(255, 255, 189, 59));

        /**
         * タイトル
         */
        titleText = findViewById(R.id.history_bar);
        // Title styling is applied in code and applied again in onConfigurationChanged.
        titleText.setTextColor(Color.BLACK);
        // Keeps the current typeface family and makes it bold.
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);

        /**
         * タブサイズ設定
         */

        /**
         * タブ１
         */

        RelativeLayout relativeLayout2 = findViewById(R.id.relativeLayout2);
        // Each tab container is 32% of the screen width, 96% for all three; on a 1080 px screen
        // that is 345 px per tab.
        ViewGroup.LayoutParams relativeLayout21 = relativeLayout2.getLayoutParams();
        relativeLayout21.width = (int) (G_w * 0.32f);
        relativeLayout2.setLayoutParams(relativeLayout21);

        /**
         * タブ２
         */
        RelativeLayout relativeLayout3 = findViewById(R.id.relativeLayout3);
        // Tab 2 container, sized like tab 1.
        ViewGroup.LayoutParams relativeLayout31 = relativeLayout3.getLayoutParams();
        relativeLayout31.width = (int) (G_w * 0.32f);
        relativeLayout3.setLayoutParams(relativeLayout31);

        /**
         * タブ３
         */
        RelativeLayout relativeLayout5 = findViewById(R.id.relativeLayout5);
        // Tab 3 container, sized like tab 1.
        ViewGroup.LayoutParams relativeLayout51 = relativeLayout5.getLayoutParams();
        relativeLayout51.width = (int) (G_w * 0.32f);
        relativeLayout5.setLayoutParams(relativeLayout51);

        // Initial underbar state for tab 1 selected; tapTab1 recolors it with the accent color.
        tab1UnderBar = findViewById(R.id.tab_wall_icon_underbar);
        tab1UnderBar.setBackgroundResource(R.color.colorGold);

        // The underbars of unselected tabs are INVISIBLE, not GONE, so they still take up their
        // space.
        tab2UnderBar = findViewById(R.id.tab_iconpac_underbar);
        tab2UnderBar.setVisibility(View.INVISIBLE);

        tab3UnderBar = findViewById(R.id.tab_widget_underbar);
        tab3UnderBar.setVisibility(View.INVISIBLE);

        // Initial label colors for tab 1 selected.
        tab1Title = findViewById(R.id.history_tab1_title);
        tab1Title.setTextColor(Color.BLACK);
        tab2Title = findViewById(R.id.history_tab2_title);
        tab2Title.setTextColor(Color.WHITE);
        tab3Title = findViewById(R.id.history_tab3_title);
        tab3Title.setTextColor(Color.WHITE);

        switchBackground = findViewById(R.id.history_bg);

        // The tab views must be found before tapTab1, which sets their backgrounds.
        tab1 = findViewById(R.id.tab_wall_icon_bg);
        tab2 = findViewById(R.id.tab_iconpac_bg);
        tab3 = findViewById(R.id.tab_widget_bg);

        // Must stay after the lookups of tabs, titles, underbars, drawables, viewProgressBar and
        // contentLayout above, because tapTab1 uses all of them; it also starts the first fetch.
        tapTab1();

        // タブ1＆タブ2＆タブ3タップ処理
        setTabButton(tab1, choseDrawable, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a tap on the tab already shown, so its list is not cleared and fetched
                // again.
                if (nowTab != 1) {
                    tapTab1();
                }
            }
        });

        setTabButton(tab2, otherDrawable, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same guard for tab 2.
                if (nowTab != 2) {
                    tapTab2();
                }
            }
        });

        setTabButton(tab3, otherDrawable, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same guard for tab 3.
                if (nowTab != 3) {
                    tapTab3();
                }
            }
        });

        // 戻るボタン処理
        ImageView backBtn = this.findViewById(R.id.header_bar_back);
        // The header back button does the same steps as onBackPressed, without calling the
        // superclass.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Double-tap guard; without it a quick second tap could run finish and the menu
                // back step twice.
                if (appDelegate.isClickEvent()) {
                    menuView.tapBackButton();
                    // Closes the screen and plays only an exit animation to the right.
                    finish();
                    overridePendingTransition(0, R.anim.out_right);
                }
            }
        });
        // Darkens the button while it is pressed.
        backBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        // スタンプ機能
        ImageView stampBtn = this.findViewById(R.id.header_bar_right_button);
        // Built with the sizes at creation time; changeLayout updates them on configuration
        // change.
        stampCardView = new StampCardView(this, G_h, G_ra);
        // Shows the stamp card overlay when tapped.
        stampBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (appDelegate.isClickEvent()) {
                    // スタンプカードを開く
                    stampCardView.setViewToWindowManager();
                }
            }
        });
        // Press feedback, as for the back button.
        stampBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        // マイページ機能
        ImageView myPageBtn = this.findViewById(R.id.header_bar_mypage_button);
        // Opens the my-page screen; menuView.touchMenu receives the NEW badge view and the index
        // 4.
        myPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (appDelegate.isClickEvent()) {
                    // Badge view handed to the menu along with the tap.
                    ImageView mypageNewImage = findViewById(R.id.top_header_new_badge);
                    menuView.touchMenu(mypageNewImage, 4);

                    // マイページアクティビティ（画面）を開く
                    Intent mypageIntent = new Intent(getApplicationContext(), MyPageActivity.class);
                    // Starts the screen with an upward slide animation pair.
                    startActivity(mypageIntent);
                    // アニメーション
                    overridePendingTransition(R.anim.in_up, R.anim.in_up_back);
                }
            }
        });
        myPageBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        // ロゴ
        ImageView apllicationLogo = findViewById(R.id.header_bar_logo);
        // The logo goes back to the top screen and closes this one.
        apllicationLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (appDelegate.isClickEvent()) {

                    // Uses the application context for the Intent that targets TopActivity.
                    Intent i = new Intent(getApplicationContext(), TopActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing TopActivity and removes the
                    // activities above it in the task, instead of stacking a new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    menuView.tapBackButton();
                    finish();
                    overridePendingTransition(0, R.anim.out_right);
                }
            }
        });
        // Lightens the logo while it is pressed, unlike the darkening used for the other buttons.
        apllicationLogo.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
    }

    /**
     * onRestart
     */
    @Override
    public void onRestart() {
        // Re-selects the tab that was showing; this clears the grid and calls the tab's fetch with
        // its stored page, which usually redraws held data without a request.
        super.onRestart();

        // nowTab values outside 1 to 3 re-select nothing.
        if (nowTab == 1) {

            tapTab1();

        } else if (nowTab == 2) {

            tapTab2();

        } else if (nowTab == 3) {

            tapTab3();

        }

        // isInMultiWindowMode exists from API 24, hence the version check.
        if (Build.VERSION.SDK_INT >= 24 /* Build.VERSION_CODES.N */) {
            if (isInMultiWindowMode()) {
                LogUtil.d(TAG, "マルチウィンドウモード中です。");
                menuView.setMenuHeight(this);
            } else {
                LogUtil.d(TAG, "マルチウィンドウモードではない。");
            }
        }
        // Rebuilds the menu buttons that onStop destroyed.
        menuView.createMenuButton();
    }

    @Override
    protected void onResume() {
        // Refreshes the header buttons on every resume, because membership and the badge
        // preference can change on other screens.
        super.onResume();

        // Stamp and my-page buttons share a header slot; exactly one of the two is visible.
        FrameLayout stamp = findViewById(R.id.header_bar_stamp_frame);
        FrameLayout mypage = findViewById(R.id.header_bar_mypage_frame);

        // ログインしていない場合非表示とする
        if (UserData.getInstance().isMember) {
            // マイページボタン
            stamp.setVisibility(View.INVISIBLE);
            // Members see my-page and not the stamp button.
            mypage.setVisibility(View.VISIBLE);

            // マイページNEWアイコン
            SharedPreferences prefs = getSharedPreferences("DataSave", MODE_PRIVATE);

            // マイページのNEWアイコン表示
            ImageView updateICO = findViewById(R.id.top_header_new_badge);
            // The NEW badge shows until the tappedMypage preference is true; a missing preference
            // counts as false.
            if (prefs.getBoolean("tappedMypage", false)) {

                updateICO.setVisibility(View.INVISIBLE);

            } else {
                updateICO.setVisibility(View.VISIBLE);
            }

        } else {
            // スタンプボタン
            stamp.setVisibility(View.VISIBLE);
            // Non-members see the stamp button instead.
            mypage.setVisibility(View.INVISIBLE);
        }

        // マイページのNEWアイコン表示
        ImageView updateICO = mypage.findViewById(R.id.top_header_new_badge);
        // Updates the badge again for both branches, looking it up inside the my-page frame.
        SharedPreferences prefs = getSharedPreferences("DataSave", MODE_PRIVATE);
        if (prefs.getBoolean("tappedMypage", false)) {

            updateICO.setVisibility(View.INVISIBLE);

        } else {
            updateICO.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroys the menu buttons on stop; onRestart builds them again.
        menuView.destroyMenuButton();
    }

    // 端末の戻るボタン対策
    @Override
    public void onBackPressed() {
        // Runs the default back handling, then the menu back step, finish and the right-exit
        // animation.
        super.onBackPressed();

        // The menu view is told about the back navigation before the activity finishes.
        menuView.tapBackButton();
        finish();
        overridePendingTransition(0, R.anim.out_right);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity stays alive here, so sizes and view references are refreshed by hand to
        // match the new configuration.
        super.onConfigurationChanged(newConfig);

        // Used by the restore listener set again below.
        AppDelegate appDelegate = AppDelegate.getInstance();

        // View references are looked up again so that they point at the views now attached to the
        // window.
        scrollView = findViewById(R.id.history_scroll);

        // レイアウンインフレータの生成
        inflater = this.getLayoutInflater();

        // 画面サイズ取得
        dm = getResources().getDisplayMetrics();
        // New pixel sizes; G_ra below is recomputed from the new width.
        G_w = dm.widthPixels;
        G_h = dm.heightPixels;
        // 320を基準とした画像倍率
        G_ra = G_w / 320;

        // 残っているネットワーク処理の優先度を下げる
        RequestQueueManager.getInstance().setAllQueuePriorityLow();

        // Menu and stamp card are resized with the new measurements.
        menuView.setMenuHeight(this);
        // The stamp card gets the new height and scale.
        stampCardView.changeLayout(this, G_h, G_ra);


        // The restore listener is set again, as in onCreate.
        restore = findViewById(R.id.history_content_button);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appDelegate.isClickEvent()) {
                    restoreDialog();
                }
            }
        });

        // Both tab drawables are rebuilt; the tapTab call below recolors otherDrawable for the
        // current tab.
        float round = ImageUtil.dpToPx(getApplicationContext(), 10);
        float[] radius = new float[]{round, round, round, round, 0, 0, 0, 0};

        // 白色背景
        choseDrawable = new GradientDrawable();
        choseDrawable.setColor(Color.argb(255, 255, 255, 255));
        choseDrawable.setCornerRadii(radius);

        // オレンジ色
        otherDrawable = new GradientDrawable();
        otherDrawable.setColor(Color.argb(255, 191, 141, 44));
        otherDrawable.setCornerRadii(radius);

        /**
         * 背景色
         */
        switchBackground = findViewById(R.id.history_bg);

        // Title styling as in onCreate.
        titleText = findViewById(R.id.history_bar);
        titleText.setTextColor(Color.BLACK);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);

        /**
         * タブ１
         */
        RelativeLayout relativeLayout2 = findViewById(R.id.relativeLayout2);
        // Tab widths recomputed at 32% of the new width.
        ViewGroup.LayoutParams relativeLayout21 = relativeLayout2.getLayoutParams();
        relativeLayout21.width = (int) (G_w * 0.32f);
        relativeLayout2.setLayoutParams(relativeLayout21);

        /**
         * タブ２
         */
        RelativeLayout relativeLayout3 = findViewById(R.id.relativeLayout3);
        ViewGroup.LayoutParams relativeLayout31 = relativeLayout3.getLayoutParams();
        relativeLayout31.width = (int) (G_w * 0.32f);
        relativeLayout3.setLayoutParams(relativeLayout31);

        /**
         * タブ３
         */
        RelativeLayout relativeLayout5 = findViewById(R.id.relativeLayout5);
        ViewGroup.LayoutParams relativeLayout51 = relativeLayout5.getLayoutParams();
        relativeLayout51.width = (int) (G_w * 0.32f);
        relativeLayout5.setLayoutParams(relativeLayout51);

        // Underbars and titles are looked up again before tapTab uses them.
        tab1UnderBar = findViewById(R.id.tab_wall_icon_underbar);
        tab2UnderBar = findViewById(R.id.tab_iconpac_underbar);
        tab3UnderBar = findViewById(R.id.tab_widget_underbar);

        tab1Title = findViewById(R.id.history_tab1_title);
        tab2Title = findViewById(R.id.history_tab2_title);
        tab3Title = findViewById(R.id.history_tab3_title);

        switchBackground = findViewById(R.id.history_bg);

        // The else branch covers tab 2 and any other value; re-selecting the tab also clears and
        // redraws the list.
        if (nowTab == 1) {
            tapTab1();
        } else if (nowTab == 3) {
            tapTab3();
        } else {
            tapTab2();
        }

        // The label exists only if some tab has shown an empty list; its top margin is recomputed
        // with the new height.
        if (nonHistory != null) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) nonHistory.getLayoutParams();
            linearParams.gravity = Gravity.CENTER_HORIZONTAL;
            // Top margin = (G_h - 70dp - 79dp) / 2 - 34dp; at 3 px per dp and G_h 1920 that is
            // (1920 - 210 - 237) / 2 = 736 in integer division, minus 102, giving 634 px.
            linearParams.setMargins(0, (((int) (G_h - ImageUtil.dpToPx(this, 70) - ImageUtil.dpToPx(this, 79)) / 2) - ImageUtil.dpToPx(this, 34)), 0, 0);
            nonHistory.setLayoutParams(linearParams);
        }

        // Passes the new scale to the shared adapter once it exists.
        if (historyViewAdapter != null) {
            historyViewAdapter.changeLayout(G_ra);
        }
    }

    /**
     * プログレスバーの表示
     */
    private void progressBarLayout() {

        // The spinner is added to the same vertical layout that later receives the empty-history
        // label.
        LinearLayout historyLayout = findViewById(R.id.history_linear);

        // Inflated without attaching, so the layout params set below apply before addView.
        viewProgressBar = (ProgressBar) inflater.inflate(R.layout.progress_bar_layout, historyLayout, false);
        // Width scales with G_ra; at 3.375 it is 168 px, and the height fills the parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (50 * G_ra), ViewGroup.LayoutParams.MATCH_PARENT);

        // Top margin is half the screen height minus 110·G_ra; with G_h 1920 and G_ra 3.375 that
        // is 960 - 371.25, truncated to 588 px.
        params.setMargins(0, (int) ((((G_h / 2)) - (55 * G_ra * 2))), 0, 0);
        params.gravity = Gravity.CENTER;

        viewProgressBar.setLayoutParams(params);

        // Added once; the tab methods only toggle its visibility.
        historyLayout.addView(viewProgressBar);
    }

    /**
     * Fetches or redraws tab 1's purchases for page num. A page at or below lastPageNum[0] is
     * already in wallIconInfo and is only redrawn; any other page goes to the server and its items
     * are appended.
     */
    private void getWallIcon(final int num) {

        // With lastPageNum at -1 any page is requested; after page 3 arrives, calls for pages 1 to
        // 3 only redraw.
        if (num <= lastPageNum[0]) {
            LogUtil.d(TAG, "lastPageNumOver");
            layout();

        } else {
            LogUtil.d(TAG, String.valueOf(num));

            // Category 1 is the request category of tab 1, and the page number goes in as the
            // command path.
            CmdPurchaseList cmd = new CmdPurchaseList();
            cmd.setCategory(1);

            // A fixed locale keeps the formatted page number independent of the device locale.
            String pageNum = String.format(Locale.JAPANESE, "%d", num);
            LogUtil.d(TAG, "壁紙&アイコンセット : " + pageNum);
            // The path field carries the page number as text, for example "2".
            cmd.path = pageNum;
            // The callback receives the parsed response and an error flag.
            NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
                @Override
                public void response(Object data, boolean isError) {
                    // On error nothing changes: lastPageNum stays as it was, the spinner stays
                    // visible and the list is not redrawn.
                    if (isError) {
                        LogUtil.d(TAG, "CmdPurchaseList error");
                    } else {

                        // Recorded before parsing, so a page that fails to parse still counts as
                        // received and is not requested again.
                        lastPageNum[0] = num;

                        LogUtil.d(TAG, "data:" + data.toString());
                        try {

                            // The response is a JSONArray whose element 0 is the array of
                            // purchased items.
                            LogUtil.d(TAG, "((JSONArray) data):" + ((JSONArray) data).getJSONArray(0).length());

                            // An empty item array means there are no more pages.
                            if (((JSONArray) data).getJSONArray(0).length() != 0) {

                                int len = ((JSONArray) data).getJSONArray(0).length();

                                for (int i = 0; i < len; i++) {

                                    JSONObject itemObj = ((JSONArray) data).getJSONArray(0).getJSONObject(i);

                                    // salesformat defaults to 0 when missing; it is stored on the
                                    // model as is.
                                    int format = itemObj.optInt("salesformat", 0);

                                    // The thumbnail field name comes from
                                    // KJUtility.getPreviewImageKey(4), and the image path is
                                    // product_id + "/" + that value, for example "123/thumb.png".
                                    String thumbPath = itemObj.getString(KJUtility.getPreviewImageKey(4));
                                    // The image path is relative to the product id; the adapter
                                    // resolves it.
                                    String imgUrl = itemObj.getString("product_id") + "/" + thumbPath;

                                    String price;
                                    // charged 0 shows the localized free label; any other value
                                    // shows the server's price string unchanged.
                                    if (itemObj.getInt("charged") == 0) {
                                        price = getString(R.string.word_free);
                                    } else {
                                        price = itemObj.getString("price");
                                    }

                                    // Keeps the raw item JSON so that a tap can pass it to the
                                    // detail screen; the title comes from UserData by title_id,
                                    // and the name has "<br>" and "<br />" removed.
                                    wallIconInfo.add(new HistoryContentsInfo(itemObj, format, imgUrl, price, UserData.getInstance().getWorkName(itemObj.getInt("title_id")), itemObj.getString("name").replaceAll("<br>", "").replaceAll("<br />", "")));
                                }
                            } else {

                                // Either branch clears isLoadMore[0], so an empty page ends scroll
                                // paging for this tab.
                                if (((JSONArray) data).getJSONArray(0).length() < 5) {
                                    isLoadMore[0] = false;

                                } else {
                                    isLoadMore[0] = false;
                                }
                            }

                        } catch (JSONException e) {

                            // A missing field stops the loop; items added before it stay in the
                            // list, and the steps below still hide the spinner and redraw.
                            e.printStackTrace();
                        }

                        // Hides the spinner and shows the grid after any successful response, even
                        // if the user has moved to another tab.
                        if (viewProgressBar.getVisibility() != View.GONE) {
                            viewProgressBar.setVisibility(View.GONE);
                        }

                        if (contentLayout.getVisibility() != View.VISIBLE) {
                            contentLayout.setVisibility(View.VISIBLE);
                        }

                        // Draws only if tab 1 is still showing; otherwise the new items wait in
                        // wallIconInfo until the tab is selected again.
                        if (currentCategory == 1) {

                            LogUtil.d(TAG, "SET_CATEGORY_WALL_ICON");

                            layout();
                        }
                    }
                }
            });
        }
    }

    /**
     * アイコン所得
     */
    private void getIcon(final int num) {

        // Tab 2 version of getWallIcon: slot 1, category 3, list iconInfo.
        LogUtil.d(TAG, "getIcon:num:" + String.valueOf(num));
        // Pages already received only redraw from iconInfo.
        if (num <= lastPageNum[1]) {

            layout();

        } else {

            LogUtil.d(TAG, String.valueOf(num));

            // Same request form as tab 1, with category 3.
            CmdPurchaseList cmd = new CmdPurchaseList();
            // Category 3 is the request category of tab 2.
            cmd.setCategory(3);

            String pageNum = String.format(Locale.JAPANESE, "%d", num);

            LogUtil.d(TAG, pageNum);

            cmd.path = pageNum;
            NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
                @Override
                public void response(Object data, boolean isError) {

                    if (isError) {
                        LogUtil.d(TAG, "CmdPurchaseList error");
                    } else {

                        // Recorded before parsing, as for tab 1.
                        lastPageNum[1] = num;

                        LogUtil.d(TAG, "data:" + data.toString());
                        try {

                            LogUtil.d(TAG, "((JSONArray) data):" + ((JSONArray) data).getJSONArray(0).length());

                            if (((JSONArray) data).getJSONArray(0).length() != 0) {

                                int len = ((JSONArray) data).getJSONArray(0).length();

                                for (int i = 0; i < len; i++) {

                                    JSONObject itemObj = ((JSONArray) data).getJSONArray(0).getJSONObject(i);

                                    int format = itemObj.optInt("salesformat", 0);

                                    // Preview field name chosen with getPreviewImageKey(6) for
                                    // this category.
                                    String thumbPath = itemObj.getString(KJUtility.getPreviewImageKey(6));
                                    String imgUrl = itemObj.getString("product_id") + "/" + thumbPath;

                                    String price;
                                    if (itemObj.getInt("charged") == 0) {
                                        price = getString(R.string.word_free);
                                    } else {
                                        price = itemObj.getString("price");
                                    }

                                    // Appended to iconInfo, the list the shared adapter shows on
                                    // tab 2.
                                    iconInfo.add(new HistoryContentsInfo(itemObj, format, imgUrl, price, UserData.getInstance().getWorkName(itemObj.getInt("title_id")), itemObj.getString("name").replaceAll("<br>", "").replaceAll("<br />", "")));
                                }
                            } else {

                                // An empty page ends paging for tab 2.
                                if (((JSONArray) data).getJSONArray(0).length() < 5) {
                                    isLoadMore[1] = false;
                                } else {
                                    isLoadMore[1] = false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (viewProgressBar.getVisibility() != View.GONE) {
                            viewProgressBar.setVisibility(View.GONE);
                        }

                        if (contentLayout.getVisibility() != View.VISIBLE) {
                            contentLayout.setVisibility(View.VISIBLE);
                        }

                        LogUtil.d(TAG, String.valueOf(currentCategory));
                        LogUtil.d(TAG, String.valueOf(3));

                        // Draws only while tab 2, category 3, is showing.
                        if (currentCategory == 3) {

                            LogUtil.d(TAG, "SET_CATEGORY_ICON");

                            layout();
                        }
                    }
                }
            });
        }
    }

    /**
     * 音楽プレイヤーテーマ取得
     */
    private void getMusicTheme(final int num) {

        // Tab 3 version: slot 2, category 4, list musicPlayerInfo.
        LogUtil.d(TAG, "getIcon:num:" + String.valueOf(num));
        // Pages already received only redraw.
        if (num <= lastPageNum[2]) {
            layout();

        } else {

            LogUtil.d(TAG, String.valueOf(num));
            CmdPurchaseList cmd = new CmdPurchaseList();
            // Category 4 is the request category of tab 3.
            cmd.setCategory(4);

            String pageNum = String.format(Locale.JAPANESE, "%d", num);

            LogUtil.d(TAG, pageNum);

            cmd.path = pageNum;
            NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
                @Override
                public void response(Object data, boolean isError) {

                    if (isError) {
                        LogUtil.d(TAG, "CmdPurchaseList error");

                    } else {

                        // Recorded before parsing, as for the other tabs.
                        lastPageNum[2] = num;

                        LogUtil.d(TAG, "data:" + data.toString());

                        try {

                            LogUtil.d(TAG, "((JSONArray) data):" + ((JSONArray) data).getJSONArray(0).length());

                            if (((JSONArray) data).getJSONArray(0).length() != 0) {

                                int len = ((JSONArray) data).getJSONArray(0).length();

                                for (int i = 0; i < len; i++) {

                                    JSONObject itemObj = ((JSONArray) data).getJSONArray(0).getJSONObject(i);

                                    int format = itemObj.optInt("salesformat", 0);

                                    // Preview field name chosen with getPreviewImageKey(3) for
                                    // this category.
                                    String thumbPath = itemObj.getString(KJUtility.getPreviewImageKey(3));
                                    String imgUrl = itemObj.getString("product_id") + "/" + thumbPath;

                                    String price;
                                    if (itemObj.getInt("charged") == 0) {
                                        price = getString(R.string.word_free);
                                    } else {
                                        price = itemObj.getString("price");
                                    }

                                    musicPlayerInfo.add(new HistoryContentsInfo(itemObj, format, imgUrl, price, UserData.getInstance().getWorkName(itemObj.getInt("title_id")), itemObj.getString("name").replaceAll("<br>", "").replaceAll("<br />", "")));

                                }
                            } else {

                                if (((JSONArray) data).getJSONArray(0).length() < 5) {
                                    isLoadMore[2] = false;
                                } else {
                                    isLoadMore[2] = false;
                                }
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                        if (viewProgressBar.getVisibility() != View.GONE) {
                            viewProgressBar.setVisibility(View.GONE);
                        }

                        if (contentLayout.getVisibility() != View.VISIBLE) {
                            contentLayout.setVisibility(View.VISIBLE);
                        }

                        LogUtil.d(TAG, String.valueOf(currentCategory));
                        LogUtil.d(TAG, String.valueOf(4));

                        // Draws only while tab 3, category 4, is showing.
                        if (currentCategory == 4) {
                            LogUtil.d(TAG, "SET_CATEGORY_MUSIC_WIDGET");
                            layout();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the visible category's list to its view builder; a currentCategory other than 1, 3 or
     * 4 draws nothing.
     */
    private void layout() {

        LogUtil.d(TAG, "layout呼び出し");

        // Category 1 draws wallIconInfo, 3 draws iconInfo and 4 draws musicPlayerInfo.
        if (currentCategory == 1) {
            WallIconView(wallIconInfo);
        } else if (currentCategory == 3) {
            IconView(iconInfo);
        } else if (currentCategory == 4) {
            MusicPlayerView(musicPlayerInfo);
        }
    }

    /**
     * ボタン設定
     */
    private void setTabButton(ImageView imageView, Drawable bg, View.OnClickListener onClickListener) {

        // Sets the starting background and the tap handler of one tab button.
        imageView.setBackground(bg);
        imageView.setOnClickListener(onClickListener);
    }

    /**
     * タブ１処理
     */
    public void tapTab1() {

        // Selects tab 1: sets both state fields, restyles the strip, shows the spinner over a
        // cleared grid, hides the empty label, then fetches the tab's stored page; the state
        // fields must be set before the fetch, because its callback checks currentCategory.
        LogUtil.d(TAG, "タブ１「壁紙＆アイコンセット」を選択。");

        // テーマ状態へ変更
        nowTab = 1;

        // Tab 1 requests category 1.
        currentCategory = 1;

        // Tab 1's accent color.
        switchBackground.setBackgroundColor(Color.argb(255, 255, 189, 59));

        tab1.setBackground(choseDrawable);
        tab1Title.setTextColor(Color.BLACK);
        tab1Title.setTypeface(Typeface.DEFAULT_BOLD);

        tab1UnderBar.setVisibility(View.VISIBLE);
        tab1UnderBar.setBackgroundColor(Color.argb(255, 255, 189, 59));

        // Recoloring the shared drawable changes both unselected tabs at once.
        otherDrawable.setColor(Color.argb(255, 191, 141, 44));
        // The background is cleared before setting the same drawable again, so the view takes it
        // again after the color change.
        tab2.setBackground(null);
        tab2.setBackground(otherDrawable);
        tab2Title.setTextColor(Color.WHITE);
        tab2Title.setTypeface(Typeface.DEFAULT);

        tab2UnderBar.setVisibility(View.INVISIBLE);

        tab3.setBackground(null);
        tab3.setBackground(otherDrawable);
        tab3Title.setTextColor(Color.WHITE);
        tab3Title.setTypeface(Typeface.DEFAULT);

        tab3UnderBar.setVisibility(View.INVISIBLE);

        // プログレスバー
        viewProgressBar.setVisibility(View.VISIBLE);

        // Removes the grid's child views before the new content is drawn.
        contentLayout.removeAllViewsInLayout();

        // The label is hidden until the view builder decides whether the tab is empty.
        if (nonHistory != null) {
            nonHistory.setVisibility(View.GONE);
        }

        // Passes the last requested page: a redraw if it was received, otherwise a request.
        getWallIcon(pageNum[0]);
    }

    /**
     * タブ２処理
     */
    private void tapTab2() {

        // Selects tab 2 in the same order as tapTab1, with its own colors and category 3.
        LogUtil.d(TAG, "タブ２「アイコンパック」を選択。");

        // アイコン状態へ変更
        nowTab = 2;
        // Tab 2 requests category 3.
        currentCategory = 3;

        // Tab 2's accent color.
        switchBackground.setBackgroundColor(Color.argb(255, 255, 140, 181));

        tab2.setBackground(choseDrawable);
        tab2Title.setTextColor(Color.BLACK);
        tab2Title.setTypeface(Typeface.DEFAULT_BOLD);

        tab2UnderBar.setVisibility(View.VISIBLE);
        tab2UnderBar.setBackgroundColor(Color.argb(255, 255, 140, 181));

        // The unselected tabs get a darker shade that goes with tab 2's accent color.
        otherDrawable.setColor(Color.argb(255, 191, 105, 135));
        tab1.setBackground(null);
        tab1.setBackground(otherDrawable);
        tab1Title.setTextColor(Color.WHITE);
        tab1Title.setTypeface(Typeface.DEFAULT);
        tab1UnderBar.setVisibility(View.INVISIBLE);

        tab3.setBackground(null);
        tab3.setBackground(otherDrawable);
        tab3Title.setTextColor(Color.WHITE);
        tab3Title.setTypeface(Typeface.DEFAULT);
        tab3UnderBar.setVisibility(View.INVISIBLE);

        // プログレスバー
        viewProgressBar.setVisibility(View.VISIBLE);

        // Grid cleared before tab 2's content is drawn.
        contentLayout.removeAllViewsInLayout();

        if (nonHistory != null) {
            nonHistory.setVisibility(View.GONE);
        }

        // Fetches or redraws tab 2's stored page.
        getIcon(pageNum[1]);
    }

    /**
     * タブ３処理
     */
    private void tapTab3() {

        // Selects tab 3 in the same order, with category 4.
        LogUtil.d(TAG, "タブ３「音楽プレイヤー」を選択。");

        // 音楽プレイヤー状態へ変更
        nowTab = 3;
        // Tab 3 requests category 4.
        currentCategory = 4;

        switchBackground.setBackgroundColor(Color.argb(255, 206, 127, 255));
        tab3.setBackground(choseDrawable);
        tab3Title.setTextColor(Color.BLACK);
        tab3Title.setTypeface(Typeface.DEFAULT_BOLD);

        tab3UnderBar.setVisibility(View.VISIBLE);
        tab3UnderBar.setBackgroundColor(Color.argb(255, 206, 127, 255));

        // The unselected tabs get a shade that goes with tab 3's accent color.
        otherDrawable.setColor(Color.argb(255, 144, 100, 173));
        tab1.setBackground(null);
        tab1.setBackground(otherDrawable);
        tab1Title.setTextColor(Color.WHITE);
        tab1Title.setTypeface(Typeface.DEFAULT);
        tab1UnderBar.setVisibility(View.INVISIBLE);

        tab2.setBackground(null);
        tab2.setBackground(otherDrawable);
        tab2Title.setTextColor(Color.WHITE);
        tab2Title.setTypeface(Typeface.DEFAULT);
        tab2UnderBar.setVisibility(View.INVISIBLE);

        // プログレスバー
        viewProgressBar.setVisibility(View.VISIBLE);

        contentLayout.removeAllViewsInLayout();

        if (nonHistory != null) {
            nonHistory.setVisibility(View.GONE);
        }

        // Fetches or redraws tab 3's stored page.
        getMusicTheme(pageNum[2]);
    }

    /**
     * 壁紙とアイコンセットレイアウト
     */
    private void WallIconView(ArrayList<HistoryContentsInfo> arrayList) {

        // Draws tab 1: an empty list shows the shared label, a non-empty one fills the shared
        // two-column grid; flag index 0 belongs to this tab.
        AppDelegate appDelegate = AppDelegate.getInstance();

        // Hidden here too, because a redraw from held pages skips the fetch callback that would
        // hide it.
        viewProgressBar.setVisibility(View.GONE);

        // Clears the grid's child views before the new content.
        contentLayout.removeAllViewsInLayout();

        if (contentLayout == null) {
            contentLayout = findViewById(R.id.history_recycler_view);
        }

        if (copyrightView == null) {
            copyrightView = findViewById(R.id.copyright_header);
        }

        // Empty list: the grid and the footer are hidden so that only the label shows.
        if (arrayList.size() == 0) {

            contentLayout.setVisibility(View.GONE);
            copyrightView.setVisibility(View.GONE);

            // The label is built only once and shared by all tabs.
            if (nonHistory == null) {
                // Set true only when the label is first built; once it exists, an empty result
                // leaves the flag unchanged.
                isViewCreate[0] = true;

                LinearLayout historyLayout = findViewById(R.id.history_linear);
                nonHistory = new TextView(this);
                nonHistory.setText(R.string.purchase_history_no_purchase_history);
                nonHistory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                nonHistory.setTextColor(Color.BLACK);

                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearParams.gravity = Gravity.CENTER_HORIZONTAL;
                // Centers the label vertically in the space left after 70dp and 79dp, then moves
                // it up by 34dp.
                linearParams.setMargins(0, (((int) (G_h - ImageUtil.dpToPx(this, 70) - ImageUtil.dpToPx(this, 79)) / 2) - ImageUtil.dpToPx(this, 34)), 0, 0);
                nonHistory.setLayoutParams(linearParams);

                // Added to the same layout as the spinner, below it.
                historyLayout.addView(nonHistory);
            }

            // Shown whether it was just built or already existed.
            nonHistory.setVisibility(View.VISIBLE);
        } else {
            if (nonHistory != null) {
                nonHistory.setVisibility(View.GONE);
            }

            // Shows the footer so that its top works as the paging threshold.
            copyrightView.setVisibility(View.VISIBLE);

            // The cast requires the grid's parent to be a LinearLayout; the right and bottom
            // margins are 10·G_ra, for example 33 px at 3.375, and the grid uses a new two-column
            // GridLayoutManager.
            ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
            // リサイクルビューのサイズが画面サイズに至る
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // リサイクルビューの幅、縦幅
            ((LinearLayout.LayoutParams) lp).setMargins(0, 0, (int) (10 * G_ra), (int) (10 * G_ra));
            // Applies the full-size params and margins before the layout manager is replaced.
            contentLayout.setLayoutParams(lp);

            // リサイクルビューのレイアウト的な管理
            contentLayout.setLayoutManager(new GridLayoutManager(this, 2));

            // The adapter and the item listener are built only on the first non-empty draw; later
            // draws and other tabs reuse them.
            if (historyViewAdapter == null) {

                LogUtil.d(TAG, "historyViewAdapterがNULL");

                // At tap time the listener reads nowTab to pick the list, and the position indexes
                // that list.
                final RecyclerItemClickListener listener = new RecyclerItemClickListener(
                        this,
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // フリック対策（二重処理）
                                if (appDelegate.isClickEvent()) {

                                    // The detail screen receives the selected item's raw JSON
                                    // under the extra "json".
                                    Intent intent = new Intent(getApplicationContext(), StoreDetailActivity.class);

                                    // The choice uses the tab showing now, not the one that built
                                    // the listener.
                                    if (nowTab == 1) {
                                        intent.putExtra("json", wallIconInfo.get(position).data.toString());
                                    } else if (nowTab == 2) {
                                        intent.putExtra("json", iconInfo.get(position).data.toString());
                                    } else if (nowTab == 3) {
                                        intent.putExtra("json", musicPlayerInfo.get(position).data.toString());
                                    }

                                    // Opens the detail screen with a slide-in from the right.
                                    startActivity(intent);
                                    // 画面遷移アニメーション
                                    overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                }
                            }
                        }
                );
                // アダプターの生成
                historyViewAdapter = new HistoryViewAdapter(this, G_ra, arrayList);
                // アイテムタップ時のリスナー
                contentLayout.addOnItemTouchListener(listener);
                // 配置
                contentLayout.setAdapter(historyViewAdapter);
            }

            // True on tab switches and first loads: changePurchased resizes and swaps the adapter
            // contents. False only after a scroll-triggered page: the flag is set true so paging
            // can continue.
            if (isViewCreate[0]) {
                LogUtil.d(TAG, "タブ変更");
                changePurchased(arrayList);
            } else {
                // Scroll-page case: sets the flag true so that the next bottom reach can request
                // again.
                LogUtil.d(TAG, "最下端までスクロール");
                isViewCreate[0] = true;
            }

            // スクロールを無効化
            contentLayout.setNestedScrollingEnabled(false);

            // Shows the grid and footer if an earlier empty result had hidden them.
            if (contentLayout.getVisibility() == View.GONE) {
                // GONEの場合visibleに移行
                nonHistory.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                // コピーライトを表示
                copyrightView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * アイコンレイアウト
     */
    private void IconView(ArrayList<HistoryContentsInfo> arrayList) {

        // Tab 2 version of WallIconView, using flag index 1.
        AppDelegate appDelegate = AppDelegate.getInstance();

        viewProgressBar.setVisibility(View.GONE);

        contentLayout.removeAllViewsInLayout();

        if (contentLayout == null) {
            contentLayout = findViewById(R.id.history_recycler_view);
        }

        if (copyrightView == null) {
            copyrightView = findViewById(R.id.copyright_header);
        }

        // Empty tab 2: same label handling as tab 1.
        if (arrayList.size() == 0) {

            contentLayout.setVisibility(View.GONE);
            copyrightView.setVisibility(View.GONE);

            if (nonHistory == null) {
                // Sets paging for tab 2 true only when the label is first built.
                isViewCreate[1] = true;

                LinearLayout historyLayout = findViewById(R.id.history_linear);
                nonHistory = new TextView(this);
                nonHistory.setText(R.string.purchase_history_no_purchase_history);
                nonHistory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                nonHistory.setTextColor(Color.BLACK);

                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearParams.gravity = Gravity.CENTER_HORIZONTAL;
                linearParams.setMargins(0, (((int) (G_h - ImageUtil.dpToPx(this, 70) - ImageUtil.dpToPx(this, 79)) / 2) - ImageUtil.dpToPx(this, 34)), 0, 0);
                nonHistory.setLayoutParams(linearParams);

                historyLayout.addView(nonHistory);
            }

            nonHistory.setVisibility(View.VISIBLE);
        } else {

            if (nonHistory != null) {
                nonHistory.setVisibility(View.GONE);
            }

            copyrightView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            ((LinearLayout.LayoutParams) lp).setMargins(0, 0, (int) (10 * G_ra), (int) (10 * G_ra));
            contentLayout.setLayoutParams(lp);

            contentLayout.setLayoutManager(new GridLayoutManager(this, 2));

            // Built here only if tab 2 is the first tab with items.
            if (historyViewAdapter == null) {

                LogUtil.d(TAG, "historyViewAdapterがNULL");

                final RecyclerItemClickListener listener = new RecyclerItemClickListener(
                        this,
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {

                                if (appDelegate.isClickEvent()) {

                                    Intent intent = new Intent(getApplicationContext(), StoreDetailActivity.class);

                                    // The list for each tab is picked at tap time.
                                    if (nowTab == 1) {
                                        intent.putExtra("json", wallIconInfo.get(position).data.toString());
                                    } else if (nowTab == 2) {
                                        // For tab 2 this reads the list passed to this call, which
                                        // is iconInfo, the list layout() passes for category 3.
                                        intent.putExtra("json", arrayList.get(position).data.toString());
                                    } else if (nowTab == 3) {
                                        intent.putExtra("json", musicPlayerInfo.get(position).data.toString());
                                    }

                                    startActivity(intent);
                                    // 画面遷移アニメーション
                                    overridePendingTransition(R.anim.in_right, R.anim.in_right_back);

                                }
                            }
                        }
                );

                // アダプターの生成
                historyViewAdapter = new HistoryViewAdapter(this, G_ra, arrayList);
                // アイテムタップ時のリスナー
                contentLayout.addOnItemTouchListener(listener);
                // 配置
                contentLayout.setAdapter(historyViewAdapter);
            }

            // Same choice between full refresh and setting the flag true, for slot 1.
            if (isViewCreate[1]) {

                LogUtil.d(TAG, "タブ変更");

                changePurchased(arrayList);

            } else {
                LogUtil.d(TAG, "最下端までスクロール");
                isViewCreate[1] = true;
            }

            // スクロールを無効化
            contentLayout.setNestedScrollingEnabled(false);

            // Shows the grid again if it had been hidden.
            if (contentLayout.getVisibility() == View.GONE) {
                // GONEの場合visibleに移行
                nonHistory.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                copyrightView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 音楽プレーヤーレイアウト
     */
    private void MusicPlayerView(ArrayList<HistoryContentsInfo> arrayList) {

        // Tab 3 version, using flag index 2.
        AppDelegate appDelegate = AppDelegate.getInstance();

        viewProgressBar.setVisibility(View.GONE);

        contentLayout.removeAllViewsInLayout();

        if (contentLayout == null) {
            contentLayout = findViewById(R.id.history_recycler_view);
        }

        if (copyrightView == null) {
            copyrightView = findViewById(R.id.copyright_header);
        }

        // Empty tab 3: shared label handling.
        if (arrayList.size() == 0) {

            contentLayout.setVisibility(View.GONE);
            copyrightView.setVisibility(View.GONE);

            if (nonHistory == null) {
                // Sets paging for tab 3 true only when the label is first built.
                isViewCreate[2] = true;

                LinearLayout historyLayout = findViewById(R.id.history_linear);
                nonHistory = new TextView(this);
                nonHistory.setText(R.string.purchase_history_no_purchase_history);
                nonHistory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                nonHistory.setTextColor(Color.BLACK);

                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearParams.gravity = Gravity.CENTER_HORIZONTAL;
                linearParams.setMargins(0, (((int) (G_h - ImageUtil.dpToPx(this, 70) - ImageUtil.dpToPx(this, 79)) / 2) - ImageUtil.dpToPx(this, 34)), 0, 0);
                nonHistory.setLayoutParams(linearParams);

                historyLayout.addView(nonHistory);
            }

            nonHistory.setVisibility(View.VISIBLE);
        } else {

            if (nonHistory != null) {
                nonHistory.setVisibility(View.GONE);
            }

            copyrightView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
            // ビューのサイズを画面にあわせる
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // リサイクルビューの幅、縦幅
            ((LinearLayout.LayoutParams) lp).setMargins(0, 0, (int) (10 * G_ra), (int) (10 * G_ra));
            contentLayout.setLayoutParams(lp);

            // リサイクルビューのレイアウト的な管理
            contentLayout.setLayoutManager(new GridLayoutManager(this, 2));

            // Built here only if tab 3 is the first tab with items.
            if (historyViewAdapter == null) {

                LogUtil.d(TAG, "historyViewAdapterがNULL");

                final RecyclerItemClickListener listener = new RecyclerItemClickListener(
                        this,
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {

                                if (appDelegate.isClickEvent()) {

                                    Intent intent = new Intent(getApplicationContext(), StoreDetailActivity.class);

                                    if (nowTab == 1) {
                                        intent.putExtra("json", wallIconInfo.get(position).data.toString());
                                    } else if (nowTab == 2) {
                                        intent.putExtra("json", iconInfo.get(position).data.toString());
                                    } else if (nowTab == 3) {
                                        intent.putExtra("json", musicPlayerInfo.get(position).data.toString());
                                    }

                                    startActivity(intent);
                                    // 画面遷移アニメーション
                                    overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                }
                            }
                        }
                );

                // アダプターの生成
                historyViewAdapter = new HistoryViewAdapter(this, G_ra, arrayList);
                // アイテムタップ時のリスナー
                contentLayout.addOnItemTouchListener(listener);
                // 配置
                contentLayout.setAdapter(historyViewAdapter);
            }
            // Full refresh on a tab change or first load; after a scroll page, just sets slot 2
            // true.
            if (isViewCreate[2]) {

                LogUtil.d(TAG, "タブ変更");

                changePurchased(arrayList);
            } else {

                LogUtil.d(TAG, "最下端までスクロール");
                isViewCreate[2] = true;
            }

            // スクロールを無効化
            contentLayout.setNestedScrollingEnabled(false);

            // Shows the grid again if it had been hidden.
            if (contentLayout.getVisibility() == View.GONE) {
                // GONEの場合visibleに移行
                nonHistory.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                copyrightView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * タブを変更した時の処理
     */
    private void changePurchased(ArrayList<HistoryContentsInfo> arrayList) {

        // Needs historyViewAdapter to exist; each caller first makes sure it does.
        LogUtil.d(TAG, "changePurchased呼び出し");

        // Sets the item size passed as 144 and 128 before the contents change.
        historyViewAdapter.changeContentSize(144, 128);
        // Points the shared adapter at the list of the tab being drawn.
        historyViewAdapter.changeContent(arrayList);

    }

    /**
     * Asks for confirmation before restoring purchases; the dialog can't be dismissed by tapping
     * outside it or pressing back.
     */
    private void restoreDialog() {

        final AppDelegate appDelegate = AppDelegate.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog;
        // Explanatory text shown before the restore.
        builder.setMessage(this.getString(R.string.purchase_history_pop_description_1));
        // Non-cancelable, so only OK or Cancel closes the dialog.
        builder.setCancelable(false);
        // OK marks the touch time on appDelegate, starts the restore and closes the dialog.
        builder.setPositiveButton(

                this.getString(R.string.word_ok),
                new DialogInterface.OnClickListener() {
                    // フリック対策（二重処理）
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Called before the restore starts.
                        appDelegate.setTouchedOldTime();

                        // 購入済み商品の復元処理
                        restore();

                        // The dialog closes right away, without waiting for the restore result.
                        dialog.cancel();

                    }
                }
        );

        // Cancel only closes the dialog.
        builder.setNegativeButton(

                this.getString(R.string.word_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                }
        );

        // Built and shown on this activity's window.
        dialog = builder.create();
        dialog.show();
    }

    // リストアの復元処理
    private void restore() {

        // Hands the restore to the payment plugin and forwards its boolean result to
        // restoreComplete.
        PaymentPlugin.getInstance().resumeProduct(this, new PurchaseCallback() {
            @Override
            public void onFinish(boolean resultStatus) {

                // The plugin's result status decides whether the list is reloaded.
                restoreComplete(resultStatus);
            }
        });
    }

    // 復元処理完了
    public void restoreComplete(boolean resultStatus) {

        // Only a false result reloads; a true result leaves the lists and paging state as they are
        // and shows no dialog.
        if (!resultStatus) {

            // 商品改めて全読み込み
            for (int i = 0; i < 3; i++) {

                // All three tabs go back to their start state: page 1, nothing received, more
                // pages possible, and full refresh on next draw.
                pageNum[i] = 1;
                lastPageNum[i] = -1;
                isLoadMore[i] = true;
                isViewCreate[i] = true;
            }

            // Clears the held items so that reloaded pages don't append after stale ones.
            wallIconInfo.clear();
            iconInfo.clear();
            musicPlayerInfo.clear();

            // Back to the top, so the paging threshold is not crossed at once on reload.
            scrollView.scrollTo(0, 0);

            // Only the visible tab reloads now; the others request page 1 when next selected,
            // because their lastPageNum is -1.
            if (nowTab == 1) {
                getWallIcon(1);
            } else if (nowTab == 2) {
                getIcon(1);
            } else if (nowTab == 3) {
                getMusicTheme(1);
            }

            // Shown right after the reload starts, not after it finishes.
            restoreCompleteDialog();
        }
    }

    /**
     * 復元完了ダイアログ
     */
    private void restoreCompleteDialog() {

        // Skips the dialog when the activity is finishing or destroyed, because a dialog can't be
        // shown on a window that is gone.
        if (!isFinishing() && !isDestroyed()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog dialog;
            builder.setMessage(this.getString(R.string.purchase_history_pop_description_3));
            builder.setCancelable(false);
            builder.setPositiveButton(

                    this.getString(R.string.word_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();

                        }
                    }
            );

            dialog = builder.create();
            dialog.show();
        } else {

            // Logs the skipped dialog.
            LogUtil.d(TAG, "restoreCompleteDialog() 表示無効");
        }
    }

}

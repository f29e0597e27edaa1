package jp.co.dorrovo.kisekaejump.global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import jp.co.dorrovo.kisekaejump.global.Common.AspectRaitoImageView;
import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Common.PopWebView;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Login.LoginDailog;
import jp.co.dorrovo.kisekaejump.global.Login.RegisterActivity;
import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Mypage.MyPageActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Exam.CmdExamArrivals;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp.CmdStampCount;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerExtra;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewsList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Payment.PaymentPlugin;
import jp.co.dorrovo.kisekaejump.global.Review.ReviewUpdateTimer;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.Util.BannerCallBack;
import jp.co.dorrovo.kisekaejump.global.Util.ExternalSchemeUtil;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.NetWorkCheck;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;
import jp.co.dorrovo.kisekaejump.global.View.AppIntroductionView;
import jp.co.dorrovo.kisekaejump.global.View.CalendarRecyclerAdapter;
import jp.co.dorrovo.kisekaejump.global.View.CopyrightView;
import jp.co.dorrovo.kisekaejump.global.View.HorizontalScrollAdapter;
import jp.co.dorrovo.kisekaejump.global.View.MusicWidgetItemViewAdapter;
import jp.co.dorrovo.kisekaejump.global.View.NewsView;
import jp.co.dorrovo.kisekaejump.global.View.PopularIconImageAdapter;
import jp.co.dorrovo.kisekaejump.global.View.PopulerWallAdapter;
import jp.co.dorrovo.kisekaejump.global.View.ProgressBarLayoutHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen is locked to portrait in onCreate, so width-based scaling (screenRate) stays fixed
 * unless a configuration change or multi-window resize makes resetLayout recompute it.
 */
public class TopActivity extends BaseActivity {

    /**
     * Names the page sections that collectionView dispatches on. The constant order is not the
     * build order: onCreate builds SectionBanner3 before SectionBannerExam, and SectionBannerExam
     * relies on topBannerArray, which SectionBanner1 must fill first. onRestart rebuilds only
     * SectionTopHeader; refreshContents rebuilds the network sections that were skipped while
     * offline.
     */
    public enum TOP_ENUM {
        SectionTopHeader,
        SectionBanner1,
        SectionNews,
        SectionArrivals,
        SectionBannerExam,
        SectionBanner2,    // 中段バナー
        SectionBanner3,    // 色紙壁紙ダウンロード部分バナー
        SectionBanner4,    // 下段バナー
        SectionPickup,     // 壁紙&アイコンパック
        SectionWorkList,   // もっと見るボタン
        SectionCalendar,  // カレンダー
        SectionMusicWidget,   // 音楽プレイヤー
        SectionRanking,   // ランキング
        SectionIconPack,  // アイコンパック
        SectionPopularWall,   // 人気の壁紙
        SectionPopularIcon,    // 人気のアイコン
        SectionCopyright // コピーライト
    }

    public static final String TAG = "TopActivity";
    /**
     * Static, so it is shared by every instance in the process. onCreate sets it to true, and both
     * onBackPressed and onDestroy clear it, so it is false as soon as the user backs out, even
     * before destruction finishes.
     */
    public static boolean isActive = false;
    /**
     * Copied from the "isFirst" launch extra, which defaults to false. When true, onCreate runs
     * the intro, then the terms popup, then the login prompt, in that order.
     */
    public boolean isFirst;
    /**
     * Starts from the "isExamExist" extra, which defaults to false. Both exam refresh callbacks
     * overwrite it, and collectionView builds exam banners only while it is true. A failed exam
     * request leaves the previous value untouched.
     */
    public  boolean isExamExist;
    /**
     * Copied from the "isAfterLastYear" extra, which defaults to true when the extra is missing.
     * When true, the calendar grid and its date text are set to GONE even though the adapter is
     * still created.
     */
    public boolean isAfterLastYear;
    /**
     * Filled only from the "newsArray" launch extra; refreshNews works on its own local array and
     * never updates this field.
     */
    public JSONArray newsArray;
    /**
     * Latest center and bottom banner rows, from launch extras or the refresh chain. Each row has
     * a "size" (0 for one full-width image, 1 for two side-by-side halves) and a "data" array of
     * objects with "url" and "file". They are kept so resetLayout and onRestart can restyle the
     * existing views without another request.
     */
    public JSONArray centerBannerArray;
    public JSONArray bottomBannerArray;
    /**
     * A JSONObject despite its name. It holds the scrolling top banners, plus the exam banners
     * under "cat2" read by setExamBanner. refreshTopBanner sets it to null before each response is
     * checked, so it stays null after a failed refresh.
     */
    public JSONObject topBannerArray;

    /**
     * Found in the layout before any section is built, because SectionBanner1 calls setBanner on
     * it. Before each refresh rebuild it also receives the special wallpaper name and the current
     * popWebView.
     */
    private ScrollBanner scrollBanner;
    private DisplayMetrics metrics;
    /**
     * Device width divided by 320, used to scale every hand-sized dimension on the page. A
     * 1080-pixel-wide screen gives 3.375, so a 165-unit button becomes 556 px. It is recomputed in
     * resetLayout and again in several sections before their adapters are created.
     */
    private float screenRate;
    /**
     * Four slots: 0 arrivals, 1 ranking, 2 icon pack, 3 (SECTION_HORIZON_MAX) the two-column
     * pickup grid. Slots 0 to 2 are always filled in onCreate because those sections do not check
     * connectivity. Slot 3 stays null when the device was offline at creation.
     */
    private HorizontalScrollAdapter[] horizontalRecyclerAdapter;
    /**
     * These four adapters stay null when their sections were skipped for lack of a connection.
     * refreshContents creates them later, and every other use checks for null first.
     */
    private CalendarRecyclerAdapter calendarRecyclerAdapter;
    private PopulerWallAdapter populerWallRecyclerAdapter;
    private PopularIconImageAdapter popularIconRecyclerAdapter;
    private MusicWidgetItemViewAdapter musicWidgetItemRecyclerAdapter;
    private StampCardView stampCardView;
    /**
     * Serves both as the pickup grid's slot index and, plus one, as the adapter array length, so
     * changing it moves the pickup slot and resizes the array together.
     */
    private final int SECTION_HORIZON_MAX = 3;
    /**
     * Created lazily when the first-launch intro finishes. While it is showing, onStop and
     * onRestart leave the side menu button alone.
     */
    private ConfirmTermsOfServicePopView confirmTermsPop;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Kept in a field so the register button's listener can remove the same dialog window before
     * opening registration.
     */
    private LoginDailog loginDailog;
    /**
     * Copied from the "isStopBilling" extra, which defaults to true. When true, the review prompt
     * in onResume, both login prompt paths in onCreate and the ranking list are all skipped or
     * hidden.
     */
    public boolean isStopBilling;

    // レビュー
    private ReviewUpdateTimer review;
    /**
     * Lets onResume keep only one review-time request in flight. It is set before the request and
     * cleared at the end of the callback, so repeated resumes while waiting do not start
     * duplicates.
     */
    private boolean isConnect;
    /**
     * True from the start of the first-launch intro until its onFinish. While true, onStop does
     * not destroy the menu button and onRestart does not create it.
     */
    private boolean isOpenAppIntroView;

    private int[] contentPages = null;

    /**
     * Never null once onCreate has run, because onCreate assigns a placeholder instance. onResume
     * replaces it when a scheme launch carries a popup URL. Permission and activity results are
     * forwarded to whichever instance is current, and banner click handlers and the scroll banner
     * get this reference when they are built.
     */
    private PopWebView popWebView = null;

    // 特別壁紙バナー
    private boolean isWallPaperBannerVisible;
    /**
     * Name sent by the special wallpaper banner endpoint, passed to banner callbacks and to the
     * scroll banner. The flag above it is decided by connectWallBannerLimitDate and read by both
     * center banner builders when a row's query holds the "odabg" key.
     */
    private String wallPaperParamName;

    /**
     * Sends the screen tracking event on every start, including returns from other activities, not
     * just on first creation.
     */
    @Override
    public void onStart() {
        super.onStart();
        TrackingManager.getInstance().sendScreenTracking("TOP画面");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Removes the side menu button when the screen stops, except while the intro is open or the
     * terms popup is showing. onRestart uses the mirrored condition to create it again, so both
     * checks must change together to keep creation and removal paired.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (confirmTermsPop == null) {
            if (!isOpenAppIntroView) {
                menuView.destroyMenuButton();
            }
        } else {
            if (!isOpenAppIntroView && !confirmTermsPop.isShowing()) {
                menuView.destroyMenuButton();
            }
        }
    }

    /**
     * Refreshes the header for the current membership state, consumes any pending scheme launch,
     * and then, when billing is not stopped, asks the server for its time so the review prompt
     * timer can decide whether to show.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Members see the my-page button and non-members see the stamp card button. Both frames
        // use INVISIBLE rather than GONE, so the header keeps the space of whichever button is
        // hidden.
        FrameLayout stampButtonFrame = (FrameLayout) findViewById(R.id.header_bar_stamp_frame);
        FrameLayout mypageButtonFrame = (FrameLayout) findViewById(R.id.header_bar_mypage_frame);
        ImageView topHeaderNewBadge = (ImageView) mypageButtonFrame.findViewById(R.id.top_header_new_badge);
        if (UserData.getInstance().isMember) {
            LogUtil.d(TAG, "会員  ヘッダーアイコンをマイページにする");
            stampButtonFrame.setVisibility(View.INVISIBLE);
            mypageButtonFrame.setVisibility(View.VISIBLE);

            // The my-page "new" badge stays visible until the "tappedMypage" flag in the
            // "DataSave" preferences is true. A missing key reads as false and shows the badge.
            SharedPreferences preferences = getSharedPreferences("DataSave", MODE_PRIVATE);
            boolean isTappedMypageButton = preferences.getBoolean("tappedMypage", false);
            if (isTappedMypageButton) {
                topHeaderNewBadge.setVisibility(View.INVISIBLE);
            } else {
                topHeaderNewBadge.setVisibility(View.VISIBLE);
            }
        } else {
            LogUtil.d(TAG, "非会員  ヘッダーアイコンをスタンプカードにする");
            stampButtonFrame.setVisibility(View.VISIBLE);
            mypageButtonFrame.setVisibility(View.INVISIBLE);
        }

        // スキームによるアプリ起動したかチェックする
        if (UserData.getInstance().schemeIntent != null) {
            LogUtil.d(TAG, "スキームでアプリが開かれた");
            // Topにウェブページを開くURLが存在するかチェックする
            Intent intent = UserData.getInstance().schemeIntent;
            String url = intent.getStringExtra(ExternalSchemeUtil.POPUP_WEBVIEW_URL_KEY);
            if (url == null) {
                // ウェブページを開かないURLの場合
                // このインテントに沿って処理をさせる
                startActivity(UserData.getInstance().schemeIntent);
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                UserData.getInstance().schemeIntent = null;
            } else {
                // ウェブページを開く
                popWebView = new PopWebView(TopActivity.this, url);
                popWebView.setViewToWindowManager();
                UserData.getInstance().schemeIntent = null;
            }
        }

        // レビューのポップアップ処理
        if (!isStopBilling) {
            if (!isConnect) {
                isConnect = true;

                if (review == null) {
                    review = new ReviewUpdateTimer(this);
                }

                // A one-element array so the anonymous callback can assign the date, since
                // captured locals must be effectively final.
                final Calendar[] nowDate = new Calendar[1];
                CmdStampCount param = new CmdStampCount();
                NetworkManager.getInstance().connect(param, new ResponseCallback() {
                    @Override
                    public void response(Object data, boolean error) {
                        // The date starts as the device's current time and is replaced by the
                        // parsed server time. If the JSON read or the date parse fails, it keeps
                        // that plain device time without the shift applied in the error branch
                        // below.
                        nowDate[0] = new GregorianCalendar();
                        if (!error) {
                            try {
                                // JSON情報の表記文字を抽出
                                JSONArray array = (JSONArray) data;
                                // Element 1 of the stamp count response carries "server_time" in
                                // "yyyy-MM-dd HH:mm:ss" form, parsed with the same pattern used by
                                // loginDialog and DateComparison.
                                JSONObject stamp = array.getJSONObject(1);
                                String nowTime = stamp.getString("server_time");
                                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
                                LogUtil.d(TAG, "レビューのポップアップに関する更新 nowTime == " + nowTime);

                                // 抽出した表記文字を変換済み日付として設定する
                                try {
                                    nowDate[0].setTime(outputFormat.parse(nowTime));
                                    LogUtil.d(TAG, "レビューのポップアップに関する更新 nowDate == " + nowDate[0].getTime());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Only a failed request takes this branch: device time is used and
                            // shifted forward. The JSON and parse failure paths above do not apply
                            // the shift.
                            nowDate[0] = Calendar.getInstance();
                            LogUtil.d(TAG, "レビューのポップアップに関する更新 nowDate(現在時刻) == " + nowDate[0].getTime());
                            nowDate[0].add(Calendar.SECOND, 32400); // 9時間(32400秒)加算する
                            LogUtil.d(TAG, "レビューのポップアップに関する更新 レスポンスエラー nowDate(9時間加算する) == " + nowDate[0].getTime());
                        }

                        // レビューのポップアップ処理開始
                        review.update(nowDate[0]);
                        isConnect = false;
                    }
                });
            }
        }

    }

    /**
     * Undoes onStop and brings the page up to date after returning from another activity. It
     * recreates the menu button under the same conditions onStop used to remove it. It reapplies
     * the header, rebuilds the scroll banner from the stored JSON, restyles center and bottom
     * banner views, and tells every existing adapter to rebind.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (confirmTermsPop == null) {
            if (!isOpenAppIntroView) {
                menuView.createMenuButton();
            }
        } else {
            if (!isOpenAppIntroView && !confirmTermsPop.isShowing()) {
                menuView.createMenuButton();
            }
        }
        collectionView(TOP_ENUM.SectionTopHeader); // マイページに戻った時にヘッダーバーの種類が変わるかもしれない
        if (scrollBanner != null)
            scrollBanner.resetBannerLayout(this, topBannerArray);
        // Both reload methods only restyle views already built by setCenterBanner and
        // setBottomBanner, and return at once when their stored array is null.
        reloadCenterBannerImages(centerBannerArray);
        reloadBottomBannerImages(bottomBannerArray);

        // Walks all four slots with a null check, because the pickup slot stays null when the page
        // was built offline.
        for (int i = 0; i < horizontalRecyclerAdapter.length; i++) {
            if (horizontalRecyclerAdapter[i] != null)
                horizontalRecyclerAdapter[i].notifyDataSetChanged();
        }

        if (calendarRecyclerAdapter != null)
            calendarRecyclerAdapter.notifyDataSetChanged();
        if (populerWallRecyclerAdapter != null)
            populerWallRecyclerAdapter.notifyDataSetChanged();
        if (popularIconRecyclerAdapter != null) {
            popularIconRecyclerAdapter.notifyDataSetChanged();
            // Besides rebinding, the popular icon adapter reapplies its per-item sample visibility
            // state, which can change while another screen is in front.
            popularIconRecyclerAdapter.ReflectSampleVisibilityStateAll();
        }
        if (musicWidgetItemRecyclerAdapter != null) {
            musicWidgetItemRecyclerAdapter.notifyDataSetChanged();
        }

        // isInMultiWindowMode exists only from API 24, hence the version guard. In multi-window
        // mode the display metrics can differ from those used at creation, so resetLayout
        // recomputes all sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (this.isInMultiWindowMode()) {
                // マルチウィンドウモード中の処理
                LogUtil.d(TAG, "マルチウィンドウモード中です。");
                resetLayout();
            } else {
                // マルチウィンドウモードではない場合の処理
                LogUtil.d(TAG, "マルチウィンドウモードではない。");
            }
        }
    }

    /**
     * Lets the default handling run first, then clears the static active flag and tells the side
     * menu that back was pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isActive = false;
        menuView.tapBackButton();
    }

    /**
     * Recomputes every size from the new display metrics through resetLayout, instead of
     * rebuilding the sections.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChangedが呼ばれた");
        resetLayout();
    }

    /**
     * Mirrors onCreate: both active flags are cleared and PaymentPlugin is terminated, pairing the
     * initialize call made with this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        AppDelegate.getInstance().isAppActive = false;
        PaymentPlugin.getInstance().terminate();
    }

    /**
     * Builds the whole page in a fixed order. It reads the launch flags, inflates the layout,
     * initializes payment, finds the views the sections need, creates the menu, builds every
     * section, and finally starts either the first-launch sequence or the login prompt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent recvIntent = getIntent();
        // Both flags default to true when the extra is missing. A launch without extras therefore
        // hides ranking and calendar and skips the review and login prompts.
        isStopBilling = recvIntent.getBooleanExtra("isStopBilling", true);
        isAfterLastYear = recvIntent.getBooleanExtra("isAfterLastYear", true);
        isActive = true;
        AppDelegate.getInstance().isAppActive = true;
        // The content view must be set before any findViewById below and before any section is
        // built.
        setContentView(R.layout.activity_top);
        PaymentPlugin.getInstance().initialize(this);
        // Locking to portrait keeps widthPixels, and therefore screenRate, fixed for the normal
        // single-window case.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setIsCheckMemory(false);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        if (contentPages == null) {
            contentPages = new int[3];
        }
        for (int i = 0; i < 3; i++) {
            contentPages[i] = 1;
        }

        isExamExist = recvIntent.getBooleanExtra("isExamExist", false);

        // Must be found before collectionView(SectionBanner1), which calls setBanner on it, and
        // before resetLayout reads its page indicator.
        scrollBanner = (ScrollBanner) findViewById(R.id.top_scrollbanner);

        Resources resources = getResources();
        metrics = resources.getDisplayMetrics();
        // Length SECTION_HORIZON_MAX + 1, which is 4. The slots are filled later by
        // collectionView, and slot 3 may stay null.
        horizontalRecyclerAdapter = new HorizontalScrollAdapter[SECTION_HORIZON_MAX+1];
        // For example, a width of 720 px gives 2.25, so a 180-unit list height becomes 405 px.
        screenRate = metrics.widthPixels / 320.0f;

        // menuViewをセットする
        if (menuView == null) {
            menuView = new TopMenuView(this,screenRate, metrics.heightPixels);
            menuView.createMenuButton();
        }

        // Gives popWebView an instance from the start, so the permission and activity result
        // forwarding and the banner click handlers always have one to use.
        popWebView = new PopWebView(TopActivity.this,"");

        // 各セクション部分VIEW作成処理
        collectionView(TOP_ENUM.SectionTopHeader); // Header系
        // Must run before SectionBannerExam, because it parses topBannerArray from the launch
        // extra, and the exam banners are read from that object.
        collectionView(TOP_ENUM.SectionBanner1); // 上段バナー
        collectionView(TOP_ENUM.SectionNews); // ニュース
        collectionView(TOP_ENUM.SectionArrivals); // 新着
        collectionView(TOP_ENUM.SectionBanner3); // 色紙壁紙ダウンロード部分バナー
        collectionView(TOP_ENUM.SectionBannerExam); // 検定バナー部分
        /**
         * 中段バナー設置部分
         */
        collectionView(TOP_ENUM.SectionBanner2); // 中段バナー
        collectionView(TOP_ENUM.SectionBanner4); // 下部バナー
        collectionView(TOP_ENUM.SectionPickup); // 壁紙とアイコンパック
        collectionView(TOP_ENUM.SectionWorkList); // もっと見るボタン部分
        collectionView(TOP_ENUM.SectionCalendar); // 公開カレンダー
        collectionView(TOP_ENUM.SectionMusicWidget); // 音楽プレイヤー
        collectionView(TOP_ENUM.SectionRanking);
        collectionView(TOP_ENUM.SectionIconPack);
        collectionView(TOP_ENUM.SectionPopularWall);
        collectionView(TOP_ENUM.SectionPopularIcon);
        collectionView(TOP_ENUM.SectionCopyright);

        // Created after the sections; the header's stamp button reaches it only at click time, so
        // this order is enough.
        stampCardView = new StampCardView(this, metrics.heightPixels, screenRate);

        isConnect = false;

        isOpenAppIntroView = false;
        isFirst = recvIntent.getBooleanExtra("isFirst", false);
        LogUtil.d(TAG, "isFirst = " + String.valueOf(isFirst));

        // 初回起動時のみ処理
        if (isFirst == true) {
            isOpenAppIntroView = true;
            // アプリ内紹介画面の表示と表示完了時に利用規約確認の表示
            AppIntroductionView appIntroductionView = new AppIntroductionView(this, new AppIntroductionView.AppIntroductionDelegate() {
                @Override
                public void onFinish() {
                    isOpenAppIntroView = false;
                    if (confirmTermsPop == null) {
                        confirmTermsPop = new ConfirmTermsOfServicePopView(TopActivity.this, new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                            @Override
                            public void onResult(boolean isAgreePrivacy) {
                                if (isStopBilling == false) {
                                    loginDialog();
                                }
                            }
                        });
                    }

                    confirmTermsPop.show();

                }
            });
            appIntroductionView.setViewToWindowManager();
        } else {
            // On later launches the login prompt is requested directly. loginDialog itself
            // decides, from a saved date, whether enough time has passed to show it.
            if (isStopBilling == false) {
                loginDialog();
            }
        }

    }
    /**
     * Forwards permission results to the current popup web view, which may have asked for them
     * from inside a page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(popWebView != null){
            popWebView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Forwards activity results to the current popup web view, which may have started another
     * activity such as a file picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (popWebView != null) {
            popWebView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Recomputes screenRate from the current display metrics and resizes every width-dependent
     * view in place, using the same formulas the sections used when they were built. It is called
     * from onConfigurationChanged and from onRestart in multi-window mode.
     */
    private void resetLayout() {
        Resources resources = getResources();
        metrics = resources.getDisplayMetrics();
        screenRate = metrics.widthPixels / 320.0f;
        menuView.setMenuHeight(this);
        menuView.resetStampLayout();

        stampCardView.changeLayout(this, metrics.heightPixels, screenRate);


        LogUtil.d(TAG, "width:" + metrics.widthPixels + " height:" + metrics.heightPixels + " density:" + metrics.density);


        // もっと見るボタン,音楽プレイヤーもっと見るボタンのレイアウト幅と高さの設定
        for (int x = 0; x < 2; x++) {
            int id = R.id.top_more_button;
            if (x == 1) {
                id = R.id.music_widget_more_button;
            }
            Button button = (Button) findViewById(id);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            layoutParams.width = (int) (screenRate * 165.0f);
            layoutParams.height = (int) (screenRate * 36.0f);
            button.setLayoutParams(layoutParams);
            button.setPadding(0, 0, 0, (int) (screenRate * 2.0f));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenRate * 18.0f);
        }

        // Centers the 40-unit open/close image with a left margin of half the screen width minus
        // half its own width. At 1080 px and 3.375 that is 540 − 67.5, truncated to 472 px.
        ImageView button = (ImageView) findViewById(R.id.top_open_close_image);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (screenRate * 40.0f), (int) (screenRate * 40.0f));
        layoutParams.setMargins((int) ((metrics.widthPixels / 2) - (screenRate * 40.0f / 2.0f)), 0, 0, 0);
        button.setLayoutParams(layoutParams);

        /**
         * スクロールバナー部分
         */
        if (scrollBanner.pageIndicator != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, (int) ((float) metrics.widthPixels * 0.55f - ImageUtil.dpToPx(this, 15)), 0, 0);
            scrollBanner.pageIndicator.setLayoutParams(params);
        }

        // The banner strip and each banner image are resized to full width by 0.55 of the width,
        // and every child is assumed to be a CachedImageView.
        LinearLayout viewFlipper = (LinearLayout) findViewById(R.id.banner_top_swipescroll);
        viewFlipper.setLayoutParams(new FrameLayout.LayoutParams(metrics.widthPixels, (int) ((float) metrics.widthPixels * 0.55f)));
        scrollBanner.ivWidth = metrics.widthPixels;

        for (int i = 0; i < viewFlipper.getChildCount(); i++) {
            CachedImageView scrollImage = (CachedImageView) viewFlipper.getChildAt(i);
            scrollImage.setLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels, (int) ((float) metrics.widthPixels * 0.55f)));
            scrollImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // moveNextItem(1) is called only when at least one banner image exists.
        if (viewFlipper.getChildCount() != 0) {
            scrollBanner.moveNextItem(1);
        }

        /**
         * お知らせ部分
         */
        NewsView newsText = (NewsView) findViewById(R.id.news_bar_text);
        newsText.resetNewsMetrics(metrics);

        /**
         * 中段バナー設置部分
         */
        reloadCenterBannerImages(centerBannerArray);
        /**
         * 下段バナー設置部分
         */
        reloadBottomBannerImages(bottomBannerArray);

        // Only adapters that already hold items refresh their layout. Empty or uncreated lists are
        // left for their own loading to size.
        for (int i = 0; i < horizontalRecyclerAdapter.length; i++) {
            if (horizontalRecyclerAdapter[i] != null) {
                if (horizontalRecyclerAdapter[i].getItemCount() > 0) {
                    horizontalRecyclerAdapter[i].refreshLayout(screenRate);

                }
            }
        }

        // ランキング
        RecyclerView horizontalRecyclerView;
        // The three horizontal lists get 185 units of height here, while collectionView gave them
        // 180 at creation. At 3.375 this is 624 px.
        horizontalRecyclerView = (RecyclerView) findViewById(R.id.ranking_recycler_view);
        horizontalRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (185.0f * screenRate)));

        // 新着
        horizontalRecyclerView = (RecyclerView) findViewById(R.id.arrival_recycler_view);
        horizontalRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (185.0f * screenRate)));

        // アイコンパック
        horizontalRecyclerView = (RecyclerView) findViewById(R.id.icon_pack_recycler_view);
        horizontalRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (185.0f * screenRate)));

        // 壁紙とアイコンパックタイトル部分
        horizontalRecyclerView = (RecyclerView) findViewById(R.id.wallpaper_icon_recycler_view);
        // The cast applies before multiplying by four. At 3.375, 180 × 3.375 becomes 607, giving
        // 2428 px for the pickup grid.
        horizontalRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (screenRate * 180.0f) * 4));
        // getHeight still reports the size from the last layout pass, because the new layout
        // params take effect only on the next pass.
        LogUtil.d(TAG, "アイコンパックのheight : " + horizontalRecyclerView.getHeight());


        // Local copies point to the same adapters as the fields. The 90 and 160 passed below are
        // the same values these adapters were built with.
        CalendarRecyclerAdapter calendarRecyclerAdapter;
        calendarRecyclerAdapter = this.calendarRecyclerAdapter;
        if (calendarRecyclerAdapter != null) {
            calendarRecyclerAdapter.refreshLayout(screenRate, 90.0f, 160.0f);
        }

        PopulerWallAdapter populerWallRecyclerAdapter;
        populerWallRecyclerAdapter = this.populerWallRecyclerAdapter;
        if (populerWallRecyclerAdapter != null) {
            populerWallRecyclerAdapter.refreshLayout(screenRate, 90.0f, 160.0f);
        }

        PopularIconImageAdapter popularIconRecyclerAdapter;
        popularIconRecyclerAdapter = this.popularIconRecyclerAdapter;
        if (popularIconRecyclerAdapter != null) {
            popularIconRecyclerAdapter.refreshLayout(screenRate);
        }

        MusicWidgetItemViewAdapter m = musicWidgetItemRecyclerAdapter;
        if (m != null) {
            // Uses the same 290 and 230 values the music widget adapter was built with in
            // collectionView.
            m.refreshLayout(screenRate, 290.0f, 230.0f);
        }
        // Same padding rule as SectionCopyright: a quarter of the width, capped at 128 dp, minus
        // 10 dp. At 1080 px and density 3.0 that is min(270, 384) − 30 = 240 px.
        CopyrightView headerText = (CopyrightView) findViewById(R.id.copyright_header);
        int headerViewSize = (int) ((float) metrics.widthPixels * 0.25f);
        if (headerViewSize >= ImageUtil.dpToPx(this, 128)) {
            headerViewSize = ImageUtil.dpToPx(this, 128);
        }
        int offset = ImageUtil.dpToPx(this, 10);
        headerText.setPadding(0, 0, 0, headerViewSize - offset);


    }


    /**
     * Restyles the center banner views that setCenterBanner already built, without creating any.
     * Child i is taken to belong to row i. This holds because setCenterBanner adds exactly one
     * child for each size-0 or size-1 row, including hidden ones. Rows of any other size are
     * skipped here and add no child there.
     */
    private void reloadCenterBannerImages(JSONArray jsonAry) {
        if (jsonAry == null) {
            LogUtil.d(TAG, "CenterBanner reloadCenterBannerImages null : ");
            return;
        }

        LogUtil.d(TAG, "CenterBanner jsonAry : " + jsonAry);

        LinearLayout centerBannerLayout = (LinearLayout) findViewById(R.id.center_banner_layout);


        int jsonArrayLength = jsonAry.length();
        LogUtil.d(TAG, "jsonAry.length() : " + jsonArrayLength);
        for (int i = 0; i < jsonArrayLength; i++) {

            try {
                LinearLayout.LayoutParams params;
                JSONObject centerBanner;
                // The first "data" element is read for every row. Half-width rows read it again,
                // along with the second element, inside their loop.
                centerBanner = jsonAry.getJSONObject(i).getJSONArray("data").getJSONObject(0);
                HashMap<String, String> hashMap = new HashMap<String, String>();

                // 0:全幅バナー
                if (jsonAry.getJSONObject(i).getInt("size") == 0) {
                    // A row without a matching child view is skipped, for example when the stored
                    // array has more rows than the layout.
                    CachedImageView iv = (CachedImageView) centerBannerLayout.getChildAt(i);
                    if (iv == null) {
                        continue;
                    }
                    // URLを解析する
                    String backImageUrl = null;
                    // The URL's query is split on "&" and then on "=". Only a part that splits
                    // into exactly two pieces keeps its value; anything else maps its first piece
                    // to an empty string. For example "a=1&odabg" gives {a=1, odabg=""}, and
                    // "k=v=w" gives {k=""}. Other schemes leave the map empty.
                    try {
                        Uri uri = Uri.parse(centerBanner.getString("url"));
                        LogUtil.d(TAG, "centerBanner url == " + uri.toString());
                        String scheme = uri.getScheme();
                        LogUtil.d(TAG, "centerBanner scheme == " + scheme);
                        if (scheme != null) {
                            if (scheme.equals("g-kisekaejump")) {
                                String query = uri.getQuery();
                                if (query != null) {
                                    String[] queryArray = query.split("&");
                                    int queryLength = queryArray.length;
                                    if (queryLength > 0) {
                                        for (int x = 0; x < queryLength; x++) {
                                            String[] keyAndValue = queryArray[x].split("=");
                                            int keyValueLength = keyAndValue.length;
                                            if (keyValueLength == 2) {
                                                hashMap.put(keyAndValue[0], keyAndValue[1]);
                                            } else { // valueがない場合は空文字
                                                hashMap.put(keyAndValue[0], "");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        backImageUrl = centerBanner.getString("file");
                        LogUtil.d(TAG, "centerBanner fileUrl : " + centerBanner.getString("file"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A row whose query has the "odabg" key shows the bundled special wallpaper
                    // image while the banner is visible, and is hidden otherwise. It never loads
                    // its "file" URL.
                    if (hashMap.containsKey("odabg")) {
                        LogUtil.d(TAG, "centerBanner : odabg");
                        if (isWallPaperBannerVisible) {
                            iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.odasensei_sign_banner));
                        } else {
                            iv.setVisibility(View.GONE);
                        }
                        LogUtil.d(TAG, "centerBanner isWallPaperBannerVisible : " + String.valueOf(isWallPaperBannerVisible));
                    } else {
                        CmdBannerImg param = new CmdBannerImg();
                        param.setParam(backImageUrl);
                        iv.setUrl(backImageUrl, param);
                    }

                    // Full-width rows span the screen with a bottom margin of 10 units and side
                    // padding of 5 units. At 3.375 that is 33 px and 16 px.
                    int width = getResources().getDisplayMetrics().widthPixels;
                    params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, (int) (10.0f * screenRate));
                    iv.setLayoutParams(params);
                    iv.setPadding((int) (5.0f * screenRate), 0, (int) (5.0f * screenRate), 0);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setAdjustViewBounds(true);
                }
                // 1:ハーフバナー2枚
                else if (jsonAry.getJSONObject(i).getInt("size") == 1) {
                    LinearLayout innerLayout = (LinearLayout) centerBannerLayout.getChildAt(i);
                    if (innerLayout == null) {
                        continue;
                    }
                    // Each half-width row holds two image views inside an inner LinearLayout. Each
                    // one gets its own URL parse, image and sizing.
                    for (int x = 0; x < 2; x++) {
                        centerBanner = jsonAry.getJSONObject(i).getJSONArray("data").getJSONObject(x);
                        LogUtil.d(TAG, "centerBanner ハーフ == " + centerBanner);
                        // URLを解析する
                        Uri uri = Uri.parse(centerBanner.getString("url"));
                        LogUtil.d(TAG, "centerBanner ハーフ uri == " + uri.toString());
                        String scheme = uri.getScheme();
                        LogUtil.d(TAG, "centerBanner ハーフ scheme == " + scheme);

                        // Cleared for each half so an "odabg" key on the first image cannot mark
                        // the second one.
                        hashMap.clear();
                        if (scheme != null) {
                            if (scheme.equals("g-kisekaejump")) {
                                String query = uri.getQuery();
                                if (query != null) {
                                    String[] queryArray = query.split("&");
                                    int queryLength = queryArray.length;
                                    if (queryLength > 0) {
                                        for (int q = 0; q < queryLength; q++) {
                                            String[] keyAndValue = queryArray[q].split("=");
                                            int keyValueLength = keyAndValue.length;
                                            if (keyValueLength == 2) {
                                                hashMap.put(keyAndValue[0], keyAndValue[1]);
                                            } else { // valueがない場合は空文字
                                                hashMap.put(keyAndValue[0], "");
                                            }
                                        }

                                    }
                                }
                            }
                        }

                        String backImageUrl = centerBanner.getString("file");
                        LogUtil.d(TAG, "centerBanner ハーフ fileUrl : " + backImageUrl);
                        CachedImageView iv = (CachedImageView) innerLayout.getChildAt(x);

                        if (iv == null) {
                            continue;
                        }
                        if (hashMap.containsKey("odabg")) {
                            LogUtil.d(TAG, "centerBanner ハーフ : odabg");
                            if (isWallPaperBannerVisible) {
                                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.odasensei_sign_banner));
                            } else {
                                iv.setVisibility(View.GONE);
                            }
                        } else if (!backImageUrl.equals("")) {

                            CmdBannerImg param = new CmdBannerImg();
                            param.setParam(backImageUrl);
                            iv.setUrl(backImageUrl, param);
                        }
                        // Each half is half the width minus 2.5 units. At 1080 px and 3.375 that
                        // is 540 − 8.4375, truncated to 531 px, with only left padding.
                        int width = metrics.widthPixels / 2;
                        double v = screenRate;
                        width = (int) (width - (2.5 * v));
                        params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, (int) (10.0f * screenRate));
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        iv.setLayoutParams(params);
                        iv.setPadding((int) (5.0f * screenRate), 0, 0, 0);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setAdjustViewBounds(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Bottom banner counterpart of reloadCenterBannerImages, with the same child-per-row rule. It
     * has no special wallpaper branch, so every full-width row loads its "file" URL, and empty
     * half-width files are skipped.
     */
    private void reloadBottomBannerImages(JSONArray jsonAry) {
        if (jsonAry == null) {
            LogUtil.d(TAG, "reloadCenterBannerImages jsonAryがnull");
            return;
        }

        LogUtil.d(TAG, "reloadBottomBannerImages jsonAry:" + jsonAry);

        LinearLayout bottomBannerLayout = (LinearLayout) findViewById(R.id.bottom_banner_layout);

        int jsonArrayLength = jsonAry.length();
        LogUtil.d(TAG, "reloadBottomBannerImages jsonAry.length() : " + jsonArrayLength);
        for (int i = 0; i < jsonArrayLength; i++) {
            LinearLayout.LayoutParams params;
            JSONObject bottomBanner;
            try {
                bottomBanner = jsonAry.getJSONObject(i).getJSONArray("data").getJSONObject(0);
                HashMap<String, String> hashMap = new HashMap<String, String>();

                // 0:全幅バナー
                if (jsonAry.getJSONObject(i).getInt("size") == 0) {
                    CachedImageView iv = (CachedImageView) bottomBannerLayout.getChildAt(i);
                    if (iv == null) {
                        continue;
                    }
                    String backImageUrl = null;
                    try {
                        Uri uri = Uri.parse(bottomBanner.getString("url"));
                        String scheme = uri.getScheme();

                        if (scheme != null) {
                            if (scheme.equals("kisekaejump")) {
                                String query = uri.getQuery();
                                if (query != null) {
                                    String[] queryArray = query.split("&");
                                    int queryLength = queryArray.length;
                                    if (queryLength > 0) {
                                        for (int q = 0; q < queryLength; q++) {
                                            String[] keyAndValue = queryArray[q].split("=");
                                            int keyValueLength = keyAndValue.length;
                                            if (keyValueLength == 2) {
                                                hashMap.put(keyAndValue[0], keyAndValue[1]);
                                            } else { // valueがない場合は空文字
                                                hashMap.put(keyAndValue[0], "");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        backImageUrl = bottomBanner.getString("file");
                        LogUtil.d(TAG, "reloadBottomBannerImages url:" + uri.toString() + "  fileUrl:" + bottomBanner.getString("file") + "  scheme:" + scheme);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    CmdBannerImg param = new CmdBannerImg();
                    param.setParam(backImageUrl);
                    iv.setUrl(backImageUrl, param);

                    int width = getResources().getDisplayMetrics().widthPixels;
                    params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, (int) (10.0f * screenRate));
                    iv.setLayoutParams(params);
                    iv.setPadding((int) (5.0f * screenRate), 0, (int) (5.0f * screenRate), 0);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setAdjustViewBounds(true);
                }
                // 1:ハーフバナー2枚
                else if (jsonAry.getJSONObject(i).getInt("size") == 1) {
                    LinearLayout innerLayout = (LinearLayout) bottomBannerLayout.getChildAt(i);
                    if (innerLayout == null) {
                        continue;
                    }
                    for (int x = 0; x < 2; x++) {
                        bottomBanner = jsonAry.getJSONObject(i).getJSONArray("data").getJSONObject(x);
                        LogUtil.d(TAG, "reloadBottomBannerImages ハーフ == " + bottomBanner);
                        // URLを解析する
                        Uri uri = Uri.parse(bottomBanner.getString("url"));
                        String scheme = uri.getScheme();
                        String backImageUrl;
                        if (scheme != null) {
                            if (scheme.equals("kisekaejump")) {
                                String query = uri.getQuery();
                                if (query != null) {
                                    String[] queryArray = query.split("&");
                                    int queryLength = queryArray.length;
                                    if (queryLength > 0) {
                                        for (int q = 0; q < queryLength; q++) {
                                            String[] keyAndValue = queryArray[q].split("=");
                                            int keyValueLength = keyAndValue.length;
                                            if (keyValueLength == 2) {
                                                hashMap.put(keyAndValue[0], keyAndValue[1]);
                                            } else { // valueがない場合は空文字
                                                hashMap.put(keyAndValue[0], "");
                                            }
                                        }

                                    }
                                }
                            }
                        }

                        backImageUrl = bottomBanner.getString("file");
                        LogUtil.d(TAG, "reloadBottomBannerImages ハーフ uri:" + uri.toString() + "  fileUrl:" + backImageUrl + "  scheme:" + scheme);
                        CachedImageView iv = (CachedImageView) innerLayout.getChildAt(x);

                        if (iv == null) {
                            continue;
                        }

                        // An empty "file" value leaves the half image as it is.
                        if (!backImageUrl.equals("")) {

                            CmdBannerImg param = new CmdBannerImg();
                            param.setParam(backImageUrl);
                            iv.setUrl(backImageUrl, param);
                        }

                        int width = metrics.widthPixels / 2;
                        double v = screenRate;
                        width = (int) (width - (2.5 * v));
                        params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, (int) (10.0f * screenRate));
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        iv.setLayoutParams(params);
                        iv.setPadding((int) (5.0f * screenRate), 0, 0, 0);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setAdjustViewBounds(true);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //引っ張って更新を読み込む
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            LogUtil.d(TAG, "データ更新(再取得)開始");
            refreshExamArrivals();
        }
    };

    /**
     * The final link of the refresh chain. It reloads the list sections and then stops the
     * pull-to-refresh spinner.
     */
    private void refreshContents() {
        LogUtil.d(TAG, "コンテンツデータの再取得");

        LogUtil.d(TAG, "horizontalRecyclerAdapter.length = " + horizontalRecyclerAdapter.length);

        int maxSize = horizontalRecyclerAdapter.length;
        // Slots 0 to 2 are refreshed without a null check and even when offline. onCreate always
        // fills them, because the arrivals, ranking and icon pack sections do not check
        // connectivity.
        for (int i = 0; i < maxSize - 1; i++) {
           horizontalRecyclerAdapter[i].refreshContents();
        }

        // インターネット接続しているかチェック
        if (NetWorkCheck.isNetWorkConnect(getApplicationContext())) {
            if (horizontalRecyclerAdapter[maxSize - 1] != null)
                horizontalRecyclerAdapter[maxSize - 1].refreshContents();
            else
                collectionView(TOP_ENUM.SectionPickup);

            // カレンダー
            if (calendarRecyclerAdapter != null)
                calendarRecyclerAdapter.refreshContents();
            else
                collectionView(TOP_ENUM.SectionCalendar);

            // 人気の壁紙
            if (populerWallRecyclerAdapter != null)
                populerWallRecyclerAdapter.refreshContents();
            else
                collectionView(TOP_ENUM.SectionPopularWall);


            // 人気のアイコン
            if (popularIconRecyclerAdapter != null)
                popularIconRecyclerAdapter.refreshContents();
            else
                collectionView(TOP_ENUM.SectionPopularIcon);



            if (musicWidgetItemRecyclerAdapter != null) {
                musicWidgetItemRecyclerAdapter.refreshContent();
            } else
                collectionView(TOP_ENUM.SectionMusicWidget);
        }

        // 引っ張って更新のクルクル終了
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * 配信されている検定を再取得する部分
     */
    private void refreshExamArrivals() {
        // First link after the pull gesture. It resets the shared exam data, requests the exam
        // list, and updates isExamExist and UserData examData. It always continues to
        // refreshExamGetArrivals, even after an error.
        LogUtil.d(TAG, "検定データ再取得");

        // 検定バナーデータの初期化
        UserData.getInstance().examData = new JSONArray();
        // The shared exam list is emptied before the request, so readers see an empty list rather
        // than stale items while it is pending or after it fails.
        CmdExamArrivals param = new CmdExamArrivals();
        param.setList();
        NetworkManager.getInstance().connect(param, new ResponseCallback() {
            @Override
            public void response(Object data, boolean error) {
                if (!error) {
                    LogUtil.d(TAG, "refreshExamArrivals data = " + data.toString());
                    JSONArray json = (JSONArray) data;
                    // num stays 0 when the "num" field cannot be read, so a malformed response
                    // counts as having no exams.
                    int num = 0;

                    try {
                        num = json.getJSONObject(0).getInt("num");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogUtil.d(TAG, String.format("配信中の検定数 = %d", num));

                    if (num > 0) {
                        isExamExist = true;

                        try {
                            UserData.getInstance().examData = json.getJSONObject(0).getJSONArray("list"); // 配信中の検定アイテムリスト
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        isExamExist = false;
                    }
                } else {
                    // On a failed request isExamExist keeps its previous value, and the exam data
                    // stays at the empty array set above.
                    LogUtil.d(TAG, "refreshExamArrivals error = true");
                }
                LogUtil.d(TAG, "isExamExist = " + String.valueOf(isExamExist));

                refreshExamGetArrivals();

            }
        });
    }

    /**
     * バナー情報取得再接続部分
     */
    private void refreshTopBanner() {
        // Fetches the top scroll banners and rebuilds the scroll banner when the request succeeds.
        // It always continues to connectCenterBannerList, success or failure.
        LogUtil.d(TAG, "バナーリストデータ再取得");
        CmdBannerList param = new CmdBannerList();
        NetworkManager.getInstance().connect(param, new ResponseCallback() {
            @Override
            public void response(Object data, boolean error) {
                // Cleared before the error check, so after a failed request topBannerArray is
                // null. setExamBanner and the scroll banner rebuild in onRestart then get null.
                topBannerArray = null;
                if (!error) {
                    topBannerArray = (JSONObject) data;
                    LogUtil.d(TAG, "topBannerArray data  = " + data);
                    LogUtil.d(TAG, "topBannerArray = " + topBannerArray.toString());

                    // The scroll banner gets the current special wallpaper name and popup web view
                    // before it rebuilds, so its click handlers use them.
                    scrollBanner.wallPaperParamName = wallPaperParamName;
                    scrollBanner.popWebView = popWebView;
                    scrollBanner.resetBannerLayout(TopActivity.this, topBannerArray);
                }
                // 中段バナー取得
                connectCenterBannerList();
            }
        });
    }

    // 中段バナー用接続
    private void connectCenterBannerList() {
        // Fetches the center banner rows. On success it stores element 0 of the response and hands
        // off to connectWallBannerLimitDate, which builds the views. On failure the stored rows
        // and views are left as they were. Either way it goes on to the bottom banners, so the two
        // builds run side by side.
        LogUtil.d(TAG, "中段バナーの再取得");
        CmdBannerList param = new CmdBannerList();
        param.setNewFlag();
        NetworkManager.getInstance().connect(param, new ResponseCallback() {
            @Override
            public void response(Object data, boolean error) {
                if (!error) {
                    LogUtil.d(TAG, "connectCenterBannerList\ndata = "+data);
                    try {
                        centerBannerArray = ((JSONArray)data).getJSONArray(0);
                        LogUtil.d(TAG, "connectCenterBannerList\ncenterBannerArray = "+centerBannerArray);
                        connectWallBannerLimitDate();

                    } catch (JSONException e) {
                        // When element 0 is not an array, the stored rows become null.
                        // connectWallBannerLimitDate still clears the center layout, and
                        // setCenterBanner then returns without adding anything, so the section
                        // ends up empty.
                        centerBannerArray = null;
                        connectWallBannerLimitDate();
                        e.printStackTrace();
                    }
                }
                connectBottomBannerList();
            }
        });
    }

    private void connectBottomBannerList() {
        // Fetches the bottom banner rows and rebuilds that section, then always continues to
        // refreshNews.
        LogUtil.d(TAG, "下段バナーの再取得");
        final LinearLayout layout = (LinearLayout) findViewById(R.id.bottom_banner_layout);
        // The section is emptied before the request. A failed request or an unreadable response
        // therefore leaves it empty, since setBottomBanner returns at once for null rows.
        layout.removeAllViews();
        CmdBannerList param = new CmdBannerList();
        param.setBottomFlag();
        NetworkManager.getInstance().connect(param, new ResponseCallback() {
            @Override
            public void response(Object data, boolean error) {
                if (!error) {
                    LogUtil.d(TAG, "connectBottomBannerList\ndata = "+data);
                    try {
                        bottomBannerArray = ((JSONArray)data).getJSONArray(0);
                        LogUtil.d(TAG, "connectBottomBannerList\nbottomBannerArray = "+bottomBannerArray);
                        setBottomBanner(bottomBannerArray, layout);
                    } catch (Exception e) {
                        bottomBannerArray = null;
                        setBottomBanner(bottomBannerArray, layout);
                        e.printStackTrace();
                    }
                }
                refreshNews();
            }
        });
    }

    /**
     * Second exam link. It requests the exam list again and also updates the exam banner area: it
     * builds banners when exams exist and clears them when none do. It always continues to
     * refreshTopBanner.
     */
    private void refreshExamGetArrivals() {
        LogUtil.d(TAG, "検定バナーの再取得");

        // 検定バナーデータの初期化
        UserData.getInstance().examData = new JSONArray();
        CmdExamArrivals param = new CmdExamArrivals();
        param.setList();
        NetworkManager.getInstance().connect(param, new ResponseCallback() {
            @Override
            public void response(Object data, boolean error) {
                if (!error) {
                    LogUtil.d(TAG, "Re: connectExamGetArrivals " + data.toString());
                    JSONArray json = (JSONArray) data;
                    int num = 0;

                    try {
                        num = json.getJSONObject(0).getInt("num");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogUtil.d(TAG, String.format("配信中の検定数 = %d", num));
                    if (num > 0) {
                        isExamExist = true;

                        try {
                            UserData.getInstance().examData = json.getJSONObject(0).getJSONArray("list"); // 配信中の検定アイテムリスト
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        isExamExist = false;
                        // With no exams, both the shared list and the exam banner views are
                        // cleared, so no banner remains for an exam that has ended.
                        UserData.getInstance().examData = new JSONArray();
                        ((LinearLayout) findViewById(R.id.exam_banner_layout)).removeAllViews();
                    }
                    LogUtil.d(TAG, "Re: isExamExist == " + String.valueOf(isExamExist));
                    // 配信中に検定がある場合のバナー処理
                    if (isExamExist) {
                        // Runs before refreshTopBanner, so it uses the topBannerArray from launch
                        // or from the previous refresh, not the one about to be fetched.
                        setExamBanner(topBannerArray);
                    }
                } else {
                    LogUtil.d(TAG, "Re: connectExamGetArrivals error = true");
                }
                refreshTopBanner();
            }
        });
    }

    /**
     * Fetches the news list, stores the server time it carries in UserData, and updates the news
     * bar only when the list was read. It always continues to refreshContents.
     */
    private void refreshNews() {
        LogUtil.d(TAG, "ニュースの再取得");
        // A local one-element array that the callback can assign. It shadows the newsArray field,
        // which this refresh never updates.
        final JSONArray[] newsArray = {null};

        CmdNewsList param = new CmdNewsList();
        NetworkManager.getInstance().connect(param, new ResponseCallback() {
            @Override
            public void response(Object data, boolean error) {
                if (!error) {
                    try {
                        newsArray[0] = ((JSONArray)data).getJSONArray(0);
                        LogUtil.d(TAG, "再取得されたニュースデータ = " + newsArray[0].toString());

                        // 取得したサーバー時刻を設定する
                        String nowTime = ((JSONArray)data).getJSONObject(1).getString("server_time");
                        // Element 1 of the news response carries the server's current time, which
                        // is handed to UserData for other screens to use.
                        UserData.getInstance().setNowTime(nowTime);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    LogUtil.d(TAG, "connectNews " + data.toString());
                } else {
                    LogUtil.d(TAG, "connectNews error = true");
                }
                // When the news request fails or cannot be read, the bar keeps its current text.
                NewsView newsText = (NewsView) findViewById(R.id.news_bar_text);
                if (newsArray[0] != null)
                    newsText.setUpView(newsArray[0]);
                // The last network step, which leads to refreshContents and so stops the spinner.
                refreshContents();
            }
        });
    }


    // 特別壁紙バナー用ネットワーク接続メソッド
    private void connectWallBannerLimitDate() {
        // Decides whether the special wallpaper banner is shown by comparing the server time with
        // the banner's end date, then rebuilds the center banners from centerBannerArray. It is
        // called both from onCreate's SectionBanner2 and from the refresh chain.
        final LinearLayout layout = (LinearLayout) findViewById(R.id.center_banner_layout);
        // The center section is emptied before the request and filled only in the callback. If
        // reading the response fails, it stays empty.
        layout.removeAllViews();

        CmdBannerExtra param = new CmdBannerExtra();
        NetworkManager.getInstance().connect(param, new ResponseCallback() {
            @Override
            public void response(Object data, boolean error) {
                if (!error) {
                    try {
                        LogUtil.d(TAG, "特別壁紙バナーdata:" + data.toString());
                        String nowTime = "";
                        String limitDate = "";


                        // 終了日を過ぎていたら特別壁紙バナーを表示しない
                        nowTime = ((JSONArray)data).getJSONObject(1).getString("server_time");
                        LogUtil.d(TAG,"特別壁紙バナー サーバー時間 : "+nowTime);

                        // Element 0 carries both the end date ("finished_at") and the special
                        // wallpaper name. The name is also handed to the scroll banner right away.
                        limitDate = ((JSONArray)data).getJSONObject(0).getString("finished_at");
                        LogUtil.d(TAG,"特別壁紙バナーの終了日 : "+limitDate);
                        // 特別壁紙のパラメータを取得する
                        wallPaperParamName = ((JSONArray)data).getJSONObject(0).getString("name");
                        scrollBanner.wallPaperParamName = wallPaperParamName;

                        // Compares server time (first argument) with the end date (second). A
                        // result of 1 means the server time is past the end, so the banner is
                        // hidden. Equal times, and a date that cannot be parsed (DateComparison
                        // returns 0), both show it, as does any time before the end.
                        int compresultDate = DateComparison(nowTime,limitDate);

                        // 日付１の方が未来
                        if(compresultDate == 1)
                        {
                            LogUtil.d(TAG,"特別壁紙バナー 日付1は未来:"+compresultDate);

                            isWallPaperBannerVisible = false;
                        }
                        // 日付１と同じ
                        else if(compresultDate == 0)
                        {
                            LogUtil.d(TAG,"特別壁紙バナー 日付1は同じ:"+compresultDate);

                            isWallPaperBannerVisible = true;
                        }
                        // 日付１の方が過去
                        else
                        {
                            LogUtil.d(TAG,"特別壁紙バナー 日付1は過去:"+compresultDate);

                            isWallPaperBannerVisible = true;
                        }


                        // The center banners are built only after the flag and the name are set,
                        // because setCenterBanner reads both.
                        setCenterBanner(centerBannerArray, layout);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    LogUtil.d(TAG, "特別壁紙バナーの終了日取得エラー");
                    // A failed request hides the special banner but still builds every other
                    // center banner.
                    isWallPaperBannerVisible = false;
                    setCenterBanner(centerBannerArray, layout);
                }
            }
        });
    }


    // 検定バナーを設置する
    public void setExamBanner(JSONObject topBannerArray) {
        // Rebuilds the exam banner area from the "cat2" object of the top banner JSON. It does
        // nothing when that JSON is null or lacks "cat2" or its "file" array, and in that case
        // leaves the existing exam views in place.
        if(topBannerArray == null)
        {
            return;
        }
        int length;
        JSONObject jsonObjCat2;
        JSONArray cat2Array;
        try {
            LogUtil.d("検定バナーの設置 jsonObject == ", topBannerArray.toString());
            jsonObjCat2 = topBannerArray.getJSONObject("cat2");
            LogUtil.d("検定バナーの設置 jsonObjCat2== ", jsonObjCat2.toString());
            cat2Array = jsonObjCat2.getJSONArray("file");
            length = cat2Array.length();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        LinearLayout examBannerLayout = (LinearLayout) findViewById(R.id.exam_banner_layout);
        // Cleared only after the JSON has been read, so a malformed object keeps the previous
        // banners instead of an empty area.
        examBannerLayout.removeAllViews();
        BannerCallBack bannerCallBack = new BannerCallBack();
        bannerCallBack.popWebView = popWebView;
        // "urlscheme" is optional. When it is missing, each banner's click URI is parsed from an
        // empty string. optString also returns an empty string for an index past the end of the
        // array.
        JSONArray urlArray = jsonObjCat2.optJSONArray("urlscheme");
        for (int index = 0; index < length; index++) {
            String backImageUrl = cat2Array.optString(index);
            AspectRaitoImageView examImage = new AspectRaitoImageView(getApplicationContext());
            CmdBannerImg param = new CmdBannerImg();
            param.setParam(backImageUrl);
            examImage.setUrl(backImageUrl, param);
            examImage.setOnClickListener(bannerCallBack.getBannerCallback(this, Uri.parse(urlArray == null ? "" : urlArray.optString(index))));
            // Each exam banner is full width with a 10-unit bottom margin and 5-unit side padding,
            // and is stretched with FIT_XY inside those bounds.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, (int) (10.0f * screenRate));
            examImage.setLayoutParams(params);
            examImage.setPadding((int) (5.0f * screenRate), 0, (int) (5.0f * screenRate), 0);
            examImage.setScaleType(ImageView.ScaleType.FIT_XY);
            examBannerLayout.addView(examImage);
        }
    }

    /**
     * Builds the center banner views from scratch, one child per row: a single image for size 0
     * and a horizontal pair for size 1. It does nothing when the rows are null, and leaves the
     * existing views untouched in that case. Every image gets a click handler from one shared
     * BannerCallBack, which carries the special wallpaper name and the popup web view.
     */
    public void setCenterBanner(JSONArray jsonArrayCenter,LinearLayout centerBannerLayout) {
        if (jsonArrayCenter == null) {
            return;
        } else if (centerBannerLayout.getChildCount() > 0) {
            centerBannerLayout.removeAllViews();
        }

        BannerCallBack bannerCallBack = new BannerCallBack();
        bannerCallBack.wallPaperParamName = wallPaperParamName;
        bannerCallBack.popWebView = popWebView;



        LogUtil.d(TAG, "CenterBanner jsonAry : " + jsonArrayCenter);
        LinearLayout.LayoutParams params;
        JSONArray jsonAry = jsonArrayCenter;
        int jsonArrayLength = jsonAry.length();
        for (int i = 0; i < jsonArrayLength; i++) {
            try {
                JSONObject jsonObject;
                // Rows that fail to parse, or have a size other than 0 or 1, add no child.
                // reloadCenterBannerImages depends on this child-per-row layout.
                jsonObject = jsonAry.getJSONObject(i).getJSONArray("data").getJSONObject(0);
                HashMap<String, String> hashMap = new HashMap<String, String>();

                // 0:全幅バナー
                if (jsonAry.getJSONObject(i).getInt("size") == 0) {
                    Context contextBanner1 = getApplicationContext();
                    AspectRaitoImageView anotherImage = new AspectRaitoImageView(contextBanner1);
                    String backImageUrl = null;
                    // uri stays null when the row has no readable "url", and that null is passed
                    // to the click callback.
                    Uri uri = null;

                    try {
                        uri = Uri.parse(jsonObject.getString("url"));
                        LogUtil.d(TAG, "centerBanner url == " + uri.toString());
                        String scheme = uri.getScheme();
                        LogUtil.d(TAG, "centerBanner scheme == " + scheme);
                        if (scheme != null) {
                            if (scheme.equals("g-kisekaejump")) {
                                String query = uri.getQuery();
                                if (query != null) {
                                    String[] queryArray = query.split("&");
                                    int queryLength = queryArray.length;
                                    if (queryLength > 0) {
                                        for (int x = 0; x < queryLength; x++) {
                                            String[] keyAndValue = queryArray[x].split("=");
                                            int keyValueLength = keyAndValue.length;
                                            if (keyValueLength == 2) {
                                                hashMap.put(keyAndValue[0], keyAndValue[1]);
                                            } else { // valueがない場合は空文字
                                                hashMap.put(keyAndValue[0], "");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        backImageUrl = jsonObject.getString("file");
                        LogUtil.d(TAG, "centerBanner fileUrl : " + jsonObject.getString("file"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A hidden special wallpaper image is still added to the layout (as GONE).
                    // This keeps child indices aligned with row indices for
                    // reloadCenterBannerImages.
                    if (hashMap.containsKey("odabg")) {
                        LogUtil.d(TAG, "centerBanner : odabg");
                        if (isWallPaperBannerVisible) {
                            anotherImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.odasensei_sign_banner));
                            anotherImage.setOnClickListener(bannerCallBack.getBannerCallback(this, uri));
                        } else {
                            anotherImage.setVisibility(View.GONE);
                        }

                        LogUtil.d(TAG, "centerBanner isWallPaperBannerVisible : " + String.valueOf(isWallPaperBannerVisible));
                    } else {
                        CmdBannerImg param = new CmdBannerImg();
                        param.setParam(backImageUrl);
                        anotherImage.setUrl(backImageUrl, param);
                        anotherImage.setOnClickListener(bannerCallBack.getBannerCallback(this, uri));

                    }

                    int width = getResources().getDisplayMetrics().widthPixels;
                    params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, (int) (10.0f * screenRate));
                    anotherImage.setLayoutParams(params);
                    anotherImage.setPadding((int) (5.0f * screenRate), 0, (int) (5.0f * screenRate), 0);
                    anotherImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    centerBannerLayout.addView(anotherImage);


                } else if (jsonAry.getJSONObject(i).getInt("size") == 1) {// 1:ハーフバナー2枚
                    // Half-width rows get their own horizontal LinearLayout of full screen width,
                    // and each image in it is half the width minus 2.5 units.
                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams headlinearParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayout.setLayoutParams(headlinearParams);
                    for (int x = 0; x < 2; x++) {
                        jsonObject = jsonAry.getJSONObject(i).getJSONArray("data").getJSONObject(x);
                        // URLを解析する
                        Uri uri = Uri.parse(jsonObject.getString("url"));
                        String scheme = uri.getScheme();
                        String backImageUrl;
                        // Cleared for each half, so an "odabg" key on the first image does not
                        // mark the second one.
                        hashMap.clear();
                        if (scheme != null) {
                            if (scheme.equals("g-kisekaejump")) {
                                String query = uri.getQuery();
                                if (query != null) {
                                    String[] queryArray = query.split("&");
                                    int queryLength = queryArray.length;
                                    if (queryLength > 0) {
                                        for (int q = 0; q < queryLength; q++) {
                                            String[] keyAndValue = queryArray[q].split("=");
                                            int keyValueLength = keyAndValue.length;
                                            if (keyValueLength == 2) {
                                                hashMap.put(keyAndValue[0], keyAndValue[1]);
                                            } else { // valueがない場合は空文字
                                                hashMap.put(keyAndValue[0], "");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        backImageUrl = jsonObject.getString("file");
                        LogUtil.d(TAG, "centerBanner ハーフ fileUrl : " + backImageUrl);
                        LogUtil.d(TAG, "centerBanner ハーフ map\n" + hashMap);
                        Context contextBanner2 = getApplicationContext();
                        AspectRaitoImageView anotherImage3 = new AspectRaitoImageView(contextBanner2);

                        if (hashMap.containsKey("odabg")) {
                            LogUtil.d(TAG, "centerBanner ハーフ : odabg");
                            if (isWallPaperBannerVisible) {
                                anotherImage3.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.odasensei_sign_banner));
                                anotherImage3.setOnClickListener(bannerCallBack.getBannerCallback(this, uri));

                            } else {
                                anotherImage3.setVisibility(View.GONE);

                            }
                        } else if (!backImageUrl.equals("")) {

                            CmdBannerImg param = new CmdBannerImg();
                            param.setParam(backImageUrl);
                            anotherImage3.setUrl(backImageUrl, param);
                            anotherImage3.setOnClickListener(bannerCallBack.getBannerCallback(this, uri));
                        }
                        int width = getResources().getDisplayMetrics().widthPixels / 2;
                        double v = screenRate;
                        width = (int) (width - (2.5 * v));
                        params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, (int) (10.0f * screenRate));
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        anotherImage3.setLayoutParams(params);
                        anotherImage3.setPadding((int) (5.0f * screenRate), 0, 0, 0);
                        anotherImage3.setScaleType(ImageView.ScaleType.FIT_XY);
                        anotherImage3.setAdjustViewBounds(true);
                        linearLayout.addView(anotherImage3);
                    }
                    centerBannerLayout.addView(linearLayout);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bottom banner counterpart of setCenterBanner, using the same child-per-row layout and shared
     * click callback, but with no special wallpaper handling. A null array returns without
     * touching the existing views.
     */
    private void setBottomBanner(JSONArray jsonArrayBottom, LinearLayout bottomBannerLayout) {
        if (jsonArrayBottom == null)
            return;
        else if (bottomBannerLayout.getChildCount() > 0) {
            bottomBannerLayout.removeAllViews();
        }

        BannerCallBack bannerCallBack = new BannerCallBack();
        bannerCallBack.wallPaperParamName = wallPaperParamName;
        bannerCallBack.popWebView = popWebView;


        LogUtil.d(TAG, "setBottomBanner jsonAry : " + jsonArrayBottom);
        LinearLayout.LayoutParams params;
        JSONArray jsonAry = jsonArrayBottom;
        int jsonArrayLength = jsonAry.length();
        for (int i = 0; i < jsonArrayLength; i++) {
            try {
                JSONObject bottomBanner;
                bottomBanner = jsonAry.getJSONObject(i).getJSONArray("data").getJSONObject(0);
                HashMap<String, String> hashMap = new HashMap<String, String>();
                // 0:全幅バナー
                if (jsonAry.getJSONObject(i).getInt("size") == 0) {
                    // uri stays null when the row has no readable "url", and the click callback
                    // then receives null.
                    Uri uri = null;
                    Context contextBanner1 = getApplicationContext();
                    AspectRaitoImageView anotherImage2 = new AspectRaitoImageView(contextBanner1);
                    String backImageUrl = null;
                    try {
                        uri = Uri.parse(bottomBanner.getString("url"));
                        String scheme = uri.getScheme();
                        if (scheme != null) {
                            if (scheme.equals("kisekaejump")) {
                                String query = uri.getQuery();
                                if (query != null) {
                                    String[] queryArray = query.split("&");
                                    int queryLength = queryArray.length;
                                    if (queryLength > 0) {
                                        for (int q = 0; q < queryLength; q++) {
                                            String[] keyAndValue = queryArray[q].split("=");
                                            int keyValueLength = keyAndValue.length;
                                            if (keyValueLength == 2) {
                                                hashMap.put(keyAndValue[0], keyAndValue[1]);
                                            } else { // valueがない場合は空文字
                                                hashMap.put(keyAndValue[0], "");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        backImageUrl = bottomBanner.getString("file");
                        LogUtil.d(TAG, "setBottomBanner url:" + uri.toString() + "  scheme:" + scheme + "  fileUrl:" + bottomBanner.getString("file"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    CmdBannerImg param = new CmdBannerImg();
                    param.setParam(backImageUrl);
                    anotherImage2.setUrl(backImageUrl, param);
                    anotherImage2.setOnClickListener(bannerCallBack.getBannerCallback(this, uri));


                    int width = getResources().getDisplayMetrics().widthPixels;
                    params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, (int) (10.0f * screenRate));
                    anotherImage2.setLayoutParams(params);
                    anotherImage2.setPadding((int) (5.0f * screenRate), 0, (int) (5.0f * screenRate), 0);
                    anotherImage2.setScaleType(ImageView.ScaleType.FIT_XY);
                    bottomBannerLayout.addView(anotherImage2);
                } else if (jsonAry.getJSONObject(i).getInt("size") == 1) {// 1:ハーフバナー2枚
                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams headlinearParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayout.setLayoutParams(headlinearParams);
                    for (int x = 0; x < 2; x++) {
                        bottomBanner = jsonAry.getJSONObject(i).getJSONArray("data").getJSONObject(x);
                        // URLを解析する
                        Uri uri = Uri.parse(bottomBanner.getString("url"));
                        String scheme = uri.getScheme();
                        String backImageUrl;
                        hashMap.clear();
                        if (scheme != null) {
                            if (scheme.equals("kisekaejump")) {
                                String query = uri.getQuery();
                                if (query != null) {
                                    String[] queryArray = query.split("&");
                                    int queryLength = queryArray.length;
                                    if (queryLength > 0) {
                                        for (int q = 0; q < queryLength; q++) {
                                            String[] keyAndValue = queryArray[q].split("=");
                                            int keyValueLength = keyAndValue.length;
                                            if (keyValueLength == 2) {
                                                hashMap.put(keyAndValue[0], keyAndValue[1]);
                                            } else { // valueがない場合は空文字
                                                hashMap.put(keyAndValue[0], "");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        backImageUrl = bottomBanner.getString("file");
                        LogUtil.d(TAG, "centerBanner ハーフ map\n" + hashMap + "  fileUrl:" + backImageUrl);

                        Context contextBanner2 = getApplicationContext();
                        AspectRaitoImageView anotherImage3 = new AspectRaitoImageView(contextBanner2);
                        // A half whose "file" is empty is added to the row with neither an image
                        // nor a click handler.
                        if (!backImageUrl.equals("")) {
                            CmdBannerImg param = new CmdBannerImg();
                            param.setParam(backImageUrl);
                            anotherImage3.setUrl(backImageUrl, param);
                            anotherImage3.setOnClickListener(bannerCallBack.getBannerCallback(this, uri));
                        }
                        int width = getResources().getDisplayMetrics().widthPixels / 2;
                        double v = screenRate;
                        width = (int) (width - (2.5 * v));
                        params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, (int) (10.0f * screenRate));
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        anotherImage3.setLayoutParams(params);
                        anotherImage3.setPadding((int) (5.0f * screenRate), 0, 0, 0);
                        anotherImage3.setScaleType(ImageView.ScaleType.FIT_XY);
                        anotherImage3.setAdjustViewBounds(true);
                        linearLayout.addView(anotherImage3);
                    }
                    bottomBannerLayout.addView(linearLayout);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds one page section, chosen by the enum value. Banner sections read JSON strings from
     * the launch intent and return early when their extra is missing. The network sections
     * (calendar, pickup, popular wallpaper, music widget, popular icon) do nothing when offline
     * and leave their adapter null for refreshContents to create later.
     */
    private void collectionView(TOP_ENUM index) {
        if (index == TOP_ENUM.SectionBanner1) {
            LogUtil.d("View作成開始 : ", "上段バナー部分");
            View viewFlipper = findViewById(R.id.banner_top_swipescroll);
            // The banner strip is sized before any banner is set, at full width by 0.55 of the
            // width. At 1080 px it is 594 px tall.
            viewFlipper.setLayoutParams(new FrameLayout.LayoutParams(metrics.widthPixels, (int) ((float) metrics.widthPixels * 0.55f)));
            // インテントからJSON情報を抽出する
            try {
                // Without the extra, topBannerArray stays null, so the exam section built
                // afterwards shows nothing.
                if (getIntent().getStringExtra("topBannerArray") == null) {
                    return;
                }
                topBannerArray = new JSONObject(getIntent().getStringExtra("topBannerArray"));
                // An empty object is still stored, but setBanner is called only when it has at
                // least one key.
                if (topBannerArray.length() != 0) {

                    scrollBanner.setBanner(this, topBannerArray);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (index == TOP_ENUM.SectionNews) {
            LogUtil.d("View作成開始 : ", "ニュース部分");
            try {
                // The news extra is read as a Serializable and cast to String before being parsed
                // as JSON.
                if (getIntent().getSerializableExtra("newsArray") == null) {
                    return;
                }
                newsArray = new JSONArray((String) getIntent().getSerializableExtra("newsArray"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (newsArray != null) {
                LogUtil.d(TAG, "newsArray " + newsArray.toString());
                NewsView newsText = (NewsView) findViewById(R.id.news_bar_text);
                newsText.setUpView(newsArray);
                // The marquee is started only here. refreshNews later just replaces the text
                // through setUpView.
                newsText.startMarquee();
            } else {
                LogUtil.d(TAG, "newsArray = null");
            }
        } else if (index == TOP_ENUM.SectionBanner3) {
            // Only logs; no view is built for this section.
            LogUtil.d("View作成開始 : ", "色紙壁紙ダウンロード部分バナー部分");
        } else if (index == TOP_ENUM.SectionBanner2) {
            // インテントからJSON情報を抽出する
            LogUtil.d("View作成開始 : ", "中段バナー部分");
            try {
                // The parsed rows are not turned into views here. connectWallBannerLimitDate
                // builds them once it knows whether the special banner is visible, and it runs
                // even when the JSON fails to parse and the rows stay null.
                if (getIntent().getStringExtra("centerBannerArray") == null) {
                    LogUtil.d("View作成中止 : ", "centerBannerArray : " + centerBannerArray);
                    return;
                }
                centerBannerArray = new JSONArray(getIntent().getStringExtra("centerBannerArray"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            connectWallBannerLimitDate();

        } else if (index == TOP_ENUM.SectionBanner4) {
            LogUtil.d("View作成開始 : ", "下段バナー部分");
            try {
                // Unlike the center rows, the bottom rows are built at once, with no network step.
                if (getIntent().getStringExtra("bottomBannerArray") == null) {
                    LogUtil.d("View作成中止 : ", "bottomBannerArray : " + bottomBannerArray);
                    return;
                }
                bottomBannerArray = new JSONArray(getIntent().getStringExtra("bottomBannerArray"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LinearLayout bottomBannerLayout = (LinearLayout) findViewById(R.id.bottom_banner_layout);

            setBottomBanner(bottomBannerArray, bottomBannerLayout);

        } else if (index == TOP_ENUM.SectionBannerExam) {
            LogUtil.d("View作成開始 : ", "検定バナー部分");
            LogUtil.d(TAG, "isExamExist = " + String.valueOf(isExamExist));
            // Uses the topBannerArray filled by SectionBanner1, which onCreate builds earlier.
            if (isExamExist) {
                JSONObject json = topBannerArray;
                setExamBanner(json);
            }
        } else if (index == TOP_ENUM.SectionCalendar) {
            // インターネット接続しているかチェック
            if (!NetWorkCheck.isNetWorkConnect(getApplicationContext())) {
                LogUtil.d(TAG, "isNetWorkConnect == false");
            } else {
                LogUtil.d(TAG, "isNetWorkConnect == true");
                LogUtil.d("View作成開始 : ", "カレンダー");
                RecyclerView horizontalRecyclerView = (RecyclerView) findViewById(R.id.calendar_recycler_view);
                horizontalRecyclerView.setNestedScrollingEnabled(false);
                // A three-column grid with nested scrolling turned off, so the outer scroll view
                // handles all scrolling. The 90 and 160 passed to the adapter are the same values
                // resetLayout later passes to refreshLayout.
                horizontalRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
                screenRate = metrics.widthPixels / 320.0f;
                calendarRecyclerAdapter = new CalendarRecyclerAdapter(TopActivity.this, 90.0f, 160.0f, screenRate, horizontalRecyclerView);
                horizontalRecyclerView.setAdapter(calendarRecyclerAdapter);

                TextView updateDateText = (TextView) findViewById(R.id.top_calendar_date_text);
                // The adapter is created either way; only the grid and its date text are hidden
                // when isAfterLastYear is true.
                if (isAfterLastYear) {
                    horizontalRecyclerView.setVisibility(View.GONE);
                    updateDateText.setVisibility(View.GONE);
                } else {
                    horizontalRecyclerView.setVisibility(View.VISIBLE);
                    updateDateText.setVisibility(View.VISIBLE);
                }
            }
        } else if (index == TOP_ENUM.SectionArrivals || index == TOP_ENUM.SectionRanking || index == TOP_ENUM.SectionIconPack) {
            RecyclerView horizontalRecyclerView = null;
            int adapterIndex = 1;

            if (index == TOP_ENUM.SectionArrivals) {
                adapterIndex = 0;
                horizontalRecyclerView = (RecyclerView) findViewById(R.id.arrival_recycler_view);
                horizontalRecyclerView.setNestedScrollingEnabled(false);
                LogUtil.d("View作成開始 : ", "新着デザイン部分");
            }

            if (index == TOP_ENUM.SectionRanking) {
                adapterIndex = 1;
                horizontalRecyclerView = (RecyclerView) findViewById(R.id.ranking_recycler_view);
                horizontalRecyclerView.setNestedScrollingEnabled(false);

                TextView updateDateText = (TextView) findViewById(R.id.top_ranking_summary_text);
                // When billing is stopped the ranking list and its summary text are hidden, but
                // the adapter is still created.
                if (isStopBilling) {
                    horizontalRecyclerView.setVisibility(View.GONE);
                    updateDateText.setVisibility(View.GONE);
                } else {
                    horizontalRecyclerView.setVisibility(View.VISIBLE);
                    updateDateText.setVisibility(View.VISIBLE);
                }
                LogUtil.d("View作成開始 : ", "ランキング部分");
            }
            if (index == TOP_ENUM.SectionIconPack) {
                adapterIndex = 2;
                horizontalRecyclerView = (RecyclerView) findViewById(R.id.icon_pack_recycler_view);
                horizontalRecyclerView.setNestedScrollingEnabled(false);
                LogUtil.d("View作成開始 : ", "アイコンパック部分");
            }

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            horizontalRecyclerView.setLayoutManager(layoutManager);

            // Each list is 180 units tall, with a fixed 20-pixel bottom margin that is not scaled.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (180.0f * screenRate));
            params.setMargins(0, 0, 0, 20);
            horizontalRecyclerView.setLayoutParams(params);


            // The loading row gets no offset. Other items get 10 dp on the left and 5 dp on the
            // right, and the last item gets 10 dp on both sides. At density 3.0 that is 30/15 px,
            // or 30/30 px for the last item.
            horizontalRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                    if(parent.getChildViewHolder(view) instanceof ProgressBarLayoutHolder) {
                        LogUtil.d("", "ローディングレイアウトのインスタンスです。");
                    }else {
                        final int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                        final int space = (int) (5.0f * metrics.density);
                        if (position != state.getItemCount() - 1) {
                            outRect.set(space * 2, 0, space, 0);
                        } else {
                            outRect.set(space * 2, 0, space * 2, 0);
                        }
                    }
                }
            });
            // Recomputed from the metrics right before the adapter is created, so the adapter gets
            // the current scale.
            screenRate = metrics.widthPixels / 320.0f;
            horizontalRecyclerAdapter[adapterIndex] = new HorizontalScrollAdapter(TopActivity.this, screenRate, adapterIndex, horizontalRecyclerView);
            horizontalRecyclerView.setAdapter(horizontalRecyclerAdapter[adapterIndex]);

        } else if (index == TOP_ENUM.SectionPickup) {
            // The pickup grid uses slot SECTION_HORIZON_MAX. It is skipped offline and later
            // created by refreshContents.
            LogUtil.d("View作成開始 : ", "壁紙＆アイコンパック部分");

            // インターネット接続しているかチェック
            if (!NetWorkCheck.isNetWorkConnect(getApplicationContext())) {
                LogUtil.d(TAG, "isNetWorkConnect == false");
            } else {
                LogUtil.d(TAG, "isNetWorkConnect == true");
                RecyclerView subTitleHorizontalRecyclerView;
                subTitleHorizontalRecyclerView = (RecyclerView) findViewById(R.id.wallpaper_icon_recycler_view);
                subTitleHorizontalRecyclerView.setNestedScrollingEnabled(false);
                subTitleHorizontalRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));

                // Only the first grid row (positions 0 and 1) gets a top offset of 4 units, which
                // is 13 px at 3.375. The loading row is left alone.
                subTitleHorizontalRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        if(parent.getChildViewHolder(view) instanceof ProgressBarLayoutHolder) {
                            LogUtil.d("", "ローディングレイアウトのインスタンスです。");
                        }else {
                            final int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                            final int space = (int) (4.0f * screenRate);
                            // 一列目の上部分にマージン
                            if (position <= 1) {
                                outRect.set(0, space, 0, 0);
                            }
                        }
                    }
                });

                horizontalRecyclerAdapter[SECTION_HORIZON_MAX] = new HorizontalScrollAdapter(TopActivity.this, screenRate, SECTION_HORIZON_MAX, subTitleHorizontalRecyclerView);
                subTitleHorizontalRecyclerView.setAdapter(horizontalRecyclerAdapter[SECTION_HORIZON_MAX]);
            }
        } else if (index == TOP_ENUM.SectionWorkList) {
            // The "more" button is scaled with the same formula resetLayout reuses, and it opens
            // the search screen.
            LogUtil.d("View作成開始 : ", "もっと見るボタン部分");

            Button workListButton = (Button) findViewById(R.id.top_more_button);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) workListButton.getLayoutParams();
            layoutParams.width = (int) (screenRate * 165.0f);
            layoutParams.height = (int) (screenRate * 36.0f);
            workListButton.setLayoutParams(layoutParams);
            workListButton.setPadding(0, 0, 0, (int) (screenRate * 2.0f));
            workListButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenRate * 18.0f);
            // AppDelegate.isClickEvent gates every tap on this page; when it returns false the tap
            // is ignored.
            workListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.d("_TopActivity_", "もっと見るボタンが押された。");

                    if (AppDelegate.getInstance().isClickEvent() == false) {
                        return;
                    }

                    Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_right,R.anim.in_right_back);
                }
            });
            workListButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        } else if( index == TOP_ENUM.SectionPopularWall){
            // インターネット接続しているかチェック
            if (!NetWorkCheck.isNetWorkConnect(getApplicationContext())) {
                LogUtil.d(TAG, "isNetWorkConnect == false");
            } else {
                LogUtil.d(TAG, "isNetWorkConnect == true");
                LogUtil.d("View作成開始 : ", "人気の壁紙部分");
                screenRate = metrics.widthPixels / 320.0f;
                RecyclerView horizontalRecyclerView = (RecyclerView) findViewById(R.id.populer_wallpaper_recycler_view);
                horizontalRecyclerView.setNestedScrollingEnabled(false);
                horizontalRecyclerView.setLayoutManager(new GridLayoutManager(this,3));

                // The last three items get 15 dp of bottom space. For 9 items, positions 6, 7 and
                // 8 pass the test 9 − 1 − position ≤ 2.
                horizontalRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        final int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();
                        final int space = (int) (15.0f * metrics.density);
                        if (state.getItemCount() - 1 - position <= 2) {
                            outRect.set(0, 0, 0, space);
                        }
                    }
                });

                populerWallRecyclerAdapter = new PopulerWallAdapter(TopActivity.this, 90.0f, 160.0f, screenRate, horizontalRecyclerView);
                horizontalRecyclerView.setAdapter(populerWallRecyclerAdapter);

                {
                    Button moreButton = (Button) findViewById(R.id.music_widget_more_button);
                    LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) moreButton.getLayoutParams();
                    buttonLayoutParams.width = (int) (screenRate * 165.0f);
                    buttonLayoutParams.height = (int) (screenRate * 36.0f);
                    moreButton.setLayoutParams(buttonLayoutParams);
                    moreButton.setPadding(0, 0, 0, (int) (screenRate * 2.0f));
                    moreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenRate * 18.0f);
                    moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LogUtil.d("_TopActivity_", "もっと見るボタンが押された。");

                            if (AppDelegate.getInstance().isClickEvent() == false) {
                                return;
                            }

                            Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                            // Opens search with the "forceSearchTab" extra set to "music", unlike
                            // the general "more" button.
                            intent.putExtra("forceSearchTab","music");
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                        }
                    });
                    moreButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
                }


            }
        }else if (index == TOP_ENUM.SectionMusicWidget) {
            // インターネット接続しているかチェック
            // 接続していなかったら表示しない
            if (!NetWorkCheck.isNetWorkConnect(getApplicationContext())) {
                LogUtil.d(TAG, "isNetWorkConnect == false");
            } else {
                LogUtil.d("View作成開始 : ", "音楽プレイヤー部分");
                screenRate = metrics.widthPixels / 320.0f;
                RecyclerView horizontalRecyclerView = (RecyclerView) findViewById(R.id.music_widget_icon_recycler_view);
                horizontalRecyclerView.setNestedScrollingEnabled(false);

                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                horizontalRecyclerView.setLayoutManager(layoutManager);


                // Every item gets 5 units of top space, and the last one also gets 3.2 times that
                // below it. At 3.375 the space truncates to 16 px and the bottom gap to 51 px.
                horizontalRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        final int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();
                        final int space = (int) ((metrics.widthPixels / 320.0F) * 5.0f);

                        if (position != (state.getItemCount() - 1)) {
                            outRect.set(0, space, 0, 0);
                        } else {
                            // 最後のアイテムは下に余白を開けておく
                            outRect.set(0, space, 0, (int) ((float)space*3.2f));
                        }

                    }
                });

                // The click listener reads musicWidgetItemRecyclerAdapter when the tap happens, so
                // registering it before the adapter is created is fine. It passes the tapped
                // item's JSON to the store detail screen under "json".
                horizontalRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(TopActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(int pos) {
                        Intent intent;
                        LogUtil.d(TAG, "ItemClick pos:" + pos);

                        if (AppDelegate.getInstance().isClickEvent() == false) {
                            return;
                        }

                        String json = ((MusicWidgetItemViewAdapter.ContentsInfo) musicWidgetItemRecyclerAdapter.getItemList().get(pos)).myJsonObject.toString();
                        if (json == null) {
                            LogUtil.e(TAG, "データがありません(null)");
                            return;
                        }

                        intent = new Intent(TopActivity.this, StoreDetailActivity.class);
                        LogUtil.d(TAG, "渡すデータ = " + json);
                        intent.putExtra("json", json);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                    }
                }));

                musicWidgetItemRecyclerAdapter = new MusicWidgetItemViewAdapter(this, 290.0f, 230.0f, screenRate);
                musicWidgetItemRecyclerAdapter.setMaxDisplayCount(2);
                horizontalRecyclerView.setAdapter(musicWidgetItemRecyclerAdapter);

                musicWidgetItemRecyclerAdapter.getWidgetData(2, 4);

            }
        } else if( index == TOP_ENUM.SectionPopularIcon){
                // インターネット接続しているかチェック
                // 接続していなかったら表示しない
                if (!NetWorkCheck.isNetWorkConnect(getApplicationContext())) {
                    LogUtil.d(TAG, "isNetWorkConnect == false");
                } else {
                    LogUtil.d(TAG, "isNetWorkConnect == true");
                    LogUtil.d("View作成開始 : ", "人気のアイコン部分");
                    screenRate = metrics.widthPixels / 320.0f;
                    RecyclerView horizontalRecyclerView = (RecyclerView) findViewById(R.id.popular_icon_recycler_view);
                    horizontalRecyclerView.setNestedScrollingEnabled(false);
                    horizontalRecyclerView.setLayoutManager(new GridLayoutManager(this,4));
                    // The last four items get 12 dp of bottom space (twice 6 dp), and the loading
                    // row is left alone. For 10 items, positions 6 to 9 pass the test 10 −
                    // position ≤ 4.
                    horizontalRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                            if(parent.getChildViewHolder(view) instanceof ProgressBarLayoutHolder) {
                                LogUtil.d("", "ローディングレイアウトののインスタンスです。");
                            }else {
                                final int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                                final int space = (int) (6.0f * metrics.density);
                                if (state.getItemCount() - position <= 4) {
                                    outRect.set(0, 0, 0, space * 2);
                                }
                            }
                        }
                    });
                    popularIconRecyclerAdapter= new PopularIconImageAdapter(TopActivity.this, screenRate, horizontalRecyclerView);
                    horizontalRecyclerView.setAdapter(popularIconRecyclerAdapter);
                }
        }else if( index == TOP_ENUM.SectionCopyright ){
            LogUtil.d("View作成開始 : ", "コピーライト部分");
            CopyrightView copyrightView = (CopyrightView) findViewById(R.id.copyright_header);
            copyrightView.setText(getString(R.string.copyrights_dorrovo));
            int headerViewSize = (int) ((float) metrics.widthPixels * 0.25f);
            if (headerViewSize >= ImageUtil.dpToPx(this, 128)) {
                headerViewSize = ImageUtil.dpToPx(this, 128);
            }
            int offset = ImageUtil.dpToPx(this, 10);
            LogUtil.d(TAG, "copyrightView size == " + headerViewSize + " offset == " + offset);
            copyrightView.setPadding(0, 0, 0, headerViewSize - offset);

        }else if( index == TOP_ENUM.SectionTopHeader){
            // Wires the header buttons. onRestart calls this again, which replaces the listeners
            // rather than adding more.
            LogUtil.d("View作成開始 : ", "最上部のヘッダ部分");
            FrameLayout headerBar = (FrameLayout)findViewById(R.id.top_header_bar);
            ImageView imageView = (ImageView)headerBar.findViewById(R.id.header_bar_logo);
            // Tapping the logo scrolls the page back to the top.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppDelegate.getInstance().isClickEvent()) {
                        return;
                    }

                    ScrollView scrollView = (ScrollView) findViewById(R.id.top_page_scrollview);
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            });
            imageView.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));


            // The side menu window is removed before the search screen starts.
            imageView = (ImageView)headerBar.findViewById(R.id.header_bar_search);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (AppDelegate.getInstance().isClickEvent() == false) {
                        return;
                    }
                    Intent intent = new Intent(getApplicationContext(), SearchActivity.class);

                    // サイドメニューウィンドウを破棄する
                    menuView.removeViewFromWindowManager(false);

                    startActivity(intent);
                    overridePendingTransition(R.anim.in_right,R.anim.in_right_back);
                }
            });
            imageView.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));


            // The right header button shows the stamp card; the my-page button below opens my
            // page. onResume decides which of the two frames is visible.
            imageView = (ImageView) findViewById(R.id.header_bar_right_button);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppDelegate.getInstance().isClickEvent() == false) {
                        return;
                    }

                    stampButton();
                }
            });
            imageView.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

            imageView = (ImageView) findViewById(R.id.header_bar_mypage_button);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppDelegate.getInstance().isClickEvent() == false) {
                        return;
                    }

                    mypageButton();
                }
            });
            imageView.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
        }
    }


    /**
     * Shows the stamp card window created in onCreate.
     */
    private void stampButton() {
        stampCardView.setViewToWindowManager();
    }

    /**
     * Passes the header's new badge and 4 to touchMenu, then opens my page with the upward slide
     * animation. On return, onResume re-checks whether the badge should still show.
     */
    private void mypageButton() {
        ImageView headerNewBadge = (ImageView)findViewById(R.id.top_header_new_badge) ;
        menuView.touchMenu(headerNewBadge,4);
        Intent intent = new Intent(this, MyPageActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_up,R.anim.in_up_back);
    }

    /**
     * Shows the login/registration prompt at most once every seven days. It takes the current time
     * from the news endpoint's server time, compares it with the next allowed time saved under
     * "loginDailog", and when showing the prompt saves a new allowed time seven days ahead.
     */
    private void loginDialog() {
        final Calendar[] nowDate = new Calendar[1];
        CmdNewsList param = new CmdNewsList();
        NetworkManager.getInstance().connect(param, new ResponseCallback() {
            @Override
            public void response(Object data, boolean error) {
                // Starts as device time and stays that way on a failed request or a parse failure.
                // Unlike the review path, no shift is applied here.
                nowDate[0] = new GregorianCalendar();
                if (!error) {
                    try {
                        // JSON情報の表記文字を抽出
                        JSONArray array = (JSONArray) data;
                        // Element 1 of the news response carries "server_time", as in refreshNews.
                        JSONObject newsData = array.getJSONObject(1);
                        String nowTime = newsData.getString("server_time");
                        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
                        LogUtil.d(TAG, "loginDialog サーバーの現在時刻 : " + nowTime);

                        // 抽出した表記文字を変換済み日付として設定する
                        try {
                            nowDate[0].setTime(outputFormat.parse(nowTime));
                            LogUtil.d(TAG, "loginDialog nowDate(現在日時) : " + nowDate[0].getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                FileLoader fileLoader = FileLoader.getInstance();
                // The saved value is the next time the prompt may appear. With no saved value, on
                // first use, the prompt is shown.
                Calendar redisplay = (Calendar) fileLoader.load("loginDailog");

                LogUtil.d(TAG, "loginDialog nowDate == " + nowDate[0].getTime());

                if (redisplay != null) {
                    LogUtil.d(TAG, "loginDialog redisplay == " + redisplay.getTime());
                    // The prompt is shown only when the current time is strictly after the saved
                    // time; an equal or earlier time returns without showing it.
                    int result = nowDate[0].compareTo(redisplay);
                    if (result != 0) {
                        if (result < 0) {
                            return;
                        }
                    } else {
                        return;
                    }
                }

                loginDailog = new LoginDailog(TopActivity.this);
                loginDailog.toSetUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppDelegate.getInstance().isClickEvent() == false) {
                            return;
                        }

                        // The dialog's window is removed before the registration screen opens, so
                        // it is not left over it.
                        loginDailog.removeViewFromWindowManager();
                        LogUtil.d(TAG, "会員登録画面へ");
                        Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);

                        startActivity(intent);
                        overridePendingTransition(R.anim.in_right,R.anim.in_right_back);

                    }
                });
                loginDailog.setViewToWindowManager();
                // 7 × 24 × 60 × 60 = 604800 seconds. A prompt shown at time T saves T plus seven
                // days, and the prompt cannot appear again until after that.
                nowDate[0].add(Calendar.SECOND, 7 * 24 * 60 * 60);
                LogUtil.d(TAG, "loginDialog nowDate(7日後) == " + nowDate[0].getTime());
                fileLoader.save(nowDate[0], "loginDailog");
            }
        });
    }

    /**
     * 日付比較メソッド
     */
    public static int DateComparison(String start,String end)
    {
        // Parses both strings with the "yyyy-MM-dd HH:mm:ss" pattern and returns
        // Calendar.compareTo of the first against the second: negative when the first is earlier,
        // zero when equal, positive when later.
        int compareVal = 0;
        // 文字変数の日時をCalendarに変換
        SimpleDateFormat dfm = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",Locale.JAPANESE);
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        try
        {
            calendar1.setTime(dfm.parse(start));
            calendar2.setTime(dfm.parse(end));
        }catch (ParseException ex)
        {
            LogUtil.e(TAG, ex.toString());
            // A string that cannot be parsed makes the result 0, the same as equal times.
            // connectWallBannerLimitDate therefore shows the special banner in that case.
            return 0;
        }

        LogUtil.d(TAG,"日付1 : (パース前)"+start+"  (パース後)"+calendar1.getTime());
        LogUtil.d(TAG,"日付2 : (パース前)"+end+"  (パース後)"+calendar2.getTime());

        compareVal = calendar1.compareTo(calendar2);
        return compareVal;
    }


}

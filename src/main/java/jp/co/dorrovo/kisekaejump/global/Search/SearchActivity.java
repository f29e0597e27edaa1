/*
 * Runs the search screen: a header, a search bar, four colored tabs, a two-column result grid fed
 * by a SearchContentAdapter, and a side panel listing works. onCreate reads the launch extras
 * "search", "title" and "forceSearchTab", fills the work maps from UserData, and builds the
 * adapter and panel rows. It then takes one of four start paths: keyword search, a given work, a
 * forced tab, or the default wall/icon tab. Tab taps, the search button, the keyboard search
 * action and panel rows set the adapter's currentCategory or currentTitle and then call its load
 * methods, while nowTab and activeTab keep the tab look in step. The panel counts as open when
 * bgWorkListView and workListView are visible, and most handlers check both before acting.
 */
package jp.co.dorrovo.kisekaejump.global.Search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Mypage.MyPageActivity;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.KeyboardVisibilityListener;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;
import jp.co.dorrovo.kisekaejump.global.View.CopyrightView;
import jp.co.dorrovo.kisekaejump.global.View.ProgressBarLayoutHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen is locked to portrait in onCreate, but sizes derived from the screen width are still
 * recomputed in resetLayout on configuration and multi-window changes.
 */
public class SearchActivity extends BaseActivity {
    public static final String TAG = "SearchActivity";

    /**
     * Scrolling panel of work names, sized to 75% of the screen width; it is shown and hidden
     * together with bgWorkListView, which covers the other 25%.
     */
    private ScrollView workListView;
    private NestedScrollView scrollView;

    /**
     * Created in collectionView(0); onCreate's start branch and every tab and search handler
     * change its currentCategory or currentTitle, so it must exist before any of them runs.
     */
    private SearchContentAdapter recyclerAdapter;

    private EditText searchBar;
    private ImageView clearTextButton;
    private ImageView searchButton;
    private TextView searchResultText;

    private RelativeLayout tab1;
    private TextView tab1Title;
    private View tab1UnderBar;
    private RelativeLayout tab2;
    private TextView tab2Title;
    private View tab2UnderBar;
    private RelativeLayout tab3;
    private TextView tab3Title;
    private View tab3UnderBar;
    private RelativeLayout tab4;
    private TextView tab4Title;
    private View tab4UnderBar;

    /**
     * choseDrawable marks the selected tab; otherDrawable is a single instance shared by the
     * unselected tabs, so recoloring it in activeTab recolors all of them at once.
     */
    private GradientDrawable choseDrawable;
    private GradientDrawable otherDrawable;

    private FrameLayout topHeader;

    /**
     * Tab the user last chose for content; tapTab4 reads it to know which tab to restore when the
     * work panel is closed without picking a work.
     */
    private PageType nowTab;
    /**
     * Last keyword or selected work name; starts from the "search" extra and is replaced on each
     * search or work pick.
     */
    private String searchText;
    /**
     * The "title" extra, read with a default of 0, so 0 means no work was requested.
     */
    private int searchWorkId;

    private CopyrightView copyrightView;
    /**
     * Colored strip behind the tabs, 79 dp tall; activeTab sets its color to match the selected
     * tab.
     */
    private View swicthBackground;

    private InputMethodManager imm;
    private View bgWorkListView;

    private DisplayMetrics dm;
    /**
     * Width relative to 320 px, e.g. a 1080 px wide screen gives 3.375; it scales tab margins and
     * is passed to the adapter, menu and stamp card.
     */
    private float screenRate;
    /**
     * Maps a work's "order" value to its name; filled by sortWorkList, and its keys decide the
     * panel's row order.
     */
    private Map<Integer, String> workList;
    /**
     * Maps the same "order" value to the work's "work_id"; the adapter's currentTitle is taken
     * from here when a work is chosen.
     */
    private Map<Integer, Integer> currentTitleList;

    private RecyclerView contentLayout;

    private StampCardView stampCardView;

    /**
     * ページ種別を定義。
     * ページ切替え制御で使用する。
     */
    public enum PageType {
        /**
         * The first four constants match tabs 1 to 4 in activeTab; MAX has no case there, so
         * activeTab(MAX) leaves every tab as it was.
         */
        WALL_ICON,
        ICON_PACK,
        WIDGET,
        WORK_LIST,
        MAX
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every onStart, so coming back from another activity records the screen again.
        TrackingManager.getInstance().sendScreenTracking("検索画面");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumed end here; hiding the keyboard and requesting focus
        // for the grid moves focus off the search bar, whose focus listener then shows the menu
        // button and hides the clear button.
        imm.hideSoftInputFromWindow(contentLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        contentLayout.requestFocus();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes with the same slide-out animation pair used by backButton and the logo button.
        super.onBackPressed();
        menuView.tapBackButton();
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Members see the my-page icon and non-members the stamp-card icon; both frames use
        // INVISIBLE rather than GONE, so each keeps its place in the header.
        FrameLayout revenueStampFrame = (FrameLayout) findViewById(R.id.header_bar_stamp_frame);
        FrameLayout revenueMypageFrame = (FrameLayout) findViewById(R.id.header_bar_mypage_frame);
        ImageView newBadge = (ImageView) revenueMypageFrame.findViewById(R.id.top_header_new_badge);

        if (UserData.getInstance().isMember) {
            LogUtil.d(TAG, "会員  ヘッダーアイコンをマイページにする");
            revenueStampFrame.setVisibility(View.INVISIBLE);
            revenueMypageFrame.setVisibility(View.VISIBLE);
            SharedPreferences preferenceRevenue = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            // The flag defaults to false, so a member who has never opened my page sees the new
            // badge.
            boolean tappedMypage = preferenceRevenue.getBoolean("tappedMypage", false);
            if (tappedMypage) {
                newBadge.setVisibility(View.INVISIBLE);
            } else {
                newBadge.setVisibility(View.VISIBLE);
            }
        } else {
            LogUtil.d(TAG, "非会員  ヘッダーアイコンをスタンプカードにする");
            revenueStampFrame.setVisibility(View.VISIBLE);
            revenueMypageFrame.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "------SearchActivity : onPause()------");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "------SearchActivity : onStop()------");
        // The menu button is destroyed here and rebuilt in onRestart; the two calls must stay
        // paired.
        menuView.destroyMenuButton();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        LogUtil.d(TAG, "------SearchActivity : onRestart()------");
        // Redraws the grid after returning to the screen; isInMultiWindowMode is only available
        // from API 24, hence the version check before it.
        recyclerAdapter.notifyDataSetChanged();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()) {
                resetLayout();
            }
        }
        menuView.createMenuButton();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "------onConfigurationChangedが呼ばれた-----");
        // Reapplies every width-based size, because the new configuration can change the screen
        // width.
        resetLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "------SearchActivity開始------");
        setContentView(R.layout.activity_search);
        // Locks portrait orientation before any size is derived from dm.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        dm = getResources().getDisplayMetrics();
        // Example: 720 px wide gives 2.25, 1080 px gives 3.375.
        screenRate = dm.widthPixels / 320f;

        // Built with the current height and rate; resetLayout passes new values through
        // changeLayout when the window changes.
        stampCardView = new StampCardView(SearchActivity.this, dm.heightPixels, screenRate);

        Intent intent = getIntent();
        searchText = intent.getStringExtra("search");
        searchWorkId = intent.getIntExtra("title", 0);
        // "icon" selects ICON_PACK and "music" selects WIDGET; any other value, or none, falls
        // back to WALL_ICON in the branches below.
        String searchTab = intent.getStringExtra("forceSearchTab");
        nowTab = PageType.WALL_ICON;
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        contentLayout = (RecyclerView) findViewById(R.id.search_recycler_view);
        scrollView = (NestedScrollView) findViewById(R.id.search_scroll);
        // A menu view that already exists is reused, so its button is only created once here.
        if (menuView == null) {
            menuView = new TopMenuView(SearchActivity.this, screenRate, dm.heightPixels);
            menuView.createMenuButton();
        }

        // 作品一覧リストとその背景のサイズ設定
        bgWorkListView = findViewById(R.id.search_worklist_bg);
        ViewGroup.LayoutParams bgListParams = bgWorkListView.getLayoutParams();
        // The strip gets the 25% that the panel leaves: on a 1080 px screen the strip is 270 px
        // and the panel 810 px.
        bgListParams.width = (int) (dm.widthPixels - (dm.widthPixels * 0.75f));
        bgWorkListView.setLayoutParams(bgListParams);
        // Touching the strip does not close the panel; only tabs, searches and row picks hide it.
        bgWorkListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // リストの背景にタッチできなくするために返り値でイベント透過しないようtrueを返す
                return true;
            }
        });
        bgWorkListView.setVisibility(View.GONE);
        workListView = (ScrollView) findViewById(R.id.search_worklist_scroll_layout);
        FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) workListView.getLayoutParams();
        listParams.width = (int) (dm.widthPixels * 0.75f);
        workListView.setLayoutParams(listParams);
        workListView.setVisibility(View.GONE);

        float dp = ImageUtil.dpToPx(getApplicationContext(), 10);
        // GradientDrawable reads these as four x/y pairs starting at the top-left corner, so only
        // the two top corners are rounded by 10 dp and the bottom stays square.
        float[] radii = new float[]{dp, dp, dp, dp, 0, 0, 0, 0};

        choseDrawable = new GradientDrawable();
        choseDrawable.setColor(Color.argb(255, 255, 255, 255));
        choseDrawable.setCornerRadii(radii);
        otherDrawable = new GradientDrawable();
        // Starts with the dark amber that activeTab(WALL_ICON) also uses, matching the amber strip
        // color set just below.
        otherDrawable.setColor(Color.argb(255, 191, 141, 44));
        otherDrawable.setCornerRadii(radii);
        swicthBackground = findViewById(R.id.search_bg);
        swicthBackground.setBackgroundColor(Color.argb(255, 255, 189, 59));
        final RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) swicthBackground.getLayoutParams();
        backgroundParams.height = ImageUtil.dpToPx(SearchActivity.this, 79);
        swicthBackground.setLayoutParams(backgroundParams);
        tab1UnderBar = findViewById(R.id.tab_wall_icon_underbar);
        tab2UnderBar = findViewById(R.id.tab_iconpac_underbar);
        tab3UnderBar = findViewById(R.id.tab_widget_underbar);
        tab4UnderBar = findViewById(R.id.tab_contents_list_underbar);
        tab1Title = (TextView) findViewById(R.id.search_tab1_title);
        // Initial text styles match what activeTab(WALL_ICON) applies: selected tab bold black,
        // the others plain white.
        tab1Title.setTextColor(Color.BLACK);
        tab1Title.setTypeface(Typeface.DEFAULT_BOLD);
        tab2Title = (TextView) findViewById(R.id.search_tab2_title);
        tab2Title.setTextColor(Color.WHITE);
        tab2Title.setTypeface(Typeface.DEFAULT);
        tab3Title = (TextView) findViewById(R.id.search_tab3_title);
        tab3Title.setTextColor(Color.WHITE);
        tab3Title.setTypeface(Typeface.DEFAULT);
        tab4Title = (TextView) findViewById(R.id.search_tab4_title);
        tab4Title.setTextColor(Color.WHITE);
        tab4Title.setTypeface(Typeface.DEFAULT);

        topHeader = (FrameLayout) findViewById(R.id.search_header1);
        final ImageView returnButton = (ImageView) topHeader.findViewById(R.id.header_bar_back);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click handler in this class starts with this same guard and does nothing
                // when it returns false.
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }
                backButton();
            }
        });
        returnButton.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        // Darkens the button while pressed and clears the filter
                                        // on release or cancel; returning false lets the click
                                        // listener still fire.
                                        switch (motionEvent.getAction()) {
                                            case MotionEvent.ACTION_DOWN: // 画面をタッチした時
                                                returnButton.setColorFilter(Color.argb(200, 0, 0, 0));
                                                break;
                                            case MotionEvent.ACTION_UP: // 画面へのタッチを終了した時
                                            case MotionEvent.ACTION_CANCEL: // タッチ操作がキャンセルされた時（例：他のViewがタッチを横取りした時など）
                                                returnButton.setColorFilter(null);
                                                break;
                                            default:
                                        }
                                        return false;
                                    }
                                }
        );

        ImageView stampButton = (ImageView) findViewById(R.id.header_bar_right_button);
        stampButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }
                stampButton();
            }
        });
        stampButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        ImageView mypageButton = (ImageView) findViewById(R.id.header_bar_mypage_button);
        mypageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }
                mypageButton();
            }
        });
        mypageButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        final ImageView logoButton = (ImageView) topHeader.findViewById(R.id.header_bar_logo);
        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }
                // CLEAR_TOP with SINGLE_TOP brings an existing TopActivity to the front and
                // removes activities above it, and this screen then finishes itself.
                Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                menuView.tapBackButton();
                finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        logoButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

        clearTextButton = (ImageView) findViewById(R.id.text_clear_button);
        // getIdentifier returns 0 when the platform has no drawable of that name, in which case
        // the button keeps its image from the layout.
        int resourceId = getResources().getIdentifier("presence_offline", "drawable", "android");
        if (resourceId > 0) {
            clearTextButton.setImageResource(resourceId);
        }
        // Stays hidden until the search bar gains focus.
        clearTextButton.setVisibility(View.INVISIBLE);
        clearTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }
                // Only empties the field; no new search is started until the user searches again.
                searchBar.getText().clear();
            }
        });
        clearTextButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        searchBar = (EditText) findViewById(R.id.login_check_passwprd_text_bar);
        searchBar.setTextColor(Color.BLACK);
        searchBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // While the finger is on the field, parent views are asked not to intercept the
                // touch, and the request is lifted on ACTION_UP; returning false lets the EditText
                // handle the touch itself.
                if (v.getId() == R.id.login_check_passwprd_text_bar) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts only to the keyboard's search action; if the work panel is open or the
                // adapter is in WORK_LIST, tapTab1 first switches to the wall/icon category and
                // closes the panel.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    boolean workListShown = bgWorkListView.getVisibility() != View.GONE || workListView.getVisibility() != View.GONE;
                    if (workListShown || recyclerAdapter.currentCategory == PageType.WORK_LIST) {
                        tapTab1();
                    }
                    searchText = searchBar.getText().toString();
                    recyclerAdapter.searchKeyWord(searchText);
                    // The result text is set but kept hidden here; the adapter holds the same view
                    // from its constructor.
                    searchResultText.setText(getString(R.string.search_results) + searchBar.getText());
                    searchResultText.setVisibility(View.GONE);
                    copyrightView.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(searchBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // スクロール位置を上に戻す
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    // 作品一覧が表示されていた場合のみイベントを消費する
                    if (workListShown) {
                        return true;
                    }
                }
                return false;
            }
        });

        // キーボードが閉じたらメニューボタンを再表示し、クリアボタンを隠す
        KeyboardVisibilityListener.setListener(findViewById(R.id.search_main_layout), new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // Only the closing of the keyboard is handled; moving focus to the grid also takes
                // it off the search bar.
                if (!visible) {
                    menuView.appearButton();
                    imm.hideSoftInputFromWindow(contentLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    contentLayout.requestFocus();
                    clearTextButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 検索バーのフォーカスによる、メニューボタンとクリアボタンの表示切替
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // While the search bar has focus the menu button is hidden and the clear button
                // shown, and the reverse when focus leaves.
                if (hasFocus) {
                    menuView.hideButton();
                    clearTextButton.setVisibility(View.VISIBLE);
                } else {
                    menuView.appearButton();
                    clearTextButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        searchButton = (ImageView) findViewById(R.id.search_content_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }

                // With the panel closed the search goes through searchBarSearchButtonClicked,
                // which also shows the menu button and moves focus to the grid; with it open,
                // tapTab1 closes it and the search runs inline without those two steps.
                if (bgWorkListView.getVisibility() == View.GONE && workListView.getVisibility() == View.GONE) {
                    if (recyclerAdapter.currentCategory == PageType.WORK_LIST) {
                        tapTab1();
                    }
                    searchText = searchBar.getText().toString();
                    searchResultText.setText(getString(R.string.search_results) + searchBar.getText());
                    searchBarSearchButtonClicked(searchText);
                } else {
                    tapTab1();
                    searchText = searchBar.getText().toString();
                    recyclerAdapter.searchKeyWord(searchText);
                    searchResultText.setText(getString(R.string.search_results) + searchBar.getText());
                    searchResultText.setVisibility(View.GONE);
                    copyrightView.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(searchBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // スクロール位置を上に戻す
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }
        });
        searchButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        searchResultText = (TextView) findViewById(R.id.search_result_text);
        searchResultText.setVisibility(View.GONE);
        copyrightView = (CopyrightView) findViewById(R.id.copyright_header);
        swicthBackground = findViewById(R.id.search_bg);
        tab1 = (RelativeLayout) findViewById(R.id.search_tab1_layout);
        tab2 = (RelativeLayout) findViewById(R.id.search_tab2_layout);
        tab3 = (RelativeLayout) findViewById(R.id.search_tab3_layout);
        tab4 = (RelativeLayout) findViewById(R.id.search_tab4_layout);

        // Tabs 1 to 3 ignore a tap on the tab already shown unless the panel is visible; tab 4 has
        // no such check and toggles the panel on every tap.
        setTabButton(tab1, tab1UnderBar, choseDrawable, new View.OnClickListener() {
            public void onClick(View v) {
                if (nowTab != PageType.WALL_ICON || workListView.getVisibility() == View.VISIBLE) {
                    tapTab1();
                }
            }
        });
        // Tab 1's underbar takes the amber strip color, so the selected tab seems to merge into
        // the strip.
        tab1UnderBar.setBackgroundColor(Color.argb(255, 255, 189, 59));
        setTabButton(tab2, tab2UnderBar, otherDrawable, new View.OnClickListener() {
            public void onClick(View v) {
                if (nowTab != PageType.ICON_PACK || workListView.getVisibility() == View.VISIBLE) {
                    tapTab2();
                }
            }
        });
        setTabButton(tab3, tab3UnderBar, otherDrawable, new View.OnClickListener() {
            public void onClick(View v) {
                if (nowTab != PageType.WIDGET || workListView.getVisibility() == View.VISIBLE) {
                    tapTab3();
                }
            }
        });
        setTabButton(tab4, tab4UnderBar, otherDrawable, new View.OnClickListener() {
            public void onClick(View v) {
                tapTab4();
            }
        });

        // スクロールの呼び出し取得
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // コピーライト付近までスクロールしたら続きを読み込む
                if (scrollY >= copyrightView.getTop() - v.getHeight()) {
                    recyclerAdapter.loadMoreContents();
                }
            }
        });

        // workList is null on first creation, so a new map is made before sortWorkList writes to
        // it.
        if (workList == null) {
            workList = new HashMap<>();
        }
        // sortWorkList must run before collectionView(2), which builds panel rows from workList,
        // and collectionView(0) must run before the start branch below, which uses
        // recyclerAdapter.
        sortWorkList();
        collectionView(0);
        collectionView(1);
        collectionView(2);
        collectionView(3);

        // A "search" extra wins over "title" and "forceSearchTab"; the tab extra is only read
        // inside this branch or when neither of the other two is given.
        if (searchText != null) {
            searchResultText.setText(getString(R.string.search_results) + searchText);
            // Every start path sets the content size to 144 by 128 before the adapter loads
            // anything.
            recyclerAdapter.setContentSize(144, 128);
            PageType nowPageType = PageType.WALL_ICON;
            if (searchTab != null) {
                if (searchTab.equals("icon")) {
                    nowPageType = PageType.ICON_PACK;
                } else if (searchTab.equals("music")) {
                    nowPageType = PageType.WIDGET;
                }
                LogUtil.d(TAG, "タブ強制切り替え表示 forceTabName : " + searchTab);
            }
            // The category is set before searchKeyWord, so the keyword search starts in the forced
            // tab.
            recyclerAdapter.currentCategory = nowPageType;
            activeTab(nowPageType);
            nowTab = nowPageType;
            recyclerAdapter.searchKeyWord(searchText);
        } else if (searchWorkId != 0) {
            // Tab 4 is highlighted and nowTab set to WORK_LIST before checking whether the
            // requested work exists.
            activeTab(PageType.WORK_LIST);
            LogUtil.d(TAG, "外部から検索作品IDが指定されている");
            nowTab = PageType.WORK_LIST;
            if (bgWorkListView.getVisibility() == View.GONE && workListView.getVisibility() == View.GONE) {
            } else {
                bgWorkListView.setVisibility(View.GONE);
                workListView.setVisibility(View.GONE);
            }

            // A searchWorkId that is an order key in workList and currentTitleList opens that work.
            // Any other id opens the work list panel so the user can choose. A missing "title"
            // extra gives 0 and never reaches this branch.
            if (workList.containsKey(searchWorkId)) {
                searchResultText.setText(getString(R.string.search_title) + workList.get(searchWorkId));
                searchResultText.setVisibility(View.GONE);
                copyrightView.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                recyclerAdapter.currentCategory = PageType.WORK_LIST;
                recyclerAdapter.currentTitle = currentTitleList.get(searchWorkId);
                searchText = workList.get(searchWorkId);
                // Same order as a panel row click: initWorkList, then content size, then
                // connectNewArrivals for WORK_LIST.
                recyclerAdapter.initWorkList();
                recyclerAdapter.setContentSize(144, 128);
                recyclerAdapter.connectNewArrivals(PageType.WORK_LIST);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            } else {
                // Logged at info level so an unknown id can be traced; the panel opens with tab 4
                // already highlighted.
                LogUtil.i(TAG, "searchWorkIdが範囲外 workListサイズ:" + workList.size() + " searchWorkId:" + searchWorkId);
                bgWorkListView.setVisibility(View.VISIBLE);
                workListView.setVisibility(View.VISIBLE);
            }
        } else if(searchTab != null) {
            LogUtil.d(TAG, "タブ強制切り替え表示 forceTabName : " + searchTab);
            // Forced tab without a keyword: that tab's new arrivals are loaded instead of search
            // results.
            PageType nowPageType = PageType.WALL_ICON;
            if (searchTab.equals("icon")) {
                nowPageType = PageType.ICON_PACK;
            } else if (searchTab.equals("music")) {
                nowPageType = PageType.WIDGET;
            }
            nowTab = nowPageType;
            recyclerAdapter.currentCategory = nowPageType;
            activeTab(nowPageType);
            recyclerAdapter.setContentSize(144, 128);
            recyclerAdapter.connectNewArrivals(nowPageType);
        } else {
            // Default start: wall/icon tab with its new arrivals.
            activeTab(PageType.WALL_ICON);
            recyclerAdapter.currentCategory = PageType.WALL_ICON;
            nowTab = PageType.WALL_ICON;
            recyclerAdapter.setContentSize(144, 128);
            recyclerAdapter.connectNewArrivals(PageType.WALL_ICON);
        }
    }

    /**
     * 戻るボタン処理
     */
    private void backButton() {
        // Same steps as onBackPressed without the super call.
        menuView.tapBackButton();
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    /**
     * スタンプボタン処理
     */
    private void stampButton() {
        // The stamp card is added on top of the window; this activity stays in place.
        stampCardView.setViewToWindowManager();
    }

    /**
     * マイページボタン処理
     */
    private void mypageButton() {
        // The badge found by id is passed with 4 to menuView.touchMenu, then MyPageActivity opens
        // with a slide-up animation while this screen stays on the back stack.
        ImageView newBadge = (ImageView) findViewById(R.id.top_header_new_badge);
        // ヘッダーアイコンのイベント発行
        menuView.touchMenu(newBadge, 4);
        // マイページをアクティブにする
        Intent intent = new Intent(this, MyPageActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_up, R.anim.in_up_back);
    }

    /**
     * アプリ内部用の作品リスト一覧オブジェクトを取得
     * 作品一覧リストの並び替え
     */
    private void sortWorkList() {
        // currentTitleList is created before the null check, so a null work list leaves both maps
        // empty but not null.
        JSONArray array = UserData.getInstance().getWorkList();
        if (currentTitleList == null) {
            currentTitleList = new HashMap<>();
        }
        if (array == null) {
            return;
        } else {
            LogUtil.d(TAG, "array.length() = " + array.length());
            for (int i = 0, arrayLength = array.length(); i < arrayLength; i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    LogUtil.d(TAG, String.format("array.getJSONObject(%d) = ", array.length()) + " " + " " + array.getJSONObject(i));
                    // Keeps entries whose work_id is non-zero and below 9999; 0 and 9999 are
                    // dropped, while a negative id passes because only these two tests are made.
                    if (obj.getInt("work_id") != 0 && obj.getInt("work_id") < 9999) {
                        // Entries sharing an "order" value overwrite each other in both maps, so
                        // the later entry wins; an entry missing a key throws JSONException, which
                        // is caught per item so the rest still load.
                        workList.put(obj.getInt("order"), obj.getString("name"));
                        currentTitleList.put(obj.getInt("order"), obj.getInt("work_id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // order の降順に並び替え
        List<Map.Entry<Integer, String>> list = new ArrayList<>(workList.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {
            public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                return o2.getKey().compareTo(o1.getKey()); //降順
            }
        });
        List<Map.Entry<Integer, Integer>> list2 = new ArrayList<>(currentTitleList.entrySet());
        Collections.sort(list2, new Comparator<Map.Entry<Integer, Integer>>() {
            public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                return o2.getKey().compareTo(o1.getKey()); //降順
            }
        });

        LogUtil.d(TAG, "workList.values()  " + workList.values());
        LogUtil.d(TAG, "workList.keySet()  " + workList.keySet());

    }

    /**
     * 画面回転。リサイズ。マルチウインドウなどが発生時にレイアウトのリサイズを行う
     */
    private void resetLayout() {
        // Recomputes dm and screenRate first, because every size below and the menu and stamp card
        // layouts depend on them.
        dm = getResources().getDisplayMetrics();
        screenRate = dm.widthPixels / 320f;

        menuView.setMenuHeight(this);
        menuView.resetStampLayout();
        stampCardView.changeLayout(SearchActivity.this, dm.heightPixels, screenRate);

        // Tab1~4をリサイズ
        int w = dm.widthPixels;
        LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams) tab1.getLayoutParams();
        // Tab heights are fixed at 25 dp, the same value setTabButton uses.
        tabParams.height = ImageUtil.dpToPx(SearchActivity.this, 25);
        tab1.setLayoutParams(tabParams);
        tabParams = (LinearLayout.LayoutParams) tab2.getLayoutParams();
        tabParams.height = ImageUtil.dpToPx(SearchActivity.this, 25);
        tab2.setLayoutParams(tabParams);
        tabParams = (LinearLayout.LayoutParams) tab3.getLayoutParams();
        tabParams.height = ImageUtil.dpToPx(SearchActivity.this, 25);
        tab3.setLayoutParams(tabParams);
        tabParams = (LinearLayout.LayoutParams) tab4.getLayoutParams();
        tabParams.height = ImageUtil.dpToPx(SearchActivity.this, 25);
        tab4.setLayoutParams(tabParams);

        RelativeLayout.LayoutParams underBarParams = (RelativeLayout.LayoutParams) tab1UnderBar.getLayoutParams();
        // Underbar width is 80% of 24.5% of the screen: 1080 px gives 264.6 × 0.8 = 211.68,
        // truncated to 211 px.
        underBarParams.width = (int) ((w * 0.245f) * 0.8f);
        underBarParams.height = ImageUtil.dpToPx(SearchActivity.this, 4);
        tab1UnderBar.setLayoutParams(underBarParams);
        // One LayoutParams object is set on all four underbars, so they share the same width and
        // height.
        tab2UnderBar.setLayoutParams(underBarParams);
        tab3UnderBar.setLayoutParams(underBarParams);
        tab4UnderBar.setLayoutParams(underBarParams);

        ViewGroup.LayoutParams listParams = bgWorkListView.getLayoutParams();
        // Matches the 25/75 split made in onCreate, now for the new width.
        listParams.width = (int) (dm.widthPixels - (w * 0.75f));
        bgWorkListView.setLayoutParams(listParams);

        workListView = (ScrollView) findViewById(R.id.search_worklist_scroll_layout);
        FrameLayout.LayoutParams workParams = (FrameLayout.LayoutParams) workListView.getLayoutParams();
        workParams.width = (int) (w * 0.75f);
        workListView.setLayoutParams(workParams);
        LinearLayout workListLayout = (LinearLayout) findViewById(R.id.search_worklist_layout);
        // Bottom padding is the menu button size plus 10 dp, leaving room for the menu button
        // below the last work row.
        workListLayout.setPadding(workListLayout.getPaddingLeft(), workListLayout.getPaddingTop(), workListLayout.getPaddingRight(), menuView.getMenuButtonSize() + ImageUtil.dpToPx(SearchActivity.this, 10));

        if (nowTab != PageType.WIDGET) {
            // Passes the new screenRate so the grid items resize to the new width.
            recyclerAdapter.refreshLayout(screenRate, 144, 128);
        } else {
            recyclerAdapter.refreshLayout(screenRate, 144, 128);
        }
    }

    // ------------------------------
    //  各種操作
    //-------------------------------

    private void setTabButton(RelativeLayout layout, View under, Drawable background, View.OnClickListener listener) {
        // Sets a tab's background, click listener and 25 dp height, and hides its underbar;
        // activeTab later decides which underbar shows.
        layout.setBackground(background);
        layout.setOnClickListener(listener);
        int w = dm.widthPixels;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        params.height = ImageUtil.dpToPx(SearchActivity.this, 25);
        // 真ん中のタブ
        if (layout.getId() == R.id.search_tab2_layout) {
            params.setMargins((int) (2 * screenRate), 0, (int) (2 * screenRate), 0);
        } else if (layout.getId() == R.id.search_tab3_layout) {
            params.setMargins(0, 0, (int) (2 * screenRate), 0);
        }
        layout.setLayoutParams(params);
        under.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams underParams = (RelativeLayout.LayoutParams) under.getLayoutParams();
        // Same underbar formula as resetLayout.
        underParams.width = (int) ((w * 0.245f) * 0.8f);
        underParams.height = ImageUtil.dpToPx(SearchActivity.this, 4);
        under.setLayoutParams(underParams);
    }

    private void activeTab(PageType type) {
        // Each case gives the strip a color, gives the selected tab choseDrawable, bold black text
        // and a visible underbar in the strip color, and recolors the shared otherDrawable to a
        // darker shade for the other tabs.
        switch (type) {
            case WALL_ICON:
                swicthBackground.setBackgroundColor(Color.argb(255, 255, 189, 59));
                tab1.setBackground(choseDrawable);
                tab1Title.setTextColor(Color.BLACK);
                tab1Title.setTypeface(Typeface.DEFAULT_BOLD);
                tab1UnderBar.setVisibility(View.VISIBLE);
                tab1UnderBar.setBackgroundColor(Color.argb(255, 255, 189, 59));
                otherDrawable.setColor(Color.argb(255, 191, 141, 44));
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
                tab4.setBackground(null);
                tab4.setBackground(otherDrawable);
                tab4Title.setTextColor(Color.WHITE);
                tab4Title.setTypeface(Typeface.DEFAULT);
                tab4UnderBar.setVisibility(View.INVISIBLE);
                break;
            case ICON_PACK:
                swicthBackground.setBackgroundColor(Color.argb(255, 255, 140, 181));
                tab2.setBackground(choseDrawable);
                tab2Title.setTextColor(Color.BLACK);
                tab2Title.setTypeface(Typeface.DEFAULT_BOLD);
                tab2UnderBar.setVisibility(View.VISIBLE);
                tab2UnderBar.setBackgroundColor(Color.argb(255, 255, 140, 181));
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
                tab4.setBackground(null);
                tab4.setBackground(otherDrawable);
                tab4Title.setTextColor(Color.WHITE);
                tab4Title.setTypeface(Typeface.DEFAULT);
                tab4UnderBar.setVisibility(View.INVISIBLE);
                break;
            case WIDGET:
                swicthBackground.setBackgroundColor(Color.argb(255, 206, 127, 255));
                tab3.setBackground(choseDrawable);
                tab3Title.setTextColor(Color.BLACK);
                tab3Title.setTypeface(Typeface.DEFAULT_BOLD);
                tab3UnderBar.setVisibility(View.VISIBLE);
                tab3UnderBar.setBackgroundColor(Color.argb(255, 206, 127, 255));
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
                tab4.setBackground(null);
                tab4.setBackground(otherDrawable);
                tab4Title.setTextColor(Color.WHITE);
                tab4Title.setTypeface(Typeface.DEFAULT);
                tab4UnderBar.setVisibility(View.INVISIBLE);
                break;
            case WORK_LIST:
                swicthBackground.setBackgroundColor(Color.argb(255, 21, 219, 254));
                tab4.setBackground(choseDrawable);
                tab4Title.setTextColor(Color.BLACK);
                tab4Title.setTypeface(Typeface.DEFAULT_BOLD);
                tab4UnderBar.setVisibility(View.VISIBLE);
                tab4UnderBar.setBackgroundColor(Color.argb(255, 21, 219, 254));
                otherDrawable.setColor(Color.argb(255, 15, 164, 190));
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
                tab3.setBackground(null);
                tab3.setBackground(otherDrawable);
                tab3Title.setTextColor(Color.WHITE);
                tab3Title.setTypeface(Typeface.DEFAULT);
                tab3UnderBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Public, unlike the other tab handlers; it is also used by the search paths to leave the work
     * list before a keyword search.
     */
    public void tapTab1() {
        LogUtil.d(TAG, "タブ１「壁紙＆アイコンセット」を選択。");
        // Leaving a chosen work releases the adapter's search mode and clears the result text;
        // opening the panel alone does not set nowTab to WORK_LIST, so that case skips this.
        if (nowTab == PageType.WORK_LIST) {
            recyclerAdapter.releaseSearchMode();
            if (searchResultText.getVisibility() != View.GONE) {
                searchResultText.setText("");
                searchResultText.setVisibility(View.GONE);
            }
            recyclerAdapter.notifyDataSetChanged();
        }
        nowTab = PageType.WALL_ICON;
        if (recyclerAdapter.currentCategory != PageType.WALL_ICON) {
            recyclerAdapter.currentCategory = PageType.WALL_ICON;
            LogUtil.d(TAG, "currentCategoryをPageType.WALL_ICONへ");
            // Only this tab loads new arrivals itself, and only when the adapter is empty and not
            // in search mode; tabs 2 and 3 rely on tapTabButton alone.
            if (recyclerAdapter.getItemCount() == 0 && !recyclerAdapter.isSearchMode) {
                recyclerAdapter.connectNewArrivals(PageType.WALL_ICON);
            }
            recyclerAdapter.tapTabButton();
        }

        // Closes the panel if either of its two views is visible.
        if (bgWorkListView.getVisibility() == View.GONE && workListView.getVisibility() == View.GONE) {
        } else {
            bgWorkListView.setVisibility(View.GONE);
            workListView.setVisibility(View.GONE);
        }
        activeTab(PageType.WALL_ICON);
    }

    /**
     * Same steps as tapTab1 for ICON_PACK, without the new-arrivals load.
     */
    private void tapTab2() {
        LogUtil.d(TAG, "タブ２「アイコンパック」を選択。");
        if (nowTab == PageType.WORK_LIST) {
            recyclerAdapter.releaseSearchMode();
            if (searchResultText.getVisibility() != View.GONE) {
                searchResultText.setText("");
                searchResultText.setVisibility(View.GONE);
            }
            recyclerAdapter.notifyDataSetChanged();
        }
        nowTab = PageType.ICON_PACK;
        if (recyclerAdapter.currentCategory != PageType.ICON_PACK) {
            recyclerAdapter.currentCategory = PageType.ICON_PACK;
            LogUtil.d(TAG, "currentCategoryをPageType.ICON_PACKへ");
            recyclerAdapter.tapTabButton();
        }
        if (bgWorkListView.getVisibility() == View.GONE && workListView.getVisibility() == View.GONE) {
        } else {
            bgWorkListView.setVisibility(View.GONE);
            workListView.setVisibility(View.GONE);
        }
        activeTab(PageType.ICON_PACK);

    }

    /**
     * Same steps as tapTab1 for WIDGET, without the new-arrivals load.
     */
    private void tapTab3() {
        LogUtil.d(TAG, "タブ３「音楽プレイヤー」を選択。");
        if (nowTab == PageType.WORK_LIST) {
            recyclerAdapter.releaseSearchMode();
            if (searchResultText.getVisibility() != View.GONE) {
                searchResultText.setText("");
                searchResultText.setVisibility(View.GONE);
            }
            recyclerAdapter.notifyDataSetChanged();
        }
        nowTab = PageType.WIDGET;
        if (recyclerAdapter.currentCategory != PageType.WIDGET) {
            recyclerAdapter.currentCategory = PageType.WIDGET;
            LogUtil.d(TAG, "currentCategoryをPageType.WIDGETへ");
            recyclerAdapter.tapTabButton();
        }
        if (bgWorkListView.getVisibility() == View.GONE && workListView.getVisibility() == View.GONE) {
        } else {
            bgWorkListView.setVisibility(View.GONE);
            workListView.setVisibility(View.GONE);
        }
        activeTab(PageType.WIDGET);
    }

    private void tapTab4() {
        LogUtil.d(TAG, "タブ４「作品一覧」を選択。");
        // The panel counts as open here only when both views are visible; closing it re-runs the
        // tap handler of nowTab so that tab's highlight returns.
        if (bgWorkListView.getVisibility() == View.VISIBLE && workListView.getVisibility() == View.VISIBLE) {
            if (nowTab == PageType.WALL_ICON) {
                tapTab1();
            } else if (nowTab == PageType.ICON_PACK) {
                tapTab2();
            } else if (nowTab == PageType.WIDGET) {
                tapTab3();
            } else if (nowTab == PageType.WORK_LIST) {
                bgWorkListView.setVisibility(View.GONE);
                workListView.setVisibility(View.GONE);
            }
        } else {
            // Opening the panel highlights tab 4 without changing nowTab or the adapter, so
            // closing it without picking a work returns to the previous tab.
            bgWorkListView.setVisibility(View.VISIBLE);
            workListView.setVisibility(View.VISIBLE);
            activeTab(PageType.WORK_LIST);
        }
    }

    private void searchBarSearchButtonClicked(String str) {
        // Shared search path used by the search button while the panel is closed.
        searchText = str;
        searchResultText.setVisibility(View.GONE);
        copyrightView.setVisibility(View.GONE);
        menuView.appearButton();
        // Hides the keyboard with flags 0, unlike the HIDE_NOT_ALWAYS used elsewhere in this
        // class.
        imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        contentLayout.requestFocus();
        recyclerAdapter.searchKeyWord(searchText);
    }

    /**
     * Builds one part of the screen per call; onCreate calls it with 0 to 3 once each.
     */
    private void collectionView(int createNo) {
        //----------------
        // コンテンツ
        //----------------
        if (createNo == 0) {
            LogUtil.d(TAG, "コンテンツ部分作成開始");
            // Nested scrolling is off so the grid scrolls as part of the outer NestedScrollView.
            contentLayout.setNestedScrollingEnabled(false);
            // Two columns, so positions 0 and 1 form the first row.
            contentLayout.setLayoutManager(new GridLayoutManager(this, 2));

            RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
                    if (holder instanceof ProgressBarLayoutHolder || holder instanceof SearchContentHolder) {
                        LogUtil.d(TAG, "コンテンツ以外のインスタンスです。");
                    } else {
                        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                        int space = ImageUtil.dpToPx(getApplicationContext(), 10);
                        if (position < 2) {
                            outRect.set(0, space * 2, 0, 0);
                        }
                    }
                }
            };
            contentLayout.addItemDecoration(itemDecoration);
            recyclerAdapter = new SearchContentAdapter(this, screenRate, contentLayout, searchResultText, copyrightView);
            contentLayout.setAdapter(recyclerAdapter);
            RecyclerView.ItemAnimator animator = contentLayout.getItemAnimator();
            ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
            contentLayout.getItemAnimator().setMoveDuration(0);
        }
        //---------------
        // 作品選択一覧
        //---------------
        else if (createNo == 2) {
            LogUtil.d(TAG, "作品一覧部分作成開始");
            LinearLayout tabLayout = (LinearLayout) findViewById(R.id.search_worklist_layout);
            tabLayout.setPadding(tabLayout.getPaddingLeft(), tabLayout.getPaddingTop(), tabLayout.getPaddingRight(), menuView.getMenuButtonSize() + ImageUtil.dpToPx(SearchActivity.this, 10));
            int pad = ImageUtil.dpToPx(SearchActivity.this, 10);

            // Rows are built for each order key in workList in ascending order, and each
            // row's click uses that key (titleNum) to look up the work id in currentTitleList.
            // Example: three kept works with keys 1, 2 and 5 give rows for keys 1, 2 and 5.
            List<Integer> orderKeys = new ArrayList<>(workList.keySet());
            Collections.sort(orderKeys);
            for (int i : orderKeys) {
                LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams((int) (dm.widthPixels * 0.75f), ImageUtil.dpToPx(SearchActivity.this, 42));
                TextView com = new TextView(SearchActivity.this);
                com.setMaxLines(1);
                com.setEllipsize(TextUtils.TruncateAt.END);
                com.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                com.setText(workList.get(i));
                com.setTextColor(Color.BLACK);
                com.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                com.setLayoutParams(textparams);
                com.setPadding(pad, (int) (pad * 0.5f), pad, (int) (pad * 0.5f));

                // The order key is copied into a final local so each row's listener keeps its own
                // key.
                final int titleNum = i;
                com.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LogUtil.d(TAG, "作品一覧リスト" + com.getText() + "番目を押しました。");
                        if (!AppDelegate.getInstance().isClickEvent()) {
                            return;
                        }
                        // Picking a work sets nowTab to WORK_LIST, which tapTab1 to tapTab3 later
                        // read to release search mode.
                        nowTab = PageType.WORK_LIST;
                        if (bgWorkListView.getVisibility() == View.GONE && workListView.getVisibility() == View.GONE) {
                        } else {
                            bgWorkListView.setVisibility(View.GONE);
                            workListView.setVisibility(View.GONE);
                        }
                        searchResultText.setText(getString(R.string.search_title) + com.getText());
                        searchResultText.setVisibility(View.GONE);
                        copyrightView.setVisibility(View.GONE);
                        imm.hideSoftInputFromWindow(searchBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        recyclerAdapter.currentCategory = PageType.WORK_LIST;
                        // Both maps are filled with the same keys in sortWorkList, so the key of a
                        // listed row is present here.
                        recyclerAdapter.currentTitle = currentTitleList.get(titleNum);
                        searchText = com.getText().toString();
                        recyclerAdapter.initWorkList();
                        // The work list is reset before loading WORK_LIST items; tapTabButton and
                        // activeTab then switch the grid and tab look.
                        recyclerAdapter.connectNewArrivals(PageType.WORK_LIST);
                        recyclerAdapter.tapTabButton();
                        activeTab(PageType.WORK_LIST);
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
                com.setOnTouchListener(new View.OnTouchListener() {
                                           @Override
                                           public boolean onTouch(View view, MotionEvent motionEvent) {
                                               switch (motionEvent.getAction()) {
                                                   case MotionEvent.ACTION_DOWN: // 画面をタッチした時
                                                       // Gray while pressed, transparent again on release
                                                       // or cancel; returning false keeps the click
                                                       // listener working.
                                                       com.setBackgroundColor(Color.argb(128, 150, 150, 150));
                                                       break;
                                                   case MotionEvent.ACTION_UP: // 画面へのタッチを終了した時
                                                   case MotionEvent.ACTION_CANCEL: // タッチ操作がキャンセルされた時（例：他のViewがタッチを横取りした時など）
                                                       com.setBackgroundColor(Color.argb(0, 0, 0, 0));
                                                       break;
                                                   default:
                                               }
                                               return false;
                                           }
                                       }
                );
                tabLayout.addView(com);

                // A 1 px divider under each row, indented by the same 10 dp as the row text.
                LinearLayout.LayoutParams underParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                underParams.setMargins(pad, 0, 0, 0);
                View under = new View(SearchActivity.this);
                under.setBackgroundColor(Color.argb(255, 65, 255, 255));
                under.setLayoutParams(underParams);
                tabLayout.addView(under);
            }
        }
        //--------------
        // コピーライト
        //--------------
        else if (createNo == 3) {
            LogUtil.d(TAG, "コピーライト部分作成開始");
            // The gap is 25% of the screen width capped at 128 dp: a 1080 px screen at density 3
            // gives min(270, 384) = 270 px, and a bottom padding of 270 − 42 = 228 px.
            int space = (int) (getResources().getDisplayMetrics().widthPixels * 0.25f);
            if (space > ImageUtil.dpToPx(SearchActivity.this, 128)) {
                space = (int) ImageUtil.dpToPx(SearchActivity.this, 128);
            }
            this.copyrightView.setPadding(0, 0, 0, space - ImageUtil.dpToPx(SearchActivity.this, 14));
            this.copyrightView.setVisibility(View.GONE);
        }
    }
}

package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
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
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.View.CopyrightView;
import jp.co.dorrovo.kisekaejump.global.View.MusicWidgetItemViewAdapter;

/**
 * Fields metrics, screenRate and isMember are shared by every sizing step and handler below, and
 * are refreshed in onActivityResult, onRestart and resetLayout.
 */
public class SelectMusicWidgetActivity extends BaseActivity {
    private final String TAG = "SelectMusicWidgetActivity";

    /**
     * startActivityForResult in the grid's item click passes this code, and onActivityResult
     * matches it to recognise a return from SetMusicWidgetThemeActivity.
     */
    private final static int REQUEST_CODE_SET_WIDGET_THEME = 123456;

    /**
     * Base heights in 320-wide units, multiplied by screenRate: on a 1080 px wide screen (rate
     * 3.375), 150 gives 506 px for the default theme and 275 gives 928 px for a user theme.
     */
    private final int NOW_SETTING_DEFAULT_LAYOUT_HEIGHT = 150;
    private final int NOW_SETTING_LAYOUT_HEIGHT         = 275;

    // 画面
    private DisplayMetrics metrics;

    // 解像度に対する調整用
    private float screenRate;

    // 使用中のテーマ一覧
    private MusicWidgetItemViewAdapter settingThemeViewAdapter;

    // テーマへ着せ替え用
    private MusicWidgetItemViewAdapter changeThemeViewadapter;

    // 会員か否か
    private boolean isMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(TAG, "------SelectMusicWidgetActivity開始------");

        // Layout生成
        setContentView(R.layout.activity_music_widget);

        // 縦固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 画面
        metrics = getResources().getDisplayMetrics();
        // Worked example: a width of 720 px gives a rate of 2.25, so a base size of 14 becomes
        // 31.5 px.
        screenRate = metrics.widthPixels / 320f;

        // 会員か否か
        isMember = UserData.getInstance().isMember;

        // 背景設定
        checkBacgroundVisible();

        // ページタイトル
        TextView title = (TextView) findViewById(R.id.music_widget_page_title_1);
        title.setText(R.string.word_music_player_settings);

        // 説明文1
        TextView description1 = (TextView) findViewById(R.id.music_widget_page_description_1);
        description1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        description1.setTypeface(description1.getTypeface(), Typeface.BOLD);
        description1.setText(R.string.music_player_setting_description_1);

        // 説明文2
        TextView description2 = (TextView) findViewById(R.id.music_widget_page_description_2);
        description2.setVisibility(View.VISIBLE);
        description2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // Members get description_3 and others get description_2; onRestart repeats this choice
        // when membership changes.
        if (isMember) {
            description2.setText(R.string.music_player_setting_description_3, TextView.BufferType.NORMAL);
        } else {
            description2.setText(R.string.music_player_setting_description_2, TextView.BufferType.NORMAL);
        }

        // 使い方
        TextView howToUse = (TextView) findViewById(R.id.music_widget_page_howtouse_text);
        howToUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // イベント排他
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }

                Intent intent = new Intent(SelectMusicWidgetActivity.this, WebViewActivity.class);
                // The help page URL comes from Net under the key "HelpMusicPlayer"; the icon
                // handler below does exactly the same, so the text and the icon both open this
                // page.
                intent.putExtra("url", Net.getWebUrl("HelpMusicPlayer"));
                startActivity(intent);
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        });

        // 使い方 > アイコン
        ImageView howToImage = (ImageView) findViewById(R.id.music_widget_page_howtouse_image);
        howToImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // イベント排他
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }

                Intent intent = new Intent(SelectMusicWidgetActivity.this, WebViewActivity.class);
                intent.putExtra("url", Net.getWebUrl("HelpMusicPlayer"));
                startActivity(intent);
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        });

        // 説明文3 (リセットボタンの説明)
        TextView description3 = (TextView) findViewById(R.id.music_widget_page_description_3);
        description3.setTextColor(Color.argb(255, 156, 156, 156));
        // The size is given in raw pixels from the scaled value and truncated: 14 × 2.25 = 31.5
        // becomes 31 px.
        description3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14 * screenRate));
        description3.setPadding(0, (int)(3*screenRate), 0, (int)(20 * screenRate));
        description3.setVisibility(View.VISIBLE);

        // ボタン横幅
        float buttonWidth = metrics.widthPixels * 0.65f;
        // ボタン縦幅
        float buttonHeight = buttonWidth / 6f;

        // リセットボタン
        Button resetButton = (Button) findViewById(R.id.music_widget_page_reset_button);
        // The button is 65% of screen width and one sixth of that tall: 1080 px gives 702 × 117
        // px. resetLayout recomputes the same numbers.
        resetButton.setLayoutParams(new FrameLayout.LayoutParams((int)buttonWidth, (int)buttonHeight));
        resetButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*screenRate);
        resetButton.setPadding((int)(25*screenRate), 0, 0, (int)(2*screenRate));
        // The DARK filter darkens the button while it is touched. The logo uses LIGHT instead.
        resetButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アプリデータのID設定
                SharedPreferences pref = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("MusicPlayerProductId", "ForcedDefaultDisplay");
                editor.apply();

                // 表示レイアウトの設定
                RecyclerView layout = (RecyclerView) findViewById(R.id.music_widget_page_layout_1);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
                // Shrinks the current-theme list to the default height, matching what
                // collectionView(1) uses when the default theme is shown.
                params.height = (int)(NOW_SETTING_DEFAULT_LAYOUT_HEIGHT * screenRate);

                layout.setLayoutParams(params);

                // テーマのサイズセット・データセット
                settingThemeViewAdapter.isVisibleInfomation = false;
                settingThemeViewAdapter.setImageSize(290, 130);
                settingThemeViewAdapter.getWidgetData(0, 4);

                // リセットボタン・リセットテキストの表示制御
                TextView description3 = (TextView) findViewById(R.id.music_widget_page_description_3);
                FrameLayout resetButtonLayout = (FrameLayout) findViewById(R.id.music_widget_page_reset_button_layout);
                description3.setVisibility(View.VISIBLE);
                // With the default theme now shown, reset has nothing to undo, so the button is
                // hidden and its explanatory text is shown instead.
                resetButtonLayout.setVisibility(View.GONE);

                // 音楽ウィジェットデータ更新処理
                Intent intent = new Intent("jp.co.dorrovo.kisekaejump.global.music.data.update");
                sendBroadcast(intent);
            }
        });

        // 設定アイコン
        ImageView gearIamge = (ImageView) findViewById(R.id.music_widget_page_gear_image);
        // 設定アイコン縦長さ
        float gearIconHeight = buttonHeight * 0.5f;
        // ボタンとの左余白
        float marginValue = 60;
        // 設定アイコンの左マージン
        float marginLeft = (int)(marginValue * screenRate);

        // The gear icon is square, half the button height, and vertically centred by its top
        // margin. With a 117 px button the icon is 58 px and the top margin is (117 − 58.5) / 2 =
        // 29 px. The left margin here uses 60 units, while resetLayout uses 45.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)gearIconHeight, (int)gearIconHeight);
        params.setMargins((int)marginLeft, (int)((buttonHeight - gearIconHeight)/2.0f), 0, (int)(2 * screenRate));
        gearIamge.setLayoutParams(params);

        // リセットボタンのレイアウト
        FrameLayout resetButtonLayout = (FrameLayout) findViewById(R.id.music_widget_page_reset_button_layout);
        // リセットボタンのマージン
        LinearLayout.LayoutParams resetButtonParams = (LinearLayout.LayoutParams) resetButtonLayout.getLayoutParams();
        // The top and bottom margins of the reset button area are 30% of button height: 117 px
        // gives 35 px.
        int valueParams = (int)(buttonHeight * 0.3f);
        resetButtonParams.setMargins(0, valueParams, 0, valueParams);
        resetButtonLayout.setLayoutParams(resetButtonParams);
        // These visibilities are a starting state; the branch below overrides both of them from
        // the stored product id.
        resetButtonLayout.setVisibility(View.VISIBLE);
        description3.setVisibility(View.GONE);

        if ( isDisplayDefaultTheme() ) {
            // デフォルトテーマ使用
            description3.setVisibility(View.VISIBLE);
            resetButtonLayout.setVisibility(View.GONE);
        } else {
            // ユーザーテーマ使用
            description3.setVisibility(View.GONE);
            resetButtonLayout.setVisibility(View.VISIBLE);
        }

        // スクロール全体のレイアウト
        NestedScrollView scrollLayout = (NestedScrollView) findViewById(R.id.music_widget_page_scroll_layout);
        scrollLayout.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The first child of the scroll view holds the whole page. When the viewport's
                // bottom edge reaches the child's height, the grid adapter is asked for its next
                // page. For example, scrollY 2000 plus a viewport of 1600 meets a 3600 px child.
                View view = scrollView.getChildAt(0);
                // An empty scroll view has no content to measure, so nothing is loaded.
                if (view == null) { return; }

                if (scrollY + scrollView.getHeight() >= view.getHeight()) {
                    // 最下部スクロール
                    changeThemeViewadapter.loadNextPage();
                }
            }
        });

        // パーツ生成
        // ヘッダーバー生成
        collectionView(0);
        // ウィジェットリスト生成
        collectionView(1);
        // テーマリスト生成
        collectionView(2);
        // コピーライト生成
        collectionView(3);
    }

    // 戻るボタン
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // 自Activityを外す
        finish();
        // The page leaves with the slide-down animation, the same exit used by the close and logo
        // buttons.
        overridePendingTransition(0, R.anim.out_down);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult  requestCode == "+requestCode+" reslutCode == "+ resultCode);
        // ウィジェットテーマ着せ替え画面から帰ってきた場合
        if (requestCode == REQUEST_CODE_SET_WIDGET_THEME && resultCode == RESULT_OK) {
            // Only a returned isSetPlayer of true triggers the rebuild. Any other result leaves
            // the current-theme section as it was.
            boolean isSetPlayer = data.getBooleanExtra("isSetPlayer", false);
            if (isSetPlayer) {
                // Metrics are re-read so the heights below use the current screen width.
                metrics = getResources().getDisplayMetrics();
                screenRate = metrics.widthPixels / 320f;

                // Starts from the user-theme sizes (275 units, 290 × 230 image, info shown); the
                // check below switches to the default sizes when needed.
                int resultHeight = (int)(NOW_SETTING_LAYOUT_HEIGHT * screenRate);
                float resultXSize = 290;
                float resultYSize = 230;

                settingThemeViewAdapter.isVisibleInfomation = true;

                // The stored product id is re-read at this point, so the layout follows the value
                // saved while the theme screen was open.
                if (isDisplayDefaultTheme()) {
                    // デフォルトテーマを使用
                    settingThemeViewAdapter.isVisibleInfomation = false;
                    resultHeight = (int)(NOW_SETTING_DEFAULT_LAYOUT_HEIGHT * screenRate);
                    resultYSize = 130;
                }

                // 表示レイアウトの設定
                RecyclerView layout = (RecyclerView) findViewById(R.id.music_widget_page_layout_1);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
                params.height = resultHeight;

                layout.setLayoutParams(params);

                // テーマのサイズセット・データセット
                settingThemeViewAdapter.setImageSize(resultXSize, resultYSize);
                // Reloads the current-theme item with the same (0, 4) arguments used at creation,
                // at the new image size.
                settingThemeViewAdapter.getWidgetData(0, 4);

                // リセットボタン・リセットテキストの表示制御
                TextView description3 = (TextView) findViewById(R.id.music_widget_page_description_3);
                FrameLayout resetButtonLayout = (FrameLayout) findViewById(R.id.music_widget_page_reset_button_layout);

                // As in onCreate: the default theme shows the explanatory text, and a user theme
                // shows the reset button.
                if ( isDisplayDefaultTheme() ) {
                    // デフォルトテーマ使用
                    description3.setVisibility(View.VISIBLE);
                    resetButtonLayout.setVisibility(View.GONE);
                } else {
                    // ユーザーテーマ使用
                    description3.setVisibility(View.GONE);
                    resetButtonLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Redraws both lists so any changes made on other screens show once this activity is
        // visible again.
        settingThemeViewAdapter.notifyDataSetChanged();
        changeThemeViewadapter.notifyDataSetChanged();

        LogUtil.d(TAG, "onRestart()  ページ移動前のisMember : "+isMember+"   現在のisMember : "+ UserData.getInstance().isMember);

        if (isMember != UserData.getInstance().isMember) {
            // 会員か否か
            isMember = UserData.getInstance().isMember;

            // 背景変更
            checkBacgroundVisible();

            // 説明文2
            TextView description2 = (TextView) findViewById(R.id.music_widget_page_description_2);
            description2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            if (isMember) {
                description2.setText(R.string.music_player_setting_description_3, TextView.BufferType.NORMAL);
            } else {
                description2.setText(R.string.music_player_setting_description_2, TextView.BufferType.NORMAL);
            }

            // テーマリストの生成
            changeThemeViewadapter.initDatas();

            if (isMember) {
                changeThemeViewadapter.getWidgetData(1, 6);
            } else {
                changeThemeViewadapter.getWidgetData(3, 6);
            }

            // コピーライトの変更
            CopyrightView copyrightView = (CopyrightView) findViewById(R.id.copyright_header);
            if (isMember) {
                // The colour is set on both branches because collectionView(3) only sets it for
                // members. Without the else branch, a member who loses membership would keep the
                // member colour.
                copyrightView.setColor(Color.argb(255, 129, 111, 73));
            } else {
                copyrightView.setColor(Color.argb(255, 170, 170, 170));
            }
        } else {
            // 会員かどうかの変更はないが、購入状態が変わっている可能性がある場合
            if (!UserData.getInstance().isMember) {
                // 購入中テーマの再読み込み
                changeThemeViewadapter.reloadNowPurchaseTheme();
            }
        }
    }

    // 画面向き変わったとき
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes all sizes from the new display metrics.
        resetLayout();
    }

    /**
     *  パーツ生成
     *
     * @param functionId 生成するパーツの種類
     */
    private void collectionView(int functionId) {
        // 0: header, 1: 使用中のテーマ, 2:テーマ, 3: コピーライト
        if (functionId == 0) {
            // The search, logo and close buttons are looked up inside the header bar rather than
            // the whole layout.
            final FrameLayout headerBar = (FrameLayout) findViewById(R.id.musinc_widget_page_header_bar);

            // 検索
            ImageView searchButton = (ImageView) headerBar.findViewById(R.id.header_bar_search);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // イベント排他
                    if (!AppDelegate.getInstance().isClickEvent()) {
                        return;
                    }

                    Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
                    startActivity(searchIntent);
                    overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                }
            });
            searchButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

            // ロゴ
            ImageView logoButton = (ImageView) headerBar.findViewById(R.id.header_bar_logo);
            logoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // イベント排他
                    if (!AppDelegate.getInstance().isClickEvent()) {
                        return;
                    }


                    // 戻る
                    Intent topIntent = new Intent(getApplicationContext(), TopActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP brings back an existing TopActivity and
                    // removes the activities above it, instead of stacking a new one. This
                    // activity also finishes itself.
                    topIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    topIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(topIntent);
                    finish();
                    overridePendingTransition(0, R.anim.out_down);
                }
            });
            logoButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

            // 閉じる
            ImageView closeButton = (ImageView) headerBar.findViewById(R.id.header_bar_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // イベント排他
                    if (!AppDelegate.getInstance().isClickEvent()) {
                        return;
                    }


                    finish();
                    overridePendingTransition(0, R.anim.out_down);
                }
            });
            closeButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
        } else if (functionId >= 1) {
            if (functionId == 1) {
                LogUtil.d("View作成開始 : ", "使用中のテーマ作成部分");

                // データセット
                // 表示レイアウトのサイズ
                int resultHeight = (int)(NOW_SETTING_LAYOUT_HEIGHT * screenRate);
                // テーマの縦サイズ
                float resultYSize = 230;
                // テーマの付属情報の表示フラグ
                boolean isIsVisibleInfomation = true;
                if (isDisplayDefaultTheme()) {
                    // デフォルトテーマを表示
                    resultHeight = (int)(NOW_SETTING_DEFAULT_LAYOUT_HEIGHT * screenRate);
                    resultYSize = 130;
                    LogUtil.d(TAG, "使用中のテーマ [デフォルトテーマを表示]");

                    isIsVisibleInfomation = false;
                }

                // Widget用レイアウトを取得
                RecyclerView layout = (RecyclerView) findViewById(R.id.music_widget_page_layout_1);
                // ウィジェット画像乗せ
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
                params.height = resultHeight;

                layout.setLayoutParams(params);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                layout.setLayoutManager(layoutManager);
                // スペース調整
                layout.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        // Each item gets 5 scaled units above it and 1.25 times that below: 1080
                        // px gives 16 px above and 20 px below. metrics is read when items are
                        // laid out, so the values resetLayout stores there take effect on the next
                        // layout pass.
                        int spaceBig = (int)((metrics.widthPixels / 320f) * 5);
                        int spaceSmall = (int)(spaceBig * 1.25f);
                        outRect.set(0, spaceBig, 0, spaceSmall);
                    }
                });

                // The 290 image width here is also the width that onActivityResult, the reset
                // handler and resetLayout pass in.
                settingThemeViewAdapter = new MusicWidgetItemViewAdapter(this, 290, resultYSize, screenRate);
                settingThemeViewAdapter.isVisibleInfomation = isIsVisibleInfomation;
                settingThemeViewAdapter.isVisibleTextOnly = true;
                layout.setAdapter(settingThemeViewAdapter);

                // データセット
                settingThemeViewAdapter.getWidgetData(0, 4);

                // RecyclerViewIn スクロール、最大スクロールをするために
                layout.setNestedScrollingEnabled(false);

                // Widget用レイアウトを表示
                layout.setVisibility(View.VISIBLE);
                // Widget横テキストを表示
                TextView title1 = (TextView) findViewById(R.id.music_widget_page_title_2);
                title1.setVisibility(View.VISIBLE);
            } else if (functionId == 2) {
                LogUtil.d("View作成開始 : ", "アイテム一覧作成部分");

                // Theme用レイアウトを取得
                RecyclerView changeThemeLayout = (RecyclerView) findViewById(R.id.music_widget_page_layout_2);
                // The grid has two columns, each cell sized 144 × 128 in base units by the adapter
                // below.
                changeThemeLayout.setLayoutManager(new GridLayoutManager(this, 2));

                changeThemeViewadapter = new MusicWidgetItemViewAdapter(this, 144, 128, screenRate);
                // コピーライトをフッターに設定
                changeThemeViewadapter.setFooterView((CopyrightView) findViewById(R.id.copyright_header));

                // テーマ変更レイアウトのクリックイベント
                changeThemeLayout.addOnItemTouchListener(new RecyclerItemClickListener(this,
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // イベント排他
                                if (!AppDelegate.getInstance().isClickEvent()) {
                                    return;
                                }


                                // The position indexes the adapter's item list directly, and the
                                // item's JSON object is serialised and passed as the "json" extra.
                                String jsonString = ((MusicWidgetItemViewAdapter.ContentsInfo) changeThemeViewadapter.getItemList().get(position)).myJsonObject.toString();
                                if (jsonString == null) {
                                    LogUtil.e(TAG, "データがありません(null)");
                                    return;
                                }

                                Intent nextActivityIntent = new Intent(SelectMusicWidgetActivity.this, SetMusicWidgetThemeActivity.class);

                                LogUtil.d(TAG, "渡すデータ = "+jsonString);
                                nextActivityIntent.putExtra("json", jsonString);
                                // The request code makes onActivityResult refresh the
                                // current-theme section when the theme screen returns.
                                startActivityForResult(nextActivityIntent, REQUEST_CODE_SET_WIDGET_THEME);
                                overridePendingTransition(R.anim.in_up, R.anim.in_up_back);
                            }
                        }));

                // スペース調整
                changeThemeLayout.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        // ポジション取得
                        int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();
                        int spaceBig = (int)((metrics.widthPixels / 320f) * 5);
                        // 最後のアイテムの場合のスペース追加
                        if (position == state.getItemCount() - 1) {
                            int spaceSmall = (int)(spaceBig * 3.2f);
                            outRect.set(0, spaceBig, 0, spaceSmall);
                        } else {
                            outRect.set(0, spaceBig, 0, 0);
                        }
                    }
                });

                // isVisibleTextOnly is set on both adapters, while isVisibleInfomation is only set
                // on the current-theme adapter.
                changeThemeViewadapter.isVisibleTextOnly = true;

                changeThemeLayout.setAdapter(changeThemeViewadapter);

                // データセット
                if (isMember) {
                    // 会員データ取得
                    changeThemeViewadapter.getWidgetData(1, 6);
                } else {
                    // 非会員データ取得
                    changeThemeViewadapter.getWidgetData(3, 6);
                }

                // RecyclerViewIn スクロール、最大スクロールをするために
                changeThemeLayout.setNestedScrollingEnabled(false);

                // Theme用レイアウトを表示
                changeThemeLayout.setVisibility(View.VISIBLE);
                // 着せ替え横テキストを表示
                TextView changeTitle = (TextView) findViewById(R.id.music_widget_page_title_3);
                changeTitle.setVisibility(View.VISIBLE);
            } else if (functionId == 3) {
                LogUtil.d("View作成開始 : ", "コピーライト部分");
                // コピーライト用レイアウトを取得
                CopyrightView copyrightView = (CopyrightView) findViewById(R.id.copyright_header);
                // 表示文字列を設定
                String copyRightString = getString(R.string.copyrights_dorrovo);
                copyrightView.setText(copyRightString);
                // Only members get the brown-gold colour here; non-members keep whatever colour
                // the view already has.
                if (isMember) {
                    copyrightView.setColor(Color.argb(255, 129, 111, 73));
                }

                // 余白追加
                int footerSpacing = (int)(metrics.widthPixels * 0.25f);
                if (footerSpacing >= ImageUtil.dpToPx(this, 128)) {
                    footerSpacing = ImageUtil.dpToPx(this, 128);
                }
                copyrightView.setPadding(0, 0, 0, (int)footerSpacing - ImageUtil.dpToPx(this, 10));
            }
        }
    }

    /**
     * サイズ変更処理
     */
    private void resetLayout() {
        // Metrics and screenRate are refreshed first, because every size below and both adapters'
        // refreshLayout calls depend on them.
        metrics = getResources().getDisplayMetrics();
        screenRate = metrics.widthPixels / 320f;

        // The default theme only needs the explanatory text restyled. A user theme needs the reset
        // button, gear icon and margins resized, and here the gear's left margin is 45 units
        // rather than 60.
        if ( isDisplayDefaultTheme() ) {
            // デフォルトテーマ使用時
            TextView description3 = (TextView) findViewById(R.id.music_widget_page_description_3);
            description3.setTextColor(Color.argb(255, 156, 156, 156));
            description3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14 * screenRate));
            description3.setPadding(0, (int)(3*screenRate), 0, (int)(20 * screenRate));
        } else {
            // ユーザーテーマ使用時
            // ボタン横幅
            float buttonWidth = metrics.widthPixels * 0.65f;
            // ボタン縦幅
            float buttonHeight = buttonWidth / 6f;

            // リセットボタン
            Button resetButton = (Button) findViewById(R.id.music_widget_page_reset_button);
            resetButton.setLayoutParams(new FrameLayout.LayoutParams((int)buttonWidth, (int)buttonHeight));
            resetButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*screenRate);
            resetButton.setPadding((int)(25*screenRate), 0, 0, (int)(2*screenRate));

            // 設定アイコン
            ImageView gearIamge = (ImageView) findViewById(R.id.music_widget_page_gear_image);
            // 設定アイコン縦長さ
            float gearIconHeight = buttonHeight * 0.5f;
            // ボタンとの左余白
            float marginValue = 45;
            // 設定アイコンの左マージン
            float marginLeft = (int)(marginValue * screenRate);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)gearIconHeight, (int)gearIconHeight);
            params.setMargins((int)marginLeft, (int)((buttonHeight - gearIconHeight)/2.0f), 0, (int)(2 * screenRate));
            gearIamge.setLayoutParams(params);

            // リセットボタンのレイアウト
            FrameLayout resetButtonLayout = (FrameLayout) findViewById(R.id.music_widget_page_reset_button_layout);
            // リセットボタンのマージン
            LinearLayout.LayoutParams resetButtonParams = (LinearLayout.LayoutParams) resetButtonLayout.getLayoutParams();
            int valueParams = (int)(buttonHeight * 0.3f);
            resetButtonParams.setMargins(0, valueParams, 0, valueParams);
            resetButtonLayout.setLayoutParams(resetButtonParams);
        }

        {
            // Widget用レイアウトを取得
            RecyclerView settingThemeLayout = (RecyclerView) findViewById(R.id.music_widget_page_layout_1);
            // The list height and item size follow the same default/user choice as
            // collectionView(1): 150 units with 290 × 130 items, or 275 units with 290 × 230
            // items.
            LinearLayout.LayoutParams paramsSmall;
            if ( isDisplayDefaultTheme() ) {
                // デフォルトテーマ使用時
                paramsSmall = (LinearLayout.LayoutParams)settingThemeLayout.getLayoutParams();
                paramsSmall.height = (int)(NOW_SETTING_DEFAULT_LAYOUT_HEIGHT * screenRate);
                settingThemeLayout.setLayoutParams(paramsSmall);
                // ビューの再生成
                settingThemeViewAdapter.refreshLayout(screenRate, 290, 130);
            } else {
                // ユーザーテーマ使用時
                paramsSmall = (LinearLayout.LayoutParams)settingThemeLayout.getLayoutParams();
                paramsSmall.height = (int)(NOW_SETTING_LAYOUT_HEIGHT * screenRate);
                settingThemeLayout.setLayoutParams(paramsSmall);
                // ビューの再生成
                settingThemeViewAdapter.refreshLayout(screenRate, 290, 230);
            }

            // 着せ替え用レイアウトを再生成
            changeThemeViewadapter.refreshLayout(screenRate, 144, 128);
        }

        // コピーライトレイアウトの再生成
        collectionView(3);
    }

    /**
     *  背景画像表示・非表示
     *  会員の場合のみ表示
     */
    private void checkBacgroundVisible() {
        // The background image is shown only for members, based on the isMember field rather than
        // a fresh UserData read.
        ImageView background = (ImageView) findViewById(R.id.music_widget_background);

        if (isMember) {
            background.setVisibility(View.VISIBLE);
        } else {
            background.setVisibility(View.GONE);
        }
    }

    /**
     * デフォルトテーマを表示する必要があるかを判定
     *
     * @return 　true : デフォルトテーマ, false : ユーザーテーマ
     */
    private boolean isDisplayDefaultTheme() {
        // The rules are: a missing id (default "") or "ForcedDefaultDisplay" means the default
        // theme. Any other id means a user theme for members. For non-members, an id containing
        // "notPurchased-" means the default theme and anything else a user theme.
        boolean isDefaultThemeCurrent = false;

        // アプリデータのID設定
        SharedPreferences pref = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        // Preferences are read on every call, so each caller sees the latest stored id, including
        // one written just before by the reset button.
        String musicPlayerProductId = pref.getString("MusicPlayerProductId", "");

        if (musicPlayerProductId.equals("")) {
            // データが無い場合
            isDefaultThemeCurrent = true;
        } else if (musicPlayerProductId.equals("ForcedDefaultDisplay")) {
            // デフォルトテーマ強制表示
            isDefaultThemeCurrent = true;
        } else {
            // Membership comes from the isMember field, which onRestart updates. Until then, the
            // value captured earlier is used.
            if (isMember) {
                // 会員
                isDefaultThemeCurrent = false;
            } else {
                // 非会員
                if (musicPlayerProductId.contains("notPurchased-")) {
                    // 非会員で未購入テーマの場合
                    isDefaultThemeCurrent = true;
                } else {
                    // 非会員でそれ以外のテーマの場合
                    isDefaultThemeCurrent = false;
                }
            }
        }

        return isDefaultThemeCurrent;
    }
}

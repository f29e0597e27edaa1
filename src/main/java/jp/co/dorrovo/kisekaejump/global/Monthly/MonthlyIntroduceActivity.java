/*
 * Shows the web page for the "Course" URL in a WebView added to the layout at runtime, under a
 * header with back, logo, stamp card and my-page buttons. A terms-of-service popup opens on
 * creation and again on restart when no terms popup is showing. The web client's close and
 * closeToTop callbacks run the same backButton and backTopButton used by the header, so
 * page-driven exits match header taps. Menu buttons follow the popup: onStop destroys them and
 * onRestart recreates them only while the popup is hidden. onResume shows either the stamp frame
 * or the my-page frame based on membership.
 */
package jp.co.dorrovo.kisekaejump.global.Monthly;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.CustomWebViewClient;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.ConfirmTermsOfServicePopView;
import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Mypage.MyPageActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class MonthlyIntroduceActivity extends BaseActivity {

    //Log
    private static final String TAG = "Kise_MonthlyIntroduce";

    //必要情報
    private float screenRate;
    /**
     * Resolved once in onCreate from Net and loaded into the WebView.
     */
    private String url;

    //View
    private StampCardView stampCardView;
    private WebView webView;

    /**
     * One popup instance for the whole activity; onRestart, onStop and onDestroy check whether it
     * is showing.
     */
    private ConfirmTermsOfServicePopView confirmTermsPop;

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        LogUtil.d(TAG, "onConfigurationChanged");

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Recomputes the width scale because rotation swaps width and height, e.g. 1920 px wide
        // gives 6.0. The stamp card is then laid out again with it.
        screenRate = metrics.widthPixels / 320f;

        //メニューボタンの再表示
        menuView.setMenuHeight(this);
        menuView.resetStampLayout();

        // 縦横画面対応
        stampCardView.changeLayout(this, getResources().getDisplayMetrics().heightPixels, screenRate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monthly_introduce);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenRate = metrics.widthPixels / 320f;

        url = Net.getWebUrl("Course");

        // Created once here; stampButton shows this same instance.
        stampCardView = new StampCardView(this, getResources().getDisplayMetrics().heightPixels, screenRate);

        confirmTermsPop = new ConfirmTermsOfServicePopView(this, null);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.monthly_layout);

        // The WebView is created in code and fills the container in both directions.
        webView = new WebView(this);
        //インスタンスを生成する。
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        webView.setLayoutParams(layout);
        //linearlayoutにwebviewを追加
        linearLayout.addView(webView);

        // returnToTop and showStampCard do nothing on this screen; close and closeToTop reuse the
        // header's exit paths.
        CustomWebViewClient webClient = new CustomWebViewClient(this) {
            @Override
            public void returnToTop(CustomWebViewClient self) {
            }

            @Override
            public void showStampCard() {
            }

            @Override
            public void close() {
                backButton();
            }

            @Override
            public void closeToTop() {
                backTopButton();
            }
        };
        // Gives the client the same popup instance this activity shows and closes.
        webClient.setConfirmTermsOfServicePopView(confirmTermsPop);

        //webViewにwebClientの設定
        webView.setWebViewClient(webClient);

        //WebViewの表示サイズ調整
        WebSettings settings = webView.getSettings();
        // Wide viewport with overview mode zooms the page out to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //javascriptを有効ににする
        settings.setJavaScriptEnabled(true);

        //コンテンツアクセスを許可
        settings.setAllowContentAccess(true);

        //URLを読み込む
        webView.loadUrl(url);

        //ヘッダーの設定
        //戻るボタンにタップ処理の登録
        ImageView backBtn = (ImageView) findViewById(R.id.header_bar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back moves through the WebView's own history first; the screen closes only when
                // there is no earlier page.
                if (webView.canGoBack()) {
                    //戻るボタン押されたときは、WebViewの1ページ前に遷移する
                    webView.goBack();
                } else {
                    //戻るボタン押されたときは、前画面に戻る
                    backButton();
                }
            }
        });

        ImageView logoBtn = (ImageView) findViewById(R.id.header_bar_logo);
        logoBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

        logoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backTopButton();
            }
        });

        //右上ボタンにタップ処理を登録
        ImageView stampButton = (ImageView) findViewById(R.id.header_bar_right_button);
        stampButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stampButton();
            }
        });

        //マイページボタンにタップ処理を登録
        ImageView mypageButton = (ImageView) findViewById(R.id.header_bar_mypage_button);
        mypageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mypageButton();
            }
        });

        DisplayMetrics metrics2 = getResources().getDisplayMetrics();
        // Builds the menu only if BaseActivity has none, then creates its buttons.
        if (menuView == null) {
            menuView = new TopMenuView(this, screenRate, metrics2.heightPixels);
            menuView.createMenuButton();
        }

        //利用規約ポップアップ表示
        confirmTermsPop.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.d(TAG, "onRestart()  pop : " + confirmTermsPop.isShowing());

        // Recreates menu buttons only when the popup is hidden, mirroring the condition in onStop.
        if (confirmTermsPop != null && !confirmTermsPop.isShowing()) {
            menuView.createMenuButton();
        }
        //利用規約ポップアップが表示されてない時のみ表示
        if (!menuView.isConfirmTermsOfServicePopViewShowing()) {
            if (!confirmTermsPop.isShowing()) {
                // Clears any agree listener before showing again, so a repeat show has no result
                // callback.
                confirmTermsPop.setAgreeResultListener(null);
                confirmTermsPop.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final FrameLayout stampFrame = (FrameLayout) findViewById(R.id.header_bar_stamp_frame);
        final FrameLayout mypageFrame = (FrameLayout) findViewById(R.id.header_bar_mypage_frame);
        //会員であるならマイページボタンを表示
        if (UserData.getInstance().isMember) {
            stampFrame.setVisibility(View.INVISIBLE);
            mypageFrame.setVisibility(View.VISIBLE);

            final SharedPreferences pref = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            ImageView badgeView = (ImageView)findViewById(R.id.top_header_new_badge);
            //未タップであれば
            if (!pref.getBoolean("tappedMypage", false)) {
                badgeView.setVisibility(View.VISIBLE);
            }else {
                badgeView.setVisibility(View.INVISIBLE);
            }
        } else {
            stampFrame.setVisibility(View.VISIBLE);
            mypageFrame.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Does nothing if the popup was never created; otherwise it keeps the menu buttons while
        // the popup is up.
        if (confirmTermsPop == null) {
            return;
        }

        //アクティビティが切り替わるとき
        if (!confirmTermsPop.isShowing()) {
            menuView.destroyMenuButton();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy  pop : " + confirmTermsPop.isShowing());

        //利用規約ポップアップ消去
        if (confirmTermsPop.isShowing()) {
            confirmTermsPop.close();
        }

        //メニューボタン削除
        if (menuView != null) {
            menuView.destroyMenuButton();
        }
    }

    //アクティビティの結果取得
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Same exit as backButton, but it also runs the default back handling first.
     */
    public void onBackPressed() {
        super.onBackPressed();
        menuView.tapBackButton();
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    /* 各ボタンが実行する eventListener*/
    private void backButton() {
        menuView.tapBackButton();
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    /**
     * Returns to the existing TopActivity, clearing every screen above it, and finishes this one
     * too.
     */
    private void backTopButton() {
        menuView.tapBackButton();

        //TOP以下の画面でロゴタップの場合、Topまで戻す
        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    private void stampButton() {
        stampCardView.setViewToWindowManager();
    }

    /**
     * Opens my page on top of this activity without finishing it, so going back from my page
     * returns here.
     */
    private void mypageButton() {
        ImageView badgeView = (ImageView)findViewById(R.id.top_header_new_badge);

        menuView.touchMenu(badgeView, 4);
        Intent intent = new Intent(this, MyPageActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.in_up, R.anim.in_up_back);
    }
}

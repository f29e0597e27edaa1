/*
 * Shows the web page passed in the launching Intent's "url" extra in a WebView built in code, with
 * header controls for going back and for returning to the top screen. onCreate keeps the url
 * without its query as baseUrl, so the client's returnToTop callback can reload the same page with
 * a fresh query from UserData. Back navigation from the header, the device key or the client's
 * close callback first walks the WebView history and finishes the activity only when nothing is
 * left. The logo and the closeToTop callback jump to TopActivity instead. The stamp card overlay
 * is built on its first request and reused after that.
 */
package jp.co.dorrovo.kisekaejump.global.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.CustomWebViewClient;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;

/**
 * WebViewActivity
 */
public class WebViewActivity extends BaseActivity {
    private static final String TAG = "Kise_WebViewActv";

    private WebView webView;
    private String url;
    private String baseUrl;
    private StampCardView stampCardView;

    /**
     * GA
     */
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so a screen hit is sent on every
        // return, and only when a pageName extra was supplied.
        String pageName = getIntent().getStringExtra("pageName");
        if (pageName != null) {
            TrackingManager.getInstance().sendScreenTracking("Webview(" + pageName + ")");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        //--------------------------------------
        //  Intentより、引数のURL情報を取得する
        //--------------------------------------
        url = getIntent().getStringExtra("url");

        //--------------------------------------
        //  WebViewの作成
        //--------------------------------------
        if(url!=null){

            // BaseUrlの取得。?xxxxのxxxx部分を削除したもの
            baseUrl = url.split("\\?")[0];

            LogUtil.d(TAG, "onCreate Url:"+url);
            LogUtil.d(TAG, "onCreate BaseUrl:"+baseUrl);

            // LinearLayoutを取得
            LinearLayout llayout = (LinearLayout) findViewById(R.id.webview_layout);

            // WebViewを作成
            webView = new WebView(this);
            // WebViewのレイアウト
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(lp);

            // WebViewにWebViewClientをセットする
            llayout.addView(webView);
            // The anonymous client routes actions raised by the page back into this activity's
            // navigation and stamp card methods.
            webView.setWebViewClient(new CustomWebViewClient(this){
                @Override
                public void close() {
                    backButton();
                }

                @Override
                public void closeToTop() {
                    backTopButton();
                }

                @Override
                public void showStampCard() {
                    WebViewActivity.this.showStampCard();
                }

                @Override
                public void returnToTop(CustomWebViewClient customWebViewClient) {
                    String url = baseUrl+"?"+UserData.getInstance().getExamQueryString();
                    LogUtil.d(TAG, "returnToTop URL:"+url);
                    webView.loadUrl(url);
                    // setClearHistory is called only after the new load has been started.
                    customWebViewClient.setClearHistory();
                }
            });

            WebSettings settings = webView.getSettings();
            // The wide viewport together with overview mode makes pages lay out at their declared
            // viewport width and zoom out to fit the screen.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            // JavaScriptを許可
            settings.setJavaScriptEnabled(true);
            settings.setAllowContentAccess(true);

            //--------------------------------------
            //  Webview 読込
            //--------------------------------------
            webView.loadUrl(url);

            //--------------------------------------
            //  ヘッダーの戻るボタン実装
            //--------------------------------------
            View headerView= findViewById(R.id.webview_header);
            ImageView back = (ImageView)headerView.findViewById(R.id.header_bar_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Header back steps through the page history first and leaves the activity
                    // only when there is no earlier page.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        backButton();
                    }
                }
            });

            //--------------------------------------
            //  ヘッダーのロゴ機能を実装
            //--------------------------------------
            ImageView logo = (ImageView)findViewById(R.id.header_bar_logo);
            // The touch listener only supplies pressed-state lighting, and the click always goes
            // to the top screen.
            logo.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backTopButton();
                }
            });
        }else{
            // Without a url, webView stays null and no header listeners are installed, so
            // onBackPressed must handle a null webView.
            LogUtil.d(TAG, "URLがない");
        }
    }

    @Override

    /**
     * デバイスのバックボタンを押したとき
     */
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            backButton();
        }
    }

    /**
     * 手動実装の戻るボタン
     */
    private void backButton(){
        finish();
        // The transition is overridden right after finish so the exit uses these slide animations
        // instead of the default ones.
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    /**
     * 手動実装の戻るボタン (TOPまで戻る)
     */
    private void backTopButton(){
        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, an existing TopActivity in the task has the activities
        // above it removed and receives the intent without being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    /**
     * スタンプカードの表示
     */
    private void showStampCard(){
        //--------------------------------------
        //  初回呼び出し
        //--------------------------------------
        if(stampCardView == null) {
            // 画面サイズの取得
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // スタンプカードを作成(画面の高さ, 幅320基準の倍率)
            stampCardView = new StampCardView(this, metrics.heightPixels, (float)metrics.widthPixels / 320);
        }
        // On the first call the card is created with the screen height and a width scale based on
        // 320, e.g. 1080 px wide gives 3.375. Later calls reuse that instance and only add it to
        // the window again.
        stampCardView.setViewToWindowManager();
    }

}

/*
 * Shows a web page in a centered 300×400 dp box over a half-transparent black backdrop, added
 * directly to the WindowManager. The constructor builds the view tree and a CustomWebViewClient
 * whose close and closeToTop callbacks remove the overlay; a tap on the backdrop does the same.
 * The URL loads only when setViewToWindowManager attaches the overlay. Permission and activity
 * results must be forwarded from the host so the web view client can handle them.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class PopWebView {
    private static final String TAG = "Kise_PopWebView";

    //==============================================
    // member
    //==============================================
    private String url;

    private WindowManager wm;
    private FrameLayout layout;
    private WindowManager.LayoutParams windowParams;
    private WebView webView;

    private CustomWebViewClient webViewClient;

    //==============================================
    // constructor
    //==============================================
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public PopWebView(Context context, String url) {
        this.url = url;

        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // ルートレイアウト作成
        this.layout = new FrameLayout(context);

        // WindowManager.LayoutParams作成
        windowParams = new WindowManager.LayoutParams();

        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Full-screen window with a translucent pixel format, so the backdrop's alpha lets the
        // screen beneath show through.
        windowParams.format = PixelFormat.TRANSLUCENT;

        // 背景View作成
        View bgView = new View(context);
        // Alpha 128 of 255 dims the screen by about half.
        bgView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        bgView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The backdrop fills the root and lies under the web box added after it, so taps outside
        // the box reach this listener and close the overlay.
        bgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeViewFromWindowManager();
            }
        });

        layout.addView(bgView);

        int width = ImageUtil.dpToPx(context, 300);
        int height = ImageUtil.dpToPx(context, 400);

        // FrameLayout作成
        FrameLayout frameLayout = new FrameLayout(context);
        FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(width, height);
        frameLayoutLayoutParams.gravity = Gravity.CENTER;
        frameLayout.setLayoutParams(frameLayoutLayoutParams);

        layout.addView(frameLayout);

        // WebView作成
        webView = new WebView(context);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Color.alpha(0) is 0, which as a color int is fully transparent, so the backdrop shows
        // wherever the page itself is transparent.
        webView.setBackgroundColor(Color.alpha(0));
        frameLayout.addView(webView);

        // The empty overrides mean stamp-card and return-to-top requests from the page do nothing
        // in this popup.
        webViewClient = new CustomWebViewClient(context) {
            @Override
            public void showStampCard() {
            }

            @Override
            public void close() {
                PopWebView.this.removeViewFromWindowManager();
            }

            @Override
            public void closeToTop() {
                PopWebView.this.removeViewFromWindowManager();
            }

            @Override
            public void returnToTop(CustomWebViewClient view) {
            }
        };

        webView.setWebViewClient(webViewClient);

        //  webViewの設定
        WebSettings settings = webView.getSettings();

        //  表示データに従ってフィットさせる
        settings.setUseWideViewPort(true);
        // Together with the wide view port, pages are zoomed out to fit the box width.
        settings.setLoadWithOverviewMode(true);

        //　JavaScript使う場合
        settings.setJavaScriptEnabled(true);

        settings.setAllowContentAccess(true);
    }

    /**
     * 許可の結果
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result unchanged to the web view client, which receives nothing unless the
        // host forwards its own callback here.
        webViewClient.onRequestPermissionsResult(requestCode , permissions , grantResults);
    }

    /**
     * 結果
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same forwarding for activity results.
        webViewClient.onActivityResult(requestCode, resultCode, data);
    }

    //==============================================
    // method
    //==============================================
    public void setUrl(String url) {
        // Only stored; a page already showing is not reloaded, and the new URL is used the next
        // time setViewToWindowManager runs.
        this.url = url;
    }

    public void setViewToWindowManager() {
        try {
            // Attaching comes first, so if addView throws, the URL is never loaded; the exception
            // is logged and not rethrown.
            wm.addView(layout, windowParams);
            webView.loadUrl(url);
        } catch(Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    public void removeViewFromWindowManager() {
        try {
            // Any exception, for example when the layout is not attached, is logged and swallowed,
            // so the backdrop tap and the client's close callbacks can each call this without
            // checks.
            wm.removeView(layout);
        } catch(Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }
}

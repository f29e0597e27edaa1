package jp.co.dorrovo.kisekaejump.global.Menu;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;

public class AppInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面トラッキング送信
        TrackingManager.getInstance().sendScreenTracking("アプリケーション情報");

        setContentView(R.layout.app_info_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // タイトル
        FrameLayout title = findViewById(R.id.contact_header1);

        // 戻るボタン
        final ImageView backButton = title.findViewById(R.id.header_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // クリック判定
                if (!AppDelegate.getInstance().isClickEvent()) {
                    // When AppDelegate's click check returns false the tap is dropped, so nothing
                    // finishes.
                    return;
                }

                finish();
                // Enter animation 0 means the screen underneath appears without animation while
                // this one leaves with out_right.
                overridePendingTransition(0, R.anim.out_right);
            }
        });
        backButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        // ロゴ
        ImageView logoImage = title.findViewById(R.id.header_bar_logo);
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // クリック判定
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                // With CLEAR_TOP plus SINGLE_TOP, an existing TopActivity in the task has
                // everything above it cleared and receives the intent in onNewIntent instead of
                // being recreated.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                // アクティビティ画面を閉じる
                finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        logoImage.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

        // コンテンツ上の余白
        {
            TextView upMargin = findViewById(R.id.app_info_title);
            // Only the top padding is set, to 15dp converted to pixels; this call also overwrites
            // any left, right and bottom padding from the layout with 0.
            upMargin.setPadding(0, ImageUtil.dpToPx(this, 15),0,0);
        }

        // ロゴ画像
        {
            ImageView logo = findViewById(R.id.app_info_logo_image);
            // The cast needs the logo's parent to be a FrameLayout; any other parent type throws
            // ClassCastException here.
            FrameLayout.LayoutParams logolayout = (FrameLayout.LayoutParams) logo.getLayoutParams();

            // 横幅の比率
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The logo spans the screen width minus a 40dp gap on each side.
            int width = displayMetrics.widthPixels - ImageUtil.dpToPx(this, 40) * 2;

            // 縦の長さ
            int height = width * 247 / 1024;

            // The height keeps the 247:1024 ratio with integer division; if widthPixels is 1080
            // and dpToPx(this, 40) returns 120, width = 840 and height = 840 * 247 / 1024 = 202.
            logolayout.width = width;
            logolayout.height = height;
            logolayout.gravity = Gravity.CENTER;
            // The bottom margin is half the logo height, 101 px in the example above.
            logolayout.setMargins(0, 0, 0, height / 2);
            logo.setLayoutParams(logolayout);
        }

        // バージョン
        {
            TextView version = findViewById(R.id.app_info_version_text);
            String versionText = getString(R.string.app_info_version);
            // The version number is a literal in the code, and ContactUsActivity sets the same
            // literal on its own, so the two must be changed together.
            version.setText(versionText + " " + "1.0.18");
            FrameLayout.LayoutParams versionlayout = (FrameLayout.LayoutParams) version.getLayoutParams();
            versionlayout.gravity = Gravity.CENTER;
            versionlayout.setMargins(0, ImageUtil.dpToPx(this, 50), 0,0);
            version.setLayoutParams(versionlayout);

            // Using COMPLEX_UNIT_PX with a dp-to-px value means the system font-scale setting does
            // not enlarge this text.
            version.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageUtil.dpToPx(this, 18));
        }

        // コピーライト
        {
            TextView copyright = findViewById(R.id.app_info_copyright);
            FrameLayout.LayoutParams copyrightlayout = (FrameLayout.LayoutParams) copyright.getLayoutParams();
            copyrightlayout.gravity = Gravity.CENTER;
            copyrightlayout.setMargins(0, ImageUtil.dpToPx(this, 80), 0,0);
            copyright.setLayoutParams(copyrightlayout);

            copyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageUtil.dpToPx(this, 14));
        }


    }

    /**
     * 縦画面/横画面の変更時に呼び出し（画面の大きさが変わったときに呼び出す）
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The body is the same logo sizing as in onCreate; any change to the ratio or margins has
        // to be made in both places.
        super.onConfigurationChanged(newConfig);

        // ロゴ画像
        {
            ImageView logo = findViewById(R.id.app_info_logo_image);
            FrameLayout.LayoutParams logolayout = (FrameLayout.LayoutParams) logo.getLayoutParams();

            // 横幅の比率
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels - ImageUtil.dpToPx(this, 40) * 2;

            // 縦の長さ
            int height = width * 247 / 1024;

            logolayout.width = width;
            logolayout.height = height;
            logolayout.gravity = Gravity.CENTER;
            logolayout.setMargins(0, 0, 0, height / 2);
            logo.setLayoutParams(logolayout);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Same exit animation as the logo tap, so the screen slides out the same way whether left
        // by the back key or the logo.
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

}

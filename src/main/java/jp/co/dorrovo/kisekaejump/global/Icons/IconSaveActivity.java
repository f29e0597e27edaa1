/*
 * Shows a screen where the user names an app icon and places it on the home screen as a launcher
 * shortcut. onCreate reads the target package, activity, default name and encoded icon from the
 * intent extras. It turns the icon into a 128×128 rounded bitmap, then builds all content views in
 * code through setLayout, which runs again on configuration changes. Pressing the green button
 * sends the launcher's install-shortcut broadcast, built from the edited name and the stored
 * bitmap, and then closes the screen. Header buttons go back, return to TopActivity or open the
 * help page in WebViewActivity.
 */
package jp.co.dorrovo.kisekaejump.global.Icons;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class IconSaveActivity extends BaseActivity {
    private static final String TAG = "Kise_IconSaveActv";

    private String packageName;                // 追加するパッケージ名
    private String activityName;               // 追加するアクティビティ名
    private String appName;                    // デフォルトのアプリ名
    private Bitmap iconImage;                  // アイコンのビットマップ
    private ImageView iconView;                // アイコン表示部分
    private EditText iconEditText;             // アイコン名入力部分
    private LinearLayout linearLayout;         // ツールバー以外のレイアウト用
    /**
     * Screen width in pixels divided by 320, recomputed on every setLayout call; pixel sizes are
     * written for a 320-pixel-wide screen and multiplied by this, e.g. a 1080-pixel width gives
     * 3.375, so the 60-unit icon becomes 202 pixels.
     */
    private float screenRate;                  // 画面幅を基準にした拡張率

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_icon_save);

        // キーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // バンドルからデータを取得
        Bundle bundle = getIntent().getExtras();
        // Missing string extras fall back to the empty string; appName becomes the starting text
        // of the name field.
        packageName = bundle.getString("packageName", "");
        activityName = bundle.getString("activityName", "");
        appName = bundle.getString("appName", "");

        // アイコンのビットマップを取得
        byte[] iconByte = bundle.getByteArray("iconImage");
        // The icon arrives as encoded image bytes. It is decoded, scaled to exactly 128×128 with
        // filtering off, then passed to ImageUtil.getRoundedBitmap with 25, and that result is
        // used by both the preview and the shortcut.
        Bitmap icon = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length);

        // アイコンサイズの指定
        iconImage = Bitmap.createScaledBitmap(icon,128,128,false);

        // アイコンの角を丸める
        iconImage = ImageUtil.getRoundedBitmap(iconImage, 25);

        linearLayout = findViewById(R.id.iconsave_linear);

        // Must run after iconImage, appName and linearLayout are set, because setLayout reads all
        // three.
        setLayout();

        // 戻るボタン
        ImageView backButton = findViewById(R.id.header_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton();
            }
        });

        // トップに戻るボタン
        ImageView logoImage = findViewById(R.id.header_bar_logo);
        logoImage.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backTopButton();
            }
        });

        // ヘルプボタン
        ImageView helpImage = findViewById(R.id.header_bar_howtouse);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpButton();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // setLayout recreates every view, including the EditText, which is refilled from appName,
        // so text typed before the change is replaced by the default name.
        super.onConfigurationChanged(configuration);

        // 画面の向き変更時に画面をつくり直す
        setLayout();
    }

    /**
     * 戻るボタン
     */
    private void backButton() {

        // overridePendingTransition is called after finish so the animation applies to this
        // activity's exit.
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    /**
     * トップに戻るボタン
     */
    private void backTopButton() {

        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing TopActivity to the front, removes
        // activities stacked above it, and hands the intent to that instance instead of creating a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    /**
     * ヘルプボタン
     */
    private void helpButton() {

        // The help URL comes from Net.getWebUrl with the page key, and the same key is passed as
        // pageName.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", Net.getWebUrl("HelpLauncher"));
        intent.putExtra("pageName", "HelpLauncher");
        startActivity(intent);
        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
    }

    /**
     * レイアウト設定
     */
    private void setLayout() {

        // レイアウトをクリア
        linearLayout.removeAllViewsInLayout();

        // 画面幅を基準にする
        screenRate = (float)(getResources().getDisplayMetrics().widthPixels) / 320;

        LogUtil.d(TAG, "setLayout screenRate:" + screenRate);

        // タイトル
        TextView title = new TextView(this);
        // Because the container was emptied first, each call rebuilds the title, message, icon row
        // and button from scratch, so running it again never duplicates views.
        title.setText("ホーム画面に追加");
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTextColor(Color.BLACK);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(ImageUtil.dpToPx(this, 20), ImageUtil.dpToPx(this, 15), ImageUtil.dpToPx(this, 20), 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        title.setLayoutParams(lp);

        linearLayout.addView(title);

        // 説明文
        TextView message = new TextView(this);
        message.setText("アイコンの名前を入力して、ホーム画面に追加しよう！！");
        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        message.setTextColor(Color.BLACK);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(ImageUtil.dpToPx(this, 15), ImageUtil.dpToPx(this, 15), ImageUtil.dpToPx(this, 15), 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        message.setLayoutParams(lp);

        linearLayout.addView(message);

        // アイコン
        LinearLayout iconLayout = new LinearLayout(this);
        iconLayout.setOrientation(LinearLayout.HORIZONTAL);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, ImageUtil.dpToPx(this, 25), 0, 0);
        iconLayout.setLayoutParams(lp);
        linearLayout.addView(iconLayout);

        // アイコン画像
        iconView = new ImageView(this);

        // Icon side is 60 scaled units, e.g. 60 × 3.375 = 202 pixels on a 1080-pixel-wide screen,
        // placed 20 units from the left.
        int size = (int)(60 * screenRate);

        iconView.setImageBitmap(iconImage);
        lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins((int)(20 * screenRate), 0, 0, 0);
        iconView.setLayoutParams(lp);
        iconLayout.addView(iconView);

        // アイコン名
        iconEditText = new EditText(this);
        iconEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Text size is in raw pixels that scale with screen width, unlike the title and message,
        // which use dp.
        iconEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
        iconEditText.setText(appName);
        iconEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        iconEditText.setMaxLines(1);

        // 枠線
        GradientDrawable shape = new GradientDrawable();
        int stroke = ImageUtil.dpToPx(this, 1);
        shape.setStroke(stroke, Color.argb(255, 128, 128, 128));
        shape.setColor(Color.argb(0, 255, 255, 255));
        Drawable[] ds = {shape};
        LayerDrawable layer = new LayerDrawable(ds);
        int plus = 1; // 微調整
        // Negative insets on the left, top and right push those edges of the stroke outside the
        // view by one stroke plus one pixel, so only the bottom edge is drawn and the field looks
        // underlined; if dpToPx gives 3 pixels, each inset is -4.
        layer.setLayerInset(0, -(stroke + plus), -(stroke + plus), -(stroke + plus), 0);
        iconEditText.setBackground(layer);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(ImageUtil.dpToPx(this, 20), 0, ImageUtil.dpToPx(this, 20), 0);
        iconEditText.setLayoutParams(lp);

        iconLayout.addView(iconEditText);

        // 追加ボタンレイアウト
        FrameLayout frameLayout = new FrameLayout(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, ImageUtil.dpToPx(this, 30), 0, ImageUtil.dpToPx(this, 30));

        frameLayout.setLayoutParams(lp);
        linearLayout.addView(frameLayout);

        // 追加ボタン
        Button gameButton = new Button(this);
        gameButton.setTypeface(gameButton.getTypeface(), Typeface.BOLD);
        gameButton.setText("ホーム画面に追加する");
        gameButton.setTextColor(Color.WHITE);
        // Button text also scales with screen width in raw pixels, 14 units, e.g. 47 pixels at a
        // 3.375 rate.
        gameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * screenRate);
        gameButton.setBackgroundResource(R.drawable.button_green);
        // Only the left padding is set, which shifts the centred label right so it clears the
        // checkmark overlaid at the left of the same FrameLayout.
        gameButton.setPadding((int)(22 * screenRate), 0 ,0 ,0);
        // ボタンアニメーション
        gameButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // While pressed, the background's RGB channels are multiplied by 128/255,
                        // roughly halving brightness; the filter is removed on release.
                        view.getBackground().setColorFilter(new LightingColorFilter(Color.argb(128,128,128,128),0));
                        break;
                    case MotionEvent.ACTION_UP:
                        view.getBackground().setColorFilter(null);
                        break;
                }

                // Returning false leaves the event unconsumed, so the button's own handling still
                // runs and the click listener fires.
                return false;
            }
        });

        // 追加ボタン押下時イベント
        gameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createIcon();
            }
        });

        // The button is 210 × 39 units scaled by screenRate, e.g. 708 × 131 pixels at a 3.375 rate
        // after truncation.
        FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams((int)(210 * screenRate), (int)(39 * screenRate));
        gameButton.setLayoutParams(frameLp);
        frameLayout.addView(gameButton);
        // 追加ボタンにチェックマークを付ける
        ImageView arrow = new ImageView(this);
        arrow.setImageResource(R.drawable.checkmark);
        arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE); // 中央揃え
        frameLp = new FrameLayout.LayoutParams((int)(20 * screenRate),(int)(20 * screenRate));
        frameLp.gravity = Gravity.CENTER_VERTICAL;
        // Checkmark is 20 units square, vertically centred and 25 units from the left, and is
        // added after the button so it draws on top of it.
        frameLp.setMargins((int)(25 * screenRate) ,0 , 0, 0);
        arrow.setLayoutParams(frameLp);
        frameLayout.addView(arrow);
    }

    /**
     * ホーム画面に追加する
     */
    private void createIcon() {

        Intent intent = new Intent();
        String iconName = iconEditText.getText().toString();

        // アイコンを生成して押下されたときのアクティビティを設定(他のアプリを起動)
        Intent appIntent = this.getPackageManager().getLaunchIntentForPackage(packageName);
        // The package's launch intent is reused, which keeps the launcher action, category and
        // flags the package manager sets, and its component is replaced by the chosen activity.
        appIntent.setClassName(packageName, activityName);

        // intent2 is the copy the shortcut fires when tapped; ACTION_MAIN is set explicitly, and
        // the name and bitmap are attached here as well as to the outer broadcast.
        Intent intent2 = new Intent(appIntent);
        intent2.setAction(Intent.ACTION_MAIN);
        intent2.putExtra(Intent.EXTRA_SHORTCUT_NAME, iconName);
        intent2.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconImage);

        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME , iconName);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconImage);
        // The outer intent is the launcher's install-shortcut broadcast; it carries the tap
        // intent, the label from the field (which may be empty) and the 128×128 rounded bitmap.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        sendBroadcast(intent);

        LogUtil.d(TAG, "ショートカットアイコン作成 packageName:" + packageName + " iconName:" + iconName);

        // The screen closes right after sending; it does not wait for any result of the broadcast.
        finish();
    }
}

/*
 * Builds the contact screen, locked to portrait, where the user edits a prefilled message, may
 * attach one picture from the system picker, and hands the mail to another app together with the
 * device model, OS release, app version and the stored uuid. onCreate fills the info rows and
 * wires the header, send button, picture icon and keyboard handling. The picture icon runs
 * tapCameraIcon; the picker's answer comes back in onActivityResult, which decodes it into image
 * and sets uri and isChangePhot. The send button checks the network before mailAction reads those
 * fields and mailEditText to build the intent. onDestroy recycles any held bitmap.
 */
package jp.co.dorrovo.kisekaejump.global.Menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.NetWorkCheck;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;

public class ContactUsActivity extends BaseActivity {

    private static final String TAG = "ContactUsActivity";

    /**
     *　ギャラリーアプリ用のRequestCode
     */
    private static final int REQUEST_GALLERY = 0;

    /**
     * メールアプリ用のRequest
     */
    private static final int REQUEST_MAIL = 1;

    /**
     * メールのテキスト編集
     */
    private EditText mailEditText;

    /**
     * スクリーンショットアイコンの画像
     */
    private ImageView screenShotIcon;

    /**
     * ギャラリーアプリから取得した画像
     */
    private Bitmap image = null;

    /**
     * 選択した画像のURI
     */
    private Uri uri;

    /**
     * Device型番
     */
    private String deviceName;

    /**
     * OSバージョン名
     */
    private String osVersionName;

    /**
     * アプリのバージョン名
     */
    private String appVersionName;

    /**
     * 画像を選択したかどうか
     */
    private boolean isChangePhot;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    /**
     * 画面生成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面トラッキング送信
        TrackingManager.getInstance().sendScreenTracking("お問い合わせ画面");

        setContentView(R.layout.activity_contact_us);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // キーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // スクリーンの一番下をクリックしたときのキーボード操作用
        final TextView textView = findViewById(R.id.contact_escape_focus);
        // Giving focus to this text view keeps mailEditText from taking it on start.
        textView.requestFocus();

        // タイトル
        FrameLayout title = findViewById(R.id.contact_header1);

        // 戻るボタン
        ImageView backButton = title.findViewById(R.id.header_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // クリック判定
                if (!AppDelegate.getInstance().isClickEvent()) {
                    // Taps rejected by AppDelegate's click check do nothing.
                    return;
                }

                finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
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
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                // アクティビティ画面を閉じる
                finish();
                // Same exit animation as onBackPressed, so leaving by the logo or the back key
                // looks the same.
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        logoImage.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

        // 送信ボタン
        final TextView sendMailButton = title.findViewById(R.id.send_mail_button);
        sendMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "メール送信ボタンが押された");
                // クリック判定
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }

                // ネットワーク接続確認
                if (!NetWorkCheck.isNetWorkConnect(getApplicationContext())) {
                    // ネットワークに接続されていなければ、ダイアログを出す
                    AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.pop_support_email_send_failed_title);
                    TextView message = new TextView(ContactUsActivity.this);
                    message.setText(R.string.pop_support_email_send_failed_description_1);
                    message.setTextColor(Color.WHITE);
                    message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    message.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

                    // These padding values are raw pixels, not dp, so the gap changes with screen
                    // density.
                    message.setPadding(20, 0, 20, 20);
                    builder.setView(message);
                    builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return;
                }

                // ネットワークに接続されていている場合、メールを送る
                mailAction();
            }
        });
        sendMailButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int motionEventAction = event.getAction();
                if (motionEventAction == MotionEvent.ACTION_DOWN){
                    int alfa = 70; // 透過率
                    // While pressed, the text keeps its blue colour but becomes mostly transparent
                    // (alpha 70 of 255); release or cancel restores full opacity.
                    sendMailButton.setTextColor(Color.argb(alfa,0,159,252));
                } else if (motionEventAction == MotionEvent.ACTION_UP ||
                        motionEventAction == MotionEvent.ACTION_CANCEL){
                    int alfa = 255; // 透過率
                    sendMailButton.setTextColor(Color.argb(alfa,0,159,252));
                }

                // Returning false leaves the event unconsumed, so the click listener above still
                // fires.
                return false;
            }
        });

        // メイン画面
        final NestedScrollView scrollLayout = findViewById(R.id.contact_main_layout);
        scrollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Any touch on the scroll area hides the keyboard and moves focus back to the
                // hidden text view, so tapping outside the message ends editing.
                inputMethodManager.hideSoftInputFromWindow(scrollLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                textView.requestFocus();
                // False lets the scroll view still process the touch and scroll.
                return false;
            }
        });


        // メール本文の初期値
        mailEditText = findViewById(R.id.mail_text);
        // The three support lines become the starting message, joined by newlines; mailAction
        // sends whatever the user leaves in the box.
        String beforeString = getString(R.string.support_description_1) + "\n" +
                getString(R.string.support_description_2) + "\n" + getString(R.string.support_description_3);

        mailEditText.setText(beforeString);

        // スクリーンショット
        isChangePhot = false;
        screenShotIcon = findViewById(R.id.contact_screenshot_image);
        screenShotIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "スクリーンショット設定。");
                // クリック判定
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }

                tapCameraIcon();
            }
        });

        // --- 情報 --- //

        // デバイス
        LinearLayout deviceNameLayout = findViewById(R.id.contact_device_name);
        // The four info rows share one row layout with the same child ids, so each lookup goes
        // through its own row container.
        TextView deviceNameText = deviceNameLayout.findViewById(R.id.contact_device_text);
        deviceNameText.setText(getString(R.string.support_tab_device));

        deviceName = Build.MODEL; // Device型番
        TextView deviceDetailText = deviceNameLayout.findViewById(R.id.contact_detail_text);
        deviceDetailText.setText(deviceName);

        // OSバージョン名
        LinearLayout osVersionLayout = findViewById(R.id.contact_os_name);
        TextView osVersionText = osVersionLayout.findViewById(R.id.contact_device_text);
        osVersionText.setText(getString(R.string.support_tab_android));

        osVersionName = Build.VERSION.RELEASE; // バージョン名
        TextView osVersionDetailText = osVersionLayout.findViewById(R.id.contact_detail_text);
        osVersionDetailText.setText(osVersionName);

        // アプリ名
        LinearLayout appNameLayout = findViewById(R.id.contact_app_name);
        TextView appNameText = appNameLayout.findViewById(R.id.contact_device_text);
        appNameText.setText(getString(R.string.support_tab_app_name));
        TextView appNameDetailText = appNameLayout.findViewById(R.id.contact_detail_text);
        appNameDetailText.setText(R.string.app_name);

        // アプリのバージョン名
        LinearLayout appVersionLayout = findViewById(R.id.contact_app_version_name);
        TextView appVersionText = appVersionLayout.findViewById(R.id.contact_device_text);
        appVersionText.setText(getString(R.string.support_tab_app_version));
        // This literal is what mailAction puts into the mail body; it matches the version shown by
        // AppInfoActivity.
        appVersionName = "1.0.18";
        TextView appVersionDetailText = appVersionLayout.findViewById(R.id.contact_detail_text);
        appVersionDetailText.setText(appVersionName);
        View divierLayout = appVersionLayout.findViewById(R.id.contact_divier);
        // The divider is hidden only on the last row.
        divierLayout.setVisibility(View.GONE);
    }

    /**
     * 画面破棄
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Recycling here frees the decoded picture's pixel memory; the image view's drawable is
        // cleared so it no longer points at the recycled bitmap.
        if (image != null) {
            // Bitmapを解放する
            image.recycle();
            image = null;
            screenShotIcon.setImageDrawable(null);
            LogUtil.d(TAG, "onActivityResult : image.recycle()");
        }
    }

    /**
     * 画像選択時にコールバックされるメソッド
     *
     * @param requestCode IntentのrequestCode値
     * @param resultCode  Intentのレスポンスコード
     * @param data        Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult : resultCode == " + resultCode);
        // Only a successful result from the picker is handled; cancelled or other results leave
        // the current picture and flags as they were.
        if (requestCode == REQUEST_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Intent resultData = data;

                    if (resultData != null) {
                        // 選択された画像のURIを取得する
                        uri = resultData.getData();

                        if (uri != null) {
                            LogUtil.d(TAG, "onActivityResult : REQUEST_GALLERY  uri == " + uri.toString());

                            // The old bitmap is freed before the new one is decoded, and the view
                            // is cleared first so it never draws a recycled bitmap.
                            if (image != null) {
                                // Bitmapを解放する
                                screenShotIcon.setImageDrawable(null);
                                image.recycle();
                                image = null;
                                LogUtil.d(TAG, "onActivityResult : image.recycle()");
                            }
                            // getBitmap decodes the full image through the content resolver; any
                            // failure here lands in the catch, which only prints the stack trace.
                            image = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                            if (image != null) {
                                // スクリーンショットアイコンを差し替えする
                                screenShotIcon.setImageBitmap(null);
                                screenShotIcon.setImageBitmap(image);
                                // isChangePhot turns true only on this path, after a bitmap was
                                // decoded and shown.
                                isChangePhot = true;
                            } else {
                                LogUtil.d(TAG, "onActivityResult : REQUEST_GALLERY  取得しようとしたBitmapがnullです。");
                            }
                        } else {
                            LogUtil.d(TAG, "onActivityResult : REQUEST_GALLERY  inputStreamがnullです。");
                        }
                    } else {
                        LogUtil.d(TAG, "onActivityResult : REQUEST_GALLERY  resultDataがnullです。");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * カメラアイコン押下時
     */
    private void tapCameraIcon() {
        Intent intent = new Intent();
        // From API 19 ACTION_OPEN_DOCUMENT opens the system document picker; older releases use
        // ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LogUtil.d(TAG, "Build.VERSION.SDK_INTがBuild.VERSION_CODES.KITKAT == 19 同じまたはそれ以上です。\nIntent.ACTION_OPEN_DOCUMENTを使用します。");
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            LogUtil.d(TAG, "Build.VERSION.SDK_INTがBuild.VERSION_CODES.KITKAT == 19 以下です。Intent.ACTION_GET_CONTENTを使用します。");
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * タブレットか判断
     */
    private boolean isTablet(Context context) {
        // A smallest width of 600dp or more counts as a tablet: 600 returns true, 411 returns
        // false.
        int widthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        if (widthDp >= 600) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * お問い合わせメール送信処理
     */
    private void mailAction(){
        String subject = getString(R.string.support_description_5);
        // The footer is a newline plus a phrase naming the device kind that isTablet picks.
        String footer = "\n";
        if (isTablet(ContactUsActivity.this)) {
            footer += getString(R.string.word_send_from_tablet);
        } else {
            footer += getString(R.string.word_send_from_smartphone);
        }

        // メール
        String text = mailEditText.getText() + "\n\n" + "==========" + "\n"
                + getString(R.string.word_device) + ":" + deviceName + "\n"
                + getString(R.string.word_os_name) + ":" + osVersionName + "\n"
                + getString(R.string.app_name) + " " + appVersionName + "\n"
                + "uuid" + " " + UserData.getInstance().uuid + "\n" + "==========" + "\n" + footer;

        // Without a picture, ACTION_SENDTO with a mailto: URI lets only email apps handle it; with
        // a picture, ACTION_SEND typed image/jpeg carries the uri as EXTRA_STREAM, whatever format
        // the picked file is.
        Intent intent = new Intent();
        if(!isChangePhot) {
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@contact.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }else{
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/jpeg");

            //メールアドレス
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@contact.example"});
            //添付ファイル
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // 件名
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // 本文
            intent.putExtra(Intent.EXTRA_TEXT, text);

        }
        // A chooser with no title lets the user pick the handling app each time.
        startActivity(Intent.createChooser(intent, null));
    }
}

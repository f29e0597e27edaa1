/*
 * Registers an email address and password for carrying over the account. onCreate wires up the
 * header, the three text fields, the register and restore buttons, and the two links inside the
 * terms text. The register button runs memberRegistration, which checks the password and asks for
 * confirmation. It then calls userRegister, which adds a dim overlay and a spinner straight to the
 * WindowManager and sends CmdRegist through NetworkManager. The callback removes those views and
 * shows a success or error dialog. onPause and onBackPressed share isConnect, wm, blackBackBg and
 * progresBar with that callback so they can take the overlay down mid-request.
 */
package jp.co.dorrovo.kisekaejump.global.Login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.ExtendedClickableSpan;
import jp.co.dorrovo.kisekaejump.global.Common.ExtendedLinkMovementMethod;
import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdRegist;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Search.OnKeyboardVisibilityListener;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.KeyboardVisibilityListener;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーを登録するためのActivity.
 */
public class RegisterActivity extends BaseActivity {
    private final String TAG = "RegisterActivity";

    /**
     * Screen width in pixels divided by 320, used to scale the menu and the spinner window; for
     * example, a 1080 px wide screen gives 3.375, so the spinner window is (int)(3.375 * 50) = 168
     * px square.
     */
    private float screenRate;

    /**
     * Focus is parked on this layout whenever a text field should let go of it, which fires the
     * field's focus listener and brings the menu back.
     */
    private LinearLayout mainLayout;
    private EditText emailBar;
    private EditText passwordBar;
    private EditText confirmationBar;

    private InputMethodManager inputMethodManager;
    /**
     * Created once in onCreate; its buttons are destroyed in onStop and rebuilt in onRestart, so
     * each stop is matched by one rebuild.
     */
    private TopMenuView menuView;

    // 登録用
    private WindowManager wm;
    /**
     * Non-null only between the addView calls in userRegister and their removal by the response
     * callback, onPause or onBackPressed; whichever path removes a view sets the field to null.
     */
    private ProgressBar progresBar;
    private View blackBackBg;
    /**
     * True from the start of userRegister until the response arrives, and only then do onPause and
     * onBackPressed try to remove the overlay.
     */
    private boolean isConnect;

    private DisplayMetrics displayMetrics;

    /**
     * The menu buttons are torn down while the screen is hidden and rebuilt in onRestart.
     * Requesting focus on mainLayout takes focus from any text field, so that field's listener
     * calls appearButton.
     */
    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(TAG, "------RegisterActivity : onStop()------");
        menuView.destroyMenuButton();
        mainLayout.setFocusable(true);
        mainLayout.setFocusableInTouchMode(true);
        mainLayout.requestFocus();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        LogUtil.d(TAG, "------RegisterActivity : onRestart()------");
        menuView.createMenuButton();
    }

    /**
     * After the default back handling, the menu is told about the back tap, and any overlay from a
     * running request is removed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        LogUtil.d(TAG, "onBackPressed「バックキー」が押された。");
        menuView.tapBackButton();
        // 通信中にそれが押されたら、もろもろを処理する必要がある。
        if(isConnect) {
            // The overlay and spinner were added to the WindowManager, not to the content view, so
            // they are removed by hand. Each removal sits in its own try so a failure on one still
            // lets the other run. Nulling the fields keeps a later path from removing them again.
            if (blackBackBg != null) {
                try {
                    wm.removeView(blackBackBg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                blackBackBg = null;
            }
            if (progresBar != null) {
                try {
                    wm.removeView(progresBar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progresBar = null;
            }
        }
        // finish is followed by the same slide-out animation that the header back button uses.
        this.finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtil.d(TAG, "------RegisterActivity : onPause()------");

        // Same cleanup as on back. If the reply comes later, the callback's removeView calls sit
        // inside a try, so views that are already gone there do not stop it.
        if(isConnect) {
            if (blackBackBg != null) {
                try {
                    wm.removeView(blackBackBg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                blackBackBg = null;
            }
            if (progresBar != null) {
                try {
                    wm.removeView(progresBar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progresBar = null;
            }
        }
    }

    /**
     * Recomputes screenRate from the current width and has the menu rebuild its height and stamp
     * layout with the new value.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        // Detects screen size.
        displayMetrics = getResources().getDisplayMetrics();
        screenRate = (float)displayMetrics.widthPixels / 320;
        menuView.setMenuHeight(this);
        menuView.resetStampLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("", "------RegisterActivity開始------");
        TrackingManager.getInstance().sendScreenTracking("引き継ぎ画面");

        setContentView(R.layout.activity_login_register);
        // Portrait is locked, so the 320-based screenRate is always taken from the portrait width.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Detects screen size.
        displayMetrics = getResources().getDisplayMetrics();
        screenRate = (float)displayMetrics.widthPixels / 320;
        mainLayout = (LinearLayout) findViewById(R.id.login_register_main_layout);
        // 背景の高さ調整
        int paddingHeight = (int) (displayMetrics.widthPixels * 0.25f);
        if(paddingHeight >= ImageUtil.dpToPx(RegisterActivity.this, 128))
            paddingHeight = ImageUtil.dpToPx(RegisterActivity.this, 128);

        mainLayout.setPadding(0, 0, 0, paddingHeight - ImageUtil.dpToPx(RegisterActivity.this, 10));
        mainLayout.requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the keyboard closed when the screen opens; mainLayout already holds focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Sets the top-menu.
        if (menuView == null) {
            menuView = new TopMenuView(this, screenRate, displayMetrics.heightPixels);
            menuView.createMenuButton();
        }

        // ========== ヘッダーバーの設定 ============.
        // ヘッダーバー、戻るボタンを「暗く」するアニメーションのタッチリスナー設定
        FrameLayout headerBarLayout = findViewById(R.id.login_header);
        ImageView headerBack = (ImageView) headerBarLayout.findViewById(R.id.header_bar_back);
        headerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 二重タップ処理.
                if(!AppDelegate.getInstance().isClickEvent()) return;

                // The menu is notified before finish, and the exit animation is set after it so
                // that it applies to this closing.
                menuView.tapBackButton();
                RegisterActivity.this.finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        headerBack.setOnTouchListener(new LightingFilterOnTouchListener(
                LightingFilterOnTouchListener.FilterType.DARK));
        // ヘッダーバー、ロゴを「明るく」するアニメーションのタッチリスナー設定.
        ImageView headerLogo = (ImageView) headerBarLayout.findViewById(R.id.header_bar_logo);
        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 二重タップ処理.
                if(!AppDelegate.getInstance().isClickEvent()) return;

                // TopActivity表示.
                Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing TopActivity in the task has every
                // activity above it cleared and receives this intent itself instead of being
                // recreated. This screen then finishes too.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                menuView.tapBackButton();
                RegisterActivity.this.finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        headerLogo.setOnTouchListener(new LightingFilterOnTouchListener(
                LightingFilterOnTouchListener.FilterType.LIGHT));

        // ========== Set initial values of view-object.============
        View emailBarBg = findViewById(R.id.email_bar_bg);
        // Draws a half-transparent light cyan over each field's background drawable; SRC_ATOP
        // tints only where the drawable already has pixels.
        emailBarBg.getBackground().setColorFilter(Color.argb(128, 215, 255, 255), PorterDuff.Mode.SRC_ATOP);
        View passwordBarBg = findViewById(R.id.password_bar_bg);
        passwordBarBg.getBackground().setColorFilter(Color.argb(128, 215, 255, 255), PorterDuff.Mode.SRC_ATOP);
        View conPasswordBarBg = findViewById(R.id.login_check_password_bar_bg);
        conPasswordBarBg.getBackground().setColorFilter(Color.argb(128, 215, 255, 255), PorterDuff.Mode.SRC_ATOP);

        // ＞＞＞＞＞＞ 作成したアイテムのイベント登録 ＜＜＜＜＜＜＜＜
        KeyboardVisibilityListener.setListener(mainLayout, new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible == false) {
                    LogUtil.d(TAG, "Viewの大きさの変動を検知");
                    // キーボードを隠す
                    inputMethodManager.hideSoftInputFromWindow(emailBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // メニューを出現させる
                    menuView.appearButton();
                    mainLayout.requestFocus();
                }
            }
        });

        // 「（EditText）タッチイベント」
        emailBar = (EditText) findViewById(R.id.login_email_text_bar);
        emailBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // スクロールしようとする時のタッチイベントの処理
                if(v.getId() == R.id.login_check_passwprd_text_bar) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ( (event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        // フォーカスを取った場合、、メニューを消す
        emailBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    menuView.hideButton();
                }
                else {
                    menuView.appearButton();
                }
            }
        });
        // キーボードの「完了」キーを押すとき
        emailBar.setOnKeyListener(new View.OnKeyListener() {
            // Only ACTION_DOWN of Enter is consumed, and returning true stops the default Enter
            // handling. The matching ACTION_UP returns false and passes through.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // キーボードのエンターキーを押すだけで、EditTextからフォーカスが離れる
                        // バグを防ぐため
                        LogUtil.d(TAG, "(email)キーボードのエンターキー入力を検知。");
                        inputMethodManager.hideSoftInputFromWindow(emailBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        menuView.appearButton();
                        mainLayout.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        // 「（EditText）タッチイベント」
        passwordBar = (EditText) findViewById(R.id.login_password_text_bar);
        // Puts the default typeface on the field in place of whatever the layout or its input type
        // chose.
        passwordBar.setTypeface(Typeface.DEFAULT);
        InputFilter[] filter = new InputFilter[1];
        filter[0] = new OnlyHalfSizeAlphabetFilter();
        // setFilters replaces the field's whole filter array, so this filter is the only one on
        // the password field.
        passwordBar.setFilters(filter);
        // While the finger is down on this field, the parent is asked not to intercept, so a
        // scrolling container cannot take over the gesture. The request is lifted on ACTION_UP.
        // Returning false still lets the EditText handle the touch itself.
        passwordBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // スクロールしようとする時のタッチイベントの処理
                if(v.getId() == R.id.login_password_text_bar) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ( (event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        // フォーカスを取った場合、、メニューを消す
        passwordBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    menuView.hideButton();
                }
                else {
                    menuView.appearButton();
                }
            }
        });
        // キーボードの「完了」キーを押すとき
        passwordBar.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // キーボードのエンターキーを押すだけで、EditTextからフォーカスが離れる
                        // バグを防ぐため
                        LogUtil.d(TAG, "(password)キーボードのエンターキー入力を検知。");
                        // Same handling as the email field, so Enter on the password closes the
                        // keyboard and restores the menu instead of moving to the next field.
                        inputMethodManager.hideSoftInputFromWindow(emailBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        menuView.appearButton();
                        mainLayout.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });


        // 「（EditText）タッチイベント」
        confirmationBar = (EditText) findViewById(R.id.login_check_passwprd_text_bar);
        confirmationBar.setTypeface(Typeface.DEFAULT);
        InputFilter[] filter2 = new InputFilter[1];
        filter2[0] = new OnlyHalfSizeAlphabetFilter();
        // Gets its own filter array with a fresh instance, holding the same lowercase-and-digit
        // rule as the password field.
        confirmationBar.setFilters(filter2);
        confirmationBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // スクロールしようとする時のタッチイベントの処理
                if(v.getId() == R.id.login_check_passwprd_text_bar) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ( (event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        // フォーカスを取った場合、、メニューを消す
        confirmationBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    menuView.hideButton();
                }
                else {
                    menuView.appearButton();
                }
            }
        });
        // キーボードの「完了」キーを押すとき
        confirmationBar.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // キーボードのエンターキーを押すだけで、EditTextからフォーカスが離れる
                        // バグを防ぐため
                        LogUtil.d(TAG, "(confirmation)キーボードのエンターキー入力を検知。");
                        // Same as the other two fields, hiding the keyboard through the shared
                        // window token.
                        inputMethodManager.hideSoftInputFromWindow(emailBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        menuView.appearButton();
                        mainLayout.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        // 「（Button）登録ボタン」
        Button registerButton = (Button) findViewById(R.id.login_register_button);
        // The click goes straight to memberRegistration, which makes no network call until the
        // user confirms in its dialog.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 登録処理を行う.
                memberRegistration();
            }
        });
        registerButton.setOnTouchListener(new LightingFilterOnTouchListener(
                LightingFilterOnTouchListener.FilterType.LIGHT));

        // 引き継ぎ情報を復元する
        Button keyListButton = (Button) findViewById(R.id.login_restore_info_button);
        // Opens LoginActivity on top without finishing this screen. The menu is told to remove its
        // window views, and onRestart rebuilds the buttons on return.
        keyListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 二重タップ処理.
                if(!AppDelegate.getInstance().isClickEvent()) return;

                LogUtil.d(TAG, "引継ぎ情報の復元画面へ");
                Intent intent = new Intent(
                        getApplicationContext(),
                        LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                menuView.removeViewFromWindowManager(false);
            }
        });
        keyListButton.setOnTouchListener(new LightingFilterOnTouchListener(
                LightingFilterOnTouchListener.FilterType.DARK));


        // Sets touch-event of texts.
        final TextView termsText = (TextView) findViewById(R.id.login_Terms_text);

        // 文本の取得
        String strContent = (String) termsText.getText();
        // SpannableString のインスタンス化
        final SpannableString ss = new SpannableString(strContent);
        // 「利用規約」のテキストのタッチイベント設置
        String terms = getString(R.string.carryover_restore_key_desc1_terms);
        // The span range is [termsStart, termsEnd) over the first occurrence of the terms word;
        // for example, a word found at index 10 with length 4 covers indexes 10 to 13.
        final int termsStart = strContent.indexOf(terms);
        final int termsEnd = termsStart + terms.length();
        // While the link is pressed, ExtendedClickableSpan calls onHighlight(true), which lays a
        // 100-alpha blue over the range. On release it lays full-alpha blue. Resetting the text
        // makes the TextView redraw with the new span.
        ss.setSpan(new ExtendedClickableSpan() {
            @Override
            public void onHighlight(boolean highlight) {
                super.onHighlight(highlight);
                if(highlight)
                    ss.setSpan(new ForegroundColorSpan(Color.argb(100, 0, 159, 252)), termsStart, termsEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                else
                    ss.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 159, 252)), termsStart, termsEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                termsText.setText(ss);
            }
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(
                        getApplicationContext(),
                        WebViewActivity.class);
                // WebViewActivity receives the page address from Net.getWebUrl under the key "url"
                // and the label under "pageName".
                intent.putExtra("url", Net.getWebUrl("Terms"));
                intent.putExtra("pageName", "Terms");
                startActivity(intent);
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                menuView.removeViewFromWindowManager(false);
            }
        }, termsStart, termsEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // 「プライバシーポリシー」のテキストのタッチイベント設置
        String privacy = getString(R.string.carryover_restore_key_desc1_privacy_guideline);
        // Built the same way as the terms link but over the privacy guideline word; both spans
        // live on the same ss, so each highlight call re-sets the full text.
        final int privacyStart = strContent.indexOf(privacy);
        final int privacyEnd = privacyStart + privacy.length();
        ss.setSpan(new ExtendedClickableSpan() {
            @Override
            public void onHighlight(boolean highlight) {
                super.onHighlight(highlight);
                if(highlight)
                    ss.setSpan(new ForegroundColorSpan(Color.argb(100, 0, 159, 252)), privacyStart, privacyEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                else
                    ss.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 159, 252)), privacyStart, privacyEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                termsText.setText(ss);
            }
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(
                        getApplicationContext(),
                        WebViewActivity.class);
                intent.putExtra("url", Net.getWebUrl("Privacy"));
                intent.putExtra("pageName", "Privacy");
                startActivity(intent);
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                menuView.removeViewFromWindowManager(false);
            }
        }, privacyStart, privacyEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The highlight color is fully transparent, so the TextView's own press highlight is
        // hidden and the alpha change in onHighlight is the only press feedback.
        termsText.setLinkTextColor(Color.argb(255, 0, 159, 252));
        termsText.setHighlightColor(Color.argb(0, 255, 255, 255));
        termsText.setText(ss);
        // A movement method is needed for the clickable spans to receive touches.
        // ExtendedLinkMovementMethod is the one paired with ExtendedClickableSpan's onHighlight
        // callbacks.
        termsText.setMovementMethod(ExtendedLinkMovementMethod.getInstance());
    }

    /**
     * メールアドレスの登録に関するダイアログの表示.
     */
    public void memberRegistration() {
        LogUtil.d(TAG, "// 「引継ぎを設定する」ボタンが押された");
        String password = passwordBar.getText().toString();
        String conPassword = confirmationBar.getText().toString();
        if(!checkPassword(password)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Every dialog on this screen is non-cancelable, so it closes only through its
            // buttons.
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.pop_carryover_restore_description_1));
            builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }
        // 確認用パスワードが合わせていない場合
        else if(!password.equals(conPassword)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.pop_carryover_restore_description_9));
            builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }
        // 条件を問題なかったんじゃ、以下へ進む
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.pop_carryover_restore_description_2));
        // Only Yes starts the request; No just closes the dialog, leaving the fields as they are.
        builder.setPositiveButton(getString(R.string.word_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                userRegister();
            }
        });
        builder.setNegativeButton(getString(R.string.word_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sends the registration and blocks the screen until the reply. Both windows are
     * FLAG_NOT_FOCUSABLE, so key input, including back, still reaches this activity, and
     * onBackPressed can run during the request.
     */
    void userRegister() {
        LogUtil.d(TAG, "登録開始");
        isConnect = true;
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The first window fills the screen with 50% black. It swallows touches meant for the
        // fields and buttons below it, which keeps a second registration from being sent while
        // this one runs.
        params.width = LinearLayout.LayoutParams.FILL_PARENT;
        params.height = LinearLayout.LayoutParams.FILL_PARENT;
        params.x = 0;
        params.y = 0;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        blackBackBg = new View(this);
        LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        blackBackBg.setLayoutParams(imgparams);
        blackBackBg.setBackgroundColor(Color.argb(128, 0, 0, 0));
        wm.addView(blackBackBg, params);

        // The same params object is reused for the spinner window: a square of screenRate * 50
        // pixels, moved down by half of 50 dp, 25 dp.
        params.width = (int) (screenRate * 50);
        params.height = (int) (screenRate * 50);
        params.x = 0;
        params.y = ImageUtil.dpToPx(this, 50) / 2;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        progresBar = (ProgressBar) getLayoutInflater().inflate(R.layout.progress_bar_layout, null, false);
        WindowManager.LayoutParams pb_param = new WindowManager.LayoutParams();
        pb_param.width = 50;
        pb_param.height = 50;
        progresBar.setLayoutParams(pb_param);
        wm.addView(progresBar, params);

        CmdRegist registCmd = new CmdRegist();
        // The request carries the email, the password and the confirmation text, all read at send
        // time.
        registCmd.setParam(emailBar.getText().toString(), passwordBar.getText().toString(), confirmationBar.getText().toString());

        NetworkManager.getInstance().connect(registCmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean error) {
                LogUtil.d(TAG, "data == " + data);
                // The flag is cleared and the views removed before any other step, so the overlay
                // comes down on every reply, error or not.
                isConnect = false;
                try {
                    wm.removeView(progresBar);
                    wm.removeView(blackBackBg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progresBar = null;
                blackBackBg = null;
                // A reply after back has closed the screen shows no dialog on the finished screen.
                if(isFinishing()) return;

                if(error) {
                    try {
                        // Any error response shows a dialog chosen by "error_stata". No answer
                        // (no connection) or a body without that key is mapped to 12121212, which
                        // falls into the default message.
                        failedRegister(data != null ? ((JSONObject) data).getInt("error_stata") : 12121212);
                        return;
                    } catch (JSONException e) {
                        failedRegister(12121212);
                        e.printStackTrace();
                    }
                }

                // Only a "stata" of "success" shows the success dialog. Any other value, or a
                // missing key, ends silently once the JSONException is logged.
                try {
                    if(((JSONObject)data).getString("stata").equals("success")) {
                        successRegister();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a single OK dialog; the screen stays open with its fields as they were.
     */
    private void successRegister() {
        LogUtil.d(TAG, "登録成功");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.pop_carryover_restore_description_5));
        builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Maps the server's error code to a message. For example, 1000113 shows description_7, while
     * 1000118, the 12121212 fallback, and any code not listed all show description_3.
     */
    private void failedRegister(int errorCode) {
        String errorDescription;
        switch (errorCode) {
            case 1000112:
                errorDescription = getString(R.string.pop_carryover_restore_description_4);
                break;
            case 1000113:
                errorDescription = getString(R.string.pop_carryover_restore_description_7);
                break;
            case 1000114:
                errorDescription = getString(R.string.pop_carryover_restore_description_6);
                break;
            case 1000115:
                errorDescription = getString(R.string.pop_carryover_restore_description_8);
                break;
            case 1000118:
                errorDescription = getString(R.string.pop_carryover_restore_description_3);
                break;
            default:
                errorDescription = getString(R.string.pop_carryover_restore_description_3);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(errorDescription);
        builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // パスワード８−２０文字
    private boolean checkPassword(String password) {
        boolean ans = true;
        // The bounds are inclusive: 7 characters fails, 8 and 20 pass, 21 fails. The filter admits
        // only ASCII, so length() counts one per character.
        if( (password.length() >= 8) && (password.length() <= 20) ) {
            ans = true;
        }
        else
            ans = false;
        return ans;
    }

    /**
     * The rule also applies to pasted text. Pasting "abc1" is kept, but "Abc1" is rejected whole
     * because of the capital letter, and typing a capital alone is ignored.
     */
    class OnlyHalfSizeAlphabetFilter implements InputFilter {
        // 半角英小文字・数字のみ
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Keeps the insert only if every character is a lowercase ASCII letter or digit;
            // otherwise it is dropped whole. Deletions pass.
            if(source.subSequence(start, end).toString().matches("[a-z0-9]*"))
                return null;
            return "";
        }
    }
}

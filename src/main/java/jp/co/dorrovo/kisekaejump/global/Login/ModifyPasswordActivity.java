/*
 * Lets the user change the account password by entering the current password, a new one and a
 * repeat of the new one. onCreate wires up the three text fields, which accept only ASCII letters
 * and digits, along with the header and change buttons. pushChangePasswordButton checks the new
 * password's length and that it matches the repeat, then asks for confirmation before modify()
 * sends both passwords through NetworkManager. While the request runs, a dimming view and a
 * spinner are added straight to the WindowManager. The isConnect, blackBackBg, progressBar and wm
 * fields let onPause, onBackPressed and the response callback take them down again.
 */
package jp.co.dorrovo.kisekaejump.global.Login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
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

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdUserModify;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every exit path (back key, header back arrow, logo) closes this screen with the same
 * out_right_back/out_right transition.
 */
public class ModifyPasswordActivity extends BaseActivity {
    /**
     * Half-transparent full-screen layer shown while the request runs; null whenever no overlay is
     * up.
     */
    private View blackBackBg;
    private InputMethodManager inputMethodManager;
    private EditText nowPasswordBar;
    private EditText newPasswordBar;
    private EditText confirmationBar;
    private LinearLayout mainLayout;
    private final String TAG = "ModifyEmailActivity";
    private ProgressBar progressBar;
    /**
     * True from the start of modify() until its response arrives; onPause and onBackPressed remove
     * the overlay views only while it is set.
     */
    private boolean isConnect;
    /**
     * Assigned only in modify(), after isConnect is set there, so the removal paths guarded by
     * isConnect never see it before it exists.
     */
    private WindowManager wm;
    /**
     * Screen width in pixels divided by 320, used to size the spinner window.
     */
    private float screenRate;
    private DisplayMetrics displayMetrics;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LogUtil.d(TAG, "onBackPressed「バックキー」が押された。");
        // The overlay views belong to the WindowManager rather than to this activity's layout, so
        // they are removed by hand; a failed removal is only logged and the field is cleared
        // either way.
        if (isConnect) {
            if (blackBackBg != null) {
                try {
                    wm.removeView(blackBackBg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                blackBackBg = null;
            }

            if (progressBar != null) {
                try {
                    wm.removeView(progressBar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressBar = null;
            }
        }
        // finish() is called explicitly so overridePendingTransition can set the slide-out
        // animation for this close.
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "------ModifyEmailActivity : onPause()------");
        // Leaving the screen mid-request takes the overlay down the same way as onBackPressed, so
        // the dim layer and spinner do not stay over whatever shows next.
        if (isConnect) {
            if (blackBackBg != null) {
                try {
                    wm.removeView(blackBackBg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                blackBackBg = null;
            }

            if (progressBar != null) {
                try {
                    wm.removeView(progressBar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressBar = null;
            }
        }
    }

    /**
     * Only sets up views and listeners; nothing is sent until the change button's confirmation
     * dialog is accepted.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("", "------ModifyEmailActivity開始------");

        setContentView(R.layout.activity_modify_password);

        // 縦固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        displayMetrics = getResources().getDisplayMetrics();
        float metricsWidth = displayMetrics.widthPixels;
        // Example: a 1080 px wide screen gives 1080 / 320 = 3.375.
        screenRate = metricsWidth / 320.0f;


        mainLayout = (LinearLayout) findViewById(R.id.modify_password_main_layout);
        // Focus starts on the layout instead of a text field; each Enter handler below moves it
        // back here as well.
        mainLayout.requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.modify_password_header);
        ImageView back = (ImageView)frameLayout.findViewById(R.id.header_bar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ボタン連打禁止
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }
                finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        back.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        ImageView logo = (ImageView)frameLayout.findViewById(R.id.header_bar_logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ボタン連打禁止
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing TopActivity and drops the
                // activities above it instead of stacking a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        logo.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

        // 水色枠
        View barBg = findViewById(R.id.email_bar_bg);
        // Alpha 128 of 255 tints the field background with a half-strength pale cyan, drawn only
        // over the drawable's own pixels (SRC_ATOP).
        barBg.getBackground().setColorFilter(Color.argb(128, 215, 255, 255), PorterDuff.Mode.SRC_ATOP);

        View barBg2 = findViewById(R.id.password_bar_bg);
        barBg2.getBackground().setColorFilter(Color.argb(128, 215, 255, 255), PorterDuff.Mode.SRC_ATOP);
        View barBg3 = findViewById(R.id.modify_check_password_bar_bg);
        barBg3.getBackground().setColorFilter(Color.argb(128, 215, 255, 255), PorterDuff.Mode.SRC_ATOP);

        // 現在のパスワードバー
        nowPasswordBar = (EditText)findViewById(R.id.modify_now_password_text_bar);
        nowPasswordBar.setTypeface(Typeface.DEFAULT);
        // 半角英数字のフィルターを追加
        InputFilter[] filters = new InputFilter[1];
        // setFilters swaps in the whole array, so any filter set earlier is replaced. With
        // OnlyHalfSizeAlphabetFilter, a typed or pasted chunk that holds any other character, such
        // as "ab-c", is dropped whole.
        filters[0] = new OnlyHalfSizeAlphabetFilter();
        nowPasswordBar.setFilters(filters);
        nowPasswordBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.modify_now_password_text_bar) {
                    // While a finger is on the field, the parent is asked not to intercept the
                    // gesture (for example, to scroll), so the field gets the whole touch;
                    // ACTION_UP hands interception back.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false leaves the event to the EditText's own handling, so cursor
                // placement and the keyboard still work.
                return false;
            }
        });

        // エンターキー入力検知リスナーをセット
        nowPasswordBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed: the keyboard is hidden and focus moves
                // to mainLayout, so Enter never reaches the field. Key-up and all other keys
                // return false and pass through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            LogUtil.d(TAG, "(email)キーボードのエンターキー入力を検知。");
                            inputMethodManager.hideSoftInputFromWindow(nowPasswordBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            mainLayout.requestFocus();
                            return true;
                    }
                }
                return false;
            }
        });

        // 新しいパスワードバー
        newPasswordBar = (EditText)findViewById(R.id.modify_new_password_bar);
        newPasswordBar.setTypeface(Typeface.DEFAULT);
        // 半角英数字のフィルターを追加
        InputFilter[] filters2 = new InputFilter[1];
        filters2[0] = new OnlyHalfSizeAlphabetFilter();
        newPasswordBar.setFilters(filters2);
        // Same parent-interception handling as the current-password field.
        newPasswordBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.modify_new_password_bar) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        // エンターキー入力検知リスナーをセット
        newPasswordBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same Enter handling as the current-password field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            LogUtil.d(TAG, "(password)キーボードのエンターキー入力を検知。");
                            inputMethodManager.hideSoftInputFromWindow(nowPasswordBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            mainLayout.requestFocus();
                            return true;
                    }
                }
                return false;
            }
        });

        // パスワード確認バー
        confirmationBar = (EditText)findViewById(R.id.modify_check_passwprd_bar);
        confirmationBar.setTypeface(Typeface.DEFAULT);
        // 半角英数字のフィルターを追加
        InputFilter[] filters3 = new InputFilter[1];
        filters3[0] = new OnlyHalfSizeAlphabetFilter();
        confirmationBar.setFilters(filters3);
        // Same parent-interception handling as the current-password field.
        confirmationBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.modify_check_passwprd_bar) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        // エンターキー入力検知リスナーをセット
        confirmationBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same Enter handling as the current-password field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            LogUtil.d(TAG, "(confirmation)キーボードのエンターキー入力を検知。");
                            inputMethodManager.hideSoftInputFromWindow(nowPasswordBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            mainLayout.requestFocus();
                            return true;
                    }
                }
                return false;
            }
        });

        //----------------------
        // パネルのボタン類
        //----------------------
        Button modifyBtn = (Button)findViewById(R.id.login_restore_info_button);
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation, the confirmation dialog and the request all start from here.
                pushChangePasswordButton();
            }
        });
        modifyBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

    }

    /**
     * Checks length only, inclusive at both ends: 8 and 20 characters pass, 7 or 21 fail. The
     * input filters already limit which characters can appear.
     */
    private boolean checkPassWord(String str) {
        if (str.length() >= 8 && str.length() <= 20) {
            return true;
        } else {
            return false;
        }
    }


    ////////////////////////////////////////////
    // 変更ボタンがタップされた
    ////////////////////////////////////////////
    public void pushChangePasswordButton() {
        // The current password is not checked locally; only the server sees it, in modify().
        String newPassword = newPasswordBar.getText().toString();
        String confirmation = confirmationBar.getText().toString();
        // Length is checked first, so a 5-character new password shows pop_change_email_password_1
        // even when the repeat differs.
        boolean isCurrect = checkPassWord(newPassword);
        if (isCurrect == false) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getString(R.string.pop_change_email_password_1));
            alertDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.create().show();
            return;
        }

        // Exact, case-sensitive comparison: "Pass1234" and "pass1234" count as different.
        if (newPassword.equals(confirmation) == false) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getString(R.string.pop_change_email_password_description_1));
            alertDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.create().show();
            return;
        }


        //確認
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // setCancelable(false) means none of these dialogs close on back or an outside tap, only
        // through their buttons.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.pop_change_email_password_description_2));
        alertDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The request starts only after OK; No just closes the dialog.
                modify();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.word_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();

    }

    private void modify() {
        // Set before any view is added, so from here on a pause or back press removes whatever
        // overlay exists.
        isConnect = true;

        String crtPassword = nowPasswordBar.getText().toString();
        String newPassword = newPasswordBar.getText().toString();
        //---------------------
        // 画面をブロック
        //---------------------
        wm = (WindowManager) getSystemService(getApplicationContext().WINDOW_SERVICE);
        // One params object first describes the full-screen dim layer and is then rewritten for
        // the spinner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.x = 0;
        params.y = 0;
        params.format = PixelFormat.TRANSLUCENT;
        // FLAG_NOT_FOCUSABLE keeps key input, such as the back key, going to the activity, so
        // onBackPressed can still run and remove the overlay.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        blackBackBg = new View(this);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        blackBackBg.setLayoutParams(layoutParam);
        // Alpha 128 of 255 gives a half-transparent black.
        blackBackBg.setBackgroundColor(Color.argb(128, 0, 0, 0));
        wm.addView(blackBackBg, params);

        //--------------------
        // プログレスバー追加
        //--------------------
        params.width = (int)(50 * screenRate);
        // Example: with screenRate 3.375, the spinner window is (int)(50 * 3.375) = 168 px square.
        params.height = (int)(50 * screenRate);
        params.x = 0;
        int pWidth = ImageUtil.dpToPx(this, 50);
        // The offset is half of 50 dp in pixels; for example, 100 px at density 2.0 gives 50.
        params.y = (int)(pWidth / 2);
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // Inflated with a null parent because it is attached to the WindowManager, not to a
        // layout.
        progressBar = (ProgressBar) getLayoutInflater().inflate(R.layout.progress_bar_layout, null, false);
        WindowManager.LayoutParams barParams = new WindowManager.LayoutParams();
        barParams.width = 50;
        barParams.height = 50;
        progressBar.setLayoutParams(barParams);
        wm.addView(progressBar, params);


        CmdUserModify cmd = new CmdUserModify();
        // Sends the current and new passwords together; the new one has already passed the length
        // and match checks.
        cmd.setPasswordModifyParam(crtPassword, newPassword);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object response, boolean result) {
                // The callback clears the flag and the overlay fields itself. If onPause already
                // took the views down, the removal fails inside the try and is only logged.
                isConnect = false;
                try {
                    wm.removeView(progressBar);
                    wm.removeView(blackBackBg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressBar = null;
                blackBackBg = null;
                // A reply after back has closed the screen shows no dialog on the finished screen.
                if (isFinishing()) return;

                // A true result is handled as a failure: the response is read as a JSON object,
                // and its error_stata code picks the message. A false result falls through to the
                // success dialog.
                if (result) {
                    try {
                        JSONObject object = (JSONObject)response;
                        // No answer at all (no connection) gets the general failure message.
                        int errorStat = object != null ? object.getInt("error_stata") : 12121212;
                        // Every path in this branch returns, so successModify() below runs only
                        // when result is false.
                        failedModify(errorStat);
                        return;
                    } catch (JSONException e) {
                        // A response with no readable error_stata gets 12121212, which, like any
                        // code other than 1000113, leads to the general failure message.
                        failedModify(12121212);
                        e.printStackTrace();
                        return;
                    }
                }

                successModify();

            }
        });
    }

    /**
     * Only reports success: the fields keep their text and the screen stays open.
     */
    private void successModify() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.pop_change_email_password_description_5));
        alertDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    private void failedModify(int errCode) {
        String errorMsg = "";
        // Only code 1000113 gets pop_change_email_password_description_4; every other value,
        // including 12121212, gets description_3.
        if (errCode == 1000113) {
            errorMsg = getString(R.string.pop_change_email_password_description_4);
        } else {
            errorMsg = getString(R.string.pop_change_email_password_description_3);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(errorMsg);
        alertDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }


}

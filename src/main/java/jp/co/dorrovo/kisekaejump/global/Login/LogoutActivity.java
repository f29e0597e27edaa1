/*
 * Shows the logged-in account screen. It displays the stored email, wires a header with back and
 * logo navigation, and links to the email and password change screens. Logging out takes two
 * steps: a confirm dialog, then a completion dialog that clears the stored email and, on OK, opens
 * LoginActivity and finishes this screen. Most click handlers first check
 * AppDelegate.isClickEvent() and drop the click when it returns false. Leaving the screen uses the
 * out_right animations and moving forward uses the in_right ones.
 */
package jp.co.dorrovo.kisekaejump.global.Login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;

/**
 * ログアウト画面アクティビティ.
 */
public class LogoutActivity extends BaseActivity {

    /** TAG */
    private final String TAG = "LogoutActivity";

    /**
     * Gives a back-key exit the same slide-out animation as the header back arrow; finish() and
     * the transition run after super's handling.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        LogUtil.d(TAG, "onBackPressed「バックキー」が押された。");
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("", "------LogoutActivity開始------");
        // 画面計測送信
        TrackingManager.getInstance().sendScreenTracking("ログイン済み");

        // レイアウト設定
        setContentView(R.layout.activity_logout);
        // 画面向き設定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // ヘッダーバーの設定----------------------------------------------------------
        FrameLayout headerBarFrame = (FrameLayout) findViewById(R.id.logout_header);
        // 戻るボタン
        ImageView backButton = (ImageView) headerBarFrame.findViewById(R.id.header_bar_back);
        // The header back arrow mirrors the back key: it finishes this screen with the out_right
        // animations.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppDelegate.getInstance().isClickEvent()){return;}
                finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });

        backButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        // ロゴボタン
        ImageView logoButton = (ImageView) headerBarFrame.findViewById(R.id.header_bar_logo);
        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppDelegate.getInstance().isClickEvent()){return;}
                Intent intent = new Intent(getApplicationContext(),TopActivity.class);
                // CLEAR_TOP together with SINGLE_TOP brings an existing TopActivity to the front
                // and removes the activities above it, instead of stacking a new copy; this screen
                // also finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });

        logoButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

        TextView emailText = (TextView) findViewById(R.id.logout_email_text);
        // The value stored under the "email" key is cast to String for display; logoutSuccess
        // later overwrites that key.
        emailText.setText((String)FileLoader.getInstance().load("email"));

        // ログアウトボタン
        Button button = (Button) findViewById(R.id.logout_button);
        // Unlike the other handlers here, this one has no isClickEvent check and opens the confirm
        // dialog directly.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //ログアウト
                logout();

            }
        });

        button.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        // メールアドレス変更------------
        final TextView changeEmailText = (TextView) findViewById(R.id.logout_change_email_text);
        changeEmailText.setText(changeEmailText.getText());
        // The link colour starts at full alpha; the touch listener below drops the alpha to 70
        // while pressed and restores 255 on up or cancel.
        changeEmailText.setTextColor(Color.argb(255, 0, 159, 252));
        changeEmailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppDelegate.getInstance().isClickEvent()){return;}
                //メールアドレス変更画面へ遷移
                Intent homeIntent = new Intent(getApplicationContext(),ModifyEmailActivity.class);
                startActivity(homeIntent);
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        });
        // タッチリスナでテキストの色も変更
        changeEmailText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:       // 押された
                        changeEmailText.setTextColor(Color.argb(70, 0, 159, 252));
                        break;
                    case MotionEvent.ACTION_UP:         // 離された
                    case MotionEvent.ACTION_CANCEL:     // キャンセル
                        changeEmailText.setTextColor(Color.argb(255, 0, 159, 252));
                        break;
                }
                // Returning false leaves the event unconsumed, so the OnClickListener still
                // receives the click after the colour change.
                return false;
            }
        });

        // パスワード変更-------------------
        final TextView changePasswordText = (TextView) findViewById(R.id.logout_change_password_text);
        changePasswordText.setText(changePasswordText.getText());
        changePasswordText.setTextColor(Color.argb(255, 0, 159, 252));
        changePasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View view) {
            if(!AppDelegate.getInstance().isClickEvent()){return;}
            // パスワード変更
            Intent homeIntent = new Intent(getApplicationContext(),ModifyPasswordActivity.class);
            // Opens the password change screen on top of this one without finishing it, so back
            // returns here.
            startActivity(homeIntent);
            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        });
        // タッチリスナでテキストの色も変更
        changePasswordText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:       // 押された
                        changePasswordText.setTextColor(Color.argb(70, 0, 159, 252));
                        break;
                    case MotionEvent.ACTION_UP:         // 離された
                    case MotionEvent.ACTION_CANCEL:     // キャンセル
                        changePasswordText.setTextColor(Color.argb(255, 0, 159, 252));
                        break;
                }
                // Same as the email link: the event is not consumed, so the click still reaches
                // the listener.
                return false;
            }
        });
    }

    /**
     * ログアウトする.
     */
    public void logout() {

        //ログアウトポップアップ生成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the back key and outside taps do not close it; the user must pick a
        // button.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.pop_complete_carryover_restore_description_1));
        // The slots are crossed: the positive button carries the "no" label and only dismisses,
        // while the negative button carries "yes" and proceeds to logoutSuccess.
        builder.setPositiveButton(getString(R.string.word_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LogUtil.d(TAG, "引き継ぎ設定/復元を解除しますか？ : いいえ");
            }
        });
        builder.setNegativeButton(getString(R.string.word_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //ログアウト成功ポップアップ生成
                logoutSuccess();
            }
        });
        AlertDialog alertDlg = builder.create();
        alertDlg.show();
    }

    /**
     * ログアウト成功ポップアップ.
     */
    private void logoutSuccess(){

        //ログアウト成功ポップアップ生成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable either, so OK is the only way to leave, and that always goes to the login
        // screen.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.pop_complete_carryover_restore_description_2));
        builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //ログイン画面へ遷移
                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(loginIntent);
                // This screen finishes after LoginActivity starts, so back from login does not
                // return to the logged-in screen.
                finish();
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        });
        AlertDialog alertDlg = builder.create();
        // show() returns right away, so the stored email entry is overwritten as soon as this
        // dialog appears, before the user taps OK.
        alertDlg.show();

        //ストレージに保存したメールアドレスを削除
        FileLoader.getInstance().save("", "email");

    }
}

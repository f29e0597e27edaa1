/*
 * Shows a portrait-only screen with one toggle that records whether the user wants push
 * notifications, combining the stored UserData flag with whether the system currently allows this
 * app's notifications. onCreate builds the shared menu only if BaseActivity has none yet, wires
 * the header back and logo buttons, and sets the toggle's starting state. From then on every
 * toggle change goes through switchChange, which stores the flag. onStop and onRestart destroy and
 * recreate the menu buttons as a pair. Hardware back, header back and logo taps all close the menu
 * and leave with the same slide-out-right animation.
 */
package jp.co.dorrovo.kisekaejump.global.Menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.core.app.NotificationManagerCompat;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;

/**
 * Holds the toggle in a field because switchChange sets its state again after the listener fires.
 */
public class PushSettingActivity extends BaseActivity {
    private ToggleButton toggleButton;
    private final String TAG = "PushSettingActivity";

    /**
     * Closes the menu the same way backButton does, then plays the slide-out-right animation.
     */
    public void onBackPressed() {
        super.onBackPressed();
        menuView.tapBackButton();
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(TAG, "------PushSettingActivity : onStop()------");

        //アクティビティが切り替わるとき
        menuView.destroyMenuButton();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        LogUtil.d(TAG, "------PushSettingActivity : onRestart()------");

        //アクティビティの再開
        menuView.createMenuButton();
    }

    /**
     * Only the menu adapts to the new configuration; the content keeps its portrait layout.
     */
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        menuView.setMenuHeight(this);
        menuView.resetStampLayout();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackingManager.getInstance().sendScreenTracking("PUSH通知設定画面");
        setContentView(R.layout.activity_push_setting);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //デバイスの幅と高さを取得
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width scale against a 320-pixel base, e.g. 1080 px wide gives 3.375, which TopMenuView
        // uses to size the menu.
        float screenRate = metrics.widthPixels / 320f;

        //MenuView生成
        if (menuView == null) {
            menuView = new TopMenuView(this, screenRate, metrics.heightPixels);
            menuView.createMenuButton();
        }

        //ヘッダーのレイアウト取得
        FrameLayout headerView = (FrameLayout) findViewById(R.id.push_setting_header);

        ImageView backBtn = (ImageView) headerView.findViewById(R.id.header_bar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //ダブルタップ防止
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }
                backButton();
            }
        });
        backBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        final ImageView logoButton = (ImageView) headerView.findViewById(R.id.header_bar_logo);
        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //ダブルタップ防止
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }

                // CLEAR_TOP with SINGLE_TOP pops every activity above an existing TopActivity and
                // reuses that instance instead of starting a new one.
                Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                //メニュー閉じる
                menuView.tapBackButton();
                finish();
                //アクティビティ遷移アニメーション
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        //ロゴに処理
        logoButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Lays a semi-transparent white tint over the logo while it is pressed; UP
                        // or CANCEL removes it.
                        logoButton.setColorFilter(Color.argb(190, 255, 255, 255));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        logoButton.setColorFilter(null);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // runs.
                return false;
            }
        });

        toggleButton = (ToggleButton) findViewById(R.id.push_setting_switch);
        // The listener is set before the initial setChecked below, so a true starting state runs
        // switchChange once and stores true again.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchButton, boolean switchState) {
                switchChange(switchState);
            }
        });

        //通知の許可を確認
        boolean isEnabled = isResisterNotification();
        //トグルボタンのセット
        toggleButton.setChecked(isEnabled && UserData.getInstance().isPushEnable);

        LogUtil.d(TAG, "isEnabled == " + String.valueOf(isEnabled));
        LogUtil.d(TAG, "UserData.getInstance().isPushEnable == " + String.valueOf(UserData.getInstance().isPushEnable));
    }

    /**
     * Reads the system-level notification setting for this app, which the user changes outside the
     * app.
     */
    private boolean isResisterNotification() {
        NotificationManagerCompat notification = NotificationManagerCompat.from(this);
        return notification.areNotificationsEnabled();
    }

    /**
     * CompoundButton fires the listener only when the state actually changes. Trace with
     * notifications blocked: the user switches ON, so the listener calls switchChange(true), which
     * sets the toggle OFF. That change fires switchChange(false), which stores false, and then the
     * dialog opens.
     */
    private void switchChange(boolean b) {
        if (b) {
            // スイッチON
            // 通知ONの場合
            if (isResisterNotification() == true) {
                // プッシュ通知を許可
                toggleButton.setChecked(true);
                //ユーザーデフォルトON
                UserData.getInstance().setIsPushEnable(true);

                LogUtil.d(TAG, "プッシュ通知をON");
            } else {
                //スイッチOFF
                toggleButton.setChecked(false);

                // The dialog cannot be cancelled; only OK dismisses it, so the user must read the
                // explanation.
                AlertDialog.Builder premiumDialog = new AlertDialog.Builder(this);
                premiumDialog.setCancelable(false);
                premiumDialog.setMessage(getString(R.string.push_description_2) + getString(R.string.push_description_3));
                // PositiveButtonを設定
                premiumDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = premiumDialog.create();
                dialog.show();
            }
        } else {
            // スイッチOFF
            toggleButton.setChecked(false);
            //ユーザーデフォルトOFF
            UserData.getInstance().setIsPushEnable(false);

            LogUtil.d(TAG, "プッシュ通知をOFF");
        }
    }

    /**
     * Shared by the header back button; it matches onBackPressed but does not call super.
     */
    private void backButton() {
        menuView.tapBackButton();
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }
}

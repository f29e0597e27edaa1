/*
 * Runs when the music widget is placed. It reads the widget id, makes sure READ_EXTERNAL_STORAGE
 * is granted, starts MusicService, saves a flag in the DataSave preferences and returns RESULT_OK
 * with the widget id. When the permission is missing, onCreate either shows a toast and finishes
 * or requests it, and onRequestPermissionsResult then repeats the start-and-save steps on a grant.
 * Any exit before success leaves RESULT_CANCELED in place.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 * 音楽ウィジェット用ウィジェット設定アクティビティ
 */
public class MusicWidgetConfigureActivity extends Activity {
    /** ストレージ権限要求用のリクエストコード */
    private static final int REQUEST_CODE_PERMISSION = 2;
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent lacks the extra, which makes onCreate
     * finish at once.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d("MusicWidgetConfigureActivity", "oncreate()");

        // 途中で終了した場合に備えて結果をキャンセルに設定
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // アプリウィジェットIDがない場合は終了
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // ストレージに対する権限がない場合、ユーザーに要求する
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // ストレージ権限の付与を要求
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // すでに拒否されている場合
                Toast toast = Toast.makeText(this, R.string.media_not_permission_description_1, Toast.LENGTH_LONG);
                toast.show();
                // This branch runs after an earlier denial; the activity does not ask again and
                // finishes with the cancelled result.
                finish();
            } else{
                // The answer arrives later in onRequestPermissionsResult, and the activity stays
                // open until then.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSION);
            }
        } else {
            // すでに許可されている場合

            // 音楽ウィジェットサービスを起動
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0(Oreo)以上、フォアグランドサービス関連の仕様に準拠
                LogUtil.d("MusicWidgetConfigureActivity", "API Level 26(Oreo)以上");
                // From API 26, startForegroundService is used instead of plain startService.
                ContextCompat.startForegroundService(this, new Intent(this, MusicService.class));
            } else {
                startService(new Intent(this,  MusicService.class));
            }

            // 音楽ウィジェットが設定済みであるフラグを保存
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("DataSave", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Both success paths write this same key to the same preferences file.
            editor.putBoolean("isAlreadyDisplayed", true);
            editor.apply();

            // 処理を終了とアプリウィジェットIDを返却する
            Intent resultValue = new Intent();
            // The widget id has to be in the OK result for the host to complete the placement.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }

    /**
     * ストレージ権限要求の結果を処理する
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // ストレージ権限の付与ResultToast表示
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // An empty grantResults array counts as a denial.
            boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isPermissionGranted) {
                // 許可の場合、音楽ウィジェットサービスを起動
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8.0(Oreo)以上、フォアグランドサービス関連の仕様に準拠
                    LogUtil.d("MusicWidgetConfigureActivity", "API Level 26(Oreo)以上");
                    ContextCompat.startForegroundService(this, new Intent(this, MusicService.class));
                } else {
                    startService(new Intent(this,  MusicService.class));
                }

                // 音楽ウィジェットが設定済みであるフラグを保存
                SharedPreferences prefs = getSharedPreferences("DataSave", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isAlreadyDisplayed", true);
                editor.apply();

                // 処理を終了とアプリウィジェットIDを返却する
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
            } else  {
                // 拒否された場合
                Toast toast = Toast.makeText(this, R.string.media_not_permission_description_1, Toast.LENGTH_LONG);
                toast.show();
            }
            // finish runs after either outcome; on denial the result is still RESULT_CANCELED from
            // onCreate.
            finish();
            return;
        }

        // Other request codes get the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

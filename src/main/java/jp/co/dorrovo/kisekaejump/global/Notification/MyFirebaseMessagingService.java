/*
 * Turns incoming push messages into system notifications. onMessageReceived checks a stored
 * "pushEnable" setting, and if the payload has data it passes title, body, url and image_url to
 * showNotification. That method downloads the optional image, picks a fallback title, builds a
 * notification on a low-importance channel on Android 8 and later, and makes a tap send a
 * broadcast to MyFirebaseReceiver with the url as "url_scheme". Images narrower than the 2.2 ratio
 * are widened by resizeBitmapNeeded before they are shown as a big picture.
 */
package jp.co.dorrovo.kisekaejump.global.Notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 * プッシュ通知の画像対応
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "Kise_FbMessagingService";

    // NOTIFICATION ID
    private static final String NOTIFICATION_CHANNEL_ID = "kisekaejump_global_push_notification";

    /**
     * The smallest width-to-height ratio the big picture keeps; narrower images are padded out to
     * it, so a 400×400 image becomes 880×400.
     */
    private static final float IMAGE_ASPECT = 2.2f;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The shared loader gets the application context, which outlives this service, before load
        // is called on it.
        FileLoader fileLoader = FileLoader.getInstance();
        fileLoader.setContext(getApplicationContext());


        // Only the exact string "false" turns pushes off. A missing value (null) or any other
        // value lets the message through, so push is on by default.
        String pushEnable = (String) fileLoader.load("pushEnable");
        if (pushEnable != null && pushEnable.equals("false")) {
            LogUtil.d(TAG, "プッシュ通知 off");
            return;
        }

        // プッシュのメッセージを取得
        Map<String, String> data = message.getData();
        // A message with an empty data payload is dropped here, and this method then shows
        // nothing.
        if (data.size() > 0) {
            LogUtil.d(TAG, "Message Data Payload : " + data.toString());

            String body = "";

            // A missing body becomes the empty string, so the text and summary setters below never
            // get null. Title, url and image_url are passed on as they are and may be null.
            if (data.get("body") == null) {
                body = "";
            } else {
                body = data.get("body");
            }

            LogUtil.d(TAG, "body プレビュー:" + body);

            showNotification(data.get("title"), body, data.get("url"), data.get("image_url"));
        }
    }

    /**
     * 通知を生成します。
     */
    private void showNotification(String title, String body, String url, String imgUrl) {
        // 通知用のイメージ
        Bitmap pictureImage = null;

        // With no image_url the download is skipped, and the text-only style is used further down.
        if (imgUrl != null) {
            try {
                URL url1 = new URL(imgUrl);

                // 画像をネットワークから取得
                HttpURLConnection httpURLConnection = (HttpURLConnection) url1.openConnection();

                // ステージング環境のみBasic認証を付与
                if (url1.getHost().contains("staging.example")) {
                    // For matching hosts, an HTTP Basic Authorization header is built from the
                    // fixed user name and password, joined by a colon and Base64-encoded without
                    // line breaks.
                    String userName = "BASIC_AUTH_USER";
                    String password = "BASIC_AUTH_PASSWORD";
                    String base = userName + ":" + password;
                    String authorizationValue = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
                    httpURLConnection.setRequestProperty("Authorization", authorizationValue);
                }
                httpURLConnection.setRequestMethod("POST");
                // The connection attempt gives up after 15000 ms, that is 15 seconds.
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.connect();
                // decodeStream returns null when the bytes are not a decodable image, which leads
                // to the same text-only path as a failed download.
                pictureImage = BitmapFactory.decodeStream(httpURLConnection.getInputStream());

            } catch (Exception e) {
                // Any failure here, such as a bad URL, a network error or a timeout, is logged and
                // swallowed. The notification is still shown, only without a picture.
                LogUtil.d(TAG, "showNotification " + e.toString());
                e.printStackTrace();
                pictureImage = null;
            }
        }

        // A null or empty title falls back to the app name, so the notification always has a
        // heading.
        if (title == null) {
            title = getResources().getString(R.string.app_name);
        } else if (title.equals("")) {
            title = getResources().getString(R.string.app_name);
        }
        LogUtil.d(TAG, "title:" + title);

        // These lookups only feed log lines, and nothing below depends on them.
        // getLockTaskModeState exists only from API 23, which is why the M check guards it.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogUtil.d(TAG, "Component:" + am.getLockTaskModeState());
        }
        LogUtil.d(TAG, "Component:" + AppDelegate.getInstance().isAppActive);

        // Builder作成
        NotificationCompat.Builder builder;
        // From Android 8 (API 26) a notification must belong to a channel, so the channel is
        // created before the builder gets its ID. Creating a channel that already exists does not
        // change its importance, so editing IMPORTANCE_LOW here does not affect installs where the
        // channel is already there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtil.d(TAG, "Builder生成 Android8以上なのでチャンネル設定   チャンネルID : " + NOTIFICATION_CHANNEL_ID);
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.push_title), NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            LogUtil.d(TAG, "Builder生成 Android8以下なのでチャンネル設定をしない");
            // Before Android 8 the builder constructor without a channel is used, since channels
            // do not apply.
            builder = new NotificationCompat.Builder(this);
        }

        // pending生成
        Intent intent = new Intent(this, MyFirebaseReceiver.class);
        if (url != null) {
            // Without a url the intent has no "url_scheme" extra, and the receiver reads null for
            // it.
            intent.putExtra("url_scheme", url);
        }
        // The request code follows the url, so notifications with different urls keep their own
        // PendingIntent and extras.
        int requestCode = url != null ? url.hashCode() : 0;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE is added from API 23, and apps targeting Android 12 or
        // later must state mutability.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // A broadcast PendingIntent, rather than one for an activity, lets MyFirebaseReceiver
        // decide at tap time whether the app is active.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, pendingFlags);

        // 通知音
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // 画面ロック時のアイコン
        int smallIconRes = R.drawable.status_icon_image_03_02;

        // 通常サイズアイコン
        Bitmap largeIconBmp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        // カスタマイズ
        builder.setSmallIcon(smallIconRes) // 小アイコン
                .setLargeIcon(largeIconBmp) // 大アイコン
                .setContentTitle(title)     // タイトル
                .setContentText(body)       // 内容
                .setAutoCancel(true)        // タップしたら消えるように設定
                .setSound(alarmSound)       // 通知音
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{0, 500, 150, 100, 150, 100});

        // With a picture, the picture replaces the launcher icon as the large icon and is shown
        // expanded as a big picture with the body as its summary. Without one, the expanded view
        // shows the full body text.
        if (pictureImage != null) {
            builder.setLargeIcon(pictureImage)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(resizeBitmapNeeded(pictureImage))
                            .setSummaryText(body));          // 通知欄を開いたときの画像下の本文を指定
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(body));
        }

        // 通知
        Notification notification = builder.build();
        // The ID counts the current time in 100 ms steps and wraps at Integer.MAX_VALUE; for
        // example, a quotient of 2,147,483,650 becomes 3.
        if (notification != null) {
            // 100ミリ秒単位の時刻から通知IDを生成
            int uniqueID = (int) (new Date().getTime() / 100 % Integer.MAX_VALUE);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            // 通知セット
            if (notificationManager != null) {
                // Each fresh ID adds a new entry, so pushes posted in different 100 ms slots stack
                // instead of replacing each other.
                notificationManager.notify(uniqueID, notification);
            }
        } else {
            LogUtil.d(TAG, "通知の生成に失敗");
        }
    }

    /**
     * 画像が指定アスペクト比より縦長なら、左上の色で左右を埋めて横長にします。
     *
     * @param oldBitmap リサイズ必要か判定する画像
     */
    private Bitmap resizeBitmapNeeded(Bitmap oldBitmap) {

        int oldWidth = oldBitmap.getWidth();
        int oldHeight = oldBitmap.getHeight();

        // When the image is already wide enough, the original bitmap is returned unchanged.
        Bitmap outputBmp = oldBitmap;

        // 指定アスペクト比未満か否か
        if (oldWidth / (float) oldHeight < IMAGE_ASPECT) {
            // Example: a 600×400 image has a ratio of 1.5, below 2.2, so newWidth = (int)(400 ×
            // 2.2) = 880 and the image is drawn from x 140 to x 740.
            int newWidth = (int) (oldHeight * IMAGE_ASPECT);

            // 画像を配置
            outputBmp = Bitmap.createBitmap(newWidth, oldHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBmp);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The top-left pixel's color fills the whole new bitmap first, so the side bands match
            // the image's corner.
            int pixelTop = oldBitmap.getPixel(0, 0);
            canvas.drawColor(pixelTop);
            canvas.drawBitmap(oldBitmap, new Rect(0, 0, oldWidth, oldHeight), new Rect((newWidth - oldWidth) / 2, 0, (newWidth + oldWidth) / 2, oldHeight), paint);

            return outputBmp;
        }
        return outputBmp;
    }
}

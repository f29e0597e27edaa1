/*
 * Drives a home-screen music player widget. It draws the widget from per-part layout data and
 * bitmaps, and it turns button taps and system broadcasts into commands sent to MusicService.
 * Layout parts, text styles and image keys come either from a theme stored in WidgetDataManager
 * for the selected product ID, or from drawables plus an assets JSON file, and they are kept in
 * static maps that every call shares. On enable or unlock, connectMonthlyMember loads a
 * provisional theme and asks the server about membership; connectSetList then fetches the
 * animation mode and reloads the theme. updateAppWidget draws nothing until Anim reports its data
 * loaded, so a load must finish first.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdMonthlyVerify;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdSetList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Notification.MyFirebaseInstanceIdService;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Widget.WidgetDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every provider instance the platform creates and the runtime-registered
 * receiver see the same maps. imageDatas maps image file names, with .png or .jpg removed, to
 * bitmaps. widgetDatas maps the part keys above to MusicWidgetInfo. connectRetryCount is shared by
 * the retry loops of both network calls. onEnabled creates both maps and onDisabled sets them back
 * to null, and loadDefaultWidgetData does nothing while imageDatas is null.
 */
public class MusicWidget extends AppWidgetProvider {

    /** インテントのアクション名 再生 **/
    private static final String ACTION_PLAY = "jp.co.dorrovo.kisekaejump.global.music.widget.play";
    /** インテントのアクション名 一時停止 **/
    private static final String ACTION_PAUSE = "jp.co.dorrovo.kisekaejump.global.music.widget.pause";

    /** インテントのアクション名 次へ **/
    private static final String ACTION_NEXT = "jp.co.dorrovo.kisekaejump.global.music.widget.next";
    /** インテントのアクション名 前へ **/
    private static final String ACTION_PREV = "jp.co.dorrovo.kisekaejump.global.music.widget.prev";

    /** インテントのアクション名 繰り返し **/
    private static final String ACTION_REPEAT = "jp.co.dorrovo.kisekaejump.global.music.widget.repeat";
    /** インテントのアクション名 ランダム再生 **/
    private static final String ACTION_SHUFFLE = "jp.co.dorrovo.kisekaejump.global.music.widget.shuffle";

    /** 接続回数 **/
    private static int connectRetryCount = 0;

    /** パーツの座標位置の基準 **/
    private final static String PARTS_KEY_BASE = "base";
    /** パーツの座標位置の再生ボタン **/
    private final static String PARTS_KEY_PLAY = "play";
    /** パーツの座標位置の一時停止ボタン **/
    private final static String PARTS_KEY_PAUSE = "pause";
    /** パーツの座標位置の次へボタン **/
    private final static String PARTS_KEY_NEXT = "next";
    /** パーツの座標位置の前へボタン **/
    private final static String PARTS_KEY_PREV = "prev";
    /** パーツの座標位置のシャッフルボタン **/
    private final static String PARTS_KEY_SHUFFLE = "shuffle";
    /** パーツの座標位置のリピートボタン **/
    private final static String PARTS_KEY_REPEAT = "repeat";

    /** パーツの座標位置の曲名タイトルの文字 **/
    private final static String PARTS_KEY_TITLE = "title";
    /** パーツの座標位置のアーティスト名の文字 **/
    private final static String PARTS_KEY_ARTIST = "artist";
    /** パーツの座標位置のアルバム名の文字 **/
    private final static String PARTS_KEY_ALBUM = "album";
    /** パーツの座標位置の再生時間の文字 **/
    private final static String PARTS_KEY_CURRENTTIME = "currentTime";
    /** パーツの座標位置の区切りの文字 **/
    private final static String PARTS_KEY_SEPARATOR = "separator";
    /** パーツの座標位置の曲時間の文字 **/
    private final static String PARTS_KEY_DURATION = "duration";

    
    /** パーツの座標位置の再生時アニメ画像 **/
    private final static String PARTS_KEY_PLAYING_ANIM = "playingAnim";
    /** パーツの座標位置のリピートアニメ画像 **/
    private final static String PARTS_KEY_REPEAT_ANIM = "repeatAnim";
    /** パーツの座標位置のシャッフルアニメ画像 **/
    private final static String PARTS_KEY_SHUFFLE_ANIM = "shuffleAnim";

    /**
     * アニメの決まっているすべてのパーツの座標位置の配列　<br/>
     * 基準 文字 アニメ 再生 一時停止 次へ 前へ　シャッフル リピート 
     */
    private final static String PARTS_KEY_LAYOUT = "layout";

    /** ウィジェット再生画像 **/
    private static String imageKeyPlay;
    /** ウィジェット一時停止画像 **/
    private static String imageKeyPause;
    /** ウィジェットスタンバイ画像 **/
    private static String imageKeyBase;
    /** ウィジェット次へ画像 **/
    private static String imageKeyNext;
    /** ウィジェット前へ画像 **/
    private static String imageKeyPrev;
    /** 繰り返し画像 **/
    private static String imageKeyRepeat;
    /** 繰り返しオフ画像 **/
    private static String imageKeyRepeatOff;
    /** 繰り返し一曲画像 **/
    private static String imageKeyRepeatOne;
    /** シャッフル画像 **/
    private static String imageKeyShuffle;
    /** シャッフルオフ画像 **/
    private static String imageKeyShuffleOff;

    /** ウィジェット画像群 **/
    private static Map<String, Bitmap> imageDatas;
    /** ウィジェット部品データ群 **/
    private static Map<String, MusicWidgetInfo> widgetDatas;
    /** アプリ起動用インテント **/
    private static Intent launchAppIntent;

    /** システム音楽再生中ID **/
    static private String curId;
    /** システム音楽再生中かどうか **/
    static private boolean isPlaying;

    /** インスタンス **/
    static private MusicWidget mInstance;

    /**
     * Lazily creates one static instance. onEnabled registers it as a runtime receiver and
     * onDisabled unregisters it, and both must get this same object for the unregister to match
     * the earlier registration.
     */
    public MusicWidget getInstance() {
        if (mInstance == null) {
            mInstance = new MusicWidget();
        }
        return mInstance;
    }

    /**
     * ボタンタップ処理追加
     *
     * @param view
     * @param id
     * @param action
     * @param context
     */
    static void setButtonAction(RemoteViews view, int id, String action, Context context) {
        // Each button gets a broadcast addressed explicitly to this provider, so the tap comes
        // back through onReceive. Request code 0 is shared, but the actions differ, so the
        // platform keeps a separate PendingIntent per button; FLAG_CANCEL_CURRENT replaces any
        // earlier one for the same action.
        view.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context, 0,
                new Intent(action).setClass(context, MusicWidget.class),
                PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * アプリ起動ボタン処理追加
     *
     * @param view
     * @param id
     * @param context
     */
    static void setButtonLaunchAppAction(RemoteViews view, int id, Context context) {

        // The launch intent is built once and cached in a static field; only its extras change
        // between calls.
        if (launchAppIntent == null) {
            launchAppIntent = new Intent(context, MusicPlayActivity.class);
            launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The extras carry the last known track ID and play state recorded by updateAppWidget.
        // FLAG_CANCEL_CURRENT below drops the previous PendingIntent, so the activity receives
        // these current values rather than ones from an earlier draw.
        launchAppIntent.putExtra("MusicCurrentId", curId);
        launchAppIntent.putExtra("IsMusicPlaying", isPlaying);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchAppIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        view.setOnClickPendingIntent(id, pendingIntent);
    }

    /**
     * ウィジェットの表示処理
     *
     * @param context
     * @param appWidgetManager
     * @param appWidgetIds
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Draws the idle state used by onUpdate: repeat off, shuffle off and zero times shown as
        // 00:00. The empty track ID keeps curId at its last value. setTextState swaps each "----"
        // text for the part's JSON text, and the empty animation names hide all three animation
        // layers.
        updateAppWidget(context, appWidgetManager, appWidgetIds, MusicService.STAT.IDLE, MusicService.REPEAT.NONE,
                MusicService.SHUFFLE.OFF, "", "----", "----", "----", 0, 0, "", "", "");
    }

    /**
     * 表示内容の更新処理
     *
     * @param context
     * @param stat
     * @param repeat
     * @param shuffle
     * @param musicId
     * @param musicTitle
     * @param artistName
     * @param albumName
     * @param currentTime
     * @param duration
     * @param playingAnimName
     * @param repeatAnimFileName
     * @param shuffleAnimFileName
     */
    public static void updateAppWidget(Context context, MusicService.STAT stat, MusicService.REPEAT repeat,
                                       MusicService.SHUFFLE shuffle, String musicId, String musicTitle,
                                       String artistName, String albumName, long currentTime, long duration,
                                       String playingAnimName, String repeatAnimFileName, String shuffleAnimFileName) {

        // Redraws every placed instance of this widget. The ID list comes from the
        // AppWidgetManager for this provider class, so callers only need a Context and the current
        // player state.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MusicWidget.class));
        updateAppWidget(context, appWidgetManager, appWidgetIds, stat, repeat, shuffle, musicId, musicTitle,
                artistName, albumName, currentTime, duration, playingAnimName, repeatAnimFileName, shuffleAnimFileName);
    }

    /**
     * 表示内容の更新処理
     *
     * @param context
     * @param appWidgetManager
     * @param appWidgetIds
     * @param stat
     * @param repeat
     * @param shuffle
     * @param musicId
     * @param musicTitle
     * @param artistName
     * @param albumName
     * @param currentTime
     * @param duration
     * @param playingAnimFileName
     * @param repeatAnimFileName
     * @param shuffleAnimFileName
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,
                                MusicService.STAT stat, MusicService.REPEAT repeat, MusicService.SHUFFLE shuffle,
                                String musicId, String musicTitle, String artistName, String albumName,
                                long currentTime, long duration, String playingAnimFileName,
                                String repeatAnimFileName, String shuffleAnimFileName) {

        // Until loadWidgetData or loadDefaultWidgetData has parsed the animation data and set
        // isDataLoaded, nothing is drawn and the widget keeps its previous views.
        if (!Anim.getInstance().isDataLoaded) {
            return;
        }

        // An empty ID means no track is known, so the last known ID is kept for the launch
        // button's extra.
        if (!musicId.equals("")) {
            MusicWidget.curId = musicId;
        }

        // システム音楽再生中かどうか
        isPlaying = (stat == MusicService.STAT.STARTED) ? true : false;

        // A new RemoteViews is built for each update and replaces the whole widget view, so every
        // layout, text, image and click handler must be set again below each time.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.music_widget_layout);
        // 座標配置の設定
        setLayout(context, remoteViews, R.id.music_widget_layout_background, PARTS_KEY_BASE);
        setLayout(context, remoteViews, R.id.music_widget_layout_anim, PARTS_KEY_PLAYING_ANIM);
        setLayout(context, remoteViews, R.id.music_widget_layout_repeat_anim, PARTS_KEY_REPEAT_ANIM);
        setLayout(context, remoteViews, R.id.music_widget_layout_shuffle_anim, PARTS_KEY_SHUFFLE_ANIM);

        setLayout(context, remoteViews, R.id.music_widget_layout_prev, PARTS_KEY_PREV);
        setLayout(context, remoteViews, R.id.music_widget_layout_play, PARTS_KEY_PLAY);
        setLayout(context, remoteViews, R.id.music_widget_layout_pause, PARTS_KEY_PAUSE);
        setLayout(context, remoteViews, R.id.music_widget_layout_next, PARTS_KEY_NEXT);

        setLayout(context, remoteViews, R.id.music_widget_layout_repeat, PARTS_KEY_REPEAT);
        setLayout(context, remoteViews, R.id.music_widget_layout_shuffle, PARTS_KEY_SHUFFLE);

        setLayout(context, remoteViews, R.id.music_widget_layout_title, PARTS_KEY_TITLE);
        // The plain and marquee views of a text share one part's position, so setTextState can
        // switch between them in place.
        setLayout(context, remoteViews, R.id.music_widget_layout_marquee_title, PARTS_KEY_TITLE);
        setLayout(context, remoteViews, R.id.music_widget_layout_artist, PARTS_KEY_ARTIST);
        setLayout(context, remoteViews, R.id.music_widget_layout_marquee_artist, PARTS_KEY_ARTIST);
        setLayout(context, remoteViews, R.id.music_widget_layout_album, PARTS_KEY_ALBUM);
        setLayout(context, remoteViews, R.id.music_widget_layout_marquee_album, PARTS_KEY_ALBUM);
        setLayout(context, remoteViews, R.id.music_widget_layout_currentTime, PARTS_KEY_CURRENTTIME);
        setLayout(context, remoteViews, R.id.music_widget_layout_separator, PARTS_KEY_SEPARATOR);
        setLayout(context, remoteViews, R.id.music_widget_layout_duration, PARTS_KEY_DURATION);

        // 文字サイズの設定
        setTextSize(remoteViews, R.id.music_widget_text_title, PARTS_KEY_TITLE);
        setTextSize(remoteViews, R.id.music_widget_text_marquee_title, PARTS_KEY_TITLE);
        setTextSize(remoteViews, R.id.music_widget_text_artist, PARTS_KEY_ARTIST);
        setTextSize(remoteViews, R.id.music_widget_text_marquee_artist, PARTS_KEY_ARTIST);
        setTextSize(remoteViews, R.id.music_widget_text_album, PARTS_KEY_ALBUM);
        setTextSize(remoteViews, R.id.music_widget_text_marquee_album, PARTS_KEY_ALBUM);
        setTextSize(remoteViews, R.id.music_widget_text_currentTime, PARTS_KEY_CURRENTTIME);
        setTextSize(remoteViews, R.id.music_widget_text_separator, PARTS_KEY_SEPARATOR);
        setTextSize(remoteViews, R.id.music_widget_text_duration, PARTS_KEY_DURATION);

        // 文字色の設定
        setTextColor(remoteViews, R.id.music_widget_text_title, PARTS_KEY_TITLE);
        setTextColor(remoteViews, R.id.music_widget_text_marquee_title, PARTS_KEY_TITLE);
        setTextColor(remoteViews, R.id.music_widget_text_artist, PARTS_KEY_ARTIST);
        setTextColor(remoteViews, R.id.music_widget_text_marquee_artist, PARTS_KEY_ARTIST);
        setTextColor(remoteViews, R.id.music_widget_text_album, PARTS_KEY_ALBUM);
        setTextColor(remoteViews, R.id.music_widget_text_marquee_album, PARTS_KEY_ALBUM);
        setTextColor(remoteViews, R.id.music_widget_text_currentTime, PARTS_KEY_CURRENTTIME);
        setTextColor(remoteViews, R.id.music_widget_text_separator, PARTS_KEY_SEPARATOR);
        setTextColor(remoteViews, R.id.music_widget_text_duration, PARTS_KEY_DURATION);

        // 文字の設定
        setTextState(remoteViews, musicTitle, R.id.music_widget_text_title, R.id.music_widget_text_marquee_title, PARTS_KEY_TITLE);
        setTextState(remoteViews, artistName, R.id.music_widget_text_artist, R.id.music_widget_text_marquee_artist, PARTS_KEY_ARTIST);
        setTextState(remoteViews, albumName, R.id.music_widget_text_album, R.id.music_widget_text_marquee_album, PARTS_KEY_ALBUM);
        
        // Times arrive in milliseconds and are shown as minutes and seconds using integer
        // division; for example, 125000 ms gives 125 s and "02:05". Minutes are not capped, so
        // 6000 s shows as "100:00".
        long currentTimeSec = currentTime / 1000;
        long durationTimeSec = duration / 1000;
        remoteViews.setTextViewText(R.id.music_widget_text_currentTime,
                String.format("%02d:%02d", currentTimeSec / 60, currentTimeSec % 60));
        remoteViews.setTextViewText(R.id.music_widget_text_duration,
                String.format("%02d:%02d", durationTimeSec / 60, durationTimeSec % 60));

        // Play and pause sit in separate layouts and exactly one is visible: while the service
        // state is STARTED the pause button shows, and in every other state the play button shows.
        remoteViews.setViewVisibility(R.id.music_widget_layout_play,
                (stat == MusicService.STAT.STARTED) ? View.INVISIBLE : View.VISIBLE);
        remoteViews.setViewVisibility(R.id.music_widget_layout_pause,
                (stat == MusicService.STAT.STARTED) ? View.VISIBLE : View.INVISIBLE);

        // 画像の設定
        if (imageDatas != null) {
            // Keys come from the imageKey fields filled during loading; a key with no bitmap in
            // the map gives null, which leaves that image view empty.
            remoteViews.setImageViewBitmap(R.id.music_widget_image_background, imageDatas.get(imageKeyBase));
            remoteViews.setImageViewBitmap(R.id.music_widget_image_play, imageDatas.get(imageKeyPlay));
            remoteViews.setImageViewBitmap(R.id.music_widget_image_pause, imageDatas.get(imageKeyPause));
            remoteViews.setImageViewBitmap(R.id.music_widget_image_prev, imageDatas.get(imageKeyPrev));
            remoteViews.setImageViewBitmap(R.id.music_widget_image_next, imageDatas.get(imageKeyNext));

            // The repeat image follows the mode: NONE uses the part's off key, ONE its one key and
            // ALL its name key. Any other value leaves the image unset on this update.
            switch (repeat){
	            case NONE:
            		remoteViews.setImageViewBitmap(R.id.music_widget_image_repeat, imageDatas.get(imageKeyRepeatOff));
            		break;
	            case ONE:
            		remoteViews.setImageViewBitmap(R.id.music_widget_image_repeat, imageDatas.get(imageKeyRepeatOne));
            		break;
	            case ALL:
            		remoteViews.setImageViewBitmap(R.id.music_widget_image_repeat, imageDatas.get(imageKeyRepeat));
          	  		break;
        		default:
            		break;
            }

            // Shuffle has two images: OFF uses the part's off key and SONGS its name key; any
            // other value sets none.
            switch (shuffle){
	            case OFF:
	            	remoteViews.setImageViewBitmap(R.id.music_widget_image_shuffle, imageDatas.get(imageKeyShuffleOff));
	            	break;
	            case SONGS:
	            	remoteViews.setImageViewBitmap(R.id.music_widget_image_shuffle, imageDatas.get(imageKeyShuffle));
	            	break;
	            default:
            		break;
            }

            // 再生時アニメ画像ファイル名
            if (!playingAnimFileName.equals("")) {
            	// The animation frame name is looked up directly in imageDatas. When no bitmap is
            	// stored under it, the layer is still made visible, but no bitmap is set on it
            	// during this update.
            	Bitmap bitmap = imageDatas.get(playingAnimFileName);
                if (bitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.music_widget_image_anim, bitmap);
                }                	
                remoteViews.setViewVisibility(R.id.music_widget_layout_anim, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.music_widget_layout_anim, View.INVISIBLE);
            }
            
            // リピートアニメ画像ファイル名
            if (!repeatAnimFileName.equals("")) {
            	// Same rule as the playing animation: a non-empty name shows the layer and an
            	// empty one hides it.
            	Bitmap bitmap = imageDatas.get(repeatAnimFileName);
                if (bitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.music_widget_image_repeat_anim, bitmap);
                }
                remoteViews.setViewVisibility(R.id.music_widget_layout_repeat_anim, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.music_widget_layout_repeat_anim, View.INVISIBLE);
            }

            // シャッフルアニメ画像ファイル名
            if (!shuffleAnimFileName.equals("")) {
            	Bitmap bitmap = imageDatas.get(shuffleAnimFileName);
                if (bitmap != null) {
                	remoteViews.setImageViewBitmap(R.id.music_widget_image_shuffle_anim, bitmap);
                }
                remoteViews.setViewVisibility(R.id.music_widget_layout_shuffle_anim, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.music_widget_layout_shuffle_anim, View.INVISIBLE);
            }
        }

        // ボタンタップ処理追加
        setButtonAction(remoteViews, R.id.music_widget_image_play, ACTION_PLAY, context);
        setButtonAction(remoteViews, R.id.music_widget_image_pause, ACTION_PAUSE, context);
        setButtonAction(remoteViews, R.id.music_widget_image_prev, ACTION_PREV, context);
        setButtonAction(remoteViews, R.id.music_widget_image_next, ACTION_NEXT, context);
        setButtonAction(remoteViews, R.id.music_widget_image_repeat, ACTION_REPEAT, context);
        setButtonAction(remoteViews, R.id.music_widget_image_shuffle, ACTION_SHUFFLE, context);
        // アプリ起動ボタン追加
        setButtonLaunchAppAction(remoteViews, R.id.music_widget_image_anim, context);

        // ウィジェットの更新
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    /**
     * サービスの開始処理
     *
     * @param context
     * @param what
     * @param previousIntent
     */
    private static void startService(Context context, String what, Intent previousIntent) {
        // Every command reaches MusicService through the "command" extra; onUpdate passes null, so
        // the service then reads a null command. Only forceMusicId and orderName are copied from a
        // forwarded broadcast, and its other extras are dropped.
        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra("command", what);
        if (previousIntent != null) {
            String forceMusicId = previousIntent.getStringExtra("forceMusicId");
            if (forceMusicId != null) {
                intent.putExtra("forceMusicId", forceMusicId);
            }
            String orderName = previousIntent.getStringExtra("orderName");
            if (orderName != null) {
                intent.putExtra("orderName", orderName);
            }
        }

        // From API 26 the service is started as a foreground service, which the platform requires
        // to call startForeground shortly after starting; older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 部品の座標位置の設定.
     *
     * @param context
     * @param remoteView
     * @param buttonId
     * @param keyValue
     */
    static void setLayout(Context context, RemoteViews remoteView, int buttonId, String keyValue) {

        // ウィジェットの再生機種に合わせて幅と高さの倍率をここで変える
        float deviceWidth = 320;
        // Each part is placed by padding its view. Left and top come from x and y; right and
        // bottom come from the distance between the part's far edge and deviceWidth or
        // deviceHeight. All four are scaled by screen density and deviceRatio, then truncated.
        // Example: x 10 and width 40 at density 2 give left (int)(10*2*0.9375) = 18 and right
        // (int)((320-50)*2*0.9375) = 506.
        float deviceHeight = 150;
        float deviceRatio = 0.9375f;

        // Parts absent from widgetDatas are left with whatever padding the layout already gives.
        MusicWidgetInfo wInfo = widgetDatas.get(keyValue);
        if (wInfo != null) {
            float density = context.getResources().getDisplayMetrics().density;
            remoteView.setViewPadding(buttonId,
                    (int) (wInfo.x * density * deviceRatio),
                    (int) (wInfo.y * density * deviceRatio),
                    (int) ((deviceWidth - (wInfo.x + wInfo.width)) * density * deviceRatio),
                    (int) ((deviceHeight - (wInfo.y + wInfo.height)) * density * deviceRatio));
        }
    }

    /**
     * テキスト等のサイズ調整
     *
     * @param remoteViews
     * @param buttonId
     * @param key
     */
    static void setTextSize(RemoteViews remoteViews, int buttonId, String key) {

        // The size is applied in dip; a part missing from widgetDatas gives size 0.
        MusicWidgetInfo mInfo = widgetDatas.get(key);
        float size = 0;
        if (mInfo != null) {
            size = mInfo.fontSize;
        }

        remoteViews.setTextViewTextSize(buttonId, TypedValue.COMPLEX_UNIT_DIP, size);
    }

    /**
     * テキスト等の色調整
     *
     * @param remoteViews
     * @param buttonId
     * @param key
     */
    static void setTextColor(RemoteViews remoteViews, int buttonId, String key) {

        // A part missing from widgetDatas falls back to opaque black, 0xff000000.
        MusicWidgetInfo mInfo = widgetDatas.get(key);
        int colorInt = 0xff000000;
        if (mInfo != null) {
            colorInt = mInfo.colorInt;
        }
        remoteViews.setTextColor(buttonId, colorInt);
    }

    /**
     * テキスト等の状態表示
     *
     * @param remoteViews
     * @param value
     * @param buttonId
     * @param marqueeId
     * @param keyValue
     */
    static void setTextState(RemoteViews remoteViews, String value, int buttonId, int marqueeId, String keyValue) {

        // The idle placeholder "----" is replaced by the part's JSON text, while any other value,
        // even an empty string, is shown as given; with no part data the text is always "----".
        // The text is measured at the part's font size and compared with the part's width. If it
        // fits, it goes to the plain view and the marquee view is cleared; otherwise the reverse
        // happens, so only one of the pair holds text.
        MusicWidgetInfo mInfo = widgetDatas.get(keyValue);
        String valueText = "----";
        float width = 0;
        float size = 0;
        if (mInfo != null) {
            valueText = (value.equals("----")) ? mInfo.text : value;
            width = mInfo.width;
            size = mInfo.fontSize;
        }

        // 表示幅に収まらない場合はマーキー表示にする
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        float strWidth = paint.measureText(valueText);
        if (strWidth <= width) {
            remoteViews.setTextViewText(buttonId, valueText);
            remoteViews.setTextViewText(marqueeId, null);
        } else {
            remoteViews.setTextViewText(buttonId, null);
            remoteViews.setTextViewText(marqueeId, valueText);
        }
    }

    /**
     * 文字列データをString型で取得
     *
     * @param key
     * @param jsonDataObject
     * @return
     */
    static String getTextData(String key, JSONObject jsonDataObject) {

        // Returns the part's "text" field, or an empty string when the part or the field is
        // missing.
        String ret = "";
        try {
            JSONObject object = jsonDataObject.getJSONObject(key);
            ret = object.getString("text");
        } catch (JSONException e) {
        }

        return ret;
    }

    /**
     * サイズをfloat型で取得
     *
     * @param key
     * @param jsonDataObject
     * @return
     */
    static float getFontSizeData(String key, JSONObject jsonDataObject) {

        // Reads "size" through getLong, so a fractional size loses its fraction; for example, 12.5
        // becomes 12.0. A missing part or field gives 0.
        float ret = 0f;
        try {
            JSONObject jsonObject = jsonDataObject.getJSONObject(key);
            ret = (float) jsonObject.getLong("size");
        } catch (JSONException e) {
        }

        return ret;
    }

    /**
     * カラーコードをint型で取得
     *
     * @param key
     * @param jsonDataObject
     * @return
     */
    static int getFontColorData(String key, JSONObject jsonDataObject) {

        // Two independent steps. A missing part or field keeps the default string "#ff000000", and
        // a string that Color.parseColor rejects keeps the opaque black default, so a failure at
        // either step yields black.
        int Ret = 0xff000000;
        String colorData = "#ff000000";
        try {
            JSONObject jsonObject = jsonDataObject.getJSONObject(key);
            colorData = jsonObject.getString("color");
        } catch (JSONException e) {
        }
        try {
            Ret = Color.parseColor(colorData);
        } catch (IllegalArgumentException e) {
        }

        return Ret;
    }

    /**
     * 画像変化型のキーを取得
     *
     * @param key
     * @param jsonDataObject
     * @return
     */
    static Map<String, String> getSwitchImageKeysData(String key, JSONObject jsonDataObject) {

        // Builds the three image keys of a switchable part, with .png and .jpg removed from each
        // name. Each key falls back on its own: name defaults to the part key, off to key plus
        // "_off" and one to key plus "_one". For example, key "repeat" with only
        // {"name":"repeat.png"} gives name "repeat", off "repeat_off" and one "repeat_one", which
        // are keys loadDefaultWidgetData also stores.
        Map<String, String> ret = new HashMap<String, String>();
        // If the part itself is missing, this empty object stays in place, so all three keys take
        // their defaults.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = jsonDataObject.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            ret.put("name", jsonObject.getString("name").replace(".png", "").replace(".jpg", ""));
        } catch (JSONException e) {
            ret.put("name", key);
        }
        try {
            ret.put("off", jsonObject.getString("off").replace(".png", "").replace(".jpg", ""));
        } catch (JSONException e) {
            ret.put("off", key + "_off");
        }
        try {
            ret.put("one", jsonObject.getString("one").replace(".png", "").replace(".jpg", ""));
        } catch (JSONException e) {
            ret.put("one", key + "_one");
        }

        if (ret.size() > 0) {
            return ret;
        }
        return null;
    }

    /**
     * 月額会員の問い合わせ
     *
     * @param context
     */
    private static void connectMonthlyMember(final Context context) {

        // Checks whether any ImageInfo rows exist, with no filter. If so, the stored theme is
        // loaded at once with the member flag forced to true; otherwise the built-in theme is
        // loaded. Either way the widget has data before the network answers.
        boolean isExistData = WidgetDataManager.getInstance().isExistTableInData(
                WidgetDataManager.WidgetDataType.MUSIC,
                "ImageInfo",
                "",
                new String[]{});

        LogUtil.d("MusicWidget", "isExistData == " + isExistData);

        if (isExistData) {
            LogUtil.d("MusicWidget", "connectMonthlyMember フラグを一時的にtrueで処理する");
            loadMusicWidgetData(context, true);
        } else {
            loadDefaultWidgetData(context);
        }
        // The service is told to init right away with this provisional data; each later network
        // step inits it again.
        startService(context, "init", null);

        LogUtil.d("MusicWidget", "会員か調べる");

        // The membership request relies on the uuid and device token in UserData, so each is
        // filled in here if still null, the uuid from FileLoader.
        if (UserData.getInstance().uuid == null) {
            UserData.getInstance().uuid = (String) FileLoader.getInstance().load("uuid");
        }

        // Without a token, the verify call waits for Firebase. A failed task or a null result
        // stores "no_token", and the request still goes ahead.
        if (UserData.getInstance().deviceToken == null) {
            LogUtil.d("MusicWidget", "connectMonthlyMember() デバイストークンがnullなので再取得");

            MyFirebaseInstanceIdService.getToken(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()){

                        UserData.getInstance().deviceToken = "no_token";
                        doMonthlyVerify(context);
                        if (task.getException() != null){
                            task.getException().printStackTrace();
                        }
                        return;
                    }

                    String token = "no_token";
                    if (task.getResult() != null){
                        token = task.getResult().getToken();
                    }
                    UserData.getInstance().deviceToken = token;
                    LogUtil.d("MusciWidget", "connectMonthlyMember() MyFirebaseInstanceIdService.getToken():" + token);
                    doMonthlyVerify(context);
                }
            });

        } else {
        	LogUtil.d("MusicWidget","connectMonthlyMember() デバイストークンがnullじゃないのでそのまま続行");
            doMonthlyVerify(context);
        }

    }

    /**
     * 月額会員の問い合わせ実行
     * @param context
     */
    private static void doMonthlyVerify(final Context context) {
        // Every response, success or error, first clears all loaded data and re-inits the service,
        // so the maps stay empty until connectSetList reloads the theme.
        CmdMonthlyVerify cmd = new CmdMonthlyVerify();
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object receiveData, boolean error) {
                initDatas();
                startService(context, "init", null);

                if (error == true) {
                    LogUtil.d("MusicWidget", "connectMonthlyMember 通信エラー");

                    // On error, the same callback re-sends the request. When the shared counter
                    // reaches 5, it is reset and the flow moves on to connectSetList as a
                    // non-member. The counter is incremented after the branch, so after a reset it
                    // starts again from 1.
                    if (connectRetryCount == 5) {
                        connectRetryCount = 0;
                        connectSetList(context, false);
                    } else {

                        CmdMonthlyVerify cmd = new CmdMonthlyVerify();
                        NetworkManager.getInstance().connect(cmd, this);
                    }
                    connectRetryCount++;

                } else {

                    // The response is a JSON array whose first object carries "result"; a nonzero
                    // result or any parse error is treated as a non-member.
                    JSONArray jsonArray = (JSONArray) receiveData;
                    JSONObject jsonData = null;
                    try {
                        jsonData = jsonArray.getJSONObject(0);
                        LogUtil.d("MusicWidget", "CmdMonthlyVerify jsonData : " + jsonData);

                        int resultCode = jsonData.getInt("result");
                        if (resultCode != 0) {
                            LogUtil.d("MusicWidget", "CmdMonthlyVerify エラー");

                            connectSetList(context, false);
                            return;
                        }

                        // Membership is decided only by a non-empty "product_id"; its value is
                        // logged but not otherwise used here.
                        boolean isMember = false;
                        if (!jsonData.getString("product_id").equals("")) {
                            isMember = true;
                        }
                        LogUtil.d("MusicWidget", "会員 : " + isMember + "   product_id : " + jsonData.getString("product_id"));

                        connectSetList(context, isMember);


                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.d("MusicWidget", "connectMonthlyMember JSONExceptionエラー");

                        connectSetList(context, false);
                        return;
                    }
                }
            }
        });
    }

    /**
     * 配信順を取得
     * @param context
     * @param posting
     */
    private static void connectSetList(final Context context, final boolean posting) {

        // The stored product ID is sent with any "notPurchased-" prefix removed, the same change
        // loadWidgetData makes before its database lookup.
        CmdSetList cmd = new CmdSetList();
        final Context context_ = context.getApplicationContext();
        SharedPreferences preferences = context_.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        String productID = preferences.getString("MusicPlayerProductId", "");
        productID = productID.replace("notPurchased-","");
        cmd.setParam(productID);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object receiveData, boolean error) {

                // Errors retry this method with the same flag. When the shared counter reaches 5,
                // it is reset, the theme is loaded without set-list data and the service is
                // re-inited.
                if (error == true) {
                    if (connectRetryCount == 5) {
                        connectRetryCount = 0;
                        loadMusicWidgetData(context, false);
                        startService(context, "init", null);
                    } else {
                        connectSetList(context, posting);
                    }
                    connectRetryCount++;

                } else {

                    JSONArray jsonArray = (JSONArray) receiveData;
                    JSONObject jsonData = null;
                    try {
                        // The set list is an array of arrays, and only the first object of the
                        // first inner array is read. A positive widget_type selects LoopCount and
                        // passes that value to Anim; zero or negative selects Default. For
                        // example, widget_type 3 gives LoopCount with 3.
                        jsonData = jsonArray.getJSONArray(0).getJSONObject(0);

                        int widget_type = jsonData.getInt("widget_type");
                        Anim.AnimChangeType animChangeType;
                        if (widget_type > 0) {
                            animChangeType = Anim.AnimChangeType.LoopCount;
                        } else {
                            animChangeType = Anim.AnimChangeType.Default;
                        }
                        Anim.getInstance().setParameters(animChangeType, widget_type);

                    } catch (JSONException e) {
                        LogUtil.d("MusicWidget", "connectSetList  receiveData : " + jsonData);
                        e.printStackTrace();
                    }
                    loadMusicWidgetData(context, posting);
                    startService(context, "init", null);
                }
            }
        });
    }

    /**
     * 部品データの読み込み
     *
     * @param key
     * @param jsonDataObject
     */
    static void loadWidgetPartsData(String key, JSONObject jsonDataObject) throws JSONException {
        
    	// Reads one part from the layout object. x, y, width and height are required ints, while
    	// text, size, colour and image keys fall back to defaults. Any failure is rethrown as a
    	// new JSONException carrying the original message, so one bad part aborts the caller's
    	// whole parse. put replaces any earlier entry for the same key.
    	try {
            JSONObject jsonObject = jsonDataObject.getJSONObject(key);

            String text = getTextData(key, jsonDataObject);
            int x = jsonObject.getInt("x");
            int y = jsonObject.getInt("y");
            int width = jsonObject.getInt("width");
            int height = jsonObject.getInt("height");
            float fontSize = getFontSizeData(key, jsonDataObject);
            int colorInt = getFontColorData(key, jsonDataObject);

            MusicWidgetInfo wInfo = new MusicWidgetInfo(
                    text, x, y, width, height, fontSize, colorInt,
                    getSwitchImageKeysData(key, jsonDataObject));

            widgetDatas.put(key, wInfo);

        } catch (JSONException e) {
            throw new JSONException(e.toString());
        }
    }

    /**
     * ウィジェットデータ読み込み
     *
     * @param context
     * @return
     */
    static boolean loadWidgetData(Context context) {

        // Loads the stored theme for the selected product and reports whether it loaded; false
        // makes loadMusicWidgetData fall back to the built-in theme. Bitmaps go in first, keyed by
        // image_name with .png or .jpg removed. The first WidgetParamInfo row's JSON then fills
        // widgetDatas, the image keys and the Anim parameters.
        final Context context_ = context.getApplicationContext();
        SharedPreferences preferences = context_.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        String curProductId = preferences.getString("MusicPlayerProductId", "");
        curProductId = curProductId.replace("notPurchased-","");

        LogUtil.d("MusicWidget", "loadWidgetData()  curProductId : " + curProductId);

        // 画像データの読み出し
        Cursor imageCursor = WidgetDataManager.getInstance().load(
                WidgetDataManager.WidgetDataType.MUSIC,
                "ImageInfo",
                "product_id",
                new String[]{curProductId});

        // A null cursor or zero image rows means nothing is stored for this product, so the load
        // fails before any JSON is read.
        if (imageCursor != null) {

            LogUtil.d("MusicWidget", "loadWidgetData() imageCursor  getCount() == " + imageCursor.getCount() + "\ngetColumnCount() == " + imageCursor.getColumnCount());

            if (imageCursor.getCount() > 0) {


                // Rows with the same name overwrite earlier bitmaps, and names that differ only by
                // extension share one key.
                while (imageCursor.moveToNext()) {
                    String key = imageCursor.getString(imageCursor.getColumnIndex("image_name"));
                    byte[] image = imageCursor.getBlob(imageCursor.getColumnIndex("image"));
                    imageDatas.put(key.replace(".png", "").replace(".jpg", ""),
                            BitmapFactory.decodeByteArray(image, 0, image.length));
                }

                imageCursor.close();
            }
            else{
                imageCursor.close();
                return false;
            }
        }
        else{
            return false;
        }

        // jsonデータの読み出し
        Cursor cursor = WidgetDataManager.getInstance().load(
                WidgetDataManager.WidgetDataType.MUSIC,
                "WidgetParamInfo",
                "product_id",
                new String[]{curProductId});

        if (cursor != null) {

            LogUtil.d("MusicWidget", "loadWidgetData() jsonCursor  getCount() == " + cursor.getCount() + "\ngetColumnCount() == " + cursor.getColumnCount());

            if (cursor.getCount() > 0) {

                // 先頭の1件のみ読み込む
                if (cursor.moveToNext()) {
                    String jsonData = cursor.getString(cursor.getColumnIndex("param_json"));
        
                    try {
                        JSONObject jsonDataObject = new JSONObject(jsonData);

                        JSONObject jsonLayoutObject = jsonDataObject.getJSONObject(PARTS_KEY_LAYOUT);
                        // ウィジェット部品データの保存
                        if (jsonLayoutObject.length() > 0) {
                            loadWidgetPartsData(PARTS_KEY_BASE, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_PLAY, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_PAUSE, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_NEXT, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_PREV, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_REPEAT, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_SHUFFLE, jsonLayoutObject);

                            loadWidgetPartsData(PARTS_KEY_TITLE, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_ARTIST, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_ALBUM, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_CURRENTTIME, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_SEPARATOR, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_DURATION, jsonLayoutObject);

                            loadWidgetPartsData(PARTS_KEY_PLAYING_ANIM, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_REPEAT_ANIM, jsonLayoutObject);
                            loadWidgetPartsData(PARTS_KEY_SHUFFLE_ANIM, jsonLayoutObject);

                            // Image keys come from each part's switch map. Repeat takes all three
                            // keys and shuffle takes name and off, matching the modes
                            // updateAppWidget draws.
                            imageKeyBase = widgetDatas.get(PARTS_KEY_BASE).switchKeyArray.get("name");
                            imageKeyPlay = widgetDatas.get(PARTS_KEY_PLAY).switchKeyArray.get("name");
                            imageKeyPause = widgetDatas.get(PARTS_KEY_PAUSE).switchKeyArray.get("name");
                            imageKeyNext = widgetDatas.get(PARTS_KEY_NEXT).switchKeyArray.get("name");
                            imageKeyPrev = widgetDatas.get(PARTS_KEY_PREV).switchKeyArray.get("name");

                            imageKeyRepeat = widgetDatas.get(PARTS_KEY_REPEAT).switchKeyArray.get("name");
                            imageKeyRepeatOff = widgetDatas.get(PARTS_KEY_REPEAT).switchKeyArray.get("off");
                            imageKeyRepeatOne = widgetDatas.get(PARTS_KEY_REPEAT).switchKeyArray.get("one");

                            imageKeyShuffle = widgetDatas.get(PARTS_KEY_SHUFFLE).switchKeyArray.get("name");
                            imageKeyShuffleOff = widgetDatas.get(PARTS_KEY_SHUFFLE).switchKeyArray.get("off");
                        }

                        // アニメーションデータの保存
                        JSONArray jsonArray = jsonDataObject.getJSONArray("animations");

                        boolean anim = true;
                        int animationsNum = jsonArray.length();

                        // Each entry of "animations" names an object in the root JSON holding that
                        // frame's parameters. The extension is stripped before the lookup, and the
                        // entry's position becomes the frame index.
                        for (int i = 0; i < animationsNum; i++) {
                            try {
                                String animFileKey = jsonArray.getString(i).replace(".png", "").replace(".jpg", "");
                                Anim.getInstance().loadAnimParameters(0, i,
                                        jsonDataObject.getJSONObject(animFileKey));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // 末尾の要素が null の場合のみ許容する
                                String[] sub = jsonArray.toString().replace("[", "").replace("]", "").split(",");
                                if (!(sub.length - 1 == i)) {
                                    anim = false;
                                    break;
                                }
                                if (!(sub[sub.length - 1].equals("null"))) {
                                    anim = false;
                                    break;
                                }
                            }
                        }
                        if (!anim) {
                            cursor.close();
                            return false;
                        }

                        // The count still includes a tolerated trailing entry, so Anim receives
                        // the array's full length.
                        Anim.getInstance().animationsNum = animationsNum;

                        // 停止データの保存
                        jsonArray = jsonDataObject.getJSONArray("stops");

                        boolean stop = true;
                        int stopsNum = jsonArray.length();

                        // Stop frames follow the same rules as animations but are stored with
                        // first argument 1 instead of 0.
                        for (int i = 0; i < stopsNum; i++) {
                            try {
                                String stopFileKey = jsonArray.getString(i).replace(".png", "").replace(".jpg", "");
                                Anim.getInstance().loadAnimParameters(1, i,
                                        jsonDataObject.getJSONObject(stopFileKey));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // 末尾の要素が null の場合のみ許容する
                                String[] sub = jsonArray.toString().replace("[", "").replace("]", "").split(",");
                                if (!(sub.length - 1 == i)) {
                                    stop = false;
                                    break;
                                }
                                if (!(sub[sub.length - 1].equals("null"))) {
                                    stop = false;
                                    break;
                                }
                            }
                        }
                        if (!stop) {
                            cursor.close();
                            return false;
                        }
                        
                        // リピートアニメ
	                    Anim.getInstance().loadAnimParameters(2, 0, 
	                    		jsonDataObject.getJSONObject("repeat"));
                        // シャッフルアニメ
	                    Anim.getInstance().loadAnimParameters(3, 0, 
	                    		jsonDataObject.getJSONObject("shuffle"));

                        // Set here only after every section has parsed; a missing "repeat" or
                        // "shuffle" object jumps to the catch and returns false before reaching
                        // this line.
                        Anim.getInstance().isDataLoaded = true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        cursor.close();
                        return false;
                    }
                }
                cursor.close();
            } else {
                cursor.close();
                return false;
            }

        } else {
            return false;
        }
        return true;
    }

    /**
     * ウィジェットデータ読み込み
     *
     * @param context
     * @param posting
     */
    public static void loadMusicWidgetData(Context context, boolean posting) {

        // Chooses between the built-in and the stored theme. An empty ID or ForcedDefaultDisplay
        // gives the built-in theme. Otherwise a non-member whose ID has the notPurchased- prefix
        // also gets it, while a member, or any ID without the prefix, tries the stored theme.
        // Example: "notPurchased-x" with posting false loads the default; with posting true it
        // loads the stored theme for "x".
        final Context context_ = context.getApplicationContext();
        SharedPreferences preferences = context_.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        String strProductID = preferences.getString("MusicPlayerProductId", "");

        LogUtil.d("MusicWidget", "loadMusicWidgetData()\nproductId == " + strProductID
                + "\n月額会員フラグチェック : " + posting);

        if (strProductID.equals("ForcedDefaultDisplay")
                || strProductID.equals("")) {

            loadDefaultWidgetData(context_);
            // The built-in theme runs in the Default animation mode with parameter 0.
            Anim.getInstance().setParameters(Anim.AnimChangeType.Default, 0);

            LogUtil.d("MusicWidget", "きせかえ解除をした、または未設定なのでデフォルトテーマを設定");

        } else {
        	
            if (!posting && (strProductID.contains("notPurchased-") || strProductID.equals(""))) {
                loadDefaultWidgetData(context_);
                
                Anim.getInstance().setParameters(Anim.AnimChangeType.Default, 0);

                LogUtil.d("MusicWidget", "未設定または会員時に設定した未購入アイテムなのでデフォルトテーマを設定");

            } else {
                // When the stored theme is missing or broken, all loaded data is cleared first so
                // that parts or bitmaps read before the failure do not mix with the built-in
                // theme.
                if (!loadWidgetData(context)) {

                    LogUtil.d("MusicWidget", "データが無いか壊れているのでデフォルトテーマを設定する");

                    initDatas();
                    loadDefaultWidgetData(context_);
                    Anim.getInstance().setParameters(Anim.AnimChangeType.Default, 0);
                }
                
            }
        }
    }

    /**
     * デフォルトウィジェットデータの読み込み
     *
     * @param context
     */
    private static void loadDefaultWidgetData(Context context) {

        // Loads the built-in theme: fixed drawables under fixed names, then parts, image keys and
        // Anim parameters from assets/music.json. Unlike loadWidgetData, bad animation entries are
        // not tolerated: any JSON error stops the parse and skips setting isDataLoaded. It returns
        // at once while imageDatas is null, which is the case before onEnabled and after
        // onDisabled.
        if (imageDatas == null) {
            return;
        }

        Resources res = context.getResources();

        // ウィジェット画像の書き込み
        imageDatas.put("base", BitmapFactory.decodeResource(res, R.drawable.base));
        imageDatas.put("play", BitmapFactory.decodeResource(res, R.drawable.play));
        imageDatas.put("pause", BitmapFactory.decodeResource(res, R.drawable.pause));
        imageDatas.put("next", BitmapFactory.decodeResource(res, R.drawable.next));
        imageDatas.put("prev", BitmapFactory.decodeResource(res, R.drawable.prev));
        imageDatas.put("shuffle", BitmapFactory.decodeResource(res, R.drawable.shuffle));
        imageDatas.put("shuffle_01", BitmapFactory.decodeResource(res, R.drawable.shuffle_01));
        imageDatas.put("shuffle_off", BitmapFactory.decodeResource(res, R.drawable.shuffle_off));
        imageDatas.put("repeat", BitmapFactory.decodeResource(res, R.drawable.repeat));
        imageDatas.put("repeat_01", BitmapFactory.decodeResource(res, R.drawable.repeat_01));
        imageDatas.put("repeat_off", BitmapFactory.decodeResource(res, R.drawable.repeat_off));
        imageDatas.put("repeat_one", BitmapFactory.decodeResource(res, R.drawable.repeat_one));
        
        // 再生アニメ
        int playAnmRes[] = {
                R.drawable.play_01_01, R.drawable.play_01_02, R.drawable.play_01_03, R.drawable.play_01_04,
                R.drawable.play_01_05, R.drawable.play_01_06, R.drawable.play_01_07, R.drawable.play_01_08,
                R.drawable.play_01_09, R.drawable.play_01_10, R.drawable.play_01_11, R.drawable.play_01_12,
                R.drawable.play_01_13, R.drawable.play_01_14, R.drawable.play_01_15, R.drawable.play_01_16
        };
        for (int i = 0; i < playAnmRes.length; i++) {
            // Frame keys are two-digit and one-based: i = 0 gives play_01_01, i = 8 gives
            // play_01_09 and i = 9 gives play_01_10.
            String key = "play_01_" + (i < 9 ? "0" + String.valueOf(i + 1) : String.valueOf(i + 1));
            imageDatas.put(key, BitmapFactory.decodeResource(res, playAnmRes[i]));
        }
        
        // 停止データ画像の取得
        int stopsRes[] = {
                R.drawable.stop_01_01, R.drawable.stop_01_02, R.drawable.stop_01_03,
                R.drawable.stop_01_04, R.drawable.stop_01_05, R.drawable.stop_01_06
        };
        for (int i = 0; i < stopsRes.length; i++) {
            // With six frames, a fixed "0" prefix gives stop_01_01 to stop_01_06.
            String key = "stop_01_0" + (i + 1);
            imageDatas.put(key, BitmapFactory.decodeResource(res, stopsRes[i]));
        }

        String jsonStr = "";
        String jsonFileName = "music.json";
        // ウィジェットデータの読み込み
        InputStream is;
        try {
            is = context.getAssets().open(jsonFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            // Lines are joined with their line breaks dropped. An IOException returns with the
            // bitmaps loaded but no parts or Anim data.
            while ((line = reader.readLine()) != null) {
                jsonStr += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // パーツデータを取得
            JSONObject jsonLayoutObject = jsonObject.getJSONObject(PARTS_KEY_LAYOUT);

            // ウィジェット部品データの保存
            if (jsonLayoutObject.length() > 0) {
                // Same part list and order as loadWidgetData, so both themes fill the same keys.
                loadWidgetPartsData(PARTS_KEY_BASE, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_PLAY, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_PAUSE, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_NEXT, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_PREV, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_REPEAT, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_SHUFFLE, jsonLayoutObject);

                loadWidgetPartsData(PARTS_KEY_TITLE, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_ARTIST, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_ALBUM, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_CURRENTTIME, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_SEPARATOR, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_DURATION, jsonLayoutObject);

                loadWidgetPartsData(PARTS_KEY_PLAYING_ANIM, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_REPEAT_ANIM, jsonLayoutObject);
                loadWidgetPartsData(PARTS_KEY_SHUFFLE_ANIM, jsonLayoutObject);

                // 画像データキー取得
                imageKeyBase = widgetDatas.get(PARTS_KEY_BASE).switchKeyArray.get("name");
                imageKeyPlay = widgetDatas.get(PARTS_KEY_PLAY).switchKeyArray.get("name");
                imageKeyPause = widgetDatas.get(PARTS_KEY_PAUSE).switchKeyArray.get("name");
                imageKeyNext = widgetDatas.get(PARTS_KEY_NEXT).switchKeyArray.get("name");
                imageKeyPrev = widgetDatas.get(PARTS_KEY_PREV).switchKeyArray.get("name");

                imageKeyRepeat = widgetDatas.get(PARTS_KEY_REPEAT).switchKeyArray.get("name");
                imageKeyRepeatOff = widgetDatas.get(PARTS_KEY_REPEAT).switchKeyArray.get("off");
                imageKeyRepeatOne = widgetDatas.get(PARTS_KEY_REPEAT).switchKeyArray.get("one");

                imageKeyShuffle = widgetDatas.get(PARTS_KEY_SHUFFLE).switchKeyArray.get("name");
                imageKeyShuffleOff = widgetDatas.get(PARTS_KEY_SHUFFLE).switchKeyArray.get("off");
            }

            // ウィジェットのアニメパラメータの取得
            JSONArray jsonArray = jsonObject.getJSONArray("animations");

            int animationsNum = jsonArray.length();
            // Every entry here must name an existing object; the first failure skips the rest of
            // the parse, including stops, repeat and shuffle.
            for (int i = 0; i < animationsNum; i++) {
                String animFileKey = jsonArray.getString(i).replace(".png", "").replace(".jpg", "");
                Anim.getInstance().loadAnimParameters(0, i,
                        jsonObject.getJSONObject(animFileKey));
            }
            Anim.getInstance().animationsNum = animationsNum;

            // 停止画像パラメータ
            jsonArray = jsonObject.getJSONArray("stops");

            int stopsNum = jsonArray.length();
            for (int i = 0; i < stopsNum; i++) {
                String stopAnimFileKey = jsonArray.getString(i).replace(".png", "").replace(".jpg", "");
                Anim.getInstance().loadAnimParameters(1, i,
                        jsonObject.getJSONObject(stopAnimFileKey));
            }
            
            // リピートアニメ
            Anim.getInstance().loadAnimParameters(2, 0, 
            		jsonObject.getJSONObject("repeat"));
            // シャッフルアニメ
            Anim.getInstance().loadAnimParameters(3, 0, 
            		jsonObject.getJSONObject("shuffle"));

            // Reached only when the assets JSON has parsed completely.
            Anim.getInstance().isDataLoaded = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * データ初期化
     */
    public static void initDatas() {

        // アニメ、リピートアニメ、シャッフルアニメ画像キー
        if (imageDatas != null) {
            // Only bitmaps under the keys Anim reports are recycled before the map is cleared;
            // every other bitmap is just removed from the map. widgetDatas is then emptied and
            // Anim resets its own data.
            ArrayList<String> keys = Anim.getInstance().getAllImageKeys();
            for (int i = 0, num = keys.size(); i < num; i++) {
                if (imageDatas.get(keys.get(i)) != null) {
                    imageDatas.get(keys.get(i)).recycle();
                }
            }
            imageDatas.clear();
        }

        if (widgetDatas != null) {
            widgetDatas.clear();
        }

        Anim.getInstance().initDatas();
    }


    /**
     * ウィジェット部品のデータ
     */
    static public class MusicWidgetInfo {

        /** テキストデータ **/
        String text;
        /** 配置位置 **/
        int x;
        /** 配置位置 **/
        int y;
        /** 幅（テキストの場合はマーキー表示の判定にも使用） **/
        int width;
        /** 高さ **/
        int height;
        /** テキストの場合のサイズ **/
        float fontSize;
        /** テキストの場合の色 **/
        int colorInt;

        /** 画像の切り替えペアキー **/
        Map<String, String> switchKeyArray;

        /**
         * switchKeyArray stays null when no map is passed; both loaders here pass the map from
         * getSwitchImageKeysData, which always holds three entries.
         */
        MusicWidgetInfo(String text, int x, int y, int width, int height,
                        float size, int color, Map<String, String> dataArray) {

            this.text = text;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.fontSize = size;
            this.colorInt = color;
            if (dataArray != null) {
                this.switchKeyArray = dataArray;
            }
        }
    }

    /**
     * ブロードキャストレシーバ.
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Each tap action maps to one service command. Only force.play and change.list forward the
        // broadcast, so startService can copy its forceMusicId and orderName extras.
        String action = intent.getAction();
        LogUtil.d("MusicWidget", "onReceive action = " + action);

        switch (action) {
            case ACTION_PLAY:
                startService(context, "play", null);
                break;
            case ACTION_PAUSE:
                startService(context, "pause", null);
                break;
            case ACTION_NEXT:
                startService(context, "next", null);
                break;
            case ACTION_PREV:
                startService(context, "prev", null);
                break;
            case ACTION_REPEAT:
                startService(context, "repeat", null);
                break;
            case ACTION_SHUFFLE:
                startService(context, "shuffle", null);
                break;
            case "jp.co.dorrovo.kisekaejump.global.music.widget.force.play":
                startService(context, "force_play", intent);
                break;
            // On unlock the theme is refreshed: the built-in one when no product is set or
            // ForcedDefaultDisplay is chosen, otherwise the full membership check, which also
            // re-inits the service.
            case Intent.ACTION_USER_PRESENT:
                final Context context_ = context.getApplicationContext();
                SharedPreferences preferences = context_.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                String strProductID = preferences.getString("MusicPlayerProductId", "");
                if (strProductID.equals("ForcedDefaultDisplay")
                        || strProductID.equals("")) {

                    loadDefaultWidgetData(context.getApplicationContext());

                } else {
                    connectMonthlyMember(context);
                }
                break;
            case "jp.co.dorrovo.kisekaejump.global.music.widget.change.list":
            	startService(context, "change_list", intent);
                // 選曲リスト変更
                break;
            case "jp.co.dorrovo.kisekaejump.global.music.widget.get.music.info":
            	startService(context, "get_info", null);
                // 曲IDゲット
                break;
            // A data update is acted on only when isAlreadyDisplayed is true in DataSave, and
            // onDisabled resets that flag to false. The data is cleared, the service re-inited and
            // the set list fetched, with the member flag true only when the stored monthlyCourse
            // value is the string "true".
            case "jp.co.dorrovo.kisekaejump.global.music.data.update":
            	final Context context__ = context.getApplicationContext();
                SharedPreferences prefs = context__.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                boolean isAlreadyDisplayed = prefs.getBoolean("isAlreadyDisplayed", false);

                LogUtil.d("MusicWidget", "isAlreadyDisplayed : " + isAlreadyDisplayed);

                // 実行時に表示されていれば初期化後再ログインチェック
                if (isAlreadyDisplayed) {
                    initDatas();
                    startService(context, "init", null);
                    String monthlyCourse = (String) FileLoader.getInstance().load("monthlyCourse");
                    connectSetList(context, monthlyCourse != null && monthlyCourse.equals("true"));
                }
                break;
            default:
                // Anything else, including the platform's widget broadcasts, goes to
                // AppWidgetProvider, which dispatches them to onUpdate, onEnabled and onDisabled.
                super.onReceive(context, intent);
                break;
        }
    }

    /**
     * ウィジェット更新処理.
     *
     * @param context
     * @param appWidgetManager
     * @param appWidgetIds
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Draws the idle placeholder state first, then starts the service with a null command.
        LogUtil.d("MusicWidget", "onUpdate");

        updateAppWidget(context, appWidgetManager, appWidgetIds);
        startService(context, null, null);
    }

    /**
     * ウィジェット設置時に呼ばれる
     *
     * @param context
     */
    @Override
    public void onEnabled(Context context) {

        // Runs when the first instance is placed. It registers the runtime receiver, restores the
        // uuid, requests a Firebase token in the background and loads theme data once.
        LogUtil.d("MusicWidget", "onEnabled");

        // ウィジェット用のアクションを受け取れるようにする
        IntentFilter filter = new IntentFilter();
        // The widget's own actions are added to the runtime filter only from API 26;
        // ACTION_USER_PRESENT is added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            filter.addAction(ACTION_PLAY);
            filter.addAction("jp.co.dorrovo.kisekaejump.global.music.widget.force.play");
            filter.addAction(ACTION_PAUSE);
            filter.addAction(ACTION_PREV);
            filter.addAction(ACTION_NEXT);
            filter.addAction(ACTION_REPEAT);
            filter.addAction(ACTION_SHUFFLE);
            filter.addAction("jp.co.dorrovo.kisekaejump.global.music.widget.state");
            filter.addAction("jp.co.dorrovo.kisekaejump.global.music.service.anim");
            filter.addAction("jp.co.dorrovo.kisekaejump.global.music.data.update");
            filter.addAction("jp.co.dorrovo.kisekaejump.global.music.widget.change.list");
            filter.addAction("jp.co.dorrovo.kisekaejump.global.music.widget.get.music.info");
        }
        filter.addAction(Intent.ACTION_USER_PRESENT);
        Context context_ = context.getApplicationContext();
        // Registered on the application context using the shared static instance, which onDisabled
        // later unregisters.
        context_.registerReceiver(getInstance(), filter);

        //uuidとdeviceTokenを取得
        FileLoader.getInstance().setContext(context.getApplicationContext());
        UserData.getInstance().uuid=(String)FileLoader.getInstance().load("uuid");
        // The token arrives asynchronously and is stored in UserData, or "no_token" on failure.
        // connectMonthlyMember below may run before this completes; it then requests its own token
        // if deviceToken is still null.
        MyFirebaseInstanceIdService.getToken(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()){
                    UserData.getInstance().deviceToken = "no_token";
                    if (task.getException() != null){
                        task.getException().printStackTrace();
                    }
                    return;
                }

                String token = "no_token";
                if (task.getResult() != null){
                    token = task.getResult().getToken();
                }
                UserData.getInstance().deviceToken = token;
                LogUtil.d("MusciWidget", "onEnabled() MyFirebaseInstanceIdService.getToken():" + token);
            }
        });

        // ウィジェットデータ準備
        if (widgetDatas == null) {
            // Data is loaded only when both maps are null; if either already exists, the method
            // returns without loading. widgetDatas is created before imageDatas is checked, so it
            // is non-null from here on.
            widgetDatas = new HashMap<>();

            if (imageDatas == null) {
                imageDatas = new HashMap<>();

                // DB
                WidgetDataManager.getInstance().setApplicationContext(context.getApplicationContext());

                final Context context__ = context.getApplicationContext();
                SharedPreferences preferences = context__.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                String strProductID = preferences.getString("MusicPlayerProductId", "");
                if (strProductID.equals("ForcedDefaultDisplay")
                        || strProductID.equals("")) {

                    loadDefaultWidgetData(context.getApplicationContext());
                    LogUtil.d("MusicWidget", "onEnabled()   きせかえ解除をした、または未設定なのでデフォルトテーマを設定");
                    return;

                } else {

                    connectMonthlyMember(context);
                }

            } else {
                LogUtil.d("MusciWidget", "loadMusicWidgetData  imageDatas nullじゃない");
                return;
            }
        } else {
            LogUtil.d("MusciWidget", "loadMusicWidgetData  widgetDatas nullじゃない");
            return;
        }
    }

    /**
     * ウィジェット撤去時に呼ばれる
     * @param context
     */
    @Override
    public void onDisabled(Context context) {

        // Runs when the last instance is removed: stops playback, frees the loaded data and
        // unregisters the receiver.
        LogUtil.d("MusicWidget", "onDisabled");

        // 再生終了
        startService(context, "stop", null);

        // ウィジェットデータを解放
        initDatas();
        // Setting the maps to null makes the next onEnabled load fresh data, and
        // loadDefaultWidgetData does nothing until then.
        imageDatas = null;
        widgetDatas = null;

        // レシーバを解除
        try{
            // unregisterReceiver throws IllegalArgumentException when this instance is not
            // registered, so the failure is caught and only printed.
            Context context_ = context.getApplicationContext();
            context_.unregisterReceiver(getInstance());
        }catch (Exception e){
            e.printStackTrace();
        }

        final Context context_ = context.getApplicationContext();
        SharedPreferences prefs = context_.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing the flag makes later data.update broadcasts do nothing until it is set again.
        editor.putBoolean("isAlreadyDisplayed", false);
        editor.apply();
    }
}

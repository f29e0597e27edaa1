/*
 * Plays the device's audio tracks through one MediaPlayer and keeps a music widget updated, as a
 * started service that takes commands through the "command" extra of each start intent.
 * onStartCommand checks the storage read permission, loads the MediaStore track list on first
 * access, and moves mStat between the STAT values for commands such as play, pause, next, prev,
 * repeat, shuffle, force_play, change_list and stop. Play order uses two lists: mMusicList holds
 * the tracks grouped by their first character, and mShuffleList maps each play position mCurrent
 * to an index in mMusicList. A self-reposting Handler runnable steps frame indices taken from the
 * Anim singleton and pushes the state to MusicWidget.updateAppWidget, and broadcasts announce play
 * and pause. When a track finishes, onCompletion uses the repeat mode to advance, loop or stop.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 *
 * ミュージックウィジェットの更新、動かす時、止める時の制御を行うサービスクラスです。
 *
 */
public class MusicService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    //　定数を設定
    private static final float DEFAULT_DELAY_NUM = 0.2f; //Animationの再⽣間隔が未設定の時に使用
    /**
     * Passed to startForeground on every start command except stop, so the same foreground
     * notification is replaced rather than added.
     */
    private static final int MUSIC_SERVICE_NOTIFICATION_ID = 1;
    /**
     * Channel id created on Android O and later before the notification is built; re-creating an
     * existing channel with the same id does not add a second one.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "kisekaejump_music_player";

    // 　ユーザーの⾳楽メディアに基づく、デバイスから取得した曲のメタデータ
    private static class Music {
        /**
         * MediaStore _ID as a string; it is appended to EXTERNAL_CONTENT_URI to make the playback
         * URI, and it is matched by force_play and change_list when they look up a track.
         */
        public String id;
        public String title;
        public String album;
        public String artist;
        /**
         * Length from the DURATION column, sent to the widget as the track's total time next to
         * the current position.
         */
        public long duration;
    }

    //　クエリで取得する列
    private static final String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_PODCAST,
            MediaStore.Audio.Media.IS_RINGTONE,
    };

    // シャッフルのステータス、順番，シャッフル
    public enum SHUFFLE {
        /**
         * With OFF, mShuffleList is the plain order 0..n-1, so a play position equals its index in
         * mMusicList.
         */
        OFF,
        /**
         * With SONGS, mShuffleList is a random permutation, and the "shuffle" command keeps the
         * current track at position 0.
         */
        SONGS,
    }

    // リピートのステータス、リピートしない,1曲のみリピート,全楽曲リピート
    public enum REPEAT {
        /**
         * The "repeat" command cycles NONE -> ALL -> ONE -> NONE; onCompletion reads the value to
         * choose the next step.
         */
        NONE,
        ONE,
        ALL,
    }

    // ミュージックの再⽣状態
    public enum STAT {
        /**
         * Set when the MediaPlayer is created; the next command that finds the permission granted
         * loads the list and moves to IDLE.
         */
        NONE,
        /**
         * Set on any command that finds the permission missing; the lists are then cleared and the
         * widget shows placeholders.
         */
        PERMISSION_DENIED, // リソースへアクセス権限を許可 しない場合
        /**
         * The list is loaded but the player has no source; "play" calls setDataSource from this
         * state.
         */
        IDLE,
        /**
         * Set when a source fails to load or onError fires; "play" leaves the player untouched in
         * this state.
         */
        ERROR,
        STARTED,
        PAUSED,
        /**
         * Set only by onCompletion with REPEAT.NONE at the last position; "play" then restarts the
         * player with start().
         */
        PLAYBACK_COMPLETED,
    }

    // 　ミュージックウィジェットModuleは「1つのMediaPlayerオブジェクト」のみで処理を⾏う。
    private MediaPlayer mMediaPlayer;

    // 　今の状態
    private STAT mStat;

    // 　リピートステータス
    private REPEAT mRepeat;

    // 　シャッフルステータス
    private SHUFFLE mShuffle;

    // シャッフルリスト内の現在の位置
    private int mCurrent = 0;

    //　音楽リスト
    private List<Music> mMusicList;

    // シャッフルリスト
    private List<Integer> mShuffleList;

    // SQLのソート条件 artist, title_key, album, etc...
    private String mCurSortOrder;

    // ループ回数
    private int mCurrentLoopCount = 0;

    // 現在animId
    private String mAnimId;

    // 現在のloopのanimId
    private String mRepeatId;

    // 現在のシャッフルのanimId
    private String mShuffleId;

    // 現在のAnimationの番号
    private int mCurrentAnim = 0;

    // Animationのindex
    private int mAnimIndex = 0;

    // Stop Animationのindex
    private int mStopAnimIndex = 0;

    // Repeat Animationのindex
    private int mRepeatAnimIndex = 0;

    // Shuffle Animationのindex
    private int mShuffleAnimIndex = 0;

    // Animationの時間を制御する
    private Handler mHandler = new Handler();

    /**
     *
     * 　Animationの時間を制御する
     *
     */
    private Runnable mAnimProc = new Runnable() {

        // Each pass chooses the frame ids for the main or stop animation, the repeat icon and the
        // shuffle icon, sends them with sendStat, advances the indices, and posts itself again.
        // Removing its own pending callbacks first keeps a single loop running, even though
        // onStartCommand may post it twice per command.
        public void run() {
            // 　時間を制御する
            mHandler.removeCallbacks(mAnimProc);
            // Animationを取得する
            Anim anim = Anim.getInstance();
            // プレイヤーとデータをNullチェック
            if (mMediaPlayer == null || !anim.isDataLoaded) {
                // Returns without posting again, so the loop stays idle until the next command
                // posts it.
                return;
            }
            // 動作開始時間を記録
            long started = System.currentTimeMillis();
            // 　メイン再生Animationの枚数
            int animLen = 0;
            // 　Stop Animationの枚数
            int stopAnimLen = 0;
            // 　Animationの再⽣間隔
            int delay = 0;
            // STARTED uses group 0 (the playing animation) of animation mCurrentAnim; every other
            // state uses group 1 (the stop animation).
            if (mStat == STAT.STARTED) {
                // speed is scaled by 1000 into milliseconds below; for example, 0.15 becomes a 150
                // ms frame interval.
                Anim.WidgetAnimInfo info = anim.getAnimInfo(0, mCurrentAnim);
                if (info != null) {
                    animLen = info.animKeyList.size();
                    // Clamps the index because changeAnim may have switched to an animation with
                    // fewer frames.
                    if (animLen <= mAnimIndex) {
                        mAnimIndex = 0;
                    }
                    // 　メイン再生Animationの対象
                    mAnimId = info.animKeyList.get(mAnimIndex);
                    // 　Animationの再⽣間隔
                    delay = (int) (info.speed * 1000f);
                }
            } else {
                // Stop frames keep their own index, so pausing and resuming does not mix the two
                // frame counters.
                Anim.WidgetAnimInfo info = anim.getAnimInfo(1, mCurrentAnim);
                if (info != null) {
                    stopAnimLen = info.animKeyList.size();
                    if (stopAnimLen <= mStopAnimIndex) {
                        mStopAnimIndex = 0;
                    }
                    // 　Stop Animationの対象
                    mAnimId = info.animKeyList.get(mStopAnimIndex);
                    // 　Animationの再⽣間隔
                    delay = (int) (info.speed * 1000f);
                }
            }
            // 　リピートのAnimationの枚数
            int repeatAnimLen = 0;
            // With repeat off, the icon id is empty and its index is not advanced below.
            if (mRepeat == REPEAT.NONE) {
                // 　リピート Animationの対象
                mRepeatId = "";
            } else {
                // Repeat and shuffle icons always use animation 0 of groups 2 and 3, whatever
                // mCurrentAnim is.
                Anim.WidgetAnimInfo info = anim.getAnimInfo(2, 0);
                if (info != null) {
                    repeatAnimLen = info.animKeyList.size();
                    if (repeatAnimLen <= mRepeatAnimIndex) {
                        mRepeatAnimIndex = 0;
                    }
                    // 　リピート Animationの対象
                    mRepeatId = anim.getAnimInfo(2, 0).animKeyList.get(mRepeatAnimIndex);
                }
            }
            // 　シャッフルのAnimationの枚数
            int shuffleAnimLen = 0;
            // Same handling as repeat: an empty id while shuffle is off.
            if (mShuffle == SHUFFLE.OFF) {
                // 　シャッフル Animationの対象
                mShuffleId = "";
            } else {
                Anim.WidgetAnimInfo info = anim.getAnimInfo(3, 0);
                if (info != null) {
                    shuffleAnimLen = info.animKeyList.size();
                    if (shuffleAnimLen <= mShuffleAnimIndex) {
                        mShuffleAnimIndex = 0;
                    }
                    // 　シャッフルAnimationの対象
                    mShuffleId = anim.getAnimInfo(3, 0).animKeyList.get(mShuffleAnimIndex);
                }
            }
            //　状態を送る
            sendStat();
            // Animationの番号を設定
            if (mStat == STAT.STARTED) {
                // The index advances after sendStat, so the frame just sent is the one the index
                // pointed at.
                mAnimIndex++;
                // A wrap marks one full loop. Under LoopCount the loops are counted, and when the
                // count equals getAnimChangeLoopCount a new animation is chosen. For example, with
                // 4 frames and a loop count of 3, the change comes after 12 ticks. If no info was
                // found, animLen is 0 and every tick counts as a loop.
                if (animLen <= mAnimIndex) {
                    mAnimIndex = 0;
                    // Animationをチェンジ方法、その枚数回の時、チェンジ
                    if (Anim.getInstance().getAnimChangeType() == Anim.AnimChangeType.LoopCount) {
                        ++mCurrentLoopCount;
                        // ループ回数
                        if (Anim.getInstance().getAnimChangeLoopCount() == mCurrentLoopCount) {
                            mCurrentLoopCount = 0;
                            changeAnim();
                        }
                    }
                }
            } else {
                // The stop index wraps without any loop counting; only the playing animation
                // triggers changes by count.
                mStopAnimIndex++;
                if (stopAnimLen <= mStopAnimIndex) {
                    mStopAnimIndex = 0;
                }
            }
            // Advanced only while its icon is shown, matching the empty id chosen above.
            if (mRepeat != REPEAT.NONE) {
                mRepeatAnimIndex++;
                if (repeatAnimLen <= mRepeatAnimIndex) {
                    mRepeatAnimIndex = 0;
                }
            }
            if (mShuffle != SHUFFLE.OFF) {
                mShuffleAnimIndex++;
                if (shuffleAnimLen <= mShuffleAnimIndex) {
                    mShuffleAnimIndex = 0;
                }
            }
            // With no interval, for example when no info was found, the default 0.2 s gives 200
            // ms.
            long next = delay <= 0 ? (long) (DEFAULT_DELAY_NUM * 1000f) : delay;
            // 　処理時間を減算する。
            next = next - (System.currentTimeMillis() - started);
            // Time spent in this pass is subtracted; for example, 150 ms minus 20 ms of work gives
            // 130 ms. A pass slower than the interval is clamped to 0 and reposts at once.
            if (next < 0) next = 0;
            // The loop continues only through this repost; the early return above is the only way
            // a pass ends without one.
            mHandler.postDelayed(mAnimProc, next);
        }
    };

    /**
     * onCreate
     */
    @Override
    public void onCreate() {
        // Runs once per service instance; the player is created later, in onStartCommand.
        LogUtil.d("MusicService", "onCreate");
        super.onCreate();
        //　楽曲の並び順を、アーティスト名で設定
        mCurSortOrder = MediaStore.Audio.Media.ARTIST;
        //　楽曲のAnimationをランダムで設定
        double rand = Math.random();
        // Math.random() is below 1, so the start index falls in 0..animationsNum-1, or is 0 when
        // animationsNum is 0.
        mCurrentAnim = (int) (rand * (double) Anim.getInstance().animationsNum);
    }

    /**
     * 1⽂字⽬を、その行の先頭のかな⽂字にまとめる
     * @param str
     * @return
     */
    private String getInitialGroupString(String str) {
        // Maps a single hiragana to the first kana of its row, for example "す" to "さ"; katakana
        // and every other string come back unchanged. The result is used only to choose a bucket
        // in getMusicList.
        String initialStr = str;
        switch (str) {
            case "あ":
            case "い":
            case "う":
            case "え":
            case "お":
                initialStr = "あ";
                break;
            case "か":
            case "き":
            case "く":
            case "け":
            case "こ":
                initialStr = "か";
                break;
            case "さ":
            case "し":
            case "す":
            case "せ":
            case "そ":
                initialStr = "さ";
                break;
            case "た":
            case "ち":
            case "つ":
            case "て":
            case "と":
                initialStr = "た";
                break;
            case "な":
            case "に":
            case "ぬ":
            case "ね":
            case "の":
                initialStr = "な";
                break;
            case "は":
            case "ひ":
            case "ふ":
            case "へ":
            case "ほ":
                initialStr = "は";
                break;
            case "ま":
            case "み":
            case "む":
            case "め":
            case "も":
                initialStr = "ま";
                break;
            // The や row lists only three kana, and the わ group below also takes を and ん.
            case "や":
            case "ゆ":
            case "よ":
                initialStr = "や";
                break;
            case "ら":
            case "り":
            case "る":
            case "れ":
            case "ろ":
                initialStr = "ら";
                break;
            case "わ":
            case "を":
            case "ん":
                initialStr = "わ";
                break;
            // Anything not listed, including katakana, kanji and Latin letters, keeps its original
            // value.
            default:
                break;
        }
        return initialStr;
    }

    /**
     * SQLの結果を取得します
     * @param sortOrder
     * @return
     */
    private List<Music> getMusicList(String sortOrder) {
        // Tracks are split into six buckets by the first character of the sort field. The buckets
        // are joined as kana, alphabet, symbol, number, kanji, then other, and each bucket keeps
        // the cursor's order for sortOrder.
        List<Music> kanaList = new ArrayList<Music>();
        List<Music> kanjiList = new ArrayList<Music>();
        List<Music> alphaList = new ArrayList<Music>();
        List<Music> symbolList = new ArrayList<Music>();
        List<Music> numberList = new ArrayList<Music>();
        List<Music> otherList = new ArrayList<Music>();

        // whereは指定しない。全てのレコードが返る。音楽以外は後で除外する。
        Cursor c = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // データソース
                projection,                                  // 取得する列
                null,                                        // where句
                null,                                        // where条件
                sortOrder                                    // ソート順
        );
        // A null cursor leaves every bucket empty, so an empty list is returned.
        if (c != null) {
            // 取得できなければnullが帰るので、返ってきた事のチェックをする。
            int columnIsMusic = c.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
            // Each row is read once; the cursor is closed only after the loop finishes.
            while (c.moveToNext()) {
                // is_musicが0の時は音楽ではないので処理しない。
                if (c.getInt(columnIsMusic) == 0) {
                    // Rows with IS_MUSIC 0 are skipped, so the list can be shorter than the row
                    // count.
                    continue;
                }
                // getColumnIndexを使って、自分が欲しい列番号を取得する。
                int columnId = c.getColumnIndex(MediaStore.Audio.Media._ID);
                // Column indices are looked up again for each row; they do not change between
                // rows.
                int columnTitle = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int columnArtist = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int columnAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int columnDuration = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
                Music music = new Music();
                music.id = c.getString(columnId);
                music.title = c.getString(columnTitle);
                music.artist = c.getString(columnArtist);
                music.album = c.getString(columnAlbum);
                music.duration = c.getLong(columnDuration);

                // 並び順に合わせてフィルター
                String name = music.artist;
                // The field that is classified follows the sort order: TITLE_KEY uses the title,
                // ALBUM uses the album, and any other order, including the default ARTIST, uses
                // the artist.
                if (sortOrder.equals(MediaStore.Audio.Media.TITLE_KEY)) {
                    name = music.title;
                } else if (sortOrder.equals(MediaStore.Audio.Media.ALBUM)) {
                    name = music.album;
                }
                // 文字列の1⽂字⽬を取得
                name = name.substring(0, 1);
                // グループ化→仕分け
                name = getInitialGroupString(name);
                // substring(0, 1) above needs a non-null, non-empty name, or it throws out of this
                // method. The first matching pattern wins: "B" goes to alpha, "カ" to kana, "東" to
                // kanji, "(" to symbol, "7" or "７" to number, and anything else to other.
                if (name.matches("[a-zA-Z]")) {
                    alphaList.add(music);
                } else if (name.matches("[ぁ-ゞァ-ヶ｡-ﾟ+]")) {
                    kanaList.add(music);
                } else if (name.matches("[一-龠]")) {
                    kanjiList.add(music);
                } else if (name.matches("[ -/:-@\\[-\\`\\{-\\~]")) {
                    symbolList.add(music);
                } else if (name.matches("[0-9０-９]")) {
                    numberList.add(music);
                } else {
                    otherList.add(music);
                }
            }
            // Closed only on the normal path, after every row has been read.
            c.close();
        }
        // A new list is built on every call, so callers get a fresh object that is never null but
        // may be empty.
        ArrayList<Music> musicList = new ArrayList<Music>();

        // 五十音順のデータを返却
        Iterator<Music> iterator = kanaList.iterator();
        // Kana titles come first, so Japanese names lead the widget's order whatever the sort
        // column is.
        while (iterator.hasNext()) {
            musicList.add(iterator.next());
        }
        // アルファベット順のデータを返却
        iterator = alphaList.iterator();
        while (iterator.hasNext()) {
            musicList.add(iterator.next());
        }
        // 記号順のデータを返却
        iterator = symbolList.iterator();
        while (iterator.hasNext()) {
            musicList.add(iterator.next());
        }
        // 数字順のデータを返却
        iterator = numberList.iterator();
        while (iterator.hasNext()) {
            musicList.add(iterator.next());
        }
        // 漢字順のデータを返却
        iterator = kanjiList.iterator();
        while (iterator.hasNext()) {
            musicList.add(iterator.next());
        }
        // その他順のデータを返却
        iterator = otherList.iterator();
        while (iterator.hasNext()) {
            musicList.add(iterator.next());
        }

        // Its size matches the number of music rows; loadMusicList builds mShuffleList with the
        // same size.
        return musicList;
    }

    /**
     * シャッフルリストの順序を返却します
     * @param counter
     * @param shuffle
     * @param next
     * @return
     */
    private List<Integer> getShuffleList(int counter, boolean shuffle, int next) {
        // Builds the play order for counter tracks. Every index except next is added, the list is
        // shuffled on request, and next is put at the front when it is 0 or more. For example,
        // counter 5, next 2 and shuffle on give [2, then 0, 1, 3, 4 in random order]; next -1
        // gives every index.
        List<Integer> shuffleList = new ArrayList<Integer>();
        for (int j = 0; j < counter; ++j) {
            if (j != next) {
                shuffleList.add(j);
            }
        }
        // Only the indices after the pinned track are shuffled, so the current track keeps
        // position 0.
        if (shuffle) {
            Collections.shuffle(shuffleList);
        }
        // A next of -1 means no track is pinned; the caller then sets mCurrent itself.
        if (next >= 0) {
            shuffleList.add(0, next);
        }
        return shuffleList;
    }

    /**
     * 
     * mediaPlayerにソースを設定（成功ならtrue,失敗ならfalse）
     * @return 
     */
    private boolean setDataSource() {
        // Needs both lists non-empty and mCurrent within mShuffleList; otherwise it returns false
        // without touching the player.
        if (mMusicList == null || mMusicList.size() <= 0 ||
                mShuffleList == null || mShuffleList.size() <= 0) {
            return false;
        }
        // The play position is mapped through the shuffle list to a track index.
        int next = mShuffleList.get(mCurrent);
        Music music = mMusicList.get(next);
        try {
            // Expects a freshly created or reset player; callers call reset() first on every path
            // except the first play after creation.
            mMediaPlayer.setDataSource(getApplicationContext(), Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music.id));
            // prepare() is synchronous, so loading the file blocks the thread running this
            // command.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            LogUtil.d("MusicService", e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     *
     * mediaPlayerにソースを設定します
     * @param musicId
     * @return
     */
    private boolean setDataSourceFromId(String musicId) {
        // Searches mMusicList for the id, where counter tracks the list index, and then finds that
        // index's play position in mShuffleList. It returns false when the id is absent or
        // playback fails.
        if (mMusicList == null || mMusicList.size() <= 0 ||
                mShuffleList == null || mShuffleList.size() <= 0) {
            return false;
        }
        boolean result = false;
        int counter = 0;
        Iterator<Music> iterator = mMusicList.iterator();
        while (iterator.hasNext()) {
            Music music = iterator.next();
            if (music.id.equals(musicId)) {
                try {
                    // A track index missing from the shuffle list falls back to position 0.
                    int i = mShuffleList.indexOf(counter);
                    if (i == -1) {
                        i = 0;
                    }
                    // mCurrent changes before the load, so it points at the requested track even
                    // if playback then fails.
                    mCurrent = i;
                    // Unlike setDataSource, this method resets the player itself.
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(getApplicationContext(), Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music.id));
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    result = true;
                } catch (Exception e) {
                    LogUtil.d("MusicService", e.toString());
                    e.printStackTrace();
                }
                // Only the first track with a matching id is used.
                break;
            }
            ++counter;
        }
        return result;
    }

    // 　mediapalyer の 状態を送る
    private void sendStat() {
        //　権限を許可されない場合
        if (mStat == STAT.PERMISSION_DENIED) {
            // Without permission, the widget gets an empty id, "----" for the text and zero times,
            // but still gets the animation ids.
            MusicWidget.updateAppWidget(
                    this,
                    mStat,
                    mRepeat,
                    mShuffle,
                    "",
                    "----",
                    "----",
                    "----",
                    0,
                    0,
                    mAnimId,
                    mRepeatId,
                    mShuffleId
            );
            return;
        }
        // Musicのリストが空の場合
        if (mMusicList == null || mMusicList.size() <= 0 ||
                mShuffleList == null || mShuffleList.size() <= 0) {
            // Same placeholders for an empty or cleared list, including the window after a denied
            // permission.
            MusicWidget.updateAppWidget(
                    this,
                    mStat,
                    mRepeat,
                    mShuffle,
                    "",
                    "----",
                    "----",
                    "----",
                    0,
                    0,
                    mAnimId,
                    mRepeatId,
                    mShuffleId
            );
            return;
        }
        // 現在の楽曲を取得
        int next = mShuffleList.get(mCurrent);
        // mCurrent must be a valid position here; this runs on every animation tick.
        Music music = mMusicList.get(next);
        int position = 0;
        // The position is read only in states where the player holds a loaded track; in every
        // other state the widget gets 0.
        if (mStat == STAT.STARTED || mStat == STAT.PAUSED) {
            // 　再生位置を取得（再生中、一時停止中の場合）
            position = mMediaPlayer.getCurrentPosition();
        }
        // 　ミュージックステータスを変更
        MusicWidget.updateAppWidget(
                this,
                mStat,
                mRepeat,
                mShuffle,
                music.id,
                music.title,
                music.artist,
                music.album,
                position,
                music.duration,
                mAnimId,
                mRepeatId,
                mShuffleId
        );
    }

    // 　デバイスのコンテンツ層からミュージックを読み取ります
    private void loadMusicList() {
        // Reloads with the current sort order; mCurrent is not changed here, so callers set it
        // afterwards.
        mMusicList = getMusicList(mCurSortOrder);
        // The order is rebuilt with no pinned track, so shuffle mode gets a new random order on
        // each reload.
        switch (mShuffle) {
            case OFF:
                mShuffleList = getShuffleList(mMusicList.size(), false, -1);
                break;
            case SONGS:
                mShuffleList = getShuffleList(mMusicList.size(), true, -1);
                break;
            default:
                break;
        }
    }

    /**
     * 送信された⾳楽系のIntentを処理する
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null command, so only the permission check and the animation and
        // notification path run.
        String ret = null;
        if (intent != null) {
            ret = intent.getStringExtra("command");
        }
        // The player is created on the first command and again after "stop" has released it; each
        // new player also resets the state, repeat and shuffle modes.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            // ステータスを初期化
            mStat = STAT.NONE;
            // 再生モードを初期化
            mRepeat = REPEAT.NONE;
            mShuffle = SHUFFLE.OFF;
        }
        // isRet chooses sticky or not-sticky restart, and isStart chooses whether the animation
        // loop and foreground notification start; only "stop" clears them.
        boolean isRet = true;
        boolean isStart = true;
        // The permission is checked on every command, but the list is loaded only on the first
        // grant, so later commands keep the position.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // リソースへアクセス権限を許可してる場合
            if (mStat == STAT.NONE || mStat == STAT.PERMISSION_DENIED) {
                // デバイスのコンテンツ層からミュージックを読み取ります
                loadMusicList();
                // 　ミュージックの初期再生状態に設定
                mStat = STAT.IDLE;
                // 　ミュージックの位置を設定
                mCurrent = 0;
            }
        } else {
            // リソースへアクセス権限を許可 しない場合
            mStat = STAT.PERMISSION_DENIED;
            // Both lists are cleared, so sendStat and the commands below see no tracks.
            mMusicList = null;
            mShuffleList = null;
        }
        if (ret != null) {
            // Releases the player and ends the service; stop() is called only in states where the
            // player has a started or finished track.
            if (ret.equals("stop")) {
                // 停⽌＆リソース開放 ＋ Serviceインスタンスの破棄を⾏う場合
                if (mMediaPlayer != null) {
                    if (mStat == STAT.STARTED || mStat == STAT.PAUSED || mStat == STAT.PLAYBACK_COMPLETED) {
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                stopSelf();
                isRet = false;
                isStart = false;
            } else if (ret.equals("play")) {
                // Animationの変化枚数のカウンタをゼロに設定
                mCurrentLoopCount = 0;
                // Frame indices restart at 0, so the playing animation begins from its first
                // frame.
                mAnimIndex = 0;
                mStopAnimIndex = 0;
                // 再⽣状態に応じた再呼び出し時の動作処理定義
                if (mStat == STAT.IDLE) {
                    // From IDLE, the track at mCurrent is loaded and started.
                    if (setDataSource()) {
                        mStat = STAT.STARTED;
                    } else {
                        mStat = STAT.ERROR;
                    }
                } else if (mStat == STAT.PAUSED || mStat == STAT.PLAYBACK_COMPLETED) {
                    // Resumes from the paused or finished point; STARTED and ERROR leave the
                    // player as it is.
                    mMediaPlayer.start();
                    // 　－＞Anime生成再生＋Text送出
                    mStat = STAT.STARTED;
                }
                // Animation＆Text送出処理開始
                mHandler.post(mAnimProc);
                // The runnable removes pending posts on entry, so this post and the one below lead
                // to one loop. If the lists are empty, the lookup inside sendMusicPlayingInfo
                // throws and is caught, and no broadcast is sent.
                sendMusicPlayingInfo("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PLAY");
            } else if (ret.equals("pause")) {
                // 　変化枚数をゼロに設定
                mCurrentLoopCount = 0;
                mAnimIndex = 0;
                mStopAnimIndex = 0;
                // 再⽣状態に応じた再呼び出し時の動作処理定義
                if (mStat == STAT.STARTED) {
                    // Pausing happens only from STARTED; the pause broadcast below is sent in any
                    // state.
                    mMediaPlayer.pause();
                    mStat = STAT.PAUSED;
                }
                sendMusicPlayingInfo("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PAUSE");
            } else if (ret.equals("next")) {
                // Under the Default change type, every track change picks a new animation.
                if (Anim.getInstance().getAnimChangeType() == Anim.AnimChangeType.Default) {
                    changeAnim();
                }
                // Before the list is loaded, or without permission, nothing changes and nothing is
                // broadcast.
                if (mStat == STAT.NONE || mStat == STAT.PERMISSION_DENIED) {
                    // スタート前、リソースへアクセス権限を許可 しない場合
                } else {
                    // 　－＞（再生位置を進める）＋（Text送出）
                    ++mCurrent;
                    // Moving past the end reloads the list and goes back to position 0; in shuffle
                    // mode this also gives a new order.
                    if (mMusicList.size() <= mCurrent) {
                        // デバイスのコンテンツ層からミュージックを読み取ります
                        loadMusicList();
                        mCurrent = 0;
                    }
                    // While playing, the next track starts at once.
                    if (mStat == STAT.STARTED) {
                        mMediaPlayer.reset();
                        if (setDataSource()) {
                            mStat = STAT.STARTED;
                        } else {
                            mStat = STAT.ERROR;
                        }
                    } else if (mStat == STAT.PLAYBACK_COMPLETED || mStat == STAT.PAUSED) {
                        // A paused or finished player is reset to IDLE, so the next "play" loads
                        // the new track; IDLE and ERROR change only the position.
                        mMediaPlayer.reset();
                        mStat = STAT.IDLE;
                    }
                    // The broadcast carries the new track id even when nothing is playing.
                    sendMusicPlayingInfo("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PLAY");
                }
            } else if (ret.equals("prev")) {
                if (Anim.getInstance().getAnimChangeType() == Anim.AnimChangeType.Default) {
                    changeAnim();
                }
                if (mStat == STAT.NONE || mStat == STAT.PERMISSION_DENIED) {
                    // スタート前、リソースへアクセス権限を許可 しない場合
                } else {
                    // 　－＞（再生位置を戻す）＋（Text送出）
                    if (mCurrent > 0) {
                        // A reload is needed only at position 0; elsewhere the order is kept.
                        --mCurrent;
                    } else {
                        // 先頭から戻る場合はリストを読み直して末尾へ
                        loadMusicList();
                        // Wraps to the last position of the reloaded list; for example, 10 tracks
                        // give position 9.
                        mCurrent = mMusicList.size() - 1;
                    }
                    // Unlike "next", the player is always reset here, so any state except STARTED,
                    // ERROR included, becomes IDLE.
                    mMediaPlayer.reset();
                    if (mStat == STAT.STARTED) {
                        // The STARTED state is kept when the load succeeds.
                        if (!setDataSource()) {
                            mStat = STAT.ERROR;
                        }
                    } else {
                        mStat = STAT.IDLE;
                    }
                    sendMusicPlayingInfo("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PLAY");
                }
            } else if (ret.equals("repeat")) {
                // Repeat and shuffle changes send no broadcast; the widget gets them on the next
                // animation tick through sendStat.
                if (mRepeat == REPEAT.NONE) {
                    mRepeat = REPEAT.ALL;
                } else if (mRepeat == REPEAT.ALL) {
                    mRepeat = REPEAT.ONE;
                } else if (mRepeat == REPEAT.ONE) {
                    mRepeat = REPEAT.NONE;
                }
            } else if (ret.equals("shuffle")) {
                // Turning shuffle on pins the current track at position 0. With shuffle off, the
                // position equals the track index, so for example track 3 of 6 gives [3, others in
                // random order] with mCurrent 0.
                if (mShuffle == SHUFFLE.OFF) {
                    // OFF->ON
                    mShuffle = SHUFFLE.SONGS;
                    if (mMusicList != null && mMusicList.size() > 0) {
                        mShuffleList = getShuffleList(mMusicList.size(), true, mCurrent);
                        mCurrent = 0;
                    }
                } else if (mShuffle == SHUFFLE.SONGS) {
                    // ON->OFF
                    mShuffle = SHUFFLE.OFF;
                    if (mMusicList != null && mMusicList.size() > 0) {
                        // Turning shuffle off maps the position back to its track index, which in
                        // plain order is also its position; for example, [4, 0, 2, ...] at
                        // position 0 gives mCurrent 4.
                        mCurrent = mShuffleList.get(mCurrent);
                        mShuffleList = getShuffleList(mMusicList.size(), false, -1);
                    }
                }
            } else if (ret.equals("force_play")) {
                // A non-null command here means the intent is non-null, so reading its extra is
                // valid.
                if (mStat == STAT.NONE || mStat == STAT.PERMISSION_DENIED) {
                    // スタート前、リソースへアクセス権限を許可 しない場合
                } else {
                    // 指定された楽曲の再⽣に切り替え
                    String musicId = intent.getStringExtra("forceMusicId");
                    if (musicId != null) {
                        // The animation and state change only when the track loads; after a
                        // failure, mStat keeps its old value.
                        if (setDataSourceFromId(musicId)) {
                            if (Anim.getInstance().getAnimChangeType() == Anim.AnimChangeType.Default) {
                                changeAnim();
                            }
                            mStat = STAT.STARTED;
                        }
                    }
                }
            } else if (ret.equals("change_list")) {
                // Reorders the list by orderName, which is passed straight to the query as its
                // sort order, and then finds the track that was playing in the new list.
                String orderName = intent.getStringExtra("orderName");
                if (orderName != null && mMusicList != null && mMusicList.size() != 0) {
                    // mShuffleList is not rebuilt, so its numbers now index the reordered list.
                    int size = mShuffleList.size();
                    int current = mCurrent;
                    // Clamps an out-of-range position to the last entry before reading the current
                    // track.
                    if (size <= current) {
                        current = mShuffleList.size() - 1;
                    }
                    int next = mShuffleList.get(current);
                    Music music = mMusicList.get(next);
                    // ソート順を変更
                    mCurSortOrder = orderName;
                    // ミュージックリストを更新
                    mMusicList = getMusicList(mCurSortOrder);
                    int counter = 0;
                    // リスト内の更新前に再⽣していた楽曲の位置を取得
                    Iterator<Music> iterator = mMusicList.iterator();
                    while (iterator.hasNext()) {
                        Music obj = iterator.next();
                        if (obj.id.equals(music.id)) {
                            // counter is the track's index in the new list; its play position
                            // comes from the existing shuffle list, with 0 as the fallback.
                            int i = mShuffleList.indexOf(counter);
                            if (i == -1) {
                                i = 0;
                            }
                            mCurrent = i;
                            break;
                        }
                        ++counter;
                    }
                }
            } else if (ret.equals("get_info")) {
                // Only re-sends the play broadcast, so a listener can fetch the current track and
                // play state.
                sendMusicPlayingInfo("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PLAY");
            } else if (ret.equals("init")) {
                // Goes back to the first animation and restarts every frame and loop counter.
                mCurrentAnim = 0;
                mAnimIndex = 0;
                mStopAnimIndex = 0;
                mRepeatAnimIndex = 0;
                mShuffleAnimIndex = 0;
                mCurrentLoopCount = 0;
            }
        }
        // Runs for every command except "stop", including a null intent.
        if (isStart) {
            // Animationの生成再生＋Text送出処理開始
            mHandler.post(mAnimProc);
            Notification notification;
            // Android O and later need a channel before a notification can use it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Oreo以降の場合
                NotificationChannel notificationChannel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        getString(R.string.music_widget_name),
                        NotificationManager.IMPORTANCE_LOW
                );
                // The channel is created on every command; the notification below refers to it by
                // id.
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
                notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.status_icon_image_03_02)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentText(getString(R.string.word_music_player_widget))
                        .build();
            } else {
                //Oreo未満の場合
                notification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.status_icon_image_03_02)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentText(getString(R.string.word_music_player_widget))
                        .build();
            }
            // Runs the service in the foreground with this notification for as long as it lives.
            startForeground(MUSIC_SERVICE_NOTIFICATION_ID, notification);
        }
        // Sticky, so the system may restart the service with a null intent; only "stop" opts out.
        return isRet ? Service.START_STICKY : Service.START_NOT_STICKY;
    }

    /**
     * Animationの変化を制御する
     */
    private void changeAnim() {
        // Picks a different animation at random when there are at least two, and restarts the
        // frame indices.
        int animLen = Anim.getInstance().animationsNum;
        if (animLen <= 0) {
            // エラー防止用
            animLen = 1;
        } else {
            animLen = Anim.getInstance().animationsNum;
        }
        double rands = Math.random();
        // The distance is in 0..animLen-2, so the step of 1..animLen-1 never returns to the same
        // index. For example, with 4 animations, current 1 and rand 0.6: (int)1.8 = 1, and 1 + 2 =
        // 3.
        int randDistance = (int) (rands * (double) (animLen - 1));
        mCurrentAnim += (randDistance + 1);
        // With one animation, or none, the result is always 0.
        mCurrentAnim %= animLen;
        mAnimIndex = 0;
        mStopAnimIndex = 0;
    }

    /**
     * onDestroyは、サービスが破棄される際に呼び出されます。
     */
    @Override
    public void onDestroy() {
        // Only logs and calls super; the player is released by the "stop" command.
        LogUtil.d("MusicService", "onDestroy");
        super.onDestroy();
    }

    /**
     * onBindは、サービスへの接続を試みた際に呼び出されるメソッドです。
     * サービスの起動はstartServiceによって行われるため、サービスの接続を
     * 受け付けることはないので、IBinderとしてnullを返します。
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d("MusicService", "onBind");

        return null;
    }

    /**
     * onUnbindは、接続が解除された際に呼び出されるメソッドです。
     */
    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d("MusicService", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion after
     * it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.d("MusicService", "onError");
        // The widget shows the error at once; a later "next" or "prev" can move on from it.
        mStat = STAT.ERROR;
        sendStat();
        return true;
    }

    /**
     * Acts only while STARTED, so a completion in any other state changes nothing.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        boolean isPlay = false;
        if (mStat == STAT.STARTED) {
            switch (mRepeat) {
                case NONE:
                    // Playback stops at the last position; for example, with 5 tracks, position 4
                    // gives PLAYBACK_COMPLETED and a pause broadcast.
                    if (mMusicList.size() - 1 <= mCurrent) {
                        mStat = STAT.PLAYBACK_COMPLETED;
                        sendMusicPlayingInfo("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PAUSE");
                    } else {
                        if (Anim.getInstance().getAnimChangeType() == Anim.AnimChangeType.Default) {
                            changeAnim();
                        }
                        // No bounds check is needed because the branch above handled the last
                        // position.
                        ++mCurrent;
                        mMediaPlayer.reset();
                        if (setDataSource()) {
                            mStat = STAT.STARTED;
                            isPlay = true;
                        } else {
                            mStat = STAT.ERROR;
                            sendMusicPlayingInfo("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PAUSE");
                        }
                    }
                    break;
                // Calling start() on a finished player replays the same track from the beginning.
                case ONE:
                    if (Anim.getInstance().getAnimChangeType() == Anim.AnimChangeType.Default) {
                        changeAnim();
                    }
                    mMediaPlayer.start();
                    mStat = STAT.STARTED;
                    break;
                // Like "next": moving past the end reloads the list and wraps to 0.
                case ALL:
                    if (Anim.getInstance().getAnimChangeType() == Anim.AnimChangeType.Default) {
                        changeAnim();
                    }
                    ++mCurrent;
                    if (mMusicList.size() <= mCurrent) {
                        // デバイスのコンテンツ層からミュージックを読み取ります
                        loadMusicList();
                        mCurrent = 0;
                    }
                    mMediaPlayer.reset();
                    if (setDataSource()) {
                        mStat = STAT.STARTED;
                        isPlay = true;
                    } else {
                        mStat = STAT.ERROR;
                        sendMusicPlayingInfo("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PAUSE");
                    }
                    break;
                default:
                    break;
            }
            // Pushes the new state at once instead of waiting for the next animation tick.
            sendStat();
        }

        // The play broadcast goes out only after a new track has started, not for a repeat of one
        // track.
        if (isPlay) {
            sendMusicPlayingInfo("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PLAY");
        }
    }

    /**
     *
     * ミュージックが再生する情報を送信します
     * @param action
     */
    private void sendMusicPlayingInfo(String action) {
        // Lookup failures, such as empty lists or an out-of-range position, are caught here, and
        // no broadcast is sent.
        try {
            Intent intent = null;
            switch (action) {
                // Adds the current track id and whether it is playing; IsMusicPlaying is true only
                // in STARTED.
                case "jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PLAY":
                    intent = new Intent("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PLAY");
                    int musicPlayingIndex = mShuffleList.get(mCurrent);
                    Music music = mMusicList.get(musicPlayingIndex);
                    intent.putExtra("MusicPlayingId", music.id);
                    intent.putExtra("IsMusicPlaying", mStat == STAT.STARTED);
                    break;
                case "jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PAUSE":
                    // The pause broadcast carries no extras.
                    intent = new Intent("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PAUSE");
                    break;
                default:
                    break;
            }
            // The log line below runs only after a successful send.
            sendBroadcast(intent);
            LogUtil.d("MusicService", "sendMusicPlayingInfo() ブロードキャスト : " + action + "を送信");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

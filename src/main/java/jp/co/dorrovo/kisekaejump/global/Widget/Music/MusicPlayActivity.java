/*
 * A portrait music picker screen that reads audio tracks from MediaStore, groups them under
 * initial-letter header rows, and shows them in a RecyclerView with three sort tabs (title,
 * artist, album) and a touchable index bar. onCreate builds the tab drawables and broadcast
 * receivers, then collectionView sets up the header bar, the index bar and the tabs in that order,
 * and the tab setup ends by activating the artist tab. Activating a tab calls setMusicList, which
 * loads and caches that tab's list in an AsyncTask the first time and reuses the cached list
 * afterwards. Playback broadcasts move the adapter's highlighted row, and tapping a track
 * broadcasts a force-play request and returns to the home screen. A static isActive flag makes any
 * second instance finish at once.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.AutoHeightFitFontSizeTextView;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;

/**
 * 音楽選択画面
 */
public class MusicPlayActivity extends BaseActivity {
    /**
     * Log tag passed to LogUtil in onDestroy, getSortList and the list loader.
     */
    private static final String TAG = "MusicForcePlayActivity";

    /**
     * Broadcast that makes finishReceiver call finish(); it is public so other components can
     * close this page.
     */
    public static final String ACTION_CLOSE_PAGE = "jp.co.dorrovo.kisekaejump.global.music.widget.musicplayactivity.close";
    /**
     * Sent from onDestroy by the instance that owns the receiver; on receipt finishReceiver sets
     * isActive to true.
     */
    private static final String ACTION_DESTROY_BEFORE_PAGE = "jp.co.dorrovo.kisekaejump.global.music.widget.musicplayactivity.destroy";
    /**
     * Registered only by the first live instance; onDestroy unregisters it under the same
     * isMultipleActive check, so a duplicate instance never touches it.
     */
    private BroadcastReceiver finishReceiver;

    /**
     * Base tab text size in pixels, multiplied by (1 + screenRate) / 2; for example a screenRate
     * of 2.25 gives 15 × 1.625 = 24.375 px.
     */
    private static final int TAB_TITLE_SIZE = 15;

    /**
     * Sent once after the first list load, when no track is selected yet and the
     * "isAlreadyDisplayed" preference is true.
     */
    public static final String ACTION_WIDGET_GET_MUSIC_INFO = "jp.co.dorrovo.kisekaejump.global.music.widget.get.music.info";
    /**
     * Sent by sendChangeListBroadCast with an "orderName" extra holding the MediaStore column of
     * the newly chosen tab.
     */
    public static final String ACTION_WIDGET_CHANGE_MUSIC_LIST = "jp.co.dorrovo.kisekaejump.global.music.widget.change.list";

    /**
     * Assigned in collectionView(2); activeTab and resetLayout dereference them, so both must run
     * only after that setup.
     */
    private Button titleTab, artistTab, albumTab;

    // リスト
    private RecyclerView musicListLayout;

    /**
     * One manager serves all three tabs; a tab switch swaps the adapter's items, so each tab's
     * scroll position is saved and restored through the cur*TabPos fields.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Cached per-tab lists with header rows mixed in among the tracks; an empty list means that
     * tab has not been loaded yet, which isExistList relies on.
     */
    private List<MusicItemInfo> titleSortList, artistSortList, albumSortList;
    /**
     * Each maps a header title such as "あ", "A" or "#" to that header's adapter position in the
     * matching sort list; setHeaderIndexList replaces the whole map.
     */
    private Map<String, Integer> titleHeaderIndexList, artistHeaderIndexList, albumHeaderIndexList;

    /**
     * Index-bar labels split from SCROLLBAR_INITIALS; their order must match the lines drawn in
     * scrollBarText so that getNowTapAreaKey can turn a row number into a label.
     */
    private String[] initials;

    /**
     * One adapter shared by every tab; its curSelectIndex holds the highlighted position in the
     * current list, or -1 for none.
     */
    private MusicListAdapter listAdapter;

    /**
     * Screen width in pixels divided by a 320 px baseline, for example 720 / 320 = 2.25; every
     * hard-coded size in this screen is multiplied by it.
     */
    private float screenRate;

    /**
     * Starts from the "IsMusicPlaying" intent extra and is then updated by playback broadcasts; a
     * row is highlighted only while this is true.
     */
    private boolean isPlayingMusic;

    /**
     * First visible position saved for each tab by setCurScrollPos; -1 means nothing has been
     * saved yet, and the tab click handlers then skip restoring.
     */
    private int curTitleTabPosIndex = -1, curArtistTabPosIndex = -1, curAlbumTabPosIndex = -1;
    /**
     * Pixel offset of that first visible row's top relative to the list's top padding, used
     * together with the index above.
     */
    private int curTitleTabPosOffset, curArtistTabPosOffset, curAlbumTabPosOffset;

    /**
     * Id of the track last matched in a list; it is kept across tab switches because the same
     * track sits at a different position in each list.
     */
    private String nowSelectedId;

    /**
     * Also cleared by closePage and by the owning instance's onDestroy.
     */
    public static boolean isActive = false;  // これがtrueの場合、すでにこのアクティビティが存在しているということ

    /**
     * Such an instance returns from onCreate before setting up receivers or views, so onDestroy
     * must skip unregistering and must leave isActive alone.
     */
    private boolean isMultipleActive;  // このMusicPlayActivityがすでにアクティブだった場合にtrueになる。

    // スクロールバー
    private AutoHeightFitFontSizeTextView scrollBarText;

    // ローディングインジケータ
    private FrameLayout loadingIndicator;

    /**
     * Thirty-seven labels: ten kana row heads, the letters A to Z and "#", separated by newlines
     * so the text view shows one label per line.
     */
    private static final String SCROLLBAR_INITIALS = "あ\nか\nさ\nた\nな\nは\nま\nや\nら\nわ\nA\nB\nC\nD\nE\nF\nG\nH\nI\nJ\nK\nL\nM\nN\nO\nP\nQ\nR\nS\nT\nU\nV\nW\nX\nY\nZ\n#";

    // 再生状態の受信
    private MusicPlayingReciever playingReciever;

    // 選択中のタブ、背景、フォント色
    private TabType curTab;
    /**
     * Selected tab style: dark gray fill, 5 dp rounded corners, a 1 dp gray stroke and white text.
     */
    private GradientDrawable chooseTabDrawable;
    private int chooseTabTextColor;
    /**
     * Unselected tab style: white fill with gray text; this one drawable instance is set as the
     * background of two buttons at once.
     */
    private GradientDrawable otherTabDrawable;
    private int otherTabTextColor;

    // Cursorで必要なカラム。普通の楽曲判定のためいくつかのカラムも必要
    private static final String[] projection = new String[]{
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
            MediaStore.Audio.Media.IS_RINGTONE, };

    /**
     * Refuses a second instance, registers the close receiver and the playback receiver,
     * precomputes screenRate and the tab styles, then runs collectionView 0, 1 and 2. Step 2 must
     * come last because it activates the artist tab, which needs the adapter, the layout manager
     * and the sort lists created here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before any field is set up, and onDestroy relies on the resulting null fields
        // and on isMultipleActive to skip all cleanup for this instance.
        if (isActive) {
            isMultipleActive = true;
            finish();
            return;
        }

        isActive = true;
        isMultipleActive = false;

        // CLOSE_PAGE finishes this activity; DESTROY_BEFORE_PAGE only sets the static isActive
        // flag to true.
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(ACTION_CLOSE_PAGE)) {
                    finish();
                } else if (action.equals(ACTION_DESTROY_BEFORE_PAGE)) {
                    isActive = true;  // TODO trueのまま
                }
            }
        };

        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction(ACTION_CLOSE_PAGE);
        finishFilter.addAction(ACTION_DESTROY_BEFORE_PAGE);
        // Registered on the activity context, so the owning instance must unregister it in
        // onDestroy.
        registerReceiver(finishReceiver, finishFilter);

        setContentView(R.layout.activity_music_play);

        // 縦向き
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Same formula that resetLayout uses when the window size changes.
        this.screenRate = getResources().getDisplayMetrics().widthPixels / 320F;

        // The split yields 37 labels, matching the text later shown in scrollBarText.
        this.initials = SCROLLBAR_INITIALS.split("\n");

        // タブ形式はデフォルトでタイトルで
        this.curTab = TabType.TITLE;

        // スクロールバー
        this.scrollBarText = findViewById(R.id.music_scroll_bar);
        this.loadingIndicator = findViewById(R.id.music_list_indicator);

        this.musicListLayout = findViewById(R.id.music_list_layout);

        this.titleSortList = new ArrayList<>();
        this.artistSortList = new ArrayList<>();
        this.albumSortList = new ArrayList<>();

        this.titleHeaderIndexList = new HashMap<>();
        this.artistHeaderIndexList = new HashMap<>();
        this.albumHeaderIndexList = new HashMap<>();

        this.layoutManager = new LinearLayoutManager(this);
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // アダプタ
        this.listAdapter = new MusicListAdapter(this);

        // Only the playing flag is read here; the selected track id comes from the intent later,
        // in onPostExecute.
        Intent intent = getIntent();
        if (intent != null) {
            this.isPlayingMusic = intent.getBooleanExtra("IsMusicPlaying", false);
        }

        // 後でタブのレイアウトで使う向けのいろいろ
        final float cornerRadius = ImageUtil.dpToPx(getApplicationContext(), 5);
        // Eight values form x/y radius pairs for the four corners, starting at top-left and going
        // clockwise; with all values equal the corners are uniform.
        final float[] radiusMatrix = {
                cornerRadius,cornerRadius,
                cornerRadius,cornerRadius,
                cornerRadius,cornerRadius,
                cornerRadius,cornerRadius};

        // 選択中のタブの背景
        this.chooseTabDrawable = new GradientDrawable();
        this.chooseTabDrawable.setColor(Color.argb(255, 67, 67, 67));
        this.chooseTabDrawable.setCornerRadii(radiusMatrix);
        this.chooseTabDrawable.setStroke(ImageUtil.dpToPx(this, 1), Color.rgb(137, 137, 137));
        this.chooseTabTextColor = Color.WHITE;

        // 選択されていないタブの背景
        this.otherTabDrawable = new GradientDrawable();
        this.otherTabDrawable.setColor(Color.WHITE);
        this.otherTabDrawable.setCornerRadii(radiusMatrix);
        this.otherTabDrawable.setStroke(ImageUtil.dpToPx(this, 1), Color.rgb(137, 137, 137));
        this.otherTabTextColor = Color.rgb(137, 137, 137);

        // Registered on the application context and later unregistered in onDestroy with that same
        // context.
        playingReciever = MusicPlayingReciever.register(
                getApplicationContext(),
                new MusicPlayingReciever.MusicPlayingCallback() {
                    @Override
                    public void onEventInvoked(String id, boolean isPlaying, String action) {
                        // Adapter value meaning that no row is highlighted.
                        final int NON_SELECT = -1;

                        // On a play event the id is searched in the current tab's list, and its
                        // position, which counts header rows too, becomes the highlight; for
                        // example with [header "あ", id 5, id 9] and id "9" the index is 2.
                        if (action.equals("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PLAY")) {
                            int index = 0;
                            List<MusicItemInfo> sortList = getSortList(curTab);
                            // A null id clears the highlight; an id that is not found leaves
                            // curSelectIndex and nowSelectedId as they were.
                            if (id != null && sortList != null) {
                                for (MusicItemInfo info : sortList) {
                                    if (id.equals(info.id)) {
                                        isPlayingMusic = isPlaying;
                                        if (isPlayingMusic) {
                                            listAdapter.curSelectIndex = index;
                                        } else {
                                            listAdapter.curSelectIndex = NON_SELECT;
                                        }
                                        // Remembered so setMusicList can find the same track again
                                        // after a tab switch.
                                        nowSelectedId = info.id;
                                        break;
                                    }

                                    index++;
                                }
                            } else {
                                listAdapter.curSelectIndex = NON_SELECT;
                            }
                            listAdapter.notifyDataSetChanged();
                        } else if (action.equals("jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PAUSE")) {
                            // A pause clears the highlight but keeps nowSelectedId.
                            isPlayingMusic = false;
                            listAdapter.curSelectIndex = NON_SELECT;
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });

        // The numbers select the header bar, the index bar and the tabs with the list; see
        // collectionView.
        collectionView(0);
        collectionView(1);
        collectionView(2);
    }

    /**
     * On API 24 and above, in multi-window mode only, the layout is rescaled because the window
     * width can be different when the activity comes back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()) {
                resetLayout();
            }
        }
    }

    /**
     * Cleanup is split into two parts: the shared static state and the close receiver belong only
     * to the instance that was not a duplicate, while the playback receiver and the adapter are
     * released whenever they exist.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.d(TAG, "onDestroy()--");

        // Broadcasts the destroy action first, then clears isActive so a later launch can open
        // this screen.
        if (! this.isMultipleActive) {
            this.sendBroadcast(new Intent(ACTION_DESTROY_BEFORE_PAGE));
            isActive = false;
            if (finishReceiver != null) {
                unregisterReceiver(finishReceiver);
            }
        }

        // Null in a duplicate instance, because onCreate returned before registering it.
        if (this.playingReciever != null) {
            this.playingReciever.unregister(getApplicationContext());
        }

        // アダプターをnullに
        if (this.musicListLayout != null) {
            // The adapter's album art is released first, then the adapter is detached from the
            // list.
            this.listAdapter.removeAlbumArts();
            this.musicListLayout.setAdapter(null);
        }
    }

    /**
     * Recomputes screenRate and reapplies every scaled size through resetLayout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        resetLayout();
    }

    /**
     * After super finishes the activity, closePage also brings up the home screen and clears
     * isActive.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closePage();
    }

    /**
     * Maps one hiragana character to the head of its kana row, for example "き" → "か" and "ん" →
     * "わ". Any other string, including letters, digits, kanji, small kana and voiced kana such as
     * "が", is returned unchanged.
     */
    private String getInitialGroupString(String initial) {
        switch (initial) {
            case "あ":
            case "い":
            case "う":
            case "え":
            case "お":
                initial = "あ";
                break;
            case "か":
            case "き":
            case "く":
            case "け":
            case "こ":
                initial = "か";
                break;
            case "さ":
            case "し":
            case "す":
            case "せ":
            case "そ":
                initial = "さ";
                break;
            case "た":
            case "ち":
            case "つ":
            case "て":
            case "と":
                initial = "た";
                break;
            case "な":
            case "に":
            case "ぬ":
            case "ね":
            case "の":
                initial = "な";
                break;
            case "は":
            case "ひ":
            case "ふ":
            case "へ":
            case "ほ":
                initial = "は";
                break;
            case "ま":
            case "み":
            case "む":
            case "め":
            case "も":
                initial = "ま";
                break;
            case "や":
            case "ゆ":
            case "よ":
                initial = "や";
                break;
            case "ら":
            case "り":
            case "る":
            case "れ":
            case "ろ":
                initial = "ら";
                break;
            case "わ":
            case "を":
            case "ん":
                initial = "わ";
                break;
            default:
        }

        return initial;
    }

    /**
     * Returns the cached list for the tab; for a value not matched below it logs an error and
     * returns null.
     */
    private List<MusicItemInfo> getSortList(TabType tab) {
        if (tab.equals(TabType.TITLE)) {
            return this.titleSortList;
        } else if (tab.equals(TabType.ARTIST)) {
            return this.artistSortList;
        } else if (tab.equals(TabType.ALBUM)) {
            return this.albumSortList;
        } else {
            LogUtil.e(TAG, "getAdapter()  条件に当てはまるものがありません.条件式が書かれているか確認.");
            return null;
        }
    }

    /**
     * A header row carries only a title and the HEADER type; its id stays null, so the id-matching
     * loops never select a header.
     */
    private MusicItemInfo getHeaderInfo(String headerTitle) {
        MusicItemInfo info = new MusicItemInfo();
        info.title = headerTitle;
        info.type = MusicItemInfo.Type.HEADER;
        return info;
    }

    /**
     * A missing key makes Map.get return null, and unboxing that null into an int throws
     * NullPointerException; it is caught here so the method returns -1.
     */
    private int getHeaderIndexFromCurrentList(TabType tab, String getHeaderStr){
        int returnIndex = -1;
        try {
            if (tab.equals(TabType.TITLE)) {
                returnIndex = titleHeaderIndexList.get(getHeaderStr);
            } else if (tab.equals(TabType.ARTIST)) {
                returnIndex = artistHeaderIndexList.get(getHeaderStr);
            } else if (tab.equals(TabType.ALBUM)) {
                returnIndex = albumHeaderIndexList.get(getHeaderStr);
            }
        } catch (NullPointerException ex) {
            // 該当するヘッダーがない場合
        }
        return returnIndex;
    }

    /**
     * Divides the touch y by the height of one row to pick a label; for example with 30 px rows, y
     * = 95 gives row 3, which is "た". A y past the last row is clamped to row 36, "#", and
     * negative y is clamped to 0 by the caller.
     */
    private String getNowTapAreaKey(int getListHeight, int y) {
        final int language_section = this.initials.length;
        int result = y / getListHeight;
        if (result >= language_section) {
            result = language_section - 1;
        }
        return this.initials[result];
    }

    /**
     * Shows the list for a tab. If that tab is already cached it swaps the adapter items and
     * re-finds nowSelectedId; otherwise it runs an AsyncTask that queries MediaStore, groups the
     * rows and caches the result.
     */
    private void setMusicList(TabType type) {
        if (isExistList(type)) {
            // すでに存在するとき
            List<MusicItemInfo> sortList = getSortList(type);
            // The cached list is set on the adapter before the highlight is searched, because
            // positions differ from tab to tab.
            this.listAdapter.setItems(sortList);

            // The index counts header rows as well, so it matches adapter positions.
            int index = 0;
            if (this.nowSelectedId != null) {
                for (MusicItemInfo info : sortList) {
                    if (this.nowSelectedId.equals(info.id)) {
                        if (this.isPlayingMusic) {
                            this.listAdapter.curSelectIndex = index;
                        } else {
                            this.listAdapter.curSelectIndex = -1;
                        }

                        this.listAdapter.notifyDataSetChanged();
                        break;
                    }

                    index++;
                }
            }
        } else {
            // 新規でリストを作る場合
            List<MusicItemInfo> japaneseCharSortmusicList = new ArrayList<>();
            // These buckets are concatenated in onPostExecute in this order: kana, alphabet,
            // symbols (with the shared "#" header), numbers, kanji, other.
            List<MusicItemInfo> chinceseCharSortmusicList = new ArrayList<>();
            List<MusicItemInfo> alphabetSortmusicList = new ArrayList<>();
            List<MusicItemInfo> symbolSortmusicList = new ArrayList<>();
            List<MusicItemInfo> numberSortmusicList = new ArrayList<>();
            List<MusicItemInfo> otherSortmusicList = new ArrayList<>();

            // 初回のみローディングインジケータを表示
            this.loadingIndicator.setVisibility(View.VISIBLE);

            // 端末が持つ音源一覧 cursorを取得
            new AsyncTask<Void, Void, Void>() {
                // Runs the query on a worker thread and fills the bucket lists captured from
                // setMusicList; onPostExecute reads those lists only after this method returns.
                @Override
                protected Void doInBackground(Void... params) {
                    // Holds the previous row's group. A header is added each time the group
                    // changes, so a group that shows up again after another group gets a second
                    // header row, and setHeaderIndexList keeps the later position.
                    String firstHeaderTitle = "";
                    boolean isNewlyShowHeader;
                    // Symbols, numbers, kanji and other initials all share a single "#" header. It
                    // is always added to the symbol bucket, which comes before the number, kanji
                    // and other buckets, so it sits above all of them.
                    boolean isSymbolHeaderDisplayed = false;

                    ContentResolver musicResolver = getContentResolver();
                    if (musicResolver != null) {
                        // ORDER BY column: TITLE_KEY by default and for the title tab, and the
                        // plain ARTIST or ALBUM column for the other tabs.
                        String sortabled = MediaStore.Audio.Media.TITLE_KEY;
                        if (type.equals(TabType.TITLE)) {
                            sortabled = MediaStore.Audio.Media.TITLE_KEY;
                        } else if (type.equals(TabType.ARTIST)) {
                            sortabled = MediaStore.Audio.Media.ARTIST;
                        } else if (type.equals(TabType.ALBUM)) {
                            sortabled = MediaStore.Audio.Media.ALBUM;
                        }

                        // 音楽ファイルを選択中のタブの項目順で取得する
                        Cursor musicCursor = musicResolver.query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                null,
                                null,
                                sortabled);
                        // A null cursor or resolver cancels the task, so onCancelled hides the
                        // spinner and onPostExecute does not run.
                        if (musicCursor != null) {
                            // is_music カラムの index を取得
                            int musicCursor_isMusicColumn =
                                    musicCursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);

                            // Rows whose IS_MUSIC value is 0 are skipped.
                            while (musicCursor.moveToNext()) {
                                // 音楽以外を除く
                                if (musicCursor.getInt(musicCursor_isMusicColumn) != 0) {
                                    // _id カラムの index を取得
                                    int musicCursor_idColumn =
                                            musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);

                                    // title カラムの index を取得
                                    int musicCursor_titleColumn =
                                            musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);

                                    // artist カラムの index を取得
                                    int musicCursor_artistColumn =
                                            musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);

                                    int musicCursor_albumIdColumn =
                                            musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                                    int musicCursor_albumColumn =
                                            musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);

                                    // カラム の列インデックスを渡して 曲ID、タイトル、アーティスト、アルバムを取得
                                    String musicId = musicCursor.getString(musicCursor_idColumn);
                                    String musicTitle = musicCursor.getString(musicCursor_titleColumn);
                                    String musicArtist = musicCursor.getString(musicCursor_artistColumn);
                                    String musicAlbumId = musicCursor.getString(musicCursor_albumIdColumn);
                                    String musicAlbumTitle = musicCursor.getString(musicCursor_albumColumn);

                                    // ここでヘッダーに使う頭文字を取得
                                    String initial;
                                    // The first character of the field the tab sorts by is used to
                                    // choose the header.
                                    if (type.equals(TabType.ARTIST)) {
                                        initial = musicArtist.substring(0, 1);
                                    } else if (type.equals(TabType.ALBUM)) {
                                        initial = musicAlbumTitle.substring(0, 1);
                                    } else {
                                        initial = musicTitle.substring(0, 1);
                                    }


                                    // 大文字に変換
                                    initial = initial.toUpperCase();

                                    // The class covers full-width katakana ァ–ヶ, half-width ｡–ﾟ and
                                    // "+". convertHiragana shifts only full-width U+30A1–U+30F3,
                                    // so for example "カ" becomes "か" and then gets the "か" header,
                                    // while half-width forms pass through unchanged.
                                    if (initial.matches("[ァ-ヶ｡-ﾟ+]")) {
                                        // カタカナをひらがなに変換
                                        initial = convertHiragana(initial);
                                    }

                                    // あ行、か行などのグループの頭文字に変換
                                    String headerTitle = getInitialGroupString(initial);


                                    // 以前のヘッダータイトルと同じかどうか
                                    isNewlyShowHeader = !firstHeaderTitle.equals(headerTitle);
                                    if (isNewlyShowHeader) {
                                        firstHeaderTitle = headerTitle;
                                    }

                                    // A track row; its position in the final list is what
                                    // curSelectIndex and the header map refer to.
                                    MusicItemInfo info = new MusicItemInfo();
                                    info.id = musicId;
                                    info.title = musicTitle;
                                    info.artist = musicArtist;
                                    info.albumId = musicAlbumId;
                                    info.album = musicAlbumTitle;
                                    info.type = MusicItemInfo.Type.ITEM;

                                    // After toUpperCase a Latin initial is uppercase, so its
                                    // header matches the A–Z labels of the index bar.
                                    if (headerTitle.matches("[a-zA-Z]")) {
                                        if (isNewlyShowHeader) {
                                            MusicItemInfo headerInfo = getHeaderInfo(headerTitle);
                                            alphabetSortmusicList.add(headerInfo);
                                        }


                                        alphabetSortmusicList.add(info);
                                    } else if (headerTitle.matches("[ぁ-ゞァ-ヶ｡-ﾟ+]")) {
                                        // The kana header is the group head from
                                        // getInitialGroupString, for example "か"; kana that were
                                        // not regrouped keep their own character as the header.
                                        if (isNewlyShowHeader) {
                                            MusicItemInfo headerInfo = getHeaderInfo(headerTitle);
                                            japaneseCharSortmusicList.add(headerInfo);
                                        }

                                        japaneseCharSortmusicList.add(info);
                                    } else if (headerTitle.matches("[一-龠]")) {
                                        // 漢字
                                        if (!isSymbolHeaderDisplayed) {
                                            // Kanji rows fall under "#" but are kept in their own
                                            // bucket, which comes after the numbers.
                                            isSymbolHeaderDisplayed = true;
                                            MusicItemInfo headerInfo = getHeaderInfo("#");
                                            symbolSortmusicList.add(headerInfo);
                                        }

                                        chinceseCharSortmusicList.add(info);
                                    } else if (headerTitle.matches("[ -/:-@\\[-\\`\\{-\\~]")) {
                                        // 記号
                                        if (!isSymbolHeaderDisplayed) {
                                            // The symbol class covers the ASCII punctuation ranges
                                            // space to "/", ":" to "@", "[" to "`" and "{" to "~".
                                            isSymbolHeaderDisplayed = true;

                                            // TODO ソートひとまず一つの集合に
                                            MusicItemInfo headerInfo = getHeaderInfo("#");
                                            symbolSortmusicList.add(headerInfo);
                                        }

                                        symbolSortmusicList.add(info);
                                    } else if (headerTitle.matches("[0-9０-９]")) {
                                        // 数字 THINK: 念の為全角も含める
                                        if (!isSymbolHeaderDisplayed) {
                                            // Both half-width and full-width digits go to the
                                            // number bucket.
                                            isSymbolHeaderDisplayed = true;

                                            // TODO ソートひとまず一つの集合に
                                            MusicItemInfo headerInfo = getHeaderInfo("#");
                                            symbolSortmusicList.add(headerInfo);
                                        }

                                        numberSortmusicList.add(info);
                                    } else {
                                        // その他
                                        if (!isSymbolHeaderDisplayed) {
                                            // Any initial not matched above, for example a Latin
                                            // letter with an accent, ends up in this bucket.
                                            isSymbolHeaderDisplayed = true;

                                            // TODO ソートひとまず一つの集合に
                                            MusicItemInfo headerInfo = getHeaderInfo("#");
                                            symbolSortmusicList.add(headerInfo);
                                        }

                                        otherSortmusicList.add(info);
                                    }
                                }
                            }

                            // Closed only after every row has been read.
                            musicCursor.close();
                        } else {
                            // cancel(true) from inside doInBackground marks the task cancelled, so
                            // onCancelled runs instead of onPostExecute.
                            this.cancel(true);
                        }
                    } else {
                        this.cancel(true);
                    }

                    return null;
                }

                // Runs on the UI thread: it joins the buckets, caches the list and its header map,
                // finds the selected track, and scrolls to it.
                @Override
                protected void onPostExecute(Void feed) {
                    if (!this.isCancelled()) {
                        // For example "さくら", "Blue", "1999" and "東京" give [さ, さくら, B, Blue, #,
                        // 1999, 東京].
                        List<MusicItemInfo> sortmusicList = new ArrayList<>();

                        for (MusicItemInfo info : japaneseCharSortmusicList) {
                            sortmusicList.add(info);
                        }
                        for (MusicItemInfo info : alphabetSortmusicList) {
                            sortmusicList.add(info);
                        }
                        for (MusicItemInfo info : symbolSortmusicList) {
                            sortmusicList.add(info);
                        }
                        for (MusicItemInfo info : numberSortmusicList) {
                            sortmusicList.add(info);
                        }
                        for (MusicItemInfo info : chinceseCharSortmusicList) {
                            sortmusicList.add(info);
                        }
                        for (MusicItemInfo info : otherSortmusicList) {
                            sortmusicList.add(info);
                        }

                        // An empty result leaves the cached list empty, so isExistList stays false
                        // and the next activation of this tab queries again.
                        if (sortmusicList.size() > 0) {
                            setSortList(type, sortmusicList);
                            setHeaderIndexList(type, sortmusicList);

                            // When the id is found, index is its position; with no id it stays 0
                            // and the list scrolls to the top.
                            String selectedId = nowSelectedId;
                            int index = 0;
                            // nowSelectedId is null only before any list has matched a track, so
                            // the id falls back to the "MusicCurrentId" extra of the launch
                            // intent.
                            if (selectedId == null) {  // アプリ起動時
                                // インテントからIDを受け取る
                                Intent intent = getIntent();
                                if (intent != null) {
                                    selectedId = intent.getStringExtra("MusicCurrentId");
                                }

                                // The "isAlreadyDisplayed" flag in the "DataSave" preferences
                                // gates every widget broadcast this screen sends.
                                SharedPreferences preferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                                if (preferences.getBoolean("isAlreadyDisplayed", false)) {
                                    Intent widgetIntent = new Intent(ACTION_WIDGET_GET_MUSIC_INFO);
                                    sendBroadcast(widgetIntent);
                                }
                            }

                            if (selectedId != null) {
                                for (MusicItemInfo info : sortmusicList) {
                                    if (selectedId.equals(info.id)) {
                                        // The row is highlighted only while music plays, but the
                                        // id is remembered either way.
                                        if (isPlayingMusic) {
                                            listAdapter.curSelectIndex = index;
                                        }
                                        nowSelectedId = info.id;
                                        break;
                                    }

                                    index++;
                                }
                            } else {
                                listAdapter.curSelectIndex = -1;
                            }

                            // curSelectIndex is already set by the time the adapter receives the
                            // list.
                            listAdapter.setItems(sortmusicList);

                            // Offset of 20 baseline pixels from the top; for example with
                            // screenRate 2.25 it is 45 px.
                            int headerMarginTop = (int)(20 * screenRate);
                            layoutManager.scrollToPositionWithOffset(index, headerMarginTop);
                        } else {
                            LogUtil.d(TAG, "\n\n曲がありません\n\n");
                        }

                        // Hidden here only on normal completion; onCancelled covers the cancelled
                        // path.
                        loadingIndicator.setVisibility(View.GONE);
                    }
                }

                // Runs instead of onPostExecute after cancel, so the spinner does not stay
                // visible.
                @Override
                protected void onCancelled() {
                    loadingIndicator.setVisibility(View.GONE);
                }
            }.execute();
        }
    }

    /**
     * Replaces the tab's cached list with the given list; after this, isExistList is true for a
     * non-empty list.
     */
    private void setSortList(TabType type, List<MusicItemInfo> removedList) {
        if (type.equals(TabType.TITLE)) {
            this.titleSortList = removedList;
        } else if (type.equals(TabType.ARTIST)) {
            this.artistSortList = removedList;
        } else if (type.equals(TabType.ALBUM)) {
            this.albumSortList = removedList;
        }
    }
    /**
     * Records each header's position, for example [あ, item, item, A, item] gives {"あ": 0, "A": 3};
     * with a duplicate title the later put overwrites the earlier one.
     */
    private void setHeaderIndexList(TabType type, List<MusicItemInfo> sortmusicList) {
        Map<String, Integer> resultList = new HashMap<>();

        final int musicCount = sortmusicList.size();
        for (int i = 0; i < musicCount; i++) {
            MusicItemInfo info = sortmusicList.get(i);
            if (info.type.equals(MusicItemInfo.Type.HEADER)) {
                resultList.put(info.title, i);
            }
        }

        if (type.equals(TabType.TITLE)) {
            this.titleHeaderIndexList = resultList;
        } else if (type.equals(TabType.ARTIST)) {
            this.artistHeaderIndexList = resultList;
        } else if (type.equals(TabType.ALBUM)) {
            this.albumHeaderIndexList = resultList;
        }
    }

    /**
     * Saves the outgoing tab's first visible position and that row's top minus the top padding,
     * which is negative when the row is partly scrolled off; for example a top of -40 with no
     * padding stores -40, and scrollToPositionWithOffset puts it back later.
     */
    private void setCurScrollPos(TabType type) {
        int position = this.layoutManager.findFirstVisibleItemPosition();

        int offset = 0;

        // Recyclerviewの一番上のビューを取得
        View v = this.musicListLayout.getChildAt(0);

        // 取得したビューからRecyclerviewにおける相対位置を取得
        if (v != null)
            offset = (v.getTop() - this.musicListLayout.getPaddingTop());

        if (type.equals(TabType.TITLE)) {
            this.curTitleTabPosIndex = position;
            this.curTitleTabPosOffset = offset;
        } else if (type.equals(TabType.ARTIST)) {
            this.curArtistTabPosIndex = position;
            this.curArtistTabPosOffset = offset;
        } else if (type.equals(TabType.ALBUM)) {
            this.curAlbumTabPosIndex = position;
            this.curAlbumTabPosOffset = offset;
        }
    }

    /**
     * Checks only the given tab's list; the other two flags stay false, so the result is true
     * exactly when that list is non-empty.
     */
    private boolean isExistList(TabType tab) {
        boolean hasExistTitleList = false;
        boolean hasExistArtistList = false;
        boolean hasExistAlbumList = false;

        if (tab.equals(TabType.TITLE)) {
            hasExistTitleList = this.titleSortList.size() > 0;
        } else if (tab.equals(TabType.ARTIST)) {
            hasExistArtistList = this.artistSortList.size() > 0;
        } else if (tab.equals(TabType.ALBUM)) {
            hasExistAlbumList = this.albumSortList.size() > 0;
        }

        return (hasExistTitleList || hasExistArtistList || hasExistAlbumList);
    }

    // カタカナひらがな変換
    private String convertHiragana(String text) {
        // Shifts each full-width katakana in U+30A1–U+30F3 by 0x3041 − 0x30A1 = −0x60 to its
        // hiragana counterpart, for example カ U+30AB → か U+304B. Characters outside that range,
        // such as ヴ or half-width forms, are kept as they are.
        StringBuilder sb = new StringBuilder(text);

        // ひらがなの開始位置
        final int hiraganaStartPosition = 0x3041;

        // カタカナの範囲
        final int katakanaStartPosition = 0x30A1;
        // U+30F3 is ン, which maps to ん U+3093.
        final int katakanaEndPosition = 0x30F3;

        // ひらがなのオフセット
        final int HIRAGANA_OFFSET = (hiraganaStartPosition - katakanaStartPosition);

        final int len = sb.length();
        for (int i = 0; i < len; i++) {
            int cp = sb.charAt(i);
            if (cp >= katakanaStartPosition && cp <= katakanaEndPosition) {
                sb.setCharAt(i, (char) (cp + HIRAGANA_OFFSET));
            }
        }

        return sb.toString();
    }

    /**
     * Sets curTab, restyles all three buttons, then shows that tab's list; the click handlers save
     * the scroll position before calling this and restore it afterwards.
     */
    private void activeTab(TabType tab) {
        this.curTab = tab;

        if (tab.equals(TabType.TITLE)) {
            this.titleTab.setBackground(this.chooseTabDrawable);
            this.artistTab.setBackground(this.otherTabDrawable);
            this.albumTab.setBackground(this.otherTabDrawable);

            this.titleTab.setTextColor(this.chooseTabTextColor);
            this.artistTab.setTextColor(this.otherTabTextColor);
            this.albumTab.setTextColor(this.otherTabTextColor);
        } else if (tab.equals(TabType.ARTIST)) {
            this.titleTab.setBackground(this.otherTabDrawable);
            this.artistTab.setBackground(this.chooseTabDrawable);
            this.albumTab.setBackground(this.otherTabDrawable);

            this.titleTab.setTextColor(this.otherTabTextColor);
            this.artistTab.setTextColor(this.chooseTabTextColor);
            this.albumTab.setTextColor(this.otherTabTextColor);
        } else if (tab.equals(TabType.ALBUM)) {
            this.titleTab.setBackground(this.otherTabDrawable);
            this.artistTab.setBackground(this.otherTabDrawable);
            this.albumTab.setBackground(this.chooseTabDrawable);

            this.titleTab.setTextColor(this.otherTabTextColor);
            this.artistTab.setTextColor(this.otherTabTextColor);
            this.albumTab.setTextColor(this.chooseTabTextColor);
        }

        // For a tab that is not cached, this only starts the background load; the list appears
        // later, in onPostExecute.
        setMusicList(this.curTab);
    }

    /**
     * Does nothing unless the "isAlreadyDisplayed" preference is true.
     */
    private void sendChangeListBroadCast(String orderName) {
        SharedPreferences preferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("isAlreadyDisplayed", false)) {
            return;
        }

        Intent intent = new Intent(ACTION_WIDGET_CHANGE_MUSIC_LIST);
        intent.putExtra("orderName", orderName);
        this.sendBroadcast(intent);
    }

    // ホーム画面に戻って閉じる
    private void closePage() {
        // Starts the home screen as a new task, then finishes. isActive is cleared here at once
        // instead of waiting for onDestroy.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(home);

        finish();

        isActive = false;
    }

    /**
     * Recomputes screenRate and reapplies the same tab sizes, margins and padding as
     * collectionView(2). It must run after that setup, because it uses the tab buttons and the
     * adapter.
     */
    private void resetLayout() {
        this.screenRate = getResources().getDisplayMetrics().widthPixels / 320F;

        // Tab
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(93 * this.screenRate), (int)(25 * this.screenRate));
        this.titleTab.setLayoutParams(layoutParams);
        // Midway between 1 and screenRate; for example 2.25 gives 1.625, so text grows more slowly
        // than the screen width.
        float calcSize = (1 + this.screenRate) / 2;
        this.titleTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, TAB_TITLE_SIZE * calcSize);
        this.titleTab.setPadding(0, (int)(0.5 * this.screenRate), 0, 0);
        LinearLayout.LayoutParams artistLayoutParams = new LinearLayout.LayoutParams((int)(93 * this.screenRate), (int)(25 * this.screenRate));
        artistLayoutParams.setMargins((int)(5 * this.screenRate), 0, (int)(5 * this.screenRate), (int)(7 * this.screenRate));
        this.artistTab.setLayoutParams(artistLayoutParams);
        this.artistTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, TAB_TITLE_SIZE * calcSize);
        this.artistTab.setPadding(0, (int)(0.5 * this.screenRate), 0, 0);
        layoutParams.setMargins(0, 0, 0, (int)(7 * this.screenRate));
        // The same params object is given to both the title tab and the album tab, so the bottom
        // margin set on it applies to both.
        this.albumTab.setLayoutParams(layoutParams);
        this.albumTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, TAB_TITLE_SIZE * calcSize);
        this.albumTab.setPadding(0, (int)(0.5 * this.screenRate), 0, 0);

        // スクロールバー
        AutoHeightFitFontSizeTextView scrollBarText = findViewById(R.id.music_scroll_bar);
        // Posted to the view's queue, so the text size and labels are reset on a later pass of the
        // main thread.
        scrollBarText.post(new Runnable() {
            @Override
            public void run() {
                scrollBarText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
                scrollBarText.setText(SCROLLBAR_INITIALS);
            }
        });

        // Lets the adapter rescale its rows with the new rate.
        this.listAdapter.resetLayout(this.screenRate);
    }

    /*
     * 各コレクションビューの初期設定
     * 0 : ヘッダーバー
     * 1 : スクロールバー
     * 2 : タブ
     * */
    private void collectionView(int num) {
        // Each number sets up one part of the screen; step 2 also attaches the adapter and
        // activates the first tab, so it has to come after the other two.
        if (num == 0) {
            // ヘッダーバー
            FrameLayout headerBar = findViewById(R.id.musinc_play_page_header_bar);
            ImageView headerLogo = headerBar.findViewById(R.id.header_bar_logo);
            headerLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (! AppDelegate.getInstance().isClickEvent()) {
                        return;
                    }

                    // 一番上へ戻す
                    RecyclerView musicListLayout = findViewById(R.id.music_list_layout);
                    // Jumps the list back to position 0.
                    musicListLayout.scrollToPosition(0);
                }
            });
            headerLogo.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));


            ImageView closeButton = headerBar.findViewById(R.id.header_bar_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (! AppDelegate.getInstance().isClickEvent()) {
                        return;
                    }

                    // Closes this screen the same way the back button does.
                    closePage();
                }
            });
            closeButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
        } else if (num == 1) {
            // スクロールバー
            this.scrollBarText.setText(SCROLLBAR_INITIALS);

            // Down and move events map the finger's y to a label and jump to that label's header.
            // Returning true consumes the whole gesture, so move events keep arriving.
            this.scrollBarText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int actionCode = event.getAction();

                    if (actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_MOVE) {
                        // getFontHeight is taken as the height of one label row, then truncated to
                        // int for the division.
                        final float getListHeight = scrollBarText.getFontHeight();

                        int getY = (int) event.getY();
                        // A y above the bar is clamped to the first label; a y below it is clamped
                        // in getNowTapAreaKey.
                        if (getY < 0) {
                            getY = 0;
                        }

                        String getHeaderStr = getNowTapAreaKey((int)getListHeight, getY);
                        int headerIndex = getHeaderIndexFromCurrentList(curTab, getHeaderStr);
                        // Labels with no header in the current list, for example "Q" when no track
                        // starts with Q, are ignored.
                        if (headerIndex > -1) {
                            layoutManager.scrollToPositionWithOffset(headerIndex, 0);
                        }
                    }

                    return true;
                }
            });
        } else if (num == 2) {
            // Each tab's size uses the 320 px baseline: 93 × 25, with a 7 px bottom margin, all
            // multiplied by screenRate.
            this.titleTab = findViewById(R.id.music_tab_title);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(93 * this.screenRate), (int)(25 * this.screenRate));
            layoutParams.setMargins(0, 0, 0, (int)(7 * this.screenRate));
            this.titleTab.setLayoutParams(layoutParams);

            // 画面幅の比率に応じてタブの文字サイズを調整
            float calcSize = (1 + this.screenRate) / 2;
            this.titleTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, TAB_TITLE_SIZE * calcSize);
            this.titleTab.setPadding(0, (int)(0.5 * this.screenRate), 0, 0);
            this.titleTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the tab that is already active does nothing. Otherwise the order
                    // is: save the outgoing tab's scroll position, check the cache, switch tabs,
                    // notify the widget, then restore the saved position.
                    if (! curTab.equals(TabType.TITLE)) {
                        // 現在のスクロール位置を更新
                        setCurScrollPos(curTab);

                        // Checked before activeTab, which either swaps in the cached list at once
                        // or only starts a load; the saved position is restored only in the first
                        // case, since a fresh load scrolls itself in onPostExecute.
                        boolean isExistList = isExistList(TabType.TITLE);

                        activeTab(TabType.TITLE);
                        sendChangeListBroadCast(MediaStore.Audio.Media.TITLE_KEY);

                        // The saved index is -1 until this tab has been left at least once.
                        if (isExistList && curTitleTabPosIndex > -1) {
                            layoutManager.scrollToPositionWithOffset(curTitleTabPosIndex, curTitleTabPosOffset);
                        }
                    }
                }
            });

            this.artistTab = findViewById(R.id.music_tab_artist);
            LinearLayout.LayoutParams artistLayoutParams = new LinearLayout.LayoutParams((int)(93 * this.screenRate), (int)(25 * this.screenRate));
            artistLayoutParams.setMargins((int)(5 * this.screenRate), 0, (int)(5 * this.screenRate), (int)(7 * this.screenRate));
            this.artistTab.setLayoutParams(artistLayoutParams);
            this.artistTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, TAB_TITLE_SIZE * calcSize);
            this.artistTab.setPadding(0, (int)(0.5 * this.screenRate), 0, 0);
            this.artistTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (! curTab.equals(TabType.ARTIST)) {
                        // 現在のスクロール位置を更新
                        setCurScrollPos(curTab);

                        // Same order as the title tab, for the artist list.
                        boolean isExistList = isExistList(TabType.ARTIST);

                        activeTab(TabType.ARTIST);
                        sendChangeListBroadCast(MediaStore.Audio.Media.ARTIST);

                        if (isExistList && curArtistTabPosIndex > -1) {
                            layoutManager.scrollToPositionWithOffset(curArtistTabPosIndex, curArtistTabPosOffset);
                        }
                    }
                }
            });

            this.albumTab = findViewById(R.id.music_tab_album);
            // Reuses the title tab's params object, so both tabs share one set of size and margin
            // values.
            layoutParams.setMargins(0, 0, 0, (int)(7 * this.screenRate));
            this.albumTab.setLayoutParams(layoutParams);
            this.albumTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, TAB_TITLE_SIZE * calcSize);
            this.albumTab.setPadding(0, (int)(0.5 * this.screenRate), 0, 0);
            this.albumTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (! curTab.equals(TabType.ALBUM)) {
                        // 現在のスクロール位置を更新
                        setCurScrollPos(curTab);

                        // Same order as the title tab, for the album list.
                        boolean isExistList = isExistList(TabType.ALBUM);

                        activeTab(TabType.ALBUM);
                        sendChangeListBroadCast(MediaStore.Audio.Media.ALBUM);

                        if (isExistList && curAlbumTabPosIndex > -1) {
                            layoutManager.scrollToPositionWithOffset(curAlbumTabPosIndex, curAlbumTabPosOffset);
                        }
                    }
                }
            });


            // The manager must be attached before any scrollToPositionWithOffset call on it has an
            // effect.
            this.musicListLayout.setLayoutManager(this.layoutManager);

            // ヘッダを引っ付けるためのサポート
            this.musicListLayout.addItemDecoration(new StickyHeaderItemDecoration(this.listAdapter));

            // The adapter is attached once; later tab switches only replace its items.
            this.musicListLayout.setAdapter(this.listAdapter);

            // 各アイテムにタッチリスナーを追加
            this.musicListLayout.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                // With the preference flag set, tapping a track row broadcasts a force-play
                // request with its id and closes the page, while tapping a header does nothing.
                // Without the flag, any tap only closes the page.
                @Override
                public void onItemClick(int position) {
                    if (! AppDelegate.getInstance().isClickEvent()) {
                        return;
                    }

                    SharedPreferences preferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                    if (preferences.getBoolean("isAlreadyDisplayed", false)) {
                        // -1 stands for a tap that did not land on a row.
                        if (position != -1) {
                            MusicItemInfo info = listAdapter.getItemInfo(position);
                            if (info != null && info.type == MusicItemInfo.Type.ITEM) {
                                // 選択した曲の強制再生を依頼
                                Intent intent = new Intent("jp.co.dorrovo.kisekaejump.global.music.widget.force.play");
                                intent.putExtra("forceMusicId", info.id);
                                sendBroadcast(intent);

                                closePage();
                            }
                        }
                    } else {
                        closePage();
                    }


                }
            }));

            // Starts on the artist tab, which overrides the TITLE default set in onCreate before
            // any list has loaded, and tells the widget the artist order.
            activeTab(TabType.ARTIST);
            sendChangeListBroadCast(MediaStore.Audio.Media.ARTIST);
        }
    }

    /**
     * The three list orders; each one selects its own sort list, header map, scroll fields and
     * query order.
     */
    private enum TabType {
        TITLE,
        ARTIST,
        ALBUM
    }
}

/*
 * Feeds a RecyclerView with a flat list of MusicItemInfo rows, each either a header or a track. It
 * also answers the sticky-header decoration's questions: which position is a header, and how to
 * fill the floating header view. Every height, margin and font size is scaled from screenRate, the
 * screen width divided by 320, so a layout designed for a 320-pixel-wide screen grows with the
 * device. Track rows ask getAlbumArt for a bitmap. On a miss it starts a background decode from
 * the media store and shows the default art until a main-looper callback stores the bitmap and
 * calls notifyDataSetChanged, which rebinds the row.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 * 音楽ウィジェット用未再生リストアダプタクラス
 */
public class MusicListAdapter extends RecyclerView.Adapter implements StickyHeaderItemDecoration.StickyHeaderInterface {
    private static final String TAG = "MucisListAdapter";

    /** アルバムアートキャッシュの最大数 */
    private static final int ALBUMART_CACHE_MAX = 15;

    /** 下限閾値 */
    private static final long LOW_LIMIT_MEMORY   = 1024 * 1024 * 75;

    /**
     * ヘッダーあるいはアイテム表示用のインフォメーションクラスリスト
     */
    private List<MusicItemInfo> items;

    /**
     * ヘッダー用レイアウトにセットするテキストのフィールド
     */
    private String headerTitle;

    /**
     * スクリーン幅を320基準で割った表示Rateを保持
     */
    private float screenRate;

    /**
     * アルバムアートイメージ用のコンテントリゾルバーとイメージ用のUri
     */
    private ContentResolver resolver;
    /**
     * Base album art content URI; getAlbumArt appends the numeric album id to it with ContentUris.
     */
    private Uri albumArtUri;

    /**
     * アルバムアートイメージのキャッシュ、デフォルトのアルバムアート
     */
    private LinkedList<String> loadrequestList;
    /**
     * loadrequestList holds ids whose decode has been started, and loadFinishedList holds ids
     * whose decode result has arrived, oldest first; the size of loadFinishedList drives eviction
     * once it passes ALBUMART_CACHE_MAX.
     */
    private LinkedList<String> loadFinishedList;
    /**
     * Decoded bitmaps keyed by album id string; a value may be null when decodeStream produced
     * nothing.
     */
    private HashMap<String, Bitmap> albumArts;
    /**
     * Shown whenever getAlbumArt returns null, including while a decode is still running;
     * removeAlbumArts recycles it and sets the field to null.
     */
    private Bitmap defaultAlbumArt;

    /**
     * 再生音楽をリストの中でハイライトに表示インデックス
     */
    public int curSelectIndex;

    private LayoutInflater inflater;
    /**
     * Bound to the main looper, so decode results and eviction refreshes touch the cache
     * collections and the adapter on the same thread as the bind calls.
     */
    private Handler handler;

    public MusicListAdapter(Context context) {
        items = new ArrayList<MusicItemInfo>();
        // -1 means no row is highlighted; ItemViewHolder.update compares this value with the
        // adapter position being bound.
        this.curSelectIndex = -1;

        // Example: a 1080-pixel-wide screen gives 1080 / 320 = 3.375, so a 60-pixel design row
        // becomes (int)(60 * 3.375) = 202 pixels.
        screenRate = ((float) context.getResources().getDisplayMetrics().widthPixels) / 320.0f;
        handler = new Handler(Looper.getMainLooper());
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        inflater = ((Activity)context).getLayoutInflater();

        resolver = context.getContentResolver();
        albumArtUri = Uri.parse("content://media/external/audio/albumart");
        loadrequestList = new LinkedList<String>();
        loadFinishedList = new LinkedList<String>();
        albumArts = new HashMap<String, Bitmap>();
        defaultAlbumArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_default);
    }

    /**
     * 未再生リストにアイテムをセットする
     */
    public void setItems(List<MusicItemInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public MusicItemInfo getItemInfo(int pos) {
        // Positions at or past the end log a warning and return null; negative positions are not
        // checked here and go straight to List.get.
        if (pos >= items.size()) {
            LogUtil.w(TAG, "getItemInfo() pos " + pos + " is OutOfIndex.");
            return null;
        }

        return items.get(pos);
    }

    /**
     * 表示Rateを再設定し、リストを更新する
     */
    public void resetLayout(float rate) {
        // Each bound row recomputes its heights and font sizes from the new rate on the rebind
        // that notifyDataSetChanged triggers.
        screenRate = rate;
        notifyDataSetChanged();
    }

    /**
     * Defaultアルバムアートとキャッシュ済みアルバムアートのイメージを解放する
     */
    public void removeAlbumArts() {
        // Recycles the default art first and then every non-null cached bitmap; the map entries
        // and the id lists are left as they are.
        defaultAlbumArt.recycle();
        defaultAlbumArt = null;

        Set keySet = albumArts.keySet();
        for (Object type : keySet) {
            Bitmap bmp = albumArts.get((String)type);
            if (bmp != null) {
                bmp.recycle();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // The enum ordinal doubles as the RecyclerView view type, and onCreateViewHolder compares
        // it against HEADER.ordinal().
        return items.get(pos).type.ordinal();
    }

    /**
     * 各ヘッダーあるいはアイテムのVIEWHOLDERを作成
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout;

        // Any view type other than the header ordinal gets the track-row layout.
        if (viewType == MusicItemInfo.Type.HEADER.ordinal()) {
            layout = (LinearLayout) inflater.inflate(R.layout.music_header_layout, parent, false);
            return new HeaderViewHolder(layout);
        }

        layout = (LinearLayout) inflater.inflate(R.layout.music_item_layout, parent, false);
        return new ItemViewHolder(layout);
    }

    /**
     * ビューにアイテム情報をセットして、表示準備
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each holder re-applies its own size and text scaling on every bind, because a recycled
        // view may have been sized for a different screenRate.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder)holder).update(items.get(position), screenRate);
            return;
        }

        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder)holder).update(items.get(position), position, screenRate);
            return;
        }
    }

    /**
     * Stickyヘッダー用のメソッド、アイテムリストで上にある一番に近いのヘッダーポジションを計算
     */
    @Override
    public int getHeaderPositionForItem(int pos) {
        // Walks upward until a header is found. Example: for rows [H, I, I, H, I], pos 2 returns 0
        // and pos 4 returns 3; with no header above, the walk drops below 0 and returns -1.
        while (!isHeader(pos)) {
            if (--pos < 0) {
                pos = -1;
                break;
            }
        }
        return pos;
    }

    /**
     * Stickyヘッダー用レイアウトにデータをセットして、そしてスクリーンに合わせるようにサイズを設定
     */
    @Override
    public void bindHeaderData(View header, int pos) {
        // Applies the same sizing as HeaderViewHolder.update to the separate sticky view; a
        // non-header position leaves that view untouched.
        if (items.get(pos).type == MusicItemInfo.Type.HEADER) {
            LinearLayout layout = (LinearLayout) header.findViewById(R.id.music_header_layout);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            // Example: at screenRate 3.375 the header is (int)(20 * 3.375) = 67 pixels tall.
            layoutParams.height = (int)(20 * screenRate);
            layout.setLayoutParams(layoutParams);

            TextView title = (TextView) header.findViewById(R.id.music_header_text);
            title.setText(items.get(pos).title);
            // Text grows by the average of screenRate and 1, so it scales more slowly than the
            // layout: at 3.375 the size is 18 * 2.1875 = 39.375 pixels.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * ((screenRate + 1) / 2));

            // Records the title of the most recently bound sticky header.
            if (TextUtils.isEmpty(headerTitle) || !TextUtils.equals(headerTitle, items.get(pos).title)) {
              headerTitle = items.get(pos).title;
            }
        }
    }

    /**
     * Stickyヘッダー用のメソッド、現在のアイテムがヘッダーかを判断
     */
    @Override
    public boolean isHeader(int pos) {
        // pos must lie within items, since List.get throws otherwise.
        return items.get(pos).type == MusicItemInfo.Type.HEADER;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private TextView title;

        public HeaderViewHolder(ViewGroup layout) {
            super(layout);
            this.layout = (LinearLayout)layout;
            this.title = (TextView) this.layout.findViewById(R.id.music_header_text);
        }

        public void update(MusicItemInfo info, float screenRate) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            layoutParams.height = (int)(20 * screenRate);
            layout.setLayoutParams(layoutParams);

            title.setText(info.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * ((screenRate + 1) / 2));
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private ImageView albumArt;
        private TextView title;
        private TextView artist;
        private TextView album;

        public ItemViewHolder(ViewGroup layout) {
            super(layout);
            this.layout = (LinearLayout)layout;
            this.albumArt = (ImageView) this.layout.findViewById(R.id.music_item_albumart);
            this.title = (TextView) this.layout.findViewById(R.id.music_item_title);
            this.artist = (TextView) this.layout.findViewById(R.id.music_item_artist);
            this.album = (TextView) this.layout.findViewById(R.id.music_item_album);
        }

        public void update(MusicItemInfo info, int pos, float screenRate) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            // Track rows are three times the header height at the same rate, for example 202
            // against 67 pixels at 3.375.
            layoutParams.height = (int)(60 * screenRate);
            layout.setLayoutParams(layoutParams);

            // Only the row whose position equals curSelectIndex gets the translucent grey
            // background; every other row is reset to transparent, because recycled views may
            // still carry the highlight.
            if (curSelectIndex != -1) {
                if (curSelectIndex == pos) {
                    layout.setBackgroundColor(Color.argb(207, 207, 207, 207));
                } else {
                    layout.setBackgroundColor(Color.argb(0, 255, 255, 255));
                }
            } else {
                layout.setBackgroundColor(Color.argb(0, 255, 255, 255));
            }

            // A null result, whether from no id, a load in progress or a failed decode, falls back
            // to the default art.
            Bitmap albumArt = getAlbumArt(info.albumId);
            if (albumArt != null) {
                this.albumArt.setImageBitmap(albumArt);
            } else {
                this.albumArt.setImageBitmap(defaultAlbumArt);
            }
            // Example: at 3.375, decoScale is 27, each side margin is 27 + 13 = 40, and the square
            // art is (int)168.75 = 168 pixels.
            int decoScale = (int)(8 * screenRate);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) this.albumArt.getLayoutParams();
            layoutParams2.setMargins(decoScale + decoScale / 2, 0, decoScale + decoScale / 2, 0);
            layoutParams2.height = layoutParams2.width = (int)(50 * screenRate);
            this.albumArt.setLayoutParams(layoutParams2);

            // Title uses 18 and artist and album use 16, both scaled by the same half-rate factor
            // as the header text.
            float recalcScale = (screenRate + 1) / 2;
            title.setText(info.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * recalcScale);

            float fontSize = 16 * recalcScale;
            artist.setText(info.artist);
            artist.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            album.setText(info.album);
            album.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
    }

    /**
     * アルバムアートトリガーとキャッシュマネージャー
     * @param albumId アルバムId
     * @return 該当アルバムIdのアルバムアート
     */
    private Bitmap getAlbumArt(final String albumId) {
        // The memory check runs on every call, before any cache work.
        checkMemory();

        // Eviction starts only once more than 15 ids have finished, and each call removes just the
        // oldest one. Its id also leaves loadrequestList, so a later bind can request it again,
        // and a posted refresh rebinds rows that were showing it.
        if (loadFinishedList.size() > ALBUMART_CACHE_MAX) {
            // キャッシュをクリア
            String clearId = loadFinishedList.removeFirst();
            final int size = loadrequestList.size();
            for (int i = 0; i < size; i++) {
                if (loadrequestList.get(i).equals(clearId)) {
                    loadrequestList.remove(i);
                    break;
                }
            }

            albumArts.remove(clearId);

            // UI更新
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        // A null album id starts no request and returns null.
        if (albumId != null) {
            if (loadFinishedList.contains(albumId)) {
                return albumArts.get(albumId);
            } else {
                // An id that is requested but not yet finished returns null without a second
                // request, so repeated binds during a load start only one decode.
                if (!loadrequestList.contains(albumId)) {
                    loadrequestList.add(albumId);

                    if (resolver != null) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // The album id must parse as a long. A parse or I/O failure
                                    // lands in the catch below, nothing is posted, and the id
                                    // remains in loadrequestList, so it is not requested again.
                                    Uri localUri = ContentUris.withAppendedId(albumArtUri, Long.parseLong(albumId));
                                    InputStream inStream = resolver.openInputStream(localUri);

                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // A sample size of 2 decodes at half the width and half the
                                    // height, a quarter of the pixels.
                                    options.inSampleSize = 2;
                                    final Bitmap bmp = BitmapFactory.decodeStream(inStream, null, options);

                                    // UI更新
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The id is marked finished even when decodeStream
                                            // returned null, so that album keeps showing the
                                            // default art without a new request.
                                            loadFinishedList.add(albumId);
                                            // If a bitmap for this id is already stored, the first
                                            // one is kept.
                                            if (!albumArts.containsKey(albumId)) {
                                                albumArts.put(albumId, bmp);
                                            }
                                            notifyDataSetChanged();
                                        }
                                    });

                                    // The stream is closed after the result is posted; an
                                    // exception before this point skips the close.
                                    if (inStream != null) {
                                        inStream.close();
                                    }
                                } catch (Exception ignored) {}

                                return null;
                            }
                        }.execute();
                    }
                }
            }
        }

        // Every path except a finished id ends here with null.
        return null;
    }

    /**
     * アルバムアートのをキャッシュする時にメモリチェック、下限閾値チェック
     */
    private void checkMemory() {
        Runtime rt = Runtime.getRuntime();
        // used is the part of the current heap in use; free is how much more can be used before
        // reaching maxMemory.
        long used = rt.totalMemory() - rt.freeMemory();
        long free = rt.maxMemory() - used;

        // 重要状態のとき、ガベージコレクターを発動
        if (free <= LOW_LIMIT_MEMORY) {
            // System.gc is only a request to the VM; with 75 MiB (78,643,200 bytes) or less of
            // headroom it is requested on every getAlbumArt call.
            System.gc();
        }
    }

    /**
     * Stickyヘッダーレイアウトのリソースを取得する
     */
    @Override
    public int getHeaderLayout() {
        // The same layout HeaderViewHolder inflates, so the sticky header looks like the in-list
        // headers.
        return R.layout.music_header_layout;
    }
}

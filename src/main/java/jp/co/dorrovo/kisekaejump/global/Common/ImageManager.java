/*
 * Keeps downloaded Bitmaps in memory by URL and tells registered listeners when one arrives or is
 * dropped. On a miss, imageOfURL stores an empty ImageObject placeholder, queues an
 * ImageRequestQueue through RequestQueueManager and returns null. The request's finish callback
 * fills the placeholder, or removes it on failure, and then calls onUpdate, which notifies every
 * live listener. images holds the entries and imageKeys their insertion order for eviction.
 * Listeners are held weakly and are pruned once collected.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 * 使いまわしのある画像を管理するクラス。
 * シングルトン。
 *
 */
public class ImageManager {
    private static final String TAG = "Kise_ImageManager";
    /**
     * Eviction starts once imageKeys holds more than this number, and each non-forced imageOfURL
     * call then removes one oldest entry.
     */
    private static final int IMAGE_CACHE_NUM = 100;
    /**
     * The remaining-heap floor, 75 MiB, at or below which checkMemory requests garbage collection.
     */
    private static final long LOW_LIMIT_MEMORY = 75 * 1024 * 1024;
    /**
     * Passed to RequestQueueManager.setMaxQueue in the constructor.
     */
    private static final int CONNECTION_MAX_COUNT = 3;
    private static ImageManager instance;

    /**
     * An entry with a null image is a download still in progress. containsKey is true for it, so a
     * repeat request for that URL returns null without queuing a second download.
     */
    private HashMap<String, ImageObject> images = new HashMap<String, ImageManager.ImageObject>();
    /**
     * Keys in the order they were requested. removeFirst evicts the oldest, whether or not it has
     * finished loading.
     */
    private LinkedList<String> imageKeys = new LinkedList<String>();
    private ArrayList<WeakReference<CachedImageListener>> weakListeners = new ArrayList<WeakReference<ImageManager.CachedImageListener>>();

    private ImageManager() {
        RequestQueueManager.getInstance().setMaxQueue(CONNECTION_MAX_COUNT);
    }

    public static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }

        return instance;
    }

    /**
     * 指定のURLの画像とリクエストを強制的に削除します。
     * @param url
     */
    public void ForcedDeleteImageData(String url) {
        if (url == null) {
            return;
        }
        imageKeys.remove(url);
        images.remove(url);
        // If the finish callback for this URL still runs afterwards, onUpdate finds no entry and
        // only notifies listeners.
        RequestQueueManager.getInstance().removeRequestQueue(url);
    }

    /**
     * Only looks up the cache and never starts a download. It returns null both for unknown URLs
     * and for ones still loading.
     */
    public Bitmap getImageOfURL(String url) {
        if (images.containsKey(url)) {
            return images.get(url).image;
        }
        return null;
    }

    /**
     * 指定のURLの画像を返します。
     * @param url
     * @return
     */
    public Bitmap imageOfURL(String url, CmdBase cmd, CachedImageListener listener, boolean isForce) {
        if(url == null){
            return null;
        }
        //----- メモリチェック
        checkMemory();

        //----- 画像削除
        if (isForce == false && imageKeys.size() > IMAGE_CACHE_NUM) {
            String key = imageKeys.removeFirst();
            // Listeners get a null image for the evicted key, so views showing it can drop it.
            onUpdate(null, key);
            LogUtil.i(TAG, "画像削除 " + key);
            images.remove(key);
            RequestQueueManager.getInstance().removeRequestQueue(key);

        }

        //----- リスナ登録
        if (listener != null) {
            // Registered even on a cache hit, and from then on it hears updates for every URL.
            addCachedImageListener(listener);
        }

        //----- 取得
        if (images.containsKey(url)) {
            // Returns null while this placeholder's download is still running.
            return images.get(url).image;
        } else {

            if (cmd.saveCache == false) {
                images.put(url, new ImageObject());
                imageKeys.add(url);
                requestWithUrl(url, cmd);
            } else {
                images.put(url, new ImageObject());
                imageKeys.add(url);
                requestWithUrl(url, cmd);
            }

            // Null tells the caller to wait for CachedImageListener.onUpdate.
            return null;
        }
    }

    private void requestWithUrl(String url, CmdBase cmd) {
        ImageRequestQueue imageRequestQueue = new ImageRequestQueue(url, cmd, new ImageRequestQueue.RequestFinishListener() {
            @Override
            public void onFinish(Bitmap image, String url) {
                // A null image means the download or decode failed. Removing the entry lets a
                // later imageOfURL try again.
                if (image == null) {
                    images.remove(url);
                    imageKeys.remove(url);
                }

                onUpdate(image, url);
            }
        });

        RequestQueueManager.getInstance().addRequestQueue(imageRequestQueue);
    }

    /**
     * 画像の更新を反映します
     *
     * @param image 画像
     * @param url URL
     */
    private void onUpdate(Bitmap image, String url) {
        checkMemory();
        int size = weakListeners.size();
        CachedImageListener listener = null;
        // 取得した画像を格納
        if (image != null) {
            // The image is stored only if the placeholder still exists, so an entry that was
            // evicted or removed meanwhile is not brought back.
            ImageObject obj = images.get(url);
            if (obj != null) {
                obj.image = image;
            }
        }

        // Walks backwards so removing cleared references does not shift indices still to be
        // visited.
        for (int i = size - 1; i >= 0; i--) {

            listener = weakListeners.get(i).get();

            if (listener != null) {
                listener.onUpdate(url, image);
            } else {
                weakListeners.remove(i);
            }
        }
    }

    /**
     * 読み込み完了済の画像を削除します。<br>
     * 読み込み中の画像は削除されません。
     */
    public void cleanCompleteImage() {
        String key;
        // Walks from the end so removing the current key leaves the lower indices unchanged.
        for (int i = imageKeys.size() - 1; i >= 0; i--) {
            key = imageKeys.get(i);
            ImageObject obj = images.get(key);

            // Entries with a null image are still downloading and are kept, so their finish
            // callback can still fill them.
            if (obj != null && obj.image != null) {
                images.remove(key);
                imageKeys.remove(key);

                onUpdate(null, key);

                RequestQueueManager.getInstance().removeRequestQueue(key);
            }
        }
    }

    private void addCachedImageListener(CachedImageListener listener) {
        // 重複を確認して重複している場合には追加しない
        CachedImageListener li = null;
        int size = weakListeners.size();
        for (int i = 0; i < size; i++) {
            li = weakListeners.get(i).get();
            // Compares by identity. Cleared references are skipped here and pruned later in
            // onUpdate.
            if (li != null && listener == li) {
                return;
            }
        }

        WeakReference<CachedImageListener> ref = new WeakReference<CachedImageListener>(listener);
        weakListeners.add(ref);
    }

    /**
     * メモリが一定値を下回った場合には、ガベージコレクションを回します。
     */
    private void checkMemory() {
        Runtime r = Runtime.getRuntime();
        // Headroom is the maximum heap minus the used heap, where used is total minus free.
        long ru = r.maxMemory() - (r.totalMemory() - r.freeMemory());
        if (ru <= LOW_LIMIT_MEMORY) {
            System.gc();
        }
    }

    // Bitmap が追加されたらそれを通知するリスナ
    public interface CachedImageListener {
        public void onUpdate(String url, Bitmap image);
    }

    private class ImageObject {
        public Bitmap image;

        public ImageObject() {
            image = null;
        }
    }
}

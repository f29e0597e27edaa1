/*
 * Wraps one image download. start asks NetworkManager to download cmd. On the response, the bytes
 * are inflated when cmd.decode is set and then decoded into a Bitmap. The Bitmap, or null on any
 * failure, goes to the RequestFinishListener along with the URL. isFinish turns true as soon as
 * any response arrives, error or not, and the getters let holders of the request inspect and order
 * it.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;
import jp.co.dorrovo.kisekaejump.global.Network.DownloadResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class ImageRequestQueue {
    private static final String TAG = "Kise_ImageRequestQueue";
    private static final float MIN_REMAINING_MEMMORY_RATE = 0.05f; // 空きヒープがヒープ上限に対しこの割合を下回ったら完了済み画像を削除
    private String url;
    private CmdBase cmd;
    private RequestFinishListener finishListener;
    private boolean isFinish = false;
    private Priority priority;

    public ImageRequestQueue(String url, CmdBase cmd, RequestFinishListener finishListener) {
        this.url = url;
        this.cmd = cmd;
        this.finishListener = finishListener;
        // Every new request starts at NORMAL, and setPriority can change it.
        priority = Priority.NORMAL;
    }

    public void start() {
        // Read once when start runs, before the asynchronous response arrives.
        final boolean needInflate = cmd.decode;
        NetworkManager.getInstance().download(cmd, new DownloadResponseCallback() {

            @Override
            public void response(byte[] data, boolean isError) {
                // Set first, before the listener runs, so the request counts as finished whatever
                // the outcome.
                isFinish = true;
                if (isError == false) {
                    Runtime r = Runtime.getRuntime();
                    long maxHeapSize = r.maxMemory();
                    long usedHeapSize = r.totalMemory() - r.freeMemory(); // 実際に使用されているヒープサイズ

                    // メモリがリミットに達しているか否かチェック
                    if ((int) ((maxHeapSize - usedHeapSize) / 1024 / 1024) < (int) (maxHeapSize / 1024 / 1024
                            * MIN_REMAINING_MEMMORY_RATE)) {
                        // Compares free heap in whole MiB with 5% of the maximum heap. For
                        // example, a 256 MiB maximum gives a floor of 12 MiB, so with 10 MiB free
                        // every completed image in ImageManager is dropped before this one is
                        // decoded.
                        ImageManager.getInstance().cleanCompleteImage();
                    }

                    if (needInflate) {
                        byte[] res = ImageUtil.inflate(data);
                        if (res != null) {
                            // If inflation fails, the raw bytes are decoded as they are.
                            data = res;
                        } else {
                            LogUtil.i(TAG, "inflate失敗・・・ " + url);
                        }
                    }

                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // decodeByteArray returns null for bytes it cannot decode, and that null is
                    // passed on just like a download error.
                    if (bmp == null) {
                        LogUtil.i(TAG, "ビットマップ変換失敗・・・ " + url);
                    }
                    finishListener.onFinish(bmp, url);

                } else {
                    LogUtil.i(TAG, "ダウンロード失敗・・・ " + url);
                    finishListener.onFinish(null, url);
                }
            }
        });
    }

    public boolean isFinish() {
        return isFinish;
    }

    public String getUrl() {
        return url;
    }

    public CmdBase getCmd() {
        return cmd;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    /**
     * Only stored and returned here, with NORMAL as the default.
     */
    protected static enum Priority {
        LOW, NORMAL;
    }

    public interface RequestFinishListener {
        public void onFinish(Bitmap bmp, String url);
    }
}

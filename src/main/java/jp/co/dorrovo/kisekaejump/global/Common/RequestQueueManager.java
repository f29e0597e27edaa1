/*
 * Limits how many image requests run at once, keyed by URL. addRequestQueue starts a request while
 * fewer than maxQueue are running; otherwise it parks the request in waitQueue and appends its key
 * to keyList, which keeps the waiting order. A background thread started with the singleton polls
 * every 50 ms. Through finishQueue it drops each running request that reports finished and starts
 * waiting ones, preferring NORMAL priority over LOW. The three collections are changed only inside
 * synchronized methods on this instance.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class RequestQueueManager implements Runnable {
    private static final String TAG = "Kise_ReqQueueMng";

    //==============================================
    // static
    //==============================================
    private static RequestQueueManager instance = null;

    //==============================================
    // member
    //==============================================
    private HashMap<String, ImageRequestQueue> procQueue = new HashMap<>();  // 実行中のキュー
    private HashMap<String, ImageRequestQueue> waitQueue = new HashMap<>();  // 待っているキュー
    /**
     * Keys of waitQueue in arrival order; it must hold exactly the waiting URLs so finishQueue can
     * pick the next one from it.
     */
    private LinkedList<String> keyList = new LinkedList<>();                 // 待っているキーのリスト

    private int maxQueue = 1;                  // キューのリスト最大数

    private boolean isLoop   = true;           // ループ判定
    private Thread  thread   = new Thread(this);  // スレッド保持

    //==============================================
    // constructor
    //==============================================
    private RequestQueueManager() {
        // The polling thread starts when the first getInstance call creates the singleton.
        thread.start();     // マネージャー立ち上げ
    }

    //==============================================
    // method
    //==============================================
    public static RequestQueueManager getInstance() {
        if(instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    // 最大リスト数設定
    void setMaxQueue(int max) {
        // Zero or negative values fall back to 1. A higher limit lets waiting requests start only
        // as running ones finish, because waiting entries are promoted only in finishQueue.
        if(max <= 0) {
            maxQueue = 1;
        } else {
            maxQueue = max;
        }
    }

    // キュー追加
    synchronized void addRequestQueue(ImageRequestQueue reqQue) {
        if (reqQue == null) {
            LogUtil.i(TAG, "addRequestQueue ImageRequestQueueがnull");
            return;
        }
        // Requests without a URL or command are dropped, since the URL is the key in both maps.
        if (reqQue.getUrl() == null || reqQue.getCmd() == null) {
            LogUtil.i(TAG, "addRequestQueue urlかcmdがnull");
            return;
        }

        String url = reqQue.getUrl();

        // 実行中か確認
        if (procQueue.containsKey(url)) {
            LogUtil.i(TAG, "addRequestQueue 実行中 URL:" + url);
            return;
        }

        // 実行待ちか確認
        if (waitQueue.containsKey(url)) {

            // プライオリティを上げる
            LogUtil.i(TAG, "addRequestQueue 実行待ち URL:" + url);
            ImageRequestQueue que = waitQueue.get(url);

            // A repeat request for a waiting URL raises it to NORMAL and moves its key to the tail
            // of keyList; the new request object itself is discarded.
            que.setPriority(ImageRequestQueue.Priority.NORMAL);

            // キューの再挿入
            if (keyList.remove(url)) {
                keyList.add(url);
            }

            return;
        }

        // ダウンロード開始
        if (procQueue.size() < maxQueue) {
            procQueue.put(reqQue.getUrl(), reqQue);
            reqQue.start();                                                    // リクエスト開始

        // 現状一杯なので待ち列に入れとく
        } else {

            waitQueue.put(reqQue.getUrl(), reqQue);
            keyList.add(reqQue.getUrl());
        }
    }

    // リクエスト除去
    synchronized void removeRequestQueue(String url) {
        // Only waiting requests can be withdrawn; a running one for the URL carries on, and an
        // unknown URL is a no-op.
        if (waitQueue.containsKey(url)) {
            waitQueue.remove(url);
            keyList.remove(url);
        }
    }

    // キュー終了確認関数
    private synchronized void finishQueue(String key) {

        // Keys that are not running, or not yet finished, are left for a later poll.
        if (procQueue.containsKey(key) && procQueue.get(key).isFinish()) {

            procQueue.remove(key);

            // キューの中身入れ替え
            while(procQueue.size() < maxQueue && waitQueue.size() > 0) {

                // プライオリティが通常のものがあれば処理を優先する
                String nextKey = null;
                int listSize = keyList.size();
                // The first NORMAL entry in keyList order wins, else the head. For example, with
                // [a LOW, b NORMAL, c LOW] and one free slot, b starts and [a, c] keep waiting.
                for(int i = 0; i < listSize; i++) {
                    if(waitQueue.get(keyList.get(i)).getPriority() == ImageRequestQueue.Priority.NORMAL) {
                        nextKey = keyList.remove(i);
                        break;
                    }
                }

                // プライオリティが通常なものがない場合は頭のキーでダウンロード
                if (nextKey == null) {
                    nextKey = keyList.removeFirst();
                }

                // ダウンロード開始
                ImageRequestQueue nextQue = waitQueue.remove(nextKey);
                if(nextQue != null) {
                    procQueue.put(nextQue.getUrl(), nextQue);
                    nextQue.start();        // リクエスト開始
                }
            }
        }
    }

    // すべての実行待ちキューの優先度を下げる
    public synchronized void setAllQueuePriorityLow() {
        // Only waiting requests are demoted; a later addRequestQueue for the same URL raises it
        // back to NORMAL.
        Set<String> keySet = waitQueue.keySet();

        if(keySet != null) {
            Object[] keys = keySet.toArray();

            for (int i = 0; i < keys.length; ++i) {
                ImageRequestQueue que = waitQueue.get(keys[i]);
                if(que != null) {
                    que.setPriority(ImageRequestQueue.Priority.LOW);
                }
            }
        }
    }

    //==============================================
    // ImplementsRunnable
    //==============================================
    @Override
    public void run() {
        while (isLoop) {
            Set<String> keySet = procQueue.keySet();

            if(keySet != null) {
                try {
                    Object[] keys;
                    synchronized (this) {
                        // keySet is a live view of procQueue, so it is copied under the lock, and
                        // finishQueue can remove keys without disturbing this loop.
                        keys = keySet.toArray();
                    }

                    for (int i = 0; i < keys.length; i++) {
                        String key = (String) keys[i];
                        finishQueue(key);
                    }
                } catch(Exception e) {
                    // Exceptions are logged so the polling thread keeps running.
                    LogUtil.e(TAG, e.toString());
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, e.toString());
            }
        }
    }
}

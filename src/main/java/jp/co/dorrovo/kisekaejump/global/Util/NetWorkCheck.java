/*
 * Reports whether the device has a connected active network through ConnectivityManager; a null
 * active network counts as not connected.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 *
 * クラス名：NetWorkCheck
 * 概要　　：ネットワーク接続されているか判定するユーティリティ
 */
public class NetWorkCheck {
    /**
     * ネットワーク接続確認
     *
     * @param context	コンテキスト
     * @return	boolean		接続可否
     */
    public static boolean isNetWorkConnect(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected();
    }
}

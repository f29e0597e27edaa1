package jp.co.dorrovo.kisekaejump.global.Network;

/**
 * コールバックインターフェース
 *
 */
public interface ResponseCallback {
    // コールバックメソッド
    public void response(Object obj, boolean isError);
}

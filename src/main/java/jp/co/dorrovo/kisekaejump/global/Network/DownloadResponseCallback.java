package jp.co.dorrovo.kisekaejump.global.Network;

/**
 * ダウンロードコールバック
 */
public interface DownloadResponseCallback {

	/** レスポンス */
	public void response(byte[] dt, boolean isCancel);

}

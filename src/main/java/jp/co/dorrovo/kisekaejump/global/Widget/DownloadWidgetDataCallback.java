package jp.co.dorrovo.kisekaejump.global.Widget;

/**
 * Callback reporting the end of a widget data download, with flags for success and whether data
 * was updated.
 */
public interface DownloadWidgetDataCallback {

    /**
     * データダウンロードが終わったタイミングで呼ばれる
     */
    void onFinish(boolean isSuccess, boolean isUpdated);
}

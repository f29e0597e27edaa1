/*
 * Holds the table and column names of the music widget database as shared constants; the private
 * constructor keeps the class from being instantiated.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.provider.BaseColumns;

/**
 * 音楽ウィジェットデータベースコントラクトクラス
 */
public final class MusicWidgetContract {
    private MusicWidgetContract() {}

    /**
     * Implementing BaseColumns adds the standard _ID and _COUNT names alongside the two tables'
     * own names.
     */
    public static class MusicWidgetColums implements BaseColumns {
        /** TABLE_NAMEを表記する文字列定数 */
        public static final String WIDGET_IMAGE_TABLE_NAME  = "ImageInfo";

        /** COLUMN_NAMEを表記する文字列定数 */
        public static final String WIDGET_IMAGE = "image";
        public static final String WIDGET_IMAGE_NAME = "image_name";

        public static final String WIDGET_PARAM_TABLE_NAME  = "WidgetParamInfo";

        public static final String WIDGET_PARAM_JSON = "param_json";
        public static final String WIDGET_PRODUCT_ID = "product_id";
    }
}

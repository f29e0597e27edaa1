package jp.co.dorrovo.kisekaejump.global.History;

import org.json.JSONObject;

/**
 * One purchase-history entry: the raw JSON together with fields already taken from it. All fields
 * are public and can be changed after construction.
 */
public class HistoryContentsInfo {
    // JSONObject
    public JSONObject data;
    // 販売フォーマット
    public int salesFormat;
    // イメージURL
    public String image;
    // 価格
    public String price;
    // タイトル
    public String title;
    // サブタイトル
    public String subTitle;

    /**
     * コンストラクタ
     *
     * @param data          JSONObject
     * @param salesFormat   販売フォーマット
     * @param image         イメージURL
     * @param price         価格
     * @param title         タイトル
     * @param subTitle      サブタイトル
     */
    public HistoryContentsInfo(JSONObject data, int salesFormat, String image, String price, String title, String subTitle) {
        // References are stored as given, without validation, so later changes to the JSONObject
        // show through data.
        this.data = data;
        this.salesFormat = salesFormat;
        this.image = image;
        this.price = price;
        this.title = title;
        this.subTitle = subTitle;
    }
}

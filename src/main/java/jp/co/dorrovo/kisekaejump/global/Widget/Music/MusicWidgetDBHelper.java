/*
 * Keeps a local SQLite copy of one product's music widget data (a settings JSON and its images)
 * and refreshes it from the server through a chain of asynchronous requests.
 * settingMusicWidgetData starts the chain: timestamp request, optional purchase check, product
 * metadata listing image file names, settings JSON download, then one download per image.
 * downloadComplete counts finished image downloads and, once every one has answered without
 * failure, replaces both tables in a background task. The steps pass data through instance fields
 * rather than parameters, so one instance carries the state of the refresh in progress. Every exit
 * reports through DownloadWidgetDataCallback.onFinish(error, purchased), with true as the first
 * argument meaning failure.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdGetTimeStamp;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdPurchaseList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdIconProfile;
import jp.co.dorrovo.kisekaejump.global.Network.DownloadResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Widget.DownloadWidgetDataCallback;
import jp.co.dorrovo.kisekaejump.global.Widget.WidgetDataManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ミュージックプレイヤーのデータベース関係のクラス
 */

public class MusicWidgetDBHelper extends SQLiteOpenHelper {

    /**
     * Raising the version makes SQLiteOpenHelper call onUpgrade on databases created at a lower
     * version; version 1 databases are migrated there.
     */
    private static final String MUSIC_WIDGET_DB_NAME = "MusicWidget.db";
    private static final int MUSIC_WIDGET_DB_VERSION = 2;
    private final String TAG = "MusicWidgetDBHelper";

    /**
     * Cached by getDatabase so every read and write after the first reuses one writable handle.
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * downloadComplete compares these two; the chain ends only when the count reaches the number
     * of requested images.
     */
    private int maxDownloadNum;        //! DL目標値
    private int curDownloadNum;        //! 現在のDL進捗
    /**
     * Set during a refresh and read later by the background save; productid comes from
     * settingMusicWidgetData and downloadJson from the settings download.
     */
    private String downloadJson, productid;
    /**
     * Image file names from the product metadata, in server order; the save loop walks this list
     * by index.
     */
    private ArrayList<String> urlKeyList;   //! 画像キーリスト
    /**
     * Decoded bitmaps keyed by file name, filled as each download answers and emptied after the
     * save.
     */
    private Map<String, Bitmap> downloadData;   //! DLしたデータ

    /**
     * Assigned only inside the timestamp response, so it stays null, and onFinish calls are
     * skipped, until the first timestamp request of this instance has answered.
     */
    private DownloadWidgetDataCallback callback;
    /**
     * isFailed turns true if any image download or decode fails; isPurchased keeps its last value
     * across refreshes and is reported in every onFinish after the timestamp step.
     */
    private boolean isFailed, isPurchased;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public MusicWidgetDBHelper(Context context) {
        // No cursor factory; version 2 decides whether onCreate or onUpgrade runs on first access.
        super(context, MUSIC_WIDGET_DB_NAME, null, MUSIC_WIDGET_DB_VERSION);
        this.context = context;
        downloadData = new HashMap<>();
        this.urlKeyList = new ArrayList<>();
    }

    /**
     * DB構築
     * @param sqLiteDatabase データベース
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LogUtil.d(TAG, "音楽プレイヤーデータベース構築 : onCreate()");
        // Each table is created in its own try so a failure on ImageInfo still lets
        // WidgetParamInfo be created; errors are only logged, not rethrown.
        try {
            sqLiteDatabase.execSQL("CREATE TABLE ImageInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "product_id STRING NOT NULL," +
                    "image_name STRING NOT NULL," +
                    "image BLOB NOT NULL" +
                    ");");
        } catch (SQLException e) {
            LogUtil.e(TAG + ": 画像用データテーブル構築エラー", e.toString());
        }
        try {
            sqLiteDatabase.execSQL("CREATE TABLE WidgetParamInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "product_id STRING NOT NULL," +
                    "param_json STRING NOT NULL" +
                    ");");
        } catch (SQLException e) {
            LogUtil.e(TAG + "きせかえ用jsonデータテーブル構築エラー", e.toString());
        }
    }

    /**
     * DB更新
     * @param db ターゲットのデータベース
     * @param oldVersion 現在のバージョン
     * @param newVersion 更新するバージョン
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "onUpgrade()   oldVersion : " + oldVersion + "  newVersion" + newVersion);
        // Only the step from version 1 to 2 is handled; any other pair of versions leaves the
        // schema untouched.
        switch (oldVersion) {
            case 1:
                switch (newVersion) {
                    // ver 1から2に更新
                    case 2:
                        LogUtil.d(TAG, "onUpgrade() データベースver1からver2に更新");
                        // 現在のプロダクトIDを取得
                        final SharedPreferences preferences;
                        String curProductId;
                        // The product ID in use before the upgrade is read from the shared
                        // preferences so existing rows can be tagged with it.
                        preferences = context.getApplicationContext().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                        curProductId = preferences.getString("MusicPlayerProductId", "");
                        // A stored value such as "notPurchased-abc" becomes "abc"; an empty value
                        // becomes "nothing" so the column default is never an empty string.
                        curProductId = curProductId.replace("notPurchased-","");
                        if (curProductId.equals("")) {
                            curProductId = "nothing";
                        }
                        LogUtil.d(TAG, "curProductId : " + curProductId);
                        // 既存のテーブルにプロダクトIDのカラムを追加(既存データには現在のプロダクトIDを設定)
                        db.execSQL("ALTER TABLE ImageInfo ADD COLUMN product_id STRING DEFAULT " + DatabaseUtils.sqlEscapeString(curProductId));
                        db.execSQL("ALTER TABLE WidgetParamInfo ADD COLUMN product_id STRING DEFAULT " + DatabaseUtils.sqlEscapeString(curProductId));
                        break;
                }
                break;
        }
    }

    /**
     * Opens the writable database on first call and returns the same object afterwards; the
     * background save and its cancel handler use it off the main thread.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null)
            database = this.getWritableDatabase();
        return database;
    }

    /**
     * 音楽プレイヤー情報を設定(呼び出し元)
     */
    public void settingMusicWidgetData(final String productId, String jsonFileName, boolean isPurchaseCheck, boolean isSameItem, final DownloadWidgetDataCallback finishCallback) {
        // Stored in a field because the background save tags each inserted row with it long after
        // this method returns.
        productid = productId;
        LogUtil.d(TAG, "CmdGetTimeStamp uuid:" + UserData.getInstance().uuid + "  deviceToken:" + UserData.getInstance().deviceToken);
        CmdGetTimeStamp cmd = new CmdGetTimeStamp();
        cmd.setProductId(productId);
        cmd.setName(jsonFileName);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object object, boolean error) {
                LogUtil.d(TAG, "CmdGetTimeStamp : " + object);
                // The finish callback becomes shared state here, so later steps report through
                // whichever callback the latest timestamp response installed.
                callback = finishCallback;
                if (!error) {
                    String timeStamp = "";
                    final String getTimeStamp = "timestamp";
                    boolean isSame = true;
                    // A malformed response leaves timeStamp empty; the comparison below then
                    // treats "" as the server value.
                    try
                    {
                        JSONArray jsonArray = (JSONArray)object;
                        timeStamp = jsonArray.getJSONObject(0).getString(getTimeStamp);
                    }
                    catch (JSONException error2) {
                        error2.printStackTrace();
                    }
                    SharedPreferences preferences = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    if (isSameItem) {
                        // 今と同じアイテム
                        String keytag = "TimeStampMusicWidget";
                        String curTimeStamp = preferences.getString(keytag, "");
                        // isSame stays true only when the saved timestamp equals the server one;
                        // e.g. saved "100" and server "100" skip all downloads, while server "101"
                        // saves "101" and forces a refresh.
                        if (!timeStamp.equals(curTimeStamp)) {
                            editor.putString(keytag, timeStamp);
                            editor.apply();
                            isSame = false;
                            LogUtil.d(TAG, "isSameItem : true"
                                    + "  JSONデータのタイムスタンプ更新 : " + timeStamp);
                        }
                        LogUtil.d(TAG, "isSame : " + isSame + "\nセーブ済みタイムスタンプ : " + curTimeStamp
                                + "\n    最新のタイムスタンプ : " + timeStamp);
                        // isSame is passed on as the flag that means nothing needs downloading;
                        // with it true the next step finishes at once without fetching data.
                        if (isPurchaseCheck) {
                            checkPurchase(productId, jsonFileName, isSame);
                        }else {   //購入確認をしない
                            connectItemMeta(productId, jsonFileName, isSame);
                        }
                    } else {
                        // 違うアイテム
                        String keytag = "TimeStampMusicWidget";
                        // A different item always stores the server timestamp and always forces a
                        // full download, whatever the saved value.
                        editor.putString(keytag, timeStamp);
                        editor.apply();
                        LogUtil.d(TAG, "isSameItem : false"
                                + "  JSONデータのタイムスタンプ更新 : " + timeStamp);
                        if (isPurchaseCheck) {
                            checkPurchase(productId, jsonFileName, false);
                        }else {   //購入確認をしない
                            connectItemMeta(productId, jsonFileName, false);
                        }
                    }
                } else {
                    // A failed timestamp request reports an error with purchased as false and
                    // stops the chain.
                    if (callback != null) {
                        callback.onFinish(true, false);
                    }
                }
            }
        });
    }

    /**
     * 購入状態の確認
     */
    private void checkPurchase(final String productId, final String jsonFileName, final boolean isSameItem) {
        CmdPurchaseList cmdPurchaseList = new CmdPurchaseList();
        cmdPurchaseList.setProductId(productId);
        NetworkManager.getInstance().connect(cmdPurchaseList, new ResponseCallback() {
            @Override
            public void response(Object object, boolean error) {
                // On a failed purchase request the item is treated as not purchased; when a
                // refresh is still needed the chain continues to the metadata anyway.
                if (error) {
                    LogUtil.d(TAG, "CmdPurchaseList error");
                    isPurchased = false;
                    // 同じアイテムだったら終了、違うアイテムならアイテムデータ取得へ
                    if (isSameItem) {
                        if (callback != null) {
                            callback.onFinish(true, isPurchased);
                        }
                    }
                    else {
                        connectItemMeta(productId, jsonFileName, false);
                    }
                } else {
                    LogUtil.d(TAG, "data:" + object.toString());
                    try {
                        // The first element of the response must itself be an array; any entry in
                        // it means purchased, an empty array means not purchased.
                        JSONArray jsonArray = (JSONArray) object;
                        JSONArray test = jsonArray.getJSONArray(0);
                        if (test != null && test.length() != 0) {
                            isPurchased = true;
                            LogUtil.d(TAG, productId + "は購入済み");
                        } else {
                            isPurchased = false;
                            LogUtil.d(TAG, productId + "は未購入");
                        }
                    }
                    catch (JSONException error2) {
                        error2.printStackTrace();
                        isPurchased = false;
                        LogUtil.d(TAG, productId + "の購入確認時");
                    }
                    // 同じアイテムだったら終了、違うアイテムならアイテムデータ取得へ
                    if (isSameItem) {
                        if (callback != null) {
                            callback.onFinish(false, isPurchased);
                        }
                    }
                    else {
                        connectItemMeta(productId, jsonFileName, false);
                    }
                }
            }
        });
    }

    /**
     * アイテムメタデータを取得
     * @param prodcutId プロダクトID
     * @param jsonFileName JSONファイル名
     * @param isSameItem 同じアイテムかどうか
     */
    private void connectItemMeta(final String prodcutId, final String jsonFileName, final boolean isSameItem) {
        // 同じのを利用しているので終了
        if (isSameItem) {
            // With nothing to refresh this reports success without any network request, using the
            // current isPurchased value.
            if (callback != null) {
                callback.onFinish(false, isPurchased);
            }
        } else {
            // The metadata response is expected as an array whose first element lists objects with
            // a "filename" field.
            CmdProductData data = new CmdProductData();
            data.setParam(prodcutId);
            NetworkManager.getInstance().connect(data, new ResponseCallback() {
                @Override
                public void response(Object object, boolean error) {
                    // 接続エラー
                    if (error) {
                        if (callback != null) {
                            callback.onFinish(true, isPurchased);
                        }
                    } else {
                        try {
                            JSONArray jsonArray = (JSONArray) object;
                            JSONArray array = jsonArray.getJSONArray(0);
                            LogUtil.d(TAG, "アイテムメタデータ length : " + array.length() + "\n" + array);
                            // The list is cleared before the size check, so an empty or failed
                            // response also leaves it empty.
                            urlKeyList.clear();
                            int max = array.length();
                            // データが存在しない場合
                            if (max <= 0) {
                                // A product with no image entries is reported as an error and no
                                // settings data is downloaded.
                                if (callback != null) {
                                    callback.onFinish(true, isPurchased);
                                }
                                return;
                            }
                            // A missing "filename" in any entry throws JSONException and ends the
                            // chain with an error, even if earlier names were added.
                            for (int i = 0; i < max; i++) {
                                String url = array.getJSONObject(i).getString("filename");
                                urlKeyList.add(url);
                            }
                        } catch (JSONException error2) {
                            error2.printStackTrace();
                            // エラーなら終了
                            if (callback != null) {
                                callback.onFinish(true, isPurchased);
                            }
                            return;
                        }
                        // Runs only after the full list of file names is built, since
                        // downloadImages reads urlKeyList.
                        downloadSettingData(prodcutId, jsonFileName);
                    }
                }
            });
        }
    }

    /**
     * ウィジェット設定データ(CmdIconProfile)をダウンロード
     * @param prodcutId プロダクトID
     * @param jsonFileName JSONファイル名
     */
    private void downloadSettingData(final String prodcutId, String jsonFileName) {
        LogUtil.d(TAG, prodcutId + "  DL開始:" + jsonFileName);
        CmdIconProfile cmd = new CmdIconProfile();
        cmd.setParam(prodcutId);
        LogUtil.d(TAG, "JSON : " + cmd);
        // The settings JSON is fetched with the download call as raw bytes rather than through the
        // JSON response path.
        NetworkManager.getInstance().download(cmd, new DownloadResponseCallback() {
            @Override
            public void response(byte[] bytes, boolean error) {
                // ダウンロード失敗
                if (error) {
                    LogUtil.d(TAG, "JSONデータ取得 エラー");
                    if (callback != null) {
                        callback.onFinish(true, isPurchased);
                    }
                    return;
                }
                // 受け取ったデータを処理
                try {
                    // The bytes go through ImageUtil.inflate and are then decoded as UTF-8 into
                    // the field the background save writes.
                    byte[] jsonData = ImageUtil.inflate(bytes);
                    downloadJson = new String(jsonData, "UTF-8");

                    // jsonデータをログに4分割して出力
                    final int dataPiece = downloadJson.length() / 4;
                    // The JSON is logged in four parts of length/4 characters, the last taking the
                    // remainder; e.g. length 10 gives parts 0-2, 2-4, 4-6 and 6-10.
                    String log = downloadJson.substring(0, dataPiece);
                    LogUtil.d(TAG, "ウィジェット設定用JSONデータ取得(length = " + downloadJson.length() + ") : \n" + log);
                    log = downloadJson.substring(dataPiece, dataPiece * 2);
                    LogUtil.d(TAG, log);
                    log = downloadJson.substring(dataPiece * 2, dataPiece * 3);
                    LogUtil.d(TAG, log);
                    log = downloadJson.substring(dataPiece * 3, downloadJson.length());
                    LogUtil.d(TAG, log);

                    // Logs the two characters just before the final character.
                    log = downloadJson.substring(downloadJson.length()-3, downloadJson.length()-1);
                    LogUtil.d(TAG, "ウィジェット設定用JSONデータ(最終文字確認)～～～" + log);
                } catch (UnsupportedEncodingException error2) {
                    error2.printStackTrace();
                    if (callback != null) {
                        callback.onFinish(true, isPurchased);
                    }
                    return;
                }

                // 画像をダウンロードへ
                downloadImages(urlKeyList, prodcutId);
            }
        });
    }

    /**
     * 必要な画像をすべてダウンロード
     * @param filenamelist ファイル名のリスト
     * @param productId プロダクトID
     */
    private void downloadImages(ArrayList<String> filenamelist, String productId) {
        // Resets every counter and flag of the previous run before any request goes out, since
        // responses update them.
        downloadData.clear();
        maxDownloadNum = filenamelist.size();
        curDownloadNum = 0;
        isFailed = false;
        if (maxDownloadNum > 0) {
            for (int i = 0; i < maxDownloadNum; i++) {
                final String url = filenamelist.get(i);
                CmdProductImg cmdDownload = new CmdProductImg();
                cmdDownload.setParam(productId, filenamelist.get(i));
                // All requests are issued at once, so responses can arrive in any order; each one
                // maps back to its file name through the captured url.
                NetworkManager.getInstance().download(cmdDownload, new DownloadResponseCallback() {
                    @Override
                    public void response(byte[] response, boolean error) {
                        if (!error) {
                            byte[] data = ImageUtil.inflate(response);
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (bitmap != null) {
                                downloadData.put(url, bitmap);
                            } else {
                                LogUtil.d(TAG, "DL失敗...:" + url);
                                isFailed = true;
                            }
                        } else {
                            LogUtil.d(TAG, "DL失敗...:" + url);
                            isFailed = true;
                        }
                        // Called for every response, success or failure, so the count always
                        // reaches maxDownloadNum once every request has answered.
                        downloadComplete();
                    }
                });
            }
        } else {
            // Reached only with an empty file list, which is reported as an error.
            if (callback != null) {
                callback.onFinish(true, isPurchased);
            }
        }
    }

    /**
     * 画像のダウンロード完了を検知
     */
    private synchronized void downloadComplete() {
        // Synchronized because responses of parallel downloads may call this on different threads;
        // the counter must not lose increments.
        curDownloadNum++;
        if (isFailed) {
            // On failure nothing is reported until the last response; e.g. with 3 images and the
            // second failing, calls 1 and 2 return quietly and call 3 reports the error.
            if (maxDownloadNum == curDownloadNum && callback != null) {
                callback.onFinish(true, isPurchased);
            }
        } else {
            // すべてのダウンロードが完了した時
            if (maxDownloadNum == curDownloadNum) {
                // Database writes run in an AsyncTask; onPostExecute reports success, while a
                // cancelled task runs onCancelled instead, which wipes the data.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        WidgetDataManager dataManager = WidgetDataManager.getInstance();
                        // 既存のDBデータを削除
                        if (dataManager.isExistData(WidgetDataManager.WidgetDataType.MUSIC, "WidgetParamInfo")) {
                            // All rows are deleted, not only this product's, so the tables hold
                            // one product at a time.
                            getDatabase().delete("WidgetParamInfo",null,null);
                        }

                        // jsonデータを保存
                        ContentValues values = new ContentValues();
                        // If the insert fails, cancel(true) only marks the task; doInBackground
                        // still goes on to the images, and onCancelled later deletes everything
                        // written.
                        values.put("product_id", productid);
                        values.put("param_json", downloadJson);
                        // 保存
                        if (getDatabase().insert("WidgetParamInfo", null, values) == -1)
                            cancel(true);

                        // 既存のDBの画像データを削除
                        if (dataManager.isExistData(WidgetDataManager.WidgetDataType.MUSIC, "ImageInfo")) {
                            getDatabase().delete("ImageInfo",null,null);
                        }

                        // 画像DBデータを更新していく
                        final int max = downloadData.size();
                        // The loop count is the number of stored bitmaps while the names come from
                        // urlKeyList by index; all downloads succeeded here, so each name should
                        // have a bitmap.
                        for (int i = 0; i < max; i++) {
                            String url = urlKeyList.get(i);
                            values = new ContentValues();
                            values.put("product_id", productid);
                            values.put("image_name", url);
                            if (downloadData.get(url) != null) {
                                // The bitmap is converted to bytes for the BLOB column; a failed
                                // insert or a missing bitmap cancels and stops the loop.
                                byte[]data = ImageUtil.getByteArrayFromBitmap(downloadData.get(url));
                                values.put("image", data);

                                // 保存
                                if (getDatabase().insert("ImageInfo",null,values) == -1) {
                                    cancel(true);
                                    break;
                                }
                            }
                            else {
                                cancel(true);
                                break;
                            }
                        }
                        // Frees the bitmaps once saved; the next downloadImages call clears the
                        // map again anyway.
                        downloadData.clear();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // キャンセルされている場合は何もしない
                        if (!isCancelled()) {
                            // Success is reported only for a task that was not cancelled.
                            if (callback != null) {
                                callback.onFinish(false, isPurchased);
                            }
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        LogUtil.d(TAG, "downloadComplete() AsyncTask  onCancelled()");
                        // Clears both tables and the stored product IDs so no partly written
                        // product remains in the database.
                        WidgetDataManager dataManager = WidgetDataManager.getInstance();
                        // キャンセルされたので、すべての保存データ・キャッシュ情報を消去
                        if (dataManager.isExistData(WidgetDataManager.WidgetDataType.MUSIC, "WidgetParamInfo")) {
                            getDatabase().delete("WidgetParamInfo",null,null);
                        }
                        if (dataManager.isExistData(WidgetDataManager.WidgetDataType.MUSIC, "ImageInfo")) {
                            getDatabase().delete("ImageInfo",null,null);
                        }
                        final SharedPreferences preferences;
                        preferences = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Emptying both preference keys marks that no music widget product is
                        // currently applied or cached.
                        String keytag = "MusicPlayerProductId";
                        editor.putString(keytag, "");
                        keytag = "MusicPlayerCachedProductId";
                        editor.putString(keytag, "");
                        editor.apply();

                        // ブロードキャストを投げる
                        Intent intent = new Intent("jp.co.dorrovo.kisekaejump.global.music.data.update");
                        // The broadcast lets listeners of this action reload the now empty widget
                        // data.
                        context.sendBroadcast(intent);
                        if (callback != null) {
                            // A cancelled save is reported as an error with the purchase state
                            // last determined.
                            callback.onFinish(true, isPurchased);
                        }
                    }
                }.execute();
            }
        }
    }

}

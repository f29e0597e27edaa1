/*
 * Saves bitmaps as JPEG images to the device's shared pictures area, either one image passed in or
 * a set of images that are downloaded first. Each save tries a direct file write into the public
 * Pictures folder and then a MediaStore insert on API 29 and below, or only the MediaStore insert
 * on API 30 and above. If that fails, it falls back to the system create-document picker. The
 * hosting Activity must forward onRequestPermissionsResult and onActivityResult to this object,
 * because permission answers and picker results resume work from fields set earlier (image,
 * filename, msg, urlArray, productId, downloadData and the picker counters). Progress and results
 * appear in an overlay added to the Activity's window, or in an AlertDialog when showAlertView is
 * true.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.Network.DownloadResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.R;

/**
 * Holds the state of one save operation at a time, so starting a new save overwrites the fields a
 * pending permission or picker result would read.
 */
public class SaveToPhotosAlbum {
    //----------------------------------------------------------------
    // define
    //----------------------------------------------------------------
    /** ログ用TAG */
    private static final String TAG = "Kise_SaveToPhotos";

    /** 保存の権限リクエストのリクエストコード */
    private static final int REQUEST_PERMISSION_SAVE = 21001;
    /** ダウンロードの権限リクエストのリクエストコード */
    private static final int REQUEST_PERMISSION_DOWNLOAD = 21002;
    /** ディレクトリ選択画面から戻ってきた場合のリクエストコード */
    public static final int REQUEST_SAVE_IMAGE_FOR_DIRECTORY_ASK = 21003;

    /** 保存するファイルのMIMEタイプ */
    private static final String IMAGE_MINE_TYPE = "image/*";

    //----------------------------------------------------------------
    // member
    //----------------------------------------------------------------
    /** コンテキスト */
    private Context context;
    /** 保存中に失敗したか */
    private boolean isFailed;
    /** 保存中にキャンセルが押されたか */
    private boolean isCancel;
    /**
     * アラート表示するか<br>
     * <b>外でtrueにする必要あり</b>
     */
    public boolean showAlertView;
    /** (アラート表示しない場合)ポップアップレイアウト */
    private FrameLayout popView;
    /** (アラート表示しない場合)ポップアップ用のテキストビュー */
    private TextView titleText;
    /** (アラート表示しない場合)ポップアップ用のボタン */
    private Button popButton;
    /**
     * Window manager of the hosting Activity, used to add and remove popView as a full-window
     * overlay.
     */
    private WindowManager wm;

    /** (画像保存時に使用)保存するBitmap */
    private Bitmap image;
    /** (画像保存時に使用)保存するファイル名 */
    private String filename;
    /** (画像保存時に使用)保存完了表示するメッセージ */
    private String msg;


    /** (ダウンロード保存時に使用)ダウンロードしたBitmap達の配列 */
    private ArrayList<Bitmap> downloadData;
    /** (ダウンロード保存時に使用)ダウンロード済み個数 */
    private int downloadNum;
    /** (ダウンロード保存時に使用)ダウンロードし終えるべき個数 */
    private int downloadMax;
    /** (ダウンロード保存時に使用)ダウンロードするURL */
    private ArrayList<String> urlArray;
    /** (ダウンロード保存時に使用)ダウンロードする商品ID */
    private String productId;

    /** 現在保存しようとしている画像番号(単一画像では0. 複数画像の場合はダウンロード数-1が最大値) */
    private int currentCreateImageNum;
    /** 保存済み画像個数(ディレクトリ選択後のコールバックで使用する) */
    private int successCreateNum;


    //----------------------------------------------------------------
    // function
    //----------------------------------------------------------------
    /**
     * コンストラクタ
     *
     * @param context   コンテキスト
     */
    public SaveToPhotosAlbum(Context context) {
        this.context = context;
        this.isFailed = false;
        this.isCancel = false;
        this.showAlertView = false;
        // The context is cast to Activity here and again for permissions, the picker and the
        // inflater, so a non-Activity context throws ClassCastException at construction.
        this.wm = ((Activity)context).getWindowManager();
    }


    //----------------------------------------------------------------
    // 画像ダウンロード保存
    //----------------------------------------------------------------
    /**
     * 画像をダウンロードして保存
     *
     * @param url       ダウンロードしたい画像URL
     * @param productId 商品ID
     */
    public void saveWithDownload(ArrayList<String> url, String productId) {
        // 初期化
        this.isFailed = false;
        this.isCancel = false;
        // Resets showAlertView, so a value set before this call has no effect on this download's
        // messages; they go to the overlay unless the flag is set true again afterwards.
        this.showAlertView = false;
        this.downloadNum = 0;
        // downloadMax is the number of callbacks downloadComplete waits for; with an empty list no
        // download starts, downloadComplete never runs, and the overlay keeps showing its progress
        // text with a Cancel button.
        this.downloadMax = url.size();
        // A fresh list for each call; decoded bitmaps are appended in the order their callbacks
        // arrive, which need not match the order of the URLs.
        this.downloadData = new ArrayList<>();

        // OS確認

        if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 29 && !isEnabledWriteStrage()){
            // Runtime permission exists only from API 23; below it the manifest grant is enough.
            // From API 30 the legacy permission is never granted and MediaStore needs none.
            // The arguments are kept so onRequestPermissionsResult can start the download after
            // the user answers.
            this.urlArray = url;
            this.productId = productId;
            requestWriteStragePermission(REQUEST_PERMISSION_DOWNLOAD);
        }else{
            downloadImage(url, productId);
        }
    }


    /**
     * Shows the progress overlay, then starts one network download per URL with the same
     * productId; every callback reports to downloadComplete, which counts answers rather than
     * successes.
     */
    private void downloadImage(ArrayList<String> url, String productId) {
        // ダウンロード中ポップアップ表示
        showPopView();
        // ダウンロード
        int count = url.size();
        for (int i = 0; i < count; i++) {
            final String imgDir = url.get(i);
            LogUtil.d(TAG, "DL開始:" + imgDir);
            CmdProductImg cmd = new CmdProductImg();
            cmd.setParam(productId, url.get(i));
            NetworkManager.getInstance().download(
                    cmd, new DownloadResponseCallback() {
                        @Override
                        public void response(byte[] data, boolean error) {
                            if (!error) {
                                // 画像を表示
                                byte[] newData = ImageUtil
                                        .inflate(data);
                                // The payload passes through ImageUtil.inflate before decoding;
                                // decodeByteArray returns null for bytes it cannot read, and that
                                // is treated the same as a network error.
                                Bitmap bitmap = BitmapFactory
                                        .decodeByteArray(newData, 0,
                                                newData.length);
                                if (bitmap != null) {
                                    LogUtil.d(TAG, "DL成功:" + imgDir);
                                    // Only decoded images are kept, so when isFailed is set
                                    // downloadData can hold fewer items than downloadMax.
                                    downloadData.add(bitmap);
                                } else {
                                    LogUtil.d(TAG, "DL失敗...:" + imgDir);
                                    isFailed = true;
                                }
                            } else {
                                LogUtil.d(TAG, "DL失敗...:" + imgDir);
                                isFailed = true;
                            }
                            // Called on success and on failure alike, so downloadNum reaches
                            // downloadMax once every request has answered.
                            downloadComplete();
                        }
                    });
        }
    }

    /**
     * ダウンロード完了時の処理
     */
    private synchronized void downloadComplete() {
        // 完了カウントアップ
        downloadNum++;

        /* 判断 */
        // 保存くらい段階でキャンセルされたかどうかのフラグ
        if (isCancel) return;
        // 全ての画像をダウンロードしたか
        if (downloadNum != downloadMax) return;
        // 失敗があるかどうか
        if (isFailed) {
            // Every download answered but at least one failed: none of the images is saved, not
            // even those that decoded, and only the failure message is shown.
            setMessage(context.getString(R.string.pop_failed_saved_sticker_description_2));
            return;
        }

        // ----- 成功時 ----- //
        // 保存し終えたかどうか
        boolean isEndSave = false;
        // ファイル作成
        StringBuilder fileName = new StringBuilder();
        // ファイル名_時間
        String time = new SimpleDateFormat("yyMMdd_HHmmss", Locale.JAPANESE).format(new Date());
        // Reached only when all downloads answered, none failed and Cancel was not tapped;
        // otherwise nothing is saved, and a failed download sets the failure message. All images
        // share one timestamp base plus a three-digit index, e.g. three images give
        // IMG_yyMMdd_HHmmss_000.jpg to _002.jpg.
        fileName.append("IMG").append("_").append(time);
        // ディレクトリを開く前のファイル名保持
        String tmpFileName = fileName.toString();

        // 保存できていか個数数
        int count = downloadData.size();
        // 保存可能なら保存
        for (int i = 0; i < count; i++) {
            // Each image gets the shared base name plus its index, and the first failure stops the
            // loop. Example with three images: if _001 fails, _000 stays saved and _002 is not
            // tried here. A null message keeps saveToStorage from showing a message for each file.
            isEndSave = saveToStorage(downloadData.get(i),
                    tmpFileName + String.format(Locale.getDefault(), "_%03d", i) + ".jpg", null);
            if (!isEndSave) break;
        }

        // 保存完了
        if (isEndSave) {
            // Reached only when every image was written, so one success message covers the whole
            // set.
            setMessage(context.getString(R.string.pop_purchased_save_wallpaper_description_2));
            return;
        }
        // 一部保存失敗 or 全保存失敗
        // ディレクトリ選択画面を表示する
        LogUtil.w(TAG, "従来と新しい方法で保存失敗.次の方法Storage Access Frameworkを試す");
        // The picker fallback covers all images, including any already written by the loop above.
        // Clearing image makes onActivityResult treat results as the multi-image case and read
        // downloadData by currentCreateImageNum. One picker request is started per image, each
        // titled with that image's file name.
        if (count > 0) {
            // 現在のセーブ状態を初期化
            image = null;
            // インクリメント開始
            currentCreateImageNum = 0;
            // 保存済み画像個数初期化
            successCreateNum = 0;
            // 画像個数分保存
            for (int i = 0; i < count; i++) {
                // 時間で生成されたファイル名・2つ目以降の画像のファイル名
                startStorageAccessFramework((Activity) context,
                        tmpFileName + String.format(Locale.getDefault(), "_%03d", i) + ".jpg");
            }
        }
    }


    //----------------------------------------------------------------
    // ストレージの開始
    //----------------------------------------------------------------
    private void startStorageAccessFramework(Activity activity, String fileName) {
        // ACTION_CREATE_DOCUMENT lets the user choose where a new document is created; the
        // resulting URI comes back through onActivityResult under
        // REQUEST_SAVE_IMAGE_FOR_DIRECTORY_ASK.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(IMAGE_MINE_TYPE);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The file name is only offered as the suggested document name; the user can change it in
        // the picker.
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        activity.startActivityForResult(intent, REQUEST_SAVE_IMAGE_FOR_DIRECTORY_ASK);
    }

    //----------------------------------------------------------------
    // 保存
    //----------------------------------------------------------------
    /**
     *  画像を保存
     *
     * @param bitmap    保存時Bitmap
     * @param msg       保存完了時表示するメッセージ
     */
    public void save(Bitmap bitmap, String msg) {
        StringBuilder sb = new StringBuilder();
        String time = new SimpleDateFormat("yyMMdd_HHmmss", Locale.JAPANESE).format(new Date());
        // Builds a name such as IMG_yyMMdd_HHmmss.jpg from the current time, down to the second,
        // so two saves within one second get the same name.
        sb.append("IMG").append("_").append(time).append(".jpg");
        String fileName = sb.toString();
        save(bitmap, fileName, msg);
    }

    /**
     * 画像を保存
     *
     * @param bitmap    保存時Bitmap
     * @param filename  保存時ファイル名
     * @param msg       保存完了時表示するメッセージ
     */
    private void save(Bitmap bitmap, String filename, String msg) {
        // OS確認
        if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 29 && !isEnabledWriteStrage()) {
            // Keeps the arguments so onRequestPermissionsResult can run the save under
            // REQUEST_PERMISSION_SAVE after the user answers.
            this.image = bitmap;
            this.filename = filename;
            this.msg = msg;
            requestWriteStragePermission(REQUEST_PERMISSION_SAVE);
        } else {
            // On success saveToStorage has already shown msg, so nothing more is done here.
            boolean isSuccessSaved = saveToStorage(bitmap, filename, msg);
            if (!isSuccessSaved) {
                LogUtil.w(TAG, "従来と新しい方法で保存失敗.次の方法Storage Access Frameworkを試す");
                //二つ目の保存方法
                this.image = bitmap;
                this.filename = filename;
                this.msg = msg;
                LogUtil.d(TAG, "デコスタンプ保存  image:" + image + "  filename:" + filename + "  msg:" + msg);
                // 初期化
                currentCreateImageNum = 0;
                successCreateNum = 0;
                // image stays non-null and both counters start at 0, so onActivityResult handles
                // the picker result as a single image with createCount 1.
                startStorageAccessFramework((Activity) context, filename);
            }
        }
    }

    /**
     * ディレクトリへの保存
     *
     * @param context       コンテキスト
     * @param destDir       指定ディレクトリ
     * @param bitmap        保存するBitmap
     * @param format        フォーマット
     * @return              成功かどうか true:成功  false:失敗
     */
    public boolean saveToSelectedDirectory(Context context, Uri destDir, Bitmap bitmap, Bitmap.CompressFormat format) {
        // try-with-resources closes the stream that the resolver opened on the document the picker
        // created; any exception while opening or writing is caught and reported as false.
        try (OutputStream out = context.getContentResolver().openOutputStream(destDir)) {
            // Quality 100 is the highest JPEG setting; formats such as PNG ignore the quality
            // value.
            return bitmap.compress(format, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    //----------------------------------------------------------------
    // ストレージへの保存処理
    //----------------------------------------------------------------
    /**
     * ストレージ(写真のアルバム領域)へ画像を保存
     *
     * @param bitmap    Bitmap
     * @param fileName  保存するファイル名
     * @param msg       保存完了のメッセージ
     * @return  true:保存成功  false:保存失敗
     */
    private boolean saveToStorage(Bitmap bitmap, String fileName, String msg) {
        // API 30 and above use only the MediaStore insert; lower levels try the direct file write
        // first and use MediaStore if it throws. The result is false only when every method tried
        // has thrown.
        if (Build.VERSION.SDK_INT > 29) {
            try {
                saveToStoragePattern01(bitmap, fileName, msg);
            } catch (Exception e) {
                LogUtil.w(TAG, "新方法(Pattern01)で保存失敗");
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                LogUtil.d(TAG, "従来の方法(Pattern00)で試す");
                saveToStoragePattern00(bitmap, fileName, msg);
            } catch (Exception e) {
                LogUtil.w(TAG, "従来の方法(Pattern00)で保存失敗.次の方法(Pattern01)を試す");
                e.printStackTrace();
                try {
                    saveToStoragePattern01(bitmap, fileName, msg);
                } catch (Exception ee) {
                    LogUtil.w(TAG, "新方法(Pattern01)で保存失敗.次の方法(Pattern02)を試す");
                    ee.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 従来の方法でストレージ(写真のアルバム領域)へ画像を保存
     *
     * @param bitmap    Bitmap
     * @param fileName  保存するファイル名
     * @param msg       保存完了のメッセージ
     * @throws Exception 保存失敗時
     */
    @SuppressWarnings("deprecation")
    private void saveToStoragePattern00(Bitmap bitmap, String fileName, String msg) throws Exception {
        // Direct write into the public Pictures folder. On API 23 to 29, callers check
        // WRITE_EXTERNAL_STORAGE before reaching this.
        File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // getExternalStoragePublicDirectory can return null when external storage is unavailable,
        // which counts as a failure so that saveToStorage moves on.
        if (picDir == null) {
            LogUtil.d(TAG, "saveToStoragePattern00  ストレージに保存失敗...");
            throw new Exception(
                    "saveToStoragePattern00()  " + Environment.DIRECTORY_PICTURES + "ディレクトリのパスが取れませんでした."
            );
        }
        // The file goes straight into the Pictures folder under the given name; FileOutputStream
        // replaces any file already there with that name.
        File file = new File(picDir.getPath(), fileName);
        LogUtil.d(TAG, "saveToStoragePattern00  picDir:" + picDir.getAbsolutePath() + " file:" + file.getAbsolutePath());
        try {
            FileOutputStream fos = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                LogUtil.d(TAG, "saveToStoragePattern00  ストレージに保存失敗...");
                throw new Exception(
                        "saveToStoragePattern00()  Bitmap.compress()の結果がfalse"
                );
            }
            fos.flush();
            LogUtil.d(TAG, "saveToStoragePattern00  ストレージに保存 path:" + file.getAbsolutePath());

            // アルバムを更新するためのコンテンツプロバイダにデータを設定
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // "_data" is the file-path column, so this insert registers the file just written with
            // the media index so that gallery apps can list it.
            values.put("_data", file.getAbsolutePath());
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // A null msg, as passed during a multi-image download, suppresses the message for each
            // file.
            if (msg != null) {
                setMessage(msg);
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "saveToStoragePattern00  ストレージに保存失敗...");
            // Rethrows as a plain Exception carrying only the original's text; saveToStorage then
            // tries the MediaStore method.
            throw new Exception(e.toString());
        }
    }

    /**
     * 新方法でストレージ(写真のアルバム領域)へ画像を保存
     *
     * @param bitmap    Bitmap
     * @param fileName  保存するファイル名
     * @param msg       保存完了のメッセージ
     * @throws Exception 保存失敗時
     */
    private void saveToStoragePattern01(Bitmap bitmap, String fileName, String msg) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        try {
            ContentValues values = new ContentValues();
            // DISPLAY_NAME gives the stored file name, while TITLE is the column that the cleanup
            // deletes below match on.
            values.put(MediaStore.MediaColumns.TITLE, fileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
            // DATE_ADDED is stored in seconds, so the millisecond clock is divided by 1000;
            // DATE_TAKEN stays in milliseconds.
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // Inserting the row first returns a content URI to write into, so no file path or
            // storage permission is needed.
            Uri item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (item == null) {
                LogUtil.d(TAG, "saveToStoragePattern01()  ストレージに保存失敗...");
                resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.TITLE + "=?", new String[]{fileName});
                throw new Exception(
                        "saveToStoragePattern01()  "
                                + MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                + "へのContentResolver.insert()処理が失敗."
                );
            }
            LogUtil.d(TAG, "saveToStoragePattern01  item:" + item.getPath());
            ParcelFileDescriptor pfd;
            pfd = resolver.openFileDescriptor(item, "w", null);
            if (pfd != null) {
                FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    LogUtil.d(TAG, "saveToStoragePattern01()  ストレージに保存失敗...");
                    resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.TITLE + "=?", new String[]{fileName});
                    throw new Exception(
                            "saveToStoragePattern01()  Bitmap.compress()の結果がfalse"
                    );
                }
                fos.flush();
                LogUtil.d(TAG, "saveToStoragePattern01 ストレージに保存 path:" + item.toString());
                if( msg != null ){
                    setMessage(msg);
                }
            }
            resolver.update(item, values, null, null);
            values.clear();

        } catch (Exception e) {
            LogUtil.d(TAG, "saveToStoragePattern01()  " + e.toString());
            // Any failure in this block, including those thrown above, deletes the rows titled
            // fileName so that no half-written entry stays in the album, then rethrows.
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.TITLE + "=?", new String[]{fileName});
            throw new Exception(e.toString());
        }
    }

    /**
     * 書き込み権限があるかどうか
     *
     * @return true:ある  false:ない
     */
    private boolean isEnabledWriteStrage() {
        // Checks only WRITE_EXTERNAL_STORAGE; callers consult it only on API 23 to 29.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 書き込み権限のリクエスト
     *
     * @param requestCode   リクエストコード
     */
    private void requestWriteStragePermission(int requestCode){
        ((Activity)context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    //----------------------------------------------------------------
    // イベント取得系
    //----------------------------------------------------------------
    /**
     * リクエストに対するレスポンスの処理
     *
     * @param requestCode   リクエストコード
     * @param permissions   許可をリクエストする権限のリスト
     * @param grantResults  許可(またはキャンセルされた権限リスト)
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.d(TAG, "------- onRequestPermissionsResult -------");
        LogUtil.d(TAG, "requestCode:" + requestCode );
        for( int i = 0; i < permissions.length; i++ ) {
            LogUtil.d(TAG, "permission["+ i +"]:" + permissions[i] );
            LogUtil.d(TAG, "grantResult["+ i +"]:" + grantResults[i] );
        }
        boolean isSuccessSaved;
        // Only the first grant result is read because one permission is requested; an empty array,
        // as an interrupted request can give, counts as a denial.
        if (requestCode == REQUEST_PERMISSION_SAVE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //保存する
                isSuccessSaved = saveToStorage(image, filename, msg);
                if( !isSuccessSaved ){
                    LogUtil.w(TAG, "onRequestPermissionsResult  従来と新しい方法で保存失敗.次の方法Storage Access Frameworkを試す");

                    //二つ目の保存方法
                    LogUtil.d(TAG, "onRequestPermissionsResult  デコスタンプ保存  image:" + image + "  filename:" + filename + "  msg:" + msg);
                    // 初期化
                    currentCreateImageNum = 0;
                    successCreateNum = 0;
                    // Same picker fallback as in save; image is still set, so onActivityResult
                    // handles this as the single-image case.
                    startStorageAccessFramework((Activity) context, filename);
                }
            } else {
                // Permission was denied. Display an error message.
                setMessage(context.getString(R.string.pop_purchased_not_permission_description_1));
            }
        } else if (requestCode == REQUEST_PERMISSION_DOWNLOAD) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Resumes with the URLs and product ID kept by saveWithDownload, whose counters
                // were already reset before the permission request.
                downloadImage(urlArray, productId);
            } else {
                // Permission was denied. Display an error message.
                setMessage(context.getString(R.string.pop_purchased_not_permission_description_1));
            }
        }
    }

    /**
     * Handles one picker result per call; other request codes are ignored, so the Activity can
     * forward every result. An OK result writes the current image to the chosen URI and advances
     * currentCreateImageNum until the last index, where the final message depends on whether every
     * write succeeded. Example with three images: if the write for index 1 fails, successCreateNum
     * ends at 2 and the failure message is shown at index 2.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_SAVE_IMAGE_FOR_DIRECTORY_ASK) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result without a URI is ignored and does not advance the index.
                if (resultData.getData() != null) {
                    // 指定ディレクトリ
                    Uri destDir = resultData.getData();

                    boolean isSingleDownload;
                    // A non-null image means save() or a granted save permission started the
                    // picker; downloadComplete clears image before its picker requests.
                    if (image != null) isSingleDownload = true;
                    else isSingleDownload = false;
                    LogUtil.d(TAG, "REQUEST_SAVE_IMAGE_FOR_DIRECTORY_ASK  isSingleDownload:" + isSingleDownload +  "  currentCreateImageNum:" + currentCreateImageNum + "  successCreateNum:" + successCreateNum + "  指定directory:" + destDir);

                    Bitmap saveImage;
                    if (isSingleDownload) saveImage = image;
                    else saveImage = downloadData.get(currentCreateImageNum);
                    boolean isSuccess = saveToSelectedDirectory(context, destDir, saveImage, Bitmap.CompressFormat.JPEG);
                    if (isSuccess) successCreateNum++;

                    int createCount;
                    if (isSingleDownload) createCount = 1;
                    else createCount = downloadData.size();

                    // 最後の画像の保存か
                    if (currentCreateImageNum == createCount - 1) {
                        if (successCreateNum == createCount) {
                            LogUtil.d(TAG, "onActivityResult()  全て成功");
                            String okMsg;
                            if (isSingleDownload) okMsg = msg;
                            else okMsg = context.getString(R.string.pop_purchased_save_wallpaper_description_2);
                            setMessage(okMsg);
                        } else {
                            LogUtil.d(TAG, "onActivityResult()  失敗  successCreateNum:" + successCreateNum);
                            setMessage(context.getString(R.string.pop_failed_saved_sticker_description_2));
                        }
                    } else {
                        // インクリメント
                        currentCreateImageNum++;
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled picker shows the failure message at once and still advances the
                // index, so a later OK result writes the next image.
                LogUtil.d(TAG, "onActivityResult()  キャンセル  successCreateNum:" + successCreateNum);
                // インクリメント
                currentCreateImageNum++;

                // 不成功表示させる
                setMessage(context.getString(R.string.pop_failed_saved_sticker_description_2));
            }
        }
    }


    //----------------------------------------------------------------
    // ポップアップ系
    //----------------------------------------------------------------
    /**
     * ポップアップにメッセージを表示する
     *
     * @param msg   表示用文字列
     */
    private void setMessage(final String msg) {
        // Shows msg in an AlertDialog when showAlertView is true; otherwise it rewrites the
        // overlay text and turns the button from Cancel into a green OK. If showPopView was never
        // called, titleText and popButton are null and the message is only logged.
        LogUtil.d(TAG, "setMessage " + msg + " showAlertView:" + showAlertView);
        if( showAlertView ){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The back key and taps outside the dialog cannot dismiss it, so only OK closes it.
            builder.setCancelable(false);
            builder.setMessage(msg);
            builder.setPositiveButton(
                    context.getString(R.string.word_ok),
                    new DialogInterface.OnClickListener() {
                        // The empty handler is enough because an AlertDialog button dismisses the
                        // dialog on its own.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else{
            if (titleText != null) {
                titleText.setText(msg);
                popButton.setText(context.getString(R.string.word_ok));
            }
            if( popButton != null ){
                popButton.setBackgroundResource(R.drawable.button_green);
            }
        }
    }


    /**
     * 保存中ポップアップの表示
     */
    public void showPopView() {
        // Removes any overlay already shown, so repeated calls never stack two views in the
        // window.
        removePopView();

        WindowManager.LayoutParams param;

        // ベースの配置作成
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        popView = (FrameLayout) inflater.inflate(R.layout.save_to_photo_layout, null);

        // 角丸
        RoundedFrameLayout roundedFrame = (RoundedFrameLayout) popView.findViewById(R.id.save_to_photo_rounded_frame);
        roundedFrame.setCornerRadius(ImageUtil.dpToPx(context, 5));

        // ボタン
        popButton = (Button) popView.findViewById(R.id.save_to_photo_button);
        popButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        popButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The same button acts as Cancel during a download and as OK after a message; both
                // taps go to tapButton.
                tapButton();
            }
        });
        popButton.setText(context.getString(R.string.word_cancel));

        // テキスト
        titleText = (TextView)popView.findViewById(R.id.save_to_photo_text);
        // Starts with the in-progress text; setMessage replaces it with the result.
        titleText.setText(context.getString(R.string.pop_purchased_save_wallpaper_description_1));

        // ポップアップの作成
        param = new WindowManager.LayoutParams();
        param.x = 0;
        param.y = 0;
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = WindowManager.LayoutParams.MATCH_PARENT;
        param.gravity = Gravity.CENTER;
        param.format = PixelFormat.TRANSLUCENT;
        // The overlay is added through the WindowManager and covers the whole window, so it must
        // be removed through removeView and not through a parent layout.
        wm.addView(popView, param);
    }

    /**
     * 保存用ポップアップを削除する.<br>
     * (タップすると閉じる)
     */
    private void removePopView() {
        // 既に表示されているアクティビティインジケーターが存在していれば削除
        if (popView != null) {
            try {
                // removeView throws if the view is no longer attached; that is only logged, and
                // popView is cleared anyway.
                wm.removeView(popView);
            } catch (Exception e) {
                LogUtil.d(TAG, "removePopView " + e.toString());
            }
            popView = null;
        }
    }

    /**
     * ポップ内のボタンタップ時の処理<br>
     * (キャンセル or OK)
     */
    private void tapButton() {
        // isCancel is read only by downloadComplete, which then skips saving when the remaining
        // downloads answer; a tap on OK after a finished save just closes the overlay.
        isCancel = true;
        removePopView();
    }
}

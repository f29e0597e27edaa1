/*
 * Saves and loads Java-serialized objects by file name in the app's private internal storage. The
 * single instance from getInstance must first be given a Context through setContext. Until then,
 * save and isExistFile return false and load returns null. Every failure is logged and turned into
 * false or null rather than thrown.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class FileLoader {

    /** ログ用タグ */
    private static String TAG = "Kise_FileLoader";

    /** シングルトンインスタンス */
    private static FileLoader instance = null;

    /** ApplicationContext */
    private Context appContext = null;


    /**
     * コンストラクタ
     */
    private FileLoader(){}

    /**
     * シングルトン初期化
     * @return
     */
    public static FileLoader getInstance() {
        if( instance == null ){
            instance = new FileLoader();
        }
        return instance;
    }

    /**
     * ApplicationContext設定
     * @param context
     */
    public void setContext(Context context) {

        LogUtil.d(TAG, "ApplicationContextを設定");
        // The Context stays in the singleton until setContext is called again with another one.
        appContext = context;
    }

    /**
     * オブジェクトのバイナリ保存
     * @param saveData
     * @param fileName
     * @return
     */
    public boolean save(final Object saveData, final String fileName) {

        if(appContext == null){
            LogUtil.d(TAG, "ApplicationContextが設定されていません");
            return false;
        }

        try {
            // MODE_PRIVATE replaces any existing file of that name and keeps it readable only by
            // this app.
            FileOutputStream saveFile = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(saveFile);
            // saveData and its non-transient fields must be Serializable, or writeObject throws
            // and false is returned.
            out.writeObject(saveData);
            out.close();
            return true;

        }catch (Exception e){
            LogUtil.d(TAG, e.toString());
            return false;
        }
    }

    /**
     * オブジェクトのバイナリ読み込み
     * 読み込みに失敗した場合はnullを返す
     * @param fileName
     * @return
     */
    public Object load(final String fileName) {

        if(appContext == null){
            LogUtil.d(TAG, "ApplicationContextが設定されていません");
            return null;
        }

        Object loadData = null;
        FileInputStream loadFile = null;

        try {
            loadFile = appContext.openFileInput(fileName);
            ObjectInputStream in = new ObjectInputStream(loadFile);
            // Returned as Object, so callers cast it to the type that was saved. Any error, such
            // as a missing file or a class mismatch, leaves loadData null.
            loadData = in.readObject();

        }catch (Exception e){
            LogUtil.d(TAG, e.toString());
        }finally {
            // Closing in finally runs after both success and failure.
            if(loadFile != null){
                try {
                    loadFile.close();
                }catch (Exception e){
                    LogUtil.d(TAG, e.toString());
                }
            }
        }

        return loadData;
    }

    /**
     * File存在判定
     * @param fileName
     * @return
     */
    public boolean isExistFile(final String fileName) {

        if(appContext == null){
            LogUtil.d(TAG, fileName + ":存在しない");
            return false;
        }

        // getFileStreamPath gives the same path that openFileOutput writes, so this checks the
        // file save creates.
        File file = appContext.getFileStreamPath(fileName);
        if(file == null){
            LogUtil.d(TAG, fileName + ":存在しない");
            return false;
        }

        if(!file.exists()){
            LogUtil.d(TAG, fileName + ":存在しない");
        }

        return file.exists();
    }
}

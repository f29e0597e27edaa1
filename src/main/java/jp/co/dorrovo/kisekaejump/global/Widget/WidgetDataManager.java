/*
 * Gives shared access to widget SQLite data. getHelper creates a MusicWidgetDBHelper on first use
 * from appContext and keeps it; getDataBase takes that helper's database; load and the three
 * isExist methods query it. setApplicationContext must run before the first MUSIC getHelper call,
 * because the helper is built with whatever appContext holds then and is never rebuilt. MUSIC is
 * the only WidgetDataType.
 */
package jp.co.dorrovo.kisekaejump.global.Widget;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Widget.Music.MusicWidgetDBHelper;

public class WidgetDataManager {

    /**
     * Action and key strings exposed as constants; nothing in this class reads them.
     */
    public static final String MUSIC_WIDGET_UPDATE = "jp.co.dorrovo.kisekaejump.global.music.data.update";
    public static final String MUSIC_WIDGET_FORCE_PLAY = "jp.co.dorrovo.kisekaejump.global.music.widget.force.play";
    public static final String MUSIC_WIDGET_FORCED_DEFAULT = "ForcedDefaultDisplay";

    private static final String TAG = "WidgetDataManager";

    private static WidgetDataManager instance;
    public static WidgetDataManager getInstance(){
        if(instance==null) instance = new WidgetDataManager();
        return instance;
    }

    private WidgetDataManager() {}

    private Context appContext;

    public void setApplicationContext(Context context){
        appContext = context;
    }

    private MusicWidgetDBHelper musicWidgetDBHelper;

    /**
     * Helperインスタンスの取得
     */
    public SQLiteOpenHelper getHelper(WidgetDataType type){

        // Only MUSIC has a case, so any other value would fall through to return null.
        switch(type){
            case MUSIC:
                if(musicWidgetDBHelper==null){
                    musicWidgetDBHelper = new MusicWidgetDBHelper(appContext);
                }
                return musicWidgetDBHelper;
        }

        return null;
    }

    /**
     * Databaseインスタンスの取得
     *
     * @param :   type タイプ (ENUM)
     * @return Database
     */
    public SQLiteDatabase getDataBase(WidgetDataType type){
        SQLiteDatabase database = null;

        switch(type){
            case MUSIC:
                // The cast holds because getHelper returns the MusicWidgetDBHelper for MUSIC.
                database = ((MusicWidgetDBHelper)getHelper(type)).getDatabase();
                break;
        }

        return database;
    }

    /**
     * データロード
     *
     * @param :   where Where
     * @param : params パラメータ
     * @return Cursor クエリ結果
     */
    public Cursor load(WidgetDataType type,String table_name,String where,String[] params){

        SQLiteDatabase dataBase = getDataBase(type);
        // table_name and where are joined into the SQL text, and where is wrapped in backticks as
        // a single column name. params must supply the one value for the ? placeholder; "songs",
        // "id" and {"3"} give SELECT * FROM songs WHERE `id` = ?. The caller owns the returned
        // cursor and must close it.
        Cursor c = dataBase.rawQuery("SELECT * FROM " + table_name + " WHERE " + "`" + where + "`" + " = ?", params);

        return c;
    }

    /**
     * テーブルの有無を取得(対象のテーブルが存在するか)
     *
     * @param : type 利用しているWidgetタイプ (ENUM)
     * @param : table_name テーブル名
     * @return boolean true…有り / false…無し
     */
    public boolean isExistTable(WidgetDataType type, String table_name){
        String result = "";
        SQLiteDatabase dataBase = getDataBase(type);

        if(dataBase!=null){
            Cursor cursor = dataBase.rawQuery(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type='table' " +
                            "AND name=?;", new String[]{String.valueOf(table_name)});

            // COUNT(*) always returns exactly one row, so moveToFirst succeeds. The value is "1"
            // when the table exists and "0" when it does not; a null database leaves result empty,
            // which also yields false.
            cursor.moveToFirst();
            result = cursor.getString(0);
            LogUtil.d(TAG, "[" + table_name + "] exsit result : " + result);
            cursor.close();
        }

        if(dataBase==null){
            LogUtil.d(TAG, type.name() + " Database が nullです");
        }
        return "1".equals(result);
    }

    /**
     * データが入っているかを取得
     *
     * @param : type 利用しているWidgetタイプ (ENUM)
     * @param : table_name テーブル名
     * @return boolean true…有り / false…無し
     */
    public boolean isExistData(WidgetDataType type, String table_name){
        SQLiteDatabase dataBase = getDataBase(type);
        boolean exist = false;

        //対象のテーブルが存在するか
        if(isExistTable(type,table_name)){

            // A null selection makes queryNumEntries count every row in the table.
            long recodeCount = DatabaseUtils.queryNumEntries(dataBase, table_name, null, null);
            LogUtil.d(TAG, "recodeCount : " + recodeCount);
            if (recodeCount > 0) {
                exist = true;
            }
        }
        return exist;
    }

    /**
     * 対象のテーブル内にデータが存在しているかを確認する
     * @param type 利用しているWidgetタイプ (ENUM)
     * @param table_name 利用テーブル名
     * @param where Where
     * @param params パラメータ
     * @return true:ある / false:ない
     */
    public boolean isExistTableInData(WidgetDataType type, String table_name, String where,
                                      String[] params) {

        //テーブルが存在するか
        if (isExistTable(type, table_name)) {
            SQLiteDatabase dataBase = getDataBase(type);

            if (dataBase != null) {

                //テーブルからデータを引き出す
                Cursor c = dataBase.query(table_name, null, where,  params,null, null, null);

                if (c != null) {
                    LogUtil.d(TAG, "isExistTableInData()  検索結果 : " + "  where : " + where + "  条件 : " + params + "  ヒット数 : " + c.getCount());
                    // The cursor is closed on both branches before the method returns.
                    if (c.getCount() > 0) {
                        c.close();
                        return true;
                    } else {
                        c.close();
                    }
                }
            }
        }
        return false;
    }

    public enum WidgetDataType {
        MUSIC
    }
}

/*
 * Keeps an application Context and a Locale in static fields and uses them to look up string
 * resources and to format text. setApplicationContext must run before getString, and initialize
 * must run before getFormatString. getNowLocale reads only the Context passed to it.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * クラス名：LocaleUtil
 * 概要　　：現在の言語を読み込み、文言を取得するクラスです。
 */
public class LocaleUtil {
    //コンテキスト
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    //プレースホルダーを検索する為のキー
    public static String REPLACE_STRING_KEY_1 = "##";//プレースホルダーのセパレーター
    public static String REPLACE_STRING_KEY_2 = "$$";//プレースホルダー
    private static String TAG = "LocaleUtil";
    private static Locale nowLocale;

    /**
     * ロケールクラス初期化（アプリ起動時に言語をセット
     * @param nowLocale 現在のロケール
     */
    public static void initialize(Locale nowLocale){
        LocaleUtil.nowLocale = nowLocale;
    }

    /**
     * アプリケーションコンテキストのセット
     * @param context
     */
    public static void setApplicationContext(Context context){
        LocaleUtil.context = context;
    }

    /**
     * 現在ロケールを取得する。
     *
     * @param context context
     * @return 現在ロケール
     */
    public static Locale getNowLocale(Context context){
        Locale result = Locale.ENGLISH;
        // From API 24 the configuration holds a list of locales, and the first entry is the
        // preferred one. Older releases expose a single field that may be null. English is the
        // fallback on both paths, including an empty list.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = context.getResources().getConfiguration().getLocales();
            if(localeList.size() >0){
                result = localeList.get(0);
            }
        }else{
            result = context.getResources().getConfiguration().locale;
            if(result == null){
                result = Locale.ENGLISH;
            }
        }
        return result;
    }
    /**
     * contextから文字列IDに対応する文言を取得する。
     *
     * @param stringId 文言ID
     * @return 現在設定されている言語による文字列
     */
    public static String getString(int stringId) {
        // Without a stored context this logs an error and returns null instead of throwing, so
        // callers must handle null.
        if (LocaleUtil.context == null) {
            LogUtil.e(TAG, "コンテキストがnull");
            return null;
        }
        return LocaleUtil.context.getString(stringId);
    }

    /**
     * getFormatString()    フォーマット指定付の文字列を元に、フォーマットに従った文字列を取得する。
     * getString()から取得した文字列に対してさらにパラメータからフォーマットを適用させる。
     * @param formatString フォーマット
     * @return 現在設定されている言語によるフォーマッティングした文字列
     */
    public static String getFormatString(String formatString, Object... objs){
        // Formats with the locale given to initialize. If initialize was never called,
        // String.format receives a null locale and applies no localization.
        return String.format(nowLocale,formatString, objs);
    }
}

/*
 * The five level methods pass messages to android.util.Log only while one constant flag is true.
 * multipleBigLog calls Log.d directly to print a long text in chunks.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.util.Log;

public class LogUtil {
    // リリースビルド時には下記フラグをfalseにする
    private static final boolean IS_LOGGABLE = true;

    public static void v(String tag, String msg) {
        if (IS_LOGGABLE) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (IS_LOGGABLE) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (IS_LOGGABLE) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (IS_LOGGABLE) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (IS_LOGGABLE) {
            Log.e(tag, msg);
        }
    }

    public static void multipleBigLog(int logLine,String Tag, String text){
        // 長い文字列を分割して出力する（前回の終端から次の区切りまで）
        for(int i = 0,count =0,start =0; i < logLine+1; i++){
            // Each pass moves the end forward by length/logLine, and the extra pass with the clamp
            // picks up the remainder. Example: length 10 and logLine 3 give the chunks [0,3),
            // [3,6), [6,9) and [9,10).
            count += text.length()/logLine;
            if( text.length() < count){
                count = text.length();
            }
            Log.d(Tag, text.substring(start,count));
            start = count;
        }
    }
}

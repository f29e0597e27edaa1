/*
 * Runs HTTP requests on new background threads and passes their results back through callbacks
 * posted to the main thread's looper. connect sends a POST with the user's identifying headers
 * plus any extra headers from the command. It then parses the body as a JSON array or object, and
 * when the command asks for an update check it feeds the second array element to updateMaster.
 * download sends the same POST but returns raw bytes, while simpleConnect sends a plain GET for
 * raw bytes with no custom headers. One shared instance holds the main-thread handler and the
 * isAlertView flag, which connectFailed sets and the dialog click listener clears.
 */
package jp.co.dorrovo.kisekaejump.global.Network;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NetworkManager.java
 * HTTP通信管理クラス
 *
 */
public class NetworkManager implements DialogInterface.OnClickListener {

    private final static String TAG = "Kise_NetworkManager";

    /**
     * Shared by every request. connectFailed sets it and only onClick clears it, so once a failure
     * has set it, later failures only log until onClick runs.
     */
    private boolean isAlertView = false;


    /**
     * 無効値
     */
    public final static int INVALID_CHECKSUM_VALUE = -999;

    /**
     * インスタンス
     */
    private static NetworkManager instance;

    /**
     * スレッド用ハンドラ
     */
    private Handler handler;

    /**
     * コンストラクタ
     */
    private NetworkManager(){
        // Bound to the main looper, so every task posted from the worker threads runs on the UI
        // thread, whichever thread called the public method.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * インスタンス取得
     * @return NetworkManager
     */
    public static NetworkManager getInstance(){

        // Created on the first call and reused afterwards, so the handler and isAlertView are
        // shared by all callers.
        if(instance == null){
            instance = new NetworkManager();
        }

        return instance;
    }

    /**
     * 接続
     * @param cmd 接続情報
     * @param callback コールバック
     */
    public void connect(final CmdBase cmd, final ResponseCallback callback) {

        // 別スレッドで通信を行う
        new Thread(new Runnable(){
            @Override
            public void run() {
                // A null command is reported directly on the worker thread instead of through the
                // handler. In connect, this is the only path that calls back off the main thread.
                if( cmd == null ) {
                    LogUtil.d(TAG,"connectエラー cmdがnull");
                    if( callback != null ) callback.response(null, true);
                    return;
                }

                HttpURLConnection urlConnection = null;
                String errorString = "";
                try{
                    URL url = new URL(cmd.getURL());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    // Output must be enabled before getOutputStream is called below, otherwise
                    // HttpURLConnection refuses to open the request body.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("X_KISE_UUID", UserData.getInstance().uuid);
                    urlConnection.setRequestProperty("X_KISE_TOKEN", UserData.getInstance().deviceToken);
                    urlConnection.setRequestProperty("X_KISE_APPVERSION", "1.0.18");
                    urlConnection.setRequestProperty("X_KISE_DEVICE", "2");
                    // Extra headers are applied after the fixed ones, so a key equal to a fixed
                    // header name replaces that header's value.
                    Map<String,String> exHeader = cmd.getExtraHeader();
                    if( exHeader != null && exHeader.size() > 0 ) {
                        Set<String> keys = exHeader.keySet();
                        for( String k : keys ) {
                            urlConnection.setRequestProperty(k, exHeader.get(k));
                        }
                    }
                    // The writer uses the platform default charset. Closing it flushes the
                    // parameter string into the request body before the response is requested.
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());

                    // 送信情報
                    outputStreamWriter.write(cmd.getParam());
                    outputStreamWriter.close();

                    // 接続
                    urlConnection.connect();

                    // 接続チェック
                    final int statusCode = urlConnection.getResponseCode();
                    // Only the eight codes listed in errorCheck stop here. Another error status
                    // such as 502 falls through, getInputStream then throws IOException, and the
                    // catch below reports -1 instead of the real code.
                    if( errorCheck(statusCode) ) {
                        LogUtil.d(TAG,"statusCode:"+urlConnection.getResponseCode());
                        if( callback != null ) {
                            // connectFailed runs before the callback in the same main-thread task,
                            // so the alert flag is already set when the caller sees the error.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectFailed(statusCode);
                                    callback.response(null, true);
                                }
                            });
                        }
                        return;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuffer sb = new StringBuffer();
                    String line;
                    // readLine drops line terminators, so a body sent as "[1,\n2]" is joined into
                    // "[1,2]" and its line breaks are lost.
                    while((line = reader.readLine()) != null){
                        sb.append(line);
                    }

                    // The body is kept in errorString so the JSONException handler can log it if
                    // parsing fails.
                    errorString = sb.toString();

                    // An empty body counts as a failure with code -1. This check also guarantees
                    // that the first-character test below has a character to read.
                    if( errorString.length() <= 0 ) {
                        if( callback != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectFailed(-1);
                                    callback.response(null, true);
                                }
                            });
                        }
                        return;
                    }

                    final Object retObj;
                    // The first character alone decides the shape. A body starting with "[" is
                    // parsed as an array and anything else as an object, so an array body with
                    // leading whitespace goes to the JSONObject parser and ends in the
                    // JSONException handler.
                    if(errorString.substring(0, 1).equals("[")){
                        final JSONArray jsonArray = new JSONArray(errorString);

                        // For example, the two-element body [payload, {"master_update_stauts":
                        // [...]}] passes its element at index 1 to updateMaster, and the whole
                        // array is still returned. optJSONObject yields null for a non-object
                        // element, and updateMaster then fails inside its own catch. This call
                        // runs on the worker thread.
                        if( cmd.updateCheck && jsonArray.length() >=2 ) {
                            updateMaster(jsonArray.optJSONObject(1));
                        }

                        retObj = jsonArray;

                    }else{
                        final JSONObject jsonObject = new JSONObject(errorString);

                        // statusエラーチェック
                        if (jsonObject.has("error_stata")) {
                            // An object carrying "error_stata" goes to the callback with isError
                            // true, so the caller can read the server's error data. This path does
                            // not call connectFailed.
                            LogUtil.d(TAG,"error_status:"+jsonObject.optInt("error_stata")+" url:"+urlConnection.getURL().toString());
                            if( callback != null ) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.response(jsonObject, true);
                                    }
                                });
                            }
                            return;
                        }
                        retObj = jsonObject;
                    }

                    // Reached only for a parsed array or for an object without "error_stata".
                    // retObj is final so the posted task can capture it.
                    if( callback != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.response(retObj, false);
                            }
                        });
                    }

                }catch (IOException e){
                    // Covers URL, connection, write and read failures, including getInputStream
                    // throwing for an error status that errorCheck does not list. Each of these
                    // reports -1.
                    LogUtil.d(TAG,e.toString());
                    if( callback != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectFailed(-1);
                                callback.response(null, true);
                            }
                        });
                    }
                }catch (JSONException je) {
                    LogUtil.d(TAG,je.toString());
                    // Logs the URL and raw body so a response that is not valid JSON can be
                    // inspected.
                    LogUtil.d(TAG,"url : "+cmd.getURL()+" errorString : "+errorString);
                    if( callback != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectFailed(-1);
                                callback.response(null, true);
                            }
                        });
                    }
                }finally {
                    // Runs on every path, including the early returns. The posted tasks use only
                    // captured values, so disconnecting before they run does not affect them.
                    if( urlConnection != null ) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * マスターアップデート
     * @param jo JSONObject
     */
    public void updateMaster(JSONObject jo) {
        try {
            // Expects an object whose "master_update_stauts" array holds entries with
            // "updated_at", "master_name" and an optional "checksum".
            JSONArray ja = jo.getJSONArray("master_update_stauts");
            for( int i=0,num=ja.length(); i<num; i++ ) {
                JSONObject data = ja.getJSONObject(i);

                int checksum = INVALID_CHECKSUM_VALUE;
                // isNull is true for a missing key or a JSON null, so {"checksum": null} passes
                // -999 to checkUpdate.
                if( !data.isNull("checksum")) {
                    checksum = data.getInt("checksum");
                }

                // Entries are applied in array order. If an entry throws, the catch ends the loop:
                // entries before it have already reached checkUpdate, and later ones are skipped.
                UserData.getInstance().checkUpdate(
                        data.getString("updated_at")
                        , data.getString("master_name")
                        , checksum
                );
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * データダウンロード
     * @param cmd 接続情報
     * @param callback コールバック
     */
    public void download(final CmdBase cmd, final DownloadResponseCallback callback) {

        // 別スレッドで通信を行う
        new Thread(new Runnable(){
            @Override
            public void run() {
                if( cmd == null ) {
                    LogUtil.d(TAG,"connectエラー cmdがnull");
                    return;
                }

                HttpURLConnection urlConnection = null;
                try{
                    URL url = new URL(cmd.getURL());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("X_KISE_UUID", UserData.getInstance().uuid);
                    urlConnection.setRequestProperty("X_KISE_TOKEN", UserData.getInstance().deviceToken);
                    urlConnection.setRequestProperty("X_KISE_APPVERSION", "1.0.18");
                    urlConnection.setRequestProperty("X_KISE_DEVICE", "2");
                    Map<String,String> exHeader = cmd.getExtraHeader();
                    if( exHeader != null && exHeader.size() > 0 ) {
                        Set<String> keys = exHeader.keySet();
                        for( String k : keys ) {
                            urlConnection.setRequestProperty(k, exHeader.get(k));
                        }
                    }
                    // The request is built the same way as in connect: same fixed headers, extra
                    // headers last, and the parameter string as a POST body.
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());

                    // 送信情報
                    outputStreamWriter.write(cmd.getParam());
                    outputStreamWriter.close();

                    // 接続
                    urlConnection.connect();

                    // 接続チェック
                    final int statusCode = urlConnection.getResponseCode();
                    // The same errorCheck rule applies. An unlisted error status reaches the
                    // generic catch below through getInputStream.
                    if( errorCheck(statusCode) ) {
                        LogUtil.d(TAG,"statusCode:"+urlConnection.getResponseCode());
                        if( callback != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectFailed(statusCode);
                                    callback.response(null, true);
                                }
                            });
                        }
                        return;
                    }

                    // The whole body is buffered in memory and handed to the callback as one byte
                    // array.
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    InputStream is = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int readSize;
                    // read returns -1 at end of stream, and the loop stops on any value that is
                    // not above zero.
                    while( 0 < (readSize = is.read(buffer)) ) {
                        baos.write(buffer, 0, readSize);
                    }

                    if( callback != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // toByteArray runs on the main thread after the read loop has
                                // finished, because the post is made only after the loop ends.
                                callback.response(baos.toByteArray(), false);
                            }
                        });
                    }

                } catch (Exception e) {
                    // Every exception lands here, and this path does not call connectFailed, so
                    // only the status-code path above sets isAlertView.
                    e.printStackTrace();
                    if( callback != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.response(null, true);
                            }
                        });
                    }
                } finally {
                    if( urlConnection != null ) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * データダウンロード
     * @param urlStr URL
     * @param callback コールバック
     */
    public void simpleConnect(final String urlStr, final DownloadResponseCallback callback) {

        // Null and empty URLs are rejected synchronously on the calling thread before any thread
        // is started, so the callback runs on the caller's thread for these inputs.
        if( urlStr == null ) {
            callback.response(null, true);
            return;
        }else if(urlStr.equals("")) {
            callback.response(null, true);
            return;
        }

        // 別スレッドで通信を行う
        new Thread(new Runnable(){
            @Override
            public void run() {

                HttpURLConnection urlConnection = null;

                try{
                    URL url = new URL(urlStr);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // No output is enabled and no custom headers are set, so the request is a bare
                    // GET to urlStr.
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("GET");

                    // 接続
                    urlConnection.connect();

                    // 接続チェック
                    final int statusCode = urlConnection.getResponseCode();
                    // Only the codes listed in errorCheck stop here. Other error statuses throw
                    // from getInputStream and go to the catch below.
                    if( errorCheck(statusCode) ) {
                        LogUtil.d(TAG,"statusCode:"+urlConnection.getResponseCode());
                        if( callback != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectFailed(statusCode);
                                    callback.response(null, true);
                                }
                            });
                        }
                        return;
                    }

                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    InputStream is = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int readSize;
                    // read returns -1 at end of stream and 0 only for a zero-length buffer, so
                    // with this 1024-byte buffer the loop stops only at end of stream.
                    while( 0 <= (readSize = is.read(buffer)) ) {
                        baos.write(buffer, 0, readSize);
                    }

                    if( callback != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The posted task reads baos only after the worker has finished
                                // writing to it.
                                callback.response(baos.toByteArray(), false);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures here are posted to the main thread, and connectFailed is not
                    // called.
                    if( callback != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.response(null, true);
                            }
                        });
                    }
                } finally {
                    if( urlConnection != null ) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 接続失敗処理
     * @param statusCode ステータスコード
     */
    public void connectFailed(int statusCode) {
        // Every call logs the code, including -1 for transport, empty-body and parse failures in
        // connect.
        LogUtil.d(TAG,"connectFailed ステータスコード:"+statusCode);

        // Once the flag is set, repeated calls only log until onClick clears it.
        if( isAlertView ) return;

        isAlertView = true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clears the flag whichever button was pressed, so a later failure can set it again.
        LogUtil.d(TAG,"OK Tapped");
        isAlertView = false;
    }

    /**
     * エラーチェック
     * @param statusCode ステータスコード
     * @return エラーの場合true
     */
    private boolean errorCheck(int statusCode) {

        // For example, 404 returns true and the caller reports it through connectFailed, while 200
        // or 502 returns false and the caller goes on to read the body.
        switch (statusCode) {
            case 400:
            case 401:
            case 402:
            case 403:
            case 404:
            case 500:
            case 503:
            case 504:
                return true;
        }

        return false;
    }
}

/*
 * Runs the app's launch screen: it sets up shared singletons, asks the server whether the service
 * is still running, and then either shows a closing screen or runs a chain of network requests
 * before opening TopActivity. Each request's callback stores its result in a field and starts the
 * next request. The order is version check, membership, news, exams, calendar, top, center and
 * bottom banners, then ranking period. An update prompt or a server-driven dialog can stop the
 * chain partway. complete() is called from both the end of the chain and onResume, and it hands
 * the collected values to TopActivity as intent extras only once.
 */
package jp.co.dorrovo.kisekaejump.global;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Common.ImageManager;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Calendar.CmdGetCalendar;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdMonthlyVerify;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Exam.CmdExamArrivals;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewsList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdRankingList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Util.ExternalSchemeUtil;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.SocialShares;
import jp.co.dorrovo.kisekaejump.global.Widget.Music.MusicPlayActivity;
import jp.co.dorrovo.kisekaejump.global.Widget.WidgetDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold one boot run's results. onCreate resets most of them to null or false, and each
 * request callback fills one of them in.
 */
public class BootActivity extends Activity {
    private static final String TAG = "Kise_BootActivity";

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, where the grant
     * results are never read, so the chain goes on whether or not the permission was granted.
     */
    static private final int REQUEST_CODE_PERMISSION = 11001;
    /**
     * complete() reads null here to mean the news callback has not run yet; its error path stores
     * an empty array instead of null.
     */
    private JSONArray newsArray;
    /**
     * Holds the whole response object, keyed by "cat0", "cat1" and "cat2", not an array.
     * complete() waits on it being non-null.
     */
    private JSONObject topBannerArray;
    /**
     * Stays null if the center banner response fails to parse; toMainView then leaves out its
     * extra.
     */
    private JSONArray centerBannerArray;
    private JSONArray bottomBannerArray;
    /**
     * Written last in the chain; since the requests run one after another, a non-null value means
     * every earlier callback has finished.
     */
    private String rankingPeriod;
    /**
     * Set when UserData.initialize reports true, and passed to TopActivity as "isFirst".
     */
    private boolean isFirst;
    /**
     * Set by the exam request, and may be cleared later by the banner request when the "cat2"
     * banner entry is missing or empty.
     */
    private boolean isExamExist;
    /**
     * Stays null only if the calendar request succeeds without a usable "calendar" key; toMainView
     * then sends no "calendarDic" extra.
     */
    private JSONObject calendarDic;

    /**
     * Both default to true and are replaced in connectCenterBannerList using the server time, so a
     * failed or unparseable center banner request sends true to TopActivity.
     */
    public boolean isStopBilling = true;
    public boolean isAfterLastYear = true;

    /**
     * Set in judgeFirstView from UserData.checkStopBilling on the server time; the screen to show
     * is chosen by checkEndOfService instead.
     */
    private boolean isEndOfService = true; // サービス終了表示

    /**
     * Lets complete() hold the move to TopActivity while paused; onResume clears it and calls
     * complete() again.
     */
    private boolean isBackground = false;

    /**
     * Set inside the synchronized block in complete() so TopActivity is started at most once per
     * instance.
     */
    private boolean isCompleted = false;

    ///////////////////////////
    // アクティビティ制御
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Set before the chain can finish, so a complete() call from a callback while paused
        // returns early.
        isBackground = true;
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onResume() {
        super.onResume();
        isBackground = false;
        // Covers the case where the chain finished while the activity was paused. On the first
        // resume the fields are still null and complete() just returns.
        this.complete();
    }
    @Override
    public void onRestart() {
        super.onRestart();
    }
    ///////////////////////////

    // アクティビティ作成
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //----------------------------------------------
        // バックグランドからの再開
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // This check is reached only when the launch intent brought an existing task to the
            // front. An open music player is told by broadcast to close.
            if (MusicPlayActivity.isActive) {
                LogUtil.d(TAG, "onCreate()  バックスタック上にMusicPlayActivityが開かれているので閉じる");
                sendBroadcast(new Intent("jp.co.dorrovo.kisekaejump.global.music.widget.musicplayactivity.close"));
            }

            // When the main screen already exists, this instance closes without setting a layout
            // or starting any requests.
            if (TopActivity.isActive) {
                finish();
                return;
            }
        }
        //----------------------------------------------

        //----------------------------------------------
        // アクティビティ初期化
        setContentView(R.layout.activity_boot);
        // Moves the device from the test messaging topic to the regular one on every launch.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("kisekaetest");
        FirebaseMessaging.getInstance().subscribeToTopic("kisekae");
        // Portrait is forced here; showEndOfServiceImage still swaps width and height in case the
        // metrics come back as landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // コンテキストを設定する
        FileLoader.getInstance().setContext(getApplicationContext());
        // アプリケーションコンテキストを設定する
        WidgetDataManager.getInstance().setApplicationContext(getApplicationContext());
        // Reset so complete() cannot see values from an earlier run on this instance; it treats
        // null as "not loaded yet".
        newsArray = null;
        topBannerArray = null;
        centerBannerArray = null;
        bottomBannerArray = null;
        rankingPeriod = null;
        isFirst = false;
        isExamExist = false;

        // 現在使用しているロケール情報を保持しておく
        LocaleUtil.setApplicationContext(getApplicationContext());
        // LocaleUtil gets the application context first, and is then initialised with the current
        // locale.
        LocaleUtil.initialize(LocaleUtil.getNowLocale(this));

        // ユーザーデータの初期化および起動チェック
        if(UserData.getInstance().initialize(getApplicationContext())){
            // UserData.initialize must run before the later UserData calls in this method and in
            // the callbacks.
            isFirst = true;
        }
        // Runs on every launch, whether or not this is the first start.
        UserData.getInstance().initTouchDate();// 起動検知のクリア
        // 画面幅を設定
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        LogUtil.i( "利用端末の解像度は", String.format( "横解像度 == %d , 縦解像度 == %d", width, height ) );
        // The raw pixel size is stored in UserData for other screens to use.
        UserData.getInstance().setScreen(width, height);
        //----------------------------------------------

        // ロゴ画像表示など後続の処理を実施
        judgeFirstView();
    }

    /**
     * Any result for the storage request continues boot the same way, without checking
     * grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.d(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                checkServerVersion();
                break;
        }
    }

    /**
     * Below API level M, or when write access is already granted, the version check starts right
     * away. Otherwise it starts from onRequestPermissionsResult.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_CODE_PERMISSION);

        } else {
            checkServerVersion();
        }
    }


    /**
     *サーバー通信 CmdNewsList
     */
    public void checkServerVersion(){
        // ニュース取得
        CmdNewsList cmd = new CmdNewsList();
        // Reads element 1 of the response as an object with "version", "dialog", "reset", "title"
        // and "message". On error or a JSON failure, boot carries on to the membership check.
        NetworkManager.getInstance().connect(cmd,new ResponseCallback() {
            @Override
            public void response(Object cmdResult, boolean error)  {
                // 通信結果を設定
                if (error == true) {
                    LogUtil.d(TAG, "connectNews error = true");
                } else {
                    try {
                        LogUtil.d(TAG, "checkSeverVersion " + cmdResult.toString());
                        // Element 1 holds the server metadata; element 0 is the news list that
                        // connectNews reads later.
                        String lastestVersion = ((JSONArray) cmdResult).getJSONObject(1).getString("version");
                        LogUtil.d(TAG, "checkSeverVersion lastestVersion : " + lastestVersion);
                        // A newer server version shows the forced update screen and returns, so no
                        // later request runs.
                        if (compareVersion(lastestVersion)) {
                            showUpdateDialog();
                            return;
                        }

                        // dialog == 1 shows a server message and stops the chain here. "reset" ==
                        // 1 makes its button close the app; otherwise the button resumes at
                        // connectMonthlyMember.
                        if(((JSONArray) cmdResult).getJSONObject(1).getInt("dialog") == 1) {
                            if(((JSONArray) cmdResult).getJSONObject(1).getInt("reset") == 1) {
                                showAppAwakeDialog(((JSONArray) cmdResult).getJSONObject(1).getString("title"),
                                                    ((JSONArray) cmdResult).getJSONObject(1).getString("message"), true);
                            } else {
                                showAppAwakeDialog(((JSONArray) cmdResult).getJSONObject(1).getString("title"),
                                                    ((JSONArray) cmdResult).getJSONObject(1).getString("message"), false);
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached after a request error, a JSON failure, or a response that needs neither
                // the update screen nor a dialog.
                connectMonthlyMember();
            }
        });
    }

    /**
     * Compares dotted versions part by part, numerically, against the hard-coded current version,
     * and returns true only if the server's is newer. Example: "1.0.20" gives 1 = 1, 0 = 0, then
     * 20 > 18, so it returns true; "1.0.9" gives 9 < 18, so it returns false.
     */
    private boolean compareVersion(String lastestVersion) {
        String[] latestVersion = lastestVersion.split("\\.");
        // The app's own version is fixed here, not read from the package, so this string must be
        // changed with each release.
        String[] currentVersion = "1.0.18".split("\\.");
        int latestMajor, currentMajor;

        // Exactly three parts are read from each string. A part is compared only when all earlier
        // parts were equal, so a higher major version wins whatever the minor value.
        for(int i = 0 ; i < 3 ; i ++){
            latestMajor = Integer.valueOf(latestVersion[i]);
            currentMajor = Integer.valueOf(currentVersion[i]);
            LogUtil.d(TAG, "compareVersion\nLatest Version " + latestMajor + "\ncurrentVersion Version == " + currentMajor);

            if(latestMajor > currentMajor) {
                return true;
            }
            else if(latestMajor < currentMajor) {
                return false;
            }
        }
        // Equal versions fall through all three parts and count as not newer.
        return false;
    }

    /**
     *サーバー通信 CmdMonthlyVerify
     */
    private void connectMonthlyMember()
    {
        LogUtil.d("BootActivity : ", "会員か調べる");

        // 月額会員判定
        CmdMonthlyVerify cmd = new CmdMonthlyVerify();
        // Each of the three paths below calls connectNews exactly once: request error, non-zero
        // "result", or after the member flag is read.
        NetworkManager.getInstance().connect(cmd, new ResponseCallback( ) {
            @Override
            public void response(Object cmdResult, boolean error) {

                // 通信結果を設定
                if( error == true )
                {
                    LogUtil.d("Kise_BootActivity", "connectMonthlyMember エラー");
                    connectNews();
                }
                else
                {
                    try{ // 通信結果を確認
                        JSONArray data = (JSONArray)cmdResult;
                        JSONObject dataset = data.getJSONObject(0);
                        // A non-zero "result" leaves the stored monthly-course flag unchanged.
                        if(dataset.getInt("result") != 0){
                            connectNews();
                            LogUtil.d("BootActivity", "CmdMonthlyVerify エラー");
                            return ;
                        }

                            // レスポンスを確認
                            if( dataset.getString("product_id").equals("")   ) {   // 非会員
                                // An empty "product_id" means no active subscription; any other
                                // value marks the user as a monthly member.
                                UserData.getInstance().setMonthlyCourseFlag(false);
                                LogUtil.d("BootActivity", "会員:NO");
                            }else{
                                // 会員
                                UserData.getInstance().setMonthlyCourseFlag(true);
                                LogUtil.d("BootActivity", "会員:YES");
                            }

                    } catch( JSONException e ) {
                        e.printStackTrace();
                    }
                    // Also runs when a JSON key is missing, in which case the flag keeps its
                    // earlier value.
                    connectNews();
                }
            }
        });
    }

    /**
     *サーバー通信 CmdNewsList
     */
    private void connectNews()
    {
        // 経過ロギング
        LogUtil.d( "BootActivity : ", "ニュース取得開始" );


        // ニュース取得
        CmdNewsList cmd = new CmdNewsList();
        // Sends the same news command as checkServerVersion, this time keeping element 0 as the
        // news list and element 1's "server_time".
        NetworkManager.getInstance().connect(cmd,new ResponseCallback() {
            @Override
            public void response(Object cmdResult, boolean error)  {
                // 通信結果を設定
                if( error == true ) {
                    LogUtil.d("Kise_BootActivity", "connectNews error = true");
                    // Storing an empty array on error, not null, lets complete() count this step
                    // as done.
                    newsArray = new JSONArray();
                }
                else
                {
                    // optJSONArray gives null, not an exception, when element 0 is missing or not
                    // an array.
                    newsArray = ((JSONArray)cmdResult).optJSONArray(0);
                    try {
                        String time = ((JSONArray)cmdResult).getJSONObject(1).getString("server_time");

                        // The server clock, not the device clock, is stored as the current time.
                        UserData.getInstance().setNowTime(time);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogUtil.d("Kise_BootActivity", "connectNews " + cmdResult.toString());
                }
                // 次の処理に進む
                connectExamGetArrivals();
            }
        });
    }

    /**
     * 配信中の検定ゲットおよび配信チェック
     */
    private void connectExamGetArrivals(){
        // 経過ロギング
        LogUtil.d("BootActivity : ", "検定データ取得");

        // 配信中検定データの初期化を行う
        UserData.getInstance().examData = new JSONArray();

        // コマンドを構築
        CmdExamArrivals cmd = new CmdExamArrivals();
        // Requests the list form of exam arrivals. examData was cleared before the request, so a
        // failure leaves it empty instead of stale.
        cmd.setList();
        // ネットワークにリクエストをかけ、コールバックを設定
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object cmdResult, boolean error) {
                // 配信中の検定ゲットおよび配信チェックのレスポンスが返ってきた時の処理
                if (error == true) {
                    // 通信に失敗
                    LogUtil.d("Kise_BootActivity", "connectExamGetArrivals error = true");
                    // All three outcomes (request error, zero exams, or exams found) reach
                    // connectCalendar below.
                    isExamExist = false;

                } else {
                    // 通信に成功
                    LogUtil.d("Kise_BootActivity", "connectExamGetArrivals " + cmdResult.toString());
                    int examNum = 0;
                    try {
                        // If "num" cannot be read, examNum stays 0 and the response is treated as
                        // having no exams.
                        examNum = ((JSONArray)cmdResult).getJSONObject(0).getInt("num");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogUtil.d("BootActivity", String.format("配信中の検定数 = %d", examNum));
                    if (examNum > 0) {
                        isExamExist = true;

                        // 配信中の検定があった場合はデータを取得し保持しておく
                        try {
                            // The exam list is stored on the shared UserData singleton for later
                            // screens, not passed in the intent.
                            UserData.getInstance().examData = ((JSONArray)cmdResult).getJSONObject(0).getJSONArray("list");
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        isExamExist = false;
                        UserData.getInstance().examData = new JSONArray();
                    }

                }

                // 次の処理に進む
                connectCalendar();
            }
        });
    }

    private void connectCalendar() {
        CmdGetCalendar cmd = new CmdGetCalendar();
        // The calendar is optional: a missing "calendar" key throws, is caught, and the chain goes
        // on without it.
        NetworkManager.getInstance().connect(cmd,new ResponseCallback() {
            @Override
            public void response( Object cmdResult, boolean error )
            {
                // Used only for the log line below.
                boolean isHasCalendar = false;
                String targetKey = "calendar";

                // 通信結果を設定
                if( error == true )
                {
                    // On request error an empty object is stored, so TopActivity still gets a
                    // "calendarDic" extra.
                    calendarDic = new JSONObject();
                }
                else
                {
                    // calendarがない場合にはエラーにならないように対応
                    try {
                        // getString on a nested object returns its JSON text, so a non-empty
                        // calendar object passes this test before it is read as an object.
                        if (((JSONArray) cmdResult).getJSONObject(0).getString(targetKey).length() > 0) {
                            calendarDic = ((JSONArray) cmdResult).getJSONObject(0).getJSONObject("calendar");
                            LogUtil.d("Kise_BootActivity", "calendarDic = " + calendarDic.toString());
                            isHasCalendar = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.d("BootActivity", "カレンダー取得 : " + String.valueOf(isHasCalendar));

                // 次の処理に進む
                connectBannerList();
            }
        });
    }

    /**
     *サーバー通信 CmdBannerList
     */
    private void connectBannerList()
    {
        // バナーリスト取得
        CmdBannerList cmd = new CmdBannerList();
        // This request starts an image download for the first file of each banner slot and checks
        // that an exam banner exists. "cat2" is checked only while isExamExist is true.
        NetworkManager.getInstance().connect(cmd,new ResponseCallback() {
            @Override
            public void response( Object cmdResult, boolean error )
            {
                // 通信結果を設定
                topBannerArray = null ;
                // An empty object on error still lets complete() go ahead, with no banners.
                if( error == true )
                {
                    topBannerArray = new JSONObject();
                }
                else
                {
                    topBannerArray = (JSONObject)cmdResult;
                    LogUtil.d("Kise_BootActivity", "topBannerArray = " + topBannerArray.toString());

                    // バナー画像保持処理
                    try {
                            // Slots "cat0" and "cat1" share one try block, so a missing "cat0"
                            // also skips the "cat1" download.
                            if (topBannerArray.getJSONObject("cat0").getString("file") != null) {
                                CmdBannerImg img = new CmdBannerImg();
                                String params = topBannerArray.getJSONObject("cat0").getJSONArray("file").getString(0);
                                LogUtil.d("Kise_BootActivity", topBannerArray.getJSONObject("cat0").getJSONArray("file").getString(0));
                                img.setParam(params);
                                // Starts the image download ahead of time through ImageManager;
                                // the null and false arguments are passed through unchanged.
                                ImageManager.getInstance().imageOfURL(params, img, null, false);
                            }
                        if (topBannerArray.getJSONObject("cat1").getJSONArray("file") != null) {
                            CmdBannerImg img = new CmdBannerImg();
                            String params = topBannerArray.getJSONObject("cat1").getJSONArray("file").getString(0);
                            img.setParam(params);
                            ImageManager.getInstance().imageOfURL(params, img, null, false);

                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // An exam counts as shown only if a "cat2" banner with at least one file
                    // exists. Any missing part, or a JSON exception, clears isExamExist before it
                    // is sent to TopActivity.
                    if(isExamExist){
                        try{
                            if(topBannerArray.getJSONObject("cat2") != null){
                                if(topBannerArray.getJSONObject("cat2").length() > 0){
                                    if(topBannerArray.getJSONObject("cat2").getJSONArray("file") != null){
                                        if(topBannerArray.getJSONObject("cat2").getJSONArray("file").length() > 0){
                                            CmdBannerImg img = new CmdBannerImg();
                                            String params = topBannerArray.getJSONObject("cat2").getJSONArray("file").getString(0);
                                            img.setParam(params);
                                            ImageManager.getInstance().imageOfURL(params, img, null, false);

                                        } else {// cat2のfileが存在しなかった場合→isExamExist=false
                                            isExamExist = false;
                                        }
                                    } else {// cat2のfileが存在しなかった場合→isExamExist=false
                                        isExamExist = false;
                                    }
                                } else {// cat2が存在しなかった場合→isExamExist=false
                                    isExamExist = false;
                                }
                            } else {// cat2が存在しなかった場合→isExamExist=false
                                isExamExist = false;
                            }
                        }catch (JSONException e) {
                            isExamExist = false;
                            e.printStackTrace();
                        }
                    }
                }
                // 次の処理に進む
                connectCenterBannerList();
            }
        });
    }

    private void connectCenterBannerList() {
        // バナーリスト取得
        CmdBannerList cmd = new CmdBannerList();
        // The "new" flag selects the center banner set; judgeFirstView sends this same command
        // only to read the server time.
        cmd.setNewFlag();
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object cmdResult, boolean error) {
                // 通信結果を設定
                if (error == true) {
                    // 失敗
                    centerBannerArray = new JSONArray();

                } else {
                    // 成功
                    LogUtil.d("Kise_BootActivity", "connectCenterBannerList\ndata = " + cmdResult);
                    try {
                        // Element 0 is the banner list and element 1 holds "server_time".
                        centerBannerArray = ((JSONArray) cmdResult).getJSONArray(0);
                        LogUtil.d("Kise_BootActivity", "connectCenterBannerList\ncenterBannerArray = " + centerBannerArray);
                        // scheduleの制御
                        String serverTime = ((JSONArray) cmdResult).getJSONObject(1).getString("server_time");
                        // Both schedule flags are worked out from the server time, not the device
                        // clock, and are sent to TopActivity as extras.
                        isStopBilling = UserData.getInstance().checkStopBilling(serverTime);
                        isAfterLastYear = UserData.getInstance().cheakAfterLastYear(serverTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 次の処理に進む
                connectBottomBannerList();
            }
        });
    }

    private void connectBottomBannerList() {
        // バナーリスト取得
        CmdBannerList cmd = new CmdBannerList();
        // The bottom flag selects the third banner set.
        cmd.setBottomFlag();
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object cmdResult, boolean error) {
                // 通信結果を設定
                if (error == true) {
                    // 失敗
                    bottomBannerArray = new JSONArray();

                } else {
                    // 成功
                    LogUtil.d("Kise_BootActivity", "connectBottomBannerList\ndata = " + cmdResult);
                    // Catches every Exception, including a failed cast, and falls back to an empty
                    // list, so this step always stores a non-null value.
                    try {
                        bottomBannerArray = ((JSONArray) cmdResult).getJSONArray(0);
                        LogUtil.d("Kise_BootActivity", "connectBottomBannerList\nbottomBannerArray = " + bottomBannerArray);
                    } catch (Exception e) {
                        bottomBannerArray = new JSONArray();
                        e.printStackTrace();
                    }
                }

                // 次の処理に進む
                connectRankingPeriod();
            }
        });
    }

    /***********************************************
     *サーバー通信 CmdRankingList 期間データの取得
     */
    private void connectRankingPeriod() {
        // A response with fewer than three elements, or a request error, leaves the period as an
        // empty string.
        CmdRankingList cmd = new CmdRankingList();
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {

            @Override
            public void response(Object cmdResult, boolean error) {

                // Set to "" before any parsing, so the value is never null after this callback.
                // That is the signal complete() waits for.
                rankingPeriod = "";
                if (error == true || ((JSONArray) cmdResult).length() < 3) {
                    rankingPeriod = "";
                } else {
                    try {
                        // The period is read from the third element, index 2. Example: a response
                        // of length 2 fails the length check and gives "".
                        if (((JSONArray) cmdResult).getJSONObject(2).getString("period") != null) {
                            rankingPeriod = ((JSONArray) cmdResult).getJSONObject(2).getString("period");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every path just before complete(), so menu update data is loaded before
                // TopActivity opens.
                UserData.getInstance().loadMenuNewUpdate();
                // 次の処理へ
                complete();
            }
        });
    }

    /**
     * Several paths call this: onResume, the end of the request chain, and again on every later
     * resume. It goes to TopActivity only when newsArray, topBannerArray and rankingPeriod have been
     * set by their callbacks (each callback sets its value on error too), the activity is in the
     * foreground, and it has not already done so. If the chain finishes while paused, nothing
     * happens until the next onResume calls this again.
     */
    private void complete() {
        // Locking on the activity makes the isCompleted check and set one step, so two calls from
        // the callback and from onResume cannot both start TopActivity.
        synchronized(this) {
            // すべての非同期処理の終了を確認
            if (newsArray == null) { return; }
            // The center and bottom banner fields are not checked here. They are set earlier in
            // the same chain, before rankingPeriod is written.
            if (topBannerArray == null) { return; }

            if (rankingPeriod == null) {
                return;
            }

            // バックグランドの不要な処理を避ける
            if (isBackground) {
                return;
            }
            //----------------------------------------------

            // 既にアクティビティが起動している
            if (isCompleted) {
                return;
            }
            // Set before toMainView runs, so a second call returns even if startActivity is slow.
            isCompleted = true;

            // Runs while the lock is held; toMainView starts TopActivity and finishes this
            // activity.
            this.toMainView();
        }
    }

    private void toMainView() {
        Intent intent;
        // A "url_scheme" extra on the launch intent is turned into an Intent and stored on
        // UserData, not passed to TopActivity.
        String urlScheme = getIntent().getStringExtra("url_scheme");
        if ( urlScheme != null) {
            UserData.getInstance().schemeIntent = ExternalSchemeUtil.createIntentFromScheme(getApplicationContext(), urlScheme);
        }

        // Intentのセットアップ
         intent = new Intent(getApplication(), TopActivity.class);

        // 引数をメインに渡す
        // JSONArray→Stringへの変換を行う
        if(newsArray !=null){
            // JSON values are sent as strings, and TopActivity must parse them again. Null fields
            // are logged and their extras left out.
            intent.putExtra("newsArray", newsArray.toString());
        }else{
            LogUtil.d("Kise_BootActivity", "newsArrayがnullです");
        }
        if(topBannerArray !=null){
            intent.putExtra("topBannerArray", topBannerArray.toString());
        }else{
            LogUtil.d("Kise_BootActivity", "topBannerArrayがnullです");
        }

        if(centerBannerArray != null){
            intent.putExtra("centerBannerArray", centerBannerArray.toString());
        }
        else{
            LogUtil.d("Kise_BootActivity", "centerBannerArrayがnullです");
        }

        if(bottomBannerArray != null){
            intent.putExtra("bottomBannerArray", bottomBannerArray.toString());
        }else{
            LogUtil.d("Kise_BootActivity", "bottomBannerArrayがnullです");
        }
        // The primitive flags and rankingPeriod are always sent, even when their requests failed.
        intent.putExtra("isStopBilling", isStopBilling);
        intent.putExtra("isAfterLastYear", isAfterLastYear);
        intent.putExtra("isFirst",isFirst);
        intent.putExtra("isExamExist",isExamExist);
        intent.putExtra("rankingPeriod", rankingPeriod);
        // Only calendarDic has no log line when it is null.
        if(calendarDic != null) {
            intent.putExtra("calendarDic", calendarDic.toString());
        }
        // With FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, the task is reset when TopActivity is brought
        // to the front from a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // メイン画面へ移行
        startActivity(intent);

        LogUtil.d(TAG, "------BootActivity : isFinishing " + String.valueOf(isFinishing()));
        // finish() is skipped if the activity is already finishing; the fade animation below is
        // still set.
        if(!isFinishing()){
            // 自画面を終了
            finish();
        }

        // 終了演出
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in_back);
    }

    /**
     * First request of the boot. The server time it returns decides which screen appears, and only
     * the still-in-service case goes on to the permission check and the rest of the chain.
     */
    private void judgeFirstView() {
        // バナーリスト取得（サーバー時刻の確認）
        CmdBannerList cmd = new CmdBannerList();
        // Same center banner command as connectCenterBannerList, used here only for element 1's
        // "server_time".
        cmd.setNewFlag();
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object cmdResult, boolean error) {

                // 通信結果を設定
                if (error == false) {
                    try {
                        String serverTime = ((JSONArray) cmdResult).getJSONObject(1).getString("server_time");
                        isEndOfService = UserData.getInstance().checkStopBilling(serverTime);
                        // The switch covers all three enum values. On a request error or a JSON
                        // failure no case runs, so no screen is added and no further request
                        // starts.
                        EndOfServiceState state = checkEndOfService(serverTime);
                        switch (state) {
                            // The logo is added before the permission prompt, so it shows during
                            // the request chain.
                            case STILL_IN_SERVICE:
                                showLogoSplash();
                                checkPermission();
                                break;
                            case END_OF_SERVICE:
                                showEndOfServiceImage();
                                break;
                            case COMPLETELY_CLOSED:
                                showCompletelyClosed();
                                break;
                        }
                    } catch (JSONException e) {
                    }

                }
            }
        });
    }

    /**
     * Sorts the server time against two fixed cutoffs. Times before the first are in service,
     * times before the second show the end-of-service image, and the rest are closed.
     */
    private EndOfServiceState checkEndOfService(String nowDateString) {
        // The pattern must match the server's "server_time" text; SimpleDateFormat parses it in
        // the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Starts as COMPLETELY_CLOSED, so a time that fails to parse shows the closed screen.
        EndOfServiceState returnState = EndOfServiceState.COMPLETELY_CLOSED;
        try {
            Date nowDate = format.parse(nowDateString);
            Date endTime1 = format.parse("2022-01-22 00:00:00"); // サービス終了日
            Date endTime2 = format.parse("2022-03-01 00:00:00");

            // A server time exactly equal to the first cutoff compares as 0, not below 0, and so
            // gives END_OF_SERVICE.
            if (nowDate.compareTo(endTime1) < 0) {
                returnState = EndOfServiceState.STILL_IN_SERVICE;
            } else if (nowDate.compareTo(endTime2) < 0) {
                returnState = EndOfServiceState.END_OF_SERVICE;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return returnState;
    }

    /**
     * The three screens judgeFirstView can pick from the server time.
     */
    private enum EndOfServiceState {
        STILL_IN_SERVICE,   //サービス提供中
        END_OF_SERVICE,     //サービス終了時点
        COMPLETELY_CLOSED   //サービス閉鎖時点
    }

    /**
     * Sizes the logo against a 320-pixel-wide baseline and centers it in the boot layout.
     */
    private void showLogoSplash() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_boot);

        ImageView splashView = new ImageView(this);
        splashView.setBackgroundResource(R.drawable.splash_logo);

        // Example: a 1080-pixel-wide screen gives a scale of 1080 / 320 = 3.375, so the logo
        // height is (int)(80 × 3.375) = 270 pixels.
        float density = ((float) getResources()
                .getDisplayMetrics().widthPixels) / 320.f;
        // ImageUtil.getWidthKeepAspectRatio gives the base width for a base height of 80, from the
        // 480 and 303 values it is passed; that width is then scaled like the height.
        int boderWidth = (int) ImageUtil.getWidthKeepAspectRatio( 80, 480, 303 );
        int width = (int) (boderWidth * density);
        int height = (int) (80 * density);

        // 表示サイズ調整
        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(width, height);
        lp.gravity = Gravity.CENTER;

        splashView.setLayoutParams(lp);
        layout.addView(splashView);
    }

    /**
     * Picks one of three closing images by screen size and shape, and fills the boot layout with
     * it.
     */
    private void showEndOfServiceImage() {
        // Width and height are swapped when the metrics are landscape, so the ratio below is
        // always long side over short side.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        // 縦横判定
        if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
            width = getResources().getDisplayMetrics().heightPixels;
            height = getResources().getDisplayMetrics().widthPixels;
        }

        // Despite its name, this is an aspect ratio. Example: 1080 × 2340 gives about 2.17 and
        // uses the medium image; 1080 × 1920 gives about 1.78 and uses the small one.
        float density = ((float) height / (float) width);

        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_boot);
        ImageView splashView = new ImageView(this);

        // A smallest width of 600 dp or more picks the large image before the ratio is checked.
        if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            splashView.setBackgroundResource(R.drawable.o_kisekaejump_close_screen_l);
        } else if (density >= 2) {
            splashView.setBackgroundResource(R.drawable.o_kisekaejump_close_screen_m);
        } else {
            splashView.setBackgroundResource(R.drawable.o_kisekaejump_close_screen_s);
        }

        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        splashView.setLayoutParams(lp);
        layout.addView(splashView);
    }

    /**
     * Fills the boot layout with plain black and starts no requests, so the app stays on this
     * screen.
     */
    private void showCompletelyClosed() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_boot);

        ImageView splashView = new ImageView(this);
        splashView.setBackgroundColor(Color.BLACK);

        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        splashView.setLayoutParams(lp);
        layout.addView(splashView);

    }

    /**
     * Clears the boot layout, including the logo, and inflates the forced update screen in its
     * place. The request chain has already stopped.
     */
    private void showUpdateDialog() {
        //------------ アップデートチェック ----------------//
        LogUtil.d("アップデートチェック", "アップデートしてください。");
        LinearLayout layout = (LinearLayout)findViewById( R.id.activity_boot );
        layout.removeAllViews();
        getLayoutInflater().inflate( R.layout.activity_fource_updete, layout );

        Button button;
        // Only the pressed-state tint is set here; the tap itself is handled by
        // pushAcceptUpdateButton.
        button = (Button)findViewById(R.id.YesButton);
        button.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
        //-----------------------------------------------//
    }

    /**
     * Public with a single View parameter, the form that Android's XML onClick binding needs;
     * nothing in this class registers it as a listener.
     */
    public void pushAcceptUpdateButton( View v ) {
        switch( v.getId() ) {
            case R.id.YesButton:
                SocialShares sShares = new SocialShares( this );
                // Passes this app's own package name to SocialShares.execPlayApp, then finishes,
                // so boot does not continue.
                sShares.execPlayApp(getPackageName());
                finish();
                break;
        }
    }

    /**
     * Swaps the boot layout for a server-supplied title and message. reset decides whether the
     * button ends the app or resumes boot.
     */
    private void showAppAwakeDialog(String title, String message, Boolean reset) {
        LogUtil.d(TAG, "起動ダイアログ");
        // Declared final so the click listener below can clear it.
        final LinearLayout layout = (LinearLayout)findViewById( R.id.activity_boot );
        layout.removeAllViews();
        getLayoutInflater().inflate(R.layout.app_awake_dialog, layout);

        Button button = (Button)findViewById(R.id.awake_dialog_Button);
        button.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        TextView titleTextView;
        titleTextView = (TextView)findViewById(R.id.awake_dialog_title);
        // Only "<br>" markup is handled; the text is otherwise shown as plain text, not rendered
        // as HTML.
        titleTextView.setText(setHtmlFormerText(title));

        TextView messageTextView;
        messageTextView = (TextView)findViewById(R.id.awake_dialog_text);
        messageTextView.setText(setHtmlFormerText(message));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When resetting, the activity just finishes, with no further requests.
                if(reset) {
                    finish();
                } else {
                    // The dialog is removed and the logo shown again before boot resumes.
                    layout.removeAllViews();
                    showLogoSplash();
                    // Resumes at the membership step, skipping the version check that showed this
                    // dialog.
                    connectMonthlyMember();
                }
            }
        });

    }

    /**
     * Turns each exact "<br>" into a newline; "<BR>" and "<br/>" stay as they are. Example:
     * "A<br>B" becomes "A", a newline, then "B".
     */
    private String setHtmlFormerText(String message) {
        LogUtil.d(TAG, message + "");
        // replaceAll treats "<br>" as a regular expression, and it matches only that literal text
        // because it contains no special characters.
        String text = message.replaceAll("<br>", "\n");
        return text;
    }
}

package jp.co.dorrovo.kisekaejump.global.Mypage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.AutoSubscriptions.AutoSubscriptionsDialog;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.ConfirmTermsOfServicePopView;
import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Calendar.CmdGetCalendar;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Mypage.CmdMypageData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdSetList;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Payment.PaymentPlugin;
import jp.co.dorrovo.kisekaejump.global.Payment.PurchaseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.NetWorkCheck;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.View.CopyrightView;
import jp.co.dorrovo.kisekaejump.global.View.MusicWidgetItemViewAdapter;
import jp.co.dorrovo.kisekaejump.global.Widget.Music.SelectMusicWidgetActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * menuView is not declared in this class and is inherited; it is created, destroyed and notified
 * from several lifecycle methods below.
 */
public class MyPageActivity extends BaseActivity {

    public static final String TAG ="MyPageActivity";

    //ウィンドウマネージャ
    private WindowManager wm;
    /**
     * Shared by the spinner and the restore overlay: restoreMembership overwrites its size and
     * position for each view it adds, and connectMypageData adds the spinner with whatever values
     * it holds at that moment, which onCreate and the end of restoreMembership both leave at the
     * 50*screenRate square.
     */
    private WindowManager.LayoutParams windowParams;

    private TextView attrText01, attrText02, attrText03;
    private TextView courseText01, courseText02;
    /**
     * Course label shown by setTopText; connectMypageData resets it to the none string before each
     * fetch and replaces it with the plan's comment only when the response has a product_id and
     * UserData reports a member.
     */
    private String courseName;
    private DisplayMetrics metrics;

    /**
     * Spinner added straight to the WindowManager rather than to the layout, so it has to be
     * removed explicitly in connectFinish, onPause or onBackPressed; some of those paths set it to
     * null, so code that touches it checks for null first.
     */
    private ProgressBar progresBar;
    private View blackBackBg;
    private RecyclerView.OnItemTouchListener musicWidgetTouchListener;

    /**
     * Width in pixels divided by 320; on a 1080-pixel-wide screen this is 3.375, so the 50-unit
     * spinner becomes (int)(50*3.375) = 168 pixels square.
     */
    private float screenRate; //横幅320基準の画面倍率

    //選択済みアイテム
    private int selectMax;                        //獲得数
    /**
     * Count of non-empty product IDs among the selectMax slots; createAttributedText shows
     * selectMax - selectNum as the number of slots still free.
     */
    private int selectNum;                        //選択数
    /**
     * Cursor of connectSelectedContent's request loop over selectProductIdAry; connectMypageData
     * resets it to 0 before each fetch.
     */
    private int selectIndex;
    /**
     * Set-list objects gathered by connectSelectedContent, at most one per filled slot;
     * connectMypageData replaces it with a new empty array and collectionView(1) passes it to
     * MyPageUseItemAdapter.
     */
    private JSONArray selectItemAry;

    //カレンダー
    private JSONObject calendarDic;                        //カレンダーデータ
    /**
     * Calendar entries (JSON objects carrying product_id and title) kept up to the first one with
     * an empty product_id; both calendar request loops index into it with calendarIndex.
     */
    private JSONArray calendarProductIdAry;    //カレンダー商品IDリスト
    /**
     * Inner first array of the most recent set-list response; overwritten for each calendar
     * product in turn.
     */
    private JSONArray calendarSetListAry;        //モバマリSetListデータ
    /**
     * Replaced by a new list on each addCalendarContent call, holding the one array chosen by the
     * size priority.
     */
    private List<JSONArray> calendarItemAry;    //カレンダーモバマリデータ
    private String calendarDateText;                    //カレンダーのタイトル
    /**
     * Set in connectFinish when the calendar loops start; set back to false when
     * connectCalendarItem passes the last entry and in the error branches of both loops. While it
     * is true, connectCalendar and refreshCalendarData return early.
     */
    private boolean isCalendarConnect;                //通信中かどうかFlag
    /**
     * Shared cursor of connectCalendarSetList and connectCalendarItem, reset to 0 when the first
     * loop ends so the second walks the same entries.
     */
    private int calendarIndex;                            //カレンダー配列Index

    //画面上に表示する変数
    private boolean isHideWhat;                //WhatLauncherを有効にしてるかのフラグ
    /**
     * Passed to MypageCalendarAdapter; reset to false at the start of each connectCalendar request
     * and set true only when the calendar JSON has link equal to the integer 1.
     */
    private boolean isLink;                        //カレンダー壁紙有効化フラグ true=有効、false=無効
    private MypageCalendarAdapter calendarAdapter;            //カレンダー用アダプター
    private MyPageUseItemAdapter useItemAdapter;
    private MusicWidgetItemViewAdapter musicWidgetAdapter;            //音楽プレイヤー作成用アダプター
    private NestedScrollView mainLayout;                        //データ取得処理が終わるまで非表示にすべき物をまとめたレイアウト
    /**
     * Calendar tiles built by connectCalendarSetList; cleared in connectFinish before each new
     * calendar loop and passed to MypageCalendarAdapter in collectionView(3), which skips the
     * section when the list is empty.
     */
    private ArrayList<MypageCalendarAdapter.ContentsInfo> calendarItemList;    //アイテム一覧
    private final int CONTENTS_NUM = 5;                        //使用中のアイテム表示数
    /**
     * Set by the reload button and cleared in connectFinish; while true, connectMypageData skips
     * adding its own spinner because restoreMembership has already put up the overlay, and onPause
     * and onBackPressed take the overlay down.
     */
    private boolean isRestoreRun;    //継続課金のリストア中かどうかのフラグ true=リストア中、false=リストア中でない

    //音楽プレイヤー作成
    private Button musicWidgetSetBtn;
    /**
     * Starts true, so the music-widget button and list ignore taps until a successful mypage
     * response sets it from server_time through UserData.checkStopBilling.
     */
    private boolean isStopBilling = true; //支払い停止(アカウントが使えるかどうか) false=有効、true=無効
    // 表示する『使用中のアイテム』がある期間が終了したか否か
    // true : 終了している / false : 終了していない
    private boolean isAfterLastYear = true;


    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG,"------MyPageActivity : onPause()------");

        // Window-level views outlive the activity's own layout, so the restore overlay and spinner
        // are taken off the WindowManager here; removal errors, such as a view that is not
        // attached, are only printed and both fields are cleared either way.
        if (isRestoreRun) {

            //Viewの削除
            if (blackBackBg != null) {
                try {
                    wm.removeView(blackBackBg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                blackBackBg = null;
            }
            if (progresBar != null) {
                try {
                    wm.removeView(progresBar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progresBar = null;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG,"------MyPageActivity : onStop()------");
        // The menu button is torn down on every stop and rebuilt in onRestart.
        menuView.destroyMenuButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG,"------MyPageActivity : onResume()------");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        LogUtil.d(TAG,"------MyPageActivity : onRestart()------");

        //メニューボタン再作成
        menuView.createMenuButton();

        // Reapplies the text sizes and the course label, which switches to the none string in red
        // when the network check fails.
        setTopText();

        // Adapters are only refreshed here, not rebuilt; they exist only after collectionView has
        // run, hence the null checks.
        if (useItemAdapter != null) {
            useItemAdapter.notifyDataSetChanged();
        }

        if (calendarAdapter != null) {
            calendarAdapter.notifyDataSetChanged();
        }

        // マルチウィンドウか判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // In multi-window mode the window width can differ from when the page was built, so
            // every size derived from screenRate is recomputed.
            if (isInMultiWindowMode()) {

                // マルチウィンドウの場合（スプリットスクリーンでサイズ可変のときです。）
                // Viewの中身を表示しなおす。
                resetLayout();
            }
        }
    }

    //*****************************************************************
    // 画面が開いた時呼ばれる
    //*****************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogUtil.d("","------MyPageActivity開始------");

        setContentView(R.layout.activity_my_page);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 画面ロック

        // 画面サイズを取得
        metrics = getResources().getDisplayMetrics();
        screenRate = (float) metrics.widthPixels / 320.0f;

        // Window manager that hosts the spinner and the restore overlay above the activity's
        // content.
        wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        //画面サイズ取得
        metrics = this.getResources().getDisplayMetrics();
        calendarItemList = new ArrayList<>();
        isHideWhat = false;
        isRestoreRun = false;


        /*
         * メニューボタン作成
         */
        if (menuView == null) {
            // Built here only when no menu view exists yet, from screenRate and the screen height
            // in pixels.
            menuView = new TopMenuView(this, screenRate, metrics.heightPixels);
            menuView.createMenuButton();
        }

        //マイページタップをここで記憶
        if (UserData.getInstance().isMember == true) {
            // Members get the tappedMypage flag stored in the DataSave preferences;
            // completeRestore writes the same key after a reload.
            SharedPreferences data = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = data.edit();
            editor.putBoolean("tappedMypage", true);
            editor.apply();
        }

        //MainLayout非表示に
        mainLayout = (NestedScrollView) findViewById(R.id.my_page_scroll_layout);
        // The scroll view stays GONE until connectCalendarItem finishes the calendar loop, so no
        // section, including the reload button inside it, can be tapped before the adapters exist.
        mainLayout.setVisibility(View.GONE);

        //------プログレスバー作成----------
        if (progresBar==null) {
            // Inflated without a parent because it is added to the WindowManager, not to this
            // layout.
            progresBar = (ProgressBar) getLayoutInflater().inflate(R.layout.progress_bar_layout, null,false);
        }
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams((int)(50*screenRate),(int)(50*screenRate));
        progresBar.setLayoutParams(layoutParam);

        windowParams = new WindowManager.LayoutParams();
        windowParams.width = (int)(50*screenRate);
        windowParams.height = (int)(50*screenRate);
        windowParams.x = 0;
        // With CENTER gravity, y is an offset from the centre: half of 50 dp, e.g. 75 pixels on a
        // density-3 screen.
        windowParams.y = ImageUtil.dpToPx(this, 50)/2;
        windowParams.gravity = Gravity.CENTER;
        windowParams.format = PixelFormat.TRANSLUCENT;
        //フォーカスさせないようにするフラグ
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        //--------音楽plyer設定方法タップ条件------------
        TextView howTextBtn = (TextView)findViewById(R.id.my_page_music_widget_howto_text);
        // The text and the image beside it both open the same help page through
        // tapHowToMusicWidget.
        howTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapHowToMusicWidget();
            }
        });
        ImageView howImageBtn = (ImageView)findViewById(R.id.my_page_music_widget_howto_image);
        howImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapHowToMusicWidget();
            }
        });

        //----------音楽プレイヤーセッティング-------------
        float originalW = metrics.widthPixels*0.585f;
        // Button is 58.5% of the screen width and one sixth as tall; on a 1080-pixel screen that
        // is (int)631.8 = 631 by (int)105.3 = 105 pixels.
        float originalH = originalW/6.0f;
        musicWidgetSetBtn = (Button) findViewById(R.id.my_page_music_widget_setting_button);
        FrameLayout.LayoutParams btnLayoutParam = (FrameLayout.LayoutParams) musicWidgetSetBtn.getLayoutParams();
        btnLayoutParam.width = (int)(originalW);
        btnLayoutParam.height = (int)(originalH);
        musicWidgetSetBtn.setLayoutParams(btnLayoutParam);

        musicWidgetSetBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * screenRate);
        // Text size and padding scale with screenRate; resetLayout later applies 1*screenRate as
        // the bottom padding instead of 2.5.
        musicWidgetSetBtn.setPadding((int)(22*screenRate),0,0,(int)(2.5f*screenRate));

        musicWidgetSetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppDelegate.getInstance().isClickEvent()) return;

                // Taps do nothing while isStopBilling is true, which is its starting value until a
                // mypage response sets it.
                if (!isStopBilling) {
                    //---------同意ポップアップを表示------------
                    ConfirmTermsOfServicePopView popView = new ConfirmTermsOfServicePopView(MyPageActivity.this, new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                        @Override
                        public void onResult(boolean isAgree) {
                            // Only an accepted terms popup continues: members go to the widget
                            // picker, others get a subscription dialog whose button closes it and
                            // opens the monthly course introduction.
                            if (isAgree) {
                                // ログイン状態を取得
                                if(UserData.getInstance().isMember == true){
                                    //会員の場合
                                    //SelectMusicWidgetActivityへ
                                    Intent selectMusicIntent = new Intent(getApplicationContext(), SelectMusicWidgetActivity.class);
                                    startActivity(selectMusicIntent);
                                    overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                } else {
                                    //非会員の場合
                                    //ポップアップを表示
                                    final AutoSubscriptionsDialog custonDialog = new AutoSubscriptionsDialog(MyPageActivity.this);
                                    custonDialog.subscription.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            custonDialog.removeViewFromWindowManager();
                                            Intent monthlyIntent = new Intent(MyPageActivity.this, MonthlyIntroduceActivity.class);
                                            startActivity(monthlyIntent);
                                            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                        }
                                    });
                                    custonDialog.setViewToWindowManager();
                                }
                            }
                        }
                    });

                    popView.show();
                }
            }
        });
        //--------ボタンタップ時の処理---------------
        musicWidgetSetBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // On press the background is darkened by multiplying each colour channel by 0x80,
                // roughly half, and the filter is cleared on up or cancel; returning false leaves
                // the event to the button, so the click listener still fires.
                switch (motionEvent.getAction()) {
                    //タップしたときの処理
                    case MotionEvent.ACTION_DOWN:
                        //タップ部分を暗くする
                        musicWidgetSetBtn.getBackground().setColorFilter(new LightingColorFilter(Color.argb(0x80, 0x80, 0x80, 0x80), 0x00000000));
                        break;
                    //タップが終わったときの処理
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        //フィルタ解除
                        musicWidgetSetBtn.getBackground().setColorFilter(null);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        ImageView gearImage = (ImageView) findViewById(R.id.my_page_music_widget_gear_image);
        gearImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Gear is 60% of the button height; on the 1080-pixel example its size is (int)63.18 = 63
        // and its top margin (int)((105.3-63.18)/2.3) = 18, while resetLayout divides by 2.0 and
        // gets 21.
        float gearImageSize = originalH*0.6f;
        // Truncated to int before use as a float, so 20*3.375 = 67.5 becomes 67 pixels.
        float leftMargine = ((int)(20*screenRate));

        FrameLayout.LayoutParams gearParam = (FrameLayout.LayoutParams) gearImage.getLayoutParams();
        gearParam.width = gearParam.height = (int)(gearImageSize);
        gearParam.setMargins((int) leftMargine,(int)((originalH-gearImageSize)/2.3f),0,(int)(2*screenRate));
        gearImage.setLayoutParams(gearParam);

        //-----リロードボタン----------
        final ImageView reloadButton = (ImageView) mainLayout.findViewById(R.id.my_page_reload_image);
        // Reload reruns the whole fetch chain; the flag has to be set before restoreMembership so
        // that connectMypageData skips its spinner and connectFinish later removes the overlay.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppDelegate.getInstance().isClickEvent()) return;

                isRestoreRun = true;

                // useItemAdapter is used without a null check because this button sits in
                // mainLayout, which becomes visible just before collectionView(1) creates the
                // adapter within the same call.
                useItemAdapter.refreshData();

                if (calendarAdapter != null) {
                    calendarAdapter.refreshData();
                }

                // If a calendar chain is still running, this returns without clearing anything.
                // connectCalendar's guard then runs connectFinish, which removes the restore overlay.
                refreshCalendarData();
                // The overlay goes up inside restoreMembership and comes down in connectFinish,
                // onPause or onBackPressed.
                restoreMembership();
            }
        });
        reloadButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    //タップしたときの処理
                    case MotionEvent.ACTION_DOWN:
                        //タップ部分を暗くする
                        reloadButton.setColorFilter(Color.argb(200, 0, 0, 0));
                        break;
                    //タップが終わったときの処理
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        //フィルタ解除
                        reloadButton.setColorFilter(null);
                        break;
                    default:
                        break;
                }
                // The press tint is black at alpha 200; returning false lets the click listener
                // run after it.
                return false;
            }
        });

        attrText01 = (TextView) findViewById(R.id.my_page_attr_text01);
        attrText02 = (TextView) findViewById(R.id.my_page_attr_text02);
        attrText03 = (TextView) findViewById(R.id.my_page_attr_text03);
        courseText01 = (TextView) findViewById(R.id.courseText01);
        courseText02 = (TextView) findViewById(R.id.courseText02);

        // Starts the request chain; the page sections are built only when that chain ends.
        connectMypageData(); //マイページ情報を取得

    }


    /**
     * 画面の向き変更時に呼び出す
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        resetLayout();
    }

    /**
     * 画面サイズに合わせてレイアウトを再設定
     */
    private void resetLayout() {
        LogUtil.d(TAG, "------onConfigurationChangedが呼ばれた-----");

        // 画面サイズを取得
        metrics = this.getResources().getDisplayMetrics();
        // Recomputed first because every size set below is scaled from it.
        screenRate = (float)metrics.widthPixels / 320.0f;

        //メニューボタン再設定
        menuView.setMenuHeight(this);
        // ハンバーガースタンプ再設定
        menuView.resetStampLayout();

        //使用中アイテムリスト
        if (useItemAdapter != null) {
            // These base values match those collectionView used when creating each adapter: 144
            // and 128 for items in use, 90 and 160 for the calendar, 290 and 130 for music
            // widgets.
            useItemAdapter.refreshLayout(screenRate, 144, 128);
        }

        //カレンダーリスト
        if (calendarAdapter != null) {
            calendarAdapter.refreshLayout(screenRate, 90, 160);
        }

        //音楽プレイヤー
        if (musicWidgetAdapter != null) {
            musicWidgetAdapter.refreshLayout(screenRate, 290, 130);
        }

        //音楽プレイヤー（一覧）のリサイズ
        RecyclerView musicWidgetList = (RecyclerView) findViewById(R.id.my_page_music_widget_layout);

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) musicWidgetList.getLayoutParams();
        // 143*screenRate is the same height collectionView(2) gives the music-widget list.
        param.height = (int)(143*screenRate);
        param.setMargins(0,(int)(10*screenRate),0,0);
        musicWidgetList.setLayoutParams(param);


        //------音楽プレイヤー作成----------
        float originalW = metrics.widthPixels*0.585f;
        // Same button geometry as in onCreate, recomputed from the new width.
        float originalH = originalW/6.0f;

        FrameLayout.LayoutParams btnLayoutParam = (FrameLayout.LayoutParams) musicWidgetSetBtn.getLayoutParams();
        btnLayoutParam.width = (int)(originalW);
        btnLayoutParam.height = (int)(originalH);
        musicWidgetSetBtn.setLayoutParams(btnLayoutParam);

        musicWidgetSetBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * screenRate);
        musicWidgetSetBtn.setPadding((int)(22*screenRate),0,0,(int)(1*screenRate));


        ImageView gearImage = (ImageView) findViewById(R.id.my_page_music_widget_gear_image);
        float gearImageSize = originalH*0.6f;
        float leftMargine = ((int)(20*screenRate));

        FrameLayout.LayoutParams gearParam = (FrameLayout.LayoutParams) gearImage.getLayoutParams();
        gearParam.width = gearParam.height = (int)(gearImageSize);
        gearParam.setMargins((int) leftMargine,(int)((originalH-gearImageSize)/2.0f),0,(int)(2*screenRate));
        gearImage.setLayoutParams(gearParam);


        //コピーライトの位置を再設定
        CopyrightView copyright = (CopyrightView) findViewById(R.id.copyright_header);
        copyright.setColor(Color.argb(255,129,111,73)); // カラーを設定

        // Bottom padding is a quarter of the width capped at 128 dp, less 10 dp; at 1080 pixels
        // and density 3 that is min(270, 384) - 30 = 240 pixels.
        int paddingBottom = (int)(metrics.widthPixels * 0.25f);
        if(paddingBottom >= ImageUtil.dpToPx(this, 128)) paddingBottom = ImageUtil.dpToPx(this, 128);
        copyright.setPadding(0, 0, 0, paddingBottom-ImageUtil.dpToPx(this, 10));
    }

    /**
     * 戻るボタン押下時の処理
     */
    @Override
    public void onBackPressed() {
        // The overlay views are removed after super.onBackPressed; unlike onPause, the fields keep
        // their references here.
        super.onBackPressed();

        //メニュー(ハンバーガー)でもタップ通知
        menuView.tapBackButton();

        if (isRestoreRun) {
            //Viewの削除
            if (blackBackBg != null) {
                try {
                    wm.removeView(blackBackBg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (progresBar != null) {
                try {
                    wm.removeView(progresBar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // finish is called explicitly so the exit can use the slide-down animation.
        finish();
        overridePendingTransition(0, R.anim.out_down);
    }

    /**
     * リロードボタン押下時に呼ばれる。
     * 継続課金のリストア
     */
    private void restoreMembership() {
        LogUtil.d(TAG, "継続課金のリストア");

        // The purchase callback ignores its result and calls completeRestore unconditionally, so
        // the page is refetched whether or not the restore succeeded.
        PaymentPlugin.getInstance().resumeSubsProduct(MyPageActivity.this, new PurchaseCallback() {
            @Override
            public void onFinish(boolean result) {
                completeRestore();
            }
        });

        //画面ブロック用Viewの作成
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.format = PixelFormat.TRANSLUCENT;
        //フォーカスさせないようにするフラグ
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        blackBackBg = new View(this);
        // Black at alpha 128 over the whole window; it is added first and the spinner after it.
        blackBackBg.setBackgroundColor(Color.argb(128, 0, 0, 0));
        wm.addView(blackBackBg, windowParams);
        // A new spinner is inflated on each reload, replacing whatever progresBar referenced.
        progresBar = (ProgressBar) getLayoutInflater().inflate(R.layout.progress_bar_layout, null, false);
        windowParams.width = (int) (50 * screenRate);
        windowParams.height = (int) (50 * screenRate);
        windowParams.x = 0;
        windowParams.y = ImageUtil.dpToPx(this, 50) / 2;
        windowParams.format = PixelFormat.TRANSLUCENT;
        //フォーカスさせないようにするフラグ
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wm.addView(progresBar, windowParams);
    }

    /**
     * 継続課金のリストアが完了されると、呼ばれる
     */
    private void completeRestore() {
        LogUtil.d(TAG, "継続課金のリストア完了");

        // Records tappedMypage for members as onCreate does, then refetches the page data through
        // the normal chain.
        if (UserData.getInstance().isMember == true) {
            //設定済みフラグを立てる
            SharedPreferences data = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = data.edit();
            editor.putBoolean("tappedMypage", true);
            editor.apply();
        }

        //アイテムのデータを再取得
        connectMypageData();
    }

    /**
     * マイページ通信開始
     */
    private void connectMypageData() {
        // Resets the selection counters, the chosen items and the course label so a refetch starts
        // from empty; selectProductIdAry is rebuilt only on the subscribed path below.
        courseName = getString(R.string.mypage_description_course_name_none); //コース名は未設定
        selectMax = 0;
        selectNum = 0;
        selectIndex = 0;
        selectItemAry = new JSONArray();

        LogUtil.d(TAG, "マイページデータ取得開始");

        // During a reload the overlay from restoreMembership is already showing, so the spinner is
        // added only on a normal load; failures are printed and the request still goes out.
        if (!isRestoreRun) {
            //データ取得処理中はプログレスを表示
            try {
                wm.addView(progresBar, windowParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CmdMypageData cmdMypageData = new CmdMypageData();
        NetworkManager.getInstance().connect(cmdMypageData, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean isError) {


                // Every branch, including parse failures, ends in one connectCalendar call, so the
                // chain reaches connectFinish and the page is shown even when this request fails.
                if (isError) {
                    UserData.getInstance().setMonthlyCourseFlag(false);
                    LogUtil.d(TAG, "マイページデータ取得失敗");
                    connectCalendar();
                } else {

                    LogUtil.d(TAG, "mypage : " + obj.toString());
                    try {
                        // The response is an array whose element 0 holds the page data and element
                        // 1 the server_time fed to UserData's two checks.
                        JSONObject myPageItem = ((JSONArray) obj).getJSONObject(0);
                        String serverTime = ((JSONArray) obj).getJSONObject(1).getString("server_time");
                        isStopBilling = UserData.getInstance().checkStopBilling(serverTime);
                        isAfterLastYear = UserData.getInstance().cheakAfterLastYear(serverTime);
                        // An empty product_id means no subscription: the course label turns red
                        // and selectProductIdAry keeps its previous value, null on the first load.
                        if(myPageItem.getString("product_id").equals("")){
                            //非会員
                            LogUtil.d(TAG,"---非会員です---");
                            UserData.getInstance().setMonthlyCourseFlag(false);
                            courseText02.setTextColor(Color.argb(0xff, 0xff,0,0));
                            connectCalendar();
                        }else{
                            //継続中
                            UserData.getInstance().setMonthlyCourseFlag(true);

                            // The subscription flag comes from product_id, but the course name and
                            // colour are applied only when UserData also reports isMember.
                            if(UserData.getInstance().isMember == true) {
                                JSONObject courseJson = myPageItem.getJSONObject("plan");
                                if (courseJson != null) {
                                    //コースデータのパース
                                    courseName = courseJson.getString("comment"); //コース名を抽出
                                    // The colour arrives as hex digits without a leading '#',
                                    // which is added before Color.parseColor.
                                    int textColor = Color.parseColor("#"+courseJson.getString("color"));
                                    courseText02.setTextColor(textColor);

                                    LogUtil.d(TAG, "コース名と値段 : " + myPageItem.toString());
                                }
                            }

                            //1つ登録データのパース
                            JSONArray setListJSON = myPageItem.getJSONObject("mypage").getJSONArray("contents");
                            // Each entry of mypage.contents is one earned slot; for ["A", "", "B"]
                            // selectMax is 3, selectNum ends at 2 and selectProductIdAry holds all
                            // three strings, the empty one included.
                            selectMax = setListJSON.length();
                            LogUtil.d(TAG, "使用中のアイテム選択可能数 : " + selectMax);

                            //IDリスト
                            String productID = "";
                            selectProductIdAry = new ArrayList<>();
                            for (int i=0; i<selectMax; i++) {
                                productID = myPageItem.getJSONObject("mypage").getJSONArray("contents").getString(i);
                                if (!productID.equals("")) {
                                    selectNum ++;
                                }
                                selectProductIdAry.add(productID);
                            }

                            LogUtil.d(TAG, "マイページデータ取得完了");
                            connectCalendar();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        connectCalendar();
                    }
                }
            }
        });

    }

    /**
     * Product IDs per slot in server order, with empty strings for unused slots; walked by
     * connectSelectedContent and left untouched on the non-subscribed path.
     */
    private List<String> selectProductIdAry;    //選択商品IDリスト


    /**
     * 音楽プレイヤーの作成方法表示
     */
    private void tapHowToMusicWidget() {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        // The help page address comes from Net.getWebUrl under the HelpMusicPlayer key and is
        // passed as the url extra.
        intent.putExtra("url", Net.getWebUrl("HelpMusicPlayer"));
        startActivity(intent);
        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
    }

    /**
     * カレンダー通信開始
     */
    private void connectCalendar() {
        // While a calendar loop is running no new calendar request is made; during a reload
        // connectFinish is still called, so the texts are updated and the selected items refetched
        // from slot 0.
        if (isCalendarConnect) {
            if (isRestoreRun) {
                connectFinish();
            }
            return;
        }

        LogUtil.d(TAG, "カレンダー取得開始");
        isLink = false;

        //カレンダー商品IDリストの作成
        if (calendarProductIdAry != null) {
            calendarProductIdAry = null;
        }
        // Rebuilt empty before the request, so when the request fails connectFinish still finds an
        // array and both loops end at once with no entries.
        calendarProductIdAry = new JSONArray();

        CmdGetCalendar cmdGetCalendar = new CmdGetCalendar();
        NetworkManager.getInstance().connect(cmdGetCalendar, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean isError) {

                // Each failure path calls connectFinish; with calendarProductIdAry empty the two
                // loops finish immediately and the page is shown without calendar tiles.
                if (isError) {
                    LogUtil.d("","カレンダー取得失敗");
                    connectFinish();
                } else {
                    // システムエラー等確認
                    try {
                        JSONArray array = (JSONArray)obj;
                        JSONObject resultObject = null;
                        resultObject = array.getJSONObject(0);
                        // A non-zero result ends here; a JSONException in this check is only
                        // printed and parsing continues below.
                        if (resultObject.getInt("result") != 0) {
                            LogUtil.d("","カレンダー取得失敗");
                            connectFinish();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray calendarJsonAry = null;
                    try {
                        //モバマリリストのパース
                        calendarDic = ((JSONArray) obj).getJSONObject(0).getJSONObject("calendar");
                        // nullcheck
                        if (calendarDic == null) {
                            LogUtil.d("","カレンダー無し");
                            connectFinish();
                            return;
                        }

                        LogUtil.d("calendarDic == ", calendarDic.toString());
                        // link counts only when it reads as the integer 1; getString on a missing
                        // key throws, which lands in the catch below and ends with connectFinish.
                        if (calendarDic.getString("link") != null && calendarDic.getInt("link") == 1)	isLink = true;

                        LogUtil.d(TAG, "isLink = " + String.valueOf(isLink));

                        // カレンダーに注釈があった場合
                        if (!calendarDic.getString("comment").equals("")) {
                            TextView topCalendarAnnotationText = (TextView) findViewById(R.id.top_calendar_annotation_text);
                            // Adds 5 pixels between lines; the comment colour, like the course
                            // colour, is hex digits that get a '#' prefix before parsing.
                            topCalendarAnnotationText.setLineSpacing(5.0f, 1.0f);
                            LogUtil.d(TAG, "カレンダー注釈があります。comment : " + calendarDic.getString("comment"));
                            LogUtil.d(TAG, "カレンダー注釈があります。commentcolor : " + calendarDic.getString("commentcolor"));

                            topCalendarAnnotationText.setText(calendarDic.getString("comment"));
                            int textColor = Color.parseColor("#"+calendarDic.getString("commentcolor")); //文字色設定
                            topCalendarAnnotationText.setTextColor(textColor);
                            topCalendarAnnotationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                        }
                        else
                        {
                            LogUtil.d(TAG, "カレンダー注釈がありません。");
                            TextView textView = (TextView) findViewById(R.id.top_calendar_annotation_text);
                            textView.setVisibility(View.GONE);
                        }

                        // 表示する月の設定
                        calendarDateText = calendarDic.getString("month");
                        ((TextView) findViewById(R.id.top_calendar_date_text)).setText(calendarDateText);

                        //取得した配列から商品IDリスト作成
                        calendarJsonAry = calendarDic.getJSONArray("contents");
                        // nullcheck
                        if (calendarJsonAry == null) {
                            LogUtil.d(TAG, "カレンダー無し");
                            connectFinish();
                            return;
                        }
                        if (calendarJsonAry.length() == 0) {
                            LogUtil.d(TAG, "カレンダー無し");
                            connectFinish();
                            return;
                        }

                        // Entries are kept in order up to the first empty product_id; for [A, "",
                        // B] only A is kept and B is never requested.
                        int calendarJsonAryLength = calendarJsonAry.length();
                        for (int i = 0; i < calendarJsonAryLength; i++) {
                            // product_idが存在しない場合
                            if (calendarJsonAry.getJSONObject(i).getString("product_id").equals("")) {
                                break;
                            }
                            calendarProductIdAry.put(calendarJsonAry.getJSONObject(i));
                        }

                        // product_idを取得できなかった場合
                        if (calendarProductIdAry.length() <= 0) {
                            LogUtil.d(TAG, "カレンダー0個");
                            connectFinish();
                            return;
                        }

                    } catch (JSONException e) {
                        e.getStackTrace();
                        // エラーが発生してもカレンダーは非表示のまま終わるのみなのでエラーメッセージは出さない
                        connectFinish();
                        return;
                    }

                    LogUtil.d(TAG, "calendarProductIdAry == " + calendarProductIdAry.toString());
                    // A successful parse also goes through connectFinish, which starts the
                    // per-product loops over calendarProductIdAry.
                    connectFinish();
                }
            }
        });
    }

    /**
     * カレンダー用セットリスト
     */
    private void connectCalendarSetList() {
        // Base case: after the last set-list request the shared index goes back to 0 and the
        // product-data loop starts over the same entries.
        if (calendarIndex >= calendarProductIdAry.length()) {
            LogUtil.d(TAG, "calendarProductIdAry.length()" + calendarProductIdAry.length());
            calendarIndex = 0;
            connectCalendarItem();
            return;
        }

        CmdSetList cmd = new CmdSetList();
        try {
            cmd.setParam(calendarProductIdAry.getJSONObject(calendarIndex).getString("product_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean isError) {
                // A failed request still advances the index and continues with the next product,
                // and also clears isCalendarConnect.
                if (isError) {
                    isCalendarConnect = false;
                    calendarIndex++;
                    connectCalendarSetList();
                } else {
                    // Incremented before parsing, so the title below is read from entry
                    // calendarIndex-1, the product this response belongs to.
                    calendarIndex++;
                    //モバマリセットリストをパースして保存
                    try {
                        //カレンダーに必要なのは1つ目のデータだけ
                        calendarSetListAry = ((JSONArray) obj).getJSONArray(0);
                        LogUtil.d("calendarSetListAry", "calendarSetListAry == " + calendarSetListAry.toString());

                        // This adapter, built from nulls and zeros, only serves as the enclosing
                        // instance that the inner class ContentsInfo needs.
                        MypageCalendarAdapter dummyAdapter = new MypageCalendarAdapter(null, null, 0, 0, 0, null, false, isStopBilling);
                        MypageCalendarAdapter.ContentsInfo contentsInfo = dummyAdapter.new ContentsInfo();
                        try {
                            JSONObject setListItem = calendarSetListAry.getJSONObject(0);
                            contentsInfo.myJsonObject = setListItem;
                            // imageUrl joins the product_id and the value stored under
                            // KJUtility.getPreviewImageKey(4) with a slash; only the first object
                            // of the set list is used.
                            contentsInfo.imageUrl = setListItem.getString("product_id") + "/" + setListItem.getString(KJUtility.getPreviewImageKey(4));
                            contentsInfo.title = calendarProductIdAry.getJSONObject((calendarIndex-1)).getString("title");
                            calendarItemList.add(contentsInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //次のセットリスト取得開始
                    connectCalendarSetList();
                }
            }
        });
    }

    /**
     * カレンダーで表示するコンテンツを取得する
     */
    private void connectCalendarItem() {

        LogUtil.d("MyPageAdapter", "length = " + calendarProductIdAry.length());
        // Base case: the calendar loop is complete, so the busy flag drops, the scroll view is
        // shown and the five sections 0 to 4 are built in order.
        if (calendarIndex >= calendarProductIdAry.length()) {
            LogUtil.d(TAG, "カレンダーのアイテムメタ取得完了");
            calendarIndex = 0;
            isCalendarConnect = false;

            //全て取得し終わったらレイアウト表示
            mainLayout.setVisibility(View.VISIBLE);
            for (int i=0; i<5; i++) {
                collectionView(i);
            }
            return;
        }

        CmdProductData cmd = new CmdProductData();
        try {
            cmd.setParam(calendarProductIdAry.getJSONObject(calendarIndex).getString("product_id"));
            LogUtil.d(TAG, "CmdProductData  setparam == " + calendarProductIdAry.getJSONObject(calendarIndex).getString("product_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean isError) {
                // As in the set-list loop, a failure advances the index and moves on to the next
                // product.
                if (isError) {
                    isCalendarConnect = false;
                    LogUtil.d("カレンダーのアイテムメタ取得通信","通信エラー");
                    calendarIndex++;
                    connectCalendarItem();
                } else {
                    calendarIndex++;
                    LogUtil.d(TAG, String.format("カレンダーアイテムメタ%d個目取得", calendarIndex));
                    try {

                        LogUtil.d(TAG, "カレンダーアイテムメタ == " + ((JSONArray) obj).getJSONArray(0).toString());
                        // Passes the whole response to addCalendarContent, which replaces
                        // calendarItemAry on every call.
                        addCalendarContent((JSONArray) obj);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //次のカレンダーアイテム取得開始
                    connectCalendarItem();
                }
            }
        });
    }

    /**
     * Drops the cached calendar data and rewinds the cursor; calendarItemList is left for
     * connectFinish to clear before the next loop.
     */
    private void resetCalendarData() {
        if (calendarDic != null) {
            calendarDic = null;
        }
        if (calendarProductIdAry != null) {
            calendarProductIdAry = null;
        }
        if (calendarSetListAry != null) {
            calendarSetListAry = null;
        }
        if (calendarItemAry != null) {
            calendarItemAry = null;
        }
        calendarDateText = null;
        calendarIndex = 0;
    }
    /**
     * カレンダーデータをリセットする処理
     */
    private void refreshCalendarData() {
        // Clearing calendarProductIdAry while a loop is running would leave that loop's next
        // request without its array, so nothing is reset then.
        if (isCalendarConnect) {
            LogUtil.d(TAG, "カレンダー通信中です");
            return;
        }
        resetCalendarData();
        if (calendarAdapter != null) {
            calendarAdapter.notifyDataSetChanged();
        }
    }
    /**
     * カレンダーに追加していく処理
     * カレンダーに複数のサイズが存在する場合に、どの表示サイズのカレンダーを取得するかの優先順位を決めるメソッド
     * 1.	端末と同じサイズのカレンダーがある場合はそれを取得
     * 2.	1.がなく、共通サイズのカレンダーがある場合は、サイズＩＤ0のカレンダーを取得
     * 3.	どちらもない場合は空の配列を追加する
     */
    private void addCalendarContent(JSONArray array) {
        //端末解像度取得
        int screenSizeId = UserData.getInstance().resolutionId;

        // The loop bound is the outer array's length, while the objects are read from its first
        // inner array; each match stores that whole inner array.
        int calendarJsonAryLength = array.length();
        // 配列初期化
        calendarItemAry = new ArrayList<>();

        JSONArray screenJSONArray = null;    // 端末と同じサイズのカレンダー
        JSONArray commonJSONArray = null;    // 共通サイズのカレンダー
        JSONObject productJSONObject;        // 配列から取り出す一時オブジェクト

        for (int i = 0; i < calendarJsonAryLength; i++) {
            try {
                productJSONObject = array.getJSONArray(0).getJSONObject(i);
                // category_idが1以外の場合はスキップ
                if (productJSONObject.getInt("category_id") != 1) continue;

                if (productJSONObject.getInt("category_id") == screenSizeId) {
                    screenJSONArray = array.getJSONArray(0);
                }
                if (productJSONObject.getInt("category_id") == 0) {
                    commonJSONArray = array.getJSONArray(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 配列追加処理
        // 画面と同じサイズのカレンダーが存在する場合
        if (screenJSONArray != null) {
            // Priority is screen-size match, then the common array, then an empty array, so the
            // new list ends with exactly one element.
            LogUtil.d("","端末と同じサイズのカレンダー壁紙追加");
            calendarItemAry.add(screenJSONArray);

            //共通のカレンダー壁紙
        } else if (commonJSONArray != null) {
            LogUtil.d("","共通サイズのカレンダー壁紙追加");
            calendarItemAry.add(commonJSONArray);

            // カレンダー壁紙が存在しない場合
        } else {
            LogUtil.d("","追加なし");
            calendarItemAry.add(new JSONArray());
        }
    }

    /**
     * 通信処理終了時に呼ばれる
     */
    private void connectFinish() {

        //WhatLauncherの現在の状態取得
        if (UserData.getInstance().isMember == true) {
            // For members the remaining-slot text is fitted and shown and the HideWhatLauncher
            // preference is read; for others that text is hidden.
            createAttributedText();
            SharedPreferences data = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            isHideWhat = data.getBoolean("HideWhatLauncher", false);
            attrText03.setVisibility(View.VISIBLE);
        } else {
            attrText03.setVisibility(View.GONE);
        }

        LogUtil.d(TAG, "isHideWhat == " + String.valueOf(isHideWhat));

        // On a normal load only the spinner is removed and released; on a reload the dim overlay
        // goes too and clearing isRestoreRun ends the reload.
        if (progresBar != null) {
            //Viewの削除
            if (!isRestoreRun) {
                try {
                    wm.removeView(progresBar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progresBar = null;
            } else {
                try {
                    wm.removeView(progresBar);
                    wm.removeView(blackBackBg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                blackBackBg = null;
                isRestoreRun = false;
            }
        }

        // Texts are set before the item loops start, using the courseName from the mypage
        // response.
        setTopText();
        LogUtil.d(TAG, "通信終了");

        // Runs alongside the calendar loop below; both are callback chains, so neither waits for
        // the other.
        connectSelectedContent();  //選択済みのアイテムを取得

        // The guard keeps a second calendar loop from sharing calendarIndex with one already
        // running; the list is cleared so a reload does not append a second set of tiles.
        if (!isCalendarConnect) {
            //カレンダーの取得完了後、表示を開く
            isCalendarConnect = true;
            calendarItemList.clear();
            //カレンダーアイテム通信開始
            connectCalendarSetList();
        } else {
            LogUtil.d(TAG, "カレンダー通信中です");
        }
    }

    /**
     * 選択済みのアイテムを取得
     */
    private void connectSelectedContent() {
        // Empty slots are skipped, so every filled one of the selectMax slots is fetched.
        if (selectIndex >= selectMax || selectProductIdAry == null || selectIndex >= selectProductIdAry.size()) {
            // The loop ends when the cursor passes selectMax or the list, or when there is no list
            // at all, as for a non-subscriber on the first load.
            LogUtil.d(TAG,"選択済みアイテムの取得完了");
        } else if (selectProductIdAry.get(selectIndex).equals("")) {
            selectIndex++;
            connectSelectedContent();
        } else {
            CmdSetList cmd = new CmdSetList();
            if (selectProductIdAry != null) {
                cmd.setParam(selectProductIdAry.get(selectIndex));
            }

            NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
                @Override
                public void response(Object obj, boolean isError) {
                    if (isError) {
                        LogUtil.d(TAG,"選択済みアイテム通信エラー");
                        // A network error ends this loop and calls connectCalendar, which makes no
                        // new request while a calendar loop is still marked as running.
                        connectCalendar();
                    } else {
                        try {
                            // An empty set list still advances to the next slot, so selectItemAry
                            // can hold fewer objects than selectNum.
                            if (((JSONArray) obj).getJSONArray(0).length() > 0 ) {
                                selectItemAry.put(((JSONArray) obj).getJSONArray(0).getJSONObject(0));
                                selectIndex++;

                                LogUtil.d(TAG,"選択済みアイテム = " + selectItemAry.toString());
                                //再度選択済みアイテム取得開始
                                connectSelectedContent();
                            } else {
                                LogUtil.d(TAG,"選択済みアイテム取得失敗");
                                selectIndex++;
                                connectSelectedContent();
                            }
                        } catch (JSONException e) {
                            // A parse error stops the loop at this slot without advancing.
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    }

    /**
     * テキストを設定する
     */
    private void setTopText() {
        LogUtil.d(TAG, "画面上のテキストの設定");
        // 96% of the screen width caps the attribute texts, e.g. (int)1036.8 = 1036 pixels on a
        // 1080-pixel screen.
        int width = (int)(metrics.widthPixels * 0.96f); // 横幅

        //マイページタイトル
        TextView titleText = (TextView) this.findViewById(R.id.my_page_title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageUtil.dpToPx(this, 19));

        // フォントサイズ幅を設定
        attrText01.setMaxWidth(width);
        attrText01.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageUtil.dpToPx(this, 13));

        courseText01 = (TextView) findViewById(R.id.courseText01);
        courseText02 = (TextView) findViewById(R.id.courseText02);

        // Offline, the label shows the none string in red whatever course was fetched earlier.
        if(NetWorkCheck.isNetWorkConnect(this.getApplicationContext())){
            //ネットコネクトしている場合のみ表示
            courseText02.setText(courseName);
        }else{
            //ネットコネクトしていない場合は「NONE」表示で文字色を赤に
            courseText02.setTextColor(Color.argb(0xff, 0xff, 0, 0));
            courseText02.setText(R.string.mypage_description_course_name_none);
        }

        // フォントサイズはこれで固定となる
        courseText01.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageUtil.dpToPx(this, 20));
        courseText02.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageUtil.dpToPx(this, 20));

        // ログ出力用のフォントサイズ
        int font = 19;

        // font only feeds the log line: it reads 20 when the two course texts together are at
        // least width pixels wide, else 19, and no text size changes because of it.
        if((int) Layout.getDesiredWidth(courseText01.getText(), courseText01.getPaint()) + (int) Layout.getDesiredWidth(courseText02.getText(), courseText02.getPaint()) >= width){
            font = 20;
        }

        LogUtil.d(TAG, "コース名 フォントサイズ : " + font);

        attrText02.setMaxWidth(width);
        attrText02.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageUtil.dpToPx(this, 13));

    }

    /*
     * 「あと何回選択できるか」のテキスト部分を設定する
     */
    private void createAttributedText() {
        LogUtil.d(TAG, "選択可能数表示用テキスト設定");

        // The count shown is selectMax - selectNum, e.g. 3 - 2 = 1 free slot, substituted for
        // LocaleUtil.REPLACE_STRING_KEY_1 in the string resource.
        int valueWidth = metrics.widthPixels; //Textの幅
        final float FONT_SIZE_SP = 16f;                     //フォントサイズ
        //表示テキスト
        String contentsText = getString(R.string.mypage_tab_choose_limit).replace(LocaleUtil.REPLACE_STRING_KEY_1, String.valueOf(selectMax-selectNum));
        LogUtil.d(TAG, contentsText);
        //テキスト装飾
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        // The bold span covers only the character at index 1 of the final text.
        SpannableStringBuilder builder = new SpannableStringBuilder();    //TextViewに表示用
        builder.append(contentsText);
        //太字にする
        builder.setSpan(bold, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        float fontSize = FONT_SIZE_SP;
        int textWidth = 0;
        // Shrinks from 16 sp one step at a time until the text fits in half the screen width, e.g.
        // 540 pixels at 1080; at 10 the loop breaks before applying the size, so the smallest size
        // set is 11 sp while the logged value can read 10.
        while (true) {
            if (fontSize <= 10 ) {
                break;
            }

            //TextViewの幅を取得するのにテキストをセットする
            attrText03.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            attrText03.setText(builder);
            textWidth = (int)Layout.getDesiredWidth(attrText03.getText(), attrText03.getPaint());
            LogUtil.d(TAG, "選択可能数表示 textWidth = " + String.valueOf(textWidth));

            if (textWidth <= valueWidth/2.0f) {
                break;
            }

            fontSize--;
        }
        LogUtil.d(TAG, "選択可能数表示 fontSize = " + String.valueOf(fontSize));

        // Shown here for members; connectFinish hides the same view for non-members.
        attrText03.setVisibility(View.VISIBLE);
    }

    /**
     * @param idx View種類
     */
    private void collectionView(int idx) {

        if (idx == 0) {
            //-------ヘッダーを作成-----------
            final FrameLayout header = (FrameLayout) findViewById(R.id.my_page_header_bar);

            //----検索ボタン--------
            ImageView searchBtn = (ImageView) header.findViewById(R.id.header_bar_search);
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(!AppDelegate.getInstance().isClickEvent()) return;

                    //SearchActivityへ
                    Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
                    // The menu's window views are removed before the search screen opens.
                    menuView.removeViewFromWindowManager(false);
                    startActivity(searchIntent);
                    overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                }
            });
            //----ボタンタップ時の処理---------
            searchBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

            //------ロゴボタン-----------
            ImageView logoBtn = (ImageView) header.findViewById(R.id.header_bar_logo);
            logoBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(!AppDelegate.getInstance().isClickEvent()) return;

                    //topに戻る
                    Intent rootIntent = new Intent(getApplicationContext(), TopActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing TopActivity and closes the
                    // screens above it instead of stacking a new copy.
                    rootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    rootIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(rootIntent);
                    //メニュー(ハンバーガー)でもタップ通知
                    menuView.tapBackButton();
                    finish();
                    overridePendingTransition(0, R.anim.out_down);
                }
            });
            //----ボタンタップ時の処理---------
            logoBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

            //---------閉じるボタン-----------
            ImageView closeBtn = (ImageView) header.findViewById(R.id.header_bar_close);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!AppDelegate.getInstance().isClickEvent()) return;

                    //メニュー(ハンバーガー)でもタップ通知
                    menuView.tapBackButton();
                    finish();
                    overridePendingTransition(0, R.anim.out_down);
                }
            });
            //----ボタンタップ時の処理---------
            closeBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
        }

        else if(idx == 1){
            LogUtil.d("View作成開始 : ", "使用中のアイテム部分");

            // リストを取得
            RecyclerView list = (RecyclerView) this.findViewById(R.id.my_page_use_item_layout);
            //リストのスクロールを無効化
            list.setNestedScrollingEnabled(false);
            // Two-column grid inside the NestedScrollView, with nested scrolling off so the outer
            // view does the scrolling.
            list.setLayoutManager(new GridLayoutManager(this, 2));

            // 全ての画面で横幅320dp前提なため、画面横幅から可変させる。
            screenRate = (float) metrics.widthPixels / 320.0f;

            // 壁紙アダプターを生成
            LogUtil.d(TAG, "selectItemAry == " + selectItemAry.toString());

            //会員は獲得数、非会員は3
            int itemNum = UserData.getInstance().isMember ? selectMax : 3;

            // Members get one tile per earned slot (selectMax), non-members a fixed 3, whatever
            // the server sent.
            useItemAdapter = new MyPageUseItemAdapter(this, selectItemAry, itemNum, 144, 128, screenRate, list, isStopBilling);
            list.setAdapter(useItemAdapter);
        }

        else if(idx == 2){
            /*
                音楽プレイヤーを追加
             */
            LogUtil.d("View作成開始 : ", "音楽プレイヤー作成部分");
            final RecyclerView musicWidgetList = (RecyclerView) this.findViewById(R.id.my_page_music_widget_layout);
            //リストのスクロールを無効化
            musicWidgetList.setNestedScrollingEnabled(false);

            //リストデザインのリサイズ
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)musicWidgetList.getLayoutParams();
            // -2 is WRAP_CONTENT; the list's existing LayoutParams object is edited in place.
            param.width = -2;
            param.height = (int)(143*screenRate);
            param.setMargins(0,(int)(10*screenRate),0,0);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            musicWidgetList.setLayoutManager(layoutManager);

            // タップリスナー
            if (musicWidgetTouchListener == null) {
                // Created once and reused; removing it before adding keeps a repeated build of
                // this section from registering the listener twice.
                musicWidgetTouchListener = new RecyclerItemClickListener(this ,new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(int position) {
                        LogUtil.d(TAG, "ItemClick pos:" + position);

                        if (!AppDelegate.getInstance().isClickEvent()) return;

                        // Same routing as the setting button, but without the terms popup in front
                        // of it.
                        if (!isStopBilling) {
                            // ログイン状態を取得
                            if(UserData.getInstance().isMember == true){
                                //会員の場合
                                //SelectMusicWidgetActivityへ
                                Intent selectMusicIntent = new Intent(MyPageActivity.this, SelectMusicWidgetActivity.class);
                                startActivity(selectMusicIntent);
                                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                            } else {
                                //非会員の場合
                                //ポップアップを表示
                                final AutoSubscriptionsDialog custonDialog = new AutoSubscriptionsDialog(MyPageActivity.this);
                                custonDialog.subscription.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        custonDialog.removeViewFromWindowManager();
                                        Intent monthlyIntent = new Intent(MyPageActivity.this, MonthlyIntroduceActivity.class);
                                        startActivity(monthlyIntent);
                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                    }
                                });
                                custonDialog.setViewToWindowManager();
                            }
                        }
                    }
                });
            }

            // リストのリスナーを削除
            musicWidgetList.removeOnItemTouchListener(musicWidgetTouchListener);
            // リストのリスナーを追加
            musicWidgetList.addOnItemTouchListener(musicWidgetTouchListener);

            // Base size 290 by 130, scaled by screenRate like the other adapters.
            musicWidgetAdapter = new MusicWidgetItemViewAdapter(this, 290, 130, screenRate);
            musicWidgetAdapter.isVisibleInfomation = false;

            if(!UserData.getInstance().isMember){
                //非会員はデフォルト表示
                musicWidgetAdapter.isForcedDisplayDefault = true;
            }

            musicWidgetList.setAdapter(musicWidgetAdapter);
            musicWidgetAdapter.getWidgetData(0, 5);


        } else if(idx == 3) {
            // カレンダーViewを作成
            LogUtil.d("View作成開始 : ", "カレンダー");

            // With no calendar tiles the section returns before touching the list, leaving it as
            // the layout defines it.
            if(calendarItemList.size() == 0){
                //選択アイテムがない場合はカレンダーを表示しない
                return;
            }

            // リストを取得
            RecyclerView calendarList = (RecyclerView) this.findViewById(R.id.my_page_calendar_layout);
            //リストのスクロールを無効化
            calendarList.setNestedScrollingEnabled(false);
            // Three-column grid for the calendar tiles.
            calendarList.setLayoutManager(new GridLayoutManager(MyPageActivity.this, 3));

            // 全ての画面で横幅320dp前提。画面横幅から可変させる。
            screenRate = (float) metrics.widthPixels / 320.0f;

            // 壁紙アダプターを生成
            LogUtil.d("カレンダー", "calendarItemList.size() : " + calendarItemList.size());

            calendarAdapter = new MypageCalendarAdapter(MyPageActivity.this, calendarItemList, 90, 160, screenRate, calendarList, isLink, isStopBilling);
            calendarList.setAdapter(calendarAdapter);

            // isAfterLastYear keeps its starting value true until a mypage response sets it, so
            // after a failed request the grid and month label stay hidden.
            if (isAfterLastYear) {
                calendarList.setVisibility(View.GONE);
                findViewById(R.id.top_calendar_date_text).setVisibility(View.GONE);
            } else {
                calendarList.setVisibility(View.VISIBLE);
                findViewById(R.id.top_calendar_date_text).setVisibility(View.VISIBLE);
            }


        } else if(idx == 4) {
            //-----------------------
            // 【コピーライト】Viewを作成
            //-----------------------
            LogUtil.d("View作成開始 : ", "コピーライト部分");
            CopyrightView copyright = (CopyrightView) this.findViewById(R.id.copyright_header);
            copyright.setText(getString(R.string.copyrights_dorrovo)); // テキストを設定
            copyright.setColor(Color.argb(255,129,111,73)); // カラーを設定

            //タブバーの高さに合わせてpaddingを設定
            int paddingBottom = (int) (metrics.widthPixels * 0.25f);
            if(paddingBottom >= ImageUtil.dpToPx(this, 128)) paddingBottom = ImageUtil.dpToPx(this, 128);
            copyright.setPadding(0, 0, 0, paddingBottom-ImageUtil.dpToPx(this, 10));
        }

    }


}

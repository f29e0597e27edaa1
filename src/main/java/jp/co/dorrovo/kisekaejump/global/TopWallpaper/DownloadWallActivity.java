/*
 * Shows one wallpaper image fetched by name and lets members save it to the device photo album,
 * while non-members see a prompt and a button to the monthly course introduction. Every size is
 * scaled from a 320-pixel-wide reference screen through screenRate. onCreate computes screenRate
 * first, and resetLayout recomputes it when the configuration changes or the activity restarts in
 * multi-window mode. The isMember flag is read from UserData in onCreate and onRestart, and it
 * decides which button and whether the info text show in onCreate, onResume and resetLayout.
 * saveToPhoto downloads the image bytes and hands the decoded bitmap to SaveToPhotosAlbum, which
 * is kept in a field so permission results can be passed on to it.
 */
package jp.co.dorrovo.kisekaejump.global.TopWallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.Common.RequestQueueManager;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Mypage.MyPageActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdExtraImg;
import jp.co.dorrovo.kisekaejump.global.Network.DownloadResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.SaveToPhotosAlbum;

/**
 * Every header and body button first asks AppDelegate.isClickEvent and drops the click when it
 * returns false, so that shared gate decides whether any tap here takes effect.
 */
public class DownloadWallActivity extends BaseActivity {

    private final static String TAG = "DownloadWallActivity";

    private DisplayMetrics displayMetrics;
    //ビューの倍率は幅320pixelの画面を基準に計算されている。
    private float screenRate;
    /**
     * Built in onCreate with the first screen metrics and reflowed by resetLayout through
     * changeLayout, so it always follows the same screenRate as the rest of the screen.
     */
    private StampCardView stampCardView;

    //インスタンス変数
    private FrameLayout   topHeader;
    private TextView      title;
    private TextView      subTitle;
    private TextView      copyRightText;
    private Button        memberButton;
    private Button        notMemberButton;
    private TextView      infoText;
    private CachedImageView wallImage;

    /**
     * Copied from UserData in onCreate and onRestart only, so it holds the value from the last
     * creation or restart, not a live one.
     */
    private boolean isMember = false;

    /**
     * Shared scratch values: each button block overwrites them before building its own params, so
     * afterwards they only reflect the last button sized.
     */
    private int btnW;
    private int btnH;

    /**
     * Passed to every CmdExtraImg request, so the shown image and the saved image come from the
     * same name.
     */
    private String name;

    /**
     * Created anew on each save and kept so onRequestPermissionsResult can pass results to the
     * latest one.
     */
    private SaveToPhotosAlbum saveToPhotosAlbum;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide-out animation replaces the default transition of the
        // finishing activity.
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "------DownloadWallActivity開始------");
        setContentView(R.layout.activity_top_wall_download);

        //縦向き固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //ダウンロードキューの優先順位をLOWに設定
        RequestQueueManager.getInstance().setAllQueuePriorityLow();

        //このクラスが持つ会員フラグにUserDataから会員情報を得る
        isMember = UserData.getInstance().isMember;

        //デバイスの画面情報を解析。●●pixcel幅の画面の場合を想定して、その倍率は？のような解析
        //各所、この解析結果（倍率）を変数に掛け算することで、レイアウトの調整を行う。
        displayMetrics = this.getResources().getDisplayMetrics();
        // Example: a 1080-pixel-wide screen gives 1080 / 320 = 3.375, so the 300-unit image below
        // becomes (int)(300 * 3.375) = 1012 pixels square.
        screenRate = displayMetrics.widthPixels / 320.0f;		    // 幅基準

        stampCardView = new StampCardView(this, displayMetrics.heightPixels, screenRate);

        //前のActivityからもらう
        name = getIntent().getStringExtra("name");

        // Kept as a field because onResume looks up the stamp and my page frames inside it again.
        topHeader = (FrameLayout)findViewById(R.id.top_header_bar);

        //ヘッダの戻るボタンに設定
        final ImageView returnButton = (ImageView) topHeader.findViewById(R.id.header_bar_back);
        returnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppDelegate.getInstance().isClickEvent())
                    return;
                backButton();
            }
        });
        //ヘッダーの戻るボタンは押している間だけ暗くする
        returnButton.setOnTouchListener(new View.OnTouchListener() {
            // The tint is set on press and cleared on release or cancel, so a drag off the button
            // does not leave it dark.
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        returnButton.setColorFilter(Color.argb(200, 0, 0, 0));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        returnButton.setColorFilter(null);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // receives the tap after the tint is applied.
                return false;
            }
        });

        //ヘッダのスタンプカードボタンに設定
        ImageView stampView = (ImageView) findViewById(R.id.header_bar_right_button);
        stampView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppDelegate.getInstance().isClickEvent())
                    return;
                stampButton();
            }
        });
        stampView.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK) );

        //ヘッダのマイページボタンに設定
        ImageView mypageView = (ImageView) findViewById(R.id.header_bar_mypage_button);
        mypageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppDelegate.getInstance().isClickEvent())
                    return;
                mypageButton();
            }
        });
        mypageView.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK) );

        //ヘッダのロゴボタンに設定
        ImageView logoButton =  (ImageView)topHeader.findViewById(R.id.header_bar_logo);
        logoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppDelegate.getInstance().isClickEvent())
                    return;
                Intent i= new Intent(getApplicationContext(),TopActivity.class);
                // CLEAR_TOP together with SINGLE_TOP returns to an existing top activity instance
                // instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);

                // finish also removes this screen, so going back from the top screen does not
                // return here.
                finish();

                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        logoButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT) );

        //タイトル
        title = (TextView)findViewById(R.id.wall_download_title);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 5-unit top margin becomes (int)(5 * 3.375) = 16 pixels on a 1080-pixel-wide screen;
        // truncation always rounds down.
        titleParams.setMargins(0, (int)( 5 * screenRate ), 0, 0);
        title.setLayoutParams(titleParams);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * screenRate);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText("尾田栄一郎先生 描き下ろし");

        //サブタイトル
        subTitle = (TextView)findViewById(R.id.wall_download_sub_title);
        subTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * screenRate);
        subTitle.setTypeface(title.getTypeface(), Typeface.BOLD);
        subTitle.setPadding(0, 0, 0, (int)( 15 * screenRate ));

        //壁紙画像
        wallImage = (CachedImageView)findViewById(R.id.wall_download_image);
        LinearLayout.LayoutParams wallImageParams = new LinearLayout.LayoutParams((int)( 300 * screenRate ), (int)( 300 * screenRate ));
        wallImageParams.gravity = Gravity.CENTER_HORIZONTAL;
        wallImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        wallImage.setLayoutParams(wallImageParams);
        //サーバーから画像をDLする
        CmdExtraImg cmdExtraImg = new CmdExtraImg();
        // The arguments are the name from the launching intent, a fixed 1 and the user's
        // resolutionId; saveToPhoto builds the same request so the saved file matches the shown
        // image.
        cmdExtraImg.setParam(name,1,UserData.getInstance().resolutionId);
        // The image view is given the key and command and loads from them itself; onRestart
        // repeats this call to reload the image.
        wallImage.setUrl("gazouextra1", cmdExtraImg);

        //壁紙ダウンロードボタン（会員限定）
        btnW = (int)(180 * screenRate);
        btnH = (int)( 37 * screenRate);

        memberButton = (Button)findViewById(R.id.wall_download_member_button);
        LinearLayout.LayoutParams memberButtonParams = new LinearLayout.LayoutParams(btnW, btnH);
        memberButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Sizes like 180 by 37 units give (int)(607.5) = 607 by (int)(124.875) = 124 pixels at a
        // rate of 3.375.
        memberButtonParams.setMargins((int)(1 * screenRate), (int)(17 * screenRate), 0, 0);
        memberButton.setLayoutParams(memberButtonParams);
        memberButton.setTextColor(Color.WHITE);
        memberButton.setTypeface(memberButton.getTypeface(), Typeface.BOLD);
        memberButton.setBackgroundResource(R.drawable.wall_download);
        memberButton.setText("壁紙ダウンロード");
        memberButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.5f * screenRate);
        memberButton.setPadding((int)( 25 * screenRate ), 0, 0, (int)( 2 * screenRate ));

        // This button is visible only to members, so saving can only be reached when isMember was
        // true at the last visibility update.
        memberButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                if (!AppDelegate.getInstance().isClickEvent())
                    return;
                saveToPhoto();
            }
        });
        memberButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        //月額会員登録誘導ボタン（非会員）
        btnW = (int)(180 * screenRate);
        // The non-member button is 35 units tall here but 30 units after resetLayout, so a
        // configuration change makes it slightly shorter.
        btnH = (int)( 35 * screenRate);

        notMemberButton = (Button)findViewById(R.id.wall_download_not_member_button);
        LinearLayout.LayoutParams notMemberButtonParams = new LinearLayout.LayoutParams(btnW, btnH);
        notMemberButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        notMemberButton.setLayoutParams(notMemberButtonParams);
        notMemberButton.setTextColor(Color.WHITE);
        notMemberButton.setTypeface(notMemberButton.getTypeface(), Typeface.BOLD);
        notMemberButton.setBackgroundResource(R.drawable.button_green);
        notMemberButton.setText("月額コース紹介へ！");
        notMemberButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * screenRate);
        notMemberButton.setPadding(0, 0, 0, (int)( 1 * screenRate ));

        notMemberButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                if (!AppDelegate.getInstance().isClickEvent())
                    return;
                // This screen is not finished, so returning from the introduction comes back here
                // and onRestart re-reads membership.
                Intent i= new Intent(getApplicationContext(),MonthlyIntroduceActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        });
        notMemberButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        //非会員の際の会員登録案内文章
        infoText = (TextView)findViewById(R.id.wall_download_member_info_text);
        infoText.setGravity(Gravity.CENTER_HORIZONTAL);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * screenRate);
        infoText.setTypeface(infoText.getTypeface(), Typeface.BOLD);
        infoText.setPadding(0, (int)( 15 * screenRate ), 0, (int)( 10 * screenRate ));

        //会員かどうかで案内文章とボタンの表示を切り替える
        if(isMember){
            // INVISIBLE, unlike GONE, keeps the non-member button's space in the layout, so
            // members still get its height as spacing below the member button.
            infoText.setVisibility(View.GONE);
            memberButton.setVisibility(View.VISIBLE);
            notMemberButton.setVisibility(View.INVISIBLE);
        }
        else {
            infoText.setVisibility(View.VISIBLE);
            memberButton.setVisibility(View.GONE);
            notMemberButton.setVisibility(View.VISIBLE);
        }

        // 著作権テキストの設定
        copyRightText = (TextView) findViewById(R.id.wall_download_copyright);
        // This text alone uses DIP units, so its size does not follow screenRate; only its padding
        // does.
        copyRightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        copyRightText.setPadding(0, (int)( 10 * screenRate ), 0, (int)( 10 * screenRate ));
        // Must run after isMember and infoText are set, because it reads both.
        setTextViewColor();
    }

    /**
     * Runs after onCreate and after every onRestart, so it applies the isMember value just read to
     * the header frames and repeats the body visibility rules from onCreate.
     */
    @Override
    public void onResume(){
        super.onResume();
        LogUtil.d(TAG, "this.isMember:"+ isMember + "  UserData.isMember:" + UserData.getInstance().isMember);
        FrameLayout stampView = (FrameLayout)topHeader.findViewById(R.id.header_bar_stamp_frame);
        FrameLayout mypageView = (FrameLayout)topHeader.findViewById(R.id.header_bar_mypage_frame);
        if (isMember) {
            stampView.setVisibility(View.INVISIBLE);
            mypageView.setVisibility(View.VISIBLE);
            SharedPreferences prefs = this.getSharedPreferences("DataSave", MODE_PRIVATE);
            ImageView newBadge = (ImageView) mypageView.findViewById(R.id.top_header_new_badge);
            // The my page badge stays visible until the tappedMypage preference is stored as true;
            // a missing key counts as false.
            if (prefs.getBoolean("tappedMypage", false) == false) {
                newBadge.setVisibility(View.VISIBLE);
            } else {
                newBadge.setVisibility(View.INVISIBLE);
            }

        } else {
            stampView.setVisibility(View.VISIBLE);
            mypageView.setVisibility(View.INVISIBLE);
        }

        //会員の際は案内文章を隠し、壁紙ダウンロードボタンを表示する
        if( isMember ){
            infoText.setVisibility(View.GONE);
            notMemberButton.setVisibility(View.INVISIBLE);
            memberButton.setVisibility(View.VISIBLE);
            copyRightText.setPadding(0, 0, 0, (int)( 10 * screenRate ));

        }
        //非会員の際は案内文章と誘導ボタンを表示してリレイアウト
        else {
            // Size and padding are reapplied so that a screen whose user is no longer a member
            // matches the current screenRate.
            infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * screenRate);
            infoText.setPadding(0, (int)( 15 * screenRate ), 0, (int)( 10 * screenRate ));
            infoText.setVisibility(View.VISIBLE);
            notMemberButton.setVisibility(View.VISIBLE);
            memberButton.setVisibility(View.GONE);

            copyRightText.setPadding(0, (int)( 10 * screenRate ), 0, (int)( 10 * screenRate ));
        }
    }

    //再表示時に会員情報を取り直し、壁紙画像を読み直す
    @Override
    protected void onRestart ()
    {
        super.onRestart();

        // Re-read here because membership may have changed while another screen, such as the
        // monthly introduction, was in front.
        isMember = UserData.getInstance().isMember;
        LogUtil.d(TAG, "this.isMember : " + isMember);

        // マルチウィンドウ状態の際に開かれた場合、再描画
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // In multi-window mode the layout is rebuilt for the new window size and the method
            // returns early, so the image is not reloaded in that case.
            if (isInMultiWindowMode()) {
                resetLayout();

                return;
            }
        }


        //壁紙画像
        CmdExtraImg cmdExtraImg = new CmdExtraImg();
        // The same request as in onCreate, so the image view reloads the same wallpaper after the
        // restart.
        cmdExtraImg.setParam(name, 1, UserData.getInstance().resolutionId);
        wallImage.setUrl("gazouextra1", cmdExtraImg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper exists only after a save was started; until then permission results are
        // ignored.
        if( saveToPhotosAlbum != null )
            saveToPhotosAlbum.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /* デバイスの構成が変わった場合にシステムから呼び出され、UIパーツのレイアウトを再計算する。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "------onConfigurationChangedが呼ばれた-----");
        // Recomputes all scaled sizes, because the activity is not recreated when this callback is
        // delivered.
        resetLayout();
    }


    //
    // テキストカラー設定
    //
    private void setTextViewColor(){
        SpannableString subTitleText = new SpannableString("特製チョッパー壁紙プレゼント!!!");
        subTitleText.setSpan(new ForegroundColorSpan(Color.rgb(255, 153, 204)), 0, subTitleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span covers index 9 to the end and, being added after the first, overrides
        // its colour there, so only characters 0 to 8 keep the first colour.
        subTitleText.setSpan(new ForegroundColorSpan(Color.rgb(204, 255, 255)), 9, subTitleText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        subTitle.setText(subTitleText);
        subTitle.setShadowLayer(1.5f, 4.0f, 4.0f, Color.argb(128, 0, 0, 0));

        // The info text gets its content only for non-members at creation; for members it is
        // hidden by onCreate and onResume anyway.
        if (!isMember) {
            SpannableString info = new SpannableString("月額コースに登録して、今すぐGETしよう!!");
            info.setSpan(new ForegroundColorSpan(Color.rgb(255, 255, 255)),0,info.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // End index 8 is exclusive, so characters 0 to 7 are yellow and the white span from
            // the line above shows on the rest.
            info.setSpan(new ForegroundColorSpan(Color.YELLOW),0,8,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoText.setText(info);
            infoText.setShadowLayer(1.5f, 4.0f, 4.0f, Color.argb(128, 0, 0, 0));
        }
    }

    //再描画
    private void resetLayout() {
        // Metrics are read again because the width changes with the configuration or window size;
        // e.g. a 540-pixel-wide window gives 540 / 320 = 1.6875 and a 300-unit image of 506
        // pixels.
        displayMetrics = this.getResources().getDisplayMetrics();
        screenRate = displayMetrics.widthPixels / 320.0f;		    // 基準は幅

        // The stamp card is resized with the same new height and rate before the views in this
        // activity.
        stampCardView.changeLayout(this, displayMetrics.heightPixels, screenRate);

        //タイトル
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)title.getLayoutParams();
        // The existing layout params are edited in place instead of replaced, which keeps any
        // other values that came from the layout file.
        titleParams.setMargins(0, (int)( 5 * screenRate ), 0, 0);
        title.setLayoutParams(titleParams);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * screenRate);

        //サブタイトル
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * screenRate);
        subTitle.setPadding(0, 0, 0, (int)( 15 * screenRate ));

        //壁紙画像
        LinearLayout.LayoutParams wallImageParams = (LinearLayout.LayoutParams)wallImage.getLayoutParams();
        wallImageParams.width = (int)( 300 * screenRate );
        wallImageParams.height = (int)( 300 * screenRate );
        wallImageParams.gravity = Gravity.CENTER_HORIZONTAL;
        wallImage.setLayoutParams(wallImageParams);
        wallImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        //非会員の場合、狭いので文字のスケールを変えつつ、リレイアウト
        if( !isMember ){
            //非会員の際の会員登録案内文章
            infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * screenRate);				//会員登録案内
            infoText.setTypeface(infoText.getTypeface(), Typeface.BOLD);
            infoText.setPadding(0, (int)( 15 * screenRate ), 0, (int)( 10 * screenRate ));
            infoText.setVisibility(View.VISIBLE);

            //月額会員登録誘導ボタン（非会員）
            btnW = (int)(180 * screenRate);
            // This branch makes the non-member button 30 units tall, while onCreate used 35.
            btnH = (int)( 30 * screenRate);

            // Its text size and padding are also rescaled here because this button is visible for
            // non-members.
            LinearLayout.LayoutParams notMemberButtonParams = (LinearLayout.LayoutParams)notMemberButton.getLayoutParams();
            notMemberButtonParams.width = btnW;
            notMemberButtonParams.height = btnH;
            notMemberButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
            notMemberButton.setLayoutParams(notMemberButtonParams);

            notMemberButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * screenRate);
            notMemberButton.setPadding(0, 0, 0, (int)( 1 * screenRate ));
            copyRightText.setPadding(0, (int)( 10 * screenRate ), 0, (int)( 10 * screenRate ));
        }
        else{
            //壁紙ダウンロードボタン（会員限定）
            btnW = (int)(180 * screenRate);
            // Same 180 by 37 units as in onCreate, recomputed with the new screenRate.
            btnH = (int)( 37 * screenRate);

            LinearLayout.LayoutParams memberButtonParams = (LinearLayout.LayoutParams)memberButton.getLayoutParams();
            memberButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
            memberButtonParams.width = btnW;
            memberButtonParams.height = btnH;
            memberButtonParams.setMargins((int)(1 * screenRate), (int)(17 * screenRate), 0, 0);
            memberButton.setLayoutParams(memberButtonParams);
            memberButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.5f * screenRate);
            memberButton.setPadding((int)( 25 * screenRate ), 0, 0, (int)( 2 * screenRate ));

            //月額会員登録誘導ボタン（非会員）
            btnW = (int)(180 * screenRate);
            // The non-member button is resized even for members because, being INVISIBLE, it still
            // takes up space in the layout.
            btnH = (int)( 30 * screenRate);

            LinearLayout.LayoutParams notMemberButtonParams = (LinearLayout.LayoutParams)notMemberButton.getLayoutParams();
            notMemberButtonParams.width = btnW;
            notMemberButtonParams.height = btnH;
            notMemberButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
            notMemberButton.setLayoutParams(notMemberButtonParams);

            // Matches the member padding set in onResume: no top padding, 10 units at the bottom.
            copyRightText.setPadding(0, 0, 0, (int)( 10 * screenRate ));

        }
    }

    //戻るボタン
    private void backButton(){
        // Uses the same exit animation as onBackPressed, so the header back button and the system
        // back key look alike.
        finish();

        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    //スタンプカードボタン
    private void stampButton(){
        // The stamp button shows only for non-members (see onResume); the card appears by adding
        // its view to the window manager.
        stampCardView.setViewToWindowManager();
    }

    //マイページボタン
    private void mypageButton(){
        ImageView badge = (ImageView)findViewById(R.id.top_header_new_badge);

        //メニューが残っている場合は作り直してタッチ処理を行い、破棄する
        if(menuView != null) {
            // menuView comes from BaseActivity; when it is non-null a fresh TopMenuView is built
            // with the current rate and height, touchMenu is called with the badge and 4, and the
            // reference is cleared.
            menuView = new TopMenuView(this, screenRate, displayMetrics.heightPixels);
            menuView.touchMenu(badge, 4);
            menuView = null;
        }
        // Opened on top of this screen without finishing it, so returning runs onRestart and
        // onResume here.
        Intent i = new Intent(this,MyPageActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.in_up, R.anim.in_up_back);
    }

    /**
     * 画像を写真のアルバムに保存
     */
    private void saveToPhoto(){

        CmdExtraImg cmdExtraImg = new CmdExtraImg();
        cmdExtraImg.setParam(name,1,UserData.getInstance().resolutionId);
        // setCount(1) is set only on this save request, not on the request for the displayed
        // image.
        cmdExtraImg.setCount(1);

        //保存
        saveToPhotosAlbum = new SaveToPhotosAlbum(this);
        // The popup is shown before the download starts; the callback below calls save only after
        // a successful download that decodes to a bitmap.
        saveToPhotosAlbum.showPopView();
        NetworkManager.getInstance().download(cmdExtraImg, new DownloadResponseCallback() {
           @Override
            public void response(byte[] data, boolean error) {
                // On error nothing is saved and only a log line is written.
                if (error == false) {
                    LogUtil.d(TAG,"CmdExtraImg data : " + Arrays.toString(data));
                    // decodeByteArray returns null when the bytes are not a decodable image, so
                    // the null check skips saving in that case.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data,0,data.length);
                    if (bitmap != null) {
                        saveToPhotosAlbum.save(bitmap,"壁紙保存が完了しました。\nギャラリーから設定してください。");
                    }
                }
                else{
                    LogUtil.d(TAG,"CmdExtraImg error");
                }

            }
        });

    }

}

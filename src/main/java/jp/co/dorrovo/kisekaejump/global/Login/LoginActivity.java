/*
 * Login screen, locked to portrait, with a header back button and logo, email and password fields,
 * a login button and a forgot-password link. Login shows a dimmed full-screen view and a spinner
 * as two separate WindowManager windows, sends CmdLogin through NetworkManager, removes both
 * windows when the response arrives, and then shows a failure or success dialog. On success it
 * stores the email and a date through FileLoader, and confirming the dialog moves to
 * LogoutActivity. The forgot link opens a dialog that takes an email and sends CmdMakePassword.
 * The TopMenuView is hidden while a field has focus and shown again when focus or the keyboard
 * goes away.
 */
package jp.co.dorrovo.kisekaejump.global.Login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdLogin;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdMakePassword;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Search.OnKeyboardVisibilityListener;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.KeyboardVisibilityListener;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.TrackingManager;

public class LoginActivity extends BaseActivity{
  private final String TAG = "LoginActivity";
  
  /*スクリーンサイズ*/
  private float screenRate;
  private DisplayMetrics displayMetrics;

  /**レイアウト**/
  private LinearLayout mainLayout;
  private EditText emailBar;
  private EditText passwordBar;
  private TopMenuView menuView;
  private InputMethodManager inputMethodManager;
  
  
  /**
   * progresBar, wm and blackBackBg are set in login() and read back in its response callback to
   * remove the overlays. Each login call overwrites them.
   */
  private ProgressBar progresBar;
  private WindowManager wm;
  private View blackBackBg;


  @Override
  public void onStop(){
    super.onStop();
    
    // The menu buttons are torn down whenever the activity stops. onRestart rebuilds them when the
    // activity comes back.
    menuView.destroyMenuButton();
    
    // Moves focus onto the main layout so that neither text field is still focused when the
    // activity returns.
    mainLayout.setFocusable(true);
    mainLayout.setFocusableInTouchMode(true);
    mainLayout.requestFocus();
  }
  
  @Override
  public void onRestart(){
    super.onRestart();
    LogUtil.d(TAG,"------LoginActivity"+" : "+"onRestart()------");
    
    menuView.createMenuButton();
  }
  
  @Override
  public void onBackPressed(){
    super.onBackPressed();
    LogUtil.d(TAG,"onBackPressed"+"「バックキー」が押された。");
    menuView.tapBackButton();
    finish();
    
    // Sets the slide-out animation for this back navigation, the same one the header back button
    // uses.
    overridePendingTransition(R.anim.out_right_back,R.anim.out_right);

  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      // The menu height and stamp layout are recomputed for the new configuration.
      menuView.setMenuHeight(this);
      menuView.resetStampLayout();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.d("","------LoginActivity"+"開始------");
    
    TrackingManager.getInstance().sendScreenTracking("ログイン画面");
    
    //レイアウト貼り付けactivity_login
    setContentView(R.layout.activity_login);
    
    //初期化
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
       
    displayMetrics = getResources().getDisplayMetrics();
    // Same 320-pixel-wide base as the other scaled views; for example, a 720-pixel-wide screen
    // gives 2.25.
    screenRate = ((float)displayMetrics.widthPixels)/320.f;
    
    mainLayout = (LinearLayout)findViewById(R.id.login_register_main_layout);
       
    // Focus starts on the container, so no edit field is focused when the screen opens.
    mainLayout.requestFocus();
    
    inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    //ソフトキーボードは常に非表示で開始する
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    
    //トップメニュー----------------
    if(menuView == null){
      // The field is null on every fresh onCreate, so a new TopMenuView is made each time the
      // activity is created.
      menuView  = new TopMenuView(this, screenRate, displayMetrics.heightPixels);
      menuView.createMenuButton();
    }
    //----------------
    
    //ヘッダーバー-----------------
    FrameLayout layout = (FrameLayout) findViewById(R.id.login_header);
    

    ImageView backButton = (ImageView) layout.findViewById(R.id.header_bar_back);
    
    backButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // The click is dropped whenever AppDelegate reports that a click event is not allowed
        // right now.
        if(!AppDelegate.getInstance().isClickEvent())return;
        menuView.tapBackButton();
        finish();
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);

      }
    });
    backButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
    
    
    ImageView logoButton = (ImageView) layout.findViewById(R.id.header_bar_logo);
    logoButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        if(!AppDelegate.getInstance().isClickEvent())return;
        
        Intent intent=new Intent(getApplicationContext(), TopActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing TopActivity to the front and
        // removes the activities above it, instead of starting a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        menuView.tapBackButton();
        finish();
        
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);

      }
    });
    logoButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
    
        
    //メール入力barの背景のライティング
    findViewById(R.id.email_bar_bg).getBackground().setColorFilter(Color.argb(128, 215, 255, 255), PorterDuff.Mode.SRC_ATOP);
    //パスワード入力barの背景のライティング
    findViewById(R.id.password_bar_bg).getBackground().setColorFilter(Color.argb(128, 215, 255, 255), PorterDuff.Mode.SRC_ATOP);

    
    // 画面表示の変更を受け取るイベントをセットする
    KeyboardVisibilityListener.setListener(mainLayout, new OnKeyboardVisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {
          if(!visible){
            // When the keyboard closes, the soft input is hidden through emailBar's window token,
            // which is the same window the password field uses. The menu is then shown and focus
            // returns to the container.
            inputMethodManager.hideSoftInputFromWindow(emailBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            menuView.appearButton();
            mainLayout.requestFocus();
          }
        }
    });
        
    emailBar = (EditText) findViewById(R.id.login_email_text_bar);
    emailBar.setOnTouchListener(new View.OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
          if(v.getId()== R.id.login_check_passwprd_text_bar){
              v.getParent().requestDisallowInterceptTouchEvent(true); // 親要素のスクロールをしないようにする

              switch(event.getAction() & MotionEvent.ACTION_MASK){
              case MotionEvent.ACTION_UP:
                  v.getParent().requestDisallowInterceptTouchEvent(false);

              }
          }
        // Returning false lets the EditText still handle the touch itself.
        return false;
      }
    });
    emailBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override 
        public void onFocusChange(View v, boolean hasFocus) {
            // While either field has focus the menu buttons are hidden; they come back when it
            // loses focus.
            if(hasFocus){
              menuView.hideButton();
            }else{
              menuView.appearButton();
            }
        }
    });
    emailBar.setOnKeyListener(new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定

            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
              // Enter on key-down closes the keyboard and moves focus away. Returning true
              // consumes the key, so no newline or editor action follows.
              inputMethodManager.hideSoftInputFromWindow(emailBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
              menuView.appearButton();
              mainLayout.requestFocus();

                return true;
            }
            return false;
        }
    });

    
    passwordBar = (EditText) findViewById(R.id.login_password_text_bar);
    
    // Resets the password field to the default font.
    passwordBar.setTypeface(Typeface.DEFAULT);
    
    InputFilter[] filters = new InputFilter[1];
    filters[0] = new OnlyHalfSizeAlphabetFilter();
    // setFilters replaces any filters set in XML, so only OnlyHalfSizeAlphabetFilter applies to
    // typed or pasted text.
    passwordBar.setFilters(filters);
    
    passwordBar.setOnTouchListener(new View.OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
          if(v.getId()== R.id.login_password_text_bar){
              // The parent is stopped from intercepting the gesture, such as a scroll, and is
              // allowed again on ACTION_UP.
              v.getParent().requestDisallowInterceptTouchEvent(true); // 親要素のスクロールをしないようにする

              switch(event.getAction() & MotionEvent.ACTION_MASK){
              case MotionEvent.ACTION_UP:
                  v.getParent().requestDisallowInterceptTouchEvent(false);

              }
          }
        return false;
      }
    });
    passwordBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override 
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
              menuView.hideButton();
            }else{
              menuView.appearButton();
            }
        }
    });
    passwordBar.setOnKeyListener(new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定

            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
              inputMethodManager.hideSoftInputFromWindow(emailBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
              menuView.appearButton();
              mainLayout.requestFocus();

                return true;
            }
            return false;
        }
    });


    
    Button restoreInfoButton = (Button) findViewById(R.id.login_restore_info_button);
    restoreInfoButton.setOnClickListener(new View.OnClickListener() {
      
      
      @Override
      public void onClick(View v) {
        if(!AppDelegate.getInstance().isClickEvent())return;
        
        // Login sends whatever the two fields hold, including empty text.
        login();
      }
    });
    restoreInfoButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

    
    final TextView passwordInfoText = (TextView) findViewById(R.id.login_password_info_text);
    SpannableString link = new SpannableString(passwordInfoText.getText());
    
    // One ClickableSpan covers the whole text, so tapping anywhere on it opens the forgot-password
    // dialog.
    link.setSpan(new ClickableSpan() {
        public void onClick(View textView) {
          // Focus moves to the container before the dialog opens, which takes it off the fields.
          mainLayout.setFocusable(true);
          mainLayout.setFocusableInTouchMode(true);
          mainLayout.requestFocus();
          forgot();
        }
    }, 0, passwordInfoText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

    passwordInfoText.setLinkTextColor(Color.argb(255, 0, 159, 252));
    // A fully transparent highlight stops a selection background from showing when the link is
    // tapped.
    passwordInfoText.setHighlightColor(Color.argb(0, 255, 255, 255));
    passwordInfoText.setText(link);
    passwordInfoText.setMovementMethod(LinkMovementMethod.getInstance());
    
    passwordInfoText.setOnTouchListener(new View.OnTouchListener() {
        
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          passwordInfoText.setLinkTextColor(Color.argb(100, 0, 159, 252));
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          passwordInfoText.setLinkTextColor(Color.argb(255, 0, 159, 252));
          break;
        }
        // The link text dims to alpha 100 on press and returns to 255 on release or cancel.
        // Returning false still passes the event to LinkMovementMethod, which fires the span's
        // click.
        return false;
      }
    });

    
  }
  
  //ログイン処理
  private void login(){
    LogUtil.d(TAG, "ログイン開始");
    
    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    

    //ローディングダイアログ開始----------------
    WindowManager.LayoutParams nextParams = new WindowManager.LayoutParams();
    nextParams.width = WindowManager.LayoutParams.MATCH_PARENT;      // 横幅が追従する。
    nextParams.height = WindowManager.LayoutParams.MATCH_PARENT;     // 縦幅が追従する。
    nextParams.x = 0;             // 表示位置のX座標
    nextParams.y = 0;             // 表示位置のY座標;
    nextParams.format = PixelFormat.TRANSLUCENT;    // 透過
    nextParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;// 今回はフォーカスはいらないのでタッチすると他のViewに抜けるようにします。
    blackBackBg = new View(this);
    LinearLayout.LayoutParams blackBgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    blackBackBg.setLayoutParams(blackBgParams);
    blackBackBg.setBackgroundColor(Color.argb(128, 0, 0, 0));
    // The dim backdrop is its own window of 50% black covering the screen.
    wm.addView(blackBackBg, nextParams);

    
    // The same params object is then resized to a 50 base-unit square for the spinner window,
    // shifted down by half of 50dp.
    nextParams.width = (int) (50 * screenRate);
    nextParams.height = (int) (50 * screenRate);
    nextParams.x = 0;
    nextParams.y = ImageUtil.dpToPx(this, 50)/2;
    nextParams.format = PixelFormat.TRANSLUCENT;    // 透過
    nextParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;// 今回はフォーカスはいらないのでタッチすると他のViewに抜けるようにします。

    progresBar = (ProgressBar) getLayoutInflater().inflate(R.layout.progress_bar_layout, null, false);
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.width = 50;
    params.height = 50;
    progresBar.setLayoutParams(params);
    wm.addView(progresBar, nextParams);
    //----------------

    CmdLogin cmd = new CmdLogin();
    cmd.setParam(emailBar.getText().toString(), passwordBar.getText().toString());
    // The overlays stay up until this callback runs, and it runs for both error and success.
    NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
      
      @Override
      public void response(Object result, boolean isError) {
        
        try {
          // Both overlays are removed before any dialog is shown. A failure here, such as a view
          // that is not attached, is caught so the result dialog still appears.
          wm.removeView(progresBar);
          wm.removeView(blackBackBg);
          
          
          
      } catch (Exception e) {
          e.printStackTrace();
      }
        
        // isError alone chooses the outcome; the result object is not read.
        if(isError){
          failedLogin();
        }else{
          successRegister();
        }

      }
    });
  }
  
  private void forgot(){
    final EditText edittext= new EditText(this);
    edittext.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    edittext.setMaxLines(1);

    
    // The dialog cannot be cancelled by back or by touching outside. The positive button carries
    // the cancel label and only dismisses; the negative button carries the send label.
    AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(getString(R.string.pop_complete_carryover_restore_description_3)).setCancelable(false)
    .setView(edittext).setPositiveButton(getString(R.string.word_cancel),new DialogInterface.OnClickListener()  {
      public void onClick(DialogInterface dialog, int whichButton) {
        //キャンセルを押したときの処理
        dialog.dismiss();
      }
    }).setNegativeButton(getString(R.string.word_send), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton){
        //送信を押したときの処理
        if(edittext.getText().length()>0){
          // A request is sent only when the email text is non-empty. An empty entry just closes
          // the dialog.
          CmdMakePassword cmd = new CmdMakePassword();
          cmd.setParam(edittext.getText().toString());
          NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            
            @Override
            public void response(Object result, boolean isError) {
              // The reset result is reported in a separate dialog, chosen by isError.
              if(isError){
                failedMakePassword();
              }else{
                successMakePassword();
              }
            }
          });
        }
      }
    });
    alert.create().show();
  }
  
  //登録成功
  private void successRegister(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setMessage(getString(R.string.pop_restoration_description_3));
    builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        LogUtil.d(TAG, "ログアウト画面へ");
        moveToLogoutView();
      }
    });
    // A dialog on a finishing activity would fail to attach its window, so it is skipped then. The
    // saves below run either way.
    if (!isFinishing()) builder.create().show();

    // The email typed into the field is stored under the "email" key.
    FileLoader.getInstance().save(emailBar.getText().toString(), "email");
    
    Calendar logoutDialogDate = new GregorianCalendar();
    logoutDialogDate.setTime(new Date());
    // The saved date is the current time plus 1984 years, under the key TopActivity reads as the
    // next time to show the carry-over dialog.
    logoutDialogDate.add(Calendar.YEAR, 1984);
    // The Calendar object is saved under the "loginDailog" key.
    FileLoader.getInstance().save(logoutDialogDate, "loginDailog");

  }
  //ログアウト画面へ
  private void moveToLogoutView(){
    // Moves forward to LogoutActivity and finishes this screen, using the slide-in animation pair.
    Intent logoutIntent= new Intent(getApplicationContext(), LogoutActivity.class);
    startActivity(logoutIntent);
    menuView.tapBackButton();
    finish();
    overridePendingTransition(R.anim.in_right, R.anim.in_right_back);

  }

  
  //ログイン失敗
  private void failedLogin(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    // Shown for any login error; OK only closes the dialog, so the fields keep their text for
    // another try.
    builder.setMessage(getString(R.string.pop_restoration_description_1));
    builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
          
      }
    });
    if (!isFinishing()) builder.create().show();
  }
  
  private void successMakePassword(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    // Confirmation that the password request succeeded; OK only closes it.
    builder.setMessage(getString(R.string.complete_carryover_restore_description_4));
    builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    if (!isFinishing()) builder.create().show();
  }
  private void failedMakePassword(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    // Shown when the password request fails; the same isFinishing guard applies.
    builder.setMessage(getString(R.string.pop_restoration_description_2));
    builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
          
      }
    });
    if (!isFinishing()) builder.create().show();
  }

}

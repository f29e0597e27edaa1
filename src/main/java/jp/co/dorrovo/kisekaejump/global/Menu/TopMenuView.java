/*
 * Shows a slide-in side menu as overlay windows added through WindowManager: a floating menu
 * button, a dimmed background that fills the menu area, and a scrollable list of rows. The
 * constructor computes the menu height and builds parallel arrays of row titles, icons, update
 * keys and touch keys. A server reply can then rebuild these arrays with an extra row at index 5.
 * Tapping a row hides its new badge, stores a touch time in the "DataSave" preferences, and maps
 * the row index through selectItem and push to an activity, the stamp card or the terms popup,
 * then removes the menu windows. The isMenuOpenRun flag blocks overlapping open and close
 * animations, and isSwitchActivity decides whether destroyMenuButton may remove the button.
 */
package jp.co.dorrovo.kisekaejump.global.Menu;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.ConfirmTermsOfServicePopView;
import jp.co.dorrovo.kisekaejump.global.History.HistoryActivity;
import jp.co.dorrovo.kisekaejump.global.Login.LogoutActivity;
import jp.co.dorrovo.kisekaejump.global.Login.RegisterActivity;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Mypage.MyPageActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewsList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdUserActive;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Widget.Music.SelectMusicWidgetActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds overlay views and their shared layout parameters. Every method that adds, updates or
 * removes a window checks the matching view field for null first, so a null field means that
 * window is not on screen.
 */
public class TopMenuView {

	public static final String TAG = "Kise_TopMenuView";

	/**
	 * Cast to Activity wherever an inflater, multi-window state or transition animation is needed,
	 * so it must be an Activity and not an application context.
	 */
	private Context menuContext;
    private WindowManager wm;
    /**
     * One LayoutParams object reused for the background, the list and the login spinner. Each use
     * rewrites width, height, gravity, format and flags before addView or updateViewLayout.
     */
    private WindowManager.LayoutParams windowParams;
    private NestedScrollView menuScrollLayout;
    private View menuBGView;
    private Button menuButton;
    private StampCardView stampView;

    /**
     * Row titles. The row index is the position in this array, and updateKey and touchKey must
     * stay aligned with it entry by entry.
     */
    private String[] title;
    /**
     * Shorter than title. Rows whose index is below its length get an icon layout, and the rest
     * get a text-only layout.
     */
    private int[] images;
    /**
     * Keys looked up in the server-supplied update-date map to decide whether a row shows its new
     * badge.
     */
    private String[] updateKey;
    /**
     * Preference keys under which the time a badged row was last tapped is saved.
     */
    private String[] touchKey;

    /**
     * Last vertical scroll position of the list. It outlives the list view, so a reopened menu
     * scrolls back to the same place.
     */
    private int scrollYoffset;
    /**
     * Set when the menu leads to another activity and reset when a button is created.
     * destroyMenuButton removes the button only while it is true.
     */
    private boolean isSwitchActivity;
    private int statusBarHeight;
    /**
     * Pixel height of both menu windows: the supplied height minus the 50dp strip and, in most
     * cases, minus the status bar.
     */
    private float menuHeight;
    private ProgressBar progressBar;
    private int menuButtonSize;
    /**
     * True from a button or background click until the slide animation ends. It drops clicks that
     * arrive while the menu is opening or closing.
     */
    private boolean isMenuOpenRun;
    private final int SLIDE_ANIM_SPEED = 200;
	/**
	 * Density-style scale factor used for the text margin and the size of the login spinner
	 * window.
	 */
	private float screenRate;
	private DisplayMetrics metrics;

    /**
     * statusHeight is used as the full height from which the menu height is derived. For example,
     * with statusHeight 1920, density 3 (50dp = 150px) and a 72px status bar, the non-multi-window
     * result is 1920 - (150 + 72) = 1698px.
     */
    public TopMenuView(final Context context, float screenDensity, float statusHeight) {
    	//ステータスバーの高さを取得(マルチウィンドウモード用)
    	int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    	statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
    	LogUtil.d(TAG,"statusBarHeight :  " + statusBarHeight + " ImageUtil.dpToPx(menuContext, 50) == " + ImageUtil.dpToPx(context, 50)
    			+ " 画面密度 : " + context.getResources().getDisplayMetrics().density
    			+ " Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT
    			);

        this.menuContext = context;
        this.windowParams = new WindowManager.LayoutParams();

        screenRate = screenDensity;

        //マルチウィンドウモードのメニュー画面の高さ取得
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        	// Requires an Activity context; on API N and later the multi-window state changes
        	// which heights are subtracted.
        	if (((Activity)menuContext).isInMultiWindowMode()){
        		// On N and N_MR1 in multi-window only the 50dp is subtracted. From O on, the
        		// status bar height is subtracted as well.
        		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N
    					|| Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
        			menuHeight = statusHeight - ImageUtil.dpToPx(context, 50);
        			LogUtil.d(TAG,",Android N シリーズ");

        		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            		menuHeight = statusHeight - ImageUtil.dpToPx(context, 50) - statusBarHeight;
            		LogUtil.d(TAG,",Android O シリーズ");
        		}
        		LogUtil.d(TAG,",マルチウィンドウ   menuHeight : " + menuHeight);
        	} else {

        		// Outside multi-window, the 50dp and the status bar are both subtracted, the same
        		// as on releases before N.
        		menuHeight = statusHeight - (ImageUtil.dpToPx(context, 50) + statusBarHeight);
        		LogUtil.d(TAG,",マルチウィンドウじゃない   menuHeight : " + menuHeight);
        	}
        } else {

        	menuHeight = statusHeight - (ImageUtil.dpToPx(context, 50) + statusBarHeight);
    		LogUtil.d(TAG,",Android N シリーズ 以前 ");
        }

        isSwitchActivity = false;
        metrics = context.getResources().getDisplayMetrics();
        // The stamp card view is created once and sized from the full screen height in pixels.
        stampView = new StampCardView(menuContext, metrics.heightPixels, screenRate);
        // Layout used while billing is treated as stopped: 16 titles and 10 icons. Rows 0 to 9
        // show icons and rows 10 to 15 are text-only, matching the first switch in selectItem.
        title = new String[] {
        		context.getString(R.string.menu_news),
        		context.getString(R.string.menu_stampcard),
        		context.getString(R.string.menu_purchase_history),
        		context.getString(R.string.menu_search),
        		context.getString(R.string.menu_subscriber_page),
        		context.getString(R.string.menu_music_player_settings),
        		context.getString(R.string.menu_carryover_restore),
        		context.getString(R.string.menu_push_notifications),
        		context.getString(R.string.menu_faq),
        		context.getString(R.string.menu_support),
        		context.getString(R.string.menu_about_kisekaejump),
        		context.getString(R.string.menu_app_info),
        		context.getString(R.string.menu_copyrights),
        		context.getString(R.string.menu_terms),
        		context.getString(R.string.menu_privacy_policy),
        		context.getString(R.string.menu_notation_commercial)
        };
        images = new int[] {
                R.drawable.menu_1,
                R.drawable.menu_2,
                R.drawable.menu_3,
                R.drawable.menu_4,
                R.drawable.icon_mypage,
                R.drawable.menu_g,
                R.drawable.menu_5,
                R.drawable.menu_6,
                R.drawable.menu_8,
                R.drawable.menu_9
        };

        updateKey = new String[] {
        		"menuUpdateNews",
        		"menuUpdateStamp",
        		"menuUpdateHistory",
        		"menuUpdateSearch",
        		"menuUpdateMypage",
        		"menuUpdateMusicPlayer",
        		"menuUpdateLogin",
        		"menuUpdatePush",
        		"menuUpdateHelp",
        		"menuUpdateContact",
        		"menuUpdateIntroduce",
        		"menuUpdateAppInfo",
        		"menuUpdateCopyRight",
        		"menuUpdateTerms",
        		"menuUpdatePrivacy",
        		"menuUpdateSpecific"
        };

        touchKey = new String[] {
        		"menuTouchNews",
        		"menuTouchStamp",
        		"menuTouchHistory",
        		"menuTouchSearch",
        		"menuTouchMypage",
        		"menuTouchMusicPlayer",
        		"menuTouchLogin",
        		"menuTouchPush",
        		"menuTouchHelp",
        		"menuTouchContact",
        		"menuTouchIntroduce",
        		"menuTouchAppInfo",
        		"menuTouchCopyRight",
        		"menuTouchTerms",
        		"menuTouchPrivacy",
        		"menuTouchSpecific"
        };

        // WindowManager that owns every overlay added or removed by this class.
        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // Opening the music widget settings is gated by this popup. Only after agreement does it
        // start the activity and remove the menu without animation.
        confirmTermsOfServicePopView = new ConfirmTermsOfServicePopView(menuContext, new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
			@Override
			public void onResult(boolean isAgreed) {
				//利用規約に同意したら画面遷移
				if (isAgreed) {
					Intent intent = new Intent(menuContext.getApplicationContext(), SelectMusicWidgetActivity.class);
					menuContext.startActivity(intent);
					((Activity)menuContext).overridePendingTransition(R.anim.in_up, R.anim.in_up_back);
					isSwitchActivity = true;
					removeViewFromWindowManager(false);
				}
			}
		});

        // This request is used only for the server_time it returns, which decides the billing-stop
        // state.
        CmdBannerList command = new CmdBannerList();
        command.setNewFlag();

    	NetworkManager.getInstance().connect(command, new ResponseCallback() {
    			@Override
    			public void response(Object data, boolean error) {
    				// On a network error nothing changes, so isStopBilling keeps its default of
    				// true and the 16-row layout stays.
    				if (!error) {
    	    			//通信成功
    					//読み込んだ時点の停止期間処理
    					try {
							JSONArray jarray = (JSONArray)data;
							JSONObject jobject;
							// The server time is read from the second element of the response
							// array; a missing element or key jumps to the JSONException catch.
							jobject = jarray.getJSONObject(1);
	    					String serverTime = jobject.getString("server_time");
							isStopBilling = UserData.getInstance().checkStopBilling(serverTime);

	    					// When billing is active, all four arrays are replaced: a subscription
	    					// row is inserted at index 5 and every later row moves down by one,
	    					// giving 17 titles and 11 icons. A menu opened before this reply
	    					// arrives is built from the earlier layout.
	    					if (!isStopBilling) {
	    						//停止期間以外なら、初期化するため再度取得
	    						title = new String[] {
	    								context.getString(R.string.menu_news),
	    								context.getString(R.string.menu_stampcard),
	    								context.getString(R.string.menu_purchase_history),
	    								context.getString(R.string.menu_search),
	    								context.getString(R.string.menu_subscriber_page),
	    								context.getString(R.string.menu_subscribe_now),
	    								context.getString(R.string.menu_music_player_settings),
	    								context.getString(R.string.menu_carryover_restore),
	    								context.getString(R.string.menu_push_notifications),
	    								context.getString(R.string.menu_faq),
	    								context.getString(R.string.menu_support),
	    								context.getString(R.string.menu_about_kisekaejump),
	    								context.getString(R.string.menu_app_info),
	    								context.getString(R.string.menu_copyrights),
	    								context.getString(R.string.menu_terms),
	    								context.getString(R.string.menu_privacy_policy),
	    								context.getString(R.string.menu_notation_commercial)
	    						};
	    						images = new int[] {
	    								R.drawable.menu_1,
	    								R.drawable.menu_2,
	    								R.drawable.menu_3,
	    								R.drawable.menu_4,
	    								R.drawable.icon_mypage,
	    								R.drawable.menu_course,
	    								R.drawable.menu_g,
	    								R.drawable.menu_5,
	    								R.drawable.menu_6,
	    								R.drawable.menu_8,
	    								R.drawable.menu_9
	    						};

	    				        updateKey = new String[] {
	    				        		"menuUpdateNews",
	    				        		"menuUpdateStamp",
	    				        		"menuUpdateHistory",
	    				        		"menuUpdateSearch",
	    				        		"menuUpdateMypage",
	    				        		"menuUpdateCourse",
	    				        		"menuUpdateMusicPlayer",
	    				        		"menuUpdateLogin",
	    				        		"menuUpdatePush",
	    				        		"menuUpdateHelp",
	    				        		"menuUpdateContact",
	    				        		"menuUpdateIntroduce",
	    				        		"menuUpdateAppInfo",
	    				        		"menuUpdateCopyRight",
	    				        		"menuUpdateTerms",
	    				        		"menuUpdatePrivacy",
	    				        		"menuUpdateSpecific"
	    				        };

	    				        touchKey = new String[] {
	    				        		"menuTouchNews",
	    				        		"menuTouchStamp",
	    				        		"menuTouchHistory",
	    				        		"menuTouchSearch",
	    				        		"menuTouchMypage",
	    				        		"menuTouchCourse",
	    				        		"menuTouchMusicPlayer",
	    				        		"menuTouchLogin",
	    				        		"menuTouchPush",
	    				        		"menuTouchHelp",
	    				        		"menuTouchContact",
	    				        		"menuTouchIntroduce",
	    				        		"menuTouchAppInfo",
	    				        		"menuTouchCopyRight",
	    				        		"menuTouchTerms",
	    				        		"menuTouchPrivacy",
	    				        		"menuTouchSpecific"
	    				        };
	    					}

				    	} catch (JSONException e) {
				    		//停止期間フラグは変更しない
				    	}
    				}
    			}
        });
    }

    /**
     * Marks the menu as having switched activity, so the next destroyMenuButton call removes the
     * button.
     */
    public void setDeleteFlag() {
    	isSwitchActivity = true;
    }

    //ステータスバー(マルチウィンドウにした時のオプションバー)の高さを取得
    public static int getStatusBarHeight(Activity activity) {
    	// The top edge of the decor view's visible display frame equals the height taken above the
    	// window, such as the status bar or the bar above a multi-window pane.
    	Rect rect = new Rect();
    	Window w = activity.getWindow();
    	w.getDecorView().getWindowVisibleDisplayFrame(rect);
    	return rect.top;
    }

    /**
     * Created in the constructor; only its isShowing and show methods are used here.
     */
    private ConfirmTermsOfServicePopView confirmTermsOfServicePopView;
    /**
     * Starts true so the stop-period layout and navigation apply until a successful server reply
     * says otherwise.
     */
    private boolean isStopBilling = true;
    //利用規約同意ポップビューが表示されているか
    public boolean isConfirmTermsOfServicePopViewShowing() {
    	return (confirmTermsOfServicePopView.isShowing());
    }
    //メニューボタンを隠す
    public void hideButton() {
    	// Does nothing before createMenuButton has run or after the button was removed; GONE also
    	// frees its layout space.
    	if (menuButton != null) {
    		if (menuButton.getVisibility() == View.VISIBLE) {
    			menuButton.setVisibility(View.GONE);
    		}
    	}
    }

    //メニューボタンを表示する
    public void appearButton() {
    	if (menuButton != null) {
    		if (menuButton.getVisibility() == View.GONE) {
    			menuButton.setVisibility(View.VISIBLE);
    		}
    	}
    }

    /**
     * Builds both menu windows only when neither exists, so repeated calls cannot stack duplicate
     * overlays. The background is added first so that the list window sits above it.
     */
    private void openMenuView() {
    	if (menuBGView == null && menuScrollLayout == null) {
	        this.windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
	        this.windowParams.height = (int)menuHeight;
	        this.windowParams.x = 0;
	        this.windowParams.y = 0;
	        this.windowParams.format = PixelFormat.TRANSLUCENT;
	        // Not focusable, so key events such as Back keep going to the activity underneath.
	        this.windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

	        // Anchored bottom-left, so a window of menuHeight leaves the strip above it uncovered.
	        this.windowParams.gravity = Gravity.START|Gravity.BOTTOM;

	        menuBGView = new View(menuContext);
	        // An opaque black view faded from alpha 0 to 0.5 over 300ms acts as a half-transparent
	        // dim layer.
	        menuBGView.setBackgroundColor(Color.argb(255, 0, 0, 0));
	        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
	        		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        menuBGView.setLayoutParams(lparams);
	        menuBGView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Starts the animated close. The flag stays true until slideOutAnimListner
					// clears it when the list has slid away.
					if (!isMenuOpenRun) {
						isMenuOpenRun = true;
						removeViewFromWindowManager(true);
					} else {
						LogUtil.d(TAG,"メニューを閉じている途中です。");
					}
				}
			});

	        ObjectAnimator anim = ObjectAnimator.ofFloat(menuBGView, "alpha", 0f, 0.5f);
	        anim.setDuration(300);
	        anim.start();
	        wm.addView(menuBGView, windowParams);

	        // The parameters are rewritten for the list window: 222dp wide and the same height and
	        // anchor as the background.
	        this.windowParams.width = ImageUtil.dpToPx(menuContext, 222);
	        this.windowParams.height = (int)menuHeight;
	        this.windowParams.x = 0;
	        this.windowParams.y = 0;
	        this.windowParams.format = PixelFormat.TRANSLUCENT;
	        this.windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	        this.windowParams.gravity=Gravity.START|Gravity.BOTTOM;

	        LinearLayout layout = new LinearLayout(menuContext);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
	        		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        layout.setLayoutParams(lParams);
	        layout.setBackgroundColor(Color.argb(255, 255, 255, 255));

	        // Each row's tag is its index i, which later selects the badge key and the
	        // destination.
	        for (int i = 0; i < title.length; i++) {
	            View menuItem = createView(layout, i);
	            layout.addView(menuItem);
	        }

	        // With splitting off, a second finger cannot press a different row while one is
	        // already touched.
	        layout.setMotionEventSplittingEnabled(false);

	        menuScrollLayout = new NestedScrollView(menuContext);
	        menuScrollLayout.setLayoutParams(lParams);
	        menuScrollLayout.setVerticalScrollBarEnabled(true);
	        menuScrollLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
	        menuScrollLayout.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

				@Override
				public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
						int oldScrollX, int oldScrollY) {
					// Saved on every scroll so the offset survives removal of the list view.
					scrollYoffset = scrollY;
				}
			});
	        menuScrollLayout.addView(layout);
	        // Scrolling is deferred until after layout, when the content height is known. The null
	        // check covers the list being removed before the runnable runs.
	        menuScrollLayout.post(new Runnable() {
				@Override
				public void run() {
					if (menuScrollLayout != null) {
						menuScrollLayout.scrollTo(0, scrollYoffset);
					}
				}
			});

	        wm.addView(menuScrollLayout, windowParams);

	        // Slides the list in from -222dp to 0 over SLIDE_ANIM_SPEED ms; the listener clears
	        // isMenuOpenRun when it finishes.
	        ObjectAnimator animScroll = ObjectAnimator.ofFloat(menuScrollLayout, "translationX", ImageUtil.dpToPx(menuContext, -222), 0);
		    animScroll.setDuration(SLIDE_ANIM_SPEED);
		    animScroll.addListener(slideInAnimListner);
		    animScroll.start();
    	}
    }

    /**
     * Builds one 55dp-high row tagged with its index. Rows with an icon use menu_content_layout,
     * and the others use menu_string_layout; both get their badge visibility from checkHiddenNew.
     */
    private View createView(ViewGroup root, int tag) {
        final LinearLayout inLayout = new LinearLayout(menuContext);
        inLayout.setTag(tag);
        inLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(menuContext, 55));
        inLayout.setLayoutParams(lparams);

        inLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Clicks are dropped whenever AppDelegate reports that click events are not
            	// accepted.
            	if (!AppDelegate.getInstance().isClickEvent()) {
            		return;
            	}
                int tag = (int) v.getTag();
                LogUtil.d(TAG,"tag == " + tag);
                selectMenu((LinearLayout) v,  tag);
            }
        });

        // Greys the row while pressed and clears it on release or cancel. Returning false lets the
        // click listener still receive the tap.
        inLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventAction=event.getAction();

		        switch(eventAction){
				    case MotionEvent.ACTION_CANCEL:
				    case MotionEvent.ACTION_UP:
			           	inLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
						break;
					case MotionEvent.ACTION_DOWN:
						inLayout.setBackgroundColor(Color.argb(128, 128, 128, 128));
						break;
		        }

				return false;
			}
		});

        if (tag < images.length) {
            RelativeLayout itemLayout = (RelativeLayout) ((Activity)menuContext).getLayoutInflater().inflate(R.layout.menu_content_layout, root, false);
            ImageView iv = (ImageView) itemLayout.findViewById(R.id.menu_image);
            iv.setImageResource(R.drawable.top_open);

            TextView tv = (TextView) itemLayout.findViewById(R.id.menu_text);
            ImageView ivBadge = (ImageView) itemLayout.findViewById(R.id.menu_badge);
            //NEWマーク判定
            if(checkHiddenNew(tag)){
            	//NEW非表示
            	ivBadge.setVisibility(View.INVISIBLE);
            }
            else {
            	//NEW表示
            	ivBadge.setVisibility(View.VISIBLE);
            }

            iv.setImageResource(images[tag]);
            //購入履歴、検索、マイページのアイコンには余白を付ける
            if (tag == 2 || tag == 3 || tag == 4) {
	            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ImageUtil.dpToPx(menuContext, 40), ImageUtil.dpToPx(menuContext, 34));
	            int padding = (int) (param.width * 0.05f);
	            int paddingY = (int) (param.height * 0.05f);
	            iv.setPadding(padding, paddingY, padding, paddingY);
	            iv.setLayoutParams(param);

            } else {
	            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ImageUtil.dpToPx(menuContext, 40), ImageUtil.dpToPx(menuContext, 34));
	            iv.setLayoutParams(param);
            }
            tv.setText(title[tag]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tv.setTextColor(Color.BLACK);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // The text starts screenRate * 5 pixels from its left neighbour, for example 15px when
            // screenRate is 3.
            param.setMargins((int) (screenRate * 5), 0, 0, 0);
            tv.setLayoutParams(param);
            inLayout.addView(itemLayout);
        } else {

            RelativeLayout itemLayout = (RelativeLayout) ((Activity)menuContext).getLayoutInflater().inflate(R.layout.menu_string_layout, root, false);
            ImageView iv = (ImageView) itemLayout.findViewById(R.id.menu_string_badge);
            //NEWマーク判定
            if(checkHiddenNew(tag)){
            	//NEW非表示
            	iv.setVisibility(View.INVISIBLE);
            }
            else {
            	//NEW表示
            	iv.setVisibility(View.VISIBLE);
            }

            TextView tv = (TextView) itemLayout.findViewById(R.id.menu_string_text);
            tv.setText(title[tag]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tv.setTextColor(Color.BLACK);
            inLayout.addView(itemLayout);
        }

        return inLayout;
    }

    /**
     * Returns true to hide the badge. It hides when the server map is missing, when the index has
     * no update key, or when the server has no date for that key. It shows when the row was never
     * tapped, or when the server update is later than the saved tap.
     */
    public boolean checkHiddenNew(int index){
    	HashMap<String, Date> update = UserData.getInstance().menuNewUpdate;

    	if(update == null){
    		//該当Keyがサーバーから取得できていない
    		return true;
    	}
    	// Guards rows beyond the update keys, so any extra title shows no badge.
    	if(index >= updateKey.length){
    		return true;
    	}
    	SharedPreferences preferences = menuContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
    	Date date = null;
    	try {
			// A key that was never stored yields "", which fails to parse, so date stays null and
			// the row counts as never tapped. The pattern matches what touchMenu and
			// touchStringMenu write.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE).parse(preferences.getString(touchKey[index], ""));
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	Date updateDate = update.get(updateKey[index]);

    	if(updateDate == null){
    		//update時間をサーバーからとれなかった
    		LogUtil.d(TAG, updateKey[index] + "   updateがnullです");
    		return true;
    	}
    	else if(date == null){
    		//このメニューはタッチされたことがない
    		LogUtil.d(TAG, "touchがnullです");
    		return false;
    	}
    	else if(updateDate.compareTo(date) > 0){
    		LogUtil.d(TAG, "NEW表示");
    		return false;
    	}
    	return true;
    }

    /**
     * Acts only when the badge is visible, so rows without a badge write nothing. The badge is
     * hidden at once; the stored touch time is written later, when the network reply arrives.
     */
    public void touchMenu(ImageView iv, final int index){
    	LogUtil.d(TAG,"touchMenuが呼ばれた。");
    	if(iv.getVisibility() == View.VISIBLE){
    		// An index with no touch key cannot be recorded, so the badge is left visible.
    		if(index >= touchKey.length){
				LogUtil.d(TAG, "インデックスが範囲外");
    			return;
    		}
    		iv.setVisibility(View.INVISIBLE);

    		CmdNewsList command = new CmdNewsList();
			NetworkManager.getInstance().connect(command, new ResponseCallback() {
				@Override
				public void response(Object data, boolean error) {
					// The calendar starts at the device's current time, which stays in use if
					// server_time is missing or unparseable.
					Calendar cal = new GregorianCalendar();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
					if (!error) {
						JSONArray jarray = (JSONArray)data;
						LogUtil.d(TAG,"CmdNewsList == " + data.toString());
						String nowTime = null;
						try {
							JSONObject json = jarray.getJSONObject(1);
							nowTime = json.getString("server_time");
							LogUtil.d(TAG, "nowTime == " + nowTime);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						try {
							if (nowTime != null) cal.setTime(format.parse(nowTime));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else {
						//通信エラーの場合は端末の現在時刻を使う
						Date date = new Date();
						cal.setTime(date);
						//時刻設定
						cal.add(Calendar.HOUR, 9);
					}

					//SharedPreferences取得
					SharedPreferences pref = menuContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
					SharedPreferences.Editor editer = pref.edit();
					//SharedPreferencesにキーと書き込み
					editer.putString(touchKey[index], format.format(cal.getTime()));
					editer.apply();
				}
			});
    	}
    }

    /**
     * Same recording logic as touchMenu for text-only rows, finding the badge by id inside the row
     * layout.
     */
    private void touchStringMenu(LinearLayout root, final int index){
    	ImageView iv = (ImageView) root.findViewById(R.id.menu_string_badge);
    	if(iv.getVisibility() == View.VISIBLE){
    		if(index >= touchKey.length){
    			LogUtil.d(TAG, "インデックスが範囲外");
    			return;
    		}
    		iv.setVisibility(View.INVISIBLE);

    		CmdNewsList command = new CmdNewsList();
			NetworkManager.getInstance().connect(command, new ResponseCallback() {
				@Override
				public void response(Object data, boolean error) {
					Calendar cal = new GregorianCalendar();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
					if (!error) {
						JSONArray jarray = (JSONArray)data;
						LogUtil.d(TAG,"CmdNewsList == " + data.toString());
						String nowTime = null;
						try {
							JSONObject json = jarray.getJSONObject(1);
							nowTime = json.getString("server_time");
							LogUtil.d(TAG, "nowTime == " + nowTime);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						try {
							if (nowTime != null) cal.setTime(format.parse(nowTime));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else {
						//通信エラーの場合は端末の現在時刻を使う
						Date date = new Date();
						cal.setTime(date);
						//時刻設定
						cal.add(Calendar.HOUR, 9);
					}

					LogUtil.d(TAG, "新着バッジがついたメニュー項目をタッチ index : " + index);

					//SharedPreferences取得
					SharedPreferences pref = menuContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
					SharedPreferences.Editor editer = pref.edit();
					//SharedPreferencesにキーと書き込み
					editer.putString(touchKey[index], format.format(cal.getTime()));
					editer.apply();
				}
			});
    	}
    }

    /**
     * The badge is looked up according to the row type, then navigation starts straight away
     * without waiting for the touch-time write.
     */
    private void selectMenu(LinearLayout v, int tag) {
    	if(tag < images.length){
    		ImageView iv = (ImageView) v.findViewById(R.id.menu_badge);
    		touchMenu(iv, tag);
    	}
    	else{
    		touchStringMenu(v, tag);
    	}
        selectItem(tag);
    }

    /**
     * Maps a row index to a destination for the current layout. In the stop layout index 5 is the
     * music widget; otherwise index 5 is the subscription introduction and each later row is
     * shifted by one. An index with no case does nothing.
     */
    private void selectItem(int tag){

    	if (isStopBilling) {
    		//停止期間中の場合
    		switch (tag) {
            case 0:
                push("WebViewController", "News");
                break;
            case 1:
                push("StampCard", null);
                break;
            case 2:
                push(HistoryActivity.class.getName(), null);
                break;
            case 3:
            	push(SearchActivity.class.getName(), null);
                break;
            case 4:
                push(MyPageActivity.class.getName(), null);
                break;
            case 5:
            	push(SelectMusicWidgetActivity.class.getName(), null);
                break;
            case 6:
            	push("LoginView", null);
                break;
            case 7:
                push(PushSettingActivity.class.getName(), null);
                break;
            case 8:
                push("WebViewController", "Help");
                break;
            case 9:
                push(ContactUsActivity.class.getName(), null);
                break;
            case 10:
                push("WebViewController", "Introduce");
                break;
            case 11:
                push(AppInfoActivity.class.getName(), null);
                break;
            case 12:
                push("WebViewController", "Copyright");
                break;
            case 13:
                push("WebViewController", "Terms");
                break;
            case 14:
                push("WebViewController", "Privacy");
                break;
            case 15:
                push("WebViewController", "Specific");
                break;
            }
    	} else {
    		//停止期間外の場合
    		switch (tag) {
            case 0:
                push("WebViewController", "News");
                break;
            case 1:
                push("StampCard", null);
                break;
            case 2:
                push(HistoryActivity.class.getName(), null);
                break;
            case 3:
            	push(SearchActivity.class.getName(), null);
                break;
            case 4:
                push(MyPageActivity.class.getName(), null);
                break;
            case 5:
            	push(MonthlyIntroduceActivity.class.getName(), null);
                break;
            case 6:
            	push(SelectMusicWidgetActivity.class.getName(), null);
                break;
            case 7:
            	push("LoginView", null);
                break;
            case 8:
                push(PushSettingActivity.class.getName(), null);
                break;
            case 9:
                push("WebViewController", "Help");
                break;
            case 10:
                push(ContactUsActivity.class.getName(), null);
                break;
            case 11:
                push("WebViewController", "Introduce");
                break;
            case 12:
                push(AppInfoActivity.class.getName(), null);
                break;
            case 13:
                push("WebViewController", "Copyright");
                break;
            case 14:
                push("WebViewController", "Terms");
                break;
            case 15:
                push("WebViewController", "Privacy");
                break;
            case 16:
                push("WebViewController", "Specific");
                break;
            }
    	}
    }

    /**
     * "StampCard" and "LoginView" are names handled here, not activity classes. My page opens with
     * an upward transition, the music widget waits for terms agreement, web pages open in
     * WebViewActivity, and any other name is loaded as a class by name.
     */
    private void push(String name, String webPage) {
    	if (name.equals("StampCard")) {
            // The stamp card is shown over the screen and the menu slides closed. isSwitchActivity
            // is not set, so the button stays.
            stampView.setViewToWindowManager();
            removeViewFromWindowManager(true);
            return;
    	}
        else if (name.equals("LoginView")) {
            // Login handling decides its own destination and removes the menu itself, possibly
            // after a network round trip.
            loginCheck();
            return;
        }
        else if (name.equals(MyPageActivity.class.getName())) {
        	try {
	            // getName gives the fully qualified name that Class.forName needs.
	            Intent intent = new Intent(menuContext.getApplicationContext(), Class.forName(name));
	            menuContext.startActivity(intent);
	            ((Activity)menuContext).overridePendingTransition(R.anim.in_up, R.anim.in_up_back);
	            isSwitchActivity = true;
	            removeViewFromWindowManager(false);
	            return;
			} catch (ClassNotFoundException e) {
				// If the class is missing, control falls through to the shared tail, which still
				// removes the menu.
				e.printStackTrace();
			}
        }
        else {
	        if (name.equals(SelectMusicWidgetActivity.class.getName())) {
				// The menu stays open while the popup is up; the agree callback set up in the
				// constructor performs the switch.
				if (!confirmTermsOfServicePopView.isShowing()) {
					confirmTermsOfServicePopView.show();
				}
				return;
			}

	        if (webPage != null) {
	            Intent intent = new Intent(menuContext.getApplicationContext(), WebViewActivity.class);
	            // The page name is turned into a URL by Net.getWebUrl and also passed on as
	            // pageName.
	            intent.putExtra("url", Net.getWebUrl(webPage));
	            intent.putExtra("pageName", webPage);
	            menuContext.startActivity(intent);
	            isSwitchActivity = true;
	            removeViewFromWindowManager(false);
	            ((Activity)menuContext).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
	            return;
	        }
	        try {
	            // The generic path also reaches the shared tail after a ClassNotFoundException, so
	            // the menu closes either way.
	            Intent intent = new Intent(menuContext.getApplicationContext(), Class.forName(name));
	            menuContext.startActivity(intent);
	            ((Activity)menuContext).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
        }

        // Any activity start removes the menu at once without animation and marks the button for
        // removal.
        isSwitchActivity = true;
        removeViewFromWindowManager(false);
    }

    /**
     * With a saved email it asks the server through CmdUserActive and shows a spinner meanwhile;
     * without one it opens registration directly.
     */
    private void loginCheck() {
        LogUtil.d(TAG, "ログイン中か確認");

        String loadData = (String) FileLoader.getInstance().load("email");
        if (loadData != null && !loadData.equals("")) {

        	progressBar = (ProgressBar) ((Activity)menuContext).getLayoutInflater().inflate(R.layout.progress_bar_layout, null, false);
        	WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
        	// The view's own parameters are 50px, while the window is sized 50 * screenRate, for
        	// example 150px when screenRate is 3.
        	lparams.width = 50;
        	lparams.height = 50;
        	progressBar.setLayoutParams(lparams);

        	// windowParams is taken over for the centred spinner window, so openMenuView must set
        	// every field again before it next uses it.
        	windowParams.width = (int) (50 * screenRate);
        	windowParams.height = (int) (50 * screenRate);
            windowParams.x = 0;
            windowParams.y = 0;
            windowParams.gravity= Gravity.CENTER;
            windowParams.format = PixelFormat.TRANSLUCENT;
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            wm.addView(progressBar, windowParams);
            CmdUserActive command = new CmdUserActive();
            NetworkManager.getInstance().connect(command, new ResponseCallback() {
                @Override
                public void response(Object data, boolean error) {
                	try {
                		// The spinner is removed before the error check so it disappears in every
                		// outcome; a failing removal is only logged.
                		wm.removeView(progressBar);
                	}
                	catch (Exception e) {
                		e.printStackTrace();
                	}
                	progressBar = null;
                    // On a network error nothing else happens and the menu stays open.
                    if (error) {
                        LogUtil.d(TAG, "CmdUserActive 通信エラー");
                        return;
                    }
                    LogUtil.d(TAG, "CmdUserActive data == " + data.toString());
                    try {
                        final JSONArray jarray = (JSONArray) data;
                        // A true first element leads to the logout screen; false clears the saved
                        // email and leads to registration.
                        if (jarray.getBoolean(0)) {
                            LogUtil.d(TAG, "ログアウト中画面へ");
                            Intent intent = new Intent(menuContext.getApplicationContext(), LogoutActivity.class);
                            menuContext.startActivity(intent);
                            ((Activity)menuContext).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                            isSwitchActivity = true;
                            removeViewFromWindowManager(false);
                        } else {
                            //引き継ぎ登録画面へ飛ばす
                            LogUtil.d(TAG, "引き継ぎ登録画面へ");
                            // Saving an empty email makes the next loginCheck skip the server call
                            // and go straight to registration.
                            FileLoader.getInstance().save("", "email");
                            Intent intent = new Intent(menuContext.getApplicationContext(), RegisterActivity.class);
                            menuContext.startActivity(intent);
                            ((Activity)menuContext).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                            isSwitchActivity = true;
                            removeViewFromWindowManager(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            //会員登録画面へ
            LogUtil.d(TAG, "会員登録画面へ");
            Intent intent = new Intent(menuContext.getApplicationContext(), RegisterActivity.class);
            menuContext.startActivity(intent);
            ((Activity)menuContext).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            isSwitchActivity = true;
            removeViewFromWindowManager(false);
        }
    }

    public void resetStampLayout() {
    	// The scale is screen width over 320, for example 1080 / 320 = 3.375.
    	stampView.changeLayout(menuContext, metrics.heightPixels, metrics.widthPixels / 320f);
    }

    public void setStatusBarHeight(int height) {
    	// Only affects heights computed by later setMenuHeight calls.
    	statusBarHeight=height;
    }

    /**
     * Switches to a new context and recomputes the height from its display metrics, then resizes
     * any window that is on screen. Below API N the height is not recomputed; only the context and
     * metrics change.
     */
    public void setMenuHeight(Context activityContext) {
    	menuContext = activityContext;
    	metrics = menuContext.getResources().getDisplayMetrics();

    	//マルチウィンドウモードのメニュー画面の高さ取得
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    	if (((Activity)menuContext).isInMultiWindowMode()){
	    		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N
    					|| Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
	    			LogUtil.d(TAG, ",Android N シリーズ ");
	    			menuHeight = metrics.heightPixels - ImageUtil.dpToPx(menuContext, 50);

	    		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    			LogUtil.d(TAG, ",Android O シリーズ ");
	    			menuHeight = metrics.heightPixels - ImageUtil.dpToPx(menuContext, 50) - statusBarHeight;
	    		}
				LogUtil.d(TAG,",マルチウィンドウ   menuHeight : " + menuHeight);
			} else {
				menuHeight = metrics.heightPixels - (ImageUtil.dpToPx(menuContext, 50) + statusBarHeight);
				LogUtil.d(TAG,",マルチウィンドウじゃない   menuHeight : " + menuHeight);
			}
        }

    	// Only width and height are changed on the shared params before each update, so the other
    	// fields keep whatever values they were last given.
    	if (menuBGView != null) {
    		windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    		windowParams.height = (int)menuHeight;
    		wm.updateViewLayout(menuBGView, windowParams);
    	}
    	if (menuScrollLayout != null) {
    		windowParams.width = ImageUtil.dpToPx(menuContext, 220);
    		windowParams.height = (int)menuHeight;
    		wm.updateViewLayout(menuScrollLayout, windowParams);
    	}
    	if (menuButton != null) {
    		// The button is a quarter of the screen width, capped at 128dp. At density 3 the cap
    		// is 384px: a 1080px width gives 270px, and a 2560px width gives 640px, which is cut
    		// to 384px.
    		menuButtonSize = (int) (metrics.widthPixels * 0.25f);
        	if (menuButtonSize >= ImageUtil.dpToPx(menuContext, 128)) {
        		menuButtonSize = ImageUtil.dpToPx(menuContext, 128);
        	}

    		WindowManager.LayoutParams lparams = (WindowManager.LayoutParams) menuButton.getLayoutParams();
    		lparams.width = menuButtonSize;
    		lparams.height = menuButtonSize;
    		// Offsets from the bottom-right corner, in pixels.
    		lparams.x = 30;
    		lparams.y = 30;
    		lparams.format = PixelFormat.TRANSLUCENT;
    		lparams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    		lparams.gravity = Gravity.END | Gravity.BOTTOM;
    		wm.updateViewLayout(menuButton, lparams);
    	}
    }

    /**
     * Failures while building or adding the menu windows are logged instead of thrown.
     */
    private void setViewToWindowManager() {
        try {
        	openMenuView();
        }
        catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * The background is removed at once. The list either slides out and is removed by
     * slideOutAnimListner, or is removed immediately, so with animation the list field stays set
     * until the slide ends.
     */
    public void removeViewFromWindowManager(boolean isAnimation) {
        try {
        	if (menuBGView != null) {
        		try {
					wm.removeView(menuBGView);
				} catch (Exception e) {
	        		e.printStackTrace();
				}
        		menuBGView = null;
        	}
            if (menuScrollLayout != null) {
                if (isAnimation) {
                    // Slides left by the list's own width, which moves it fully off screen.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(menuScrollLayout, "translationX", 0, -menuScrollLayout.getWidth());
                    anim.setDuration(SLIDE_ANIM_SPEED);
                    anim.addListener(slideOutAnimListner);
                    anim.start();
                } else {
                    try {
                        wm.removeView(menuScrollLayout);
                        menuScrollLayout = null;
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Creates the button only if there is no button and no open menu window, and resets
     * isSwitchActivity for the new screen.
     */
    public void createMenuButton() {
    	if (menuButton != null) {
    		LogUtil.d(TAG, "menuButton != null");
    	} else if (menuScrollLayout != null || menuBGView != null) {
    		LogUtil.d(TAG, "menuScrollLayout != null || menuBGView != null");
    	} else {
    		LogUtil.d(TAG, "createMenuButton()メニューボタン生成");
	    	isSwitchActivity = false;

	    	menuButtonSize = (int) (metrics.widthPixels * 0.25f);
	    	if (menuButtonSize >= ImageUtil.dpToPx(menuContext, 128)) {
	    		menuButtonSize = ImageUtil.dpToPx(menuContext, 128);
	    	}

		    WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
		    lparams.width = menuButtonSize;
		    lparams.height = menuButtonSize;
		    lparams.x = 30;
		    lparams.y = 30;
		    lparams.format = PixelFormat.TRANSLUCENT;
		    lparams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		    // Bottom-right anchor with a 30px inset; setMenuHeight repeats these values when it
		    // resizes.
		    lparams.gravity = Gravity.END | Gravity.BOTTOM;

		    menuButton = new Button(menuContext);
			menuButton.setBackgroundResource(R.drawable.top_menu);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the menu unless an open or close animation is still running;
					// slideInAnimListner clears the flag.
					if (!isMenuOpenRun) {
						LogUtil.d(TAG, "メニューのボタンが押されました。");
						isMenuOpenRun = true;
						setViewToWindowManager();
					} else {
						LogUtil.d(TAG, "メニューを開いている途中です。");
					}
				}
			});
			menuButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int eventAction=event.getAction();

			        switch(eventAction){
					    case MotionEvent.ACTION_CANCEL:
					    case MotionEvent.ACTION_UP:
							menuButton.getBackground().setColorFilter(null);
							break;
						case MotionEvent.ACTION_DOWN:
							// Multiplying each colour channel by 128/255 roughly halves the
							// brightness while the button is pressed.
							menuButton.getBackground().setColorFilter(new LightingColorFilter(Color.argb(128, 128, 128, 128), 0));
							break;
			        }
					// Returning false keeps the normal click handling, so the click listener still
					// fires.
					return false;
				}
			});

			try {
				// If adding fails, the error is only logged and menuButton keeps its reference.
				wm.addView(menuButton, lparams);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }

	//戻るボタンタップ
	public void tapBackButton() {
		// Removes the button and both menu windows immediately, whether or not an activity switch
		// was flagged.
		if (menuButton != null) {
			try {
				wm.removeView(menuButton);
			} catch (Exception e) {
				e.printStackTrace();
			}
			menuButton = null;
		}

		if (menuScrollLayout != null) {
            LogUtil.d(TAG,"メニュー画面と背景の削除");
			try {
				wm.removeView(menuScrollLayout);
				wm.removeView(menuBGView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			menuScrollLayout = null;
			menuBGView = null;
		}
	}

	public void destroyMenuButton() {
		// Acts only after an activity switch. While menu windows remain it returns early and keeps
		// the flag set, so a later call can retry.
		if (isSwitchActivity) {
			if (menuButton != null) {
				if (menuScrollLayout != null || menuBGView != null) {
	        		return;
	        	}

				try {
					wm.removeView(menuButton);
				} catch (Exception e) {
					e.printStackTrace();
				}

				menuButton = null;
			}
			isSwitchActivity = false;
		}
	}

	public void destroyMenuLayout() {
		// Removes both menu windows without animation but leaves the button in place.
		if (menuScrollLayout != null) {
            LogUtil.d(TAG,"メニュー画面と背景の削除");
			try {
				wm.removeView(menuScrollLayout);
				wm.removeView(menuBGView);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	menuScrollLayout = null;
        	menuBGView = null;
		}
	}

	public int getMenuButtonSize() {
		return menuButtonSize;
	}

    /**
     * When the slide-out ends, the list is hidden and removed and isMenuOpenRun is cleared, so the
     * button and background accept clicks again.
     */
    private Animator.AnimatorListener slideOutAnimListner = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
        @Override
        public void onAnimationEnd(Animator animation) {
    		LogUtil.d("TopMenuView", "onAnimationEndスライドアウトアニメーションの終了。");
            // The null check covers the list having been removed by another path while the
            // animation ran.
            if (menuScrollLayout != null) {
                menuScrollLayout.setVisibility(View.INVISIBLE);
    	        try {
    	            wm.removeView(menuScrollLayout);
    	        }
    	        catch (Exception e) {
    	            e.printStackTrace();
    	        }
            	menuScrollLayout = null;
            }

	        isMenuOpenRun = false;
        }
        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    /**
     * When the slide-in ends, isMenuOpenRun is cleared, so the background can start a close.
     */
    private Animator.AnimatorListener slideInAnimListner = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
        @Override
        public void onAnimationEnd(Animator animation) {
	        isMenuOpenRun = false;
	        LogUtil.d(TAG, "メニューが開き終わりました。");
        }
        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };
}

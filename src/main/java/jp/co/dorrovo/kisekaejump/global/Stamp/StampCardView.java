/*
 * Shows a stamp card as a translucent overlay added straight to the WindowManager above the
 * activity: a half-black FrameLayout holds a ViewPager of 25-cell card pages and a page indicator.
 * Opening it starts a chain of network calls: stampCount sets the card's total size, ticketCount
 * reads the current and newly earned counts, and createView then splits the total into pages and
 * builds the pager. Each page fetches its own stamp list when first shown and is then drawn by
 * layout. Newly earned stamps on the last page animate in turn, and the last one opens a stamp- or
 * ticket-earned popup that may lead to login or registration screens. removeViewFromWindowManager
 * clears all per-page state, and the isOpen flag lets late callbacks see that the overlay has
 * closed.
 */
package jp.co.dorrovo.kisekaejump.global.Stamp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Common.PageIndicatorView;
import jp.co.dorrovo.kisekaejump.global.Login.LoginDailog;
import jp.co.dorrovo.kisekaejump.global.Login.LogoutActivity;
import jp.co.dorrovo.kisekaejump.global.Login.RegisterActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp.CmdStampCount;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp.CmdStampList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdUserActive;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampCardView {

	private static final String TAG = "Kise_StampCardView";
	private CustomPagerAdapter adapter;
	/**
	 * One flag per page, true once layout has built that page and false again after destroyItem;
	 * indexed in step with the adapter's per-page lists.
	 */
	private ArrayList<Boolean> isLayout;
	/**
	 * Holds the last effect animator that has the popup listener, so closing the overlay can end
	 * it early.
	 */
	private ObjectAnimator finalAnimation;
	/**
	 * Total from the second count request; ticketNum is derived from it at one ticket per 5
	 * stamps.
	 */
	private int stampNum;
	private int ticketNum;
	/**
	 * Count of newly earned stamps ("new_nums"), used to stagger the animations and to choose the
	 * popup.
	 */
	private int stampGetNum;
	/**
	 * Reset to 0 on each count load, then raised by layout for each new stamp that lands in the
	 * fifth column.
	 */
	private int ticketGetNum;
	/**
	 * Card size from the first count request; createView splits it into pages of 25.
	 */
	private int stampMaxNum;
	/**
	 * Index of the last page, which is also the page the pager opens on.
	 */
	private int maxPage;
	public boolean isOpen;

	private Context context;
	private FrameLayout layout;
	private WindowManager wm;
	private WindowManager.LayoutParams windowParams;
	private LayoutInflater inflater;
	private ViewPager viewPager;
	private ProgressBar viewProgressBar;
	private HashMap<String, Bitmap> stampImages;

	/**
	 * Capped at 1.8 times the screen width, so the card keeps its shape on very tall screens.
	 */
	private float screenHeight;
	private float screenRate;

	/**
	 * Offset in a 480-unit reference height, scaled by screenHeight/480 when the indicator is
	 * placed.
	 */
	private final int PAGE_INDICATAOR_POS_Y = 125;
	private PageIndicatorView pageIndicator;

	/**
	 * The context must be an Activity, because its layout inflater is used. The window spans the
	 * full width and the given height, while the stored screenHeight may be capped below that.
	 */
	public StampCardView(Context context, float screenHeight, float screenRate) {

		isLayout = new ArrayList<Boolean>();

		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowParams = new WindowManager.LayoutParams();
		windowParams.x = 0;
		windowParams.y = 0;
		int windowWidth = context.getResources().getDisplayMetrics().widthPixels;
		windowParams.width = windowWidth;
		windowParams.height = (int) screenHeight;
		windowParams.format = PixelFormat.TRANSLUCENT;


		this.context=context;
		this.inflater = ((Activity) context).getLayoutInflater();
		this.adapter = new CustomPagerAdapter(context);

		stampImages = new HashMap<>();

		layout = new FrameLayout(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(windowWidth, (int)screenHeight);
		layout.setLayoutParams(layoutParams);


		View blackout_View = new View(context);
		blackout_View.setBackgroundColor(Color.argb(128,0,0,0));
		FrameLayout.LayoutParams blackoutParams = new FrameLayout.LayoutParams(windowWidth, (int)screenHeight);
		blackout_View.setLayoutParams(blackoutParams);
		layout.addView(blackout_View);
		// Hidden until setViewToWindowManager shows it and adds it to the window.
		layout.setVisibility(View.GONE);

		// Example: a 1080-wide, 2160-high screen gives a ratio of 2.0, so the height used for the
		// card becomes 1944.
		if(screenHeight/windowWidth > 1.8f){
			this.screenHeight = windowWidth * 1.8f;
		}else {
			this.screenHeight = screenHeight;
		}
		this.screenRate = screenRate;
	}


	/**
	 * Recomputes the sizes for a new context or screen. If the overlay is open, it rebuilds the
	 * pages already drawn and recreates the indicator at the new scale.
	 */
	public void changeLayout(Context c, float screenHeight, float screenRate) {
		this.context = c;

		int windowWidth = c.getResources().getDisplayMetrics().widthPixels;

		if(screenHeight/windowWidth > 1.8f){
			this.screenHeight = windowWidth * 1.8f;
		}else{
			this.screenHeight = screenHeight;
		}
		this.screenRate = screenRate;

		if(isOpen)
		{
			// isLayout is filled only by createView, so this skips the rebuild until the counts
			// have loaded.
			if(isLayout.size() != 0)
			{
				for(int i = 0; i <= maxPage; ++i)
				{
					if(isLayout.get(i))
					{
						adapter.layout(i);
					}
				}
			}

			int statusbarheight = getStatusBarHeight((Activity) c);
			LogUtil.d(TAG, "statusHeight:" + statusbarheight);
			layout.removeView(pageIndicator);
			// Example: a screenHeight of 960 gives a rate of 2, so the offset is 250 and the dot
			// sizes are 12 and 8.
			float indicatorRate = this.screenHeight/480f;
			float indicatorPosY = PAGE_INDICATAOR_POS_Y * indicatorRate;
			pageIndicator = new PageIndicatorView(c, Color.argb(255, 230, 0, 0), (int)(6 * indicatorRate), (int)(4 * indicatorRate), 0);
			FrameLayout.LayoutParams indicatorParams =
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			indicatorParams.gravity = Gravity.CENTER;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				if(((Activity) c).isInMultiWindowMode())
				{
					indicatorParams.setMargins(0, (int)indicatorPosY, 0, 0);
				}
				else
				{
					indicatorParams.setMargins(0, (int)indicatorPosY, 0, 0);
				}
			}
			else
			{
				indicatorParams.setMargins(0, (int)indicatorPosY, 0, 0);
			}
			pageIndicator.setLayoutParams(indicatorParams);
			// Marks the last page as current, matching the item createView first selects.
			pageIndicator.setPageNum(maxPage + 1);
			pageIndicator.setPosition(maxPage);
			layout.addView(pageIndicator);
		}


	}

	/**
	 * Returns the top of the window's visible display frame; here the value is only logged.
	 */
	public int getStatusBarHeight(Activity activity){
		Rect rectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		return rectangle.top;
	}

	/**
	 * Creates the overlay-wide spinner only once, 50*screenRate wide and centred, and leaves it
	 * hidden.
	 */
	public void progressBarLayout(FrameLayout frame){
		if(viewProgressBar==null){
			viewProgressBar =
					(ProgressBar)inflater.inflate(R.layout.progress_bar_layout,frame,false);
			FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(
					(int)(50*screenRate), ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity= Gravity.CENTER;
			viewProgressBar.setLayoutParams(params);
			frame.addView(viewProgressBar);
			viewProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Attaches a page's own spinner to its frame. addView throws if the bar still has a parent,
	 * and that case is only logged.
	 */
	public void progressBarLayout(FrameLayout frame,ProgressBar view){
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(
				(int)(50*screenRate),ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity= Gravity.CENTER;
		view.setLayoutParams(params);
		try{
			frame.addView(view);

		}catch(Exception e){
			LogUtil.e(TAG, e.toString());
		}
		// Stays hidden until instantiateItem shows it for its page.
		view.setVisibility(View.GONE);
	}

	/**
	 * First step of the load chain. An error hides the spinner and closes the overlay. On success
	 * it stores "nums" as the card size and goes on to ticketCount.
	 */
	private void stampCount() {
		CmdStampCount cmd = new CmdStampCount();
		NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
			@Override
			public void response(Object data, boolean isError) {
				if(isError){
					LogUtil.d(TAG, "CmdStampCount error");
					viewProgressBar.setVisibility(View.GONE);
					removeViewFromWindowManager();
				}else {
					try {
						// This reads "nums" before the length check, so a missing key goes to the
						// catch and stampMaxNum keeps its earlier value.
						LogUtil.d(TAG, String.valueOf(((JSONArray) data).getJSONObject(0).getInt("nums")));
						if (((JSONArray) data).getJSONObject(0).length() > 0) {
							stampMaxNum = ((JSONArray) data).getJSONObject(0).getInt("nums");
							LogUtil.d(TAG, String.valueOf(stampMaxNum));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Runs even after a parse failure, so the chain goes on with the counts
					// already stored.
					ticketCount();
				}
			}
		});
	}

	/**
	 * Second count request, with the new-stamp flag set. It supplies the current total and the
	 * newly earned count, then builds the view.
	 */
	private void ticketCount() {
		CmdStampCount cmd = new CmdStampCount();
		cmd.setNewFlag();
		NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
			@Override
			public void response(Object data, boolean isError) {
				if(isError){
					LogUtil.d(TAG, "CmdStampList error");
					viewProgressBar.setVisibility(View.GONE);
					removeViewFromWindowManager();
				}else{
					LogUtil.d(TAG, data.toString());
					try {
						stampNum = ((JSONArray)data).getJSONObject(0).getInt("nums");
						stampGetNum = ((JSONArray)data).getJSONObject(0).getInt("new_nums");
						LogUtil.d(TAG, String.valueOf(stampGetNum));
						ticketGetNum = 0;
						// Integer division: 23 stamps give 4 tickets.
						ticketNum = stampNum/5;
						LogUtil.d(TAG, String.valueOf(ticketNum));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Pages are built only after both counts have arrived, because the page split
					// and the popups depend on them.
					createView();
				}

			}});
	}

	/**
	 * Shows the stamp-earned popup. Accepting it closes the popup. With no saved email it also
	 * offers a login dialog, whose button leads to loginCheck; with an email nothing more happens.
	 */
	public void showStampGetView() {
		final StampGetView stampGetView = new StampGetView(context, stampGetNum);
		stampGetView.setViewToWindowManager();
		stampGetView.acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String email = (String) FileLoader.getInstance().load("email");
				stampGetView.removeViewFromWindowManager();
				if(email==null||email.equals("")){
					final LoginDailog dialog = new LoginDailog(context);
					dialog.setViewToWindowManager();
					dialog.toSetUpButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							loginCheck();//会員設定へ
							dialog.removeViewFromWindowManager();
						}
					});

				}
			}
		});

	}

	public void showTicketGetView() {
		// The ticket popup can be reached only because the ticket total changed, while
		// ticketGetNum stayed 0, so a zero can reach this point.
		int getNum = ticketGetNum;
		if(getNum == 0){
			getNum = 1; //例外で1以下になった場合に強制的に1にする
		}
		final TicketGetView ticketGetView = new TicketGetView(context, getNum);
		ticketGetView.setViewToWindowManager();


		ticketGetView.acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ticketGetView.removeViewFromWindowManager();
				String email = (String) FileLoader.getInstance().load("email");
				if(email==null||email.equals("")) {
					final LoginDailog dialog = new LoginDailog(context);
					dialog.setViewToWindowManager();
					dialog.toSetUpButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							loginCheck();//会員設定へ
							dialog.removeViewFromWindowManager();
						}
					});
				}
			}
		});
	}
	/**
	 * Decides where the user goes next from the saved email and, if present, the server's active
	 * check. Each branch ends by closing the overlay. It needs createView to have run, because
	 * viewPager is hidden first.
	 */
	public void loginCheck(){
		String email= (String) FileLoader.getInstance().load("email");
		viewPager.setVisibility(View.GONE);
		if(email==null||email.equals("")){
			Intent intent = new Intent(context, RegisterActivity.class);
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
			removeViewFromWindowManager();
		}else {
			viewProgressBar.setVisibility(View.VISIBLE);
			CmdUserActive cmd = new CmdUserActive();
			NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
				@Override
				public void response(Object data, boolean isError) {
					if (isError) {
						LogUtil.d(TAG, "CmdUserActive error");
						viewProgressBar.setVisibility(View.GONE);
						removeViewFromWindowManager();
					}else{
						try {
							// The first element of the response array is read as the active flag.
							boolean isActive = ((JSONArray)data).getBoolean(0);
							if (isActive) {
								//各種設定へ
								LogUtil.d(TAG, "ログアウト中画面へ");
								Intent intent = new Intent(context.getApplicationContext(), LogoutActivity.class);
								context.startActivity(intent);
								((Activity)context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
								removeViewFromWindowManager();
							} else {
								//登録画面へ（メアドを消す）
								LogUtil.d(TAG, "引き継ぎ登録画面へ");
								// Stores an empty email, so later checks for null or "" treat the
								// user as logged out.
								FileLoader.getInstance().save("", "email");
								Intent intent = new Intent(context.getApplicationContext(), RegisterActivity.class);
								context.startActivity(intent);
								((Activity)context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
								removeViewFromWindowManager();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							viewProgressBar.setVisibility(View.GONE);
							removeViewFromWindowManager();
						}
					}
				}
			});
		}
	}

	/**
	 * Animates one new stamp. Index i delays everything by i*1000 ms: a 300 ms fade, rotate and
	 * shrink into place, then at +400 ms a jump to 1.1 scale with the effect shown, and at +600 ms
	 * back to 1.0 with the effect hidden. Example: i=2 starts at 2000 ms, jumps at 2400 ms and
	 * settles at 2600 ms.
	 */
	public void StampAnimation(ImageView stamp_ImageView, ImageView effect_ImageView, final int i){
		stamp_ImageView.setAlpha(0.0f);
		effect_ImageView.setAlpha(0.0f);

		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
		PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat("rotation", -45, 0);
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.3f, 1.0f);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.3f, 1.0f);
		ObjectAnimator objectanimator = ObjectAnimator.ofPropertyValuesHolder(stamp_ImageView, alpha, rotation,scaleX,scaleY);
		objectanimator.setDuration(300);
		objectanimator.setStartDelay(i*1000);
		objectanimator.start();

		PropertyValuesHolder scaleXshaking = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.1f);
		PropertyValuesHolder scaleYshaking = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.1f);
		ObjectAnimator shaking_Animator = ObjectAnimator.ofPropertyValuesHolder(stamp_ImageView, scaleXshaking, scaleYshaking);
		shaking_Animator.setDuration(1);
		shaking_Animator.setStartDelay(i*1000+400);
		shaking_Animator.start();

		PropertyValuesHolder scaleXreturn = PropertyValuesHolder.ofFloat("scaleX", 1.1f, 1.0f);
		PropertyValuesHolder scaleYreturn = PropertyValuesHolder.ofFloat("scaleY", 1.1f, 1.0f);
		ObjectAnimator return_Animator = ObjectAnimator.ofPropertyValuesHolder(stamp_ImageView, scaleXreturn, scaleYreturn);
		return_Animator.setDuration(1);
		return_Animator.setStartDelay(i*1000+600);
		return_Animator.start();

		ObjectAnimator effect_ObjectAnimator_first = ObjectAnimator.ofFloat(effect_ImageView, "alpha", 0.0f, 1.0f);
		effect_ObjectAnimator_first.setDuration(1);
		effect_ObjectAnimator_first.setStartDelay(i*1000+400);
		effect_ObjectAnimator_first.start();

		ObjectAnimator effect_ObjectAnimator_last = ObjectAnimator.ofFloat(effect_ImageView, "alpha", 1.0f, 0.0f);
		effect_ObjectAnimator_last.setDuration(1);
		effect_ObjectAnimator_last.setStartDelay(i*1000+600);
		effect_ObjectAnimator_last.start();

		// Picks the index of the last animated stamp, min(stamps on last page, stampGetNum) - 1.
		// Example: 7 stamps and 10 new gives index 6, so only that stamp's final animator gets the
		// listener.
		if(((adapter.stampList.get(maxPage) < stampGetNum)? (adapter.stampList.get(maxPage)-1) : (stampGetNum-1)) ==i){
			finalAnimation = effect_ObjectAnimator_last; //アニメーション停止用の参照を渡す
			effect_ObjectAnimator_last.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Closing the overlay sets isOpen to false before ending finalAnimation, so a
					// forced end shows no popup.
					if (isOpen) {
						int ticket = ticketNum;
						// Tickets held before the new stamps. Example: stampNum 12 and 2 new give
						// 2 before and 2 now, so the stamp popup shows; stampNum 15 and 2 new give
						// 2 against 3, so the ticket popup shows.
						int tmepTicket = (stampNum - stampGetNum) / 5;
						LogUtil.d(TAG, String.valueOf(ticketGetNum) + ticket + tmepTicket);
						if (ticketGetNum <= 0 && ticket == tmepTicket) {
							showStampGetView();
							LogUtil.d(TAG, "スタンプゲットだぜポップアップ");
						} else {
							showTicketGetView();
							LogUtil.d(TAG, "チケットゲットだぜポップアップ");
						}
					}
				}
			});
		}
	}

	/**
	 * Opens the overlay. It marks it open, shows the spinner, adds the layout to the window and
	 * starts stampCount. A failure at any step is only logged.
	 */
	public void setViewToWindowManager(){
		int statusbarheight = getStatusBarHeight((Activity) context);
		LogUtil.d(TAG, "statusHeight:" + statusbarheight);
		try {
			isOpen = true;
			progressBarLayout(layout);
			viewProgressBar.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			wm.addView(layout, windowParams);
			stampCount();
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		}
	}

	/**
	 * Splits the card size into 25-stamp pages and builds a new ViewPager over them, along with
	 * the per-page lists that the adapter indexes.
	 */
	private void createView(){
		viewProgressBar.setVisibility(View.GONE);

		LogUtil.d(TAG, "呼び出し");
		adapter.allClear();

		if(stampMaxNum!=0){
			//スタンプの数をページ数に合わせて分ける
			int num = stampMaxNum;
			int rest;
			// Example: 60 gives rests of 35 and 10, so 25 and 25 are added and then 10+25 below,
			// giving [25,25,35]. 50 gives [25] in the loop, then a rest of 0 adds 25.
			while(true){
				rest = num - 25;
				if(rest <= 0){
					break;
				}
				adapter.add(25);
				num -= 25;
			}
			if(rest == 0){
				adapter.add(25);
			}else{
				adapter.add(rest + 25);
			}
		}else{
			// A card size of 0 still gives one page, whose count of 0 leaves every cell empty.
			adapter.add(0);
		}

		viewPager=new ViewPager(context);
		LogUtil.d(TAG, String.valueOf(adapter.getCount()));
		// Keeps up to 3 pages on each side of the current one alive, so fewer pages pass through
		// destroyItem.
		viewPager.setOffscreenPageLimit(3);
		maxPage = adapter.getCount()-1;
		// These four lists must hold an entry for every page before setAdapter, because
		// instantiateItem, onPageSelected and layout index them by position.
		for(int i = 0; i <= maxPage; ++i)
		{
			// An empty array marks the page's stamp list as not yet fetched.
			adapter.stampInfo.add(new JSONArray());
			isLayout.add(false);
			adapter.backFrame.add(new FrameLayout(context));
			adapter.viewProgressBars.add(
					(ProgressBar) inflater.inflate(R.layout.progress_bar_layout, adapter.backFrame.get(i), false)
			);
			progressBarLayout(adapter.backFrame.get(i), adapter.viewProgressBars.get(i));
		}
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				LogUtil.d(TAG, "onPageSelected " + String.valueOf(position));

				LogUtil.d(TAG, "adapter.stampInfo.get(position).length() " + String.valueOf(adapter.stampInfo.get(position).length()));

				// A list of length 0 or 1 counts as not fetched and triggers a request; otherwise
				// the page is drawn if it isn't already.
				if(adapter.stampInfo.get(position).length() <= 1)
				{
					adapter.getStampInfo(position);
				}
				else
				{
					if(!isLayout.get(position))
					{
						adapter.layout(position);
					}
				}
				if(pageIndicator != null)
				{
					pageIndicator.setPosition(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Opens on the last page, where the newest stamps are.
		viewPager.setCurrentItem(adapter.getCount()-1);
		layout.addView(viewPager);
		// The indicator, once present, is kept above the pager in drawing order.
		layout.bringChildToFront(pageIndicator);
	}

	/**
	 * Closes the overlay and drops all per-page state. isOpen is cleared first, so callbacks still
	 * in flight and the ending animation can see the closed state.
	 */
	public void removeViewFromWindowManager(){
		isOpen = false;
		isLayout.clear();
		adapter.stampList.clear();
		adapter.stampInfo.clear();
		for(int i = 0, size = adapter.backFrame.size(); i < size; ++i){
			// Detaches each page's spinner so it can be attached to a frame again after a reopen.
			adapter.backFrame.get(i).removeView(adapter.viewProgressBars.get(i));
		}
		adapter.viewProgressBars.clear();
		adapter.backFrame.clear();
		if(finalAnimation != null) {
			finalAnimation.end();
		}
		layout.removeView(pageIndicator);
		pageIndicator = null;
		layout.removeView(viewPager);
		// Removing a view the window doesn't hold throws, for example on a second close; that case
		// is only logged.
		try{
			wm.removeView(layout);
			layout.setVisibility(View.GONE);
		}catch(Exception e){
			LogUtil.e(TAG, e.toString());
		}
	}


	//***カスタムPagerAdapter***
	public class CustomPagerAdapter extends PagerAdapter{
		/**
		 * Per-page state, all indexed by page position: stamp counts, fetched stamp lists, the
		 * page root frames and their spinners.
		 */
		private Context context;
		private ArrayList<Integer> stampList;
		public ArrayList<JSONArray> stampInfo = new ArrayList<>();
		private ArrayList<FrameLayout> backFrame = new ArrayList<>();
		private ArrayList<ProgressBar> viewProgressBars = new ArrayList<ProgressBar>();
		private float viewWidth;
		private float viewHeight;//背景の大きさ格納
		private float rate;//配置用の倍率


		public CustomPagerAdapter(Context context) {
			this.context=context;
			stampList = new ArrayList<Integer>();
		}

		/**
		 * Fetches one page's stamps; the server path is the 1-based page number, so position 0
		 * gives "1". It stores the first inner array when it is non-empty, draws the page, and
		 * creates the indicator after the first response.
		 */
		private void getStampInfo(final int position)
		{
			CmdStampList cmd=new CmdStampList();
			cmd.path = String.format(Locale.JAPANESE, "%d", position + 1);
			cmd.setUpFlag();

			NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
				@Override
				public void response(Object data, boolean isError) {


					if(!isError) {
						try {
							if (((JSONArray) data).getJSONArray(0).length() > 0) {
								LogUtil.d(TAG, String.valueOf(position));
								// The lists are empty only after removeViewFromWindowManager, so a
								// reply that arrives after closing is dropped.
								if (stampInfo.size() == 0) {
									return;//完全に閉まっている時
								}
								stampInfo.set(position, ((JSONArray) data).getJSONArray(0));
								LogUtil.d(TAG, stampInfo.toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						layout(position);

					}else{
						LogUtil.d(TAG, "CmdStampList error");
						// An error closes the whole overlay only when the card has just one page;
						// on a larger card that page keeps its spinner.
						if (position==0&&(backFrame.size()==1)) {
							viewProgressBar.setVisibility(View.GONE);
							removeViewFromWindowManager();
							return;
						}
					}

					if(pageIndicator == null)
					{
						// Uses the capped card height; this local shadows the screenRate field.
						float screenRate = screenHeight/480f;
						float indicatorPosY = PAGE_INDICATAOR_POS_Y * screenRate;
						pageIndicator = new PageIndicatorView(context, Color.argb(255, 230, 0, 0), (int)(6 * screenRate), (int)(4 * screenRate), 0);
						FrameLayout.LayoutParams indicatorParams =
								new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						indicatorParams.gravity = Gravity.CENTER;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							if(((Activity) context).isInMultiWindowMode())
							{
								indicatorParams.setMargins(0, (int)indicatorPosY, 0, 0);
							}
							else
							{
								indicatorParams.setMargins(0, (int)indicatorPosY, 0, 0);
							}
						}
						else{
							indicatorParams.setMargins(0, (int)indicatorPosY, 0, 0);
						}
						pageIndicator.setLayoutParams(indicatorParams);
						pageIndicator.setPageNum(maxPage + 1);
						pageIndicator.setPosition(maxPage);
						layout.addView(pageIndicator);
					}
				}
			});
		}

		private void add(Integer amount){
			stampList.add(amount);
		}

		/**
		 * Leaves viewProgressBars and isLayout as they are; createView appends new entries to
		 * those.
		 */
		private void allClear(){
			stampList.clear();
			stampInfo.clear();
			backFrame.clear();
		}

		@Override
		public int getCount() {
			return stampList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		/**
		 * Shows the page's spinner until layout hides it. The fetch starts here only for a
		 * one-page card; with more pages, onPageSelected starts it.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			viewProgressBars.get(position).setVisibility(View.VISIBLE);
			LogUtil.d(TAG, "instantiateItem " + String.valueOf(position));
			if(position==maxPage &&stampInfo.get(position).length()<=1
					&& maxPage==0){//1ページのみで未取得の時
				getStampInfo(position);
			}

			container.addView(backFrame.get(position));
			return backFrame.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Clearing the frame also removes the spinner, so it is attached again and the page is
			// marked for a redraw.
			backFrame.get(position).removeAllViewsInLayout();
			progressBarLayout(backFrame.get(position),viewProgressBars.get(position));
			isLayout.set(position, false);
			container.removeView((View) object);
		}
		/**
		 * Draws one page: the background, 25 numbered cells with filled stamps or empty marks,
		 * new-stamp effects, and the two-digit ticket count. Everything is scaled by rate from a
		 * 480-unit reference. Example: a screenHeight of 960 gives a card of 820.8 by about 502.2
		 * and a rate of 1.64.
		 */
		private void layout(final int position) {
			LogUtil.d(TAG, String.valueOf(position));
			backFrame.get(position).removeAllViewsInLayout();
			isLayout.set(position, true);
			viewProgressBars.get(position).setVisibility(View.GONE);
			Integer data = stampList.get(position);
			FrameLayout img_FrameLayout = new FrameLayout(context);

			viewHeight = screenHeight*0.855f;
			viewWidth = viewHeight * 0.611883f;//背景画像の比率から横幅を計算
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams((int)viewWidth, (int)viewHeight);
			params.gravity= Gravity.CENTER;
			img_FrameLayout.setLayoutParams(params);
			backFrame.get(position).addView(img_FrameLayout);

			//***背景画像追加***
			ImageView back_ImageView = new ImageView(context);
			FrameLayout.LayoutParams back_params = new FrameLayout.LayoutParams((int)viewWidth, (int)viewHeight);
			back_ImageView.setLayoutParams(back_params);
			back_ImageView.setBackgroundResource(R.drawable.stampcard_mp_180622_3);
			img_FrameLayout.addView(back_ImageView);

			rate = 0.82f * screenHeight / 480f;

			// Goes up once for every cell, filled or not, so it gives each cell's index into the
			// page's stamp array.
			int num = 0;//現在のスタンプの数を格納
			int effectNum = 0;

			for(int i = 0; i < 5; i++){
				for(int j = 0; j < 5; j++){
					TextView num_TextView = new TextView(context);
					// Card-wide stamp number. Example: page 1, row 2, column 3 gives 25+10+3+1 =
					// 39.
					int stampGetNumber = position * 25 + i * 5 + j + 1;
					LogUtil.d(TAG, String.valueOf(stampGetNumber));
					num_TextView.setText(String.valueOf(stampGetNumber));
					num_TextView.setTextColor(Color.argb(255, 204, 0, 0));

					//追加分のスタンプが押された枚数に対しての処理
					if(stampGetNumber > 9999) {//スタンプの枚数の桁数に合わせて文字サイズを調整
						num_TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (5.5f * rate));
						params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(
								(int) (rate * 7.5f + rate * 59 * j),
								(int) (rate * 145f + rate * 59 * i),
								(int) (0), (int) (0));
						num_TextView.setLayoutParams(params);
					}else if(stampGetNumber > 999) {
						num_TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (6f * rate));
						params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(
								(int) (rate * 7.5f + rate * 59 * j),
								(int) (rate * 144f + rate * 59 * i),
								(int) (0), (int) (0));
						num_TextView.setLayoutParams(params);
					}else if(stampGetNumber > 99) {
						num_TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (7f * rate));
						params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(
								(int) (rate * 7.5f + rate * 59 * j),
								(int) (rate * 142f + rate * 59 * i),
								(int) (0), (int) (0));
						num_TextView.setLayoutParams(params);
					}else{
						num_TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (9f * rate));
						params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(
								(int) (rate * 7.5f + rate * 59 * j),
								(int) (rate * 140f + rate * 59 * i),
								(int) (0), (int) (0));
						num_TextView.setLayoutParams(params);
					}
					img_FrameLayout.addView(num_TextView);

					ImageView stamp_ImageView = new ImageView(context);
					stamp_ImageView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
					// The first data cells are filled. Example: data 7 fills cells 1 to 7 and
					// leaves the rest as marks.
					if(data >= i * 5 + j + 1){
						Bitmap stampImageBitmap = null;
						try {
							//***ここにスタンプ取得の処理も入れる***
							String fileName = stampInfo.get(position).getJSONObject(num).getString("filename");

							// Decoded bitmaps are cached by filename across pages and reopens; the
							// close method leaves the cache as it is.
							if(stampImages.containsKey(fileName))
							{
								stampImageBitmap = stampImages.get(fileName);
							}
							else {
								byte[] stampImage = (byte[]) FileLoader.getInstance().load(fileName);
								if(stampImage != null) {
									stampImageBitmap = BitmapFactory.decodeByteArray(stampImage, 0, stampImage.length);
									LogUtil.d(TAG, String.valueOf(stampImageBitmap));
									stampImages.put(fileName, stampImageBitmap);
								}
								LogUtil.d(TAG, String.valueOf(stampImage));
							}
							// Falls back to the default stamp when no bytes were stored or
							// decoding returned null.
							if(stampImageBitmap != null) {
								stamp_ImageView.setImageBitmap(stampImageBitmap);
							}
							else {
								stamp_ImageView.setBackgroundResource(R.drawable.stamp_default);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						params = new FrameLayout.LayoutParams((int)(rate * 60f) , (int)(rate * 60f));
						params.setMargins((int)(rate * 5.5f + rate * 59 * j), (int)(rate * 92.5f + rate * 59 * i), 0, 0);
						stamp_ImageView.setLayoutParams(params);

						img_FrameLayout.addView(stamp_ImageView);

						try {
							JSONObject jo = stampInfo.get(position).getJSONObject(num);
							LogUtil.d(TAG,String.valueOf(jo));

							LogUtil.d(TAG, String.valueOf(stampGetNumber));
								// Only new stamps on the last page animate, numbered in cell order
								// by effectNum for the staggered start.
								if (jo.getBoolean("new") && position==maxPage) {
									//エフェクト画像追加
									ImageView effect_ImageView = new ImageView(context);
									effect_ImageView.setBackgroundResource(R.drawable.stamp_effect);
									FrameLayout.LayoutParams effect_params = new FrameLayout.LayoutParams((int) (24f * rate), (int) (23f * rate));
									effect_params.setMargins((int) (rate * 5.5f + rate * 59 * j + rate * 42f), (int) (96f * rate + 59 * rate * i - rate * 9), 0, 0);
									effect_ImageView.setLayoutParams(effect_params);

									img_FrameLayout.addView(effect_ImageView);

									StampAnimation(stamp_ImageView, effect_ImageView, effectNum);
									effectNum++;

									// The fifth column is the ticket cell, so a new stamp there
									// counts as a new ticket.
									if (j == 4) {
										ticketGetNum++;
									}
								}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else{
						// Empty cells show a ticket mark in the fifth column and a plain mark
						// elsewhere, each with its own size and offset.
						if(j==4){
							stamp_ImageView.setBackgroundResource(R.drawable.stamp_ticket);
							params=new FrameLayout.LayoutParams((int)(rate * 55f),(int)(rate * 36));
							params.setMargins(
									(int)(rate * 8f + rate * 59 * j),
									(int)(rate * 103f + rate * 59 * i),
									0,0);
						}else {
							stamp_ImageView.setBackgroundResource(R.drawable.stamp_mark);
							params = new FrameLayout.LayoutParams((int)(rate * 38f) , (int)(rate * 33));
							params.setMargins((int)(rate * 18f + rate * 59 * j), (int)(rate * 105f + rate * 59 * i), 0, 0);
						}
						stamp_ImageView.setLayoutParams(params);
						img_FrameLayout.addView(stamp_ImageView);
					}

					//***close button***
					Button close_Button = new Button(context);
					close_Button.setBackgroundResource(R.drawable.introduction_close);
					params = new FrameLayout.LayoutParams((int)(rate * 24), (int)(rate * 24));
					params.gravity = Gravity.TOP | Gravity.RIGHT;
					params.setMargins(0,(int)(rate * 4), (int)(rate * 4),0);
					close_Button.setLayoutParams(params);
					close_Button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							removeViewFromWindowManager();
						}
					});
					close_Button.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
					img_FrameLayout.addView(close_Button);

					num++;
				}
			}

			//チケットの数を2桁に制限
			if(ticketNum < 0){
				// Example: 123 becomes 99, so each digit below stays between 0 and 9.
				ticketNum = 0;
			}else if(ticketNum > 99){
				ticketNum = 99;
			}

			//***チケットの数を分ける***
			int[] numOfTicket = new int[2];
			//一桁目の数を格納
			numOfTicket[0] = ticketNum%10;
			//十桁目の数を格納
			numOfTicket[1] = ticketNum/10;
			int[] number = {R.drawable.stampcard_0,R.drawable.stampcard_1,R.drawable.stampcard_2,R.drawable.stampcard_3,
					R.drawable.stampcard_4,R.drawable.stampcard_5,R.drawable.stampcard_6
					,R.drawable.stampcard_7,R.drawable.stampcard_8,R.drawable.stampcard_9};

			int nu1 = number[numOfTicket[0]];
			//一桁目
			ImageView num_ImageView = new ImageView(context);
			num_ImageView.setBackgroundResource(nu1);
			params = new FrameLayout.LayoutParams((int)(rate * 20f), (int)(rate * 40f));
			// The ones digit sits at x 275 and the tens digit 20 units to its left at 255, so
			// together they read as a two-digit number.
			params.setMargins((int)(rate * 275f), (int)(rate * 52f), 0, 0);
			num_ImageView.setLayoutParams(params);
			img_FrameLayout.addView(num_ImageView);

			int nu2 = number[numOfTicket[1]];
			//十桁目
			num_ImageView = new ImageView(context);
			num_ImageView.setBackgroundResource(nu2);
			params = new FrameLayout.LayoutParams((int)(rate * 20f), (int)(rate * 40f));
			params.setMargins((int)(rate * 255f), (int)(rate * 52f), 0, 0);
			num_ImageView.setLayoutParams(params);
			img_FrameLayout.addView(num_ImageView);
		}
	}
}

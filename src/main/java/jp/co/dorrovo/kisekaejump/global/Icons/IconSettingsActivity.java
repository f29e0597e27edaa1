/*
 * Lets the user pair each downloaded theme icon with an installed launcher app, then places
 * home-screen shortcuts that open that app under the theme image. Startup reads intent extras (an
 * icon JSON array, a corner percentage and a starting scroll row). It lists launcher activities on
 * a background task, then fetches icon images one at a time from cache or network. After that it
 * matches scheme IDs to installed apps and builds the screen. The adapter, the app picker callback
 * and the shortcut loop all share iconList; the finish button starts createShortcutIcons, which on
 * API 26+ pins one shortcut per pass and continues from onResume through nowIconIndex.
 */
package jp.co.dorrovo.kisekaejump.global.Icons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.AppIconInfo;
import jp.co.dorrovo.kisekaejump.global.Common.ImageManager;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.Network.DownloadResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;
import jp.co.dorrovo.kisekaejump.global.View.CopyrightView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 	アプリアイコン設定画面
 */

public class IconSettingsActivity extends BaseActivity {

	private static final String TAG = "Kise_IconSettingsActv";

	/**
	 * Root container; startDownload and setLayout clear it and rebuild all of its children, so
	 * views added elsewhere would be lost on the next rebuild.
	 */
	private LinearLayout layout;
	/**
	 * One entry per successfully decoded icon image, in iconsData order minus any that failed;
	 * adapter rows, the picker and the shortcut loop all index into it by the same position.
	 */
	private ArrayList<IconData> iconList;
	private List<ResolveInfo> resolveInfoList;
	/**
	 * Filled on the background task before any image download starts, so setPreInstallIcon and the
	 * picker always see the installed-app list.
	 */
	private ArrayList<AppIconInfo> appIconInfoList;
	private Button finishButton;
	private RecyclerView recyclerView;
	private SettingIconAdapter settingIconAdapter;
	private IconTutorialPopView iconTutorialPopView;
	private AppSelectPopView appSelectPopView;

	private JSONArray iconsData;
	/**
	 * Cursor into iconsData for the sequential download chain; it is advanced on success, cache
	 * hit and every failure alike.
	 */
	private int iconIndex;
	/**
	 * Set only once every icon has been handled (or there was nothing to fetch);
	 * onConfigurationChanged uses it to avoid rebuilding a layout that does not exist yet.
	 */
	private boolean isFinishDownload;

	/**
	 * Screen width divided by a 320-unit design width; every row and button size below is a
	 * 320-based number multiplied by this.
	 */
	private float screenRate;
	private int scrollPos;
	/**
	 * Corner radius as a percentage of icon size, applied both to the preview in each row and to
	 * the bitmap baked into the shortcut.
	 */
	private int cornerRate;
	/**
	 * True only for the first layout, so the initial scrollPos from the intent animates while
	 * later rebuilds jump straight to the saved row.
	 */
	private boolean isSmoothScroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_icon_settings);

		this.isFinishDownload = false;

		this.appIconInfoList = new ArrayList<AppIconInfo>();

		// Row to show first; setLayout ignores it on the first-ever visit because the tutorial
		// resets it to 0.
		this.scrollPos = this.getIntent().getIntExtra("scrollPos", 0);
		this.cornerRate = this.getIntent().getIntExtra("corner", 0);

		this.isSmoothScroll = true;

		// If the extra is missing or unparsable, iconsData stays null and startDownload shows an
		// empty list with no network work.
		try {
			String strTmp = this.getIntent().getStringExtra("iconsData");
			this.iconsData = new JSONArray(strTmp);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, e.toString());
		}

		this.layout = (LinearLayout) this.findViewById(R.id.iconsettings_linear);

   	 	// ヘッダーボタン設置
	    {
		    ImageView imageView = (ImageView) findViewById(R.id.header_bar_back);
		    imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					backButton();
				}
			});

		    imageView = (ImageView) findViewById(R.id.header_bar_logo);
			imageView.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
		    imageView.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		backTopButton();
		    	}
		    });

		    imageView = (ImageView) findViewById(R.id.header_bar_howtouse);
		    imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					helpButton();
				}
			});
		}

		// Kicks off the chain searchInstallIcon then downloadIconImage then setPreInstallIcon then
		// setLayout; the screen only shows a progress bar until that chain ends.
		this.startDownload();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// isAndroidOreo only becomes true after a pin request was made, so this block never runs
		// on the first resume and iconList already exists when it does.
		if (this.isAndroidOreo) {
			LogUtil.d(TAG, "onResume()\n\n" +
						"nowIconIndex = " + this.nowIconIndex + "\n" +
						"iconList.size() = " + this.iconList.size());

			// Once the loop has walked past the last row, the extra step makes createShortcutIcons
			// see nowIconIndex above size and finish; for example with size 3 and nowIconIndex 3
			// it becomes 4 and the activity closes.
			if (this.nowIconIndex >= this.iconList.size()) {
				this.nowIconIndex++;
			}

			this.createShortcutIcons();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (this.isAndroidOreo) {
			// Steps the cursor back by one whenever the screen stops during the pin sequence,
			// never below zero; onResume then resumes the loop from that row.
			if (this.nowIconIndex != 0) {
				this.nowIconIndex--;
			}
			LogUtil.d(TAG, "onStop()\n\n" +
						"nowIconIndex = " + this.nowIconIndex);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogUtil.d(TAG, "onConfigurationChanged");
		// Rebuilds the whole layout for the new size, but only once the icon list is complete.
		if (this.isFinishDownload) {
			Handler handler = new Handler();
			// The 100 ms delay lets the RecyclerView settle in its current state before reading
			// which row is fully visible, so the rebuilt list can return to it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (recyclerView != null) {
						CustomLinearLayoutManager customLinearLayoutManager = (CustomLinearLayoutManager) recyclerView.getLayoutManager();
						if (customLinearLayoutManager != null) {
							// findFirstCompletelyVisibleItemPosition yields -1 when no row is
							// fully visible; setLayout only scrolls for values above 0, so that
							// case simply starts at the top.
							scrollPos = customLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
							LogUtil.v(TAG, "scrollPos:" + scrollPos);
						}
					}
					setLayout();
				}
			}, 100);
		}

		// The picker popup sits outside this layout, so it is resized separately with the new
		// content height.
		if (appSelectPopView != null) {
			appSelectPopView.setLayout(this.getContentHeight());
		}
	}

	private void backButton() {
		this.finish();
		this.overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing TopActivity instance forward and drops the
	 * activities above it instead of stacking a new copy.
	 */
	private void backTopButton() {
		Intent intent = new Intent(this.getApplicationContext(), TopActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
		this.finish();
		this.overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
	}

	private void helpButton() {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", Net.getWebUrl("Help2"));
		this.startActivity(intent);
		this.overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
	}

	// y座標の利用可能量
	private int getContentHeight() {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// In multi-window mode (API 24+) the full display-metrics height is returned as is;
		// otherwise the system status bar height is subtracted, e.g. 1920 - 63 = 1857 px.
		if (Build.VERSION.SDK_INT >= 24) {
			boolean isMultiWindow = isInMultiWindowMode();
			if (isMultiWindow) {
				return metrics.heightPixels;
			}
		}

		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int statusbarHeight = this.getResources().getDimensionPixelSize(resourceId);

		return metrics.heightPixels - statusbarHeight;
	}

	///////////////////////////////////////////////
	private void startDownload() {

		// With data present, a centred progress bar fills the layout while installed apps are
		// listed and images fetched; setLayout later clears it away.
		if (this.iconsData != null) {

			this.layout.removeAllViewsInLayout();

			FrameLayout frameLayout = new FrameLayout(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.weight = 1;
			frameLayout.setLayoutParams(layoutParams);
			this.layout.addView(frameLayout);

			ProgressBar progressBar = (ProgressBar) this.getLayoutInflater().inflate(R.layout.progress_bar_layout, frameLayout, false);
			FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
			layoutParams1.gravity = Gravity.CENTER;
			progressBar.setLayoutParams(layoutParams1);
			frameLayout.addView(progressBar);

			this.iconIndex = 0;
			this.iconList = new ArrayList<IconData>();
			// The app scan must finish before downloads begin, because downloadIconImage ends in
			// setPreInstallIcon, which reads appIconInfoList.
			this.searchInstallIcon();
		} else {

			// Empty icon list path: there is nothing to download, so the screen is built
			// immediately with no rows and a disabled finish button.
			this.iconList = new ArrayList<IconData>();
			this.isFinishDownload = true;

			this.setLayout();
		}
	}

	// インストール済みのアプリの一覧取得
	private List<ResolveInfo> getResolveInfoList() {
		// アプリの一覧を取得
		PackageManager packageManager = this.getPackageManager();
		// ACTION_MAIN plus CATEGORY_LAUNCHER returns one ResolveInfo per launcher-visible
		// activity, so an app with two launcher entries appears twice.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return packageManager.queryIntentActivities(intent, 0);
	}

	private void searchInstallIcon() {

		// Package queries and AppIconInfo construction run off the main thread; onPostExecute
		// returns to the main thread to start the download chain.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				IconSettingsActivity.this.resolveInfoList = getResolveInfoList();

				// Cleared first so a repeated scan never leaves duplicate entries in the list.
				IconSettingsActivity.this.appIconInfoList.clear();

				PackageManager packageManager = IconSettingsActivity.this.getPackageManager();

				for (ResolveInfo info : IconSettingsActivity.this.resolveInfoList) {
					AppIconInfo appIconInfo = new AppIconInfo(info, packageManager);
					IconSettingsActivity.this.appIconInfoList.add(appIconInfo);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				IconSettingsActivity.this.downloadIconImage();
			}
		};

		task.execute();
	}

	///////////////////////////////////////////////
	private void downloadIconImage() {

		// Termination of the chain: after the last index, icons are matched to installed apps and
		// the real layout replaces the progress bar.
		if (this.iconIndex >= this.iconsData.length()) {
			this.isFinishDownload = true;
			this.setPreInstallIcon();
			this.setLayout();
			return;
		}

		try {
			JSONObject iconData = this.iconsData.getJSONObject(this.iconIndex);
			String productId = iconData.getString("product_id");
			final String fileName = iconData.getString("filename");

			// スキームID付与
			final int schemeId = iconData.getInt("scheme_id");

			// A cached image keyed by "productId/fileName" skips the network entirely and recurses
			// straight to the next index.
			Bitmap imageTmp = ImageManager.getInstance().getImageOfURL(productId + "/" + fileName);

			if (imageTmp != null) {
				LogUtil.d(TAG, (this.iconIndex + 1) + "個目のアイコン追加(キャッシュ)");
				this.iconList.add(new IconData(imageTmp, schemeId, false));
				this.iconIndex++;
				this.downloadIconImage();
				return;
			}

			CmdProductImg cmdDownload = new CmdProductImg();
			cmdDownload.setParam(productId, fileName);

			// Each image is fetched only after the previous one completes, so iconList keeps
			// iconsData order; a failed download or decode drops that icon but still advances.
			NetworkManager.getInstance().download(cmdDownload, new DownloadResponseCallback() {

				@Override
				public void response(byte[] response, boolean error) {
					Bitmap imageTmp;

					if (!error) {
						if (response != null) {
							// The raw response passes through ImageUtil.inflate before
							// BitmapFactory decodes it; a null decode result is logged and
							// skipped.
							response = ImageUtil.inflate(response);

							imageTmp = BitmapFactory.decodeByteArray(response, 0, response.length);

							if (imageTmp != null) {
								LogUtil.d(TAG, (iconIndex + 1) + "個目のアイコン追加");
								iconList.add(new IconData(imageTmp, schemeId, false));
							} else {
								LogUtil.d(TAG, (iconIndex + 1) + "個目のアイコン画像変換失敗");
							}
						} else {
							LogUtil.d(TAG, (iconIndex + 1) + "個目データ取得失敗");
						}
					} else {
						LogUtil.d(TAG, (iconIndex + 1) + "個目ダウンロード失敗");
					}

					iconIndex++;
					downloadIconImage();
				}
			});

		} catch (JSONException e) {
			LogUtil.d(TAG, "downloadIconImage " + e.toString());

			this.iconIndex++;

			this.downloadIconImage();
		}
	}

	private void setPreInstallIcon() {

		// スキームIDに対応するインストール済みアプリを割り当て
		SparseArray<JSONObject> packageDatas = UserData.getInstance().getPackageData();

		int size = this.iconList.size();
		int size2;
		for (int i = 0; i < size; i++) {
			boolean isFindIcon = false;
			IconData iconData = this.iconList.get(i);

			// Scheme ID 0 means no preselection; the row starts with no app and its checkmark
			// cannot be toggled until one is picked.
			if (iconData.schemeId != 0) {
				JSONObject json = packageDatas.get(iconData.schemeId);

				if (json != null) {
					String packageTmp = json.optString("package", "");
					String activityTmp = json.optString("activity", "");

					size2 = this.appIconInfoList.size();

					// Matching runs four passes, each only if the previous found nothing: exact
					// activity name, exact package name, activity name containing the value, then
					// package name containing it. The literal string "null" is treated the same as
					// empty.
					if (!activityTmp.equals("") && !activityTmp.equals("null")) {
						for (int j = 0; j < size2; j++) {
							AppIconInfo info2 = this.appIconInfoList.get(j);

							if (info2.activityName.equals(activityTmp)) {
								isFindIcon = true;
								iconData.appIconInfo = info2;
								break;
							}
						}
					}

					if (!packageTmp.equals("") && !packageTmp.equals("null") && !isFindIcon) {
						for (int j = 0; j < size2; j++) {
							AppIconInfo info2 = this.appIconInfoList.get(j);

							if (info2.packageName.equals(packageTmp)) {
								isFindIcon = true;
								iconData.appIconInfo = info2;
								break;
							}
						}
					}

					if (!activityTmp.equals("") && !activityTmp.equals("null") && !isFindIcon) {
						for (int j = 0; j < size2; j++) {
							AppIconInfo info2 = this.appIconInfoList.get(j);

							if (info2.activityName.contains(activityTmp)) {
								isFindIcon = true;
								iconData.appIconInfo = info2;
								break;
							}
						}
					}

					// The last pass is a substring match, so a short value like "mail" picks the
					// first listed package containing it; list order comes from
					// queryIntentActivities.
					if (!packageTmp.equals("") && !packageTmp.equals("null") && !isFindIcon) {
						for (int j = 0; j < size2; j++) {
							AppIconInfo info2 = this.appIconInfoList.get(j);

							if (info2.packageName.contains(packageTmp)) {
								iconData.appIconInfo = info2;
								break;
							}
						}
					}
				}
			}
		}
	}

	private void setLayout() {
		this.layout.removeAllViewsInLayout();

		SharedPreferences preferences = this.getSharedPreferences("DataSave", Context.MODE_PRIVATE);

		// First visit is detected by a stored flag defaulting to true; it forces the list to the
		// top and later shows the tutorial popup.
		boolean isTutorialStart = preferences.getBoolean("isOpenIconSettings", true);

		if (isTutorialStart) {
			this.scrollPos = 0;
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example a 1080 px wide screen gives 3.375, so the 200-unit finish button becomes 675
		// px wide.
		this.screenRate = metrics.widthPixels / 320f;

// タイトル設置
		{
			TextView textView = new TextView(this);
			textView.setText(this.getString(R.string.icon_settings_title));
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
			textView.setGravity(Gravity.CENTER);
			textView.setBackgroundColor(Color.rgb(255, 153, 204));

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(this, 48));
			textView.setLayoutParams(layoutParams);

			this.layout.addView(textView);
		}

// アイコン一覧
	{
			this.recyclerView = new RecyclerView(this);
			// The adapter is kept across rebuilds so it keeps reading the same iconList; only the
			// RecyclerView and its layout manager are recreated.
			if (this.settingIconAdapter == null) {
				this.settingIconAdapter = new SettingIconAdapter();
			}

			this.recyclerView.setAdapter(this.settingIconAdapter);

			CustomLinearLayoutManager customLinearLayoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
			this.recyclerView.setLayoutManager(customLinearLayoutManager);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(this, 200));
			layoutParams.weight = 1;
			this.recyclerView.setLayoutParams(layoutParams);

		// scrollPos is consumed once here and reset, so a later rebuild does not scroll again
		// unless onConfigurationChanged stores a new value.
		if (this.scrollPos > 0) {
			if (this.isSmoothScroll) {
				this.recyclerView.smoothScrollToPosition(this.scrollPos);
			} else {
				this.recyclerView.scrollToPosition(this.scrollPos);
			}
			this.scrollPos = 0;
		}
		this.isSmoothScroll = false;

			this.layout.addView(this.recyclerView);
		}

// 補足説明文
		{
			TextView textView = new TextView(this);
			textView.setText(this.getString(R.string.icon_settings_description_2));
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

			textView.setBackgroundColor(Color.rgb(220, 220, 220));

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(layoutParams);

			this.layout.addView(textView);
		}

// ボタンとチェック設置
		{
			FrameLayout frameLayout = new FrameLayout(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams.setMargins(0, ImageUtil.dpToPx(this, 10), 0, ImageUtil.dpToPx(this, 10));
			frameLayout.setLayoutParams(layoutParams);
			this.layout.addView(frameLayout);

			this.finishButton = new Button(this);
			this.finishButton.setText(this.getString(R.string.icon_settings_button_done));
			this.finishButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * this.screenRate);
			this.finishButton.setTextColor(Color.WHITE);
			this.finishButton.setTypeface(this.finishButton.getTypeface(), Typeface.BOLD);
			// Left padding shifts the label right to leave room for the checkmark image overlaid
			// at the button's left edge.
			this.finishButton.setPadding((int) (18 * this.screenRate), 0, 0, 0);

			FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams((int) (200 * this.screenRate), (int) (36 * this.screenRate));
			this.finishButton.setLayoutParams(layoutParams1);
			frameLayout.addView(this.finishButton);

			// Must run after finishButton is created, because setFinishButton styles and wires
			// that exact view.
			this.setFinishButton();

			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.checkmark);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams((int) (20 * this.screenRate), (int) (20 * this.screenRate));
			layoutParams2.gravity = Gravity.CENTER_VERTICAL;
			layoutParams2.setMargins((int) (30 * this.screenRate), 0, 0, 0);
			imageView.setLayoutParams(layoutParams2);

			frameLayout.addView(imageView);
		}

// 著作権
		{
			CopyrightView copyrightView = new CopyrightView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, ImageUtil.dpToPx(this, 10));
			copyrightView.setLayoutParams(layoutParams);

			layout.addView(copyrightView);
		}

		// The flag is cleared at the same moment the tutorial is first shown, so it appears once
		// per install; later rebuilds only re-lay out an existing tutorial.
		if (isTutorialStart) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isOpenIconSettings", false);
			editor.apply();

			this.iconTutorialPopView = new IconTutorialPopView(this);
			this.iconTutorialPopView.setViewToWindowManager();
		} else {
			if (iconTutorialPopView != null) {
				iconTutorialPopView.setLayout();
			}
		}
		LogUtil.d(TAG, "scrollPos:" + this.scrollPos);
	}

	/**
	 * Overrides smooth scrolling so the target row lands at the top of the list (SNAP_TO_START)
	 * instead of just scrolling it into view.
	 */
	private class CustomLinearLayoutManager extends LinearLayoutManager {
		public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
			super(context, orientation, reverseLayout);
		}

		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
			LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
				@Override
				protected int getVerticalSnapPreference() {
					return SNAP_TO_START;
				}
			};
			linearSmoothScroller.setTargetPosition(position);
			startSmoothScroll(linearSmoothScroller);
		}
	}


/**
 * Opens the installed-app picker for one row; position is captured so the callback writes to that
 * same iconList entry.
 */
private void selectIcon(final int position) {
	LogUtil.d(TAG, "selectIcon position:" + position);
		this.appSelectPopView = new AppSelectPopView(this, this.getContentHeight(), this.appIconInfoList, new AppSelectPopView.SelectAppReceiver() {

		@Override
		public void onSelected(boolean isCancel, AppIconInfo appIconInfo) {

			// A cancel leaves the row untouched; a choice replaces the app, refreshes every row
			// and re-evaluates the finish button.
			if (!isCancel) {
				iconList.get(position).appIconInfo = appIconInfo;
				settingIconAdapter.notifyDataSetChanged();
				setFinishButton();
			}
		}
	});
		this.appSelectPopView.setViewToWindowManager();
	}

	/**
	 * Enables the finish button (green, touch highlight, click handler) when at least one row is
	 * checked, and disables it grey with no listeners otherwise.
	 */
	private void setFinishButton() {

		boolean isClear = false;
		for (IconData icon : iconList) {
			if (icon.isCreate) {
				isClear = true;
				break;
			}
		}

		if (isClear) {
			this.finishButton.setBackgroundResource(R.drawable.button_green);
			this.finishButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
			this.finishButton.setOnClickListener(this.finishButtonClick);
		} else {
			this.finishButton.setBackgroundResource(R.drawable.button_gray);
			this.finishButton.setOnTouchListener(null);
			this.finishButton.setOnClickListener(null);
		}
	}

	private View.OnClickListener finishButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			IconSettingsActivity.this.createShortcutIcons();
		}
	};

	/**
	 * Set to true inside createIcon only when the device accepts pin requests; from then on
	 * shortcuts are made one per pass instead of all at once.
	 */
	private boolean isAndroidOreo;
	/**
	 * Position in iconList where the shortcut loop continues; onResume, onStop and
	 * createShortcutIcons all move it.
	 */
	private int nowIconIndex;

/**
 * Walks iconList from nowIconIndex, making a shortcut for each checked row that has an app. Before
 * any pin request it makes every shortcut in one pass and finishes; once pinning is active it
 * returns after each request. For example with 3 rows and only row 2 checked, rows 0 and 1 are
 * skipped, row 2 is pinned and the index becomes 3.
 */
private void createShortcutIcons() {
	boolean isCreate;
	int size = this.iconList.size();
	IconData icon;

	for (int i = this.nowIconIndex; i < size; i++) {
		icon = this.iconList.get(i);

		if (icon.isCreate && icon.appIconInfo != null) {
			this.createIcon(icon);
			this.nowIconIndex++;

			LogUtil.d(TAG, "ショートカット生成[" + i + "]\n" +
						"nowIconIndex = " + this.nowIconIndex);

			// Oreo以降は1件ずつ確認ダイアログを出すため、onResumeで続きを処理する
			if (this.isAndroidOreo) {
				return;
			}
		} else {
			this.nowIconIndex++;

			LogUtil.d(TAG, "ショートカット生成しない[" + i + "] " +
						"isCreate:" + icon.isCreate + " " +
						"appIconInfo:" + (icon.appIconInfo != null) + "\n" +
						"nowIconIndex = " + this.nowIconIndex);
		}
	}

	// Decides whether to close: without pinning, close now; with pinning, close once the index is
	// past the end. An index equal to size is bumped by one and the method re-enters, which then
	// closes through the past-the-end branch.
	isCreate = true;

	if (!this.isAndroidOreo) {
		isCreate = false;
	} else if (this.isAndroidOreo && (this.nowIconIndex > size)) {
		isCreate = false;
	} else if (this.isAndroidOreo && (this.nowIconIndex == size)) {
		this.nowIconIndex++;
		this.createShortcutIcons();
	}

	if (!isCreate) {
		this.finish();
		this.overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
	}
}

	private void createIcon(IconData iconData) {

		Bitmap bitmap;
		Intent shortcutIntent;
		Intent intent2 = new Intent();
		PackageManager packageManager = this.getPackageManager();
		String appName;
		String packageName;
		String activityName;

		appName = iconData.appIconInfo.iconName;
		packageName = iconData.appIconInfo.packageName;
		activityName = iconData.appIconInfo.activityName;

		// Icons are scaled to 128 px and rounded by cornerRate percent of that size, e.g.
		// cornerRate 25 gives a 32 px radius (integer division).
		bitmap = Bitmap.createScaledBitmap(iconData.iconBitmap, 128, 128, true);
		bitmap = ImageUtil.getRoundedBitmap(bitmap, 128 * this.cornerRate / 100);

		// The launch intent is retargeted to the exact activity chosen, so apps with several
		// launcher entries open the selected one.
		shortcutIntent = packageManager.getLaunchIntentForPackage(packageName);
		shortcutIntent.setClassName(packageName, activityName);

		Intent shorcutIntent = new Intent(shortcutIntent);
		shorcutIntent.setAction(Intent.ACTION_MAIN);

		if (Build.VERSION.SDK_INT >= 26) {
			LogUtil.d(TAG, "Android 8 Oreo API26 以降");
			try {
				Icon iconObj = Icon.createWithBitmap(bitmap);
				// nanoTime gives each pin request a distinct shortcut ID, so pinning the same app
				// twice makes two separate shortcuts.
				String shortcutID = String.valueOf(System.nanoTime());
				ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, shortcutID).setShortLabel(appName).setLongLabel(appName).setIcon(iconObj).setIntent(shorcutIntent).build();

				ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

				// When the launcher cannot pin, no request is made and isAndroidOreo stays as it
				// was.
				if (shortcutManager.isRequestPinShortcutSupported()) {
					isAndroidOreo = true;
					shortcutManager.requestPinShortcut(shortcutInfo, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Build.VERSION.SDK_INT < 26) {
			LogUtil.d(TAG, "Android API25 以前");
			shorcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
			shorcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
			intent2.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shorcutIntent);
			intent2.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
			intent2.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
			intent2.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(intent2);
		}

		LogUtil.d(TAG, "ショートカットアイコン作成 packageName:" + packageName + " iconName:" + appName);
	}

	/**
	 * One row's state: the downloaded theme bitmap, the chosen app (null until matched or picked),
	 * whether the user checked it, and its scheme ID.
	 */
	private class IconData {
		Bitmap iconBitmap;
		AppIconInfo appIconInfo;

		boolean isCreate;

		// スキームID付与
		int schemeId;

		/**
		 * Every construction in this class passes isCreate false, so nothing is checked until the
		 * user taps a checkmark.
		 */
		IconData(Bitmap inputBitmap, int inputSchemeId, boolean isCreate) {

			this.appIconInfo = null;

			this.iconBitmap = inputBitmap;

			// スキームID付与
			this.schemeId = inputSchemeId;

			this.isCreate = isCreate;
		}

	}

	/**
	 * Creates an empty FrameLayout per row and leaves all sizing and content to the view holder's
	 * setLayout, which runs on every bind.
	 */
	private class SettingIconAdapter extends RecyclerView.Adapter<SettingIconViewHolder> {

		@Override
		public SettingIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			FrameLayout frameLayout = new FrameLayout(IconSettingsActivity.this);

			return new SettingIconViewHolder(IconSettingsActivity.this, frameLayout);
		}

		@Override
		public void onBindViewHolder(SettingIconViewHolder holder, int position) {

			holder.setLayout(position, IconSettingsActivity.this.screenRate);
		}

		@Override
		public int getItemCount() {

			return IconSettingsActivity.this.iconList.size();
		}
	}

	/**
	 * Row child views are added in a fixed order; touchView is added last so it sits on top and
	 * catches taps over its width.
	 */
	private class SettingIconViewHolder extends RecyclerView.ViewHolder {

		private FrameLayout frameLayout;

		private ImageView appImage;
		private TextView appName;
		private ImageView arrowImage;
		private RoundedFrameLayout iconLayout;
		private ImageView iconImage;
		private View iconFrame;
		private RoundedFrameLayout checkMarkLayout;
		private ImageView checkMark;
		private View underBar;
		private View touchView;

		SettingIconViewHolder(Context context, FrameLayout frameLayout) {
			super(frameLayout);

			this.frameLayout = frameLayout;

			this.appImage = new ImageView(context);
			this.frameLayout.addView(this.appImage);

			this.appName = new TextView(context);
			this.frameLayout.addView(this.appName);

			this.arrowImage = new ImageView(context);
			this.frameLayout.addView(this.arrowImage);

			this.iconLayout = new RoundedFrameLayout(context);
			this.frameLayout.addView(this.iconLayout);

			this.iconImage = new ImageView(context);
			this.iconLayout.addView(this.iconImage);

			this.iconFrame = new View(context);
			this.iconLayout.addView(this.iconFrame);

			this.checkMarkLayout = new RoundedFrameLayout(context);
			this.frameLayout.addView(this.checkMarkLayout);

			this.checkMark = new ImageView(context);
			this.checkMarkLayout.addView(this.checkMark);

			this.underBar = new View(context);
			this.frameLayout.addView(this.underBar);

			this.touchView = new View(context);
			this.frameLayout.addView(this.touchView);
		}

		void setLayout(final int position, float screenRate) {

			// The row is redrawn on every bind, and the click listeners use this bound position
			// when they fire.
			IconData iconData = iconList.get(position);

			if (iconData == null) {
				return;
			}

			if (iconData.appIconInfo != null) {
				this.appImage.setImageDrawable(iconData.appIconInfo.iconImage);
				this.appImage.setColorFilter(null);
				this.appName.setText(iconData.appIconInfo.iconName);
			} else {
				this.appImage.setImageResource(R.drawable.mypage_no_icon);
				this.appImage.setColorFilter(Color.rgb(192, 192, 192));
				this.appName.setText("");
			}

			RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams((int) (320 * screenRate), (int) (80 * screenRate));
			this.frameLayout.setLayoutParams(layoutParams);

			this.appImage.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) this.appImage.getLayoutParams();
			layoutParams1.width = layoutParams1.height = (int) (48 * screenRate);
			if (iconData.appIconInfo != null) {
				this.appImage.setImageDrawable(iconData.appIconInfo.iconImage);
				this.appImage.setColorFilter(null);

			} else {
				this.appImage.setImageResource(R.drawable.mypage_no_icon);
				this.appImage.setColorFilter(Color.rgb(192, 192, 192));
			}
			layoutParams1.setMargins((int) (36 * screenRate), (int) (10 * screenRate), 0, 0);
			layoutParams1.gravity = Gravity.LEFT | Gravity.TOP;
			this.appImage.setLayoutParams(layoutParams1);

			if (iconData.appIconInfo != null) {
				this.appName.setText(iconData.appIconInfo.iconName);
			} else {
				// With no app matched, the name slot shows a hint string instead of an app name.
				this.appName.setText(IconSettingsActivity.this.getString(R.string.icon_settings_description_1));
			}
			this.appName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * screenRate);
			this.appName.setGravity(Gravity.CENTER_HORIZONTAL);
			this.appName.setPadding(0, 0, 0, 0);

			FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) this.appName.getLayoutParams();
			layoutParams2.width = (int) (70 * screenRate);
			layoutParams2.height = (int) (12 * screenRate);
			layoutParams2.setMargins((int) (25 * screenRate), (int) (58 * screenRate), 0, 0);
			this.appName.setLayoutParams(layoutParams2);

			this.arrowImage.setImageResource(R.drawable.right_arrow);
			this.arrowImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

			FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) this.arrowImage.getLayoutParams();
			layoutParams3.width = layoutParams3.height = (int) (16 * screenRate);
			layoutParams3.setMargins((int) (120 * screenRate), 0, 0, 0);
			layoutParams3.gravity = Gravity.CENTER_VERTICAL;

			this.arrowImage.setLayoutParams(layoutParams3);

			// Preview size and corner scale together, e.g. rate 3.375 gives a 202 px icon, and
			// cornerRate 20 gives a 40 px radius.
			int size = (int) (60 * screenRate);
			int cornerSize = size * IconSettingsActivity.this.cornerRate / 100;
			this.iconLayout.setCornerRadius(cornerSize);

			FrameLayout.LayoutParams layoutParams4 = (FrameLayout.LayoutParams) this.iconLayout.getLayoutParams();
			layoutParams4.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams4.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams4.setMargins((int) (170 * screenRate), 0, 0, 0);
			layoutParams4.gravity = Gravity.CENTER_VERTICAL;
			this.iconLayout.setLayoutParams(layoutParams4);

			this.iconImage.setImageBitmap(iconData.iconBitmap);
			this.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);

			FrameLayout.LayoutParams layoutParams5 = (FrameLayout.LayoutParams) this.iconImage.getLayoutParams();
			layoutParams5.width = layoutParams5.height = size;
			this.iconImage.setLayoutParams(layoutParams5);

			GradientDrawable drawableRect = new GradientDrawable();
			drawableRect.setCornerRadius(size / 5);

			drawableRect.setStroke(ImageUtil.dpToPx(IconSettingsActivity.this, 1), Color.argb(255, 128, 128, 128));
			FrameLayout.LayoutParams layoutParams6 = (FrameLayout.LayoutParams) this.iconFrame.getLayoutParams();
			layoutParams6.width = layoutParams6.height = size;

			this.iconFrame.setLayoutParams(layoutParams6);

			int size2 = (int) (26 * screenRate);
			// Half the side length makes the checkmark holder a circle, e.g. 87 px wide gives a 43
			// px radius.
			this.checkMarkLayout.setCornerRadius(size2 / 2);
			FrameLayout.LayoutParams layoutParams7 = (FrameLayout.LayoutParams) this.checkMarkLayout.getLayoutParams();
			layoutParams7.width = layoutParams7.height = size2;
			// The checkmark starts at 260 units, beyond touchView's 250-unit width, so tapping it
			// toggles the row instead of opening the picker.
			layoutParams7.setMargins((int) (260 * screenRate), 0, 0, 0);
			layoutParams7.gravity = Gravity.CENTER_VERTICAL;
			this.checkMarkLayout.setLayoutParams(layoutParams7);

			if (iconData.isCreate) {
				this.checkMark.setImageResource(R.drawable.checkmark_on);
			} else {
				this.checkMark.setImageResource(R.drawable.checkmark_off);
			}
			this.checkMark.setScaleType(ImageView.ScaleType.FIT_XY);

			FrameLayout.LayoutParams layoutParams8 = (FrameLayout.LayoutParams) this.checkMark.getLayoutParams();
			layoutParams8.width = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams8.height = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams8.gravity = Gravity.CENTER;
			this.checkMark.setLayoutParams(layoutParams8);

			this.checkMark.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Rows without an app cannot be checked, so every checked row the shortcut
					// loop sees normally has an app.
					if (iconList.get(position).appIconInfo == null) {
						return;
					}
					// The stored flag and the image are both flipped here, and the finish button
					// is re-evaluated because the checked count may now be zero or one.
					boolean isCreate = !iconList.get(position).isCreate;
					iconList.get(position).isCreate = isCreate;

					if (isCreate) {
						SettingIconViewHolder.this.checkMark.setImageResource(R.drawable.checkmark_on);
					} else {
						SettingIconViewHolder.this.checkMark.setImageResource(R.drawable.checkmark_off);
					}

					IconSettingsActivity.this.setFinishButton();
				}
			});

			this.underBar.setBackgroundColor(Color.rgb(170, 170, 170));
			FrameLayout.LayoutParams layoutParams9 = (FrameLayout.LayoutParams) this.underBar.getLayoutParams();
			layoutParams9.width = (int) (280 * screenRate);
			layoutParams9.height = 1;
			layoutParams9.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			this.underBar.setLayoutParams(layoutParams9);

			FrameLayout.LayoutParams layoutParams10 = (FrameLayout.LayoutParams) this.touchView.getLayoutParams();
			layoutParams10.width = (int) (250 * screenRate);
			layoutParams10.height = FrameLayout.LayoutParams.MATCH_PARENT;
			this.touchView.setLayoutParams(layoutParams10);

			this.touchView.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppDelegate appDelegate = AppDelegate.getInstance();

					// Picker opening is gated by AppDelegate.isClickEvent, so it only opens when
					// that check returns true.
					if (appDelegate.isClickEvent()) {
						if (recyclerView != null) {
							LogUtil.d(TAG, "getPos:" + recyclerView.getVerticalScrollbarPosition());
						}
						selectIcon(position);
					}
				}
			});
		}
	}
}

/*
 * Shows a full-screen consent popup in the app window for two documents, a privacy page and a
 * terms page, each loaded from a web URL into a scrolling web view, and stores each agreement as a
 * boolean in the "DataSave" preferences. show() reads both flags: if both are true, it reports
 * true to the listener at once. Otherwise it builds the first page not yet agreed and adds the
 * shared root FrameLayout to the WindowManager. show(int) rebuilds that root for page 0, 1 or 2,
 * and button clicks move between the pages. close() removes the root and passes agreeResult to the
 * listener.
 */
package jp.co.dorrovo.kisekaejump.global;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.Common.CustomWebViewClient;
import jp.co.dorrovo.kisekaejump.global.Common.ExtensionWebView;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener.FilterType;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.NetWorkCheck;

/**
 * 利用規約の確認、同意ポップアップ.
 *
 */
public class ConfirmTermsOfServicePopView {

	//メインレイアウト
	private FrameLayout mainLayout;
	//ポップサイズ
	private float BUTTON_TEXT_SIZE = 14;
	/**
	 * All button sizes and margins here are dp values that are passed through ImageUtil.dpToPx at
	 * each use, and BUTTON_TEXT_SIZE is applied with COMPLEX_UNIT_DIP.
	 */
	private int BUTTON_WIDTH = 155;		//ボタンの幅をデフォルトで指定
	private int BUTTON_HEIGHT = 26;		//ボタンの高さをデフォルトで指定
	/**
	 * In the two-button row the first button starts 8 dp from the row's start and the second
	 * starts 13 dp after the first.
	 */
	private int BUTTON_0_MARGIN_LEFT = 8;	//1つ目のボタンの左側マージン
	private int BUTTON_1_MARGIN_LEFT = 13;	//2つ目のボタンの左側マージン

	/**
	 * These top and bottom margins apply to both buttons on pages 0 and 1, while the disagree page
	 * uses a fixed 5 dp above and 2 dp below.
	 */
	private int BUTTON_MARGIN_TOP = 10;

	private int BUTTON_MARGIN_BOTTOM = 10;

	//同意結果を表すフラグ
	private boolean agreeResult = false;

	//GDPR (General Data Protection Regulation)個人情報保護のポップアップ表示時の操作履歴(ボタン押下)
	private int showPopTypeHistory = 0;

	//コンテキスト
	private Context popContext;

	//ウィンドウマネージャ
	private WindowManager wm;

	/**
	 * 外部リスナーの設定.
	 */
	private OnAgreeResultListener listener;

	/**
	 * 右側の同意ボタン
	 */
	private Button rightButton;

	/**
	 * 同意済みフラグキー
	 */
	public static String CONFIRM_TERMS_OF_SERVICE_FLAG_KEY = "ConfirmTermsOfServiceFlag";
	/**
	 * Page 0's agree button writes this key as true, and page 1's agree button writes
	 * CONFIRM_TERMS_OF_SERVICE_FLAG_KEY; both live in the "DataSave" preferences file.
	 */
	public static String CONFIRM_USE_OF_ACCESS_DATA_FLAG_KEY = "ConfirmUseOfAccessDataFlag";
	/**
	 * These are copies of the two stored flags, read again at the start of every show() call and
	 * used to choose the first page.
	 */
	private boolean isTermsAgree;
	private boolean isUseOfAccessDataAgree;
	/**
	 * Each button's bottom padding is (int) (2 * screenRate), so a 1080-pixel-wide screen gives a
	 * rate of 3.375 and a padding of (int) 6.75 = 6 pixels.
	 */
	private float screenRate = 0.0f;
	/**
	 * show(int) sets this width in pixels before it calls any page builder, and the builders size
	 * the framed web view area from it.
	 */
	private int popWidth = 0;
	/**
	 * Each build of page 0 or 1 replaces this with a new web view instance.
	 */
	private ExtensionWebView webView;

	/**
	 * Gets true from show() when both flags are already stored, and gets agreeResult from close().
	 * That value is set true by the terms agree button and false by the close button on page 2.
	 */
	public interface OnAgreeResultListener {
		void onResult(boolean isAgreeTermsOfServicePopview);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param context        ポップを表示するActivity
	 * @param listener       同意結果を受け取るリスナー
	 */
	public ConfirmTermsOfServicePopView(final Context context, final OnAgreeResultListener listener) {
		// The context must be an Activity, because show(int) casts it to an Activity to inflate
		// the dialog layout.
		this.popContext = context;
		this.listener = listener;

		//画面サイズのレート
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For example, a 720-pixel-wide screen gives 720 / 320 = 2.25.
		screenRate = metrics.widthPixels / 320.0f;

		// The window manager holds the root layout from the addView call in show() until the
		// removeView call in close().
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		//ポップ全体の親レイアウト
		mainLayout = new FrameLayout(context);
		// 初期状態は非表示
		mainLayout.setVisibility(View.GONE);
	}

	/**
	 * Only the root's visibility is checked, and it is GONE after construction and after close().
	 * When show() returns early because both flags are stored, the root is never made visible, so
	 * this stays false.
	 */
	public boolean isShowing() {
		return (mainLayout.getVisibility() == View.VISIBLE);
	}

	/**
	 * リスナーをセットしなおし.
	 *
	 * @param listener
	 */
	public void setAgreeResultListener(final OnAgreeResultListener listener) {
		// Only later results reach the new listener, and a result that was already delivered is
		// not sent again.
		this.listener = null;
		this.listener = listener;
	}

	/**
	 * ポップを閉じる.
	 */
	public void close() {
		// Before the reference is dropped, the filter is cleared and alpha is set back to 255, so
		// the dimmed look set while the button was disabled does not stay on its background
		// drawable.
		if (rightButton != null) {
			rightButton.getBackground().setColorFilter(null);
			rightButton.getBackground().setAlpha(255);
		}
		rightButton = null;
		// The views are cleared and the root hidden before the listener runs, so a listener that
		// checks isShowing() sees false.
		mainLayout.removeAllViews();
		mainLayout.setVisibility(View.GONE);
		if (listener != null) {
			// The listener gets the result before the root is removed from the window.
			listener.onResult(agreeResult);
		}
		try {
			// removeView throws when the root is not attached, for example when addView in show()
			// failed. The exception is only logged, and the listener has already been called.
			wm.removeView(mainLayout);
		} catch (Exception e) {
			LogUtil.e("ConfirmTermsOfServicePopView", e.toString());
		}
	}

	/**
	 * 表示タイミングチェック.
	 */
	public void show() {

		// Reading the flags again here means a consent stored in an earlier session skips its
		// page.
		SharedPreferences prefs = popContext
				.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
		if (prefs != null) {
			// 利用規約同意フラグ
			isTermsAgree = prefs.getBoolean(CONFIRM_TERMS_OF_SERVICE_FLAG_KEY, false);
			// 個人情報の利用について同意フラグ
			isUseOfAccessDataAgree = prefs.getBoolean(CONFIRM_USE_OF_ACCESS_DATA_FLAG_KEY, false);
			LogUtil.d("ConfirmTermsOfServicePopView", "規約同意フラグ : "+isTermsAgree+"  個人情報の利用についてフラグ : "+isUseOfAccessDataAgree);
			// With both consents stored, nothing is added to the window and the listener gets true
			// right away.
			if (isTermsAgree && isUseOfAccessDataAgree) {
				if (listener != null) {
					listener.onResult(true);
				}
				return;
			}
		}
		// 個人情報の利用について同意
		if (!isUseOfAccessDataAgree) {
			// 個人情報の利用についての同意フラグが未選択の場合
			show(0);
		} else {
			// This branch runs with the privacy consent already stored, so only the terms page
			// remains.
			if (!isTermsAgree) {
				// 利用規約の同意フラグが未選択の場合
				// 個人情報の利用についての同意フラグが選択済みであれば利用規約のみ表示
				show(1);
			}
		}
		//レイアウトパラメータ
		FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		mainLayout.setLayoutParams(para);
		//画面に表示
		mainLayout.setVisibility(View.VISIBLE);

		// A default WindowManager.LayoutParams is given full-screen size, and TRANSLUCENT lets the
		// half-transparent black backdrop show the app below it.
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.x = 0;
		wmParams.y = 0;

		wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		//背景を透過色に設定
		wmParams.format = PixelFormat.TRANSLUCENT;
		try {
			// addView throws if the root is already attached, as when show() is called twice
			// without close(), or if the window cannot be added. The exception is only logged, and
			// the page content stays as built.
			wm.addView(mainLayout, wmParams);
		} catch (Exception e) {
			LogUtil.e("ConfirmTermsOfServicePopView", e.toString());
		}
	}

	/**
	 * ポップ表示.
	 *
	 * @param showPopTypeHistory
	 */
	private void show(final int showPopTypeHistory) {

		//同意ボタンの状態をリセット
		if (rightButton != null) {
			// Another page may have left the old agree button dimmed, so its background is reset
			// before a new page replaces it.
			rightButton.getBackground().setColorFilter(null);
			rightButton.getBackground().setAlpha(255);
		}
		rightButton = null;

		mainLayout.setVisibility(View.VISIBLE);
		// Each page starts from a newly inflated dialog layout, so padding, text or child view
		// changes made by one page do not carry over to the next.
		mainLayout.removeAllViews();

		// This cast throws ClassCastException when popContext is not an Activity.
		RelativeLayout awakeDialog = (RelativeLayout) ((Activity) popContext)
				.getLayoutInflater().inflate(R.layout.app_awake_dialog,
						mainLayout, false);
		mainLayout.addView(awakeDialog);

		// ポップ背景初期サイズ
		final LinearLayout layout = (LinearLayout) awakeDialog
				.findViewById(R.id.awake_dialog_poplayout);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // If the converted 340 dp is at least the screen width, the popup is capped at the screen
        // width; for example, a result of 1190 on a 1080-pixel screen becomes 1080.
        popWidth = ImageUtil.dpToPx(popContext, 340);
        //画面サイズよりポップサイズのほうが大きい場合は画面サイズに合わせる
        if (popWidth >= popContext.getResources().getDisplayMetrics().widthPixels) {
            popWidth = popContext.getResources().getDisplayMetrics().widthPixels;
        }

		// Only the width is changed here, and the popup body's height and rules come from the
		// inflated layout.
		layoutParams.width = popWidth;
		layout.setLayoutParams(layoutParams);
		RelativeLayout base = (RelativeLayout) awakeDialog
				.findViewById(R.id.awake_dialog_layout);
		// Alpha 128 of 255 makes the full-screen backdrop about half-transparent black.
		base.setBackgroundColor(Color.argb(128, 0, 0, 0));

		// Only pages 0 and 1 are stored in showPopTypeHistory, and page 2 leaves it as it was, so
		// the back button on page 2 returns to the document page the user came from. The parameter
		// hides the field, which is why it is assigned through this. A value other than 0, 1 or 2
		// adds no page content.
		if (showPopTypeHistory == 0) {
			this.showPopTypeHistory = showPopTypeHistory;
			createGDPRDetailPopView(awakeDialog);
		} else if (showPopTypeHistory == 1) {
			this.showPopTypeHistory = showPopTypeHistory;
			createAgreeTermsOfServicePopView(awakeDialog);
		} else if (showPopTypeHistory == 2) {
			createSelectDisagreePopView(awakeDialog);
		}
	}

	/**
	 * Builds page 0, which shows the privacy document from Net.getWebUrl("Privacy2") in a framed
	 * web view. Its disagree button opens page 2, and its agree button stores the privacy flag and
	 * moves to page 1.
	 */
	private void createGDPRDetailPopView(final RelativeLayout awakeDialog) {
		//テキスト
		TextView titleText = (TextView) awakeDialog.findViewById(R.id.awake_dialog_title);
		titleText.setText(popContext.getString(R.string.pop_gdpr_title));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

		final FrameLayout parentAreaLayout = new FrameLayout(popContext);
		// 背景と枠線描画
		GradientDrawable drawable = new GradientDrawable();
		drawable.setStroke(ImageUtil.dpToPx(popContext, 1), Color.argb(255, 170, 170, 170));
		drawable.setCornerRadius(0);
		parentAreaLayout.setBackground(drawable);

		// The frame is popWidth minus 14 dp wide and 390 dp tall with a 1 dp grey border. The
		// centered web view is popWidth minus 20 dp by 388 dp, which leaves 3 dp on each side and
		// 1 dp above and below, just inside the border.
		LinearLayout.LayoutParams parentAreaLayoutParams = new LinearLayout.LayoutParams(popWidth - ImageUtil.dpToPx(popContext, 14), ImageUtil.dpToPx(popContext, 390));
		parentAreaLayoutParams.setMargins(0, ImageUtil.dpToPx(popContext, 7), 0, 0);
		parentAreaLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		parentAreaLayout.setLayoutParams(parentAreaLayoutParams);

		// This is the web view's height and also the limit at or below which loaded content counts
		// as fitting without scrolling.
		final int webviewHeight = ImageUtil.dpToPx(popContext, 388);
		// webview作成
		webView = new ExtensionWebView(popContext);
		FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(popWidth - ImageUtil.dpToPx(popContext, 20), webviewHeight);
		webViewParams.gravity = Gravity.CENTER;
		webView.setLayoutParams(webViewParams);

		webView.setWebViewClient(new CustomWebViewClient(popContext) {
			@Override
			public void showStampCard() {}

			@Override
			public void returnToTop(final CustomWebViewClient webViewClient) {
				// The same privacy URL as the first load is loaded again, and the client is told
				// to clear its history.
				webView.loadUrl(Net.getWebUrl("Privacy2"));
				webViewClient.setClearHistory();
			}

			@Override
			public void closeToTop() {}

			@Override
			public void close() {}

			@Override
			public void onPageFinished(WebView view, String url) {
				// スクロール不要な長さのコンテンツなら同意ボタンを有効化
				boolean isErrorFlag = isErorr();
				// Content that fits can never scroll to its end, so onScrolledEnd would not fire
				// and the button is enabled here instead. This only happens when isErorr() is
				// false and a network connection exists, so a failed load does not enable
				// agreement.
				if (!isErrorFlag && NetWorkCheck.isNetWorkConnect(popContext.getApplicationContext())) {
					// For example, a scroll range of 1000 pixels against a 1164-pixel view height
					// enables the button at once, while 2000 pixels waits for the scroll callback.
					if (webView.getComputeVerticalScrollRange() <= webviewHeight) {
						if (rightButton != null) {
							rightButton.setEnabled(true);
							rightButton.getBackground().setColorFilter(null);
							rightButton.getBackground().setAlpha(255);
						}
					}
				}
				super.onPageFinished(view, url);
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowContentAccess(true);

		webView.loadUrl(Net.getWebUrl("Privacy2"));
		// ExtensionWebView receives the value 15 and uses it to decide when onScrolledEnd fires.
		webView.setScrolledEndThreshold(15);	// スクロール終端判定のしきい値
		webView.setOnScrollCallback(new ExtensionWebView.OnScrollCallback() {
			@Override
			public void onScrolledEnd() {
				// コンテンツ端下部までスクロールしたら同意ボタン有効化
				if (rightButton != null) {
					// The null check means a callback that arrives after close() has cleared
					// rightButton does nothing.
					rightButton.setEnabled(true);
					rightButton.getBackground().setColorFilter(null);
					rightButton.getBackground().setAlpha(255);
				}
			}
		});

		parentAreaLayout.addView(webView);

		LinearLayout messageLayout = (LinearLayout) awakeDialog.findViewById(R.id.awake_dialog_message_layout);
		// テキストVIEWもう必要ないのでそこに先ほどのwebviewのレイアウトを乗っける
		messageLayout.removeAllViews();
		// The message area's own children from the inflated layout are removed, so the framed web
		// view is its only content.
		messageLayout.addView(parentAreaLayout);

        int mButtonW = ImageUtil.dpToPx(popContext, BUTTON_WIDTH);
        int mButtonH = ImageUtil.dpToPx(popContext, BUTTON_HEIGHT);

		// BOTTON取得
		LinearLayout buttonLayout = (LinearLayout) awakeDialog.findViewById(R.id.awake_dialog_button_layout);
		// The row is cleared and reset to a centered, unpadded horizontal container before the two
		// buttons are added in order: disagree first, then agree.
		buttonLayout.removeAllViews();
		LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
		buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setPadding(0, 0, 0, 0);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		// 左ボタン(非同意)
		Button button = new Button(popContext);
		button.setBackgroundResource(R.drawable.button_gray);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mButtonW, mButtonH);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(ImageUtil.dpToPx(popContext, BUTTON_0_MARGIN_LEFT), ImageUtil.dpToPx(popContext, BUTTON_MARGIN_TOP), 0, ImageUtil.dpToPx(popContext, BUTTON_MARGIN_BOTTOM));
		button.setLayoutParams(layoutParams);
		button.setPadding(0, 0, 0, (int) (2 * screenRate));
		button.setText(popContext.getString(R.string.word_disagree));
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
		button.setTypeface(button.getTypeface(), Typeface.BOLD);
		button.setOnTouchListener(new LightingFilterOnTouchListener(FilterType.LIGHT));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Disagree does not close the popup; it switches to page 2, whose back button
				// returns here.
				show(2);
			}
		});

		buttonLayout.addView(button);

		//右ボタン(同意)
		rightButton = new Button(popContext);
		rightButton.setBackgroundResource(R.drawable.button_red);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(mButtonW, mButtonH);
		layoutParams1.gravity = Gravity.CENTER;
		layoutParams1.setMargins(ImageUtil.dpToPx(popContext, BUTTON_1_MARGIN_LEFT), ImageUtil.dpToPx(popContext, BUTTON_MARGIN_TOP), 0, ImageUtil.dpToPx(popContext, BUTTON_MARGIN_BOTTOM));
		rightButton.setLayoutParams(layoutParams1);
		rightButton.setPadding(0, 0, 0, (int) (2 * screenRate));
		rightButton.setText(popContext.getString(R.string.word_agree));
		rightButton.setTextColor(Color.WHITE);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
		rightButton.setTypeface(rightButton.getTypeface(), Typeface.BOLD);
		rightButton.setOnTouchListener(new LightingFilterOnTouchListener(
				FilterType.LIGHT));
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// 個人情報の利用についての同意を保存して利用規約へ
				SharedPreferences prefs = popContext
						.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
				// apply() writes to disk in the background, but the in-memory preferences hold the
				// new value at once, so a later show() reads true.
				Editor e = prefs.edit();
				e.putBoolean(CONFIRM_USE_OF_ACCESS_DATA_FLAG_KEY, true);
				e.apply();
				// Moving to page 1 keeps the popup open, and the listener hears nothing until
				// close().
				show(1);
			}
		});
		// The agree button starts disabled, with a grey lighting filter and alpha 80 of 255. It
		// stays that way until the document is scrolled to its end or fits without scrolling, and
		// enabling it clears the filter and sets alpha back to 255.
		rightButton.setEnabled(false);
		rightButton.getBackground().setColorFilter(new LightingColorFilter(Color.argb(80, 80, 80, 80), Color.argb(128, 128, 128, 128)));
		rightButton.getBackground().setAlpha(80);
		buttonLayout.addView(rightButton);
	}

	/**
	 * Builds page 1, which has the same layout as page 0 but loads Net.getWebUrl("Terms"). Its
	 * agree button stores the terms flag and closes with a true result, and its disagree button
	 * also opens page 2.
	 */
	private void createAgreeTermsOfServicePopView(final RelativeLayout awakeDialog) {
		//テキスト
		TextView titleText = (TextView) awakeDialog.findViewById(R.id.awake_dialog_title);
		titleText.setText(popContext.getString(R.string.pop_gdpr_title));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

		final FrameLayout parentAreaLayout = new FrameLayout(popContext);

		// 背景と枠線描画
		GradientDrawable drawable = new GradientDrawable();
		drawable.setStroke(ImageUtil.dpToPx(popContext, 1), Color.argb(255, 170, 170, 170));
		drawable.setCornerRadius(0);
		parentAreaLayout.setBackground(drawable);

		LinearLayout.LayoutParams parentAreaLayoutParams = new LinearLayout.LayoutParams(popWidth - ImageUtil.dpToPx(popContext, 14), ImageUtil.dpToPx(popContext, 390));
		parentAreaLayoutParams.setMargins(0, ImageUtil.dpToPx(popContext, 7), 0, 0);
		parentAreaLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		parentAreaLayout.setLayoutParams(parentAreaLayoutParams);

		final int webviewHeight = ImageUtil.dpToPx(popContext, 388);
		// webview作成
		webView = new ExtensionWebView(popContext);
		FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(popWidth - ImageUtil.dpToPx(popContext, 20), webviewHeight);
		webViewParams.gravity = Gravity.CENTER;
		webView.setLayoutParams(webViewParams);

		webView.setWebViewClient(new CustomWebViewClient(popContext) {
			@Override
			public void showStampCard() {}

			@Override
			public void returnToTop(final CustomWebViewClient webViewClient) {
				webView.loadUrl(Net.getWebUrl("Terms"));
				webViewClient.setClearHistory();
			}

			@Override
			public void closeToTop() {}

			@Override
			public void close() {}

			@Override
			public void onPageFinished(WebView view, String url) {
				// スクロール不要な長さのコンテンツなら同意ボタンを有効化
				boolean isErrorFlag = isErorr();
				// This is the same fit-without-scrolling check as on page 0: with no error and a
				// connection, a scroll range at or below webviewHeight enables the agree button.
				if (!isErrorFlag && NetWorkCheck.isNetWorkConnect(popContext.getApplicationContext())) {
					if (webView.getComputeVerticalScrollRange() <= webviewHeight) {
						if (rightButton != null) {
							rightButton.setEnabled(true);
							rightButton.getBackground().setColorFilter(null);
							rightButton.getBackground().setAlpha(255);
						}
					}
				}
				super.onPageFinished(view, url);
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowContentAccess(true);

		webView.loadUrl(Net.getWebUrl("Terms"));
		webView.setScrolledEndThreshold(15);	// スクロール終端判定のしきい値
		webView.setOnScrollCallback(new ExtensionWebView.OnScrollCallback() {
			@Override
			public void onScrolledEnd() {
				// コンテンツ端下部までスクロールしたら同意ボタン有効化
				if (rightButton != null) {
					rightButton.setEnabled(true);
					rightButton.getBackground().setColorFilter(null);
					rightButton.getBackground().setAlpha(255);
				}
			}
		});

		parentAreaLayout.addView(webView);

		LinearLayout messageLayout = (LinearLayout) awakeDialog.findViewById(R.id.awake_dialog_message_layout);
		// テキストVIEWもう必要ないのでそこに先ほどのwebviewのレイアウトを乗っける
		messageLayout.removeAllViews();
		messageLayout.addView(parentAreaLayout);

        int mButtonW = ImageUtil.dpToPx(popContext, BUTTON_WIDTH);
        int mButtonH = ImageUtil.dpToPx(popContext, BUTTON_HEIGHT);

		// BOTTON取得
		LinearLayout buttonLayout = (LinearLayout) awakeDialog.findViewById(R.id.awake_dialog_button_layout);
		buttonLayout.removeAllViews();
		LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
		buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setPadding(0, 0, 0, 0);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		// 左ボタン(非同意)
		Button button = new Button(popContext);
		button.setBackgroundResource(R.drawable.button_gray);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mButtonW, mButtonH);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(ImageUtil.dpToPx(popContext, BUTTON_0_MARGIN_LEFT), ImageUtil.dpToPx(popContext, BUTTON_MARGIN_TOP), 0, ImageUtil.dpToPx(popContext, BUTTON_MARGIN_BOTTOM));
		button.setLayoutParams(layoutParams);
		button.setPadding(0, 0, 0, (int) (2 * screenRate));
		button.setText(popContext.getString(R.string.word_disagree));
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
		button.setTypeface(button.getTypeface(), Typeface.BOLD);
		button.setOnTouchListener(new LightingFilterOnTouchListener(FilterType.LIGHT));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				show(2);
			}
		});

		buttonLayout.addView(button);

		//右ボタン(同意)
		rightButton = new Button(popContext);
		rightButton.setBackgroundResource(R.drawable.button_red);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(mButtonW, mButtonH);
		layoutParams1.gravity = Gravity.CENTER;
		layoutParams1.setMargins(ImageUtil.dpToPx(popContext, BUTTON_1_MARGIN_LEFT), ImageUtil.dpToPx(popContext, BUTTON_MARGIN_TOP), 0, ImageUtil.dpToPx(popContext, BUTTON_MARGIN_BOTTOM));
		rightButton.setLayoutParams(layoutParams1);
		rightButton.setPadding(0, 0, 0, (int) (2 * screenRate));
		rightButton.setText(popContext.getString(R.string.word_agree));
		rightButton.setTextColor(Color.WHITE);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
		rightButton.setTypeface(rightButton.getTypeface(), Typeface.BOLD);
		rightButton.setOnTouchListener(new LightingFilterOnTouchListener(
				FilterType.LIGHT));
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// 利用規約の同意を保存して閉じる
				SharedPreferences prefs = popContext
						.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
				Editor e = prefs.edit();
				// Only the terms flag is written here. Page 1 is reached only once the privacy
				// flag is stored, so after this write both flags are true and the next show()
				// returns at once.
				e.putBoolean(CONFIRM_TERMS_OF_SERVICE_FLAG_KEY, true);
				e.apply();
				// agreeResult must be set before close(), because close() hands it to the
				// listener.
				agreeResult = true;
				close();
			}
		});
		rightButton.setEnabled(false);
		rightButton.getBackground().setColorFilter(new LightingColorFilter(Color.argb(80, 80, 80, 80), Color.argb(128, 128, 128, 128)));
		rightButton.getBackground().setAlpha(80);
		buttonLayout.addView(rightButton);
	}

	/**
	 * Builds page 2, shown after disagree, which has explanation text, a back button to the last
	 * document page and a close button that ends with a false result.
	 */
	private void createSelectDisagreePopView(final RelativeLayout awakeDialog) {
		//テキスト
		TextView titleText = (TextView) awakeDialog.findViewById(R.id.awake_dialog_title);
		titleText.setText(popContext.getString(R.string.pop_gdpr_title));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

		LinearLayout messageLayout = (LinearLayout) awakeDialog.findViewById(R.id.awake_dialog_message_layout);
		// This page reuses the layout's own message TextView, which pages 0 and 1 remove, and adds
		// more text views after it. That works only because show(int) inflates a new layout for
		// each page.
		messageLayout.setPadding(ImageUtil.dpToPx(popContext, 25), ImageUtil.dpToPx(popContext, 10), ImageUtil.dpToPx(popContext, 20), ImageUtil.dpToPx(popContext, 5));
		LinearLayout.LayoutParams messageLayoutParams = (LinearLayout.LayoutParams) messageLayout.getLayoutParams();
		messageLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		messageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		TextView messageText = (TextView) messageLayout.findViewById(R.id.awake_dialog_text);
		messageText.setTypeface(Typeface.DEFAULT);
		messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.7f);
		messageText.setText(R.string.pop_gdpr_description_1);
		messageText.setTextColor(Color.BLACK);
		messageText.setPadding(0, 0, 0, 0);
		messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

		TextView messageText2 = new TextView(popContext);
		messageText2.setTypeface(Typeface.DEFAULT);
		messageText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.7f);
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append(popContext.getString(R.string.pop_gdpr_description_2));
		sb.append("\n");
		sb.append(popContext.getString(R.string.pop_gdpr_description_3));
		sb.append("\n");
		sb.append(popContext.getString(R.string.pop_gdpr_description_4));
		SpannableString ss = new SpannableString(sb.toString());
		// The 0.8 size span starts one character before the marker string from
		// pop_gdpr__description_4_size_start, so it includes the newline just before the marker,
		// and it runs to the end of the text. If the marker is missing, indexOf gives -1, the
		// start becomes -2 and setSpan throws, so that string must occur in the built text.
		ss.setSpan(new RelativeSizeSpan(0.8f), sb.toString().indexOf(popContext.getString(R.string.pop_gdpr__description_4_size_start))-1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageText2.setText(ss);

		messageText2.setTextColor(Color.rgb(238,100,149));
		messageLayout.addView(messageText2);

		TextView messageText3 = new TextView(popContext);
		messageText3.setTypeface(Typeface.DEFAULT);
		messageText3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.7f);
		StringBuilder sb2 = new StringBuilder();
		// The leading newline puts a blank line between the colored text above and this text.
		sb2.append("\n");
		sb2.append(popContext.getString(R.string.pop_gdpr_description_5));
		messageText3.setText(sb2.toString());
		messageText3.setTextColor(Color.BLACK);
		messageLayout.addView(messageText3);

		int mButtonW = ImageUtil.dpToPx(popContext, BUTTON_WIDTH);
		int mButtonH = ImageUtil.dpToPx(popContext, BUTTON_HEIGHT);

		// BOTTON
		LinearLayout buttonLayout = (LinearLayout) awakeDialog.findViewById(R.id.awake_dialog_button_layout);
		buttonLayout.removeAllViews();
		buttonLayout.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
		buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		buttonLayout.setLayoutParams(buttonLayoutParams);

		// 左ボタン(戻る)
		Button button = new Button(popContext);
		button.setBackgroundResource(R.drawable.button_red);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mButtonW, mButtonH);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(ImageUtil.dpToPx(popContext, BUTTON_0_MARGIN_LEFT), ImageUtil.dpToPx(popContext, 5), 0, ImageUtil.dpToPx(popContext, 2));
		button.setLayoutParams(layoutParams);
		button.setPadding(0, 0, 0, (int) (2 * screenRate));
		button.setText(popContext.getString(R.string.word_back));
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
		button.setTypeface(button.getTypeface(), Typeface.BOLD);
		button.setOnTouchListener(new LightingFilterOnTouchListener(FilterType.LIGHT));

		// 戻るボタン
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// This reads the field and not a parameter, so it shows page 0 or 1, whichever was
				// built last.
				show(showPopTypeHistory);
			}
		});

		// The two buttons share a nested horizontal row, and buttonLayout holds this row followed
		// by the footnote text view.
		final LinearLayout buttonLayout2 = new LinearLayout(popContext);
		buttonLayout2.setLayoutParams(buttonLayoutParams);
		buttonLayout2.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout2.addView(button);

		// 右ボタン(閉じる)
		Button button2 = new Button(popContext);
		button2.setBackgroundResource(R.drawable.button_gray);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(mButtonW, mButtonH);
		layoutParams2.gravity = Gravity.CENTER;
		layoutParams2.setMargins(ImageUtil.dpToPx(popContext, BUTTON_1_MARGIN_LEFT), ImageUtil.dpToPx(popContext, 5), 0, ImageUtil.dpToPx(popContext, 2));
		button2.setLayoutParams(layoutParams2);
		button2.setPadding(0, 0, 0, (int) (2 * screenRate));
		button2.setText(popContext.getString(R.string.word_close));
		button2.setTextColor(Color.WHITE);
		button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
		button2.setTypeface(button2.getTypeface(), Typeface.BOLD);
		button2.setOnTouchListener(new LightingFilterOnTouchListener(
				FilterType.LIGHT));

		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// No flag is written here, so the next show() starts the consent flow again, and
				// close() passes false to the listener.
				agreeResult = false;
				close();
			}
		});

		buttonLayout2.addView(button2);
		buttonLayout.addView(buttonLayout2);

		TextView messageText4 = new TextView(popContext);
		// The footnote under the buttons is full width, with 20 dp padding on each side and 8.5
		// dip text.
		LinearLayout.LayoutParams messageLayoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		messageLayoutParams2.setMargins(0, ImageUtil.dpToPx(popContext, 2), 0, ImageUtil.dpToPx(popContext, 20));
		messageText4.setLayoutParams(messageLayoutParams2);
		messageText4.setPadding(ImageUtil.dpToPx(popContext, 20), 0, ImageUtil.dpToPx(popContext, 20), 0);
		messageText4.setTextColor(Color.BLACK);
		messageText4.setText(R.string.pop_gdpr_description_6);
		messageText4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8.5f);
		buttonLayout.addView(messageText4);
	}
}

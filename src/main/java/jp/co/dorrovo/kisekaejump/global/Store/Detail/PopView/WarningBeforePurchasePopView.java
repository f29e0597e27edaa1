/*
 * Builds a full-screen, half-transparent overlay that warns before a purchase, and adds it to or
 * removes it from the window manager on request. The constructor inflates a shared dialog layout
 * and rewrites its title, message and first button. It then appends a red purchase button with a
 * price icon over it, plus a gray cancel button. Callers attach their own handling to the public
 * purchase and confirm buttons, then call setViewToWindowManager; cancel calls
 * removeViewFromWindowManager. Both window calls act on the one mainLayout instance and log
 * exceptions instead of throwing them.
 */
package jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.Common.ExclamationIcon;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class WarningBeforePurchasePopView {
	private static final String TAG = WarningBeforePurchasePopView.class.getSimpleName();

	/**
	 * WindowsManagerとLayoutParams
	 */
	private WindowManager wm;
	/**
	 * Root view handed to the window manager; removal matches by view, so add and remove must use
	 * this same instance.
	 */
	private FrameLayout mainLayout;
	private WindowManager.LayoutParams windowParams;

	/**
	 * ボタン
	 */
	public Button paymentButton;
	/**
	 * Both buttons are public so the caller can set click handling, since only cancel gets a click
	 * listener here; confirmButton comes from the inflated layout, while paymentButton is created
	 * in the constructor.
	 */
	public Button confirmButton;

	/**
	 * The context must be an Activity, because the inflater is taken from it by a cast; any other
	 * context throws ClassCastException.
	 */
	public WarningBeforePurchasePopView(Context context){
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		mainLayout = new FrameLayout(context);
		mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Inflating with mainLayout as parent but attachToRoot false gives the dialog FrameLayout
		// params from the XML without attaching it; the explicit addView then attaches it once.
		RelativeLayout dialogLayout = (RelativeLayout)((Activity)context).getLayoutInflater().inflate(R.layout.app_awake_dialog,mainLayout, false);
		mainLayout.addView(dialogLayout);

		//画面サイズ変更
		LinearLayout pop = (LinearLayout)dialogLayout.findViewById(R.id.awake_dialog_poplayout);
		RelativeLayout.LayoutParams poplp = (RelativeLayout.LayoutParams)pop.getLayoutParams();
		int px_280 = ImageUtil.dpToPx(context, 280);
		// Caps the popup width at the screen width: if 280dp converts to 560px on a 480px-wide
		// screen, the width becomes 480, and on a 1080px-wide screen it stays 560.
		poplp.width = px_280 >= context.getResources().getDisplayMetrics().widthPixels ? context.getResources().getDisplayMetrics().widthPixels : px_280;
		pop.setLayoutParams(poplp);

		//バックグランド
		RelativeLayout r = (RelativeLayout)dialogLayout.findViewById(R.id.awake_dialog_layout);
		// Alpha 128 of 255 gives a roughly half-transparent black backdrop over whatever lies
		// behind the window.
		r.setBackgroundColor(Color.argb(128,0,0,0));

		//タイトルアイコン
		RelativeLayout popHead = (RelativeLayout)pop.findViewById(R.id.awake_dialog_head);
		RelativeLayout.LayoutParams icp = new RelativeLayout.LayoutParams(
				ImageUtil.dpToPx(context, 23), ImageUtil.dpToPx(context, 20));
		// The left margin is read in dp from an integer resource and converted to pixels, so it
		// can vary by resource configuration; the top margin is fixed at 15dp.
		icp.setMargins(
				ImageUtil.dpToPx(context, context.getResources().getInteger(R.integer.pop_item_page_before_purchasing_titleicon_margin_left)),
				ImageUtil.dpToPx(context, 15)
				,0,0);
		ExclamationIcon iconView = new ExclamationIcon(context);
		iconView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		iconView.setColor(Color.WHITE);
		iconView.setStrokeWidth(5);
		iconView.setExclamationSize(17.5f);
		iconView.setExclamationOffsetX(1f);
		iconView.setExclamationOffsetY(0.5f);
		iconView.setLayoutParams(icp);
		popHead.addView(iconView);

		//ポップタイトル
		TextView popTitle = (TextView)dialogLayout.findViewById(R.id.awake_dialog_title);
		popTitle.setText(R.string.pop_purchased_before_purchasing_title);
		popTitle.setPadding(ImageUtil.dpToPx(context, 32), 0, 0, 0);

		//テキスト
		TextView popText = (TextView)dialogLayout.findViewById(R.id.awake_dialog_text);
		popText.setText(R.string.pop_purchased_before_purchasing_description_1);
		popText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		popText.setLineSpacing(0, 1.2f);
		popText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		popText.setTypeface(popText.getTypeface(), Typeface.BOLD);
		popText.setPadding(
				ImageUtil.dpToPx(context, 10)
				, ImageUtil.dpToPx(context, 7)
				, ImageUtil.dpToPx(context, 10)
				, 0);
		TextView popText2 = new TextView(context);
		// The second message takes popText's layout params so it sits the same way in the message
		// layout, but it is smaller, red and not bold.
		popText2.setLayoutParams(popText.getLayoutParams());
		popText2.setText(R.string.pop_purchased_before_purchasing_description_2);
		popText2.setLineSpacing(0, 1.3f);
		popText2.setTextColor(Color.RED);
		popText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		popText2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		popText2.setPadding(0, ImageUtil.dpToPx(context, 5), 0, ImageUtil.dpToPx(context, 1));
		((LinearLayout)dialogLayout.findViewById(R.id.awake_dialog_message_layout)).addView(popText2);

		// Scale factor relative to a 320px-wide screen, used for small pixel offsets: a
		// 1080px-wide screen gives 3.375, so (int)(1 * oneDensity) is 3px.
		float oneDensity = context.getResources().getDisplayMetrics().widthPixels / 320f;

		//共通ボタンサイズ
		int big_width = ImageUtil.dpToPx(context, 230);
		int big_height = ImageUtil.dpToPx(context, 38);

		//テスト商品ボタンの設定
		confirmButton = (Button)dialogLayout.findViewById(R.id.awake_dialog_Button);
		LinearLayout.LayoutParams lp_confirmButton = (LinearLayout.LayoutParams)confirmButton.getLayoutParams();
		lp_confirmButton.width = big_width;
		lp_confirmButton.height = big_height;
		lp_confirmButton.setMargins(0, 0, 0, ImageUtil.dpToPx(context, 10));
		confirmButton.setLayoutParams(lp_confirmButton);
		// One scaled unit of bottom padding raises the label slightly; all three buttons use the
		// same value.
		confirmButton.setPadding(0, 0, 0, (int)(1 * oneDensity));
		confirmButton.setText(R.string.word_test_samole_version);
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		confirmButton.setTypeface(confirmButton.getTypeface(), Typeface.BOLD);
		confirmButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

		//パーチェスボタン設定
		FrameLayout layout = new FrameLayout(context);
		// The purchase button is wrapped in a FrameLayout so the price icon can be layered over
		// it; the frame wraps its content, is centered and keeps the 10dp bottom gap used between
		// buttons.
		LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.CENTER;
		flp.setMargins(0, 0, 0, ImageUtil.dpToPx(context, 10));
		layout.setLayoutParams(flp);
		paymentButton = new Button(context);
		LinearLayout.LayoutParams lp_paymentButton = new LinearLayout.LayoutParams(
				big_width, big_height);
		lp_paymentButton.gravity = Gravity.CENTER_HORIZONTAL;
		paymentButton.setLayoutParams(lp_paymentButton);
		//価格アイコンの分だけテキストを右へずらす
		paymentButton.setPadding(ImageUtil.dpToPx(context, 28), 0, 0, (int)(1 * oneDensity));
		paymentButton.setBackgroundResource(R.drawable.button_red);
		paymentButton.setText(R.string.word_purchase);
		paymentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		paymentButton.setTextColor(Color.WHITE);
		paymentButton.setTypeface(paymentButton.getTypeface(), Typeface.BOLD);
		paymentButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
		layout.addView(paymentButton);
		ImageView price = new ImageView(context);
		price.setBackgroundResource(R.drawable.icon_white_price);
		price.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		int price_size = ImageUtil.dpToPx(context, 21);
		// The 70dp left margin sets the icon's horizontal spot inside the frame, next to the label
		// that the 28dp left padding shifts right.
		int price_margin_left = ImageUtil.dpToPx(context, 70);
		FrameLayout.LayoutParams lp_price
			= new FrameLayout.LayoutParams(price_size, price_size);
		// The top margin centers the icon vertically in the button, then lifts it by half a scaled
		// unit: with big_height 76px, price_size 42px and oneDensity 2.25, it is (76 - 42) * 0.5 -
		// 1 = 16px.
		lp_price.setMargins(
				price_margin_left,
				(int)((big_height - price_size) * 0.5f - (int)(0.5f * oneDensity)),
				0,
				(int)(2 * oneDensity)
		);
		price.setLayoutParams(lp_price);
		layout.addView(price);

		//キャンセルボタン設定
		Button cancelButton = new Button(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				big_width, big_height);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.setMargins(0, 0, 0, ImageUtil.dpToPx(context, 10));
		cancelButton.setLayoutParams(lp);
		cancelButton.setPadding(0, 0, 0, (int)(1 * oneDensity));
		cancelButton.setBackgroundResource(R.drawable.button_gray);
		cancelButton.setText(context.getString(R.string.word_cancel));
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setTypeface(cancelButton.getTypeface(), Typeface.BOLD);
		cancelButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
		// Cancel only closes the overlay; no result is reported back to the caller.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//ポップビューを閉じる
				removeViewFromWindowManager();
			}
		});


		//ボタンレイアウト
		LinearLayout buttonLayout = (LinearLayout)dialogLayout.findViewById(R.id.awake_dialog_button_layout);
		buttonLayout.setPadding(
				0
				, ImageUtil.dpToPx(context, 10)
				, 0
				, ImageUtil.dpToPx(context, 5));

		buttonLayout.addView(layout);
		buttonLayout.addView(cancelButton);

		//WindowManager.LayoutParams設定
		windowParams = new WindowManager.LayoutParams();
		windowParams.x = 0;
		windowParams.y = 0;
		windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		// The TRANSLUCENT pixel format lets the half-transparent backdrop show what is beneath it,
		// and MATCH_PARENT on both axes at offset 0,0 makes the window fill the screen.
		windowParams.format = PixelFormat.TRANSLUCENT;
	}

	/**
	 * WindowManagerにメインレイアウトを追加
	 */
	public void setViewToWindowManager(){
		try {
			// Adding the same view a second time throws; the exception is only logged, so the
			// caller gets no signal of failure.
			wm.addView(mainLayout, windowParams);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		}
	}

	/**
	 * WindowManagerからメインレイアウトを削除
	 */
	public void removeViewFromWindowManager(){
		try {
			// Removing a view that is not currently added throws; it is only logged, so a repeated
			// cancel or a remove without a prior add has no further effect.
			wm.removeView(mainLayout);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		}
	}
}

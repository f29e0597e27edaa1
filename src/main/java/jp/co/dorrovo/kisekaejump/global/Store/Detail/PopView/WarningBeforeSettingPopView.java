/*
 * Builds a full-screen, half-transparent overlay that warns before applying a setting, and adds it
 * to or removes it from the window manager on request. The constructor rewrites the inflated
 * dialog's title, message and first button. It then appends a red setting button with a gear icon
 * over it and a gray cancel button. Callers set handling on the public setting and confirm buttons
 * and call setViewToWindowManager; cancel calls removeViewFromWindowManager. Both window calls use
 * the one mainLayout instance and log exceptions rather than throw them.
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

public class WarningBeforeSettingPopView {
	private static final String TAG = WarningBeforeSettingPopView.class.getSimpleName();

	/**
	 * WindowsManagerとLayoutParams
	 */
	private WindowManager wm;
	private FrameLayout mainLayout;
	private WindowManager.LayoutParams windowParams;

	/**
	 * ボタン
	 */
	public Button settingButton;
	/**
	 * Public so the caller can attach click handling; settingButton is created in the constructor,
	 * while confirmButton comes from the inflated layout.
	 */
	public Button confirmButton;

	/**
	 * Requires an Activity context, since the inflater is obtained by casting it; any other
	 * context throws ClassCastException.
	 */
	public WarningBeforeSettingPopView(Context context){
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		mainLayout = new FrameLayout(context);
		mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout dialogLayout = (RelativeLayout)((Activity)context).getLayoutInflater().inflate(R.layout.app_awake_dialog,mainLayout, false);
		mainLayout.addView(dialogLayout);

		//画面サイズ変更
		LinearLayout pop = (LinearLayout)dialogLayout.findViewById(R.id.awake_dialog_poplayout);
		RelativeLayout.LayoutParams poplp = (RelativeLayout.LayoutParams)pop.getLayoutParams();
		int px_280 = ImageUtil.dpToPx(context, 280);
		// Caps the popup width at the screen width: if 280dp converts to 560px on a 480px-wide
		// screen the width is 480, otherwise it stays 560.
		poplp.width = px_280 >= context.getResources().getDisplayMetrics().widthPixels ? context.getResources().getDisplayMetrics().widthPixels: px_280;
		pop.setLayoutParams(poplp);

		//バックグランド
		RelativeLayout r = (RelativeLayout)dialogLayout.findViewById(R.id.awake_dialog_layout);
		r.setBackgroundColor(Color.argb(128,0,0,0));

		//タイトルアイコン
		RelativeLayout popHead = (RelativeLayout)pop.findViewById(R.id.awake_dialog_head);
		RelativeLayout.LayoutParams icp = new RelativeLayout.LayoutParams(
				ImageUtil.dpToPx(context, 23), ImageUtil.dpToPx(context, 20));
		icp.setMargins(
				ImageUtil.dpToPx(context, 72),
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
		popTitle.setText(R.string.pop_purchased_before_set_up_title);
		popTitle.setPadding(ImageUtil.dpToPx(context, 32), 0, 0, 0);

		//テキスト
		TextView poptext = (TextView)dialogLayout.findViewById(R.id.awake_dialog_text);
		poptext.setText(R.string.pop_purchased_before_set_up_description_1);
		poptext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.5f);
		poptext.setLineSpacing(0, 1.2f);
		poptext.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		poptext.setTypeface(poptext.getTypeface(), Typeface.BOLD);
		poptext.setPadding(
				ImageUtil.dpToPx(context, 10)
				, ImageUtil.dpToPx(context, 7)
				, ImageUtil.dpToPx(context, 10)
				, ImageUtil.dpToPx(context, 1));

		// Scale relative to a 320px-wide screen, used for small offsets; a 720px-wide screen gives
		// 2.25, so one unit of bottom padding is 2px.
		float oneDensity = context.getResources().getDisplayMetrics().widthPixels / 320f;

		//共通ボタンサイズ
		int big_width = ImageUtil.dpToPx(context, 230);
		int big_height = ImageUtil.dpToPx(context, 38);

		//テスト商品ボタンの設定
		confirmButton = (Button)dialogLayout.findViewById(R.id.awake_dialog_Button);
		// These params are edited in place on the object the button already holds, so the 230x38dp
		// size and 10dp bottom margin take effect through that reference.
		LinearLayout.LayoutParams lp_confirmButton = (LinearLayout.LayoutParams)confirmButton.getLayoutParams();
		lp_confirmButton.width = big_width;
		lp_confirmButton.height = big_height;
		lp_confirmButton.setMargins(0, 0, 0, ImageUtil.dpToPx(context, 10));
		confirmButton.setPadding(0, 0, 0, (int)(1 * oneDensity));
		confirmButton.setText(R.string.word_test_samole_version);
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		confirmButton.setTypeface(confirmButton.getTypeface(), Typeface.BOLD);
		confirmButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

		//設定ボタン設定
		FrameLayout layout = new FrameLayout(context);
		// lp is the same object confirmButton holds, so setting gravity CENTER here also applies
		// to confirmButton. The frame, the setting button and the cancel button below reuse it, so
		// all share the 230x38dp size, the 10dp bottom margin and the centering.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)confirmButton.getLayoutParams();
		lp.gravity = Gravity.CENTER;
		layout.setLayoutParams(lp);

		// The setting button sits in a FrameLayout so the gear icon can be drawn over it; its 22dp
		// left padding shifts the label right to make room for the icon.
		settingButton = new Button(context);
		settingButton.setLayoutParams(confirmButton.getLayoutParams());
		settingButton.setPadding(ImageUtil.dpToPx(context, 22), 0, 0, (int)(1 * oneDensity));
		settingButton.setBackgroundResource(R.drawable.button_red);
		settingButton.setText(R.string.pop_purchased_before_set_up_button_setup);
		settingButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		settingButton.setTextColor(Color.WHITE);
		settingButton.setTypeface(settingButton.getTypeface(), Typeface.BOLD);
		settingButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
		layout.addView(settingButton);

		ImageView gearMark = new ImageView(context);
		gearMark.setBackgroundResource(R.drawable.gearmark);
		gearMark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		int gearMark_size = ImageUtil.dpToPx(context, 20);
		int gearMark_margin_left = ImageUtil.dpToPx(context, 76);
		FrameLayout.LayoutParams lp_gearMark
				= new FrameLayout.LayoutParams(gearMark_size, gearMark_size);

		// The top margin centers the icon vertically, then lifts it by half a scaled unit: with
		// big_height 76px, gearMark_size 40px and oneDensity 2.25, it is (76 - 40) * 0.5 - 1 =
		// 17px.
		lp_gearMark.setMargins(
				gearMark_margin_left,
				(int)((big_height - gearMark_size) * 0.5f - (int)(0.5f * oneDensity)),
				0,
				(int)(2 * oneDensity) //bottom
		);
		gearMark.setLayoutParams(lp_gearMark);

		layout.addView(gearMark);

		//キャンセルボタン設定
		Button cancel = new Button(context);
		cancel.setLayoutParams(confirmButton.getLayoutParams());
		cancel.setPadding(0, 0, 0, (int)(1 * oneDensity));
		cancel.setBackgroundResource(R.drawable.button_gray);
		cancel.setText(context.getString(R.string.word_cancel));
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		cancel.setTextColor(Color.WHITE);
		cancel.setTypeface(cancel.getTypeface(), Typeface.BOLD);
		cancel.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
		// Cancel only closes the overlay; nothing is reported back to the caller.
		cancel.setOnClickListener(new View.OnClickListener() {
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
		buttonLayout.addView(cancel);

		//WindowManager.LayoutParams設定
		windowParams = new WindowManager.LayoutParams();
		windowParams.x = 0;
		windowParams.y = 0;
		windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		// The TRANSLUCENT format lets the half-transparent backdrop show what is beneath it, and
		// MATCH_PARENT on both axes at offset 0,0 makes the window fill the screen.
		windowParams.format = PixelFormat.TRANSLUCENT;
	}

	/**
	 * WindowManagerにメインレイアウトを追加
	 */
	public void setViewToWindowManager(){
		try {
			// A second add of the same view throws; the exception is only logged, so the caller
			// gets no failure signal.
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
			// Removing a view that is not currently attached throws; it is only logged, so a
			// repeated cancel has no further effect.
			wm.removeView(mainLayout);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		}
	}
}

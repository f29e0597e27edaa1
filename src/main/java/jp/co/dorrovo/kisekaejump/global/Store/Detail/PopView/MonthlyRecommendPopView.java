/*
 * Builds a full-screen, dimmed overlay that promotes a monthly plan and places it straight into
 * the WindowManager. The context is cast to Activity to inflate the rounded card and later to run
 * a screen transition, so only an Activity may be passed. Into the inflated message area it
 * appends a picture, a text and three stacked buttons. The first closes the overlay and opens
 * MonthlyIntroduceActivity, the public paymentButton has no click handler here, and the last only
 * closes. The picture's bitmap belongs to this object and is recycled when the overlay is removed,
 * which also strips the root's children.
 */
package jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

public class MonthlyRecommendPopView
{
	// private
	private static final String TAG = "MonthlyRecommendPopView";
	private WindowManager.LayoutParams windowParams;	// レイアウトパラメータ
	private WindowManager wm;						// ウィンドウマネージャー
	private FrameLayout mainLayout;
	/**
	 * Decoded in the constructor, drawn by charaImage, and recycled and nulled in
	 * removeViewFromWindowManager.
	 */
	private Bitmap charaBitmap;
	private ImageView charaImage;
	// public
	public Button paymentButton;

	//////////////////////////////////////////////////
	// コンストラクタ
	public MonthlyRecommendPopView(final Context context)
	{
		// WindowManagerの生成と設定
		wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		mainLayout = new FrameLayout(context);
		mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The dim colour is set on the root itself, and the root has no click listener, so tapping
		// outside the card does not close the overlay.
		mainLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));

		// カスタムPOPの生成
		RoundedFrameLayout customLayout = (RoundedFrameLayout)((Activity)context).getLayoutInflater().inflate(R.layout.custom_popview, mainLayout, false);
		customLayout.setCornerRadius(ImageUtil.dpToPx(context,5));

		mainLayout.addView(customLayout);

		// 設定

		//横幅を設定
		LinearLayout popupLayout = (LinearLayout)customLayout.findViewById(R.id.custom_pop_layout);
		FrameLayout.LayoutParams paramsPop = (FrameLayout.LayoutParams) popupLayout.getLayoutParams();
		int popW = ImageUtil.dpToPx(context, 280);

		// The 280dp width is capped at the screen width. If 280dp converts to 840px on a
		// 720px-wide screen, popW becomes 720.
		if(popW >= context.getResources().getDisplayMetrics().widthPixels)
			popW = context.getResources().getDisplayMetrics().widthPixels;

		paramsPop.width = popW;
		popupLayout.setLayoutParams(paramsPop);

		//ヘッダー
		TextView headerText = (TextView)popupLayout.findViewById(R.id.custom_pop_header_text);
		//ヘッダーのテキスト色白
		headerText.setText(R.string.pop_purchased_monthly_recommend_title);
		headerText.setTextColor(Color.WHITE);

		//メッセージ
		LinearLayout.LayoutParams charaImageParams;
		charaImage = new ImageView(context);
		charaBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pop_cut);
		charaImage.setImageBitmap(charaBitmap);
		charaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		charaImageParams = new LinearLayout.LayoutParams(ImageUtil.dpToPx(context,255), ImageUtil.dpToPx(context,160));
		charaImageParams.gravity = Gravity.CENTER;
		charaImage.setLayoutParams(charaImageParams);

		LinearLayout popMessageLayout = (LinearLayout)popupLayout.findViewById(R.id.custom_pop_message_layout);
		popMessageLayout.addView(charaImage);

		ImageView messageBg = (ImageView)popupLayout.findViewById(R.id.custom_pop_message_background);

		FrameLayout.LayoutParams messageBgParam = (FrameLayout.LayoutParams)messageBg.getLayoutParams();
		// The message background gets a fixed 390dp height, independent of how much content is
		// appended to the message layout below.
		messageBgParam.height = ImageUtil.dpToPx(context, 390);
		messageBg.setLayoutParams(messageBgParam);

		TextView messageText = new TextView(context);

		messageText.setText(R.string.pop_purchased_monthly_recommend_description_1);
		messageText.setTextColor(Color.WHITE);
		messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.5f);
		messageText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		messageText.setTypeface(messageText.getTypeface(), Typeface.BOLD);
		messageText.setLineSpacing(0f,1.2f);
		messageText.setTypeface(messageText.getTypeface(), Typeface.BOLD);
		int padding = ImageUtil.dpToPx(context, 10);
		messageText.setPadding(padding,0,padding,0);
		messageText.setShadowLayer(1.5f,3.0f,3.0f, Color.argb(128,0,0,0));
		popMessageLayout.addView(messageText);

		LinearLayout.LayoutParams paramsButton;

		FrameLayout buttonLayout;
		ImageView applicationIcon;
		FrameLayout.LayoutParams paramsIcon;

		//アプリ申し込みボタン
		buttonLayout = new FrameLayout(context);
		paramsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsButton.setMargins(0, ImageUtil.dpToPx(context,10), 0, ImageUtil.dpToPx(context,10));
		paramsButton.gravity = Gravity.CENTER;
		buttonLayout.setLayoutParams(paramsButton);

		int btw = ImageUtil.dpToPx(context,230);
		int bth = ImageUtil.dpToPx(context,38);
		// This is the width ratio against a 320px baseline. On a 1080px-wide screen it is 3.375,
		// so each 2.0f * scaleWTmp bottom padding or margin below becomes 6px.
		final float scaleWTmp = context.getResources().getDisplayMetrics().widthPixels / 320.0f;

		Button registermonthButton = new Button(context);
		registermonthButton.setBackgroundResource(R.drawable.button_green);
		// ボタンサイズ（キャンセルボタンでも使用）
		LinearLayout.LayoutParams buttonSizeParams = new LinearLayout.LayoutParams(btw, bth);
		buttonSizeParams.gravity = Gravity.CENTER;
		registermonthButton.setLayoutParams(buttonSizeParams);

		// The 25dp left padding moves the label to the right, away from the icon laid over the
		// button's left side at 28dp.
		padding = ImageUtil.dpToPx(context,25);
		registermonthButton.setPadding(padding, 0, 0, (int)(2.0f*scaleWTmp));
		registermonthButton.setText(R.string.word_subscription_info);
		registermonthButton.setTextColor(Color.WHITE);
		registermonthButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
		registermonthButton.setTypeface(registermonthButton.getTypeface(), Typeface.BOLD);

		//押下時は暗く
		registermonthButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

		registermonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When AppDelegate's isClickEvent returns false, the tap is ignored and the
				// overlay stays open.
				if (!AppDelegate.getInstance().isClickEvent())
				{
					return;
				}

				// The overlay is removed before the new activity starts, and that removal also
				// recycles the picture bitmap.
				removeViewFromWindowManager();

				// 月額紹介画面に遷移
				Intent intent = new Intent(context, MonthlyIntroduceActivity.class);
				// overridePendingTransition must directly follow startActivity to replace the
				// default animation for this transition.
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
			}
		});

		buttonLayout.addView(registermonthButton);

		// adjustration
		int btightW = (int)((context.getResources().getDisplayMetrics().widthPixels / 320.0f)*0.5f);
		applicationIcon = new ImageView(context);
		applicationIcon.setBackgroundResource(R.drawable.icon_white_monthly);
		applicationIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		int iconSize = (int) ImageUtil.dpToPx(context,22);
		int iconMarginLeft = (int) ImageUtil.dpToPx(context,28);

		paramsIcon = new FrameLayout.LayoutParams(iconSize, iconSize);
		// The top margin centres the icon vertically on the 38dp button and then lifts it by
		// btightW. At 3px per dp this gives (114 - 66) * 0.5 - 1 = 23px.
		paramsIcon.setMargins(iconMarginLeft, (int)((bth-iconSize)*0.5f - btightW), 0, (int)(2.0f*scaleWTmp));
		applicationIcon.setLayoutParams(paramsIcon);

		buttonLayout.addView(applicationIcon);

		popMessageLayout.addView(buttonLayout);

		//個別支払いボタン
		buttonLayout = new FrameLayout(context);
		paramsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsButton.setMargins(0, 0, 0, ImageUtil.dpToPx(context,10));
		paramsButton.gravity = Gravity.CENTER;
		buttonLayout.setLayoutParams(paramsButton);

		paymentButton = new Button(context);
		// Shares the green button's params object, which is the same buttonSizeParams the cancel
		// button uses below.
		paymentButton.setLayoutParams(registermonthButton.getLayoutParams());

		// This button has 29dp of left padding, against 25dp on the green one. Its price icon's
		// left margin comes from an integer resource, so the margin can differ per configuration.
		padding = ImageUtil.dpToPx(context,29);
		paymentButton.setPadding(padding, 0, 0, (int)(2.0f*scaleWTmp));
		paymentButton.setBackgroundResource(R.drawable.button_red);

		paymentButton.setText(R.string.pop_purchased_monthly_recommend_button_purchase_individually);
		paymentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
		paymentButton.setTextColor(Color.WHITE);
		paymentButton.setTypeface(paymentButton.getTypeface(), Typeface.BOLD);

		paymentButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

		buttonLayout.addView(paymentButton);

		applicationIcon = new ImageView(context);
		applicationIcon.setBackgroundResource(R.drawable.icon_white_price);
		applicationIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// This icon is one dp smaller than the monthly icon, so the same centring formula gives it
		// a top margin half a dp larger.
		iconSize = (int) ImageUtil.dpToPx(context,21);
		iconMarginLeft = (int) ImageUtil.dpToPx(context,context.getResources().getInteger(R.integer.pop_item_page_monthly_recommend_priceicon_margin_left));

		paramsIcon = new FrameLayout.LayoutParams(iconSize, iconSize);
		paramsIcon.setMargins(iconMarginLeft, (int)((bth-iconSize)*0.5f - btightW), 0, (int)(2.0f*scaleWTmp));
		applicationIcon.setLayoutParams(paramsIcon);

		buttonLayout.addView(applicationIcon);

		popMessageLayout.addView(buttonLayout);

		//キャンセルボタン
		Button cancelButton = new Button(context);
		cancelButton.setLayoutParams(buttonSizeParams);

		padding = 0;
		cancelButton.setPadding(padding, padding, padding, (int)(2.0f*scaleWTmp));
		cancelButton.setBackgroundResource(R.drawable.button_gray);

		cancelButton.setText(context.getString(R.string.word_cancel));
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setTypeface(cancelButton.getTypeface(), Typeface.BOLD);

		cancelButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeViewFromWindowManager();
			}
		});

		// Unlike the other two buttons, this one has no wrapping FrameLayout and no icon, and it
		// sits last in the message layout.
		popMessageLayout.addView(cancelButton);

		//レイアウトパラメータの設定
		windowParams = new WindowManager.LayoutParams();
		// The window params are built after the view tree and are read only by
		// setViewToWindowManager.
		windowParams.x = 0;
		windowParams.y = 0;
		windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		windowParams.format = PixelFormat.TRANSLUCENT;

	}

	//////////////////////////////////////////////////
	// ウィンドウにポップアップの表示
	public void setViewToWindowManager()
	{
		try
		{
			// Adding the same root twice throws, and the exception is only logged.
			wm.addView(mainLayout, windowParams);
		}
		catch(Exception e)
		{
			LogUtil.e(TAG, e.toString());
		}
	}

	//////////////////////////////////////////////////
	// ウィンドウにポップアップの削除
	public void removeViewFromWindowManager()
	{
		try
		{
			// The children are detached first, then the root leaves the window. As a result,
			// calling setViewToWindowManager again afterwards would show only the dimmed
			// background.
			mainLayout.removeAllViews();
			wm.removeView(mainLayout);
			// The ImageView drops its drawable before the bitmap is recycled, so the view does not
			// keep a recycled bitmap.
			charaImage.setImageDrawable(null);

			// If removeView throws, for example when the overlay was never shown, the catch also
			// skips this recycling.
			if(charaBitmap != null)
			{
				charaBitmap.recycle();
				charaBitmap = null;
			}
		}
		catch(Exception e)
		{
			LogUtil.e(TAG, e.toString());
		}
	}

}

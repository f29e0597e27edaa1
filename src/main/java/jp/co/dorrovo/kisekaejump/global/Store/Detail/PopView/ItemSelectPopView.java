/*
 * Builds a full-screen overlay that is added directly to the WindowManager instead of to an
 * activity's view tree. It is a half-transparent black layer with a rounded 280x260dp white card
 * centred on it. The card stacks a header, a sentence with the given number shown in red, a red
 * note and two buttons, each placed by a fixed top margin. A caller creates the view, attaches
 * behaviour to button1 and then calls setViewToWindowManager. The gray button closes the overlay
 * through removeViewFromWindowManager, and both window calls only log their failures.
 */
package jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

/**
 * アイテム選択のポップアップを表示する
 */
public class ItemSelectPopView
{
	// log
	private static final String TAG = "Kise_ItemSelectPop";
	
	/**
	 * Root view handed to the WindowManager; the same instance must be passed to both addView and
	 * removeView.
	 */
	private FrameLayout layout;
	private WindowManager.LayoutParams windowParams;	// レイアウトパラメータ
	private WindowManager wm;	// ウィンドウマネージャー
	// public
	public  Button button1;	// アイテムを選択するボタン

	//////////////////////////////////////////////////
	// コンストラクタ
	public ItemSelectPopView(Context context, int value)
	{

		// WindowManagerの生成と設定
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		//レイアウト
		layout = new FrameLayout(context);
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Only position, size and pixel format are set here; type, flags and token keep their
		// LayoutParams defaults.
		windowParams = new WindowManager.LayoutParams();
		// レイアウトパラメータの設定
		windowParams.x = 0;
		windowParams.y = 0;
		windowParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		windowParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
		// TRANSLUCENT gives the window an alpha channel, so the 128-alpha black layer below dims
		// the screen behind it instead of painting it opaque.
		windowParams.format = PixelFormat.TRANSLUCENT;

		//背景レイヤーの生成
		View bgView = new View(context);
		bgView.setBackgroundColor(Color.argb(128, 0, 0, 0));
		bgView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		layout.addView(bgView);

		//ポップアップ本体
		//アンチエイリアシング付き角丸レイアウト生成
		RoundedFrameLayout popupLayout = new RoundedFrameLayout(context);
		popupLayout.setCornerRadius(ImageUtil.dpToPx(context,5));

		// The card's children are placed by top margins inside this fixed 260dp height, and the
		// lowest button ends at 247dp, so changing the height means rechecking those margins.
		FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context,280), ImageUtil.dpToPx(context,260));
		popupParams.gravity = Gravity.CENTER;
		popupLayout.setLayoutParams(popupParams);
		layout.addView(popupLayout);

		int padding;
		View popBgView = new View(context);
		popBgView.setBackgroundColor(Color.WHITE);
		popBgView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		popupLayout.addView(popBgView);

		// ヘッダーメッセージ
		FrameLayout.LayoutParams headerTextParams;
		TextView headerText = new TextView(context);
		headerTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context,40));
		headerTextParams.setMargins(ImageUtil.dpToPx(context,0), ImageUtil.dpToPx(context,0), ImageUtil.dpToPx(context,0),ImageUtil.dpToPx(context,0));
		headerText.setLayoutParams(headerTextParams);
		headerText.setText(context.getString(R.string.pop_select_items_title));
		headerText.setTextColor(Color.WHITE);
		headerText.setBackgroundColor(Color.argb(255, 255, 132, 142));
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		headerText.setTypeface(headerText.getTypeface(), Typeface.BOLD);
		headerText.setGravity(Gravity.CENTER);
		popupLayout.addView(headerText);

		//説明文１
		FrameLayout.LayoutParams desc1Params;
		TextView desc1 = new TextView(context);
		desc1Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The 61dp top margin places this text below the 40dp header with a gap.
		desc1Params.setMargins(0, ImageUtil.dpToPx(context,61), 0, 0);
		desc1.setLayoutParams(desc1Params);
		desc1.setTextColor(Color.BLACK);
		desc1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		desc1.setGravity(Gravity.CENTER);
		String escstr = context.getString(R.string.pop_select_items_description_1);
		// The placeholder's index is taken from the raw string before replacement. Nothing before
		// it changes through replace or format, as long as no format specifier precedes it, so the
		// formatted number starts at that same index. The resource string must contain the
		// placeholder for the red span to land.
		int spos = escstr.indexOf(LocaleUtil.REPLACE_STRING_KEY_1);
		escstr = escstr.replace(LocaleUtil.REPLACE_STRING_KEY_1, "%d");
		escstr = String.format(escstr,value);
		SpannableString descSpannableStr = new SpannableString(escstr);
		// The span ends at start plus the printed length. With the placeholder at index 9 and
		// value 120, it covers indexes 9 to 12. A negative value's minus sign is counted and
		// coloured too.
		int epos = spos + String.valueOf(value).length();
		descSpannableStr.setSpan(new ForegroundColorSpan(Color.RED), spos, epos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		desc1.setText(descSpannableStr);
		popupLayout.addView(desc1);

		//説明文２
		FrameLayout.LayoutParams desc2Params;
		TextView desc2 = new TextView(context);
		desc2Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		desc2Params.setMargins(0, ImageUtil.dpToPx(context,119), 0, 0);
		desc2.setLayoutParams(desc2Params);
		desc2.setText(context.getString(R.string.pop_select_items_description_2));
		desc2.setLineSpacing(0f,1.2f);
		desc2.setTextColor(Color.RED);
		// The size comes from an integer resource, so it can vary by resource qualifier, unlike
		// the fixed sizes of the other texts.
		desc2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.pop_selectitem_text_desc2_size));
		desc2.setGravity(Gravity.CENTER);
		popupLayout.addView(desc2);

		//アイテムを選択するボタン
		FrameLayout.LayoutParams buttonParams;
		// This button is public and gets no click listener here, unlike the cancel button;
		// whatever selecting does must be attached through this field.
		button1 = new Button(context);
		buttonParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context,192), ImageUtil.dpToPx(context,36));
		// The 44dp left margin centres the 192dp button in the 280dp card, because (280 - 192) / 2
		// = 44. The 167dp top margin puts it below both texts, so it ends at 203dp.
		buttonParams.setMargins(ImageUtil.dpToPx(context,44), ImageUtil.dpToPx(context,167), 0, 0);
		button1.setLayoutParams(buttonParams);
		button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		button1.setTypeface(desc2.getTypeface(), Typeface.BOLD);
		padding = 0;
		button1.setPadding(padding,0,0,padding);
		button1.setBackgroundResource(R.drawable.button_green);
		button1.setText(context.getString(R.string.pop_select_items_button_select));
		button1.setTextColor(Color.WHITE);
		button1.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
		popupLayout.addView(button1);

		//あとで
		Button cancelButton = new Button(context);
		buttonParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context,192), ImageUtil.dpToPx(context,36));
		// Same width and left margin as button1. The 211dp top margin leaves an 8dp gap below it
		// (167 + 36 = 203), and the button ends at 247dp, 13dp above the card's bottom edge.
		buttonParams.setMargins(ImageUtil.dpToPx(context,44), ImageUtil.dpToPx(context,211), 0, 0);
		cancelButton.setLayoutParams(buttonParams);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		cancelButton.setTypeface(desc2.getTypeface(), Typeface.BOLD);
		padding = 0;
		cancelButton.setPadding(padding,0,0,padding);
		cancelButton.setBackgroundResource(R.drawable.button_gray);
		cancelButton.setText(context.getString(R.string.pop_select_items_button_notnow));
		cancelButton.setTextColor(Color.WHITE);
		// This is the only dismissal wired inside the class; the dim layer has no listener, so
		// tapping outside the card does nothing.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//閉じる
				removeViewFromWindowManager();
			}
		});
		cancelButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
		popupLayout.addView(cancelButton);

	}

	//////////////////////////////////////////////////
	// ウィンドウにポップアップの表示
		public void setViewToWindowManager()
	    {
	        // WindowManager throws if the layout is already attached, so a second call without a
	        // removal in between only logs the exception.
	        try
	        {
	            wm.addView(layout, windowParams);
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
		// Removing a layout that is not attached throws, so closing twice, or closing before
		// showing, only logs.
		try
		{
			wm.removeView(layout);
		}
		catch(Exception e)
		{
			LogUtil.e(TAG, e.toString());
		}
	}

}

/*
 * Builds, entirely in code, a full-screen translucent popup that tells the user how many stamps
 * were earned. It shows a half-transparent black backdrop with a rounded white card centred on it,
 * holding a title bar, an image, two descriptions with red highlighted spans and an OK button. The
 * constructor only builds views. setViewToWindowManager attaches the root layout to the window
 * manager and removeViewFromWindowManager detaches it, and both log failures instead of throwing.
 * No click handler is set on the OK button here, so closing the popup is left to whoever holds
 * acceptButton.
 */
package jp.co.dorrovo.kisekaejump.global.Stamp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

public class StampGetView {

    private static final String TAG = "Kise_StampGet";

    /**
     * Obtained from the context in the constructor and used for both attaching and detaching the
     * popup.
     */
    private WindowManager windowManager;
    /**
     * Describes a full-screen window at origin 0,0; it is passed to addView together with layout.
     */
    private WindowManager.LayoutParams windowParams;

    /**
     * Root of the popup; the same instance must be passed to removeView for removal to find it.
     */
    private FrameLayout layout;
    /**
     * Public so the caller can attach the click handler that dismisses the popup.
     */
    public Button acceptButton;

    /**
     * addStamp is the count formatted into the first description.
     */
    public StampGetView(Context context, int addStamp){

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        layout = new FrameLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // A translucent format lets the half-transparent backdrop show the screen underneath.
        windowParams.format = PixelFormat.TRANSLUCENT;

        // dark view
        View darkenBackgroundView = new View(context);
        // Alpha 128 of 255 gives roughly 50% black.
        darkenBackgroundView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        darkenBackgroundView.setLayoutParams(params);
        layout.addView(darkenBackgroundView);

        // white view
        RoundedFrameLayout whiteBackgroundView = new RoundedFrameLayout(context);
        whiteBackgroundView.setCornerRadius(ImageUtil.dpToPx(context, 5));
        int whiteBackgroundViewWidth = ImageUtil.dpToPx(context, 300);
        int whiteBackgroundViewHeight = ImageUtil.dpToPx(context, 320);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                whiteBackgroundViewWidth, whiteBackgroundViewHeight);
        // The 300 × 320 dp card is centred in the full-screen root. Its own children keep
        // FrameLayout's default top-left placement and are positioned with top and left margins.
        params2.gravity = Gravity.CENTER;
        whiteBackgroundView.setLayoutParams(params2);
        layout.addView(whiteBackgroundView);

        // FrameLayout draws children in the order they are added, so this white fill must come
        // first to sit beneath the rest.
        View white = new View(context);
        white.setBackgroundColor(Color.WHITE);
        white.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        whiteBackgroundView.addView(white);

        // title text
        TextView titleText = new TextView(context);
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 44));
        params3.setMargins(ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        titleText.setLayoutParams(params3);
        titleText.setText(context.getString(R.string.pop_purchased_earned_stamps_title));
        titleText.setTextColor(Color.WHITE);
        titleText.setBackgroundColor(Color.argb(255, 255, 132, 142));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        whiteBackgroundView.addView(titleText);

        //menu:2 image
        ImageView menuImage = new ImageView(context);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 90), ImageUtil.dpToPx(context, 90));
        // A left margin of 105 dp centres the 90 dp image in the 300 dp card: (300 − 90) / 2 =
        // 105. The top margin of 52 dp puts it 8 dp under the 44 dp title.
        layoutParams1.setMargins(ImageUtil.dpToPx(context, 105), ImageUtil.dpToPx(context, 52), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        menuImage.setLayoutParams(layoutParams1);
        menuImage.setBackgroundResource(R.drawable.menu_2_big);
        whiteBackgroundView.addView(menuImage);

        // descriptionText 1
        TextView descriptionText = new TextView(context);
        FrameLayout.LayoutParams descriptionLayoutParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 42));
        // The top of 147 dp places this text 5 dp below the image, which ends at 52 + 90 = 142 dp.
        descriptionLayoutParam.setMargins(ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 147), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        descriptionText.setLayoutParams(descriptionLayoutParam);
        //SpannableString
        String desc1 = context.getString(R.string.pop_purchased_earned_stamps_description_1);
        // Both marker strings must occur in the text, because indexOf returns -1 otherwise and
        // setSpan then throws. The start is found in the unformatted template but the end in the
        // formatted text, so the offsets only agree when formatting leaves the text before the
        // start marker unchanged.
        int startIndex = desc1.indexOf(context.getString(R.string.pop_purchased_earned_stamps_key_stamps_start));
        // Turns the project placeholder into a %d specifier so that addStamp can be formatted into
        // it.
        String str = desc1.replace(LocaleUtil.REPLACE_STRING_KEY_1, "%d");
        str = LocaleUtil.getFormatString(str, addStamp);
        // setSpan treats its end as exclusive, so the red span stops just before the end marker
        // and the marker itself stays black.
        int endIndex = str.indexOf(context.getString(R.string.pop_purchased_earned_stamps_key_stamps_end));
        SpannableString ss = new SpannableString(str);
        ss.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionText.setText(ss);
        descriptionText.setTextColor(Color.BLACK);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        descriptionText.setGravity(Gravity.CENTER);
        whiteBackgroundView.addView(descriptionText);

        // descriptionText 2
        TextView descriptionText2 = new TextView(context);
        FrameLayout.LayoutParams descriptionLayoutParam2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 43));
        // A top of 205 dp leaves 16 dp below the first description, which ends at 147 + 42 = 189
        // dp.
        descriptionLayoutParam2.setMargins(ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 205), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        descriptionText2.setLayoutParams(descriptionLayoutParam2);

        String desc2 = context.getString(R.string.pop_purchased_earned_stamps_description_2);
        int desc1StartIndex = desc2.indexOf(context.getString(R.string.pop_purchased_earned_stamps_key_desc1_start));
        // The +1 extends the exclusive span end over the first character of the end marker. For
        // example, a marker at index 12 makes the span end at 13, so the character at index 12 is
        // red too.
        int desc1EndIndex = desc2.indexOf(context.getString(R.string.pop_purchased_earned_stamps_key_desc1_end))+1;

        SpannableString ss2 = new SpannableString(desc2);
        ss2.setSpan(new ForegroundColorSpan(Color.RED), desc1StartIndex, desc1EndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionText2.setText(ss2);
        // No extra spacing is added, only a line height multiplier of 1.2.
        descriptionText2.setLineSpacing(0, 1.2f);
        descriptionText2.setTextColor(Color.BLACK);
        descriptionText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        descriptionText2.setGravity(Gravity.CENTER);
        whiteBackgroundView.addView(descriptionText2);

        acceptButton = new Button(context);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 240), ImageUtil.dpToPx(context, 40));
        // A left margin of 30 dp centres the 240 dp button in the 300 dp card: (300 − 240) / 2.
        // The top of 264 dp plus the 40 dp height ends at 304 dp, leaving 16 dp of the 320 dp card
        // below it.
        layoutParams2.setMargins(ImageUtil.dpToPx(context, 30), ImageUtil.dpToPx(context, 264), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        acceptButton.setLayoutParams(layoutParams2);
        acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        acceptButton.setTypeface(descriptionText2.getTypeface(), Typeface.BOLD);
        acceptButton.setPadding(0, 0, 0, 0);
        acceptButton.setBackgroundResource(R.drawable.button_green);
        acceptButton.setText(context.getString(R.string.word_ok));
        acceptButton.setTextColor(Color.WHITE);
        acceptButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

        whiteBackgroundView.addView(acceptButton);
    }

    /**
     * WindowManager.addView throws if the view is already attached. The exception is only logged,
     * so a failed attach leaves no popup and gives the caller no error.
     */
    public void setViewToWindowManager(){
        try {
            windowManager.addView(layout, windowParams);
        }catch (Exception e){
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * WindowManager.removeView throws if the view is not attached. That is caught and logged, so a
     * second call only writes a log line.
     */
    public void removeViewFromWindowManager(){
        try {
            windowManager.removeView(layout);
        }catch (Exception e){
            LogUtil.e(TAG, e.toString());
        }
    }
}

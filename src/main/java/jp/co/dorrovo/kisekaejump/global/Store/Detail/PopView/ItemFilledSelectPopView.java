/*
 * Shows a modal pop with one OK button over the current screen, telling the user how many items
 * they hold. The constructor builds a full-screen translucent layer with a rounded 280x200dp white
 * card centred on it. The card holds a title, a count line with one part coloured red, a red
 * notice and the OK button. setViewToWindowManager adds the root layout to the WindowManager, and
 * the OK button's click or removeViewFromWindowManager removes it again.
 */
package jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

public class ItemFilledSelectPopView {
    private static final String TAG = "Kise_FilledSelectPop";
    private WindowManager wm;
    private FrameLayout layout;
    private WindowManager.LayoutParams windowParams;

    /**
     * haveItemNum is only formatted into the first message line and is not kept after
     * construction.
     */
    public ItemFilledSelectPopView(final Context context,int haveItemNum) {
        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layout = new FrameLayout(context);

        //pop全体
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(frameLayoutParams);

        //WindowManager
        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.TRANSLUCENT;

        //filter(背景半透明化)
        View background = new View(context);
        background.setBackgroundColor(Color.argb(128, 0, 0, 0)); //半透明
        background.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added first, so it is drawn behind the card as a dim layer over the whole screen.
        layout.addView(background);

        //popBase
        RoundedFrameLayout popBase = new RoundedFrameLayout(context);
        popBase.setCornerRadius(ImageUtil.dpToPx(context, 5));
        int width = ImageUtil.dpToPx(context, 280);
        int height = ImageUtil.dpToPx(context, 200);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(width, height);
        rootParams.gravity = Gravity.CENTER;
        // The 280x200dp card is the frame for the absolute top margins given to each child below.
        popBase.setLayoutParams(rootParams);
        layout.addView(popBase);

        //背景
        View rootLayout = new View(context);
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        popBase.addView(rootLayout);

        //タイトル
        TextView title = new TextView(context);
        FrameLayout.LayoutParams titleParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 40));
        titleParam.setMargins(ImageUtil.dpToPx(context, 0),ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        title.setLayoutParams(titleParam);
        title.setText(R.string.pop_purchased_item_failed_select_title);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(Color.argb(255, 255, 132, 142));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        popBase.addView(title);

        //本文
        FrameLayout.LayoutParams itemParams;
        //message1
        TextView description1 = new TextView(context);
        itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 16));
        // A top margin of 56dp leaves a 16dp gap under the 40dp title bar.
        itemParams.setMargins(0, ImageUtil.dpToPx(context, 56),ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        description1.setLayoutParams(itemParams);
        // Locale.ENGLISH keeps the number in ASCII digits whatever the device locale is, so 5 is
        // written as "5"; the resource must hold a format specifier or the count is dropped.
        String description1Text = String.format(Locale.ENGLISH, context.getString(R.string.pop_purchased_item_failed_select_description_1), haveItemNum);
        String colorChangeStartString = context.getString(R.string.pop_purchased_item_failed_select_color_change_start);
        String colorChangeEndString = context.getString(R.string.pop_purchased_item_failed_select_color_change_end);
        // The red span starts just after the start marker, so the marker text itself keeps the
        // default colour.
        int startIndex = description1Text.indexOf(colorChangeStartString) + colorChangeStartString.length();
        // Adding the length here puts the end marker inside the span; for example a start marker
        // at index 10 with length 2 and an end marker at index 20 with length 1 give a red range
        // of 12 to 21.
        int endIndex = description1Text.indexOf(colorChangeEndString) + colorChangeEndString.length();
        Spannable spanText = new SpannableString(description1Text);
        // If a marker is absent, indexOf gives -1 and its index becomes length minus 1; a start
        // index past the end index makes setSpan throw during construction.
        spanText.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        description1.setText(spanText);
        // The black text colour applies only outside the span, because a ForegroundColorSpan takes
        // precedence over the TextView colour.
        description1.setTextColor(Color.BLACK);
        description1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        description1.setGravity(Gravity.CENTER);
        popBase.addView(description1);

        //message2
        TextView description2 = new TextView(context);
        itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 32));
        // At 86dp the notice starts 14dp below the first line, which ends at 56 + 16 = 72dp.
        itemParams.setMargins(0,ImageUtil.dpToPx(context, 86), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        description2.setLayoutParams(itemParams);
        description2.setText(context.getString(R.string.pop_purchased_item_failed_select_description_2));
        description2.setLineSpacing(0, 1.2f);
        description2.setTextColor(Color.RED);
        description2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        description2.setGravity(Gravity.CENTER);
        description2.setPadding(ImageUtil.dpToPx(context, 20), 0, ImageUtil.dpToPx(context, 20), 0);
        popBase.addView(description2);

        //Button
        FrameLayout.LayoutParams buttonParams;
        final Button okButton = new Button(context);
        buttonParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 200), ImageUtil.dpToPx(context, 36));
        // A left margin of 40dp with a 200dp width centres the button in the 280dp card, and at
        // 139dp top it ends at 175dp, 25dp above the bottom.
        buttonParams.setMargins(ImageUtil.dpToPx(context, 40),ImageUtil.dpToPx(context, 139),ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        okButton.setLayoutParams(buttonParams);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // The bold style is applied to the notice's typeface.
        okButton.setTypeface(description2.getTypeface(), Typeface.BOLD);
        okButton.setPadding(0,0,0,0);
        okButton.setBackgroundResource(R.drawable.button_green);
        okButton.setText(context.getString(R.string.word_ok));
        okButton.setTextColor(Color.WHITE);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                removeViewFromWindowManager();
            }
        });
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // While pressed, both the text and the background are dimmed so the button
                        // looks held down.
                        okButton.setTextColor(Color.argb(80, 80, 80, 80));

                        // The LightingColorFilter multiplies each channel by the first colour and
                        // adds the second, which flattens the green background toward gray.
                        v.getBackground().setColorFilter(
                                new LightingColorFilter(Color.argb(80, 80, 80, 80), Color.argb(128, 128, 128, 128)));

                        v.getBackground().setAlpha(64);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Up and cancel both restore the white text, clear the filter and set full
                        // alpha, so a drag off the button does not leave it dimmed.
                        okButton.setTextColor(Color.WHITE);
                        v.getBackground().setColorFilter(null);
                        v.getBackground().setAlpha(255);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the Button still runs its own
                // press handling and the click listener above.
                return false;
            }
        });
        popBase.addView(okButton);
    }

    public void setViewToWindowManager(){
        try {
            // Exceptions such as a second add of the same layout are only logged, so a failed show
            // is silent to the caller.
            wm.addView(layout, windowParams);

        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    public void removeViewFromWindowManager(){
        try {
            // Removing a layout that is not attached throws; this is logged and ignored, so a
            // second call is harmless.
            wm.removeView(layout);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }
}

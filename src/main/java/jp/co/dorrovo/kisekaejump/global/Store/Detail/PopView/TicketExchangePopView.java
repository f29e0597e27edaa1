/*
 * Builds a full-screen popup with a centred white rounded card. The card holds a coloured title,
 * two lines of text with a count highlighted in the second, and an OK button. The popup is added
 * to and removed from the WindowManager. All layout happens in the constructor, using fixed dp
 * offsets inside a 300 by 230dp card. Callers call setViewToWindowManager to show it. The OK
 * button removes it, and removeViewFromWindowManager can also be called directly.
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

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

public class TicketExchangePopView {

    private static final String TAG = "Kise_TicketExchangePop";

    private WindowManager wm;
    private WindowManager.LayoutParams windowParams;
    /**
     * Root view passed to the WindowManager, holding the dimming layer and the card.
     */
    private FrameLayout layout;

    /**
     * count is inserted into the second text line and coloured; the popup appears only when
     * setViewToWindowManager is called.
     */
    public TicketExchangePopView(Context context, int count) {
        FrameLayout.LayoutParams frameLayoutParams;
        // Children are stacked by top margin inside the 230dp-tall card. The title is 64dp tall
        // and the texts start at 86 and 120dp. The 40dp button starts at 165dp and ends at 205dp,
        // which leaves 25dp below it.
        int dpwidth = 300;
        int dpheight_1 = 230;
        int dpheight_2 = 64;
        int paddingTopDescription1 = 86;
        int paddingTopDescription2 = 120;
        int paddingTopButton = 165;
        int dpwidth_button = 240;
        int dpheight_button = 40;

        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layout = new FrameLayout(context);

        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.TRANSLUCENT;

        // 半透明の背景の設定
        View view = new View(context);
        // First child fills the window and dims everything behind the card.
        view.setBackgroundColor(Color.argb(128, 0, 0, 0));
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(view);

        RoundedFrameLayout roundedFrameLayout = new RoundedFrameLayout(context);
        roundedFrameLayout.setCornerRadius(ImageUtil.dpToPx(context, 5));
        frameLayoutParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, dpwidth), ImageUtil.dpToPx(context, dpheight_1));
        frameLayoutParams.gravity = Gravity.CENTER;
        roundedFrameLayout.setLayoutParams(frameLayoutParams);
        layout.addView(roundedFrameLayout);

        // ダイアログの背景
        View dialogBGView = new View(context);
        // Opaque white fill added first, so the later children draw over it.
        dialogBGView.setBackgroundColor(Color.WHITE);
        dialogBGView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        roundedFrameLayout.addView(dialogBGView);

        //タイトルtextView
        TextView titleTextView = new TextView(context);
        // The title spans the full card width and is 64dp tall, so the first text line starts
        // below it at 86dp.
        titleTextView.setLayoutParams(new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, dpwidth), ImageUtil.dpToPx(context, dpheight_2)));
        titleTextView.setText(context.getString(R.string.pop_purchased_use_ticket_title));
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
        titleTextView.setBackgroundColor(Color.argb(255, 255, 132, 142));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setGravity(Gravity.CENTER);
        roundedFrameLayout.addView(titleTextView);

        //概要文１
        TextView descriptionTextView1 = new TextView(context);
        frameLayoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.setMargins(0, ImageUtil.dpToPx(context, paddingTopDescription1), 0, 0);
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        descriptionTextView1.setLayoutParams(frameLayoutParams);
        descriptionTextView1.setText(context.getString(R.string.pop_purchased_use_ticket_description_1));
        descriptionTextView1.setTextColor(Color.BLACK);
        descriptionTextView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // Adds 5dp of extra spacing between lines; the multiplier of 1 keeps the normal line
        // height.
        descriptionTextView1.setLineSpacing(ImageUtil.dpToPx(context, 5), 1);
        descriptionTextView1.setGravity(Gravity.CENTER);
        roundedFrameLayout.addView(descriptionTextView1);

        //概要文２
        TextView descriptionTextView2 = new TextView(context);
        frameLayoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.setMargins(0, ImageUtil.dpToPx(context, paddingTopDescription2), 0, 0);
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        descriptionTextView2.setLayoutParams(frameLayoutParams);

        String countStr = context.getString(R.string.pop_purchased_use_ticket_description_2);
        // The index is taken from the template before replacement. The template must contain
        // LocaleUtil.REPLACE_STRING_KEY_1, otherwise the index is -1 and setSpan throws.
        int replaceIndex = countStr.indexOf(LocaleUtil.REPLACE_STRING_KEY_1);
        int repreaceStringLength = String.valueOf(count).length();
        int incrementCount = replaceIndex + repreaceStringLength;
        // replace swaps every occurrence, but only the position of the first is coloured. For
        // example, count 12 with the key at index 5 gives a span from 5 to 7, covering exactly
        // "12".
        String replacedString = countStr.replace(LocaleUtil.REPLACE_STRING_KEY_1, String.valueOf(count));
        SpannableString spannableString = new SpannableString(replacedString);
        // The colored range starts where the placeholder stood in the template and is as long as
        // the count text.
        spannableString.setSpan(new ForegroundColorSpan(Color.rgb(228, 0, 79)), replaceIndex, incrementCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionTextView2.setText(spannableString);

        // Sets the default colour for the line; the ForegroundColorSpan still overrides it for the
        // count.
        descriptionTextView2.setTextColor(Color.BLACK);
        descriptionTextView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        descriptionTextView2.setGravity(Gravity.CENTER);
        roundedFrameLayout.addView(descriptionTextView2);

        //決定ボタン
        Button button = new Button(context);
        frameLayoutParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, dpwidth_button), ImageUtil.dpToPx(context, dpheight_button));
        frameLayoutParams.setMargins(0, ImageUtil.dpToPx(context, paddingTopButton), 0, 0);
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(frameLayoutParams);
        button.setText(context.getString(R.string.word_ok));
        button.setTextColor(Color.WHITE);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setBackgroundResource(R.drawable.button_green);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeViewFromWindowManager();
            }
        });
        // On ACTION_DOWN the background is darkened with a filter and faded to alpha 64. On
        // ACTION_UP and ACTION_CANCEL the filter is cleared and alpha goes back to 255. Returning
        // false lets the click listener still receive the click.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(new LightingColorFilter(Color.argb(80, 80, 80, 80), Color.argb(128, 128, 128, 128)));
                        v.getBackground().setAlpha(64);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        v.getBackground().setColorFilter(null);
                        v.getBackground().setAlpha(255);
                        break;
                }
                return false;
            }
        });
        roundedFrameLayout.addView(button);
    }

    public void setViewToWindowManager() {
        try {
            // Errors are logged instead of thrown, for example when the layout is already shown.
            wm.addView(layout, windowParams);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    public void removeViewFromWindowManager() {
        try {
            // Also called from the OK button. If removal fails, for example because the layout is
            // not attached, the error is only logged.
            wm.removeView(layout);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }
}

/*
 * Builds, entirely in code, a full-screen translucent popup that reports tickets earned. It shows
 * a half-transparent black backdrop with a rounded white card centred on it, holding a title bar,
 * a ticket image, four texts and an OK button. The first text shows five times the given count,
 * and the second highlights in red a span around the count itself. The constructor only builds
 * views. setViewToWindowManager attaches the root to the window manager and
 * removeViewFromWindowManager detaches it, logging rather than throwing on failure. Unlike the
 * stamp popup, the OK button here already dismisses the popup through removeViewFromWindowManager.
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

public class TicketGetView {

    private static final String TAG = "Kise_TicketGet";

    /**
     * Obtained from the context and used for both attaching and detaching the popup.
     */
    private WindowManager windowManager;
    /**
     * Full-screen window at origin 0,0, passed to addView together with layout.
     */
    private WindowManager.LayoutParams windowParams;

    /**
     * Root of the popup; the same instance must reach removeView for removal to work.
     */
    private FrameLayout layout;
    /**
     * Package-private and already wired to close the popup. Calling setOnClickListener again
     * replaces that handler, so new code would then have to remove the popup itself.
     */
    Button acceptButton;

    /**
     * addTicket feeds two texts: the first shows addTicket × 5 and the second shows addTicket as
     * given.
     */
    public TicketGetView(Context context, int addTicket){

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layout = new FrameLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // A translucent format lets the half-transparent backdrop reveal the screen below.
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
        int whiteBackgroundViewWidth = ImageUtil.dpToPx(context, 310);
        int whiteBackgroundViewHeight = ImageUtil.dpToPx(context, 335);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                whiteBackgroundViewWidth, whiteBackgroundViewHeight);
        // The 310 × 335 dp card is centred in the full-screen root. Its children keep
        // FrameLayout's default top-left placement and are positioned by top and left margins.
        params2.gravity = Gravity.CENTER;
        whiteBackgroundView.setLayoutParams(params2);
        layout.addView(whiteBackgroundView);

        // FrameLayout draws children in the order they are added, so this white fill must be added
        // first to stay beneath the other children.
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
        titleText.setText(context.getString(R.string.pop_purchased_earned_tickets_title));
        titleText.setTextColor(Color.WHITE);
        titleText.setBackgroundColor(Color.argb(255, 255, 132, 142));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        whiteBackgroundView.addView(titleText);

        //ticket image
        ImageView ticketImage = new ImageView(context);
        FrameLayout.LayoutParams layoutParams0 = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 90), ImageUtil.dpToPx(context, 60));
        // A left margin of 110 dp centres the 90 dp image in the 310 dp card: (310 − 90) / 2 =
        // 110. The top margin of 52 dp puts it 8 dp below the 44 dp title.
        layoutParams0.setMargins(ImageUtil.dpToPx(context, 110), ImageUtil.dpToPx(context, 52), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        ticketImage.setLayoutParams(layoutParams0);
        ticketImage.setBackgroundResource(R.drawable.ticket);
        whiteBackgroundView.addView(ticketImage);

        // descriptionText 1
        TextView descriptionText = new TextView(context);
        FrameLayout.LayoutParams descriptionLayoutParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 16));
        // A top of 120 dp sits 8 dp below the image, which ends at 52 + 60 = 112 dp.
        descriptionLayoutParam.setMargins(ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 120), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        descriptionText.setLayoutParams(descriptionLayoutParam);
        String src = context.getString(R.string.pop_purchased_earned_tickets_description_1);
        // Turns the project placeholder into a %d specifier before the count is formatted in.
        src = src.replace(LocaleUtil.REPLACE_STRING_KEY_1, "%d");
        // The value formatted is five times the count; an addTicket of 3 shows 15.
        src = LocaleUtil.getFormatString(src, addTicket*5);
        descriptionText.setText(src);
        descriptionText.setTextColor(Color.BLACK);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        descriptionText.setGravity(Gravity.CENTER);
        whiteBackgroundView.addView(descriptionText);

        // descriptionText 2
        TextView descriptionText2 = new TextView(context);
        FrameLayout.LayoutParams descriptionLayoutParam2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 36));
        descriptionLayoutParam2.setMargins(ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 137), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        descriptionText2.setLayoutParams(descriptionLayoutParam2);

        String desc2 = context.getString(R.string.pop_purchased_earned_tickets_description_2);
        // Both marker strings must occur in the text, since indexOf returns -1 otherwise and
        // setSpan throws. The start is taken from the template before formatting and the end after
        // it, so the offsets line up only when formatting leaves the text before the start marker
        // unchanged.
        int startIndex = desc2.indexOf(context.getString(R.string.pop_purchased_earned_key_jump_tickets_start));
        // This text uses the second placeholder key, unlike the first description.
        desc2 = desc2.replace(LocaleUtil.REPLACE_STRING_KEY_2, "%d");
        desc2 = LocaleUtil.getFormatString(desc2, addTicket);
        // setSpan's end is exclusive, so the +1 brings the first character of the end marker into
        // the red span. For example, a marker at index 12 gives an end of 13.
        int endIndex = desc2.indexOf(context.getString(R.string.pop_purchased_earned_key_jump_tickets_end))+1;
        SpannableString spn = new SpannableString(desc2);
        spn.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionText2.setText(spn);
        descriptionText2.setTextColor(Color.BLACK);
        descriptionText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // Only horizontal centring is used, so this text sits at the top of its 36 dp box, while
        // the other texts are centred vertically too.
        descriptionText2.setGravity(Gravity.CENTER_HORIZONTAL);
        whiteBackgroundView.addView(descriptionText2);

        // noticePostText
        TextView noticeText = new TextView(context);
        FrameLayout.LayoutParams noticeLayoutParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 36));
        // A top of 191 dp leaves 18 dp below the second description, which ends at 137 + 36 = 173
        // dp.
        noticeLayoutParam.setMargins(ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 191), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        noticeText.setLayoutParams(noticeLayoutParam);
        noticeText.setText(context.getString(R.string.pop_purchased_earned_tickets_description_3));
        // No extra spacing is added, only a line height multiplier of 1.2.
        noticeText.setLineSpacing(0, 1.2f);
        noticeText.setTextColor(Color.BLACK);
        noticeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        noticeText.setGravity(Gravity.CENTER);
        whiteBackgroundView.addView(noticeText);

        // subNoticePostText
        TextView subNoticeText = new TextView(context);
        FrameLayout.LayoutParams subNoticeLayoutParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 36));
        // A top of 236 dp leaves 9 dp below the notice, which ends at 191 + 36 = 227 dp.
        subNoticeLayoutParam.setMargins(ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 236), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        subNoticeText.setLayoutParams(subNoticeLayoutParam);
        subNoticeText.setText(context.getString(R.string.pop_purchased_earned_tickets_description_4));
        subNoticeText.setLineSpacing(0, 1.2f);
        subNoticeText.setTextColor(Color.GRAY);
        subNoticeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        subNoticeText.setGravity(Gravity.CENTER);
        whiteBackgroundView.addView(subNoticeText);

        // acceptButton
        acceptButton = new Button(context);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 240), ImageUtil.dpToPx(context, 40));
        // A left margin of 35 dp centres the 240 dp button in the 310 dp card: (310 − 240) / 2.
        // The top of 287 dp plus the 40 dp height ends at 327 dp, leaving 8 dp of the 335 dp card
        // below it.
        layoutParams2.setMargins(ImageUtil.dpToPx(context, 35), ImageUtil.dpToPx(context, 287), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        acceptButton.setLayoutParams(layoutParams2);
        acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        acceptButton.setTypeface(subNoticeText.getTypeface(), Typeface.BOLD);
        acceptButton.setPadding(0, 0, 0, 0);
        acceptButton.setBackgroundResource(R.drawable.button_green);
        acceptButton.setText(context.getString(R.string.word_ok));
        acceptButton.setTextColor(Color.WHITE);
        // The click detaches the whole root layout, which also removes this button along with the
        // rest of the popup.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //popup hide
                removeViewFromWindowManager();
            }
        });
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
     * Called by the OK button as well as by outside code. removeView throws when the view is not
     * attached; that is caught and logged, so a repeated call only writes a log line.
     */
    public void removeViewFromWindowManager(){
        try {
            windowManager.removeView(layout);
        }catch (Exception e){
            LogUtil.e(TAG, e.toString());
        }
    }
}

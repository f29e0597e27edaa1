/*
 * Shows a modal pop over the current screen that offers buying an item or trading a ticket for it.
 * The constructor builds the whole view tree: a full-screen translucent black layer with a rounded
 * 300x285dp white card centred on it. The card holds a title with the ticket count, a description
 * and three stacked buttons. The views only appear after setViewToWindowManager adds the root
 * layout to the WindowManager, and removeViewFromWindowManager takes it away again. The cancel
 * button closes the pop by itself, while callers must add their own click handling to the two
 * public buttons.
 */
package jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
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

public class ChoosePaymentPopView {
    private static final String TAG = "Kise_ChoosePaymentPop";
    /**
     * Window service taken from the constructor's context; both show and hide go through this same
     * instance.
     */
    private WindowManager wm;
    /**
     * Root of the overlay; the same object is added and removed, so show and hide must be paired
     * on one instance.
     */
    private FrameLayout layout;
    private WindowManager.LayoutParams windowParams;
    /**
     * Public so the caller can attach a click listener; no click listener is set on it here, so it
     * does not close the pop unless the caller does so.
     */
    public Button paymentButton;
    /**
     * Public for the same reason as paymentButton, and it also has no click listener set here.
     */
    public Button ticketButton;

    /**
     * haveTicketNum only fills the title text; it is not stored or checked, so zero or negative
     * values are shown as they are.
     */
    public ChoosePaymentPopView(final Context context, int haveTicketNum) {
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
        // TRANSLUCENT lets the half-transparent background layer show the screen underneath.
        windowParams.format = PixelFormat.TRANSLUCENT;

        //filter(背景半透明化)
        View background = new View(context);
        background.setBackgroundColor(Color.argb(128, 0, 0, 0)); //半透明
        background.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added first so it is drawn under the card and covers the whole window behind it.
        layout.addView(background);

        //popBase
        RoundedFrameLayout popBase = new RoundedFrameLayout(context);
        popBase.setCornerRadius(ImageUtil.dpToPx(context, 5));
        int width = ImageUtil.dpToPx(context, 300);
        int height = ImageUtil.dpToPx(context, 285);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(width, height);
        rootParams.gravity = Gravity.CENTER;
        // The fixed 300x285dp card is the frame for all the absolute top margins used below.
        popBase.setLayoutParams(rootParams);
        layout.addView(popBase);

        //背景
        View rootLayout = new View(context);
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // White fill sits under the title and buttons, so the rounded card shows white wherever no
        // child covers it.
        popBase.addView(rootLayout);

        //タイトル
        TextView title = new TextView(context);
        FrameLayout.LayoutParams titleParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 64));
        titleParam.setMargins(ImageUtil.dpToPx(context, 0),ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        title.setLayoutParams(titleParam);
        // The resource text carries the LocaleUtil placeholder key, which is swapped for the
        // count, so a count of 3 puts "3" where the key stood.
        title.setText(context.getString(R.string.pop_purchased_have_tickets_title).replace(LocaleUtil.REPLACE_STRING_KEY_1, String.valueOf(haveTicketNum)));
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(Color.argb(255, 255, 132, 142));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        popBase.addView(title);

        //本文
        TextView description = new TextView(context);
        FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 42));
        // The top margin of 80dp places the text 16dp under the 64dp title bar.
        itemParams.setMargins(0, ImageUtil.dpToPx(context, 80),0, 0);
        description.setLayoutParams(itemParams);
        description.setText(context.getString(R.string.pop_purchased_have_tickets_description_1));
        description.setTextColor(Color.BLACK);
        description.setLineSpacing(0, 1.1f);
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        description.setGravity(Gravity.CENTER_HORIZONTAL);
        popBase.addView(description);

        //Button
        FrameLayout.LayoutParams buttonParams;
        paymentButton = new Button(context);
        buttonParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 240), ImageUtil.dpToPx(context, 40));
        // A left margin of 30dp plus the 240dp width leaves 30dp on the right of the 300dp card,
        // which centres the button, and it sits 113dp from the top.
        buttonParams.setMargins(ImageUtil.dpToPx(context, 30),ImageUtil.dpToPx(context, 113),ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        paymentButton.setLayoutParams(buttonParams);
        paymentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // Bold style is applied to the description's typeface so all three buttons share one font.
        paymentButton.setTypeface(description.getTypeface(), Typeface.BOLD);
        paymentButton.setPadding(0,0,0,0);
        paymentButton.setBackgroundResource(R.drawable.button_green);
        paymentButton.setText(context.getString(R.string.word_purchase));
        paymentButton.setTextColor(Color.WHITE);
        paymentButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        popBase.addView(paymentButton);

        ticketButton = new Button(context);
        buttonParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 240), ImageUtil.dpToPx(context, 40));
        // At 169dp this button starts 16dp below the first one, which ends at 113 + 40 = 153dp.
        buttonParams.setMargins(ImageUtil.dpToPx(context, 30),ImageUtil.dpToPx(context, 169) ,ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        ticketButton.setLayoutParams(buttonParams);
        ticketButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        ticketButton.setTypeface(description.getTypeface(), Typeface.BOLD);
        ticketButton.setPadding(0,0,0,0);
        ticketButton.setBackgroundResource(R.drawable.button_red);
        ticketButton.setText(context.getString(R.string.pop_purchased_have_tickets_button_trade));
        ticketButton.setTextColor(Color.WHITE);
        ticketButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        popBase.addView(ticketButton);

        Button cancelButton = new Button(context);
        buttonParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 240), ImageUtil.dpToPx(context, 40));
        // At 225dp this button ends at 265dp, leaving 20dp to the bottom of the 285dp card.
        buttonParams.setMargins(ImageUtil.dpToPx(context, 30),ImageUtil.dpToPx(context, 225) ,ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        cancelButton.setLayoutParams(buttonParams);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        cancelButton.setTypeface(description.getTypeface(), Typeface.BOLD);
        cancelButton.setPadding(0,0,0,0);
        cancelButton.setBackgroundResource(R.drawable.button_gray);
        cancelButton.setText(context.getString(R.string.pop_purchased_have_tickets_button_cancel));
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel is the only control here that closes the pop on its own.
                removeViewFromWindowManager();
            }
        });
        cancelButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        popBase.addView(cancelButton);
    }

    public void setViewToWindowManager(){
        try {
            // Adding the same layout twice, or with no valid window, throws; the exception is only
            // logged, so the caller gets no sign that the pop did not show.
            wm.addView(layout, windowParams);

        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    public void removeViewFromWindowManager(){
        try {
            // Removing a layout that was never added throws, and this is only logged, so calling
            // this twice does no harm beyond a log line.
            wm.removeView(layout);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }
}

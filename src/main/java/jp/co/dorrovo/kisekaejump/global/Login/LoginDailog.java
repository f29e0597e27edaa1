/*
 * Builds a full-screen overlay that is added straight to the WindowManager, not through an
 * Activity layout. It dims the screen and centres a 300 dp rounded card holding a title bar, an
 * image, a description with a red highlighted span, two stacked buttons and a red footnote. The
 * constructor creates every view once. setViewToWindowManager and removeViewFromWindowManager then
 * attach and detach that same root layout with the stored params. The lower button closes the
 * overlay itself, while toSetUpButton is exposed so the caller can attach its own click handling.
 */
package jp.co.dorrovo.kisekaejump.global.Login;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

public class LoginDailog {

    /**
     * wm, layout and mParams are kept from construction so that adding and removing act on the
     * same root view and the same window params.
     */
    private WindowManager wm;
    private FrameLayout layout;
    private WindowManager.LayoutParams mParams;

    /**
     * Public so the owner can set an OnClickListener on it; this class only gives it touch
     * feedback.
     */
    public Button toSetUpButton;

    public LoginDailog(Context context) {

        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        layout = new FrameLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Full-size window with a translucent pixel format, so the half-transparent backdrop lets
        // the screen beneath show through; no window type or flags are set, so the LayoutParams
        // defaults apply.
        mParams = new WindowManager.LayoutParams();
        mParams.x = 0;
        mParams.y = 0;
        mParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.format = PixelFormat.TRANSLUCENT;

        // 背景
        View view = new View(context);
        // Alpha 128 of 255 lays roughly 50% black over everything outside the card.
        view.setBackgroundColor(Color.argb(128, 0, 0, 0));
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(view);

        // 角丸のダイアログ本体
        RoundedFrameLayout roundedFrameLayout = new RoundedFrameLayout(context);
        int paddingRad = ImageUtil.dpToPx(context, 5);
        roundedFrameLayout.setCornerRadius(paddingRad);

        Resources r = context.getResources();

        int width = ImageUtil.dpToPx(context, 300);
        // Card height comes from an integer resource in dp, so it can vary by resource
        // configuration while the width stays at 300 dp; the button and footnote offsets below
        // also come from resources and are measured from the card's top.
        int height = ImageUtil.dpToPx(context, r.getInteger(R.integer.pop_carryover_height));

        FrameLayout.LayoutParams rLayoutParams = new FrameLayout.LayoutParams(width, height);
        rLayoutParams.gravity = Gravity.CENTER;
        roundedFrameLayout.setLayoutParams(rLayoutParams);

        layout.addView(roundedFrameLayout);

        TextView tv;
        ImageView img;
        // 背景
        view = new View(context);
        // FrameLayout draws children in the order they are added, so this white fill, added first,
        // sits under every later child of the card.
        view.setBackgroundColor(Color.WHITE);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        roundedFrameLayout.addView(view);

        // タイトル---------------------------
        tv = new TextView(context);
        // Title bar is 44 dp tall and spans the full card width, anchored at the card's top-left.
        FrameLayout.LayoutParams tvLayoutParams = new FrameLayout.LayoutParams(width, ImageUtil.dpToPx(context, 44));
        tvLayoutParams.setMargins(ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        tv.setLayoutParams(tvLayoutParams);
        tv.setText(context.getString(R.string.pop_carryover_title));
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(Color.argb(255, 255, 132, 142));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);

        roundedFrameLayout.addView(tv);

        // 画像------------------------
        img = new ImageView(context);
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 100), ImageUtil.dpToPx(context, 85));
        // The image starts 36 dp down, so it overlaps the bottom 8 dp of the 44 dp title bar; it
        // is added after the title, so it draws on top.
        imgParams.setMargins(0, ImageUtil.dpToPx(context, 36), 0, 0);
        imgParams.gravity = Gravity.CENTER_HORIZONTAL;
        img.setLayoutParams(imgParams);
        img.setBackgroundResource(R.drawable.menu_5_big);

        roundedFrameLayout.addView(img);

        // 説明1 ----------------
        FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 276), FrameLayout.LayoutParams.WRAP_CONTENT);
        // 12 dp left margin plus 276 dp width ends at 288 dp, leaving 12 dp on the right of the
        // 300 dp card.
        descParams.setMargins(ImageUtil.dpToPx(context, 12), ImageUtil.dpToPx(context, 110), 0, 0);
        final String allDesc1 = context.getString(R.string.pop_carryover_description_1);
        // The red span starts at the start-marker string, or at the first '・' if that marker is
        // absent. Example: in "AB・CDxyz" with '・' as the start and "CD" as the end marker, start
        // is 2 and the end is 3 + 2 = 5, so "・CD" turns red.
        int keyStartIndex = allDesc1.indexOf(context.getString(R.string.pop_carryover_key_desc1_strat));
        if (keyStartIndex < 0) {
            keyStartIndex = allDesc1.indexOf("・");
        }
        String e = context.getString(R.string.pop_carryover_key_desc1_end);
        // indexOf gives where the end marker begins; adding its length moves the exclusive end
        // just past it.
        int keyEndIndex = allDesc1.indexOf(e) + e.length();
        SpannableString spannable = new SpannableString(allDesc1);
        spannable.setSpan(new ForegroundColorSpan(Color.RED), keyStartIndex, keyEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv = new TextView(context);
        tv.setText(spannable);
        tv.setTextColor(Color.BLACK);
        // Size is given in px after converting 13 dp, so it still scales with screen density.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageUtil.dpToPx(context, 13));
        tv.setLineSpacing(0.0f, 1.2f);
        tv.setLayoutParams(descParams);

        roundedFrameLayout.addView(tv);

        // 引継ぎ設定へボタン----------------------
        toSetUpButton = new Button(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 240), ImageUtil.dpToPx(context, 40));
        layoutParams.setMargins(0, ImageUtil.dpToPx(context, r.getInteger(R.integer.pop_carryover_button_setup_top)), 0, 0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        toSetUpButton.setLayoutParams(layoutParams);
        toSetUpButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        // tv is now the description TextView, so the button takes that view's typeface in bold.
        toSetUpButton.setTypeface(tv.getTypeface(), Typeface.BOLD);
        toSetUpButton.setPadding(0, 0, 0, 0);
        toSetUpButton.setBackgroundResource(R.drawable.button_green);
        toSetUpButton.setText(context.getString(R.string.pop_carryover_button_set_up));
        toSetUpButton.setTextColor(Color.WHITE);

        // No click listener is set here; the caller supplies it through the public field.
        toSetUpButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        roundedFrameLayout.addView(toSetUpButton);

        // 今はしないボタン----------------------
        Button button = new Button(context);
        layoutParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 240), ImageUtil.dpToPx(context, 40));
        layoutParams.setMargins(0, ImageUtil.dpToPx(context, r.getInteger(R.integer.pop_carryover_button_notnow_top)), 0, 0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(layoutParams);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        button.setTypeface(tv.getTypeface(), Typeface.BOLD);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundResource(R.drawable.button_gray);
        button.setText(context.getString(R.string.pop_carryover_button_notnow));
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only closes the overlay when AppDelegate.isClickEvent() returns true;
                // otherwise it is ignored.
                if(!AppDelegate.getInstance().isClickEvent()){return;}
                removeViewFromWindowManager();
            }
        });

        button.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));

        roundedFrameLayout.addView(button);

        // 説明2
        SpannableString spannableString;

        spannableString = new SpannableString(context.getString(R.string.pop_carryover_description_4));
        // The span covers index 0 to the full length, so the whole footnote is red.
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv = new TextView(context);
        tv.setText(spannableString);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageUtil.dpToPx(context, 9));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams exaplainTextParams =new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 284), FrameLayout.LayoutParams.WRAP_CONTENT);
        exaplainTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Top offset is the resource value minus 20 dp; e.g. a value of 300 places the footnote
        // 280 dp down the card.
        exaplainTextParams.setMargins(0, ImageUtil.dpToPx(context, r.getInteger(R.integer.pop_carryover_exaplain_top) - 20), 0, 0);
        tv.setLayoutParams(exaplainTextParams);

        roundedFrameLayout.addView(tv);

    }

    public void setViewToWindowManager() {

        try {
            // If the layout is already attached, or the window cannot be added, the exception is
            // logged and not propagated, so the overlay just does not appear.
            wm.addView(layout, mParams);
        } catch (Exception e) {
            LogUtil.e("LoginDailog", e.toString());
        }
    }

    public void removeViewFromWindowManager() {
        try {
            // If the layout is not attached, the exception is printed and swallowed, so calling
            // this twice or before setViewToWindowManager leaves the caller running.
            wm.removeView(layout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

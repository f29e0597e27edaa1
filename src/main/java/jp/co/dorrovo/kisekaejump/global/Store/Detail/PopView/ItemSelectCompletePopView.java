/*
 * Shows a modal pop with one OK button over the current screen, confirming that an item was
 * selected. The constructor builds a full-screen translucent layer with a rounded 280dp-wide white
 * card centred on it. The card holds a title, two message lines and the OK button. The card
 * height, the second message's text size and the button's top margin come from integer resources.
 * setViewToWindowManager adds the root layout to the WindowManager, and the OK button or
 * removeViewFromWindowManager removes it.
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
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

public class ItemSelectCompletePopView {
    private static final String TAG = "Kise_SelectCompletePop";
    private WindowManager wm;

    private FrameLayout layout;
    /**
     * Full-screen, translucent window parameters used when the layout is added.
     */
    private WindowManager.LayoutParams windowParams;

    public ItemSelectCompletePopView(final Context context) {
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
        // The translucent layer goes in first so it is drawn behind the card and covers the whole
        // screen.
        layout.addView(background);

        //popBase
        RoundedFrameLayout popBase = new RoundedFrameLayout(context);
        popBase.setCornerRadius(ImageUtil.dpToPx(context, 5));
        int width = ImageUtil.dpToPx(context, 280);
        // The height is read from an integer resource in dp, so it can differ per resource
        // configuration; the button's top margin below must stay within it.
        int height = ImageUtil.dpToPx(context, context.getResources().getInteger(R.integer.pop_itemselected_height));
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(width, height);
        rootParams.gravity = Gravity.CENTER;
        popBase.setLayoutParams(rootParams);
        layout.addView(popBase);

        //背景
        View rootLayout = new View(context);
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        popBase.addView(rootLayout);

        //タイトル
        TextView title = new TextView(context);
        // A fixed 280dp width matches the card width, so the title bar spans the card edge to
        // edge.
        FrameLayout.LayoutParams titleParam = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 280), ImageUtil.dpToPx(context, 40));
        title.setLayoutParams(titleParam);
        title.setText(context.getString(R.string.pop_item_selected_title));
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
        itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 21));
        // A top margin of 59dp leaves a 19dp gap under the 40dp title.
        itemParams.setMargins(0, ImageUtil.dpToPx(context, 59),0, 0);
        description1.setLayoutParams(itemParams);
        description1.setText(context.getString(R.string.pop_item_selected_description_1));
        description1.setTextColor(Color.BLACK);
        description1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        description1.setGravity(Gravity.CENTER);
        popBase.addView(description1);

        //message2
        TextView description2 = new TextView(context);
        // WRAP_CONTENT lets the red notice grow with its text, because its size comes from a
        // resource.
        itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(0,ImageUtil.dpToPx(context, 90), 0, 0);
        description2.setLayoutParams(itemParams);
        description2.setText(context.getString(R.string.pop_item_selected_description_2));
        description2.setLineSpacing(0, 1.2f);
        description2.setTextColor(Color.RED);
        // The text size is read from an integer resource and used in dp units.
        description2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.pop_itemselected_text_desc2_size));
        description2.setGravity(Gravity.CENTER);
        popBase.addView(description2);

        //Button
        FrameLayout.LayoutParams buttonParams;
        Button okButton = new Button(context);
        buttonParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 200), ImageUtil.dpToPx(context, 36));
        // The left margin of 40dp plus the 200dp width centres the button in the 280dp card; its
        // top comes from a resource tied to the card height resource.
        buttonParams.setMargins(ImageUtil.dpToPx(context, 40),ImageUtil.dpToPx(context, context.getResources().getInteger(R.integer.pop_itemselected_button_ok_top)), 0, 0);
        okButton.setLayoutParams(buttonParams);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        okButton.setTypeface(description2.getTypeface(), Typeface.BOLD);
        okButton.setPadding(0,0,0,0);
        okButton.setBackgroundResource(R.drawable.button_green);
        okButton.setText(context.getString(R.string.word_ok));
        okButton.setTextColor(Color.WHITE);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // OK is the only control that closes the pop; there are no public buttons for
                // callers here.
                removeViewFromWindowManager();
            }
        });
        okButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        popBase.addView(okButton);
    }

    public void setViewToWindowManager(){
        try {
            // Failures such as adding the same layout twice are only logged, so the caller is not
            // told that the pop did not appear.
            wm.addView(layout, windowParams);

        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    public void removeViewFromWindowManager(){
        try {
            // A remove without a prior add throws; this is logged and ignored, so a second call
            // only adds a log line.
            wm.removeView(layout);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }
}

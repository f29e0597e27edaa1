/*
 * Shows a full-screen, dimmed overlay dialog, attached straight to the window manager, that offers
 * up to three choices: open the subscription introduction screen, open the search screen with a
 * music extra, or return to the top screen. The constructor inflates a shared dialog layout, adds
 * a character image, rebuilds the button row from code and leaves the overlay hidden until
 * setViewToWindowManager is called. The root layout's visibility doubles as the record of whether
 * it is attached: adding happens only while it is not VISIBLE, and removal only while it is. Every
 * button click passes the app-wide click check, detaches the overlay and then starts an activity.
 * The context must be an Activity, because it is cast for inflation, transitions and finish.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music.PopView;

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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class NoMusicPlayersAvailablePopView {

    private WindowManager wm;
    /**
     * Root of the overlay. Its visibility is kept in step with whether it is attached to the
     * window manager, so the add and remove methods can be called repeatedly without double adding
     * or removing.
     */
    private FrameLayout mainLayout;

    private ImageView charaImage;
    /**
     * Decoded once in the constructor and recycled on the first removal. After that the character
     * image stays empty even if the overlay is shown again.
     */
    private Bitmap charaBitmap;

    public Button settingButton;
    public Button monthlyButton;
    public Button cancelButton;

    /**
     * Built at the end of the constructor and reused by every add call.
     */
    private WindowManager.LayoutParams windowParams;

    /**
     * When isTop is true, the description text and the subscription and search rows are hidden, so
     * only the title, the image and the cancel button remain.
     */
    public NoMusicPlayersAvailablePopView(final Context context, boolean isTop) {
        this.wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mainLayout = new FrameLayout(context);
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainParams);
        RelativeLayout dialogLayout = (RelativeLayout) ((Activity)context).getLayoutInflater().inflate(R.layout.app_awake_dialog, mainLayout, false);
        mainLayout.addView(dialogLayout);

        LinearLayout popLayout = (LinearLayout) dialogLayout.findViewById(R.id.awake_dialog_poplayout);
        RelativeLayout.LayoutParams popLayoutParams = (RelativeLayout.LayoutParams) popLayout.getLayoutParams();
        // Caps the popup width at the screen width. For example, if 280dp converts to 840 px on a
        // 720 px wide screen, the popup becomes 720 px wide.
        int size = ImageUtil.dpToPx(context, 280);
        if (size >= context.getResources().getDisplayMetrics().widthPixels) {
            size = context.getResources().getDisplayMetrics().widthPixels;
        }
        popLayoutParams.width = size;
        popLayout.setLayoutParams(popLayoutParams);

        RelativeLayout blackBackLayout = (RelativeLayout) dialogLayout.findViewById(R.id.awake_dialog_layout);
        // Alpha 128 gives a half-transparent black dim behind the popup, covering the whole
        // screen.
        blackBackLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));

        charaImage = new ImageView(context);
        charaBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pop_cut);
        charaImage.setImageBitmap(charaBitmap);
        charaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout.LayoutParams charaParams = new LinearLayout.LayoutParams(ImageUtil.dpToPx(context, 255), ImageUtil.dpToPx(context, 160));
        charaParams.gravity = Gravity.CENTER;
        charaImage.setLayoutParams(charaParams);
        LinearLayout messageLayout = (LinearLayout) dialogLayout.findViewById(R.id.awake_dialog_message_layout);
        // Inserted at index 0 so the image sits above the children already in the message layout.
        messageLayout.addView(charaImage, 0);

        TextView titleText = (TextView) dialogLayout.findViewById(R.id.awake_dialog_title);
        titleText.setText(R.string.pop_music_player_setting_title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);

        TextView messageText = (TextView)dialogLayout.findViewById(R.id.awake_dialog_text);
        messageText.setText(R.string.pop_music_player_setting_description_1);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.5f);
        messageText.setLineSpacing(0.0f, 1.2f);
        messageText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        messageText.setTypeface(messageText.getTypeface(), Typeface.BOLD);
        messageText.setPadding(ImageUtil.dpToPx(context, 10), 0, ImageUtil.dpToPx(context, 10), ImageUtil.dpToPx(context, 1));

        LinearLayout buttonLayout = (LinearLayout) dialogLayout.findViewById(R.id.awake_dialog_button_layout);
        // Drops whatever buttons the inflated layout brings, because the three rows are built
        // below.
        buttonLayout.removeAllViews();

        // A FrameLayout is used so the icon can be drawn on top of the button.
        FrameLayout monthlyInfoButtonLayout = new FrameLayout(context);
        LinearLayout.LayoutParams monthlyInfoButtonLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        monthlyInfoButtonLayoutParams.setMargins(0, 0, 0, ImageUtil.dpToPx(context, 10));
        monthlyInfoButtonLayoutParams.gravity = Gravity.CENTER;
        monthlyInfoButtonLayout.setLayoutParams(monthlyInfoButtonLayoutParams);

        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Screen width relative to 320 px, used for small offsets that grow with the screen. For
        // example, 1080 px gives 3.375, so (int)(2.0f * zoomScale) is a 6 px bottom padding that
        // lifts the text slightly.
        float zoomScale = (float)width / 320.0f;
        int buttonsW = ImageUtil.dpToPx(context, 230);
        int buttonH = ImageUtil.dpToPx(context, 38);

        monthlyButton = new Button(context);
        monthlyButton.setBackgroundResource(R.drawable.button_green);
        LinearLayout.LayoutParams monthlyButtonParams = new LinearLayout.LayoutParams(buttonsW, buttonH);
        monthlyButtonParams.gravity = Gravity.CENTER;
        monthlyButton.setLayoutParams(monthlyButtonParams);
        // The 25dp left padding pushes the label right, leaving room for the icon placed 33dp from
        // the left edge.
        monthlyButton.setPadding(ImageUtil.dpToPx(context, 25), 0, 0, (int)(2.0f * zoomScale));
        monthlyButton.setText(R.string.word_subscription_info);
        monthlyButton.setTextColor(Color.WHITE);
        monthlyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
        monthlyButton.setTypeface(monthlyButton.getTypeface(), Typeface.BOLD);
        monthlyButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that AppDelegate does not accept as click events are ignored entirely, so
                // the overlay stays up.
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }
                // Detached before the new activity starts so the overlay does not remain over the
                // next screen. This also recycles the character bitmap.
                removeViewFromWindowManager();

                Intent intent = new Intent(context, MonthlyIntroduceActivity.class);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        });
        monthlyInfoButtonLayout.addView(monthlyButton);


        ImageView monthlyB = new ImageView(context);
        monthlyB.setBackgroundResource(R.drawable.icon_white_monthly);
        monthlyB.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        float len = ImageUtil.dpToPx(context, 22);
        float iconViewH = buttonH;
        // Centres the icon vertically in the button height. For example, if 38dp and 22dp convert
        // to 114 px and 66 px at a zoomScale of 3.375, then margin = 24 and topMargin = 24 -
        // (int)1.6875 = 23.
        float margin = (iconViewH - len) * 0.5f;
        float leftMargin = ImageUtil.dpToPx(context, 33);
        float topMargin = margin - (int)(0.5f * zoomScale);
        FrameLayout.LayoutParams monthlyImageViewLayoutParams = new FrameLayout.LayoutParams((int) len, (int) len);
        monthlyImageViewLayoutParams.setMargins((int) leftMargin, (int) topMargin, 0, (int)(2.0f * zoomScale));
        monthlyB.setLayoutParams(monthlyImageViewLayoutParams);
        monthlyInfoButtonLayout.addView(monthlyB);

        FrameLayout searchButtonLayout = new FrameLayout(context);
        LinearLayout.LayoutParams searchButtonLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        searchButtonLayoutParams.setMargins(0, 0, 0, ImageUtil.dpToPx(context, 10));
        searchButtonLayoutParams.gravity = Gravity.CENTER;
        searchButtonLayout.setLayoutParams(searchButtonLayoutParams);

        settingButton = new Button(context);
        // Reuses the monthly button's LayoutParams object itself rather than a copy, so both
        // buttons share the same size and centring.
        settingButton.setLayoutParams(monthlyButton.getLayoutParams());
        // The larger 27dp left padding goes with the search icon sitting further right, at 53dp.
        settingButton.setPadding(ImageUtil.dpToPx(context, 27), 0, 0, (int)(2.0f * zoomScale));
        settingButton.setBackgroundResource(R.drawable.button_red);
        settingButton.setText(R.string.pop_music_player_setting_button_item_search);
        settingButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
        settingButton.setTextColor(Color.WHITE);
        settingButton.setTypeface(settingButton.getTypeface(), Typeface.BOLD);
        settingButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }
                removeViewFromWindowManager();

                Intent intent = new Intent(context.getApplicationContext(), SearchActivity.class);
                // Adds the string extra forceSearchTab with the value music to the search screen
                // intent.
                intent.putExtra("forceSearchTab", "music");
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        });

        searchButtonLayout.addView(settingButton);

        ImageView searchImageView = new ImageView(context);
        searchImageView.setBackgroundResource(R.drawable.icon_white_search);
        searchImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The same working variables are reused for the search icon, which is 23dp square and 53dp
        // from the left, with the same centring formula.
        len = ImageUtil.dpToPx(context, 23);
        margin = (iconViewH - len) * 0.5f;
        leftMargin = ImageUtil.dpToPx(context, 53);
        topMargin = margin - (int)(0.5f * zoomScale);
        FrameLayout.LayoutParams searchImageViewLayoutParams = new FrameLayout.LayoutParams((int) len, (int) len);
        searchImageViewLayoutParams.setMargins((int) leftMargin, (int) topMargin, 0, (int)(2.0f * zoomScale));
        searchImageView.setLayoutParams(searchImageViewLayoutParams);
        searchButtonLayout.addView(searchImageView);

        // The cancel button has no icon frame, so it is added directly with its own 10dp bottom
        // margin and no left padding.
        cancelButton = new Button(context);
        LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(buttonsW, buttonH);
        cancelButtonParams.setMargins(0, 0, 0, ImageUtil.dpToPx(context, 10));
        cancelButtonParams.gravity = Gravity.CENTER;
        cancelButton.setLayoutParams(cancelButtonParams);
        cancelButton.setPadding(0, 0, 0, (int)(2.0f * zoomScale));
        cancelButton.setBackgroundResource(R.drawable.button_gray);
        cancelButton.setText(R.string.word_cancel);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setTypeface(cancelButton.getTypeface(), Typeface.BOLD);
        cancelButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }
                removeViewFromWindowManager();

                Intent intent = new Intent(context.getApplicationContext(), TopActivity.class);
                // CLEAR_TOP together with SINGLE_TOP brings an existing TopActivity forward and
                // closes the activities above it, rather than stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                ((Activity) context).finish();
                ((Activity) context).overridePendingTransition(0, R.anim.out_down);
            }
        });

        // The row gets 10dp above and 5dp below. Each row's own 10dp bottom margin spaces the rows
        // apart.
        buttonLayout.setPadding(0, ImageUtil.dpToPx(context, 10), 0, ImageUtil.dpToPx(context, 5));
        buttonLayout.addView(monthlyInfoButtonLayout);
        buttonLayout.addView(searchButtonLayout);
        buttonLayout.addView(cancelButton);

        // Only position, full-screen size and a translucent pixel format are set, so the
        // half-transparent dim shows through. All other window fields keep their defaults.
        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.TRANSLUCENT;

        // Starts GONE so that the first call to setViewToWindowManager passes its visibility check
        // and attaches the view.
        mainLayout.setVisibility(View.GONE);

        // The matching else branch sets each view back to VISIBLE explicitly, so both branches
        // leave every affected view in a known state.
        if(isTop){
            messageText.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.GONE);
            monthlyInfoButtonLayout.setVisibility(View.GONE);

            settingButton.setVisibility(View.GONE);
            searchButtonLayout.setVisibility(View.GONE);
        } else {
            messageText.setVisibility(View.VISIBLE);
            monthlyButton.setVisibility(View.VISIBLE);
            monthlyInfoButtonLayout.setVisibility(View.VISIBLE);

            settingButton.setVisibility(View.VISIBLE);
            searchButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports whether the overlay is currently shown, using the same visibility flag the add and
     * remove methods rely on.
     */
    public boolean isVisible() {
        if(mainLayout.getVisibility() == View.VISIBLE){
            return true;
        }
        return false;
    }

    public void setViewToWindowManager() {
        try {
            // The guard keeps the same view from being added to the window manager twice.
            // Visibility is switched before addView so the overlay is drawn as soon as it is
            // attached.
            if(mainLayout.getVisibility() != View.VISIBLE) {
                mainLayout.setVisibility(View.VISIBLE);
                wm.addView(mainLayout, windowParams);
            }
        } catch(Exception e) {
            // Failures are only logged, and the caller gets no signal that the overlay did not
            // appear.
            LogUtil.e("NoMusicPlayersAvailablePopView", e.toString());
        }
    }

    public void removeViewFromWindowManager() {
        try {
            // Only a VISIBLE overlay is treated as attached, so repeated calls after the first
            // removal do nothing.
            if(mainLayout.getVisibility() == View.VISIBLE) {
                mainLayout.setVisibility(View.GONE);
                wm.removeView(mainLayout);

                // The ImageView is cleared before the bitmap is recycled, so it never holds or
                // draws a recycled bitmap.
                charaImage.setImageDrawable(null);
                if(charaBitmap != null){
                    charaBitmap.recycle();
                    charaBitmap = null;
                }
            }
        } catch(Exception e) {
            LogUtil.e("NoMusicPlayersAvailablePopView", e.toString());
        }
    }
}

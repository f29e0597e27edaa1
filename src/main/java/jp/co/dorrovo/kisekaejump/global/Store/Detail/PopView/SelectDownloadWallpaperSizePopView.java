/*
 * Builds a full-screen, half-dimmed popup that offers two wallpaper save sizes and a back button,
 * and shows or removes it through the WindowManager. The constructor inflates a dialog layout and
 * restyles it. It then adds a FrameLayout whose sample images, buttons and icons are placed by
 * hand. It needs an Activity context because of the inflater cast. Callers then call
 * setViewToWindowManager. Each button sends a code to the OnSelectSizeListener and then removes
 * the popup itself, so the caller needs no separate dismiss call.
 */
package jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class SelectDownloadWallpaperSizePopView {

    /**
     * Receives the user's choice: 4 from the 1080×1920 button, 8 from the 1125×2436 button and -1
     * from the back button.
     */
    public interface OnSelectSizeListener {
        void Result(int selectResult);
    }

    /**
     * Taken from the context in the constructor and used by both add and remove, so the popup must
     * be removed through the same instance that added it.
     */
    private WindowManager wm;
    private WindowManager.LayoutParams windowParams;
    /**
     * Root view passed to the WindowManager; the inflated dialog is its only child.
     */
    private FrameLayout mainLayout;
    /**
     * May be null; every click handler checks it before calling.
     */
    private OnSelectSizeListener onSelectSizeListener;

    /**
     * Only builds views and window parameters; nothing appears until setViewToWindowManager is
     * called.
     */
    public SelectDownloadWallpaperSizePopView(Context context, OnSelectSizeListener listener) {
        LinearLayout innerLayout;
        FrameLayout.LayoutParams frameLayoutParams;
        LinearLayout.LayoutParams linearLayoutParams;
        RelativeLayout.LayoutParams relativeLayoutParams;

        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        this.onSelectSizeListener = listener;

        mainLayout = new FrameLayout(context);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The cast to Activity means a non-Activity context fails here with ClassCastException.
        // Passing attachToRoot false gives the inflated view FrameLayout params from mainLayout,
        // and the view is then added explicitly.
        RelativeLayout layout = (RelativeLayout)((Activity)context).getLayoutInflater()
                .inflate(R.layout.app_awake_dialog, mainLayout, false);
        mainLayout.addView(layout);

        // layoutの変更
        LinearLayout popLayout = layout.findViewById(R.id.awake_dialog_poplayout);
        relativeLayoutParams = (RelativeLayout.LayoutParams)popLayout.getLayoutParams();
        int width = ImageUtil.dpToPx(context, 320);
        // Keeps the card within the screen by taking the smaller of 320dp in pixels and the
        // display width, so 960px against a 720px-wide display gives 720.
        width = (width < context.getResources().getDisplayMetrics().widthPixels) ? width : context.getResources().getDisplayMetrics().widthPixels;
        relativeLayoutParams.width = width;
        popLayout.setLayoutParams(relativeLayoutParams);

        RelativeLayout bgLayout = layout.findViewById(R.id.awake_dialog_layout);
        // Half-transparent black fills the area around the card.
        bgLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));

        // タイトルの変更
        TextView titleView = layout.findViewById(R.id.awake_dialog_title);
        titleView.setText(R.string.pop_download_wallpaper_title);
        titleView.setLineSpacing(0, 1.2f);
        titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);

        innerLayout = layout.findViewById(R.id.awake_dialog_message_layout);

        // 説明文の変更
        TextView descriptionView = innerLayout.findViewById(R.id.awake_dialog_text);
        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        descriptionView.setLayoutParams(linearLayoutParams);

        descriptionView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        descriptionView.setTextColor(Color.argb(255, 170, 170, 170));
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.5f);
        descriptionView.setText(R.string.pop_download_wallpaper_description_1);

        // サンプルとボタンのフレームレイアウト追加
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        frameLayout.setLayoutParams(frameLayoutParams);

        // 9:16サンプル
        ImageView sample9_16View = new ImageView(context);
        int sample9_16_height = ImageUtil.dpToPx(context, 120);
        sample9_16View.setBackgroundResource(R.drawable.sample_9_16);
        // ImageUtil derives the width from the 120dp height and the 300 by 534 pair, so the
        // preview keeps that proportion.
        int sample9_16_width = (int)ImageUtil.getWidthKeepAspectRatio(sample9_16_height, 300, 534);
        frameLayoutParams = new FrameLayout.LayoutParams(sample9_16_width, sample9_16_height);
        // Children of this FrameLayout are placed only by left and top margins. The sample starts
        // 10dp down and is 120dp tall, and the button below it starts at 140dp, so changing one
        // size means re-checking the others.
        frameLayoutParams.setMargins(ImageUtil.dpToPx(context, 54), ImageUtil.dpToPx(context, 10), 0, 0);
        sample9_16View.setLayoutParams(frameLayoutParams);
        frameLayout.addView(sample9_16View);

        // 保存ボタン9:16
        Button saveButton9_16 = new Button(context);
        frameLayoutParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 130), ImageUtil.dpToPx(context, 50));
        frameLayoutParams.setMargins(ImageUtil.dpToPx(context, 22), ImageUtil.dpToPx(context, 140), 0, 0);
        saveButton9_16.setLayoutParams(frameLayoutParams);
        saveButton9_16.setTypeface(descriptionView.getTypeface(), Typeface.BOLD);
        saveButton9_16.setTextColor(Color.WHITE);
        saveButton9_16.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        saveButton9_16.setText(context.getString(R.string.pop_download_wallpaper_button_description_1) + "\n1080×1920");
        saveButton9_16.setPadding(ImageUtil.dpToPx(context, 15), 0, 0, 0);
        saveButton9_16.setBackgroundResource(R.drawable.button_red02);
        // The touch listener only gives pressed feedback; the result is sent from the click
        // listener.
        saveButton9_16.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        saveButton9_16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSelectSizeListener != null) {
                    // The listener is told the result before the popup removes itself.
                    onSelectSizeListener.Result(4);
                }
                removeViewFromWindowManager();
            }
        });
        frameLayout.addView(saveButton9_16);

        // ダウンロードアイコン9:16
        ImageView overlayDlIcon9_16 = new ImageView(context);
        overlayDlIcon9_16.setBackgroundResource(R.drawable.dl_icon);
        frameLayoutParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 14), ImageUtil.dpToPx(context, 20));
        // Added after the button so that it draws on top of it. The left margin of 43dp lies
        // inside the button, which spans 22 to 152dp. The top margin of 154dp roughly centres the
        // 20dp icon in the 50dp button that starts at 140dp.
        frameLayoutParams.setMargins(ImageUtil.dpToPx(context, 43), ImageUtil.dpToPx(context, 154), 0, 0);
        overlayDlIcon9_16.setLayoutParams(frameLayoutParams);
        frameLayout.addView(overlayDlIcon9_16);

        // 1:2サンプル
        ImageView sample1_2View = new ImageView(context);
        int sample1_2_height = ImageUtil.dpToPx(context, 120);
        sample1_2View.setBackgroundResource(R.drawable.sample_1_2);
        int sample1_2_width = (int)ImageUtil.getWidthKeepAspectRatio(sample1_2_height, 300, 534);
        frameLayoutParams = new FrameLayout.LayoutParams(sample1_2_width, sample1_2_height);
        // A left margin of 200dp puts the second sample beside the first; the second button below
        // it starts at 170dp.
        frameLayoutParams.setMargins(ImageUtil.dpToPx(context, 200), ImageUtil.dpToPx(context, 10), 0, 0);
        sample1_2View.setLayoutParams(frameLayoutParams);
        frameLayout.addView(sample1_2View);

        // 保存ボタン1:2
        Button saveButton1_2 = new Button(context);
        frameLayoutParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 130), ImageUtil.dpToPx(context, 50));
        frameLayoutParams.setMargins(ImageUtil.dpToPx(context, 170), ImageUtil.dpToPx(context, 140), 0, 0);
        saveButton1_2.setLayoutParams(frameLayoutParams);
        saveButton1_2.setTypeface(descriptionView.getTypeface(), Typeface.BOLD);
        saveButton1_2.setTextColor(Color.WHITE);
        saveButton1_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        saveButton1_2.setText(context.getString(R.string.pop_download_wallpaper_button_description_1) + "\n1125×2436");
        saveButton1_2.setPadding(ImageUtil.dpToPx(context, 15), 0, 0, 0);
        saveButton1_2.setBackgroundResource(R.drawable.button_red02);
        saveButton1_2.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        saveButton1_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSelectSizeListener != null) {
                    onSelectSizeListener.Result(8);
                }
                removeViewFromWindowManager();
            }
        });
        frameLayout.addView(saveButton1_2);

        // ダウンロードアイコン1:2
        ImageView overlayDlIcon1_2 = new ImageView(context);
        overlayDlIcon1_2.setBackgroundResource(R.drawable.dl_icon);
        frameLayoutParams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 14), ImageUtil.dpToPx(context, 20));
        // The left margin of 191dp is 21dp into this button, the same offset the first icon has
        // from its button at 22dp.
        frameLayoutParams.setMargins(ImageUtil.dpToPx(context, 191), ImageUtil.dpToPx(context, 154), 0, 0);
        overlayDlIcon1_2.setLayoutParams(frameLayoutParams);
        frameLayout.addView(overlayDlIcon1_2);

        // The whole frame goes into the dialog's message layout, below the description text.
        innerLayout.addView(frameLayout);

        // キャンセルボタンの変更
        Button closeButton = popLayout.findViewById(R.id.awake_dialog_Button);
        closeButton.setBackgroundResource(R.drawable.button_gray);
        linearLayoutParams = (LinearLayout.LayoutParams)closeButton.getLayoutParams();
        // Edits the button's existing LinearLayout params, so the button must stay a direct child
        // of a LinearLayout in the inflated layout.
        linearLayoutParams.width = ImageUtil.dpToPx(context, 280);
        linearLayoutParams.height = ImageUtil.dpToPx(context, 38);
        linearLayoutParams.setMargins(0, 0, 0, ImageUtil.dpToPx(context, 15));
        closeButton.setLayoutParams(linearLayoutParams);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        closeButton.setText(R.string.word_back);
        closeButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSelectSizeListener != null) {
                    onSelectSizeListener.Result(-1);
                }
                removeViewFromWindowManager();
            }
        });

        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // No window type or flags are set, so their defaults apply; TRANSLUCENT lets the
        // half-transparent background show the content behind it.
        windowParams.format = PixelFormat.TRANSLUCENT;
    }

    public void setViewToWindowManager() {
        try {
            // Adding the same view a second time throws inside WindowManager; the error is logged
            // here and not rethrown.
            wm.addView(mainLayout, windowParams);
        } catch (Exception e) {
            LogUtil.e("SelectDownloadWallpaperSizePopView", e.toString());
        }
    }

    /**
     * Each button calls this. If removal fails, for example because the view is not attached, the
     * error is only logged, so a repeated call just writes another log line.
     */
    public void removeViewFromWindowManager() {
        try {
            wm.removeView(mainLayout);
        } catch (Exception e) {
            LogUtil.e("SelectDownloadWallpaperSizePopView", e.toString());
        }
    }
}

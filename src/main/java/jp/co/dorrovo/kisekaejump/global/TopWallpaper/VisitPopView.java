/*
 * Builds a full-screen popup in code and shows it straight through the WindowManager instead of
 * through an activity layout. The constructor builds the whole view tree and then calls
 * setTextViewColor to fill the texts. The tree is a half-transparent black backdrop with a fixed
 * 345×510 dp panel centred on it. The panel holds a close button and a vertical column of title,
 * subtitle, body text, a loaded image, a download button and a note. Callers show the popup with
 * setViewToWindowManager. The close button and the download button both take it down through
 * removeViewFromWindowManager; the download button first starts DownloadWallActivity with the same
 * name.
 */
package jp.co.dorrovo.kisekaejump.global.TopWallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdExtraImg;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;

/**
 * ONEPIECEクロス 訪問用ポップアップビュー
 */
public class VisitPopView {

    /**
     * Root view that is added to and removed from the WindowManager; it fills the window and holds
     * both the backdrop and the centred panel.
     */
    private FrameLayout mainLayout;
    /**
     * Window parameters built at the end of the constructor and passed to addView: centred, full
     * width and height, translucent pixel format.
     */
    private WindowManager.LayoutParams windowParams;
    private WindowManager wm;
    /**
     * These text views are created in the constructor and get their text only in setTextViewColor,
     * so that method needs all four to exist first.
     */
    private TextView title;
    private TextView subTitle;
    private TextView comment;
    private TextView annotationText;

    /**
     * Constructor
     * @param context 親Context
     * @param name cross時のネーム
     */
    public VisitPopView(final Context context, final String name) {
        // Kept so that adding and removing go through the same WindowManager the view was attached
        // to.
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Converted once and reused for both the panel and the inner column so the two share one
        // size; the int casts later drop any pixel fraction.
        float popupWidth = ImageUtil.dpToPx(context, 345);
        float popupHeight = ImageUtil.dpToPx(context, 510);

        // 裏背景用のレイアウト
        mainLayout = new FrameLayout(context);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View wrap = new View(context);
        // Black at alpha 128 of 255, about half opacity, stretched over the whole window behind
        // the panel; the TRANSLUCENT window format set below lets the screen underneath show
        // through.
        wrap.setBackgroundColor(Color.argb(128,0,0,0));
        wrap.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.addView(wrap);

        FrameLayout contentLayout = new FrameLayout(context);
        FrameLayout.LayoutParams lpContentLayout = new FrameLayout.LayoutParams((int)popupWidth, (int)popupHeight);
        lpContentLayout.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(lpContentLayout);

        // closeボタン
        Button closeButton = new Button(context);
        closeButton.setBackgroundResource(R.drawable.introduction_close);
        // A 24 dp square pinned to the panel's top end corner, 20 dp down and 24 dp in from the
        // end edge.
        FrameLayout.LayoutParams lpCloseButton = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 24), ImageUtil.dpToPx(context, 24));
        lpCloseButton.gravity = Gravity.END;
        lpCloseButton.setMargins(0, ImageUtil.dpToPx(context, 20), ImageUtil.dpToPx(context, 24), 0);
        closeButton.setLayoutParams(lpCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only detaches the root view and resets nothing, so the same instance can
                // be shown again with setViewToWindowManager.
                removeViewFromWindowManager();
            }
        });
        closeButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
        contentLayout.addView(closeButton);

        // 表示するビューを一つのViewGroupにまとめる
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams lpLayout = new FrameLayout.LayoutParams((int)popupWidth, (int)popupHeight);
        lpLayout.gravity = Gravity.CENTER;
        // The 38 dp top margin moves the column's first line down from the panel's top edge, where
        // the close button sits.
        lpLayout.setMargins(0, ImageUtil.dpToPx(context, 38), 0, 0);
        layout.setLayoutParams(lpLayout);
        // The background image covers the whole 345×510 dp panel, behind both the close button and
        // the column.
        contentLayout.setBackgroundResource(R.drawable.bgimage);

        // タイトル
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // One LayoutParams instance is shared by the title and the subtitle: full width, wrapped
        // height, centred; changing it would affect both.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        title.setLayoutParams(lp);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        // サブタイトル
        subTitle = new TextView(context);
        subTitle.setTextColor(Color.BLACK);
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f);
        subTitle.setTypeface(subTitle.getTypeface(), Typeface.BOLD);
        subTitle.setLayoutParams(lp);
        subTitle.setGravity(Gravity.CENTER);
        layout.addView(subTitle);

        // テキスト本文
        comment = new TextView(context);
        comment.setTextColor(Color.WHITE);
        comment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.5f);
        // 25 dp side padding keeps the body text inside the panel, with 7 dp above and 15 dp
        // before the image.
        comment.setPadding(ImageUtil.dpToPx(context, 25), ImageUtil.dpToPx(context, 7), ImageUtil.dpToPx(context, 25), ImageUtil.dpToPx(context, 15));
        layout.addView(comment);

        // イメージ画像
        CachedImageView cachedImageView = new CachedImageView(context);
        LinearLayout.LayoutParams objLayoutParam2 = new LinearLayout.LayoutParams(ImageUtil.dpToPx(context, 280), ImageUtil.dpToPx(context, 230));
        objLayoutParam2.gravity = Gravity.CENTER_HORIZONTAL;
        objLayoutParam2.setMargins(0,0,ImageUtil.dpToPx(context, 2),0);
        cachedImageView.setLayoutParams(objLayoutParam2);
        // Request object for the image: the popup's name, the constant 2 and the current user's
        // resolution id are set on it, and it is handed to CachedImageView together with the key
        // string.
        CmdExtraImg cmd = new CmdExtraImg();
        cmd.setParam(name , 2, UserData.getInstance().resolutionId);
        cachedImageView.setUrl("gazouextra2", cmd);
        cachedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(cachedImageView);

        // ダウンロードボタン
        Button getButton = new Button(context);
        getButton.setBackgroundResource(R.drawable.button_red);
        getButton.setText("特製壁紙をGET!");
        getButton.setTextColor(Color.WHITE);
        getButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        getButton.setTypeface(getButton.getTypeface(), Typeface.BOLD);
        getButton.setPadding(0, 0, 0, ImageUtil.dpToPx(context, 1));
        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // transition setting
                Intent intent = new Intent(context.getApplicationContext(),
                        DownloadWallActivity.class);
                // The same name that selected the image is passed on as the "name" extra for
                // DownloadWallActivity.
                intent.putExtra("name", name);
                // The context must be an Activity, because it is cast on the next line; a
                // ClassCastException there would end the click before the popup is removed.
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                removeViewFromWindowManager();
            }
        });
        getButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
        // A 180×35 dp button centred horizontally, 15 dp below the image.
        LinearLayout.LayoutParams lpGetButton = new LinearLayout.LayoutParams(ImageUtil.dpToPx(context, 180), ImageUtil.dpToPx(context, 35));
        lpGetButton.setMargins(0, ImageUtil.dpToPx(context, 15), 0, 0);
        lpGetButton.gravity = Gravity.CENTER_HORIZONTAL;
        getButton.setLayoutParams(lpGetButton);
        layout.addView(getButton);

        // 注釈
        annotationText = new TextView(context);
        annotationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        annotationText.setTypeface(annotationText.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams lpAnnotationText = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpAnnotationText.gravity = Gravity.CENTER_HORIZONTAL;
        lpAnnotationText.setMargins(0, ImageUtil.dpToPx(context, 1), 0, 0);
        annotationText.setLayoutParams(lpAnnotationText);
        layout.addView(annotationText);

        // Must run after all four text views exist, since it writes into each of them.
        setTextViewColor();

        contentLayout.addView(layout);
        mainLayout.addView(contentLayout);

        // Only position, gravity, size and format are set here, so every other window setting
        // keeps the WindowManager.LayoutParams default; MATCH_PARENT on both axes makes the
        // backdrop cover the whole window.
        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.TRANSLUCENT;
    }

    /**
     * 文字の色や影、文字の間隔を指定
     */
    private void setTextViewColor() {
        // タイトル
        SpannableString titleSpannableString = new SpannableString("Android版アプリ リリース記念!!");
        // The whole title gets one light colour, and a half-transparent shadow offset 4 px right
        // and down.
        titleSpannableString.setSpan(new ForegroundColorSpan(Color.rgb(204, 255, 255)), 0, titleSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(titleSpannableString);
        title.setShadowLayer(1.5f, 4.0f, 4.0f, Color.argb(128,0,0,0));

        // サブタイトル
        SpannableString subTitleSpannableString = new SpannableString("尾田栄一郎先生のお祝い色紙大公開!!");
        // Offsets 8 to 13 (end exclusive) colour only part of the subtitle; they are character
        // indices into the literal above and must move with any change to that text.
        subTitleSpannableString.setSpan(new ForegroundColorSpan(Color.rgb(231, 32, 101)), 8, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        subTitle.setText(subTitleSpannableString);

        // 本文
        SpannableString commentSpannableString = new SpannableString("Android版アプリのスタートを記念して、｢ONE PIECE」尾田栄一郎先生からのお祝い色紙が到着!!　今回は特別に、このチョッパーイラストの特製壁紙を、月額コース登録ユーザーに期間限定でプレゼント!!" +
                " 超レアなお宝壁紙を今すぐGETしようッ♪");
        // Three coloured ranges given as end-exclusive character indices into the concatenated
        // body text; editing the text shifts what they cover.
        commentSpannableString.setSpan(new ForegroundColorSpan(Color.rgb(255, 153, 204)), 63, 72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commentSpannableString.setSpan(new ForegroundColorSpan(Color.YELLOW), 79, 90, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commentSpannableString.setSpan(new ForegroundColorSpan(Color.YELLOW), 91, 103, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        comment.setText(commentSpannableString);
        comment.setShadowLayer(1.5f, 4.0f, 4.0f, Color.argb(128,0,0,0));

        // 注釈
        SpannableString spannableString = new SpannableString("※ダウンロード期間は10/31(火)まで！");
        // The whole note is coloured red.
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        annotationText.setText(spannableString);
    }

    /**
     * WindowManagerへViewを加える
     */
    public void setViewToWindowManager(){
        try {
            // If the view is already attached, addView throws; the exception is only printed, so a
            // second call without a removal shows nothing new.
            wm.addView(mainLayout, windowParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * WindowManagerからViewをはずす
     */
    public void removeViewFromWindowManager(){
        try {
            // If the view is not attached, removeView throws; the exception is only printed, so a
            // repeated close has no other effect.
            wm.removeView(mainLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

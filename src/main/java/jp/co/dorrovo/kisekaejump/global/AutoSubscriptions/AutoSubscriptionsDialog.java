/*
 * Builds a full-screen subscription prompt entirely in code and attaches it directly to the
 * WindowManager instead of to an activity layout. The constructor assembles a dimmed backdrop and
 * a centered, rounded white card that holds a title bar, an icon, two description lines and two
 * buttons. Everything is placed with absolute dp sizes and margins inside FrameLayouts. Callers
 * show the prompt with setViewToWindowManager and hide it with removeViewFromWindowManager, which
 * the "not now" button also calls. The "find out more" button is exposed through the public
 * subscription field so that callers can attach its click action. Add and remove both catch any
 * exception and log it.
 */
package jp.co.dorrovo.kisekaejump.global.AutoSubscriptions;

import android.content.Context;
import android.content.res.Resources;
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
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

/**
 * 定期購読のポップアップ
 */
public class AutoSubscriptionsDialog {

    private static final String TAG = "Kise_AutoSubscriptions";
    /**
     * layout is the single root that is added to and removed from the window, so the same instance
     * is reused each time the prompt is shown.
     */
    private FrameLayout layout;
    private WindowManager wm;
    private WindowManager.LayoutParams windowParams;
    /**
     * The constructor gives this button only touch feedback and no click handler, so its action
     * must be set by the caller.
     */
    public Button subscription;

    public AutoSubscriptionsDialog(Context context){

        //--------------------------------------
        // WindowMangagerの取得
        //--------------------------------------
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        //--------------------------------------
        // FrameLayoutの作成
        //--------------------------------------
        layout = new FrameLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        //--------------------------------------
        // WindowManagerのレイアウトの作成
        //--------------------------------------
        windowParams = new WindowManager.LayoutParams();
        // The window is positioned at the origin and is MATCH_PARENT in both directions, so the
        // dim layer covers the whole window. The TRANSLUCENT format lets the half-transparent
        // backdrop show the screen underneath.
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.TRANSLUCENT;

        //--------------------------------------
        // 背景の作成　背景を暗くする
        //--------------------------------------
        View background = new View(context);
        // An alpha of 128 out of 255 gives roughly 50% black over the screen behind.
        background.setBackgroundColor(Color.argb(128, 0, 0, 0));
        background.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // FrameLayout draws its children in the order they were added, so the backdrop goes in
        // first and stays beneath the card.
        layout.addView(background);

        //--------------------------------------
        // 角丸設定
        //--------------------------------------
        RoundedFrameLayout base = new RoundedFrameLayout(context);
        // Child views are clipped to this radius, which is converted from 5dp to pixels.
        base.setCornerRadius(ImageUtil.dpToPx(context, 5));

        //--------------------------------------
        //  表示サイズの指定
        //--------------------------------------
        int width = ImageUtil.dpToPx(context, 280);
        Resources r = context.getResources();
        // The card height comes from an integer resource, and the two button top margins also come
        // from resources, so those values must stay within this height to remain visible.
        int height = ImageUtil.dpToPx(context, r.getInteger(R.integer.pop_subscribe_height));

        //--------------------------------------
        //  baseのレイアウトを作成
        //--------------------------------------
        FrameLayout.LayoutParams baseParams = new FrameLayout.LayoutParams(width, height);
        baseParams.gravity = Gravity.CENTER;
        base.setLayoutParams(baseParams);
        layout.addView(base);

        //--------------------------------------
        //  背景の作成
        //--------------------------------------
        View baseBackground = new View(context);
        // The white fill is the card's first child, so every later element draws on top of it.
        baseBackground.setBackgroundColor(Color.WHITE);
        baseBackground.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        base.addView(baseBackground);

        //--------------------------------------
        //  タイトル表示
        //--------------------------------------
        // 前景部分の作成
        TextView title = new TextView(context);

        // レイアウトの設定
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context, 280), ImageUtil.dpToPx(context, 50));

        // With zero margins and a 280dp width, the title bar spans the full card width at its top
        // edge.
        textParams.setMargins(
                ImageUtil.dpToPx(context, 0),
                ImageUtil.dpToPx(context, 0),
                ImageUtil.dpToPx(context, 0),
                ImageUtil.dpToPx(context, 0));

        title.setLayoutParams(textParams);

        // 前景の設定
        title.setText(R.string.pop_subscribe_title);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(Color.argb(255, 255, 132, 142));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        base.addView(title);

        //--------------------------------------
        //  アイコン表示
        //--------------------------------------
        // 前景部分の作成
        ImageView point = new ImageView(context);

        // レイアウトの設定
        FrameLayout.LayoutParams pointParams = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context, 50), ImageUtil.dpToPx(context, 50));

        // The 50dp icon is centered horizontally: 115 + 25 = 140, which is half of 280. The top
        // margin of 54 leaves 4dp below the 50dp title bar.
        pointParams.setMargins(
                ImageUtil.dpToPx(context, 115),
                ImageUtil.dpToPx(context, 54),
                ImageUtil.dpToPx(context, 0),
                ImageUtil.dpToPx(context, 0));

        point.setLayoutParams(pointParams);

        // 前景の設定
        point.setBackgroundResource(R.drawable.icon_mypage);
        base.addView(point);

        //--------------------------------------
        //  詳細説明の表示
        //--------------------------------------
        // LinearLayoutの作成
        LinearLayout sub = new LinearLayout(context);
        FrameLayout.LayoutParams subParams = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context, 256),
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // 12 + 256 + 12 = 280 centers the text column on the card. The top margin of 106 places it
        // 2dp below the icon, which ends at 54 + 50 = 104.
        subParams.setMargins(
                ImageUtil.dpToPx(context, 12),
                ImageUtil.dpToPx(context, 106),
                ImageUtil.dpToPx(context, 0),
                ImageUtil.dpToPx(context, 0));

        sub.setLayoutParams(subParams);
        sub.setOrientation(LinearLayout.VERTICAL);
        base.addView(sub);

        // TextViewの作成
        TextView subText01 = new TextView(context);
        subText01.setText(context.getString(R.string.pop_subscribe_description_1));
        subText01.setTextColor(Color.BLACK);
        subText01.setLineSpacing(0, 1.2f);
        subText01.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // subText01 is added without params, so the vertical LinearLayout gives it full width and
        // wrapped height, and it sits above subText02.
        sub.addView(subText01);

        TextView subText02 = new TextView(context);
        subText02.setText(R.string.pop_subscribe_description_2);

        // TextViewのレイアウトの作成
        LinearLayout.LayoutParams textlayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // CENTER_HORIZONTAL on the container centers the WRAP_CONTENT subText02. The full-width
        // subText01 is not moved by it.
        sub.setGravity(Gravity.CENTER_HORIZONTAL);
        subText02.setLayoutParams(textlayout);

        // TextViewの設定
        subText02.setTextColor(Color.RED);
        subText02.setLineSpacing(0, 1.2f);
        subText02.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        sub.addView(subText02);


        //--------------------------------------
        //  "詳しく見る"ボタン
        //--------------------------------------
        this.subscription = new Button(context);

        // コンテンツの配置
        FrameLayout.LayoutParams findOutMore = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context,200),
                ImageUtil.dpToPx(context,32));
        // A left margin of 40 with a 200dp width leaves 40dp on each side of the 280dp card. The
        // vertical position comes from a resource value.
        findOutMore.setMargins(
                ImageUtil.dpToPx(context, 40),
                ImageUtil.dpToPx(context, r.getInteger(R.integer.pop_subscribe_button_subscription_top)),
                ImageUtil.dpToPx(context, 0),
                ImageUtil.dpToPx(context, 0));
        this.subscription.setLayoutParams(findOutMore);

        // データ配置
        this.subscription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // The button borrows subText02's typeface and applies bold on top of it.
        this.subscription.setTypeface(subText02.getTypeface(), Typeface.BOLD);
        // Zero padding keeps the 17sp label from being clipped inside the 32dp button height.
        this.subscription.setPadding(0, 0, 0, 0);
        this.subscription.setBackgroundResource(R.drawable.button_green);
        this.subscription.setText(R.string.pop_subscribe_button_find_out_more);
        this.subscription.setTextColor(Color.WHITE);
        this.subscription.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        base.addView(this.subscription);

        //--------------------------------------
        //  "今はしない"ボタン
        //--------------------------------------
        final Button notnow = new Button(context);

        // コンテンツの配置
        FrameLayout.LayoutParams notnowParams = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context,200),
                ImageUtil.dpToPx(context,32));
        // Uses the same horizontal centering as the subscription button, with its own top margin
        // taken from a separate resource.
        notnowParams.setMargins(
                ImageUtil.dpToPx(context, 40),
                ImageUtil.dpToPx(context, r.getInteger(R.integer.pop_subscribe_button_notnow_top)),
                ImageUtil.dpToPx(context, 0),
                ImageUtil.dpToPx(context, 0));
        notnow.setLayoutParams(notnowParams);

        // データ配置
        notnow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        notnow.setTypeface(subText02.getTypeface(), Typeface.BOLD);
        notnow.setPadding(0, 0, 0, 0);
        notnow.setBackgroundResource(R.drawable.button_gray);
        notnow.setText(R.string.pop_subscribe_bututon_notnow);
        notnow.setTextColor(Color.WHITE);
        notnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing detaches the overlay but keeps it built, so setViewToWindowManager
                // can show the same instance again.
                removeViewFromWindowManager();
            }
        });
        notnow.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        base.addView(notnow);
    }

    /**
     *  WindowManagerに登録
     */
    public void setViewToWindowManager()
    {
        try{
            // Adding a view that is already attached makes WindowManager throw. That exception is
            // caught here and logged, and the prompt stays as it was.
            wm.addView(layout, windowParams);
        }catch(Exception e)
        {
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * WindowManagerから削除
     */
    public void removeViewFromWindowManager()
    {
        try{
            // Removing a view that is not attached makes WindowManager throw. That exception is
            // caught and logged, so a second dismiss has no other effect.
            wm.removeView(layout);
        }catch(Exception e)
        {
            LogUtil.e(TAG, e.toString());
        }
    }
}

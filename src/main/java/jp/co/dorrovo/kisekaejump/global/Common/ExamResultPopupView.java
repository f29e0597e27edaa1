/*
 * Builds a full-screen, half-dimmed overlay that shows an exam result card and attaches it
 * directly to the WindowManager. The constructor prepares the window settings, rounds the score
 * down to a multiple of ten capped at 100, and stores the stamp count. It then calls setLayout,
 * which sizes the card from the screen width and picks one of four content builders by score band.
 * Each builder stacks a score image, a comment image and four centered text lines onto the shared
 * card container, scaling every size with the shared sizeRate. Nothing appears until
 * setViewToWindowManager is called, and removeViewFromWindowManager takes it down again, either
 * from the caller's OK listener or from the default one.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

/**
 * テスト結果のポップアップ、インスタンスで処理
 */
public class ExamResultPopupView {

    /**
     * Log tag used only when adding or removing the overlay window fails.
     */
    private static final String TAG = "Kise_ExamResultPop";

    /**
     * Score after rounding down to a multiple of ten and capping at 100; setLayout and the
     * builders read this field, not the constructor argument, to choose the band and the score
     * image.
     */
    private int score;
    /**
     * Stamp count, shown only on the full-score layout, where it is colored pink; the other three
     * builders ignore it.
     */
    private int stampNum;
    /**
     * Factor from the 280-unit design width to real pixels, set by setLayout before any builder
     * runs; every size, margin and font in the card is a design value times this factor.
     */
    private float sizeRate;

    /**
     * Score images indexed by score / 10, so index 0 is 0 points and index 10 is 100 points; the
     * band builders only reach indices 0 to 9, because a full score goes to setFirstPassExamView,
     * which names its image directly.
     */
    private int[] resourceIds = {
            R.drawable.exam_0,
            R.drawable.exam_10,
            R.drawable.exam_20,
            R.drawable.exam_30,
            R.drawable.exam_40,
            R.drawable.exam_50,
            R.drawable.exam_60,
            R.drawable.exam_70,
            R.drawable.exam_80,
            R.drawable.exam_90,
            R.drawable.exam_100
    };

    /**
     * Vertical gaps in design units above the second, third and fourth text lines: the two small
     * gaps pair the first two lines and the last two, and the larger one separates the pairs.
     */
    private final static int LABEL_MERGINY1 = 2;
    private final static int LABEL_MERGINY2 = 8;
    private final static int LABEL_MERGINY3 = 2;
    /**
     * Text size in design units; it is multiplied by sizeRate and applied in pixels, so text
     * scales with the card rather than with the user's font-size setting.
     */
    private final static int FONT_SIZE = 14;

    private WindowManager wm;
    /**
     * Full-screen root handed to the WindowManager; it holds the dim backdrop and the card.
     */
    private FrameLayout layout;
    /**
     * The card itself, a RoundedFrameLayout centered in the root; setLayout clears and refills it.
     */
    private FrameLayout viewLayout;
    /**
     * Window settings built once here and reused by setViewToWindowManager on every show.
     */
    private WindowManager.LayoutParams windowParams;


    /**
     * コンストラクタ
     */
    public ExamResultPopupView (Context context, int score, int stampNum, OnClickListener listener) {
        // Only the WindowManager is kept from the context; view building gets the context passed
        // on to setLayout.
        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        /* 表示のプロパティを設定 */
        layout = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        // The window starts at the origin and fills the screen, so the dim backdrop covers
        // everything behind the card.
        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        //透過させる設定
        windowParams.format = PixelFormat.TRANSLUCENT;

        // 点数を10点単位に切り捨て（上限100点）
        this.score = (score/10)*10;
        // Integer division does the rounding: 87 becomes 80 and 100 stays 100, while 125 becomes
        // 120 and is then clamped to 100 here.
        if (this.score > 100) {
            this.score = 100;
        }

        this.stampNum = stampNum;

        /* 背景を設定 */
        View view = new View(context);
        // Half-transparent black backdrop; it is added to the root before the card, so it is drawn
        // beneath it.
        view.setBackgroundColor(Color.argb(128, 0, 0, 0));
        LayoutParams layoutParams2 = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams2);
        layout.addView(view);

        // The card, score and stampNum must all be ready before setLayout runs, because setLayout
        // clears and fills viewLayout and its builders read those fields.
        viewLayout = new RoundedFrameLayout(context);
        layout.addView(viewLayout);
        setLayout(context, listener);
    }


    /**
     * Rebuilds the card for the current screen width: it computes sizeRate and the card size, adds
     * the note background and the OK button, then delegates to one band builder. It first clears
     * the card, so calling it again does not pile up duplicate children.
     */
    public void setLayout(Context context, OnClickListener listener) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // ビューを消す
        viewLayout.removeAllViewsInLayout();

        // 横幅は画面幅の75%
        int width = (int) (metrics.widthPixels*0.75f);

        // 基準幅280に合わせて倍率を計算
        sizeRate = (float)width / 280f;
        // 基準の高さは406
        int height = (int) (sizeRate*406);

        // Example: on a 1080 px wide screen the card is 810 px wide, sizeRate is 810 / 280 ≈
        // 2.893, and the height is (int)(2.893 × 406) = 1174 px, so the card keeps its 280:406
        // proportions whatever the width.
        FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(width, height);
        // Centered both ways in the full-screen root.
        viewLayoutParams.gravity = Gravity.CENTER;
        viewLayout.setLayoutParams(viewLayoutParams);

        // 背景
        ImageView background = new ImageView(context);
        // The note image stretches over the whole card and is added first, so the button and
        // result views draw on top of it.
        background.setImageResource(R.drawable.note_s);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        background.setLayoutParams(layoutParams2);
        viewLayout.addView(background);

        // Okボタン
        Button btn = new Button(context);
        btn.setBackgroundResource(R.drawable.ok_button);

        // With sizeRate ≈ 2.893 the button is 665 × 121 px and sits 986 px from the card top,
        // which puts its bottom at 1107 px, inside the 1174 px card.
        int okBtnWidth = (int)(230f*sizeRate);
        int okBtnHeight = (int)(42f*sizeRate);

        FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(okBtnWidth, okBtnHeight);
        okParams.gravity = Gravity.CENTER_HORIZONTAL;
        okParams.setMargins(0, (int)(341*sizeRate), 0, 0);

        btn.setLayoutParams(okParams);

        // ボタンの動作は引数で受け取る
        if (listener != null) {
            // With a caller-supplied listener the button does not close the popup itself; the
            // caller has to call removeViewFromWindowManager when it is done.
            btn.setOnClickListener(listener);

        } else {
            // もし引数でlistenerがnullだったら、自分のwindowを消す
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeViewFromWindowManager();
                }
            });
        }

        // Added after the background so it draws above it; views the builders add later draw over
        // it wherever they overlap.
        viewLayout.addView(btn);

        // Bands by rounded score: exactly 100, then 70 to 90, then 40 to 60, then everything
        // lower. Example: a raw 87 was stored as 80 and lands in setFailExamView1, and a raw 35
        // was stored as 30 and lands in setFailExamView3.
        if (score == 100) {
            setFirstPassExamView(context);
        } else if (score >= 70) {
            setFailExamView1(context);
        } else if (score >= 40) {
            setFailExamView2(context);
        } else {
            setFailExamView3(context);
        }
    }

    /**
     * Full-score content: the 100-point image, the comment image, and four text lines, the second
     * of which carries stampNum in pink. It relies on sizeRate already being set by setLayout.
     */
    private void setFirstPassExamView(Context context) {
        ImageView sStamp1 = new ImageView(context);
        sStamp1.setImageResource(R.drawable.exam_100);
        sStamp1.setScaleType(ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams scoreParams1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int)(106*sizeRate));
        scoreParams1.gravity = Gravity.CENTER_HORIZONTAL;
        // The score image spans the card width and is 106 units tall, 14 units from the top; the
        // other builders use the same box.
        scoreParams1.setMargins(0, (int)(14*sizeRate), 0, 0);
        sStamp1.setLayoutParams(scoreParams1);
        viewLayout.addView(sStamp1);

        // 「大変」文字
        ImageView sStamp2 = new ImageView(context);
        sStamp2.setImageResource(R.drawable.taihen);
        FrameLayout.LayoutParams genkiParams = new FrameLayout.LayoutParams((int)(208*sizeRate), (int)(132*sizeRate));
        // The comment image box is 208 × 132 units, 108 units down and 70 units in; the other
        // bands use 60 and 68, which keeps the right edge within the 280-unit width (70 + 208 =
        // 278).
        genkiParams.setMargins((int)(70*sizeRate), (int)(108*sizeRate), 0, 0);
        sStamp2.setLayoutParams(genkiParams);
        viewLayout.addView(sStamp2);

        // その下のテキストビューのLinearLayout
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The text block starts 240 units down, just below the comment image (108 + 132 = 240),
        // and the vertical LinearLayout stacks the lines using their own top margins.
        layoutParams.setMargins(0, (int)(240*sizeRate), 0, 0);
        l.setLayoutParams(layoutParams);
        viewLayout.addView(l);

        // フォントサイズ。黒のメッセージ
        float fontSize = FONT_SIZE*sizeRate;

        TextView messageTv = new TextView(context);
        messageTv.setText("全問正解おめでとう！");
        // The size is given in pixels: with sizeRate ≈ 2.893 it comes to about 40.5 px.
        messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        messageTv.setLayoutParams(messageParams);
        l.addView(messageTv);

        // スタンプ数の部分だけピンクにする
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String str = "スタンプを ";

        // The trailing space belongs to the colored segment. Example: stampNum 3 builds 「スタンプを 3個
        // プレゼント♪」, with 「3個 」 in pink.
        String testStr = String.valueOf(stampNum) + "個 ";

        sb.append(str);
        SpannableString subStr = new SpannableString(testStr);

        // ピンクにしたいのはスタンプの数字のところ
        subStr.setSpan(new ForegroundColorSpan(Color.rgb(228, 0, 79)), 0, testStr.length(), 0);
        sb.append(subStr);
        sb.append("プレゼント♪");

        TextView interiorTv = new TextView(context);
        // The span stays in the text, and setTextColor below only sets the default color, so the
        // count stays pink while the rest is black.
        interiorTv.setText(sb);
        interiorTv.setTextColor(Color.BLACK);
        interiorTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        LinearLayout.LayoutParams interiorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        interiorParams.gravity = Gravity.CENTER_HORIZONTAL;
        interiorParams.setMargins(0, (int)(LABEL_MERGINY1*sizeRate), 0, 0);
        interiorTv.setLayoutParams(interiorParams);
        l.addView(interiorTv);

        TextView messageTv2 = new TextView(context);
        messageTv2.setText("OKをタップするとスタンプカードに");
        messageTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv2.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams2.gravity = Gravity.CENTER_HORIZONTAL;
        // The larger gap separates the stamp message pair from the instruction pair below it.
        messageParams2.setMargins(0, (int)(LABEL_MERGINY2*sizeRate), 0, 0);
        messageTv2.setLayoutParams(messageParams2);
        l.addView(messageTv2);

        TextView messageTv3 = new TextView(context);
        messageTv3.setText("スタンプが押されるよ♪");
        messageTv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv3.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams3.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams3.setMargins(0, (int)(LABEL_MERGINY3*sizeRate), 0, 0);
        messageTv3.setLayoutParams(messageParams3);
        l.addView(messageTv3);
    }

    /**
     * スコア帯が70～90
     * @param context
     */
    private void setFailExamView1(Context context) {
        // レギュラーのテスト結果
        ImageView sStamp1 = new ImageView(context);
        // Picks the score image by tens, so 80 maps to index 8. The zero check yields the same
        // index as score / 10, since 0 / 10 is also 0.
        int resourceId = resourceIds[score == 0 ? 0 : (score / 10)];
        // The score image is added only for a positive resource id; the comment image and the text
        // lines are added either way.
        if (resourceId > 0) {
            sStamp1.setImageResource(resourceId);
            sStamp1.setScaleType(ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams scoreParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int)(106*sizeRate));
            scoreParams.gravity = Gravity.CENTER_HORIZONTAL;
            scoreParams.setMargins(0, (int)(14*sizeRate), 0, 0);
            sStamp1.setLayoutParams(scoreParams);
            viewLayout.addView(sStamp1);
        }

        // 「おしい」文字
        ImageView sStamp2 = new ImageView(context);
        sStamp2.setImageResource(R.drawable.oshii);
        FrameLayout.LayoutParams oshiiParams = new FrameLayout.LayoutParams((int)(208*sizeRate), (int)(132*sizeRate));
        // Same box as the other bands, but 60 units in from the left.
        oshiiParams.setMargins((int)(60*sizeRate), (int)(108*sizeRate), 0, 0);
        sStamp2.setLayoutParams(oshiiParams);
        viewLayout.addView(sStamp2);

        // その下のテキストビューのLinearLayout
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, (int)(240*sizeRate), 0, 0);
        l.setLayoutParams(layoutParams);
        viewLayout.addView(l);

        // フォントサイズ。黒のメッセージ
        float fontSize = FONT_SIZE*sizeRate;

        TextView messageTv = new TextView(context);
        // All three non-full builders show these same four lines; they differ only in the comment
        // image and its left offset.
        messageTv.setText("解答を見直して、");
        messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        messageTv.setLayoutParams(messageParams);
        l.addView(messageTv);

        TextView interiorTv = new TextView(context);
        interiorTv.setText("またチャレンジしてみよう！");
        interiorTv.setTextColor(Color.BLACK);
        interiorTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        LinearLayout.LayoutParams interiorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        interiorParams.gravity = Gravity.CENTER_HORIZONTAL;
        interiorParams.setMargins(0, (int)(LABEL_MERGINY1*sizeRate), 0, 0);
        interiorTv.setLayoutParams(interiorParams);
        l.addView(interiorTv);

        TextView messageTv2 = new TextView(context);
        messageTv2.setText("OKをタップすると");
        messageTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv2.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams2.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams2.setMargins(0, (int)(LABEL_MERGINY2*sizeRate), 0, 0);
        messageTv2.setLayoutParams(messageParams2);
        l.addView(messageTv2);

        TextView messageTv3 = new TextView(context);
        messageTv3.setText("問題の一覧画面に戻るよ★");
        messageTv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv3.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams3.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams3.setMargins(0, (int)(LABEL_MERGINY3*sizeRate), 0, 0);
        messageTv3.setLayoutParams(messageParams3);
        l.addView(messageTv3);
    }

    /**
     * スコア帯が40～60
     * @param context
     */
    private void setFailExamView2(Context context) {
        // レギュラーのテスト結果
        ImageView sStamp1 = new ImageView(context);
        // Scores 40, 50 and 60 map to indices 4, 5 and 6.
        int resourceId = resourceIds[score == 0 ? 0 : (score / 10)];

        if (resourceId > 0) {
            sStamp1.setImageResource(resourceId);
            sStamp1.setScaleType(ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams scoreParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int)(106*sizeRate));
            scoreParams.gravity = Gravity.CENTER_HORIZONTAL;
            scoreParams.setMargins(0, (int)(14*sizeRate), 0, 0);
            sStamp1.setLayoutParams(scoreParams);
            viewLayout.addView(sStamp1);
        }

        // 「がんばり」文字
        ImageView sStamp2 = new ImageView(context);
        sStamp2.setImageResource(R.drawable.ganbari);
        FrameLayout.LayoutParams ganbariParams = new FrameLayout.LayoutParams((int)(208*sizeRate), (int)(132*sizeRate));
        // Offset of 68 units, the same box setFailExamView3 uses.
        ganbariParams.setMargins((int)(68*sizeRate), (int)(108*sizeRate), 0, 0);
        sStamp2.setLayoutParams(ganbariParams);
        viewLayout.addView(sStamp2);

        // その下のテキストビューのLinearLayout
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, (int)(240*sizeRate), 0, 0);
        l.setLayoutParams(layoutParams);
        viewLayout.addView(l);

        // フォントサイズ。黒のメッセージ
        float fontSize = FONT_SIZE*sizeRate;

        TextView messageTv = new TextView(context);
        messageTv.setText("解答を見直して、");
        messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        messageTv.setLayoutParams(messageParams);
        l.addView(messageTv);

        TextView interiorTv = new TextView(context);
        interiorTv.setText("またチャレンジしてみよう！");
        interiorTv.setTextColor(Color.BLACK);
        interiorTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        LinearLayout.LayoutParams interiorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        interiorParams.gravity = Gravity.CENTER_HORIZONTAL;
        interiorParams.setMargins(0, (int)(LABEL_MERGINY1*sizeRate), 0, 0);
        interiorTv.setLayoutParams(interiorParams);
        l.addView(interiorTv);

        TextView messageTv2 = new TextView(context);
        messageTv2.setText("OKをタップすると");
        messageTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv2.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams2.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams2.setMargins(0, (int)(LABEL_MERGINY2*sizeRate), 0, 0);
        messageTv2.setLayoutParams(messageParams2);
        l.addView(messageTv2);

        TextView messageTv3 = new TextView(context);
        messageTv3.setText("問題の一覧画面に戻るよ★");
        messageTv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv3.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams3.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams3.setMargins(0, (int)(LABEL_MERGINY3*sizeRate), 0, 0);
        messageTv3.setLayoutParams(messageParams3);
        l.addView(messageTv3);
    }

    /**
     * スコア帯が0～30
     * @param context
     */
    private void setFailExamView3(Context context) {
        // レギュラーのテスト結果
        ImageView sStamp1 = new ImageView(context);
        // Lowest band: scores 0, 10, 20 and 30 map to indices 0 to 3, and both sides of the
        // conditional give 0 for a score of 0.
        int resourceId = resourceIds[score == 0 ? 0 : (score / 10)];

        if (resourceId > 0) {
            sStamp1.setImageResource(resourceId);
            sStamp1.setScaleType(ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams scoreParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int)(106*sizeRate));
            scoreParams.gravity = Gravity.CENTER_HORIZONTAL;
            scoreParams.setMargins(0, (int)(14*sizeRate), 0, 0);
            sStamp1.setLayoutParams(scoreParams);
            viewLayout.addView(sStamp1);

        }

        // 「すごく」文字
        ImageView sStamp2 = new ImageView(context);
        sStamp2.setImageResource(R.drawable.sugoku);

        FrameLayout.LayoutParams ganbariParams = new FrameLayout.LayoutParams((int)(208*sizeRate), (int)(132*sizeRate));
        // Same position as setFailExamView2; only the image differs.
        ganbariParams.setMargins((int)(68*sizeRate), (int)(108*sizeRate), 0, 0);
        sStamp2.setLayoutParams(ganbariParams);

        viewLayout.addView(sStamp2);

        // その下のテキストビューのLinearLayout
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, (int)(240*sizeRate), 0, 0);
        l.setLayoutParams(layoutParams);
        viewLayout.addView(l);

        // フォントサイズ。黒のメッセージ
        float fontSize = FONT_SIZE*sizeRate;

        TextView messageTv = new TextView(context);
        messageTv.setText("解答を見直して、");
        messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        messageTv.setLayoutParams(messageParams);
        l.addView(messageTv);

        TextView interiorTv = new TextView(context);
        interiorTv.setText("またチャレンジしてみよう！");
        interiorTv.setTextColor(Color.BLACK);
        interiorTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        LinearLayout.LayoutParams interiorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        interiorParams.gravity = Gravity.CENTER_HORIZONTAL;
        interiorParams.setMargins(0, (int)(LABEL_MERGINY1*sizeRate), 0, 0);
        interiorTv.setLayoutParams(interiorParams);
        l.addView(interiorTv);

        TextView messageTv2 = new TextView(context);
        messageTv2.setText("OKをタップすると");
        messageTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv2.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams2.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams2.setMargins(0, (int)(LABEL_MERGINY2*sizeRate), 0, 0);
        messageTv2.setLayoutParams(messageParams2);
        l.addView(messageTv2);

        TextView messageTv3 = new TextView(context);
        messageTv3.setText("問題の一覧画面に戻るよ★");
        messageTv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        messageTv3.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams messageParams3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams3.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams3.setMargins(0, (int)(LABEL_MERGINY3*sizeRate), 0, 0);
        messageTv3.setLayoutParams(messageParams3);
        l.addView(messageTv3);
    }

    /**
     * Shows the overlay by adding the root with the prepared window settings. Any exception from
     * the WindowManager is logged and swallowed, so the caller gets no signal when nothing
     * appears.
     */
    public void setViewToWindowManager(){
        try{
            wm.addView(layout, windowParams);
        }catch (Exception e){
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Takes the overlay down. If the root is not attached, the WindowManager throws and the error
     * is only logged, so a second call just adds a log entry.
     */
    public void removeViewFromWindowManager(){
        try{
            wm.removeView(layout);
        }catch (Exception e){
            LogUtil.e(TAG, e.toString());
        }
    }

}

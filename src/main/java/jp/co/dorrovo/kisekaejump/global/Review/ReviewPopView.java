/*
 * Builds a full-screen overlay with a dimmed backdrop and a centered rounded card asking the user
 * to rate the app, with support, later and no-thanks buttons. The constructor only assembles the
 * hidden view tree. setViewToWindowManager attaches it to the WindowManager and
 * removeViewFromWindowManager detaches it, and the root's visibility doubles as the attached flag.
 * Each button writes an integer reviewStat (2 support, 3 later, 4 never) into the private
 * "DataSave" preferences, then detaches the overlay. ReviewUpdateTimer reads that same state and
 * shows this view while it is 1.
 */
package jp.co.dorrovo.kisekaejump.global.Review;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewsList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;
import jp.co.dorrovo.kisekaejump.global.Util.SocialShares;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one overlay view tree for its whole life, and the same instance can be attached and
 * detached repeatedly. The stored Context is used again in button handlers and in the asynchronous
 * network callback, so it must stay usable after the overlay is gone.
 */
public class ReviewPopView {
    private Context context;
    private FrameLayout layout;
    private WindowManager.LayoutParams windowParams;
    /**
     * Card size in pixels, 300 by 390 dp converted for the screen density. Every child below is
     * placed inside it by pixel margins measured from its top-left corner.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Kept as a field because the support button's touch handler fades it together with the
     * button.
     */
    private ImageView chopperImage;

    private WindowManager wm;

    public ReviewPopView(final Context context) {
        super();
        this.context = context;
        wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        //ルートレイアウト
        this.layout = new FrameLayout(context);
        // The root fills the window, so the dimmed backdrop covers the whole screen behind the
        // card.
        this.layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The overlay's window parameters give an origin at 0,0, full width and height, and a
        // translucent pixel format so the half-transparent backdrop blends with what lies beneath
        // the window.
        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        windowParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.TRANSLUCENT;

        //背景
        View bg = new View(context);
        bg.setBackgroundColor(Color.argb(128,0,0,0)); //半透明の黒
        bg.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(bg);

        //角丸レイアウト
        RoundedFrameLayout cushRoundedFrameLayout = new RoundedFrameLayout(context);
        cushRoundedFrameLayout.setCornerRadius(ImageUtil.dpToPx(context, 5));
        viewWidth = ImageUtil.dpToPx(context, 300);
        viewHeight = ImageUtil.dpToPx(context, 390);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        // Centering on both axes keeps the fixed-size card in the middle of the screen whatever
        // the screen size.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        cushRoundedFrameLayout.setLayoutParams(layoutParams);
        layout.addView(cushRoundedFrameLayout);

        //背景色
        View white = new View(context);
        white.setBackgroundColor(Color.WHITE);
        white.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Added first so it sits beneath every later child, since a FrameLayout draws its children
        // in the order they are added.
        cushRoundedFrameLayout.addView(white);

        //タイトル
        TextView titleTextView = new TextView(context);
        // The title band fills the top 60 dp of the card. The description starts at 68 dp, leaving
        // an 8 dp gap.
        FrameLayout.LayoutParams titleLP = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context, 300),
                ImageUtil.dpToPx(context, 60));
        titleLP.setMargins(ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0),
                ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        titleTextView.setLayoutParams(titleLP);
        titleTextView.setText(R.string.pop_your_support_title);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setBackgroundColor(Color.argb(255,255,132,142));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        cushRoundedFrameLayout.addView(titleTextView);

        //説明文
        TextView descTextView = new TextView(context);
        FrameLayout.LayoutParams descLP = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context, 300),
                ImageUtil.dpToPx(context, 103));
        descLP.setMargins(ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 68),
                ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        descTextView.setLayoutParams(descLP);
        final String poppingText = context.getString(R.string.pop_your_support_description_1);
        final String aStarText = context.getString(R.string.pop_your_support_key_five_star);
        // Only the first occurrence of the five-star key text inside the description is painted
        // orange. The key must occur in the description, because its index is used directly as the
        // span start.
        final int startPosition = poppingText.indexOf(aStarText);
        final SpannableString spannable2 = new SpannableString(poppingText);
        spannable2.setSpan(new ForegroundColorSpan(Color.argb(255,255,160,0)), startPosition, startPosition + aStarText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descTextView.setText(spannable2);
        descTextView.setTextColor(Color.BLACK);
        descTextView.setLineSpacing(0, 1.1f);
        descTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descTextView.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
        cushRoundedFrameLayout.addView(descTextView);

        //送るボタン
        Button supportButton = new Button(context);
        FrameLayout.LayoutParams supportLP = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context, 240),
                ImageUtil.dpToPx(context, 40));
        // All three buttons are 240 dp wide with a 30 dp left margin, which centers them in the
        // 300 dp card (30 + 240 + 30). They stack at tops of 209, 265 and 321 dp, each 40 dp tall
        // with a 16 dp gap.
        supportLP.setMargins(ImageUtil.dpToPx(context, 30), ImageUtil.dpToPx(context, 209),
                ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        supportButton.setLayoutParams(supportLP);
        supportButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Button text reuses the description's typeface, made bold.
        supportButton.setTypeface(descTextView.getTypeface(), Typeface.BOLD);
        supportButton.setPadding(0,0,0,0);
        supportButton.setBackgroundResource(R.drawable.button_red);
        supportButton.setText(R.string.pop_your_support_button_support_us);
        supportButton.setTextColor(Color.WHITE);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postReview();
                removeViewFromWindowManager();
            }
        });
        // While the button is pressed, this dims its background and the overlapping character
        // image together, and restores both on release or cancel. Returning false lets the event
        // continue, so the click listener still fires. The image field is assigned further down,
        // but this handler only runs on a touch after construction, when the field is already set.
        supportButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: { // タッチ
                        // The lighting filter scales each RGB channel by the multiply color's 80
                        // component and adds 128. The background alpha then drops from 255 to 80,
                        // giving a faded pressed look.
                        v.getBackground().setColorFilter(new LightingColorFilter(Color.argb(128,80,80,80), Color.argb(128,128,128,128)));
                        v.getBackground().setAlpha( 80 );
                        chopperImage.setAlpha(0.3f);
                        break;
                    }
                    case MotionEvent.ACTION_UP: // タッチ終了
                    case MotionEvent.ACTION_CANCEL: { // キャンセル
                        v.getBackground().setColorFilter(null);
                        v.getBackground().setAlpha( 255 );
                        chopperImage.setAlpha(1f);
                        break;
                    }
                }
                return false;
            }
        });
        cushRoundedFrameLayout.addView(supportButton);

        //チョッパーイメージ
        chopperImage = new ImageView(context);
        chopperImage.setImageResource(R.drawable.chopper_chibi);
        FrameLayout.LayoutParams chopperLP = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context, 67),
                ImageUtil.dpToPx(context, 91));
        // Placed 177 dp from the left and 163 dp from the top, so with its 91 dp height it reaches
        // 254 dp. That overlaps the support button's band at 209 to 249 dp, which is why that
        // button's handler also fades this image.
        chopperLP.setMargins(ImageUtil.dpToPx(context, 177), ImageUtil.dpToPx(context, 163),
                ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        chopperImage.setLayoutParams(chopperLP);
        cushRoundedFrameLayout.addView(chopperImage);

        //後でボタン
        Button laterButton = new Button(context);
        FrameLayout.LayoutParams laterLP = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context, 240),
                ImageUtil.dpToPx(context, 40));
        laterLP.setMargins(ImageUtil.dpToPx(context, 30), ImageUtil.dpToPx(context, 265),
                ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        laterButton.setLayoutParams(laterLP);
        laterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        laterButton.setTypeface(descTextView.getTypeface(), Typeface.BOLD);
        laterButton.setPadding(0,0,0,0);
        laterButton.setBackgroundResource(R.drawable.button_gray);
        laterButton.setText(R.string.pop_your_support_button_later);
        laterButton.setTextColor(Color.WHITE);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                laterReviewPop();
                removeViewFromWindowManager();
            }
        });
        // Pressed feedback comes from the shared lighting listener, because the character image
        // ends at 254 dp, above this button's 265 dp top.
        laterButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        cushRoundedFrameLayout.addView(laterButton);

        //送らないボタン
        Button neverButton = new Button(context);
        FrameLayout.LayoutParams neverLP = new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context, 240),
                ImageUtil.dpToPx(context, 40));
        neverLP.setMargins(ImageUtil.dpToPx(context, 30), ImageUtil.dpToPx(context, 321),
                ImageUtil.dpToPx(context, 0), ImageUtil.dpToPx(context, 0));
        neverButton.setLayoutParams(neverLP);
        neverButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        neverButton.setTypeface(descTextView.getTypeface(), Typeface.BOLD);
        neverButton.setPadding(0,0,0,0);
        // The background is a new BitmapDrawable built from the decoded gray image, not the
        // resource drawable the later button uses.
        Bitmap srcImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_gray);
        neverButton.setBackground(new BitmapDrawable(context.getResources(), srcImage));
        neverButton.setText(R.string.pop_your_support_button_no_thanks);
        neverButton.setTextColor(Color.WHITE);
        neverButton.setOnClickListener(new View.OnClickListener() {  //クリックした時の処理
            @Override
            public void onClick(View v) {
                neverReview();
                removeViewFromWindowManager();
            }
        });
        neverButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
        cushRoundedFrameLayout.addView(neverButton);

        // Starts hidden, because setViewToWindowManager treats VISIBLE as already attached. This
        // initial state is what allows the first attach.
        layout.setVisibility(View.INVISIBLE);
    }
    /**WindowManagerにViewを設置する*/
    public void setViewToWindowManager() {
        try {
            // Guards against adding the same view twice, which the WindowManager rejects with an
            // exception. A second call while the overlay is shown does nothing.
            if(layout.getVisibility() == View.VISIBLE){
                return;
            }
            layout.setVisibility(View.VISIBLE);
            wm.addView(layout, windowParams );
        } catch (Exception e) {
            LogUtil.e("ChoosePayment", e.toString());
        }
    }

    /**WindowManagerからViewを消す*/
    public void removeViewFromWindowManager(){
        // Expects the overlay to be attached. Each button handler calls this right after its state
        // update, and resetting visibility lets setViewToWindowManager attach the overlay again
        // later.
        layout.setVisibility(View.INVISIBLE);
        wm.removeView( layout );
    }

    /**
     * Marks the review as given (state 2) and stamps the version string "1.0.18".
     * ReviewUpdateTimer compares that string with its own constant to decide whether to ask again.
     * Then it opens the store listing for this app's package through SocialShares.
     */
    private void postReview() {
        SharedPreferences pref = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString("reviewVersion", "1.0.18");
        editor.putInt("reviewStat", 2);
        editor.apply();
        new SocialShares(context).execPlayApp(context.getPackageName());
    }

    /**
     * Requests the news list only to read the server time from it, and schedules the next prompt
     * one week after that time. Nothing is written until the response arrives, because the
     * preferences update happens inside the callback.
     */
    private void laterReviewPop() {
        CmdNewsList cmd = new CmdNewsList();

        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean communityError) {
                // The device time stays in place if the JSON lookup or the date parse throws.
                Date nowDate = new Date();
                if (!communityError) {
                    try {
                        // Expects element 1 of the result array to hold a "server_time" string. A
                        // missing element or key throws JSONException, which leaves the device
                        // time in place.
                        JSONObject jsonObject = ((JSONArray) result).getJSONObject(1);
                        String serverTime = jsonObject.getString("server_time");
                        SimpleDateFormat simpleDateFormat;
                        // The formatter has no time zone set, so the server string is read in the
                        // device's default zone.
                        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
                        try {
                            nowDate = simpleDateFormat.parse( serverTime );
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a communication error, the device clock shifted forward 9 hours is used
                    // as the base time.
                    Calendar calendar = new GregorianCalendar();
                    calendar.add(Calendar.SECOND, 32400); //9時間後
                    nowDate = calendar.getTime();
                }
                SharedPreferences pref = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(nowDate);
                // Example: a base time of t milliseconds is stored as t + 604,800,000.
                // ReviewUpdateTimer then finds a reviewPopDate seven days ahead while the state is
                // 3.
                calendar.add(Calendar.SECOND, 604800); //一週間後
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("reviewPopDate", calendar.getTimeInMillis()); //保存するときはミリ秒に変換して渡す
                editor.putInt("reviewStat", 3);
                editor.apply();
            }
        });


    }

    /**
     * State 4 is final, because ReviewUpdateTimer leaves it unchanged, so the prompt does not
     * appear again.
     */
    private void neverReview() {
        SharedPreferences pref = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putInt("reviewStat", 4);
        editor.apply();
    }
}

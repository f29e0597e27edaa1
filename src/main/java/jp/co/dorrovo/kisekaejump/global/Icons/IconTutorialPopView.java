/*
 * Builds a full-screen translucent overlay window that holds a speech-bubble tutorial popup, and
 * adds it to or removes it from the WindowManager. The constructor makes an empty FrameLayout and
 * MATCH_PARENT window params. setViewToWindowManager attaches that empty layout first, then
 * setLayout runs 100 ms later and fills it with the bubble slices, a character image, highlighted
 * text, a checkmark image and a close button. Tapping close calls removeViewFromWindowManager.
 * Every size is a base value times screen width divided by 320, so the layout is drawn for a
 * 320-pixel-wide screen and stretched in proportion.
 */
package jp.co.dorrovo.kisekaejump.global.Icons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class IconTutorialPopView {
  private final static String TAG = "Kise_IconTutorial";
  
  private Context context;
  private FrameLayout layout;
  /**
   * Top margin of the text view in base units, multiplied by screenRate. It is static and
   * non-final, so all instances share one value.
   */
  private static int TEXT_MARGIN = 3;
  
  private WindowManager wm;
  private WindowManager.LayoutParams windowParams;
  
  public IconTutorialPopView(Context context) {
    this.context = context;
    
    // "window" is the string value of Context.WINDOW_SERVICE.
    wm = (WindowManager)context.getSystemService("window");
    layout = new FrameLayout(context);
    
    // No window type or flags are set here, so the LayoutParams defaults apply.
    windowParams = new WindowManager.LayoutParams();
    windowParams.x      = 0;
    windowParams.y      = 0;
    windowParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
    windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    windowParams.format = PixelFormat.TRANSLUCENT;
  }
  
  public void setLayout() {
    // Clears any children from an earlier call, so calling setLayout again rebuilds the popup
    // instead of stacking a second one.
    layout.removeAllViewsInLayout();
    
    // Scale factor against a 320-pixel-wide base, e.g. widthPixels 1080 gives 3.375. The (int)
    // cast on an int has no effect.
    float screenRate = ((int) context.getResources().getDisplayMetrics().widthPixels) / 320.f;
    
    FrameLayout popLayout = new FrameLayout(context);
    // The bubble is 280 x 140 base units; at rate 3.375 that is 945 x 472 pixels.
    FrameLayout.LayoutParams popLayoutParams = new FrameLayout.LayoutParams((int) (280 * screenRate), (int) (140 * screenRate));

    // The top offset adds 50dp, 48dp and a scaled 55 (185 pixels at rate 3.375), and
    // CENTER_HORIZONTAL centres the bubble across the width.
    popLayoutParams.setMargins(0, ImageUtil.dpToPx(context, 50) + ImageUtil.dpToPx(context, 48) + (int) (55 * screenRate), 0, 0);
    popLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    popLayout.setLayoutParams(popLayoutParams);
    layout.addView(popLayout);
    
    //吹き出し
    LinearLayout popHeightParts = new LinearLayout(context);
    // The bubble is three stacked slices: a fixed-ratio top cap, a weighted middle and a
    // fixed-ratio bottom cap. Only the middle stretches as the bubble height changes.
    popHeightParts.setOrientation(LinearLayout.VERTICAL);
    popHeightParts.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    popLayout.addView(popHeightParts);

    // Keeps the cap at a 236:1946 ratio to the bubble width, using truncating integer division;
    // width 945 gives 223020 / 1946 = 114.
    int fukidashi1_height = ((int) (popLayoutParams.width * 236)) / 1946;
    ImageView fukidashi1 = new ImageView(context);
    fukidashi1.setImageResource(R.drawable.android_fukidashi1);
    fukidashi1.setScaleType(ImageView.ScaleType.FIT_XY);
    fukidashi1.setLayoutParams(new LinearLayout.LayoutParams(popLayoutParams.width, fukidashi1_height));
    popHeightParts.addView(fukidashi1);

    ImageView fukidashi2 = new ImageView(context);
    fukidashi2.setImageResource(R.drawable.android_fukidashi2);
    fukidashi2.setScaleType(ImageView.ScaleType.FIT_XY);
    LinearLayout.LayoutParams fukidashi2Prams = new LinearLayout.LayoutParams(popLayoutParams.width, 100);
    // As the only weighted child, the middle slice takes its 100 plus all height left over: 472 -
    // (114 + 100 + 53) = 205 extra, so it ends at 305 at rate 3.375.
    fukidashi2Prams.weight = 1.f;
    fukidashi2.setLayoutParams(fukidashi2Prams);
    popHeightParts.addView(fukidashi2);

    // Same width ratio as the top cap, with 110: 945 * 110 / 1946 = 53.
    int fukidashi3_height = ((int) (popLayoutParams.width * 110)) / 1946;
    ImageView fukidashi3 = new ImageView(context);
    fukidashi3.setImageResource(R.drawable.android_fukidashi3);
    fukidashi3.setScaleType(ImageView.ScaleType.FIT_XY);
    fukidashi3.setLayoutParams(new LinearLayout.LayoutParams(popLayoutParams.width, fukidashi3_height));
    popHeightParts.addView(fukidashi3);

    ImageView chopperImage = new ImageView(context);
    chopperImage.setImageResource(R.drawable.android_illust_chopper2);
    chopperImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

    // Height is 1.31 times the width, computed in integers: 70 * 3.375 = 236, and 236 * 131 / 100
    // = 309.
    FrameLayout.LayoutParams chopperLayoutParams = new FrameLayout.LayoutParams((int)(70 * screenRate), ((int)(70 * screenRate)) * 131 / 100);
    chopperLayoutParams.setMargins((int) (10 * screenRate), (int) (10 * screenRate), 0, 0);
    chopperLayoutParams.gravity = Gravity.CENTER_VERTICAL;
    chopperImage.setLayoutParams(chopperLayoutParams);
    popLayout.addView(chopperImage);

    LinearLayout textParts = new LinearLayout(context);
    textParts.setOrientation(LinearLayout.VERTICAL);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER_VERTICAL;
    // A left margin of 90 clears the character image, which spans 10 to 80 base units, and leaves
    // a gap of 10.
    layoutParams.setMargins((int) (90 * screenRate), (int) (10 * screenRate), 0, 0);
    textParts.setLayoutParams(layoutParams);
    popLayout.addView(textParts);

    TextView textView = new TextView(context);
    textView.setLineSpacing(0, 1.3f);
    textView.setTextColor(Color.WHITE);
    Resources resources = context.getResources();
    // Font size is in raw pixels, a resource integer times screenRate. Text therefore scales with
    // screen width, and the user's sp font scaling does not apply.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getInteger(R.integer.icon_setting_page_pop_font_size) * screenRate);
    LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    textViewLayoutParams.setMargins(0, (int)(TEXT_MARGIN * screenRate), 0, 0);
    textView.setLayoutParams(textViewLayoutParams);
    // The placeholder key is replaced by a run of spaces, leaving a blank gap in the sentence. The
    // checkmark image is placed separately, using resource offsets.
    String allString = context.getString(R.string.pop_icon_settings_description_1).replace(LocaleUtil.REPLACE_STRING_KEY_1, "              ");
    Spannable spannable = new SpannableString(allString);
    String first_key = context.getString(R.string.pop_icon_settings_key_green_start);
    // Each key string must occur in the text. Otherwise indexOf returns -1, and setSpan rejects
    // the negative start and throws.
    int red_start = allString.indexOf(first_key);
    int red_end = red_start + first_key.length();
    spannable.setSpan(new ForegroundColorSpan(Color.rgb(0, 255, 0)), red_start, red_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    String first2_key = context.getString(R.string.pop_icon_settings_key_done_start);
    int blue_start = allString.indexOf(first2_key);
    int blue_end = blue_start + first2_key.length();
    // The second key gets the same green colour as the first.
    spannable.setSpan(new ForegroundColorSpan(Color.rgb(0, 255, 0)), blue_start, blue_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    String key = context.getString(R.string.pop_icon_settings_key_checkmark_start);
    int key_start = allString.indexOf(key);
    int key_end = key_start + key.length();
    // The third key is made bold instead of coloured.
    spannable.setSpan(new StyleSpan(Typeface.BOLD), key_start, key_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    textView.setText(spannable);
    textParts.addView(textView);

    ImageView checkmark = new ImageView(context);
    checkmark.setImageResource(R.drawable.android_button_choice);
    checkmark.setScaleType(ImageView.ScaleType.FIT_XY);

    FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams((int) (20 * screenRate), (int) (20 * screenRate));
    // The checkmark's left and top offsets come from integer resources, times screenRate, so its
    // position can be changed per resource set without touching code.
    layoutParams1.setMargins((int) (resources.getInteger(R.integer.icon_setting_page_pop_checkmark_left) * screenRate), (int) (resources.getInteger(R.integer.icon_setting_page_pop_checkmark_top) * screenRate), 0, 0);
    checkmark.setLayoutParams(layoutParams1);
    popLayout.addView(checkmark);

    Button closeButton  = new Button(context);
    closeButton.setBackgroundResource(R.drawable.android_button_close);
    FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams((int) (20 * screenRate), (int) (20 * screenRate));
    // RIGHT gravity with a 10-unit right margin and a 25-unit top margin puts the close button
    // near the bubble's top-right corner.
    closeButtonLayoutParams.gravity = Gravity.RIGHT;
    closeButtonLayoutParams.setMargins(0, (int) (25 * screenRate), (int) (10 * screenRate), 0);
    closeButton.setLayoutParams(closeButtonLayoutParams);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closing detaches the whole overlay from the window, not just the bubble.
        removeViewFromWindowManager();
      }
    });

    popLayout.addView(closeButton);
  }

  public void setViewToWindowManager(){
    try{
      // The empty overlay is attached first. The child views are built 100 ms later by a Handler,
      // which binds to the calling thread's Looper, so this must be called on a thread that has
      // one.
      wm.addView(layout, windowParams);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          setLayout();
        }
      }, 100);
    }catch(Exception e){
      // Any failure, including a failed addView, is only logged, and the popup is then not shown.
      LogUtil.e(TAG, e.toString());
    }

  }
  public void removeViewFromWindowManager(){
    try{
      // removeView throws when the layout is not attached, for example on a second close. That is
      // caught here, so a repeated call only logs.
      wm.removeView(layout);
    }catch(Exception e){
      LogUtil.e(TAG, e.toString());
    }
  }

}

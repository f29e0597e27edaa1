/*
 * Builds a full-screen translucent overlay that is added straight to the WindowManager: a six-page
 * ViewPager of coloured pages with images, a page indicator near the bottom and a logo at the top.
 * All sizes scale by screenRate, the screen height divided by 480. Callers show the overlay with
 * setViewToWindowManager. The start and close buttons on the last page call
 * removeViewFromWindowManager only while enableClose is true, which onPageSelected sets just for
 * the last page. Removal then calls the delegate's onFinish.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.co.dorrovo.kisekaejump.global.Common.PageIndicatorView;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class AppIntroductionView {
    private static final String TAG = "Kise_AppIntroduction";
    /**
     * Used for the indicator count, the offscreen limit and the last-page check; the adapter
     * builds its own six pages from six-entry arrays, so both counts must match.
     */
    private static final int PAGE_MAX = 6;

    private FrameLayout layout;
    private WindowManager.LayoutParams windowParams;
    private WindowManager wm;
    private AppIntroductionDelegate delegate;
    private float screenRate;
    /**
     * True only while the last page is selected, and gates both close buttons.
     */
    private boolean enableClose;

    public interface AppIntroductionDelegate {
        public void onFinish();
    }

    public AppIntroductionView(Context context, AppIntroductionDelegate delegate) {
        super();
        this.delegate = delegate;
        this.wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.layout = new FrameLayout(context);
        this.windowParams = new WindowManager.LayoutParams();
        this.windowParams.x = 0;
        this.windowParams.y = 0;
        this.windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.windowParams.format = PixelFormat.TRANSLUCENT;
        // For example, a screen 1920 px high gives 4.0, so the 30-unit indicator margin becomes
        // 120 px.
        this.screenRate = (float)context.getResources().getDisplayMetrics().heightPixels/480;
        this.enableClose = false;

        // ViewPager生成
        ViewPager viewPager = new ViewPager(context);
        viewPager.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        viewPager.setAdapter(new AppIntroductionPagerAdapter(context));
        // Passing true draws pages in reverse order, so each page sits above the ones to its
        // right; together with the transformer this stacks pages like a deck.
        viewPager.setPageTransformer(true, new CustomPageTransformer());
        // A limit of five keeps all six pages attached at once, so none is destroyed and rebuilt
        // while swiping.
        viewPager.setOffscreenPageLimit(PAGE_MAX - 1);
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.layout.addView(viewPager);

        // PageIndicator追加
        final PageIndicatorView pageIndicatorView = new PageIndicatorView(context);
        pageIndicatorView.setPageNum(PAGE_MAX);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position1, float positionOffset, int position2) {
            }

            @Override
            public void onPageSelected(int position) {
                pageIndicatorView.setPosition(position);
                // Reaching the last page enables closing, and swiping back disables it again.
                if(position == PAGE_MAX-1) {
                    enableClose = true;
                } else {
                    enableClose = false;
                }
            }
        });
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        indicatorParams.setMargins(0, 0, 0, (int)(30*this.screenRate));
        pageIndicatorView.setLayoutParams(indicatorParams);
        this.layout.addView(pageIndicatorView);

        // ロゴ追加
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.introduction_logo);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
                (int)(150*this.screenRate), (int)(42*this.screenRate));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        logoParams.setMargins(0, (int)(27*this.screenRate), 0, 0);
        logo.setLayoutParams(logoParams);
        this.layout.addView(logo);
    }

    public void setViewToWindowManager() {
        try {
            // A failure to add the overlay is only logged, so the caller gets no error.
            wm.addView(this.layout, this.windowParams);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    public void removeViewFromWindowManager() {
        try {
            wm.removeView(this.layout);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
        // onFinish runs even if removeView threw, so the delegate is always told the overlay is
        // done.
        if(this.delegate != null) {
            this.delegate.onFinish();
        }
    }

    private class CustomPageTransformer implements ViewPager.PageTransformer {

        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();
            // Pages more than one width to the left are hidden with alpha 0.
            if(position<-1f) {
                // 画面外左
                page.setAlpha(0f);
            } else if(position<=0f) {
                // 画面内
                page.setAlpha(1f);
                // The current page and the page leaving to the left move normally with the scroll.
                page.setTranslationX(0f);
            } else {
                // Pages to the right are shifted back by their scroll offset, so they stay fixed
                // under the current page; at position 0.5 with a 1080 px page the shift is -540
                // px, which cancels the offset.
                page.setTranslationX(-position*pageWidth);
            }
        }
    }

    private class AppIntroductionPagerAdapter extends PagerAdapter {
        /**
         * All pages are built once in the constructor and reused, never recreated by
         * instantiateItem.
         */
        private ArrayList<FrameLayout> pageViewList;

        AppIntroductionPagerAdapter(Context context) {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            this.pageViewList = new ArrayList<>();
            final int[] colorArray ={Color.rgb(0xFF,0x98,0x26),
                                     Color.rgb(0x53,0xC6,0xF3),
                                     Color.rgb(0xDD,0x8B,0xF7),
                                     Color.rgb(0xFF,0x8C,0xBD),
                                     Color.rgb(0xFF,0x33,0x00),
                                     Color.rgb(0x68,0xD5,0x46)};
            final int[] introductionArray = {R.drawable.introduction_1,
                    R.drawable.introduction_2,
                    R.drawable.introduction_3,
                    R.drawable.introduction_4,
                    R.drawable.introduction_5,
                    R.drawable.introduction_6};
            int numOfPage = 6;
            for(int i = 0; i < numOfPage; i++) {
                // Each page's coloured block is 2 dp narrower per page before the last; for
                // example, at density 3.0 page 0 loses (6-1-0)*2*3 = 30 px and the last page loses
                // none.
                int cutSize = (int)((numOfPage - 1 - i) * 2 * metrics.density);
                // ページ枠
                FrameLayout pageLayout = new FrameLayout(context);
                pageLayout.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                this.pageViewList.add(pageLayout);

                // カラー設定
                FrameLayout colorLayout = new FrameLayout(context);
                colorLayout.setBackgroundColor(colorArray[i]);
                colorLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        metrics.widthPixels - cutSize,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                pageLayout.addView(colorLayout);

                // イメージ用FrameLayout生成
                FrameLayout instaLayout = new FrameLayout(context);
                FrameLayout.LayoutParams instaParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                instaParams.gravity = Gravity.CENTER_HORIZONTAL;
                instaLayout.setLayoutParams(instaParams);
                colorLayout.addView(instaLayout);

                // ImageView追加
                int imageWidth = (int)(480*screenRate*0.5625f);
                if(metrics.widthPixels <= imageWidth) {
                    imageWidth = metrics.widthPixels;
                }
                // Image height equals the screen height, apart from float rounding.
                int imageHeight = (int)(480*screenRate);
                ImageView image = new ImageView(context);
                image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                image.setImageResource(introductionArray[i]);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
                imageParams.gravity = Gravity.CENTER_HORIZONTAL;
                image.setLayoutParams(imageParams);
                instaLayout.addView(image);

                // 最終ページのみの特例対応
                if(i == (numOfPage - 1)) {
                    // スタートボタン追加
                    Button startButton = new Button(context);
                    startButton.setBackgroundResource(R.drawable.introduction_start);
                    int startButtonWidth = (int)(140*screenRate);
                    int startButtonHeight = (int)(26*screenRate);
                    FrameLayout.LayoutParams startButtonParams
                            = new FrameLayout.LayoutParams(startButtonWidth, startButtonHeight);
                    // Puts the button's centre at 83% of the image height; with imageHeight 1920
                    // and height 104, 1593.6 - 52 truncates to 1541 px.
                    startButtonParams.setMargins(0, (int)(imageHeight*0.83f-(startButtonHeight/2)), 0, 0);
                    startButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
                    startButton.setLayoutParams(startButtonParams);
                    startButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
                    startButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Taps are ignored unless the last page is selected.
                            if(enableClose) {
                                removeViewFromWindowManager();
                            }
                        }
                    });
                    colorLayout.addView(startButton);

                    // クローズボタン追加
                    int closeButtonSize = ImageUtil.dpToPx(context, 24);
                    Button closeButton = new Button(context);
                    closeButton.setBackgroundResource(R.drawable.introduction_close);
                    FrameLayout.LayoutParams closeButtonParams
                            = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);
                    closeButtonParams.gravity = Gravity.RIGHT;
                    // Puts the close button's centre 7.5% of the image height from the top and 10%
                    // of the screen width from the right edge.
                    closeButtonParams.setMargins(
                            0,
                            (int)(imageHeight*0.075f-(closeButtonSize/2)),
                            (int)(metrics.widthPixels*0.1f-(closeButtonSize/2)),
                            0);
                    closeButton.setLayoutParams(closeButtonParams);
                    closeButton.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if(enableClose) {
                                removeViewFromWindowManager();
                            }
                        }
                    });
                    // Added to the page frame rather than the coloured block, so its right gravity
                    // is measured against the full page width.
                    pageLayout.addView(closeButton);
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the prebuilt frame itself, which is also the key that isViewFromObject
            // compares against.
            final FrameLayout layout = this.pageViewList.get(position);
            container.addView(layout);
            return layout;
        }

        @Override
        public int getCount() {
            return this.pageViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the frame stays in pageViewList and is added again if the
            // page is instantiated later.
            container.removeView((View)object);
        }
    }
}

/*
 * Shows a horizontally swiping, looping banner whose pages are network images built from JSON,
 * with a dot indicator and a timer that moves to the next page every three seconds. setBanner or
 * resetBannerLayout lays the images out as [last, first … last, first] in the inner LinearLayout.
 * moveNextItem and fling gestures change currentSelectedPage and ask customSmoothScrollTo for an
 * animated scroll. onScrollChanged then jumps off a dummy page onto the matching real page.
 * Scrolling runs on the main thread through posted runnables, and touches stop and restart the
 * timer.
 */
package jp.co.dorrovo.kisekaejump.global;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.Common.PageIndicatorView;
import jp.co.dorrovo.kisekaejump.global.Common.PopWebView;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerImg;
import jp.co.dorrovo.kisekaejump.global.Util.BannerCallBack;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//独自のスクロールバナーの定義
public class ScrollBanner extends HorizontalScrollView {

    /**
     * Index into the inner layout's children, so 0 is the leading dummy and itemCount-1 the
     * trailing dummy; the scroll offset of a page is this times ivWidth.
     */
    public int currentSelectedPage;
    private boolean isAutoScroll;
    private Timer timer;
    /**
     * Width of one page, taken from the display width in onFinishInflate; every image is laid out
     * at this width, so each page boundary is a multiple of it.
     */
    public int ivWidth;
    private Handler handler;
    private GestureDetector gestureDetector = null;

    /**
     * The parent's own scroller, read by reflection in init; it stays null if that fails, and
     * customSmoothScrollBy then falls back to smoothScrollBy.
     */
    private OverScroller myScroller;
    /**
     * Target offset written by customSmoothScrollTo and read later by scrollRunnable, so only the
     * latest target is used when several calls come before it runs.
     */
    private int posX;
    private int posY;
    private Runnable scrollRunnable;

    public String wallPaperParamName;
    public PopWebView popWebView;
    /**
     * Number of children including both dummies, so 3 banners give 5.
     */
    private int itemCount;
    public PageIndicatorView pageIndicator;
    /**
     * Turns currentSelectedPage into a dot index; built in init and posted from moveNextItem.
     */
    private Runnable pageIndicatorRunnable;
    // The timer's ticks move the banner on the UI thread, where flings and the loop's jumps run.
    private final Runnable nextItemRunnable = new Runnable() {
        @Override
        public void run() {
            moveNextItem(1);
        }
    };

    //コンストラクタ
    public ScrollBanner(Context context) {
        super(context);
        init();
    }

    //コンストラクタ
    public ScrollBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //コンストラクタ
    public ScrollBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //各バナーにイメージをセットする
    private void setBannerImage(Context context, String imageUrl, JSONObject jsonObj, int i) {

        // Builds one page: an image loaded from imageUrl and a click handler from the i-th
        // urlscheme entry, then appends it to the inner layout, so the call order decides the page
        // order.
        LogUtil.d("ScrollBanner", "setBannerImage " + imageUrl);

        //パラメータからサーバにリクエストを送るURLを生成する
        CachedImageView bannerImg = new CachedImageView(context);
        CmdBannerImg cmdBannerImg = new CmdBannerImg();
        cmdBannerImg.setParam(imageUrl);
        bannerImg.setUrl(imageUrl, cmdBannerImg);
        //タッチ処理のコールバックを作成
        BannerCallBack bannerCallback = new BannerCallBack();
        //壁紙パラメタを登録
        bannerCallback.wallPaperParamName = wallPaperParamName;
        bannerCallback.popWebView = popWebView;

        // If cat0 or its urlscheme entry i is missing, the exception is caught here and the image
        // is still added below, only without a click handler.
        try {
            LogUtil.d("ScrollBanner", "jsonObject = " + jsonObj.getJSONObject("cat0"));
            //タップされている画像のurlの情報をサーバから取ってきたパラメータを元に生成する
            Uri url = Uri.parse(jsonObj.getJSONObject("cat0").getJSONArray("urlscheme").getString(i));
            LogUtil.d("ScrollBanner", "最上部バナー 選択されたバナーのurl == " + url);
            LogUtil.d("ScrollBanner", "最上部バナー 選択されたバナーのurl scheme == " + url.getScheme());

            //タッチ処理のコールバックを取得
            OnClickListener callback = bannerCallback.getBannerCallback(context, url);
            //各バナーごとにタッチ時の処理を登録
            bannerImg.setOnClickListener(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each page fills the display width and is 0.55 of it tall, e.g. 1080 wide gives 594 high;
        // the indicator margin in setBanner uses the same height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getDisplaySize().x, (int) (getDisplaySize().x * 0.55f));
        bannerImg.setLayoutParams(params);
        bannerImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //LinearLayoutにバナーを設定
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.banner_top_swipescroll);
        linearLayout.addView(bannerImg);

    }

    //バナーを設定
    public void setBanner(Context context, JSONObject data) {

        //いったんバナーに設定されたイメージを全削除
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.banner_top_swipescroll);
        linearLayout.removeAllViews();

        try {

            LogUtil.d("ScrollBanner", "setBanner データ:" + data);

            JSONArray bannerFilesJsonArray = data.getJSONObject("cat0").getJSONArray("file");
            int bannerList_length = bannerFilesJsonArray.length();
            // Two more than the list, for the copy of the last banner before the first and of the
            // first after the last.
            itemCount = bannerList_length + 2;

            //先頭にダミーとして最後のバナーを追加
            int i = bannerList_length - 1;
            // With an empty file list i is -1, getString throws JSONException and the catch below
            // leaves the layout empty with itemCount 2.
            setBannerImage(context, bannerFilesJsonArray.getString(i), data, i);

            for (i = 0; i < bannerList_length; i++) {
                setBannerImage(context, bannerFilesJsonArray.getString(i), data, i);
            }

            //ループを繋げる為に末尾に1つ目のバナーをさらに設定する
            setBannerImage(context, bannerFilesJsonArray.getString(0), data, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The indicator is created only once; a later list sets its page count anew.
        if (pageIndicator != null) {
            pageIndicator.setPageNum(itemCount - 2);
        } else {
            pageIndicator = new PageIndicatorView(context, Color.argb(0xff, 0xff, 0xff, 0xff));
            FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            frameParam.gravity = Gravity.CENTER_HORIZONTAL;
            // The top margin is the banner height less 15 dp, so the dots sit over the lower edge
            // of the banner.
            frameParam.setMargins(0, (int)(getDisplaySize().x * 0.55f) - ImageUtil.dpToPx(context, 15), 0,  0);
            pageIndicator.setLayoutParams(frameParam);
            pageIndicator.setPageNum(itemCount -2);
            pageIndicator.setPosition(0);
            // The context must be an Activity whose layout holds a FrameLayout with this id, or
            // the cast or addView fails.
            FrameLayout frameLayout = (FrameLayout) ((Activity)context).findViewById(R.id.top_banner_layout);
            frameLayout.addView(pageIndicator);
        }
    }

    //バナーを再設定（既存のバナーがあればイメージとタップ時処理だけを更新する）
    public void resetBannerLayout(Context context, JSONObject data){
        // A null list keeps the current pages as they are.
        if(data == null){
            return;
        }

        try {

            LogUtil.d("ScrollBanner", "setBanner データ:" + data);
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.banner_top_swipescroll);

            JSONArray bannerFilesJsonArray = data.getJSONObject("cat0").getJSONArray("file");
            int bannerList_length = bannerFilesJsonArray.length();
            itemCount = bannerList_length +2;

            // Existing children are reused by slot when there are as many as the new list needs: 0
            // gets the last banner, i+1 gets banner i, and the last child gets the first banner.
            int childrenCount = linearLayout.getChildCount();

            // Only with an exact count match, e.g. 5 children for 3 banners, are images and click
            // handlers swapped in place without removing views.
            if(childrenCount == itemCount) {
                //先頭のダミーには最後のバナーを設定
                int i = bannerList_length - 1;
                resetBannerImage(context, bannerFilesJsonArray.getString(i), data, i, (CachedImageView) linearLayout.getChildAt(0));

                for (i = 0; i < bannerList_length; i++) {
                    resetBannerImage(context, bannerFilesJsonArray.getString(i), data, i, (CachedImageView) linearLayout.getChildAt(i + 1));
                }

                //ループを繋げる為に末尾に1つ目のバナーをさらに設定する
                resetBannerImage(context, bannerFilesJsonArray.getString(0), data, 0, (CachedImageView) linearLayout.getChildAt(childrenCount - 1));
            }else{
                //リセットからの新規設定の場合
                LogUtil.d("ScrollBanner", "バナーが設定されたなかったので新たに設定");
                // With no children yet, or a list of another length, this rebuilds everything,
                // including the indicator's dots.
                setBanner(context, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //各バナーにイメージをセットし直す
    private void resetBannerImage(Context context, String imageUrl, JSONObject jsonObj, int i, CachedImageView bannerImg) {

        LogUtil.d("ScrollBanner", "resetBannerImage " + imageUrl);

        if(bannerImg != null) {
            //パラメータからサーバにリクエストを送るURLを生成する
            CmdBannerImg cmdBannerImg = new CmdBannerImg();
            cmdBannerImg.setParam(imageUrl);
            bannerImg.setUrl(imageUrl, cmdBannerImg);

            try {
                LogUtil.d("ScrollBanner", "jsonObject = " + jsonObj.getJSONObject("cat0"));
                //タップされている画像のurlの情報をサーバから取ってきたパラメータを元に生成する
                Uri url = Uri.parse(jsonObj.getJSONObject("cat0").getJSONArray("urlscheme").getString(i));
                LogUtil.d("ScrollBanner", "最上部バナー 選択されたバナーのurl == " + url);
                LogUtil.d("ScrollBanner", "最上部バナー 選択されたバナーのurl scheme == " + url.getScheme());

                //タッチ処理のコールバックを作成
                //壁紙パラメタを登録
                BannerCallBack bannerCallBack = new BannerCallBack();
                bannerCallBack.wallPaperParamName = wallPaperParamName;
                bannerCallBack.popWebView = popWebView;
                //タッチ処理のコールバックを取得
                //各バナーごとにタッチ時の処理を登録
                OnClickListener callback = bannerCallBack.getBannerCallback(context, url);
                bannerImg.setOnClickListener(callback);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // With no child to reuse, a new page is appended at the end of the layout instead.
            this.setBannerImage(context, imageUrl, jsonObj, i);
        }
    }

    //表示位置を設定
    private void setDisplayPosition(){
        // Snaps to the current page with the animated scroll, used after a touch ends so a partial
        // drag settles on a page boundary.
        customSmoothScrollTo(getTargetPosition(currentSelectedPage), 0);
    }

    //ディスプレイの指定されたアイテムの位置を取得
    public int getTargetPosition(int position){
        // Page 3 with ivWidth 1080 gives 3240; a negative page gives a negative offset, which
        // customSmoothScrollBy clamps to 0.
        return position == 0 ? 0 : position * ivWidth;
    }

    //ディスプレイのサイズを取得
    public Point getDisplaySize(){
        // Reads the size of the default display, not of this view, so pages fill the screen width
        // whatever the view's own size.
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display disp     = wm.getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        return point;
    }

    //デタッチされた時にタイマーを破棄
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer thread so it no longer posts moves to a detached view; purge drops the
        // cancelled task.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    //各種Viewがインフレートされた
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Starts with auto scrolling on; touches turn it off and back on in onTouchEvent.
        isAutoScroll = true;
        setHorizontalScrollBarEnabled(false);

        //ジェスチャを検知するリスナーを設定
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        // Page width is fixed here from the display; layouts built later use the same value.
        ivWidth = getDisplaySize().x;

        currentSelectedPage = 0;

        //スクロール
        scrollTo(getTargetPosition(1), 0);

        //タイマーの生成
        timer = new Timer();
        // The handler is bound to the thread that inflates the view, so nextItemRunnable runs
        // there and not on the timer's thread.
        handler = new Handler();

        // The first move comes 3000 ms after this runs and then every 3000 ms.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //指定時間に次のアイテムに移動するように設定
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(nextItemRunnable);
                    }
                }, 3000, 3000);
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(gestureDetector == null){
            LogUtil.d("ScrollBanner", "gestureDetectorがnull");
        }
        if(event == null){
            LogUtil.d("ScrollBanner", "onTouchEvent(MotionEvent event)のeventがnull");
        }
        //ジェスチャの検知
        if(gestureDetector.onTouchEvent(event)){
            isAutoScroll = true;
            BannerAutoScroll();
            return true;
        }

        // Any other touch stops the timer while the finger drags the view.
        isAutoScroll = false;
        BannerAutoScroll();


        int action = event != null ? event.getAction() : MotionEvent.ACTION_DOWN;
        // When the finger lifts, the parent is left 50 ms to handle the release before the view
        // snaps to currentSelectedPage and the timer restarts.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            if(action == MotionEvent.ACTION_CANCEL) {
                LogUtil.d("MotionEvent = ", "ACTION_CANCEL");
            }
            LogUtil.d("MotionEvent = ", "ACTION_UP");

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDisplayPosition();
                    isAutoScroll = true;
                    BannerAutoScroll();
                }
            }, 50);
        }

        // Lets the parent scroll the view with the drag; that scroll goes through onScrollChanged
        // like any other.
        return super.onTouchEvent(event);
    }

    //スクロール位置が変化した
    @Override
    public void onScrollChanged(int currentX, int currentY, int oldX, int oldY) {
        //アイテムの幅の区切り位置になった場合にループ用の位置補正を行う
        if(currentX % ivWidth == 0){
            //末尾からのループ繋げの処理
            if(currentSelectedPage >= itemCount - 1){
                // Reaching the trailing dummy, which shows the first banner, jumps to page 1
                // showing the same image, e.g. with itemCount 5 offset 4320 becomes 1080.
                currentSelectedPage = 1;
            }
            //先頭からのループ繋げの処理
            if(currentSelectedPage <= 0){
                // Reaching the leading dummy, which shows the last banner, jumps to the real last
                // page, e.g. page 0 becomes page 3 when itemCount is 5.
                currentSelectedPage = itemCount - 2;
            }
            // Runs at each page boundary, not only after a jump; the offset used is the page's,
            // not currentX.
            scrollTo(getTargetPosition(currentSelectedPage), 0);
        }
    }

    //次のアイテムに移動する
    public void moveNextItem(int direction){

        //最後のページまで実行した場合
        if(currentSelectedPage == itemCount-1){
            currentSelectedPage = itemCount -1;
        }

        // direction is 1 for the timer and a left fling and -1 for a right fling; going back from
        // page 0 gives -1, which scrolls to offset 0 and onScrollChanged then turns into
        // itemCount-2.
        currentSelectedPage = currentSelectedPage + direction;

        // Past the trailing dummy, the view first jumps without animation to page 1 and then
        // animates to it.
        if(currentSelectedPage >= itemCount){
            currentSelectedPage = 1;
            //スクロール
            scrollTo(getTargetPosition(1), 0);
        }

        //スムーススクロールを開始
        customSmoothScrollTo(getTargetPosition(currentSelectedPage), 0);

        if(pageIndicator != null){
            // The indicator update is posted to the handler, as the scroll is.
            handler.post(pageIndicatorRunnable);
        }
    }

    /**
     * 自動スクロールが有効ならタイマーを作り直して一定時間ごとに次のイメージへ移動させ、無効ならタイマーを止めるメソッド
     */
    public void BannerAutoScroll() {

        // Each enabled call replaces the timer on the handler's thread, so the next automatic move
        // is always a full 3000 ms after the last touch.
        if (isAutoScroll) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(nextItemRunnable);
                        }
                    }, 3000, 3000);
                }
            });
        } else {
            // Disabling cancels at once, with no pending move left.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    //フリックを検知するリスナー
    private final GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        //フリック動作を検知
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            //flick left
            if (velocityX < 0) {
                moveNextItem(1);
                return true;
                //flick right
            } else if (velocityX > 0) {
                moveNextItem(-1);
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    private void init() {
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                customSmoothScrollBy(posX - getScrollX(), posY - getScrollY());
            }
        };

        // Scrollerを取得
        try {
            // Walks up from the runtime class until it reaches HorizontalScrollView, the class
            // that declares the scroller field.
            Class<?> c = getClass();
            while(true) {
                c = c.getSuperclass();
                if(c.getName().equals("android.widget.HorizontalScrollView")) {
                    break;
                }
            }
            LogUtil.i("Scroller", "class: " + c.getName());

            // Reads the parent's private scroller so customSmoothScrollBy can start a scroll with
            // its own duration.
            Field f = c.getDeclaredField("mScroller");
            f.setAccessible(true);
            myScroller = (OverScroller)f.get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        pageIndicatorRunnable = new Runnable() {
            @Override
            public void run() {
                int indicatorPage;
                //ループ用のダミー位置をインジケータの位置に補正する
                if(currentSelectedPage <= 0 || currentSelectedPage  == itemCount - 2){
                    indicatorPage = 0;
                }else if(currentSelectedPage == itemCount -1){
                    indicatorPage = 1;
                }else{
                    indicatorPage = currentSelectedPage;
                }
                pageIndicator.setPosition(indicatorPage);
            }
        };
    }

    public void customSmoothScrollBy(int dx, int dy) {
        // 無い場合は親のメソッドをそのまま呼んでやる
        if(myScroller == null) {
            // Without the reflected scroller the view uses the parent's own animation and its
            // timing.
            smoothScrollBy(dx, dy);
            return;
        }

        if (getChildCount() == 0) {
            return;
        }
        // Every animated move takes 800 ms, whatever its distance.
        int duration = 800;
        int width = ivWidth;
        int right = getChildAt(0).getWidth();

        int scrollX = getScrollX();
        int scrollY = getScrollY();
        // The last offset that still fills the view, e.g. 5 pages of 1080 give 5400 wide and a
        // maximum of 4320; the target is kept between 0 and this value.
        int maxX = Math.max(0, right - width);

        // 遷移先座標の計算（横方向のみ）
        int x = Math.max(0, Math.min(scrollX + dx, maxX));

        // Only the horizontal distance is animated; dy is ignored and the vertical offset stays
        // where it is.
        myScroller.startScroll(scrollX, scrollY, x - scrollX, 0, duration);

        // Starting the scroller draws nothing by itself; this redraw lets the parent advance the
        // scroll from the scroller frame by frame, and each step reaches onScrollChanged.
        invalidate();
    }

    //指定されたポジションにスクロールするロジック
    public void customSmoothScrollTo(int x, int y) {

        //指定されたポジションを取得
        posX = x;
        // The distance is worked out only when scrollRunnable runs, from the offset the view has
        // at that moment.
        posY = y;

        // This is posted to the main looper, where scrolling must run.
        new Handler(Looper.getMainLooper()).post(scrollRunnable);
    }
}

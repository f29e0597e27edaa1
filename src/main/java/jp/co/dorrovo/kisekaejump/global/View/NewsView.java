/*
 * Draws a single-line news ticker that shows one line at a time. A background worker thread holds
 * each line still, scrolls it left off the view, then advances the index and raises isAnimation.
 * onDraw then swaps in the next line, and a 200 ms ValueAnimator slides it in from the right. The
 * worker, the animator and onDraw share currentX, index and isAnimation, which are volatile.
 * setUpView supplies the lines, or fetches them through NetworkManager when given none.
 * startMarquee starts the worker, and detaching the view stops it.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorrovo.kisekaejump.R;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewsList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsView extends View {
    private Paint textPaint;
    private String text; //テキスト表示内容
    /**
     * x of the text's left edge. The worker decreases it while scrolling, the slide-in animator
     * sets it, and onDraw reads it.
     */
    private volatile float currentX; //　テキスト表示位置
    private final int TEXT_OFFSET_POS_X = 20; //位置オフセット
    /**
     * Negative width of the current line. Scrolling ends once currentX reaches it, that is, when
     * the text's right end has passed x 0.
     */
    private volatile int lastX; //最後のGlobalXの位置
    /**
     * Makes the next getMarqueeStartX call return TEXT_OFFSET_POS_X once, so the first line starts
     * already in place instead of sliding in.
     */
    private boolean isFirstActive; //はじめてCallBackに入ったかどうか
    private JSONArray newsArray ;

    private volatile List<String> newsText; //テキスト本文
    private int newsNum;


    private DisplayMetrics metrics;
    private int ascent;

    private int textMoveSpeed;
    private final int NEWS_TEXT_SP_SIZE = 15;
    /**
     * Number of frames a line is held before scrolling. At the 16 ms frame target, 180 frames is
     * about 2.9 seconds.
     */
    private final int NEWS_KEEP_START_COUNT = 180;
    private int delayCnt;
    private volatile Thread thread = null;
    private Runnable runnable = new Runnable(){
        @Override
        public void run(){
            isFirstActive = true;
            // newsText must already be set by setUpView before the worker starts, because it is
            // read here at once.
            lastX = getLastX(newsText.get(getNewsIndex()));
            while(thread!=null) {
                currentX = getMarqueeStartX();
                long frameTime = System.currentTimeMillis();
                long interval = (long) (1 * 16);
                // テキストが左端の外に出るまで繰り返す
                while (thread != null && !(currentX <= lastX)) {
                    // delayCnt also counts while the slide-in runs, so the 180-frame hold includes
                    // the animation time. After the hold, the text moves textMoveSpeed px per
                    // frame: 2 px every 16 ms is about 125 px a second.
                    if(isAnimation || delayCnt < NEWS_KEEP_START_COUNT){
                        delayCnt++;
                    }else {
                        slideOutAnimation();
                    }
                    postInvalidate(); // viewの再描画


                    // Sleeps only for what is left of the 16 ms frame. If the frame's work took 5
                    // ms, it sleeps 11 ms; if it took 16 ms or more, it goes straight on.
                    long sleepTime = interval - (System.currentTimeMillis() - frameTime);
                    if (sleepTime > 0) {
                        try {
                            // マルチスレッド処理のイベントに1フレーム分だけ処理を渡す
                            Thread.sleep(sleepTime);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    frameTime = System.currentTimeMillis(); //jobが走るたびにその時間を更新する
                }
                // Once the line has left the view, this requests the slide-in, resets the hold
                // counter and moves to the next line, wrapping back to the first.
                startAnimation();
                delayCnt = 0;
                // getNewsIndex wraps index back to 0 once it reaches the list size.
                index++;
                lastX = getLastX(newsText.get(getNewsIndex()));
            }
        }
    };
    /**
     * Set by the worker between lines and cleared by the slide-in animator once the text reaches
     * TEXT_OFFSET_POS_X. While it is set, the worker only counts hold frames.
     */
    private volatile boolean isAnimation = false;
    private volatile int index = 0;


    //レイアウトファイル生成の時
    public NewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        metrics = context.getResources().getDisplayMetrics();

        initMarqueeView();

        // Styleable attributes are read by index. A positive text size attribute switches the
        // paint to 15 times the display density, and the speed defaults to 2 when unset.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NewsView);
        String newsText = typedArray.getString(2);
        if(newsText != null) {
            setText(newsText);
        }

        int textSize = typedArray.getDimensionPixelOffset(5, 0);
        if (textSize > 0) {
            setTextSize(this.metrics.density * 15);
        }

        setTextColor(typedArray.getColor(3, Color.WHITE));
        setBackgroundColor(typedArray.getColor(0, 0));
        setTextMoveSpeed(typedArray.getInteger(4, 2));
        typedArray.recycle();
    }

    public NewsView(Context context) {
        super(context);

        metrics = context.getResources().getDisplayMetrics();

        initMarqueeView();
    }


    public void startMarquee() {
        // スレッド起動
        thread = new Thread(runnable);
        thread.start();
    }

    public void resetNewsMetrics(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    // テキスト測定
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    // スレッド停止
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the thread field ends the worker's loops at their next check, so the thread
        // stops after the view leaves the window.
        clearMarquee();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While a slide-in is pending and the text sits at or left of the start x, the current
        // line is loaded and a slide-in animator is started. Each draw that meets this test starts
        // one.
        if(isAnimation){
            if(currentX <= getMarqueeStartX()){
                setText(newsText.get(getNewsIndex()));
                slideInAnimation();
            }
        }
        // ascent is negative, so the baseline falls one ascent height below the top padding and
        // the glyph tops meet the padding. ascent is cached by measureHeight.
        canvas.drawText(text, (int) currentX,
                getPaddingTop() - this.ascent, this.textPaint);
    }

    public void setUpView(JSONArray newsArray){
        // Lines come from each object's news field. An entry that fails to parse becomes an empty
        // string, so positions still match the array.
        if(newsArray != null && newsArray.length() != 0){

            //JSONArrayから表示するテキストを取得してViewにセット
            this.newsArray = newsArray;
            LogUtil.d("CVNewsView", "newsArray : " + newsArray.toString());
            // The lines are gathered apart and swapped in whole, as the marquee's worker reads
            // the list it holds meanwhile.
            List<String> newsText = new ArrayList<String>();

            for(int i = 0; i < this.newsArray.length();i++){
                try {
                    String text = this.newsArray.getJSONObject(i).getString("news");
                    LogUtil.d("CVNewsView", i + "個目 : " + text);
                    newsText.add(text);
                } catch (JSONException e) {
                    e.printStackTrace();
                    newsText.add("");
                }
            }
            this.newsText = newsText;
            // This path does not start the worker. The caller must call startMarquee, as connect
            // does after its fetch.
            setText(newsText.get(getNewsIndex()));
            setTextColor(Color.BLACK);
            lastX = getLastX(newsText.get(getNewsIndex()));
            newsNum = newsText.size();

            LogUtil.d("CVNewsView", " : newsNum "+ newsNum);
            LogUtil.d("CVNewsView", " : newstext size : "+ newsText.size());

        }else{

            if(newsArray == null) {
                LogUtil.d("CVNewsView setUpView", "引数arrayがnullです");
            }
            // With no lines, a single empty line keeps index lookups in range while the list is
            // fetched.
            this.newsText = new ArrayList<String>();
            this.newsText.add("");
            newsNum = this.newsText.size();
            connect();
        }
    }

    private void initMarqueeView(){

        textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(this.metrics.density * NEWS_TEXT_SP_SIZE);
        this.textPaint.setColor(Color.WHITE);
        setTextMoveSpeed(2);
        setText("");
        setBackgroundColor(0);
    }

    private ValueAnimator GetValueAnimator(float start, float end, long duration) {
        ValueAnimator vAnimator = ValueAnimator.ofFloat(start, end);
        vAnimator.setDuration(duration);
        return vAnimator;
    }

    private void clearMarquee(){
        this.currentX = getMarqueeStartX();
        isFirstActive = false;
        this.thread = null;
    }


    private void setTextMoveSpeed(int newSpeed) {
        if (newSpeed > 0) {
            this.textMoveSpeed = newSpeed;
        }
    }

    private void setText(String text) {
        this.text = text;
        requestLayout();
        invalidate();
    }

    private int getNewsIndex(){
        // Wraps lazily on read: after the worker moves past the last line, the next lookup resets
        // index to 0. For example, size 3 and index 3 give 0.
        if(index >= newsText.size()){
            index = 0;
        }
        return index;
    }


    private void setTextSize(float size) {
        this.textPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    private void setTextColor(int textColor) {
        this.textPaint.setColor(textColor);
        invalidate();
    }



    private int measureWidth(int widthMeasureSpec) {
        //テキスト横幅測定
        int specMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int result = View.MeasureSpec.getSize(widthMeasureSpec);

        // EXACTLY takes the given size. AT_MOST caps the text width plus horizontal padding at
        // that size: text 500 and padding 20 under a 400 limit gives 400. UNSPECIFIED uses the
        // text width plus padding.
        if (specMode != MeasureSpec.EXACTLY) {
            int textWidth = (int) textPaint.measureText(this.text) + getPaddingLeft() +
                    getPaddingRight();
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(textWidth, result);
            } else {
                result = textWidth;
            }
        }
        return result;
    }

    private int measureHeight(int heightMeasureSpec) {

        //テキスト縦幅測定
        int specMode = View.MeasureSpec.getMode(heightMeasureSpec );
        int result = View.MeasureSpec.getSize(heightMeasureSpec );

        // Caches the ascent for onDraw's baseline. The height is ascent to descent plus vertical
        // padding, under the same mode rules as the width.
        this.ascent = (int) this.textPaint.ascent();
        if (specMode != MeasureSpec.EXACTLY) {
            int textHeight = (int) (-this.ascent + this.textPaint.descent()) +
                    getPaddingTop() + getPaddingBottom();
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(textHeight, result);
            } else {
                result = textHeight;
            }
        }
        return result;
    }


    // テキスト描画開始位置取得
    private int getMarqueeStartX() {

        // No list yields 0, and an index past the end yields the screen width. Otherwise, the
        // first call after the worker starts yields TEXT_OFFSET_POS_X. A view as wide as the
        // screen yields its own width, text wider than the screen yields the screen width, and
        // anything else yields the larger of view width and text width. With a 1080 px screen and
        // a 900 px view, 600 px text starts at 900 and 1200 px text starts at 1080.
        if(newsText == null) return 0;
        if (index >= newsText.size()) {
            // indexが配列の数を超えている
            LogUtil.i("CVNewsView", "Out of index\nnewsText.size() == " + newsText.size() + " index == " + index);
            return this.metrics.widthPixels ;
        }

        int textWidth = (int) this.textPaint.measureText(newsText.get(getNewsIndex()));
        int canvasWidth = getMeasuredWidth();
        if (isFirstActive) {
            isFirstActive = false;
            return TEXT_OFFSET_POS_X;
        } else if (this.metrics.widthPixels == canvasWidth) {
            return canvasWidth;
        } else if (textWidth > this.metrics.widthPixels) {
            return this.metrics.widthPixels;
        } else if (canvasWidth > textWidth) {
            return canvasWidth;
        } else {
            return textWidth;
        }
    }
    // テキスト描画終了位置取得
    private int getLastX(String newsText) {
        // Negative text width, so the line is fully off the left edge when its left x reaches this
        // value: 300 px of text ends at -300.
        return -(int) this.textPaint.measureText(newsText);
    }





    private void connect(){
        CmdNewsList cmdListItem = new CmdNewsList();
        NetworkManager.getInstance().connect(cmdListItem, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean isError) {
                // Only a successful response whose first inner array is non-empty fills the list
                // and starts the worker. Otherwise, the placeholder empty line remains.
                if(!isError){
                    JSONArray resArray = (JSONArray)obj;
                    if(resArray.optJSONArray(0).length() > 0){
                        setUpView(resArray.optJSONArray(0));
                        startMarquee();
                        LogUtil.d("CVNewsView", resArray.optJSONArray(0).toString());
                    }
                }
            }
        });
    }

    private void startAnimation(){

        // Raises isAnimation only when real lines were set and no slide-in is pending. The other
        // branches just log.
        if(newsArray != null && !isAnimation){
            isAnimation = true;
            return;
        }

        if(newsArray == null) {
            LogUtil.d("CVNewsView  ", "startAnimation newsArrayがnullです");

        }
        if(isAnimation) {
            LogUtil.d("CVNewsView  ", "startAnimation 引数startAnimationがtrueです");
        }
    }




    private void slideInAnimation() {

        // Slides from the current start x to TEXT_OFFSET_POS_X over 200 ms. getMarqueeStartX is
        // read when the animator is created, so the start follows the current line and view width.
        ValueAnimator animator = GetValueAnimator(getMarqueeStartX(), TEXT_OFFSET_POS_X, 200);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentX = (float)animation.getAnimatedValue();
                // Reaching the offset clears isAnimation, which stops onDraw from starting further
                // slide-ins and lets the worker scroll once the hold count is met.
                if(currentX <= TEXT_OFFSET_POS_X) {
                    isAnimation = false;
                }
            }
        });
        animator.start();
    }

    private void slideOutAnimation(){
        // One frame of scrolling, run on the worker thread. With speed 2, a 300 px line takes 160
        // frames to go from x 20 to -300.
        currentX = currentX - this.textMoveSpeed;
    }

}

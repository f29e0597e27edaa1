/*
 * Expands and collapses a RecyclerView by animating its height from a background thread. A click
 * on the button flips the open/close state and starts a new thread if none is alive. That thread
 * recomputes the height every frame for 500 ms along a decelerating curve and passes each value to
 * update. update posts the layout change to the Handler's thread and then sleeps 16 ms. The
 * adapter must be a PopulerWallAdapter: it is switched to 9 items as soon as opening starts and
 * back to 3 only after a close has finished. resetAccordionSize applies a new size at once,
 * without animating.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.View.PopulerWallAdapter;

/**
 * contentの表示・非表示を切り替えるアニメーションを作るクラス。
 * heightを変化させることによってアニメーションする。
 */
public class AccordionAnimation {
    private ImageView btn;
    private RecyclerView content;
    private Thread thread;
    private Handler handler;

    /**
     * Fully open height, three times the minimum height.
     */
    private float height;
    private float current = 0;
    /**
     * Click time truncated to int; only differences from it are used, and int subtraction wraps
     * consistently, so the truncation does not disturb the elapsed time.
     */
    private int startTime;
    /**
     * State read by the animation thread on every frame; only "open" and "close" are used.
     */
    private String bound = "close";
    private DecelerateInterpolator mInterpolator = new DecelerateInterpolator();
    /**
     * Animation length in milliseconds.
     */
    private int easeTime = 500;
    /**
     * One LayoutParams object reused for every frame: the thread writes its height and the posted
     * runnable applies it.
     */
    private LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    /**
     * True while the thread's loop runs, in either direction; the button is hidden during that
     * time.
     */
    private boolean isOpenRunning;
    private float screenRate;

    /**
     * Constructor
     * @param btn 開閉に使うボタン
     * @param content content
     * @param minHeight contentの最低限ある高さ
     * @param screenRate 画面ごとの倍率
     */
    public AccordionAnimation(ImageView btn, RecyclerView content, final float minHeight, final float screenRate) {
        this.btn = btn;
        this.content = content;
        // Created on the constructor's thread, so the runnables posted in update run on that
        // thread rather than on the animation thread.
        this.handler = new Handler();
        
        // アニメーションするときの高さの調整
        this.height = minHeight*3;
        this.screenRate = screenRate;

        this.isOpenRunning = false;
        mInterpolator = new DecelerateInterpolator();
        this.content.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int)minHeight
        ));

        this.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking during an animation flips bound and resets startTime. The running
                // thread then loops for another full 500 ms from the new time with the other
                // formula, and no second thread starts.
                startTime = (int) System.currentTimeMillis();

                if (bound.equals("open")) {
                    bound = "close";
                } else {
                    bound = "open";
                    // 壁紙をもっと表示する
                    ((PopulerWallAdapter)content.getAdapter()).contentNum = 9;
                    content.getAdapter().notifyDataSetChanged();
                }

                // A thread that has finished cannot be restarted, so a new one is built whenever
                // none is alive.
                if (thread == null || !thread.isAlive()) {
                    thread = null;
                    makeThread();
                    thread.start();
                }
            }
        });

        this.btn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
    }

    /**
     * アニメーション用のthreadを生成するメソッド
     */
    private void makeThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                isOpenRunning = true;
                while (easeTime > (int) System.currentTimeMillis() - startTime) {
                    int fsec = (int) System.currentTimeMillis() - startTime;

                    if (bound.equals("open")) {
                        // Example with minHeight 100 and screenRate 1, so height is 300. Opening
                        // runs from 100 − 10 = 90 up to 90 + 200 = 290. Closing runs from 300 down
                        // to 300 − 300/1.5 = 100, the minimum height.
                        current = ( height/3 - screenRate*10 ) + (height/1.5f)*mInterpolator.getInterpolation(fsec / (float) easeTime);
                    } else {
                        current = height - ( height*mInterpolator.getInterpolation(fsec / (float) easeTime) )/1.5f;
                    }

                    lpContent.height = (int) current;
                    update();
                }
                // One last update with the flag cleared shows the button again, and after a close
                // it drops the adapter back to 3 items.
                isOpenRunning = false;
                update();
            }
        });
    }

    /**
     * アニメーションを実行するメソッド
     */
    private void update() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                content.setLayoutParams(lpContent);
                if (isOpenRunning) {
                    btn.setVisibility(View.INVISIBLE);
                } else {
                    btn.setVisibility(View.VISIBLE);
                    if (bound.equals("open")) {
                        btn.setImageResource(R.drawable.top_close);
                    } else {
                        btn.setImageResource(R.drawable.top_open);
                        // 壁紙を少なく表示する
                        ((PopulerWallAdapter)content.getAdapter()).contentNum = 3;
                        content.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        });
        try {
            // Sleeping on the calling animation thread paces the loop at about 60 frames per
            // second; an interruption is ignored and the loop simply continues.
            Thread.sleep(16);
        } catch (InterruptedException e) {
        }
    }

    /**
     * アコーディオンアニメーションの表示(height)を変更するメソッド
     * @param minHeight アコーディオンの最低限ある高さ
     * @param screenRate 画面ごとの倍率
     */
    public void resetAccordionSize(float minHeight, float screenRate) {
        // The new size is applied directly, without animating: open uses three times the minimum
        // height, and closed uses the minimum height itself.
        height = minHeight*3;
        this.screenRate = screenRate;
        if( bound.equals("open") ) {
            content.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) height
            ));
        } else {
            content.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) minHeight
            ));
        }
    }
}

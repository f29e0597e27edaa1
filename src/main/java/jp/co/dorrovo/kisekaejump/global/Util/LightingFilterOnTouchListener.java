/*
 * Gives touch feedback by tinting a view while a finger is down and removing the tint on release
 * or cancel. The constructor picks a multiply color, an add color and an alpha from the filter
 * type. onTouch applies them as a LightingColorFilter to an ImageView itself, or to the background
 * drawable of any other view.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class LightingFilterOnTouchListener implements View.OnTouchListener {

    /**
     * LightingColorFilter uses only the RGB parts of these colors and ignores their alpha bytes,
     * so any fading comes from alpha (0 to 255), which is applied separately.
     */
    private int mulColor;
    private int addColor;
    private int alpha;
    //↑はタッチに対するカラーフィルタ色

    //フィルタの種類
    public enum FilterType {
        LIGHT,//元の色より薄い
        DARK,//元の色より暗い
        WHITE//白っぽく抜ける
    }

    public LightingFilterOnTouchListener(FilterType filterType) {
        //フィルタの種類によって、フィルタ色と透明度を設定する
        switch (filterType) {
            case LIGHT:
                // LIGHT example: a channel of 200 becomes 200*80/255 ≈ 62, plus 128 gives about
                // 190, which pulls colors toward grey; a view alpha of 80/255 ≈ 0.31 makes the
                // view faint.
                mulColor = Color.argb(80, 80, 80, 80);
                addColor = Color.argb(128, 128, 128, 128);
                alpha = 80;
                break;
            case DARK:
                // DARK roughly halves each channel (200 becomes about 100) and keeps the view
                // opaque.
                mulColor = Color.argb(128, 128, 128, 128);
                addColor = Color.argb(0, 0, 0, 0);
                alpha = 255;
                break;
            case WHITE:
                mulColor = Color.argb(10, 150, 150, 150);
                addColor = Color.argb(128, 128, 128, 128);
                alpha = 255;
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //下にイベントがある場合もスルーをしない為にfalse
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //タッチ時（色変える）
                if (v instanceof ImageView) {//imageVIewならそのままいじる
                    ((ImageView) v).setColorFilter(new LightingColorFilter(mulColor, addColor));
                    v.setAlpha((float) alpha / 255F);
                } else if (v instanceof Button) {//そうでない場合は、背景にフィルタをかける
                    v.getBackground().setColorFilter(new LightingColorFilter(mulColor, addColor));
                    v.getBackground().setAlpha(alpha);
                } else {//そうでない場合は、背景にフィルタをかける
                    v.getBackground().setColorFilter(new LightingColorFilter(mulColor, addColor));
                    v.getBackground().setAlpha(alpha);
                }
                break;
            // Cancel is handled like up, so the tint is still cleared when a parent takes over the
            // gesture.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //タッチ解除時（戻す）
                if (v instanceof ImageView) {//imageVIewならそのままいじる
                    ((ImageView) v).setColorFilter(null);
                    v.setAlpha(1f);
                } else if (v instanceof Button) {//そうでない場合は、背景のフィルタを外す
                    v.getBackground().setColorFilter(null);
                    v.getBackground().setAlpha(255);
                } else {//そうでない場合は、背景のフィルタを外す
                    v.getBackground().setColorFilter(null);
                    v.getBackground().setAlpha(255);
                }
                break;

        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still run after this listener.
        return false;
    }
}

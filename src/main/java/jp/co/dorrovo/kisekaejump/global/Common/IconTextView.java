/*
 * A FrameLayout that inflates the icon_button layout into itself and exposes its icon ImageView
 * and TextView. It has setters for the whole view's size and for the children's sizes, margins and
 * padding. Every setter takes USE_CURRENT_VALUE for any side or dimension to keep that value, so
 * one call can change a single edge. The margin and text-size setters cast layout params to
 * LinearLayout or FrameLayout types, so they depend on how icon_button nests these views.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 * ボタンとして使用するアイコン＋テキスト複合タイプView
 */
public class IconTextView extends FrameLayout {

    /**
     * Assigned in initialize only when the Context is non-null, and left null otherwise.
     */
    private TextView text;
    private ImageView icon;

    //Padding/Margin/Size条件をJavaから設定する場合に使用するのでpublic
    public static final int USE_CURRENT_VALUE = -999;

    public IconTextView(Context c) {
        super(c);
        initialize(c);
    }

    public IconTextView(Context c, AttributeSet layouts) {
        super(c, layouts);
        initialize(c);
    }

    public IconTextView(Context c, AttributeSet layouts, int defaultStyle) {
        super(c, layouts, defaultStyle);
        initialize(c);
    }

    private void initialize(Context c) {
        if(c != null) {
            // Inflating with this as root attaches the layout's views as children, so the
            // findViewById calls below search within this view.
            LayoutInflater.from(c).inflate(R.layout.icon_button, this);
            icon = (ImageView)findViewById(R.id.icon_button_icon);
            text = (TextView)findViewById(R.id.icon_button_text);
        } else {
            LogUtil.e("IconTextView", "initialize(Context c) Context is null");
        }
    }

    //Viewサイズ設定
    public void setBackgroundSize(final int width, final int height){
        // getLayoutParams is null until the view has a parent or has been given params, and in
        // that case the call does nothing.
        ViewGroup.LayoutParams param = getLayoutParams();
        if(param != null){
            //サイズ指定
            if(width != USE_CURRENT_VALUE){
                // For example, setBackgroundSize(200, USE_CURRENT_VALUE) sets the width to 200 and
                // keeps the height.
                param.width = width;
            }
            if(height != USE_CURRENT_VALUE){
                param.height = height;
            }
            // Setting the params back makes the changed size take effect in the next layout.
            setLayoutParams(param);
        }
    }

    //ぶら下げ要素Margin設定
    public void setChildrenLayoutMargin(final int left, final int top, final int right, final int bottom){
        LinearLayout childLayout = (LinearLayout)findViewById(R.id.icon_button_child_layout);
        // This cast requires the child layout's parent to be a FrameLayout.
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)childLayout.getLayoutParams();
        if(param != null){
            // Each side is chosen separately. For example, (USE_CURRENT_VALUE, 8,
            // USE_CURRENT_VALUE, USE_CURRENT_VALUE) changes only the top margin, to 8.
            param.setMargins((left == USE_CURRENT_VALUE) ? param.leftMargin : left,
                    (top == USE_CURRENT_VALUE) ? param.topMargin : top,
                    (right == USE_CURRENT_VALUE) ? param.rightMargin : right,
                    (bottom == USE_CURRENT_VALUE) ? param.bottomMargin : bottom);
            childLayout.setLayoutParams(param);
        }
    }

    //アイコンView取得
    public ImageView getIcon(){
        return icon;
    }

    //アイコン背景設定
    public void setIconBackgroundResource(final int resourceId){
        icon.setBackgroundResource(resourceId);
    }

    //アイコン画像設定
    public void setIconImageResource(final int resourceId){
        icon.setImageResource(resourceId);
    }

    //アイコンサイズ設定
    public void setIconSize(final int width, final int height){
        ViewGroup.LayoutParams param = icon.getLayoutParams();
        if(param != null){
            //サイズ指定
            if(width != USE_CURRENT_VALUE){
                param.width = width;
            }
            if(height != USE_CURRENT_VALUE){
                param.height = height;
            }
            icon.setLayoutParams(param);
        }
    }

    //アイコンMargin設定
    public void setIconMargin(final int left, final int top, final int right, final int bottom){
        // This cast requires the icon's parent to be a LinearLayout, as in setTextMargin and
        // setTextViewSize for the text.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)icon.getLayoutParams();
        if(param != null){
            param.setMargins((left == USE_CURRENT_VALUE) ? param.leftMargin : left,
                    (top == USE_CURRENT_VALUE) ? param.topMargin : top,
                    (right == USE_CURRENT_VALUE) ? param.rightMargin : right,
                    (bottom == USE_CURRENT_VALUE) ? param.bottomMargin : bottom);
            icon.setLayoutParams(param);
        }
    }

    //アイコンPadding
    public void setIconPadding(final int left, final int top, final int right, final int bottom){
        // Padding changes the space inside the icon view around its image, while the margin above
        // sets space outside it.
        icon.setPadding((left == USE_CURRENT_VALUE) ? icon.getPaddingLeft() : left,
                (top == USE_CURRENT_VALUE) ? icon.getPaddingTop() : top,
                (right == USE_CURRENT_VALUE) ? icon.getPaddingRight() : right,
                (bottom == USE_CURRENT_VALUE) ? icon.getPaddingBottom() : bottom);
    }

    //テキストView取得
    public TextView getText(){
        return text;
    }

    //テキストMargin設定
    public void setTextMargin(final int left, final int top, final int right, final int bottom){
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)text.getLayoutParams();
        if(param != null){
            param.setMargins((left == USE_CURRENT_VALUE) ? param.leftMargin : left,
                    (top == USE_CURRENT_VALUE) ? param.topMargin : top,
                    (right == USE_CURRENT_VALUE) ? param.rightMargin : right,
                    (bottom == USE_CURRENT_VALUE) ? param.bottomMargin : bottom);
            text.setLayoutParams(param);
        }
    }

    //テキストPadding設定
    public void setTextPadding(final int left, final int top, final int right, final int bottom){
        text.setPadding((left == USE_CURRENT_VALUE) ? text.getPaddingLeft() : left,
                (top == USE_CURRENT_VALUE) ? text.getPaddingTop() : top,
                (right == USE_CURRENT_VALUE) ? text.getPaddingRight() : right,
                (bottom == USE_CURRENT_VALUE) ? text.getPaddingBottom() : bottom);
    }

    //高さをテキストに合わせる
    public void fitToSizeOfText(){
        Paint textPaint = new Paint();
        // The Paint carries only the TextView's text size, so the metrics come from the default
        // typeface at that size.
        textPaint.setTextSize(text.getTextSize());
        Paint.FontMetrics fm = textPaint.getFontMetrics();

        //高さ
        int amargin = (int)(fm.descent - fm.ascent);
        // The height is descent minus ascent, one line with no leading. Ascent is negative, so for
        // example -28 and 7 give 35 pixels. The width is kept.
        setTextViewSize(USE_CURRENT_VALUE, amargin);
        LogUtil.d(this.toString(), "高さ:" + amargin);
    }

    //テキストビューのサイズ設定
    public void setTextViewSize(final int width, final int height){
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)text.getLayoutParams();
        if(param != null){
            // Uses the same keep-or-replace rule as the other setters, applied to width and
            // height.
            param.width = (width == USE_CURRENT_VALUE) ? param.width : width;
            param.height = (height == USE_CURRENT_VALUE) ? param.height : height;
            text.setLayoutParams(param);
        }
    }
}

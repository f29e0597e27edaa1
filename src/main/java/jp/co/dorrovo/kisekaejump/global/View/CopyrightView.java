package jp.co.dorrovo.kisekaejump.global.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dorrovo.kisekaejump.global.R;

public class CopyrightView extends LinearLayout {

    private View overLine;
    private TextView textView;

    public CopyrightView(Context context) {
        super(context);
        init(context);
    }

    public CopyrightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CopyrightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CopyrightView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.copyright, this);

        this.overLine = findViewById(R.id.copy_right_over_line);
        this.textView = (TextView) findViewById(R.id.copy_right_text);

    }

    public void setText(String text) {
        this.textView.setText(text);
    }

    /**
     * One color is applied to both the line's background and the text.
     */
    public void setColor(int color) {
        this.overLine.setBackgroundColor(color);
        this.textView.setTextColor(color);
    }

}

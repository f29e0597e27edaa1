/*
 * Shows text that wraps at any character rather than at word boundaries: an InputFilter inserts
 * "\n" wherever the next character would exceed the view's content width. setText records the text
 * and buffer type before the filter runs, so getText and length report what the caller passed in,
 * not the broken lines on screen. onLayout sets that stored text again whenever the bounds change,
 * so the filter reruns with the new width.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class WrapTextView extends TextView {

    /**
     * Buffer type from the last setText call, reused when onLayout sets the text again.
     */
    private TextView.BufferType mOrgBufferType;
    /**
     * Text exactly as passed to setText, without the line breaks that the filter adds.
     */
    private CharSequence mOrgText;

    public WrapTextView(Context context) {
        super(context);
        this.mOrgText = "";
        this.mOrgBufferType = BufferType.NORMAL;
        setFilters(new InputFilter[]{new NoWrapAllFilter(this)});
    }

    public WrapTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mOrgText = "";
        this.mOrgBufferType = BufferType.NORMAL;
        setFilters(new InputFilter[]{new NoWrapAllFilter(this)});
    }

    public WrapTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.mOrgText = "";
        this.mOrgBufferType = BufferType.NORMAL;
        setFilters(new InputFilter[]{new NoWrapAllFilter(this)});
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Until the first layout getWidth() is 0 and the filter leaves text untouched, so
            // setting the text again here is what first applies the breaks and reflows them after
            // a resize.
            setText(this.mOrgText, this.mOrgBufferType);
        }
    }

    public void setText(CharSequence charSequence, BufferType bufferType) {
        this.mOrgText = charSequence;
        this.mOrgBufferType = bufferType;
        super.setText(charSequence, bufferType);
    }

    public CharSequence getText() {
        // Returns the stored input text, not the text shown, so callers never see the inserted
        // breaks.
        return this.mOrgText;
    }

    public int length() {
        return this.mOrgText.length();
    }

    public class NoWrapAllFilter implements InputFilter {
        private final TextView view;

        public NoWrapAllFilter(TextView textView) {
            this.view = textView;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            TextPaint paint = this.view.getPaint();
            // Content width excludes the padding and compound drawables on both sides.
            int width = (this.view.getWidth() - this.view.getCompoundPaddingLeft()) - this.view.getCompoundPaddingRight();
            if (width <= 0) {
                // Returning null tells TextView to accept the source unchanged, which happens
                // before layout.
                return null;
            }
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            int lineStart = start;

            // lineStart marks where the current line starts. Example: with a width of 100 and 30px
            // glyphs, the fourth glyph makes 120 > 100, so the first three are emitted with "\n"
            // and the next line starts at the fourth.
            for (int i = lineStart; i < end; i++) {
                // Measures the run from lineStart through character i inclusive.
                if (Layout.getDesiredWidth(source, lineStart, i + 1, paint) > width) {
                    LogUtil.d("NoWrapAllFiller", "改行挿入前文字列 : " + source.subSequence(lineStart, i));
                    spannableStringBuilder.append(source.subSequence(lineStart, i));
                    spannableStringBuilder.append("\n");
                    // Character i did not fit, so it becomes the first character of the next line.
                    lineStart = i;
                } else if (source.charAt(i) == '\n') {
                    // An existing newline ends the line: the text before it is emitted, and
                    // lineStart moves onto the newline so it is kept at the head of the next
                    // segment.
                    spannableStringBuilder.append(source.subSequence(lineStart, i));
                    lineStart = i;
                }
            }
            // Emits whatever is left after the last break.
            if (lineStart < end) {
                spannableStringBuilder.append(source.subSequence(lineStart, end));
            }
            return spannableStringBuilder;
        }
    }
}

package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Breaks lines at any character rather than at word boundaries by passing all incoming text
 * through NoWrapAllFilter. The unwrapped text is kept separately, so getText and length report
 * what the caller set, not the inserted breaks.
 */
public class WrapTextView extends TextView {

    private TextView.BufferType mOrgBufferType;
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

    public WrapTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.mOrgText = "";
        this.mOrgBufferType = BufferType.NORMAL;
        setFilters(new InputFilter[]{new NoWrapAllFilter(this)});
    }

    /**
     * Re-applies the stored text so the filter wraps it against the current width. Before the
     * first layout the width is zero and the text goes in unwrapped.
     */
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        if (z) {
            setText(this.mOrgText, this.mOrgBufferType);
        }
    }

    /**
     * Store the text before super.setText, because the filter rewrites it on the way in.
     */
    public void setText(CharSequence charSequence, BufferType bufferType) {
        this.mOrgText = charSequence;
        this.mOrgBufferType = bufferType;
        super.setText(charSequence, bufferType);
    }

    public CharSequence getText() {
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

        public CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {

            TextPaint paint = this.view.getPaint();
            int width = (this.view.getWidth() - this.view.getCompoundPaddingLeft()) - this.view.getCompoundPaddingRight();
            // Returning null tells the framework to accept the source unchanged.
            if (width <= 0) {
                return null;
            }
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            int i5 = i;

            // i5 marks where the current line starts. Example: with a width of 100 and 30px
            // glyphs, the fourth glyph makes 120 > 100, so the first three are emitted with "\n"
            // and the next line starts at the fourth.
            for (int i6 = i5; i6 < i2; i6++) {
                if (Layout.getDesiredWidth(charSequence, i5, i6 + 1, paint) > ((float) width)) {
                    LogUtil.d("NoWrapAllFiller", "改行挿入前文字列 : " + charSequence.subSequence(i5, i6));
                    spannableStringBuilder.append(charSequence.subSequence(i5, i6));
                    spannableStringBuilder.append("\n");
                    i5 = i6;
                } else if (charSequence.charAt(i6) == '\n') {
                    spannableStringBuilder.append(charSequence.subSequence(i5, i6));
                    i5 = i6;
                }
            }
            if (i5 < i2) {
                spannableStringBuilder.append(charSequence.subSequence(i5, i2));
            }
            return spannableStringBuilder;
        }
    }
}

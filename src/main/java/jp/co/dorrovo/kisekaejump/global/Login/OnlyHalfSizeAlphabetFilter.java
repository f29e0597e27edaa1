package jp.co.dorrovo.kisekaejump.global.Login;

import android.text.InputFilter;
import android.text.Spanned;

// 半角英数字だけを受け付けるようにするフィルタ
public class OnlyHalfSizeAlphabetFilter implements InputFilter {

    /**
     * Keeps source only if every character in it is an ASCII letter or digit. Other input is
     * dropped whole, while deletions still pass.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean keepOriginal = true;
        if (source.subSequence(start, end).toString().matches("[a-zA-Z0-9]*")) {
            keepOriginal = true;
        } else {
            keepOriginal = false;
        }

        if (keepOriginal) {
            return null;
        } else {
            return "";
        }
    }

}

/*
 * An EditText that, when the back key is released, makes its direct parent focusable in touch mode
 * and gives it focus. It then still returns the superclass result, so the key is not consumed
 * here.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class ExtensionEditText extends EditText {
    public ExtensionEditText(Context context) {
        super(context);
    }

    public ExtensionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtensionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //戻るキーが離された時に親ビューへフォーカスを移す
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            View parent = (View)getParent();
            // The parent must be focusable, in touch mode as well, before requestFocus, or the
            // request is refused and focus stays on this field.
            parent.setFocusable(true);
            parent.setFocusableInTouchMode(true);
            parent.requestFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}

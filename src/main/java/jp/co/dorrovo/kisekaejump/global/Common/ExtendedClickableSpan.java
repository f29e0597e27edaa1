/*
 * A ClickableSpan that also listens for ExtendedLinkMovementMethod highlight changes; both
 * callbacks are empty, so it reacts to neither unless overridden.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * ExtendedLinkMovementMethodのハイライト通知を受け取れるClickableSpan
 */
public class ExtendedClickableSpan extends ClickableSpan implements ExtendedLinkMovementMethod.OnHighlightListener{

    @Override
    public void onClick(View widget) {

    }

    @Override
    public void onHighlight(boolean isHighlighted) {

    }
}

/*
 * Turns touches on clickable spans in a TextView into highlight and click events. Down, up and
 * cancel are handled here, and every other action goes to LinkMovementMethod. The instance from
 * getInstance remembers the span under the last down touch. An up touch clicks that span only if
 * the finger is still over the same span. Spans that implement OnHighlightListener are switched on
 * at down and off at up or cancel, and the view is invalidated each time so it redraws.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ExtendedLinkMovementMethod extends LinkMovementMethod {

    /**
     * Created lazily on the first getInstance call, so every caller of getInstance shares one
     * object and its lastActionDownClickableSpan state.
     */
    private static ExtendedLinkMovementMethod sInstance;
    /**
     * Holds the span under the finger at the last ACTION_DOWN. It is cleared on up and cancel, so
     * a later up with no matching down clicks nothing.
     */
    private ClickableSpan lastActionDownClickableSpan = null;

    public static ExtendedLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new ExtendedLinkMovementMethod();
        }
        return sInstance;
    }

    /**
     * Maps a view coordinate to a text offset by subtracting padding and adding scroll, then
     * returns the first span covering that offset, or null. For example, x 50 with left padding 10
     * and scroll 0 gives 40.
     */
    protected ClickableSpan getClickableSpanFromPosition(TextView textView, Spannable text, int x, int y) {
        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        // getOffsetForHorizontal picks the character nearest to x, so a touch past the end of a
        // short line maps to that line's end.
        int off = layout.getOffsetForHorizontal(line, x);

        ClickableSpan[] link = text.getSpans(off, off, ClickableSpan.class);
        if (link.length > 0) {
            return link[0];
        }
        return null;
    }


    @Override
    public boolean onTouchEvent(TextView textView, Spannable text, MotionEvent event) {
        int action = event.getAction();
        // The span lookup runs only for these three actions. Moves and everything else fall
        // through to the superclass.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
            ClickableSpan clickableSpan = getClickableSpanFromPosition(textView, text, (int) event.getX(), (int) event.getY());
            if (action == MotionEvent.ACTION_UP) {
                if (lastActionDownClickableSpan != null && lastActionDownClickableSpan instanceof OnHighlightListener) {
                    ((OnHighlightListener) lastActionDownClickableSpan).onHighlight(false);
                    textView.invalidate();
                }
                // This is a reference check, so the up must land on the very span that was
                // pressed. Releasing over other text skips the click but still clears the
                // highlight above.
                if (lastActionDownClickableSpan != null && clickableSpan == lastActionDownClickableSpan) {
                    lastActionDownClickableSpan.onClick(textView);
                }
                lastActionDownClickableSpan = null;

                return true;
            } else if (action == MotionEvent.ACTION_DOWN) {
                if (clickableSpan != null) {
                    if (clickableSpan instanceof OnHighlightListener) {
                        ((OnHighlightListener) clickableSpan).onHighlight(true);
                        textView.invalidate();
                    }
                    lastActionDownClickableSpan = clickableSpan;

                    // A down consumes the event only when it hits a span. A down elsewhere reaches
                    // the superclass below.
                    return true;
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                if (lastActionDownClickableSpan != null && lastActionDownClickableSpan instanceof OnHighlightListener) {
                    ((OnHighlightListener) lastActionDownClickableSpan).onHighlight(false);
                    textView.invalidate();
                }
                lastActionDownClickableSpan = null;

                return true;
            }
        }

        // A down away from any span, and every other action, ends up here.
        return super.onTouchEvent(textView, text, event);
    }

    public interface OnHighlightListener {
        // テキストがタップされた正否イベント
        public void onHighlight(boolean isHighlight);
    }

}

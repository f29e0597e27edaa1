/*
 * Feeds every touch event the RecyclerView intercepts to a GestureDetector, and when the detector
 * reports a single tap it looks up the child under the touch point and passes that child's adapter
 * position to the callback.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on an item of the RecyclerView it is added to, with the item's adapter position.
 * A tap between items reports nothing; the position is -1 (NO_POSITION) while the tapped item is
 * being removed. The touch is not consumed, so scrolling and the item's own views work as before.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Only a single tap counts: a drag or fling never reaches onSingleTapUp.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true on a tap's up
                // event, which is the signal onInterceptTouchEvent waits for.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        // Every event goes to the detector, so it sees the whole gesture from its down event.
        if (gestureDetector.onTouchEvent(e)) {
            View child = view.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                listener.onItemClick(view.getChildAdapterPosition(child));
            }
        }
        // Returning false leaves the gesture with the RecyclerView and its children, so
        // onTouchEvent below is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

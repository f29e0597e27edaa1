/*
 * On each draw pass after the children, the adapter position of the topmost child is mapped to its
 * section's header, and a single reused header view is bound and laid out at the list's width.
 * That view is then drawn at the top, shifted up by any following header that has slid into it.
 * The adapter supplies positions, the layout and the binding through StickyHeaderInterface; the
 * decoration keeps only the inflated view.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of the section at the top of a vertical list over the list, so it stays in
 * view while the section's items scroll under it. When the next section's header reaches it, the
 * drawn header is pushed up by that header.
 */
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by the list's adapter.
     */
    public interface StickyHeaderInterface {
        /** Position of the header of the section that holds the item, or -1 when none is above it. */
        int getHeaderPositionForItem(int itemPosition);

        /** Layout resource of a header. */
        int getHeaderLayout();

        /** Fills the header view with the data of the header at this position. */
        void bindHeaderData(View header, int headerPosition);

        /**
         * Used only to find the next header that pushes the drawn one up.
         */
        boolean isHeader(int itemPosition);
    }

    private final StickyHeaderInterface listener;
    /**
     * Inflated once, on the first draw that has a header, and rebound on every later draw.
     */
    private View header;

    public StickyHeaderItemDecoration(StickyHeaderInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // The first child is the topmost laid-out one, which may be partly scrolled above the top
        // edge.
        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }
        int topChildPosition = parent.getChildAdapterPosition(topChild);
        // A child with no adapter position, such as one being removed, skips the header for this
        // frame.
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int headerPosition = listener.getHeaderPositionForItem(topChildPosition);
        if (headerPosition < 0) {
            return;
        }

        if (header == null) {
            // The list is passed only for layout params, with attach false, so the header is never
            // added to the list as a child.
            header = LayoutInflater.from(parent.getContext()).inflate(listener.getHeaderLayout(), parent, false);
        }
        listener.bindHeaderData(header, headerPosition);
        fixLayoutSize(parent, header);

        // The next header that overlaps the drawn one pushes it up.
        float offset = 0;
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // The scan starts at the second child and stops at the first one whose top is at or
            // below the header's bottom, since nothing further down can overlap.
            if (child.getTop() >= header.getHeight()) {
                break;
            }
            if (position != RecyclerView.NO_POSITION && child.getTop() > 0 && listener.isHeader(position)) {
                // The offset is negative: a header 60 px tall with the next header's top at 20
                // gives -40, so the drawn header spans -40 to 20 and ends right where the next one
                // begins.
                offset = child.getTop() - header.getHeight();
                break;
            }
        }

        // save and restore keep the translation from reaching any later drawing on this canvas.
        c.save();
        c.translate(0, offset);
        header.draw(c);
        c.restore();
    }

    /**
     * Measures and lays out the header at the list's width, with the height its layout asks for.
     */
    private void fixLayoutSize(ViewGroup parent, View view) {
        // The height is UNSPECIFIED so that a wrap_content header takes its own height, not the
        // list's.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

        view.measure(childWidthSpec, childHeightSpec);
        // Laid out at 0,0; its place on screen comes only from the canvas translation in
        // onDrawOver.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}

/*
 * Holds the views of one calendar row: the inflated LinearLayout, its CachedImageView and its
 * title, whose text is set to black. Initial margins scale with screenRate, e.g. 2.0 gives 25px
 * left and 20px top. The adapter sets them again on every bind.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.R;

public class CalendarViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout calendarLayout;
    public CachedImageView image;
    public TextView title;

    public CalendarViewHolder(LinearLayout itemView, float screenRate) {
        super(itemView);
        this.calendarLayout = itemView;

        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lllp.setMargins((int)(12.5 * screenRate), (int)(10 * screenRate), 0, 0);
        calendarLayout.setLayoutParams(lllp);

        image = (CachedImageView) this.calendarLayout.findViewById(R.id.calendar_image);
        title = this.calendarLayout.findViewById(R.id.calendar_title);
        title.setTextColor(Color.BLACK);
    }
}

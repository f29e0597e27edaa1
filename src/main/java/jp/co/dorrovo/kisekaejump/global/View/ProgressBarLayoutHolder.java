/*
 * Wraps a LinearLayout as a RecyclerView ViewHolder, adding no fields or behaviour of its own.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * プログレスバーHolder
 */
public class ProgressBarLayoutHolder extends RecyclerView.ViewHolder {

    public ProgressBarLayoutHolder(LinearLayout v) {
        super(v);

    }

}

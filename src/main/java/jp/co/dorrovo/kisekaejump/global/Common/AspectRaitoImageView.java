/*
 * Image view that keeps its drawable's proportions: it takes the width offered by the parent and
 * derives the height from the drawable's intrinsic size.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AspectRaitoImageView extends CachedImageView {

  public AspectRaitoImageView(final Context context) {
    super(context);
  }

  public AspectRaitoImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public AspectRaitoImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    if (getDrawable() != null) {
      int wRaito = getDrawable().getIntrinsicWidth();
      int hRaito = getDrawable().getIntrinsicHeight();
      // Without a valid intrinsic size the view collapses to 0x0
      int measuredWidth = wRaito > 0 && hRaito > 0 ? View.MeasureSpec.getSize(widthMeasureSpec) : 0;
      // Example: a 400 px width with a 200x100 drawable gives 400 * 100 / 200 = 200 px height;
      // integer division truncates any fraction.
      int measuredHeight = wRaito > 0 && hRaito > 0 ? measuredWidth * hRaito / wRaito : 0;
      setMeasuredDimension(measuredWidth, measuredHeight);
    } else {
      // With no drawable, normal ImageView measurement applies.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}

/*
 * Image view that shows a bitmap looked up by URL through ImageManager, optionally fading in a
 * companion sample view. setUrl records the URL and at once shows whatever imageOfURL returns,
 * without animation. When ImageManager later reports a bitmap through onUpdate, both views fade in
 * over 300 ms, but only if the URL still matches the last one set.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CachedImageView extends ImageView implements ImageManager.CachedImageListener {

  public static final float ICON_SAMPLE_ALPHA = 0.3f;
  /**
   * Target alpha for the sample view; the setUrl overloads that take a sample view reset it.
   */
  private float maxSampleAlpha = 1.0f;
  public ImageView sampleImageView;
  public String url;

  public CachedImageView(final Context context) {
    super(context);
  }

  public CachedImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public CachedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setUrl(final String url, final CmdBase cmd) {
    // Stored before the lookup so that onUpdate can match a later result to this URL.
    this.url = url;
    final Bitmap image = ImageManager.getInstance().imageOfURL(url, cmd, this, false);
    updateImage(image, false);
  }

  public void setUrl(final String url, final CmdBase cmd, ImageView sampleImageView) {
    this.sampleImageView = sampleImageView;
    maxSampleAlpha = 1.0f;
    setUrl(url, cmd);
  }

  public void setUrl(final String url, final CmdBase cmd, ImageView sampleImageView, float maxAlpha) {
    this.sampleImageView = sampleImageView;
    maxSampleAlpha = maxAlpha;
    setUrl(url, cmd);
  }

  private void updateImage(final Bitmap image, boolean animation) {
    if (image != null) {
      setImageBitmap(image);
      if (animation) {
        this.setAlpha(0f);
        final ObjectAnimator alphaAnimation1 = ObjectAnimator.ofFloat(this, "alpha", 0f, 1.0f);
        alphaAnimation1.setDuration(300);
        alphaAnimation1.start();
        if (sampleImageView != null) {
          this.sampleImageView.setAlpha(0f);
          final ObjectAnimator alphaAnimation2 = ObjectAnimator.ofFloat(this.sampleImageView, "alpha", 0f, maxSampleAlpha);
          alphaAnimation2.setDuration(300);
          alphaAnimation2.start();
        }
      } else {
        // The image was available at once, so the sample view jumps straight to its target alpha.
        if (sampleImageView != null) this.sampleImageView.setAlpha(maxSampleAlpha);
      }
    } else {
      // A null result clears the image, so the bitmap from an earlier URL is not left on screen.
      setImageBitmap(null);
    }
  }

  // CachedImageListener
  @Override
  public void onUpdate(final String url, final Bitmap image) {
    // Ignores results for a URL this view no longer shows.
    if (this.url != null && this.url.equals(url)) {
      updateImage(image, true);
    }
  }
}

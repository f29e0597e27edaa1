/*
 * Picks the preview image key for an index, using the small variant on screens below density 2.0
 * or at most 320 pixels wide. For example, index 3 gives "preview_image_s3" at density 1.5 and
 * "preview_image_3" at density 3.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class KJUtility {
    public static String getPreviewImageKey(int index) {
        // 低密度または横幅の小さい画面では小さいプレビュー画像のキーを使う
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        if (metrics.density < 2.0 || metrics.widthPixels <= 320) {
            return String.format(Locale.JAPANESE, "preview_image_s%d", index);
        }
        return String.format(Locale.JAPANESE, "preview_image_%d", index);
    }
}

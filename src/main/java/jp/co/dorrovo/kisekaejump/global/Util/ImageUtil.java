/*
 * Static image and colour helpers: dp-to-pixel conversion, rounded-corner bitmaps, and PNG
 * encoding. Also a zlib inflate followed by a position-dependent XOR, hex colour parsing, and
 * aspect-ratio width calculation. saveTempFile writes a JPEG into the cache and shares it through
 * the FileProvider authority. The methods are independent and share only the authority constant.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Inflater;

public class ImageUtil {

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10dp at density 2.625 gives
     * (int)26.75 = 26. A null context returns the input unchanged.
     */
    public static int dpToPx(Context context, int arg) {
        if (context == null) {
            return arg;
        }
        return (int) (context.getResources().getDisplayMetrics().density * arg + 0.5);
    }

    /**
     * Draws a filled rounded rect into a new ARGB_8888 bitmap, then draws the source with SRC_IN,
     * so only pixels inside the rounded shape keep the image. The input bitmap is left as it was.
     */
    public static Bitmap getRoundedBitmap(Bitmap drawable, float radius) {
        Bitmap bitmap = drawable;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Rect srcRect = new Rect(0, 0, w, h);
        RectF destRect = new RectF(0, 0, w, h);

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // 角丸の下地を描き、その上に元画像を重ねる
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawRoundRect(destRect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, srcRect, srcRect, paint);

        return output;
    }

    /**
     * PNG is lossless, so the quality argument of 100 does not change the output.
     */
    public static byte[] getByteArrayFromBitmap(Bitmap bm){
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, blob);
        return blob.toByteArray();
    }

	/**
	 * Inflates in 1024-byte chunks until inflate returns 0. An exception, for example on corrupt
	 * input, is printed and counted as 0, so the result then holds only what was decompressed
	 * before the error.
	 */
	public static byte[] inflate(byte[] data) {
		Inflater inflater = new Inflater();
		int length = data.length;
		inflater.setInput(data, 0, length);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte tempByteArray[] = new byte[1024];
		int count;
		while (true) {
			count = 0;
			try {
				count = inflater.inflate(tempByteArray);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (count <= 0) {
				break;
			}
			stream.write(tempByteArray, 0, count);
		}

		try {
			inflater.end();
		} catch (IllegalStateException | NullPointerException e) {
			e.printStackTrace();
		}
		byte[] dest = stream.toByteArray();

		// 展開後のデータを位置に応じたキーでXORして復元する
		for (int j = 0; j < dest.length; j++) {
            // Bytes at indexes 0, 7, 14 and so on are XORed with 0x30, all others with 0x31.
            // Running the same loop again restores the bytes it was given.
            if (j % 7 == 0) {
                dest[j] ^= 0x30;
            } else {
                dest[j] ^= 0x31;
            }
        }
		return dest;
	}

    /**
     * A missing "#" is added, so "ff0000" is parsed as "#ff0000". Any string Color.parseColor
     * rejects falls back to opaque black. A null hex throws at contains, before the try.
     */
    public static int colorFromHex(String hex) {
        int color;
        if (!hex.contains("#")) {
            hex = "#" + hex;
        }
        try {
            color = Color.parseColor(hex);
        }catch (Exception e) {
            LogUtil.d("Kise_ImageUtil", e.toString());
            color = Color.parseColor("#000000");
        }

        return color;
    }

    /**
     * Always writes the same cache file, dir/tmp.jpeg, so each call overwrites the last image. It
     * returns null if the bytes do not decode, because compress on a null bitmap throws inside the
     * try, or if any other step fails.
     */
    public static Uri saveTempFile(Context context, byte[] byteArray) {
        Uri ret = null;
        try {
            File tempDir = new File(context.getCacheDir(), "dir");
            tempDir.mkdirs();
            File tempFile = new File(tempDir, "tmp.jpeg");

            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            FileOutputStream fos = new FileOutputStream(tempFile);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush();
                ret = FileProvider.getUriForFile(context, FILEPROVIDER_AUTHORITY_KEY, tempFile);
            }
        } catch (Exception e) {
            LogUtil.d("Kise_ImageUtil", e.toString());
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 縦幅をもとにアスペクト比を維持した横幅を取得する
     *
     * @param imageWidth            ImageViewのsrcに設定する画像の横幅
     * @param viewHeight            ImageViewの縦幅
     * @param imageHeight           ImageViewのsrcに設定する画像の縦幅
     * @return                      計算結果のImageViewに設定する横幅
     */
    public static float getWidthKeepAspectRatio(int imageWidth, int viewHeight, int imageHeight) {
        // imageHeightが0以下の場合は縦幅をそのまま返す
        if (imageHeight <= 0) {
            return viewHeight;
        }

        // 画像の縦横比から横幅を計算する
        float ratio = (float) imageWidth / (float) imageHeight;
        // The view height times the image's width-to-height ratio gives the width, e.g. a 400x800
        // image in a 200px-high view gives ratio 0.5 and width 100.
        float width = viewHeight * ratio;
        return width;
    }

    /**
     * Must match a FileProvider the app registers with a path covering the cache dir; otherwise
     * getUriForFile throws and saveTempFile returns null.
     */
    private static final String FILEPROVIDER_AUTHORITY_KEY = "jp.co.dorrovo.kisekaejump.global.fileprovider";
}

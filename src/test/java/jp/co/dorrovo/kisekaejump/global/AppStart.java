/*
 * Runs one Robolectric test that drives a real launch. TestServer is started before the activity,
 * so the boot requests find it; BootActivity is then built and brought to the resumed state, and
 * the main looper is idled so the chain can move on. The activity on screen afterwards is found
 * through TestServer, its view tree is walked recursively for texts, and its decor view is drawn
 * into a bitmap that is written as a PNG.
 */
package jp.co.dorrovo.kisekaejump.global;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on the Robolectric host: what the phone does when the launcher icon is tapped.
 * It starts the server of stubs/ on a free localhost port with the app's setting pointed at it,
 * creates the manifest's Application (AppDelegate), launches the launcher activity (BootActivity),
 * runs the main looper until the boot chain has answered, prints the texts that show and saves a
 * screenshot of the window to target/boot-screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestServer.start();
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
        TestServer.idle(3000);
        // The boot chain may have moved to another screen by now, so the shown activity is looked
        // up rather than taken from the controller.
        Activity shown = TestServer.currentActivity(controller.get());
        System.out.println("Application: " + shown.getApplication().getClass().getName());
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        View root = shown.getWindow().getDecorView();
        if (printTexts(root) == 0) System.out.println("Texts: none");
        // Sized from the decor view's layout; a window that was never laid out has width 0, and
        // createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/boot-screen.png");
        // mkdirs creates target/ if it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static int printTexts(View view) {
        int count = 0;
        // Views that are hidden or gone are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return count;
        // Only non-empty texts are counted, and the caller prints "none" when the count is 0.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
            count++;
        } else if (view instanceof ImageView && view.getBackground() instanceof ColorDrawable) {
            System.out.printf("Image: %s filled with #%08X%n", view.getClass().getSimpleName(),
                    ((ColorDrawable) view.getBackground()).getColor());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }
}

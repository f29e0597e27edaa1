/*
 * Drives the icon screens against the test server, with launcher apps registered on Robolectric's
 * package manager. setUp starts and boots the server and installs Phone, Camera and Notes.
 * startIconSettings builds IconSettingsActivity with the extras the store detail passes, made from
 * the product's category 2 rows. Rows are read through fixed child positions, and windows the
 * screens add straight to the window manager are measured and laid out by hand before their views
 * are searched. The single-icon test follows IconSettingActivity, IconSelectActivity and
 * IconSaveActivity by building each from the intent the previous one started.
 */
package jp.co.dorrovo.kisekaejump.global.Icons;

import static jp.co.dorrovo.kisekaejump.global.TestServer.all;
import static jp.co.dorrovo.kisekaejump.global.TestServer.answer;
import static jp.co.dorrovo.kisekaejump.global.TestServer.find;
import static jp.co.dorrovo.kisekaejump.global.TestServer.lastWindow;
import static jp.co.dorrovo.kisekaejump.global.TestServer.tapItem;
import static jp.co.dorrovo.kisekaejump.global.TestServer.texts;
import static jp.co.dorrovo.kisekaejump.global.TestServer.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductData;
import jp.co.dorrovo.kisekaejump.global.TestServer;

/**
 * Icons: the icon screens started as the store detail starts them, against the stub server, with
 * a few launcher apps installed on the Robolectric package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class IconsTest {

    /**
     * The application context; it supplies the package manager, the shortcut manager, the recorded
     * broadcasts and the display size.
     */
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // What the boot screen sets up before any later screen.
        TestServer.boot();
        // Registered after boot; each app gets a launcher intent filter, so launcher queries find
        // it under the given label.
        installLauncherApp("com.android.dialer", "com.android.dialer.Main", "Phone");
        installLauncherApp("com.android.camera2", "com.android.camera.Camera", "Camera");
        installLauncherApp("org.example.notes", "org.example.notes.Notes", "Notes");
    }

    /** Store detail "use icons": rows matched to installed apps, one app chosen, two ticked, pinned. */
    @Test
    public void chooseAppsAndPinShortcuts() throws Exception {
        // Returns the controller, not only the activity, because the test later drives pause and
        // resume through it.
        ActivityController<IconSettingsActivity> controller = startIconSettings("ip01");
        IconSettingsActivity activity = controller.get();
        RecyclerView rows = rows(activity);
        // ip01's icons carry scheme ids 1-4: the dialer and camera are installed, contacts and settings not.
        assertEquals("Phone", rowName(rows, 0));
        // A row whose app is not installed shows "Choose app" in place of a name.
        assertEquals("Choose app", rowName(rows, 1));
        assertEquals("Camera", rowName(rows, 2));

        // Row 1: the app picker lists the installed launcher apps; "Notes" is picked.
        rowChild(rows, 1, 6).performClick();
        View picker = lastWindow();
        // The picker was added to the window manager directly, so its list has no children until
        // it is laid out.
        layOut(picker);
        RecyclerView apps = find(picker, RecyclerView.class);
        List<String> names = texts(apps);
        // containsAll, not equals, so any other launcher app the package manager lists does not
        // fail the test.
        assertTrue(names.toString(), names.containsAll(List.of("Phone", "Camera", "Notes")));
        tapItem(apps, names.indexOf("Notes"));
        findText(picker, "OK").performClick();
        // Gives the picker's choice 50 ms to post its update to the row.
        TestServer.idle(50);
        // Lays the screen out again, so row 1 is bound afresh with the new name.
        layOut(activity.getWindow().getDecorView());
        assertEquals("Notes", rowName(rows, 1));

        // Rows 0 and 1 ticked; Done pins them one at a time, each after the launcher's confirmation.
        checkMark(rows, 0).performClick();
        checkMark(rows, 1).performClick();
        // performClick returns true only when a listener is set, so this also proves that Done
        // became active.
        assertTrue(findText(activity.getWindow().getDecorView(), "Done").performClick());
        // Each pause and resume is one return from the launcher's pin confirmation; two rounds for
        // the two ticked rows pin both and then finish the screen.
        controller.pause().resume();
        controller.pause().resume();

        // Maps each pinned shortcut's label to the component its intent opens.
        Map<String, ComponentName> pinned = new HashMap<>();
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            pinned.put(shortcut.getShortLabel().toString(), shortcut.getIntent().getComponent());
        }
        // Camera's row was left unticked, so only Phone and Notes are pinned.
        assertEquals(Map.of("Phone", new ComponentName("com.android.dialer", "com.android.dialer.Main"),
                "Notes", new ComponentName("org.example.notes", "org.example.notes.Notes")), pinned);
        assertTrue(activity.isFinishing());
    }

    /** The tutorial pop-up comes on the first visit only; its close button removes it. */
    @Test
    public void tutorialOnFirstVisitOnly() throws Exception {
        // Nothing has opened the icon settings earlier in this test, so this counts as the first
        // visit.
        IconSettingsActivity first = startIconSettings("ip03").get();
        View tutorial = lastWindow();
        // It fills its window 100 ms after showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        layOut(tutorial);
        // The tutorial's text mentions "checkmark", which also shows that it has been filled.
        assertNotNull(findText(tutorial, "checkmark"));
        List<Button> buttons = all(tutorial, Button.class);
        // The last button in the tutorial is its close button.
        buttons.get(buttons.size() - 1).performClick();
        assertFalse(windows().contains(tutorial));
        first.finish();

        // Windows are counted before the second start; exactly one more means no tutorial window
        // came.
        int before = windows().size();
        startIconSettings("ip03");
        assertEquals(before + 1, windows().size()); // only the screen's own window
    }

    /** A row without an app cannot be ticked, so Done stays off; a cancelled pick leaves the row. */
    @Test
    public void rowWithoutAppCannotBeTicked() throws Exception {
        IconSettingsActivity activity = startIconSettings("ip01").get();
        RecyclerView rows = rows(activity);
        // Whether Done has a click listener is used as the test of whether it is active.
        Button done = (Button) findText(activity.getWindow().getDecorView(), "Done");

        checkMark(rows, 1).performClick();
        // Ticking row 1, which has no app, leaves Done without a listener.
        assertFalse(done.hasOnClickListeners());

        rowChild(rows, 1, 6).performClick();
        View picker = lastWindow();
        layOut(picker);
        // Cancel closes the picker without changing row 1.
        findText(picker, "Cancel").performClick();
        assertFalse(windows().contains(picker));
        assertEquals("Choose app", rowName(rows, 1));

        checkMark(rows, 0).performClick();
        // Ticking row 0, whose app is installed, gives Done its listener.
        assertTrue(done.hasOnClickListeners());
    }

    /** The app picker's search keeps the apps whose name contains the words, case as typed. */
    @Test
    public void appPickerSearch() throws Exception {
        IconSettingsActivity activity = startIconSettings("ip03").get();
        // Opens the picker from row 0; rows() lays the screen out first so the row holder exists.
        rowChild(rows(activity), 0, 6).performClick();
        View picker = lastWindow();
        layOut(picker);
        EditText search = find(picker, EditText.class);

        search.setText("Cam");
        // The search is applied by dispatching Enter after the text is set.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Lays the picker out again, so the list's children show the filtered apps.
        layOut(picker);
        assertEquals(List.of("Camera"), texts(find(picker, RecyclerView.class)));

        search.setText("cam");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        layOut(picker);
        // "cam" matches nothing, because the match keeps case and no installed label contains a
        // lowercase "cam".
        assertEquals(List.of(), texts(find(picker, RecyclerView.class)));
    }

    /** The single-icon path: an icon, then an app, then the name; the launcher broadcast adds it. */
    @Test
    public void saveOneIconAsShortcut() throws Exception {
        // Starts the single-icon screen with only the product id.
        Intent intent = new Intent(app, IconSettingActivity.class);
        intent.putExtra("productId", "ip02");
        IconSettingActivity setting = Robolectric.buildActivity(IconSettingActivity.class, intent).setup().get();
        RecyclerView grid = waitFor(setting, RecyclerView.class);
        // Lays the screen out on every poll, since the grid's cells are bound only in a layout
        // pass, until four icon cells are present.
        TestServer.idleUntil(() -> { layOut(setting.getWindow().getDecorView()); return grid.getChildCount() == 4; }, 5000);
        // Tapping the first icon starts IconSelectActivity; Robolectric only records it, so it is
        // built from that intent.
        tapItem(grid, 0);

        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(IconSelectActivity.class.getName(), next.getComponent().getClassName());
        IconSelectActivity select = Robolectric.buildActivity(IconSelectActivity.class, next).setup().get();
        // Waits until the chosen icon's CachedImageView has its image.
        TestServer.idleUntil(() -> find(select.getWindow().getDecorView(), jp.co.dorrovo.kisekaejump.global.Common.CachedImageView.class).getDrawable() != null, 5000);
        layOut(select.getWindow().getDecorView());
        RecyclerView apps = find(select.getWindow().getDecorView(), RecyclerView.class);
        // An app installed while the list is open shows after the reload button.
        installLauncherApp("org.example.maps", "org.example.maps.Main", "Maps");
        // The reload button is found by its label text; Maps was installed after the list first
        // loaded.
        findText(select.getWindow().getDecorView(), "アプリ一覧をリロード").performClick();
        layOut(select.getWindow().getDecorView());
        List<String> names = texts(apps);
        assertTrue(names.contains("Maps"));
        // Camera is picked by the position of its name in the reloaded list.
        tapItem(apps, names.indexOf("Camera"));

        next = shadowOf(select).getNextStartedActivity();
        assertEquals(IconSaveActivity.class.getName(), next.getComponent().getClassName());
        IconSaveActivity save = Robolectric.buildActivity(IconSaveActivity.class, next).setup().get();
        EditText name = find(save.getWindow().getDecorView(), EditText.class);
        // The name field starts with the chosen app's label.
        assertEquals("Camera", name.getText().toString());
        name.setText("My camera");
        // The add-to-home button is found by its label.
        findText(save.getWindow().getDecorView(), "ホーム画面に追加する").performClick();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The shortcut request is the last broadcast sent.
        Intent install = sent.get(sent.size() - 1);
        // The request uses the launcher's INSTALL_SHORTCUT action, carrying the edited name and an
        // intent that opens the chosen camera activity.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("My camera", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent opens = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new ComponentName("com.android.camera2", "com.android.camera.Camera"), opens.getComponent());
        // Saving also finishes the screen.
        assertTrue(save.isFinishing());
    }

    // ---- the store detail's start of the icon screens ----

    private ActivityController<IconSettingsActivity> startIconSettings(String productId) {
        // The icon rows come first, from the server's product data.
        JSONArray icons = iconsData(productId);
        // The scheme master arrives with the first reply's master dates (NetworkManager.updateMaster).
        assertTrue(TestServer.idleUntil(() -> UserData.getInstance().getPackageData().size() > 0, 5000));
        Intent intent = new Intent(app, IconSettingsActivity.class);
        intent.putExtra("productId", productId);
        intent.putExtra("iconsData", icons.toString());
        // corner is read from the first icon row; optInt gives 0 when that row has no corner.
        intent.putExtra("corner", icons.optJSONObject(0).optInt("corner"));
        ActivityController<IconSettingsActivity> controller = Robolectric.buildActivity(IconSettingsActivity.class, intent).setup();
        // Waits until the rows' RecyclerView exists, then idles 50 ms more.
        waitFor(controller.get(), RecyclerView.class);
        return controller;
    }

    /** The icon rows of a product, as the store detail keeps them from CmdProductData. */
    private JSONArray iconsData(String productId) {
        CmdProductData cmd = new CmdProductData();
        cmd.setParam(productId);
        // The reply's first element holds the product's item rows.
        JSONArray rows = ((JSONArray) answer(cmd)).optJSONArray(0);
        JSONArray icons = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            // Keeps only rows with category_id 2; optInt reads 0 for a row without category_id, so
            // such rows are left out.
            if (rows.optJSONObject(i).optInt("category_id") == 2) icons.put(rows.optJSONObject(i));
        }
        return icons;
    }

    private void installLauncherApp(String pkg, String activity, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName name = new ComponentName(pkg, activity);
        // addActivityIfNotPresent returns the existing info for a component already added, so a
        // second call overwrites the label.
        ActivityInfo info = pm.addActivityIfNotPresent(name);
        info.nonLocalizedLabel = label;
        // An ACTION_MAIN filter with CATEGORY_LAUNCHER is what puts the activity in queries for
        // launcher apps.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            // The call declares a checked exception; it is rethrown unchecked, so setUp and the
            // tests need no throws clause for it.
            pm.addIntentFilterForActivity(name, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- views ----

    private static <T extends View> T waitFor(Activity activity, Class<T> type) {
        // Polls up to five seconds for a view of the type in the activity's window, then idles 50
        // ms so posted work settles before the view is looked up again.
        assertTrue(TestServer.idleUntil(() -> find(activity.getWindow().getDecorView(), type) != null, 5000));
        TestServer.idle(50);
        return find(activity.getWindow().getDecorView(), type);
    }

    private RecyclerView rows(IconSettingsActivity activity) {
        // Laid out first, since findViewHolderForAdapterPosition returns null for rows that are
        // not yet bound.
        layOut(activity.getWindow().getDecorView());
        return find(activity.getWindow().getDecorView(), RecyclerView.class);
    }

    private static View rowChild(RecyclerView rows, int position, int child) {
        // Row children by index: 1 is the name, 4 holds the tick mark and 6 opens the app picker,
        // as the helpers below use them.
        return ((ViewGroup) rows.findViewHolderForAdapterPosition(position).itemView).getChildAt(child);
    }

    private static String rowName(RecyclerView rows, int position) {
        return ((TextView) rowChild(rows, position, 1)).getText().toString();
    }

    private static View checkMark(RecyclerView rows, int position) {
        // The tick mark is the first child of child 4.
        return ((ViewGroup) rowChild(rows, position, 4)).getChildAt(0);
    }

    /** Views added straight to the window manager get no layout pass on the host; this gives them one. */
    private void layOut(View root) {
        // Measures at exactly the display size and lays out from the origin; on a 480 by 800
        // display the root spans from (0,0) to (480,800).
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }

    private static View findText(View v, String text) {
        // Matches by contains, so "OK" matches any longer text holding it; the first match in
        // depth-first order wins, and Buttons count because they are TextViews.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        // null when no view in the tree holds the text.
        return null;
    }
}

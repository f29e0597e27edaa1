package jp.co.dorrovo.kisekaejump.global.Store.Detail;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.ConfirmTermsOfServicePopView;
import jp.co.dorrovo.kisekaejump.global.Icons.IconSettingsActivity;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdFreeGet;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdPurchaseList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdTicketExchange;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewArrivals;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewsList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardTest;
import jp.co.dorrovo.kisekaejump.global.TestServer;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;
import jp.co.dorrovo.kisekaejump.global.Widget.Music.SetMusicWidgetThemeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Store detail (issue #8, job 4), started as the lists start it: with a list row as "json", or as
 * links do, with a "productId". The server's clock is past the app's end of billing (2021-12-22),
 * so the screen's own check keeps every way to buy closed; what the install already owns works.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        afterBoot();
    }

    /** What the boot screen leaves behind: this install's data, the masters, the server time; terms agreed at first start. */
    public static void afterBoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileLoader.getInstance().setContext(app);
        UserData.getInstance().initialize(app);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        UserData.getInstance().setScreen(dm.widthPixels, dm.heightPixels);
        JSONArray news = (JSONArray) answer(new CmdNewsList());
        UserData.getInstance().setNowTime(news.getJSONObject(1).getString("server_time"));
        TestServer.idleUntil(() -> !UserData.getInstance().getWorkName(1).isEmpty(), 5000);
        app.getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit()
                .putBoolean(ConfirmTermsOfServicePopView.CONFIRM_TERMS_OF_SERVICE_FLAG_KEY, true)
                .putBoolean(ConfirmTermsOfServicePopView.CONFIRM_USE_OF_ACCESS_DATA_FLAG_KEY, true).commit();
    }

    /** The server's answer to one of the app's commands, sent as this install. */
    public static Object answer(CmdBase cmd) {
        Object[] box = new Object[2];
        NetworkManager.getInstance().connect(cmd, (data, error) -> { box[0] = data; box[1] = error; });
        TestServer.idleUntil(() -> box[1] != null, 5000);
        return box[0];
    }

    /** The store detail as the app opens it, once its chain of requests has drawn the page. */
    public static StoreDetailActivity open(String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class);
        intent.putExtra(extra, value);
        StoreDetailActivity detail = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
        LinearLayout page = detail.findViewById(R.id.store_detail_linear);
        assertTrue(TestServer.idleUntil(() -> page.getChildCount() > 0 && !(page.getChildAt(0) instanceof ProgressBar), 8000));
        return detail;
    }

    /** A row of the top screen's new arrivals, the "json" its list hands on. */
    static String arrivalRow(String productId) throws Exception {
        CmdNewArrivals cmd = new CmdNewArrivals();
        for (int page = 1; page < 5; page++) {
            cmd.path = String.valueOf(page);
            JSONArray rows = ((JSONArray) answer(cmd)).getJSONArray(0);
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getString("product_id").equals(productId)) return rows.getJSONObject(i).toString();
            }
        }
        throw new AssertionError(productId + " is not among the new arrivals");
    }

    static boolean owns(String productId) throws Exception {
        CmdPurchaseList cmd = new CmdPurchaseList();
        cmd.setProductId(productId);
        return ((JSONArray) answer(cmd)).getJSONArray(0).length() > 0;
    }

    /** The windows on the activity's screen: its own and the pop-ups added over it. */
    public static List<View> windows(Activity activity) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        return new ArrayList<>(wm.getViews());
    }

    /** The shown view with this text in any window of the activity, or null. */
    public static TextView shown(Activity activity, String text) {
        for (View window : windows(activity)) {
            TextView found = find(window, text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T extends View> List<T> all(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) into.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, into);
        }
        return into;
    }

    /** A tap on the view or the button it labels, after the app's one-second guard against double taps has passed. */
    public static void tap(View view) throws InterruptedException {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        Thread.sleep(1010);
        view.performClick();
        TestServer.idle(100);
    }

    /** A tap on a list item, which the app's RecyclerItemClickListener reports. */
    static void tapItem(RecyclerView list, int position) throws InterruptedException {
        Thread.sleep(1010);
        View item = list.getChildAt(position);
        float x = item.getX() + item.getWidth() / 2f, y = item.getY() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestServer.idle(100);
    }

    @Test
    public void listRowOpensTheProductWithItsPreviewsAndDataButNothingForSale() throws Exception {
        StoreDetailActivity detail = open("json", arrivalRow("ws01"));
        View page = detail.findViewById(R.id.store_detail_linear);

        assertNotNull(find(page, "Star Runner\nStar Runner night set"));
        assertNotNull(find(page, "A night sky wallpaper with matching icons."));
        List<RecyclerView> grids = all(page, RecyclerView.class, new ArrayList<>());
        assertEquals("wallpapers of this device's size, then icons", 2, grids.get(0).getAdapter().getItemCount());
        assertEquals(4, grids.get(1).getAdapter().getItemCount());
        assertNotNull(find(page, detail.getString(R.string.purchased_icon_pack_for_you)));
        assertNotNull(find(page, "Star Runner icons"));
        assertNotNull(find(page, "©(C) Stub Studio / Star Runner"));

        // Past the end of billing: no price, no share buttons, no recommendations, the stop heading.
        assertNotNull(find(page, detail.getString(R.string.purchased_android8_warning_title2)));
        assertNull(find(page, "120"));
        assertNull(find(page, detail.getString(R.string.purchased_tab_recommened)));
        View buttonRow = ((ViewGroup) page).getChildAt(0);
        for (View frame : all(buttonRow, RoundedFrameLayout.class, new ArrayList<>())) {
            assertEquals("share button", 0, ((ViewGroup) frame).getChildCount());
        }
    }

    @Test
    public void theIconPacksPriceBuysNothingAfterTheEndOfBilling() throws Exception {
        StoreDetailActivity detail = open("json", arrivalRow("ws01"));
        int before = windows(detail).size();

        tap(shown(detail, "80"));
        TestServer.idle(1500);

        assertEquals("no payment, ticket or error pop-up", before, windows(detail).size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(Shadows.shadowOf(detail).getNextStartedActivity());
        assertFalse(owns("ip01"));
    }

    @Test
    public void anOwnedFreeSetSavesItsWallpaperAndSetsItsIcons() throws Exception {
        CmdFreeGet got = new CmdFreeGet();
        got.setParam("ws03");
        answer(got);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StoreDetailActivity detail = open("productId", "ws03");

        assertNotNull(shown(detail, detail.getString(R.string.purchased_button_purchased)));
        assertNotNull(shown(detail, detail.getString(R.string.purchased_no_charge_was_actually_applied)));

        // One size only: saved straight away, the saving pop-up turns to its done message.
        tap(shown(detail, detail.getString(R.string.purchased_button_download_wallpaper)));
        assertTrue(TestServer.idleUntil(() -> shown(detail, detail.getString(R.string.pop_purchased_save_wallpaper_description_2)) != null, 5000));
        ShadowContentResolver resolver = Shadows.shadowOf(detail.getContentResolver());
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("image/jpeg", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        tap(shown(detail, detail.getString(R.string.word_ok)));

        tap(shown(detail, detail.getString(R.string.purchased_button_use_icons)));
        Intent icons = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(IconSettingsActivity.class.getName(), icons.getComponent().getClassName());
        assertEquals("ws03", icons.getStringExtra("productId"));
        assertEquals(3, new JSONArray(icons.getStringExtra("iconsData")).length());
    }

    @Test
    public void bothWallpaperSizesAskWhichToSave() throws Exception {
        // Tickets got before the end of billing paid for this set (five stamps, one ticket).
        StampCardTest.fiveStampsOnThisInstall();
        CmdTicketExchange exchange = new CmdTicketExchange();
        exchange.setParam("ws01");
        answer(exchange);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StoreDetailActivity detail = open("json", arrivalRow("ws01"));
        ShadowContentResolver resolver = Shadows.shadowOf(detail.getContentResolver());
        String download = detail.getString(R.string.purchased_button_download_wallpaper);
        String title = detail.getString(R.string.pop_download_wallpaper_title);

        tap(shown(detail, download));
        assertNotNull(shown(detail, title));
        tap(shown(detail, detail.getString(R.string.word_back)));
        assertNull(shown(detail, title));
        assertEquals(0, resolver.getInsertStatements().size());

        tap(shown(detail, download));
        tap(shown(detail, detail.getString(R.string.pop_download_wallpaper_button_description_1) + "\n1125×2436"));
        assertTrue(TestServer.idleUntil(() -> shown(detail, detail.getString(R.string.pop_purchased_save_wallpaper_description_2)) != null, 5000));
        assertEquals("both wallpapers of the set", 2, resolver.getInsertStatements().size());
    }

    @Test
    public void anOwnedMusicPlayerGoesToItsThemeSetting() throws Exception {
        CmdFreeGet got = new CmdFreeGet();
        got.setParam("mw02");
        answer(got);
        StoreDetailActivity detail = open("productId", "mw02");

        tap(shown(detail, detail.getString(R.string.word_music_player_settings)));

        Intent theme = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(SetMusicWidgetThemeActivity.class.getName(), theme.getComponent().getClassName());
        assertEquals("mw02", new JSONObject(theme.getStringExtra("json")).getString("product_id"));
        assertEquals(StoreDetailActivity.class.getName(), theme.getStringExtra("prev_activity"));
    }

    @Test
    public void aMonthlyOnlyItemSendsANonMemberToTheMonthlyPlan() throws Exception {
        StoreDetailActivity detail = open("productId", "wp02");
        View page = detail.findViewById(R.id.store_detail_linear);
        assertNull("selecting is for members", find(page, detail.getString(R.string.purchased_button_select)));

        tapItem(all(page, RecyclerView.class, new ArrayList<>()).get(0), 0);

        Intent next = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(MonthlyIntroduceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unreleasedAndUnknownProductsShowTheirNotice() throws Exception {
        StoreDetailActivity soon = open("productId", "wp04");
        assertNotNull(shown(soon, soon.getString(R.string.purchased_unreleased)));
        assertNull(shown(soon, "Star Runner comet"));

        StoreDetailActivity unknown = open("productId", "xx99");
        assertNotNull(shown(unknown, unknown.getString(R.string.purchased_description_3)));
        assertNotNull(shown(unknown, unknown.getString(R.string.purchased_run_again)));
    }
}

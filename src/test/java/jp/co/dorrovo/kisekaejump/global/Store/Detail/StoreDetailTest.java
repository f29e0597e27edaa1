/*
 * Tests the store detail screen against the stub server. afterBoot replays what the boot screen
 * does, and open builds the activity from one intent extra and waits until the page has replaced
 * its progress bar. Helpers ask the server directly for a product's new-arrivals row, the "json"
 * that lists pass on, and for whether this install owns a product. Tests then find views by their
 * text, tap them through TestServer's helpers, and check the started intents, the content
 * resolver's inserts and the server's purchase list. afterBoot and open are public so that
 * StampCardTest can reuse them.
 */
package jp.co.dorrovo.kisekaejump.global.Store.Detail;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import jp.co.dorrovo.kisekaejump.global.ConfirmTermsOfServicePopView;
import jp.co.dorrovo.kisekaejump.global.Icons.IconSettingsActivity;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdPurchaseList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdTicketExchange;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewArrivals;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardTest;
import jp.co.dorrovo.kisekaejump.global.TestServer;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;
import jp.co.dorrovo.kisekaejump.global.Widget.Music.SetMusicWidgetThemeActivity;

import static jp.co.dorrovo.kisekaejump.global.TestServer.all;
import static jp.co.dorrovo.kisekaejump.global.TestServer.answer;
import static jp.co.dorrovo.kisekaejump.global.TestServer.click;
import static jp.co.dorrovo.kisekaejump.global.TestServer.findText;
import static jp.co.dorrovo.kisekaejump.global.TestServer.freeGet;
import static jp.co.dorrovo.kisekaejump.global.TestServer.shown;
import static jp.co.dorrovo.kisekaejump.global.TestServer.tapItem;
import static jp.co.dorrovo.kisekaejump.global.TestServer.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Store detail, started as the lists start it: with a list row as "json", or as
 * links do, with a "productId". The server's clock is past the app's end of billing (2021-12-22),
 * so the screen's own check keeps every way to buy closed; what the install already owns works.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest {

    @Before
    public void setUp() throws Exception {
        // Starts the server before afterBoot, whose news request needs the server's address.
        TestServer.start();
        afterBoot();
    }

    /** What the boot screen leaves behind: this install's data, the masters, the server time; terms agreed at first start. */
    public static void afterBoot() throws Exception {
        // boot must come before news, because the news answer writes into the UserData that boot
        // initialises.
        TestServer.boot();
        TestServer.news();
        // With both agreement flags set, screens open without first showing the terms pop-ups.
        // commit writes synchronously, so the flags are stored before any activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit()
                .putBoolean(ConfirmTermsOfServicePopView.CONFIRM_TERMS_OF_SERVICE_FLAG_KEY, true)
                .putBoolean(ConfirmTermsOfServicePopView.CONFIRM_USE_OF_ACCESS_DATA_FLAG_KEY, true).commit();
    }

    /** The store detail as the app opens it, once its chain of requests has drawn the page. */
    public static StoreDetailActivity open(String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class);
        intent.putExtra(extra, value);
        // Robolectric's setup runs the activity through create, start and resume and makes it
        // visible, which starts its chain of requests.
        StoreDetailActivity detail = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
        LinearLayout page = detail.findViewById(R.id.store_detail_linear);
        // The page counts as drawn once its first child is no longer a ProgressBar. The limit is 8
        // s because the screen chains several requests before it draws.
        assertTrue(TestServer.idleUntil(() -> page.getChildCount() > 0 && !(page.getChildAt(0) instanceof ProgressBar), 8000));
        return detail;
    }

    /** A row of the top screen's new arrivals, the "json" its list hands on. */
    static String arrivalRow(String productId) throws Exception {
        CmdNewArrivals cmd = new CmdNewArrivals();
        // Searches pages 1 to 4 only, with the path set to the page number, and a product outside
        // them fails the test with an AssertionError.
        for (int page = 1; page < 5; page++) {
            cmd.path = String.valueOf(page);
            // The first element of the answer holds that page's rows.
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
        // A product counts as owned when its purchase list on the server holds at least one entry.
        return ((JSONArray) answer(cmd)).getJSONArray(0).length() > 0;
    }

    @Test
    public void listRowOpensTheProductWithItsPreviewsAndDataButNothingForSale() throws Exception {
        // Opens the screen the way a list does, by handing on the arrival row as "json".
        StoreDetailActivity detail = open("json", arrivalRow("ws01"));
        View page = detail.findViewById(R.id.store_detail_linear);

        assertNotNull(findText(page, "Star Runner\nStar Runner night set"));
        assertNotNull(findText(page, "A night sky wallpaper with matching icons."));
        List<RecyclerView> grids = all(page, RecyclerView.class);
        // The first grid holds the wallpapers and the second holds the icons.
        assertEquals("wallpapers of this device's size, then icons", 2, grids.get(0).getAdapter().getItemCount());
        assertEquals(4, grids.get(1).getAdapter().getItemCount());
        assertNotNull(findText(page, detail.getString(R.string.purchased_icon_pack_for_you)));
        assertNotNull(findText(page, "Star Runner icons"));
        assertNotNull(findText(page, "©(C) Stub Studio / Star Runner"));

        // Past the end of billing: no price, no share buttons, no recommendations, the stop heading.
        assertNotNull(findText(page, detail.getString(R.string.purchased_android8_warning_title2)));
        assertNull(findText(page, "120"));
        assertNull(findText(page, detail.getString(R.string.purchased_tab_recommened)));
        // The button row is the page's first child, and every RoundedFrameLayout in it must be
        // left without content.
        View buttonRow = ((ViewGroup) page).getChildAt(0);
        for (View frame : all(buttonRow, RoundedFrameLayout.class)) {
            assertEquals("share button", 0, ((ViewGroup) frame).getChildCount());
        }
    }

    @Test
    public void theIconPacksPriceBuysNothingAfterTheEndOfBilling() throws Exception {
        StoreDetailActivity detail = open("json", arrivalRow("ws01"));
        // Counts the windows first, so that any pop-up the tap adds would show up as a larger
        // count.
        int before = windows().size();

        // "80" is the icon pack's price label on the page.
        click(shown("80"));
        // Gives any request or pop-up 1.5 s to appear before the checks.
        TestServer.idle(1500);

        assertEquals("no payment, ticket or error pop-up", before, windows().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(Shadows.shadowOf(detail).getNextStartedActivity());
        // Asks the server directly, so a purchase made there without any window would still fail
        // the test.
        assertFalse(owns("ip01"));
    }

    @Test
    public void anOwnedFreeSetSavesItsWallpaperAndSetsItsIcons() throws Exception {
        // Gets the set before the screen opens, so the screen loads it as owned.
        freeGet("ws03");
        // The permission is granted so the save is allowed to write to external storage.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StoreDetailActivity detail = open("productId", "ws03");

        assertNotNull(shown(detail.getString(R.string.purchased_button_purchased)));
        assertNotNull(shown(detail.getString(R.string.purchased_no_charge_was_actually_applied)));

        // One size only: saved straight away, the saving pop-up turns to its done message.
        click(shown(detail.getString(R.string.purchased_button_download_wallpaper)));
        // The saving pop-up switches to its done message only after the write, so waiting for that
        // message orders the checks that follow.
        assertTrue(TestServer.idleUntil(() -> shown(detail.getString(R.string.pop_purchased_save_wallpaper_description_2)) != null, 5000));
        ShadowContentResolver resolver = Shadows.shadowOf(detail.getContentResolver());
        // A single size gives exactly one insert into the external images table, as a JPEG.
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("image/jpeg", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        click(shown(detail.getString(R.string.word_ok)));

        click(shown(detail.getString(R.string.purchased_button_use_icons)));
        // Tapping the icons button starts the icon settings at once, with no request in between.
        Intent icons = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(IconSettingsActivity.class.getName(), icons.getComponent().getClassName());
        assertEquals("ws03", icons.getStringExtra("productId"));
        // "iconsData" arrives as a JSON array string with three icons.
        assertEquals(3, new JSONArray(icons.getStringExtra("iconsData")).length());
    }

    @Test
    public void ticketExchangeWithTooFewTicketsIsRefused() throws Exception {
        CmdTicketExchange exchange = new CmdTicketExchange();
        exchange.setParam("ws01");
        // With no tickets on this install the server refuses, and ownership stays unchanged.
        assertFalse(((JSONArray) answer(exchange)).getJSONObject(0).getBoolean("success"));
        assertFalse(owns("ws01"));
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

        click(shown(download));
        assertNotNull(shown(title));
        // Going back closes the choice without saving anything, so there are 0 inserts.
        click(shown(detail.getString(R.string.word_back)));
        assertNull(shown(title));
        assertEquals(0, resolver.getInsertStatements().size());

        click(shown(download));
        // The choice's label is description_1 and the size "1125×2436" joined by a newline.
        // findText matches the full text exactly, so both lines must be given.
        click(shown(detail.getString(R.string.pop_download_wallpaper_button_description_1) + "\n1125×2436"));
        assertTrue(TestServer.idleUntil(() -> shown(detail.getString(R.string.pop_purchased_save_wallpaper_description_2)) != null, 5000));
        assertEquals("both wallpapers of the set", 2, resolver.getInsertStatements().size());
    }

    @Test
    public void anOwnedMusicPlayerGoesToItsThemeSetting() throws Exception {
        // The player must be owned, or the settings button would not be shown.
        freeGet("mw02");
        StoreDetailActivity detail = open("productId", "mw02");

        click(shown(detail.getString(R.string.word_music_player_settings)));

        Intent theme = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(SetMusicWidgetThemeActivity.class.getName(), theme.getComponent().getClassName());
        // The theme screen receives the product as JSON under "json" and this screen's class name
        // as "prev_activity".
        assertEquals("mw02", new JSONObject(theme.getStringExtra("json")).getString("product_id"));
        assertEquals(StoreDetailActivity.class.getName(), theme.getStringExtra("prev_activity"));
    }

    @Test
    public void aMonthlyOnlyItemSendsANonMemberToTheMonthlyPlan() throws Exception {
        StoreDetailActivity detail = open("productId", "wp02");
        View page = detail.findViewById(R.id.store_detail_linear);
        // Without membership the select button is missing from the page.
        assertNull("selecting is for members", findText(page, detail.getString(R.string.purchased_button_select)));

        // Taps the first wallpaper through touch events, because the grid reacts to touches rather
        // than to click listeners.
        tapItem(all(page, RecyclerView.class).get(0), 0);

        Intent next = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(MonthlyIntroduceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unreleasedAndUnknownProductsShowTheirNotice() throws Exception {
        // wp04 is not yet released: the notice replaces the item's own title.
        StoreDetailActivity soon = open("productId", "wp04");
        assertNotNull(shown(soon.getString(R.string.purchased_unreleased)));
        assertNull(shown("Star Runner comet"));

        // An id the server does not know shows the description text and a run-again prompt.
        StoreDetailActivity unknown = open("productId", "xx99");
        assertNotNull(shown(unknown.getString(R.string.purchased_description_3)));
        assertNotNull(shown(unknown.getString(R.string.purchased_run_again)));
    }
}

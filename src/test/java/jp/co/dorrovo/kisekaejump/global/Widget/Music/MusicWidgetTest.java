/*
 * Checks the music widget from the moment it is placed to the moment its theme changes. It covers
 * the configure screen's result, the theme screen's download into WidgetDataManager's MUSIC
 * database, the preference "MusicPlayerProductId" that records the chosen product, and the select
 * screen. WidgetHost places the widget and runs MusicService. TestServer answers the app's
 * commands, and the tests also build those commands themselves to compare against what was saved.
 * Every screen a test opens through open() is collected, so tearDown can destroy it before the
 * widget is removed.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import static jp.co.dorrovo.kisekaejump.global.TestServer.answer;
import static jp.co.dorrovo.kisekaejump.global.TestServer.findText;
import static jp.co.dorrovo.kisekaejump.global.TestServer.freeGet;
import static jp.co.dorrovo.kisekaejump.global.TestServer.lastWindow;
import static jp.co.dorrovo.kisekaejump.global.TestServer.tapItem;
import static jp.co.dorrovo.kisekaejump.global.TestServer.texts;
import static jp.co.dorrovo.kisekaejump.global.TestServer.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdSetList;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TestServer;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Widget.WidgetDataManager;

/**
 * The music widget on the home screen: its placing (configure screen, provider), its theme from
 * assets/music.json or from a product that the theme screens download from the server into the
 * widget's database, and the select screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicWidgetTest {
    private WidgetHost host;
    /**
     * Filled by open() and emptied only when the instance ends, so each screen is destroyed once,
     * in tearDown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        host = new WidgetHost();
    }

    @After
    public void tearDown() {
        // Screens are destroyed before host.remove, so none outlives the service stop.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        host.remove();
    }

    @Test
    public void placedWidgetShowsTheBundledThemeAndStartsThePlayer() {
        ActivityController<MusicWidgetConfigureActivity> configure = host.grantStorage().place();

        assertEquals(Activity.RESULT_OK, shadowOf(configure.get()).getResultCode());
        // The configure screen hands back the same widget id that the host placed.
        assertEquals(host.widgetId, shadowOf(configure.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(configure.get().isFinishing());
        // This flag is set only on a successful placing; the denied case below leaves it false.
        assertTrue(prefs().getBoolean("isAlreadyDisplayed", false));
        assertNotNull("the player service runs", host.service);

        // Ready to play the device's first song, drawn in the bundled theme (assets/music.json).
        assertEquals("さくら", host.text(R.id.music_widget_text_title));
        assertEquals("あおば", host.text(R.id.music_widget_text_artist));
        // Nothing plays yet, so the current time shows 00:00.
        assertEquals("00:00", host.text(R.id.music_widget_text_currentTime));
        assertEquals(Color.WHITE, titleColor());
        // The artist text takes the light blue colour from the bundled theme, not the white used
        // by the title.
        assertEquals(0xFFDDE6FF, ((TextView) host.widget().findViewById(R.id.music_widget_text_artist)).getCurrentTextColor());
        assertTrue(host.shows(R.id.music_widget_layout_play));
        assertFalse(host.shows(R.id.music_widget_layout_pause));
    }

    @Test
    public void withoutStorageAccessTheConfigureScreenCancelsThePlacing() {
        // Without grantStorage, the configure screen asks for READ_EXTERNAL_STORAGE.
        ActivityController<MusicWidgetConfigureActivity> configure = host.place();
        MusicWidgetConfigureActivity screen = configure.get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // The test answers as the user would by refusing, using the same request code the screen
        // asked with.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(screen.getString(R.string.media_not_permission_description_1), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertFalse(prefs().getBoolean("isAlreadyDisplayed", false));
    }

    @Test
    public void ownedThemeSetOnItsScreenIsSavedAndDrawnOnTheWidget() throws Exception {
        host.grantStorage().place();
        // freeGet must answer with success before the theme is set, so that mw02 counts as owned.
        assertTrue(freeGet("mw02").getJSONObject(0).getBoolean("success"));

        SetMusicWidgetThemeActivity screen = setTheme("mw02");

        // An owned product is saved under its plain id. Compare "notPurchased-mw01" below.
        assertEquals("mw02", prefs().getString("MusicPlayerProductId", ""));
        // Every image listed for mw02 in the CmdProductData answer must be stored as a row of
        // ImageInfo.
        assertEquals(((JSONArray) answer(itemList("mw02"))).getJSONArray(0).length(), savedImages("mw02"));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.pop_music_player_setting_setup_complete_description_1)));
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("isSetPlayer", false));

        // The widget reloads its theme from the database (data.update) once the server has told
        // its animation kind, and the service redraws it: the product's text colour (data.json).
        TestServer.idleUntil(() -> {
            host.runService();
            return titleColor() == 0xff202020;
        }, 5000);
        assertEquals(0xff202020, titleColor());
    }

    @Test
    public void themeNotBoughtIsMarkedAndTheWidgetKeepsTheBundledOneForNonMembers() throws Exception {
        host.grantStorage().place();

        setTheme("mw01");

        // A product that was not bought is saved with the "notPurchased-" prefix. Its images are
        // still stored.
        assertEquals("notPurchased-mw01", prefs().getString("MusicPlayerProductId", ""));
        assertEquals(((JSONArray) answer(itemList("mw01"))).getJSONArray(0).length(), savedImages("mw01"));
        // Reloaded (data.update) after the server's answer, the widget keeps the bundled theme.
        assertTrue(TestServer.idleUntil(() -> {
            host.runService();
            // The first "init" start comes from placing the widget. A second one shows that the
            // reload reached the service.
            return Collections.frequency(host.commands, "init") >= 2;
        }, 5000));
        assertEquals(Color.WHITE, titleColor());
    }

    @Test
    public void unlockingThePhoneWithAThemeButNoWidgetLeavesTheWidgetAlone() throws Exception {
        // Nothing is placed in this test, so a theme exists with no widget on the home screen.
        freeGet("mw02");
        setTheme("mw02");

        // Android before 8, like this host, hands an unlock to the manifest's receivers too; only the
        // receiver that a placed widget registers is to take it.
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        WidgetHost.idle();

        // No service start at all shows that the unlock was ignored.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void selectScreenListsOwnedThemesAndOpensTheirSetScreen() throws Exception {
        freeGet("mw02");
        SelectMusicWidgetActivity screen = open(SelectMusicWidgetActivity.class, null);
        RecyclerView themes = screen.findViewById(R.id.music_widget_page_layout_2);
        TestServer.idleUntil(() -> themes.getChildCount() > 0, 5000);
        // After freeGet, mw02 is the only theme the account owns.
        assertEquals(1, themes.getAdapter().getItemCount());
        assertTrue(texts(themes).contains("Ocean Guard player"));

        tapItem(themes, 0);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetMusicWidgetThemeActivity.class.getName(), next.getComponent().getClassName());
        // The set screen receives the product's record as JSON in the "json" extra.
        assertEquals("mw02", new JSONObject(next.getStringExtra("json")).getString("product_id"));
    }

    @Test
    public void selectScreenResetPutsTheWidgetBackToTheBundledTheme() {
        // commit writes the preference at once, so the screen finds mw02 when it is created.
        prefs().edit().putString("MusicPlayerProductId", "mw02").commit();
        SelectMusicWidgetActivity screen = open(SelectMusicWidgetActivity.class, null);
        View reset = screen.findViewById(R.id.music_widget_page_reset_button_layout);
        // The reset button is shown only while a product is set.
        assertTrue(reset.isShown());

        screen.findViewById(R.id.music_widget_page_reset_button).performClick();

        // Reset saves "ForcedDefaultDisplay" instead of clearing the preference.
        assertEquals("ForcedDefaultDisplay", prefs().getString("MusicPlayerProductId", ""));
        assertFalse(reset.isShown());
        assertTrue(screen.findViewById(R.id.music_widget_page_description_3).isShown());
        // The last broadcast sent must be the widget's update, which makes the widget redraw.
        Intent sent = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
        assertEquals(WidgetDataManager.MUSIC_WIDGET_UPDATE, sent.getAction());
    }

    @Test
    public void nonMemberWithoutThemesIsToldSoAndCancelGoesToTheTop() {
        // The window count is taken first. The wait then needs two new windows: the screen's own
        // and the pop-up's.
        int before = windows().size();
        SelectMusicWidgetActivity screen = open(SelectMusicWidgetActivity.class, null);
        TestServer.idleUntil(() -> windows().size() > before + 1, 5000);
        View pop = lastWindow();
        List<String> shown = texts(pop);
        assertTrue(shown.contains(screen.getString(R.string.pop_music_player_setting_title)));
        // The server's time is past the end of sales, so the pop-up offers no subscription.
        assertFalse(shown.contains(screen.getString(R.string.word_subscription_info)));

        findText(pop, screen.getString(R.string.word_cancel)).performClick();

        assertEquals(TopActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Cancel must remove the pop-up from its window.
        assertNull(pop.getParent());
    }

    // ---- the app's screens and server ----

    private SetMusicWidgetThemeActivity setTheme(String productId) throws Exception {
        // The product's record, as the store detail and the select screen hand it on.
        String json = ((JSONArray) answer(setList(productId))).getJSONArray(0).getJSONObject(0).toString();
        SetMusicWidgetThemeActivity screen = open(SetMusicWidgetThemeActivity.class, new Intent().putExtra("json", json));
        // The done button is found by its text, then clicked.
        findText(screen.getWindow().getDecorView(), screen.getString(R.string.music_player_confirm_button_done)).performClick();
        // The download and the saving can take a while, so the completion dialog gets up to 15000
        // ms to appear.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 15000);
        return screen;
    }

    private <T extends Activity> T open(Class<T> type, Intent extras) {
        Intent intent = new Intent(host.app, type);
        // With null extras, the screen gets a plain intent for its class.
        if (extras != null) intent.putExtras(extras);
        // setup runs create, start and resume, so the screen is ready when it is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private int savedImages(String productId) {
        // Selects the rows of ImageInfo whose product_id equals the given id.
        Cursor rows = WidgetDataManager.getInstance().load(WidgetDataManager.WidgetDataType.MUSIC, "ImageInfo", "product_id", new String[]{productId});
        int count = rows.getCount();
        // The cursor is closed after counting, so none is left open across tests.
        rows.close();
        return count;
    }

    private int titleColor() {
        return ((TextView) host.widget().findViewById(R.id.music_widget_text_title)).getCurrentTextColor();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. "DataSave" is the preference file that the screens read and
        // write.
        return host.app.getSharedPreferences("DataSave", 0);
    }

    private static CmdBase setList(String productId) {
        CmdSetList cmd = new CmdSetList();
        // The product id is the command's only parameter. answer() then gives what the test server
        // replies to it.
        cmd.setParam(productId);
        return cmd;
    }

    private static CmdBase itemList(String productId) {
        CmdProductData cmd = new CmdProductData();
        cmd.setParam(productId);
        return cmd;
    }
}

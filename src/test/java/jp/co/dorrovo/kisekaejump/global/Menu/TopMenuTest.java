/*
 * Tests the top screen's side menu against the stub server: each entry is clicked and the test
 * checks which activity or web page it starts, or what window opens instead. Tests start the top
 * screen with TopActivityTest's bootIntent and startTop, and tearDown closes it with closeTop. The
 * static helpers reopen the menu through its floating button before each click, because a click
 * closes the panel. They find the panel and count windows through TestServer.windows(), idling the
 * main looper so animations and window changes finish before anything is checked. The same helpers
 * are package-visible for other menu tests to reuse.
 */
package jp.co.dorrovo.kisekaejump.global.Menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.widget.NestedScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.ConfirmTermsOfServicePopView;
import jp.co.dorrovo.kisekaejump.global.History.HistoryActivity;
import jp.co.dorrovo.kisekaejump.global.Login.LogoutActivity;
import jp.co.dorrovo.kisekaejump.global.Login.RegisterActivity;
import jp.co.dorrovo.kisekaejump.global.Mypage.MyPageActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdRegist;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.TestServer;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import jp.co.dorrovo.kisekaejump.global.Widget.Music.SelectMusicWidgetActivity;

import static jp.co.dorrovo.kisekaejump.global.TestServer.answer;
import static jp.co.dorrovo.kisekaejump.global.TestServer.click;
import static jp.co.dorrovo.kisekaejump.global.TestServer.find;
import static jp.co.dorrovo.kisekaejump.global.TestServer.findText;
import static jp.co.dorrovo.kisekaejump.global.TestServer.nextStarted;
import static jp.co.dorrovo.kisekaejump.global.TestServer.page;
import static jp.co.dorrovo.kisekaejump.global.TestServer.window;
import static jp.co.dorrovo.kisekaejump.global.TopActivityTest.bootIntent;
import static jp.co.dorrovo.kisekaejump.global.TopActivityTest.closeTop;
import static jp.co.dorrovo.kisekaejump.global.TopActivityTest.startTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The top screen's side menu: each entry's screen or page, the entries that open over the
 * top screen, login/logout by the server's account, and the menu's own screens (web page, app
 * info, contact us, push setting).
 */
@RunWith(RobolectricTestRunner.class)
public class TopMenuTest {

    @Before
    public void setUp() {
        // Each test starts the stub server again before it opens any screen.
        TestServer.start();
    }

    @After
    public void tearDown() {
        // Closes the top screen that startTop opened, so the next test starts from a fresh one.
        closeTop();
    }

    @Test
    public void eachEntryOpensItsScreenOrPage() throws Exception {
        TopActivity top = startTop(bootIntent());
        // Base address of the stub server; each expected page URL is this value followed directly
        // by "webview/menu/", with no separator added, so the property itself has to end with one.
        String server = System.getProperty("kisekaejump.server");
        // Each row pairs a menu title's string resource with what the tap should start: an
        // Activity class, or a page path that opens in WebViewActivity.
        Object[][] entries = {
                {R.string.menu_news, "menu_Android/news/index.html"},
                {R.string.menu_purchase_history, HistoryActivity.class},
                {R.string.menu_search, SearchActivity.class},
                {R.string.menu_subscriber_page, MyPageActivity.class},
                {R.string.menu_carryover_restore, RegisterActivity.class},
                {R.string.menu_push_notifications, PushSettingActivity.class},
                {R.string.menu_faq, "menu_Android/help/index.html"},
                {R.string.menu_support, ContactUsActivity.class},
                {R.string.menu_about_kisekaejump, "menu_Android/introduce/index.html"},
                {R.string.menu_app_info, AppInfoActivity.class},
                {R.string.menu_copyrights, "menu_Android/copyright/index.html"},
                {R.string.menu_terms, "menu_Android/terms/index.html"},
                {R.string.menu_privacy_policy, "menu_Android/privacy/index.html"},
                {R.string.menu_notation_commercial, "menu_Android/specific/index.html"},
        };
        for (Object[] entry : entries) {
            // The menu is opened again on every pass because the previous click closed it, which
            // the check at the end of the loop confirms.
            click(entry(openMenu(top), top.getString((Integer) entry[0])));
            Intent next = Shadows.shadowOf(top).getNextStartedActivity();
            // A Class in the row means the entry starts that screen directly; a String means it
            // starts WebViewActivity with a "url" extra.
            if (entry[1] instanceof Class) {
                assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
            } else {
                assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
                // For example, the FAQ row expects the "url" extra to be the server property +
                // "webview/menu/menu_Android/help/index.html".
                assertEquals(server + "webview/menu/" + entry[1], next.getStringExtra("url"));
                // The stub server must actually serve the page, not just accept the URL.
                assertTrue(page(next.getStringExtra("url")).startsWith("<!DOCTYPE html>"));
            }
            // The panel must be gone after the click, or the next openMenu would find a stale one.
            assertNull(menu(top));
        }
    }

    /** On the first start, the entries that the server has updated since carry the NEW mark. */
    @Test
    public void firstStartMarksTheEntriesTheServerUpdated() throws Exception {
        Intent intent = bootIntent();
        // bootIntent marks this as the first start, which is the case in which NEW marks appear.
        assertTrue(intent.getBooleanExtra("isFirst", false));
        TopActivity top = startTop(intent);
        View news = entry(openMenu(top), top.getString(R.string.menu_news));
        assertEquals(View.VISIBLE, news.findViewById(R.id.menu_badge).getVisibility());
    }

    @Test
    public void stampCardAndMusicPlayerEntriesOpenOverTheTopScreen() throws Exception {
        TopActivity top = startTop(bootIntent());
        // Counted before the menu opens, so the stamp card's window can be checked as exactly one
        // extra.
        int windows = windows(top);
        View menu = openMenu(top);
        // Past the stop date the menu has no entry for subscribing to the course.
        assertNull(findText(menu, top.getString(R.string.menu_subscribe_now)));
        // The stamp card opens in its own window over the top screen, as the menu slides away.
        click(entry(menu, top.getString(R.string.menu_stampcard)));
        // Waits out the 300 ms slide so the menu window is really gone before windows are counted
        // again.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(windows + 1, windows(top));
        assertNull(menu(top));
        // The stamp card is a window over the top screen, not a new activity.
        assertNull(Shadows.shadowOf(top).getNextStartedActivity());
        // The music player settings open once the terms are agreed (as the terms pop-up keeps it),
        SharedPreferences prefs = top.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        // Marks both agreements as given in "DataSave", the prefs file and keys the terms pop-up
        // uses.
        prefs.edit().putBoolean(ConfirmTermsOfServicePopView.CONFIRM_TERMS_OF_SERVICE_FLAG_KEY, true)
                .putBoolean(ConfirmTermsOfServicePopView.CONFIRM_USE_OF_ACCESS_DATA_FLAG_KEY, true).apply();
        click(entry(openMenu(top), top.getString(R.string.menu_music_player_settings)));
        assertEquals(SelectMusicWidgetActivity.class.getName(), Shadows.shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        // and ask for them first while they are not.
        prefs.edit().remove(ConfirmTermsOfServicePopView.CONFIRM_TERMS_OF_SERVICE_FLAG_KEY)
                .remove(ConfirmTermsOfServicePopView.CONFIRM_USE_OF_ACCESS_DATA_FLAG_KEY).apply();
        click(entry(openMenu(top), top.getString(R.string.menu_music_player_settings)));
        // Without the agreements, the tap opens the terms pop-up, found by its title, and starts
        // no screen.
        assertNotNull(window(top.getString(R.string.pop_gdpr_title)));
        assertNull(Shadows.shadowOf(top).getNextStartedActivity());
    }

    @Test
    public void loginEntryOpensRegisterOrLogoutByTheServersAccount() throws Exception {
        TopActivity top = startTop(bootIntent());
        // An address kept on this install that the server has no account of: registration, and the address is dropped.
        FileLoader.getInstance().save("nobody@mail.test", "email");
        click(entry(openMenu(top), top.getString(R.string.menu_carryover_restore)));
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The stored address is emptied to "" rather than removed.
        assertEquals("", FileLoader.getInstance().load("email"));

        // Registered and logged in on this install (the address kept as LoginActivity keeps it): the logout screen.
        String email = UserData.getInstance().uuid + "@mail.test";
        CmdRegist regist = new CmdRegist();
        regist.setParam(email, "secret123", "secret123");
        // Registers the account directly on the server, bypassing the register screen.
        answer(regist);
        FileLoader.getInstance().save(email, "email");
        click(entry(openMenu(top), top.getString(R.string.menu_carryover_restore)));
        assertEquals(LogoutActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void webPageShowsInTheWebView() throws Exception {
        TopActivity top = startTop(bootIntent());
        click(entry(openMenu(top), top.getString(R.string.menu_terms)));
        Intent next = Shadows.shadowOf(top).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The WebView is searched for in the whole decor view, since the test doesn't rely on a
        // view id for it.
        WebView view = find(web.getWindow().getDecorView(), WebView.class);
        assertEquals(next.getStringExtra("url"), Shadows.shadowOf(view).getLastLoadedUrl());
        assertTrue(page(next.getStringExtra("url")).contains("<title>Terms of service</title>"));
        // The logo goes back to the top screen, closing the page.
        click(web.findViewById(R.id.header_bar_logo));
        Intent back = Shadows.shadowOf(web).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), back.getComponent().getClassName());
        // Checks the flag bit, so other flags on the intent don't affect the result.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(web.isFinishing());
    }

    @Test
    public void appInfoShowsTheAppVersion() throws Exception {
        TopActivity top = startTop(bootIntent());
        click(entry(openMenu(top), top.getString(R.string.menu_app_info)));
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, Shadows.shadowOf(top).getNextStartedActivity()).setup().get();
        // Expects the label followed by one space and then the version number.
        assertEquals(top.getString(R.string.app_info_version) + " 1.0.18", ((TextView) info.findViewById(R.id.app_info_version_text)).getText().toString());
    }

    @Test
    public void contactUsSendsTheMailWithTheDeviceData() throws Exception {
        TopActivity top = startTop(bootIntent());
        click(entry(openMenu(top), top.getString(R.string.menu_support)));
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, Shadows.shadowOf(top).getNextStartedActivity()).setup().get();
        ((EditText) contact.findViewById(R.id.mail_text)).setText("The icons do not change.");

        click(contact.findViewById(R.id.send_mail_button));
        Intent chooser = Shadows.shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(contact.getString(R.string.support_description_5), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The user's text comes first, with the device data appended after it.
        assertTrue(text.startsWith("The icons do not change."));
        assertTrue(text.contains("uuid " + UserData.getInstance().uuid));
        assertTrue(text.contains(contact.getString(R.string.app_name) + " 1.0.18"));

        // Offline, the app says the mail can't be sent and sends nothing.
        ConnectivityManager connectivity = (ConnectivityManager) contact.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the contact screen treats the device as offline.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        click(contact.findViewById(R.id.send_mail_button));
        // Offline, no chooser is started; a dialog with the send-failed title is shown instead.
        assertNull(Shadows.shadowOf(contact).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(contact.getString(R.string.pop_support_email_send_failed_title), Shadows.shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void pushSettingIsSavedAndNeedsTheDevicesPermission() throws Exception {
        TopActivity top = startTop(bootIntent());
        click(entry(openMenu(top), top.getString(R.string.menu_push_notifications)));
        Intent intent = Shadows.shadowOf(top).getNextStartedActivity();
        PushSettingActivity push = Robolectric.buildActivity(PushSettingActivity.class, intent).setup().get();
        ToggleButton toggle = push.findViewById(R.id.push_setting_switch);
        // The switch starts checked on a fresh install.
        assertTrue(toggle.isChecked());

        // Off is kept for the push receiver and shown when the screen opens again.
        toggle.performClick();
        // The setting is stored as the string "false", not as a boolean.
        assertEquals("false", FileLoader.getInstance().load("pushEnable"));
        assertFalse(((ToggleButton) Robolectric.buildActivity(PushSettingActivity.class, intent).setup().get()
                .findViewById(R.id.push_setting_switch)).isChecked());

        // With the device's notifications off for the app, it can't be switched on and the app says why.
        NotificationManager notifications = (NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the app's notifications off at system level, the tap is refused.
        Shadows.shadowOf(notifications).setNotificationsEnabled(false);
        toggle.performClick();
        // The switch snaps back to off, the stored value stays "false", and an explanation dialog
        // is shown.
        assertFalse(toggle.isChecked());
        assertEquals("false", FileLoader.getInstance().load("pushEnable"));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    /** Opens the side menu with the floating menu button and returns its panel. */
    static View openMenu(Activity activity) {
        Button button = null;
        // If several attached Buttons are found, the last one wins.
        for (View view : TestServer.windows()) if (view instanceof Button && view.isAttachedToWindow()) button = (Button) view;
        assertTrue(button.performClick());
        // The panel slides in.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View menu = menu(activity);
        assertNotNull(menu);
        return menu;
    }

    /** The menu's row that shows this title. */
    static View entry(View menu, String title) {
        View row = findText(menu, title);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        return row;
    }

    /** The number of windows showing over the activity. */
    static int windows(Activity activity) {
        int count = 0;
        // Idles first so pending window adds and removals are done before counting.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (View view : TestServer.windows()) if (view.isAttachedToWindow()) count++;
        return count;
    }

    /** The open side menu's panel, or null. */
    static View menu(Activity activity) {
        // The first attached NestedScrollView among the windows is taken as the menu panel.
        for (View view : TestServer.windows()) if (view instanceof NestedScrollView && view.isAttachedToWindow()) return view;
        return null;
    }
}

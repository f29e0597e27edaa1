/*
 * Each test starts the stub server, keeps the server's 'app' object as text and puts it back
 * afterwards, so the serverApp edits one test makes never reach the next. launch starts
 * BootActivity from the launcher intent and waits for the boot layout's first child. Tests that go
 * past the closed screen then call checkServerVersion themselves. Later screens are checked
 * through TestServer's window and view lookups, and the terms pop-up's page is completed by
 * calling its client's onPageFinished through the web view's shadow.
 */
package jp.co.dorrovo.kisekaejump.global;

import static jp.co.dorrovo.kisekaejump.global.TestServer.all;
import static jp.co.dorrovo.kisekaejump.global.TestServer.find;
import static jp.co.dorrovo.kisekaejump.global.TestServer.nextStarted;
import static jp.co.dorrovo.kisekaejump.global.TestServer.shown;
import static jp.co.dorrovo.kisekaejump.global.TestServer.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;


import jp.co.dorrovo.kisekaejump.global.Common.ExtensionWebView;
import stubserver.StubServer;

/**
 * Boot. The server's clock is past the app's end-of-service dates, so the
 * launch ends on the closed screen. The news reply's dialogs and the first launch are reached by
 * driving the chain from its version check (BootActivity.checkServerVersion, where it goes on
 * when the service runs), with the server's 'app' data set to ask for them.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    /**
     * The 'app' data held as JSON text, so it stays a snapshot while the test edits the live
     * object.
     */
    private String app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = StubServer.data().getJSONObject("app").toString();
    }

    @After
    public void restoreServerData() throws Exception {
        // Put back as a new object parsed from that text, replacing whatever the test left behind.
        StubServer.data().put("app", new JSONObject(app));
    }

    /** The launcher icon: the chain asks the server its time, and past the end-of-service dates the closed screen shows. */
    @Test
    public void launcherShowsClosedScreen() {
        BootActivity boot = launch();
        assertEquals(AppDelegate.class, boot.getApplication().getClass());
        LinearLayout screen = boot.findViewById(R.id.activity_boot);
        // The boot layout's first child has a black colour background.
        assertEquals(Color.BLACK, ((ColorDrawable) screen.getChildAt(0).getBackground()).getColor());
        TestServer.idle(300);
        // After more idling there is still one child and no activity has been started, so the
        // chain has stopped.
        assertEquals(1, screen.getChildCount());
        assertNull(Shadows.shadowOf(boot).getNextStartedActivity());
    }

    /** A newer version on the server replaces the splash with the update screen; Yes opens the store page. */
    @Test
    public void newerVersionOnServerAsksForUpdate() throws Exception {
        // 1.0.20 is newer than the app's 1.0.18 when the parts are compared as numbers.
        serverApp("version", "1.0.20");
        BootActivity boot = launch();
        // Called directly to enter the chain past the end-of-service check.
        boot.checkServerVersion();
        assertTrue(TestServer.idleUntil(() -> boot.findViewById(R.id.YesButton) != null, 5000));
        boot.findViewById(R.id.YesButton).performClick();
        Intent store = Shadows.shadowOf(boot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store Uri is built from the app's own package name.
        assertEquals("market://details?id=" + boot.getPackageName(), store.getDataString());
        assertTrue(boot.isFinishing());
    }

    /** The server's message shows with its line breaks; with reset its button closes the app. */
    @Test
    public void serverMessageWithResetClosesTheApp() throws Exception {
        // dialog and reset are sent as 1; title and message are shown as given, except that <br>
        // becomes a line break.
        serverApp("dialog", 1);
        serverApp("reset", 1);
        serverApp("title", "Maintenance");
        serverApp("message", "Back soon.<br>Thank you.");
        BootActivity boot = launch();
        boot.checkServerVersion();
        assertTrue(TestServer.idleUntil(() -> boot.findViewById(R.id.awake_dialog_text) != null, 5000));
        assertEquals("Maintenance", ((TextView) boot.findViewById(R.id.awake_dialog_title)).getText().toString());
        assertEquals("Back soon.\nThank you.", ((TextView) boot.findViewById(R.id.awake_dialog_text)).getText().toString());
        boot.findViewById(R.id.awake_dialog_Button).performClick();
        assertTrue(boot.isFinishing());
        // The app is finishing, and even after more idling nothing has been started.
        TestServer.idle(300);
        assertNull(Shadows.shadowOf(boot).getNextStartedActivity());
    }

    /** Without reset the button brings the splash back and the chain goes on to the top screen. */
    @Test
    public void serverMessageWithoutResetGoesOn() throws Exception {
        // No reset key here, so the button dismisses the dialog.
        serverApp("dialog", 1);
        serverApp("title", "News");
        BootActivity boot = launch();
        boot.checkServerVersion();
        assertTrue(TestServer.idleUntil(() -> boot.findViewById(R.id.awake_dialog_Button) != null, 5000));
        boot.findViewById(R.id.awake_dialog_Button).performClick();
        LinearLayout screen = boot.findViewById(R.id.activity_boot);
        assertEquals(1, screen.getChildCount());
        // The dialog is gone and the splash image is again the layout's only child.
        assertTrue(screen.getChildAt(0) instanceof ImageView);
        startedTop(boot);
    }

    /** Only the first launch of an install is marked first (its id is stored then). */
    @Test
    public void onlyFirstLaunchIsFirst() {
        // Both launches share the app's stored data within this test, so the second launch finds
        // the id that the first one stored.
        BootActivity first = launch();
        first.checkServerVersion();
        // The defaults are false for the first launch and true for the second, so each assertion
        // fails if the extra is missing.
        assertTrue(startedTop(first).getBooleanExtra("isFirst", false));
        BootActivity second = launch();
        second.checkServerVersion();
        assertFalse(startedTop(second).getBooleanExtra("isFirst", true));
    }

    /**
     * The first launch shows the introduction pages, closed from the last one, then the terms
     * pop-up: agreeing to the use of data, then to the terms, each once its page has loaded.
     * The server's "1.0.9" is older than the app's "1.0.18" (the parts compare as numbers).
     */
    @Test
    public void firstLaunchShowsIntroductionThenTerms() throws Exception {
        serverApp("version", "1.0.9");
        TopActivity top = firstTop();
        ViewPager pages = inWindows(ViewPager.class);
        assertEquals(6, pages.getAdapter().getCount());
        // The same start button is pressed twice: on page 0 the pop-up stays, and on page 5, the
        // last, it closes.
        Button start = find(pages, Button.class);
        start.performClick();
        // pages.getParent() is the introduction's root, checked against the list of windows.
        assertTrue(windows().contains(pages.getParent()));
        pages.setCurrentItem(5);
        start.performClick();
        assertFalse(windows().contains(pages.getParent()));

        String title = top.getString(R.string.pop_gdpr_title);
        assertNotNull(shown(title));
        Button agree = button(top, R.string.word_agree);
        // Agree stays disabled until the pop-up's page has loaded.
        assertFalse(agree.isEnabled());
        pageLoaded(top);
        assertTrue(agree.isEnabled());
        agree.performClick();
        // DataSave holds the flags: the first agree stores only the data-use flag, and the terms
        // flag follows after the second.
        SharedPreferences prefs = top.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean(ConfirmTermsOfServicePopView.CONFIRM_USE_OF_ACCESS_DATA_FLAG_KEY, false));
        assertFalse(prefs.getBoolean(ConfirmTermsOfServicePopView.CONFIRM_TERMS_OF_SERVICE_FLAG_KEY, false));
        // The terms step loads its own page, which must also finish; the agree button is then
        // looked up again.
        pageLoaded(top);
        button(top, R.string.word_agree).performClick();
        assertTrue(prefs.getBoolean(ConfirmTermsOfServicePopView.CONFIRM_TERMS_OF_SERVICE_FLAG_KEY, false));
        assertNull(shown(title));
    }

    /** Disagreeing tells why; Back returns to the terms, Close leaves them with nothing stored. */
    @Test
    public void disagreeingStoresNothing() {
        TopActivity top = firstTop();
        ViewPager pages = inWindows(ViewPager.class);
        // Jumps to the last page, so one press closes the introduction.
        pages.setCurrentItem(5);
        find(pages, Button.class).performClick();
        button(top, R.string.word_disagree).performClick();
        assertNotNull(shown(top.getString(R.string.pop_gdpr_description_1)));
        button(top, R.string.word_back).performClick();
        assertNotNull(button(top, R.string.word_agree));
        button(top, R.string.word_disagree).performClick();
        // Close drops the whole pop-up; both flags read with default false confirm that nothing
        // was stored.
        button(top, R.string.word_close).performClick();
        assertNull(shown(top.getString(R.string.pop_gdpr_title)));
        SharedPreferences prefs = top.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean(ConfirmTermsOfServicePopView.CONFIRM_USE_OF_ACCESS_DATA_FLAG_KEY, false));
        assertFalse(prefs.getBoolean(ConfirmTermsOfServicePopView.CONFIRM_TERMS_OF_SERVICE_FLAG_KEY, false));
    }

    /** The launcher's intent, as the phone starts the app; the boot screen once its first request has answered. */
    private BootActivity launch() {
        // getLaunchIntentForPackage resolves the manifest's launcher activity, so the intent
        // matches a tap on the icon.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, launch).setup().get();
        LinearLayout screen = boot.findViewById(R.id.activity_boot);
        // The test fails here if the boot layout is still empty after the wait.
        assertTrue(TestServer.idleUntil(() -> screen.getChildCount() > 0, 5000));
        return boot;
    }

    private Intent startedTop(BootActivity boot) {
        // The intent from TestServer.nextStarted must name TopActivity, or the assertion fails.
        Intent next = nextStarted();
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The top screen of a first launch, started with the intent that the boot chain built. */
    private TopActivity firstTop() {
        BootActivity boot = launch();
        boot.checkServerVersion();
        // Built from the intent the boot chain started, so extras such as isFirst reach the top
        // screen as they would on a phone.
        return Robolectric.buildActivity(TopActivity.class, startedTop(boot)).setup().get();
    }

    private static void serverApp(String key, Object value) throws Exception {
        // Edits the live stub data in place; restoreServerData undoes this after each test.
        StubServer.data().getJSONObject("app").put(key, value);
    }

    /** The host's web view finishing the page of the terms pop-up. */
    private static void pageLoaded(Context context) {
        // The shadow gives the client the web view holds and the URL it last loaded, so
        // onPageFinished is called as the web view itself would call it.
        ExtensionWebView web = inWindows(ExtensionWebView.class);
        ShadowWebView host = Shadows.shadowOf(web);
        host.getWebViewClient().onPageFinished(web, host.getLastLoadedUrl());
    }

    private static Button button(Context context, int text) {
        for (View window : windows()) {
            for (Button b : all(window, Button.class)) {
                // Buttons are matched by their shown text against the resource string across all
                // windows; null is returned when none matches, so a click on a missing button
                // fails the test.
                if (b.getText().toString().equals(context.getString(text))) return b;
            }
        }
        return null;
    }

    /** The first view of the type in the windows on the screen. */
    private static <T extends View> T inWindows(Class<T> type) {
        // Windows are searched in the order windows() returns them; null is returned when no
        // window holds a view of the type.
        for (View window : windows()) {
            T found = find(window, type);
            if (found != null) return found;
        }
        return null;
    }
}

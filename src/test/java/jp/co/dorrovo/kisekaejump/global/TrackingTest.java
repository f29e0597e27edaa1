/*
 * Checks that screens' analytics events land in the events list of the FirebaseAnalytics instance
 * the tests build against. Each test counts only the events added after a baseline size taken at
 * its start, so events left by earlier work do not matter.
 */
package jp.co.dorrovo.kisekaejump.global;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.Menu.AppInfoActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Net;

/**
 * Tracking: the screens' events, sent through TrackingManager, reach the
 * analytics stand-in, which keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private List<Bundle> events;

    @Before
    public void setUp() {
        TestServer.start();
        // The list is read once per test, and events are then addressed by index from the size
        // taken at the test's start.
        events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events;
    }

    /** Opening a screen logs its screen event with the app's version. */
    @Test
    public void screenOpenedReachesAnalytics() {
        int before = events.size();
        Robolectric.buildActivity(AppInfoActivity.class).setup();
        // setup runs the activity through resume and yields exactly one event.
        assertEquals(before + 1, events.size());
        Bundle event = events.get(before);
        assertEquals("スクリーン", event.getString("event"));
        assertEquals("アプリケーション情報", event.getString("active_screen_name"));
        assertEquals("1.0.18", event.getString("app_version"));
    }

    /** A menu page is logged by its name on each return to it; a web page opened without a name (a link) is not. */
    @Test
    public void webPagesAreLoggedByName() {
        int before = events.size();
        Intent help = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", Net.getWebUrl("Help")).putExtra("pageName", "Help");
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, help).setup();
        // pause, stop, restart and resume stand for a return to the page. Together with the first
        // resume that makes two events, and the second one sits at index before + 1.
        page.pause().stop().restart().resume();
        assertEquals(before + 2, events.size());
        assertEquals("Webview(Help)", events.get(before + 1).getString("active_screen_name"));

        Intent link = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", Net.getWebUrl("Help"));
        Robolectric.buildActivity(WebViewActivity.class, link).setup();
        // The unnamed page adds nothing, so the count stays at before + 2.
        assertEquals(before + 2, events.size());
    }
}

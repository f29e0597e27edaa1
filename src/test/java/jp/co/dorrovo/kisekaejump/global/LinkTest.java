/*
 * Drives custom-scheme links through the app under Robolectric and checks which screen each one
 * starts. open builds a browsable ACTION_VIEW intent, checks that the package manager resolves it
 * to ReceiveDataActivity, and creates that activity so its next started intent can be read.
 * tapNotice instead feeds the link to the messaging service as a push message, then sends the
 * content intent of the notice it posted. AppDelegate's isAppActive flag decides whether the
 * receiver opens the target directly or routes the link through BootActivity and TopActivity. In
 * that boot path the test also checks that UserData's schemeIntent is cleared once the top screen
 * has used it.
 */
package jp.co.dorrovo.kisekaejump.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.LinearLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Notification.MyFirebaseMessagingService;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.Util.BannerCallBack;

/**
 * Links into the app: g-kisekaejump:// links taken by ReceiveDataActivity, and
 * those that ExternalSchemeUtil turns into screens for the boot screen and for tapped notices.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @Before
    public void setUp() {
        // Each test starts the stub server first, because the boot path below calls the boot
        // screen's server version check.
        TestServer.start();
    }

    /** A product link while the app runs (TopActivity sets isAppActive) opens the product's store detail. */
    @Test
    public void productLinkOpensStoreDetail() {
        // With isAppActive true, the receiver starts the target screen itself instead of sending
        // the link through BootActivity.
        AppDelegate.getInstance().isAppActive = true;
        // Only the product value is checked to arrive, as the productId extra; the from=mail
        // parameter is carried along but not asserted.
        Activity receive = open("g-kisekaejump://?product=ws01&from=mail");
        Intent next = Shadows.shadowOf(receive).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ws01", next.getStringExtra("productId"));
        // Having started the target, the receiver finishes itself.
        assertTrue(receive.isFinishing());
    }

    /** The other links while the app runs: a search, a work's title, the monthly course; a link with no query opens nothing. */
    @Test
    public void otherLinksWhileRunning() {
        AppDelegate.getInstance().isAppActive = true;
        Intent search = Shadows.shadowOf(open("g-kisekaejump://?search=Ocean")).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Ocean", search.getStringExtra("search"));
        Intent title = Shadows.shadowOf(open("g-kisekaejump://?title=3")).getNextStartedActivity();
        // The title value 3 arrives as an int extra; getIntExtra falls back to 0, so a missing
        // extra fails the check rather than passing silently.
        assertEquals(3, title.getIntExtra("title", 0));
        // The bare key course, with no value, is enough to select the monthly course screen.
        Intent course = Shadows.shadowOf(open("g-kisekaejump://?course")).getNextStartedActivity();
        assertEquals(MonthlyIntroduceActivity.class.getName(), course.getComponent().getClassName());
        // With no query at all, nothing is started, yet the receiver still finishes.
        Activity none = open("g-kisekaejump://");
        assertNull(Shadows.shadowOf(none).getNextStartedActivity());
        assertTrue(none.isFinishing());
    }

    /**
     * Not running: the link goes to the boot screen, whose chain hands it to the top screen, which
     * opens it. The chain is driven past the closed screen from its version check, as it runs.
     */
    @Test
    public void linkBeforeStartGoesThroughBoot() {
        // isAppActive is not set in this test, and the receiver starts BootActivity, passing the
        // link on with it.
        Intent boot = Shadows.shadowOf(open("g-kisekaejump://?product=ws02")).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), boot.getComponent().getClassName());
        BootActivity bootScreen = Robolectric.buildActivity(BootActivity.class, boot).setup().get();
        LinearLayout screen = bootScreen.findViewById(R.id.activity_boot);
        // Waits until the boot layout has gained children, so the boot screen's own startup work
        // is done before its version check is called.
        assertTrue(TestServer.idleUntil(() -> screen.getChildCount() > 0, 5000));
        bootScreen.checkServerVersion();
        // The top screen's intent is read from TestServer.nextStarted, because it is started from
        // the boot chain rather than from a shadowed activity.
        Intent top = TestServer.nextStarted();

        TopActivity topScreen = Robolectric.buildActivity(TopActivity.class, top).setup().get();
        Intent detail = Shadows.shadowOf(topScreen).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("ws02", detail.getStringExtra("productId"));
        // schemeIntent is null once the top screen has opened the link, so a later start of the
        // top screen would not reopen it.
        assertNull(UserData.getInstance().schemeIntent);
    }

    /** Links handed on by a tapped notice while the app runs: the search text and the search tab are split. */
    @Test
    public void searchLinkWithTab() throws Exception {
        AppDelegate.getInstance().isAppActive = true;
        // The search value is split at the slash. For example, "Ocean/" followed by the icon-pack
        // tab constant gives the search extra "Ocean" and the force-open tab extra set to that
        // constant.
        Intent withTab = tapNotice("g-kisekaejump://?search=Ocean/" + BannerCallBack.SCHEME_SEARCH_TAB_ICONPACK);
        assertEquals("Ocean", withTab.getStringExtra("search"));
        assertEquals(BannerCallBack.SCHEME_SEARCH_TAB_ICONPACK, withTab.getStringExtra(BannerCallBack.FORCE_OPEN_SEARCH_TAB));
        // When the value is a tab constant on its own, it sets only the forced tab and no search
        // text.
        Intent tabOnly = tapNotice("g-kisekaejump://?search=" + BannerCallBack.SCHEME_SEARCH_TAB_MUSIC);
        assertNull(tabOnly.getStringExtra("search"));
        assertEquals(BannerCallBack.SCHEME_SEARCH_TAB_MUSIC, tabOnly.getStringExtra(BannerCallBack.FORCE_OPEN_SEARCH_TAB));
    }

    /** A tapped link, handed to the activity that the manifest names for it. */
    private static Activity open(String link) {
        // BROWSABLE is added as a browser's link carries it, so the resolution also tests the
        // manifest's intent filter.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(ReceiveDataActivity.class.getName(), handler.activityInfo.name);
        // Only create is run, because the receiver handles the link in onCreate.
        return Robolectric.buildActivity(ReceiveDataActivity.class, intent).create().get();
    }

    /** A push message with the link, and a tap on its notice. */
    private static Intent tapNotice(String link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The message carries the link under the "url" data key; onMessageReceived posts a notice
        // built from it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(Map.of("url", link)));
        List<Notification> posted = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // The newest notice is taken because notices pile up within a test. On the second call in
        // searchLinkWithTab two are posted, so index 1 is the one sent.
        posted.get(posted.size() - 1).contentIntent.send();
        // The PendingIntent starts its activity outside any shadowed activity, so the started
        // intent comes from TestServer.nextStarted.
        return TestServer.nextStarted();
    }
}

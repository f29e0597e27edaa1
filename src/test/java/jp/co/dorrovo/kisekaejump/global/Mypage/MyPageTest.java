/*
 * Robolectric tests of the my page screen for a user without the monthly course: the course label,
 * the three item slots, the calendar list, the music player buttons and a reload that finds a
 * subscription in the billing client. Each test starts the test server, boots the user data and
 * initializes the payment plugin. open() then builds the screen and waits until its scroll layout
 * is visible, which marks the server's answer as loaded. tearDown empties the billing client's
 * static purchase list so that one test's subscription never leaks into the next.
 */
package jp.co.dorrovo.kisekaejump.global.Mypage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.Payment.PaymentPlugin;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TestServer;

import static jp.co.dorrovo.kisekaejump.global.TestServer.tapItem;
import static jp.co.dorrovo.kisekaejump.global.TestServer.texts;
import static jp.co.dorrovo.kisekaejump.global.TestServer.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * My page (MyPageActivity, MyPageUseItemAdapter, MypageCalendarAdapter) against the stub server,
 * where nobody holds the monthly course and the server's clock is past the app's end-of-service
 * dates.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    /**
     * Set by open(); every test must call it before touching views.
     */
    private MyPageActivity page;

    /** What the boot chain and the top screen leave behind: user data and the billing client. */
    @Before
    public void setUp() {
        TestServer.start();
        TestServer.boot();
        // Initialized with the application context, since no activity exists yet at this point.
        PaymentPlugin.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // ownedPurchases is static and outlives a test, so it is cleared after each one.
        BillingClient.ownedPurchases.clear();
    }

    @Test
    public void aNonMemberSeesNoCourseAndEmptySlots() {
        open();
        TextView course = page.findViewById(R.id.courseText02);
        assertEquals("NONE", course.getText().toString());
        // The non-member label is drawn in red.
        assertEquals(Color.RED, course.getCurrentTextColor());
        assertEquals(View.GONE, page.findViewById(R.id.my_page_attr_text03).getVisibility());
        RecyclerView slots = page.findViewById(R.id.my_page_use_item_layout);
        assertEquals(Arrays.asList("Not selected", "Not selected", "Not selected"), texts(slots));
        // The calendar of the month came from the server, but its period is over.
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.my_page_calendar_layout)).getAdapter().getItemCount());
        // The adapter holds one calendar, yet the list is hidden, so its visibility follows the
        // calendar's period and not the item count.
        assertEquals(View.GONE, page.findViewById(R.id.my_page_calendar_layout).getVisibility());
        // The default passed is true, so false here means the screen stored false for
        // monthlyCourse.
        assertFalse(page.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getBoolean("monthlyCourse", true));
        // No tappedMypage key is written while a non-member opens the page.
        assertFalse(page.getSharedPreferences("DataSave", Context.MODE_PRIVATE).contains("tappedMypage"));

        // After the end of service an empty slot offers nothing (no subscription dialog, no search).
        int shown = windows().size();
        // Taps the first of the three empty slots.
        tapItem(slots, 0);
        TestServer.idle(100);
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());
        assertEquals(shown, windows().size());
    }

    @Test
    public void musicPlayerHowToOpensItsHelpAndSettingsAreClosed() {
        open();
        int shown = windows().size();
        // The settings button opens nothing: no window and no activity follow.
        page.findViewById(R.id.my_page_music_widget_setting_button).performClick();
        TestServer.idle(100);
        assertEquals(shown, windows().size());
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());

        page.findViewById(R.id.my_page_music_widget_howto_text).performClick();
        // The help link opens WebViewActivity and passes the page address in the url extra.
        Intent help = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(Net.getWebUrl("HelpMusicPlayer"), help.getStringExtra("url"));
        // The link is built on the server address given by the kisekaejump.server system property,
        // so it points at the test server.
        assertTrue(help.getStringExtra("url").startsWith(System.getProperty("kisekaejump.server")));
    }

    @Test
    public void reloadRestoresNoSubscription() {
        // The test's own subscription in the billing stand-in; the server can't verify its receipt.
        BillingClient.ownedPurchases.add(new Purchase(BillingClient.SkuType.SUBS, "monthly", "token-monthly"));
        open();
        int shown = windows().size();
        page.findViewById(R.id.my_page_reload_image).performClick();
        // A tap shows two windows at once, and the wait below passes only once both are gone
        // again, which marks the end of the reload.
        assertEquals(shown + 2, windows().size());
        assertTrue(TestServer.idleUntil(() -> windows().size() == shown, 5000));
        TextView course = page.findViewById(R.id.courseText02);
        // Although the billing client owns a subscription, the course, the member flag and the
        // slots stay as for a non-member.
        assertEquals("NONE", course.getText().toString());
        assertFalse(UserData.getInstance().isMember);
        assertEquals(Arrays.asList("Not selected", "Not selected", "Not selected"), texts(page.findViewById(R.id.my_page_use_item_layout)));
    }

    /** The header's my page button (TopActivity, SearchActivity, HistoryActivity). */
    private void open() {
        page = Robolectric.buildActivity(MyPageActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyPageActivity.class)).setup().get();
        // The scroll layout turning visible marks the end of loading; the wait is bounded, and a
        // false result fails the test.
        assertTrue(TestServer.idleUntil(() -> page.findViewById(R.id.my_page_scroll_layout).getVisibility() == View.VISIBLE, 5000));
        // A little more idle time lets work posted after the layout appeared, such as adapter
        // updates, run.
        TestServer.idle(100);
    }
}

/*
 * Robolectric tests of the monthly course introduction screen and the ways a subscription could
 * start: the screen's web view, the custom-scheme links its client intercepts, and a calendar's
 * download button. Before each test the local test server is started and afterBoot runs.
 * openIntroduction builds the screen, page takes its web view out of the layout, and follow hands
 * a URL straight to the web view client and then idles so posted work can run. The subscription
 * tests read the payment plugin's log, the window list and the server's my page answer to check
 * that nothing was bought or shown.
 */
package jp.co.dorrovo.kisekaejump.global.Monthly;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Mypage.CmdMypageData;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Payment.PaymentPlugin;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.TestServer;
import jp.co.dorrovo.kisekaejump.global.TopActivity;

import static jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailTest.afterBoot;
import static jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailTest.open;
import static jp.co.dorrovo.kisekaejump.global.TestServer.answer;
import static jp.co.dorrovo.kisekaejump.global.TestServer.click;
import static jp.co.dorrovo.kisekaejump.global.TestServer.shown;
import static jp.co.dorrovo.kisekaejump.global.TestServer.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Monthly plan: the introduction page in its web view and the subscription that
 * a link of that page starts. The billing stand-in takes no payment, so no one becomes a member.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthlyTest {

    @Before
    public void setUp() throws Exception {
        // The server is started first so that afterBoot and every test after it can reach it.
        TestServer.start();
        afterBoot();
    }

    /** The screen as the store detail and the menu open it. */
    static MonthlyIntroduceActivity openIntroduction() {
        // The intent carries no extras, so the screen opens its default page; the first test
        // checks that this is the Course URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonthlyIntroduceActivity.class);
        // setup() drives the activity through create, start and resume, so the web view already
        // holds its loaded URL when this returns.
        return Robolectric.buildActivity(MonthlyIntroduceActivity.class, intent).setup().get();
    }

    static WebView page(MonthlyIntroduceActivity screen) {
        // Relies on the web view being the first child of monthly_layout; a change to that
        // layout's child order breaks every test here.
        return (WebView) ((LinearLayout) screen.findViewById(R.id.monthly_layout)).getChildAt(0);
    }

    /** A link tapped in the page: the web view asks the app's client first (the host's WebView draws nothing). */
    static boolean follow(MonthlyIntroduceActivity screen, String url) {
        WebView web = page(screen);
        // The client is called directly instead of loading the URL; true means the app took the
        // link itself and the web view will not load it.
        boolean handled = Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // Lets work the link posted, such as a started activity or a dialog, run before the caller
        // inspects the screen.
        TestServer.idle(300);
        return handled;
    }

    @Test
    public void theIntroductionShowsTheCoursePage() throws Exception {
        MonthlyIntroduceActivity screen = openIntroduction();

        // The loaded URL is fetched again through the app's own network manager so the test can
        // check the page the server returns.
        String url = Shadows.shadowOf(page(screen)).getLastLoadedUrl();
        assertEquals(Net.getWebUrl("Course"), url);
        byte[][] body = new byte[1][];
        // Both outcomes fill the slot: an error stores an empty array, so the wait below ends
        // either way and the contains check then fails instead of timing out.
        NetworkManager.getInstance().simpleConnect(url, (data, error) -> body[0] = error ? new byte[0] : data);
        assertTrue(TestServer.idleUntil(() -> body[0] != null, 5000));
        assertTrue(new String(body[0], StandardCharsets.UTF_8).contains("<h1>Monthly course</h1>"));
        assertEquals("a non-member gets the stamp card button", View.VISIBLE, screen.findViewById(R.id.header_bar_stamp_frame).getVisibility());
    }

    /** The page's subscribe link makes the app's stop-billing check first: past its date (today) no billing flow starts. */
    @Test
    public void subscribingFromThePageStartsNoPurchaseAfterTheEndOfBilling() throws Exception {
        MonthlyIntroduceActivity screen = openIntroduction();
        // The top screen, which is beneath every other, connects the billing client at its start.
        PaymentPlugin.getInstance().initialize(screen);
        TestServer.idle(100);
        // Counting windows before the link lets any terms pop-up or other dialog show up as a
        // difference.
        int before = windows().size();

        assertTrue(follow(screen, "g-kisekaejump://?subscribe=monthly_course"));
        TestServer.idle(500);

        List<String> flow = new ArrayList<>();
        // Collects every message logged under the payment plugin's tag; the flow must not contain
        // the message that opens a purchase.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Kise_PaymentPlugin")) flow.add(item.msg);
        assertFalse(flow.toString(), flow.contains("purchase Start"));
        assertEquals("no terms pop-up either", before, windows().size());
        assertFalse(screen.isFinishing());
        assertFalse(UserData.getInstance().isMember);
        // The server's my page answer is a one-element array; an empty product_id there means the
        // server holds no course for this user.
        JSONObject mypage = ((JSONArray) answer(new CmdMypageData())).getJSONObject(0);
        assertEquals("", mypage.getString("product_id"));
        // Disconnects the billing client so the next test initializes it afresh.
        PaymentPlugin.getInstance().terminate();
    }

    @Test
    public void thePagesOwnLinksCloseItOrGoToTheTop() throws Exception {
        MonthlyIntroduceActivity screen = openIntroduction();
        assertTrue(follow(screen, "g-kisekaejump://?top"));
        // The top link starts TopActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
        Intent top = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        // A fresh screen is needed because the first one is already finishing.
        MonthlyIntroduceActivity again = openIntroduction();
        assertTrue(follow(again, "g-kisekaejump://?close"));
        assertTrue(again.isFinishing());
        // A URL outside the app's scheme is not intercepted: shouldOverrideUrlLoading returns
        // false, even on a screen that is finishing.
        assertFalse("other pages load in the web view", follow(again, Net.getWebUrl("Help")));
    }

    @Test
    public void aCalendarOffersNoSubscriptionAfterTheEndOfBilling() throws Exception {
        // Opens the store detail for product cl01, passed in the productId extra.
        StoreDetailActivity calendar = open("productId", "cl01");
        int before = windows().size();

        // The button is found by its label from the app's string resources, so a change to the
        // wording in resources still finds it.
        click(shown(calendar.getString(R.string.purchased_button_download_wallpaper)));

        // No dialog, no subscribe pop-up and no new screen: past the end of billing the tap does
        // nothing.
        assertEquals(before, windows().size());
        assertNull(shown(calendar.getString(R.string.pop_subscribe_title)));
        assertNull(Shadows.shadowOf(calendar).getNextStartedActivity());
    }
}

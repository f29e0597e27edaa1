package jp.co.dorrovo.kisekaejump.global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Calendar.CmdGetCalendar;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Exam.CmdExamArrivals;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewArrivals;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewsList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdRankingList;
import jp.co.dorrovo.kisekaejump.global.Search.SearchActivity;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;

import static jp.co.dorrovo.kisekaejump.global.TestServer.answer;
import static jp.co.dorrovo.kisekaejump.global.TestServer.click;
import static jp.co.dorrovo.kisekaejump.global.TestServer.drawnTexts;
import static jp.co.dorrovo.kisekaejump.global.TestServer.findText;
import static jp.co.dorrovo.kisekaejump.global.TestServer.tapItem;
import static jp.co.dorrovo.kisekaejump.global.TestServer.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The top screen, started as BootActivity starts it: banners, news, lists, exam banner,
 * taps on banners and items, pull to refresh and the review pop-up's timer.
 */
@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    @After
    public void tearDown() {
        closeTop();
    }

    /**
     * What BootActivity sets up on launch and hands on in toMainView: the app's singletons, and the
     * extras of the intent to TopActivity, from the server's answers to the boot chain's commands.
     */
    public static Intent bootIntent() throws Exception {
        boolean isFirst = TestServer.boot();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopActivity.class);
        JSONArray news = TestServer.news();
        intent.putExtra("newsArray", news.optJSONArray(0).toString());
        CmdExamArrivals exams = new CmdExamArrivals();
        exams.setList();
        JSONObject exam = ((JSONArray) answer(exams)).getJSONObject(0);
        UserData.getInstance().examData = exam.getJSONArray("list");
        JSONObject top = (JSONObject) answer(new CmdBannerList());
        intent.putExtra("topBannerArray", top.toString());
        CmdBannerList center = new CmdBannerList();
        center.setNewFlag();
        JSONArray centerReply = (JSONArray) answer(center);
        intent.putExtra("centerBannerArray", centerReply.getJSONArray(0).toString());
        String serverTime = centerReply.getJSONObject(1).getString("server_time");
        CmdBannerList bottom = new CmdBannerList();
        bottom.setBottomFlag();
        intent.putExtra("bottomBannerArray", ((JSONArray) answer(bottom)).getJSONArray(0).toString());
        UserData.getInstance().loadMenuNewUpdate();
        intent.putExtra("isStopBilling", UserData.getInstance().checkStopBilling(serverTime));
        intent.putExtra("isAfterLastYear", UserData.getInstance().cheakAfterLastYear(serverTime));
        intent.putExtra("isFirst", isFirst);
        intent.putExtra("isExamExist", exam.getInt("num") > 0 && top.getJSONObject("cat2").getJSONArray("file").length() > 0);
        return intent;
    }

    private static final List<ActivityController<TopActivity>> started = new ArrayList<>();

    /** The top screen started as BootActivity starts it. */
    static ActivityController<TopActivity> buildTop(Intent intent) {
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class, intent).setup();
        started.add(controller);
        return controller;
    }

    /**
     * Closes the top screens that a test started, so that their news bar, banner timer and
     * TopActivity.isActive do not live on into the next test.
     */
    public static void closeTop() {
        for (ActivityController<TopActivity> controller : started) controller.pause().stop().destroy();
        started.clear();
    }

    /** The top screen started as BootActivity starts it, after its lists have had the server's answers. */
    public static TopActivity startTop(Intent intent) {
        TopActivity top = buildTop(intent).get();
        RecyclerView arrivals = top.findViewById(R.id.arrival_recycler_view);
        RecyclerView icons = top.findViewById(R.id.popular_icon_recycler_view);
        LinearLayout center = top.findViewById(R.id.center_banner_layout);
        TestServer.idleUntil(() -> arrivals.getChildCount() > 0 && icons.getChildCount() > 0 && center.getChildCount() > 0, 5000);
        TestServer.idle(300);
        return top;
    }

    @Test
    public void topFillsFromServer() throws Exception {
        Intent intent = bootIntent();
        TopActivity top = startTop(intent);

        // Top banners: each of the server's files, with the loop's copies of the last and first.
        JSONObject topBanners = new JSONObject(intent.getStringExtra("topBannerArray"));
        LinearLayout topLayout = top.findViewById(R.id.banner_top_swipescroll);
        assertEquals(topBanners.getJSONObject("cat0").getJSONArray("file").length() + 2, topLayout.getChildCount());
        assertShown((ImageView) topLayout.getChildAt(1));
        // News: the bar runs the server's news, one line after another.
        JSONArray news = new JSONArray(intent.getStringExtra("newsArray"));
        String line = String.join("", drawnTexts(top.findViewById(R.id.news_bar_text)));
        boolean fromServer = false;
        for (int i = 0; i < news.length(); i++) fromServer |= line.equals(news.getJSONObject(i).getString("news"));
        assertTrue(line, fromServer);
        // New arrivals: the server's newest product first.
        CmdNewArrivals arrivals = new CmdNewArrivals();
        arrivals.setStatus(0);
        arrivals.setMonthlimit(1);
        arrivals.path = "1";
        String newest = ((JSONArray) answer(arrivals)).getJSONArray(0).getJSONObject(0).getString("name");
        assertEquals(newest, texts(top.findViewById(R.id.arrival_recycler_view), R.id.sub_title_text).get(0));
        // The running exam's banner, the middle rows (full, two halves, the campaign's) and the bottom row.
        LinearLayout exam = top.findViewById(R.id.exam_banner_layout);
        assertEquals(1, exam.getChildCount());
        assertShown((ImageView) exam.getChildAt(0));
        assertEquals(new JSONArray(intent.getStringExtra("centerBannerArray")).length(), ((ViewGroup) top.findViewById(R.id.center_banner_layout)).getChildCount());
        assertEquals(new JSONArray(intent.getStringExtra("bottomBannerArray")).length(), ((ViewGroup) top.findViewById(R.id.bottom_banner_layout)).getChildCount());
        // Recommend, icon packs, music players, popular wallpapers and icons all list the server's products.
        for (int id : new int[]{R.id.wallpaper_icon_recycler_view, R.id.icon_pack_recycler_view, R.id.music_widget_icon_recycler_view,
                R.id.populer_wallpaper_recycler_view, R.id.popular_icon_recycler_view}) {
            RecyclerView list = top.findViewById(id);
            assertTrue(TestServer.idleUntil(() -> list.getChildCount() > 0, 5000));
        }
        // Past the stop date (the server's clock), ranking and calendar stay hidden, and no review timer runs.
        assertEquals(View.GONE, top.findViewById(R.id.ranking_recycler_view).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.calendar_recycler_view).getVisibility());
        assertEquals(0, top.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getInt("reviewStat", 0));

        // A tap on a new arrival opens its store detail with the product's data.
        tapItem(top.findViewById(R.id.arrival_recycler_view), 0);
        Intent detail = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(newest, new JSONObject(detail.getStringExtra("json")).getString("name"));
    }

    @Test
    public void bannerTapsFollowTheirLinks() throws Exception {
        Intent intent = bootIntent();
        TopActivity top = startTop(intent);
        JSONArray links = new JSONObject(intent.getStringExtra("topBannerArray")).getJSONObject("cat0").getJSONArray("urlscheme");
        LinearLayout topLayout = top.findViewById(R.id.banner_top_swipescroll);

        // g-kisekaejump://?product=... opens the product's store detail.
        click(topLayout.getChildAt(1));
        Intent next = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.parse(links.getString(0)).getQueryParameter("product"), next.getStringExtra("productId"));
        // ?search=WORD searches for the word.
        click(topLayout.getChildAt(2));
        next = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.parse(links.getString(1)).getQueryParameter("search"), next.getStringExtra("search"));
        // ?title=ID searches the work's products.
        click(topLayout.getChildAt(3));
        next = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Integer.parseInt(Uri.parse(links.getString(2)).getQueryParameter("title")), next.getIntExtra("title", 0));
        // A second tap within a second is taken as a double tap and does nothing.
        topLayout.getChildAt(3).performClick();
        assertNull(Shadows.shadowOf(top).getNextStartedActivity());
        // The bottom banner's ?course opens the monthly course's page.
        click(((ViewGroup) top.findViewById(R.id.bottom_banner_layout)).getChildAt(0));
        assertEquals(MonthlyIntroduceActivity.class.getName(), Shadows.shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webBannerLinksOpenPagesWithTheExamQuery() throws Exception {
        Intent intent = bootIntent();
        String server = System.getProperty("kisekaejump.server");
        JSONObject topBanners = new JSONObject(intent.getStringExtra("topBannerArray"));
        JSONArray links = topBanners.getJSONObject("cat0").getJSONArray("urlscheme");
        links.put(0, server.replace("http", "webview") + "webview/menu/menu_Android/help/index.html");
        links.put(1, server + "webview/menu/menu_Android/news/index.html");
        intent.putExtra("topBannerArray", topBanners.toString());
        TopActivity top = startTop(intent);
        LinearLayout topLayout = top.findViewById(R.id.banner_top_swipescroll);

        // webview:// opens the page (over https) in the app's web view, with this install's exam results.
        click(topLayout.getChildAt(1));
        Intent next = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.replace("http", "https") + "webview/menu/menu_Android/help/index.html?" + UserData.getInstance().getExamQueryString(),
                next.getStringExtra("url"));
        assertTrue(UserData.getInstance().getExamQueryString().startsWith("1="));
        // http(s) links go to the browser.
        click(topLayout.getChildAt(2));
        next = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(links.getString(1), next.getDataString());
    }

    @Test
    public void pullToRefreshReloadsTheScreen() throws Exception {
        Intent intent = bootIntent();
        // The top banners as the server gave them before it added its last one.
        JSONObject topBanners = new JSONObject(intent.getStringExtra("topBannerArray"));
        JSONObject cat0 = topBanners.getJSONObject("cat0");
        int count = cat0.getJSONArray("file").length();
        cat0.getJSONArray("file").remove(count - 1);
        cat0.getJSONArray("urlscheme").remove(count - 1);
        intent.putExtra("topBannerArray", topBanners.toString());
        TopActivity top = startTop(intent);
        SwipeRefreshLayout swipe = top.findViewById(R.id.swipe_refresh);
        View oldBottom = ((ViewGroup) top.findViewById(R.id.bottom_banner_layout)).getChildAt(0);

        // The finger pulls the top of the page down and lets go.
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 600; y += 60) swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The host runs the spinner's animation but never tells the view it ended (View.onAnimationEnd),
        // which is where the layout calls the app's refresh listener: the test tells it, as the device does.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (!(swipe.getChildAt(i) instanceof ScrollView)) animationEnd.invoke(swipe.getChildAt(i));
        }
        assertTrue(TestServer.idleUntil(() -> !swipe.isRefreshing(), 5000));

        // Banners, exam banner and lists come again from the server, once each; the top banners
        // with the loop's two copies, and a dot for each.
        assertEquals(count + 2, ((ViewGroup) top.findViewById(R.id.banner_top_swipescroll)).getChildCount());
        assertEquals(count, ((ScrollBanner) top.findViewById(R.id.top_scrollbanner)).pageIndicator.getChildCount());
        ViewGroup bottom = top.findViewById(R.id.bottom_banner_layout);
        assertEquals(1, bottom.getChildCount());
        assertNotSame(oldBottom, bottom.getChildAt(0));
        assertEquals(1, ((ViewGroup) top.findViewById(R.id.exam_banner_layout)).getChildCount());
        RecyclerView arrivals = top.findViewById(R.id.arrival_recycler_view);
        assertTrue(TestServer.idleUntil(() -> arrivals.getChildCount() > 0, 5000));
    }

    @Test
    public void beforeTheStopDatesRankingAndCalendarShow() throws Exception {
        Intent intent = bootIntent();
        // As BootActivity hands them on before the stop dates.
        intent.putExtra("isStopBilling", false).putExtra("isAfterLastYear", false);
        TopActivity top = startTop(intent);

        // The ranking: the server's most downloaded product first, with the ranking's period.
        RecyclerView ranking = top.findViewById(R.id.ranking_recycler_view);
        assertTrue(TestServer.idleUntil(() -> ranking.getChildCount() > 0, 5000));
        CmdRankingList firstPage = new CmdRankingList();
        firstPage.path = "1";
        JSONArray rankingReply = (JSONArray) answer(firstPage);
        assertEquals(rankingReply.getJSONArray(0).getJSONObject(0).getString("name"), texts(ranking, R.id.sub_title_text).get(0));
        assertTrue(((TextView) top.findViewById(R.id.top_ranking_summary_text)).getText().toString()
                .endsWith(rankingReply.getJSONObject(2).getString("period")));
        // The calendar: this month's calendar wallpapers, each opening its store detail.
        JSONObject calendar = ((JSONArray) answer(new CmdGetCalendar())).getJSONObject(0).getJSONObject("calendar");
        RecyclerView calendarList = top.findViewById(R.id.calendar_recycler_view);
        assertTrue(TestServer.idleUntil(() -> calendarList.getChildCount() > 0, 5000));
        assertEquals(View.VISIBLE, calendarList.getVisibility());
        assertEquals(calendar.getString("month"), ((TextView) top.findViewById(R.id.top_calendar_date_text)).getText().toString());
        assertEquals(calendar.getJSONArray("contents").getJSONObject(0).getString("title"), texts(calendarList, R.id.calendar_title).get(0));
        tapItem(calendarList, 0);
        Intent detail = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(calendar.getJSONArray("contents").getJSONObject(0).getString("product_id"),
                new JSONObject(detail.getStringExtra("json")).getString("product_id"));
    }

    @Test
    public void reviewPopUpComesADayAfterFirstStartAndAgainAWeekLater() throws Exception {
        Intent intent = bootIntent();
        // As BootActivity hands it on before the stop date: the review timer runs only then.
        intent.putExtra("isStopBilling", false);
        ActivityController<TopActivity> controller = buildTop(intent);
        TopActivity top = controller.get();
        SharedPreferences prefs = top.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        assertTrue(TestServer.idleUntil(() -> prefs.getInt("reviewStat", 0) == 3, 5000));
        // The first start waits a day (server time), and nothing pops up yet.
        assertEquals(DAY, prefs.getLong("reviewPopDate", 0) - serverTime(), 60_000);
        assertNull(window(top.getString(R.string.pop_your_support_title)));

        // A day later the top screen shows the pop-up.
        prefs.edit().putLong("reviewPopDate", serverTime() - 1000).apply();
        controller.pause().resume();
        assertTrue(TestServer.idleUntil(() -> window(top.getString(R.string.pop_your_support_title)) != null, 5000));
        assertEquals(1, prefs.getInt("reviewStat", 0));
        // "Later" puts it off for a week.
        click(findText(window(top.getString(R.string.pop_your_support_title)), top.getString(R.string.pop_your_support_button_later)));
        assertTrue(TestServer.idleUntil(() -> prefs.getInt("reviewStat", 0) == 3, 5000));
        assertEquals(7 * DAY, prefs.getLong("reviewPopDate", 0) - serverTime(), 60_000);
        assertNull(window(top.getString(R.string.pop_your_support_title)));
    }

    static final long DAY = 24 * 60 * 60 * 1000L;

    /** The server's clock, read as the app reads it. */
    static long serverTime() throws Exception {
        String time = ((JSONArray) answer(new CmdNewsList())).getJSONObject(1).getString("server_time");
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE).parse(time).getTime();
    }

    /** The image has come from the server. */
    static void assertShown(ImageView image) {
        assertTrue(TestServer.idleUntil(() -> image.getDrawable() != null, 5000));
    }

    /** The texts of the views with this id under root, in order. */
    public static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<>();
        if (root.getId() == id && root instanceof TextView) found.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }
}

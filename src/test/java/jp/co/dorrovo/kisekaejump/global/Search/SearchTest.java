package jp.co.dorrovo.kisekaejump.global.Search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewsList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.TestServer;
import jp.co.dorrovo.kisekaejump.global.Util.BannerCallBack;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Search (SearchActivity, SearchContentAdapter) against the stub server: the keyword, the tabs,
 * the work list, and a result opening the store detail.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Activity search;
    private RecyclerView list;

    /** What the boot chain leaves behind (BootActivity.onCreate and connectNews): user data, server time, masters. */
    @Before
    public void setUp() {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        FileLoader.getInstance().setContext(app);
        LocaleUtil.setApplicationContext(app);
        LocaleUtil.initialize(LocaleUtil.getNowLocale(app));
        UserData.getInstance().initialize(app);
        UserData.getInstance().nowTime = null;
        NetworkManager.getInstance().connect(new CmdNewsList(), (result, error) ->
                UserData.getInstance().setNowTime(((JSONArray) result).optJSONObject(1).optString("server_time")));
        assertTrue(TestServer.idleUntil(() -> UserData.getInstance().nowTime != null && UserData.getInstance().getWorkList() != null, 5000));

        // The header's search button opens the screen with no extras (MyPageActivity, TopActivity).
        search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        list = search.findViewById(R.id.search_recycler_view);
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Star Runner night set"), 5000));
    }

    @Test
    public void keywordFindsItsProductsAndAResultOpensTheStoreDetail() throws Exception {
        ((EditText) search.findViewById(R.id.login_check_passwprd_text_bar)).setText("Ocean");
        search.findViewById(R.id.search_content_button).performClick();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Ocean Guard harbour set"), 5000));
        assertEquals(Arrays.asList("Ocean Guard", "120", "Ocean Guard harbour set", "Ocean Guard", "Subscribers only", "Ocean Guard deep sea"), texts(list));
        TextView label = search.findViewById(R.id.search_result_text);
        assertEquals("Search results: Ocean", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());

        // The app takes a second tap only a second after the last one (AppDelegate.isClickEvent).
        TestServer.idle(1000);
        tap(list.getChildAt(1));
        Intent detail = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("wp02", new JSONObject(detail.getStringExtra("json")).getString("product_id"));
    }

    @Test
    public void eachTabSearchesItsOwnCategory() {
        searchFor("Ocean", "Ocean Guard harbour set");
        search.findViewById(R.id.search_tab2_layout).performClick();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Ocean Guard icons"), 5000));
        assertEquals(Arrays.asList("Ocean Guard", "80", "Ocean Guard icons"), texts(list));
        search.findViewById(R.id.search_tab3_layout).performClick();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Ocean Guard player"), 5000));
        assertEquals(Arrays.asList("Ocean Guard", "Free", "Ocean Guard player"), texts(list));
    }

    @Test
    public void aLinkOpensTheSearchOnItsTab() {
        new BannerCallBack().getBannerCallback(search, Uri.parse("g-kisekaejump://?search=Ocean/icon")).onClick(null);
        Intent link = Shadows.shadowOf(search).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(SearchActivity.class, link).setup().get();
        RecyclerView results = opened.findViewById(R.id.search_recycler_view);
        assertTrue(TestServer.idleUntil(() -> texts(results).contains("Ocean Guard icons"), 5000));
        assertEquals(Arrays.asList("Ocean Guard", "80", "Ocean Guard icons"), texts(results));
        assertEquals("Search results: Ocean", ((TextView) opened.findViewById(R.id.search_result_text)).getText().toString());
    }

    @Test
    public void aWordThatNoProductHasFindsNone() {
        searchFor("Nebula", "No results found.");
        assertEquals(Arrays.asList("No results found."), texts(list));
        assertEquals(View.GONE, search.findViewById(R.id.search_result_text).getVisibility());
    }

    /** SearchActivity sends the keyword as typed, also when empty: the server's answer is every product of the tab. */
    @Test
    public void anEmptyKeywordIsSentAsItIsAndScrollingLoadsMore() {
        searchFor("", "Forest Tale greenwood set");
        List<String> shown = texts(list);
        assertTrue(shown.containsAll(Arrays.asList("Star Runner night set", "Star Runner sunrise", "Ocean Guard harbour set", "Ocean Guard deep sea", "Forest Tale greenwood set")));
        assertEquals("Search results: ", ((TextView) search.findViewById(R.id.search_result_text)).getText().toString());

        // The server answers 5 a page; scrolling to the end brings the next.
        assertFalse(shown.contains("Forest Tale clearing"));
        NestedScrollView scroll = search.findViewById(R.id.search_scroll);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Forest Tale clearing"), 5000));
    }

    @Test
    public void theWorkListShowsTheChosenWorksProducts() {
        search.findViewById(R.id.search_tab4_layout).performClick();
        View panel = search.findViewById(R.id.search_worklist_layout);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_worklist_scroll_layout).getVisibility());
        assertEquals(Arrays.asList("Forest Tale", "Ocean Guard", "Star Runner"), texts(panel));

        ((ViewGroup) panel).getChildAt(0).performClick();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Forest Tale clearing"), 5000));
        assertEquals(View.GONE, search.findViewById(R.id.search_worklist_scroll_layout).getVisibility());
        assertEquals("Title: Forest Tale", ((TextView) search.findViewById(R.id.search_result_text)).getText().toString());
        List<String> shown = texts(list);
        assertTrue(shown.containsAll(Arrays.asList("Forest Tale player", "Forest Tale greenwood set", "Forest Tale icons", "Forest Tale clearing")));
        assertFalse(shown.contains("Star Runner night set"));
    }

    private void searchFor(String word, String shown) {
        EditText bar = search.findViewById(R.id.login_check_passwprd_text_bar);
        bar.setText(word);
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(TestServer.idleUntil(() -> texts(list).contains(shown), 5000));
    }

    /** A finger's tap on the item: RecyclerItemClickListener sees it through the list's touch events. */
    private void tap(View item) {
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The texts that show under the view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}

/*
 * Robolectric tests of the search screen against the test server: typing a keyword or pressing
 * search, switching tabs, opening a search link, loading more on scroll, and the work list panel.
 * setUp brings up the user data, server time and masters, opens the screen with no extras, and
 * waits until the default result holds a known product. After that, each step waits with idleUntil
 * for a text that only the expected answer can bring. texts flattens a view into its visible
 * strings, so the expected lists hold a work name, a price label and a product name for each
 * result.
 */
package jp.co.dorrovo.kisekaejump.global.Search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.TestServer;
import jp.co.dorrovo.kisekaejump.global.Util.BannerCallBack;

import static jp.co.dorrovo.kisekaejump.global.TestServer.tapItem;
import static jp.co.dorrovo.kisekaejump.global.TestServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Search (SearchActivity, SearchContentAdapter) against the stub server: the keyword, the tabs,
 * the work list, and a result opening the store detail.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The screen built in setUp, shared by every test.
     */
    private Activity search;
    /**
     * The result list; its texts are read after each search.
     */
    private RecyclerView list;

    /** What the boot chain leaves behind (BootActivity.onCreate and connectNews): user data, server time, masters. */
    @Before
    public void setUp() {
        TestServer.start();
        TestServer.boot();
        // Runs the news step as well, as the boot chain does.
        TestServer.news();

        // The header's search button opens the screen with no extras (MyPageActivity, TopActivity).
        search = Robolectric.buildActivity(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        list = search.findViewById(R.id.search_recycler_view);
        // The default answer already holds Star Runner night set, so its presence marks the first
        // load as done.
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Star Runner night set"), 5000));
    }

    @Test
    public void keywordFindsItsProductsAndAResultOpensTheStoreDetail() throws Exception {
        ((EditText) search.findViewById(R.id.login_check_passwprd_text_bar)).setText("Ocean");
        // The search button sends the typed word; the wait ends when a matching product appears.
        search.findViewById(R.id.search_content_button).performClick();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Ocean Guard harbour set"), 5000));
        // Three strings per result: work name, price label and product name; a product for
        // subscribers only shows that label in place of a price.
        assertEquals(Arrays.asList("Ocean Guard", "120", "Ocean Guard harbour set", "Ocean Guard", "Subscribers only", "Ocean Guard deep sea"), texts(list));
        TextView label = search.findViewById(R.id.search_result_text);
        // The label shows the keyword after a fixed prefix.
        assertEquals("Search results: Ocean", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());

        // The app takes a second tap only a second after the last one (AppDelegate.isClickEvent).
        TestServer.idle(1000);
        // The item at position 1 opens product wp02, whose data travels as JSON in the json extra.
        tapItem(list, 1);
        Intent detail = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("wp02", new JSONObject(detail.getStringExtra("json")).getString("product_id"));
    }

    @Test
    public void eachTabSearchesItsOwnCategory() {
        searchFor("Ocean", "Ocean Guard harbour set");
        // Tab 2 runs the same keyword in its own category, so only the icon product remains.
        search.findViewById(R.id.search_tab2_layout).performClick();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Ocean Guard icons"), 5000));
        assertEquals(Arrays.asList("Ocean Guard", "80", "Ocean Guard icons"), texts(list));
        // Tab 3 gives the player product, whose price label reads Free.
        search.findViewById(R.id.search_tab3_layout).performClick();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Ocean Guard player"), 5000));
        assertEquals(Arrays.asList("Ocean Guard", "Free", "Ocean Guard player"), texts(list));
    }

    @Test
    public void aLinkOpensTheSearchOnItsTab() {
        // Runs the app's link handler on a search link holding the keyword and, after the slash,
        // the tab, then clicks it with no view.
        new BannerCallBack().getBannerCallback(search, Uri.parse("g-kisekaejump://?search=Ocean/icon")).onClick(null);
        Intent link = Shadows.shadowOf(search).getNextStartedActivity();
        // The started intent is replayed into a new SearchActivity, which must read both the
        // keyword and the tab from it.
        Activity opened = Robolectric.buildActivity(SearchActivity.class, link).setup().get();
        RecyclerView results = opened.findViewById(R.id.search_recycler_view);
        assertTrue(TestServer.idleUntil(() -> texts(results).contains("Ocean Guard icons"), 5000));
        assertEquals(Arrays.asList("Ocean Guard", "80", "Ocean Guard icons"), texts(results));
        assertEquals("Search results: Ocean", ((TextView) opened.findViewById(R.id.search_result_text)).getText().toString());
    }

    @Test
    public void aWordThatNoProductHasFindsNone() {
        // A word no product has brings a single no-results row and hides the label.
        searchFor("Nebula", "No results found.");
        assertEquals(Arrays.asList("No results found."), texts(list));
        assertEquals(View.GONE, search.findViewById(R.id.search_result_text).getVisibility());
    }

    /** SearchActivity sends the keyword as typed, also when empty: the server's answer is every product of the tab. */
    @Test
    public void anEmptyKeywordIsSentAsItIsAndScrollingLoadsMore() {
        // An empty word still matches every product, so the wait ends once the fifth product,
        // Forest Tale greenwood set, is listed.
        searchFor("", "Forest Tale greenwood set");
        List<String> shown = texts(list);
        assertTrue(shown.containsAll(Arrays.asList("Star Runner night set", "Star Runner sunrise", "Ocean Guard harbour set", "Ocean Guard deep sea", "Forest Tale greenwood set")));
        // The label keeps its prefix and shows nothing after it.
        assertEquals("Search results: ", ((TextView) search.findViewById(R.id.search_result_text)).getText().toString());

        // The server answers 5 a page; scrolling to the end brings the next.
        assertFalse(shown.contains("Forest Tale clearing"));
        NestedScrollView scroll = search.findViewById(R.id.search_scroll);
        // Scrolling to the bottom of the content makes the screen ask the server for the next
        // page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Forest Tale clearing"), 5000));
    }

    @Test
    public void theWorkListShowsTheChosenWorksProducts() {
        // Tab 4 opens the work list panel instead of running a search.
        search.findViewById(R.id.search_tab4_layout).performClick();
        View panel = search.findViewById(R.id.search_worklist_layout);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_worklist_scroll_layout).getVisibility());
        // The panel shows one entry per work; the first, Forest Tale, is tapped below.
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
        // IME_ACTION_SEARCH acts like the keyboard's search key, the second way to send the
        // keyword besides the button.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // shown must be a text that only the answer to this word brings, so the wait ends when
        // that answer arrives.
        assertTrue(TestServer.idleUntil(() -> texts(list).contains(shown), 5000));
    }
}

/*
 * Drives MusicPlayActivity the way the widget opens it: a tap on the widget's picture starts an
 * intent, the test builds the activity from that intent, and the list is read one row at a time by
 * scrolling each position into view. WidgetHost supplies the placed widget, and after every step
 * it runs MusicService with the starts that step made. The service's state therefore carries
 * across the steps of one test, so a song played before the list opens is the one that the intent
 * and the marked row report. Each test starts from a newly placed widget with storage access
 * granted.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TestServer;

/**
 * The song list that the widget's picture opens (MusicPlayActivity): the device's songs grouped
 * under sticky initial headers, a tap plays the song on the widget, the tabs change the widget's
 * order. The screen is low enough for the list to scroll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp")
public class MusicPlayTest {
    private WidgetHost host;
    /**
     * Set by openFromWidget. It stays null in a test that never opens the list, and tearDown
     * checks for that.
     */
    private ActivityController<MusicPlayActivity> screen;

    @Before
    public void setUp() {
        // Storage is granted before placing because the configure screen cancels the placing
        // without it, and then no service would run.
        host = new WidgetHost().grantStorage();
        host.place();
    }

    @After
    public void tearDown() {
        // The user leaves the list with back. It is not destroyed here: on this host its
        // onDestroy broadcast still reaches its own receiver after it unregistered (a device drops
        // it), which would leave MusicPlayActivity.isActive set for the next test.
        if (screen != null && !screen.get().isFinishing()) screen.get().onBackPressed();
        // This runs after the back press, so the service is stopped only once the list has closed.
        host.remove();
    }

    @Test
    public void widgetOpensTheSongsGroupedUnderStickyHeaders() {
        // Playing first makes the opening intent carry the current song, id 14 (さくら), with the
        // playing flag set.
        host.tap(R.id.music_widget_image_play);
        RecyclerView list = openFromWidget();
        Intent opened = screen.getIntent();
        assertEquals("14", opened.getStringExtra("MusicCurrentId"));
        assertTrue(opened.getBooleanExtra("IsMusicPlaying", false));

        // The artist tab comes first: kana, then A to Z.
        assertEquals(List.of("あ", "さくら", "A", "Blue Road", "B", "Morning Sun", "Apple Tree", "C", "7 Seas"), rows(list));
        // Row 1 is さくら, the song that plays. Only that row gets this grey background.
        assertEquals("the playing song is marked", Color.argb(207, 207, 207, 207), ((ColorDrawable) row(list, 1).getBackground()).getColor());

        // Scrolled into the A songs, whose header row has left the screen, the A header is drawn
        // again over the rows at the top of the list.
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(3, -10);
        WidgetHost.idle();
        assertEquals("Blue Road", ((TextView) list.getChildAt(0).findViewById(R.id.music_item_title)).getText().toString());
        List<String> texts = TestServer.drawnTexts(list);
        assertEquals("A", texts.get(texts.size() - 1));
        // The sticky header is drawn after the rows, so it is the last text drawn. Counting "A"
        // only once shows that the header row itself is not on screen.
        assertEquals(1, Collections.frequency(texts, "A"));
    }

    @Test
    public void tappingASongPlaysItOnTheWidgetAndGoesHome() {
        RecyclerView list = openFromWidget();

        // In the artist order, position 6 is Apple Tree, id 15. No song plays beforehand, so the
        // tap alone starts the play.
        tap(list, 6);

        assertEquals("15", host.playing());
        assertEquals("Apple Tree", host.text(R.id.music_widget_text_title));
        Intent home = shadowOf(host.app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void titleTabRegroupsTheListAndTheWidgetPlaysInItsOrder() {
        // In the artist order, play followed by two skips moves through 14 and 11 to 13 (Morning
        // Sun).
        host.tap(R.id.music_widget_image_play);
        host.tap(R.id.music_widget_image_next);
        host.tap(R.id.music_widget_image_next);
        assertEquals("13", host.playing());
        RecyclerView list = openFromWidget();

        screen.get().findViewById(R.id.music_tab_title).performClick();
        // The title grouping has 10 rows, against 9 for the artist grouping: five one-song headers
        // plus five songs. The count shows that the reload has finished.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 10, 5000);
        // The tab also changes the widget's order, so whatever starts it made are run before the
        // widget is tapped again.
        host.runService();

        assertEquals(List.of("さ", "さくら", "A", "Apple Tree", "B", "Blue Road", "M", "Morning Sun", "#", "7 Seas"), rows(list));
        host.tap(R.id.music_widget_image_next);
        // In title order, Morning Sun (13) is followed by 7 Seas (16). The artist order would give
        // 15 instead.
        assertEquals("by title, 7 Seas follows Morning Sun", "16", host.playing());
    }

    /** A tap on the widget's picture, which opens the list, and the list's first load. */
    private RecyclerView openFromWidget() {
        host.widget().findViewById(R.id.music_widget_image_anim).performClick();
        WidgetHost.idle();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MusicPlayActivity.class.getName(), open.getComponent().getClassName());
        screen = Robolectric.buildActivity(MusicPlayActivity.class, open).setup();
        RecyclerView list = screen.get().findViewById(R.id.music_list_layout);
        // The rows load asynchronously, so the wait lasts up to 5000 ms, until the first child is
        // laid out.
        TestServer.idleUntil(() -> list.getChildCount() > 0, 5000);
        // Opening the list can start the service, and those starts are run before the test reads
        // the widget.
        host.runService();
        return list;
    }

    /** What each row of the list shows, scrolled through from the top. */
    private static List<String> rows(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        // The count covers header rows and song rows alike.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView text = row.findViewById(R.id.music_header_text);
            // Header rows hold music_header_text and song rows hold music_item_title, so whichever
            // one is found gives the row's text.
            if (text == null) text = row.findViewById(R.id.music_item_title);
            shown.add(text.getText().toString());
        }
        return shown;
    }

    private static View row(RecyclerView list, int position) {
        // On this 320dp screen, RecyclerView lays out only the rows near the screen. Without
        // scrolling first, findViewByPosition would return null for a row that is far off.
        list.scrollToPosition(position);
        WidgetHost.idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void tap(RecyclerView list, int position) {
        // Brings the row on screen first, so tapItem has a view to click.
        row(list, position);
        TestServer.tapItem(list, position);
        host.runService();
    }
}

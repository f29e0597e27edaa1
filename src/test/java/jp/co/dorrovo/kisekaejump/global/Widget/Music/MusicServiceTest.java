/*
 * Checks MusicService's answers to the widget's buttons. Each button tap goes through WidgetHost,
 * which clicks the view and then runs the service with every start the tap made. The results are
 * read back from two places: the player that Robolectric's media created, and the widget's views.
 * The songs come from DeviceMusic. Their ids follow ORDER in the artist order: さくら lasts 3 s, and
 * 7 Seas is short enough to end within 5.1 s. The playing state, the position, and the repeat and
 * shuffle modes carry from one tap to the next within a test.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.dorrovo.kisekaejump.global.R;

/**
 * MusicService on the device's music, driven by the widget's buttons. The device's songs
 * (DeviceMusic) in the artist order that the service starts with: さくら (あおば), Blue Road (Aqua
 * Lines), Morning Sun and Apple Tree (Bright Days), 7 Seas (Crew); Alarm Bell is no music.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    /**
     * Song ids in artist order: さくら, Blue Road, Morning Sun, Apple Tree, 7 Seas.
     */
    private static final List<String> ORDER = List.of("14", "11", "13", "15", "16");
    private WidgetHost host;

    @Before
    public void setUp() {
        host = new WidgetHost().grantStorage();
        host.place();
    }

    @After
    public void tearDown() {
        host.remove();
    }

    @Test
    public void widgetButtonsPlayPauseAndSkipTheDevicesSongs() {
        // With nothing playing yet, play starts the first song in the order.
        host.tap(R.id.music_widget_image_play);
        assertEquals("14", host.playing());
        assertEquals("さくら", host.text(R.id.music_widget_text_title));
        assertEquals("あおば", host.text(R.id.music_widget_text_artist));
        assertEquals("はる", host.text(R.id.music_widget_text_album));
        assertEquals("00:03", host.text(R.id.music_widget_text_duration));
        assertTrue(host.shows(R.id.music_widget_layout_pause));
        assertFalse(host.shows(R.id.music_widget_layout_play));

        host.tap(R.id.music_widget_image_next);
        assertEquals("11", host.playing());
        assertEquals("Blue Road", host.text(R.id.music_widget_text_title));

        host.tap(R.id.music_widget_image_pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(host.player).getState());
        assertTrue(host.shows(R.id.music_widget_layout_play));

        // Paused, a skip only moves the position; play then starts that song.
        host.tap(R.id.music_widget_image_prev);
        // The position moves back to さくら, but the player is paused rather than STARTED, so
        // playing() gives null.
        assertNull(host.playing());
        assertEquals("さくら", host.text(R.id.music_widget_text_title));
        host.tap(R.id.music_widget_image_play);
        assertEquals("14", host.playing());
    }

    /** A song that fails while playing stops the play; it is not taken for a song that ended. */
    @Test
    public void aSongThatFailsStopsThePlay() {
        host.tap(R.id.music_widget_image_play);
        // A failure is reported through the error listener. The starts it leads to are run next,
        // and then the title must still be さくら, not the following song that a completion would
        // bring.
        shadowOf(host.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.runService();
        assertNull(host.playing());
        assertEquals("さくら", host.text(R.id.music_widget_text_title));
    }

    @Test
    public void skippingPastEitherEndWrapsAround() {
        host.tap(R.id.music_widget_image_play);
        // A skip back from the first song (14) wraps to the last (16).
        host.tap(R.id.music_widget_image_prev);
        assertEquals("16", host.playing());
        assertEquals("7 Seas", host.text(R.id.music_widget_text_title));
        host.tap(R.id.music_widget_image_next);
        assertEquals("14", host.playing());
    }

    @Test
    public void repeatDecidesWhatFollowsTheEndOfASong() {
        host.tap(R.id.music_widget_image_play);
        host.play(Duration.ofMillis(3100));
        assertEquals("the next song follows", "11", host.playing());

        // Two skips back from 11 reach 14 and then wrap to 16, so 7 Seas is the song whose end is
        // tested under repeat all.
        host.tap(R.id.music_widget_image_prev);
        host.tap(R.id.music_widget_image_prev);
        host.tap(R.id.music_widget_image_repeat);
        assertTrue(host.shows(R.id.music_widget_layout_repeat_anim));
        host.play(Duration.ofMillis(5100));
        assertEquals("repeat all: the last song is followed by the first", "14", host.playing());

        // The repeat button cycles through its modes: off, then repeat all, then repeat one, then
        // off again.
        host.tap(R.id.music_widget_image_repeat);
        host.play(Duration.ofMillis(3100));
        assertEquals("repeat one: the song plays again", "14", host.playing());
        assertEquals("さくら", host.text(R.id.music_widget_text_title));

        host.tap(R.id.music_widget_image_repeat);
        assertFalse(host.shows(R.id.music_widget_layout_repeat_anim));
        // With repeat off, a skip back from 14 wraps to 16 again, the last song, so its end must
        // stop the play.
        host.tap(R.id.music_widget_image_prev);
        host.play(Duration.ofMillis(5100));
        assertEquals("no repeat: the last song ends the play", ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(host.player).getState());
        assertTrue(host.shows(R.id.music_widget_layout_play));
    }

    @Test
    public void shuffleKeepsTheSongAndPlaysTheOthersOnceEach() {
        host.tap(R.id.music_widget_image_play);
        host.tap(R.id.music_widget_image_next);
        // Shuffle is switched on while 11 plays, and the current song stays.
        host.tap(R.id.music_widget_image_shuffle);
        assertTrue(host.shows(R.id.music_widget_layout_shuffle_anim));
        assertEquals("11", host.playing());

        Set<String> played = new HashSet<>();
        // Four skips produce four different ids. Since the set must equal the other four songs,
        // none repeats and 11 does not come back.
        for (int i = 0; i < 4; i++) {
            host.tap(R.id.music_widget_image_next);
            played.add(host.playing());
        }
        assertEquals(Set.of("14", "13", "15", "16"), played);

        String current = host.playing();
        host.tap(R.id.music_widget_image_shuffle);
        assertFalse(host.shows(R.id.music_widget_layout_shuffle_anim));
        assertEquals(current, host.playing());
        host.tap(R.id.music_widget_image_next);
        // For example, if current is 16 (index 4), the next song is ORDER.get((4 + 1) % 5), which
        // is 14.
        assertEquals("the artist order again", ORDER.get((ORDER.indexOf(current) + 1) % ORDER.size()), host.playing());
    }

    @Test
    public void withoutStorageAccessTheWidgetShowsNoSong() {
        host.tap(R.id.music_widget_image_play);
        // Access is taken away after a song has loaded, so the next skip has no songs it can read.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.tap(R.id.music_widget_image_next);
        // The theme's own texts stand in for the song's (assets/music.json).
        assertEquals("Music Player", host.text(R.id.music_widget_text_title));
        assertEquals("Tap play to start", host.text(R.id.music_widget_text_artist));
        assertEquals("00:00", host.text(R.id.music_widget_text_duration));
    }
}

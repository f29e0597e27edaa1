/*
 * Registers a content provider under MediaStore's authority that serves a fixed song table, and
 * gives Robolectric's MediaPlayer a duration for each song's content URI, so code that lists and
 * plays device music can run in tests. install must run before the code under test queries or
 * opens a song. query ignores the URI, selection and its arguments, and always returns all six
 * rows, sorted and projected as asked.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The device's music for the tests: a content provider under MediaStore's authority that answers
 * the audio query the way the media store does (the asked columns, sorted by the asked column), and
 * the songs' media info for Robolectric's MediaPlayer.
 */
public class DeviceMusic extends ContentProvider {
    /** id, title, artist, album, album id, duration (ms), is_music. */
    static final Object[][] SONGS = {
            {"11", "Blue Road", "Aqua Lines", "Coast", "1", 3000, 1},
            {"12", "Alarm Bell", "System", "Tones", "2", 2000, 0},
            {"13", "Morning Sun", "Bright Days", "Sunrise", "3", 4000, 1},
            {"14", "さくら", "あおば", "はる", "4", 3000, 1},
            {"15", "Apple Tree", "Bright Days", "Sunrise", "3", 2000, 1},
            {"16", "7 Seas", "Crew", "Harbor", "5", 5000, 1},
    };

    public static void install(Context context) {
        // setupContentProvider creates the provider and registers it for the authority. Each
        // song's URI is EXTERNAL_CONTENT_URI plus its id, such as …/audio/media/11, and its
        // MediaInfo holds the song's duration with a preparation delay of 0.
        Robolectric.setupContentProvider(DeviceMusic.class, MediaStore.AUTHORITY);
        for (Object[] song : SONGS) {
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (String) song[0]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                    new ShadowMediaPlayer.MediaInfo((Integer) song[5], 0));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Object[]> rows = new ArrayList<>(List.of(SONGS));
        // Only a sort order exactly equal to ARTIST or ALBUM is honoured. Anything else, including
        // null or "artist ASC", sorts by title.
        int key = MediaStore.Audio.Media.ARTIST.equals(sortOrder) ? 2 : MediaStore.Audio.Media.ALBUM.equals(sortOrder) ? 3 : 1;
        // Keys are compared in lower case under the root locale, and the stable sort keeps table
        // order on ties. By title, 7 Seas comes before Alarm Bell, Apple Tree and Blue Road, and
        // the Japanese title comes last because its characters code above ASCII. By album, songs
        // 13 and 15 keep that order.
        rows.sort(Comparator.comparing(r -> ((String) r[key]).toLowerCase(Locale.ROOT)));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] r : rows) {
            // The projection must not be null, since its length sizes each row, and the values
            // follow its column order.
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Audio.Media._ID: values[i] = r[0]; break;
                    case MediaStore.Audio.Media.TITLE: values[i] = r[1]; break;
                    case MediaStore.Audio.Media.ARTIST: values[i] = r[2]; break;
                    case MediaStore.Audio.Media.ALBUM: values[i] = r[3]; break;
                    case MediaStore.Audio.Media.ALBUM_ID: values[i] = r[4]; break;
                    case MediaStore.Audio.Media.DURATION: values[i] = r[5]; break;
                    case MediaStore.Audio.Media.IS_MUSIC: values[i] = r[6]; break;
                    // Columns outside the table come back as null instead of causing an error.
                    default: values[i] = null;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    /**
     * Writes do nothing: insert returns null and delete and update report 0 rows, so the table
     * never changes.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}

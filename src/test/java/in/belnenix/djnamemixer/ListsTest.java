/*
 * Robolectric tests of the song list screen, lists. setUp creates the app's data folder, registers
 * an in-memory media provider under the "media" authority and adds four audio rows, three of them
 * backed by real files. The tests then build the activity and check which songs are listed and how
 * their durations are formatted. They also check that tapping a row saves its path and starts
 * mixing, and that an ad reply with show_ads OFF leaves the banner container of the next launch
 * empty. MixingTest reuses MediaRows and dataFolder.
 */
package in.belnenix.djnamemixer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** The media store as Android's media provider gives it: the rows inserted, in order. */
    public static class MediaRows extends ContentProvider {
        /**
         * query ignores the projection, selection and sort order, so every query returns all rows
         * in insertion order with these five columns; song() never sets album, so that column
         * always reads null.
         */
        static final String[] COLUMNS = {"title", "artist", "duration", "_data", "album"};
        /**
         * Package-visible so tests can read what the app inserted, such as the _data path of a
         * saved mix.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (ContentValues row : rows) {
                Object[] values = new Object[COLUMNS.length];
                for (int i = 0; i < COLUMNS.length; i++) {
                    // A key the row never got becomes a null cell.
                    values[i] = row.get(COLUMNS[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert gets .../1, the second
            // .../2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        /**
         * Builds the row for a file under external storage but never creates the file; the caller
         * decides whether it exists. The duration is in milliseconds.
         */
        File song(String name, String title, String artist, int duration) throws IOException {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            ContentValues row = new ContentValues();
            row.put("title", title);
            row.put("artist", artist);
            row.put("duration", duration);
            row.put("_data", file.getPath());
            // Calls insert on the provider object directly, not through a ContentResolver.
            insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
            return file;
        }
    }

    MediaRows media;

    /** The app's own data folder, which a device gives it. */
    static void dataFolder() {
        // The activity writes files here (the first test checks audionull.mp3 and loto.mp3), so
        // the folder has to exist first.
        new File("/data/data/in.belnenix.djnamemixer").mkdirs();
    }

    @Before
    public void setUp() throws IOException {
        dataFolder();
        // Registering under "media", the authority of MediaStore URIs, sends the app's media
        // queries to this object.
        media = Robolectric.setupContentProvider(MediaRows.class, "media");
        media.song("one.mp3", "One", "Ann", 185000).createNewFile();
        // No file is created for this row, and three.wav is not an mp3; the expected count of 2
        // shows that the list skips both.
        media.song("missing.mp3", "Missing", "Bob", 1000);
        media.song("two.mp3", "Two", "Cy", 3725000).createNewFile();
        media.song("three.wav", "Three", "Di", 1000).createNewFile();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheExistingMp3sAndPreparesTheFolders() {
        lists activity = Robolectric.buildActivity(lists.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Of the four rows, only one.mp3 and two.mp3 exist and end in .mp3.
        assertEquals(2, list.getAdapter().getCount());
        View one = list.getAdapter().getView(0, null, list);
        assertEquals("One", text(one, R.id.title));
        assertEquals("Ann", text(one, R.id.artist));
        // 185000 ms is 185 s, which is 3 min 5 s and shows as "3:05".
        assertEquals("3:05", text(one, R.id.duration));
        View two = list.getAdapter().getView(1, null, list);
        assertEquals("Two", text(two, R.id.title));
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s: hours and minutes are unpadded and seconds
        // take two digits, giving "1:2:05".
        assertEquals("1:2:05", text(two, R.id.duration));

        assertTrue(new File(Environment.getExternalStorageDirectory(), "BelneNix.in/data").isDirectory());
        assertTrue(new File("/data/data/in.belnenix.djnamemixer/audionull.mp3").length() > 0);
        assertTrue(new File("/data/data/in.belnenix.djnamemixer/loto.mp3").length() > 0);
    }

    @Test
    public void choosingASongSavesItsPathAndOpensMixing() {
        lists activity = Robolectric.buildActivity(lists.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Position 1 is two.mp3 because missing.mp3 is not listed.
        list.performItemClick(null, 1, 1);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "two.mp3").getPath(),
                mixing.getsetting(activity, "audioUrl", "audioUrl"));
        assertEquals(mixing.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adConfigurationTurnsTheBannerOff() {
        lists activity = Robolectric.buildActivity(lists.class).setup().get();
        // One child means a banner was added while ad settings were still at their start values.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.adView)).getChildCount());
        // AdConfigListener is an inner class, so it needs the activity instance; this reply saves
        // the intr unit and turns ads OFF.
        activity.new AdConfigListener().onResponse("{\"mylines\":[{\"ad_type\":\"intr\",\"ad_unit\":\"unit-i\",\"show_ads\":\"OFF\"}]}");
        assertEquals("unit-i", lists.savesget(activity, "intr", "intr"));
        // The setting outlives the activity that saved it, so a fresh launch reads it and adds no
        // banner.
        lists again = Robolectric.buildActivity(lists.class).setup().get();
        assertEquals(0, ((LinearLayout) again.findViewById(R.id.adView)).getChildCount());
    }
}

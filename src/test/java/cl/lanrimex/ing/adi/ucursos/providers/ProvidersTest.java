/*
 * Drives the events, authenticated events, feeds and menu content providers through a
 * ContentResolver under Robolectric. Each test checks that inserting a repeated key returns the
 * existing row's URI, that JSON-parsed bulk inserts work, and that query-parameter filters, path
 * suffixes, single-row URIs, update and delete counts and change notifications behave as expected.
 * checkEvents runs one shared sequence against both event providers. Its steps depend on each
 * other, because each count assumes the rows left by the inserts and deletes before it.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.models.BaseModel;
import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.models.Menu;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Encodes the JSON as UTF-8 bytes and hands them, with the model class, to
     * SyncAdapterUtilities.jacksonParseJson, which gives one ContentValues per array element for
     * bulkInsert.
     */
    private ContentValues[] parse(String json, Class<? extends BaseModel> type) throws Exception {
        return SyncAdapterUtilities.jacksonParseJson(context, json.getBytes(StandardCharsets.UTF_8), type);
    }

    /** Reads one column of every row, joined with commas. */
    private String column(Uri uri, String column) {
        // Null projection, selection and sort take the provider's default columns and order, and
        // the order-sensitive assertions depend on that order; the column must be in the default
        // projection for getColumnIndex to find it, and an empty result gives "".
        Cursor cursor = resolver.query(uri, null, null, null, null);
        StringBuilder out = new StringBuilder();
        while (cursor.moveToNext()) {
            // A comma goes before each value except when nothing has been appended yet, so three
            // titles give "Física,Química,Cálculo".
            out.append(out.length() == 0 ? "" : ",").append(cursor.getString(cursor.getColumnIndex(column)));
        }
        cursor.close();
        return out.toString();
    }

    /**
     * Scans every URI that Robolectric's shadow resolver recorded through notifyChange and matches
     * by equality, so a notification for a child URI such as base/1 does not count for base.
     */
    private boolean notified(Uri uri) {
        for (Object notified : shadowOf(resolver).getNotifiedUris()) {
            if (((org.robolectric.shadows.ShadowContentResolver.NotifiedUri) notified).uri.equals(uri)) return true;
        }
        return false;
    }

    /**
     * Keys and values alternate in the arguments, and every value is put as a String, numeric
     * columns like day_of_week included; an odd count throws ArrayIndexOutOfBoundsException at
     * pairs[i + 1].
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    private void checkEvents(Uri base) throws Exception {
        Uri first = resolver.insert(base, values("hash", "h1", "title", "Álgebra", "channel", "a", "day_of_week", "2", "start_time_str", "10:00"));
        // same hash: the row is updated, not added
        assertEquals(first, resolver.insert(base, values("hash", "h1", "title", "Cálculo", "channel", "a", "day_of_week", "2", "start_time_str", "10:00")));
        // The first element carries a key the model does not name; the count of 2 shows it does
        // not stop its row from going in.
        assertEquals(2, resolver.bulkInsert(base, parse("[{\"hash\":\"h2\",\"title\":\"Física\",\"channel\":\"b\",\"day_of_week\":1,\"start_time_str\":\"08:30\",\"extra\":1},"
                + "{\"hash\":\"h3\",\"title\":\"Química\",\"channel\":\"a\",\"day_of_week\":2,\"start_time_str\":\"08:30\"}]", Event.class)));
        assertTrue(notified(base));

        // Three rows are left, since the second h1 insert replaced the first; the expected order
        // matches sorting by day_of_week and then start_time_str: Física (1, 08:30), Química (2,
        // 08:30), Cálculo (2, 10:00).
        assertEquals("Física,Química,Cálculo", column(base, "title"));
        assertEquals("Química,Cálculo", column(base.buildUpon().appendQueryParameter("day_of_week", "2").build(), "title"));
        assertEquals("Cálculo", column(first, "title"));
        // The channels path groups rows by channel: channel a holds Química and Cálculo and b
        // holds Física, hence "a,b" with counts "2,1".
        assertEquals("a,b", column(Uri.withAppendedPath(base, "channels"), "channel"));
        assertEquals("2,1", column(Uri.withAppendedPath(base, "channels"), "count"));

        assertEquals(1, resolver.update(first, values("title", "Geometría"), null, null));
        assertEquals("Geometría", column(first, "title"));
        assertEquals(1, resolver.delete(first, null, null));
        // After the h1 row is deleted, only Química is left in channel a, so the filtered delete
        // removes one row; the unfiltered delete then removes the last row, Física.
        assertEquals(1, resolver.delete(base.buildUpon().appendQueryParameter("channel", "a").build(), null, null));
        assertEquals("Física", column(base, "title"));
        assertEquals(1, resolver.delete(base, null, null));
        // Updating the collection URI, rather than one row's URI, is expected to be rejected with
        // IllegalArgumentException.
        try {
            resolver.update(base, values("title", "x"), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void eventsProvider() throws Exception {
        Uri base = EventsContentProvider.CONTENT_URI;
        checkEvents(base);
        // the selection stays inside the channel filter
        resolver.insert(base, values("hash", "h4", "title", "Física", "channel", "b", "day_of_week", "1"));
        // The table is empty except h4 (channel b, day 1); if the selection were simply joined
        // after the channel filter without grouping, "day_of_week = 1" would match h4 and the
        // count would be 1, not 0.
        assertEquals(0, resolver.delete(base.buildUpon().appendQueryParameter("channel", "a").build(), "day_of_week = 3 OR day_of_week = 1", null));
    }

    @Test
    public void authenticatedEventsProvider() throws Exception {
        checkEvents(AuthenticatedEventsContentProvider.CONTENT_URI);
    }

    @Test
    public void feedsProvider() throws Exception {
        Uri base = FeedsContentProvider.CONTENT_URI;
        // feed_id is the repeated key here: the second insert returns the same URI and its date
        // replaces the first, as the single-row query further down shows.
        Uri first = resolver.insert(base, values("feed_id", "1", "url", "u1", "date", "2024-01-01", "seen", "1"));
        assertEquals(first, resolver.insert(base, values("feed_id", "1", "url", "u1", "date", "2024-01-02", "seen", "1")));
        assertEquals(2, resolver.bulkInsert(base, parse("[{\"feed_id\":\"2\",\"url\":\"u2\",\"date\":\"2024-01-03\",\"from_push\":1},"
                + "{\"feed_id\":\"3\",\"url\":\"u3\",\"date\":\"2024-01-04\"}]", Feed.class)));
        assertTrue(notified(base));

        // Newest date first: feed 3, then 2, then 1.
        assertEquals("3,2,1", column(base, "feed_id"));
        // Feed 1 was inserted with seen 1; the bulk rows carry no seen value, and the expected
        // result shows they count as unseen.
        assertEquals("3,2", column(base.buildUpon().appendQueryParameter("seen", "0").build(), "feed_id"));
        // The push parameter, the push path and the push path with seen=0 all select feed 2, the
        // only row parsed with from_push 1.
        assertEquals("2", column(base.buildUpon().appendQueryParameter("push", "1").build(), "feed_id"));
        assertEquals("2", column(Uri.withAppendedPath(base, "push"), "feed_id"));
        assertEquals("2", column(Uri.withAppendedPath(base, "push").buildUpon().appendQueryParameter("seen", "0").build(), "feed_id"));
        // A limit of 1 keeps the first row in newest-first order, feed 3.
        assertEquals("3", column(base.buildUpon().appendQueryParameter("limit", "1").build(), "feed_id"));
        assertEquals("2024-01-02", column(first, "date"));

        // The selection marks the two unseen feeds (2 and 3) as seen; setting feed 1 back to
        // unseen then leaves it as the only seen=0 row.
        assertEquals(2, resolver.update(base, values("seen", "1"), "seen = ?", new String[] {"0"}));
        assertEquals(1, resolver.update(first, values("seen", "0"), null, null));
        assertEquals("1", column(base.buildUpon().appendQueryParameter("seen", "0").build(), "feed_id"));
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, resolver.delete(base, "feed_id = ?", new String[] {"2"}));

        // clean keeps the 1000 newest: feed 3 (2024) and n0 go
        ContentValues[] many = new ContentValues[1001];
        // Each of the 1001 date strings sorts after every earlier feed's, and a larger i sorts
        // later, so n0 is the oldest of them and the table holds 1002 rows before clean.
        for (int i = 0; i < many.length; i++) {
            many[i] = values("feed_id", "n" + i, "url", "n" + i, "date", String.format("2025-%04d", i));
        }
        assertEquals(1001, resolver.bulkInsert(base, many));
        FeedsContentProvider.clean(context);
        // Asks for up to 2000 rows so that the count reflects the table and not a smaller limit.
        Cursor cursor = resolver.query(base.buildUpon().appendQueryParameter("limit", "2000").build(), null, null, null, null);
        assertEquals(1000, cursor.getCount());
        // The last row in newest-first order is the oldest row that survived, which is n1 once
        // feed 3 and n0 are gone.
        cursor.moveToLast();
        assertEquals("n1", cursor.getString(cursor.getColumnIndex("feed_id")));
        cursor.close();
    }

    @Test
    public void menuProviders() throws Exception {
        Uri base = MenuContentProvider.CONTENT_URI;
        // channel is the repeated key for menu rows: inserting c1 again returns the same URI and
        // changes its type to comunidad.
        Uri first = resolver.insert(base, values("channel", "c1", "type", "curso"));
        assertEquals(first, resolver.insert(base, values("channel", "c1", "type", "comunidad")));
        assertEquals(2, resolver.bulkInsert(base, parse("[{\"channel\":\"c2\",\"type\":\"curso\"},{\"channel\":\"c3\",\"type\":\"curso\"}]", Menu.class)));
        assertTrue(notified(base));

        assertEquals("c1,c2,c3", column(base, "channel"));
        assertEquals("c2,c3", column(base.buildUpon().appendQueryParameter("type", "curso").build(), "channel"));
        // Filters combine: both type and channel must match.
        assertEquals("c3", column(base.buildUpon().appendQueryParameter("type", "curso").appendQueryParameter("channel", "c3").build(), "channel"));
        assertEquals(1, resolver.update(first, values("type", "curso"), null, null));
        assertEquals("curso", column(first, "type"));
        // Deleting by numeric id removes exactly one row.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(base, 2), null, null));
        // The two remaining rows are all deleted even though the selection text is not a valid
        // condition, which shows this provider's collection delete does not apply the selection.
        assertEquals(2, resolver.delete(base, "ignored", null));

        assertNull(resolver.query(MenuPendingsContentProvider.CONTENT_URI, null, null, null, null));
        try {
            // A path below the menu URI that the provider does not recognise is expected to be
            // rejected on insert.
            resolver.insert(Uri.withAppendedPath(base, "x"), values("channel", "c"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

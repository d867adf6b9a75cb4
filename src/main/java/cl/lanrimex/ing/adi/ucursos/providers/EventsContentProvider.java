/*
 * Serves the events table under the events authority through three URI shapes: the base path for
 * lists, a numeric child for one row by _id, and a channels child that counts rows per channel.
 * query assembles raw SQL from the URI, turns accepted query parameters into escaped literal
 * conditions, and registers the request URI for change notification. Writes reach the database
 * through ContentProviderCommonOperations, or directly through DBHelper for base-URI deletes.
 * Base-URI deletes combine an optional channel parameter with the caller's selection, and delete
 * notifies CONTENT_URI when rows were removed.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Event;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EventsContentProvider extends ContentProvider{
    public static final String AUTHORITY = "cl.ucampus.donihue.providers.events";
    private static final String BASE_PATH = "events";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    // used for the UriMatcher
    private static final int EVENTS_ALL = 1;
    private static final int EVENTS_ONE = 2;
    private static final int EVENTS_CHANNELS = 3;

    /**
     * Unregistered URIs give NO_MATCH, which query, insert, bulkInsert, delete and update all
     * reject with IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The digits-only '#' wildcard cannot match 'channels', so the summary path and single-row
        // ids never collide.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/channels", EVENTS_CHANNELS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", EVENTS_ONE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, EVENTS_ALL);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uriType = sURIMatcher.match(uri);

        String query;
        switch (uriType) {
            case EVENTS_CHANNELS:
                // One row per channel with its number of events in a count column, ordered by
                // channel. For example, three 'x' rows and one 'y' row give ('x', 3) and ('y', 1).
                query = String.format(Locale.getDefault(), "SELECT e.%s, COUNT(*) AS count FROM %s AS e GROUP BY e.%s ORDER BY e.%s",
                        "channel",
                        "events",
                        "channel",
                        "channel");
                // This cursor is returned before the filtering switch, so it carries no
                // notification URI and ignores day_of_week.
                return DBHelper.getInstance(getContext()).getReadableDatabase().rawQuery(query, null);
            case EVENTS_ALL:
            case EVENTS_ONE:
                // Starting point for both list and single-row reads, which the next switch extends
                // with either an id condition or parameter filters and ordering.
                query = String.format(Locale.getDefault(), "SELECT e.* FROM %s AS e ", "events");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        switch (uriType) {
            // For /events/7 the result is "SELECT e.* FROM events AS e  WHERE e._id = 7", without
            // ordering.
            case EVENTS_ONE:
                // Adding the ID to the original query
                query += String.format(Locale.getDefault(), " WHERE e.%s = %d", "_id", Long.parseLong(uri.getLastPathSegment()));
                break;
            default:
                // day_of_week is the only query parameter read. When present, its value is quoted
                // and escaped by DatabaseUtils.sqlEscapeString before joining the clause.
                Map<String, String> gets = new HashMap<>();
                gets.put("day_of_week", String.format("e.%s", "day_of_week"));
                String whereClause = "";
                for(String key : gets.keySet()){
                    if(uri.getQueryParameter(key) != null) {
                        whereClause += String.format(" %s = %s AND ",
                                gets.get(key),
                                DatabaseUtils.sqlEscapeString(uri.getQueryParameter(key)));
                    }
                }
                // Removing the final " AND " turns ?day_of_week=2 into " e.day_of_week = '2'",
                // which becomes "... AS e  WHERE e.day_of_week = '2'". With the parameter absent,
                // the query keeps no WHERE at all.
                whereClause = whereClause.replaceAll(" AND $", "")  ;
                query = (whereClause.length() > 0) ? query + " WHERE" + whereClause : query;
                // Lists are ordered by day_of_week, start_time_str and end_time_str, each
                // ascending.
                query += String.format(" ORDER BY e.%s ASC, e.%s ASC, e.%s ASC",
                                        "day_of_week",
                                        "start_time_str",
                                        "end_time_str");
        }

        // Make sure that potential listeners are getting notified
        Cursor cursor = DBHelper.getInstance(getContext()).getReadableDatabase().rawQuery(query, null);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // getType answers null for every URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are limited to the base URI.
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case EVENTS_ALL:
                // nothing special
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The 'hash' column and its value from values are handed to the helper alongside the full
        // row, so values must not be null.
        return ContentProviderCommonOperations.insert(
                getContext(),
                "events",
                new String[] {"hash"},
                new String[] {values.getAsString("hash")},
                CONTENT_URI,
                values
        );
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray){
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case EVENTS_ALL:
                // nothing special
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Delegates the whole array with Event.ALL_COLUMNS and returns the helper's count as is.
        return ContentProviderCommonOperations.bulkInsert(
                getContext(),
                "events",
                Event.ALL_COLUMNS,
                valuesArray,
                CONTENT_URI
        );
    }

    /**
     * synchronized keeps delete and update from interleaving on this instance. Only the base URI
     * reads selection, and selectionArgs are never read.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        switch (sURIMatcher.match(uri)) {
            case EVENTS_ALL:
                String whereClause = "";
                Map<String, String> gets = new HashMap<>();
                // channel is the only URI parameter turned into a condition, quoted with
                // DatabaseUtils.sqlEscapeString.
                gets.put("channel", String.format("%s", "channel"));

                for (String key : gets.keySet()) {
                    if (uri.getQueryParameter(key) != null) {
                        whereClause += String.format(" %s = %s AND ",
                                gets.get(key),
                                DatabaseUtils.sqlEscapeString(uri.getQueryParameter(key)));
                    }
                }
                // The caller's selection is appended in parentheses after any channel condition.
                // For example, ?channel=a with "day_of_week = 3" gives
                // "channel = 'a' AND  (day_of_week = 3)".
                // selectionArgs are never bound, so the selection must hold literal values.
                if(selection != null){
                    whereClause += " (" + selection + ")";
                }
                // The selection sits after the last " AND ", so the regex strips it only when no
                // selection was given. trim then drops the leading space, so ?channel=a alone
                // gives "channel = 'a'". An empty result becomes null below, which deletes every
                // row.
                whereClause = whereClause.replaceAll(" AND $", "").trim();
                rowsDeleted += DBHelper.getInstance(getContext()).getWritableDatabase().delete("events",
                        whereClause.length() == 0 ? null : whereClause, null);
                break;

            case EVENTS_ONE:
                // The numeric id from the path is deleted through the helper, and its count feeds
                // the notification check.
                rowsDeleted += ContentProviderCommonOperations.delete(getContext(), "events", Long.parseLong(uri.getLastPathSegment()), CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // CONTENT_URI is notified only when rows were actually removed.
        if(rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return rowsDeleted;
    }

    /**
     * Single-row updates only. The path id, values and CONTENT_URI go to the helper, and selection
     * and selectionArgs are ignored.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case EVENTS_ONE:
                // nothing special
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return ContentProviderCommonOperations.update(getContext(), "events", Long.parseLong(uri.getLastPathSegment()), values, CONTENT_URI);

    }

    /**
     * Always reports success without setup, and the database is opened through DBHelper on demand.
     */
    @Override
    public boolean onCreate() {
        return true;
    }
}

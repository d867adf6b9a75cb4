/*
 * Exposes the feeds table under its own authority: the base path lists feeds newest first, a
 * numeric child selects one by _id, and /push lists only rows with from_push = 1. query builds a
 * raw SQL string from the URI and reads seen, push and limit from its query parameters. Single-row
 * writes go through ContentProviderCommonOperations. Base-URI writes go straight to DBHelper's
 * writable database, with selection and selectionArgs honoured. The static clean trims the table
 * to the newest FEEDS_LIMIT feed_id values and then vacuums the database.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Feed;

import java.util.Locale;

public class FeedsContentProvider extends ContentProvider{
    public static final String AUTHORITY = "cl.ucampus.donihue.providers.feeds";
    private static final String BASE_PATH = "feeds";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    // used for the UriMatcher
    private static final int FEEDS_LIMIT = 1000;
    private static final int FEEDS_ALL = 10;
    private static final int FEEDS_ONE = 20;
    private static final int FEEDS_PUSH = 30;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, FEEDS_ALL);
        // '#' accepts digits only, so "push" cannot be read as an id and /feeds/push resolves to
        // FEEDS_PUSH.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", FEEDS_ONE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/push", FEEDS_PUSH);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uriType = sURIMatcher.match(uri);

        // Every URI shape starts from this select, and filters, ordering and an optional LIMIT are
        // appended to it.
        String query = "SELECT f.* FROM feeds AS f ";

        switch (uriType) {
            // A single-row read such as /feeds/7 gets " WHERE f._id = 7" with no ORDER BY, but
            // ?limit is still applied afterwards.
            case FEEDS_ONE:
                // Adding the ID to the original query
                query += String.format(Locale.getDefault(), " WHERE f.%s = %d", "_id", Long.parseLong(uri.getLastPathSegment()));
                break;
            case FEEDS_PUSH:
                query += String.format(" WHERE f.%s = 1", "from_push");
                // continues with the same filters and ordering as FEEDS_ALL
            case FEEDS_ALL:
                // seen wins over push, so only one of the two filters is applied, joined with AND
                // after the push URI's own filter. Values are escaped literals, so ?seen=0 gives
                // " WHERE f.seen = '0'".
                String where = uriType == FEEDS_PUSH ? " AND" : " WHERE";
                // For example, /feeds/push?seen=0 becomes "... WHERE f.from_push = 1 AND f.seen =
                // '0' ORDER BY f.date DESC". With neither parameter present, only the ordering is
                // added.
                if(uri.getQueryParameter("seen") != null) {
                    query += where + " f.seen = " +
                             DatabaseUtils.sqlEscapeString(uri.getQueryParameter("seen"));
                } else if(uri.getQueryParameter("push") != null) {
                    query += where + " f.from_push = " + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("push"));
                }
                query += String.format(" ORDER BY f.%s DESC", "date");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // matches() needs the whole value to be digits, so ?limit=20 appends " LIMIT 20" after the
        // ordering and ?limit=0 yields no rows. Values such as "-1" or "20;" are ignored, so no
        // limit applies.
        if(uri.getQueryParameter("limit") != null &&
           uri.getQueryParameter("limit").matches("[0-9]+")) {
            query += String.format(" LIMIT %s", uri.getQueryParameter("limit"));
        }

        // Make sure that potential listeners are getting notified
        Cursor cursor = DBHelper.getInstance(getContext()).getReadableDatabase().rawQuery(query, null);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case FEEDS_ALL:
                // nothing special
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The helper gets 'url' as the key column with the url read from values, so values must
        // not be null. Only the base URI is accepted.
        return ContentProviderCommonOperations.insert(
                getContext(),
                "feeds",
                new String[] {"url"},
                new String[] {values.getAsString("url")},
                CONTENT_URI,
                values
        );
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray){
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case FEEDS_ALL:
                // nothing special
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Rows are handed over with Feed.ALL_COLUMNS, and the helper's count is returned
        // unchanged.
        return ContentProviderCommonOperations.bulkInsert(
                getContext(),
                "feeds",
                Feed.ALL_COLUMNS,
                valuesArray,
                CONTENT_URI
        );
    }

    /**
     * /feeds/push is rejected here, as in insert, bulkInsert and update.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case FEEDS_ONE:
                rowsDeleted += ContentProviderCommonOperations.delete(getContext(), "feeds", Long.parseLong(uri.getLastPathSegment()), CONTENT_URI);
                break;
            case FEEDS_ALL:
                // With no selection every feed row is removed. Otherwise SQLiteDatabase.delete
                // binds selectionArgs into the selection.
                if(selection == null){
                    rowsDeleted += DBHelper.getInstance(getContext()).getWritableDatabase().delete("feeds", null, null);
                } else {
                    rowsDeleted += DBHelper.getInstance(getContext()).getWritableDatabase().delete("feeds", selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if(rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return rowsDeleted;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case FEEDS_ALL:
                // Updates every row matching selection, or all rows when selection is null.
                // CONTENT_URI is notified only if something changed.
                int update = DBHelper.getInstance(getContext()).getWritableDatabase().update("feeds", values, selection, selectionArgs);
                if(update > 0) getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                return update;
            case FEEDS_ONE:
                // The path id and values go to the helper with CONTENT_URI, and the helper's
                // result is returned.
                return ContentProviderCommonOperations.update(getContext(), "feeds", Long.parseLong(uri.getLastPathSegment()), values, CONTENT_URI);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Deletes every row whose feed_id is outside the FEEDS_LIMIT newest by date. For example, 1200
     * rows with distinct feed_id lose the 200 oldest. Rows are kept by feed_id, so any row sharing
     * a kept feed_id survives. No change notification is sent.
     */
    public static void clean(Context context){
        String query = String.format(
                "DELETE FROM %s WHERE %s NOT IN ( SELECT %s FROM %s ORDER BY %s DESC LIMIT %s )",
                "feeds",
                "feed_id",
                "feed_id",
                "feeds",
                "date",
                FEEDS_LIMIT
        );

        // The trim and VACUUM run one after the other on the writable database of the same
        // DBHelper instance.
        DBHelper.getInstance(context).getWritableDatabase().execSQL(query);
        // vacuum to free disk space
        DBHelper.getInstance(context).getWritableDatabase().execSQL("VACUUM");
    }
}

/*
 * Stores menu elements in the menu_elements table and serves them under the menuelements
 * authority, at base path courses with a numeric child for one row by _id. query builds raw SQL,
 * filters lists by the type and channel query parameters as escaped literals, orders them by _id
 * and registers the request URI for notification. Inserts, bulk inserts, single-row updates and
 * single-row deletes go through ContentProviderCommonOperations, and inserts use channel as the
 * key column. A base-URI delete empties the table directly and notifies CONTENT_URI when rows were
 * removed.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Menu;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MenuContentProvider extends ContentProvider {
	
	public static final String AUTHORITY = "cl.ucampus.donihue.providers.menuelements";
	private static final String BASE_PATH = "courses";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	
	//used for the UriMatcher
	private static final int ELEMENTS_ALL = 10;
    private static final int ELEMENTS_ONE = 20;
	
	/**
	 * URIs outside the two registered patterns yield NO_MATCH, which every data method rejects
	 * with IllegalArgumentException.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", ELEMENTS_ONE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH, ELEMENTS_ALL);
	}

		
	/**
	 * The base URI removes every row, and selection and selectionArgs are never read.
	 */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted = 0;
		switch (sURIMatcher.match(uri)) {
			case ELEMENTS_ALL:
				rowsDeleted += DBHelper.getInstance(getContext()).getWritableDatabase().delete("menu_elements", null, null);
	    		break;
			case ELEMENTS_ONE:
				Long id;
                // '#' guarantees digits but not that they fit in a long, so a 20-digit id makes
                // parseLong throw. That case is reported as the same IllegalArgumentException as
                // an unmatched URI.
                try {
                    id = Long.parseLong(uri.getLastPathSegment());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
		    	rowsDeleted += ContentProviderCommonOperations.delete(getContext(), "menu_elements", id, CONTENT_URI);
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Unknown URI: " + uri);
    	}
    	// Notification is skipped when nothing was deleted.
    	if(rowsDeleted > 0) {
    		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    	}
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		// getType returns null for every URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case ELEMENTS_ALL:
			// nothing special
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// channel and its value from values are the key column and value handed to the helper, so
		// values must not be null. Only the base URI can insert.
		return ContentProviderCommonOperations.insert(
				getContext(),
				"menu_elements",
				new String[] {"channel"},
				new String[] {values.getAsString("channel")},
				CONTENT_URI,
				values
		);
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] valuesArray){
		int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case ELEMENTS_ALL:
                // nothing special
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

		// The helper gets the full array with Menu.ALL_COLUMNS and its count is returned as is.
		return ContentProviderCommonOperations.bulkInsert(
				getContext(),
				"menu_elements",
				Menu.ALL_COLUMNS,
				valuesArray,
				CONTENT_URI
		);
	}

	@Override
	public boolean onCreate() {

		// Nothing is prepared here, and DBHelper opens the database when a method first needs it.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		
		int uriType = sURIMatcher.match(uri);

        String query;
        // Both URI shapes start from the same select of every column. In query, an id too long for
        // a long escapes from parseLong as NumberFormatException.
        switch (uriType) {
			case ELEMENTS_ONE:
            case ELEMENTS_ALL:
                query = String.format(Locale.getDefault(), "SELECT e.* FROM %s AS e ", "menu_elements");
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		

		// Se inyecta el ID a la query
		switch (uriType) {
            case ELEMENTS_ONE:
                query += String.format(Locale.getDefault(), " WHERE e.%s = %d", "_id", Long.parseLong(uri.getLastPathSegment()));
                break;
            default:
                // type and channel are the accepted filters. HashMap iteration decides which
                // condition comes first, which does not change the rows. For example,
                // ?type=x&channel=y gives "e.type = 'x' AND  e.channel = 'y'" or the reverse.
                Map<String, String> gets = new HashMap<>();
                gets.put("type", String.format("e.%s", "type"));
                gets.put("channel", String.format("e.%s", "channel"));
                String whereClause = "";
                for(String key : gets.keySet()){
                    if(uri.getQueryParameter(key) != null) {
                        whereClause += String.format(" %s = %s AND ",
                                gets.get(key),
								DatabaseUtils.sqlEscapeString(uri.getQueryParameter(key)));
                    }
                }
                // Stripping the trailing " AND " leaves a clause such as " e.type = 'x'", and
                // WHERE is only added when at least one parameter was present.
                whereClause = whereClause.replaceAll(" AND $", "")  ;
                query = (whereClause.length() > 0) ? query + " WHERE" + whereClause : query;
                // Lists are always returned in ascending _id order.
                query += String.format(" ORDER BY e.%s ASC", "_id");
        }
		
		// se registra el cursor para recibir avisos de cambios
		Cursor cursor = DBHelper.getInstance(getContext()).getReadableDatabase().rawQuery(query, null);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	/**
	 * Only single-row URIs are updated. Selection arguments are ignored, and the path id, values
	 * and CONTENT_URI go to the helper.
	 */
	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case ELEMENTS_ONE:
			// no hay un caso especial
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return ContentProviderCommonOperations.update(getContext(), "menu_elements", Long.parseLong(uri.getLastPathSegment()), values, CONTENT_URI);
	}

}

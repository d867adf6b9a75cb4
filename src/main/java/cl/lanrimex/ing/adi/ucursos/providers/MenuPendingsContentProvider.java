/*
 * Declares a content URI and a matcher for menu element pending counts, but each data method
 * answers without touching storage: query, getType and insert return null, delete and update
 * return 0, and onCreate returns false.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class MenuPendingsContentProvider extends ContentProvider {

	public static final String AUTHORITY = "cl.ucampus.donihue.providers.menuelementspendingcounts";
	private static final String BASE_PATH = "menuelementspendingcounts";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);


	//used for the UriMatcher
	private static final int ELEMENTS_ALL = 10;
	private static final int ELEMENTS_ONE = 20;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", ELEMENTS_ONE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH, ELEMENTS_ALL);
	}


	@Override
	public boolean onCreate() {
		// Under the ContentProvider contract, false reports that the provider was not loaded
		// successfully.
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		return 0;
	}

}

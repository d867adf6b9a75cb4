/*
 * Singleton SQLiteOpenHelper for ucursos.db, built on the application context so it holds no
 * activity. onCreate makes the events, feeds and menu_elements tables, whose columns match the
 * ALL_COLUMNS of Event, Feed and Menu. Their UNIQUE columns (hash, url, channel) are what
 * CONFLICT_REPLACE in bulkInsert matches on.
 */
package cl.lanrimex.ing.adi.ucursos.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base de datos local de la app: eventos, feeds y elementos de menú
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ucursos.db";
    /**
     * Raising this number runs onUpgrade, which drops and recreates every table, so all stored
     * rows are lost.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * TestSupport.setUp clears this field by reflection, so renaming it breaks the tests.
     */
    private static DBHelper INSTANCE = null;

    public static synchronized DBHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DBHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "hash TEXT UNIQUE, "
                + "channel TEXT, "
                + "title TEXT, "
                + "type TEXT, "
                + "code TEXT, "
                + "rooms TEXT, "
                + "date TEXT, "
                + "day_of_week INTEGER, "
                + "start_time_str TEXT, "
                + "end_time_str TEXT)");
        // seen and from_push default to 0 when an insert leaves them out.
        db.execSQL("CREATE TABLE feeds ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "feed_id TEXT, "
                + "url TEXT UNIQUE, "
                + "date TEXT, "
                + "seen INTEGER DEFAULT 0, "
                + "from_push INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE menu_elements ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "channel TEXT UNIQUE, "
                + "type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS feeds");
        db.execSQL("DROP TABLE IF EXISTS menu_elements");
        onCreate(db);
    }
}

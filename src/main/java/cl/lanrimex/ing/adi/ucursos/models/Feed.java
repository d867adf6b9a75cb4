package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Publicación de un feed (tabla feeds)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feed extends BaseModel {
    public static final String[] ALL_COLUMNS = new String[] {
            "feed_id", "url", "date", "seen", "from_push"
    };

    public String feed_id;
    public String url;
    public String date;
    public int seen;
    public int from_push;

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("feed_id", feed_id);
        values.put("url", url);
        values.put("date", date);
        values.put("seen", seen);
        values.put("from_push", from_push);
        return values;
    }
}

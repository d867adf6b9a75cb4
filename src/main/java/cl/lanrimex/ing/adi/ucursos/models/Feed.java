/*
 * Feed item parsed from the API JSON, with unknown properties ignored; its public fields and
 * ALL_COLUMNS name every feeds column except _id.
 */
package cl.lanrimex.ing.adi.ucursos.models;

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
}

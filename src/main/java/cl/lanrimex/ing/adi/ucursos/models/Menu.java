package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Elemento del menú de cursos (tabla menu_elements)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Menu extends BaseModel {
    public static final String[] ALL_COLUMNS = new String[] {
            "channel", "type"
    };

    public String channel;
    public String type;

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("channel", channel);
        values.put("type", type);
        return values;
    }
}

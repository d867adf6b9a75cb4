/*
 * Course menu entry parsed from the API JSON; its two public fields and ALL_COLUMNS name the
 * menu_elements columns.
 */
package cl.lanrimex.ing.adi.ucursos.models;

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
}

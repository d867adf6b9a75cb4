package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Modelo leído desde el JSON del API. Sus campos públicos llevan los nombres de las columnas.
 */
public abstract class BaseModel {

    /**
     * @return Un valor por cada campo público del modelo, bajo el nombre de su columna
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        for (Field field : getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                Object value = field.get(this);
                values.put(field.getName(), value == null ? null : value.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }
}

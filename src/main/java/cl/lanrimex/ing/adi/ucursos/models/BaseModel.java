package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;

/**
 * Modelo leído desde el JSON del API, cuyas llaves son los nombres de las columnas
 */
public abstract class BaseModel {
    public abstract ContentValues getContentValues();
}

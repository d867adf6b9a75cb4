package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;

/**
 * Operaciones de escritura compartidas por los content providers
 */
class ContentProviderCommonOperations {

    /**
     * Actualiza la fila cuyas columnas llave coinciden con los valores dados, o inserta una nueva.
     * Si algún valor llave es null se inserta directamente.
     * @return URI de la fila, o null si no se pudo escribir
     */
    static Uri insert(Context context, String table, String[] keyColumns, String[] keyValues, Uri notifyUri, ContentValues values) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        long id = -1;
        boolean hasKey = true;
        for (String value : keyValues) {
            if (value == null) hasKey = false;
        }
        if (hasKey) {
            String where = TextUtils.join(" = ? AND ", keyColumns) + " = ?";
            Cursor cursor = db.query(table, new String[] {"_id"}, where, keyValues, null, null, null);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        if (id >= 0) {
            db.update(table, values, "_id = ?", new String[] {String.valueOf(id)});
        } else {
            id = db.insert(table, null, values);
            if (id < 0) return null;
        }
        context.getContentResolver().notifyChange(notifyUri, null);
        return ContentUris.withAppendedId(notifyUri, id);
    }

    /**
     * Inserta todas las filas en una sola transacción, con solo las columnas dadas; una fila cuya
     * llave ya existe la reemplaza.
     * @return Cantidad de filas escritas
     */
    static int bulkInsert(Context context, String table, String[] columns, ContentValues[] valuesArray, Uri notifyUri) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues values : valuesArray) {
                ContentValues row = new ContentValues();
                for (String column : columns) {
                    if (values.containsKey(column)) {
                        row.put(column, values.getAsString(column));
                    }
                }
                if (db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            context.getContentResolver().notifyChange(notifyUri, null);
        }
        return count;
    }

    static int delete(Context context, String table, long id, Uri notifyUri) {
        int rows = DBHelper.getInstance(context).getWritableDatabase()
                .delete(table, "_id = ?", new String[] {String.valueOf(id)});
        if (rows > 0) {
            context.getContentResolver().notifyChange(notifyUri, null);
        }
        return rows;
    }

    static int update(Context context, String table, long id, ContentValues values, Uri notifyUri) {
        int rows = DBHelper.getInstance(context).getWritableDatabase()
                .update(table, values, "_id = ?", new String[] {String.valueOf(id)});
        if (rows > 0) {
            context.getContentResolver().notifyChange(notifyUri, null);
        }
        return rows;
    }
}

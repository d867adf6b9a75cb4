/*
 * Forgets the stored push registration id by removing its key from the private "gcm" preferences.
 * apply writes in the background, and removing a key that is absent is harmless.
 */
package cl.lanrimex.ing.adi.ucursos.gcm;

import android.content.Context;

public class GcmUtilities {
    private static final String PREFERENCES_NAME = "gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    /**
     * Olvida la llave de notificaciones push guardada en el dispositivo
     */
    public static void unregisterKey(Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_REGISTRATION_ID)
                .apply();
    }
}

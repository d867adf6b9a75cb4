package cl.lanrimex.ing.adi.ucursos.interfaces;

import android.app.Activity;
import android.app.Dialog;

/**
 * Actividad que puede mostrar diálogos mientras está en primer plano
 */
public interface ActivityRunningInterface {
    Activity getActivity();

    boolean isActivityRunning();

    /**
     * Guarda el diálogo para cerrarlo junto con la actividad
     */
    void putDialog(Dialog dialog);
}

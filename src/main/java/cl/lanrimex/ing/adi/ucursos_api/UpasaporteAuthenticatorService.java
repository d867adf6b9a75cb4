package cl.lanrimex.ing.adi.ucursos_api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio con el que AccountManager llega al authenticator de la cuenta de U-Pasaporte
 */
public class UpasaporteAuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new UpasaporteAuthenticator(this).getIBinder();
    }
}

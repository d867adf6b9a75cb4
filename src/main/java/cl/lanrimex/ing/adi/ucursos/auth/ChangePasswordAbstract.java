package cl.lanrimex.ing.adi.ucursos.auth;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base de las pantallas de contraseña. Las respuestas de U-Pasaporte llegan en un hilo de OkHttp,
 * por lo que el mensaje se muestra en el hilo de la interfaz.
 */
public abstract class ChangePasswordAbstract extends AppCompatActivity {

    public void onSuccess(final String message) {
        showMessage(message);
    }

    public void onError(final String message) {
        showMessage(message);
    }

    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ChangePasswordAbstract.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}

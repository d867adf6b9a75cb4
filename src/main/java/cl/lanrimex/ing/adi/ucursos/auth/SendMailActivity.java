/*
 * Password-reset mail screen. The click reads the username field and passes it, together with the
 * activity itself, to UcursosApi.sendMail; the inherited onSuccess and onError toast any message
 * they receive.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

/**
 * Solicitud del correo para volver a ingresar la contraseña
 */
public class SendMailActivity extends ChangePasswordAbstract {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);
        findViewById(R.id.send_mail_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = ((EditText) findViewById(R.id.username)).getText().toString();
                // An empty field is sent as an empty string, since no check happens here.
                UcursosApi.getInstance(SendMailActivity.this).sendMail(username, SendMailActivity.this);
            }
        });
    }
}

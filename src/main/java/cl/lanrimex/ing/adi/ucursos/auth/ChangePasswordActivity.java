/*
 * Password-change screen. A button click reads the four text fields and hands them, together with
 * the activity itself, to UcursosApi.changePassword. The activity inherits onSuccess and onError,
 * which show any message they receive as a toast.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

/**
 * Cambio de contraseña de U-Pasaporte
 */
public class ChangePasswordActivity extends ChangePasswordAbstract {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        findViewById(R.id.change_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, in the order username, pass, password,
                // password2 that changePassword takes.
                UcursosApi.getInstance(ChangePasswordActivity.this).changePassword(
                        text(R.id.username), text(R.id.pass), text(R.id.password), text(R.id.password2),
                        ChangePasswordActivity.this);
            }
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }
}

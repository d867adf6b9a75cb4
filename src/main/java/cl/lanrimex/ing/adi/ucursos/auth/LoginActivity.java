/*
 * Login screen, which is also the screen the account authenticator opens. A login click stores the
 * username and calls UcursosApi.login with this activity as callback. When the token arrives on a
 * background thread, the activity sets the sync periodicities and toasts success; if an
 * authenticator response is present, it also builds the result and finishes. finish then answers
 * that response once, with the result or with a cancel. The running flag, toggled in onResume and
 * onPause, and the stored dialog are exposed through ActivityRunningInterface to the UpdateChecker
 * check started on each resume.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.UpdateChecker;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

/**
 * Identificación con U-Pasaporte; pantalla de inicio de la app
 */
public class LoginActivity extends AppCompatActivity implements UpasaporteAccessTokenCallback, ActivityRunningInterface {

    private boolean running = false;
    private Dialog dialog;
    private String username;
    /**
     * Presente cuando el authenticator abrió esta pantalla; se le responde al cerrarla
     */
    private AccountAuthenticatorResponse authenticatorResponse;
    /**
     * Built on the callback thread and read by finish on the UI thread; it stays null until a
     * login succeeds.
     */
    private Bundle authenticatorResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // Tells AccountManager that this screen is now handling its request.
        if (authenticatorResponse != null) authenticatorResponse.onRequestContinued();
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a field because onUpasaporteAccessToken needs it later to build the
                // authenticator result.
                username = ((EditText) findViewById(R.id.username)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                UcursosApi.getInstance(LoginActivity.this).login(username, password, LoginActivity.this);
            }
        });
        findViewById(R.id.change_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ChangePasswordActivity.class));
            }
        });
        findViewById(R.id.send_mail_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SendMailActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Runs on every resume, not only the first, and passes this activity, which answers
        // isActivityRunning and putDialog.
        UpdateChecker.getInstance().check(this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that isActivityRunning reports false from this point on.
        running = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Llega en un hilo de OkHttp, después de guardar la cuenta
     */
    @Override
    public void onUpasaporteAccessToken(String accessToken) {
        SyncAdapterUtilities.checkEventsPeriodicity(this);
        SyncAdapterUtilities.checkAuthenticatedEventsPeriodicity(this);
        showMessage(getString(R.string.login_success));
        // Without an authenticator response the screen stays open after a successful login.
        if (authenticatorResponse != null) {
            authenticatorResult = UcursosApi.getInstance(this).getAuthenticatorResult(username, accessToken);
            // finish works on the activity, so it is posted to the UI thread instead of being
            // called from the OkHttp thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onUpasaporteError(UcursosError error) {
        showMessage(error.getMessage());
    }

    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            // Reaching finish with no result, for example by pressing back, reports
            // ERROR_CODE_CANCELED instead.
            if (authenticatorResult != null) {
                authenticatorResponse.onResult(authenticatorResult);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a later finish call cannot answer the same response twice.
            authenticatorResponse = null;
        }
        super.finish();
    }

    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean isActivityRunning() {
        return running;
    }

    @Override
    public void putDialog(Dialog dialog) {
        this.dialog = dialog;
    }
}

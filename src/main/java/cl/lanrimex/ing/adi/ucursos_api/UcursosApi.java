/*
 * Process-wide singleton through which the app's screens reach U-Pasaporte. Each method delegates
 * to UpasaporteAuth or UpasaporteAccountManagerHelper using the stored application context. Login,
 * password change and mail go to UpasaporteAuth's async methods with the callback or activity
 * passed in. getAccount and getAuthenticatorResult return their value directly.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordActivity;
import cl.lanrimex.ing.adi.ucursos.auth.SendMailActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

/**
 * Punto de entrada de la app al API del portal
 */
public class UcursosApi {
    /**
     * TestSupport.setUp clears this field by reflection between tests, so its name must stay as it
     * is.
     */
    private static UcursosApi INSTANCE = null;

    private final Context context;

    private UcursosApi(Context context) {
        // Keeping the application context means the first caller's activity is not held by the
        // singleton; the context passed on later calls is ignored.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so that two first calls on different threads cannot create two instances.
     */
    public static synchronized UcursosApi getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new UcursosApi(context);
        }
        return INSTANCE;
    }

    public Account getAccount() throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        return UpasaporteAccountManagerHelper.getAccount(context);
    }

    public void login(String username, String password, UpasaporteAccessTokenCallback callback) {
        // The manifest version code is sent along; it is 0 when the package info cannot be read.
        UpasaporteAuth.asyncLogin(context, username, password, ApplicationUtilities.getVersionCode(context), callback);
    }

    /**
     * Resultado para el AccountAuthenticatorResponse de la pantalla de identificación
     */
    public Bundle getAuthenticatorResult(String username, String accessToken) {
        // LoginActivity passes this Bundle to AccountAuthenticatorResponse.onResult when it
        // finishes.
        return UpasaporteAccountManagerHelper.getAuthenticatorResultOkIntent(username, accessToken).getExtras();
    }

    public void changePassword(String username, String pass, String password, String password2, ChangePasswordActivity activity) {
        UpasaporteAuth.asyncChangePassword(context, username, pass, password, password2, activity);
    }

    public void sendMail(String username, SendMailActivity activity) {
        UpasaporteAuth.asyncSendMail(context, username, activity);
    }
}

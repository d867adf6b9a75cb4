package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cl.ucampus.donihue.R;
import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordAbstract;
import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordActivity;
import cl.lanrimex.ing.adi.ucursos.auth.SendMailActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validación de credenciales y otros scripts para U-Pasaporte
 */
class UpasaporteAuth {
    /**
     * One client is shared by every request in this class.
     */
    private static OkHttpClient httpClient = new OkHttpClient();
    private static final String URL = System.getProperty("upasaporte.url", "https://portal.example/auth/api");
    private static final String CHP_URL = System.getProperty("upasaporte.reset.url", "https://portal.example/auth/reset");


    /**
     * Obtiene los tokens de U-Pasaporte al identificarse
     * @param context
     * @param username Nombre de usuario
     * @param password Contraseña
     * @param versionCode Código de versión de la app
     * @param callback Recibe el token de acceso o el error (eg, UcursosErrorCodes.UpasaporteSecretTokenExpired si el
     *                 token secreto de U-Pasaporte está expirado)
     */
    static void asyncLogin(final Context context, final String username, String password, int versionCode, final UpasaporteAccessTokenCallback callback) {
        // versionCode is sent as decimal text, so 123 becomes "123".
        Request request = createRequest(context, new FormEncodingBuilder()
                .add("servicio", "ucampus")
                .add("username", username)
                .add("password", password)
                .add("recordar", "1")
                .add("extras[os]", "android")
                .add("extras[v]", versionCode + "")
                .build(), URL);

        // enqueue runs these callbacks on an OkHttp background thread, so callers must move UI
        // work to the main thread themselves.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_connection), UcursosErrorCodes.UpasaporteRequestError));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    UpasaporteCredentials credentials = null;
                    try {
                        // The status is already successful here, so parseCredentials either
                        // returns credentials or throws IOException for a body that is not JSON or
                        // lacks "sc" or "token".
                        credentials = parseCredentials(response);
                    } catch (UpasaporteSecretTokenExpiredException e) {
                        callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_secret_token_expired), UcursosErrorCodes.UpasaporteSecretTokenExpired));
                        return;
                    } catch (IOException | NetworkErrorException e) {
                        callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_server_error), UcursosErrorCodes.UpasaporteRequestError));
                        return;
                    }

                    if (credentials == null || !credentials.areValid()) {
                        callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_invalid_tokens), UcursosErrorCodes.UpasaporteAccessTokenInvalid));
                        return;
                    }

                    // The account is stored before lastRenewal is written, so the timestamp only
                    // records logins that were actually saved.
                    Account account = UpasaporteAccountManagerHelper.addAccount(context, username, credentials.getSecretToken(), credentials.getAccessToken());
                    if (account == null) {
                        callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_android_account_error), UcursosErrorCodes.UpasaporteAuthenticatorError));
                        return;
                    }

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // lastRenewal holds epoch milliseconds.
                    preferences.edit().putLong("lastRenewal", new Date().getTime()).apply();

                    callback.onUpasaporteAccessToken(credentials.getAccessToken());
                } else {
                    try {
                        // Error del API
                        JSONObject json = new JSONObject(response.body().string());
                        callback.onUpasaporteError(new UcursosError(json.getString("m"), UcursosErrorCodes.UpasaporteRequestError));
                    } catch (Exception e) {
                        callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_server_error), UcursosErrorCodes.UpasaporteRequestError));
                    }
                }
            }
        });
    }

    /**
     * Cambia la contraseña de U-pasaporte
     * @param context
     * @param username Nombre de usuario
     * @param pass Valor para el campo "pass" de la solicitud
     * @param password Contraseña nueva
     * @param password2 Confirmación de la contraseña nueva
     * @param changePasswordActivity Actividad que llamó el cambio de contraseña
     */
    static void asyncChangePassword(final Context context, final String username, String pass, String password, String password2, final ChangePasswordActivity changePasswordActivity) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("servicio", "ucampus")
                .add("_accion", "reset")
                .add("pass", pass)
                .add("username", username)
                .add("password", password)
                .add("password2", password2)
                .build();

        asyncChangePasswordRequest(context, formBody, changePasswordActivity);
    }

    /**
     * Solicita el envío de un correo para que el usuario (re) ingrese su contraseña
     * @param context
     * @param username Nombre de usuario
     * @param sendMailActivity Actividad que llamó el envío de correo
     */
    static void asyncSendMail(final Context context, final String username, final SendMailActivity sendMailActivity) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("servicio", "ucampus")
                .add("_accion", "send")
                .add("username", username)
                .build();

        asyncChangePasswordRequest(context, formBody, sendMailActivity);
    }

    /**
     * Password change and mail sending share one endpoint, and the "_accion" field selects the
     * operation.
     */
    private static void asyncChangePasswordRequest(final Context context, RequestBody formBody, final ChangePasswordAbstract callback) {
        Request request = createRequest(context, formBody, CHP_URL);

        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                callback.onError(context.getResources().getString(R.string.api_error_connection));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A body that is not JSON or lacks "m" ends in the generic server error, whatever
                // the status.
                try {
                    // The body is read once and parsed before the status check, because both
                    // success and error replies carry their message in "m".
                    JSONObject json = new JSONObject(response.body().string());
                    if (!response.isSuccessful()) {
                        // Error de U-Pasaporte
                        callback.onError(json.getString("m"));
                        return;
                    }
                    callback.onSuccess(json.getString("m"));
                } catch (Exception e) {
                    // Respuesta de U-Pasaporte ininteligible
                    callback.onError(context.getResources().getString(R.string.api_error_server_error));
                }
            }
        });
    }


    /**
     * Actualiza los tokens de U-Pasaporte
     * @param context
     * @param versionCode Código de versión de la app
     * @param secretToken Token secreto de U-Pasaporte
     * @return Credenciales de U-Pasaporte
     * @throws IOException Si falló la comunicación con el servidor o el comportamiento devuelto es de error
     * @throws UpasaporteSecretTokenExpiredException si el token secreto de U-Pasaporte está expirado
     * @throws NetworkErrorException Si la respuesta no es la esperada y la request no es exitosa
     */
    static UpasaporteCredentials renewTokens(Context context, int versionCode, String secretToken) throws IOException, UpasaporteSecretTokenExpiredException, NetworkErrorException {
        // This uses execute, which runs synchronously, so it must not be called on the main
        // thread.
        Request request = createRequest(context, new FormEncodingBuilder()
                .add("servicio", "ucampus")
                .add("sc", secretToken)
                .add("extras[os]", "android")
                .add("extras[v]", versionCode + "")
                .build(), URL);

        // lastRenewal is written before the request runs, so it marks the attempt even when
        // renewal fails.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putLong("lastRenewal", new Date().getTime()).apply();

        return parseCredentials(httpClient.newCall(request).execute());
    }

    /**
     * @param response Respuesta del servidor tras una petición de credenciales
     * @return Credenciales tras ser parseadas
     * @throws IOException Si falló la comunicación con el servidor
     * @throws NetworkErrorException Si la respuesta no es la esperada
     * @throws UpasaporteSecretTokenExpiredException Si el token está expirado
     */
    private static UpasaporteCredentials parseCredentials(Response response) throws IOException, NetworkErrorException, UpasaporteSecretTokenExpiredException {
        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.body().string());
                // Both "sc" and "token" are required; if either is missing, the JSONException
                // handler turns it into an IOException.
                final String secretToken = json.getString("sc");
                final String accessToken = json.getString("token");
                return new UpasaporteCredentials(secretToken, accessToken);
            } catch (JSONException e) {
                // Los datos json parseados no son los que se esperan
                throw new IOException();
            }
        } else {
            // Only status 403 means the secret token expired, and its body goes into the
            // exception. Any other non-2xx status, such as 500, becomes NetworkErrorException.
            if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new UpasaporteSecretTokenExpiredException(response.body().string());
            }
            response.body().close();
            throw new NetworkErrorException();
        }
    }

    /**
     * Every request is a POST carrying the app's User-Agent.
     */
    private static Request createRequest(Context context, RequestBody body, String url) {
        return new Request.Builder()
            .url(url)
            .post(body)
            .header("User-Agent", ApplicationUtilities.getUserAgentApi(context))
            .build();
    }
}

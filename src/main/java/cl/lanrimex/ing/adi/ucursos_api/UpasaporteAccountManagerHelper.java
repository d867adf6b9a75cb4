package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import cl.ucampus.donihue.R;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clase para gestionar el AccountManager, específica para la cuenta de U-Pasaporte
 */
public class UpasaporteAccountManagerHelper {
    /**
     * This string is used both as the account type and as the auth token type. Every
     * AccountManager call in this class passes it for both, so they must change together.
     */
    private static final String KEY_ACCOUNT_TYPE = "cl.ucampus.donihue.account";
    private static final String COOKIES_URL = "https://portal.example"; // URL para las cookies.
    private static final String OLD_COOKIES_URL = "https://portal.example";

    /**
     * Agrega la cuenta
     * @param context Contexto
     * @param username Nombre de usuario
     * @param secretToken Token secreto de U-Pasaporte
     * @param accessToken Token de acceso para la API
     * @return Una instancia de la cuenta
     */
    static Account addAccount(Context context, String username, String secretToken, String accessToken) {
        Log.i("U-Pasaporte", KEY_ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        Account account = new Account(username, KEY_ACCOUNT_TYPE);

        // En Android 5.1+ (API 22), si no se pudo agregar la cuenta, se elimina explícitamente y se vuelve a
        // intentar. Si aún así falla, se agrega con un nombre con sufijo aleatorio y, si eso tampoco funciona,
        // se registra el error y se retorna null
        boolean created = accountManager.addAccountExplicitly(account, secretToken, null);
        // removeAccountExplicitly exists only from API 22, so the remove-and-retry path runs only
        // there. Below it, a false result falls through to setPassword and setAuthToken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !created) {
            boolean removedAccount = accountManager.removeAccountExplicitly(account);
            // This short-circuits: if removal fails, the second add under the original name is
            // skipped and the suffixed name is tried directly.
            if (!removedAccount || !accountManager.addAccountExplicitly(account, secretToken, null)) {
                // The suffix is the first five characters of a UUID, which are hex digits, so
                // username "ana" can become "ana-3f9a1".
                String newAccountNameToAdd =
                        username + "-" + UUID.randomUUID().toString().substring(0, 5);
                account = new Account(newAccountNameToAdd,
                        KEY_ACCOUNT_TYPE);
                boolean retry = accountManager.addAccountExplicitly(account, secretToken, null);
                if (!retry) {
                    // Crashlytics
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("No se pudo agregar la cuenta al accountManager");
                    if (!removedAccount) {
                        crashlytics.log("removeAccountExplicitly retorno false");
                    }
                    crashlytics.recordException(new Exception("Account Manager Error"));
                    // A null return is the failure signal, and asyncLogin reports it as an Android
                    // account error.
                    return null;
                }
            }
        }
        accountManager.setPassword(account, secretToken);
        // Caching the access token lets peekOrRenewAccessToken return it without a network call.
        accountManager.setAuthToken(account, KEY_ACCOUNT_TYPE, accessToken);

        return account;
    }

    /**
     * Intent para accountAuthenticatorResponse
     * @param username Nombre de usuario
     * @param accessToken Token de sesión de la API
     * @return Intent para utilizar en result del accountAuthenticatorResponse
     */
    static Intent getAuthenticatorResultOkIntent(String username, String accessToken) {
        Intent result = new Intent();
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, KEY_ACCOUNT_TYPE);
        result.putExtra(AccountManager.KEY_AUTHTOKEN, accessToken);
        return result;
    }

    /**
     * Obtiene la cantidad de cuentas
     * @param context
     * @throws SecurityException En el caso de que la aplicación no tenga permisos para ver cuentas
     */
    static int getAccountsCount(Context context) throws SecurityException {
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        // Unlike getAccount, a SecurityException from getAccountsByType propagates here instead of
        // becoming ImpossibleAndroidException.
        return accountManager.getAccountsByType(KEY_ACCOUNT_TYPE).length;
    }


    /**
     * Obtiene la cuenta de U-Pasaporte
     * @param context
     * @return Instancia de la cuenta de U-Pasaporte
     * @throws UpasaporteAccountNotPresentException Si no hay una cuenta asociada
     */
    static Account getAccount(Context context) throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        return getAccount(accountManager);
    }

    /**
     * Elimina la cuenta de U-pasaporte
     * @param context
     */
    @SuppressWarnings("deprecation")
    public static void removeAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        try {
            Account account = getAccount(accountManager);
            // The four-argument overload exists from API 22, and the three-argument one is
            // deprecated. With a null callback and handler, removal runs asynchronously and its
            // result is not observed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccount(account, null, null, null);
            } else {
                accountManager.removeAccount(account, null, null);
            }
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException ignore) {
            // Si no hay cuenta, no se puede quitar
        }
    }

    /**
     * Obtiene el AccessToken, renovándolo de ser necesario
     * @param context
     * @return El token de acceso
     * @throws AuthenticatorException Si el Authenticator falló de alguna forma
     * @throws OperationCanceledException Si la operación fue cancelada
     * @throws IOException Si hubo un error de I/O (eg, acceso a red)
     * @throws UpasaporteAccountNotPresentException Si no está presente la cuenta
     */
    static String blockingGetAccessToken(Context context) throws IOException, AuthenticatorException, OperationCanceledException, UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        // getResult blocks, so this must not run on the main thread. With notifyAuthFailure false,
        // when the authenticator needs user input the bundle carries an intent instead of a token,
        // and this returns null.
        Bundle response = accountManager.getAuthToken(getAccount(accountManager),  KEY_ACCOUNT_TYPE, null, false, null, null).getResult();
        if (response == null) {
            return null;
        }
        return response.getString(AccountManager.KEY_AUTHTOKEN);
    }

    static String peekOrRenewAccessToken(Context context, int versionCode) throws IOException, OperationCanceledException, NetworkErrorException, UpasaporteAccountNotPresentException, UpasaporteSecretTokenExpiredException, ImpossibleAndroidException {
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        Account account = getAccount(accountManager);
        // peekAuthToken only reads the cache; it never calls the authenticator or the network.
        String accessToken = accountManager.peekAuthToken(account, KEY_ACCOUNT_TYPE);
        if (TextUtils.isEmpty(accessToken)) {
            String secretToken = accountManager.getPassword(account);
            // Without a stored secret token renewal is impossible, so this case is treated the
            // same as an expired token.
            if (TextUtils.isEmpty(secretToken)) {
                throw new UpasaporteSecretTokenExpiredException();
            }
            UpasaporteCredentials credentials;
            try {
                credentials = UpasaporteAuth.renewTokens(context, versionCode, secretToken);
            } catch (UpasaporteSecretTokenExpiredException e) {
                // Clearing the password makes later calls fail at the empty check above without
                // sending another request.
                accountManager.clearPassword(account);
                throw e;
            }
            // Renewal also returns a secret token, and it replaces the stored one so the next
            // renewal uses the latest.
            accountManager.setPassword(account, credentials.getSecretToken());
            accessToken = credentials.getAccessToken();
        }
        // Both the cached token and the renewed token are mirrored into the WebView cookie.
        setTokenAsCookie(context, accessToken);
        return accessToken;
    }

    /**
     * Obtiene el token de acceso de U-Pasaporte
     * @param context
     * @param callback Callback a utilizar cuando se obtiene el token de acceso
     * @throws UpasaporteAccountNotPresentException Si no hay una cuenta de U-Pasaporte
     */
    static void asyncGetAccessToken(Context context, final UpasaporteAccessTokenCallback callback) throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        Context applicationContext = context.getApplicationContext();
        AccountManager accountManager = AccountManager.get(applicationContext);
        // With no Activity and notifyAuthFailure false, a needed login arrives as an intent rather
        // than a token, so the callback can receive null. A null handler runs the callback on the
        // main thread.
        accountManager.getAuthToken(getAccount(accountManager), KEY_ACCOUNT_TYPE, null, false, new GetAuthTokenAccountManagerCallback(applicationContext, callback), null);
    }

    /**
     * Obtiene el token de acceso de U-Pasaporte y lanza una actividad si es necesario identificarse
     * @param parentActivity Actividad en donde se mostrará un prompt de autenticación si es necesario
     * @param callback Callback a utilizar cuando se obtiene el token de acceso
     * @throws UpasaporteAccountNotPresentException Si no hay una cuenta de U-Pasaporte
     */
    static void asyncGetAccessToken(Activity parentActivity, final UpasaporteAccessTokenCallback callback) throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        Context applicationContext = parentActivity.getApplicationContext();
        AccountManager accountManager = AccountManager.get(applicationContext);
        // Passing the Activity lets AccountManager start the authenticator's login screen itself
        // when input is needed.
        accountManager.getAuthToken(getAccount(accountManager), KEY_ACCOUNT_TYPE, null, parentActivity, new GetAuthTokenAccountManagerCallback(applicationContext, callback), null);
    }

    static void invalidateAccessToken(Context context, String accessToken) {
        if (TextUtils.isEmpty(accessToken)) return;
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        accountManager.invalidateAuthToken(KEY_ACCOUNT_TYPE, accessToken);
    }

    static void setTokenAsCookie(Context context, String accessToken) {
        // An empty token leaves any existing cookie untouched.
        if (TextUtils.isEmpty(accessToken)) return;
        // Writes and reads of the cookie share this class lock, so a read never interleaves with
        // this write sequence.
        synchronized (UpasaporteAccountManagerHelper.class) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String inputCookie = "_ucampus=" + accessToken;
            cookieManager.setCookie(COOKIES_URL, inputCookie);
            cookieManager.setCookie(OLD_COOKIES_URL, "m=2");
            cookieManager.setAcceptCookie(true);
            // flush writes the cookie store to disk so the cookie outlives the process.
            cookieManager.flush();
        }
    }

    static String getCurrentCookiesAccessToken(Context context) {
        synchronized (UpasaporteAccountManagerHelper.class) {
            CookieManager cookieManager = CookieManager.getInstance();
            String currentCookies = cookieManager.getCookie(COOKIES_URL);
            if (TextUtils.isEmpty(currentCookies)) return null;
            // This matches only a value of word characters followed by ';'. For "_ucampus=abc123;
            // m=2" it returns "abc123", but a value at the end of the string with no ';' yields
            // null.
            Matcher matcher = Pattern.compile("_ucampus=(\\w+);").matcher(currentCookies);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return null;
        }
    }

    private static Account getAccount(AccountManager accountManager) throws UpasaporteAccountNotPresentException, SecurityException, ImpossibleAndroidException {
        Account[] registeredAccounts;
        // Any exception from getAccountsByType, including SecurityException, is turned into
        // ImpossibleAndroidException.
        try {
            registeredAccounts = accountManager.getAccountsByType(KEY_ACCOUNT_TYPE);
        } catch (Exception e) {
            throw new ImpossibleAndroidException();
        }
        if (registeredAccounts == null || registeredAccounts.length <= 0) {
            throw new UpasaporteAccountNotPresentException();
        }
        // When there are several accounts of this type, only the first one AccountManager returns
        // is used.
        return registeredAccounts[0];
    }

    private static class GetAuthTokenAccountManagerCallback implements AccountManagerCallback<Bundle> {
        private Context context;
        private UpasaporteAccessTokenCallback callback;
        public GetAuthTokenAccountManagerCallback(Context context, UpasaporteAccessTokenCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // The future is already complete when this callback runs, so getResult does not
                // block here.
                String authToken = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                // A null token leaves the cookie untouched and is still passed to the callback.
                setTokenAsCookie(context, authToken);
                if (callback != null) callback.onUpasaporteAccessToken(authToken);
            } catch (IOException | OperationCanceledException e) {
                // A failed request (IOException) keeps the account and is reported as a
                // connection error. When callback is null, nothing at all happens in this branch.
                if (callback != null) {
                    if (e instanceof IOException) {
                        callback.onUpasaporteError(new UcursosError(context.getString(R.string.api_error_connection), UcursosErrorCodes.UpasaporteRequestError));
                    } else {
                        callback.onUpasaporteError(new UcursosError(context.getString(R.string.error_no_request), UcursosErrorCodes.UpasaporteAuthenticatorError));
                    }
                }
            } catch (AuthenticatorException e) {
                if (callback != null)
                    callback.onUpasaporteError(new UcursosError(e.getMessage(), UcursosErrorCodes.UpasaporteAuthenticatorError));
            }
        }
    }
}

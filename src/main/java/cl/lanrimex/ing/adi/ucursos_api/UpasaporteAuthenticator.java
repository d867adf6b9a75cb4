/*
 * Account authenticator for the U-Pasaporte account type, which AccountManager reaches through
 * UpasaporteAuthenticatorService. Adding an account answers with an intent for LoginActivity that
 * carries the response, and so does a token request once the secret token has expired; that screen
 * answers the response when it finishes. Otherwise getAuthToken returns the stored or renewed
 * access token directly. Editing properties, confirming credentials and updating credentials are
 * unsupported and throw.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cl.lanrimex.ing.adi.ucursos.auth.LoginActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;

import java.io.IOException;

/**
 * Authenticator de la cuenta de U-Pasaporte: entrega el token de acceso y pide identificarse cuando
 * el token secreto expiró
 */
public class UpasaporteAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public UpasaporteAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // The account type, token type, features and options are ignored; every add goes through
        // the login screen.
        return getLoginIntentBundle(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        try {
            // Renewing the token may need the network, which is why an IOException is turned into
            // NetworkErrorException below.
            String accessToken = UpasaporteAccountManagerHelper.peekOrRenewAccessToken(context, ApplicationUtilities.getVersionCode(context));
            return UpasaporteAccountManagerHelper.getAuthenticatorResultOkIntent(account.name, accessToken).getExtras();
        } catch (UpasaporteSecretTokenExpiredException e) {
            // An expired secret token is not treated as an error here: returning the login intent
            // lets the user sign in again, and LoginActivity then replies to response.
            return getLoginIntentBundle(response);
        } catch (IOException e) {
            throw new NetworkErrorException(e);
        } catch (OperationCanceledException | UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            // The remaining failures are wrapped in an unchecked exception, because getAuthToken
            // may only declare NetworkErrorException.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No features are supported, so every feature query answers false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Resultado que abre la pantalla de identificación, la que luego responde a response
     */
    private Bundle getLoginIntentBundle(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, LoginActivity.class);
        // LoginActivity reads this extra in onCreate and calls onRequestContinued on it.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}

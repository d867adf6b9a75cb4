/*
 * Tests sign-in end to end under Robolectric against the server replies that TestSupport provides.
 * The login, change-password and send-mail screens are filled in, submitted, and judged by the
 * toast they show. Other tests check the authenticator's manifest registration and token renewal,
 * and the LoginActivity's answer to an AccountManager response. The rest cover the helper's
 * blocking and async token getters, its callback on a network failure, and account removal.
 * Recorder captures what the authenticator and the login screen send back to AccountManager.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordActivity;
import cl.lanrimex.ing.adi.ucursos.auth.LoginActivity;
import cl.lanrimex.ing.adi.ucursos.auth.SendMailActivity;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Context context;
    private AccountManager accountManager;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        context = RuntimeEnvironment.getApplication();
        accountManager = AccountManager.get(context);
    }

    /** Fills the screen's fields in order, clicks its button and returns the toast it shows. */
    private static String submit(Activity activity, int button, int[] fields, String... values) throws Exception {
        // Values line up with fields by index; surplus values are ignored and too few throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        // Clearing toasts first makes the wait end on this click's toast, not on one left by an
        // earlier submit.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private String signIn(String username, String password) throws Exception {
        // A fresh activity per call, so the fields start empty and each sign-in is independent.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return submit(activity, R.id.login_button, new int[] {R.id.username, R.id.password}, username, password);
    }

    @Test
    public void signInStoresTheAccountAndSchedulesSyncs() throws Exception {
        // Besides the success toast, a signed-in account holds one AccountManager entry, a
        // positive lastRenewal time and automatic sync on both event authorities.
        assertEquals(context.getString(R.string.login_success), signIn("ana", "clave-ana"));
        Account account = UcursosApi.getInstance(context).getAccount();
        assertEquals("ana", account.name);
        assertEquals(1, UpasaporteAccountManagerHelper.getAccountsCount(context));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong("lastRenewal", 0) > 0);
        assertTrue(ContentResolver.getSyncAutomatically(account, "cl.ucampus.donihue.providers.events"));
        assertTrue(ContentResolver.getSyncAutomatically(account, "cl.ucampus.donihue.providers.authenticatedevents"));
    }

    @Test
    public void signInErrorsShowTheirMessage() throws Exception {
        assertEquals("Usuario o contraseña incorrectos", signIn("ana", "otra"));
        // the server's plain-text reply has no "m"
        assertEquals(context.getString(R.string.api_error_server_error), signIn("", ""));
        // Neither failed attempt may leave an account behind.
        assertEquals(0, UpasaporteAccountManagerHelper.getAccountsCount(context));
    }

    /** What AccountManager does on a token request: it asks the app's authenticator. */
    private Bundle authenticatorToken(Account account, Recorder response) throws Exception {
        // Calls the authenticator directly, as AccountManager would, wrapping the Recorder in an
        // AccountAuthenticatorResponse and asking for a token of the account's own type.
        return new UpasaporteAuthenticator(context).getAuthToken(new AccountAuthenticatorResponse(response), account, account.type, null);
    }

    @Test
    public void authenticatorRenewsTokensAndAsksForSignInWhenExpired() throws Exception {
        // The manifest must declare exactly one authenticator service in this package, and its
        // meta-data must point to R.xml.authenticator.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("android.accounts.AccountAuthenticator").setPackage(context.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(R.xml.authenticator, services.get(0).serviceInfo.metaData.getInt("android.accounts.AccountAuthenticator"));
        assertNotNull(Robolectric.setupService(UpasaporteAuthenticatorService.class).onBind(new Intent()));
        XmlResourceParser xml = context.getResources().getXml(R.xml.authenticator);
        // Skips parser events up to the first start tag, the root element, whose accountType
        // attribute is then read.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals("cl.ucampus.donihue.account", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));

        signIn("ana", "clave-ana");
        Account account = UcursosApi.getInstance(context).getAccount();
        String firstSecret = accountManager.getPassword(account);
        String cached = accountManager.peekAuthToken(account, account.type);
        // While the cached token is valid the authenticator returns it unchanged together with the
        // account name.
        Bundle answer = authenticatorToken(account, new Recorder());
        assertEquals(cached, answer.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("ana", answer.getString(AccountManager.KEY_ACCOUNT_NAME));

        // Once the token is invalidated the authenticator must renew: the token differs, the
        // stored secret is replaced, and the cookie token follows the renewed one.
        UpasaporteAccountManagerHelper.invalidateAccessToken(context, cached);
        String renewed = authenticatorToken(account, new Recorder()).getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(renewed);
        assertNotEquals(cached, renewed);
        assertNotEquals(firstSecret, accountManager.getPassword(account));
        assertEquals(renewed, UpasaporteAccountManagerHelper.getCurrentCookiesAccessToken(context));

        // the first secret token was used up by the renewal: a 403, then no request at all
        accountManager.setPassword(account, firstSecret);
        UpasaporteAccountManagerHelper.invalidateAccessToken(context, renewed);
        // The first attempt is refused and clears the stored secret; the second finds no secret;
        // both answer with an intent for LoginActivity that carries the same response.
        for (int attempt = 0; attempt < 2; attempt++) {
            Recorder response = new Recorder();
            Intent login = authenticatorToken(account, response).getParcelable(AccountManager.KEY_INTENT);
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            AccountAuthenticatorResponse carried = login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            // Continuing the carried response reaches this attempt's Recorder, which shows the
            // intent carries the response that was passed in.
            carried.onRequestContinued();
            assertTrue(response.continued);
            assertNull(accountManager.getPassword(account));
        }
    }

    @Test
    public void loginAnswersTheAuthenticatorsResponse() throws Exception {
        Recorder response = new Recorder();
        // Started with a response, the activity marks it continued at once; after a successful
        // sign-in it returns the name, type and cached token, and finishes.
        Intent intent = new Intent(context, LoginActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, new AccountAuthenticatorResponse(response));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertTrue(response.continued);
        submit(activity, R.id.login_button, new int[] {R.id.username, R.id.password}, "ana", "clave-ana");
        TestSupport.await(() -> response.result != null);
        Account account = UcursosApi.getInstance(context).getAccount();
        assertEquals("ana", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(account.type, response.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(accountManager.peekAuthToken(account, account.type), response.result.getString(AccountManager.KEY_AUTHTOKEN));
        assertTrue(activity.isFinishing());

        Recorder closed = new Recorder();
        // Finishing without signing in must answer ERROR_CODE_CANCELED and no result bundle.
        Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, new AccountAuthenticatorResponse(closed)))
                .setup().get().finish();
        assertEquals(AccountManager.ERROR_CODE_CANCELED, closed.errorCode);
        assertNull(closed.result);
    }

    /** AccountManager's side of an authenticator response. */
    private static class Recorder extends IAccountAuthenticatorResponse.Stub {
        Bundle result;
        int errorCode;
        boolean continued;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
            continued = true;
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
        }
    }

    @Test
    public void accessTokenThroughAccountManagerAndSignOut() throws Exception {
        signIn("ana", "clave-ana");
        Account account = UcursosApi.getInstance(context).getAccount();
        String token = accountManager.peekAuthToken(account, account.type);
        // The blocking getter must return the same token AccountManager has cached.
        assertEquals(token, UpasaporteAccountManagerHelper.blockingGetAccessToken(context));

        final String[] received = new String[2];
        // Slot 0 takes the application-context call and slot 1 the activity call; the wait ends
        // only when both have answered.
        UpasaporteAccountManagerHelper.asyncGetAccessToken(context, callback(received, 0));
        UpasaporteAccountManagerHelper.asyncGetAccessToken(
                Robolectric.buildActivity(Activity.class).setup().get(), callback(received, 1));
        TestSupport.await(() -> received[0] != null && received[1] != null);
        assertEquals(token, received[0]);
        assertEquals(token, received[1]);
        assertEquals(token, UpasaporteAccountManagerHelper.getCurrentCookiesAccessToken(context));

        // a request that fails on the network keeps the account and reaches the callback, as
        // AccountManager would answer it
        Constructor<?> onToken = Class.forName(UpasaporteAccountManagerHelper.class.getName() + "$GetAuthTokenAccountManagerCallback")
                .getDeclaredConstructor(Context.class, UpasaporteAccessTokenCallback.class);
        onToken.setAccessible(true);
        ((AccountManagerCallback<Bundle>) onToken.newInstance(context, callback(received, 0))).run((AccountManagerFuture<Bundle>) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AccountManagerFuture.class}, (proxy, method, args) -> { throw new IOException(); }));
        assertEquals(context.getString(R.string.api_error_connection), received[0]);
        assertEquals(1, UpasaporteAccountManagerHelper.getAccountsCount(context));

        // The result intent built for a successful sign-in must carry the token it was given.
        assertEquals(token, UpasaporteAccountManagerHelper.getAuthenticatorResultOkIntent("ana", token)
                .getStringExtra(AccountManager.KEY_AUTHTOKEN));
        UpasaporteAccountManagerHelper.removeAccount(context);
        // Removal is asynchronous, so the test waits for the count to reach zero before expecting
        // getAccount to throw.
        TestSupport.await(() -> UpasaporteAccountManagerHelper.getAccountsCount(context) == 0);
        try {
            UcursosApi.getInstance(context).getAccount();
            fail();
        } catch (UpasaporteAccountNotPresentException expected) {
        }
    }

    /**
     * Both a token and an error end up as a string in the same slot, so a test can compare either
     * against an expected text.
     */
    private static UpasaporteAccessTokenCallback callback(final String[] received, final int index) {
        return new UpasaporteAccessTokenCallback() {
            @Override
            public void onUpasaporteAccessToken(String accessToken) {
                received[index] = accessToken;
            }

            @Override
            public void onUpasaporteError(UcursosError error) {
                received[index] = error.getMessage();
            }
        };
    }

    @Test
    public void changePasswordShowsTheServersMessage() throws Exception {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Field order is the username, the current password, the new password and its repetition.
        int[] fields = {R.id.username, R.id.pass, R.id.password, R.id.password2};
        assertEquals("Las contraseñas nuevas no coinciden",
                submit(activity, R.id.change_password_button, fields, "beto", "clave-beto", "nueva1", "nueva2"));
        assertEquals("Contraseña cambiada",
                submit(activity, R.id.change_password_button, fields, "beto", "clave-beto", "nueva1", "nueva1"));
        // Signing in with the new password succeeds, which shows the second submit changed it.
        assertEquals(context.getString(R.string.login_success), signIn("beto", "nueva1"));
    }

    @Test
    public void sendMailShowsTheServersMessage() throws Exception {
        SendMailActivity activity = Robolectric.buildActivity(SendMailActivity.class).setup().get();
        int[] fields = {R.id.username};
        assertEquals("Se envió un correo a carla", submit(activity, R.id.send_mail_button, fields, "carla"));
        assertEquals("No existe el usuario nadie", submit(activity, R.id.send_mail_button, fields, "nadie"));
        // An empty username gets the generic server-error text, as an empty sign-in does, instead
        // of a message from the reply.
        assertEquals(context.getString(R.string.api_error_server_error), submit(activity, R.id.send_mail_button, fields, ""));
    }
}

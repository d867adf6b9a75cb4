package cl.lanrimex.ing.adi.ucursos_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordActivity;
import cl.lanrimex.ing.adi.ucursos.auth.LoginActivity;
import cl.lanrimex.ing.adi.ucursos.auth.SendMailActivity;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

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
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private String signIn(String username, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return submit(activity, R.id.login_button, new int[] {R.id.username, R.id.password}, username, password);
    }

    @Test
    public void signInStoresTheAccountAndSchedulesSyncs() throws Exception {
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
        assertEquals(0, UpasaporteAccountManagerHelper.getAccountsCount(context));
    }

    @Test
    public void renewalRotatesTokensAndA403ClearsThePassword() throws Exception {
        signIn("ana", "clave-ana");
        Account account = UcursosApi.getInstance(context).getAccount();
        String firstSecret = accountManager.getPassword(account);
        String cached = accountManager.peekAuthToken(account, account.type);
        assertEquals(cached, UpasaporteAccountManagerHelper.peekOrRenewAccessToken(context, 40));

        UpasaporteAccountManagerHelper.invalidateAccessToken(context, cached);
        String renewed = UpasaporteAccountManagerHelper.peekOrRenewAccessToken(context, 40);
        assertNotEquals(cached, renewed);
        assertNotEquals(firstSecret, accountManager.getPassword(account));
        assertEquals(renewed, UpasaporteAccountManagerHelper.getCurrentCookiesAccessToken(context));

        // the first secret token was used up by the renewal
        accountManager.setPassword(account, firstSecret);
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                UpasaporteAccountManagerHelper.peekOrRenewAccessToken(context, 40);
                fail();
            } catch (UpasaporteSecretTokenExpiredException expected) {
                assertNull(accountManager.getPassword(account));
            }
        }
    }

    @Test
    public void accessTokenThroughAccountManagerAndSignOut() throws Exception {
        signIn("ana", "clave-ana");
        Account account = UcursosApi.getInstance(context).getAccount();
        String token = accountManager.peekAuthToken(account, account.type);
        assertEquals(token, UpasaporteAccountManagerHelper.blockingGetAccessToken(context));

        final String[] received = new String[2];
        UpasaporteAccountManagerHelper.asyncGetAccessToken(context, callback(received, 0));
        UpasaporteAccountManagerHelper.asyncGetAccessToken(
                Robolectric.buildActivity(Activity.class).setup().get(), callback(received, 1));
        TestSupport.await(() -> received[0] != null && received[1] != null);
        assertEquals(token, received[0]);
        assertEquals(token, received[1]);
        assertEquals(token, UpasaporteAccountManagerHelper.getCurrentCookiesAccessToken(context));

        assertEquals(token, UpasaporteAccountManagerHelper.getAuthenticatorResultOkIntent("ana", token)
                .getStringExtra(AccountManager.KEY_AUTHTOKEN));
        UpasaporteAccountManagerHelper.removeAccount(context);
        TestSupport.await(() -> UpasaporteAccountManagerHelper.getAccountsCount(context) == 0);
        try {
            UcursosApi.getInstance(context).getAccount();
            fail();
        } catch (UpasaporteAccountNotPresentException expected) {
        }
    }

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
        int[] fields = {R.id.username, R.id.pass, R.id.password, R.id.password2};
        assertEquals("Las contraseñas nuevas no coinciden",
                submit(activity, R.id.change_password_button, fields, "beto", "clave-beto", "nueva1", "nueva2"));
        assertEquals("Contraseña cambiada",
                submit(activity, R.id.change_password_button, fields, "beto", "clave-beto", "nueva1", "nueva1"));
        assertEquals(context.getString(R.string.login_success), signIn("beto", "nueva1"));
    }

    @Test
    public void sendMailShowsTheServersMessage() throws Exception {
        SendMailActivity activity = Robolectric.buildActivity(SendMailActivity.class).setup().get();
        int[] fields = {R.id.username};
        assertEquals("Se envió un correo a carla", submit(activity, R.id.send_mail_button, fields, "carla"));
        assertEquals("No existe el usuario nadie", submit(activity, R.id.send_mail_button, fields, "nadie"));
        assertEquals(context.getString(R.string.api_error_server_error), submit(activity, R.id.send_mail_button, fields, ""));
    }
}

/*
 * Checks SyncAdapterUtilities against Robolectric's bookkeeping of syncs in ContentResolver. It
 * covers replacing and cancelling periodic syncs per authority, forcing a sync and then seeing it
 * as active, and resolving per-authority update flags kept in the SYNCADAPTERS_UPDATES_RESOLVER
 * SharedPreferences file. Tests that need an account first sign in through UcursosApi and wait for
 * the token callback, because the scheduling calls act on that account. The last test makes the
 * same calls with no account and expects nothing to be scheduled or reported as running.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.os.Bundle;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterUtilitiesTest {
    /**
     * Authority strings the utilities are checked against; each is used both to set up syncs and
     * to read them back.
     */
    private static final String EVENTS = "cl.ucampus.donihue.providers.events";
    private static final String AUTHENTICATED = "cl.ucampus.donihue.providers.authenticatedevents";
    private static final String FEEDS = "cl.ucampus.donihue.providers.feeds";
    private static final String MENU = "cl.ucampus.donihue.providers.menuelements";

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The one-element array lets the anonymous callback, which can only capture effectively final
     * locals, report success; await polls it until the token arrives, and an error leaves it
     * false.
     */
    private Account signIn() throws Exception {
        final boolean[] done = new boolean[1];
        UcursosApi.getInstance(context).login("ana", "clave-ana", new UpasaporteAccessTokenCallback() {
            @Override
            public void onUpasaporteAccessToken(String accessToken) {
                done[0] = true;
            }

            @Override
            public void onUpasaporteError(UcursosError error) {
            }
        });
        TestSupport.await(() -> done[0]);
        return UcursosApi.getInstance(context).getAccount();
    }

    /**
     * Asserts there is exactly one periodic sync, so a stale or duplicated one fails, and returns
     * its period in seconds.
     */
    private static long onlyPeriod(Account account, String authority) {
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, authority);
        assertEquals(1, syncs.size());
        return syncs.get(0).period;
    }

    @Test
    public void periodicSyncsAreSetAndCancelled() throws Exception {
        Account account = signIn();
        ContentResolver.setSyncAutomatically(account, EVENTS, true);
        // An hourly sync is set up first so that the check must replace it: afterwards only a
        // 24-hour period remains.
        ContentResolver.addPeriodicSync(account, EVENTS, new Bundle(), 3600);
        SyncAdapterUtilities.checkEventsPeriodicity(context);
        assertEquals(24 * 3600, onlyPeriod(account, EVENTS));

        // Called twice to show that repeating the check still leaves a single periodic sync, here
        // of 50 hours, with automatic sync turned on.
        SyncAdapterUtilities.checkAuthenticatedEventsPeriodicity(context);
        SyncAdapterUtilities.checkAuthenticatedEventsPeriodicity(context);
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHENTICATED));
        assertEquals(50 * 3600, onlyPeriod(account, AUTHENTICATED));

        for (String authority : new String[] {FEEDS, MENU}) {
            // Both authorities get automatic sync and an hourly period so that cancelPeriodicity
            // has something to remove.
            ContentResolver.setSyncAutomatically(account, authority, true);
            ContentResolver.addPeriodicSync(account, authority, new Bundle(), 3600);
        }
        SyncAdapterUtilities.cancelPeriodicity(context);
        for (String authority : new String[] {FEEDS, MENU}) {
            assertFalse(ContentResolver.getSyncAutomatically(account, authority));
            assertTrue(ContentResolver.getPeriodicSyncs(account, authority).isEmpty());
        }
    }

    @Test
    public void forcedSyncsAndUpdateFlags() throws Exception {
        Account account = signIn();
        // forceStart returns true when it issued a request; the recorded request count of 1 and
        // its extras show it was a single forced request.
        assertTrue(SyncAdapterUtilities.forceStart(context, EVENTS));
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, EVENTS);
        assertEquals(1, status.syncRequests);
        assertTrue(SyncAdapterUtilities.isSyncForced(status.syncExtras));
        assertFalse(SyncAdapterUtilities.isSyncForced(new Bundle()));
        // the requested sync counts as running: no second request
        assertTrue(SyncAdapterUtilities.isSyncActive(context, EVENTS));
        assertFalse(SyncAdapterUtilities.forceStart(context, EVENTS));

        // Both authorities are flagged, but after resolveUpdates only feeds got a sync request and
        // lost its flag; menu got no request and keeps its flag.
        SyncAdapterUtilities.setUpdate(context, FEEDS);
        SyncAdapterUtilities.setUpdate(context, MENU);
        SyncAdapterUtilities.resolveUpdates(context);
        assertEquals(1, ShadowContentResolver.getStatus(account, FEEDS).syncRequests);
        assertEquals(null, ShadowContentResolver.getStatus(account, MENU));
        SharedPreferences flags = context.getSharedPreferences("SYNCADAPTERS_UPDATES_RESOLVER", Context.MODE_PRIVATE);
        assertFalse(flags.contains(FEEDS));
        assertTrue(flags.contains(MENU));
    }

    @Test
    public void withoutAnAccountNothingIsScheduled() {
        // With no signed-in account none of these calls may throw, forceStart reports no request,
        // and no sync is active.
        SyncAdapterUtilities.checkEventsPeriodicity(context);
        SyncAdapterUtilities.checkAuthenticatedEventsPeriodicity(context);
        SyncAdapterUtilities.cancelPeriodicity(context);
        assertFalse(SyncAdapterUtilities.forceStart(context, EVENTS));
        assertFalse(SyncAdapterUtilities.isSyncActive(context, EVENTS));
    }
}

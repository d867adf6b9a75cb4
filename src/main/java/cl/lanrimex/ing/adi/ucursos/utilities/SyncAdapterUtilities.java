/*
 * Manages the Android sync framework for the app's single uPasaporte account. It schedules
 * periodic syncs for the event authorities, turns sync off for feeds and menu, checks whether an
 * authority is already syncing, and starts expedited manual syncs. Each account-based entry point
 * first asks UcursosApi for the account and quietly gives up, returning false or nothing, when
 * none is present. Code that notices new data can flag an authority with setUpdate; a later
 * resolveUpdates call turns those flags into forced syncs. The flags are stored in a private
 * preferences file and guarded by one lock. It also turns a JSON array of models into
 * ContentValues rows.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.SyncInfo;
import android.os.Bundle;

import cl.lanrimex.ing.adi.ucursos.models.BaseModel;
import cl.lanrimex.ing.adi.ucursos.providers.AuthenticatedEventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility Class for SyncAdapters
 */
@SuppressWarnings("unused")
public class SyncAdapterUtilities {

    // For synchronizing the synchronization
    private static final String UPDATES_PREFERENCES_NAME = "SYNCADAPTERS_UPDATES_RESOLVER";
    /**
     * Serializes setUpdate and resolveUpdates within the process, so a flag cannot be set between
     * resolveUpdates reading it and removing it.
     */
    private static final Object updatesLock = new Object();
    /**
     * Only these authorities are looked at by resolveUpdates; a flag stored through setUpdate for
     * any other authority is never consumed.
     */
    private static final String[] AUTHORITIES = new String[] {
        FeedsContentProvider.AUTHORITY,
        EventsContentProvider.AUTHORITY
    };
    /**
     * Periods are in seconds, as addPeriodicSync expects: 60*60*24 = 86400.
     */
    private static final long HOURS_24 = 60*60*24;
    /**
     * In seconds, like HOURS_24: 50*60*60 = 180000.
     */
    private static final long HOURS_50 = 50*60*60; // 50 horas


    /**
     * Actualiza los eventos periodicamente, para separar el frecuencia de actualización
     * de la de Posts
     * @param context
     */
    public static void checkEventsPeriodicity(Context context){
        Account account;
        try{
            // A missing account or a platform error leaves nothing to schedule, so the method
            // returns without touching any sync setting.
            account = UcursosApi.getInstance(context).getAccount();
        } catch(UpasaporteAccountNotPresentException | ImpossibleAndroidException exception){
            return;
        }
        // Set when the 24-hour periodic sync must be added or re-added after the checks below.
        boolean update = false;
        // Auto-sync already being on means the authority was set up before, so only periodic syncs
        // with a different period need replacing.
        if(ContentResolver.getSyncAutomatically(account, EventsContentProvider.AUTHORITY)){
            // Solo daremos un día para todo
            // A copy, so that removing a sync while looping over them is safe on any host.
            List<PeriodicSync> periodicSyncs = new ArrayList<>(ContentResolver.getPeriodicSyncs(account, EventsContentProvider.AUTHORITY));
            for(PeriodicSync ps : periodicSyncs){
                if(ps.authority.equals(EventsContentProvider.AUTHORITY)){
                    // Example: a sync left at 3600 seconds is removed and update becomes true, so
                    // it is re-added at 86400 after the loop; a sync already at 86400 is kept.
                    if(ps.period != HOURS_24) {
                        // Removal uses an empty extras Bundle, the same extras that the 24-hour
                        // sync is added with.
                        ContentResolver.removePeriodicSync(account, EventsContentProvider.AUTHORITY, new Bundle());
                        update = true;
                    }
                }
            }
        } else {
            // Entonces está la primera vez que se le hace sync al authority
            ContentResolver.setSyncAutomatically(account, EventsContentProvider.AUTHORITY, true);
            update = true;
        }

        // Also adds the sync when auto-sync was on but no periodic sync exists; when a 24-hour
        // sync is already present and nothing changed, no call is made.
        if(update || ContentResolver.getPeriodicSyncs(account, EventsContentProvider.AUTHORITY).size() == 0) {
            ContentResolver.addPeriodicSync(account, EventsContentProvider.AUTHORITY, new Bundle(), HOURS_24);
        }
    }


    /**
     * Actualiza los eventos periodicamente, para separar el frecuencia de actualización
     * de la de Posts
     * @param context
     */
    public static void checkAuthenticatedEventsPeriodicity(Context context){
        Account account;
        try{
            account = UcursosApi.getInstance(context).getAccount();
        } catch(UpasaporteAccountNotPresentException | ImpossibleAndroidException exception){
            return;
        }
        boolean update = false;
        // Existing periodic syncs are not inspected here, so a schedule with another period stays
        // as it is; the 50-hour sync is added only on first setup or when none exists.
        if(!ContentResolver.getSyncAutomatically(account, AuthenticatedEventsContentProvider.AUTHORITY)){
            // Entonces está la primera vez que se le hace sync al authority
            ContentResolver.setSyncAutomatically(account, AuthenticatedEventsContentProvider.AUTHORITY, true);
            update = true;
        }

        if(update || ContentResolver.getPeriodicSyncs(account, AuthenticatedEventsContentProvider.AUTHORITY).size() == 0) {
            ContentResolver.addPeriodicSync(account, AuthenticatedEventsContentProvider.AUTHORITY, new Bundle(), HOURS_50);
        }
    }


    /**
     * Cancela y elimina todos los periodic syncs de la app
     * @param context
     */
    public static void cancelPeriodicity(Context context){
        Account account;
        try{
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException exception){
            return;
        }
        // Only feeds and menu are switched off here; the event authorities keep their schedules.
        String[] authorities = new String[] {FeedsContentProvider.AUTHORITY, MenuContentProvider.AUTHORITY };
        for(String authority : authorities) {
            // For each authority, auto-sync is turned off first, then any running sync is
            // cancelled, and the periodic sync registered with empty extras is removed.
            ContentResolver.setSyncAutomatically(account, authority, false);
            ContentResolver.cancelSync(account, authority);
            ContentResolver.removePeriodicSync(account, authority, new Bundle());
        }
    }



    /**
     * True only when both the manual and the expedited flags are set, the pair that forceStart
     * puts in its default extras; a Bundle with just one of them counts as not forced.
     */
    public static boolean isSyncForced(Bundle extras){
        return extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false) &&
               extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
    }

    /**
     * Dice si el authority dado se está sincronizando en este momento para la cuenta
     * de uPasaporte.
     * @param context
     * @return true si hay un sync en curso del authority dado
     */
    public static boolean isSyncActive(Context context, String authority){
        Account account;
        try{
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException exception){
            return false;
        }
        return isSyncActive(account, authority);
    }

    /**
     * Account-level check that lets forceStart reuse the account it has already looked up.
     */
    private static boolean isSyncActive(Account account, String authority){
        return isSyncActiveHoneycomb(account, authority);
    }

    // Metodo helper para aislar el código específico de API 11
    private static boolean isSyncActiveHoneycomb(Account account, String authority){
        // Scans the syncs running right now; a match needs both the same account and the same
        // authority, so a sync of this authority for another account does not count.
        List<SyncInfo> currentSyncs = ContentResolver.getCurrentSyncs();
        for(SyncInfo si : currentSyncs){
            if(si.account.equals(account) && si.authority.equals(authority))
                return true;
        }
        return false;
    }

    /**
     * Starts an expedited manual sync with the default extras; returns false when there is no
     * account or the authority is already syncing, and true once the request is made.
     */
    public static boolean forceStart(Context context, String authority){
        return forceStart(context, authority, null);
    }

    private static boolean forceStart(Context context, String authority, Bundle extras){
        Account account;
        try{
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException exception){
            return false;
        }
        // Skipping an authority that is already syncing avoids queueing a duplicate request.
        if(!isSyncActive(account, authority)){
            // Caller-supplied extras are used unchanged; only null is replaced by the manual plus
            // expedited pair, which makes isSyncForced true for the started sync.
            if(extras == null){
                extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            }
            ContentResolver.requestSync(account, authority, extras);
            return true;
        }
        return false;
    }

    /**
     * Records that an authority has pending work; the flag stays until resolveUpdates handles it.
     * A null context is ignored.
     */
    public static void setUpdate(Context context, String authority){
        if(context == null) return;
        synchronized (updatesLock) {
            SharedPreferences preferences = context.getSharedPreferences(UPDATES_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(authority, true);
            editor.apply();
        }
    }

    /**
     * For each authority in AUTHORITIES whose flag is set, requests a forced sync and clears the
     * flag. The flag is removed whatever forceStart returns, so an authority that was already
     * syncing or had no account is not retried by a later call.
     */
    public static void resolveUpdates(Context context){
        synchronized (updatesLock) {
            SharedPreferences preferences = context.getSharedPreferences(UPDATES_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // One extras Bundle is shared by all requests and carries the same flags that
            // forceStart would use by default.
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            for(String authority : AUTHORITIES) {
                if (preferences.getBoolean(authority, false)) {
                    forceStart(context, authority, extras);
                    editor.remove(authority);
                }
            }
            // All removals are written with a single apply while the lock is still held.
            editor.apply();
        }
    }

    /**
     * Returns null when context or json is null. Otherwise json must be a JSON array of cls
     * objects, and each element becomes one ContentValues in the same order, so an empty array
     * gives an empty result; parse errors surface as IOException.
     */
    public static ContentValues[] jacksonParseJson(Context context, byte[] json, Class<? extends BaseModel> cls) throws
            AuthenticatorException, UpasaporteSecretTokenExpiredException, UpasaporteAccountNotPresentException, OperationCanceledException, IOException {
        if(context == null || json == null) return null;
        ObjectMapper mapper = new ObjectMapper();
        // The collection type tells Jackson to build a List whose elements are instances of cls
        // rather than generic maps.
        List<? extends BaseModel> list = mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, cls));
        ContentValues[] cvs = new ContentValues[list.size()];
        for(int i = 0; i < list.size(); i++){
            cvs[i] = list.get(i).getContentValues();
        }
        list.clear();
        return cvs;
    }
}

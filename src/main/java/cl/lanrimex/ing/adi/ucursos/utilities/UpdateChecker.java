/*
 * Checks whether a newer app build is published and offers to open its store page; the check is
 * skipped for 24 hours after either dialog button is pressed. check reads the stored time and
 * makeCheckRequest fetches a JSON version document with an asynchronous OkHttp call.
 * checkAndNotify then compares that document with the installed version and platform level, and
 * showDialogForUpdate posts a dialog to the UI thread. One lazily created instance holds the
 * OkHttpClient; the only other state is a timestamp in a private preferences file.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    /**
     * Created on the first getInstance call and reused afterwards, so all checks share one
     * OkHttpClient.
     */
    private static UpdateChecker INSTANCE = null;

    private static final String LOG_TAG = "UpdateChecker";

    public static UpdateChecker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UpdateChecker();
        }
        return INSTANCE;
    }

    private OkHttpClient okHttpClient;

    private UpdateChecker() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * The URL can be replaced through the updatechecker.url system property, which is read once
     * when the class is loaded.
     */
    private static final String CHECK_URL_STRING = System.getProperty("updatechecker.url", "https://updates.example/api/0/kernel/version.json");

    private static final String KEY_MIN_SDK           = "android_min_sdk";
    private static final String KEY_VERSION_CODE      = "android_version_code";
    private static final String KEY_VERSION_NAME      = "android_version_name";

    private static final String KEY_UPDATECHECKER                  = "updatechecker";
    /**
     * Stores the time, in seconds since the epoch, when a dialog button was last pressed.
     */
    private static final String KEY_LAST_REMEMBER_TOMORROW = "updatechecker_remember_tomorrow";

    /**
     * In seconds, matching the stored time: 86400.
     */
    private static final long DELTA_24H = 60 * 60 * 24;

    private static final String GOOGLE_PLAY_URI = "market://details?id=%s";
    private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=%s";

    public void check(final ActivityRunningInterface activityRunner) {
        SharedPreferences shared = getSharedPreferences(activityRunner);
        if (shared == null) return;
        // A missing value reads as 0, so on a first run the difference is far above 86400 and the
        // request is made. Example: stored 1000 and now 87000 give 86000, so nothing is requested.
        long lastAskedTime = shared.getLong(KEY_LAST_REMEMBER_TOMORROW, 0);
        long diff = System.currentTimeMillis() / 1000 - lastAskedTime;
        // Strictly greater, so exactly 86400 seconds after the last answer the request is still
        // skipped.
        if (diff > DELTA_24H) {
            makeCheckRequest(activityRunner);
        }
    }

    private void makeCheckRequest(final ActivityRunningInterface activityRunner) {
        // Without an activity or a network connection nothing is requested and no time is stored,
        // so the next check tries again.
        if (activityRunner.getActivity() == null) return;
        if(!NetworkUtilities.isConnected(activityRunner.getActivity()))
            return;
        Request request = new Request.Builder()
                .addHeader("User-Agent",
                        ApplicationUtilities.getUserAgentApi(activityRunner.getActivity().getApplicationContext()))
                .url(CHECK_URL_STRING)
                .build();
        // enqueue runs the call off the calling thread, and the callbacks run on an OkHttp worker
        // thread, which is why the dialog is later posted with runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Request request, IOException e) {
                // A failed request is only logged; no time is stored, so the next check retries.
                Log.e(LOG_TAG, "HTTP Request onFailure");
            }

            @Override public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes it; the other branch closes a
                        // non-success body explicitly.
                        JSONObject json = new JSONObject(response.body().string());
                        checkAndNotify(activityRunner, json);
                    } else {
                        response.body().close();
                    }
                } catch (IOException | JSONException e) {
                    // Una respuesta ilegible se ignora
                }
            }
        });
    }

    private static void checkAndNotify(final ActivityRunningInterface activityRunner, JSONObject json) {
        if (activityRunner.getActivity() == null) return;
        int sdk = Build.VERSION.SDK_INT;
        int version = ApplicationUtilities.getVersionCode(activityRunner.getActivity().getApplicationContext());
        String versionName = ApplicationUtilities.getVersionName(activityRunner.getActivity().getApplicationContext());
        // The defaults make a missing key fail the test, since SDK MAX_VALUE is never reached and
        // version code MIN_VALUE is never exceeded. Example: on SDK 28 with version 40, a document
        // with min SDK 21 and code 42 shows the dialog, but code 40 does not.
        int remoteSdk       = json.optInt(KEY_MIN_SDK, Integer.MAX_VALUE);
        int remoteVersion   = json.optInt(KEY_VERSION_CODE, Integer.MIN_VALUE);
        if (sdk >= remoteSdk && version < remoteVersion) {
            // The format receives the installed name with a trailing -android and a leading v
            // stripped, so v1.2-android becomes 1.2. It also receives the published name, which is
            // empty when the key is absent.
            String message = String.format(
                    Locale.getDefault(),
                    activityRunner.getActivity().getApplicationContext().getString(R.string.updatechecker_new_version),
                    versionName.replaceAll("-android$", "").replaceAll("^v", ""),
                    json.optString(KEY_VERSION_NAME)
            );
            showDialogForUpdate(activityRunner, message);
        }
    }

    /**
     * Called from both dialog buttons, so either answer defers the next request by 24 hours.
     */
    private static void rememberTomorrow(final ActivityRunningInterface activityRunner) {
        SharedPreferences shared = getSharedPreferences(activityRunner);
        if (shared == null) return;
        shared.edit()
                .putLong(KEY_LAST_REMEMBER_TOMORROW, System.currentTimeMillis() / 1000)
                .apply();
    }

    private static void showDialogForUpdate(final ActivityRunningInterface activityRunner, String text) {
        // These checks repeat on the UI thread, since the activity can stop or finish between the
        // network reply and the posted Runnable running.
        if (!activityRunner.isActivityRunning()) return;
        if (activityRunner.getActivity() == null) return;
        if (activityRunner.getActivity().isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRunner.getActivity());
        builder
                .setMessage(text)
                .setTitle("Ukos")
                .setPositiveButton(activityRunner.getActivity().getApplicationContext().getString(R.string.updatechecker_go_to_playstore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The time is stored before leaving for the store, so returning from it
                        // does not prompt again for 24 hours.
                        rememberTomorrow(activityRunner);
                        String appPackageName = activityRunner.getActivity().getApplicationContext().getPackageName();
                        // Tries the store app's market URI first and falls back to the web page
                        // when no activity handles it.
                        try {
                            activityRunner.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(), GOOGLE_PLAY_URI, appPackageName))));
                        } catch (ActivityNotFoundException anfe) {
                            activityRunner.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(), GOOGLE_PLAY_URL, appPackageName))));
                        }
                    }
                })
                .setNegativeButton(activityRunner.getActivity().getString(R.string.updatechecker_remember_tomorrow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rememberTomorrow(activityRunner);
                    }
                })
        ;
        activityRunner.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityRunner.isActivityRunning()) return;
                if (activityRunner.getActivity() == null) return;
                if (activityRunner.getActivity().isFinishing()) return;
                AlertDialog dialog = builder.create();
                activityRunner.putDialog(dialog);
                dialog.show();
            }
        });
    }

    /**
     * Returns null when the runner has no activity, and callers treat that as nothing to do. The
     * application context is used, so the preferences do not depend on the activity instance.
     */
    private static SharedPreferences getSharedPreferences(ActivityRunningInterface activityRunner) {
        if (activityRunner.getActivity() == null) {
            return null;
        }
        return activityRunner.getActivity().getApplicationContext().getSharedPreferences(
                KEY_UPDATECHECKER,
                Context.MODE_PRIVATE);
    }
}

/*
 * Reads the app's own package info to build the API User-Agent and to report the app version. Both
 * version getters fall back when the package info cannot be read: 0 for the code and an empty
 * string for the name. In that case the User-Agent has an empty version segment.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * Datos de la aplicación tomados de su manifest
 */
public class ApplicationUtilities {

    /**
     * User-Agent de las solicitudes al API, p. ej. "cl.ucampus.donihue/v4.0-android (Android 15)"
     */
    public static String getUserAgentApi(Context context) {
        return String.format(Locale.US, "%s/%s (Android %s)",
                context.getPackageName(), getVersionName(context), Build.VERSION.RELEASE);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks only for the basic fields, which include versionCode and versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

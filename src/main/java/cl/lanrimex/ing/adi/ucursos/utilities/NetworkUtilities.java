/*
 * Reports whether the active network exists and is connected; with no active network
 * getActiveNetworkInfo returns null, so the result is false.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtilities {

    /**
     * @return true si hay una red activa y conectada
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

/*
 * Immutable pair of the secret and access tokens from U-Pasaporte, with a check that both have
 * content.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import android.text.TextUtils;

/**
 * Tokens entregados por U-Pasaporte
 */
class UpasaporteCredentials {
    private final String secretToken;
    private final String accessToken;

    UpasaporteCredentials(String secretToken, String accessToken) {
        this.secretToken = secretToken;
        this.accessToken = accessToken;
    }

    String getSecretToken() {
        return secretToken;
    }

    String getAccessToken() {
        return accessToken;
    }

    /**
     * @return true si ambos tokens tienen contenido
     */
    boolean areValid() {
        // TextUtils.isEmpty is true for both null and "", so if either token is missing this
        // returns false.
        return !TextUtils.isEmpty(secretToken) && !TextUtils.isEmpty(accessToken);
    }
}

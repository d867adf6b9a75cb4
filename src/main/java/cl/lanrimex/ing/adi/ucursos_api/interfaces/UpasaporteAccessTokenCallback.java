package cl.lanrimex.ing.adi.ucursos_api.interfaces;

import cl.lanrimex.ing.adi.ucursos_api.UcursosError;

/**
 * Recibe el token de acceso de U-Pasaporte o el error que impidió obtenerlo
 */
public interface UpasaporteAccessTokenCallback {
    void onUpasaporteAccessToken(String accessToken);

    void onUpasaporteError(UcursosError error);
}

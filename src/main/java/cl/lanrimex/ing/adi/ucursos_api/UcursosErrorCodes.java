package cl.lanrimex.ing.adi.ucursos_api;

/**
 * Tipos de error que entrega el API del portal
 */
public enum UcursosErrorCodes {
    UpasaporteRequestError,
    UpasaporteSecretTokenExpired,
    UpasaporteAccessTokenInvalid,
    UpasaporteAuthenticatorError
}

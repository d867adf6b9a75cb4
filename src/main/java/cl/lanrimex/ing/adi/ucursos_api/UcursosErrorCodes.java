package cl.lanrimex.ing.adi.ucursos_api;

/**
 * Tipos de error que entrega el API de U-Cursos
 */
public enum UcursosErrorCodes {
    UpasaporteRequestError,
    UpasaporteSecretTokenExpired,
    UpasaporteAccessTokenInvalid,
    UpasaporteAuthenticatorError
}

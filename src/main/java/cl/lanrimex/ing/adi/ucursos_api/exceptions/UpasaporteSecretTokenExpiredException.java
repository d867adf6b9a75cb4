package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * El token secreto de U-Pasaporte expiró o ya no está guardado
 */
public class UpasaporteSecretTokenExpiredException extends Exception {
    public UpasaporteSecretTokenExpiredException() {
        super();
    }

    public UpasaporteSecretTokenExpiredException(String message) {
        super(message);
    }
}

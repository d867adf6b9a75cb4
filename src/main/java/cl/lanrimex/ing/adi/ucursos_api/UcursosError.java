package cl.lanrimex.ing.adi.ucursos_api;

/**
 * Error del API: mensaje para el usuario y su código
 */
public class UcursosError {
    private final String message;
    private final UcursosErrorCodes code;

    public UcursosError(String message, UcursosErrorCodes code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public UcursosErrorCodes getCode() {
        return code;
    }
}

package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * Android no permitió leer las cuentas
 */
public class ImpossibleAndroidException extends Exception {
}

package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * No hay una cuenta de U-Pasaporte en el AccountManager
 */
public class UpasaporteAccountNotPresentException extends Exception {
}

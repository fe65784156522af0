package fr.fenmerex.habilitations.controllers.errors;

import org.springframework.http.HttpStatus;

/**
 * Erreur renvoyée au client REST : le message est la clé du message, le statut HTTP vaut
 * 400 (Bad Request) sauf s'il est précisé.
 */
public class RestResponseExeption extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HttpStatus status;

    public RestResponseExeption(String key) {
        this(key, HttpStatus.BAD_REQUEST);
    }

    public RestResponseExeption(String key, HttpStatus status) {
        super(key);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}

/*
 * Spring exception handlers that turn exceptions raised by request-handling methods into HTTP
 * responses. Subclasses such as AuthoritiesService inherit them, so their endpoints share this
 * error mapping: a custom status from RestResponseExeption, 403 for denied access, 400 for failed
 * validation.
 */
package fr.fenmerex.habilitations.controllers;

import fr.fenmerex.habilitations.controllers.errors.RestResponseExeption;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Contrôleur des exceptions des controleurs REST
 * 
 */
@Controller
public class AbstractRestController {

    private static final Logger TECH_LOGGER = LoggerFactory.getLogger(AbstractRestController.class);

    /**
     * The status comes from the exception itself, and its message is both logged at info level and
     * sent back as the plain response body.
     */
    @ExceptionHandler(RestResponseExeption.class)
    public ResponseEntity<String> restResponseException(final RestResponseExeption ex) {
        TECH_LOGGER.info(ex.getMessage());
        return new ResponseEntity<>(ex.getMessage(), ex.getStatus());
    }

    @ExceptionHandler(AccessDeniedException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public String handleAccessDeniedFailure(final AccessDeniedException exception) {
        // Passing the exception as the last argument makes SLF4J log its stack trace; the client
        // only receives the localized message, with status 403.
        TECH_LOGGER.warn("Tentative d'appel de méthode non autorisé : ", exception);
        return exception.getLocalizedMessage();
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public List<ObjectError> handleValidationFailure(final MethodArgumentNotValidException exception) {
        // Every global and field error from the failed @Valid binding is returned as the 400 body,
        // serialized as a list.
        return exception.getBindingResult().getAllErrors();
    }
}

/*
 * Throws an unchecked RestResponseExeption carrying the given message key when an object is null
 * or a string is null or blank.
 */
package fr.fenmerex.habilitations.controllers.errors;

import org.springframework.util.StringUtils;

public class Assert {
    public static void notNull(Object obj, String message) {
        if (obj == null) {
            throw new RestResponseExeption(message);
        }
    }

    public static void hasText(String str, String message) {
        if (StringUtils.hasText(str) == false) {
            throw new RestResponseExeption(message);
        }
    }
}

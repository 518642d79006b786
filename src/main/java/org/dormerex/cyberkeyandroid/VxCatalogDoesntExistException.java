/*
 * Declares a checked IOException subtype that carries only a caller-supplied message string.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxCatalogDoesntExistException extends IOException {

    public VxCatalogDoesntExistException(String message) {
        super(message);
    }

}

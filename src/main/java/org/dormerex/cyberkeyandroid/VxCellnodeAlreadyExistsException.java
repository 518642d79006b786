/*
 * Declares a checked IOException subtype whose constructor forwards its message to IOException.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxCellnodeAlreadyExistsException extends IOException {

    public VxCellnodeAlreadyExistsException(String message) {
        super(message);
    }

}

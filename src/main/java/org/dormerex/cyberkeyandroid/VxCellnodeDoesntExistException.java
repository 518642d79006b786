/*
 * Declares a checked IOException subtype; its single constructor requires a message string.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxCellnodeDoesntExistException extends IOException {

    public VxCellnodeDoesntExistException(String message) {
        super(message);
    }

}

/*
 * Declares a checked IOException subtype built only from a detail message.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxDisconnectedException extends IOException {

    public VxDisconnectedException(String message) {
        super(message);
    }

}

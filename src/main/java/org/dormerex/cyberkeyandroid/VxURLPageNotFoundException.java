/*
 * Declares a checked IOException subtype that carries only a caller-supplied detail message.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxURLPageNotFoundException extends IOException {

    public VxURLPageNotFoundException(String message) {
        super(message);
    }

}

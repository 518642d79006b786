/*
 * Declares a checked IOException subtype whose only constructor forwards a message.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxUnhandledServerException extends IOException {
    public VxUnhandledServerException(String message) {
        super(message);
    }
}

/*
 * Declares a checked IOException subtype; its constructor passes the message to IOException.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxStartKeyOverException extends IOException {

    public VxStartKeyOverException(String message) {
        super(message);
    }

}

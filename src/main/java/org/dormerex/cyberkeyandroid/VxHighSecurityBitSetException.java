/*
 * Declares a checked IOException subtype whose one constructor stores a detail message.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxHighSecurityBitSetException extends IOException {

    public VxHighSecurityBitSetException(String message) {
        super(message);
    }

}

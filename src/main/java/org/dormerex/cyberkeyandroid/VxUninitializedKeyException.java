/*
 * Declares a checked IOException subtype with no fields, created only from a detail message.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

//Key not programmed...
public class VxUninitializedKeyException extends IOException {

    public VxUninitializedKeyException(String message) {
        super(message);
    }

}

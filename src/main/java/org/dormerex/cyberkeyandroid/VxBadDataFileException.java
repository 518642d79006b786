/*
 * Declares a checked IOException subtype whose one constructor takes a detail message.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxBadDataFileException extends IOException {

    public VxBadDataFileException(String message) {
        super(message);
    }

}

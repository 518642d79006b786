/*
 * Declares a checked IOException subtype with a single message-taking constructor.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxKeyDoesntExistException extends IOException {

    public VxKeyDoesntExistException(String message) {
        super(message);
    }

}

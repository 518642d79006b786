/*
 * Declares a checked IOException subtype whose single constructor takes a message string.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxUnknownIssueNumberException extends IOException {

    public VxUnknownIssueNumberException(String message) {
        super(message);
    }

}

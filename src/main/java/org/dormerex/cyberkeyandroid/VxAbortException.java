/*
 * Declares a checked IOException subtype that has only the implicit no-argument constructor.
 */
package org.dormerex.cyberkeyandroid;

import java.io.IOException;

public class VxAbortException extends IOException {

}

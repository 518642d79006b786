package org.dormerex.cyberkeyandroid;

// Class used for passing the fact that the user has
// cancelled out of the ongoing operation
public class Abort {
	
	public boolean stop;
	
	/**
	 * Starts as not cancelled; stop is set to true once the user cancels the operation.
	 */
	public Abort() {
		stop = false;
	}

}

/*
 * Screen that only sets the about layout as its content. CyberKeyAndroid's about menu item opens
 * it.
 */
package org.dormerex.cyberkeyandroid;

import android.app.Activity;
import android.os.Bundle;

// Shows the about text
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}

/*
 * Main screen of the app. On create it starts SettingsGetter for a result under SETTINGS_GET and
 * wires the configure button to ConfigureKey. When that result comes back, onActivityResult splits
 * the "Settings" string into the static serverAddress and serverAccount fields. Those fields
 * belong to the class, not to one screen, so they keep their last values across activity instances
 * and are only replaced by a later result. The options menu opens Settings or About and hands any
 * other item to Activity.
 */
package org.dormerex.cyberkeyandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

// Main activity: loads the saved settings and starts the other screens
public class CyberKeyAndroid extends Activity implements View.OnClickListener {

	// Server address and account (catalog), read by ServerTalker and written by Settings
	public static String serverAddress;
	public static String serverAccount;
	public static final int SETTINGS_GET = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		View configureButton = findViewById(R.id.configure_button);
		configureButton.setOnClickListener(this);
		// This is started for a result, so the saved settings reach the static fields only later,
		// through onActivityResult. Until then the fields keep whatever they held before, which
		// may be null.
		startActivityForResult(new Intent(this, SettingsGetter.class), SETTINGS_GET);
	}

	public void onClick(View v) {
		startActivity(new Intent(this, ConfigureKey.class));
	}

	// The "Settings" extra is address, a tab, then account; null when nothing was saved
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing intent, or a result for another request code, leaves both fields untouched.
		if (requestCode != SETTINGS_GET || data == null) return;
		String settings = data.getStringExtra("Settings");
		if (settings == null) return;
		String[] parts = settings.split("\t", -1);
		serverAddress = parts[0];
		serverAccount = (parts.length > 1) ? parts[1] : null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			return true;
		case R.id.about:
			startActivity(new Intent(this, About.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

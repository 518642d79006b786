/*
 * Robolectric tests of the main screen, Settings and About, driven through Phone. Before each test
 * the static address and account are cleared and nothing is bonded, so a test sees only the
 * settings it writes itself. Settings are written either straight into the app's private
 * settings.txt or through the Settings screen.
 */
package org.dormerex.cyberkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.KeyStandIn;
import standin.Phone;

// The start, Settings and About
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private Phone phone = new Phone();

	@Before
	public void forget() {
		CyberKeyAndroid.serverAddress = null;
		CyberKeyAndroid.serverAccount = null;
		Phone.bond(Collections.<KeyStandIn>emptyList(), Collections.<String>emptyList());
	}

	private String text(int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	@Test
	public void startLoadsSavedSettingsAndConfigureOpensConfigureKey() throws Exception {
		// The file holds address, tab, account, the form CyberKeyAndroid.onActivityResult splits.
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("settings.txt", Context.MODE_PRIVATE);
		out.write("http://127.0.0.1:1/\tACME".getBytes());
		out.close();
		// open settles, so the settings result has reached onActivityResult before the asserts.
		phone.open(CyberKeyAndroid.class);
		assertEquals("http://127.0.0.1:1/", CyberKeyAndroid.serverAddress);
		assertEquals("ACME", CyberKeyAndroid.serverAccount);
		phone.tap("configure_button");
		phone.settle();
		assertTrue(phone.top() instanceof ConfigureKey);
	}

	@Test
	public void settingsSaveShowsAgainAndCancelLeavesThem() throws Exception {
		phone.open(CyberKeyAndroid.class);
		phone.menu("settings");
		phone.settle();
		// With no saved settings, both fields show a single space.
		assertEquals(" ", text(R.id.address_field));
		assertEquals(" ", text(R.id.account_field));
		phone.type("address_field", "http://127.0.0.1:2/");
		phone.type("account_field", "NORTH");
		phone.tap("save_button");
		phone.settle();
		assertTrue(phone.top() instanceof CyberKeyAndroid);
		assertEquals("http://127.0.0.1:2/", CyberKeyAndroid.serverAddress);
		assertEquals("NORTH", CyberKeyAndroid.serverAccount);

		phone.menu("settings");
		phone.settle();
		assertEquals("http://127.0.0.1:2/", text(R.id.address_field));
		assertEquals("NORTH", text(R.id.account_field));
		// The typed account is dropped by cancel. The static field and a reopened Settings both
		// still show NORTH.
		phone.type("account_field", "ACME");
		phone.tap("cancel_button");
		phone.settle();
		assertEquals("NORTH", CyberKeyAndroid.serverAccount);
		phone.menu("settings");
		phone.settle();
		assertEquals("NORTH", text(R.id.account_field));

		// an empty settings file is read at the start and by Settings
		RuntimeEnvironment.getApplication().openFileOutput("settings.txt", Context.MODE_PRIVATE).close();
		phone.open(CyberKeyAndroid.class);
		phone.menu("settings");
		phone.settle();
		assertTrue(phone.top() instanceof Settings);
	}

	@Test
	public void aboutShowsItsText() {
		phone.open(CyberKeyAndroid.class);
		phone.menu("about");
		phone.settle();
		assertEquals(phone.top().getString(R.string.about_title), phone.top().getTitle().toString());
		assertTrue(phone.screen().contains(phone.top().getString(R.string.about_text)));
	}
}

/*
 * The start: runs the app on Robolectric, the phone, and does the phone's part and no more. It
 * bonds the keys of a key file (-Dkeys, see stubs/keys.txt) that -Dbond names (serials or other
 * device names, comma-separated; "all", or "none"), gives the phone a device id
 * (-Ddevice), opens CyberKeyAndroid, then takes the user's actions one a line from standard input:
 *   tap ID | type ID TEXT | menu ID | back | quit
 * (ID: a view or menu item id name from R, or button1 for a dialog's button). It prints the screen
 * whenever it changes. -Dbluetooth=off starts a phone without Bluetooth, -Dbluetooth=disabled one
 * whose Bluetooth is switched off.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dormerex.cyberkeyandroid.CyberKeyAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKeyDevice.class)
public class Launcher {

	private String shown = "";

	@Test
	public void run() throws Exception {
		List<KeyStandIn> keys = new ArrayList<KeyStandIn>();
		List<String> others = new ArrayList<String>();
		List<String> bond = Arrays.asList(System.getProperty("bond", "all").split(","));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("keys", "stubs/keys.txt")))) {
			line = line.replaceAll("#.*", "").trim();
			String[] w = line.split("\\s+");
			boolean other = w[0].equals("other") && w.length > 1;
			if (line.isEmpty() || !bond.contains("all") && !bond.contains(other ? w[1] : w[0])) continue;
			if (other) others.add(w[1]);
			else keys.add(KeyStandIn.parse(line));
		}
		Phone.setBluetoothSupported(!"off".equals(System.getProperty("bluetooth")));
		Phone.bond(keys, others);
		if ("disabled".equals(System.getProperty("bluetooth"))) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Phone.setDeviceId(System.getProperty("device", "358240051111110"));
		Phone phone = new Phone();
		phone.open(CyberKeyAndroid.class);
		print(phone);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+", 3);
			System.out.println("> " + line.trim());
			try {
				switch (w[0]) {
				case "tap": phone.tap(w[1]); break;
				case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
				case "menu": phone.menu(w[1]); break;
				case "back": phone.back(); break;
				case "quit": System.exit(0);
				case "": break;
				default: System.out.println("actions: tap ID, type ID TEXT, menu ID, back, quit");
				}
			} catch (RuntimeException e) {
				System.out.println(e.getMessage());
			}
			print(phone);
		}
		System.exit(0);
	}

	/** Prints the screen when it changed, and while a configure run works, its new lines as they come. */
	private void print(Phone phone) {
		boolean more;
		do {
			more = phone.pass();
			String now = phone.screen();
			if (!now.equals(shown)) System.out.print(now.startsWith(shown) ? now.substring(shown.length()) : "\n" + now);
			shown = now;
		} while (more);
	}
}

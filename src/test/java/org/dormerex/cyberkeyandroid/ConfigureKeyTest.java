/*
 * End-to-end tests of a configure run on Robolectric. Before each test a ServerStandIn is built
 * from a data file, and the static settings of CyberKeyAndroid are pointed at it with account
 * ACME. Each test then bonds KeyStandIn keys through Phone, taps the configure button and settles.
 * Settling stops when the worker either waits for input or has ended. The tests answer prompts
 * through the number field, and check the screen text, the prompt label, the key's configuration
 * id and whether any WorkerThread is still alive.
 */
package org.dormerex.cyberkeyandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.KeyStandIn;
import standin.Phone;
import standin.ServerStandIn;
import standin.ShadowKeyDevice;
import standin.StandInFiles;

// Configuring a key on the key and key server stand-ins, from the main screen
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKeyDevice.class)
public class ConfigureKeyTest {

	/**
	 * These four 0xFF bytes are the configuration id a KeyStandIn holds until it takes a
	 * configuration. A key whose id differs from this has received one.
	 */
	private static final byte[] NO_CONFIGURATION = {-1, -1, -1, -1};
	private ServerStandIn server;
	private String base;
	private Phone phone = new Phone();

	@Before
	public void startServer() throws Exception {
		// Every test gets a new server built from the same data file. The base URL uses the port
		// that server.port() reports and ends in a slash, as the app's address is expected to.
		server = ServerStandIn.start(0, Paths.get("stubs/server-data.txt"));
		base = "http://127.0.0.1:" + server.port() + "/";
		useServer(base, "ACME");
		// Most tests run with this device id, and lockListComesBackFromTheKey passes the same one
		// to ServerTalker. unknownDeviceIsIssuedAfterBadEntriesAskAgain replaces it with one the
		// run asks to issue.
		Phone.setDeviceId("358240051111110");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void useServer(String address, String account) {
		CyberKeyAndroid.serverAddress = address;
		CyberKeyAndroid.serverAccount = account;
	}

	private static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Bonds the keys (and a headset beside them), then taps Configure on the main screen; returns once the run ends or asks for input. */
	private void configure(KeyStandIn... keys) {
		// With keys, a device named "Headset" is bonded next to them, so the run has to skip a
		// device that is not a key. With no keys nothing at all is bonded, which
		// noKeysBondedOrInReachEndTheRun relies on.
		Phone.bond(Arrays.asList(keys), keys.length == 0 ? Collections.<String>emptyList() : Arrays.asList("Headset"));
		phone.open(CyberKeyAndroid.class);
		phone.tap("configure_button");
		// settle keeps calling Phone.pass, which stays true while a WorkerThread is alive and not
		// waiting for input. This call therefore returns at a prompt or after the run ends.
		phone.settle();
	}

	private void answer(String input) {
		phone.type("number_field", input);
		phone.tap("number_submit_button");
		phone.settle();
	}

	private String prompt() {
		// This is the text of generic_label on the top activity. The tests compare it with string
		// resources such as pin_label or issue_key_label.
		return ((TextView) phone.top().findViewById(R.id.generic_label)).getText().toString();
	}

	private void assertShows(String text) {
		assertTrue(phone.screen(), phone.screen().contains(text));
	}

	private void assertConfigured(String keyId) {
		// The expected line is wt_key_id, the key id, a space, then wt_was_configured, for example
		// wt_key_id + "K0000A001 " + wt_was_configured.
		assertShows(s(R.string.wt_key_id) + keyId + " " + s(R.string.wt_was_configured));
		assertShows(s(R.string.wt_done));
	}

	/** No configure run is left: every worker thread has ended. */
	private static boolean workersEnded() {
		// Thread.getAllStackTraces gives the live threads, so a WorkerThread found alive here
		// means a configure run is still going.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof WorkerThread && t.isAlive()) return false;
		return true;
	}

	@Test
	public void configuresTheKeyThatTheServerKnows() {
		// Serial 0000A001 with a clock offset of -3600 seconds and battery byte 160. By the bands
		// in RulesTest, 148 reads 20% and each step adds 5%, so 160 reads 20 + 12 × 5 = 80%.
		KeyStandIn key = KeyStandIn.parse("0000A001 -3600 160");
		configure(key);
		assertShows(s(R.string.wt_key_batt) + "80%");
		assertConfigured("K0000A001");
		// The key's configuration id is no longer four 0xFF bytes, so the configuration reached
		// the key.
		assertFalse(Arrays.equals(NO_CONFIGURATION, key.getConfigId()));
	}

	@Test
	public void lockListComesBackFromTheKey() throws Exception {
		configure(KeyStandIn.parse("0000A001 0 170"));
		// The command is built by ServerTalker for K0000A001 under the default device id. Every
		// bonded device that passes KeyValidator is then asked for its lock list.
		byte[] command = new ServerTalker("358240051111110").getLocklistRequestCommand("K0000A001");
		for (android.bluetooth.BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			// The bonded "Headset" fails isValidID, so only the key is asked.
			if (!new KeyValidator(device.getName()).isValidID()) continue;
			KeyTalker talker = new KeyTalker(device);
			// KeyStandIn answers with the locks carried by its last configuration. So 101, 102 and
			// 103 must be the locks the server data gives this key.
			assertArrayEquals(StandInFiles.lockList(new int[] {101, 102, 103}), talker.getLocklistFromKey(command));
			talker.cleanUp();
		}
	}

	@Test
	public void unknownDeviceIsIssuedAfterBadEntriesAskAgain() {
		// The server is expected not to know this device id, so the run asks to issue the device.
		Phone.setDeviceId("358240059999990");
		configure(KeyStandIn.parse("0000A001 0 170"));
		assertEquals(s(R.string.issue_device_label), prompt());
		// An empty answer, "0" and a seven-digit answer are each refused, and the run asks again
		// with bad_issue_label.
		for (String bad : new String[] {"", "0", "1234567"}) {
			answer(bad);
			assertEquals(s(R.string.bad_issue_label), prompt());
		}
		// Eight digits are taken, yet the top screen is still an InputManager. Only the answer
		// 11111111 lets the run finish.
		answer("99999999");
		assertTrue(phone.top() instanceof InputManager);
		answer("11111111");
		assertConfigured("K0000A001");
	}

	@Test
	public void unknownKeyIsIssuedToAPersonOrToAMission() {
		// Key 0000A007 is one the run asks to issue. The answer 22222222 configures it.
		configure(KeyStandIn.parse("0000A007 0 170"));
		assertEquals(s(R.string.issue_key_label), prompt());
		answer("22222222");
		assertConfigured("K0000A007");

		// A second run on the same Phone: key 0000A00B answered with 33333333 shows up with the
		// mission M33333333 instead.
		configure(KeyStandIn.parse("0000A00B 0 170"));
		answer("33333333");
		assertShows(s(R.string.wt_key_id) + "K0000A00B " + s(R.string.wt_with_mission) + "M33333333");
	}

	@Test
	public void uninitializedKeyIsInitialized() {
		configure(KeyStandIn.parse("0000A003 0 170"));
		assertConfigured("K0000A003");
	}

	@Test
	public void pinAsksAgainUntilItMatches() {
		configure(KeyStandIn.parse("0000A002 0 170"));
		assertEquals(s(R.string.pin_label), prompt());
		// Both "432" and "1234" are refused with bad_pin_label, and "4321" is accepted.
		for (String bad : new String[] {"432", "1234"}) {
			answer(bad);
			assertEquals(s(R.string.bad_pin_label), prompt());
		}
		answer("4321");
		assertShows(s(R.string.wt_pin));
		assertConfigured("K0000A002");
		// No log message may contain the accepted PIN.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("4321"));
	}

	@Test
	public void returningKeyIsDisabledThenIssuedAnewOrCancelled() throws Exception {
		KeyStandIn key = KeyStandIn.parse("0000A005 0 170");
		configure(key);
		assertFalse(Arrays.equals(NO_CONFIGURATION, key.getConfigId()));
		assertEquals(s(R.string.issue_key_label), prompt());
		answer("22222222");
		assertConfigured("K0000A005");

		// The second run starts from a new server built from the same data file. startServer also
		// resets the address, account and device id.
		server.stop();
		startServer();
		configure(KeyStandIn.parse("0000A005 0 170"));
		// Cancelling the issue prompt for this returning key ends with the sd_disabled dialog.
		phone.tap("number_cancel_button");
		phone.settle();
		assertShows("dialog: " + s(R.string.sd_disabled));
	}

	@Test
	public void cancelAtInputShowsUserCancelledAndClosesConfigure() {
		configure(KeyStandIn.parse("0000A007 0 170"));
		phone.tap("number_cancel_button");
		phone.settle();
		assertShows("dialog: " + s(R.string.sd_user_cancel));
		// button1 is the dialog's positive button. Closing the dialog must return to the main
		// screen with no worker left running.
		phone.tap("button1");
		phone.settle();
		assertTrue(phone.top() instanceof CyberKeyAndroid);
		assertTrue(workersEnded());

		configure(KeyStandIn.parse("0000A002 0 170"));
		assertEquals(s(R.string.pin_label), prompt());
		// Back at the PIN prompt cancels too, with the same dialog, and the worker ends.
		phone.back();
		phone.settle();
		assertShows("dialog: " + s(R.string.sd_user_cancel));
		assertTrue(workersEnded());
	}

	@Test
	public void failuresShowTheirDialog() throws Exception {
		// The socket on port 0 takes some free port and is closed at once. The address built from
		// it then has nothing listening, which gives the communication error.
		ServerSocket free = new ServerSocket(0);
		String nothingListening = "http://127.0.0.1:" + free.getLocalPort() + "/";
		free.close();
		// Each row is: address, account, key file line, expected dialog text, and the activity on
		// top once the dialog is closed.
		Object[][] failures = {
				{nothingListening, "ACME", "0000A001 0 170", R.string.sd_comm_err, Settings.class},
				{base, "ACME", "0000A00A 0 140", R.string.sd_timeout, CyberKeyAndroid.class},
				{base, "NOPE", "0000A001 0 170", R.string.sd_bad_account, Settings.class},
				{base, "ACME", "0000A004 0 170", R.string.sd_high_bit, CyberKeyAndroid.class},
				{base, "NORTH", "0000A001 0 170", R.string.sd_cn_exists, CyberKeyAndroid.class},
				{base + "wrong/", "ACME", "0000A001 0 170", R.string.sd_400_error, CyberKeyAndroid.class},
				{base, "ACME", "0000A008 0 170 damaged", R.string.sd_bad_data_file, CyberKeyAndroid.class},
				{base, "ACME", "0000A006 0 170", R.string.sd_unhandled, CyberKeyAndroid.class},
				{" ", "ACME", "0000A001 0 170", R.string.sd_comm_err, Settings.class},
		};
		for (int i = 0; i < failures.length; i++) {
			Object[] f = failures[i];
			useServer((String) f[0], (String) f[1]);
			configure(KeyStandIn.parse((String) f[2]));
			assertShows("dialog: " + s((Integer) f[3]));
			// Even rows close the dialog with button1 and odd rows with back, so both ways are
			// tried across the failures.
			if (i % 2 == 0) phone.tap("button1");
			else phone.back();
			phone.settle();
			// Communication and bad-account errors must leave Settings on top. Every other failure
			// returns to the main screen.
			assertEquals(f[4], phone.top().getClass());
		}
		useServer(base, "ACME");
		Phone.bond(Arrays.asList(KeyStandIn.parse("0000A001 0 170")), Collections.<String>emptyList());
		// With Bluetooth switched off, tapping configure shows sd_no_bt.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		phone.open(CyberKeyAndroid.class);
		phone.tap("configure_button");
		phone.settle();
		assertShows("dialog: " + s(R.string.sd_no_bt));
		// With Bluetooth unsupported, Phone.bond finds no adapter and returns early. The run must
		// still show sd_no_bt.
		Phone.setBluetoothSupported(false);
		configure(KeyStandIn.parse("0000A001 0 170"));
		assertShows("dialog: " + s(R.string.sd_no_bt));
	}

	@Test
	public void noKeysBondedOrInReachEndTheRun() {
		// Nothing is bonded here, not even the headset, so the run reports wt_keys_bonded.
		configure();
		assertShows(s(R.string.wt_keys_bonded));
		// A bonded key with the outofreach flag gives wt_no_keys, and the run still reaches
		// wt_done.
		configure(KeyStandIn.parse("0000A009 0 170 outofreach"));
		assertShows(s(R.string.wt_no_keys));
		assertShows(s(R.string.wt_done));
	}

	@Test
	public void leavingConfigureClosesTheKeyConnection() throws Exception {
		KeyStandIn key = KeyStandIn.parse("0000A001 0 170");
		Phone.bond(Arrays.asList(key), Collections.<String>emptyList());
		phone.open(CyberKeyAndroid.class);
		phone.tap("configure_button");
		while (!key.connected) phone.pass();
		// The sleep gives the worker time to get into its talk with the key before back is
		// pressed.
		Thread.sleep(300);
		phone.back();
		phone.pass();
		Thread.sleep(300);
		// The worker is still busy, yet the key's connection is already closed, so leaving the
		// screen closes the connection without waiting for the worker to end.
		assertTrue(Phone.workerBusy());
		assertFalse(key.connected);
		phone.settle();
		assertTrue(phone.screen(), phone.top() instanceof CyberKeyAndroid);
	}
}

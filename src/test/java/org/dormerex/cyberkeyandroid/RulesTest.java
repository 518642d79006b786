/*
 * Plain JUnit tests, without a Robolectric runner, that feed hand-built byte arrays to the
 * parsers. KeyValidator is checked on names built the way KeyStandIn builds them. ConfigInfo and
 * KeyStatus are checked on messages laid out by the helpers config and status. KeyCommFile is
 * checked on packets whose CRC16 is computed in the test.
 */
package org.dormerex.cyberkeyandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.junit.Test;

// The rules that configuring a key rests on: key names, configuration files, key status, packets
public class RulesTest {

	/**
	 * KeyStandIn's constructor builds the name as 16 hex characters: 0x6E, two zero bytes, the
	 * four serial bytes, then their CRC8.
	 */
	private static final String KEY_NAME = new standin.KeyStandIn(0x1234ABCD, 0, 170, false, false).name;

	@Test
	public void keyValidatorAcceptsOnlyNamesWithTheirCrc() {
		assertTrue(new KeyValidator(KEY_NAME).isValidID());
		assertEquals("K1234ABCD", new KeyValidator(KEY_NAME).getKeyName());
		// Replaces the last two hex characters, which are the CRC byte, with 00 or 01, whichever
		// differs from the real one.
		String badCrc = KEY_NAME.substring(0, 14) + (KEY_NAME.endsWith("00") ? "01" : "00");
		assertFalse(new KeyValidator(badCrc).isValidID());
		assertNull(new KeyValidator(badCrc).getKeyName());
		// A name with 7E in place of the leading 6E must be rejected, even though the rest is
		// unchanged.
		assertFalse(new KeyValidator("7E" + KEY_NAME.substring(2)).isValidID());
	}

	private static byte[] config(String name, byte[] pinHash, byte[] tail) {
		// The header holds its own size, a zero int, config id 01020304, the int 2, bytes 0 and 1,
		// one skipped byte at 22, then the name length and the name. For "Carol" the size is 24 +
		// 5 = 29. A PIN adds 0xFF and a 20-byte SHA-1, and the tail follows, so "Carol" with a PIN
		// and 3 tail bytes is 53 bytes.
		int size = 24 + name.length();
		ByteBuffer b = ByteBuffer.allocate(size + (pinHash == null ? 0 : 21) + tail.length);
		b.putInt(size).putInt(0).putInt(0x01020304).putInt(2).put((byte) 0).put((byte) 1).position(23);
		b.put((byte) name.length()).put(name.getBytes());
		if (pinHash != null) b.put((byte) 0xFF).put(pinHash);
		return b.put(tail).array();
	}

	@Test
	public void configInfoReadsHeaderPinAndLeavesTheConfiguration() throws Exception {
		byte[] tail = {7, 8, 9};
		// Util.stringPinToBytes must equal the SHA-1 of the PIN's ASCII bytes.
		byte[] pin = MessageDigest.getInstance("SHA-1").digest("4321".getBytes("US-ASCII"));
		assertArrayEquals(pin, Util.stringPinToBytes("4321"));

		ConfigInfo withPin = new ConfigInfo(null);
		byte[] message = config("Carol", pin, tail);
		withPin.extractExtraInfo(message);
		assertTrue(withPin.pinRequired());
		assertArrayEquals(pin, withPin.getPINBytes());
		assertEquals("Carol", withPin.getKeyName());
		assertTrue(withPin.getDisabledFlag());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, withPin.getConfigIDBytes());
		// Whether or not a PIN block is present, the configuration is exactly the bytes after it,
		// here the tail {7, 8, 9}.
		assertArrayEquals(tail, withPin.extractConfiguration(message));

		ConfigInfo noPin = new ConfigInfo(null);
		message = config("Alice", null, tail);
		noPin.extractExtraInfo(message);
		assertFalse(noPin.pinRequired());
		assertArrayEquals(tail, noPin.extractConfiguration(message));
	}

	private static KeyStatus status(int battery) {
		// An 89-byte status. The serial sits at bytes 3 to 6 and the name at 8 to 23. The config
		// id is stored reversed at 33 to 36, so 4,3,2,1 reads back as 1,2,3,4. The battery byte is
		// at 59.
		byte[] s = new byte[89];
		s[3] = 0x12; s[4] = 0x34; s[5] = (byte) 0xAB; s[6] = (byte) 0xCD;
		System.arraycopy(KEY_NAME.getBytes(), 0, s, 8, 16);
		s[27] = 1; s[28] = 1;
		s[33] = 4; s[34] = 3; s[35] = 2; s[36] = 1;
		s[59] = (byte) battery;
		return new KeyStatus(s);
	}

	@Test
	public void keyStatusReadsIdConfigurationAndBatteryBands() {
		assertEquals("K1234ABCD", status(160).getKeyID());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, status(160).getFileConfigBytes());
		// The battery bands: 147 and below read LOW BATTERY, 148 reads 20%, each step adds 5% up
		// to 163 at 95%, and 164 reads FULL.
		assertEquals("LOW BATTERY", status(100).getVoltage());
		assertEquals("LOW BATTERY", status(147).getVoltage());
		assertEquals("20%", status(148).getVoltage());
		assertEquals("95%", status(163).getVoltage());
		assertEquals("FULL", status(164).getVoltage());
	}

	@Test
	public void keyPacketIsReadOnlyWithItsCrc() throws Exception {
		// A packet from the key: type 0x11, count 1, address 0,0, status 0, payload 42, then the
		// CRC16 of the first 6 bytes, high byte first.
		byte[] packet = {0x11, 1, 0, 0, 0, 42, 0, 0};
		int crc = Util.CRC16(packet, 6);
		packet[6] = (byte) (crc >> 8);
		packet[7] = (byte) crc;
		assertArrayEquals(new byte[] {42}, new KeyCommFile(packet, true).getPayload());
		// Flipping one CRC bit must make the constructor throw VxAbortException.
		packet[7] ^= 1;
		try {
			new KeyCommFile(packet, true);
			fail();
		} catch (VxAbortException expected) {
		}
		// A packet to the key has no status byte, so the payload is at byte 4 and the CRC covers
		// only the first 5 bytes.
		byte[] toKey = {0x10, 1, 0, 0, 42, 0, 0};
		crc = Util.CRC16(toKey, 5);
		toKey[5] = (byte) (crc >> 8);
		toKey[6] = (byte) crc;
		assertArrayEquals(new byte[] {42}, new KeyCommFile(toKey, false).getPayload());
	}
}

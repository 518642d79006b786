/*
 * Stand-in for the access key, the Bluetooth device that this machine lacks (see
 * ../shared/STANDINS.md). It answers the packet framing of KeyTalker and KeyCommFile, keeps its own
 * clock, configuration id, lock list and events, and works out each answer from what it is sent.
 * ShadowKeyDevice connects it to the app's RFCOMM socket.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dormerex.cyberkeyandroid.KeyValidator;
import org.dormerex.cyberkeyandroid.Util;

public class KeyStandIn {

	/** The keys in reach of the phone, by their Bluetooth name. */
	static final Map<String, KeyStandIn> BY_NAME = new ConcurrentHashMap<String, KeyStandIn>();

	public final int serial;
	public final String name;
	private final String keyId;
	private int clockOffset;
	private final int battery;
	private final boolean damagedEvents;
	public final boolean outOfReach;

	private byte[] configId = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
	private int[] locks = new int[0];
	private final List<byte[]> events = new ArrayList<byte[]>();
	private int firstRequested;
	private final ByteArrayOutputStream file = new ByteArrayOutputStream();
	private byte[] result = new byte[0];
	/** True while the app holds a connection to this key. */
	public volatile boolean connected;

	public KeyStandIn(int serial, int clockOffset, int battery, boolean damagedEvents, boolean outOfReach) {
		this.serial = serial;
		this.clockOffset = clockOffset;
		this.battery = battery;
		this.damagedEvents = damagedEvents;
		this.outOfReach = outOfReach;
		byte[] id = ByteBuffer.allocate(8).put((byte) 0x6E).putShort((short) 0).putInt(serial).array();
		id[7] = Util.CRC8(id, 7);
		StringBuilder sb = new StringBuilder();
		for (byte b : id) sb.append(Util.returnHexByte(b));
		name = sb.toString();
		keyId = new KeyValidator(name).getKeyName();
	}

	/** A key file line: serial (8 hex), clock offset in seconds, battery byte, then "damaged" and "outofreach" as wanted. */
	public static KeyStandIn parse(String line) {
		String[] f = line.trim().split("\\s+");
		List<String> flags = Arrays.asList(f).subList(3, f.length);
		return new KeyStandIn((int) Long.parseLong(f[0], 16), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
				flags.contains("damaged"), flags.contains("outofreach"));
	}

	public synchronized byte[] getConfigId() {
		return configId.clone();
	}

	private int clock() {
		return Util.getDormerexTime() + clockOffset;
	}

	private byte[] status() {
		byte[] s = new byte[89];
		s[0] = (byte) 0x6E;
		s[1] = 1;
		ByteBuffer.wrap(s, 3, 4).putInt(serial);
		System.arraycopy(name.getBytes(), 0, s, 8, 16);
		StandInFiles.putClock(s, clock());
		for (int i = 0; i < 4; i++) s[33 + i] = configId[3 - i];
		s[50] = (byte) (configId[0] == (byte) 0xFF ? 0 : 1);
		s[59] = (byte) battery;
		return s;
	}

	private List<byte[]> eventsFrom(int first) {
		List<byte[]> list = new ArrayList<byte[]>();
		for (byte[] e : events) if (StandInFiles.sequence(e) >= first) list.add(e);
		return list;
	}

	private void record(byte kind) {
		events.add(StandInFiles.event(events.size(), clock(), kind));
	}

	/** Acts on a whole file from the app and gives its result. */
	private byte[] act(byte[] f) {
		if (Arrays.equals(f, Util.getStatusCommand())) return status();
		if (f.length == 0) return new byte[0];
		ByteBuffer b = ByteBuffer.wrap(f, 1, f.length - 1);
		switch (f[0]) {
		case StandInFiles.EVENT_REQUEST:
			firstRequested = b.getInt();
			return StandInFiles.events(eventsFrom(firstRequested), damagedEvents);
		case StandInFiles.CLOCK:
			clockOffset = b.getInt() - Util.getDormerexTime();
			record(StandInFiles.CLOCK);
			return new byte[0];
		case StandInFiles.CONFIGURATION:
			// A key whose battery reads LOW BATTERY (147 or less) does not take a configuration
			if (battery > 147) {
				b.get(configId);
				b.get();
				locks = StandInFiles.readLockList(f, 6);
				record(StandInFiles.CONFIGURATION);
			}
			return StandInFiles.events(eventsFrom(firstRequested), damagedEvents);
		case StandInFiles.LOCK_LIST:
			return StandInFiles.lockList(locks);
		default:
			return new byte[0];
		}
	}

	private static byte[] withCrc(ByteBuffer b) {
		int crc = Util.CRC16(b.array(), b.position());
		return b.putShort((short) crc).array();
	}

	/** Answers one packet: a file packet (0x10) or a read request (0x11). */
	synchronized byte[] answer(byte[] p) {
		int n = p[1] & 0xFF;
		int addr = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
		boolean crcGood = (Util.CRC16(p, p.length - 2) & 0xFFFF) == (ByteBuffer.wrap(p).getShort(p.length - 2) & 0xFFFF);
		if (p[0] == 0x10) {
			if (crcGood && n > 0) {
				byte[] data = file.toByteArray();
				file.reset();
				file.write(data, 0, Math.min(addr, data.length));
				file.write(p, 4, n);
			} else if (crcGood) {
				result = act(file.toByteArray());
				file.reset();
			}
			return withCrc(ByteBuffer.allocate(7).put((byte) 0x10).put((byte) 0).put(p, 2, 2).put((byte) (crcGood ? 0 : 1)));
		}
		int count = Math.max(0, Math.min(n, result.length - addr));
		ByteBuffer b = ByteBuffer.allocate(7 + count).put((byte) 0x11).put((byte) count).put(p, 2, 2)
				.put((byte) (crcGood ? 0 : 1));
		return withCrc(b.put(result, Math.min(addr, result.length), count));
	}

	/** Serves one connection until the app closes its end. */
	void serve(final InputStream fromApp, final OutputStream toApp) {
		connected = true;
		System.out.println("(key " + keyId + ": connected)");
		Thread t = new Thread("key " + keyId) {
			public void run() {
				DataInputStream in = new DataInputStream(fromApp);
				try {
					while (true) {
						byte[] head = new byte[2];
						in.readFully(head);
						byte[] p = Arrays.copyOf(head, head[0] == 0x10 ? 6 + (head[1] & 0xFF) : 6);
						in.readFully(p, 2, p.length - 2);
						toApp.write(answer(p));
						toApp.flush();
					}
				} catch (IOException closed) {
					connected = false;
					System.out.println("(key " + keyId + ": connection closed)");
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}

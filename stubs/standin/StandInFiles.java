/*
 * Stand-in support: the own file formats that the key stand-in (KeyStandIn) and the key server
 * stand-in (ServerStandIn) share. One definition for both; see ../shared/STANDINS.md.
 *   event request      'E', first event sequence number (4)
 *   clock correction   'C', time in seconds since 1996 (4)
 *   configuration      'G', configuration id (4), disabled (1), lock list
 *   lock-list request  'L'
 *   lock list          count (2), each lock number (2)
 *   events             count (2), each event: sequence (4), time (4), kind (1); then Util.CRC16 (2)
 */
package standin;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.dormerex.cyberkeyandroid.Util;

public final class StandInFiles {

	public static final byte EVENT_REQUEST = 'E';
	public static final byte CLOCK = 'C';
	public static final byte CONFIGURATION = 'G';
	public static final byte LOCK_LIST = 'L';
	static final int EVENT_SIZE = 9;

	public static byte[] eventRequest(int firstSequence) {
		return ByteBuffer.allocate(5).put(EVENT_REQUEST).putInt(firstSequence).array();
	}

	public static byte[] clockCorrection(int time) {
		return ByteBuffer.allocate(5).put(CLOCK).putInt(time).array();
	}

	public static byte[] configuration(int configId, boolean disabled, int[] locks) {
		byte[] lockList = lockList(locks);
		return ByteBuffer.allocate(6 + lockList.length).put(CONFIGURATION).putInt(configId)
				.put((byte) (disabled ? 1 : 0)).put(lockList).array();
	}

	public static byte[] lockList(int[] locks) {
		ByteBuffer b = ByteBuffer.allocate(2 + 2 * locks.length).putShort((short) locks.length);
		for (int lock : locks) b.putShort((short) lock);
		return b.array();
	}

	public static int[] readLockList(byte[] data, int offset) {
		ByteBuffer b = ByteBuffer.wrap(data, offset, data.length - offset);
		int[] locks = new int[b.getShort() & 0xFFFF];
		for (int i = 0; i < locks.length; i++) locks[i] = b.getShort() & 0xFFFF;
		return locks;
	}

	public static byte[] event(int sequence, int time, byte kind) {
		return ByteBuffer.allocate(EVENT_SIZE).putInt(sequence).putInt(time).put(kind).array();
	}

	public static int sequence(byte[] event) {
		return ByteBuffer.wrap(event).getInt();
	}

	/** The events with their checksum; a damaged key gets the checksum wrong. */
	public static byte[] events(List<byte[]> events, boolean damaged) {
		ByteBuffer b = ByteBuffer.allocate(4 + EVENT_SIZE * events.size()).putShort((short) events.size());
		for (byte[] event : events) b.put(event);
		int crc = Util.CRC16(b.array(), b.position()) ^ (damaged ? 0xFFFF : 0);
		return b.putShort((short) crc).array();
	}

	/** The events, or null when the data is short or its checksum is wrong. */
	public static List<byte[]> readEvents(byte[] data) {
		if (data == null || data.length < 4) return null;
		ByteBuffer b = ByteBuffer.wrap(data);
		int count = b.getShort() & 0xFFFF;
		int end = 2 + EVENT_SIZE * count;
		if (data.length != end + 2 || (Util.CRC16(data, end) & 0xFFFF) != (b.getShort(end) & 0xFFFF)) return null;
		List<byte[]> events = new ArrayList<byte[]>();
		for (int i = 0; i < count; i++) {
			byte[] event = new byte[EVENT_SIZE];
			b.get(event);
			events.add(event);
		}
		return events;
	}

	/** Writes a time (seconds since 1996) into a key status as the key's clock, bytes 24 to 30. */
	public static void putClock(byte[] status, int time) {
		ZonedDateTime t = Instant.ofEpochSecond((long) time + Util.beginTimeSecs).atZone(ZoneOffset.UTC);
		status[24] = (byte) (t.getSecond() * 4);
		status[25] = (byte) t.getMinute();
		status[26] = (byte) t.getHour();
		status[27] = (byte) t.getDayOfMonth();
		status[28] = (byte) t.getMonthValue();
		status[30] = (byte) (t.getYear() - 1996);
	}

	/** The key's clock in a key status, in seconds since 1996. */
	public static int readClock(byte[] status) {
		ZonedDateTime t = ZonedDateTime.of(1996 + (status[30] & 0xFF), status[28], status[27], status[26],
				status[25], (status[24] & 0xFF) / 4, 0, ZoneOffset.UTC);
		return (int) (t.toEpochSecond() - Util.beginTimeSecs);
	}
}

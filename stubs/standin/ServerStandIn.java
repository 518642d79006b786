/*
 * Stand-in for the key server, which this machine lacks (see ../shared/STANDINS.md). It runs by
 * itself on 127.0.0.1 with a data file (catalogs, devices, issue numbers, keys), answers the
 * services/cellnode/*.do requests that ServerTalker sends, works out each answer from the request
 * and its data, and prints one line a request.
 *   java ... standin.ServerStandIn PORT DATAFILE
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dormerex.cyberkeyandroid.Util;

public class ServerStandIn implements HttpHandler {

	/** Who a key or mission is configured for: name, PIN (or null), locks and flags. */
	static class Holder {
		String name;
		String pin;
		int[] locks;
		Set<String> flags = new HashSet<String>();

		Holder(String[] f, int at) {
			name = f[at];
			pin = f[at + 1].equals("-") ? null : f[at + 1];
			locks = Arrays.stream(f[at + 2].split(",")).mapToInt(Integer::parseInt).toArray();
			if (f.length > at + 3) flags.addAll(Arrays.asList(f[at + 3].split(",")));
		}
	}

	/** An error answer: HTTP status and body. */
	static class Refusal extends Exception {
		final int status;

		Refusal(int status, String body) {
			super(body);
			this.status = status;
		}

		Refusal(String token) {
			this(555, token);
		}
	}

	private final Set<String> catalogs = new HashSet<String>();
	private final Map<String, String> devices = new HashMap<String, String>();
	private final Map<String, String[]> issues = new HashMap<String, String[]>();
	private final Map<String, Holder> keys = new HashMap<String, Holder>();
	private final Map<String, Holder> missions = new HashMap<String, Holder>();
	private final Map<String, TreeMap<Integer, byte[]>> events = new HashMap<String, TreeMap<Integer, byte[]>>();
	private int nextConfigId = Util.getDormerexTime();
	private HttpServer http;

	/**
	 * Data file lines: "catalog NAME", "device CELLNODEID CATALOG", "issue NUMBER device CATALOG",
	 * "issue NUMBER person|mission NAME PIN|- LOCKS", "key KEYID NAME PIN|- LOCKS [FLAGS]", with
	 * LOCKS and FLAGS comma-separated; flags: uninitialized, highsecurity, returning, fault.
	 */
	public ServerStandIn(Path data) throws IOException {
		for (String line : Files.readAllLines(data)) {
			String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
			switch (f[0]) {
			case "catalog": catalogs.add(f[1]); break;
			case "device": devices.put(f[1], f[2]); break;
			case "issue": issues.put(f[1], f); break;
			case "key": keys.put(f[1], new Holder(f, 2)); break;
			}
		}
	}

	public static ServerStandIn start(int port, Path data) throws IOException {
		ServerStandIn server = new ServerStandIn(data);
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ServerStandIn server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("key server stand-in on http://127.0.0.1:" + server.port() + "/ with " + args[1]);
	}

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, byte[]> p = new HashMap<String, byte[]>();
		int status = 200;
		byte[] body;
		try {
			if (!x.getRequestMethod().equals("POST") || !path.matches("/services/cellnode/\\w+\\.do"))
				throw new Refusal(400, "no such page: " + path);
			p = parameters(x);
			synchronized (this) {
				body = answer(path.substring(19, path.length() - 3), p);
			}
		} catch (Refusal r) {
			status = r.status;
			body = r.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		StringBuilder log = new StringBuilder(path);
		for (String id : new String[] {"cellNodeID", "catalog", "keySerial", "issueNumber"})
			if (p.containsKey(id)) log.append(' ').append(id).append('=').append(text(p, id));
		log.append(" -> ").append(status).append(' ').append(status == 200 ? describe(body) : new String(body, StandardCharsets.UTF_8));
		System.out.println(log);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String describe(byte[] body) {
		if (body.length == 0) return "empty";
		switch (body[0]) {
		case StandInFiles.CLOCK: return "clock correction";
		case StandInFiles.EVENT_REQUEST: return "event request";
		case StandInFiles.LOCK_LIST: return "lock-list request";
		}
		return body.length == 1 ? "\"" + (char) body[0] + "\"" : "configuration, " + body.length + " bytes";
	}

	private static Map<String, byte[]> parameters(HttpExchange x) throws IOException {
		Map<String, byte[]> p = new HashMap<String, byte[]>();
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		byte[] raw = x.getRequestBody().readAllBytes();
		if (type.startsWith("multipart/form-data")) {
			// each part: headers with its name, a blank line, the value, CRLF; ISO-8859-1 keeps bytes as they are
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
				int end = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(end, 0)));
				if (end >= 0 && name.find())
					p.put(name.group(1), part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		} else {
			for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8").getBytes(StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static String text(Map<String, byte[]> p, String name) {
		return p.containsKey(name) ? new String(p.get(name), StandardCharsets.UTF_8) : null;
	}

	private Holder key(String keyId) throws Refusal {
		Holder h = keyId.startsWith("M") ? missions.get(keyId) : keys.get(keyId);
		if (h == null) throw new Refusal("KEY_DOESNT_EXIST");
		return h;
	}

	private TreeMap<Integer, byte[]> eventsOf(String keyId) {
		return events.computeIfAbsent(keyId, k -> new TreeMap<Integer, byte[]>());
	}

	private void keepEvents(String keyId, byte[] data) throws Refusal {
		List<byte[]> list = StandInFiles.readEvents(data);
		if (list == null) throw new Refusal("BAD_DATA_FILE");
		for (byte[] e : list) eventsOf(keyId).put(StandInFiles.sequence(e), e);
	}

	private byte[] answer(String name, Map<String, byte[]> p) throws Exception {
		String catalog = text(p, "catalog");
		String cellNode = text(p, "cellNodeID");
		String keyId = text(p, "keySerial");
		String[] issue = issues.get(String.valueOf(text(p, "issueNumber")));
		if (catalog == null || !catalogs.contains(catalog)) throw new Refusal("CATALOG_DOESNT_EXIST");
		if (name.equals("issue")) {
			if (issue == null || !issue[2].equals("device") || !"4".equals(text(p, "type")))
				throw new Refusal("UNKNOWN_ISSUE_NUMBER");
			devices.put(cellNode, issue[3]);
			return new byte[0];
		}
		if (!devices.containsKey(cellNode)) throw new Refusal("CELLNODE_DOESNT_EXIST");
		if (!devices.get(cellNode).equals(catalog)) throw new Refusal("CELLNODE_ALREADY_EXISTS");
		switch (name) {
		case "getKeyClockCorrection": {
			byte[] status = p.get("statusData");
			if (status == null || status.length != 89) throw new Refusal("BAD_DATA_FILE");
			int clock;
			try {
				clock = StandInFiles.readClock(status);
			} catch (RuntimeException e) {
				throw new Refusal("BAD_DATA_FILE"); // no date in the clock bytes
			}
			Holder key = key(keyId);
			if (key.flags.contains("uninitialized")) throw new Refusal("KEY_UNINITIALIZED");
			if (key.flags.contains("highsecurity")) throw new Refusal("HIGH_SECURITY_BIT_SET");
			if (Math.abs(clock - Integer.parseInt(text(p, "requestTime"))) <= 60) return new byte[0];
			return StandInFiles.clockCorrection(Util.getDormerexTime());
		}
		case "initializeKey":
			key(keyId).flags.remove("uninitialized");
			return new byte[0];
		case "issueKey": {
			if (issue == null || issue[2].equals("device")) throw new Refusal("UNKNOWN_ISSUE_NUMBER");
			Holder holder = new Holder(issue, 3);
			keys.put(keyId, holder);
			if (issue[2].equals("person")) return "0".getBytes();
			missions.put("M" + issue[1], holder);
			return "1".getBytes();
		}
		case "getEventRequest": {
			key(keyId);
			TreeMap<Integer, byte[]> saved = eventsOf(keyId);
			return StandInFiles.eventRequest(saved.isEmpty() ? 0 : saved.lastKey() + 1);
		}
		case "getKeyConfig":
			return configuration(keyId, p.get("eventData"));
		case "saveKeyEvents":
			keepEvents(keyId, p.get("eventData"));
			return new byte[0];
		case "getLockListBytesRequest":
			key(keyId);
			return new byte[] {StandInFiles.LOCK_LIST};
		default:
			throw new Refusal(400, "no such page: " + name);
		}
	}

	/** Header (size, expiry, configuration id, locks, flags, name), the PIN when there is one, then the key's configuration. */
	private byte[] configuration(String keyId, byte[] eventData) throws Refusal {
		Holder key = key(keyId);
		keepEvents(keyId, eventData);
		if (key.flags.contains("fault")) throw new Refusal("the server failed to build the configuration");
		boolean disabled = key.flags.contains("returning");
		if (disabled) keys.remove(keyId);
		byte[] name = key.name.getBytes(StandardCharsets.US_ASCII);
		int size = 24 + name.length;
		int configId = nextConfigId++;
		byte[] config = StandInFiles.configuration(configId, disabled, key.locks);
		ByteBuffer b = ByteBuffer.allocate(size + (key.pin == null ? 0 : 21) + config.length);
		b.putInt(size).putInt(Util.getDormerexTime() + 30 * 86400).putInt(configId).putInt(key.locks.length);
		b.put((byte) 0).put((byte) (disabled ? 1 : 0)).position(23);
		b.put((byte) name.length).put(name);
		if (key.pin != null)
			b.put((byte) 0xFF).put(Util.stringPinToBytes(key.pin));
		return b.put(config).array();
	}
}

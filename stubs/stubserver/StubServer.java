// Stand-in replacement for the app's server (which can't be had): its HTTP API, uploads, files and socket push.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
	public static final String BASE = "http://127.0.0.1:20080/";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final Store STORE = new Store();
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	private static final AtomicInteger UPLOADS = new AtomicInteger();
	private static final List<Conn> CONNS = new CopyOnWriteArrayList<>();
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stubserver");
		t.setDaemon(true);
		return t;
	});
	private static boolean started;

	/** Binds 127.0.0.1:20080 (HTTP) and 127.0.0.1:20013 (socket) once per JVM; its threads are daemons. */
	public static synchronized void start() {
		if (started) return;
		Exception[] err = new Exception[1];
		CountDownLatch done = new CountDownLatch(1);
		Thread t = new Thread(() -> {
			try {
				InetAddress lo = InetAddress.getByName("127.0.0.1");
				HttpServer http = HttpServer.create(new InetSocketAddress(lo, 20080), 50);
				http.createContext("/", StubServer::http);
				http.setExecutor(POOL);
				ServerSocket ss = new ServerSocket(20013, 50, lo);
				http.start();
				POOL.execute(() -> accept(ss));
			} catch (Exception e) {
				err[0] = e;
			}
			done.countDown();
		});
		t.setDaemon(true);
		t.start();
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (err[0] != null) throw new IllegalStateException("stub server could not start", err[0]);
		started = true;
	}

	/** The last SMS code sent to the mobile (also in System property stub.sms.<mobile>), or null. */
	public static String smsCode(String mobile) {
		return STORE.smsCode(mobile);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server on " + BASE + " and 127.0.0.1:20013");
		Thread.currentThread().join();
	}

	private static void http(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/files/")) {
				byte[] f = FILES.get(path.substring(7));
				String type = URLConnection.guessContentTypeFromName(path);
				send(ex, f == null ? 404 : 200, type == null ? "application/octet-stream" : type, f == null ? new byte[0] : f);
				return;
			}
			String json;
			if (path.equals("/upload")) {
				String name = q.getOrDefault("name", "file").replaceAll("[^A-Za-z0-9._-]", "_");
				String stored = UPLOADS.incrementAndGet() + "_" + name;
				FILES.put(stored, body);
				json = envelope(List.of(Store.m("state", 1, "url", BASE + "files/" + stored)), false);
			} else {
				String p = q.get("params");
				JsonElement e = p == null || p.isEmpty() ? null : JsonParser.parseString(p);
				JsonObject params = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
				synchronized (STORE) {
					json = envelope(STORE.call(String.valueOf(q.get("method")), params, new String(body, StandardCharsets.UTF_8)), false);
				}
			}
			send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 200, "application/json; charset=UTF-8",
						envelope(List.of(Store.fail(String.valueOf(e))), false).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		}
	}

	/**
	 * The reply envelope. For the socket "error" goes last, every "error" inside the data is written
	 * as \u0065rror and non-ASCII as \\uXXXX: SocketClient parses once it has seen "error" and then a "}".
	 */
	static String envelope(List<?> data, boolean socket) {
		String d = GSON.toJson(data);
		if (!socket) {
			Map<String, Object> env = Store.m("verification", true, "total", data.size(), "error", "", "data", data);
			return GSON.toJson(env);
		}
		StringBuilder sb = new StringBuilder();
		for (char c : d.replace("error", "\\u0065rror").toCharArray()) {
			if (c < 128) sb.append(c);
			else sb.append(String.format("\\u%04x", (int) c));
		}
		return "{\"verification\":true,\"total\":" + data.size() + ",\"data\":" + sb + ",\"error\":\"\"}";
	}

	private static void accept(ServerSocket ss) {
		while (true) {
			try {
				Conn c = new Conn(ss.accept());
				CONNS.add(c);
				POOL.execute(c::read);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Pushes the member's pending messages to every open socket of the device the member last logged in with. */
	static void push(int memberId) {
		String sn = STORE.deviceOf(memberId);
		if (sn == null) return;
		for (Conn c : CONNS) {
			if (sn.equals(c.device)) POOL.execute(() -> c.write(null));
		}
	}

	/** One app socket. Writes are spaced out so that SocketClient reads each one on its own. */
	private static class Conn {
		final Socket s;
		volatile String device;
		long last;

		Conn(Socket s) {
			this.s = s;
		}

		void read() {
			try (JsonReader r = new JsonReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
				r.setLenient(true);
				while (true) {
					JsonElement e = JsonParser.parseReader(r);
					if (!e.isJsonObject()) break;
					JsonObject o = e.getAsJsonObject();
					device = Store.str(o, Store.SIGNAL_DEVICE, "");
					String sig = Store.str(o, Store.SIGNAL_SIGNAL, "");
					if ("10".equals(sig)) write("1");
					else if ("1".equals(sig)) write(null);
				}
			} catch (Exception e) {
				// the app closed or dropped the socket
			} finally {
				CONNS.remove(this);
				try {
					s.close();
				} catch (Exception ignored) {
				}
			}
		}

		/** Writes text, or (null) the envelope with what is pending for the device's member. */
		synchronized void write(String text) {
			try {
				long wait = last + 150 - System.currentTimeMillis();
				if (wait > 0) Thread.sleep(wait);
				if (text == null) {
					Integer member = STORE.memberOf(device);
					text = member == null ? envelope(Collections.emptyList(), true) : envelope(STORE.pending(member), true);
				}
				OutputStream o = s.getOutputStream();
				o.write(text.getBytes(StandardCharsets.UTF_8));
				o.flush();
				last = System.currentTimeMillis();
			} catch (Exception e) {
				CONNS.remove(this);
			}
		}
	}
}

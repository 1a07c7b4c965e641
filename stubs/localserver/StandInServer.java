/*
 * Stand-in for the app's three servers (none can be had here), as one small in-process HTTP server,
 * on 127.0.0.1:80 by default, where the names updates.example and registry.example resolve:
 *  - update check, POST /api/updatecheck (devicetype, appname, appversion, token): answers
 *    {"message": {...}} with the message set for the app when appversion is older than its newest
 *    version, else {"message": {}};
 *  - registration, POST /api/register/android-gcm and /api/deregister/android-gcm (regid): keeps
 *    the registered ids;
 *  - manual, GET /manual/: the manifest, one "name version" line per published file, with
 *    Last-Modified and If-Modified-Since honoured; GET /manual/NAME: that file, from the folder given.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInServer {
	private final HttpServer mServer;
	private final File mManualFolder;
	private int mFailures = 0;

	private final Map<String, String> mNewestVersions = new HashMap<String, String>();
	private final Map<String, String> mMessages = new HashMap<String, String>();
	private final List<Map<String, String>> mUpdateChecks = new ArrayList<Map<String, String>>();
	private final Set<String> mRegisteredIds = new LinkedHashSet<String>();
	private final Map<String, String> mManualVersions = new LinkedHashMap<String, String>();
	private long mManifestModified = Instant.now().getEpochSecond();

	public StandInServer(int port, File manualFolder) throws IOException {
		mManualFolder = manualFolder;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, e.toString().getBytes("UTF-8"));
			}
		});
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The next count requests, whatever they ask, are answered with 500. */
	public synchronized void failNext(int count) {
		mFailures = count;
	}

	/** Sets the newest version of an app and the message (a JSON object) for older versions. */
	public synchronized void setApp(String appName, String newestVersion, String messageJson) {
		mNewestVersions.put(appName, newestVersion);
		mMessages.put(appName, messageJson);
	}

	/** The forms posted to the update check, oldest first. */
	public synchronized List<Map<String, String>> updateChecks() {
		return new ArrayList<Map<String, String>>(mUpdateChecks);
	}

	public synchronized Set<String> registeredIds() {
		return Collections.unmodifiableSet(new LinkedHashSet<String>(mRegisteredIds));
	}

	/** Writes a manual file into the folder and lists it in the manifest with its version. */
	public synchronized void publish(String name, String version, byte[] content) throws IOException {
		Files.write(new File(mManualFolder, name).toPath(), content);
		mManualVersions.put(name, version);
		// Last-Modified has whole seconds: each change moves it on by one at least
		mManifestModified = Math.max(Instant.now().getEpochSecond(), mManifestModified + 1);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (mFailures > 0) {
			mFailures--;
			send(exchange, 500, new byte[0]);
		} else if (method.equals("POST") && path.equals("/api/updatecheck")) {
			Map<String, String> form = readForm(exchange);
			mUpdateChecks.add(form);
			String app = form.get("appname");
			String newest = mNewestVersions.get(app);
			String message = "{}";
			if (newest != null && compareVersions(form.get("appversion"), newest) < 0) {
				message = mMessages.get(app);
			}
			send(exchange, 200, ("{\"message\": " + message + "}").getBytes("UTF-8"));
		} else if (method.equals("POST") && path.startsWith("/api/") && path.endsWith("register/android-gcm")) {
			String regId = readForm(exchange).get("regid");
			if (regId == null) {
				send(exchange, 400, new byte[0]);
				return;
			}
			if (path.equals("/api/register/android-gcm")) {
				mRegisteredIds.add(regId);
			} else {
				mRegisteredIds.remove(regId);
			}
			send(exchange, 200, new byte[0]);
		} else if (method.equals("GET") && path.equals("/manual/")) {
			exchange.getResponseHeaders().set("Last-Modified", httpDate(mManifestModified));
			String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			if (since != null && parseHttpDate(since) >= mManifestModified) {
				send(exchange, 304, null);
				return;
			}
			StringBuilder manifest = new StringBuilder();
			for (Map.Entry<String, String> file : mManualVersions.entrySet()) {
				manifest.append(file.getKey()).append(' ').append(file.getValue()).append('\n');
			}
			send(exchange, 200, manifest.toString().getBytes("UTF-8"));
		} else if (method.equals("GET") && path.startsWith("/manual/")) {
			File file = new File(mManualFolder, path.substring("/manual/".length()));
			if (file.isFile() && file.getParentFile().equals(mManualFolder)) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, new byte[0]);
			}
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	/** Compares dotted version numbers part by part; a missing part counts as 0. */
	static int compareVersions(String a, String b) {
		String[] pa = a == null ? new String[0] : a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static String httpDate(long epochSecond) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC));
	}

	private static long parseHttpDate(String date) {
		try {
			return ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
		} catch (RuntimeException e) {
			return 0;
		}
	}
}

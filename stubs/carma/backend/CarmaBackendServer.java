// Stand-in for the Carma backend (a server): a small replacement on the JDK's HTTP server that keeps
// the locations posted to it per user. Start it with main, or from a test with start().
package carma.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarmaBackendServer {

	private static final Pattern LOCATIONS_PATH = Pattern.compile("/carmaapi/v2/users/(\\d+)/locations");

	private final HttpServer server;
	private final Map<Long, List<JSONObject>> locations = new ConcurrentHashMap<Long, List<JSONObject>>();
	private final AtomicInteger requestCount = new AtomicInteger();

	private CarmaBackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requestCount.incrementAndGet();
				try {
					answer(exchange);
				} catch (JSONException e) {
					reply(exchange, 400, "{\"error\":\"bad json\"}");
				}
			}
		});
		server.start();
	}

	/** Starts on 127.0.0.1 with a free port. */
	public static CarmaBackendServer start() throws IOException {
		return new CarmaBackendServer(0);
	}

	/** The apiUrl that points the app at this server. */
	public String getApiUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<JSONObject> getLocations(long userId) {
		List<JSONObject> stored = locations.get(userId);
		return stored == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(stored);
	}

	public int getRequestCount() {
		return requestCount.get();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException, JSONException {
		Matcher path = LOCATIONS_PATH.matcher(exchange.getRequestURI().getPath());
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (!path.matches()) {
			reply(exchange, 404, "{\"error\":\"not found\"}");
		} else if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "{\"error\":\"method not allowed\"}");
		} else if (authorization == null || !authorization.matches("Bearer \\S+")) {
			reply(exchange, 401, "{\"error\":\"unauthorized\"}");
		} else {
			JSONArray posted = new JSONObject(read(exchange.getRequestBody())).getJSONArray("locations");
			List<JSONObject> stored = new ArrayList<JSONObject>();
			for (int i = 0; i < posted.length(); i++) {
				stored.add(posted.getJSONObject(i));
			}
			long userId = Long.parseLong(path.group(1));
			synchronized (locations) {
				List<JSONObject> kept = locations.get(userId);
				if (kept == null) {
					kept = new ArrayList<JSONObject>();
					locations.put(userId, kept);
				}
				kept.addAll(stored);
			}
			reply(exchange, 200, new JSONObject().put("stored", stored.size()).toString());
		}
	}

	private static String read(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = input.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream output = exchange.getResponseBody();
		output.write(body);
		output.close();
	}

	public static void main(String[] args) throws IOException {
		CarmaBackendServer backend = args.length > 0 ? new CarmaBackendServer(Integer.parseInt(args[0])) : start();
		System.out.println("Carma backend replacement listening; apiUrl = " + backend.getApiUrl());
	}
}

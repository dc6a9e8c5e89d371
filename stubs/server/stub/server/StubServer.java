/*
 * Stand-in for the app's own servers, which can't be had: the API server (port 6001) and the file server (port 6002)
 * of the app's *.example hosts, plus the outside services other stand-ins register. One loopback HTTP proxy: the JVM's
 * http.proxyHost/http.proxyPort point at it, requests arrive in absolute form and are routed by host or port and path.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

	/** Answers one request; the Call holds its parameters, uploads and session reader. */
	public interface Handler {
		void handle(Call call) throws IOException;
	}

	private static final class Route {
		final String where;
		final String prefix;
		final Handler handler;

		Route(String where, String prefix, Handler handler) {
			this.where = where;
			this.prefix = prefix;
			this.handler = handler;
		}
	}

	private static final List<Route> routes = new ArrayList<Route>();
	private static HttpServer server;
	private static HttpsTunnel tunnel;
	private static Store store;

	/** The resource groups of the API on 6001: one class each. */
	private static Api[] apis() {
		return new Api[] { new ReaderApi(), new BookApi(), new BookReviewApi(), new GroupApi(), new TopicApi(),
				new ActivityApi(), new DailywordApi(), new TimelineApi(), new MessageApi(), new BaiduApi() };
	}

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			store = Store.load();
			final Map<String, Api.Route> api = new HashMap<String, Api.Route>();
			for (Api a : apis()) {
				a.store = store;
				a.routes(api);
			}
			register("6001", "/", new Handler() {
				public void handle(Call call) throws IOException {
					Api.Route r = api.get(call.path);
					if (r == null) {
						call.send(404, "text/plain", ("no path " + call.path).getBytes(StandardCharsets.UTF_8));
					} else {
						call.sendJson(r.answer(call));
					}
				}
			});
			register("6002", "/", new FileServer(store));
			new OutsideServices(store).register();
			new PushService().register();
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
			server.createContext("/", StubServer::dispatch);
			server.setExecutor(Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			tunnel = new HttpsTunnel(StubServer::dispatch);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static int port() {
		return server.getAddress().getPort();
	}

	/** The port of the https proxy (CONNECT), for https.proxyPort. */
	public static int httpsPort() {
		return tunnel.port();
	}

	/** The PKCS12 keystore holding the certificate the https side shows, for javax.net.ssl.trustStore. */
	public static String trustStore() {
		return tunnel.keystore.getPath();
	}

	public static String trustStorePassword() {
		return HttpsTunnel.PASSWORD;
	}

	public static Store store() {
		return store;
	}

	/**
	 * Adds a handler for requests whose host ends with hostSuffixOrPort, or whose port is it, and whose path starts with
	 * pathPrefix. The longest matching prefix wins; on a tie the one registered first.
	 */
	public static synchronized void register(String hostSuffixOrPort, String pathPrefix, Handler handler) {
		routes.add(new Route(hostSuffixOrPort, pathPrefix, handler));
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		try {
			Call call = new Call(ex, store);
			Route best = null;
			synchronized (StubServer.class) {
				for (Route r : routes) {
					boolean where = r.where.equals(String.valueOf(call.port)) || call.host.endsWith(r.where);
					if (where && call.path.startsWith(r.prefix)
							&& (best == null || r.prefix.length() > best.prefix.length())) {
						best = r;
					}
				}
			}
			if (best == null) {
				call.send(404, "text/plain", ("no service for " + call.uri).getBytes(StandardCharsets.UTF_8));
			} else {
				best.handler.handle(call);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			byte[] b = String.valueOf(t).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, b.length);
			ex.getResponseBody().write(b);
		} finally {
			ex.close();
		}
	}

	/** One request: absolute URI, parameters (query, form or multipart text parts), uploaded files, session reader. */
	public static final class Call {
		public final HttpExchange exchange;
		public final URI uri;
		public final String host;
		public final int port;
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		/** Uploaded files in order: {stored name, content type}. */
		public final List<String[]> files = new ArrayList<String[]>();
		public final byte[] body;
		/** The reader of the request's sid, or null. */
		public final Row reader;

		Call(HttpExchange ex, Store store) throws IOException {
			exchange = ex;
			URI u = ex.getRequestURI();
			if (u.getHost() == null) {
				String h = ex.getRequestHeaders().getFirst("Host");
				u = URI.create("http://" + (h == null ? "localhost" : h) + u);
			}
			uri = u;
			host = u.getHost();
			port = u.getPort() < 0 ? 80 : u.getPort();
			path = u.getRawPath();
			form(u.getRawQuery());
			body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), store);
			} else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				form(new String(body, StandardCharsets.ISO_8859_1));
			}
			reader = store.sessionReader(params.get("sid"));
		}

		/** A parameter, "" when absent. */
		public String p(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}

		private void form(String raw) {
			if (raw == null || raw.isEmpty()) {
				return;
			}
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(decode(k), decode(v));
			}
		}

		/** Percent-decodes a form text whose chars are bytes (ISO-8859-1) or already chars, as UTF-8. */
		private static String decode(String s) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				if (ch == '+') {
					b.write(' ');
				} else if (ch == '%' && i + 2 < s.length()) {
					b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else if (ch < 256) {
					b.write(ch);
				} else {
					b.writeBytes(String.valueOf(ch).getBytes(StandardCharsets.UTF_8));
				}
			}
			return new String(b.toByteArray(), StandardCharsets.UTF_8);
		}

		private void multipart(String boundary, Store store) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				start += 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, delim, headEnd);
				if (headEnd < 0 || next < 0) {
					break;
				}
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int dataStart = headEnd + 4;
				int dataEnd = next - 2;
				byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
				System.arraycopy(body, dataStart, data, 0, data.length);
				String name = headerParam(head, "name");
				String filename = headerParam(head, "filename");
				if (filename == null) {
					params.put(name, new String(data, StandardCharsets.UTF_8));
				} else {
					String ct = "application/octet-stream";
					for (String line : head.split("\r\n")) {
						if (line.toLowerCase().startsWith("content-type:")) {
							ct = line.substring(13).trim();
						}
					}
					files.add(new String[] { store.saveFile(data, ct, filename), ct });
				}
				pos = next;
			}
		}

		private static String headerParam(String head, String key) {
			int i = head.indexOf("; " + key + "=\"");
			if (i < 0) {
				i = head.indexOf(";" + key + "=\"");
				if (i < 0) {
					return null;
				}
				i -= 1;
			}
			int s = i + key.length() + 4;
			return head.substring(s, head.indexOf('"', s));
		}

		/** Stored names of the uploaded files whose type starts with prefix ("image", "audio"), joined by ';', or "null". */
		public String uploaded(String prefix) {
			StringBuilder sb = new StringBuilder();
			for (String[] f : files) {
				if (f[1].startsWith(prefix)) {
					sb.append(sb.length() == 0 ? "" : ";").append(f[0]);
				}
			}
			return sb.length() == 0 ? "null" : sb.toString();
		}

		public void sendJson(String json) throws IOException {
			send(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}

		public void send(int status, String contentType, byte[] data) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		if (from < 0) {
			return -1;
		}
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private StubServer() {
	}
}

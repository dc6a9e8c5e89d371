/*
 * Part of the stand-in for the app's servers (see StubServer): the https side of the proxy. An https request arrives
 * as "CONNECT host:443"; the tunnel answers 200 and relays the bytes to a loopback HttpsServer whose certificate
 * (made here with the JDK's keytool) names the outside hosts; it hands the requests to StubServer's routes.
 */
package stub.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsTunnel {

	public static final String PASSWORD = "standin";
	public static final String HOSTS = "dns:api.map.baidu.com";

	private final ServerSocket proxy;
	private final HttpsServer https;
	public final File keystore;

	HttpsTunnel(com.sun.net.httpserver.HttpHandler handler) throws Exception {
		keystore = File.createTempFile("standin", ".p12");
		keystore.delete();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		// The certificate is self-signed and made fresh in a temporary PKCS12 file on each start.
		// The real hosts present a certificate issued by a public authority, so a client accepts
		// this one only if it has been told to trust the certificate in this keystore.
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
				"-validity", "3650", "-dname", "CN=api.map.baidu.com", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.start();
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket s = proxy.accept();
				daemon(() -> tunnel(s));
			}
		});
	}

	public int port() {
		return proxy.getLocalPort();
	}

	private void tunnel(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				client.close();
				return;
			}
			head.append((char) b);
		}
		OutputStream out = client.getOutputStream();
		if (!head.toString().startsWith("CONNECT ")) {
			out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			client.close();
			return;
		}
		// Every CONNECT is sent to the one loopback HttpsServer, whatever host and port its
		// request line names. A real CONNECT proxy instead opens a connection to the host named in
		// the request.
		Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		daemon(() -> relay(server.getInputStream(), out, client));
		relay(in, server.getOutputStream(), server);
	}

	private static void relay(InputStream in, OutputStream out, Socket toClose) throws IOException {
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				out.flush();
			}
		} finally {
			toClose.close();
		}
	}

	private interface Job {
		void run() throws Exception;
	}

	private static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// the peer closed the connection
			}
		}, "stub-https");
		t.setDaemon(true);
		t.start();
	}
}

package com.norvodor.shuyou.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.model.Group;
import com.norvodor.shuyou.model.ReaderInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * The task layer against an HTTP peer on loopback, reached through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseUiTaskTest {

	private static final String ANSWER = "{\"code\":\"10000\",\"message\":\"ok\",\"result\":{\"Group\":{\"group_id\":\"3\",\"group_name\":\"亲子\"}}}";

	/**
	 * -1 and null mean the callback has not run. The super calls keep the base behaviour, such as
	 * the error toast checked later.
	 */
	public static class TaskUi extends BaseUi {
		int taskId = -1;
		int errorTaskId = -1;
		BaseMessage message;
		boolean onMainThread;

		@Override
		public void onTaskComplete(int taskId, BaseMessage message) {
			super.onTaskComplete(taskId, message);
			this.taskId = taskId;
			this.message = message;
			// The thread is checked inside the callback, because afterwards the test is always on
			// the main thread.
			this.onMainThread = Looper.myLooper() == Looper.getMainLooper();
		}

		@Override
		public void onNetworkError(int taskId) {
			super.onNetworkError(taskId);
			this.errorTaskId = taskId;
		}
	}

	private HttpServer server;
	private String requestLine;
	private String contentType;
	private byte[] requestBody;
	private String oldHost;
	private String oldPort;

	@Before
	public void startPeer() throws IOException {
		oldHost = System.getProperty("http.proxyHost");
		oldPort = System.getProperty("http.proxyPort");
		// Port 0 lets the system pick a free port, which is read back when the proxy port is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Through a proxy the request URI is the whole absolute URL, which the first test
				// compares in full.
				requestLine = exchange.getRequestMethod() + " " + exchange.getRequestURI();
				contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				requestBody = readAll(exchange.getRequestBody());
				byte[] answer = ANSWER.getBytes("UTF-8");
				// The reply's exact length is sent as the content length.
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	@After
	public void stopPeer() {
		server.stop(0);
		restore("http.proxyHost", oldHost);
		restore("http.proxyPort", oldPort);
		// The login flag is static, so leaving it set would carry over into other tests.
		BaseAuth.setLogin(false);
	}

	@Test
	public void formPostArrivesWholeAndAnswerReachesTheScreenOnTheMainThread() throws Exception {
		// With login on, the sid of the ReaderInfo singleton has to travel in the form as
		// sid=s-42.
		ReaderInfo.getInstance().setSid("s-42");
		BaseAuth.setLogin(true);
		TaskUi ui = Robolectric.buildActivity(TaskUi.class).setup().get();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("groupId", "3");
		params.put("type", "名人");

		ui.doTaskAsync(1043, "http://api.bookshelf.example:6001/group/groupView", params);
		waitFor(ui);

		assertEquals("POST http://api.bookshelf.example:6001/group/groupView", requestLine);
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
		// The body is URL-decoded so the Chinese value can be compared as plain text. contains is
		// used because HashMap order is unspecified.
		String form = URLDecoder.decode(new String(requestBody, "UTF-8"), "UTF-8");
		assertTrue(form, form.contains("groupId=3"));
		assertTrue(form, form.contains("type=名人"));
		assertTrue(form, form.contains("sid=s-42"));
		assertEquals(1043, ui.taskId);
		assertTrue(ui.onMainThread);
		assertEquals("10000", ui.message.getCode());
		assertEquals("亲子", ((Group) ui.message.getResult("Group")).getGroup_name());
	}

	@Test
	public void multipartPostCarriesTheFileWhole() throws Exception {
		// Multiplying by 7, an odd number, covers all 256 byte values over the 3000 bytes. Any
		// text conversion of the upload would therefore change it.
		byte[] picture = new byte[3000];
		for (int i = 0; i < picture.length; i++) {
			picture[i] = (byte) (i * 7);
		}
		File file = File.createTempFile("face", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(picture);
		out.close();
		TaskUi ui = Robolectric.buildActivity(TaskUi.class).setup().get();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("groupName", "读书会");
		// The asserted header shows how this key is sent: as a part named "file", with what
		// follows "file-" as the part's Content-Type.
		params.put("file-image/pjpeg", file.getPath());

		ui.doTaskAsync(1117, "http://api.bookshelf.example:6001/group/groupCreate", params);
		waitFor(ui);

		assertTrue(contentType.startsWith("multipart/form-data; boundary="));
		// ISO-8859-1 maps each byte to one char, so the binary part can be compared byte for byte.
		String body = new String(requestBody, "ISO-8859-1");
		String head = "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: image/pjpeg\r\n\r\n";
		// The file bytes must be followed at once by CRLF and the boundary dashes, so nothing was
		// added or cut.
		assertTrue(body.contains(head + new String(picture, "ISO-8859-1") + "\r\n--"));
		assertTrue(new String(requestBody, "UTF-8").contains("name=\"groupName\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n读书会\r\n"));
		assertEquals(1117, ui.taskId);
		file.delete();
	}

	@Test
	public void unreachableServerEndsInNetworkError() throws Exception {
		// A port is bound and then closed, so nothing listens there. Pointing the proxy at it
		// makes the connection fail.
		ServerSocket closed = new ServerSocket(0);
		int deadPort = closed.getLocalPort();
		closed.close();
		System.setProperty("http.proxyPort", Integer.toString(deadPort));
		TaskUi ui = Robolectric.buildActivity(TaskUi.class).setup().get();

		ui.doTaskAsync(1043, "http://api.bookshelf.example:6001/group/groupView", new HashMap<String, String>());
		// waitFor cannot be used here, because it asserts that a message arrived.
		for (int i = 0; i < 500 && ui.errorTaskId == -1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		assertEquals(1043, ui.errorTaskId);
		assertNull(ui.message);
		// The base onNetworkError is expected to show net_error_tip as a toast.
		assertEquals(ui.getString(R.string.net_error_tip), ShadowToast.getTextOfLatestToast());
	}

	private static void waitFor(TaskUi ui) throws InterruptedException {
		// The loop stops on either callback or after about 500 × 20 ms = 10 s.
		for (int i = 0; i < 500 && ui.message == null && ui.errorTaskId == -1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull("no answer reached onTaskComplete", ui.message);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void restore(String key, String value) {
		// System.setProperty rejects a null value, so a property that was unset before is cleared
		// instead.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}

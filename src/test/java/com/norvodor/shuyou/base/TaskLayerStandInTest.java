/*
 * Exercises the task layer against the API brought up by StandIn.start. Every request goes through
 * call, which starts doTaskAsync and polls the main looper for the answer. login posts the
 * credentials and stores the returned ReaderInfo in BaseAuth with the login flag on, so later
 * calls go out as that reader. Turning the flag off again makes the same request answer 10001. The
 * upload test sends a face picture, reads back its stored name, fetches it over HTTP and compares
 * the bytes.
 */
package com.norvodor.shuyou.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.Topic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The task layer against the API stand-in: login, the sid of later requests, uploads served on 6002.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskLayerStandInTest {

	private static final String API = "http://api.bookshelf.example:6001";

	public static class TaskUi extends BaseUi {
		BaseMessage message;

		@Override
		public void onTaskComplete(int taskId, BaseMessage message) {
			super.onTaskComplete(taskId, message);
			this.message = message;
		}
	}

	private TaskUi ui;

	@Before
	public void setUp() {
		StandIn.start();
		// The login flag is static, so it is reset before each test starts.
		BaseAuth.setLogin(false);
		ui = Robolectric.buildActivity(TaskUi.class).setup().get();
	}

	@After
	public void tearDown() {
		BaseAuth.setLogin(false);
	}

	@Test
	public void loginThenRequestsActAsThatReader() throws Exception {
		ReaderInfo reader = login("zhangsan", "123456");
		assertEquals("zhangsan", reader.getUsername());
		assertFalse(reader.getSid().isEmpty());

		BaseMessage mine = call("/topic/createTopicList", "pageId", "1");
		assertEquals("10000", mine.getCode());
		@SuppressWarnings("unchecked")
		ArrayList<Topic> topics = (ArrayList<Topic>) mine.getResultList("Topic");
		assertFalse(topics.isEmpty());
		for (Topic t : topics) {
			// Every topic must belong to the logged-in reader, which shows the request was
			// answered for that reader.
			assertEquals(reader.getReader_id(), t.getReader_id());
		}

		BaseAuth.setLogin(false);
		// The same request, sent after setLogin(false), is answered 10001.
		assertEquals("10001", call("/topic/createTopicList", "pageId", "1").getCode());
	}

	@Test
	public void uploadedFaceIsServedOnTheFilePort() throws Exception {
		ReaderInfo reader = login("reader12", "123456");
		// Multiplying by 31, an odd number, covers every byte value, so any change in transit
		// shows up in the byte compare.
		byte[] picture = new byte[2048];
		for (int i = 0; i < picture.length; i++) {
			picture[i] = (byte) (i * 31);
		}
		File file = File.createTempFile("face", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(picture);
		out.close();

		assertEquals("10000", call("/reader/readerEdit", "file-image/pjpeg", file.getPath()).getCode());
		// The face_image name in readerView is what locates the stored file on the file host.
		ReaderInfo after = (ReaderInfo) call("/reader/readerView", "readerId", reader.getReader_id()).getResult("ReaderInfo");

		InputStream in = new URL("http://media.booknet.example:6002/images/big/reader_face/" + after.getFace_image()).openStream();
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			served.write(buffer, 0, n);
		}
		in.close();
		// The served file must equal the upload byte for byte.
		assertArrayEquals(picture, served.toByteArray());
		file.delete();
	}

	@Test
	public void wrongPasswordAnswers10001WithItsMessage() throws Exception {
		BaseMessage m = call("/reader/readerLogin", "username", "zhangsan", "password", "wrong");
		assertEquals("10001", m.getCode());
		assertEquals("用户名或密码错误", m.getMessage());
	}

	private ReaderInfo login(String username, String password) throws Exception {
		BaseMessage m = call("/reader/readerLogin", "username", username, "password", password);
		assertEquals("10000", m.getCode());
		// The reader is stored before the flag is turned on, and later calls read both.
		BaseAuth.setReader((ReaderInfo) m.getResult("ReaderInfo"));
		BaseAuth.setLogin(true);
		return BaseAuth.getReader();
	}

	private BaseMessage call(String path, String... keyValues) throws InterruptedException {
		HashMap<String, String> params = new HashMap<String, String>();
		// keyValues alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on
		// the missing value.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		// Clearing the previous answer keeps an old message from passing as this call's reply.
		ui.message = null;
		ui.doTaskAsync(1, API + path, params);
		// The loop polls for up to 500 rounds of 20 ms, idling the main looper so the posted
		// callback can run.
		for (int i = 0; i < 500 && ui.message == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull("no answer from " + path, ui.message);
		return ui.message;
	}
}

/*
 * Checks how AppUtil.getMessage turns a JSON answer into a BaseMessage. Code and message are read
 * as strings. Each key under result becomes a model of the same name, or a list of models via
 * getResultList. getResult hands back the raw result JSON as a string, which setResult can later
 * load into a new BaseMessage.
 */
package com.norvodor.shuyou.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvodor.shuyou.model.Book;
import com.norvodor.shuyou.model.Group;
import com.norvodor.shuyou.util.AppUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BaseMessageTest {

	@Test
	public void singleObjectBecomesModelAndJsonNullIsTheStringNull() throws Exception {
		BaseMessage message = AppUtil.getMessage("{\"code\":\"10000\",\"message\":\"ok\",\"result\":{\"Group\":"
				+ "{\"group_id\":\"3\",\"group_name\":\"名人读书会\",\"face_image\":null,\"unknown\":\"x\"}}}");

		assertEquals("10000", message.getCode());
		assertEquals("ok", message.getMessage());
		Group group = (Group) message.getResult("Group");
		assertEquals("3", group.getGroup_id());
		assertEquals("名人读书会", group.getGroup_name());
		// face_image was JSON null in the input, and the model gets the four-letter string, not a
		// Java null. The unknown key is simply dropped.
		assertEquals("null", group.getFace_image());
		// an absent key stays unset
		assertNull(group.getIntroduction());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void listIsFilledByFieldNameAndRawResultRoundTrips() throws Exception {
		BaseMessage message = AppUtil.getMessage("{\"code\":\"10000\",\"message\":\"\",\"result\":{"
				+ "\"Book\":[{\"book_id\":\"1\",\"name\":\"围城\"},{\"book_id\":\"2\",\"name\":\"活着\"}],"
				+ "\"Tag\":\"5\"}}");

		ArrayList<Book> books = (ArrayList<Book>) message.getResultList("Book");
		assertEquals(2, books.size());
		// The "name" key lands in getBook_name, as the next asserts show.
		assertEquals("1", books.get(0).getBookid());
		assertEquals("活着", books.get(1).getBook_name());
		// A plain value such as Tag survives in the raw result string next to the model lists.
		assertEquals("5", new JSONObject(message.getResult()).getString("Tag"));

		// what getResult() hands out is stored and read back later through setResult
		BaseMessage restored = new BaseMessage();
		// Only the result is set on restored, so the lists must be rebuilt from that string alone.
		restored.setResult(message.getResult());
		ArrayList<Book> again = (ArrayList<Book>) restored.getResultList("Book");
		assertEquals(2, again.size());
		assertEquals("2", again.get(1).getBookid());
		assertEquals("围城", again.get(0).getBook_name());
	}

	@Test
	public void failureCodeAndMessageAreDelivered() throws Exception {
		BaseMessage message = AppUtil.getMessage("{\"code\":\"10001\",\"message\":\"用户名或密码错误\",\"result\":{}}");

		assertEquals("10001", message.getCode());
		assertEquals("用户名或密码错误", message.getMessage());
		// A key missing from an empty result gives null, not an exception.
		assertNull(message.getResult("ReaderInfo"));
	}
}

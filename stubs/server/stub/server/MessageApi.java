/*
 * Part of the stand-in for the app's API server (see StubServer): /message/addMessage (reply notices: stored and
 * pushed to the replied reader's device through PushService as a RecentReplyItem's fields)
 * and /story/storyAdd (a story is a timeline item newStory).
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.Map;

public final class MessageApi extends Api {

	protected void routes(Map<String, Route> r) {
		r.put("/message/addMessage", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			Row m = store.add(store.messages, "message_id", new Row("sender_id", c.reader.s("reader_id"), "receiver_id",
					c.p("receiverId"), "type", c.p("type"), "review_id", c.p("reviewId"), "key_id", c.p("keyId"),
					"text_content", c.p("text_content"), "create_time", store.now()));
			Row receiver = store.reader(c.p("receiverId"));
			if (receiver != null) {
				JsonObject reply = new JsonObject();
				reply.addProperty("source_reader_id", m.s("sender_id"));
				reply.addProperty("target_reader_id", m.s("receiver_id"));
				reply.addProperty("type", m.s("type"));
				reply.addProperty("review_id", m.s("review_id"));
				reply.addProperty("key_id", m.s("key_id"));
				reply.addProperty("num", "1");
				reply.addProperty("time", m.s("create_time"));
				reply.addProperty("text_content", m.s("text_content"));
				PushService.send(receiver.s("user_id"), reply.toString());
			}
			return ok("发送成功");
		});
		r.put("/story/storyAdd", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (c.p("textContent").isEmpty() && "null".equals(c.uploaded("image"))) {
				return fail("发表失败");
			}
			store.story(c.reader.s("reader_id"), c.p("textContent"), c.uploaded("image"), c.p("location"));
			return ok("发表成功");
		});
	}
}

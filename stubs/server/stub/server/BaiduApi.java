/*
 * Part of the stand-in for the app's API server (see StubServer): the /baidu paths of the chat, the push ids of a
 * reader and the push tags of the book discussions (members and messages, newest first).
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BaiduApi extends Api {

	protected void routes(Map<String, Route> r) {
		r.put("/baidu/getBaiduId", c -> {
			Row reader = store.reader(c.p("readerId"));
			return reader == null || reader.s("user_id").isEmpty() ? fail("获取账号失败")
					: one("ReaderInfo", store.readerInfo(reader));
		});
		r.put("/baidu/tagMessageList", c -> {
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row m : Store.newest(store.tagMessages)) {
				if (m.is("tag_name", c.p("tagName"))) {
					out.add(obj(m, "tag_name", "text_content", "create_time"));
				}
			}
			return page("TagMessage", out, c);
		});
		r.put("/baidu/addTagMessage", c -> {
			store.add(store.tagMessages, "tag_message_id", new Row("tag_name", c.p("tagName"), "text_content",
					c.p("message"), "reader_id", c.reader == null ? "null" : c.reader.s("reader_id"), "create_time", store.now()));
			return ok("发送成功");
		});
		r.put("/baidu/joinBaiduTag", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			store.tags.add(c.p("tagName") + ">" + c.reader.s("reader_id"));
			return ok("加入成功");
		});
		r.put("/baidu/leaveBaiduTag", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			store.tags.remove(c.p("tagName") + ">" + c.reader.s("reader_id"));
			return ok("已退出");
		});
		r.put("/baidu/baiduTagCount", c -> {
			int n = 0;
			for (String t : store.tags) {
				if (t.startsWith(c.p("tagName") + ">")) {
					n++;
				}
			}
			JsonObject result = new JsonObject();
			result.addProperty("Tag", String.valueOf(n));
			return envelope("10000", "操作成功", result);
		});
	}
}

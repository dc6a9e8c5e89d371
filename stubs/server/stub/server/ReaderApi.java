/*
 * Part of the stand-in for the app's API server (see StubServer): the reader paths (login, profile, edit, follows,
 * search, feedback, level) and the guessed readers of /interest/interestReaderList.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ReaderApi extends Api {

	protected void routes(Map<String, Route> r) {
		r.put("/reader/readerLogin", c -> {
			Row reader = Store.find(store.readers, "username", c.p("username"));
			if (reader == null || !reader.is("password", c.p("password"))) {
				return fail("用户名或密码错误");
			}
			JsonObject o = store.readerInfo(reader);
			o.addProperty("sid", store.newSession(reader));
			return one("ReaderInfo", o);
		});
		r.put("/reader/readerView", c -> {
			Row reader = store.reader(c.p("readerId"));
			return reader == null ? fail("该读者不存在") : one("ReaderInfo", store.readerInfo(reader));
		});
		r.put("/reader/faceImage", c -> {
			Row reader = store.reader(c.p("readerId"));
			return reader == null ? fail("该读者不存在") : one("ReaderInfo", store.readerInfo(reader));
		});
		r.put("/reader/readerEdit", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			String[][] fields = { { "nickname", "nickname" }, { "personalitySign", "personality_sign" },
					{ "sex", "sex" }, { "birthday", "birthday" }, { "interest_type", "interest_type" },
					{ "interestType", "interest_type" } };
			for (String[] f : fields) {
				if (c.params.containsKey(f[0])) {
					c.reader.put(f[1], Store.orNull(c.p(f[0])));
				}
			}
			if (c.params.containsKey("city")) {
				String city = c.p("city");
				c.reader.put("city", city);
				if (!c.reader.s("address").startsWith(city)) {
					c.reader.put("address", city);
				}
			}
			if (!"null".equals(c.uploaded("image"))) {
				c.reader.put("face_image", c.uploaded("image"));
			}
			return ok("修改成功");
		});
		r.put("/reader/isFans", c -> c.reader != null && store.follows.contains(c.reader.s("reader_id") + ">" + c.p("readerId"))
				? ok("已关注") : fail("未关注"));
		r.put("/reader/fansAdd", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (store.reader(c.p("readerId")) == null || c.reader.is("reader_id", c.p("readerId"))) {
				return fail("关注失败");
			}
			return store.follow(c.reader.s("reader_id"), c.p("readerId")) ? ok("关注成功") : fail("您已经关注过了");
		});
		r.put("/reader/fansDel", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			return store.follows.remove(c.reader.s("reader_id") + ">" + c.p("readerId")) ? ok("已取消关注") : fail("您还没有关注");
		});
		r.put("/reader/friendList", c -> page("ReaderInfo", store.readerInfos(follows(c.p("readerId"), true)), c));
		r.put("/reader/fansList", c -> page("ReaderInfo", store.readerInfos(follows(c.p("readerId"), false)), c));
		r.put("/reader/readerSearch", c -> {
			String k = c.p("keyword");
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row reader : store.readers) {
				if (!k.isEmpty() && (reader.s("nickname").contains(k) || reader.s("username").contains(k))) {
					out.add(store.readerInfo(reader));
				}
			}
			return page("ReaderInfo", out, c);
		});
		r.put("/reader/feedback", c -> {
			store.add(store.feedback, "feedback_id", new Row("reader_id", c.reader == null ? "null" : c.reader.s("reader_id"),
					"text_content", c.p("textContent"), "contact", Store.orNull(c.p("contact")), "create_time", store.now()));
			return ok("感谢您的反馈");
		});
		r.put("/reader/addReaderLevel", c -> {
			Row reader = store.reader(c.p("readerId"));
			if (reader == null) {
				return fail("分享失败");
			}
			reader.put("reader_level", String.valueOf(Integer.parseInt(reader.s("reader_level")) + 1));
			return ok("分享成功");
		});
		r.put("/interest/interestReaderList", c -> {
			String me = c.p("readerId");
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row reader : store.readers) {
				String id = reader.s("reader_id");
				if (!id.equals(me) && !store.follows.contains(me + ">" + id)) {
					out.add(store.readerInfo(reader));
				}
			}
			return page("ReaderInfo", out, c);
		});
	}

	/** Whom the reader follows (friends) or who follows the reader (fans), newest first. */
	private List<String> follows(String readerId, boolean friends) {
		List<String> out = new ArrayList<String>();
		for (String f : store.follows) {
			String[] ab = f.split(">");
			if (friends && ab[0].equals(readerId)) {
				out.add(0, ab[1]);
			} else if (!friends && ab[1].equals(readerId)) {
				out.add(0, ab[0]);
			}
		}
		return out;
	}
}

/*
 * Part of the stand-in for the app's API server (see StubServer): the daily words (the newest one for the main page,
 * the paged list with is_collect for the session's reader) and the favourites (type 1 daily word, 2 activity, 3 topic).
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DailywordApi extends Api {

	protected void routes(Map<String, Route> r) {
		r.put("/dailyword/dailyWordShow", c -> store.dailywords.isEmpty() ? fail("没有相关数据")
				: one("Dailyword", dailyword(store.dailywords.get(store.dailywords.size() - 1), c)));
		r.put("/dailyword/dailyWordList", c -> {
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row d : Store.newest(store.dailywords)) {
				out.add(dailyword(d, c));
			}
			return page("Dailyword", out, c);
		});
		r.put("/favorites/favoritesAdd", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (item(c.p("type"), c.p("itemId")) == null) {
				return fail("收藏失败");
			}
			return store.favorite(c.reader.s("reader_id"), c.p("type"), c.p("itemId")) ? ok("收藏成功") : fail("您已经收藏过了");
		});
		r.put("/favorites/favoritesDel", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			return store.favorites.removeIf(f -> f.is("reader_id", c.reader.s("reader_id")) && f.is("type", c.p("type"))
					&& f.is("item_id", c.p("itemId"))) ? ok("已取消收藏") : fail("取消收藏失败");
		});
		r.put("/favorites/favoritesList", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			String type = c.p("type");
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row f : Store.newest(store.favorites)) {
				Row item = item(type, f.s("item_id"));
				if (f.is("reader_id", c.reader.s("reader_id")) && f.is("type", type) && item != null) {
					out.add(type.equals("1") ? dailyword(item, c) : type.equals("2") ? ActivityApi.activity(item)
							: store.topic(item));
				}
			}
			return page("Favorites", out, c);
		});
	}

	private Row item(String type, String id) {
		return type.equals("1") ? Store.find(store.dailywords, "id", id)
				: type.equals("2") ? Store.find(store.activities, "activity_id", id)
				: type.equals("3") ? Store.find(Store.where(store.topics, t -> t.is("root_id", "0")), "topic_id", id) : null;
	}

	private JsonObject dailyword(Row d, StubServer.Call c) {
		JsonObject o = obj(d, "id", "content", "image_name", "is_collect", "author", "bookname");
		o.addProperty("is_collect", c.reader != null && store.isFavorite(c.reader.s("reader_id"), "1", d.s("id")) ? "1" : "0");
		return o;
	}
}

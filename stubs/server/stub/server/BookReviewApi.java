/*
 * Part of the stand-in for the app's API server (see StubServer): the book review paths, spelt as the app spells
 * them (bookReivewReply, bookReivewDelete). A reply keeps its parent's book; private reviews show to their writer only.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BookReviewApi extends Api {

	protected void routes(Map<String, Route> r) {
		r.put("/bookReview/bookReviewList", c -> {
			String me = c.reader == null ? "" : c.reader.s("reader_id");
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row x : Store.newest(store.reviews)) {
				if (x.is("book_id", c.p("bookId")) && (c.p("type").equals("1") ? x.is("reader_id", me)
						: !x.is("is_private", "1") || x.is("reader_id", me))) {
					out.add(review(x));
				}
			}
			return page("Bookreview", out, c);
		});
		r.put("/bookReview/bookReviewCreate", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (store.book(c.p("bookId")) == null) {
				return fail("提交失败");
			}
			store.review(c.reader.s("reader_id"), c.p("bookId"), "0", c.p("textContent"), c.uploaded("image"),
					c.uploaded("audio"), c.p("voiceLength"), c.p("location"), c.p("isPrivate"));
			return ok("发表成功");
		});
		r.put("/bookReview/bookReivewReply", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (Store.find(store.reviews, "review_id", c.p("parentId")) == null) {
				return fail("提交失败");
			}
			store.review(c.reader.s("reader_id"), null, c.p("parentId"), c.p("textContent"), c.uploaded("image"),
					c.uploaded("audio"), c.p("voiceLength"), c.p("location"), c.p("isPrivate"));
			return ok("回复成功");
		});
		r.put("/bookReview/bookReviewPraise", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (Store.find(store.reviews, "review_id", c.p("reviewId")) == null) {
				return fail("操作失败");
			}
			return store.praise("review", c.p("reviewId"), c.reader.s("reader_id")) ? ok("赞成功") : code("13001", "您已经赞过了");
		});
		r.put("/bookReview/bookReivewDelete", c -> {
			Row x = Store.find(store.reviews, "review_id", c.p("reviewId"));
			if (c.reader == null || x == null || !x.is("reader_id", c.reader.s("reader_id"))) {
				return fail("只能删除自己的评论");
			}
			store.reviews.remove(x);
			return ok("删除成功");
		});
		r.put("/bookReview/bookReviewSearch", c -> {
			Row parent = Store.find(store.reviews, "review_id", c.p("reviewId"));
			if (parent == null) {
				return fail("没有相关数据");
			}
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row x : store.reviews) {
				if (x.is("parent_id", c.p("reviewId"))) {
					out.add(review(x));
				}
			}
			out.add(review(parent));
			return all("Bookreview", out);
		});
	}

	private JsonObject review(Row x) {
		JsonObject o = obj(x, "review_id", "book_id", "parent_id", "reader_id", "username", "nickname", "face_image",
				"text_content", "image_content", "voice_content", "voice_length", "location", "create_time",
				"praise_count", "is_private");
		store.joinReader(o, x.s("reader_id"), "nickname", "face_image");
		o.addProperty("username", store.reader(x.s("reader_id")).s("username"));
		o.addProperty("praise_count", String.valueOf(store.praiseCount("review", x.s("review_id"))));
		return o;
	}
}

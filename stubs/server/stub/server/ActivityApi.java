/*
 * Part of the stand-in for the app's API server (see StubServer): the city activities (seeded only) and their reviews;
 * a reply keeps its parent's activity.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ActivityApi extends Api {

	protected void routes(Map<String, Route> r) {
		r.put("/activity/activityList", c -> {
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row a : store.activities) {
				if (!c.p("city").isEmpty() && (a.is("city", c.p("city")) || a.s("address").startsWith(c.p("city")))) {
					out.add(activity(a));
				}
			}
			return page("Activity", out, c);
		});
		r.put("/activity/activityInfo", c -> {
			Row a = Store.find(store.activities, "activity_id", c.p("activityId"));
			return a == null ? fail("该活动不存在") : one("Activity", activity(a));
		});
		r.put("/activity/activityIsCollect", c -> c.reader != null
				&& store.isFavorite(c.reader.s("reader_id"), "2", c.p("activityId")) ? ok("已收藏") : fail("未收藏"));
		r.put("/activity/activityReviewList", c -> {
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row x : Store.newest(store.activityReviews)) {
				if (x.is("activity_id", c.p("activityId"))) {
					out.add(review(x));
				}
			}
			return page("Activityreview", out, c);
		});
		r.put("/activity/activityReviewAdd", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (Store.find(store.activities, "activity_id", c.p("activityId")) == null) {
				return fail("提交失败");
			}
			add(c, c.p("activityId"), "0");
			return ok("发表成功");
		});
		r.put("/activity/activityReviewReply", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			Row parent = Store.find(store.activityReviews, "review_id", c.p("parentId"));
			if (parent == null) {
				return fail("提交失败");
			}
			add(c, parent.s("activity_id"), parent.s("review_id"));
			return ok("回复成功");
		});
		r.put("/activity/activityReviewPraise", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (Store.find(store.activityReviews, "review_id", c.p("activityReviewId")) == null) {
				return fail("操作失败");
			}
			return store.praise("activityreview", c.p("activityReviewId"), c.reader.s("reader_id")) ? ok("赞成功")
					: code("13001", "您已经赞过了");
		});
		r.put("/activity/activityReviewDel", c -> {
			Row x = Store.find(store.activityReviews, "review_id", c.p("activityReviewId"));
			if (c.reader == null || x == null || !x.is("reader_id", c.reader.s("reader_id"))) {
				return fail("只能删除自己的评论");
			}
			store.activityReviews.remove(x);
			return ok("删除成功");
		});
		r.put("/activity/activityReviewSearch", c -> {
			Row parent = Store.find(store.activityReviews, "review_id", c.p("reviewId"));
			if (parent == null) {
				return fail("没有相关数据");
			}
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row x : store.activityReviews) {
				if (x.is("parent_id", c.p("reviewId"))) {
					out.add(review(x));
				}
			}
			out.add(review(parent));
			return all("Activityreview", out);
		});
	}

	private void add(StubServer.Call c, String activityId, String parentId) {
		store.add(store.activityReviews, "review_id", new Row("activity_id", activityId, "parent_id", parentId,
				"reader_id", c.reader.s("reader_id"), "text_content", c.p("textContent"), "image_content",
				c.uploaded("image"), "voice_content", c.uploaded("audio"), "voice_length", Store.digits(c.p("voiceLength")),
				"location", Store.orNull(c.p("location")), "create_time", store.now()));
	}

	public static JsonObject activity(Row a) {
		return obj(a, "activity_id", "title", "image", "begintime", "endtime", "address", "introduce");
	}

	private JsonObject review(Row x) {
		JsonObject o = obj(x, "review_id", "activity_id", "parent_id", "reader_id", "nickname", "face_image",
				"text_content", "image_content", "voice_content", "voice_length", "location", "create_time",
				"praise_count");
		store.joinReader(o, x.s("reader_id"), "nickname", "face_image");
		o.addProperty("praise_count", String.valueOf(store.praiseCount("activityreview", x.s("review_id"))));
		return o;
	}
}

/*
 * Part of the stand-in for the app's API server (see StubServer): the topic paths. A topic is a row with root_id "0";
 * its replies are rows with root_id = the topic and parent_id = the reply they answer ("0" for the topic itself).
 */
package stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class TopicApi extends Api {

	protected void routes(Map<String, Route> r) {
		r.put("/topic/topicCreate", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (store.group(c.p("groupId")) == null || c.p("title").isEmpty()) {
				return fail("发表失败");
			}
			store.topicCreate(c.reader.s("reader_id"), c.p("groupId"), c.p("title"), c.p("textContent"),
					c.uploaded("image"), c.p("location"));
			return ok("发表成功");
		});
		r.put("/topic/topicInfo", c -> {
			Row t = root(c.p("topicId"));
			return t == null ? fail("该话题不存在") : one("Topic", store.topic(t));
		});
		r.put("/topic/groupTopicList", c -> page("Topic", store.topics(Store.newest(Store.where(store.topics,
				t -> t.is("root_id", "0") && t.is("group_id", c.p("groupId"))))), c));
		r.put("/topic/topicReplyList", c -> page("Topic",
				store.topics(Store.where(store.topics, t -> t.is("root_id", c.p("topicId")))), c));
		r.put("/topic/topicReview", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (root(c.p("topicId")) == null) {
				return fail("回复失败");
			}
			store.topicReply(c.reader.s("reader_id"), c.p("topicId"), "0", c.p("textContent"), c.uploaded("image"),
					c.uploaded("audio"), c.p("voice_length"), c.p("location"));
			return ok("回复成功");
		});
		r.put("/topic/topicReply", c -> {
			Row parent = store.topic(c.p("reviewId"));
			if (c.reader == null) {
				return needLogin();
			}
			if (parent == null || parent.is("root_id", "0")) {
				return fail("回复失败");
			}
			store.topicReply(c.reader.s("reader_id"), parent.s("root_id"), parent.s("topic_id"), c.p("textContent"),
					c.uploaded("image"), c.uploaded("audio"), c.p("voice_length"), c.p("location"));
			return ok("回复成功");
		});
		r.put("/topic/topicPraise", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (store.topic(c.p("topicId")) == null) {
				return fail("操作失败");
			}
			return store.praise("topic", c.p("topicId"), c.reader.s("reader_id")) ? ok("赞成功") : code("13001", "您已经赞过了");
		});
		r.put("/topic/topicReplyDel", c -> {
			Row t = store.topic(c.p("topicId"));
			if (c.reader == null || t == null || t.is("root_id", "0") || !t.is("reader_id", c.reader.s("reader_id"))) {
				return fail("只能删除自己的回复");
			}
			store.topics.remove(t);
			return ok("删除成功");
		});
		r.put("/topic/topicIsCollect", c -> c.reader != null && store.isFavorite(c.reader.s("reader_id"), "3", c.p("topicId"))
				? ok("已收藏") : fail("未收藏"));
		r.put("/topic/typeHotTopicList", c -> {
			List<Row> list = Store.where(store.topics, t -> t.is("root_id", "0")
					&& store.group(t.s("group_id")).is("group_type", c.p("type")));
			list.sort(Comparator.comparing((Row t) -> t.s("update_time"))
					.thenComparingInt(t -> Integer.parseInt(t.s("topic_id"))).reversed());
			return page("Topic", store.topics(list), c);
		});
		r.put("/topic/topicSearch", c -> {
			String k = c.p("keyword");
			return page("Topic", store.topics(Store.newest(Store.where(store.topics, t -> t.is("root_id", "0")
					&& !k.isEmpty() && (t.s("title").contains(k) || t.s("text_content").contains(k))))), c);
		});
		r.put("/topic/createTopicList", c -> c.reader == null ? needLogin() : page("Topic",
				store.topics(Store.newest(Store.where(store.topics, t -> t.is("root_id", "0")
						&& t.is("reader_id", c.reader.s("reader_id"))))), c));
		r.put("/topic/replyTopicList", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			String me = c.reader.s("reader_id");
			List<Row> list = new ArrayList<Row>();
			for (Row x : Store.newest(store.topics)) {
				Row t = store.topic(x.s("root_id"));
				if (x.is("reader_id", me) && t != null && !list.contains(t) && !store.hidden.contains(t.s("topic_id") + ">" + me)) {
					list.add(t);
				}
			}
			return page("Topic", store.topics(list), c);
		});
		r.put("/topic/topicDel", c -> {
			Row t = root(c.p("topicId"));
			if (c.reader == null || t == null || !t.is("reader_id", c.reader.s("reader_id"))) {
				return fail("只能删除自己的话题");
			}
			String id = t.s("topic_id");
			store.topics.removeIf(x -> x.is("topic_id", id) || x.is("root_id", id));
			store.favorites.removeIf(f -> f.is("type", "3") && f.is("item_id", id));
			store.timeline.removeIf(x -> x.is("item_type", "newTopic") && x.is("link_id", id));
			return ok("删除成功");
		});
		r.put("/topic/topicHide", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			store.hidden.add(c.p("topicId") + ">" + c.reader.s("reader_id"));
			return ok("操作成功");
		});
		r.put("/topic/topicReviewSearch", c -> {
			Row parent = store.topic(c.p("reviewId"));
			if (parent == null) {
				return fail("没有相关数据");
			}
			List<Row> list = Store.where(store.topics, t -> t.is("parent_id", c.p("reviewId")) && !t.is("root_id", "0"));
			list.add(parent);
			return all("Topic", store.topics(list));
		});
	}

	private Row root(String id) {
		Row t = store.topic(id);
		return t != null && t.is("root_id", "0") ? t : null;
	}
}

/*
 * Part of the stand-in for the app's API server (see StubServer): the timelines. The store records an item for each
 * write the item types name; the friends' timeline is the items of the readers the session's reader follows and its own.
 */
package stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TimelineApi extends Api {

	protected void routes(Map<String, Route> r) {
		r.put("/timeline/timelineList", c -> page("Timeline", store.timelines(Store.newest(
				Store.where(store.timeline, t -> t.is("reader_id", c.p("readerId"))))), c));
		r.put("/timeline/friendTimelineList", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			String me = c.reader.s("reader_id");
			return page("Timeline", store.timelines(Store.newest(Store.where(store.timeline,
					t -> t.is("reader_id", me) || store.follows.contains(me + ">" + t.s("reader_id"))))), c);
		});
		r.put("/timeline/friendTimelineInfo", c -> {
			Row t = Store.find(store.timeline, "timeline_id", c.p("timelineId"));
			return t == null ? fail("该动态不存在") : one("Timeline", store.timeline(t));
		});
		r.put("/timeline/praiseTimeline", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (Store.find(store.timeline, "timeline_id", c.p("timelineId")) == null) {
				return fail("操作失败");
			}
			return store.praise("timeline", c.p("timelineId"), c.reader.s("reader_id")) ? ok("赞成功")
					: code("13001", "您已经赞过了");
		});
		r.put("/timeline/replyTimeline", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (Store.find(store.timeline, "timeline_id", c.p("timelineId")) == null || c.p("replyContent").isEmpty()) {
				return fail("回复失败");
			}
			store.add(store.timelineReplies, "reply_id", new Row("timeline_id", c.p("timelineId"), "reader_id",
					c.reader.s("reader_id"), "reply_content", c.p("replyContent"), "create_time", store.now()));
			return ok("回复成功");
		});
		r.put("/timeline/praiseTimelineReaderList", c -> {
			List<String> ids = new ArrayList<String>(store.praisers("timeline", c.p("timelineId")));
			return page("ReaderInfo", store.readerInfos(ids), c);
		});
	}
}

/*
 * Part of the stand-in for the app's API server (see StubServer): the group paths (create with its quota and unique
 * name, lists by type, hot, search, view, membership, join and leave, members, a reader's groups).
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class GroupApi extends Api {

	/** Groups a reader may lead. */
	public static final int QUOTA = 5;

	protected void routes(Map<String, Route> r) {
		r.put("/group/groupCreate", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			String me = c.reader.s("reader_id");
			int owned = Store.count(store.groups, g -> g.is("ower_reader_id", me));
			if (owned >= QUOTA) {
				return code("13001", "您创建小组数达到上限");
			}
			if (Store.find(store.groups, "group_name", c.p("groupName")) != null) {
				return code("14402", "该组名已经存在");
			}
			if (c.p("groupName").isEmpty() || c.p("groupType").isEmpty()) {
				return fail("创建失败");
			}
			store.groupCreate(me, c.p("groupName"), c.p("groupType"), c.p("introduction"), c.uploaded("image"));
			return ok(String.valueOf(QUOTA - owned - 1));
		});
		r.put("/group/groupList", c -> page("Group",
				store.groups(Store.newest(Store.where(store.groups, g -> g.is("group_type", c.p("type"))))), c));
		r.put("/group/hotGroupList", c -> {
			List<Row> list = Store.where(store.groups, g -> g.is("group_type", c.p("type")));
			list.sort(Comparator.comparingInt((Row g) -> Store.count(store.members, m -> m.is("group_id", g.s("group_id")))).reversed());
			return page("Group", store.groups(list), c);
		});
		r.put("/group/groupSearch", c -> {
			String k = c.p("keyword");
			return page("Group", store.groups(Store.where(store.groups, g -> !k.isEmpty()
					&& (g.s("group_name").contains(k) || g.s("introduction").contains(k)))), c);
		});
		r.put("/group/groupView", c -> {
			Row g = store.group(c.p("groupId"));
			return g == null ? fail("该小组不存在") : one("Group", store.group(g));
		});
		r.put("/group/isInGroup", c -> c.reader != null && store.isMember(c.p("groupId"), c.reader.s("reader_id"))
				? ok("已加入") : fail("请先加入小组"));
		r.put("/group/joinGroup", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (store.group(c.p("groupId")) == null) {
				return fail("该小组不存在");
			}
			return store.join(c.reader.s("reader_id"), c.p("groupId")) ? ok("加入成功") : fail("您已经加入了");
		});
		r.put("/group/leaveGroup", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			return store.members.removeIf(m -> m.is("group_id", c.p("groupId")) && m.is("reader_id", c.reader.s("reader_id")))
					? ok("已退出小组") : fail("您不在这个小组");
		});
		r.put("/group/joinGroupList", c -> {
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row m : Store.newest(store.members)) {
				if (m.is("reader_id", c.p("readerId"))) {
					out.add(store.group(store.group(m.s("group_id"))));
				}
			}
			return page("Group", out, c);
		});
		r.put("/group/groupReaderList", c -> {
			List<String> ids = new ArrayList<String>();
			for (Row m : store.members) {
				if (m.is("group_id", c.p("groupId"))) {
					ids.add(m.s("reader_id"));
				}
			}
			return page("ReaderInfo", store.readerInfos(ids), c);
		});
	}
}

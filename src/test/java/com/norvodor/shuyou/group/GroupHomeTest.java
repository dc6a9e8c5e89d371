/*
 * Walks one reader through a group's home screen from start to finish. It picks a hot group on the
 * 名作 tab that the logged-in reader has not joined and opens its home. It checks the topic list and
 * member count against the stub store. It then checks that creating a topic is refused before
 * joining, and that joining raises the count and puts the group at the top of the reader's groups.
 * It checks that a posted topic comes back through the activity result and heads the list, and
 * that leaving restores the count. Every step reuses the same home activity and the member count
 * taken before joining, so the steps must run in this order.
 */
package com.norvodor.shuyou.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiCreateTopic;
import com.norvodor.shuyou.ui.UiGroupPage;
import com.norvodor.shuyou.ui.UiGroupTopic;
import com.norvodor.shuyou.ui.UiMyGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * Job 4: a group's home: its topics, join (member count, isInGroup, the reader's groups), a new topic, leave.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupHomeTest extends GroupTestBase {

	@Test
	public void showsTopicsJoinsPostsATopicAndLeaves() throws Exception {
		// Every membership check below compares store rows against this reader id.
		final String me = StandIn.login("reader14").getReader_id();
		final UiGroupPage page = openGroupPage();
		final View square = page.getWindow().getDecorView();
		// The fourth slot (index 3) having a name means all four hot group slots of the tab are
		// filled before the loop reads them.
		waitFor(() -> !text(square.findViewWithTag("名作-3"), R.id.hot_group_name).isEmpty());
		View slot = null;
		// The loop has no upper bound: it stops at the first slot whose group the reader has not
		// joined, so such a slot must exist among the filled ones.
		for (int k = 0; slot == null; k++) {
			Row g = Store.find(StubServer.store().groups, "group_name", text(square.findViewWithTag("名作-" + k), R.id.hot_group_name));
			if (!StubServer.store().isMember(g.s("group_id"), me)) {
				slot = square.findViewWithTag("名作-" + k);
			}
		}
		slot.performClick();
		final UiGroupTopic home = next(page, UiGroupTopic.class);
		final String groupId = home.getIntent().getStringExtra("GroupId");
		// Taken before joining, so the join step can expect members + 1 and the leave step members
		// again.
		final int members = Store.count(StubServer.store().members, m -> m.is("group_id", groupId));
		final ListView topics = (ListView) home.findViewById(R.id.group_topic_listview);
		// The button reading 加入小组 shows that the membership answer came back as not a member, so
		// the tap below is a join rather than a leave.
		waitFor(() -> rows(topics) > 0 && text(home.getWindow().getDecorView(), R.id.group_topic_member).equals("成员：" + members)
				&& text(home.getWindow().getDecorView(), R.id.group_join_btn).equals("加入小组"));
		assertTrue(StandIn.answered(home)); // the membership answer writes the layout's own text
		// The first row must be the newest topic with root_id 0 in this group, so replies never
		// head the list.
		assertEquals(Store.newest(Store.where(StubServer.store().topics, t -> t.is("root_id", "0") && t.is("group_id", groupId)))
				.get(0).s("topic_id"), row(topics, 0).get("topic_id"));

		// not yet in: no topic; join
		home.findViewById(R.id.group_create_topic_btn).performClick();
		// Before joining, the create button must show the not-a-member toast.
		assertEquals("您还不在此小组内，请先加入哦~", ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.group_join_btn).performClick();
		waitFor(() -> text(home.getWindow().getDecorView(), R.id.group_topic_member).equals("成员：" + (members + 1)));
		assertEquals("加入小组成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("退出小组", text(home.getWindow().getDecorView(), R.id.group_join_btn));
		assertTrue(StubServer.store().isMember(groupId, me));
		// The groups screen is built directly with this reader's id, and its first row must be the
		// group just joined.
		UiMyGroup mine = Robolectric.buildActivity(UiMyGroup.class, new Intent().putExtra("readerId", me)).setup().get();
		final ListView myGroups = (ListView) mine.findViewById(R.id.shuyou_all_group);
		waitFor(() -> rows(myGroups) > 0);
		assertEquals(groupId, row(myGroups, 0).get("group_id"));

		// a new topic, then the list starts over with it
		home.findViewById(R.id.group_create_topic_btn).performClick();
		// nextForResult passes over plain starts, which have a negative request code, and returns
		// the create screen's start.
		ShadowActivity.IntentForResult create = nextForResult(home);
		assertEquals(UiCreateTopic.class.getName(), create.intent.getComponent().getClassName());
		assertEquals(groupId, create.intent.getStringExtra("groupId"));
		final UiCreateTopic post = Robolectric.buildActivity(UiCreateTopic.class, create.intent).setup().get();
		// The nanoTime suffix keeps the title different on each run, so the later row 0 check
		// cannot match a topic left by an earlier run.
		final String title = "共读新书" + System.nanoTime() % 100000;
		((EditText) post.findViewById(R.id.create_title)).setText(title);
		((EditText) post.findViewById(R.id.comment)).setText("大家一起来读。");
		post.findViewById(R.id.head_button).performClick();
		waitFor(() -> post.isFinishing());
		// The create screen's result code and intent are handed back to home by hand; the home
		// screen's reload after that must put the new title in row 0.
		shadowOf(home).receiveResult(create.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		waitFor(() -> rows(topics) > 0 && title.equals(row(topics, 0).get("title")));

		// leave
		home.findViewById(R.id.group_join_btn).performClick();
		// After leaving, the count returns to the figure taken before joining.
		waitFor(() -> text(home.getWindow().getDecorView(), R.id.group_topic_member).equals("成员：" + members));
		assertEquals("已退出小组！", ShadowToast.getTextOfLatestToast());
		assertEquals("加入小组", text(home.getWindow().getDecorView(), R.id.group_join_btn));
		assertFalse(StubServer.store().isMember(groupId, me));
	}
}

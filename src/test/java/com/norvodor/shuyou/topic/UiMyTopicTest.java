/*
 * Drives the My-topics screen for reader15: eleven created topics and one replied topic are
 * seeded, then the created tab must page ten rows and reach eleven after onLoad. A long press and
 * confirmation must remove a created topic from both the list and the store. On the replied tab,
 * the same gesture must hide a topic from the list and from the replyTopicList endpoint. Every
 * title carries System.nanoTime(), so rows left by other tests never match. createdList finds each
 * tab's ListView by the order of the pager's children.
 */
package com.norvodor.shuyou.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.ui.UiMyTopic;
import com.norvodor.shuyou.util.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import stub.server.Row;
import stub.server.Store;

/** Job 5: my topics from the My tab, created and replied, page by page; delete a created one, hide a replied one. */
@RunWith(RobolectricTestRunner.class)
public class UiMyTopicTest extends TopicTestBase {

	@Test
	public void createdAndRepliedPageByPageDeleteAndHide() throws Exception {
		String me = reader("reader15").s("reader_id");
		String groupId = group(UiTopicReviewTest.GROUP).s("group_id");
		// The nanoTime marker makes the prefix unique, so rowsShowing counts only these rows; the
		// loop produces the titles mark+1 through mark+11.
		String mark = "我的第" + System.nanoTime() + "帖";
		for (int i = 1; i <= 11; i++) {
			store().topicCreate(me, groupId, mark + i, "正文", null, null);
		}
		// topic() creates the topic as reader18, with one reply by reader15, so it belongs only in
		// reader15's replied tab and never in the created tab.
		Row replied = UiTopicReviewTest.topic("回复过的" + System.nanoTime(), null, "reader15", "我来回复");
		StandIn.login("reader15");

		UiMainPage main = Robolectric.buildActivity(UiMainPage.class).setup().get();
		main.findViewById(R.id.tv_main_tab_my).performClick();
		waitFor(() -> main.findViewById(R.id.tv_my_topic) != null);
		main.findViewById(R.id.tv_my_topic).performClick();
		// The tab click may start other screens first, so the loop drains the started-intent queue
		// until it reaches the UiMyTopic intent; if none was started, open ends up null.
		Intent open = shadowOf(main).getNextStartedActivity();
		while (open != null && !open.getComponent().getClassName().equals(UiMyTopic.class.getName())) {
			open = shadowOf(main).getNextStartedActivity();
		}
		UiMyTopic mine = Robolectric.buildActivity(UiMyTopic.class, open).setup().get();
		ListView list = createdList(mine, 0);
		// Eleven topics were seeded but the first page holds ten; onLoad fetches the next page,
		// which brings the eleventh.
		waitFor(() -> rowsShowing(list, mark) == 10);
		mine.onLoad();
		waitFor(() -> rowsShowing(list, mark) == 11);

		// delete the newest created topic by a long press
		int row = rowOf(list, mark + 11);
		// The listener is called directly with no row view, passing the row index as both position
		// and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, rowOf(list, mark + 11));
		// Checks the server record as well as the list row, so a row that is only dropped from the
		// adapter would fail here.
		assertNull(Store.find(store().topics, "title", mark + 11));

		// the replied tab; hide the topic from it
		mine.findViewById(R.id.topic2).performClick();
		// Page 1 is the replied tab, which the pager instantiates only after the topic2 tab is
		// clicked.
		ListView replies = createdList(mine, 1);
		waitFor(() -> rowOf(replies, replied.s("title")) >= 0);
		row = rowOf(replies, replied.s("title"));
		replies.getOnItemLongClickListener().onItemLongClick(replies, null, row, row);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "移除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, rowOf(replies, replied.s("title")));
		// Page 1 of replyTopicList is queried directly, so the hide must be persisted and not just
		// removed from the adapter.
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("pageId", "1");
		assertFalse(AppClient.post(API + "/topic/replyTopicList", p).contains(replied.s("title")));
	}

	@Test
	public void headerRowOpensAndDeletesNothing() throws Exception {
		String me = reader("reader15").s("reader_id");
		String mark = "页头" + System.nanoTime();
		store().topicCreate(me, group(UiTopicReviewTest.GROUP).s("group_id"), mark, "正文", null, null);
		StandIn.login("reader15");
		UiMyTopic mine = Robolectric.buildActivity(UiMyTopic.class).setup().get();
		ListView list = createdList(mine, 0);
		waitFor(() -> rowOf(list, mark) >= 0);
		// Position 0 is passed to both listeners; no dialog may appear and no screen may start, so
		// row 0 must be inert.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(mine).getNextStartedActivity());
	}

	@Test
	public void repliedTabShowsNoCreatedTopicAnsweredLate() throws Exception {
		String me = reader("reader15").s("reader_id");
		String mark = "只是创建" + System.nanoTime();
		for (int i = 1; i <= 11; i++) {
			store().topicCreate(me, group(UiTopicReviewTest.GROUP).s("group_id"), mark + i, "正文", null, null);
		}
		Row replied = UiTopicReviewTest.topic("回复过的" + System.nanoTime(), null, "reader15", "我来回复");
		StandIn.login("reader15");
		UiMyTopic mine = Robolectric.buildActivity(UiMyTopic.class).setup().get();
		waitFor(() -> rowsShowing(createdList(mine, 0), mark) == 10);
		mine.onLoad();
		// The created tab's second page is still in flight here; its late answer must not be
		// appended to the replied tab's list.
		mine.findViewById(R.id.topic2).performClick(); // before the created topics' next page comes back
		ListView replies = createdList(mine, 1);
		waitFor(() -> rowOf(replies, replied.s("title")) >= 0);
		// The sleep and main-looper idle let the pending created-page answer arrive and be
		// delivered before counting, so the zero count is not just a timing accident.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, rowsShowing(replies, mark));
	}

	private static ListView createdList(UiMyTopic mine, int page) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) mine.findViewById(R.id.topicpager);
		// the pager's adapter puts each page it instantiates first among the pager's children (pages 0, 1 in turn)
		return (ListView) pager.getChildAt(pager.getChildCount() - 1 - page).findViewById(R.id.group_topic_list);
	}
}

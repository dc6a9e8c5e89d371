/*
 * Checks the group square across all six type tabs. Each tab must fill 10 hot topics and four hot
 * group slots whose groups are of that tab's type, and its first topic must belong to a group of
 * that type. On the 名人 tab the test then scrolls to the end to load a second page and refreshes
 * back to one page. Finally it checks the intents for opening a hot group, a topic and the full
 * group list of the type.
 */
package com.norvodor.shuyou.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.ui.GroupFragment;
import com.norvodor.shuyou.ui.UiAllGroup;
import com.norvodor.shuyou.ui.UiGroupPage;
import com.norvodor.shuyou.ui.UiGroupTopic;
import com.norvodor.shuyou.ui.UiTopicReview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * Job 1: the group square, six type tabs with four hot groups and the type's hot topics; refresh, more pages; open a
 * group, a topic, all groups of the type.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSquareTest extends GroupTestBase {

	@Test
	public void squareShowsHotGroupsAndTopicsOfEachTypeAndOpensThem() throws Exception {
		UiGroupPage page = openGroupPage();
		String[] types = { "名人", "名作", "同城", "职场", "亲子", "教育" };
		for (int i = 0; i < 6; i++) {
			// Each tab's fragment comes from the pager adapter through tab(), so every tab's list
			// can be read in turn.
			final ListView topics = (ListView) tab(page, i).getView().findViewById(R.id.group_topic_list);
			final String type = types[i];
			// A tab counts as loaded once its list holds 10 rows and its fourth slot, type-3, has
			// a name.
			waitFor(() -> rows(topics) == 10 && !text(page.getWindow().getDecorView().findViewWithTag(type + "-3"),
					R.id.hot_group_name).isEmpty());
			for (int k = 0; k < 4; k++) {
				String name = text(page.getWindow().getDecorView().findViewWithTag(type + "-" + k), R.id.hot_group_name);
				// Each slot's group, found by the name it shows, must have the tab's type as its
				// group_type.
				assertEquals(type, Store.find(StubServer.store().groups, "group_name", name).s("group_type"));
			}
			Row topic = StubServer.store().topic((String) row(topics, 0).get("topic_id"));
			// The first hot topic is traced through its group_id to its group, which must also be
			// of the tab's type.
			assertEquals(type, StubServer.store().group(topic.s("group_id")).s("group_type"));
		}

		// 名人: the reader reaches the bottom, the next page is added; pulled down, the list starts over
		GroupFragment famous = tab(page, 0);
		final ListView topics = (ListView) famous.getView().findViewById(R.id.group_topic_list);
		((AbsListView.OnScrollListener) topics).onScroll(topics, 0, topics.getCount(), topics.getCount());
		((AbsListView.OnScrollListener) topics).onScrollStateChanged(topics, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The two calls above report the last row as visible and then an idle scroll state; more
		// than 10 rows afterwards means a second page was appended.
		waitFor(() -> rows(topics) > 10);
		// A refresh asks for the first page again; idling the main looper for a second lets it run
		// before the list is expected to hold exactly 10 rows again.
		famous.onReflash();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		waitFor(() -> rows(topics) == 10);

		// open a hot group, a topic, all groups of the type
		page.getWindow().getDecorView().findViewWithTag("名人-0").performClick();
		Intent group = shadowOf(page).getNextStartedActivity();
		assertEquals(UiGroupTopic.class.getName(), group.getComponent().getClassName());
		assertEquals(text(page.getWindow().getDecorView().findViewWithTag("名人-0"), R.id.hot_group_name),
				group.getStringExtra("groupName"));
		// The GroupId extra must point to a 名人 group, the type of the tapped slot.
		assertEquals("名人", StubServer.store().group(group.getStringExtra("GroupId")).s("group_type"));

		click(topics, 0);
		Intent topic = shadowOf(page).getNextStartedActivity();
		assertEquals(UiTopicReview.class.getName(), topic.getComponent().getClassName());
		assertEquals(row(topics, 0).get("topic_id"), topic.getStringExtra("topicId"));
		assertEquals(row(topics, 0).get("group_id"), topic.getStringExtra("groupId"));

		// The all-groups link is a view inside the topic list, so it is found through the list
		// itself.
		topics.findViewById(R.id.all_group).performClick();
		UiAllGroup all = next(page, UiAllGroup.class);
		assertEquals("名人全部小组", text(all.getWindow().getDecorView(), R.id.tv_head_bar_title));
		final ListView groups = (ListView) all.findViewById(R.id.shuyou_all_group);
		// Waits for at least five rows, then expects exactly min(count, 10): 7 名人 groups give 7
		// rows and 15 give 10.
		waitFor(() -> rows(groups) >= 5);
		int count = Store.where(StubServer.store().groups, g -> g.is("group_type", "名人")).size();
		assertEquals(Math.min(count, 10), rows(groups));
		click(groups, 0);
		UiGroupTopic home = next(all, UiGroupTopic.class);
		assertEquals(row(groups, 0).get("group_name"), text(home.getWindow().getDecorView(), R.id.tv_head_bar_title));
	}
}

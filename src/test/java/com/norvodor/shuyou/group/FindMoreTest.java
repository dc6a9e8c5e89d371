/*
 * Searches topics and groups from the search screen, which is opened from the square or built on
 * its own. The query is set without submitting, so the search runs as the text changes. Each list
 * is first awaited and then given time to settle, so a second answer would show up before rows are
 * counted. The result counts are checked against the store's own matches, and topics the tests add
 * are removed in finally so the shared store is left as seeded.
 */
package com.norvodor.shuyou.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.SearchView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.ui.UiFindMore;
import com.norvodor.shuyou.ui.UiGroupPage;
import com.norvodor.shuyou.ui.UiGroupTopic;
import com.norvodor.shuyou.ui.UiTopicReview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * Job 2: search topics or groups by keyword; opened from the square's search icon the screen starts on the tab its
 * caller asks for ("launch index" 1, the topics).
 */
@RunWith(RobolectricTestRunner.class)
public class FindMoreTest extends GroupTestBase {

	@Test
	public void startsOnTheTopicTabAndFindsTopicsThenGroups() throws Exception {
		UiGroupPage page = openGroupPage();
		page.findViewById(R.id.img_head_bar_1).performClick();
		UiFindMore find = next(page, UiFindMore.class);
		SearchView search = (SearchView) find.findViewById(R.id.search_view);
		// Opened from the square's search icon, the screen starts on pager item 1, the topics tab.
		assertEquals(1, ((ViewPager) find.findViewById(R.id.vpager)).getCurrentItem());
		assertEquals("话题关键字", search.getQueryHint().toString());

		search.setQuery("报到", false);
		final ListView topics = (ListView) find.findViewById(R.id.topic_list);
		waitFor(() -> rows(topics) > 0);
		// Settling after the first rows appear lets any later answer land before the count below.
		settle();
		int found = Store.where(StubServer.store().topics, t -> t.is("root_id", "0")
				&& (t.s("title").contains("报到") || t.s("text_content").contains("报到"))).size();
		// Only top-level topics are searched, matched on title or text, and the first answer holds
		// at most one page of ten.
		assertEquals(Math.min(found, 10), rows(topics));
		for (int i = 0; i < rows(topics); i++) {
			HashMap<String, Object> row = row(topics, i);
			assertTrue(((String) row.get("title")).contains("报到") || ((String) row.get("text_content")).contains("报到"));
		}
		click(topics, 0);
		Intent topic = shadowOf(find).getNextStartedActivity();
		assertEquals(UiTopicReview.class.getName(), topic.getComponent().getClassName());
		assertEquals(row(topics, 0).get("topic_id"), topic.getStringExtra("topicId"));

		// Switching to the groups tab changes the hint, and the next query searches groups.
		find.findViewById(R.id.text1).performClick();
		assertEquals("小组关键字", search.getQueryHint().toString());
		search.setQuery("红楼", false);
		final ListView groups = (ListView) find.findViewById(R.id.shuyou_all_group);
		waitFor(() -> rows(groups) > 0);
		settle();
		assertEquals(Store.where(StubServer.store().groups, g -> g.s("group_name").contains("红楼")
				|| g.s("introduction").contains("红楼")).size(), rows(groups));
		assertTrue(((String) row(groups, 0).get("group_name")).contains("红楼"));
		click(groups, 0);
		UiGroupTopic home = next(find, UiGroupTopic.class);
		assertEquals(row(groups, 0).get("group_name"), text(home.getWindow().getDecorView(), R.id.tv_head_bar_title));
	}

	@Test
	public void typedKeywordShowsItsOwnGroupsOnce() throws Exception {
		UiFindMore find = Robolectric.buildActivity(UiFindMore.class).setup().get();
		SearchView search = (SearchView) find.findViewById(R.id.search_view);
		// The first, shorter keyword is replaced before its answer counts; submitting the second
		// one must not list its groups twice or mix in the first keyword's results.
		search.setQuery("红", false);
		search.setQuery("红楼", true);
		final ListView groups = (ListView) find.findViewById(R.id.shuyou_all_group);
		waitFor(() -> rows(groups) > 0);
		settle();
		assertEquals(Store.where(StubServer.store().groups, g -> g.s("group_name").contains("红楼")
				|| g.s("introduction").contains("红楼")).size(), rows(groups));
	}

	@Test
	public void moreOnTheOtherTabAddsNothingOfTheLastSearch() throws Exception {
		// The time-based mark makes these eleven topics the only matches, one more than a page.
		String mark = "共读" + System.nanoTime();
		Row group = StubServer.store().groups.get(0);
		for (int i = 0; i < 11; i++) {
			StubServer.store().topicCreate(group.s("ower_reader_id"), group.s("group_id"), mark + i, "正文", null, null);
		}
		try {
			UiFindMore find = Robolectric.buildActivity(UiFindMore.class).setup().get();
			((SearchView) find.findViewById(R.id.search_view)).setQuery(mark, false);
			settle();
			// Leaving the topics tab and then asking for more must not add the last search's next
			// page to the topic list.
			find.findViewById(R.id.text2).performClick();
			find.onLoad();
			settle();
			assertEquals(0, rows((ListView) find.findViewById(R.id.topic_list)));
		} finally {
			StubServer.store().topics.removeIf(t -> t.s("title").startsWith(mark));
			// Creating a topic also adds a timeline entry named after its title, so both are
			// removed.
			StubServer.store().timeline.removeIf(t -> t.s("link_name").startsWith(mark));
		}
	}
}

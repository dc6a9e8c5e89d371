/*
 * Seeds a reader's favourites through the app's own client, then walks the three tabs of the
 * favourites screen. The checks cover paging, opening entries, and entries dropping out when they
 * are uncollected. The favourite types used are "1" for digests, "3" for topics and "2" for
 * activities, and collect must run after login so the post is made as that reader. The list counts
 * include one row before and one after the entries, and those outer rows open nothing. The second
 * test switches tabs before the first tab's answer arrives, to check that the late answer lands
 * nowhere else.
 */
package com.norvodor.shuyou.digest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.activity.ScreenTest;
import com.norvodor.shuyou.ui.UiActivity;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.ui.UiMyFavourite;
import com.norvodor.shuyou.ui.UiTopicReview;
import com.norvodor.shuyou.util.AppClient;
import com.norvodor.shuyou.widget.ReFlashListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * Issue 14, job 2: the reader's favourite digests, topics and activities in three tabs, page by page, pull to
 * refresh; a topic or an activity opens; what was uncollected elsewhere is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class UiMyFavouriteTest extends ScreenTest {

	@Test
	public void listsTheThreeKindsOfFavouritesAndOpensThem() throws Exception {
		String me = StandIn.login("reader09").getReader_id();
		Store store = StubServer.store();
		// collected elsewhere: 11 digests, a topic and an activity
		for (int id = 1; id <= 11; id++) {
			collect("1", String.valueOf(id));
		}
		Row topic = Store.where(store.topics, t -> t.is("root_id", "0")).get(0);
		collect("3", topic.s("topic_id"));
		collect("2", "3");

		UiMainPage main = mainPage();
		final UiMyFavourite favourites = open(main, main.findViewById(R.id.tv_my_favourite), UiMyFavourite.class);
		final ListView digests = (ListView) favourites.findViewById(R.id.good_digest_listview);
		// The first page shows ten of the eleven digests between the two outer rows.
		assertTrue(waitFor(() -> digests.getAdapter().getCount() == 1 + 10 + 1));
		// Row 1 is the first entry, the digest with id 11, so the most recently collected comes
		// first.
		assertEquals("\t\t " + Store.find(store.dailywords, "id", "11").s("content"),
				((TextView) row(digests, 1).findViewById(R.id.gooddigest_text)).getText().toString());
		scrollToEnd(digests);
		assertTrue(waitFor(() -> digests.getAdapter().getCount() == 1 + 11 + 1));
		// uncollect one here
		row(digests, 1).findViewById(R.id.gooddigest_collection).performClick();
		// Uncollecting from this list removes the row at once, and the store drops the favourite
		// too.
		assertTrue(waitFor(() -> digests.getAdapter().getCount() == 1 + 10 + 1));
		assertFalse(store.isFavorite(me, "1", "11"));

		// topics tab: the topic opens
		favourites.findViewById(R.id.topic).performClick();
		final ListView topics = (ListView) favourites.findViewById(R.id.group_topic_list);
		assertTrue(waitFor(() -> topics.getAdapter().getCount() == 1 + 1 + 1));
		assertEquals(topic.s("title"), ((TextView) row(topics, 1).findViewById(R.id.topic_name)).getText().toString());
		// Row 0 is the leading row rather than a topic, so clicking it starts nothing.
		topics.performItemClick(row(topics, 0), 0, 0);
		assertNull(shadowOf(favourites).getNextStartedActivity());
		// Row 1 is the one collected topic, and it opens its review screen with its topic and
		// group ids.
		topics.performItemClick(row(topics, 1), 1, 1);
		Intent open = shadowOf(favourites).getNextStartedActivity();
		assertEquals(UiTopicReview.class.getName(), open.getComponent().getClassName());
		assertEquals(topic.s("topic_id"), open.getStringExtra("topicId"));
		assertEquals(topic.s("group_id"), open.getStringExtra("groupId"));

		// activities tab: the activity opens, is uncollected there, and is gone after a pull
		favourites.findViewById(R.id.activity).performClick();
		final ReFlashListView activities = (ReFlashListView) favourites.findViewById(R.id.activity_list);
		assertTrue(waitFor(() -> activities.getAdapter().getCount() == 1 + 1 + 1));
		activities.performItemClick(row(activities, 0), 0, 0);
		assertNull(shadowOf(favourites).getNextStartedActivity());
		activities.performItemClick(row(activities, 1), 1, 1);
		// The opened activity shows itself as collected, and uncollecting it there is reflected in
		// this list only after a refresh.
		UiActivity activity = next(favourites, UiActivity.class);
		final TextView collect = (TextView) activity.findViewById(R.id.activity_info_collect);
		assertTrue(waitFor(() -> "取消收藏".equals(collect.getText().toString())));
		activity.findViewById(R.id.activity_collect).performClick();
		assertTrue(waitFor(() -> "收藏".equals(collect.getText().toString())));
		// A down, two moves and an up within 150 ms drag the list down by 590 pixels from near its
		// top, which makes it refresh.
		long t = SystemClock.uptimeMillis();
		activities.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		activities.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		activities.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		activities.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
		// After the refresh no activities remain, leaving only the two outer rows.
		assertTrue(waitFor(() -> activities.getAdapter().getCount() == 1 + 0 + 1));
	}

	/** The reader switches to the topics tab before the digests are in: the topics tab lists its topic only. */
	@Test
	public void theTabLeftBeforeItsAnswerAddsNothingToTheNextOne() throws Exception {
		StandIn.login("reader11");
		Store store = StubServer.store();
		// Index 1 picks a top-level topic different from the first test's, so its title tells the
		// lists apart.
		Row topic = Store.where(store.topics, t -> t.is("root_id", "0")).get(1);
		collect("1", "2");
		collect("3", topic.s("topic_id"));

		UiMainPage main = mainPage();
		main.findViewById(R.id.tv_my_favourite).performClick();
		// Only create is run at first, so the tab is switched before the screen starts and before
		// the digests answer arrives.
		ActivityController<UiMyFavourite> screen = Robolectric.buildActivity(UiMyFavourite.class,
				shadowOf(main).getNextStartedActivity()).create();
		final UiMyFavourite favourites = screen.get();
		favourites.findViewById(R.id.topic).performClick();
		screen.start().resume().visible();
		final ListView topics = (ListView) favourites.findViewById(R.id.group_topic_list);
		// At least three are awaited, then exactly three are checked once every answer has been
		// handled, so a late digest answer would show up as extra rows.
		assertTrue(waitFor(() -> topics.getAdapter().getCount() >= 1 + 1 + 1));
		assertTrue(StandIn.answered(favourites));
		assertEquals(1 + 1 + 1, topics.getAdapter().getCount());
		assertEquals(topic.s("title"), ((TextView) row(topics, 1).findViewById(R.id.topic_name)).getText().toString());
	}

	private static void collect(String type, String itemId) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("itemId", itemId);
		// The post uses the app's client so it carries the logged-in reader, just as the screen's
		// own requests would.
		AppClient.post("http://www.server.example:6001/favorites/favoritesAdd", params);
	}
}

/*
 * Checks the friends' timeline against the order circle() builds from the store: a first page of
 * ten newest items, up to ten more after scrolling to the end, and the screens opened by book,
 * topic, group, picture and reader taps. A story added to the store rises to the top after a pull.
 * The other tests cover a refresh with nothing new, a key the screen passes on, and voice clip
 * playback timed by ShadowMediaPlayer. Every screen a tap starts is checked through started() and
 * its intent extras.
 */
package com.norvodor.shuyou.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiBookInfoComment;
import com.norvodor.shuyou.ui.UiFriendsTimeline;
import com.norvodor.shuyou.ui.UiGroupTopic;
import com.norvodor.shuyou.ui.UiImage;
import com.norvodor.shuyou.ui.UiReaderInfo;
import com.norvodor.shuyou.ui.UiTopicReview;
import com.norvodor.shuyou.widget.ReFlashListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.server.Row;

/**
 * Job 1 of the circle: the friends' timeline page by page, pull to refresh, each item opening what it links.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTimelineTest extends CircleTestBase {

	@Test
	public void followedReadersItemsPageByPageRefreshAndLinks() throws Exception {
		UiFriendsTimeline tl = openTimeline("zhangsan"); // follows lisi and wangwu
		ReFlashListView list = list(tl);
		List<Row> circle = circle(readerId("zhangsan"));
		// More than ten items are needed for a second page to exist.
		assertTrue(circle.size() > 10);
		assertTrue(waitFor(() -> items(list) == 10));
		for (int i = 0; i < 10; i++) {
			assertEquals(circle.get(i).s("timeline_id"), item(list, i).get("timeline_id"));
		}
		scrollToEnd(list);
		assertTrue(waitFor(() -> items(list) == Math.min(20, circle.size())));

		// a book, a topic and a group item open the book, the topic and the group
		int book = first(list, "addReadBook", "addReadingBook", "addToreadBook", "addChildBook", "recommendBook",
				"newBookReview");
		row(list, book).findViewById(R.id.line_lay_link_info).performClick();
		Intent i = started(tl, UiBookInfoComment.class);
		assertEquals(item(list, book).get("link_id"), i.getStringExtra("keyword"));
		int topic = first(list, "newTopic");
		row(list, topic).findViewById(R.id.line_lay_link_info).performClick();
		i = started(tl, UiTopicReview.class);
		assertEquals(item(list, topic).get("link_id"), i.getStringExtra("topicId"));
		assertEquals(item(list, topic).get("link_ext2"), i.getStringExtra("groupId"));
		int group = first(list, "joinGroup");
		row(list, group).findViewById(R.id.line_lay_link_info).performClick();
		assertEquals(item(list, group).get("link_id"), started(tl, UiGroupTopic.class).getStringExtra("GroupId"));

		// lisi tells a story with a picture; a pull brings it to the top, its picture and its teller open
		Row story = store().story(readerId("lisi"), "窗外下雪了", store().images.iterator().next(), null);
		pull(list);
		assertTrue(waitFor(() -> story.s("timeline_id").equals(item(list, 0).get("timeline_id"))));
		// Still ten items after the pull: the refresh replaces the loaded twenty with the newest
		// page.
		assertEquals(10, items(list));
		View top = row(list, 0);
		assertEquals("发表了一个故事", ((TextView) top.findViewById(R.id.tv_action_describle)).getText().toString());
		assertEquals("李四", ((TextView) top.findViewById(R.id.tv_reader_nick)).getText().toString());
		top.findViewById(R.id.image1).performClick();
		i = started(tl, UiImage.class);
		// The viewer gets the story's one image name and the address of the large story pictures.
		assertArrayEquals(new String[] { story.s("item_image_content") }, i.getStringArrayExtra("images"));
		assertEquals("http://www.bookapp.example:6002/images/big/story/", i.getStringExtra("url"));
		top.findViewById(R.id.img_reader).performClick();
		assertEquals(readerId("lisi"), started(tl, UiReaderInfo.class).getStringExtra("readerid"));
	}

	@Test
	public void aRefreshWithNothingNewKeepsTheNextPageAndOtherKeysGoToTheSystem() throws Exception {
		UiFriendsTimeline tl = openTimeline("zhangsan");
		ReFlashListView list = list(tl);
		List<Row> circle = circle(readerId("zhangsan"));
		assertTrue(waitFor(() -> items(list) == 10));
		pull(list);
		// With nothing new there is no change to wait for, so the looper just runs 1.1 s. The
		// count stays ten, and scrolling still brings the next page, so the empty refresh left
		// paging intact.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(StandIn.answered(tl));
		assertEquals(10, items(list));
		scrollToEnd(list);
		assertTrue(waitFor(() -> items(list) == Math.min(20, circle.size())));
		assertEquals(circle.get(0).s("timeline_id"), item(list, 0).get("timeline_id"));

		// Volume up returns false from dispatchKeyEvent, so the screen leaves it to the system.
		assertFalse(tl.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void aVoiceClipLoadsOffTheTapAndEachPlayerIsLetGo() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player the code creates is recorded. Each clip lasts 1000 ms and takes 3000 ms to
		// prepare.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 3000)); // 1 s, 3 s to load
		Row book = store().books.get(0);
		// A review with the voice file "read.amr" by a followed reader. It is the newest item, so
		// it is row 0.
		store().timelineItem(readerId("lisi"), "newBookReview", "听我读一段", null, "read.amr", book.s("book_id"),
				book.s("name"), book.s("cover_image"), book.s("author"), null, null, "1");
		UiFriendsTimeline tl = openTimeline("zhangsan");
		ReFlashListView list = list(tl);
		assertTrue(waitFor(() -> items(list) > 0 && "听我读一段".equals(item(list, 0).get("item_text_content"))));
		View play = row(list, 0).findViewById(R.id.item_voice_display_voice_play);

		// the tap doesn't wait for the clip to load; it plays once loaded, to its end
		long t = SystemClock.uptimeMillis();
		play.performClick();
		// The click returns well within the 3 s load, so loading does not block the tap.
		assertTrue(SystemClock.uptimeMillis() - t < 3000);
		assertTrue(waitFor(() -> players.get(0).isPlaying()));
		// Playback starts once prepared and stops at the end of the 1 s clip.
		assertTrue(waitFor(() -> !players.get(0).isPlaying()));

		// played again: the first player is let go
		play.performClick();
		assertEquals(2, players.size());
		// The second tap creates a second player, and the first one is in the END state, released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}
}

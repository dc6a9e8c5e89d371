/*
 * Covers the topic screen: reading a topic with pictures, a voice and paged replies, praising only
 * once, collecting and uncollecting, and deleting one's own reply. It also covers the member-only
 * guards and the release of an earlier media player. The static helpers are shared with the other
 * topic tests. topic() seeds a reader18 topic in GROUP with ordered replies. openTopicController
 * reaches the screen through the group's home and waits for the title and replies. row() renders
 * one reply through the adapter, and member() joins or leaves GROUP through the server API.
 * openTopic only returns once at least one reply containing "楼层" shows, so every topic opened this
 * way needs such a reply.
 */
package com.norvodor.shuyou.topic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.ui.UiGroupTopic;
import com.norvodor.shuyou.ui.UiImage;
import com.norvodor.shuyou.ui.UiReaderInfo;
import com.norvodor.shuyou.ui.UiTopicReview;
import com.norvodor.shuyou.util.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import stub.server.Row;
import stub.server.Store;

/** Jobs 2 and 3: read a topic and its replies; praise once, collect, delete one's own reply; members only. */
@RunWith(RobolectricTestRunner.class)
public class UiTopicReviewTest extends TopicTestBase {

	/**
	 * group(GROUP) looks this name up to get the group_id used by topic() and member().
	 */
	static final String GROUP = "阅读推广人";

	/** A topic of reader18 in the area's group, with the given replies (reader, text) in order. */
	static Row topic(String title, String images, String... replies) {
		Row t = store().topicCreate(reader("reader18").s("reader_id"), group(GROUP).s("group_id"), title,
				"话题正文", images, "北京市");
		// Replies come as reader/text pairs. The bound i + 1 < length drops an unpaired last
		// entry, so ("reader17", "楼层1") gives one reply and no arguments give none.
		for (int i = 0; i + 1 < replies.length; i += 2) {
			// A parent id of "0" makes each row a reply on the topic itself, added in argument
			// order.
			store().topicReply(reader(replies[i]).s("reader_id"), t.s("topic_id"), "0", replies[i + 1], null, null,
					"0", null);
		}
		return t;
	}

	/** The topic as the reader opens it: the group's home, then the topic's row. */
	static UiTopicReview openTopic(Row t) throws Exception {
		return openTopicController(t).get();
	}

	static ActivityController<UiTopicReview> openTopicController(Row t) throws Exception {
		UiGroupTopic home = openGroup(group(GROUP));
		ListView list = topicList(home);
		waitFor(() -> rowOf(list, t.s("title")) >= 0);
		int row = rowOf(list, t.s("title"));
		// performItemClick passes the row index as both position and id, as a tap on the list
		// would.
		list.performItemClick(null, row, row);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(UiTopicReview.class.getName(), open.getComponent().getClassName());
		// The screen is built from exactly this intent, so its topicId extra is checked first.
		assertEquals(t.s("topic_id"), open.getStringExtra("topicId"));
		ActivityController<UiTopicReview> controller = Robolectric.buildActivity(UiTopicReview.class, open).setup();
		UiTopicReview review = controller.get();
		// Both conditions must hold: the title has loaded and at least one reply containing "楼层"
		// shows; a topic without such a reply never passes this wait.
		waitFor(() -> text(review, R.id.topic_info_title).equals(t.s("title")) && rowsShowing(replies(review), "楼层") > 0);
		// membership and the collected mark show nothing the layout doesn't already read
		StandIn.answered(review);
		return controller;
	}

	static ListView replies(UiTopicReview review) {
		return (ListView) review.findViewById(R.id.topic_review_list);
	}

	static View row(UiTopicReview review, String text) {
		ListView list = replies(review);
		int i = rowOf(list, text);
		// Fails with the missing text named, rather than handing -1 to getView.
		assertTrue("no row " + text, i >= 0);
		// getView with a null convertView builds a fresh row for item i, so visibility checks read
		// what the adapter binds for that reply.
		return list.getAdapter().getView(i, null, list);
	}

	static void member(String username, boolean in) throws Exception {
		StandIn.login(username);
		// Logs in as username and then calls join or leave for GROUP, so the membership applies to
		// that reader.
		post(in ? "/group/joinGroup" : "/group/leaveGroup", "groupId", group(GROUP).s("group_id"));
	}

	@Test
	public void readTopicPicturesVoiceAndRepliesPageByPage() throws Exception {
		String img1 = store().saveFile("p1".getBytes(), "image/jpeg", "a.jpg");
		String img2 = store().saveFile("p2".getBytes(), "image/jpeg", "b.jpg");
		String[] replies = new String[24];
		// Twelve replies 楼层1–楼层12 from reader17, plus 楼层13 with a voice from reader15, make
		// thirteen: ten on the first page and three more after onLoad.
		for (int i = 0; i < 12; i++) {
			replies[2 * i] = "reader17";
			replies[2 * i + 1] = "楼层" + (i + 1);
		}
		Row t = topic("读书会纪要" + System.nanoTime(), img1 + ";" + img2, replies);
		String voice = store().saveFile("#!AMR\nvoice".getBytes(StandardCharsets.UTF_8), "audio/amr", "r.amr");
		// The voice length is passed as "5″", and that text must appear in the row.
		store().topicReply(reader("reader15").s("reader_id"), t.s("topic_id"), "0", "楼层13", null, voice, "5″", null);
		StandIn.login("reader15");

		UiTopicReview review = openTopic(t);
		assertEquals("话题正文", text(review, R.id.topic_info_text));
		assertEquals("北京市", text(review, R.id.topic_location));
		assertEquals("来自:" + GROUP, text(review, R.id.group_name));
		assertEquals(10, rowsShowing(replies(review), "楼层"));
		review.onLoad();
		waitFor(() -> rowsShowing(replies(review), "楼层") == 13);
		assertTrue(rowTexts(replies(review), rowOf(replies(review), "楼层13")).contains("5″"));
		// The saved voice bytes are served back unchanged under the topic voices path.
		assertEquals("#!AMR\nvoice",
				AppClient.get("http://www.bookclub.example:6002/voices/topic/" + voice));

		// pictures, the author and the group
		assertEquals(View.VISIBLE, review.findViewById(R.id.topic_image2).getVisibility());
		assertEquals(View.GONE, review.findViewById(R.id.topic_image3).getVisibility());
		review.findViewById(R.id.topic_image2).performClick();
		Intent image = shadowOf(review).getNextStartedActivity();
		assertEquals(UiImage.class.getName(), image.getComponent().getClassName());
		assertArrayEquals(new String[] { img1, img2 }, image.getStringArrayExtra("images"));
		// image_position is zero-based, so tapping the second picture gives 1.
		assertEquals(1, image.getIntExtra("image_position", -1));
		// The url extra followed by a picture id fetches that picture's bytes, here "p2".
		assertEquals("p2", AppClient.get(image.getStringExtra("url") + img2));
		review.findViewById(R.id.topic_info_face).performClick();
		Intent author = shadowOf(review).getNextStartedActivity();
		assertEquals(UiReaderInfo.class.getName(), author.getComponent().getClassName());
		assertEquals(reader("reader18").s("reader_id"), author.getStringExtra("readerid"));
		review.findViewById(R.id.group_name_lay).performClick();
		Intent home = shadowOf(review).getNextStartedActivity();
		assertEquals(UiGroupTopic.class.getName(), home.getComponent().getClassName());
		assertEquals(group(GROUP).s("group_id"), home.getStringExtra("GroupId"));
		assertEquals(GROUP, home.getStringExtra("groupName"));
	}

	@Test
	public void praiseTopicAndReplyOnlyOnce() throws Exception {
		// member() logs in as reader16 and joins, so praising is allowed.
		member("reader16", true);
		Row t = topic("赞一次" + System.nanoTime(), null, "reader17", "楼层1");
		UiTopicReview review = openTopic(t);

		review.findViewById(R.id.topic_info_zan).performClick();
		waitFor(() -> text(review, R.id.topic_info_zansum).equals("赞(1)"));
		review.findViewById(R.id.topic_info_zan).performClick();
		waitFor(() -> "您已经赞过，不能再赞哦~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("赞(1)", text(review, R.id.topic_info_zansum));

		// Clears the earlier toast, so the next wait can only be met by a new one.
		ShadowToast.reset();
		row(review, "楼层1").findViewById(R.id.zan).performClick();
		waitFor(() -> rowTexts(replies(review), rowOf(replies(review), "楼层1")).contains("赞(1)"));
		row(review, "楼层1").findViewById(R.id.zan).performClick();
		waitFor(() -> "您已经赞过，不能再赞哦~".equals(ShadowToast.getTextOfLatestToast()));
		// Two praises were made, one on the topic and one on a reply; only one counts for the
		// topic's id, so the reply's praise is kept apart and the repeated presses added nothing.
		assertEquals(1, store().praiseCount("topic", t.s("topic_id")));
	}

	@Test
	public void collectUncollectAndDeleteOwnReply() throws Exception {
		member("reader16", true);
		ReaderInfo me = StandIn.login("reader16");
		// reader16 writes "我的回复", so only that row belongs to the logged-in reader.
		Row t = topic("收藏与删除" + System.nanoTime(), null, "reader17", "楼层1", "reader16", "我的回复");
		UiTopicReview review = openTopic(t);
		HashMap<String, String> p = new HashMap<String, String>();
		// type "3" and pageId "1" select the favourites page that must list the collected topic.
		p.put("type", "3");
		p.put("pageId", "1");

		assertEquals("收藏", text(review, R.id.topic_info_collect));
		review.findViewById(R.id.topic_collect).performClick();
		waitFor(() -> text(review, R.id.topic_info_collect).equals("取消"));
		assertTrue(AppClient.post(API + "/favorites/favoritesList", p).contains(t.s("title")));
		review.findViewById(R.id.topic_collect).performClick();
		waitFor(() -> text(review, R.id.topic_info_collect).equals("收藏"));
		// Checks the store as well as the label, so an uncollect that only flips the text would
		// fail.
		assertFalse(store().isFavorite(me.getReader_id(), "3", t.s("topic_id")));

		// The delete button shows only on the reader's own rows.
		assertEquals(View.GONE, row(review, "楼层1").findViewById(R.id.delete_review).getVisibility());
		View mine = row(review, "我的回复");
		assertEquals(View.VISIBLE, mine.findViewById(R.id.delete_review).getVisibility());
		mine.findViewById(R.id.delete_review).performClick();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, rowOf(replies(review), "我的回复"));
		// Only the other reader's "楼层1" row is left.
		assertEquals(1, rowsShowing(replies(review), "楼层"));
		assertNull(Store.find(Store.where(store().topics, x -> x.is("root_id", t.s("topic_id"))), "text_content",
				"我的回复"));
	}

	@Test
	public void nonMemberIsToldToJoinFirst() throws Exception {
		// reader17 leaves and stays logged in; the reply is by reader16, so reader17 views the
		// topic as a non-member.
		member("reader17", false);
		Row t = topic("先加入" + System.nanoTime(), null, "reader16", "楼层1");
		UiTopicReview review = openTopic(t);

		review.findViewById(R.id.topic_info_zan).performClick();
		waitFor(() -> "您还不在此小组内，请先加入哦~".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		// The comment guard answers at once: the toast is read without waiting and no screen
		// starts.
		review.findViewById(R.id.img_head_bar_1).performClick();
		assertEquals("您还不在此小组内，请先加入哦~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(review).getNextStartedActivity());
		row(review, "楼层1").findViewById(R.id.huifu).performClick();
		// Replying to a reply has its own, longer refusal text.
		assertEquals("您还不在此小组内，请先加入再评论哦~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(review).getNextStartedActivity());
		// Idling flushes any posted work before the counts are read, so a praise sent late would
		// still be caught.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, store().praiseCount("topic", t.s("topic_id")));
		assertEquals("赞(0)", text(review, R.id.topic_info_zansum));
	}

	@Test
	public void playingAVoiceAgainReleasesTheEarlierPlayer() throws Exception {
		// topic() adds no replies here; the voice reply added next contains "楼层", which openTopic
		// needs to pass its wait.
		Row t = topic("再听一遍" + System.nanoTime(), null);
		String voice = store().saveFile("#!AMR\nvoice".getBytes(StandardCharsets.UTF_8), "audio/amr", "r.amr");
		store().topicReply(reader("reader15").s("reader_id"), t.s("topic_id"), "0", "楼层语音", null, voice, "5", null);
		final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every data source reports a 5000 ms duration, so each player can be prepared and
		// started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Records every MediaPlayer the screen creates, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		UiTopicReview review = openTopic(t);
		View play = row(review, "楼层语音").findViewById(R.id.item_voice_display_voice_play);
		for (int i = 0; i < 4; i++) { // play, stop, play, stop (so the last progress thread ends too)
			play.performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// Each play creates one player and the stops create none, so four clicks give two.
		assertEquals(2, players.size());
		// The first player has reached END, showing it was released when the second play began.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players.get(1)).getState()); // it played
	}
}

/*
 * Tests the message centre on Robolectric. Its pager has three tabs: private chats at 0, groups at
 * 1 and reply notices at 2. Other readers' activity is imitated through `push("push_msg")`, and
 * through `postAs` calls to `/message/addMessage`, which cause a reply notice to be pushed to this
 * device. The type sent picks where a notice goes: 2 is a review reply, 4 a topic, 5 a circle
 * notice. Results reach the UI asynchronously and are awaited with `waitFor`. `ShadowMediaPlayer`
 * stands in for message sounds and voice playback, and the main page's badges are checked across
 * pause, stop and restart.
 */
package com.norvodor.shuyou.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.model.RecentReplyItem;
import com.norvodor.shuyou.model.Tag;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.ui.UiBookInfoComment;
import com.norvodor.shuyou.ui.UiFriendsTimeline;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.ui.UiRecentMessag;
import com.norvodor.shuyou.ui.UiRecentMsgDetail;
import com.norvodor.shuyou.ui.UiShuYouCircleRecentMsg;
import com.norvodor.shuyou.ui.UiTopicReview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stub.server.Row;
import stub.server.Store;

/**
 * Issue 17: the message centre, reply notices pushed by the stand-in for each /message/addMessage, circle notices and
 * the find tab's badges. This device is zhangsan's; lisi (id 2) writes from another device.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest extends PushTestBase {

	/** Job 1: with the centre open, a chat message, a group message and a reply show at once in their tabs, with sound per the setting. */
	@Test
	public void messageCentre() throws Exception {
		// The fifth-from-last book keeps this group apart from those of the other tests.
		Row book = store().books.get(store().books.size() - 5);
		String tag = "BOOK" + book.s("book_id");
		// The tag is added both to the app's list and on the server, so the group push below
		// reaches this device.
		app.getTagList().add(new Tag(tag));
		push("set_tag", params("user_id", bdUser(), "tag", tag));
		UiRecentMessag centre = Robolectric.buildActivity(UiRecentMessag.class).setup().get();
		// The centre is laid out so that each tab's fragment has a view whose list can be queried.
		layout(centre);

		// With the sound setting untouched, the arriving chat is expected to start the player.
		pushToMe(app.getGson().toJson(message("2", me, "李四", "", "在吗")));
		ListView chats = tabList(centre, 0);
		assertTrue(waitFor(() -> chats.getAdapter().getCount() > 0
				&& "在吗".equals(((RecentItem) chats.getAdapter().getItem(0)).getMessage())));
		assertTrue(app.getMediaPlayer().isPlaying());

		// The player is paused and the sound turned off, so that `isPlaying` staying false proves
		// the group message made no sound.
		app.getMediaPlayer().pause();
		app.getSpUtil().setMsgSound(false);
		push("push_msg", params("tag", tag, "messages",
				app.getGson().toJson(message("2", book.s("cover_image"), book.s("name"), tag, "今晚讨论"))));
		ListView groups = tabList(centre, 1);
		assertTrue(waitFor(() -> groups.getAdapter().getCount() > 0
				&& "今晚讨论".equals(((RecentItem) groups.getAdapter().getItem(0)).getMessage())));
		assertFalse(app.getMediaPlayer().isPlaying());

		// Sound is turned back on, so a playing player after the reply notice proves the notice
		// played it.
		app.getSpUtil().setMsgSound(true);
		postAs("lisi", "/message/addMessage", params("receiverId", me, "type", "2", "reviewId", "9901", "keyId",
				book.s("book_id"), "text_content", "说得好"));
		// Tab 2's adapter can still be null when first polled, so it is null-checked before its
		// count.
		assertTrue(waitFor(() -> tabList(centre, 2).getAdapter() != null && tabList(centre, 2).getAdapter().getCount() > 0
				&& "说得好".equals(((RecentReplyItem) tabList(centre, 2).getAdapter().getItem(0)).getText_content())));
		assertTrue(app.getMediaPlayer().isPlaying());

		// Selecting the reply tab moves the pager to page 2. It also recolours the labels: the
		// unselected chat label is black and the selected reply label is not.
		centre.findViewById(R.id.tv_reply_msg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((ViewPager) centre.findViewById(R.id.vpage_recent_msg)).getCurrentItem());
		assertEquals(Color.BLACK, ((TextView) centre.findViewById(R.id.tv_chat_msg)).getCurrentTextColor());
		assertNotEquals(Color.BLACK, ((TextView) centre.findViewById(R.id.tv_reply_msg)).getCurrentTextColor());
	}

	/** Job 2: a reply to the reader's book review shows with the replier's name and face, opens its thread and book; type 4 opens the topic; delete. */
	@Test
	public void replyNotices() throws Exception {
		Row book = store().books.get(store().books.size() - 6);
		// This reader writes a review and reader 2 replies to it. Reader 2 then sends a type 2
		// notice pointing at that review and a type 4 notice for the first topic, so two notices
		// are awaited.
		post("/bookReview/bookReviewCreate", params("bookId", book.s("book_id"), "textContent", "我的书评一则", "voiceLength", "0",
				"isPrivate", "0"));
		Row review = Store.find(store().reviews, "text_content", "我的书评一则");
		postAs("lisi", "/bookReview/bookReivewReply", params("parentId", review.s("review_id"), "textContent", "同意你的看法",
				"voiceLength", "0", "isPrivate", "0"));
		postAs("lisi", "/message/addMessage", params("receiverId", me, "type", "2", "reviewId", review.s("review_id"),
				"keyId", book.s("book_id"), "text_content", "同意你的看法"));
		Row topic = store().topics.get(0);
		postAs("lisi", "/message/addMessage", params("receiverId", me, "type", "4", "reviewId", topic.s("topic_id"),
				"keyId", topic.s("topic_id"), "text_content", "no content"));
		assertTrue(waitFor(() -> app.getRecentReplyDB().getRecentReplyList(me).size() == 2));

		UiRecentMessag centre = Robolectric.buildActivity(UiRecentMessag.class).setup().get();
		centre.findViewById(R.id.tv_reply_msg).performClick();
		layout(centre);
		ListView list = tabList(centre, 2);
		// Rows are found by type, so the test does not depend on the notices' order.
		int row = indexOf(list, "2");
		View view = list.getChildAt(row);
		String lisiNick = store().reader("2").s("nickname");
		// The replier's nickname is filled in asynchronously from reader 2's stored row.
		assertTrue(waitFor(() -> lisiNick.equals(text(view, R.id.recent_list_item_name))));
		assertEquals("同意你的看法", text(view, R.id.recent_list_item_msg));
		assertEquals(View.VISIBLE, view.findViewById(R.id.unreadmsg).getVisibility());
		ImageView face = (ImageView) view.findViewById(R.id.icon);
		// The face counts as loaded once its drawable no longer shares a constant state with the
		// default `photo_detail` picture.
		assertTrue(waitFor(() -> face.getDrawable().getConstantState()
				!= centre.getResources().getDrawable(R.drawable.photo_detail).getConstantState()));
		// A type 4 row shows a fixed phrase instead of its sent `no content` text.
		assertEquals("回应了您的话题", text(list.getChildAt(indexOf(list, "4")), R.id.recent_list_item_msg));

		// Opening a notice sets its stored count to `"0"` and opens the detail screen. That screen
		// loads the book's name, the reply and the reviewed text.
		list.performItemClick(view, row, row);
		assertEquals("0", find(app.getRecentReplyDB().getRecentReplyList(me), "2").getNum());
		UiRecentMsgDetail detail = next(centre, UiRecentMsgDetail.class).get();
		assertTrue(waitFor(() -> shows(detail.getWindow().getDecorView(), book.s("name"))));
		assertTrue(waitFor(() -> shows(detail.getWindow().getDecorView(), "同意你的看法")
				&& shows(detail.getWindow().getDecorView(), "我的书评一则")));

		row = indexOf(list, "4");
		list.performItemClick(list.getChildAt(row), row, row);
		// A type 4 notice opens the topic screen with the topic id, not the detail screen.
		Intent toTopic = shadowOf(centre).getNextStartedActivity();
		assertEquals(UiTopicReview.class.getName(), toTopic.getComponent().getClassName());
		assertEquals(topic.s("topic_id"), toTopic.getStringExtra("topicId"));

		// Confirming the delete removes the topic notice from both the list and the database,
		// leaving the one review reply.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, app.getRecentReplyDB().getRecentReplyList(me).size());
	}

	/**
	 * Job 2 on: a notice whose review is gone still opens its book; a review's voice plays without holding up the
	 * screen, and each player is released when the next one starts and when the screen closes.
	 */
	@Test
	public void replyDetail() throws Exception {
		Row book = store().books.get(store().books.size() - 7);
		// Review id 99999 is not in the store, yet the screen still loads the book name from the
		// book id and links to the book page.
		UiRecentMsgDetail gone = detail(new RecentReplyItem("2", me, "2", "99999", book.s("book_id"), "1", store().now(),
				"同意")).get();
		TextView bookName = (TextView) gone.findViewById(R.id.tv_base_info);
		assertTrue(waitFor(() -> book.s("name").equals(bookName.getText().toString())));
		gone.findViewById(R.id.line_lay_base_info).performClick();
		Intent toBook = shadowOf(gone).getNextStartedActivity();
		assertEquals(UiBookInfoComment.class.getName(), toBook.getComponent().getClassName());
		assertEquals(book.s("book_id"), toBook.getStringExtra("keyword"));

		// This stores a voice review of this reader's book with a voice file and a length of 5.
		Row review = store().review(me, book.s("book_id"), "0", "听听这段", null, "detail_voice.amr", "5", "北京市", "0");
		DataSource voice = DataSource.toDataSource("http://www.bookclub.example:6002/voices/book_review/detail_voice.amr");
		// `MediaInfo` takes the duration and then the preparation delay: the voice lasts 5000 ms
		// and takes 2000 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(voice, new ShadowMediaPlayer.MediaInfo(5000, 2000));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player created is collected, so the last entry is always the player started by the
		// latest tap.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivityController<UiRecentMsgDetail> detail = detail(new RecentReplyItem("2", me, "2", review.s("review_id"),
				book.s("book_id"), "1", store().now(), "同意"));
		TextView length = (TextView) detail.get().findViewById(R.id.item_voice_display_voice_time);
		assertTrue(waitFor(() -> "5″".equals(length.getText().toString())));
		ImageView play = (ImageView) detail.get().findViewById(R.id.item_voice_display_voice_play);
		// The clock reads the same after the click, so preparing runs without blocking the tap,
		// and the icon already shows stop.
		long tapped = SystemClock.uptimeMillis();
		play.performClick();
		assertEquals(tapped, SystemClock.uptimeMillis());
		assertEquals(R.drawable.player_btn_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
		// Three seconds passes the 2 s preparation, so the voice is playing; six more pass the 5 s
		// length, so the icon returns to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		MediaPlayer first = players.get(players.size() - 1);
		assertEquals(voice, shadowOf(first).getDataSource());
		assertTrue(first.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(R.drawable.player_btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());

		// A new tap creates a second player and releases the first, which ends in state `END`.
		play.performClick();
		MediaPlayer second = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		play.performClick(); // stop while the voice is being readied: it does not start after all
		// Three seconds would have finished preparing, yet the second player never starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(second.isPlaying());
		assertEquals(R.drawable.player_btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		// Destroying the screen releases the player still held.
		detail.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	/** Job 3: circle notices list the type 5 replies only and open the timeline item's detail. */
	@Test
	public void circleNotices() throws Exception {
		// A type 5 and a type 2 notice are stored in separate lists, and each list is awaited to
		// hold exactly one.
		postAs("lisi", "/message/addMessage", params("receiverId", me, "type", "5", "reviewId", "7701", "keyId", "7701",
				"text_content", "好照片"));
		postAs("lisi", "/message/addMessage", params("receiverId", me, "type", "2", "reviewId", "7702", "keyId", "1",
				"text_content", "书评回复"));
		assertTrue(waitFor(() -> app.getRecentReplyDB().getRecentShuyouCircleReplyList(me).size() == 1
				&& app.getRecentReplyDB().getRecentReplyList(me).size() == 1));

		UiShuYouCircleRecentMsg circle = Robolectric.buildActivity(UiShuYouCircleRecentMsg.class).setup().get();
		layout(circle);
		ListView list = (ListView) circle.findViewById(R.id.recent_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("好照片", text(list.getChildAt(0), R.id.recent_list_item_msg));
		// A circle notice opens the timeline screen with the detail action and the id 7701 sent
		// with the notice.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent toDetail = shadowOf(circle).getNextStartedActivity();
		assertEquals(UiFriendsTimeline.class.getName(), toDetail.getComponent().getClassName());
		assertEquals("timeline detail info", toDetail.getAction());
		assertEquals("7701", toDetail.getStringExtra("time_line_id"));
	}

	/** Job 4: the find tab's and the bottom bar's badges show unread chats and circle replies as they arrive and clear when read. */
	@Test
	public void badges() throws Exception {
		ActivityController<UiMainPage> main = Robolectric.buildActivity(UiMainPage.class).setup();
		// Startup loads are settled before the badges' starting state is used.
		settle();
		layout(main.get());
		TextView chatCount = (TextView) main.get().findViewById(R.id.tv_msg_count);
		View circleDot = main.get().findViewById(R.id.img_shuyou_quan_notify);
		TextView barCount = (TextView) main.get().findViewById(R.id.tv_main_tab_find_count);

		// Chats from two different senders raise both the find entry's count and the bottom bar's
		// count to 2, and the circle dot stays hidden until a type 5 notice comes.
		pushToMe(app.getGson().toJson(message("2", me, "李四", "", "你好")));
		pushToMe(app.getGson().toJson(message("3", me, "王五", "", "早上好")));
		assertTrue(waitFor(() -> "2".equals(chatCount.getText().toString()) && chatCount.getVisibility() == View.VISIBLE));
		assertEquals("2", barCount.getText().toString());
		assertEquals(View.VISIBLE, barCount.getVisibility());
		assertEquals(View.GONE, circleDot.getVisibility());
		postAs("lisi", "/message/addMessage", params("receiverId", me, "type", "5", "reviewId", "7801", "keyId", "7801",
				"text_content", "赞"));
		assertTrue(waitFor(() -> circleDot.getVisibility() == View.VISIBLE));

		// read both chats in the message centre
		main.get().findViewById(R.id.line_lay_chat_list).performClick();
		main.pause().stop();
		ActivityController<UiRecentMessag> centre = next(main.get(), UiRecentMessag.class);
		layout(centre.get());
		ListView chats = tabList(centre.get(), 0);
		chats.performItemClick(chats.getChildAt(0), 0, 0);
		chats.performItemClick(chats.getChildAt(1), 1, 1);
		centre.pause().stop().destroy();
		main.restart().resume();
		assertEquals(View.GONE, chatCount.getVisibility());
		assertEquals(View.GONE, barCount.getVisibility());
		assertEquals(View.VISIBLE, circleDot.getVisibility());

		// read the circle replies
		main.get().findViewById(R.id.line_lay_shuyou_quan).performClick();
		main.pause().stop();
		ActivityController<UiShuYouCircleRecentMsg> circle = Robolectric.buildActivity(UiShuYouCircleRecentMsg.class).setup();
		circle.pause().stop().destroy();
		main.restart().resume();
		assertEquals(View.GONE, circleDot.getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.img_main_tab_find_notify).getVisibility());

		// a later timeline update stays flagged when the page starts again
		app.setmIsNewUpdateFriendCircle(true);
		main.pause().stop();
		main.restart().resume();
		assertTrue(app.ismIsNewUpdateFriendCircle());
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.img_main_tab_find_notify).getVisibility());
	}

	private ActivityController<UiRecentMsgDetail> detail(RecentReplyItem item) {
		return Robolectric.buildActivity(UiRecentMsgDetail.class,
				new Intent(app, UiRecentMsgDetail.class).putExtra("ReplyItem", item)).setup();
	}

	/**
	 * Returns this device's push user id, the address that private pushes are sent to.
	 */
	private static String bdUser() {
		return com.norvodor.shuyou.model.ReaderInfo.getInstance().getBd_user_id();
	}

	private static void pushToMe(String message) throws Exception {
		push("push_msg", params("user_id", bdUser(), "messages", message));
	}

	/**
	 * Posts as this device's own reader through the app's client, unlike `postAs`.
	 */
	private static String post(String path, HashMap<String, String> p) throws Exception {
		return com.norvodor.shuyou.util.AppClient.post(API + path, p);
	}

	/**
	 * Returns the list of the given pager page: 0 chats, 1 groups, 2 replies.
	 */
	private static ListView tabList(UiRecentMessag centre, int tab) {
		ViewPager pager = (ViewPager) centre.findViewById(R.id.vpage_recent_msg);
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
		return (ListView) f.getView().findViewById(R.id.recent_listview);
	}

	/**
	 * Returns the position of the first row of the given type, or -1 when there is none.
	 */
	private static int indexOf(ListView list, String type) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (type.equals(((RecentReplyItem) list.getAdapter().getItem(i)).getType())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first item of the given type, or null when there is none.
	 */
	private static RecentReplyItem find(List<RecentReplyItem> items, String type) {
		for (RecentReplyItem item : items) {
			if (type.equals(item.getType())) {
				return item;
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Searches depth-first from `v` and returns true when any `TextView` in the tree contains the
	 * text.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}

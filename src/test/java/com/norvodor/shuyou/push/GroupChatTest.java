/*
 * Tests a book's discussion group end to end on Robolectric. The work is shared between the stub
 * server's `Store` (tag messages and the `tag>reader` membership strings in `tags`), the `push`
 * calls that imitate the push service (`set_tag`, `push_msg`, `fetch_msg`), and the app's own tag
 * list, saved tags and recent and message databases. Each test seeds rows through `store()` and
 * drives activities through Robolectric controllers. Because network and push work finishes
 * asynchronously, each test then passes conditions to `waitFor` and asserts that they came true. A
 * group's tag is always `BOOK` followed by the book id.
 */
package com.norvodor.shuyou.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.Tag;
import com.norvodor.shuyou.push.activity.ChatActivity;
import com.norvodor.shuyou.push.activity.RecentChatListActivity;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.ui.UiBookInfoComment;
import com.norvodor.shuyou.ui.UiRecentMessag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stub.server.Row;
import stub.server.Store;

/** Issue 16: a book's discussion group through the push stand-in's tags (this device is zhangsan's, lisi is id 2). */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends PushTestBase {

	/** Job 1: history newest first with older pages, join, send to every member, receive, leave from the menu. */
	@Test
	public void discussion() throws Exception {
		// Each test takes a different book counted from the end of the store's list (the last
		// here, then -2, -3, -4 and -8), so the group tags of different tests never collide in the
		// shared store.
		Row book = store().books.get(store().books.size() - 1);
		String tag = "BOOK" + book.s("book_id");
		// Twelve history rows from reader 2 span more than one page: the first load shows the
		// newest ten, `旧2` to `旧11`, one pull down adds `旧0` and `旧1`, and a second pull finds
		// nothing more.
		for (int i = 0; i < 12; i++) {
			store().add(store().tagMessages, "tag_message_id", new Row("tag_name", tag, "text_content",
					app.getGson().toJson(groupMessage(book, "旧" + i)), "reader_id", "2", "create_time", store().now()));
		}
		ActivityController<UiBookInfoComment> page = bookPage(book);
		page.get().findViewById(R.id.line_lay_discuss).performClick();
		ChatActivity chat = next(page.get(), ChatActivity.class).get();
		assertEquals("group chat view", chat.getIntent().getAction());
		assertEquals(tag, chat.getIntent().getStringExtra("GroupTag"));
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		// The history arrives asynchronously, so the count is awaited rather than read at once; 10
		// is the first page size.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 10));
		assertEquals("旧2", item(list, 0).getMessage());
		assertEquals("旧11", item(list, 9).getMessage());
		// `isComMeg` is true for incoming rows, and every history row was written by reader 2.
		assertTrue(item(list, 9).isComMeg());
		// The input bar stays hidden until this reader joins the group.
		assertEquals(View.GONE, chat.findViewById(R.id.inputBar).getVisibility());
		// The chat is laid out before the pull-down gesture is simulated on its list.
		layout(chat);
		pullDown(list);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 12));
		// The older page is put in front of the loaded rows, so the oldest message moves to index
		// 0.
		assertEquals("旧0", item(list, 0).getMessage());
		pullDown(list);
		// With all twelve rows loaded, another pull only raises the end-of-data toast and adds no
		// rows.
		assertTrue(waitFor(() -> "所有数据加载完毕！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(12, list.getAdapter().getCount());

		// lisi's device is on the tag; zhangsan joins
		String lisiDevice = bindDevice();
		// The other device is put on the tag first, so that it can later receive this device's
		// send from the tag.
		push("set_tag", params("user_id", lisiDevice, "tag", tag));
		// Joining shows the input bar and records the tag in three places: the in-memory tag list,
		// the saved tags and the server's membership string `tag>me`.
		chat.findViewById(R.id.add_discuss_btn).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.inputBar).getVisibility());
		assertTrue(app.getTagList().contains(new Tag(tag)));
		assertTrue(Arrays.asList(app.getSpUtil().getTags()).contains(tag));
		assertTrue(waitFor(() -> store().tags.contains(tag + ">" + me)));
		// The menu is built by calling `onCreateOptionsMenu` directly, so the leave item's
		// visibility reflects the joined state.
		RoboMenu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_exit_group_chat).isVisible());

		((EditText) chat.findViewById(R.id.msg_et)).setText("大家好");
		// The sent text shows locally at once, as row 13 and not incoming, while the server copy
		// and the other device's queue are awaited afterwards.
		chat.findViewById(R.id.send_btn).performClick();
		assertEquals(13, list.getAdapter().getCount());
		assertFalse(item(list, 12).isComMeg());
		assertTrue(waitFor(() -> Store.newest(store().tagMessages).get(0).s("text_content").contains("大家好")));
		// A one-element array lets the lambda keep the last fetched queue, since a lambda may
		// capture only effectively final locals.
		String[] queue = new String[1];
		assertTrue(waitFor(() -> (queue[0] = push("fetch_msg", params("user_id", lisiDevice))).contains("大家好")));
		// the own echo comes back through the tag: this device is on it
		assertTrue(waitFor(() -> "大家好".equals(app.getRecentDB().getRecentList(null, app.getTagList()).get(0).getMessage())));

		// A push to the tag reaches this device as a member and is added as incoming row index 13.
		push("push_msg", params("tag", tag, "messages", app.getGson().toJson(groupMessage(book, "欢迎"))));
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 14));
		assertEquals("欢迎", item(list, 13).getMessage());
		assertTrue(item(list, 13).isComMeg());

		// a private message to this reader meanwhile is kept as unread, outside the group's list
		push("push_msg", params("user_id", ReaderInfo.getInstance().getBd_user_id(), "messages",
				app.getGson().toJson(message("2", me, "李四", "", "在吗"))));
		// A private message goes to the recent list under `me` with one unread and into the
		// message database, while the group list stays at 14 rows.
		assertTrue(waitFor(() -> app.getRecentDB().getRecentList(me, null).size() == 1));
		assertEquals(1, app.getRecentDB().getRecentList(me, null).get(0).getNewNum());
		assertEquals("在吗", app.getMessageDB().getMsg(me, "2", 0).get(0).getMessage());
		assertEquals(14, list.getAdapter().getCount());

		// Leaving through the menu finishes the chat and undoes all three records of the join.
		shadowOf(chat).clickMenuItem(R.id.action_exit_group_chat);
		assertTrue(chat.isFinishing());
		assertFalse(app.getTagList().contains(new Tag(tag)));
		assertFalse(Arrays.asList(app.getSpUtil().getTags()).contains(tag));
		assertTrue(waitFor(() -> !store().tags.contains(tag + ">" + me)));
		String bye = app.getGson().toJson(groupMessage(book, "再见"));
		// The push is repeated inside `waitFor` until it reaches only one device, the other
		// reader's, which shows that the server has dropped this device's membership.
		assertTrue(waitFor(() -> push("push_msg", params("tag", tag, "messages", bye)).contains("\"success_amount\":1")));
	}

	/** Job 2: the book page's member count follows a join and a leave. */
	@Test
	public void memberCount() throws Exception {
		// The second-to-last book keeps this group apart from the one in `discussion`.
		Row book = store().books.get(store().books.size() - 2);
		String tag = "BOOK" + book.s("book_id");
		// Reader 2 joins through the server endpoint, so the member count starts at 1.
		postAs("lisi", "/baidu/joinBaiduTag", params("tagName", tag));
		ActivityController<UiBookInfoComment> page = bookPage(book);
		TextView num = (TextView) page.get().findViewById(R.id.tv_num);
		assertTrue(waitFor(() -> "1".equals(num.getText().toString())));

		page.get().findViewById(R.id.line_lay_discuss).performClick();
		// The page is paused and stopped while the chat covers it, and is restarted afterwards;
		// the count is expected to change only after that resume.
		page.pause().stop();
		ActivityController<ChatActivity> chat = next(page.get(), ChatActivity.class);
		chat.get().findViewById(R.id.add_discuss_btn).performClick();
		assertTrue(waitFor(() -> store().tags.contains(tag + ">" + me)));
		chat.get().findViewById(R.id.img_head_bar_icon).performClick();
		chat.pause().stop().destroy();
		page.restart().resume();
		// After this reader has joined and returned to the page, the count shown rises to 2.
		assertTrue(waitFor(() -> "2".equals(num.getText().toString())));

		page.get().findViewById(R.id.line_lay_discuss).performClick();
		page.pause().stop();
		chat = next(page.get(), ChatActivity.class);
		// Leaving through the chat's menu drops the membership, and the resumed page shows 1
		// again.
		shadowOf(chat.get()).clickMenuItem(R.id.action_exit_group_chat);
		assertTrue(waitFor(() -> !store().tags.contains(tag + ">" + me)));
		chat.pause().stop().destroy();
		page.restart().resume();
		assertTrue(waitFor(() -> "1".equals(num.getText().toString())));
	}

	/** Job 3: group rows in the message centre and the chat's recent list: unread count raised by a member's message, open, delete. */
	@Test
	public void groupRecents() throws Exception {
		Row b1 = store().books.get(store().books.size() - 3);
		Row b2 = store().books.get(store().books.size() - 4);
		String t1 = "BOOK" + b1.s("book_id");
		String t2 = "BOOK" + b2.s("book_id");
		// Both tags are in the app's tag list, but only `t1` is set on the server for this
		// device's push user, so only `t1` can receive pushes.
		app.getTagList().add(new Tag(t1));
		app.getTagList().add(new Tag(t2));
		push("set_tag", params("user_id", ReaderInfo.getInstance().getBd_user_id(), "tag", t1));
		// The timestamps order the rows: `t2`, at 2000, is newer and lists first.
		app.getRecentDB().saveRecent(new RecentItem(t1, b1.s("cover_image"), b1.s("name"), "我加入了此讨论组", 0, 1000L));
		app.getRecentDB().saveRecent(new RecentItem(t2, b2.s("cover_image"), b2.s("name"), "我加入了此讨论组", 0, 2000L));

		UiRecentMessag centre = Robolectric.buildActivity(UiRecentMessag.class).setup().get();
		centre.findViewById(R.id.tv_group_msg).performClick();
		layout(centre);
		ListView list = groupList(centre);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(b2.s("name"), ((RecentItem) list.getAdapter().getItem(0)).getName());

		// A group push to `t1` moves that row to the top with one unread, and the row count stays
		// 2.
		push("push_msg", params("tag", t1, "messages", app.getGson().toJson(groupMessage(b1, "新书到了"))));
		assertTrue(waitFor(() -> "新书到了".equals(((RecentItem) list.getAdapter().getItem(0)).getMessage())));
		layout(centre);
		assertEquals(2, list.getAdapter().getCount());
		TextView unread = (TextView) list.getChildAt(0).findViewById(R.id.unreadmsg);
		assertEquals(View.VISIBLE, unread.getVisibility());
		assertEquals("1", unread.getText().toString());

		// Row 1 is now `t2`. The main looper is idled after the confirm so that the delete's
		// posted work runs before the adapter and database are checked.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, app.getRecentDB().getRecentList(null, app.getTagList()).size());

		// Opening the row clears its unread count and starts the chat with the group action, the
		// tag and the book name as extras.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent toChat = shadowOf(centre).getNextStartedActivity();
		assertEquals("group chat view", toChat.getAction());
		assertEquals(t1, toChat.getStringExtra("GroupTag"));
		assertEquals(b1.s("name"), toChat.getStringExtra("title"));
		assertEquals(0, app.getRecentDB().getRecentList(null, app.getTagList()).get(0).getNewNum());

		// The chat is built from the captured intent, because Robolectric records a started
		// activity without creating it.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, toChat).setup().get();
		shadowOf(chat).clickMenuItem(R.id.action_recent_chat_list);
		RecentChatListActivity recent = next(chat, RecentChatListActivity.class).get();
		assertEquals("group recent chat", recent.getIntent().getAction());
		ListView groups = (ListView) recent.findViewById(R.id.recent_listview);
		assertEquals(1, groups.getAdapter().getCount());
		// Only `t1` is listed, because `t2` was deleted above.
		assertEquals(t1, ((RecentItem) groups.getAdapter().getItem(0)).getId());

		// a private message meanwhile is not listed among the groups
		push("push_msg", params("user_id", ReaderInfo.getInstance().getBd_user_id(), "messages",
				app.getGson().toJson(message("2", me, "李四", "", "在吗"))));
		assertTrue(waitFor(() -> app.getRecentDB().getRecentList(me, null).size() == 1));
		// Pending work is settled before the count is read again, so a private message that
		// wrongly landed here would show.
		settle();
		assertEquals(1, groups.getAdapter().getCount());
	}

	/** Joining while the app holds no tag list (the app restarted on this screen): the saved tags stay and gain this one. */
	@Test
	public void joinWithoutTagList() throws Exception {
		Row book = store().books.get(store().books.size() - 8);
		String tag = "BOOK" + book.s("book_id");
		app.getSpUtil().setTags(new ArrayList<Tag>(Arrays.asList(new Tag("BOOK1"))));
		app.setTagList(null);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.setAction("group chat view").putExtra("GroupTag", tag).putExtra("title", book.s("name"))).setup().get();
		chat.findViewById(R.id.add_discuss_btn).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.inputBar).getVisibility());
		assertTrue(app.getTagList().contains(new Tag(tag)));
		assertEquals(Arrays.asList("BOOK1", tag), Arrays.asList(app.getSpUtil().getTags()));
		assertTrue(waitFor(() -> store().tags.contains(tag + ">" + me)));
	}

	/**
	 * Group messages are sent as reader 2 and carry the book's cover, name and group tag, where a
	 * private message carries an empty tag.
	 */
	private ChatMessage groupMessage(Row book, String text) {
		return message("2", book.s("cover_image"), book.s("name"), "BOOK" + book.s("book_id"), text);
	}

	private static ChatMessage item(ListView list, int i) {
		return (ChatMessage) list.getAdapter().getItem(i);
	}

	/**
	 * The group list is the recent-message pager's page 1; the list is found in the view of the
	 * fragment returned for that page.
	 */
	private static ListView groupList(UiRecentMessag centre) {
		ViewPager pager = (ViewPager) centre.findViewById(R.id.vpage_recent_msg);
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
		return (ListView) f.getView().findViewById(R.id.recent_listview);
	}

	/**
	 * The book page is opened as a search of type 5 with the book id as keyword, and is returned
	 * only once the book's name is shown, which means its details have loaded.
	 */
	private ActivityController<UiBookInfoComment> bookPage(Row book) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(app, UiBookInfoComment.class);
		intent.putExtra("searchType", "5");
		intent.putExtra("keyword", book.s("book_id"));
		intent.putExtra("bookname", book.s("name"));
		ActivityController<UiBookInfoComment> page = Robolectric.buildActivity(UiBookInfoComment.class, intent).setup();
		assertTrue(waitFor(() -> book.s("name").equals(((TextView) page.get().findViewById(R.id.book_name)).getText().toString())));
		return page;
	}
}

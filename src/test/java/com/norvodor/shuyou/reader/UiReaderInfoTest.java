/*
 * Checks the reader profile UiReaderInfo and the screens it opens. Most tests open the main page,
 * tap a guessed reader row and build the profile it starts. They compare its texts with the
 * StubServer store's readerInfo values or click through to the track, follows, fans, shelf,
 * groups, chat and big-face screens. Following is checked on the store's rows and on the followed
 * reader's device, which is bound on the push channel and polled for the notice. The track tests
 * add timeline rows to the store and remove them in finally, so other tests see only the seeded
 * rows.
 */
package com.norvodor.shuyou.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiImage;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.ui.UiReaderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Row;
import stub.server.StubServer;

import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.push.activity.ChatActivity;
import com.norvodor.shuyou.util.AppClient;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import android.view.View;
import com.norvodor.shuyou.ui.UiBookList;
import com.norvodor.shuyou.ui.UiMyGroup;
import com.norvodor.shuyou.ui.UiReaderList;
import com.norvodor.shuyou.ui.UiReaderTimelist;
import stub.server.Store;

import com.google.gson.JsonObject;

import android.os.Looper;
import android.os.SystemClock;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UiReaderInfoTest extends ReaderTestBase {
	/**
	 * The push channel's base address; bind and fetch_msg are posted under it.
	 */
	private static final String PUSH = "http://channel.push.example:6001/rest/";


	/** Job 1: a guessed reader on the main page opens the profile: nickname, sign, city, counts; the face opens big. */
	@Test
	public void guessedReaderShowsProfile() throws Exception {
		// With no login, the main page still fills the guessed readers.
		UiMainPage main = mainPage(null);
		LinearLayout guessed = (LinearLayout) main.findViewById(R.id.main_tab1_guess_reader_scroll_line);
		// The guessed rows come from a server answer, so the test waits for at least one child.
		assertTrue(waitFor(() -> guessed.getChildCount() > 0));
		guessed.getChildAt(0).performClick();
		UiReaderInfo info = next(main);

		// The counts come from the store's readerInfo of the same reader rather than from
		// constants, so the test follows the seed.
		JsonObject zhang = StubServer.store().readerInfo(reader("zhangsan"));
		assertTrue(shows(info, R.id.text_title_nichen, "张三"));
		assertEquals("签名：读书使人充实", text(info, R.id.text_title_qianming));
		assertEquals("北京市", text(info, R.id.text_address));
		assertEquals("关注 (" + zhang.get("friend_count").getAsString() + ")", text(info, R.id.text_focus_num));
		assertEquals("粉丝 (" + zhang.get("fans_count").getAsString() + ")", text(info, R.id.text_fensi_num));
		assertEquals(zhang.get("read_count").getAsString(), text(info, R.id.bookshelf_read_num));
		assertEquals(zhang.get("reading_count").getAsString(), text(info, R.id.bookshelf_reading_num));
		assertEquals(zhang.get("toread_count").getAsString(), text(info, R.id.bookshelf_wantread_num));

		info.findViewById(R.id.img_person_pic).performClick();
		// Tapping the face starts UiImage with the face file name in a one-item images array and
		// the big-face address in url.
		Intent big = shadowOf(info).getNextStartedActivity();
		assertEquals(UiImage.class.getName(), big.getComponent().getClassName());
		assertArrayEquals(new String[] { "reader_face_1.png" }, big.getStringArrayExtra("images"));
		assertEquals("http://www.bookhost.example:6002/images/big/reader_face/", big.getStringExtra("url"));
	}

	/** Opens the profile of the given guessed reader row of the main page. */
	private UiReaderInfo guessed(UiMainPage main, int row) throws Exception {
		LinearLayout guessed = (LinearLayout) main.findViewById(R.id.main_tab1_guess_reader_scroll_line);
		// Waits until the row index exists: row 7 needs at least 8 children.
		assertTrue(waitFor(() -> guessed.getChildCount() > row));
		guessed.getChildAt(row).performClick();
		UiReaderInfo info = next(main);
		// the nickname is written by the profile's answer (task 1017), which the taps need
		assertTrue(waitFor(() -> !text(info, R.id.text_title_nichen).isEmpty()));
		return info;
	}

	/** Job 2: follow and unfollow change the button and the fans count; the followed reader's device gets the notice. */
	@Test
	public void followAndUnfollow() throws Exception {
		// The server is started before mainPage so the device can be bound and written into the
		// followed reader's row first; mainPage calls start as well.
		StandIn.start();
		Row followed = reader("reader08");
		String device = new JSONObject(AppClient.post(PUSH + "bind", new HashMap<String, String>())).getString("user_id");
		// With the bound id as the followed reader's user_id, the follow notice is sent to this
		// device's queue.
		followed.put("user_id", device);
		UiMainPage main = mainPage("reader16");
		// Row 7 of the guessed list must be reader08, which the readerid extra confirms below.
		UiReaderInfo info = guessed(main, 7);
		String target = followed.s("reader_id");
		assertEquals(target, info.getIntent().getStringExtra("readerid"));
		// The fans count before the follow is read from the store, so the asserts use offsets from
		// it.
		int fans = StubServer.store().readerInfo(followed).get("fans_count").getAsInt();
		assertTrue(shows(info, R.id.tv_add_focus, "关注"));

		click(info, R.id.line_lay_focus);
		assertTrue(shows(info, R.id.tv_add_focus, "取消关注"));
		assertEquals("粉丝 (" + (fans + 1) + ")", text(info, R.id.text_fensi_num));
		assertEquals("关注成功！", ShadowToast.getTextOfLatestToast());
		// The store keeps each follow as a "follower>followed" string.
		assertTrue(StubServer.store().follows.contains(BaseAuth.getReader().getReader_id() + ">" + target));
		assertTrue(main.isNeedRefresh());
		StringBuilder queue = new StringBuilder();
		HashMap<String, String> fetch = new HashMap<String, String>();
		fetch.put("user_id", device);
		// Each poll appends fetch_msg's answer to queue, so a notice taken in one poll stays in
		// the text; indexOf > 0 needs text before the notice, which the next line checks is the
		// follower's nickname.
		assertTrue(waitFor(() -> queue.append(AppClient.post(PUSH + "fetch_msg", fetch)).indexOf("关注了您！") > 0));
		assertTrue(queue.toString().contains(BaseAuth.getReader().getNickname() + "关注了您！"));

		// A second tap unfollows: the button, the shown count and the store count return to their
		// starting values.
		click(info, R.id.line_lay_focus);
		assertTrue(shows(info, R.id.tv_add_focus, "关注"));
		assertEquals("粉丝 (" + fans + ")", text(info, R.id.text_fensi_num));
		assertEquals(fans, StubServer.store().readerInfo(followed).get("fans_count").getAsInt());
	}

	/** Rule: a second follow of the same reader (from a profile opened before the first) is refused and counted once. */
	@Test
	public void followTwiceCountsOnce() throws Exception {
		UiMainPage main = mainPage("reader17");
		UiReaderInfo first = guessed(main, 6);
		// Both profiles of the same reader are open before either follows, so both show 关注, and
		// the tap on first sends a follow that has already been made.
		UiReaderInfo second = guessed(main, 6);
		String me = BaseAuth.getReader().getReader_id();
		String target = first.getIntent().getStringExtra("readerid");
		int fans = StubServer.store().readerInfo(StubServer.store().reader(target)).get("fans_count").getAsInt();
		assertTrue(shows(first, R.id.tv_add_focus, "关注"));
		assertTrue(shows(second, R.id.tv_add_focus, "关注"));

		click(second, R.id.line_lay_focus);
		assertTrue(shows(second, R.id.tv_add_focus, "取消关注"));
		click(first, R.id.line_lay_focus);
		// The repeat is refused with the failure toast, and the store counts the follow once: fans
		// + 1, not + 2.
		assertTrue(waitFor(() -> "关注失败，再试一次！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(fans + 1, StubServer.store().readerInfo(StubServer.store().reader(target)).get("fans_count").getAsInt());
		// The follow is taken back out of the store at the end.
		StubServer.store().follows.remove(me + ">" + target);
	}

	/** Job 3: a logged-in reader opens the chat on the profile's reader. */
	@Test
	public void sendMessageOpensChat() throws Exception {
		UiMainPage main = mainPage("reader16");
		// Row 5's profile, opened by a logged-in reader, offers 发送消息.
		UiReaderInfo info = guessed(main, 5);
		assertEquals("发送消息", text(info, R.id.tv_send_msg));
		click(info, R.id.line_lay_send_msg);
		Intent chat = shadowOf(info).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is started with this action string and the profile's reader in the serializable
		// reader extra.
		assertEquals("ontime chat view", chat.getAction());
		assertEquals(info.getIntent().getStringExtra("readerid"), ((ReaderInfo) chat.getSerializableExtra("reader")).getReader_id());
	}

	/** Job 4: from a profile, the reader's track, follows, fans, shelves and groups. */
	@Test
	public void profileOpensTrackFollowsShelvesGroups() throws Exception {
		UiMainPage main = mainPage("reader15");
		// Row 0 of the guessed list must be the reader whose id the store row gives below.
		UiReaderInfo info = guessed(main, 0);
		Row zhang = reader("zhangsan");
		String id = zhang.s("reader_id");
		assertEquals(id, info.getIntent().getStringExtra("readerid"));

		click(info, R.id.line_lay_action_track);
		UiReaderTimelist track = next(info);
		assertEquals("张三轨迹", text(track, R.id.tv_head_bar_title));
		// Expected items are the reader's timeline rows, newest first. The screen shows at most 10
		// on its first page, so 14 items give 10 rows and 3 give 3.
		List<Row> items = Store.newest(Store.where(StubServer.store().timeline, t -> t.is("reader_id", id)));
		assertTrue(waitFor(() -> rows(track, R.id.list_reader_timelist).size() == Math.min(10, items.size())));
		List<View> rows = rows(track, R.id.list_reader_timelist);
		// The first row's link text must begin with the newest item's link_name.
		assertTrue(texts(rows, R.id.tv_link_info_text).get(0).startsWith(items.get(0).s("link_name")));
		assertTrue(texts(rows, R.id.tv_action_describle).contains("读过一本书"));

		click(info, R.id.line_lay_focus_status);
		UiReaderList follows = next(info);
		assertEquals("张三-关注", text(follows, R.id.tv_head_bar_title));
		// Follows and fans are checked by nickname with containsAll, so order and other names
		// don't matter.
		assertTrue(waitFor(() -> texts(rows(follows, R.id.list_reader), R.id.text_reader_nichen).containsAll(Arrays.asList("李四", "王五"))));
		click(info, R.id.line_lay_fensi_status);
		UiReaderList fans = next(info);
		assertEquals("张三-粉丝", text(fans, R.id.tv_head_bar_title));
		assertTrue(waitFor(() -> texts(rows(fans, R.id.list_reader), R.id.text_reader_nichen).containsAll(Arrays.asList("李四", "赵六"))));

		click(info, R.id.line_lay_bookshelf_read);
		// The read shelf is started with the reader's id as the query code, search mode 3003 and
		// selected item 0.
		Intent shelf = shadowOf(info).getNextStartedActivity();
		assertEquals(UiBookList.class.getName(), shelf.getComponent().getClassName());
		assertEquals(id, shelf.getStringExtra("query code"));
		assertEquals(3003, shelf.getIntExtra("search mode", 0));
		assertEquals(0, shelf.getIntExtra("default selected item", -1));
		click(info, R.id.line_lay_reder_group);
		// The groups screen gets the profile's reader id in the readerId extra.
		Intent groups = shadowOf(info).getNextStartedActivity();
		assertEquals(UiMyGroup.class.getName(), groups.getComponent().getClassName());
		assertEquals(id, groups.getStringExtra("readerId"));
	}

	/** Rule: the page of a reader the server doesn't know says so (the server's answer). */
	@Test
	public void unknownReaderShowsTheAnswer() throws Exception {
		mainPage(null);
		// The store has no reader with this id, so the profile shows the server's answer text as a
		// toast.
		Intent open = new Intent(Intent.ACTION_VIEW).putExtra("readerid", "999999").putExtra("nick", "无名").putExtra("type", "localData");
		Robolectric.buildActivity(UiReaderInfo.class, open).setup();
		assertTrue(waitFor(() -> "该读者不存在".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Opens the track of the given reader as the profile does. */
	private UiReaderTimelist track(String readerId) throws Exception {
		// The track is opened straight from an intent with the readerId and title extras, as the
		// profile would start it.
		Intent open = new Intent(Intent.ACTION_VIEW).putExtra("readerId", readerId).putExtra("title", "轨迹");
		return Robolectric.buildActivity(UiReaderTimelist.class, open).setup().get();
	}

	/** Rule: a track item without a time (the text null) is drawn, and the item below it shows its own date. */
	@Test
	public void trackItemWithoutTime() throws Exception {
		mainPage(null);
		String id = reader("reader09").s("reader_id");
		// older is added first, so in the newest-first list it sits below newer.
		Row older = StubServer.store().timelineItem(id, "newStory", "有日期的故事", null, null, null, null, null, null, null, null);
		Row newer = StubServer.store().timelineItem(id, "newStory", "没有日期的故事", null, null, null, null, null, null, null, null);
		// item_time becomes the text "null", not a Java null, which is the case under test.
		newer.put("item_time", "null");
		try {
			UiReaderTimelist track = track(id);
			assertTrue(waitFor(() -> rows(track, R.id.list_reader_timelist).size() >= 2));
			// Row 1 is the older item, below the one without a time, and its date line must be
			// visible.
			View below = rows(track, R.id.list_reader_timelist).get(1);
			assertEquals(View.VISIBLE, below.findViewById(R.id.line_lay_line_time).getVisibility());
			// Characters 5–7 of item_time are the month and 8–10 the day, parsed to drop zeros: 03
			// and 07 give 3月7日.
			String day = older.s("item_time");
			assertEquals(Integer.parseInt(day.substring(5, 7)) + "月" + Integer.parseInt(day.substring(8, 10)) + "日",
					((TextView) below.findViewById(R.id.tv_time_month)).getText().toString());
		} finally {
			// The added rows are removed even when an assert fails.
			StubServer.store().timeline.removeAll(Arrays.asList(older, newer));
		}
	}

	/**
	 * Rule: a track's voice clip is prepared without holding the UI thread; a tap on another clip stops the playing
	 * one and resets its row; a new clip releases the earlier player.
	 */
	@Test
	public void trackVoiceClips() throws Exception {
		mainPage(null);
		String id = reader("reader10").s("reader_id");
		Row first = StubServer.store().timelineItem(id, "newStory", "第一段", null, "clip_a.amr", null, null, null, null, null, null, "5");
		Row second = StubServer.store().timelineItem(id, "newStory", "第二段", null, "clip_b.amr", null, null, null, null, null, null, "5");
		String voices = "http://media.booknet.example:6002/voices/book_review/";
		// Each clip's address gets media info with a 5000 ms length and a 1000 ms preparation
		// delay in the shadow player, so preparing ends only after 1000 ms of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voices + "clip_a.amr"), new ShadowMediaPlayer.MediaInfo(5000, 1000));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voices + "clip_b.amr"), new ShadowMediaPlayer.MediaInfo(5000, 1000));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The create listener records every MediaPlayer made, so the test can count them and check
		// the first one's state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		try {
			UiReaderTimelist track = track(id);
			assertTrue(waitFor(() -> rows(track, R.id.list_reader_timelist).size() >= 2));
			List<View> rows = rows(track, R.id.list_reader_timelist);
			// Newest first: row 0 holds the second clip (B) and row 1 the first (A).
			ImageView playB = (ImageView) rows.get(0).findViewById(R.id.item_voice_display_voice_play);
			ImageView playA = (ImageView) rows.get(1).findViewById(R.id.item_voice_display_voice_play);

			long before = SystemClock.uptimeMillis();
			playA.performClick();
			// An unchanged uptime shows the click returned without moving the looper clock, so
			// preparing happens afterwards.
			assertEquals(before, SystemClock.uptimeMillis());
			// 1500 ms passes the 1000 ms preparation delay, so A is playing and its button shows
			// stop.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertEquals(R.drawable.player_btn_stop, shadowOf(playA.getDrawable()).getCreatedFromResId());

			// A tap on B stops A, and A's row goes back to the play button.
			playB.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(R.drawable.player_btn_play, shadowOf(playA.getDrawable()).getCreatedFromResId());

			// A second tap on B, after preparing, must leave two players: the first one released
			// (END) and B playing with the stop button.
			playB.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertEquals(2, players.size());
			assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getState());
			assertEquals(R.drawable.player_btn_stop, shadowOf(playB.getDrawable()).getCreatedFromResId());
			playB.performClick();
		} finally {
			// The two added rows are removed even when an assert fails.
			StubServer.store().timeline.removeAll(Arrays.asList(first, second));
		}
	}
}

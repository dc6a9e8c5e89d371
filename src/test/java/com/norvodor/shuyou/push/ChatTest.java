/*
 * Tests private chat, the recent chats list and the push receiver against the push server at PUSH,
 * reached through AppClient. setUp logs in, starts push work and waits for this device's push user
 * id. It then binds a second push user for reader 2 and keeps that id in lisi, so tests can read
 * reader 2's queue with fetch_msg and send to this device with push_msg. Tests set up history by
 * writing straight into the application's message and recent databases. tearDown stops push work
 * and resets the receiver's static listener list and unread counter, which would otherwise carry
 * over into the next test.
 */
package com.norvodor.shuyou.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.push.activity.ChatActivity;
import com.norvodor.shuyou.push.activity.RecentChatListActivity;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.push.client.PushMessageReceiver;
import com.norvodor.shuyou.push.view.JazzyViewPager;
import com.norvodor.shuyou.util.AppClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Private chat through the push stand-in: this device is zhangsan's; lisi's device is bound on the stand-in by the test,
 * which reads lisi's queue and queues lisi's messages for this device.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * push() appends a method name such as bind, fetch_msg or push_msg to this base.
	 */
	private static final String PUSH = "http://channel.push.example:6001/rest/";

	private PushApplication app;
	private String me;
	private ReaderInfo lisi;

	@Before
	public void setUp() throws Exception {
		// Every media source gets an empty MediaInfo, so the shadowed MediaPlayer has data for any
		// sound the app prepares.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		app = PushApplication.getInstance();
		me = StandIn.login("zhangsan").getReader_id();
		// The push id is cleared first, so the wait below passes only after startWork has bound a
		// new one.
		ReaderInfo.getInstance().setBd_user_id("");
		PushManager.startWork(app, PushConstants.LOGIN_TYPE_API_KEY, "");
		assertTrue(waitFor(() -> !ReaderInfo.getInstance().getBd_user_id().isEmpty()));
		// lisi's device binds and its id reaches the API server as the app's /baidu/setBaiduId does
		lisi = new ReaderInfo();
		lisi.setReader_id("2");
		lisi.setNickname("李四");
		// bind, called with no parameters, answers with JSON whose user_id becomes reader 2's push
		// id.
		lisi.setBd_user_id(new JSONObject(push("bind", new HashMap<String, String>())).getString("user_id"));
	}

	@After
	public void tearDown() {
		PushManager.stopWork(app);
		// The receiver keeps static state that outlives a test, so its listeners and unread count
		// are reset here.
		PushMessageReceiver.ehList.clear();
		PushMessageReceiver.mNewNum = 0;
		BaseAuth.setLogin(false);
	}

	/** Job 1: type text and a face, send; it shows as sent, is stored and reaches lisi; lisi's answer shows as incoming; pull loads older. */
	@Test
	public void privateChat() throws Exception {
		// Eleven old messages are one more than the screen's first page of 10, so the pull down
		// below has exactly one left to load.
		for (int i = 0; i < 11; i++) {
			app.getMessageDB().saveMsg(me, "2", message("2", me, "旧消息" + i));
		}
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).setAction("ontime chat view").putExtra("reader", lisi)).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		assertEquals(10, list.getAdapter().getCount());
		// Selecting the top row puts the list at its start, where a pull down loads older
		// messages; 11 afterwards means the remaining message was added.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pullDown(list);
		assertEquals(11, list.getAdapter().getCount());

		chat.findViewById(R.id.send_btn).performClick();
		// Sending with an empty input adds nothing to the list.
		assertEquals(11, list.getAdapter().getCount());

		EditText et = (EditText) chat.findViewById(R.id.msg_et);
		et.setText("你好");
		chat.findViewById(R.id.face_btn).performClick();
		// The face pager needs a measured layout before its page views exist.
		layout(chat);
		GridView faces = (GridView) ((JazzyViewPager) chat.findViewById(R.id.face_pager)).findViewFromObject(0);
		// Item 1 of the first face page adds [face_001] after the typed text.
		faces.performItemClick(null, 1, 1);
		assertEquals("你好[face_001]", et.getText().toString());
		chat.findViewById(R.id.send_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Twelve rows: the 11 loaded messages plus the one just sent.
		assertEquals(12, list.getAdapter().getCount());
		ChatMessage sent = (ChatMessage) list.getAdapter().getItem(11);
		assertEquals("你好[face_001]", sent.getMessage());
		// isComMeg false marks the message as outgoing.
		assertTrue(!sent.isComMeg());
		assertEquals("", et.getText().toString());
		List<ChatMessage> stored = app.getMessageDB().getMsg(me, "2", 0);
		assertEquals("你好[face_001]", stored.get(stored.size() - 1).getMessage());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", lisi.getBd_user_id());
		String[] queue = new String[1];
		// fetch_msg answers with a JSON array, and a length above 2 means it is not the empty [].
		// The wait repeats until the sent message reaches reader 2's queue, keeping each answer in
		// queue[0] because the lambda cannot assign a local variable.
		assertTrue(waitFor(() -> (queue[0] = push("fetch_msg", params)).length() > 2));
		ChatMessage arrived = app.getGson().fromJson(new JSONArray(queue[0]).getString(0), ChatMessage.class);
		assertEquals("你好[face_001]", arrived.getMessage());
		assertEquals(me, arrived.getFrom_reader_id());

		// Now addressed to this device's push id, carrying a message from reader 2 to this reader,
		// as if reader 2 had answered.
		params.put("user_id", ReaderInfo.getInstance().getBd_user_id());
		params.put("messages", app.getGson().toJson(message("2", me, "在的")));
		push("push_msg", params);
		// A thirteenth row shows that the open chat screen received the pushed message.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 13));
		ChatMessage incoming = (ChatMessage) list.getAdapter().getItem(12);
		assertEquals("在的", incoming.getMessage());
		assertTrue(incoming.isComMeg());
		stored = app.getMessageDB().getMsg(me, "2", 0);
		assertTrue(stored.get(stored.size() - 1).isComMeg());
	}

	/**
	 * Job 2: from the chat's menu, the recent chats newest first with unread counts; opening one clears its count, a
	 * long press deletes one without opening it, a message arriving meanwhile counts as unread.
	 */
	@Test
	public void recentChats() throws Exception {
		// Reader 3 with 2 unread at time 1000, and reader 2 with none at time 2000; newest first
		// puts reader 2 in row 0.
		app.getRecentDB().saveRecent(new RecentItem(me + "_3", "reader_id=3", "王五", "早", 2, 1000L));
		app.getRecentDB().saveRecent(new RecentItem(me + "_2", "reader_id=2", "李四", "晚", 0, 2000L));
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).setAction("ontime chat view").putExtra("reader", lisi)).setup();
		shadowOf(chat.get()).clickMenuItem(R.id.action_recent_chat_list);
		Intent toList = shadowOf(chat.get()).getNextStartedActivity();
		// The chat screen is paused, not destroyed, as it would be while the recent list covers
		// it.
		chat.pause();
		RecentChatListActivity recent = Robolectric.buildActivity(RecentChatListActivity.class, toList).setup().get();
		ListView list = (ListView) recent.findViewById(R.id.recent_listview);
		// Rows get views only after a layout, which the getChildAt checks below need.
		layout(recent);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("李四", ((RecentItem) list.getAdapter().getItem(0)).getName());
		// Row 1 is reader 3 with its count of 2 shown; reader 2's row has a count of 0, so its
		// badge is hidden, and the app total is 2 + 0.
		assertEquals("2", ((TextView) list.getChildAt(1).findViewById(R.id.unreadmsg)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.unreadmsg).getVisibility());
		assertEquals(2, app.getmNewMsgCount());

		// Opening row 1 starts a chat with reader 3 under the recent chat view action, and clears
		// both its badge and the app's count.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent toChat = shadowOf(recent).getNextStartedActivity();
		assertEquals("recent chat view", toChat.getAction());
		assertEquals("3", ((ReaderInfo) toChat.getSerializableExtra("reader")).getReader_id());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.unreadmsg).getVisibility());
		assertEquals(0, app.getmNewMsgCount());

		// a long press, as a finger gives it: the delete dialog and no chat
		View row = list.getChildAt(0);
		// The row's vertical middle is used, so the touch lands on row 0.
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Advancing the looper by twice the long-press timeout lets the long press fire before the
		// up event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The long press must open no chat, only the delete dialog.
		assertNull(shadowOf(recent).getNextStartedActivity());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button confirms the delete, after which both the list and the recent
		// database hold one item.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, app.getRecentDB().getRecentList(me, null).size());

		ChatMessage fromWangwu = message("3", me, "在吗");
		fromWangwu.setNick("王五");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", ReaderInfo.getInstance().getBd_user_id());
		params.put("messages", app.getGson().toJson(fromWangwu));
		push("push_msg", params);
		// Reader 3's new message must become row 0, since the list is ordered newest first.
		assertTrue(waitFor(() -> "在吗".equals(((RecentItem) list.getAdapter().getItem(0)).getMessage())));
		layout(recent); // the chat screen below the list, still listening, counts it too
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.unreadmsg).getVisibility());
		// Only a count above zero is required here.
		assertTrue(app.getmNewMsgCount() > 0);
	}

	/** With no screen listening, a message is stored as incoming and raises notification 0. */
	@Test
	public void receiverStoresWhenNoScreenListens() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", ReaderInfo.getInstance().getBd_user_id());
		params.put("messages", app.getGson().toJson(message("2", me, "有空吗")));
		push("push_msg", params);
		// One pushed message with no chat screen open raises the receiver's counter to 1.
		assertTrue(waitFor(() -> PushMessageReceiver.mNewNum == 1));
		// The message's notification is posted with id 0.
		assertNotNull(shadowOf(app.getNotificationManager()).getNotification(0));
		List<ChatMessage> stored = app.getMessageDB().getMsg(me, "2", 0);
		assertEquals("有空吗", stored.get(stored.size() - 1).getMessage());
		assertTrue(stored.get(stored.size() - 1).isComMeg());
		RecentItem item = app.getRecentDB().getRecentList(me, null).get(0);
		// A recent item's id is this reader's id, an underscore, then the peer's id, matching the
		// ids written in recentChats.
		assertEquals(me + "_2", item.getId());
		assertEquals(1, item.getNewNum());
	}

	/**
	 * Builds a text message of type 1, stamped with the current time; its nick is always 李四 unless
	 * the caller changes it, as recentChats does.
	 */
	private static ChatMessage message(String from, String to, String text) {
		ChatMessage m = new ChatMessage();
		m.setFrom_reader_id(from);
		m.setTo_reader_id(to);
		m.setNick("李四");
		m.setMessage(text);
		m.setTag("");
		m.setTime_samp(System.currentTimeMillis());
		m.setMsgType(1);
		return m;
	}

	private static String push(String method, HashMap<String, String> params) throws Exception {
		// Posts the parameters to PUSH plus the method name and returns the reply body as a
		// string.
		return AppClient.post(PUSH + method, params);
	}

	/**
	 * Runs pending UI work, then measures and lays out the window at 480 by 800 so list rows have
	 * views to inspect.
	 */
	private static void layout(android.app.Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/**
	 * A down at y 10, a move to y 400 and an up, a 390 pixel drag downward, are fed straight to
	 * onTouchEvent; idling afterwards lets the load it starts finish.
	 */
	private static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the result instead of asserting, so callers wrap it in assertTrue.
	 */
	private static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return StandIn.waitFor(condition);
	}
}

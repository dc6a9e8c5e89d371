/*
 * Sets up a Robolectric push test as a logged-in device and gives subclasses helpers to drive it.
 * setUpPush logs in through StandIn and rebuilds the app's tag list from the saved tags. It then
 * clears the push user id, starts push work, and waits until binding has written a user id that
 * equals the one the StubServer store keeps for this reader. tearDownPush stops push work and
 * resets the receiver's static list and counter and the login flag, so the next test starts empty.
 * The static helpers post to the push channel or to the API as another reader, build chat
 * messages, build the next started screen, lay out a window, drag a list down and run the main
 * looper.
 */
package com.norvodor.shuyou.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.Tag;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.push.client.PushMessageReceiver;
import com.norvodor.shuyou.util.AppClient;
import com.norvodor.shuyou.util.AppUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import stub.server.Store;
import stub.server.StubServer;

/**
 * This device is zhangsan's, logged in as UiLogin leaves the app (tag list from the saved tags, push started and
 * bound, the push ids on the API server). Other readers' devices are bound on the push stand-in by the test.
 */
public abstract class PushTestBase {

	protected static final String PUSH = "http://channel.push.example:6001/rest/";
	protected static final String API = "http://www.chatserver.example:6001";

	protected PushApplication app;
	protected String me;

	@Before
	public void setUpPush() throws Exception {
		// Gives every MediaPlayer data source default media info, so a player set to any source
		// gets info instead of an error from the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		app = PushApplication.getInstance();
		me = StandIn.login("zhangsan").getReader_id();
		// One Tag per name that getSpUtil has saved; with no saved tags the app gets an empty
		// list, not null.
		ArrayList<Tag> tagList = new ArrayList<Tag>();
		for (String tagName : app.getSpUtil().getTags()) {
			tagList.add(new Tag(tagName));
		}
		app.setTagList(tagList);
		// Clearing the id first means the wait below can only pass on an id written after this
		// startWork, not on one left from an earlier test.
		ReaderInfo.getInstance().setBd_user_id("");
		PushManager.startWork(app, PushConstants.LOGIN_TYPE_API_KEY, "");
		// Both must hold: a non-empty id, and the same id the store has for this reader, which
		// shows the bind result also reached the API server; if the wait gives up, the setup
		// fails.
		assertTrue(waitFor(() -> !ReaderInfo.getInstance().getBd_user_id().isEmpty()
				&& ReaderInfo.getInstance().getBd_user_id().equals(store().reader(me).s("user_id"))));
	}

	@After
	public void tearDownPush() {
		// Push work stops first; the receiver's list and new-message count are static and outlive
		// the test, so they are reset by hand.
		PushManager.stopWork(app);
		PushMessageReceiver.ehList.clear();
		PushMessageReceiver.mNewNum = 0;
		BaseAuth.setLogin(false);
	}

	protected static Store store() {
		return StubServer.store();
	}

	/** Another reader's device: bound on the push stand-in. */
	protected static String bindDevice() throws Exception {
		// Posts bind with no parameters and returns the user_id field of the JSON answer.
		return new JSONObject(push("bind", new HashMap<String, String>())).getString("user_id");
	}

	protected static String push(String method, HashMap<String, String> params) throws Exception {
		return AppClient.post(PUSH + method, params);
	}

	/**
	 * Arguments pair up as key, value, key, value: params("a", "1", "b", "2") gives {a=1, b=2}. A
	 * repeated key keeps its last value, and an odd count makes kv[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static HashMap<String, String> params(String... kv) {
		HashMap<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return p;
	}

	/** An API request from another reader's app (its own session). */
	protected static String postAs(String username, String path, HashMap<String, String> p) throws Exception {
		// The login flag is off while the other reader logs in and posts. The finally block sets
		// it to true whatever it was before, even when a post throws.
		BaseAuth.setLogin(false);
		try {
			String answer = AppClient.post(API + "/reader/readerLogin", params("username", username, "password", "123456"));
			// The sid from that reader's login answer goes into the caller's map, so p itself is
			// changed before it is posted.
			p.put("sid", ((ReaderInfo) AppUtil.getMessage(answer).getResult("ReaderInfo")).getSid());
			return AppClient.post(API + path, p);
		} finally {
			BaseAuth.setLogin(true);
		}
	}

	protected ChatMessage message(String from, String to, String nick, String tag, String text) {
		ChatMessage m = new ChatMessage();
		m.setFrom_reader_id(from);
		m.setTo_reader_id(to);
		m.setNick(nick);
		m.setMessage(text);
		m.setTag(tag);
		// Wall-clock milliseconds, so messages built one after another get non-decreasing times.
		m.setTime_samp(System.currentTimeMillis());
		m.setMsgType(1);
		return m;
	}

	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
		// the screen started before it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// setup runs the new screen through create, start and resume with that intent.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	protected static void layout(Activity a) {
		// Pending main-looper work runs first. Then the decor view is measured and laid out at
		// exactly 480 by 800, so list and touch code sees real sizes.
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	protected static void pullDown(ListView list) {
		// Scrolls to the top first, so the drag starts with the first row showing.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// Down at y 10, a move to y 400 100 ms later and an up at 200 ms: a 390 px drag straight
		// down, with the looper idled before and after so the list's posted work runs.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return StandIn.waitFor(condition);
	}

	protected static void settle() throws Exception {
		// Ten rounds of idling with 50 ms sleeps, about half a second, so work finished on other
		// threads can post back and run.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}

/*
 * Helpers shared by the circle tests. store() starts StandIn before returning the stub server's
 * store, so any helper that reads the store also sets the server up. items, item and row turn an
 * item index into an adapter position by skipping header rows. row first lays the list out on a
 * very tall surface so that many rows exist as children. circle builds the expected timeline order
 * straight from the store, for comparison with what the list loaded.
 */
package com.norvodor.shuyou.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiFriendsTimeline;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.widget.ReFlashListView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * What the circle tests share: the friends' timeline opened from the main page's find tab after a login, its rows,
 * the screen a click starts and a wait for the task layer's threads.
 */
public abstract class CircleTestBase {

	protected static Store store() {
		StandIn.start();
		return StubServer.store();
	}

	protected static String readerId(String username) {
		return Store.find(store().readers, "username", username).s("reader_id");
	}

	/** Logs the reader in, opens the main page and taps the circle on its find tab. */
	protected static UiFriendsTimeline openTimeline(String username) throws Exception {
		StandIn.login(username);
		UiMainPage main = Robolectric.buildActivity(UiMainPage.class).setup().get();
		main.findViewById(R.id.line_lay_shuyou_quan).performClick();
		return next(main, UiFriendsTimeline.class);
	}

	protected static ReFlashListView list(Activity a) {
		return (ReFlashListView) a.findViewById(R.id.list_friend_timelist);
	}

	/** The timeline items the list holds (header and footer rows left out). */
	protected static int items(ListView list) {
		// For example, 12 adapter entries with one header and one footer row hold 10 items.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@SuppressWarnings("unchecked")
	protected static HashMap<String, Object> item(ListView list, int i) {
		// Adapter positions count the header rows first, so item i sits at the header count plus
		// i.
		return (HashMap<String, Object>) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
	}

	/** The row of item i as the list shows it, laid out. */
	protected static View row(ListView list, int i) {
		// An exact 480 by 40000 pixel layout makes the list create children for many items without
		// scrolling. The child index still subtracts the first visible position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 40000);
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	/** The first loaded item of one of the types, -1 if none. */
	protected static int first(ListView list, String... types) {
		// items is read again on every pass, so a list that grows meanwhile is scanned to its new
		// end.
		for (int i = 0; i < items(list); i++) {
			for (String t : types) {
				if (t.equals(item(list, i).get("item_type"))) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The items of the reader's circle, newest first, as the store holds them. */
	protected static List<Row> circle(String readerId) {
		// An item belongs to the circle if the reader wrote it or follows its writer. follows
		// holds "follower>followed" strings.
		return Store.newest(Store.where(store().timeline, t -> t.is("reader_id", readerId)
				|| store().follows.contains(readerId + ">" + t.s("reader_id"))));
	}

	protected static Intent started(Activity from, Class<?> screen) {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// checked only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
	}

	/** Runs the main looper (and its clock) until the condition holds or about 5 s pass. */
	protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return StandIn.waitFor(condition);
	}

	/** What the reader does to see the next page: scrolls the list to its end. */
	protected static void scrollToEnd(AbsListView list) {
		// Calls the list's own scroll listener with every item visible and then the idle state,
		// the pair the list needs to load its next page. The cast fails unless the list is its own
		// OnScrollListener.
		int total = list.getAdapter().getCount();
		((AbsListView.OnScrollListener) list).onScroll(list, 0, total, total);
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Pulls the list down and lets go. */
	protected static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// All four events share the down time t, so the list takes them as one drag from y 10 to y
		// 600 over 150 ms, ending in a release.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
	}
}

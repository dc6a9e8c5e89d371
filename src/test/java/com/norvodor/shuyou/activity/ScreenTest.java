/*
 * Each test starts through standIn with StubServer running and no one logged in. The helpers build
 * screens, follow the intents those screens start and drive Robolectric's looper until background
 * answers arrive.
 */
package com.norvodor.shuyou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.ui.UiMainPage;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Base of the activity and digest screen tests: the stand-in, the main page a reader starts from, the next screen
 * opened and a wait for the task layer.
 */
public abstract class ScreenTest {

	@Before
	public void standIn() {
		StandIn.start();
		// Tests that need a reader call StandIn.login themselves after this.
		BaseAuth.setLogin(false);
	}

	/** Runs the main looper (and its clock) until the condition holds, ~5 s at most. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return StandIn.waitFor(condition);
	}

	/** Lets the task layer and the main looper finish what was started (~0.5 s). */
	public static void settle() throws Exception {
		// No condition is checked: five 50 ms looper advances, each followed by a real sleep so
		// other threads can run.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	public static UiMainPage mainPage() {
		return Robolectric.buildActivity(UiMainPage.class).setup().get();
	}

	/** Clicks the view and builds the screen it starts, with the intent it was given. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Activity from, View v, Class<T> screen) {
		assertNotNull(v);
		v.performClick();
		return next(from, screen);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Robolectric records a started activity instead of running it. The recorded intent must
		// target the expected class, and the screen is then built through setup with that intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** What the reader does to see the next page: scrolls the list to its end. */
	public static void scrollToEnd(AbsListView list) {
		// Reporting all rows visible from position 0 makes first plus visible equal the total.
		// Followed by the idle state, that is the bottom condition ReFlashListView checks before
		// loading the next page.
		int total = list.getAdapter().getCount();
		((AbsListView.OnScrollListener) list).onScroll(list, 0, total, total);
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The row view of the adapter position (header rows included) as the list shows it. */
	public static View row(ListView list, int position) {
		// A fixed 480x20000 px layout creates child views for every position that fits, so
		// getChildAt returns rows without a real window.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}

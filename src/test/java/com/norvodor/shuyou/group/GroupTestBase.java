/*
 * Shared helpers for the group screen tests. Before each test StandIn is started and the login
 * state is cleared, and it is cleared again afterwards. Tests move from screen to screen by taking
 * the intent the last activity started and building that activity with Robolectric. The list
 * helpers turn data indexes into ListView positions by skipping header views, so tests count rows
 * the way the adapter's data does.
 */
package com.norvodor.shuyou.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.ui.GroupFragment;
import com.norvodor.shuyou.ui.UiGroupPage;
import com.norvodor.shuyou.ui.UiMainPage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The group screens as the program reaches them: from the main page's find tab, one screen after the other.
 */
public abstract class GroupTestBase {

	@Before
	public void startStandIn() {
		StandIn.start();
		// Each test starts logged out; tests that need a reader log in for themselves.
		BaseAuth.setLogin(false);
	}

	@After
	public void logout() {
		BaseAuth.setLogin(false);
	}

	/** Runs the main looper while the task layer's threads answer, until the condition holds or ~5 s pass. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// A timeout fails the test with this message instead of returning false.
		assertTrue("condition not met in time", StandIn.waitFor(condition));
	}

	/** Runs the main looper for a while, for answers that change nothing one can wait for. */
	static void settle() throws Exception {
		// Twenty rounds of idling and a 50 ms sleep give background threads about a second to post
		// their answers.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Opens the group square from the main page's find tab. */
	static UiGroupPage openGroupPage() throws Exception {
		UiMainPage main = Robolectric.buildActivity(UiMainPage.class).setup().get();
		// Runs the work the main page posted during setup before the find tab is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.shuyou_group).performClick();
		UiGroupPage page = next(main, UiGroupPage.class);
		// Lets the square's startup work run before the caller looks at its views.
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	/** The screen the activity started last, built with its intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		// Fails when the last started screen is of another class, so a wrong navigation is caught
		// before anything is built.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen the activity started last for a result (plain starts of any screen are passed over). */
	static ShadowActivity.IntentForResult nextForResult(Activity from) {
		ShadowActivity.IntentForResult started;
		do {
			started = shadowOf(from).getNextStartedActivityForResult();
			assertNotNull("no screen started for a result", started);
		} while (started.requestCode < 0);
		return started;
	}

	static GroupFragment tab(UiGroupPage page, int index) {
		ViewPager pager = (ViewPager) page.findViewById(R.id.typepager);
		// The fragment for a tab index comes from the pager adapter, so tabs that are not on
		// screen can be read too.
		return (GroupFragment) pager.getAdapter().instantiateItem(pager, index);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The data row at the given index of a list (headers not counted). */
	@SuppressWarnings("unchecked")
	static HashMap<String, Object> row(ListView list, int index) {
		// Adding the header count turns a data index into a list position: with one header, index
		// 0 is position 1.
		return (HashMap<String, Object>) list.getItemAtPosition(list.getHeaderViewsCount() + index);
	}

	static int rows(ListView list) {
		// Counts data rows only: 12 items with one header and one footer give 10.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the data row at the given index, as the reader does. */
	static void click(ListView list, int index) {
		int position = list.getHeaderViewsCount() + index;
		// A null view is passed, and the list hands only the position and its item id to the click
		// listener.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}
}

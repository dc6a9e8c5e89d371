/*
 * Gives the reader UI tests a started app and view helpers. mainPage starts StandIn, logs a seeded
 * reader in or clears the login, and builds the main page. next turns the intent a screen started
 * last into a built activity of the class named in that intent. The rest read a view's text, click
 * and idle the looper, and read a list's row views without its footer.
 */
package com.norvodor.shuyou.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.ui.UiMainPage;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.server.Row;
import stub.server.StubServer;

/**
 * What the reader tests share: the main page the program opens, the screen a click starts, and a wait for the task
 * layer's threads.
 */
public abstract class ReaderTestBase {

	/** Opens the main page as the program starts it, logged in as the given seeded reader (null: logged out). */
	protected UiMainPage mainPage(String username) throws Exception {
		StandIn.start();
		if (username == null) {
			BaseAuth.setLogin(false);
		} else {
			StandIn.login(username);
		}
		// setup runs the main page through create, start and resume, as the launcher would.
		return Robolectric.buildActivity(UiMainPage.class).setup().get();
	}

	/** Builds the screen the given one started last, with the intent it was given. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent's component, so T is unchecked; a caller asking for the
		// wrong screen fails with ClassCastException at its own assignment.
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper until the condition holds or about 5 s pass. */
	protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return StandIn.waitFor(condition);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static boolean shows(Activity a, int id, String text) throws Exception {
		// Waits rather than reading once, because the text is set from a server answer after the
		// screen opens; it returns false if the wait gives up.
		return waitFor(() -> text(a, id).equals(text));
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		// Idling after the click runs whatever the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row views a list's adapter gives, the footer left out. */
	protected static List<View> rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		List<View> rows = new ArrayList<View>();
		// A footer sits after the rows, so the count minus the footers is the rows only: 10 rows
		// and 1 footer give 11, and i runs 0 to 9. getView with null inflates a fresh detached
		// view each time, not the one on screen.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	protected static List<String> texts(List<View> rows, int id) {
		List<String> out = new ArrayList<String>();
		for (View row : rows) {
			out.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return out;
	}

	protected static Row reader(String username) {
		// The username column of the StubServer store's readers table finds the row, whose values
		// the tests compare with the screens.
		return stub.server.Store.find(StubServer.store().readers, "username", username);
	}
}

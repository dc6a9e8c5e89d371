/*
 * Holds the helpers the book tests share. store starts StandIn before handing out the server's
 * store. waitFor and settle run the main looper so answers from the background are handled. next
 * and open follow the screen an activity started and build it with that intent. rowTexts,
 * scrollToEnd and find read and drive list rows and view trees the way a reader would.
 */
package com.norvodor.shuyou.book;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/** What the book tests share: the main page, following a started screen, waiting for the task layer. */
public abstract class BookTestBase {

	protected static Store store() {
		// StandIn is started before every access, so a test may read the store before opening any
		// screen.
		StandIn.start();
		return StubServer.store();
	}

	/** Runs the main looper until the condition holds (or about 5 s pass). */
	protected static void waitFor(BooleanSupplier done) throws Exception {
		StandIn.waitFor(done::getAsBoolean);
	}

	/** Lets the task layer answer what was asked, without a condition to wait for. */
	protected static void settle() throws InterruptedException {
		// Ten rounds of idle plus a 50 ms sleep take about half a second and let answers posted
		// from the background be handled.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	protected static UiMainPage mainPage() throws InterruptedException {
		StandIn.start();
		// setup runs the main page through create, start and resume. settle then lets its first
		// loads arrive.
		UiMainPage page = Robolectric.buildActivity(UiMainPage.class).setup().get();
		settle();
		return page;
	}

	/** The screen the given one started last, as the program would build it. */
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call follows
		// the next started screen. The class check catches a wrong screen before it is built.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	protected static <T extends Activity> T open(Activity from, Class<T> screen) {
		return next(from, screen).get();
	}

	/** The texts the list's rows show in the view with this id, for the rows laid out. */
	protected static List<String> rowTexts(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			// Rows lacking the view, or showing it hidden, are skipped, so only the shown texts
			// are returned in child order.
			if (v instanceof TextView && v.isShown()) {
				out.add(((TextView) v).getText().toString());
			}
		}
		return out;
	}

	/** The reader scrolls to the bottom of the list and lets go. */
	protected static void scrollToEnd(UpPullReFlashListView list) {
		// Reporting the visible range as the whole list makes the last item look visible. The idle
		// state that follows triggers the next page's request.
		list.onScroll(list, 0, list.getCount(), list.getCount());
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	protected static String bookId(String name) {
		return Store.find(store().books, "name", name).s("book_id");
	}

	protected static Row shelf(String readerId, String bookId) {
		// Finds the shelf row for this reader and book, or null if the reader has not shelved it.
		return Store.find(Store.where(store().shelves, s -> s.is("reader_id", readerId)), "book_id", bookId);
	}

	/**
	 * Searches depth first for a view of this class whose tag equals the given string. It returns
	 * the first match in child order, or null.
	 */
	protected static View find(View root, Class<?> type, String tag) {
		if (type.isInstance(root) && tag.equals(root.getTag())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), type, tag);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}
}

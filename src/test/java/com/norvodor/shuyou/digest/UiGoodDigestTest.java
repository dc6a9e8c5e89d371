/*
 * Opens the daily digests from the main page's first tab header and checks paging, the first row's
 * text and picture, and collecting. All tests share the stub store, so a row changed for a test is
 * put back in a finally block. A digest is collected with favourite type "1", and the tests
 * confirm that through the store. The last test scrolls a row out of view while its collect answer
 * is pending, using relayout to make the list lay out the new position at once.
 */
package com.norvodor.shuyou.digest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.activity.ScreenTest;
import com.norvodor.shuyou.ui.UiGoodDigest;
import com.norvodor.shuyou.ui.UiImage;
import com.norvodor.shuyou.ui.UiMainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * Issue 14, job 1: the daily digests page by page with their pictures; collect and uncollect one (logged out, login
 * is offered).
 */
@RunWith(RobolectricTestRunner.class)
public class UiGoodDigestTest extends ScreenTest {

	@Test
	public void showsTheDigestsPageByPageAndCollectsOne() throws Exception {
		Store store = StubServer.store();
		UiMainPage main = mainPage();
		UiGoodDigest digests = open(main, main.findViewById(R.id.img_main_tab1_head), UiGoodDigest.class);
		final ListView rows = (ListView) digests.findViewById(R.id.good_digest_listview);
		// The first page is ten digests, and the adapter counts one extra entry beside them.
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 10 + 1));
		scrollToEnd(rows);
		// Scrolling to the end loads pages until every digest in the store is listed, still with
		// the one extra entry.
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == store.dailywords.size() + 1));

		// newest first: its text, and its picture opens the viewer
		Row newest = store.dailywords.get(store.dailywords.size() - 1);
		View first = row(rows, 0);
		// The screen prefixes the content with two tabs and a space.
		assertEquals("\t\t " + newest.s("content"), ((TextView) first.findViewById(R.id.gooddigest_text)).getText().toString());
		Button collect = (Button) first.findViewById(R.id.gooddigest_collection);
		assertEquals("收藏", collect.getText().toString());
		first.findViewById(R.id.gooddigest_image).performClick();
		Intent image = shadowOf(digests).getNextStartedActivity();
		assertEquals(UiImage.class.getName(), image.getComponent().getClassName());
		// The viewer gets an array holding only this digest's picture, together with the base
		// address of the large images.
		assertArrayEquals(new String[] { newest.s("image_name") }, image.getStringArrayExtra("images"));
		assertEquals("http://www.bookserver.example:6002/images/big/dailyword_image/", image.getStringExtra("url"));

		// logged in: collect, then uncollect
		String me = StandIn.login("reader06").getReader_id();
		collect.performClick();
		// The label is read again from row 0 each time, because the list may rebuild its row views
		// when the answer comes in.
		assertTrue(waitFor(() -> "取消收藏".equals(((Button) row(rows, 0).findViewById(R.id.gooddigest_collection)).getText().toString())));
		assertTrue(store.isFavorite(me, "1", newest.s("id")));
		row(rows, 0).findViewById(R.id.gooddigest_collection).performClick();
		assertTrue(waitFor(() -> "收藏".equals(((Button) row(rows, 0).findViewById(R.id.gooddigest_collection)).getText().toString())));
		assertFalse(store.isFavorite(me, "1", newest.s("id")));
	}

	/** A digest with several pictures shows the first of them as its thumbnail. */
	@Test
	public void aDigestWithSeveralPicturesShowsTheFirst() throws Exception {
		Store store = StubServer.store();
		Row newest = store.dailywords.get(store.dailywords.size() - 1);
		String picture = newest.s("image_name");
		// Joining two names with a semicolon gives this digest several pictures; the original
		// value is restored in finally so the other tests see the store as seeded.
		newest.put("image_name", picture + ";" + store.dailywords.get(0).s("image_name"));
		try {
			UiMainPage main = mainPage();
			UiGoodDigest digests = open(main, main.findViewById(R.id.img_main_tab1_head), UiGoodDigest.class);
			final ListView rows = (ListView) digests.findViewById(R.id.good_digest_listview);
			assertTrue(waitFor(() -> rows.getAdapter().getCount() == 10 + 1));
			ImageView thumbnail = (ImageView) row(rows, 0).findViewById(R.id.gooddigest_image);
			// The thumbnail counts as loaded once its drawable no longer comes from the
			// placeholder resource.
			assertTrue(waitFor(() -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() != R.drawable.image_bacl));
		} finally {
			newest.put("image_name", picture);
		}
	}

	/** A digest collected low on the list, scrolled out of sight before the answer: nothing odd shows. */
	@Test
	public void aDigestCollectedThenScrolledAwayIsCollectedQuietly() throws Exception {
		Store store = StubServer.store();
		String me = StandIn.login("reader06").getReader_id();
		UiMainPage main = mainPage();
		UiGoodDigest digests = open(main, main.findViewById(R.id.img_main_tab1_head), UiGoodDigest.class);
		final ListView rows = (ListView) digests.findViewById(R.id.good_digest_listview);
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 10 + 1 && rows.getChildCount() > 0));
		// Selecting position 9 and laying out brings the tenth digest on screen, so its button
		// exists as a child view.
		rows.setSelection(9);
		relayout(rows);
		assertTrue(rows.getLastVisiblePosition() >= 9);
		String id = (String) ((HashMap<?, ?>) rows.getAdapter().getItem(9)).get("id");
		// List children are indexed from the first visible position, so the row's child index is 9
		// minus that position.
		rows.getChildAt(9 - rows.getFirstVisiblePosition()).findViewById(R.id.gooddigest_collection).performClick();
		// The row is scrolled away before the answer arrives, so the callback finds its view gone
		// or reused.
		rows.setSelection(0);
		relayout(rows);
		assertTrue(rows.getLastVisiblePosition() < 9);
		assertTrue(waitFor(() -> store.isFavorite(me, "1", id)));
		// The answer must have been handled, not just stored, before the lack of a toast means
		// anything.
		assertTrue(StandIn.answered(digests));
		assertNull(ShadowToast.getLatestToast());
	}

	/** The list lays itself out now, at its size on the screen. */
	private static void relayout(ListView list) {
		// Measuring with EXACTLY specs at the list's current size and laying it out at its current
		// bounds makes the ListView rebuild its children for the new selection without waiting for
		// a frame.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}
}

package com.norvodor.shuyou.digest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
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
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 10 + 1));
		scrollToEnd(rows);
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == store.dailywords.size() + 1));

		// newest first: its text, and its picture opens the viewer
		Row newest = store.dailywords.get(store.dailywords.size() - 1);
		View first = row(rows, 0);
		assertEquals("\t\t " + newest.s("content"), ((TextView) first.findViewById(R.id.gooddigest_text)).getText().toString());
		Button collect = (Button) first.findViewById(R.id.gooddigest_collection);
		assertEquals("收藏", collect.getText().toString());
		first.findViewById(R.id.gooddigest_image).performClick();
		Intent image = shadowOf(digests).getNextStartedActivity();
		assertEquals(UiImage.class.getName(), image.getComponent().getClassName());
		assertArrayEquals(new String[] { newest.s("image_name") }, image.getStringArrayExtra("images"));
		assertEquals("http://www.bookserver.example:6002/images/big/dailyword_image/", image.getStringExtra("url"));

		// logged in: collect, then uncollect
		String me = StandIn.login("reader06").getReader_id();
		collect.performClick();
		assertTrue(waitFor(() -> "取消收藏".equals(((Button) row(rows, 0).findViewById(R.id.gooddigest_collection)).getText().toString())));
		assertTrue(store.isFavorite(me, "1", newest.s("id")));
		row(rows, 0).findViewById(R.id.gooddigest_collection).performClick();
		assertTrue(waitFor(() -> "收藏".equals(((Button) row(rows, 0).findViewById(R.id.gooddigest_collection)).getText().toString())));
		assertFalse(store.isFavorite(me, "1", newest.s("id")));
	}
}

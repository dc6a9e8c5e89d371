/*
 * Checks the nearby readers list reached from the main page's find tab. The device position comes
 * from system properties or, when there is none, from the last one saved in shared preferences.
 * The first test sets a position and checks that it reaches ReaderInfo and the preferences. It
 * then pages through two pages of readers ordered by distance, sees that loading stops after the
 * last page, and checks a row's profile intent. The second test clears the position and expects
 * the saved one to be used. The @After step clears the properties so a position never carries over
 * into the next test.
 */
package com.norvodor.shuyou.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.ui.MainTabFindFragment;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.ui.UiReaderInfo;
import com.norvodor.shuyou.ui.UiReaderLbsList;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The find tab's nearby readers, around the device's position (Baidu location and geosearch stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class NearbyReadersTest {

	static void waitUntil(Callable<Boolean> c) throws Exception {
		if (!StandIn.waitFor(c)) {
			// A timeout fails the test with a fixed message.
			fail("timed out");
		}
	}

	/** Main page -> the find tab's "nearby readers" -> the list, once its first page is in. */
	static UiReaderLbsList openNearby(UiMainPage main) throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		// Item 2 of the main pager is the find tab, whose fragment holds the nearby readers entry.
		MainTabFindFragment find = (MainTabFindFragment) pager.getAdapter().instantiateItem(pager, 2);
		find.getView().findViewById(R.id.shuyou_reader).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(UiReaderLbsList.class.getName(), open.getComponent().getClassName());
		final UiReaderLbsList a = Robolectric.buildActivity(UiReaderLbsList.class, open).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.list_reader);
		// The adapter count is the reader rows plus one, so more than 1 means at least one reader
		// has arrived.
		waitUntil(() -> list.getAdapter().getCount() > 1);
		return a;
	}

	/** The rows' "city , district  N公里" texts. */
	static String[] addresses(ListView list) {
		// The adapter's last item is not a reader row and is left out: a count of 12 gives 11
		// addresses.
		int rows = list.getAdapter().getCount() - 1;
		String[] out = new String[rows];
		for (int i = 0; i < rows; i++) {
			View row = list.getAdapter().getView(i, null, list);
			out[i] = ((TextView) row.findViewById(R.id.text_reader_address)).getText().toString();
		}
		return out;
	}

	static void assertNearestFirst(String[] addresses) {
		// Starting at 0 means the first distance only needs to be non-negative.
		double last = 0;
		for (String address : addresses) {
			// The distance is the text between the last space and 公里, so a text ending in 2.5公里
			// gives 2.5; each distance must be at least the one before it.
			double km = Double.parseDouble(address.substring(address.lastIndexOf(' ') + 1, address.indexOf("公里")));
			assertTrue(address, km >= last);
			last = km;
		}
	}

	@After
	public void noPosition() {
		System.clearProperty("shuyou.location.latitude");
		System.clearProperty("shuyou.location.longitude");
	}

	@Test
	public void nearbyReadersPageByPageAroundTheDevice() throws Exception {
		StandIn.start();
		System.setProperty("shuyou.location.latitude", "39.915");
		System.setProperty("shuyou.location.longitude", "116.404");
		UiMainPage main = Robolectric.buildActivity(UiMainPage.class).setup().get();
		// The longitude from the property must reach ReaderInfo exactly.
		assertEquals(116.404, ReaderInfo.getInstance().getLocation().getLongitude(), 1e-9);
		SharedPreferences prefs = AppUtil.getSharedPreferences(main);
		// The position is also saved as floats in the preferences, so a looser 1e-4 tolerance is
		// used.
		assertEquals(39.915f, prefs.getFloat("location latit", 0f), 1e-4);
		assertEquals(116.404f, prefs.getFloat("location longti", 0f), 1e-4);

		UiReaderLbsList a = openNearby(main);
		final UpPullReFlashListView list = (UpPullReFlashListView) a.findViewById(R.id.list_reader);
		// One full page of 10 readers, plus the adapter's extra item.
		assertEquals(10 + 1, list.getAdapter().getCount());
		// the next page comes when the list is scrolled to its end
		list.onScroll(list, 0, 11, 11);
		// The onScroll call reports 11 of 11 items visible from the top, which is the end of the
		// list; the idle state that follows starts the next page load.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> list.getAdapter().getCount() > 11);
		String[] addresses = addresses(list);
		// Eleven rows: 10 from the first page and 1 from the second.
		assertEquals(11, addresses.length);
		for (String address : addresses) {
			assertTrue(address, address.startsWith("北京市 , "));
		}
		assertNearestFirst(addresses);
		// that was the last page: scrolling to the end again asks for no more
		list.onScroll(list, 0, 12, 12);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After a second scroll to the end, the list's load_layout stays hidden.
		assertEquals(View.GONE, list.findViewById(R.id.load_layout).getVisibility());

		// Position 10 is the eleventh row, the only one from the second page; its intent must
		// carry type lbsData and that row's address text.
		shadowOf(list).performItemClick(10);
		Intent reader = shadowOf(a).getNextStartedActivity();
		assertEquals(UiReaderInfo.class.getName(), reader.getComponent().getClassName());
		assertEquals("lbsData", reader.getStringExtra("type"));
		assertEquals(addresses[10], reader.getStringExtra("location"));
		assertTrue(reader.getStringExtra("readerid").length() > 0);
	}

	@Test
	public void withNoPositionYetTheLastSavedOneIsUsed() throws Exception {
		StandIn.start();
		// With ReaderInfo's location cleared and no position properties set, the list can only use
		// what the preferences hold.
		ReaderInfo.getInstance().setLocation(null);
		UiMainPage main = Robolectric.buildActivity(UiMainPage.class).setup().get();
		// the device has no fix now; an earlier fix left 上海市 in the preferences
		AppUtil.getSharedPreferences(main).edit().putFloat("location latit", 31.230f)
				.putFloat("location longti", 121.473f).commit();

		// The preferences were written before the list opens, so they are in place when the list
		// asks for a position.
		UiReaderLbsList a = openNearby(main);
		String[] addresses = addresses((ListView) a.findViewById(R.id.list_reader));
		for (String address : addresses) {
			assertTrue(address, address.startsWith("上海市 , "));
		}
		assertNearestFirst(addresses);
	}
}

/*
 * Drives UiActivityList the way a reader does. The main page's city-activity button opens the
 * list, the head button opens UiCityList, and the pick comes back as an activity result. Adapter
 * counts include the refresh header and the footer, so 1 + 10 + 1 is one page of ten. The
 * assertions rely on StubServer's seeded reader and its activity counts per city.
 */
package com.norvodor.shuyou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.model.CityInfo;
import com.norvodor.shuyou.ui.UiActivity;
import com.norvodor.shuyou.ui.UiActivityList;
import com.norvodor.shuyou.ui.UiCityList;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.widget.ReFlashListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 1 of the city activities: the reader's city page by page, pull to refresh, another city, a city with none.
 */
@RunWith(RobolectricTestRunner.class)
public class UiActivityListTest extends ScreenTest {

	@Test
	public void listsTheReadersCityPageByPageAndAnotherCity() throws Exception {
		StandIn.login("zhangsan"); // 北京市海淀区…: 12 activities in 北京市
		UiMainPage main = mainPage();
		UiActivityList list = open(main, main.findViewById(R.id.shuyou_city_party), UiActivityList.class);
		final ReFlashListView rows = (ReFlashListView) list.findViewById(R.id.activity_list);
		Button city = (Button) list.findViewById(R.id.head_button);
		assertEquals("北京市", city.getText().toString());

		// The first page holds 10 of the city's 12 activities. The header is position 0, so the
		// first activity row is at 1.
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1 + 10 + 1));
		View first = row(rows, 1);
		assertTrue(((TextView) first.findViewById(R.id.activity_address)).getText().toString().startsWith("北京市"));
		scrollToEnd(rows);
		// onLoad appends the remaining 2 activities, for 12 in all.
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1 + 12 + 1));

		// pull down and release: the list starts again at page 1
		pull(rows);
		// The refresh replaces both pages with page 1 again.
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1 + 10 + 1));

		// a row opens the activity
		rows.performItemClick(row(rows, 1), 1, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(UiActivity.class.getName(), detail.getComponent().getClassName());
		// Row 1 is the first activity, whose id in StubServer's data is 1.
		assertEquals("1", detail.getStringExtra("activityId"));

		// another city through the city list
		pickCity(list, city, "上海市");
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1 + 3 + 1));
		assertTrue(((TextView) row(rows, 1).findViewById(R.id.activity_address)).getText().toString().startsWith("上海市"));

		// a city without activities
		pickCity(list, city, "杭州市");
		final TextView none = (TextView) list.findViewById(R.id.no_text);
		// 杭州市 has no activities, so no_text is shown with the city's name.
		assertTrue(waitFor(() -> none.isShown()));
		assertEquals("杭州市没有相关活动", none.getText().toString());
	}

	@Test
	public void headerRowOpensNothingAndTheListScrollsWhileAnotherCityLoads() throws Exception {
		StandIn.login("zhangsan");
		UiMainPage main = mainPage();
		UiActivityList list = open(main, main.findViewById(R.id.shuyou_city_party), UiActivityList.class);
		final ReFlashListView rows = (ReFlashListView) list.findViewById(R.id.activity_list);
		Button city = (Button) list.findViewById(R.id.head_button);
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1 + 10 + 1));

		// the refresh header above the rows is no activity
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Position 0 is the refresh header, and clicking it starts nothing.
		assertNull(shadowOf(list).getNextStartedActivity());

		// the reader drags the list while the new city's activities are on their way
		pickCity(list, city, "上海市");
		long t = SystemClock.uptimeMillis();
		// This drag goes upward, so space is negative and the header stays in NONE. The 3 rows for
		// 上海市 must still arrive.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1 + 3 + 1));
	}

	private void pickCity(UiActivityList list, Button city, String name) throws Exception {
		UiCityList cities = open(list, city, UiCityList.class);
		ListView names = (ListView) cities.findViewById(R.id.city_list);
		int at = -1;
		for (int i = 0; i < names.getAdapter().getCount(); i++) {
			// Only the first two characters are compared, and when several names match the last
			// one wins.
			if (((CityInfo) names.getAdapter().getItem(i)).getCityName().startsWith(name.substring(0, 2))) {
				at = i;
			}
		}
		assertTrue(name, at >= 0);
		// A click with a null view picks the row by position, and UiCityList must then be
		// finishing with its result set.
		names.performItemClick(null, at, at);
		assertTrue(cities.isFinishing());
		ShadowActivity shadow = shadowOf(cities);
		// Robolectric does not pass results between activities, so the result UiCityList set is
		// handed to the list by hand, along with the intent that requested it.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadow.getResultCode(),
				shadow.getResultIntent());
		assertEquals(((CityInfo) names.getAdapter().getItem(at)).getCityName(), city.getText().toString());
	}

	private void pull(ReFlashListView rows) {
		long t = SystemClock.uptimeMillis();
		// A pull from y = 10 to 600: the first move enters PULL, and the 590 px drag passes the
		// release threshold for any header under 560 px. The up event then fires the refresh.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
	}
}

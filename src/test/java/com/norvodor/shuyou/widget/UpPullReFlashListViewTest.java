/*
 * Calls UpPullReFlashListView's scroll callbacks by hand to check its paging: an idle stop at the
 * bottom calls onLoad once, loadingComplete lets the next bottom stop load again, and after
 * allDataLoadingComplete bottom stops load nothing.
 */
package com.norvodor.shuyou.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpPullReFlashListViewTest {

	private int loads;

	private void scrollToBottom(UpPullReFlashListView list) {
		// First visible item 0 plus 11 visible items equals 11 items in total, so the last item is
		// on screen.
		list.onScroll(list, 0, 11, 11);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void stopsAskingForPagesAfterAllDataLoadingComplete() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpPullReFlashListView list = new UpPullReFlashListView(activity);
		list.setInterface(new UpPullReFlashListView.IReflashListener() {
			@Override
			public void onLoad() {
				loads++;
			}
		});

		scrollToBottom(list);
		assertEquals(1, loads);
		list.loadingComplete();
		scrollToBottom(list);
		assertEquals(2, loads);

		list.loadingComplete();
		list.allDataLoadingComplete();
		scrollToBottom(list);
		scrollToBottom(list);
		assertEquals(2, loads);
	}
}

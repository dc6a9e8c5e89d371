/*
 * Seeds an item with more replies than the timeline shows, then follows the fold label into that
 * item's detail screen. The detail screen is the same activity class as the timeline, started with
 * a detail action and the item's id. The test checks that the detail screen lists just that item,
 * and that it lists every reply unfolded, in order from the oldest.
 */
package com.norvodor.shuyou.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.ui.UiFriendsTimeline;
import com.norvodor.shuyou.widget.ReFlashListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.Row;

/**
 * Job 4 of the circle: one item's detail, opened from the folded replies of the timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineDetailTest extends CircleTestBase {

	@Test
	public void foldedRepliesOpenTheItemsDetailWithAllReplies() throws Exception {
		Row story = store().story(readerId("wangwu"), "旧书摊淘到一本好书", null, null);
		String id = story.s("timeline_id");
		// Eight replies are enough to make the timeline fold the older ones behind a label at
		// child 0.
		for (int r = 1; r <= 8; r++) {
			store().add(store().timelineReplies, "reply_id", new Row("timeline_id", id, "reader_id",
					readerId("lisi"), "reply_content", "回应" + r, "create_time", store().now()));
		}
		UiFriendsTimeline tl = openTimeline("zhangsan"); // follows wangwu
		ReFlashListView list = list(tl);
		// Until this wait passes, row 0 may still belong to another item.
		assertTrue(waitFor(() -> items(list) > 0 && id.equals(item(list, 0).get("timeline_id"))));
		LinearLayout folded = (LinearLayout) row(list, 0).findViewById(R.id.line_lay_replay);
		TextView more = (TextView) folded.getChildAt(0).findViewById(R.id.tv_replay_name);
		assertEquals("更早评论回复...", more.getText().toString());
		// Clicking the label, rather than the row, must start the detail screen.
		more.performClick();

		Intent open = started(tl, UiFriendsTimeline.class);
		assertEquals("timeline detail info", open.getAction());
		assertEquals(id, open.getStringExtra("time_line_id"));
		// Building the activity from the captured intent runs the detail screen as the app would.
		UiFriendsTimeline detail = Robolectric.buildActivity(UiFriendsTimeline.class, open).setup().get();
		ReFlashListView one = list(detail);
		// The detail list holds exactly one item, the opened one.
		assertTrue(waitFor(() -> items(one) == 1));
		assertEquals("详情", ((TextView) detail.findViewById(R.id.tv_head_bar_title)).getText().toString());
		assertEquals("旧书摊淘到一本好书", ((TextView) row(one, 0).findViewById(R.id.short_text)).getText().toString());
		LinearLayout all = (LinearLayout) row(one, 0).findViewById(R.id.line_lay_replay);
		// Eight reply lines with a separator between each pair gives fifteen children, and no fold
		// label is present.
		assertEquals(8 * 2 - 1, all.getChildCount());
		// Child 0 is the oldest reply, and it shows its author's name with a colon and the text
		// apart.
		assertEquals("李四:", ((TextView) all.getChildAt(0).findViewById(R.id.tv_replay_name)).getText().toString());
		assertEquals("回应1", ((TextView) all.getChildAt(0).findViewById(R.id.tv_replay_content)).getText().toString());
	}
}

/*
 * Drives the activity detail screen against StubServer's Store. The first test checks the screen's
 * title, picture and introduction against the activity row, pages through the reviews, then
 * collects and uncollects, praises and deletes a review. Each action is checked both on screen and
 * in the Store. The second test feeds ShadowMediaPlayer a clip that takes longer to load than to
 * play. It collects every MediaPlayer created, to show that a tap returns before loading ends and
 * that a replayed clip releases the earlier player.
 */
package com.norvodor.shuyou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiActivity;
import com.norvodor.shuyou.ui.UiActivityList;
import com.norvodor.shuyou.ui.UiMainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * Job 2 of the city activities: an activity with picture and introduction, its reviews page by page, collect and
 * uncollect, praise a review once, delete one's own.
 */
@RunWith(RobolectricTestRunner.class)
public class UiActivityTest extends ScreenTest {

	@Test
	public void showsAnActivityWithItsReviewsAndTheReadersActions() throws Exception {
		String me = StandIn.login("zhaoliu").getReader_id(); // 北京市; wrote the first review of activity 2
		Store store = StubServer.store();
		UiMainPage main = mainPage();
		UiActivityList list = open(main, main.findViewById(R.id.shuyou_city_party), UiActivityList.class);
		final ListView rows = (ListView) list.findViewById(R.id.activity_list);
		assertTrue(waitFor(() -> rows.getAdapter().getCount() > 2));
		rows.performItemClick(row(rows, 2), 2, 2);
		UiActivity activity = next(list, UiActivity.class);

		final TextView title = (TextView) activity.findViewById(R.id.activity_title);
		final ImageView picture = (ImageView) activity.findViewById(R.id.activity_image);
		final ListView reviews = (ListView) activity.findViewById(R.id.activity_review_list);
		final int n = Store.where(store.activityReviews, r -> r.is("activity_id", "2")).size(); // 11 seeded
		// The first page counts 1 + 10 + 1 = 12 rows: a leading row, ten reviews and a trailing
		// row.
		assertTrue(waitFor(() -> title.getText().length() > 0 && picture.getDrawable() instanceof BitmapDrawable
				&& reviews.getAdapter().getCount() == 1 + 10 + 1));
		Row a = Store.find(store.activities, "activity_id", "2");
		assertEquals(a.s("title"), title.getText().toString());
		assertEquals(a.s("introduce"), ((TextView) activity.findViewById(R.id.activity_introduce)).getText().toString());
		scrollToEnd(reviews);
		// After scrolling to the end, all n reviews are loaded. With the 11 seeded reviews that
		// gives 1 + 11 + 1 = 13 rows.
		assertTrue(waitFor(() -> reviews.getAdapter().getCount() == 1 + n + 1));

		// collect, then uncollect
		final TextView collect = (TextView) activity.findViewById(R.id.activity_info_collect);
		// The collect label is read only once answered(activity) holds for this screen.
		assertTrue(StandIn.answered(activity));
		assertEquals("收藏", collect.getText().toString());
		activity.findViewById(R.id.activity_collect).performClick();
		assertTrue(waitFor(() -> "取消收藏".equals(collect.getText().toString())));
		// The favourite must exist in the Store, not just on the label.
		assertTrue(store.isFavorite(me, "2", "2"));
		activity.findViewById(R.id.activity_collect).performClick();
		assertTrue(waitFor(() -> "收藏".equals(collect.getText().toString())));
		assertFalse(store.isFavorite(me, "2", "2"));

		// praise another's review once; the second time is refused
		final View other = row(reviews, 1);
		final TextView praised = (TextView) other.findViewById(R.id.zan_sum);
		assertEquals("赞(0)", praised.getText().toString());
		other.findViewById(R.id.zan).performClick();
		// Row 1 is looked up again on each poll, because a refreshed list can hand out new row
		// views.
		assertTrue(waitFor(() -> "赞(1)".equals(((TextView) row(reviews, 1).findViewById(R.id.zan_sum)).getText().toString())));
		row(reviews, 1).findViewById(R.id.zan).performClick();
		assertTrue(waitFor(() -> "您已经赞过，不能再赞哦~".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, other.findViewById(R.id.delete_review).getVisibility());

		// delete one's own review (the oldest, last row)
		View mine = row(reviews, n);
		assertEquals("赵六", ((TextView) mine.findViewById(R.id.user_name)).getText().toString());
		mine.findViewById(R.id.delete_review).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast())));
		// One review less: 1 + 11 - 1 + 1 = 12 rows when n is 11.
		assertEquals(1 + n - 1 + 1, reviews.getAdapter().getCount());
		// Checked in the Store too: none of this reader's reviews on activity 2 is left.
		assertEquals(0, Store.where(store.activityReviews, r -> r.is("reader_id", me) && r.is("activity_id", "2")).size());
	}

	@Test
	public void aVoiceReviewLoadsOffTheTapAndEachPlayerIsLetGo() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer the screen creates is collected, so the test can inspect players it
		// never receives directly.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 3000)); // 1 s, 3 s to load
		StandIn.login("zhaoliu");
		Store store = StubServer.store();
		// A voice review by another reader on activity 1, stamped with store.now(), becomes the
		// newest review and so appears at row 1.
		store.add(store.activityReviews, "review_id", new Row("activity_id", "1", "parent_id", "0", "reader_id",
				Store.find(store.readers, "username", "lisi").s("reader_id"), "text_content", "听听现场", "image_content",
				"null", "voice_content", "live.amr", "voice_length", "1", "location", "null", "create_time", store.now()));
		UiActivity activity = Robolectric.buildActivity(UiActivity.class, new Intent().putExtra("activityId", "1"))
				.setup().get();
		final ListView reviews = (ListView) activity.findViewById(R.id.activity_review_list);
		assertTrue(waitFor(() -> reviews.getAdapter().getCount() > 2));
		View play = row(reviews, 1).findViewById(R.id.item_voice_display_voice_play);

		// the tap doesn't wait for the clip to load; it plays once loaded, to its end
		long t = SystemClock.uptimeMillis();
		play.performClick();
		// The tap must return in less than the 3000 ms load delay, so loading cannot happen on the
		// tap itself.
		assertTrue(SystemClock.uptimeMillis() - t < 3000);
		assertTrue(waitFor(() -> players.get(0).isPlaying()));
		// The 1000 ms clip plays and then stops by itself.
		assertTrue(waitFor(() -> !players.get(0).isPlaying()));

		// played again: the first player is let go
		play.performClick();
		assertEquals(2, players.size());
		// A second tap creates a second player, and the first one must have reached END, the state
		// after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}
}

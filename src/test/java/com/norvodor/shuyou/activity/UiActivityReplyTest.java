/*
 * Drives the activity reply screen under Robolectric and checks its posts as rows in StubServer's
 * Store, mainly store.activityReviews and store.messages. The first test walks from the main page
 * through the activity list into an activity, replies to a review, then writes a full review. The
 * second builds the reply screen straight from Intent extras to cover a too-short recording and a
 * refused reply. The record helper imitates a held button with down and up touch events around a
 * sleep. open, next, row, waitFor and settle are inherited from ScreenTest.
 */
package com.norvodor.shuyou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.ui.UiActivity;
import com.norvodor.shuyou.ui.UiActivityList;
import com.norvodor.shuyou.ui.UiActivityReply;
import com.norvodor.shuyou.ui.UiMainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * Job 3 of the city activities: reply to a review (the reviewer gets the notice), review the activity with text,
 * picture, voice and location; an empty review is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class UiActivityReplyTest extends ScreenTest {

	/** Holds the record button down for the given time, as a finger does. */
	private static void record(UiActivityReply write, long millis) throws Exception {
		// Voice input is switched on before voice_button is touched, the same order a reader
		// follows.
		write.findViewById(R.id.voice).performClick();
		View record = write.findViewById(R.id.voice_button);
		long t = SystemClock.uptimeMillis();
		// The down and up events share the down time t, and the up event's time is t + millis. For
		// millis 2600, the gesture therefore reports a 2600 ms hold.
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The file is written while the button is still held, so a recording exists at the record
		// path by the time the press ends.
		try (FileOutputStream out = new FileOutputStream(C.dir.activityrecord + "record.amr")) {
			out.write("#!AMR\n".getBytes("US-ASCII")); // the recorder stand-in writes no file
		}
		// The hold also lasts millis of real time. The tests expect 2600 ms to show as 2″ and 1000
		// ms to be refused.
		Thread.sleep(millis);
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void repliesToAReviewAndReviewsWithPictureVoiceAndLocation() throws Exception {
		// me is kept so the posted review's reader_id and location can be compared with this
		// reader's id and address.
		ReaderInfo me = StandIn.login("reader05");
		Store store = StubServer.store();
		UiMainPage main = mainPage();
		UiActivityList list = open(main, main.findViewById(R.id.shuyou_city_party), UiActivityList.class);
		final ListView rows = (ListView) list.findViewById(R.id.activity_list);
		// Waiting for more than two rows makes sure position 2 exists before it is clicked.
		assertTrue(waitFor(() -> rows.getAdapter().getCount() > 2));
		// Position and id are both 2, and the rows posted later are expected to carry activity_id
		// "2".
		rows.performItemClick(row(rows, 2), 2, 2);
		UiActivity activity = next(list, UiActivity.class);
		final ListView reviews = (ListView) activity.findViewById(R.id.activity_review_list);
		// The other test counts 1 + reviews + 1 rows, so row 0 is not a review and index 1 is the
		// first review.
		assertTrue(waitFor(() -> reviews.getAdapter().getCount() > 2));

		// reply to the newest review
		@SuppressWarnings("unchecked")
		HashMap<String, Object> review = (HashMap<String, Object>) reviews.getAdapter().getItem(1);
		// The reply screen is opened from that row's huifu button. The review map read just above
		// supplies the ids the server rows are checked against.
		UiActivityReply reply = open(activity, row(reviews, 1).findViewById(R.id.huifu), UiActivityReply.class);
		((EditText) reply.findViewById(R.id.comment)).setText("我也想去");
		// head_button submits the form, and the screen finishing is taken as success.
		reply.findViewById(R.id.head_button).performClick();
		assertTrue(waitFor(() -> reply.isFinishing()));
		// Replies are matched by parent_id equal to the review's review_id, and the last one is
		// taken as the newest. endsWith allows the stored text to have something in front of the
		// typed words.
		List<Row> replies = Store.where(store.activityReviews, r -> r.is("parent_id", (String) review.get("review_id")));
		assertTrue(replies.get(replies.size() - 1).s("text_content").endsWith("我也想去"));
		// The notice is the last message row. It must name the review's author as receiver and
		// carry the same text and review id.
		Row notice = store.messages.get(store.messages.size() - 1);
		assertEquals("1", notice.s("type"));
		assertEquals(review.get("reader_id"), notice.s("receiver_id"));
		assertEquals(review.get("review_id"), notice.s("review_id"));
		assertEquals("2", notice.s("key_id"));
		assertEquals("我也想去", notice.s("text_content"));

		// review the activity: an empty one is refused, then text, a photo, a voice and the location
		UiActivityReply write = open(activity, activity.findViewById(R.id.img_head_bar_1), UiActivityReply.class);
		// Submitting with no text must only raise a toast and must not post anything.
		write.findViewById(R.id.head_button).performClick();
		assertEquals("您还没有评论哦~", ShadowToast.getTextOfLatestToast());
		// before is counted after the refused submit, so the final + 1 shows that only the real
		// post added a row.
		int before = store.activityReviews.size();
		((EditText) write.findViewById(R.id.comment)).setText("一起去看看");

		// The image button opens a choice dialog, and its positive button leads to the camera
		// intent looked for below.
		write.findViewById(R.id.image_Button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent camera = shadowOf(write).getNextStartedActivityForResult().intent;
		// Intents started for a result come out in order, with those from the earlier navigation
		// ahead of the camera. The loop therefore drains until it reaches the image-capture
		// intent.
		while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) { // the screens opened before
			camera = shadowOf(write).getNextStartedActivityForResult().intent;
		}
		// The test writes a 40 by 30 JPEG at quality 80 to the path the screen reads after
		// capture.
		try (FileOutputStream out = new FileOutputStream(new File(C.dir.activityreply_images, "image.jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		// RESULT_OK arrives with null data, so the screen has to take the picture from the file,
		// not from the intent.
		shadowOf(write).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, write.findViewById(R.id.image_1).getVisibility());

		// A 2600 ms hold shows as 2″ and is stored below as voice_length "2", so only whole
		// seconds are kept.
		record(write, 2600);
		settle();
		assertEquals("2″", ((TextView) write.findViewById(R.id.voice_display_voice_time)).getText().toString());

		// Ticking the location box fills locat with the logged-in reader's address.
		write.findViewById(R.id.dingwei_check).performClick();
		assertEquals(me.getAddress(), ((TextView) write.findViewById(R.id.locat)).getText().toString());

		write.findViewById(R.id.head_button).performClick();
		assertTrue(waitFor(() -> write.isFinishing()));
		assertEquals(before + 1, store.activityReviews.size());
		Row mine = store.activityReviews.get(store.activityReviews.size() - 1);
		assertEquals(me.getReader_id(), mine.s("reader_id"));
		assertEquals("2", mine.s("activity_id"));
		assertEquals("一起去看看", mine.s("text_content"));
		// "null" is the value a review row holds when it has no media, as the second test shows.
		// Here both media fields must hold something else.
		assertNotEquals("null", mine.s("image_content"));
		assertNotEquals("null", mine.s("voice_content"));
		assertEquals("2", mine.s("voice_length"));
		assertEquals(me.getAddress(), mine.s("location"));
	}

	@Test
	public void aRecordingTooShortIsNotPostedAndARefusedReplyCanBeTriedAgain() throws Exception {
		StandIn.login("reader05");
		Store store = StubServer.store();
		// No readerid or reviewId extras are given, and type "comment" makes this a plain review
		// of activity 2.
		Intent review = new Intent().putExtra("activityId", "2").putExtra("type", "comment");
		UiActivityReply write = Robolectric.buildActivity(UiActivityReply.class, review).setup().get();

		// a one-second recording is refused; the review goes with its text alone
		record(write, 1000);
		settle();
		// A 1000 ms hold is refused with a toast, and the review is then sent with text only.
		assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
		((EditText) write.findViewById(R.id.comment)).setText("先占个座");
		write.findViewById(R.id.head_button).performClick();
		assertTrue(waitFor(() -> write.isFinishing()));
		Row mine = store.activityReviews.get(store.activityReviews.size() - 1);
		assertEquals("先占个座", mine.s("text_content"));
		// Without a voice clip the row stores the string "null" and a length of "0".
		assertEquals("null", mine.s("voice_content"));
		assertEquals("0", mine.s("voice_length"));

		// a reply to a review deleted meanwhile is refused: the screen stays usable
		Intent gone = new Intent().putExtra("activityId", "2").putExtra("type", "huifu").putExtra("readerid", "1")
				.putExtra("nickname", "张三").putExtra("reviewId", "0");
		// This reply names reviewId "0", which the server refuses.
		UiActivityReply reply = Robolectric.buildActivity(UiActivityReply.class, gone).setup().get();
		((EditText) reply.findViewById(R.id.comment)).setText("我也想去");
		reply.findViewById(R.id.head_button).performClick();
		// A refusal must reset the screen: the loading view is gone and the screen stays open for
		// another try.
		assertTrue(waitFor(() -> "提交失败！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, reply.findViewById(R.id.loading).getVisibility());
		assertFalse(reply.isFinishing());
	}
}

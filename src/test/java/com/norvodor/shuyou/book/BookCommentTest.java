/*
 * Drives the review-writing screen, UiBookComment, on a tall screen. Each test opens a book page
 * with BookPageTest.bookPage and follows the screen it starts with open. It fills in the form and
 * submits it with the head button. It then checks the rows the Store holds and, in one test, what
 * the book page lists afterwards. Camera and recorder results are produced by writing files into
 * C.dir.images and C.dir.record before a result or a touch release is handed to the screen. The
 * review just written is found as the newest row of its reader, so the checks rely on Store.newest
 * putting the latest row first.
 */
package com.norvodor.shuyou.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.ui.UiBookComment;
import com.norvodor.shuyou.ui.UiBookInfoComment;
import com.norvodor.shuyou.ui.UiImageBig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Row;
import stub.server.Store;

/** A tall screen, so the review rows are laid out below the book's head. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class BookCommentTest extends BookTestBase {

	/**
	 * Throws ClassCastException if the view with this id is not a TextView, and
	 * NullPointerException if the row has no such view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Job 5: a review with text, a picture (previewed), a recorded voice, the location and the private flag. */
	@Test
	public void writeAReviewFromTheBookPage() throws Exception {
		// The reader row is read before logging in, so its reader_id and address can later be
		// compared with the stored review.
		Row me = Store.find(store().readers, "username", "reader15");
		StandIn.login("reader15");
		String book = bookId("宇宙的尽头（上）");
		UiBookInfoComment page = BookPageTest.bookPage("宇宙的尽头（上）");
		// BookPageTest.last is overwritten by every bookPage call, so the page's controller is
		// kept here to drive the page's lifecycle later in the test.
		ActivityController<UiBookInfoComment> pageController = BookPageTest.last;

		page.findViewById(R.id.img_head_bar_1).performClick();
		UiBookComment comment = open(page, UiBookComment.class);
		assertEquals("comment", comment.getIntent().getStringExtra("type"));
		assertEquals(book, comment.getIntent().getStringExtra("bookID"));
		// Submitting before any text is typed is expected to raise only the toast.
		comment.findViewById(R.id.head_button).performClick();
		assertEquals("您还没有评论哦~", ShadowToast.getTextOfLatestToast());

		((EditText) comment.findViewById(R.id.comment)).setText("很好的科普书");
		comment.findViewById(R.id.image_Button).performClick();
		// The positive button of the picture dialog picks the camera. Idling the main looper lets
		// that click's work run before the started activity is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.content.Intent camera = shadowOf(comment).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The screen is expected to take the photo from image.jpg in C.dir.images, not from the
		// result intent, so a 40×30 JPEG is written there before the result arrives.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(C.dir.images, "image.jpg"))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries null data, so the attached picture can only come from the file
		// written above.
		shadowOf(comment).receiveResult(camera, Activity.RESULT_OK, null);
		View image1 = comment.findViewById(R.id.image_1);
		assertEquals(View.VISIBLE, image1.getVisibility());
		image1.performClick();
		UiImageBig preview = open(comment, UiImageBig.class);
		// The preview receives image1.jpg, not image.jpg, so the first attached picture is
		// expected under a numbered name.
		assertEquals(C.dir.images + "/image1.jpg", preview.getIntent().getStringExtra("path"));
		assertTrue(((ImageView) preview.findViewById(R.id.image_big)).getDrawable() instanceof BitmapDrawable);

		comment.findViewById(R.id.voice).performClick();
		View record = comment.findViewById(R.id.voice_button);
		// ACTION_DOWN starts recording. The 50 rounds of idle plus a 50 ms sleep take about 2.5 s
		// of real time and let the recording timer advance before the release.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The first stream truncates the record file. The second writes the six-byte AMR header,
		// so the file is not empty when recording ends.
		new FileOutputStream(C.dir.record + "record.amr").close();
		try (FileOutputStream out = new FileOutputStream(C.dir.record + "record.amr")) {
			out.write("#!AMR\n".getBytes("ISO-8859-1"));
		}
		// ACTION_UP ends recording, and the voice row must then be visible with its length.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(View.VISIBLE, comment.findViewById(R.id.voice_layout).getVisibility());
		// The text keeps its ″ suffix. It is compared with the page row as is, and with the stored
		// voice_length after the suffix is stripped.
		String seconds = ((TextView) comment.findViewById(R.id.voice_display_voice_time)).getText().toString();

		// The location check copies the reader's stored address into the locat field.
		comment.findViewById(R.id.dingwei_check).performClick();
		assertEquals(me.s("address"), ((TextView) comment.findViewById(R.id.locat)).getText().toString());
		comment.findViewById(R.id.private_check).performClick();
		comment.findViewById(R.id.head_button).performClick();
		// Submission runs in the background, so the test waits for the screen to finish before
		// reading the store.
		waitFor(comment::isFinishing);
		assertTrue(comment.isFinishing());

		Row stored = Store.newest(Store.where(store().reviews, r -> r.is("reader_id", me.s("reader_id")))).get(0);
		assertEquals(book, stored.s("book_id"));
		assertEquals("很好的科普书", stored.s("text_content"));
		// image_content is a ';'-separated list, so one attached photo splits into exactly one
		// element.
		assertEquals(1, stored.s("image_content").split(";").length);
		// A review without a voice stores the string "null", so this shows that a voice was sent.
		assertNotEquals("null", stored.s("voice_content"));
		assertEquals(seconds.replace("″", ""), stored.s("voice_length"));
		assertEquals(me.s("address"), stored.s("location"));
		assertEquals("1", stored.s("is_private"));

		// The page is cycled as if returning to it from the review screen, which makes it load its
		// reviews again.
		pageController.pause().stop().restart().start().resume();
		ListView list = (ListView) page.findViewById(R.id.book_comment_list_view);
		// The adapter holds items beyond the reviews, so a count above 2 is needed, and child 1 is
		// the first review row because child 0 is the book's head.
		waitFor(() -> list.getAdapter().getCount() > 2 && list.getChildCount() > 1);
		View row = list.getChildAt(1);
		assertEquals("很好的科普书", ((TextView) row.findViewById(R.id.short_text)).getText().toString());
		assertEquals(seconds, text(row, R.id.item_voice_display_voice_time));
		ImageView picture = (ImageView) row.findViewById(R.id.image1);
		// The picture is fetched from the server in the background, so the test waits for a
		// BitmapDrawable to arrive.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertTrue("the uploaded picture is served", picture.getDrawable() instanceof BitmapDrawable);
	}

	/** Job 5: a reply to a review, stored as a reply, with the reply notice (/message/addMessage type 2). */
	@Test
	public void replyToAReview() throws Exception {
		Row writer = Store.find(store().readers, "username", "reader16");
		String book = bookId("宇宙的尽头（下）");
		// The review is written directly into the store by reader16 before reader15 logs in. The
		// returned row supplies the review_id that the reply and the notice must point to.
		Row review = store().review(writer.s("reader_id"), book, "0", "讲得很清楚", null, null, "0", "上海市", "0");
		Row me = Store.find(store().readers, "username", "reader15");
		StandIn.login("reader15");
		UiBookInfoComment page = BookPageTest.bookPage("宇宙的尽头（下）");
		ListView list = (ListView) page.findViewById(R.id.book_comment_list_view);
		// More than two children means at least one review row has been laid out below the book's
		// head.
		waitFor(() -> list.getChildCount() > 2);

		// The reply button of the first review opens the same screen in reply mode.
		list.getChildAt(1).findViewById(R.id.huifu).performClick();
		UiBookComment reply = open(page, UiBookComment.class);
		// In reply mode the hint names the writer of the review being answered.
		assertEquals("回复 " + writer.s("nickname") + ":\n", ((EditText) reply.findViewById(R.id.comment)).getHint().toString());
		((EditText) reply.findViewById(R.id.comment)).setText("我也这么觉得");
		reply.findViewById(R.id.head_button).performClick();
		waitFor(reply::isFinishing);
		assertTrue(reply.isFinishing());

		List<Row> replies = Store.where(store().reviews, r -> r.is("parent_id", review.s("review_id")));
		assertEquals(1, replies.size());
		assertEquals(me.s("reader_id"), replies.get(0).s("reader_id"));
		// Only the end of the stored text is checked, so text the screen puts before the typed
		// words does not fail the test.
		assertTrue(replies.get(0).s("text_content").endsWith("我也这么觉得"));
		// The newest message must be the reply notice: type "2", sent to the review's writer, with
		// the review's id and the book id as key_id.
		Row notice = Store.newest(store().messages).get(0);
		assertEquals("2", notice.s("type"));
		assertEquals(writer.s("reader_id"), notice.s("receiver_id"));
		assertEquals(review.s("review_id"), notice.s("review_id"));
		assertEquals(book, notice.s("key_id"));
		assertEquals("我也这么觉得", notice.s("text_content"));
	}

	/** The reader attaches a photo taken with the camera. */
	private static void attachPhoto(UiBookComment comment) throws Exception {
		// Repeats the camera steps of the first test: pick the camera, write image.jpg, deliver
		// RESULT_OK with no data.
		comment.findViewById(R.id.image_Button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.content.Intent camera = shadowOf(comment).getNextStartedActivityForResult().intent;
		try (FileOutputStream out = new FileOutputStream(new File(C.dir.images, "image.jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(comment).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Job 5: a photo left behind by leaving through the head bar doesn't go with the next review. */
	@Test
	public void leavingByTheHeadBarDropsTheAttachedPhoto() throws Exception {
		Row me = Store.find(store().readers, "username", "reader15");
		StandIn.login("reader15");
		UiBookInfoComment page = BookPageTest.bookPage("写作的技艺（上）");
		page.findViewById(R.id.img_head_bar_1).performClick();
		UiBookComment left = open(page, UiBookComment.class);
		attachPhoto(left);
		assertEquals(View.VISIBLE, left.findViewById(R.id.image_1).getVisibility());
		// The head bar icon leaves the screen without submitting.
		left.findViewById(R.id.img_head_bar_icon).performClick();
		assertTrue(left.isFinishing());

		// A new screen from the same page must start without the photo left behind. Its text-only
		// review therefore stores image_content as "null".
		page.findViewById(R.id.img_head_bar_1).performClick();
		UiBookComment comment = open(page, UiBookComment.class);
		((EditText) comment.findViewById(R.id.comment)).setText("只有文字");
		comment.findViewById(R.id.head_button).performClick();
		waitFor(comment::isFinishing);
		Row stored = Store.newest(Store.where(store().reviews, r -> r.is("reader_id", me.s("reader_id")))).get(0);
		assertEquals("只有文字", stored.s("text_content"));
		assertEquals("null", stored.s("image_content"));
	}

	/** Job 5: a review the server refuses (the login has lapsed) is reported and the screen is usable again. */
	@Test
	public void aRefusedReviewLeavesTheScreenUsable() throws Exception {
		ReaderInfo me = StandIn.login("reader15");
		UiBookInfoComment page = BookPageTest.bookPage("写作的技艺（下）");
		page.findViewById(R.id.img_head_bar_1).performClick();
		UiBookComment comment = open(page, UiBookComment.class);
		((EditText) comment.findViewById(R.id.comment)).setText("写好了");
		// Removing the reader's session from the store makes the server refuse the submission.
		store().sessions.remove(me.getSid());
		comment.findViewById(R.id.head_button).performClick();
		// The loading view appears as soon as the button is clicked, before the server has
		// answered.
		assertEquals(View.VISIBLE, comment.findViewById(R.id.loading).getVisibility());
		waitFor(() -> "提交失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("提交失败！", ShadowToast.getTextOfLatestToast());
		// After the refusal the loading view is hidden and the screen stays open, so the reader
		// can submit again.
		assertEquals(View.GONE, comment.findViewById(R.id.loading).getVisibility());
		assertFalse(comment.isFinishing());
	}
}

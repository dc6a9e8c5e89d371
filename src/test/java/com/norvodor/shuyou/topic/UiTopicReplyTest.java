/*
 * Exercises the reply screen end to end. It opens the screen from a topic screen, attaches a
 * picture, a recorded voice and the location, and posts. It then reads back the stored reply row
 * and the newest message row from store(). Two kinds of post are covered: a "comment" on the topic
 * itself, and a "huifu" answer to another reader's reply. Each leaves a different notice and a
 * different parent_id. The UiTopicReview controller is cycled from pause to resume to make the
 * screen reload its replies. Further tests show that a too-short recording is left out of the
 * post, and that a refused post keeps the screen open.
 */
package com.norvodor.shuyou.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.ui.UiTopicReply;
import com.norvodor.shuyou.ui.UiTopicReview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stub.server.Row;
import stub.server.Store;

/** Job 4: a member comments on a topic with a picture, voice and location, and replies to a reply. */
@RunWith(RobolectricTestRunner.class)
public class UiTopicReplyTest extends TopicTestBase {

	@Test
	public void commentAndReplyNotifyTheAuthorsAndShowInTheReplies() throws Exception {
		// reader16 joins the group first; for a non-member the comment button only shows a toast
		// and starts nothing.
		UiTopicReviewTest.member("reader16", true);
		ReaderInfo me = StandIn.login("reader16");
		Row author = reader("reader18");
		Row other = reader("reader17");
		Row t = UiTopicReviewTest.topic("回复测试" + System.nanoTime(), null, "reader17", "楼层1");
		String topicId = t.s("topic_id");
		// The controller is kept, not just the activity, so the topic screen can later be cycled
		// from pause to resume to reload its replies.
		ActivityController<UiTopicReview> controller = UiTopicReviewTest.openTopicController(t);
		UiTopicReview review = controller.get();

		// a comment on the topic
		review.findViewById(R.id.img_head_bar_1).performClick();
		Intent open = shadowOf(review).getNextStartedActivity();
		assertEquals(UiTopicReply.class.getName(), open.getComponent().getClassName());
		assertEquals("comment", open.getStringExtra("type"));
		// readerid is reader18, the topic's author, because topic() always creates topics as
		// reader18.
		assertEquals(author.s("reader_id"), open.getStringExtra("readerid"));
		UiTopicReply reply = Robolectric.buildActivity(UiTopicReply.class, open).setup().get();
		((EditText) reply.findViewById(R.id.comment)).setText("说得好");
		reply.findViewById(R.id.image_Button).performClick();
		// The picture-source dialog is answered with its negative button, which must start an
		// activity whose result is fed back on the next line.
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		Intent pick = shadowOf(reply).getNextStartedActivity();
		// The pick comes back as RESULT_OK with a file Uri as its data; picture() supplies the
		// file.
		shadowOf(reply).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture("reply1.png"))));
		record(reply);
		// record() holds the button for about 2.7 s, which the screen shows as 2″.
		assertEquals("2″", text(reply, R.id.voice_display_voice_time));
		reply.findViewById(R.id.dingwei_check).performClick();
		reply.findViewById(R.id.head_button).performClick();
		// Posting is asynchronous; the screen finishes only after the server has accepted the
		// post.
		waitFor(() -> reply.isFinishing());

		// Rows are narrowed to this topic's root_id before matching on text, because other tests
		// leave rows in the same store.
		Row comment = Store.find(Store.where(store().topics, x -> x.is("root_id", topicId)), "text_content", "说得好");
		assertEquals(me.getReader_id(), comment.s("reader_id"));
		// A parent_id of "0" marks a comment on the topic itself; the answer below stores the
		// answered reply's id instead.
		assertEquals("0", comment.s("parent_id"));
		assertNotNull(store().files.get(comment.s("image_content")));
		// The stored voice bytes equal exactly the AMR header that record() wrote, so the recorded
		// file was the one uploaded.
		assertEquals("#!AMR\n", new String(store().files.get(comment.s("voice_content")), "UTF-8"));
		assertEquals("2", comment.s("voice_length"));
		assertEquals(me.getAddress(), comment.s("location"));
		// The newest message row is the notice this comment created; the same check is repeated
		// after the answer below.
		Row notice = last(store().messages);
		assertEquals("4", notice.s("type"));
		assertEquals(author.s("reader_id"), notice.s("receiver_id"));
		assertEquals(me.getReader_id(), notice.s("sender_id"));
		assertEquals(topicId, notice.s("review_id"));
		assertEquals(topicId, notice.s("key_id"));
		assertEquals("说得好", notice.s("text_content"));

		// Cycling the lifecycle makes the screen fetch its replies again, so the new comment and
		// its 2″ length appear.
		controller.pause().stop().restart().start().resume();
		waitFor(() -> rowOf(UiTopicReviewTest.replies(review), "说得好") >= 0);
		assertTrue(rowTexts(UiTopicReviewTest.replies(review), rowOf(UiTopicReviewTest.replies(review), "说得好"))
				.contains("2″"));

		// a reply to another reader's reply
		Row first = Store.find(Store.where(store().topics, x -> x.is("root_id", topicId)), "text_content", "楼层1");
		// The row view comes from the adapter's getView, and clicking its huifu button must start
		// the reply screen with the reply's own id.
		UiTopicReviewTest.row(review, "楼层1").findViewById(R.id.huifu).performClick();
		open = shadowOf(review).getNextStartedActivity();
		assertEquals("huifu", open.getStringExtra("type"));
		assertEquals(first.s("topic_id"), open.getStringExtra("topic_review_id"));
		UiTopicReply answer = Robolectric.buildActivity(UiTopicReply.class, open).setup().get();
		String nick = other.s("nickname");
		// The hint names the answered reader, reader17, by nickname, followed by a colon and a
		// newline.
		assertEquals("回复 " + nick + ":\n", ((EditText) answer.findViewById(R.id.comment)).getHint().toString());
		((EditText) answer.findViewById(R.id.comment)).setText("同意你的看法");
		answer.findViewById(R.id.head_button).performClick();
		waitFor(() -> answer.isFinishing());

		// The newest row under this root is the answer; its parent_id points at the answered reply
		// rather than "0".
		Row stored = last(Store.where(store().topics, x -> x.is("root_id", topicId)));
		assertEquals(first.s("topic_id"), stored.s("parent_id"));
		assertTrue(stored.s("text_content").contains("同意你的看法"));
		notice = last(store().messages);
		// Unlike the comment notice, this one goes to the reply's author, with review_id set to
		// the reply and key_id still set to the topic.
		assertEquals("3", notice.s("type"));
		assertEquals(other.s("reader_id"), notice.s("receiver_id"));
		assertEquals(first.s("topic_id"), notice.s("review_id"));
		assertEquals(topicId, notice.s("key_id"));

		controller.pause().stop().restart().start().resume();
		// Exactly one row may show the answer's prefix, so the answer is listed once and no other
		// row gains the prefix.
		waitFor(() -> rowsShowing(UiTopicReviewTest.replies(review), "回复 " + nick) == 1);
	}

	@Test
	public void tooShortRecordingIsNotPostedWithTheText() throws Exception {
		UiTopicReviewTest.member("reader16", true);
		StandIn.login("reader16");
		Row t = UiTopicReviewTest.topic("短录音" + System.nanoTime(), null, "reader17", "楼层1");
		UiTopicReply reply = comment(t);
		reply.findViewById(R.id.voice).performClick();
		View button = reply.findViewById(R.id.voice_button);
		long now = SystemClock.uptimeMillis();
		// ACTION_DOWN and ACTION_UP share one timestamp, and the main looper is not idled between
		// them, so the hold is far too short and the screen must toast instead of keeping the
		// recording.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		FileOutputStream out = new FileOutputStream(new File(C.dir.replyrecord + "record.amr"));
		out.write("#!AMR\n".getBytes("UTF-8"));
		out.close();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
		((EditText) reply.findViewById(R.id.comment)).setText("只说一句");
		reply.findViewById(R.id.head_button).performClick();
		waitFor(() -> reply.isFinishing());
		Row comment = Store.find(Store.where(store().topics, x -> x.is("root_id", t.s("topic_id"))), "text_content", "只说一句");
		// The text is still posted, but its voice_content must resolve to no stored file.
		assertNull(store().files.get(comment.s("voice_content")));
	}

	@Test
	public void refusedCommentLeavesTheScreenUsable() throws Exception {
		UiTopicReviewTest.member("reader16", true);
		StandIn.login("reader16");
		Row t = UiTopicReviewTest.topic("已删除" + System.nanoTime(), null, "reader17", "楼层1");
		UiTopicReply reply = comment(t);
		// Removing the topic row after the screen opened makes the server refuse the post.
		store().topics.remove(t); // its author deletes the topic meanwhile
		((EditText) reply.findViewById(R.id.comment)).setText("还在吗");
		reply.findViewById(R.id.head_button).performClick();
		waitFor(() -> "提交失败！".equals(ShadowToast.getTextOfLatestToast()));
		// After a refusal, the loading view must be hidden again and the screen must stay open so
		// the text can be sent again.
		assertEquals(View.GONE, reply.findViewById(R.id.loading).getVisibility());
		assertFalse(reply.isFinishing());
	}

	/** The comment screen as the topic opens it for its author. */
	private static UiTopicReply comment(Row t) {
		// The intent carries the same three extras the topic screen sends for a comment, so this
		// path skips the group and topic screens.
		return Robolectric.buildActivity(UiTopicReply.class, new Intent().putExtra("readerid", t.s("reader_id"))
				.putExtra("topicId", t.s("topic_id")).putExtra("type", "comment")).setup().get();
	}

	/** Holds the record button a little over two seconds; the recorder's shadow writes no file, so one is put there. */
	private static void record(UiTopicReply reply) throws Exception {
		reply.findViewById(R.id.voice).performClick();
		assertEquals(View.VISIBLE, reply.findViewById(R.id.speak_layout).getVisibility());
		View button = reply.findViewById(R.id.voice_button);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The file is written while the button is held, at the path C.dir.replyrecord +
		// "record.amr", and its bytes are what later arrives in store().files.
		FileOutputStream out = new FileOutputStream(new File(C.dir.replyrecord + "record.amr"));
		out.write("#!AMR\n".getBytes("UTF-8"));
		out.close();
		// For 2.7 s of wall-clock time the main looper is idled every 50 ms, so work the screen
		// posts while the button is down gets to run.
		long end = System.currentTimeMillis() + 2700;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * rows.get(size - 1) throws on an empty list; callers use it only after a post has added a
	 * row.
	 */
	private static Row last(List<Row> rows) {
		return rows.get(rows.size() - 1);
	}
}

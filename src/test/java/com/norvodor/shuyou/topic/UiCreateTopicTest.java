/*
 * Tests topic creation starting from a group's home. The first test joins the group if needed,
 * hits both validation toasts, attaches a gallery picture through the chooser dialog, fills in the
 * location and posts. It then checks the stored topic row, and uses direct API posts to confirm
 * the topic appears in the hot topics of the group's type and in the reader's timeline. The other
 * tests cover a long press on an attached picture and a screen recreated after a picture was
 * attached.
 */
package com.norvodor.shuyou.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.ui.UiCreateTopic;
import com.norvodor.shuyou.ui.UiGroupTopic;
import com.norvodor.shuyou.ui.UiImageBig;
import com.norvodor.shuyou.util.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import stub.server.Row;
import stub.server.Store;

/** Job 1: a member creates a topic in a group from the group's home. */
@RunWith(RobolectricTestRunner.class)
public class UiCreateTopicTest extends TopicTestBase {

	@Test
	public void createTopicWithPictureAndLocationShowsInGroupHotTopicsAndTrack() throws Exception {
		ReaderInfo me = StandIn.login("reader16");
		Row group = group("阅读推广人");
		UiGroupTopic home = openGroup(group);
		// Membership can already exist in the store, so the test joins only when the button offers
		// to join, then waits for the label to change.
		if (text(home, R.id.group_join_btn).equals("加入小组")) {
			home.findViewById(R.id.group_join_btn).performClick();
			waitFor(() -> text(home, R.id.group_join_btn).equals("退出小组"));
		}

		home.findViewById(R.id.group_create_topic_btn).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(UiCreateTopic.class.getName(), open.getComponent().getClassName());
		assertEquals(group.s("group_id"), open.getStringExtra("groupId"));
		UiCreateTopic create = Robolectric.buildActivity(UiCreateTopic.class, open).setup().get();

		// refused as the screen checks: no title, then a title with neither text nor picture
		create.findViewById(R.id.head_button).performClick();
		assertEquals("标题不能为空~", ShadowToast.getTextOfLatestToast());
		// nanoTime keeps the title unique, so Store.find by title returns this topic and not one
		// from another run.
		String title = "共读计划" + System.nanoTime();
		((EditText) create.findViewById(R.id.create_title)).setText(title);
		create.findViewById(R.id.head_button).performClick();
		assertEquals("您还没有对话题进行描述哦~", ShadowToast.getTextOfLatestToast());

		// a picture from the gallery, previewed in UiImageBig
		create.findViewById(R.id.image_Button).performClick();
		// In the picture chooser dialog, the negative button is the one that opens the gallery
		// pick, as the ACTION_PICK check confirms.
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		Intent pick = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The file URI is delivered as the result of the pick, the same as if the gallery had
		// returned it.
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture("topic1.png"))));
		assertEquals(View.VISIBLE, create.findViewById(R.id.image_1).getVisibility());
		create.findViewById(R.id.image_1).performClick();
		Intent big = shadowOf(create).getNextStartedActivity();
		assertEquals(UiImageBig.class.getName(), big.getComponent().getClassName());
		assertTrue(new File(big.getStringExtra("path")).length() > 0);

		create.findViewById(R.id.dingwei_check).performClick();
		// Ticking the location box fills the location line with the logged-in reader's address.
		assertEquals(me.getAddress(), text(create, R.id.locat));
		((EditText) create.findViewById(R.id.comment)).setText("这个月大家一起读《围城》。");
		create.findViewById(R.id.head_button).performClick();
		// The screen finishes only after the post is answered; its result carries "OK" set to 1.
		waitFor(() -> create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		assertEquals(1, shadowOf(create).getResultIntent().getIntExtra("OK", 0));

		// the group's home reloads its topics
		shadowOf(home).receiveResult(open, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		waitFor(() -> rowOf(topicList(home), title) >= 0);

		Row stored = Store.find(store().topics, "title", title);
		assertEquals(me.getReader_id(), stored.s("reader_id"));
		// image_content is a ";"-separated list. With one picture there is one entry, which is
		// also the key used in the files map.
		assertEquals(1, stored.s("image_content").split(";").length);
		assertNotNull(store().files.get(stored.s("image_content")));
		assertEquals(me.getAddress(), stored.s("location"));
		// the hot topics of its type and the reader's track
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("type", group.s("group_type"));
		p.put("pageId", "1");
		// AppClient.post returns the response text, so contains only checks that the title appears
		// somewhere in it.
		assertTrue(AppClient.post(API + "/topic/typeHotTopicList", p).contains(title));
		p.clear();
		p.put("readerId", me.getReader_id());
		p.put("pageId", "1");
		assertTrue(AppClient.post(API + "/timeline/timelineList", p).contains(title));
	}

	@Test
	public void longPressOnAPictureOnlyAsksToDeleteIt() throws Exception {
		StandIn.login("reader16");
		UiCreateTopic create = Robolectric.buildActivity(UiCreateTopic.class,
				new Intent().putExtra("groupId", group("阅读推广人").s("group_id"))).setup().get();
		attach(create);
		View image = create.findViewById(R.id.image_1);
		// Down and up share one downTime. Idling the looper for one second between them passes the
		// long-press delay, so the press becomes a long press rather than a tap.
		long down = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		image.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		assertEquals("删除？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A long press must bring up the delete dialog and must not open the preview, so no
		// activity may have been started.
		assertNull(shadowOf(create).getNextStartedActivity());
	}

	@Test
	public void recreatedScreenPostsThePicturesItShows() throws Exception {
		// Makes sure reader16 is a member of the group before posting.
		UiTopicReviewTest.member("reader16", true);
		StandIn.login("reader16");
		ActivityController<UiCreateTopic> controller = Robolectric.buildActivity(UiCreateTopic.class,
				new Intent().putExtra("groupId", group("阅读推广人").s("group_id"))).setup();
		attach(controller.get());
		// recreate tears the activity down and builds a new instance, the same as a rotation; the
		// screen is re-read from the controller afterwards.
		controller.recreate();
		UiCreateTopic create = controller.get();
		// The expected picture count comes from what the rebuilt screen shows, whatever that is,
		// and the stored topic must match it.
		int shown = create.findViewById(R.id.image_1).getVisibility() == View.VISIBLE ? 1 : 0;
		String title = "转屏" + System.nanoTime();
		((EditText) create.findViewById(R.id.create_title)).setText(title);
		((EditText) create.findViewById(R.id.comment)).setText("转过屏幕再发。");
		create.findViewById(R.id.head_button).performClick();
		waitFor(() -> create.isFinishing());
		String images = Store.find(store().topics, "title", title).s("image_content");
		// An empty value, null, or the literal "null" all count as zero stored pictures; otherwise
		// the count is the number of ";"-separated entries.
		assertEquals(shown, images == null || images.isEmpty() || images.equals("null") ? 0 : images.split(";").length);
	}

	/** A picture from the gallery into the first free slot. */
	private static void attach(UiCreateTopic create) throws Exception {
		create.findViewById(R.id.image_Button).performClick();
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		Intent pick = shadowOf(create).getNextStartedActivity();
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("slot.png"))));
		assertEquals(View.VISIBLE, create.findViewById(R.id.image_1).getVisibility());
	}
}

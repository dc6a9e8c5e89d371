/*
 * Posts stories from UiCreateStory and checks the screen, the stored timeline row and the
 * refreshed timeline. The first test goes the reader's whole way from the timeline's write icon to
 * the story shown on top after a pull. The second opens the screen directly with picture files
 * already in the story image folder. It deletes a picked picture by long press, then makes a post
 * fail by pointing http.proxyPort at a closed port before posting again. Pictures come from
 * picture(), a small PNG in the cache handed back as the gallery's result.
 */
package com.norvodor.shuyou.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.ui.UiCreateStory;
import com.norvodor.shuyou.ui.UiFriendsTimeline;
import com.norvodor.shuyou.widget.ReFlashListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Row;
import stub.server.Store;

/**
 * Job 3 of the circle: a story with text, a picture and the location, from the timeline's write icon; it shows after
 * a refresh; an empty one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateStoryTest extends CircleTestBase {

	@Test
	public void postStoryWithPictureAndLocationShowsAfterRefresh() throws Exception {
		UiFriendsTimeline tl = openTimeline("zhaoliu");
		ReaderInfo me = BaseAuth.getReader();
		ReFlashListView list = list(tl);
		assertTrue(waitFor(() -> items(list) > 0));
		tl.findViewById(R.id.img_head_bar_1).performClick();
		UiCreateStory create = next(tl, UiCreateStory.class);

		// An empty text is refused with a toast before anything is sent.
		create.findViewById(R.id.head_button).performClick();
		assertEquals("您还没有对话题进行描述哦~", ShadowToast.getTextOfLatestToast());

		// a picture from the gallery, the location and the text
		create.findViewById(R.id.image_Button).performClick();
		// The picture dialog's negative button is the gallery: it starts an ACTION_PICK intent,
		// which the test answers with a file URI.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		assertEquals(View.VISIBLE, create.findViewById(R.id.image_1).getVisibility());
		create.findViewById(R.id.dingwei_check).performClick();
		// nanoTime makes the text unique, so Store.find at 489 finds only this story.
		String text = "小院里读书" + System.nanoTime();
		((EditText) create.findViewById(R.id.comment)).setText(text);
		create.findViewById(R.id.head_button).performClick();
		assertTrue(waitFor(() -> create.isFinishing()));
		assertEquals("发表成功，下拉刷新", ShadowToast.getTextOfLatestToast());

		Row story = Store.find(store().timeline, "item_text_content", text);
		assertEquals(me.getReader_id(), story.s("reader_id"));
		assertEquals("newStory", story.s("item_type"));
		assertEquals(me.getAddress(), story.s("location"));
		// The uploaded picture's name in item_image_content is a key of the store's files map.
		assertNotNull(store().files.get(story.s("item_image_content")));

		// back on the timeline, a pull shows it on top with its picture
		pull(list);
		assertTrue(waitFor(() -> story.s("timeline_id").equals(item(list, 0).get("timeline_id"))));
		View top = row(list, 0);
		assertEquals(text, ((TextView) top.findViewById(R.id.short_text)).getText().toString());
		assertEquals(View.VISIBLE, top.findViewById(R.id.image1).getVisibility());
		assertEquals(View.GONE, top.findViewById(R.id.image2).getVisibility());
		// nobody praised or answered it yet: neither part shows
		assertEquals(View.GONE, top.findViewById(R.id.line_lay_praise).getVisibility());
		assertEquals(View.GONE, top.findViewById(R.id.line_lay_replay).getVisibility());
	}

	@Test
	public void longPressOnlyDeletesOldPicturesStayOutAndANetworkFailureEndsTheWait() throws Exception {
		// two pictures of a story screen the system closed before it was posted
		copy(picture(), new File(C.dir.story_images, "image1.jpg"));
		copy(picture(), new File(C.dir.story_images, "image2.jpg"));
		StandIn.login("zhaoliu");
		UiCreateStory create = Robolectric.buildActivity(UiCreateStory.class).setup().get();

		// a picture from the gallery, held down: the delete question comes and the picture doesn't open
		create.findViewById(R.id.image_Button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(create).getNextStartedActivity();
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		View image = create.findViewById(R.id.image_1);
		// The view needs bounds to take touches; the touch at 10,10 falls inside the 60 by 60
		// area.
		image.layout(0, 0, 60, 60);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Idling 200 ms past the long-press timeout fires the long press before the up event. The
		// up then counts as no click, and no viewer screen starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		image.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(create).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, image.getVisibility());

		// the network is down when the reader posts: the loading view goes
		String text = "只有文字" + System.nanoTime();
		((EditText) create.findViewById(R.id.comment)).setText(text);
		// The port is saved for restoring. A ServerSocket on port 0 takes a free port and is
		// closed after the try, so connections to it are refused. The finally puts the port back
		// so the repost and later tests reach the server again.
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			create.findViewById(R.id.head_button).performClick();
			// The failure must hide the loading view again while the screen stays open for another
			// try.
			assertTrue(waitFor(() -> create.findViewById(R.id.loading).getVisibility() == View.GONE));
		} finally {
			System.setProperty("http.proxyPort", port);
		}

		// posted again, the story goes with its text alone
		create.findViewById(R.id.head_button).performClick();
		assertTrue(waitFor(() -> create.isFinishing()));
		// With the picked picture deleted, item_image_content holds the text "null".
		assertEquals("null", Store.find(store().timeline, "item_text_content", text).s("item_image_content"));
	}

	private static void copy(File from, File to) throws Exception {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** A small picture file, as the gallery hands it over. */
	private static File picture() throws Exception {
		// Each call rewrites the same file. Idling lets posted work finish before the file is
		// handed over.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "story1.png");
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff66cc33);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(Looper.getMainLooper()).idle();
		return f;
	}
}

/*
 * Creates groups from the square's create screen, running the camera and crop steps in-process and
 * checking the toasts and the stored group. The fields hold the square, the create screen and its
 * controller: openCreateGroup sets them, and fillForm and submit use them, so it must run first.
 * Results from the camera and the cropper are delivered between a pause and a resume, as an
 * activity returning from another would get them. The other two tests check refusals that leave
 * the screen open and the store unchanged: a taken name and a reader already at GroupApi.QUOTA.
 */
package com.norvodor.shuyou.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.ui.CropImage;
import com.norvodor.shuyou.ui.UiAllGroup;
import com.norvodor.shuyou.ui.UiCreateGroup;
import com.norvodor.shuyou.ui.UiGroupPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.server.GroupApi;
import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * Job 3: create a group (face taken and cropped, name, type, introduction); the answers for a taken name (14402) and
 * for the reader's quota (13001).
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest extends GroupTestBase {

	private UiGroupPage page;
	private ActivityController<UiCreateGroup> controller;
	private UiCreateGroup ui;

	/** Logs the reader in, opens the square and from it the create screen. */
	private void openCreateGroup(String reader) throws Exception {
		// C.dir keeps the storage folder of the first test that loaded it; the screen reads both
		File root = new File(C.dir.faces).getParentFile().getParentFile();
		// The folder must exist before the photo and the cropped face are written into it.
		new File(C.dir.faces).getParentFile().mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		StandIn.login(reader);
		page = openGroupPage();
		page.findViewById(R.id.img_head_bar_2).performClick();
		controller = Robolectric.buildActivity(UiCreateGroup.class, shadowOf(page).getNextStartedActivity()).setup();
		ui = controller.get();
	}

	/** Takes a photo for the face, crops it, and fills name, type and introduction. */
	private void fillForm(String name, int type) throws Exception {
		ui.findViewById(R.id.touxiang).performClick();
		// The positive button picks the camera, and idling the main looper runs the work that
		// starts the capture intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult camera = nextForResult(ui);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A plain 200 by 160 bitmap is enough for the cropper.
		Bitmap photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// The photo is written where the screen reads the capture, standing in for what a camera
		// would leave there.
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "group_face.jpg"));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		controller.pause();
		// The screen must be paused before the result and resumed after it, as a returning
		// activity would be.
		shadowOf(ui).receiveResult(camera.intent, Activity.RESULT_OK, null);
		controller.resume();

		ShadowActivity.IntentForResult crop = nextForResult(ui);
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		// Pressing the crop button in a real CropImage gives the result code that is fed back to
		// the create screen.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		cropper.findViewById(R.id.crop_ok).performClick();
		controller.pause();
		shadowOf(ui).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);
		controller.resume();

		((EditText) ui.findViewById(R.id.group_name)).setText(name);
		ui.findViewById(R.id.group_type).performClick();
		// The item index picks the group type, and index 5 gives the type checked in the first
		// test.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
		((EditText) ui.findViewById(R.id.introduction)).setText("一起读书");
	}

	private void submit(String expectedToast) throws Exception {
		// Resetting first keeps an earlier toast with the same text from matching.
		ShadowToast.reset();
		ui.findViewById(R.id.head_button).performClick();
		// The wait's result is not asserted; the loading check right after fails if the answer
		// never came.
		waitFor(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, ui.findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void createsGroupWithFaceAndShowsItUnderItsType() throws Exception {
		openCreateGroup("reader17");
		String me = StubServer.store().find(StubServer.store().readers, "username", "reader17").s("reader_id");
		int owned = Store.count(StubServer.store().groups, g -> g.is("ower_reader_id", me));
		// Without a face, the form is refused at once, before any request is sent.
		ui.findViewById(R.id.head_button).performClick();
		assertEquals("请设置小组头像", ShadowToast.getTextOfLatestToast());

		// The time-based suffix keeps this name from clashing with a group made in an earlier test
		// on the shared store.
		String name = "晨读小组" + System.nanoTime() % 100000;
		fillForm(name, 5);
		assertEquals("教育", ((android.widget.TextView) ui.findViewById(R.id.group_type)).getText().toString());
		((EditText) ui.findViewById(R.id.group_name)).setText(" ");
		ui.findViewById(R.id.head_button).performClick();
		assertEquals("给小组起个响亮的名字吧", ShadowToast.getTextOfLatestToast());
		((EditText) ui.findViewById(R.id.group_name)).setText(name);
		// The remaining count is the quota less the groups owned before, less this one; for
		// example, with a quota of 5 and 2 owned, the toast offers 2 more.
		submit("创建成功,还可以创建" + (GroupApi.QUOTA - owned - 1) + "个小组");
		assertEquals(true, ui.isFinishing());
		Row group = Store.find(StubServer.store().groups, "group_name", name);
		assertEquals("教育", group.s("group_type"));
		assertEquals(me, group.s("ower_reader_id"));
		// The store's string "null" marks a group without a face, as the quota test's groups show.
		assertFalse("null".equals(group.s("face_image")));

		// the new group heads all groups of its type, opened from the square's 教育 tab
		ListView topics = (ListView) tab(page, 5).getView().findViewById(R.id.group_topic_list);
		topics.findViewById(R.id.all_group).performClick();
		UiAllGroup all = next(page, UiAllGroup.class);
		final ListView groups = (ListView) all.findViewById(R.id.shuyou_all_group);
		waitFor(() -> rows(groups) > 0);
		assertEquals(name, row(groups, 0).get("group_name"));
	}

	@Test
	public void takenNameIsRefused() throws Exception {
		openCreateGroup("reader16");
		int before = StubServer.store().groups.size();
		fillForm("红楼梦读书会", 1);
		submit("该组名已经存在,修改后再试一次");
		assertFalse(ui.isFinishing());
		assertEquals(before, StubServer.store().groups.size());
	}

	@Test
	public void readerAtQuotaIsRefused() throws Exception {
		String me = StubServer.store().find(StubServer.store().readers, "username", "reader18").s("reader_id");
		// The counter only keeps names distinct; the loop stops as soon as the reader owns the
		// full quota, and adds nothing if they already do.
		for (int i = 1; Store.count(StubServer.store().groups, g -> g.is("ower_reader_id", me)) < GroupApi.QUOTA; i++) {
			StubServer.store().groupCreate(me, "reader18的小组" + i, "名作", "一起读书", "null");
		}
		openCreateGroup("reader18");
		fillForm("又一个小组" + System.nanoTime() % 100000, 1);
		submit("您创建小组数达到上限");
		assertFalse(ui.isFinishing());
		// The refused request leaves the reader owning exactly the quota.
		assertEquals(GroupApi.QUOTA, Store.count(StubServer.store().groups, g -> g.is("ower_reader_id", me)));
	}
}

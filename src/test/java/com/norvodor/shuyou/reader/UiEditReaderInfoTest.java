/*
 * Drives the profile edit screen UiEditReaderInfo from the main page. Each field opens either a
 * screen for a result or a dialog, and each change must end in the success toast and in the
 * StubServer reader row. forResult clicks a field and builds the screen it started, giveBack hands
 * that screen's result back to the edit page, and updated waits for the toast and resets it.
 * Further tests take a face through the camera and CropImage, move the city list with its letter
 * index, reopen the city database, and recreate the city list with its letter overlay.
 */
package com.norvodor.shuyou.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.model.CityInfo;
import com.norvodor.shuyou.ui.CropImage;
import com.norvodor.shuyou.ui.UiCityList;
import com.norvodor.shuyou.ui.UiEditReaderInfo;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.ui.UiReaderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.db.DBManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

import stub.server.Row;

@RunWith(RobolectricTestRunner.class)
public class UiEditReaderInfoTest extends ReaderTestBase {

	/** Opens the screen the edit page started for a result, lets the test act on it, and hands its result back. */
	private <T extends Activity> T forResult(UiEditReaderInfo edit, int id) throws Exception {
		click(edit, id);
		return next(edit);
	}

	private void giveBack(UiEditReaderInfo edit, Activity screen, int requestCode) {
		// The screen must have finished itself, which shows its OK path ran; a refused input
		// leaves it open.
		assertTrue(screen.isFinishing());
		// A copy of the screen's starting intent identifies the request: receiveResult finds the
		// request code the edit page used for an equal intent. The result code and data are the
		// ones the screen set before it finished.
		Intent asked = new Intent(screen.getIntent());
		shadowOf(edit).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private boolean updated(UiEditReaderInfo edit) throws Exception {
		// Resetting the toasts keeps a later updated call from passing on this toast.
		boolean ok = waitFor(() -> "信息更新成功！".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		return ok;
	}

	/** Job 6: nickname (empty refused), sign, sex, birthday, city and interests reach readerEdit and the profile. */
	@Test
	public void editProfileFields() throws Exception {
		UiMainPage main = mainPage("reader14");
		// me is the store's own row, so the later reads see what readerEdit wrote into it.
		Row me = reader("reader14");
		main.findViewById(R.id.tv_my_edit).performClick();
		UiEditReaderInfo edit = next(main);
		// The edit page fills its fields from a load answer, so no tap happens before the nickname
		// shows.
		assertTrue(waitFor(() -> text(edit, R.id.edit_nickname).equals(me.s("nickname"))));

		Activity nick = forResult(edit, R.id.nick_lay);
		// Tapped with an empty nickname, the screen refuses with a toast and stays open.
		click(nick, R.id.head_button);
		assertEquals("您还没有起个名字呢~", ShadowToast.getTextOfLatestToast());
		assertFalse(nick.isFinishing());
		((EditText) nick.findViewById(R.id.new_nickname)).setText("十四号书友");
		click(nick, R.id.head_button);
		giveBack(edit, nick, 1);
		assertTrue(updated(edit));
		assertEquals("十四号书友", me.s("nickname"));

		Activity sign = forResult(edit, R.id.sign_lay);
		((EditText) sign.findViewById(R.id.new_sign)).setText("慢慢读");
		click(sign, R.id.head_button);
		giveBack(edit, sign, 2);
		assertTrue(updated(edit));

		click(edit, R.id.sex_lay);
		AlertDialog sex = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the sex list is the one stored as 女.
		shadowOf(sex).clickOnItem(1);
		assertTrue(updated(edit));
		assertEquals("女", me.s("sex"));

		click(edit, R.id.birth_lay);
		DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 5 is June, and the stored birthday has no zero
		// padding: 1995-6-9.
		birth.getDatePicker().updateDate(1995, 5, 9);
		birth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(updated(edit));
		assertEquals("1995-6-9", me.s("birthday"));

		UiCityList cities = forResult(edit, R.id.city_lay);
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		int row = 0;
		// Walks the adapter to the row of 上海市; if there is no such row, the loop runs past the end
		// and getItem throws.
		while (!"上海市".equals(((CityInfo) list.getAdapter().getItem(row)).getCityName())) {
			row++;
		}
		// The row view, position and id go to the list's item listener as a tap would give them.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		giveBack(edit, cities, 3);
		assertTrue(updated(edit));

		click(edit, R.id.type_lay);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		String[] kinds = edit.getResources().getStringArray(R.array.adult_class_2);
		shadowOf(types).clickOnItem(0);
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(updated(edit));
		// The stored interests are each picked kind followed by 、, so one pick at index 0 gives
		// kinds[0] and one 、.
		assertEquals(kinds[0] + "、", me.s("interest_type"));

		// Opening one's own profile must show the new values, and its follow button reads 编辑资料 and
		// opens the edit page.
		main.findViewById(R.id.line_lay_my_profile).performClick();
		UiReaderInfo profile = next(main);
		assertTrue(shows(profile, R.id.text_title_nichen, "十四号书友"));
		assertEquals("签名：慢慢读", text(profile, R.id.text_title_qianming));
		assertEquals("上海市", text(profile, R.id.text_address));
		assertEquals("编辑资料", text(profile, R.id.tv_add_focus));
		click(profile, R.id.line_lay_focus);
		assertEquals(UiEditReaderInfo.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		// A false result shows the whole wait passed with no toast after that tap.
		assertFalse(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
	}

	/** Job 6: a face from the camera is cropped in CropImage and uploaded; the stand-in keeps the new face. */
	@Test
	public void faceFromCameraCroppedAndUploaded() throws Exception {
		UiMainPage main = mainPage("reader13");
		Row me = reader("reader13");
		String oldFace = me.s("face_image");
		main.findViewById(R.id.tv_my_edit).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// The controller is kept so the edit page can be paused, stopped and restarted around the
		// camera, as a real return does.
		ActivityController<UiEditReaderInfo> controller = Robolectric.buildActivity(UiEditReaderInfo.class, open).setup();
		UiEditReaderInfo edit = controller.get();
		assertTrue(waitFor(() -> text(edit, R.id.edit_nickname).equals(me.s("nickname"))));

		click(edit, R.id.edit_pic);
		// The dialog's positive button takes the camera path.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		// The camera must be started for a result with request code 5; the result below comes back
		// under it through the same intent.
		assertEquals(5, started.requestCode);
		Intent camera = started.intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 400 by 300 red JPEG is written where the edit page reads the taken photo.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// the app makes this folder at start (C.dir.faces); Robolectric gives each test a new external folder
		new File(Environment.getExternalStorageDirectory(), "shuyou/faces").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "touxiang.jpg"));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		controller.pause().stop();
		// The result is delivered while the page is stopped, and the page is restarted after it,
		// in the order Android uses when the camera returns.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		controller.restart().start().resume();

		// The edit page answers the camera result by starting CropImage, built here from that
		// intent.
		CropImage crop = next(edit);
		click(crop, R.id.crop_ok);
		giveBack(edit, crop, 6);
		assertTrue(updated(edit));
		// The store must now hold a different face file name ending in .jpg.
		assertNotEquals(oldFace, me.s("face_image"));
		assertTrue(me.s("face_image").endsWith(".jpg"));
	}

	/** Rule: touching a letter of the index moves the city list to that letter's first city and shows the letter. */
	@Test
	public void cityLetterIndex() throws Exception {
		UiMainPage main = mainPage("reader13");
		main.findViewById(R.id.tv_my_edit).performClick();
		UiEditReaderInfo edit = next(main);
		UiCityList cities = forResult(edit, R.id.city_lay);
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		View letters = cities.findViewById(R.id.cityLetterListView);
		touch(letters, 'S');
		// The jump happens after the touch, so the test waits until the list has left the top.
		assertTrue(waitFor(() -> list.getFirstVisiblePosition() > 0));
		int first = list.getFirstVisiblePosition();
		assertEquals("上海市", ((CityInfo) list.getAdapter().getItem(first)).getCityName());
		// The row before 上海市 sorts under Q, which shows the list stopped on the first S city and
		// not a later one.
		assertEquals("Q", ((CityInfo) list.getAdapter().getItem(first - 1)).getNameSort());
		touch(letters, 'E');
		// After a touch on E the list must still be at the S position.
		assertTrue(waitFor(() -> list.getFirstVisiblePosition() == first));
	}

	/** Rule: the city database opens on a later launch, with the file already there, as on the first. */
	@Test
	public void cityDatabaseOpensOnLaterLaunch() throws Exception {
		StandIn.start();
		Context app = RuntimeEnvironment.getApplication();
		// The first open has to make the database file; the later one finds it there and must open
		// it too.
		DBManager first = new DBManager(app);
		first.openDatabase();
		first.closeDatabase();
		DBManager later = new DBManager(app);
		later.openDatabase();
		// The database field is private and is read by reflection, so renaming it breaks this
		// test.
		Field field = DBManager.class.getDeclaredField("database");
		field.setAccessible(true);
		SQLiteDatabase database = (SQLiteDatabase) field.get(later);
		assertTrue(database != null && database.isOpen());
		// An open handle is not enough: the T_City table must also have rows.
		assertTrue(android.database.DatabaseUtils.queryNumEntries(database, "T_City") > 0);
		later.closeDatabase();
		// closeDatabase must close that same database object.
		assertFalse(database.isOpen());
	}

	/** Rule: the letter overlay leaves the window with the city list when it is destroyed without Back or a pick (rotation). */
	@Test
	public void cityOverlayGoesWithTheScreen() throws Exception {
		UiMainPage main = mainPage("reader13");
		main.findViewById(R.id.tv_my_edit).performClick();
		UiEditReaderInfo edit = next(main);
		click(edit, R.id.city_lay);
		Intent open = shadowOf(edit).getNextStartedActivity();
		// The city list is built with a kept controller so it can be recreated, the way rotation
		// destroys and rebuilds a screen.
		ActivityController<UiCityList> controller = Robolectric.buildActivity(UiCityList.class, open).setup();
		// The shadow window manager lists views added straight to the window, outside the screen's
		// layout.
		ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
		View overlay = null;
		for (View v : windows.getViews()) {
			// The overlay is the TextView among those window views; if there are several, the last
			// one found is kept.
			if (v instanceof TextView) {
				overlay = v;
			}
		}
		assertTrue(overlay != null);
		// recreate destroys the screen without Back or a pick, and the old overlay must then be
		// gone from the window manager's views.
		controller.recreate();
		assertFalse(windows.getViews().contains(overlay));
	}

	private static void touch(View letters, char letter) {
		// y is the middle of the letter's slot when the index height is split into 26 equal slots,
		// A at the top: a height of 520 and 'S' (18) give 520 × 18.5 / 26 = 370.
		float y = letters.getHeight() * ((letter - 'A') + 0.5f) / 26;
		long now = SystemClock.uptimeMillis();
		// Down and up at the same time and point make a tap, not a drag.
		letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
	}
}

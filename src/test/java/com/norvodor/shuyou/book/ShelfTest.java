/*
 * Drives the shelf features of the book page, the reader profile and the shelf list under
 * Robolectric, then checks both what the screens show and the rows the Store holds. Each test logs
 * a reader in with StandIn, opens an activity, clicks as a reader would and waits with waitFor
 * until the task layer has answered before it asserts. popup and pickDate wrap the two gestures
 * most tests repeat: choosing a shelf from the read button's popup and confirming a date dialog.
 * Shelf types are compared as text: "0" is read, "1" reading, "2" want-to-read and "3" the child
 * shelf, the same order the profile's four shelf tiles use.
 */
package com.norvodor.shuyou.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiBookInfoComment;
import com.norvodor.shuyou.ui.UiBookList;
import com.norvodor.shuyou.ui.UiBookRecommend;
import com.norvodor.shuyou.ui.UiReaderInfo;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Row;
import stub.server.Store;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest extends BookTestBase {

	/**
	 * Reads the shown text of a TextView on the activity. The book page's counts are compared as
	 * strings, so a count of one is "1".
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The page's read button opens the shelf popup; the reader taps one of its rows. */
	private static void popup(UiBookInfoComment page, int row) {
		page.findViewById(R.id.img_bt_text_button_read).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(row).performClick();
	}

	/**
	 * Confirms the most recent dialog, which must be a DatePickerDialog or the cast fails. month
	 * is zero-based as in Calendar, so pickDate(2031, 4, 20) is stored as month 5. Idling the main
	 * looper runs the work the positive click posted before the caller goes on.
	 */
	private static void pickDate(int year, int month, int day) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Job 6: reading from the popup, then read with a recommendation (UiBookRecommend); the page's counts follow. */
	@Test
	public void shelvesFromTheBookPagePopup() throws Exception {
		String me = StandIn.login("reader16").getReader_id();
		String book = bookId("管理的常识（上）");
		UiBookInfoComment page = BookPageTest.bookPage("管理的常识（上）");
		ActivityController<UiBookInfoComment> controller = BookPageTest.last;
		// The read count before any step is kept, so the later check adds one to it instead of
		// expecting a fixed number.
		String read = text(page, R.id.status_read_num);

		popup(page, R.id.line_lay_reading);
		// The toast and the count are set once the answer arrives, so waiting on the count makes
		// both checks safe.
		waitFor(() -> text(page, R.id.status_reading_num).equals("1"));
		assertEquals("已加入书架！", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(page, R.id.status_reading_num));

		popup(page, R.id.line_lay_read);
		// Choosing read does not shelve at once: it opens UiBookRecommend, and the yes button
		// there makes the change, finishes the screen and returns RESULT_OK.
		UiBookRecommend recommend = open(page, UiBookRecommend.class);
		assertEquals("读过", text(recommend, R.id.tv_head_bar_title));
		recommend.findViewById(R.id.recommend_yes).performClick();
		waitFor(recommend::isFinishing);
		assertEquals("已加入读过书架！", ShadowToast.getTextOfLatestToast());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(recommend).getResultCode());

		// Cycling the page through pause, stop, restart, start and resume makes it load its counts
		// again, so the book's move from reading to read shows: reading back to 0, read up by one.
		controller.pause().stop().restart().start().resume();
		waitFor(() -> text(page, R.id.status_reading_num).equals("0"));
		assertEquals("0", text(page, R.id.status_reading_num));
		assertEquals(String.valueOf(Integer.parseInt(read) + 1), text(page, R.id.status_read_num));
		// The same book now has type "0", and the yes on the recommend screen left a recommends
		// row for this reader and book.
		assertEquals("0", shelf(me, book).s("type"));
		assertNotNull(Store.find(Store.where(store().recommends, r -> r.is("reader_id", me)), "book_id", book));

		// For a child's book the popup's want-to-read row is labelled "加书架" and files the book on
		// type "3".
		UiBookInfoComment child = BookPageTest.bookPage("小熊的一天（下）");
		child.findViewById(R.id.img_bt_text_button_read).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("加书架", ((TextView) menu.findViewById(R.id.tv_wantread)).getText().toString());
		menu.findViewById(R.id.line_lay_wantread).performClick();
		waitFor(() -> "已加入少儿书架！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已加入少儿书架！", ShadowToast.getTextOfLatestToast());
		assertEquals("3", shelf(me, bookId("小熊的一天（下）")).s("type"));
	}

	/** Rule: a reader keeps a book on one shelf; want-to-read (with its date) takes it off reading. */
	@Test
	public void oneShelfPerReaderAndBook() throws Exception {
		String me = StandIn.login("reader16").getReader_id();
		String book = bookId("哲学的邀请（上）");
		UiBookInfoComment page = BookPageTest.bookPage("哲学的邀请（上）");
		popup(page, R.id.line_lay_reading);
		waitFor(() -> text(page, R.id.status_reading_num).equals("1"));

		popup(page, R.id.line_lay_wantread);
		// Want-to-read asks for a date first. Zero-based month 4 is stored as "5", with no zero
		// padding.
		pickDate(2031, 4, 20);
		waitFor(() -> text(page, R.id.status_toread_num).equals("1"));
		assertEquals("0", text(page, R.id.status_reading_num));
		assertEquals("1", text(page, R.id.status_toread_num));
		// Only one row remains for this reader and book after two shelvings, with the later type
		// and the date.
		List<Row> mine = Store.where(store().shelves, s -> s.is("reader_id", me) && s.is("book_id", book));
		assertEquals(1, mine.size());
		assertEquals("2", mine.get(0).s("type"));
		assertEquals("2031-5-20", mine.get(0).s("toread_time"));
	}

	/** Job 7: a reader's four shelves from the profile; on one's own: delete, move, and the want-to-read dates. */
	@Test
	public void aReadersShelvesAndEditingOnesOwn() throws Exception {
		// The shelves are filled straight into the Store before the login, so the lists show
		// server state and not earlier clicks.
		Store s = store();
		String me = Store.find(s.readers, "username", "reader17").s("reader_id");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		// One day back gives yesterday; three days forward from there gives two days ahead.
		// Yesterday then shows as expired, two days ahead as due soon and the far date as normal.
		c.add(Calendar.DAY_OF_MONTH, -1);
		String yesterday = day.format(c.getTime());
		c.add(Calendar.DAY_OF_MONTH, 3);
		String soon = day.format(c.getTime());
		// shelfAdd takes reader, book, type and the want-to-read date, which is null for the other
		// shelves.
		s.shelfAdd(me, bookId("每天进步一点点（上）"), "0", null);
		s.shelfAdd(me, bookId("坚持的力量（上）"), "0", null);
		s.shelfAdd(me, bookId("做更好的自己（上）"), "1", null);
		s.shelfAdd(me, bookId("走出低谷（上）"), "2", "2040-1-1");
		s.shelfAdd(me, bookId("时间管理（上）"), "2", soon);
		s.shelfAdd(me, bookId("给年轻人的信（上）"), "2", yesterday);
		s.shelfAdd(me, bookId("星际旅行手记（上）"), "3", null);
		StandIn.login("reader17");

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(RuntimeEnvironment.getApplication(), UiReaderInfo.class);
		intent.putExtra("readerid", me);
		intent.putExtra("type", "localData");
		intent.putExtra("nick", "南风");
		UiReaderInfo profile = Robolectric.buildActivity(UiReaderInfo.class, intent).setup().get();
		settle();
		int[] shelves = { R.id.line_lay_bookshelf_read, R.id.line_lay_bookshelf_reading, R.id.line_lay_bookshelf_wantread,
				R.id.line_lay_bookshelf_child };
		UiBookList[] lists = new UiBookList[4];
		// Each shelf tile opens a UiBookList whose intent carries the tile's index as "default
		// selected item" (0 read, 1 reading, 2 want, 3 child) and the reader's id as "query code".
		for (int t = 0; t < 4; t++) {
			profile.findViewById(shelves[t]).performClick();
			lists[t] = open(profile, UiBookList.class);
			assertEquals(t, lists[t].getIntent().getIntExtra("default selected item", -1));
			assertEquals(me, lists[t].getIntent().getStringExtra("query code"));
		}
		ListView read = (ListView) lists[0].findViewById(R.id.list_view_book);
		ListView want = (ListView) lists[2].findViewById(R.id.list_view_book);
		// More than three children in the want list means its three rows are laid out. The other
		// lists are read after this one wait.
		waitFor(() -> want.getChildCount() > 3);
		// The read list shows the later-added book first.
		assertEquals(Arrays.asList("坚持的力量（上）", "每天进步一点点（上）"), rowTexts(read, R.id.text_list_book_name));
		assertEquals(Arrays.asList("做更好的自己（上）"),
				rowTexts((ListView) lists[1].findViewById(R.id.list_view_book), R.id.text_list_book_name));
		assertEquals(Arrays.asList("星际旅行手记（上）"),
				rowTexts((ListView) lists[3].findViewById(R.id.list_view_book), R.id.text_list_book_name));
		// The want list is ordered by date, earliest first. Each row's status comes from comparing
		// its date with today.
		assertEquals(Arrays.asList("给年轻人的信（上）", "时间管理（上）", "走出低谷（上）"), rowTexts(want, R.id.text_list_book_name));
		assertEquals(Arrays.asList("已过期", "快到期", "正常"), rowTexts(want, R.id.tv_time_status));
		assertEquals(Arrays.asList(yesterday, soon, "2040-1-1"), rowTexts(want, R.id.tv_start_read_time));

		// The row's date area opens a date dialog. Month 0 is stored as 1, and the row's status
		// turns normal without reopening the list.
		want.getChildAt(0).findViewById(R.id.line_lay_book_start_time).performClick();
		pickDate(2041, 0, 2);
		waitFor(() -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("正常", "快到期", "正常"), rowTexts(want, R.id.tv_time_status));
		assertEquals("2041-1-2", shelf(me, bookId("给年轻人的信（上）")).s("toread_time"));

		// The long-press listener is called directly for row 0. Menu item 0 deletes the book and
		// item 1 moves it to reading, type "1"; the toast is the signal to wait for.
		read.getOnItemLongClickListener().onItemLongClick(read, read.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shelf(me, bookId("坚持的力量（上）")));
		read.getOnItemLongClickListener().onItemLongClick(read, read.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> "已加入书架！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", shelf(me, bookId("每天进步一点点（上）")).s("type"));
		// The adapter still counts one entry but shows no book names, so both read books have left
		// the list and the entry left is not a book row.
		waitFor(() -> read.getAdapter().getCount() == 1);
		assertTrue(rowTexts(read, R.id.text_list_book_name).isEmpty());
	}

	/** One's own shelf list as the profile opens it. */
	private static UiBookList ownShelf(String me, int type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(RuntimeEnvironment.getApplication(), UiBookList.class);
		intent.putExtra(UiBookList.LAUNCH_MODE, UiBookList.LAUNCH_MODE_BOOK_SHELF);
		intent.putExtra(UiBookList.QUERY_CODE, me);
		intent.putExtra(UiBookList.DEFAULT_ITEM, type);
		intent.putExtra("actionTitle", "书架");
		return Robolectric.buildActivity(UiBookList.class, intent).setup().get();
	}

	/** Rule: a date dialog left with the back key sends no date, also after an earlier one was confirmed. */
	@Test
	public void aDateDialogLeftWithBackSendsNoDate() throws Exception {
		Store s = store();
		String me = StandIn.login("reader16").getReader_id();
		s.shelfAdd(me, bookId("盛唐气象（上）"), "0", null);
		s.shelfAdd(me, bookId("明清商帮（上）"), "0", null);
		s.shelfAdd(me, bookId("边塞烽火（上）"), "2", "2040-1-1");
		s.shelfAdd(me, bookId("古都变迁（上）"), "2", "2040-1-1");

		UiBookList readList = ownShelf(me, 0);
		ListView read = (ListView) readList.findViewById(R.id.list_view_book);
		// Two read books give an adapter count of 3, one entry more than the books. More than two
		// children means both rows are laid out.
		waitFor(() -> read.getAdapter().getCount() == 3 && read.getChildCount() > 2);
		read.getOnItemLongClickListener().onItemLongClick(read, read.getChildAt(0), 0, 0);
		// Menu item 2 moves the book to want-to-read and asks for a date. Confirming moves the top
		// row's book.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		pickDate(2032, 0, 5);
		waitFor(() -> "已加入书架！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", shelf(me, bookId("明清商帮（上）")).s("type"));
		waitFor(() -> read.getAdapter().getCount() == 2 && read.getChildCount() > 1);
		read.getOnItemLongClickListener().onItemLongClick(read, read.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The second dialog is cancelled, as the back key does. The book stays on type "0", so a
		// cancel must not reuse the date confirmed a moment before.
		ShadowDialog.getLatestDialog().cancel();
		settle();
		assertTrue(StandIn.answered(readList));
		assertEquals("0", shelf(me, bookId("盛唐气象（上）")).s("type"));

		UiBookList wantList = ownShelf(me, 2);
		ListView want = (ListView) wantList.findViewById(R.id.list_view_book);
		// The moved book sorts first because its new date is earlier than the other two.
		waitFor(() -> want.getChildCount() > 3);
		want.getChildAt(0).findViewById(R.id.line_lay_book_start_time).performClick();
		pickDate(2041, 0, 2);
		waitFor(() -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2041-1-2", shelf(me, bookId("明清商帮（上）")).s("toread_time"));
		want.getChildAt(1).findViewById(R.id.line_lay_book_start_time).performClick();
		// Cancelling this row's dialog leaves its stored date as it was.
		ShadowDialog.getLatestDialog().cancel();
		settle();
		assertTrue(StandIn.answered(wantList));
		assertEquals("2040-1-1", shelf(me, bookId("古都变迁（上）")).s("toread_time"));
	}

	/** Job 7: a long want-to-read shelf keeps each row's own date and status while scrolled. */
	@Test
	public void aLongWantShelfKeepsEachRowsDateWhileScrolled() throws Exception {
		Store s = store();
		String me = StandIn.login("reader18").getReader_id();
		String[] dated = { "大运河的故事", "丝路行记", "宋代人的一天", "长城脚下" };
		// One undated book and eight dated ones, all in the past, make nine rows plus the extra
		// adapter entry, hence the count of 10 at 256.
		s.shelfAdd(me, bookId("汉字的源流（上）"), "2", null);
		for (String name : dated) {
			s.shelfAdd(me, bookId(name + "（上）"), "2", "2020-1-1");
			s.shelfAdd(me, bookId(name + "（下）"), "2", "2020-1-1");
		}
		UiBookList wantList = ownShelf(me, 2);
		UpPullReFlashListView want = (UpPullReFlashListView) wantList.findViewById(R.id.list_view_book);
		waitFor(() -> want.getAdapter().getCount() == 10 && want.getChildCount() > 1);
		// The list must need scrolling for the rest of the test to mean anything.
		assertTrue(want.getLastVisiblePosition() < 8);

		// the reader scrolls to the end: the last row has no date, and no due status
		for (int i = 0; i < 20 && want.getLastVisiblePosition() < 9; i++) {
			want.scrollListBy(200);
		}
		// The undated book sorts after the dated ones at position 8. ListView keeps only visible
		// rows as children, so the child index is the position minus the first visible one.
		View last = want.getChildAt(8 - want.getFirstVisiblePosition());
		assertEquals("未设定", ((TextView) last.findViewById(R.id.tv_start_read_time)).getText().toString());
		assertEquals("", ((TextView) last.findViewById(R.id.tv_time_status)).getText().toString());

		// gives it a date, and scrolls back up before the answer is in
		last.findViewById(R.id.line_lay_book_start_time).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(2042, 2, 3);
		// The positive click posts the change, and the list is scrolled back up before the looper
		// idles. The answer may therefore arrive while that row's view shows another book, yet the
		// date must land on the undated book, with month 2 stored as 3.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 20 && want.getFirstVisiblePosition() > 0; i++) {
			want.scrollListBy(-200);
		}
		waitFor(() -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("2042-3-3", shelf(me, bookId("汉字的源流（上）")).s("toread_time"));
	}
}

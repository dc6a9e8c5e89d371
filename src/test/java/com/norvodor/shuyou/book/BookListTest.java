/*
 * Checks the book list screen, UiBookList, reached from the main page's recommend and category
 * tabs. Each entry starts a list that loads pages of ten books from the server. Scrolling to the
 * end asks for the next page until the server answers that there are no more, after which the list
 * stops loading.
 */
package com.norvodor.shuyou.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiBookInfoComment;
import com.norvodor.shuyou.ui.UiBookList;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookListTest extends BookTestBase {

	/**
	 * The adapter holds one item more than the books, so 11 adapter items mean 10 book rows.
	 */
	private static int rows(UiBookList list) {
		return ((UpPullReFlashListView) list.findViewById(R.id.list_view_book)).getAdapter().getCount() - 1;
	}

	/** Job 1: every list of the recommend tab shows a first page; one goes on to page 2 and opens a book. */
	@Test
	public void recommendTabListsLoadPageByPageAndOpenABook() throws Exception {
		StandIn.login("reader15");
		UiMainPage main = mainPage();
		// Each of these views on the recommend tab starts a UiBookList, and every list must show a
		// full first page of ten.
		int[] lists = { R.id.img_adult_jindian_books_more, R.id.img_adult_hot_books_more, R.id.img_adult_new_books_more,
				R.id.img_adult_other_more, R.id.img_child_0_2_books, R.id.img_child_3_6_books, R.id.img_child_7_10_books,
				R.id.img_child_11_14_books, R.id.img_child_top_100_books, R.id.img_child_new_books,
				R.id.img_child_book_total, R.id.tv_guess_book_more };
		for (int id : lists) {
			main.findViewById(id).performClick();
			UiBookList list = open(main, UiBookList.class);
			waitFor(() -> rows(list) > 0);
			// The actionTitle extra goes into the message, so a failure names the list that broke.
			assertEquals("first page of " + list.getIntent().getExtras().getString("actionTitle"), 10, rows(list));
		}

		main.findViewById(R.id.img_adult_jindian_books_more).performClick();
		UiBookList classics = open(main, UiBookList.class);
		assertEquals("经典必读", ((TextView) classics.findViewById(R.id.tv_head_bar_title)).getText().toString());
		waitFor(() -> rows(classics) == 10);
		UpPullReFlashListView view = (UpPullReFlashListView) classics.findViewById(R.id.list_view_book);
		// This list holds twelve books, so page 2 adds only two more.
		scrollToEnd(view);
		waitFor(() -> rows(classics) == 12);
		assertEquals(12, rows(classics));
		assertTrue(rowTexts(view, R.id.text_list_book_name).get(0).startsWith("诗经选读"));

		// Row 0 is the first book. The started page must carry searchType "5", the book id as
		// keyword and the book name.
		view.performItemClick(view.getChildAt(0), 0, 0);
		Bundle extras = shadowIntent(classics);
		assertEquals("5", extras.getString("searchType"));
		assertEquals(bookId("诗经选读（上）"), extras.getString("keyword"));
		assertEquals("诗经选读（上）", extras.getString("bookname"));
	}

	private static Bundle shadowIntent(UiBookList from) {
		UiBookInfoComment page = open(from, UiBookInfoComment.class);
		assertNotNull(page);
		return page.getIntent().getExtras();
	}

	/** Rule: a page past the end of a list answers 10001 and the list asks for no more. */
	@Test
	public void aPagePastTheEndStopsLoading() throws Exception {
		UiMainPage main = mainPage();
		main.findViewById(R.id.img_adult_other_more).performClick();
		UiBookList list = open(main, UiBookList.class);
		UpPullReFlashListView view = (UpPullReFlashListView) list.findViewById(R.id.list_view_book);
		View loading = view.findViewById(R.id.load_layout);
		// The list grows 10, then 20, then 24: two full pages and then four books. The fourth
		// request, past the end, is answered with 10001 and hides the loading row.
		waitFor(() -> rows(list) == 10);
		scrollToEnd(view);
		waitFor(() -> rows(list) == 20);
		scrollToEnd(view);
		waitFor(() -> rows(list) == 24);
		scrollToEnd(view);
		waitFor(() -> loading.getVisibility() == View.GONE);
		// settle lets any late answer arrive, so the last scroll is tested against a list that has
		// stopped.
		settle();

		// Another scroll to the end must neither show the loading row again nor add rows.
		scrollToEnd(view);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(24, rows(list));
	}

	/** Job 1 (category tab): each category the tab offers lists its books. */
	@Test
	public void everyCategoryOfTheCategoryTabListsBooks() throws Exception {
		UiMainPage main = mainPage();
		// The root view of the main page's window is searched, so the category views on the tab
		// can be found by their tags.
		View tab = main.findViewById(R.id.search).getRootView();
		// Each tag is "code=title". substring(4) drops "A16=" from "A16=科普", for example, and
		// leaves the title the list's head bar must show.
		String[] tags = { "A00=全部童书", "A01=童书0-2岁", "A02=童书3-6岁", "A03=童书7-10岁", "A04=童书11-14岁", "A11=小说",
				"A12=文学", "A13=历史", "A14=哲学", "A15=经济管理", "A16=科普", "A17=艺术", "A18=传记", "A19=励志",
				"A21=经典必读", "A22=生活", "A20=好书更多" };
		for (String tag : tags) {
			View category = find(tab, TextView.class, tag);
			assertNotNull(tag, category);
			// onTextViewClick is called with the view itself, which is how each category is
			// opened.
			main.onTextViewClick(category);
			UiBookList list = open(main, UiBookList.class);
			assertEquals(tag.substring(4), ((TextView) list.findViewById(R.id.tv_head_bar_title)).getText().toString());
			waitFor(() -> rows(list) > 0);
			assertEquals(tag, 10, rows(list));
		}
	}
}

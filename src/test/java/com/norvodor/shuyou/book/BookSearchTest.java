/*
 * Tests the search screen, UiBookSearchList, opened from the main page. A keyword is typed and the
 * search button clicked. The test checks that matching books are listed and that a row opens the
 * book page with searchType "5" and the book id. A keyword with no match hides the list and shows
 * the no-result layout.
 */
package com.norvodor.shuyou.book;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.ui.UiBookInfoComment;
import com.norvodor.shuyou.ui.UiBookSearchList;
import com.norvodor.shuyou.ui.UiMainPage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookSearchTest extends BookTestBase {

	/** Job 2: a keyword finds books by name or author, a row opens the book; a keyword that finds nothing shows the empty view. */
	@Test
	public void searchByKeywordOpensABookOrShowsTheEmptyView() throws Exception {
		UiMainPage main = mainPage();
		main.findViewById(R.id.search).performClick();
		UiBookSearchList search = open(main, UiBookSearchList.class);
		ListView list = (ListView) search.findViewById(R.id.book_search_listview);

		((EditText) search.findViewById(R.id.search_book_keyword)).setText("宇宙");
		search.findViewById(R.id.search_book_button).performClick();
		// Results arrive in the background, so the test waits until the adapter holds them.
		waitFor(() -> list.getAdapter().getCount() > 1);
		// The keyword matches both volumes by name, which are listed in this order.
		assertEquals(Arrays.asList("宇宙的尽头（上）", "宇宙的尽头（下）"), rowTexts(list, R.id.text_list_book_name));

		// Row 1 is the second volume, which the started page's keyword confirms.
		list.performItemClick(list.getChildAt(1), 1, 1);
		UiBookInfoComment page = open(search, UiBookInfoComment.class);
		assertEquals(bookId("宇宙的尽头（下）"), page.getIntent().getStringExtra("keyword"));
		assertEquals("5", page.getIntent().getStringExtra("searchType"));

		((EditText) search.findViewById(R.id.search_book_keyword)).setText("没有这样的书");
		search.findViewById(R.id.search_book_button).performClick();
		// A search that finds nothing swaps the list layout for the no-result layout.
		waitFor(() -> search.findViewById(R.id.linelayout_no_result).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, search.findViewById(R.id.linelayout_no_result).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.linelayout_booklist).getVisibility());
	}
}

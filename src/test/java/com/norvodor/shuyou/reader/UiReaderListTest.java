/*
 * Drives the guessed-readers flow under Robolectric: from the main page's "more" link to the full
 * list, then into the search screen, then onto a reader's info page. Each step uses ReaderTestBase
 * helpers (mainPage, next, rows, texts, waitFor) to move from one activity to the next and to read
 * the nickname shown in each list row. The second test types two queries in quick succession and
 * checks that only the answer to the last one is listed.
 */
package com.norvodor.shuyou.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.ui.UiReaderInfo;
import com.norvodor.shuyou.ui.UiReaderList;
import com.norvodor.shuyou.ui.UiReaderSearchList;

import com.norvodor.shuyou.StandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiReaderListTest extends ReaderTestBase {

	/** Job 5: the guessed readers' full list, then a search by keyword, and a found reader opens. */
	@Test
	public void guessedListAndSearch() throws Exception {
		UiMainPage main = mainPage(null);
		main.findViewById(R.id.tv_guess_reader_more).performClick();
		UiReaderList guessed = next(main);
		assertEquals("猜你喜欢的人", text(guessed, R.id.tv_head_bar_title));
		// The list fills asynchronously, so the test polls until exactly ten rows are present
		// rather than reading the list straight away.
		assertTrue(waitFor(() -> rows(guessed, R.id.list_reader).size() == 10));
		assertEquals("张三", texts(rows(guessed, R.id.list_reader), R.id.text_reader_nichen).get(0));

		click(guessed, R.id.img_head_bar_1);
		UiReaderSearchList search = next(guessed);
		((SearchView) search.findViewById(R.id.search_view)).setQuery("李", false);
		// setQuery with false only changes the text and does not submit, so the search has to
		// start from the text change; the test waits for the nickname to appear.
		assertTrue(waitFor(() -> texts(rows(search, R.id.list_reader), R.id.text_reader_nichen).contains("李四")));
		// The row is found by nickname rather than by a fixed position because the order of the
		// results is not asserted anywhere.
		int row = texts(rows(search, R.id.list_reader), R.id.text_reader_nichen).indexOf("李四");
		ListView list = (ListView) search.findViewById(R.id.list_reader);
		// performItemClick needs a row view, so the adapter builds a new one for that position;
		// the position is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent info = shadowOf(search).getNextStartedActivity();
		assertEquals(UiReaderInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(reader("lisi").s("reader_id"), info.getStringExtra("readerid"));
		assertEquals("李四", info.getStringExtra("nick"));
	}

	/** Rule: typing on quickly lists only the last query's readers; the answer of an earlier query is dropped. */
	@Test
	public void searchListsOnlyTheLastQuery() throws Exception {
		UiMainPage main = mainPage(null);
		main.findViewById(R.id.tv_guess_reader_more).performClick();
		UiReaderList guessed = next(main);
		click(guessed, R.id.img_head_bar_1);
		UiReaderSearchList search = next(guessed);
		SearchView box = (SearchView) search.findViewById(R.id.search_view);
		box.setQuery("reader1", false);
		box.setQuery("reader15", false);
		// The expected list holds exactly one nickname, so any row left over from the earlier
		// "reader1" answer would make the equality fail.
		assertTrue(StandIn.answered(search));
		assertEquals(Arrays.asList(reader("reader15").s("nickname")), texts(rows(search, R.id.list_reader), R.id.text_reader_nichen));
	}
}

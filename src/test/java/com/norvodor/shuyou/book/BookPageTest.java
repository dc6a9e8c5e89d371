/*
 * Tests the book detail page, UiBookInfoComment. bookPage builds the page with the same extras a
 * list row sends, waits until the book's name is shown, and keeps the controller in last so other
 * test classes can drive its lifecycle. Each test first changes the store (brief, shelf entries,
 * recommendations), then checks the counts, the folding brief, the essentials page and the reader
 * lists.
 */
package com.norvodor.shuyou.book;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiBookInfoComment;
import com.norvodor.shuyou.ui.UiReaderInfo;
import com.norvodor.shuyou.ui.UiReaderList;
import com.norvodor.shuyou.ui.UiWeiduInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stub.server.Row;
import stub.server.Store;

@RunWith(RobolectricTestRunner.class)
public class BookPageTest extends BookTestBase {

	/** The controller of the book page bookPage opened last. */
	static ActivityController<UiBookInfoComment> last;

	/** The book page as a list row opens it. */
	static UiBookInfoComment bookPage(String name) throws Exception {
		// searchType "5" with the book id as keyword is the request a book list row sends.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), UiBookInfoComment.class);
		intent.putExtra("searchType", "5");
		intent.putExtra("keyword", bookId(name));
		intent.putExtra("bookname", name);
		// setup runs the page through create, start and resume. last is static and is replaced on
		// every call.
		last = Robolectric.buildActivity(UiBookInfoComment.class, intent).setup();
		UiBookInfoComment page = last.get();
		// Details load in the background, so the page is returned only after it shows the
		// requested name.
		waitFor(() -> name.equals(text(page, R.id.book_name)));
		return page;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Job 3: details, counts and the brief (long ones fold; lines need real text layout), then the essentials page. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void bookPageShowsDetailsCountsBriefAndEssentials() throws Exception {
		StandIn.login("reader18");
		Store s = store();
		String id = bookId("秦汉风云（上）");
		StringBuilder brief = new StringBuilder();
		// Thirty copies of a 15-character sentence make a 450-character brief, long enough to
		// fold.
		for (int i = 0; i < 30; i++) {
			brief.append("秦汉两代的风云人物与制度变迁。");
		}
		// The book's row is edited in place, so the page reads the long brief from the server.
		s.book(id).put("brief_introduction", brief.toString());
		// reader16 shelves the book with status "1", which the page counts under reading. That
		// gives read 0, reading 1 and to-read 0.
		s.shelfAdd(Store.find(s.readers, "username", "reader16").s("reader_id"), id, "1", null);

		UiBookInfoComment page = bookPage("秦汉风云（上）");
		assertEquals("秦汉风云（上）", text(page, R.id.tv_head_bar_title));
		assertEquals("许伯言", text(page, R.id.book_author));
		assertEquals("0", text(page, R.id.status_read_num));
		assertEquals("1", text(page, R.id.status_reading_num));
		assertEquals("0", text(page, R.id.status_toread_num));
		// The full text is set even while folded. The fold depends on measured lines, which is why
		// the more button needs native graphics and a wait.
		assertEquals(brief.toString(), ((TextView) page.findViewById(R.id.short_text)).getText().toString());
		Button more = (Button) page.findViewById(R.id.button);
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, more.getVisibility());
		// Expanding the brief turns the button into the collapse label.
		more.performClick();
		assertEquals("收起", more.getText().toString());

		page.findViewById(R.id.tv_weidu_link).performClick();
		UiWeiduInfo essentials = open(page, UiWeiduInfo.class);
		assertEquals("精华阅读", text(essentials, R.id.tv_head_bar_title));
		assertEquals("秦汉风云（上）", text(essentials, R.id.tv_book_name));
	}

	/** Job 8: the readers of a book by shelf and its recommenders, then one of them. */
	@Test
	public void readersOfABookByShelfAndRecommenders() throws Exception {
		StandIn.login("reader18");
		Store s = store();
		String id = bookId("秦汉风云（下）");
		Row a = Store.find(s.readers, "username", "reader16");
		Row b = Store.find(s.readers, "username", "reader17");
		// Both readers shelve the book with status "0", the status the read list shows, and only b
		// also recommends it.
		s.shelfAdd(a.s("reader_id"), id, "0", null);
		s.shelfAdd(b.s("reader_id"), id, "0", null);
		s.recommend(b.s("reader_id"), id);

		UiBookInfoComment page = bookPage("秦汉风云（下）");
		page.findViewById(R.id.line_lay_status_read_num).performClick();
		UiReaderList readers = open(page, UiReaderList.class);
		assertEquals("reader list by book", readers.getIntent().getAction());
		assertEquals("读过 《秦汉风云（下）》", text(readers, R.id.tv_head_bar_title));
		ListView list = (ListView) readers.findViewById(R.id.list_reader);
		// The adapter has one item beyond the readers, so a count above 2 means both readers are
		// in.
		waitFor(() -> list.getAdapter().getCount() > 2);
		// The expected order puts b, shelved second, before a.
		assertEquals(Arrays.asList(b.s("nickname"), a.s("nickname")), rowTexts(list, R.id.text_reader_nichen));

		// Position 1 is a, so the reader screen must receive a's id as readerid.
		list.performItemClick(list.getChildAt(1), 1, 1);
		UiReaderInfo reader = open(readers, UiReaderInfo.class);
		assertEquals(a.s("reader_id"), reader.getIntent().getStringExtra("readerid"));

		page.findViewById(R.id.line_lay_child_read).performClick();
		UiReaderList recommenders = open(page, UiReaderList.class);
		assertEquals("推荐 《秦汉风云（下）》", text(recommenders, R.id.tv_head_bar_title));
		ListView list2 = (ListView) recommenders.findViewById(R.id.list_reader);
		// A count above 1 means the single recommender has arrived.
		waitFor(() -> list2.getAdapter().getCount() > 1);
		assertEquals(Arrays.asList(b.s("nickname")), rowTexts(list2, R.id.text_reader_nichen));
	}
}

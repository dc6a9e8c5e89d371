/*
 * Checks under Robolectric that AppUtil.dataToList turns a list of Book objects into one HashMap
 * row per element, holding one entry for each key it is given.
 */
package com.norvodor.shuyou.util;

import static org.junit.Assert.assertEquals;

import com.norvodor.shuyou.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

	@Test
	public void dataToListReadsByFieldName() {
		// Book's getters are getBookid/getBook_name, its fields book_id/name: the rows use the field names
		Book book = new Book();
		book.setBookid("7");
		book.setBook_name("围城");
		book.setAuthor("钱锺书");
		ArrayList<Book> books = new ArrayList<Book>();
		books.add(book);

		ArrayList<HashMap<String, Object>> rows = AppUtil.dataToList(books, new String[] { "book_id", "name", "author" });

		// One book in gives one row, and each requested key maps to exactly the String set on the
		// book above.
		assertEquals(1, rows.size());
		assertEquals("7", rows.get(0).get("book_id"));
		assertEquals("围城", rows.get(0).get("name"));
		assertEquals("钱锺书", rows.get(0).get("author"));
	}
}

/*
 * Part of the stand-in for the app's API server (see StubServer): the book paths (search by category, id or keyword,
 * the top and new lists, shelves, readers of a book, read-and-recommend, book add) and /interest/interestBookList.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class BookApi extends Api {

	protected void routes(Map<String, Route> r) {
		r.put("/book/bookSearch", c -> {
			String type = c.p("searchType");
			String k = c.p("keyword");
			if (type.equals("5")) {
				Row b = store.book(k);
				return b == null ? fail("没有这本书") : one("Book", store.book(b, null));
			}
			List<Row> found = Store.where(store.books, b -> type.equals("1")
					? !k.isEmpty() && (b.s("name").contains(k) || b.s("author").contains(k))
					: type.equals("3") && (b.is("book_type", k)
							|| k.length() == 3 && k.endsWith("0") && b.s("book_type").startsWith(k.substring(0, 2))));
			return page("Book", store.books(found), c);
		});
		r.put("/book/top100Book", c -> {
			List<Row> list = ofType(c.p("type"));
			list.sort(Comparator.comparingInt((Row b) -> Store.count(store.recommends, x -> x.is("book_id", b.s("book_id"))))
					.thenComparingInt(b -> Integer.parseInt(b.s("recommend_index"))).reversed());
			return page("Book", store.books(list), c);
		});
		r.put("/book/hotNewBook", c -> {
			List<Row> list = ofType(c.p("type"));
			list.sort(Comparator.comparing((Row b) -> {
				String[] d = b.s("publish_date").split("-");
				return String.format("%s-%02d", d[0], Integer.parseInt(d[1]));
			}).reversed());
			return page("Book", store.books(list), c);
		});
		r.put("/book/shelfView", c -> {
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Row s : Store.newest(store.shelves)) {
				if (s.is("reader_id", c.p("readerId")) && s.is("type", c.p("type"))) {
					out.add(store.book(store.book(s.s("book_id")), s.is("type", "2") ? s.s("toread_time") : null));
				}
			}
			return page("Book", out, c);
		});
		r.put("/book/shelfAdd", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (store.book(c.p("bookId")) == null || !c.p("type").matches("[0-3]")) {
				return fail("添加失败");
			}
			store.shelfAdd(c.reader.s("reader_id"), c.p("bookId"), c.p("type"), c.p("toreadTime"));
			return ok("添加成功");
		});
		r.put("/book/shelfDel", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			return store.shelves.removeIf(s -> s.is("reader_id", c.reader.s("reader_id")) && s.is("book_id", c.p("bookId")))
					? ok("删除成功") : fail("删除失败");
		});
		r.put("/book/editToreadTime", c -> {
			Row s = c.reader == null ? null : Store.find(Store.where(store.shelves,
					x -> x.is("reader_id", c.reader.s("reader_id")) && x.is("type", "2")), "book_id", c.p("bookId"));
			if (s == null) {
				return fail("修改失败");
			}
			s.put("toread_time", c.p("toreadTime"));
			return ok("修改成功");
		});
		r.put("/book/bookAdd", c -> {
			String t = store.now();
			Row b = store.add(store.books, "book_id", new Row("name", c.p("name"), "isbn", c.p("isbn"), "book_type", "A11",
					"author", Store.orNull(c.p("author")), "publisher", Store.orNull(c.p("publisher")), "publish_date",
					Store.orNull(c.p("publishDate")), "price", "null", "cover_image", c.uploaded("image"),
					"brief_introduction", Store.orNull(c.p("introduction")), "recommend_index", "0", "create_time", t,
					"update_time", t));
			return one("Book", store.book(b, null));
		});
		r.put("/book/readerRecommend", c -> {
			store.add(store.feedback, "feedback_id", new Row("reader_id", c.reader == null ? "null" : c.reader.s("reader_id"),
					"text_content", c.p("name"), "contact", c.p("isbn"), "create_time", store.now()));
			return ok("感谢您的推荐");
		});
		r.put("/book/bookReaderList", c -> {
			List<String> ids = new ArrayList<String>();
			for (Row s : Store.newest(store.shelves)) {
				if (s.is("book_id", c.p("bookId")) && s.is("type", c.p("type"))) {
					ids.add(s.s("reader_id"));
				}
			}
			return page("ReaderInfo", store.readerInfos(ids), c);
		});
		r.put("/book/recommendReaderList", c -> {
			List<String> ids = new ArrayList<String>();
			for (Row s : Store.newest(store.recommends)) {
				if (s.is("book_id", c.p("bookId"))) {
					ids.add(s.s("reader_id"));
				}
			}
			return page("ReaderInfo", store.readerInfos(ids), c);
		});
		r.put("/book/readBookRecommend", c -> {
			if (c.reader == null) {
				return needLogin();
			}
			if (store.book(c.p("bookId")) == null) {
				return fail("操作失败");
			}
			store.shelfAdd(c.reader.s("reader_id"), c.p("bookId"), "0", null);
			if (c.p("isRecommend").equals("1")) {
				store.recommend(c.reader.s("reader_id"), c.p("bookId"));
			}
			return ok("操作成功");
		});
		r.put("/interest/interestBookList", c -> {
			String me = c.p("readerId");
			List<Row> list = Store.where(store.books, b -> Store.count(store.shelves,
					s -> s.is("reader_id", me) && s.is("book_id", b.s("book_id"))) == 0);
			list.sort(Comparator.comparingInt((Row b) -> Integer.parseInt(b.s("recommend_index"))).reversed());
			return page("Book", store.books(list), c);
		});
	}

	/** Children's books (A0x) for "child", the others for "shanghui". */
	private List<Row> ofType(String type) {
		return Store.where(store.books, b -> b.s("book_type").startsWith("A0") == type.equals("child"));
	}
}

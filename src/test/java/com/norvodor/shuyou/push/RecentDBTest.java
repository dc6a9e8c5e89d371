/*
 * Checks RecentDB against the application's database. getRecentList returns a reader's single
 * chats, the rows of the given tags, or both, newest first. saveRecent and delRecent act on one
 * id.
 */
package com.norvodor.shuyou.push;

import static org.junit.Assert.assertEquals;

import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.model.Tag;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.push.db.RecentDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class RecentDBTest {

	/** A reader's single chats, the rows of the given tags, or both; newest first. */
	@Test
	public void filtersByReaderAndTags() {
		RecentDB db = PushApplication.getInstance().getRecentDB();
		// The ids matter: "1_2" and "1_3" begin with reader 1's id and an underscore, "11_2"
		// begins with 11 and must not match reader 1, and the BOOK rows are matched only by tag.
		// The last argument orders them.
		db.saveRecent(new RecentItem("1_2", "reader_id=2", "李四", "a", 0, 1L));
		db.saveRecent(new RecentItem("1_3", "reader_id=3", "王五", "b", 0, 3L));
		db.saveRecent(new RecentItem("11_2", "reader_id=2", "李四", "c", 0, 2L));
		db.saveRecent(new RecentItem("BOOK7", "cover.png", "书", "d", 0, 4L));
		db.saveRecent(new RecentItem("BOOK8", "cover.png", "书", "e", 0, 5L));
		ArrayList<Tag> tags = new ArrayList<Tag>();
		tags.add(new Tag("BOOK7"));
		// Newest first by that last value: 1_3 (3) comes before 1_2 (1), and BOOK7 (4) leads when
		// tags are given. BOOK8 never appears because no tag names it, and with neither filter the
		// list is empty rather than everything.
		assertEquals("[1_3, 1_2]", ids(db.getRecentList("1", null)));
		assertEquals("[BOOK7]", ids(db.getRecentList(null, tags)));
		assertEquals("[BOOK7, 1_3, 1_2]", ids(db.getRecentList("1", tags)));
		assertEquals("[]", ids(db.getRecentList(null, null)));
	}

	/** Saving a row with the same id replaces it; new messages add to its unread count, 0 clears it. */
	@Test
	public void upsertsById() {
		RecentDB db = PushApplication.getInstance().getRecentDB();
		db.saveRecent(new RecentItem("1_2", "reader_id=2", "李四", "a", 1, 1L));
		// The second save with the same id replaces the message "a" with "b" and adds its count of
		// 1 to the stored 1, giving 2.
		db.saveRecent(new RecentItem("1_2", "reader_id=2", "李四", "b", 1, 2L));
		LinkedList<RecentItem> list = db.getRecentList("1", null);
		assertEquals(1, list.size());
		assertEquals("b", list.get(0).getMessage());
		assertEquals(2, list.get(0).getNewNum());
		RecentItem item = list.get(0);
		item.setNewNum(0);
		// Saved back with 0, the count is set to zero rather than added to.
		db.saveRecent(item);
		assertEquals(0, db.getRecentList("1", null).get(0).getNewNum());
		db.delRecent("1_2");
		assertEquals(0, db.getRecentList("1", null).size());
	}

	/**
	 * Gives the ids in list order as a bracketed string, so order and contents are compared in one
	 * assert.
	 */
	private static String ids(LinkedList<RecentItem> list) {
		ArrayList<String> ids = new ArrayList<String>();
		for (RecentItem item : list) {
			ids.add(item.getId());
		}
		return ids.toString();
	}
}

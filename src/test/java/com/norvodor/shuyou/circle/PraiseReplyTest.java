/*
 * Drives the friends timeline through praising and replying while checking what the screen shows
 * against what the shared store records. The store is seeded directly, and the timeline is then
 * opened as a third reader. Each assertion waits on an answer before reading the list's first row.
 * The helpers below read rows back as text: praise names from the praise line, and reply lines
 * from the reply line, skipping every other child. Notices are the store's type "5" messages keyed
 * by the item's id.
 */
package com.norvodor.shuyou.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.ui.UiFriendsTimeline;
import com.norvodor.shuyou.ui.UiReaderList;
import com.norvodor.shuyou.widget.ReFlashListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.Row;
import stub.server.Store;

/**
 * Job 2 of the circle: praise an item once and see its praisers; reply to the item and to a reply, the replied
 * readers getting the notice; the replies fold.
 */
@RunWith(RobolectricTestRunner.class)
public class PraiseReplyTest extends CircleTestBase {

	@Test
	public void praiseOnceSeePraisersReplyToItemAndToReply() throws Exception {
		// lisi's story, praised by four readers and answered seven times by wangwu
		Row story = store().story(readerId("lisi"), "春天的书单", null, null);
		// Every later lookup filters on this id, so the story must be the first row of the list
		// before anything is clicked.
		String id = story.s("timeline_id");
		// Four praisers are seeded, so the viewer's own praise makes five.
		for (int r = 5; r <= 8; r++) {
			store().praise("timeline", id, readerId("reader0" + r));
		}
		// Seven replies make the count pass the point where the timeline folds older replies.
		for (int r = 1; r <= 7; r++) {
			store().add(store().timelineReplies, "reply_id", new Row("timeline_id", id, "reader_id",
					readerId("wangwu"), "reply_content", "第" + r + "条", "create_time", store().now()));
		}
		UiFriendsTimeline tl = openTimeline("zhangsan");
		ReFlashListView list = list(tl);
		// Waiting for the seeded story to head the list keeps row 0 and item 0 pointing at it in
		// every step below.
		assertTrue(waitFor(() -> items(list) > 0 && id.equals(item(list, 0).get("timeline_id"))));

		// praise: the reader's name comes first among the praisers; a second praise is refused
		row(list, 0).findViewById(R.id.zan).performClick();
		// The praise answer is awaited through the item's praise data, because the row views are
		// only rebuilt from that data.
		assertTrue(waitFor(() -> item(list, 0).get("TimelinePraise").toString().contains("张三")));
		// Index 1 is the viewer, because index 0 of the praise line holds the more-praisers label
		// rather than a name.
		assertEquals("张三", praiseNames(list).get(1));
		assertEquals("更多赞...", praiseNames(list).get(0));
		// The second click on the same row must not add a praiser: the count stays at five and the
		// refusal comes back as a toast.
		row(list, 0).findViewById(R.id.zan).performClick();
		assertTrue(waitFor(() -> "您已经赞过啦".equals(ShadowToast.getTextOfLatestToast())));
		// The store keeps the newest praiser at index 0, which matches the order the praisers
		// screen shows.
		assertEquals(readerId("zhangsan"), store().praisers("timeline", id).get(0));
		assertEquals(5, store().praisers("timeline", id).size());

		// all praisers, newest first
		((View) praiseLine(list).getChildAt(0)).performClick();
		Intent praisers = started(tl, UiReaderList.class);
		assertEquals("reader list by praise", praisers.getAction());
		UiReaderList readers = Robolectric.buildActivity(UiReaderList.class, praisers).setup().get();
		assertEquals("点赞列表", ((TextView) readers.findViewById(R.id.tv_head_bar_title)).getText().toString());
		ListView rl = (ListView) readers.findViewById(R.id.list_reader);
		// The list holds all five praisers, the four seeded ones plus the viewer.
		assertTrue(waitFor(() -> items(rl) == 5));
		assertEquals("张三", ((TextView) row(rl, 0).findViewById(R.id.text_reader_nichen)).getText().toString());

		// a reply to the item: lisi gets the notice; the seven older replies fold behind one line
		row(list, 0).findViewById(R.id.huifu).performClick();
		// The reply panel appears only after the item's reply button, and its hint names the
		// item's author.
		assertTrue(waitFor(() -> tl.findViewById(R.id.huifu_lay).getVisibility() == View.VISIBLE));
		assertEquals("回复李四:", ((TextView) tl.findViewById(R.id.huifu_text)).getHint().toString());
		send(tl, "好书单");
		// Only the item's author is told about a plain reply, so exactly one notice is expected.
		assertTrue(waitFor(() -> notices(id).size() == 1));
		assertEquals(readerId("lisi"), notices(id).get(0).s("receiver_id"));
		assertEquals("好书单", notices(id).get(0).s("text_content"));
		// Seven replies plus the new one makes eight, and only the newest six are shown after the
		// fold label: the first two seeded replies are hidden.
		assertEquals(List.of("更早评论回复...", "第3条", "第4条", "第5条", "第6条", "第7条", "好书单"), replies(list));

		// a reply to wangwu's reply: both lisi and wangwu are told
		replyLine(list).getChildAt(2).performClick();
		assertTrue(waitFor(() -> tl.findViewById(R.id.huifu_lay).getVisibility() == View.VISIBLE));
		assertEquals("回复王五:", ((TextView) tl.findViewById(R.id.huifu_text)).getHint().toString());
		send(tl, "同意");
		// One earlier notice plus two new ones gives three: the author and the replier are each
		// told.
		assertTrue(waitFor(() -> notices(id).size() == 3));
		// The author's notice carries the replied reader's name wrapped in a font tag, while the
		// replier's notice carries the bare text.
		assertEquals(1, Store.count(notices(id), m -> m.is("receiver_id", readerId("lisi"))
				&& m.s("text_content").equals("回复 <font color=#b3b3b3>王五</font> 同意")));
		assertEquals(1, Store.count(notices(id), m -> m.is("receiver_id", readerId("wangwu"))
				&& m.is("text_content", "同意")));
		// With nine replies, the fold label and the newest six fill indexes 0 to 6, so the reply
		// to a reply is last and is rendered whole in the name view.
		assertEquals("回复 王五 同意", replies(list).get(6));
		// Seven seeded replies plus the two sent ones.
		assertEquals(9, Store.count(store().timelineReplies, r -> r.is("timeline_id", id)));
	}

	@Test
	public void aReplyAfterOneWithBracketsKeepsBothLines() throws Exception {
		// A reply whose text starts with a bracketed token must not swallow or merge the reply
		// sent after it.
		Row story = store().story(readerId("lisi"), "今天读完了", null, null);
		String id = story.s("timeline_id");
		store().add(store().timelineReplies, "reply_id", new Row("timeline_id", id, "reader_id", readerId("wangwu"),
				"reply_content", "[微笑]恭喜", "create_time", store().now()));
		UiFriendsTimeline tl = openTimeline("zhangsan");
		ReFlashListView list = list(tl);
		assertTrue(waitFor(() -> items(list) > 0 && id.equals(item(list, 0).get("timeline_id"))));

		// the reader types and sends; the field reports no focus once its panel is hidden
		row(list, 0).findViewById(R.id.huifu).performClick();
		// The text is set without touching focus here, unlike in send, to cover the field losing
		// focus once its panel hides.
		assertTrue(waitFor(() -> tl.findViewById(R.id.huifu_lay).getVisibility() == View.VISIBLE));
		((TextView) tl.findViewById(R.id.huifu_text)).setText("同喜");
		tl.findViewById(R.id.send_btn).performClick();
		// Both the store count and the shown lines are awaited, because the list is redrawn later
		// than the store is written.
		assertTrue(waitFor(() -> Store.count(store().timelineReplies, r -> r.is("timeline_id", id)) == 2));
		assertTrue(waitFor(() -> replies(list).size() == 2));
		assertEquals(List.of("[微笑]恭喜", "同喜"), replies(list));
	}

	/** The reader types into the reply field (Robolectric keeps the focus it reports apart) and sends. */
	private static void send(UiFriendsTimeline tl, String text) {
		TextView field = (TextView) tl.findViewById(R.id.huifu_text);
		// The focus is set before the text and the click, so the send handler sees the field as
		// the focused view.
		shadowOf(tl).setCurrentFocus(field);
		field.setText(text);
		tl.findViewById(R.id.send_btn).performClick();
	}

	private static List<Row> notices(String timelineId) {
		// Matching on review_id keeps notices from other tests' items out of the counts, because
		// the store is shared.
		return Store.where(store().messages, m -> m.is("type", "5") && m.is("review_id", timelineId));
	}

	private static LinearLayout praiseLine(ListView list) {
		return (LinearLayout) row(list, 0).findViewById(R.id.line_lay_praise_name);
	}

	private static LinearLayout replyLine(ListView list) {
		return (LinearLayout) row(list, 0).findViewById(R.id.line_lay_replay);
	}

	private static List<String> praiseNames(ListView list) {
		List<String> out = new ArrayList<String>();
		LinearLayout l = praiseLine(list);
		for (int i = 0; i < l.getChildCount(); i++) {
			out.add(((TextView) l.getChildAt(i).findViewById(R.id.tv_friends_praise)).getText().toString());
		}
		return out;
	}

	/** The reply lines as shown: the folded line's label, else the reply's text. */
	private static List<String> replies(ListView list) {
		List<String> out = new ArrayList<String>();
		LinearLayout l = replyLine(list);
		// The step is two because reply lines alternate with separator views, as the detail test's
		// count of 8 * 2 - 1 children shows.
		for (int i = 0; i < l.getChildCount(); i += 2) {
			TextView name = (TextView) l.getChildAt(i).findViewById(R.id.tv_replay_name);
			TextView content = (TextView) l.getChildAt(i).findViewById(R.id.tv_replay_content);
			// A name ending in a colon marks an ordinary reply, whose text sits in the content
			// view; otherwise the name view carries the whole line, as with the fold label or a
			// reply to a reply.
			out.add(name.getText().toString().endsWith(":") ? content.getText().toString() : name.getText().toString());
		}
		return out;
	}
}

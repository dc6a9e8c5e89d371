/*
 * Tests the reviews listed on the book page. Each test writes reviews into the store, logs in as
 * reader15 and opens the page with BookPageTest.bookPage. It then uses the list's rows for paging,
 * the "mine" filter, praise, delete, the reviewer's page, the picture viewer and voice playback.
 * Rows are found through row, which turns a review position into a child index after the book's
 * head. Server answers and lifecycle changes are awaited with waitFor.
 */
package com.norvodor.shuyou.book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiBookComment;
import com.norvodor.shuyou.ui.UiBookInfoComment;
import com.norvodor.shuyou.ui.UiImage;
import com.norvodor.shuyou.ui.UiReaderInfo;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.server.Row;
import stub.server.Store;

/** A tall screen, so the review rows are laid out below the book's head. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class BookReviewTest extends BookTestBase {

	/**
	 * The adapter holds two items besides the reviews, one of them the book's head, so 12 adapter
	 * items mean 10 reviews.
	 */
	private static int rows(ListView list) {
		return list.getAdapter().getCount() - 2;
	}

	/** The row of the review list at this position (the book's head is the list's first child). */
	private static View row(ListView list, int position) {
		// The +1 skips the head, and subtracting the first visible position maps into the laid-out
		// children. For example, with first visible position 3, review 5 is child 3.
		return list.getChildAt(position + 1 - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Job 4: all reviews page by page, mine, praise, delete own, the reviewer, the pictures and the voice. */
	@Test
	public void reviewsOnTheBookPage() throws Exception {
		Row me = Store.find(store().readers, "username", "reader15");
		Row other = Store.find(store().readers, "username", "reader16");
		String book = bookId("看懂一幅画（上）");
		// The file names are registered with the store, so the server can serve both pictures.
		store().images.add("review_pic_1.png");
		store().images.add("review_pic_2.png");
		// My review has two pictures, a voice five seconds long, and is written first, so it is
		// the oldest.
		Row mine = store().review(me.s("reader_id"), book, "0", "我的评论", "review_pic_1.png;review_pic_2.png",
				"review_voice.amr", "5", "北京市", "0");
		// Eleven newer reviews from reader16 fill the first page newest first, starting with 评论11.
		// Twelve reviews in all make page 2 add two.
		for (int i = 1; i <= 11; i++) {
			store().review(other.s("reader_id"), book, "0", "评论" + i, null, null, "0", "上海市", "0");
		}
		StandIn.login("reader15");

		UiBookInfoComment page = BookPageTest.bookPage("看懂一幅画（上）");
		UpPullReFlashListView list = (UpPullReFlashListView) page.findViewById(R.id.book_comment_list_view);
		waitFor(() -> rows(list) == 10);
		assertEquals("评论11", ((TextView) row(list, 0).findViewById(R.id.ex_text).findViewById(R.id.short_text)).getText().toString());
		assertEquals(other.s("nickname"), text(row(list, 0), R.id.user_name));
		scrollToEnd(list);
		waitFor(() -> rows(list) == 12);
		assertEquals(12, rows(list));

		// The "mine" filter reloads the list with only reader15's single review.
		page.findViewById(R.id.my_comments).performClick();
		waitFor(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals(me.s("nickname"), text(row, R.id.user_name));
		assertEquals("赞(0)", text(row, R.id.zan_sum));

		row.findViewById(R.id.zan).performClick();
		// The praise count updates after the server answers, so the test waits for 赞(1).
		waitFor(() -> text(row(list, 0), R.id.zan_sum).equals("赞(1)"));
		assertEquals("赞(1)", text(row(list, 0), R.id.zan_sum));

		row(list, 0).findViewById(R.id.small_face).performClick();
		UiReaderInfo reviewer = open(page, UiReaderInfo.class);
		assertEquals(me.s("reader_id"), reviewer.getIntent().getStringExtra("readerid"));

		// The second picture of the row opens the viewer with both names, positioned at 2 of 2.
		row(list, 0).findViewById(R.id.image2).performClick();
		UiImage pictures = open(page, UiImage.class);
		assertArrayEquals(new String[] { "review_pic_1.png", "review_pic_2.png" },
				pictures.getIntent().getStringArrayExtra("images"));
		assertEquals("2/2", ((TextView) pictures.findViewById(R.id.image_index)).getText().toString());
		// The viewer's image is found by a tag holding the big-image address of the second
		// picture.
		View big = find(pictures.findViewById(R.id.image_pager).getRootView(), ImageView.class,
				"http://www.reader-service.example:6002/images/big/bookreview_image/review_pic_2.png");
		waitFor(() -> ((ImageView) big).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		assertEquals(android.graphics.drawable.BitmapDrawable.class, ((ImageView) big).getDrawable().getClass());

		String voice = "http://www.reader-service.example:6002/voices/book_review/review_voice.amr";
		// Registering a 5000 ms media entry for the voice's address lets ShadowMediaPlayer prepare
		// and finish that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ImageView play = (ImageView) row(list, 0).findViewById(R.id.item_voice_display_voice_play);
		assertEquals("5″", text(row(list, 0), R.id.item_voice_display_voice_time));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player the row creates is collected, so the test can see how many exist and what
		// state each is in.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		play.performClick();
		// The icon turns to stop as soon as it is tapped.
		assertEquals(R.drawable.player_btn_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
		// the tap doesn't wait for the remote voice: it is prepared off the UI thread
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(players.get(0)).getState());
		// Six seconds pass the five-second length, so the player completes and the icon returns to
		// play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(R.drawable.player_btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		// played again: the player of the first playing is let go
		play.performClick();
		play.performClick();
		// Two more taps create only one more player, and the first is released (END).
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// Confirming the delete dialog removes the review from the list and from the store.
		row(list, 0).findViewById(R.id.delete_review).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(list) == 0);
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertNull(Store.find(store().reviews, "review_id", mine.s("review_id")));
	}

	/** Rule: a reader praises a review once; the second praise answers 13001 and the page says so. */
	@Test
	public void aSecondPraiseIsRefused() throws Exception {
		Row other = Store.find(store().readers, "username", "reader16");
		Row review = store().review(other.s("reader_id"), bookId("看懂一幅画（下）"), "0", "值得一看", null, null, "0",
				"上海市", "0");
		StandIn.login("reader15");
		UiBookInfoComment page = BookPageTest.bookPage("看懂一幅画（下）");
		ListView list = (ListView) page.findViewById(R.id.book_comment_list_view);
		waitFor(() -> rows(list) == 1);

		// The first praise is accepted. The second is answered with 13001, which the page reports
		// with a toast while the count stays at 1.
		row(list, 0).findViewById(R.id.zan).performClick();
		waitFor(() -> text(row(list, 0), R.id.zan_sum).equals("赞(1)"));
		row(list, 0).findViewById(R.id.zan).performClick();
		waitFor(() -> "您已经赞过啦".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("您已经赞过啦", ShadowToast.getTextOfLatestToast());
		assertEquals("赞(1)", text(row(list, 0), R.id.zan_sum));
		// The store holds exactly one praise for the review, so the refused praise added nothing.
		assertEquals(1, store().praiseCount("review", review.s("review_id")));
	}

	/** Job 4: after deleting one's review the list goes on page by page and repeats no review. */
	@Test
	public void afterADeleteTheNextPageRepeatsNothing() throws Exception {
		Row me = Store.find(store().readers, "username", "reader15");
		Row other = Store.find(store().readers, "username", "reader16");
		String book = bookId("心理学入门（上）");
		for (int i = 1; i <= 11; i++) {
			store().review(other.s("reader_id"), book, "0", "评论" + i, null, null, "0", "上海市", "0");
		}
		// My review is written last and is therefore the newest, at position 0. Twelve reviews
		// fill one page of ten plus two.
		store().review(me.s("reader_id"), book, "0", "我的评论", null, null, "0", "北京市", "0");
		StandIn.login("reader15");
		UiBookInfoComment page = BookPageTest.bookPage("心理学入门（上）");
		UpPullReFlashListView list = (UpPullReFlashListView) page.findViewById(R.id.book_comment_list_view);
		waitFor(() -> rows(list) == 10);
		scrollToEnd(list);
		waitFor(() -> rows(list) == 12);

		// After my review is deleted the list reloads ten of the eleven left. The next page must
		// bring exactly the eleventh, not one already shown.
		row(list, 0).findViewById(R.id.delete_review).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> rows(list) == 10);
		scrollToEnd(list);
		waitFor(() -> rows(list) == 11);
		StandIn.answered(page);
		assertEquals(11, rows(list));
		// Positions 1 through rows(list) are the reviews, because position 0 is the head. Eleven
		// distinct review_id values prove that none repeats.
		Set<Object> shown = new HashSet<Object>();
		for (int i = 1; i <= rows(list); i++) {
			shown.add(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("review_id"));
		}
		assertEquals(11, shown.size());
	}

	/** Job 4: back from the review screen, the page lists its reviews again. */
	@Test
	public void backFromTheReviewScreenTheReviewsAreListedAgain() throws Exception {
		Row other = Store.find(store().readers, "username", "reader16");
		store().review(other.s("reader_id"), bookId("城市的形状（上）"), "0", "一条评论", null, null, "0", "上海市", "0");
		StandIn.login("reader15");
		UiBookInfoComment page = BookPageTest.bookPage("城市的形状（上）");
		ActivityController<UiBookInfoComment> controller = BookPageTest.last;
		ListView list = (ListView) page.findViewById(R.id.book_comment_list_view);
		waitFor(() -> rows(list) == 1 && list.getChildCount() > 2);

		page.findViewById(R.id.img_head_bar_1).performClick();
		open(page, UiBookComment.class).findViewById(R.id.img_head_bar_icon).performClick();
		// The page is restarted but not yet started, so the frame below is drawn before the reload
		// answers.
		controller.pause().stop().restart();
		// the list's next frame comes before the reviews are in: it shows none of the old rows
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		assertEquals(2, list.getChildCount());
		assertNull(list.getChildAt(1).findViewById(R.id.ex_text));
		// Once started and resumed, the page fetches its reviews again and shows the one review.
		controller.start().resume();
		waitFor(() -> rows(list) == 1 && list.getChildCount() > 2);
		assertEquals("一条评论", ((TextView) row(list, 0).findViewById(R.id.short_text)).getText().toString());
	}
}

/*
 * Checks every target of the share popup. Each test builds the screen for a book, topic, activity
 * or favourites digest, opens the popup from its share button, taps one target, and reads the
 * request the SDK class captured in its static requests list. For QQ, Qzone and Weibo it also
 * waits for the success toast and checks that the sharer's reader_level in StubServer rose by one
 * for each share. Every test logs in a different reader so their level counts stay apart. popup,
 * sent and level are the shared steps, and ScreenTest supplies waitFor and row.
 */
package com.norvodor.shuyou.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.activity.ScreenTest;
import com.norvodor.shuyou.ui.UiActivity;
import com.norvodor.shuyou.ui.UiBookInfoComment;
import com.norvodor.shuyou.ui.UiGoodDigest;
import com.norvodor.shuyou.ui.UiMyFavourite;
import com.norvodor.shuyou.ui.UiTopicReview;
import com.norvodor.shuyou.weibo.sdk.openapi.WBEntryActivity;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * Issue 18: sharing through SharePopupWindow to QQ and Qzone (book page), WeChat session and Moments (topic), Weibo
 * (activity, answered through WBEntryActivity) and QQ from the favourites' digest tab when UiGoodDigest never ran.
 * Successful QQ, Qzone and Weibo shares raise the reader level. Sharers: reader07, reader09, reader10, reader11.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ScreenTest {

	/**
	 * Path tail shared by all share pages. Each test puts its own scheme, host and colon in front,
	 * so this string starts with the port.
	 */
	static final String PAGES = "6002/shanghui_web/share_pages/";

	/** Clicks the share button and answers the popup it shows. */
	static View popup(View share) {
		share.performClick();
		// The popup is taken as the latest one the application showed, and it must already be
		// showing right after the click.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		return window.getContentView();
	}

	static int level(String readerId) {
		// The level is stored as a string in the reader's row and parsed here; the tests compare
		// it before and after each share.
		return Integer.parseInt(StubServer.store().reader(readerId).s("reader_level"));
	}

	/** Waits for the stand-in list to grow past before and answers its newest entry. */
	static <T> T sent(List<T> requests, int before) throws Exception {
		// The requests lists are static and keep entries from earlier tests, so growth is measured
		// from before rather than from zero. The newest entry is returned on the assumption that
		// this share added exactly one.
		assertTrue(waitFor(() -> requests.size() > before));
		return requests.get(requests.size() - 1);
	}

	@Test
	public void sharesABookToQQAndQzoneAndRaisesTheLevel() throws Exception {
		String me = StandIn.login("reader07").getReader_id();
		Row book = StubServer.store().books.get(3);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(RuntimeEnvironment.getApplication(), UiBookInfoComment.class);
		// The book id goes in as the keyword with searchType "5"; the wait below lets the share go
		// ahead only after the page shows the book's name.
		intent.putExtra("searchType", "5");
		intent.putExtra("keyword", book.s("book_id"));
		intent.putExtra("bookname", book.s("name"));
		final UiBookInfoComment page = Robolectric.buildActivity(UiBookInfoComment.class, intent).setup().get();
		assertTrue(waitFor(() -> book.s("name").equals(((TextView) page.findViewById(R.id.book_name)).getText().toString())));
		String url = "http://books.example:" + PAGES + "book_share.php?bookId=" + book.s("book_id");
		String cover = "http://books.example:6002/images/small/book_cover/" + book.s("cover_image");

		// Level, toast count and request count are read before the share, so each later assertion
		// measures only this share's effect.
		int level = level(me), toasts = ShadowToast.shownToastCount(), n = QQShare.requests.size();
		popup(page.findViewById(R.id.img_head_bar_2)).findViewById(R.id.qq_lay).performClick();
		Bundle qq = sent(QQShare.requests, n);
		assertEquals(Arrays.asList(book.s("name"), book.s("brief_introduction"), url, cover),
				Arrays.asList(qq.getString(QQShare.SHARE_TO_QQ_TITLE), qq.getString(QQShare.SHARE_TO_QQ_SUMMARY),
						qq.getString(QQShare.SHARE_TO_QQ_TARGET_URL), qq.getString(QQShare.SHARE_TO_QQ_IMAGE_URL)));
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals(level + 1, level(me));

		int toasts2 = ShadowToast.shownToastCount(), n2 = Tencent.requests.size();
		popup(page.findViewById(R.id.img_head_bar_2)).findViewById(R.id.qzone_lay).performClick();
		Bundle qzone = sent(Tencent.requests, n2);
		assertEquals(Arrays.asList(book.s("name"), book.s("brief_introduction"), url),
				Arrays.asList(qzone.getString(QQShare.SHARE_TO_QQ_TITLE), qzone.getString(QQShare.SHARE_TO_QQ_SUMMARY),
						qzone.getString(QQShare.SHARE_TO_QQ_TARGET_URL)));
		// Qzone gets the cover under the same key as QQ, but as a one-element list of URLs instead
		// of a single string.
		assertEquals(new ArrayList<String>(Arrays.asList(cover)), qzone.getStringArrayList(QQShare.SHARE_TO_QQ_IMAGE_URL));
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts2));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// The expected level is +2 because it counts both the QQ share and the Qzone share.
		assertEquals(level + 2, level(me));
	}

	@Test
	public void sharesATopicToAWeChatSessionAndToMoments() throws Exception {
		StandIn.login("reader11");
		Store store = StubServer.store();
		Row topic = Store.find(store.topics, "root_id", "0");
		Intent intent = new Intent();
		intent.setClass(RuntimeEnvironment.getApplication(), UiTopicReview.class);
		intent.putExtra("groupId", topic.s("group_id"));
		intent.putExtra("groupName", store.group(topic.s("group_id")).s("group_name"));
		intent.putExtra("topicId", topic.s("topic_id"));
		final UiTopicReview page = Robolectric.buildActivity(UiTopicReview.class, intent).setup().get();
		assertTrue(waitFor(() -> topic.s("title").equals(((TextView) page.findViewById(R.id.topic_info_title)).getText().toString())));
		String url = "http://www.bookapp.example:" + PAGES + "topic_share.php?topicId=" + topic.s("topic_id");

		// Pairs of values: a popup button id, then the WeChat scene that button must request. The
		// loop steps by two to read one pair at a time.
		int[] scenes = { R.id.weixin_lay, SendMessageToWX.Req.WXSceneSession, R.id.weixinfriend_lay, SendMessageToWX.Req.WXSceneTimeline };
		for (int i = 0; i < scenes.length; i += 2) {
			int n = WXAPIFactory.requests.size();
			popup(page.findViewById(R.id.img_head_bar_2)).findViewById(scenes[i]).performClick();
			SendMessageToWX.Req req = (SendMessageToWX.Req) sent(WXAPIFactory.requests, n);
			assertEquals(scenes[i + 1], req.scene);
			assertEquals(topic.s("title"), req.message.title);
			assertEquals(topic.s("text_content"), req.message.description);
			assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
			// The thumbnail bytes depend on the image, so the test only checks that they are
			// present.
			assertNotNull(req.message.thumbData);
		}
	}

	@Test
	public void sharesAnActivityToWeiboAndItsAnswerRaisesTheLevel() throws Exception {
		String me = StandIn.login("reader09").getReader_id();
		Row a = Store.find(StubServer.store().activities, "activity_id", "1");
		Intent intent = new Intent();
		intent.setClass(RuntimeEnvironment.getApplication(), UiActivity.class);
		intent.putExtra("activityId", "1");
		final UiActivity page = Robolectric.buildActivity(UiActivity.class, intent).setup().get();
		assertTrue(waitFor(() -> a.s("title").equals(((TextView) page.findViewById(R.id.activity_title)).getText().toString())));
		String url = "http://www.readers.example:" + PAGES + "activity_share.php?activityId=1";
		String intro = a.s("introduce");

		int level = level(me), n = WeiboShareSDK.requests.size();
		popup(page.findViewById(R.id.img_head_bar_2)).findViewById(R.id.sina_lay).performClick();
		SendMultiMessageToWeiboRequest req = (SendMultiMessageToWeiboRequest) sent(WeiboShareSDK.requests, n);
		// Weibo text is "#title#", then at most the first 50 characters of the introduction, then
		// "..." and the link. An 80-character introduction contributes characters 0 to 49; a
		// 30-character one is kept whole and is still followed by "...".
		assertEquals("#" + a.s("title") + "#" + (intro.length() > 50 ? intro.substring(0, 50) : intro) + "..." + url,
				req.multiMessage.textObject.text);
		assertTrue(req.multiMessage.imageObject.imageData.length > 0);

		// the Weibo client answers through WBEntryActivity
		Intent answer = shadowOf(page).getNextStartedActivity();
		// The share starts an activity with the Weibo SDK request action. Building WBEntryActivity
		// from that intent is what the toast and level checks below follow.
		assertEquals("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY", answer.getAction());
		int toasts = ShadowToast.shownToastCount();
		Robolectric.buildActivity(WBEntryActivity.class, answer).setup();
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals(level + 1, level(me));
	}

	/** The mend: the digest share of the favourites works though UiGoodDigest never ran. */
	@Test
	public void sharesAFavouriteDigestToQQWithoutTheDigestPage() throws Exception {
		// These statics are cleared so that objects left by other tests in the same run can't make
		// the share work, which mimics UiGoodDigest never having been opened.
		UiGoodDigest.tencent = null;
		UiGoodDigest.mQQShare = null;
		UiGoodDigest.mWeiboShareAPI = null;
		UiGoodDigest.wxApi = null;
		UiGoodDigest.view = null;
		String me = StandIn.login("reader10").getReader_id();
		Store store = StubServer.store();
		Row digest = Store.find(store.dailywords, "id", "1");
		// The digest is added to this reader's favourites in the store before the screen loads, so
		// the list request returns it.
		store.favorite(me, "1", digest.s("id"));
		final UiMyFavourite favourites = Robolectric.buildActivity(UiMyFavourite.class).setup().get();
		final ListView rows = (ListView) favourites.findViewById(R.id.good_digest_listview);
		assertTrue(waitFor(() -> rows.getAdapter().getCount() > 2)); // header and footer are there before the answer

		int level = level(me), toasts = ShadowToast.shownToastCount(), n = QQShare.requests.size();
		// Position 1 is the first data row, because position 0 is the list header.
		popup(row(rows, 1).findViewById(R.id.gooddigest_share)).findViewById(R.id.qq_lay).performClick();
		Bundle qq = sent(QQShare.requests, n);
		// The QQ title is the fixed digest heading, not anything taken from the digest row; the
		// summary is the digest content.
		assertEquals(Arrays.asList("每日书摘", digest.s("content"),
				"http://www.bookserver.example:" + PAGES + "daily_word.php?dailywordId=" + digest.s("id")),
				Arrays.asList(qq.getString(QQShare.SHARE_TO_QQ_TITLE), qq.getString(QQShare.SHARE_TO_QQ_SUMMARY),
						qq.getString(QQShare.SHARE_TO_QQ_TARGET_URL)));
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals(level + 1, level(me));
	}
}

/*
 * Exercises the barcode path: the recommend tab's scan icon opens CaptureActivity, and a synthetic
 * camera frame carrying an EAN-13 barcode is fed to its preview callback. The intent that capture
 * starts is then used to open UiSearchResult. scan() is the shared driver, and the tests check the
 * ISBN extra, the book fields and cover loaded for it, the feedback row the recommend button adds
 * to StubServer's store, and the error toast for an unknown ISBN. A last test feeds BookXmlPull an
 * entry string directly, with no network.
 */
package com.norvodor.shuyou.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.model.Book;
import com.norvodor.shuyou.ui.MainTabTuiJianFragment;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.ui.UiSearchResult;
import com.norvodor.shuyou.widget.BookXmlPull;
import com.norvodor.shuyou.zxing.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.Row;
import stub.server.StubServer;

/** Scanning a book's barcode from the main page and looking it up on douban (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Turns a false result from StandIn.waitFor into a test failure instead of letting the caller
	 * continue.
	 */
	static void waitUntil(Callable<Boolean> c) throws Exception {
		if (!StandIn.waitFor(c)) {
			fail("timed out");
		}
	}

	/** Main page -> the recommend tab's scan icon -> CaptureActivity, whose camera previews the EAN-13 of isbn. */
	static Intent scan(String isbn) throws Exception {
		StandIn.start();
		UiMainPage main = Robolectric.buildActivity(UiMainPage.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		// Pager position 0 is cast to the recommend tab. Its view must already exist, which is why
		// setup() has to run on the activity first.
		MainTabTuiJianFragment tab = (MainTabTuiJianFragment) pager.getAdapter().instantiateItem(pager, 0);
		tab.getView().findViewById(R.id.sao).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), open.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, open).setup().get();

		// The camera is a private field, so it is read by reflection; renaming that field breaks
		// this helper.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 preview frame holds width*height luma bytes plus half as many chroma bytes,
		// hence 3/2. For example, 640x480 gives 460800 bytes. Filling every byte with 255 makes
		// the luma plane all white.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// The barcode is asked to be 100 pixels narrower than the frame and a third of its height.
		// At 640x480 that is 540x160, which leaves a 50-pixel margin on each side.
		BitMatrix bars = new EAN13Writer().encode(isbn, BarcodeFormat.EAN_13, size.width - 100, size.height / 3);
		for (int y = 0; y < bars.getHeight(); y++) {
			for (int x = 0; x < bars.getWidth(); x++) {
				if (bars.get(x, y)) {
					// Dark modules are written as 0 into the luma plane only, at row height/3 + y
					// and column 50 + x. At 480 rows, the bars cover rows 160 to 319, which stays
					// inside the first width*height bytes.
					frame[(size.height / 3 + y) * size.width + 50 + x] = 0;
				}
			}
		}
		// The assertions right after this call need the decoded result already started and the
		// capture screen already finishing by the time the callback returns.
		shadowOf(camera).invokePreviewCallback(frame);
		Intent result = shadowOf(capture).getNextStartedActivity();
		assertTrue(capture.isFinishing());
		return result;
	}

	@Test
	public void scanOpensTheResultWithTheIsbn() throws Exception {
		StandIn.start();
		Row book = StubServer.store().books.get(0);
		Intent result = scan(book.s("isbn"));
		assertEquals(UiSearchResult.class.getName(), result.getComponent().getClassName());
		assertEquals(book.s("isbn"), result.getCharSequenceExtra("bookisbn").toString());
	}

	@Test
	public void resultShowsTheDoubanBookAndRecommendsIt() throws Exception {
		StandIn.start();
		final Row book = StubServer.store().books.get(5);
		// The intent that capture started is used as is to build the result screen, the same as if
		// the scan had launched it.
		final UiSearchResult a = Robolectric.buildActivity(UiSearchResult.class, scan(book.s("isbn"))).setup().get();
		final TextView name = (TextView) a.findViewById(R.id.bookname);
		final ImageView cover = (ImageView) a.findViewById(R.id.book_cover);
		// The placeholder drawable is kept so the wait can tell when the loaded cover has replaced
		// it.
		final Drawable noCover = cover.getDrawable();
		waitUntil(() -> name.getText().length() > 0 && cover.getDrawable() != noCover);
		assertEquals("书名：" + book.s("name"), name.getText().toString());
		assertEquals("ISBN：" + book.s("isbn"), ((TextView) a.findViewById(R.id.isbn)).getText().toString());
		assertEquals("作者：" + book.s("author"), ((TextView) a.findViewById(R.id.author)).getText().toString());
		assertEquals("出版社：" + book.s("publisher"), ((TextView) a.findViewById(R.id.publisher)).getText().toString());
		assertEquals(book.s("brief_introduction"), ((TextView) a.findViewById(R.id.introduce)).getText().toString());

		// The feedback size before the click is the index of the new row. The recommendation
		// stores the ISBN in contact and the book name in text_content.
		final int before = StubServer.store().feedback.size();
		a.findViewById(R.id.recommend_but).performClick();
		waitUntil(() -> "感谢您的推荐！".equals(ShadowToast.getTextOfLatestToast()));
		Row stored = StubServer.store().feedback.get(before);
		assertEquals(book.s("isbn"), stored.s("contact"));
		assertEquals(book.s("name"), stored.s("text_content"));

		// an ISBN douban doesn't know: the lookup fails and the screen keeps its empty fields
		final UiSearchResult none = Robolectric.buildActivity(UiSearchResult.class, scan("9780000000002")).setup().get();
		// For an ISBN the lookup doesn't know, the test waits for the net_error_tip toast and then
		// checks that the name field is still empty.
		waitUntil(() -> ShadowToast.getTextOfLatestToast().equals(none.getString(R.string.net_error_tip)));
		assertEquals("", ((TextView) none.findViewById(R.id.bookname)).getText().toString());
	}

	/** Rule: a douban entry whose picture link has no small-picture folder still gives the book, picture as linked. */
	@Test
	public void anEntryWithAnotherPictureLinkStillGivesTheBook() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:db=\"http://www.douban.com/xmlns/\">\n"
				+ "<link href=\"http://img3.douban.com/pics/book-default.gif\" rel=\"image\"/>\n"
				+ "<db:attribute name=\"title\">城南往事录</db:attribute>\n"
				+ "<db:attribute name=\"isbn13\">9787000000011</db:attribute>\n</entry>\n";
		// The entry is parsed from an in-memory UTF-8 stream. The cover must be the image link
		// exactly as written, even though it has no small-picture folder.
		Book book = BookXmlPull.XmlPull(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("城南往事录", book.getBook_name());
		assertEquals("9787000000011", book.getIsbn());
		assertEquals("http://img3.douban.com/pics/book-default.gif", book.getCover_image());
	}
}

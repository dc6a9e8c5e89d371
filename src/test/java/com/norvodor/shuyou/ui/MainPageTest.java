/*
 * Drives the main page from a fresh start against StubServer.store(). It checks tab switching and
 * focus colours, and the recommend tab's offline weekday picture followed by the fetched digest,
 * books and readers. It also checks the category tab opening a book list, and login, profile
 * reload and logout on the My tab. setUp calls StandIn.start and clears the login flag before
 * building the activity, so every test begins logged out. Screens opened on top are built by hand
 * from the started intent. backToMain cycles the main page's lifecycle, as happens when it comes
 * back to the front.
 */
package com.norvodor.shuyou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/** Issue 6: the main page from the start, its recommend, category and "My" tabs, login and logout. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	/**
	 * The controller is kept so tests can destroy and rebuild the page or cycle its lifecycle;
	 * page is its activity and is reassigned whenever the page is rebuilt.
	 */
	private ActivityController<UiMainPage> main;
	private UiMainPage page;

	@Before
	public void setUp() {
		StandIn.start();
		// Cleared before the activity is built, so the My tab starts in its logged-out layout.
		BaseAuth.setLogin(false);
		main = Robolectric.buildActivity(UiMainPage.class).setup();
		page = main.get();
	}

	@Test
	public void startsOnTheRecommendTabAndSwitchesBetweenTheFourTabs() throws Exception {
		ViewPager pager = (ViewPager) page.findViewById(R.id.main_pager);
		// The focus colour is read from resources, so the colour checks follow the app's theme.
		int focus = page.getResources().getColor(R.color.focus_background);
		int[] tabs = { R.id.tv_main_tab_tuijian, R.id.tv_main_tab_classify, R.id.tv_main_tab_find, R.id.tv_main_tab_my };
		Class<?>[] pages = { MainTabTuiJianFragment.class, MainTabClassfy.class, MainTabFindFragment.class,
				MainTabMyFragment.class };
		assertEquals(0, pager.getCurrentItem());
		assertEquals(focus, ((TextView) page.findViewById(tabs[0])).getCurrentTextColor());
		// The order 1, 2, 3, 0 visits every tab and returns to the first, which also covers
		// leaving tab 0 and coming back.
		for (int i : new int[] { 1, 2, 3, 0 }) {
			page.findViewById(tabs[i]).performClick();
			idle();
			assertEquals(i, pager.getCurrentItem());
			// Asks the adapter for position i's fragment, which must be of the expected class and
			// already added with a view.
			Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, i);
			assertEquals(pages[i], shown.getClass());
			assertTrue(shown.isAdded() && shown.getView() != null);
			for (int t = 0; t < tabs.length; t++) {
				int color = ((TextView) page.findViewById(tabs[t])).getCurrentTextColor();
				// Exactly the selected tab has the focus colour, and all others must not.
				assertEquals(t == i, color == focus);
			}
		}
	}

	@Test
	public void recommendTabShowsDigestWeekdayPictureGuessedBooksAndReaders() throws Exception {
		// Started offline the tab shows the weekday picture and fetches when the network comes back.
		main.pause().stop().destroy();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored after the offline start.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		main = Robolectric.buildActivity(UiMainPage.class).setup();
		page = main.get();
		final ImageView head = (ImageView) page.findViewById(R.id.img_main_tab1_head);
		int[] weekdayPictures = { R.drawable.img_head_20, R.drawable.img_head_19, R.drawable.img_head_8,
				R.drawable.img_head_17, R.drawable.img_head_11, R.drawable.img_head_13, R.drawable.img_head_2 };
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence weekday - 1; Sunday gives
		// img_head_20 and Saturday img_head_2.
		int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		assertEquals(weekdayPictures[weekday - 1], shadowOf(head.getDrawable()).getCreatedFromResId());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Restoring the network and broadcasting CONNECTIVITY_ACTION is what makes the tab fetch.
		page.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		Store store = StubServer.store();
		// The expected digest is the content of the last dailywords row.
		final String digest = store.dailywords.get(store.dailywords.size() - 1).s("content");
		final LinearLayout readers = (LinearLayout) page.findViewById(R.id.main_tab1_guess_reader_scroll_line);
		// All four must hold together: the digest text, at least one reader, the guessed-books
		// layout visible, and the head picture replaced by a BitmapDrawable.
		waitUntil(() -> text(R.id.text_main_tab1_head).trim().equals(digest) && readers.getChildCount() > 0
				&& page.findViewById(R.id.guess_book_parent_line_lay).getVisibility() == View.VISIBLE
				&& head.getDrawable() instanceof BitmapDrawable);

		// Logged out: the five books with the highest recommend index, the first with author and publisher.
		List<Row> books = new ArrayList<Row>(store.books);
		// The copy is sorted by recommend_index parsed as an int, so 10 ranks above 9; store.books
		// keeps its own order.
		books.sort(Comparator.comparingInt((Row b) -> Integer.parseInt(b.s("recommend_index"))).reversed());
		int[] names = { R.id.tv_guess_book_1_name, R.id.tv_guess_book2_name, R.id.tv_guess_book3_name,
				R.id.tv_guess_book4_name, R.id.tv_guess_book5_name };
		for (int i = 0; i < names.length; i++) {
			assertEquals(books.get(i).s("name"), text(names[i]));
		}
		assertEquals(books.get(0).s("author"), text(R.id.tv_guess_book_1_author));
		assertEquals(books.get(0).s("publisher"), text(R.id.tv_guess_book_1_publisher));

		// Up to eight readers, in the stand-in's order, with their nicknames.
		assertEquals(Math.min(8, store.readers.size()), readers.getChildCount());
		for (int i = 0; i < readers.getChildCount(); i++) {
			TextView name = (TextView) readers.getChildAt(i).findViewById(R.id.name);
			assertEquals(store.readers.get(i).s("nickname"), name.getText().toString());
		}
		// Cached for the next start, as the fragment does.
		assertTrue(PushApplication.getInstance().getBackUpInfoDB().getBackUpData("guess_book")
				.contains(books.get(0).s("name")));

		// A children's entry opens its list.
		page.findViewById(R.id.img_child_3_6_books).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(UiBookList.class.getName(), next.getComponent().getClassName());
		assertEquals("A02", next.getStringExtra("query code"));
		assertEquals(3001, next.getIntExtra("search mode", 0));
	}

	@Test
	public void categoryTapReachesTheCategoryTabAndOpensItsBookList() throws Exception {
		page.findViewById(R.id.tv_main_tab_classify).performClick();
		idle();
		// The category entry is found by its tag anywhere inside the pager.
		View novels = page.findViewById(R.id.main_pager).findViewWithTag("A11=小说");
		novels.performClick();

		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(UiBookList.class.getName(), next.getComponent().getClassName());
		assertEquals("A11=小说", next.getStringExtra("query code"));
		assertEquals(3004, next.getIntExtra("search mode", 0));

		final UiBookList list = Robolectric.buildActivity(UiBookList.class, next).setup().get();
		assertEquals("小说", ((TextView) list.findViewById(R.id.tv_head_bar_title)).getText().toString());
		final UpPullReFlashListView rows = (UpPullReFlashListView) list.findViewById(R.id.list_view_book);
		// Waits for the list to be adapted and to hold more than two rows.
		waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
	}

	@Test
	public void myTabOffersLoginLogsInWithASeededReaderAndLogsOutAgain() throws Exception {
		page.findViewById(R.id.tv_main_tab_my).performClick();
		idle();
		assertEquals(View.VISIBLE, page.findViewById(R.id.line_lay_my_login).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.line_lay_my_info).getVisibility());

		// Wrong password: the stand-in's message, still logged out.
		UiLogin login = openLogin();
		// A wrong password must leave the login screen open and the flag unset.
		type(login, "zhangsan", "654321");
		waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(BaseAuth.isLogin());
		assertFalse(login.isFinishing());

		// Right password: logged in, the main page refreshes and the tab shows the reader.
		final UiLogin login2 = openLogin();
		type(login2, "zhangsan", "123456");
		// A right password finishes the login screen once the server has answered.
		waitUntil(() -> login2.isFinishing());
		assertTrue(BaseAuth.isLogin());
		assertTrue(PushApplication.getInstance().getSpUtil().getLoginStatus());
		// the password is not left in the preferences file
		assertFalse(page.getSharedPreferences(PushApplication.SP_FILE_NAME, Context.MODE_PRIVATE).getAll().containsValue("123456"));
		backToMain();
		assertEquals(View.GONE, page.findViewById(R.id.line_lay_my_login).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.line_lay_my_info).getVisibility());
		assertEquals(Store.find(StubServer.store().readers, "username", "zhangsan").s("nickname"), text(R.id.tv_my_nickname));
		// the profile reload answered before the push bind reached the server: the device's push ids stay
		Row zhang = Store.find(StubServer.store().readers, "username", "zhangsan");
		// Waits until ReaderInfo holds the push user id from the store, which means the earlier
		// bind has completed.
		waitUntil(() -> !ReaderInfo.getInstance().getBd_user_id().isEmpty() && ReaderInfo.getInstance().getBd_user_id().equals(zhang.s("user_id")));
		String userId = zhang.s("user_id"), channelId = zhang.s("channel_id");
		// The store's ids become the string "null", and setNeedRefresh makes the next resume
		// reload the profile with those values.
		zhang.put("user_id", "null");
		zhang.put("channel_id", "null");
		page.setNeedRefresh(true);
		backToMain();
		// StandIn.answered must report true for the page before the ids are compared.
		assertTrue(StandIn.answered(page));
		// The store's ids are put back before the asserts; ReaderInfo must still hold the device's
		// ids, not "null".
		zhang.put("user_id", userId);
		zhang.put("channel_id", channelId);
		assertEquals(userId, ReaderInfo.getInstance().getBd_user_id());
		assertEquals(channelId, ReaderInfo.getInstance().getBd_channel_id());

		// Logout in the settings empties the tab again.
		page.findViewById(R.id.tv_my_setting).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(UiMySetting.class.getName(), next.getComponent().getClassName());
		UiMySetting setting = Robolectric.buildActivity(UiMySetting.class, next).setup().get();
		setting.findViewById(R.id.btn_logout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(setting.isFinishing());
		assertFalse(BaseAuth.isLogin());
		backToMain();
		assertEquals(View.VISIBLE, page.findViewById(R.id.line_lay_my_login).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.line_lay_my_info).getVisibility());
	}

	/**
	 * Asserts that a UiLogin intent was started and builds a new login activity from it, so each
	 * call gives a separate screen.
	 */
	private UiLogin openLogin() {
		page.findViewById(R.id.btn_my_login).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(UiLogin.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(UiLogin.class, next).setup().get();
	}

	private static void type(UiLogin login, String username, String password) {
		((EditText) login.findViewById(R.id.edit_login_username)).setText(username);
		((EditText) login.findViewById(R.id.edit_login_password)).setText(password);
		// Submits the form; the outcome arrives asynchronously, so callers wait for a toast or for
		// the screen to finish.
		login.findViewById(R.id.btn_login).performClick();
	}

	/** The main page comes back to the front after the screen on top of it finished. */
	private void backToMain() throws Exception {
		// Running the full pause-to-resume sequence and then idling delivers whatever the page
		// posts when it comes back.
		main.pause().stop().restart().start().resume();
		idle();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Fails with a fixed message when StandIn.waitFor reports the condition unmet.
		assertTrue("condition not met within 5 s", StandIn.waitFor(condition));
	}
}

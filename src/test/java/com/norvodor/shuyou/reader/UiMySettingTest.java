/*
 * Walks the settings screen from the main page as reader12. Toggling message sound flips the saved
 * flag, and clearing the image cache shows a toast. Feedback is refused when empty and otherwise
 * reaches the StubServer feedback table with the reader's id and contact. About opens. Logging out
 * after the confirm finishes the screen, clears both the in-memory and the saved login, and flags
 * the main page for refresh.
 */
package com.norvodor.shuyou.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.ui.UiFeedback;
import com.norvodor.shuyou.ui.UiMainPage;
import com.norvodor.shuyou.ui.UiMySetting;
import com.norvodor.shuyou.ui.UiShuYouAbout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UiMySettingTest extends ReaderTestBase {

	/** Job 7: message sound, image cache, feedback (empty refused), about, log out. */
	@Test
	public void settings() throws Exception {
		UiMainPage main = mainPage("reader12");
		String me = BaseAuth.getReader().getReader_id();
		main.findViewById(R.id.tv_my_setting).performClick();
		UiMySetting setting = next(main);

		// The starting value is read first, so the test checks a flip whichever way the flag was
		// saved.
		boolean sound = PushApplication.getInstance().getSpUtil().getMsgSound();
		click(setting, R.id.mTogBtn);
		assertEquals(!sound, PushApplication.getInstance().getSpUtil().getMsgSound());
		click(setting, R.id.line_lay_clear_cache);
		assertEquals("删除缓存成功！", ShadowToast.getTextOfLatestToast());

		click(setting, R.id.feedback_set);
		UiFeedback feedback = next(setting);
		click(feedback, R.id.head_button);
		// The first send, with an empty field, is refused and the screen stays open.
		assertEquals("您还没有提出宝贵意见呢~", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.feedback)).setText("希望多一些童书");
		((EditText) feedback.findViewById(R.id.call)).setText("13800000000");
		click(feedback, R.id.head_button);
		// The feedback post answers later, so the close is waited for before the toast is read.
		assertTrue(waitFor(() -> feedback.isFinishing()));
		assertEquals("我们已收到您的反馈，感谢您对书友的支持，我们会更加努力！", ShadowToast.getTextOfLatestToast());
		// The stored row is found by its text and must carry the logged-in reader's id and the
		// typed contact.
		Row sent = Store.find(StubServer.store().feedback, "text_content", "希望多一些童书");
		assertEquals(me, sent.s("reader_id"));
		assertEquals("13800000000", sent.s("contact"));

		click(setting, R.id.line_lay_about);
		UiShuYouAbout about = next(setting);
		assertEquals("关于", text(about, R.id.tv_head_bar_title));

		click(setting, R.id.btn_logout);
		// The dialog's positive button confirms the logout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> setting.isFinishing()));
		// The logout must clear both the in-memory login flag and the saved login status.
		assertFalse(BaseAuth.isLogin());
		assertFalse(PushApplication.getInstance().getSpUtil().getLoginStatus());
		assertTrue(main.isNeedRefresh());
	}
}

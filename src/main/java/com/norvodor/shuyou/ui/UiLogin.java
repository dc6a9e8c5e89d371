/*
 * Login screen. It checks the trimmed username and password, posts them as task 1001, and on code
 * 10000 turns the returned ReaderInfo into the app's logged-in state. Header icon and title close
 * the screen without logging in.
 */
package com.norvodor.shuyou.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.Tag;
import com.norvodor.shuyou.push.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户登录
 */
public class UiLogin extends BaseUi {

	/** QQ互联的 app id，分享时创建 Tencent/QQAuth 实例用 */
	public static String mAppid = "100000000";

	private EditText edit_username;
	private EditText edit_password;
	private Button btn_login;
	private ImageView img_head_ico;
	private TextView tv_head_title;

	private String userName;
	private String passwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		ClickListener clk = new ClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clk);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clk);
		tv_head_title.setText("登录");

		edit_username = (EditText) findViewById(R.id.edit_login_username);
		edit_password = (EditText) findViewById(R.id.edit_login_password);

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(clk);
	}

	/**
	 * 用户登录
	 */
	private void doTaskLogin() {
		// The values are kept in fields because doLoginSuccess runs later in the task callback and
		// must store what was actually sent.
		userName = edit_username.getText().toString().trim();
		passwd = edit_password.getText().toString().trim();
		// Both values are checked after trimming, so input made only of spaces is rejected without
		// a request.
		if (userName.length() == 0 || passwd.length() == 0) {
			toast("用户名和密码不能为空！");
			return;
		}
		showLoadBar("正在登录");
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("username", userName);
		urlParams.put("password", passwd);
		doTaskAsync(1001, "http://www.bookhost.example:6001/reader/readerLogin", urlParams);
	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1001:
			hideLoadBar(null);
			if (message.getCode().equals("10000")) {
				try {
					ReaderInfo reader = (ReaderInfo) message.getResult("ReaderInfo");
					doLoginSuccess(reader);
				} catch (Exception e) {
					e.printStackTrace();
					toast(e.getMessage());
				}
			} else {
				toast(message.getMessage());
			}
			break;
		}
	}

	/**
	 * The mirror of UiMySetting's logout: login state in the preferences and in BaseAuth, the
	 * group tags, push work, and the main page flagged for refresh.
	 */
	private void doLoginSuccess(ReaderInfo reader) {
		SharePreferenceUtil spUtil = PushApplication.getInstance().getSpUtil();
		spUtil.setLoginStatus(true);
		spUtil.setLoginUserName(userName);
		spUtil.setLoginUserPasswd(passwd);
		BaseAuth.setReader(reader);
		BaseAuth.setLogin(true);

		ArrayList<Tag> tagList = new ArrayList<Tag>();
		// Each stored tag name becomes a Tag, so an empty stored set gives an empty list.
		for (String tagName : spUtil.getTags()) {
			tagList.add(new Tag(tagName));
		}
		PushApplication.getInstance().setTagList(tagList);

		PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, "");
		// The refresh flag is set on the registered main activity and read in UiMainPage.onRestart
		// when that page returns. The cast relies on UiMainPage.onCreate having registered itself.
		finish();

		// 刷新主页
		((BaseFragmentUi) PushApplication.getInstance().getMainActivity())
				.setNeedRefresh(true);
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			case R.id.btn_login:
				doTaskLogin();
				break;
			default:
				break;
			}
		}
	}
}

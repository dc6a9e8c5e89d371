/*
 * Settings screen for the reader: clearing cached images, opening the feedback and about screens,
 * toggling the message sound, and logging out after a confirmation dialog. A single ClickListener
 * dispatches the row and button clicks by view id. The sound toggle reads and writes its flag
 * through the application's shared preference helper. Logging out stops push work and clears the
 * login state in both the preferences and BaseAuth before closing the screen.
 */
package com.norvodor.shuyou.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.android.pushservice.PushManager;
import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.util.ImageCache;

public class UiMySetting extends BaseUi {

	private Button btn_logout;
	private LinearLayout feedback, clearCache, about;
	private ImageView img_head_ico, img_head_link_1, img_head_link_2;
	private TextView tv_head_title;
	private ToggleButton mTogBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting);

		initHeadView();
		setHeadTitle("书友设置");

		btn_logout = (Button) findViewById(R.id.btn_logout);
		feedback = (LinearLayout) findViewById(R.id.feedback_set);

		// 点击事件监听
		ClickListener clk = new ClickListener();
		clearCache = (LinearLayout) findViewById(R.id.line_lay_clear_cache);
		clearCache.setOnClickListener(clk);
		btn_logout.setOnClickListener(clk);
		feedback.setOnClickListener(clk);

		about = (LinearLayout) findViewById(R.id.line_lay_about);
		about.setOnClickListener(clk);
		
		// The toggle is set from the stored flag before its listener is attached, so this initial
		// setChecked does not trigger a write back.
		mTogBtn = (ToggleButton) findViewById(R.id.mTogBtn);
		mTogBtn.setChecked(PushApplication.getInstance().getSpUtil()
				.getMsgSound());
		mTogBtn.setOnCheckedChangeListener(new CheckedChangeListener());
	}

	private void initHeadView() {
		// 初始化头部视图
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);

		img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
		img_head_link_1.setOnClickListener(clickListener);
		img_head_link_1.setVisibility(View.GONE);

		img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
		img_head_link_2.setOnClickListener(clickListener);
		img_head_link_2.setVisibility(View.GONE);

		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}

	private void setHeadTitle(String title) {
		// 设置标题
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	/**
	 * 退出登录事件监听
	 */
	private void showLogoutTips() {
		// Only the positive button logs out. The negative button has an empty handler, so the
		// dialog just closes.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("提醒")
				.setMessage("确定退出登陆")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doTaskLogout();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		alertDialog.show();
	}
	
	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.line_lay_clear_cache:
				// 清理缓存
				ImageCache.getInstance().removeCacheImages();
				toast("删除缓存成功！");
				break;
			case R.id.feedback_set:
				// 跳转到反馈界面
				overlay(UiFeedback.class);
				break;
			case R.id.line_lay_about:
				// 跳转到关于界面
				overlay(UiShuYouAbout.class);
				break;
			case R.id.btn_logout:
				// 退出登录
				showLogoutTips();
				break;
			default:
				break;
			}
		}
	}
	
	private class CheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The toggle's checked state is stored directly as the message sound preference, true
			// when checked and false otherwise.
			if (isChecked) {
				// 接受/开启消息提示
				PushApplication.getInstance().getSpUtil().setMsgSound(true);
			} else {
				// 不接受/关闭消息提示
				PushApplication.getInstance().getSpUtil().setMsgSound(false);
			}
		}
	}
	

	/**
	 * 用户注销
	 */
	private void doTaskLogout() {

		// Push work is stopped only when push is currently enabled for this context.
		if (PushManager.isPushEnabled(this)) {
			PushManager.stopWork(this);
		}

		// Login state is cleared in two places, the saved preference and BaseAuth's flag. The tag
		// list is also set to null, so nothing from the old session remains in the application
		// object.
		PushApplication.getInstance().getSpUtil().setLoginStatus(false);
		BaseAuth.setLogin(false);
		PushApplication.getInstance().setTagList(null);
		// finish() does not end this method. The main activity is flagged for refresh afterwards.
		finish();

		// 刷新主页
		PushApplication.getInstance().getMainActivity()
				.setNeedRefresh(true);
	}


	// 头部视图点击效果
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Both the back icon and the title close the screen. The two link icons are hidden in
			// initHeadView, and their cases do nothing.
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
				// 返回
				finish();
				break;
			case R.id.img_head_bar_1:

				break;
			case R.id.img_head_bar_2:

				break;

			case R.id.tv_head_bar_title:
				// 标题跳转
				finish();
				break;
			default:
				break;
			}
		}

	}

}

/*
 * Owns the state around the tabs. It registers itself as the main activity, keeps
 * PushApplication.mNetWorkState up to date, and listens for connectivity changes until onDestroy.
 * It sends the digest, guess-books/readers and own-profile requests, and routes their answers, the
 * image loads (by load type) and network errors to the tab fragment that shows them. Those
 * fragments are fetched with page(index). Tab labels and pager stay in step: a label click moves
 * the pager, and a page change recolors the labels.
 */
package com.norvodor.shuyou.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseFragmentHandler;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.model.Dailyword;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.push.util.NetUtil;

import java.util.HashMap;

/**
 * 主页：推荐、分类、发现、我的四个标签页。
 * Task results, image loads and network changes of the recommend tab come through here and are
 * handed to page 0 with instantiateItem, as UiGroupPage does for its pages.
 */
public class UiMainPage extends BaseFragmentUi {
	private ViewPager vpager;
	private TextView tv1, tv2, tv3, tv4;
	private TextView tv_find_count;
	private View img_find_notify;
	private MainPageHandler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The recommend tab fetches on creation only when this is positive.
		PushApplication.getInstance().mNetWorkState = NetUtil.isNetConnected(this) ? 1 : 0;
		setContentView(R.layout.main_page);
		// 注册为主页，其他页面通过它刷新主页
		PushApplication.getInstance().setMainActivity(this);
		mHandler = new MainPageHandler(this);
		setHandler(mHandler);
		findViewId();
		initViewPager();
		initTextView();
		// Registered last because onReceive calls page(0), which needs the adapter set in
		// initViewPager. The sticky broadcast delivered here refreshes mNetWorkState only.
		registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Login, logout, follows, shelves and profile edits set this flag: the guessed books and
		// readers and the "My" tab depend on them.
		if (isNeedRefresh()) {
			doGetGuessBooksReaders();
			doGetMyReaderInfo();
			// The flag is cleared after both requests, so one setting causes one refresh.
			setNeedRefresh(false);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mNetReceiver);
		super.onDestroy();
	}

	private void findViewId() {
		tv1 = (TextView) findViewById(R.id.tv_main_tab_tuijian);
		tv2 = (TextView) findViewById(R.id.tv_main_tab_classify);
		tv3 = (TextView) findViewById(R.id.tv_main_tab_find);
		tv4 = (TextView) findViewById(R.id.tv_main_tab_my);
		tv_find_count = (TextView) findViewById(R.id.tv_main_tab_find_count);
		img_find_notify = findViewById(R.id.img_main_tab_find_notify);
		vpager = (ViewPager) findViewById(R.id.main_pager);
		// With four tabs, a limit of 3 keeps every page alive, so instantiateItem reaches them all.
		vpager.setOffscreenPageLimit(3);
	}

	private void initViewPager() {
		vpager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager()));
		vpager.setCurrentItem(0);
		vpager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void initTextView() {
		tv1.setOnClickListener(new MyOnClickListener(0));
		tv2.setOnClickListener(new MyOnClickListener(1));
		tv3.setOnClickListener(new MyOnClickListener(2));
		tv4.setOnClickListener(new MyOnClickListener(3));
		setTextTitleSelectedColor(0);
	}

	private void setTextTitleSelectedColor(int selectedIndex) {
		TextView[] tabs = { tv1, tv2, tv3, tv4 };
		for (int i = 0; i < tabs.length; i++) {
			if (selectedIndex == i) {
				// The selected tab gets the focus color and the others black; an index outside
				// 0..3 leaves all four black.
				tabs[i].setTextColor(getResources().getColor(R.color.focus_background));
			} else {
				tabs[i].setTextColor(Color.BLACK);
			}
		}
	}

	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			vpager.setCurrentItem(index);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int tabIndex) {
			setTextTitleSelectedColor(tabIndex);
		}
	}

	// 标签页的 Fragment（四页都常驻）
	private Object page(int index) {
		// instantiateItem returns the fragment already kept for that index. Callers cast by tab
		// order: 0 recommend, 1 category, 2 find, 3 my.
		return vpager.getAdapter().instantiateItem(vpager, index);
	}

	/**
	 * 每日一句
	 */
	public void doGetDailyDigest() {
		HashMap<String, String> urlParams = new HashMap<String, String>();
		doTaskAsync(1055, "http://www.readers.example:6001/dailyword/dailyWordShow", urlParams);
	}

	/**
	 * 猜你喜欢的书和人，未登录时 readerId 为空
	 */
	public void doGetGuessBooksReaders() {
		// When logged out, both requests send an empty readerId.
		String readerId = "";
		if (BaseAuth.isLogin()) {
			readerId = ReaderInfo.getInstance().getReader_id();
		}
		HashMap<String, String> bookParams = new HashMap<String, String>();
		bookParams.put("readerId", readerId);
		bookParams.put("pageId", "1");
		doTaskAsync(1091, "http://api.bookshelf.example:6001/interest/interestBookList", bookParams);

		HashMap<String, String> readerParams = new HashMap<String, String>();
		readerParams.put("readerId", readerId);
		readerParams.put("pageId", "1");
		doTaskAsync(1092, "http://api.booklist.example:6001/interest/interestReaderList", readerParams);
	}

	/**
	 * 重新读取自己的资料（计数、头像、昵称），给"我的"页面
	 */
	private void doGetMyReaderInfo() {
		// Nothing is requested while logged out.
		if (BaseAuth.isLogin()) {
			HashMap<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("readerId", ReaderInfo.getInstance().getReader_id());
			doTaskAsync(1017, "http://www.bookhost.example:6001/reader/readerView", urlParams);
		}
	}

	/**
	 * 收到新消息或回复时刷新发现页和底栏的未读数
	 */
	public void showFindNotifyMsg() {
		MainTabFindFragment findF = (MainTabFindFragment) page(2);
		findF.showNotifyMsg();
	}

	/**
	 * 发现页的新消息标志：私信数量，或者书友圈有更新/回复时的小红点
	 */
	public void updateFindBarStatus(int pushCount, int circleCount, int circleReplyCount) {
		// The message count takes precedence over the dot. Example: (3, 5, 0) shows "3" and hides
		// the dot, (0, 0, 2) shows only the dot, and (0, 0, 0) hides both.
		if (pushCount > 0) {
			tv_find_count.setText(Integer.toString(pushCount));
			tv_find_count.setVisibility(View.VISIBLE);
			img_find_notify.setVisibility(View.GONE);
		} else {
			tv_find_count.setVisibility(View.GONE);
			if (circleCount > 0 || circleReplyCount > 0) {
				img_find_notify.setVisibility(View.VISIBLE);
			} else {
				img_find_notify.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The category views of layout classify name this method in android:onClick, which is looked
	 * up on the activity; the tap is handed to the category tab.
	 */
	public void onTextViewClick(View v) {
		MainTabClassfy classfyF = (MainTabClassfy) page(1);
		classfyF.onTextViewClick(v);
	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1055:
			// The digest picture replaces the weekday picture once it is loaded.
			if (message.getCode().trim().equals("10000")) {
				try {
					String imageName = ((Dailyword) message.getResult("Dailyword")).getImage_name();
					// A name that is the text "null" skips the picture, and a missing name throws
					// into the catch; in both cases the digest still reaches the tab below.
					if (!imageName.equals("null")) {
						loadImage("http://www.bookserver.example:6002/images/small/dailyword_image/"
								+ imageName, 0, "dailyDigest");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// fall through: the recommend tab shows the digest text
		case 1091:
		case 1092:
			((MainTabTuiJianFragment) page(0)).onTaskComplete(taskId, message);
			break;
		case 1017:
			// The answer has no sid and may predate the push bind; the session's sid and the device's push ids are kept.
			if (message.getCode().equals("10000") && BaseAuth.isLogin()) {
				try {
					ReaderInfo reader = (ReaderInfo) message.getResult("ReaderInfo");
					String sid = ReaderInfo.getInstance().getSid();
					String userId = ReaderInfo.getInstance().getBd_user_id();
					String channelId = ReaderInfo.getInstance().getBd_channel_id();
					// sid and push ids are read from the instance before setReader and written
					// back after it, so this order must stay.
					BaseAuth.setReader(reader);
					ReaderInfo.getInstance().setSid(sid);
					ReaderInfo.getInstance().setBd_user_id(userId);
					ReaderInfo.getInstance().setBd_channel_id(channelId);
					MainTabMyFragment myF = (MainTabMyFragment) page(3);
					myF.showReaderInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	@Override
	public void onNetworkError(int taskId) {
		super.onNetworkError(taskId);
		// Every network error, whatever the task, is passed to the recommend tab with its task id.
		MainTabTuiJianFragment tuijianF = (MainTabTuiJianFragment) page(0);
		tuijianF.onNetError(taskId);
	}

	/**
	 * Keeps PushApplication.mNetWorkState current and tells the recommend tab, which refetches
	 * when the network comes back before its first load succeeded.
	 */
	private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 1 means connected and 0 means not.
			int status = NetUtil.isNetConnected(context) ? 1 : 0;
			PushApplication.getInstance().mNetWorkState = status;
			// The sticky broadcast delivered on registration is no change.
			if (isInitialStickyBroadcast()) {
				return;
			}
			MainTabTuiJianFragment tuijianF = (MainTabTuiJianFragment) page(0);
			tuijianF.onNetChange(status);
		}
	};

	private class MainPageHandler extends BaseFragmentHandler {
		private String type;

		public MainPageHandler(BaseFragmentUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:
					type = msg.getData().getString("type");
					// Three load types go to the recommend tab, "myFace" goes to the My tab, and
					// other types are dropped. A null type throws into the catch, which shows a
					// toast.
					if (type.equals("bookcover") || type.equals("guessFaces") || type.equals("dailyDigest")) {
						MainTabTuiJianFragment tuijianF = (MainTabTuiJianFragment) page(0);
						tuijianF.onLoadImageComplete(msg);
					} else if (type.equals("myFace")) {
						MainTabMyFragment myF = (MainTabMyFragment) page(3);
						myF.onLoadImageComplete(msg);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ui.toast(e.getMessage());
			}
		}
	}
}

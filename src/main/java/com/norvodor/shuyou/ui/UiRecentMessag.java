/*
 * Shows a recent-messages screen with three pages (chat, group and reply messages) in a ViewPager,
 * under a row of tab labels and a sliding cursor image. Tapping a label or swiping changes the
 * page, and the page listener then moves the cursor and recolors the labels. While resumed, the
 * screen registers itself in PushMessageReceiver.ehList. Its push callbacks either post what=6
 * messages to its handler or call the matching page fragment directly. Image and nickname load
 * results arriving as what=5 are routed to a page by their "type" string.
 */
package com.norvodor.shuyou.ui;

import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseFragmentHandler;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.push.client.PushMessageReceiver;

/**
 * 消息中心模块
 * 有图 有群聊 有 文字 信件
 * 采用翻页
 */
public class UiRecentMessag extends BaseFragmentUi implements
		PushMessageReceiver.EventHandler {
	/**
	 * Screen width is divided by this to size the cursor; for example, a 1080 px wide display
	 * gives a 360 px cursor.
	 */
	public static final int MAX_TAB_SIZE = 3;

	private ImageView img_head_ico, img_head_link_1, img_head_link_2;
	private TextView tv_head_title;
	private TextView tv1, tv2, tv3;

	private ViewPager vpager;
	/**
	 * Holds the tab labels; every child must be a TextView, because setTextTitleSelectedColor
	 * casts each one.
	 */
	private LinearLayout linearLayout;
	private ImageView iv;

	/** 当前页 */
	private int currIndex = 0;
	/** 高亮显示的宽度 */
	private int textViewW = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent_msg);
		iv = (ImageView) findViewById(R.id.cursor);
		linearLayout = (LinearLayout) findViewById(R.id.line_lay_top);
		vpager = (ViewPager) findViewById(R.id.vpage_recent_msg);
		// A limit of 2 keeps up to two pages on each side of the current one, so all three pages
		// stay created together.
		vpager.setOffscreenPageLimit(2);
		initview();
		initHeadView();
		setHeadTitle("最近消息");
		// The handler is set last, after the views exist; the push callbacks that use getHandler
		// are only registered later, in onResume.
		setHandler(new ImageHandler(this));
	}



	@Override
	public void onStart() {
		super.onStart();
	}

	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);

		img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
		img_head_link_1.setVisibility(View.GONE);

		img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
		img_head_link_2.setVisibility(View.GONE);

		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}

	private void setHeadTitle(String title) {
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 初始化标签文字及点击事件
	 */
	private void InitTextView() {
		tv1 = (TextView) findViewById(R.id.tv_chat_msg);
		tv2 = (TextView) findViewById(R.id.tv_group_msg);
		tv3 = (TextView) findViewById(R.id.tv_reply_msg);

		tv1.setOnClickListener(new MyOnClickListener(0));
		tv2.setOnClickListener(new MyOnClickListener(1));
		tv3.setOnClickListener(new MyOnClickListener(2));
	}

	/**
	 * 初始化视图
	 */
	public void initview() {
		initViewPager();
		InitTextView();
		InitImageView();
		tv1.setTextColor(getResources().getColor(R.color.focus_background));
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// On the first call the cursor is not laid out yet and reports width 0, so any nonzero
		// result is applied.
		setImageViewWidth(metric.widthPixels / MAX_TAB_SIZE);
	}

	/**
	 * 设置高亮显示
	 * 
	 * @param position 选中的页
	 */
	private void setTextTitleSelectedColor(int position) {
		// Only the label at the selected index gets the focus color; all others are reset to
		// black.
		int count = linearLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			TextView mTextView = (TextView) linearLayout.getChildAt(i);
			if (position == i) {
				mTextView
						.setTextColor(getResources().getColor(R.color.focus_background));
			} else {
				mTextView.setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * 设置高亮的宽度
	 * 
	 * @param width
	 */
	private void setImageViewWidth(int width) {
		// Layout params are replaced only when the width actually changes, which avoids a needless
		// layout request on repeated calls.
		if (width != iv.getWidth()) {
			ViewGroup.LayoutParams laParams = iv.getLayoutParams();
			laParams.width = width;
			iv.setLayoutParams(laParams);
		}
	}

	private void InitImageView() {
		Matrix matrix = new Matrix();
		matrix.postTranslate(0, 0);
		iv.setImageMatrix(matrix);
	}

	/**
	 * 初始化页面
	 */
	private void initViewPager() {
		vpager.setAdapter(new RecentMsgPageViewAdapter(
				getSupportFragmentManager()));
		vpager.setOnPageChangeListener(new MyOnPageChangeListener());
		vpager.setCurrentItem(0);
	}

	/**
	 * 监听页面转到事件
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int tabIndex) {
			// The width is read lazily from tv1, because labels have no measured width during
			// onCreate; every tab is assumed to be as wide as tv1.
			if (textViewW == 0) {
				textViewW = tv1.getWidth();
			}
			// The animation starts from the old index, so currIndex is updated only after it is
			// built; for example, going from tab 0 to tab 2 with 360 px labels slides from 0 to
			// 720 px.
			Animation animation = new TranslateAnimation(textViewW * currIndex,
					textViewW * tabIndex, 0, 0);
			currIndex = tabIndex;
			// fillAfter keeps the cursor at its end position instead of snapping back to where it
			// started.
			animation.setFillAfter(true);
			animation.setDuration(300);
			iv.startAnimation(animation);
			setTextTitleSelectedColor(tabIndex);
			// Resizes the cursor to the measured label width, which can differ from the
			// screen-width estimate made in initview.
			setImageViewWidth(textViewW);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			return;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			return;
		}

	}

	/**
	 * 点击事件
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Page index 0, 1 or 2, matching the order of the pages in the adapter.
		 */
		private int index = 0;

		public MyOnClickListener(int tabIndex) {
			this.index = tabIndex;
		}

		@Override
		public void onClick(View v) {
			vpager.setCurrentItem(index);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Push: 恢复后台Push服务
		if (!PushManager.isPushEnabled(this)) {
			PushManager.resumeWork(this);
		}
		PushMessageReceiver.ehList.add(this); // 监听推送的消息
	}

	@Override
	protected void onPause() {
		super.onPause();
		PushMessageReceiver.ehList.remove(this); // 移除监听推送的消息
	}

	@Override
	public void onMessage(ChatMessage message) {
		// A null or empty tag gives arg1 2205 (reader message); any other tag gives 2207 (group
		// message).
		Message handlerMsg = getHandler().obtainMessage(6);
		if (TextUtils.isEmpty(message.getTag())) {
			handlerMsg.arg1 = 2205;// 读者信息
		} else {
			handlerMsg.arg1 = 2207;// 群信息
		}
		handlerMsg.obj = message;
		getHandler().sendMessage(handlerMsg);
	}

	@Override
	public void onBind(String method, int errorCode, String content) {

	}

	@Override
	public void onNotify(String title, String content) {
		// 新的回复提醒
		if (PushApplication.getInstance().getSpUtil().getMsgSound()) {
			PushApplication.getInstance().getMediaPlayer().start();
		}
		// Fetches the page at position 2 from the adapter; the cast relies on that position
		// holding the reply fragment.
		RecentReplyMsgFragement fragmentReply = (RecentReplyMsgFragement) vpager
				.getAdapter().instantiateItem(vpager, 2);
		if (fragmentReply != null) {
			fragmentReply.onNewReplyMsgReceive();
		}
	}

	@Override
	public void onNetChange(boolean isNetConnected) {

	}

	@Override
	public void onTaskBaiDuYunReceive(Message msg) {
		// 2205 plays the sound if the setting allows it and notifies the chat page. 2207 notifies
		// the group page without a sound. Every other code, including 2206, is ignored here.
		switch (msg.arg1) {
		case 2205:
			if (PushApplication.getInstance().getSpUtil().getMsgSound()) {
				PushApplication.getInstance().getMediaPlayer().start();
			}
			RecentChatMsgFragement fragmentChat = (RecentChatMsgFragement) vpager
					.getAdapter().instantiateItem(vpager, 0);
			if (fragmentChat != null) {
				fragmentChat.onNewReaderMsgReceive(msg);
			}
			break;
		case 2207:
			RecentGroupMsgFragment fragmentGroup = (RecentGroupMsgFragment) vpager
					.getAdapter().instantiateItem(vpager, 1);

			if (fragmentGroup != null) {
				fragmentGroup.onNewGroupMsgReceive(msg);
			}

			break;
			
		default:
			break;
		}
	}

	@Override
	public void onNewFriend(ReaderInfo reader) {
		Message handlerMsg = getHandler().obtainMessage(6);
		// 2206 marks a new-friend event, and the ReaderInfo is passed as obj.
		handlerMsg.arg1 = 2206;// 新的好友

		handlerMsg.obj = reader;

		getHandler().sendMessage(handlerMsg);
	}

	private class ImageHandler extends BaseFragmentHandler {
		/**
		 * Holds the "type" of the last what=5 message handled.
		 */
		private String type;

		public ImageHandler(BaseFragmentUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				// What 5 signals a finished load. "faceImg" and "ChatNick" go to page 0,
				// "groupImage" to page 1, and "ReplyfaceImg" and "ReplyNick" to page 2; any other
				// type is dropped.
				case 5:
					Bundle bundle = msg.getData();
					type = bundle.getString("type");
					if (type.equals("faceImg") || type.equals("ChatNick")) {
						RecentChatMsgFragement fragmentChat = (RecentChatMsgFragement) vpager
								.getAdapter().instantiateItem(vpager, 0);
						if (fragmentChat != null) {
							fragmentChat.onLoadImageComplete(msg);
						}
					} else if (type.equals("groupImage")) {
						RecentGroupMsgFragment fragmentGroup = (RecentGroupMsgFragment) vpager
								.getAdapter().instantiateItem(vpager, 1);
						if (fragmentGroup != null) {
							fragmentGroup.onLoadImageComplete(msg);
						}
					} else if(type.equals("ReplyfaceImg")||type.equals("ReplyNick")){
						RecentReplyMsgFragement fragmentReply = (RecentReplyMsgFragement) vpager
								.getAdapter().instantiateItem(vpager, 2);
						if (fragmentReply != null) {
							fragmentReply.onLoadImageComplete(msg);
						}
					}
					break;

				default: {

				}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ui.toast(e.getMessage());
			}
		}

	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
	}

	@Override
	public void onNetworkError(int taskId) {
		super.onNetworkError(taskId);
	}

	/*
	 * 页头点击事件
	 */
	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Both the head icon and the title close the screen.
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

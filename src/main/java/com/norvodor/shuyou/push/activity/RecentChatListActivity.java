/*
 * Shows the current reader's recent conversations, filtered by the launching intent's action into
 * single chats, group chats or both, and opens ChatActivity for a tapped row. initData sets the
 * mode and the databases, then initRecentData reads the rows from RecentDB and builds the adapter.
 * While the activity is resumed it is registered with PushMessageReceiver. onMessage posts each
 * push to the handler with arg1 2205 for a single chat or 2207 for a group chat.
 * onTaskBaiDuYunReceive switches on those codes to save the message and recent entry and put the
 * entry at the top of the list.
 */
package com.norvodor.shuyou.push.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.Tag;
import com.norvodor.shuyou.push.adapter.RecentAdapter;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.push.client.PushMessageReceiver;
import com.norvodor.shuyou.push.db.MessageDB;
import com.norvodor.shuyou.push.db.RecentDB;
import com.norvodor.shuyou.push.util.NetUtil;
import com.norvodor.shuyou.push.util.T;

import java.util.ArrayList;
import java.util.LinkedList;

public class RecentChatListActivity extends BaseUi implements View.OnClickListener,
		PushMessageReceiver.EventHandler {

	private BaseHandler mHandler;
	private PushApplication mApplication;
	private ListView mRecentListView;
	private RecentDB mRecentDB;
	private LinkedList<RecentItem> mRecentDatas;
	private RecentAdapter mAdapter;
	private TextView mEmpty;
	private MessageDB mMsgDB;
	private View mNetErrorView;
	/** 0是盖帘打开的时候 1是读者单对单的时候2是在进入群聊的列表的时候，查找群的时候 */
	private int mShowContent = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_chat_layout);
		mHandler = new RecentChatHandler(this);
		setHandler(mHandler);
		// initView runs before initData because initRecentData uses mRecentListView, which
		// initView finds.
		initView(savedInstanceState);
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the push service if it is stopped, so that messages reach the listener
		// registered below.
		if (!PushManager.isPushEnabled(this)) {
			PushManager.resumeWork(this);
		}
		// The net bar shows the connection state at resume; onNetChange keeps it current
		// afterwards.
		if (!NetUtil.isNetConnected(this)) {
			mNetErrorView.setVisibility(View.VISIBLE);
		} else {
			mNetErrorView.setVisibility(View.GONE);
		}
		PushMessageReceiver.ehList.add(this);// 监听推送的消息
		// 清空在通知管理中通知的数量，其实就是清空界面提示的通知数量
		mApplication.getNotificationManager().cancel(0);
		// 清空新消息计数
		PushMessageReceiver.mNewNum = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		PushMessageReceiver.ehList.remove(this);// 移除监听推送的消息
	}

	private void initData() {
		// Maps the launch action to the mode; an action matching none of the three leaves mode 0.
		if (getIntent().getAction().equals("reader recent chat")) {
			mShowContent = 1;
		} else if (getIntent().getAction().equals("group recent chat")) {
			mShowContent = 2;
		} else if (getIntent().getAction().equals("all recent chat")) {
			mShowContent = 0;
		}
		mApplication = PushApplication.getInstance();
		mMsgDB = mApplication.getMessageDB();
		mRecentDB = mApplication.getRecentDB();
		initRecentData();
	}

	private void initRecentData() {
		String reader_id = null;
		ArrayList<Tag> tagList = null;
		// Mode 0 passes both filters, mode 1 only the own reader id, and mode 2 only the group tag
		// list; the unused filter stays null.
		if (mShowContent == 0) {
			reader_id = ReaderInfo.getInstance().getReader_id();
			tagList = PushApplication.getInstance().getTagList();
		} else if (mShowContent == 1) {
			reader_id = ReaderInfo.getInstance().getReader_id();
		} else if (mShowContent == 2) {
			tagList = PushApplication.getInstance().getTagList();
		}
		mRecentDatas = mRecentDB.getRecentList(reader_id, tagList);
		mAdapter = new RecentAdapter(RecentChatListActivity.this, getHandler(),
				getTaskPool(), mRecentDatas, mRecentListView);
		mRecentListView.setAdapter(mAdapter);
	}

	private void initView(Bundle savedInstanceState) {
		mNetErrorView = findViewById(R.id.net_status_bar_top);
		mNetErrorView.setOnClickListener(this);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("最近消息");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		mRecentListView = (ListView) findViewById(R.id.recent_listview);
		mEmpty = (TextView) findViewById(R.id.empty);
		// The empty TextView is shown in place of the list whenever the adapter has no rows.
		mRecentListView.setEmptyView(mEmpty);
		mRecentListView.setAdapter(mAdapter);

		mRecentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RecentItem item = (RecentItem) mAdapter.getItem(position);
				final ReaderInfo reader = new ReaderInfo();
				String[] strings = TextUtils.split(item.getId(), "_");// 本条是单聊
				// Single-chat ids have the form owner_reader, so "12_34" gives owner "12" and
				// reader "34". An id without '_' yields one element and is opened as a group chat.
				if (strings.length > 1) {
					// Clears the unread marks in the message store for this pair, then zeroes the
					// row's count, saves it and redraws only that row.
					mMsgDB.clearNewCount(strings[0], strings[1]);
					item.setNewNum(0);
					mRecentDB.saveRecent(item);
					mAdapter.updateView(position);
					// The ReaderInfo passed to ChatActivity carries the other reader's id, image
					// and nickname, all taken from the row.
					reader.setReader_id(strings[1]);
					reader.setFace_image(item.getFaceImg());
					reader.setNickname(item.getName());
					Intent toChatIntent = new Intent(
							RecentChatListActivity.this, ChatActivity.class);
					toChatIntent.setAction("recent chat view");
					// REORDER_TO_FRONT brings an existing ChatActivity forward instead of stacking
					// a new one.
					toChatIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					toChatIntent.putExtra("reader", reader);
					startActivity(toChatIntent);
				} else {
					Log.e("wzl recent chat list", "this is group chat! ");
					// Unread counts live on the recent item, so they are reset there, as for single chats.
					item.setNewNum(0);
					mRecentDB.saveRecent(item);
					Intent toChatIntent = new Intent(
							RecentChatListActivity.this, ChatActivity.class);
					toChatIntent.setAction("group chat view");
					toChatIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// The group chat is identified by the row id, which for group rows is the
					// message tag.
					toChatIntent.putExtra("GroupTag", item.getId());
					toChatIntent.putExtra("title", item.getName());
					toChatIntent.putExtra("groupImg", item.getFaceImg());
					startActivity(toChatIntent);
				}
			}
		});
		mRecentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// item is captured now so its id is still available after the adapter row is
				// removed.
				final RecentItem item = (RecentItem) mAdapter.getItem(position);
				new AlertDialog.Builder(RecentChatListActivity.this)
						.setTitle("删除？")
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Removes the row from the adapter by position and the
										// stored entry by id, then refreshes the list.
										mAdapter.remove(position);
										mRecentDB.delRecent(item.getId());

										mAdapter.notifyDataSetChanged();
										dialog.dismiss();
									}
								}).show();
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_status_bar_top:
			// Tapping the offline bar opens the system Wi-Fi settings.
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The action-bar home/up button closes this activity.
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void onMessage(ChatMessage message) {
		// The push callback only posts message code 6 with a subtype in arg1, leaving the database
		// and list work to the handler.
		Message handlerMsg = getHandler().obtainMessage(6);
		// Plays the shared notification sound when the user's sound setting is on.
		if (PushApplication.getInstance().getSpUtil().getMsgSound()) {
			PushApplication.getInstance().getMediaPlayer().start();
		}
		// 有tag的是群消息
		if (!TextUtils.isEmpty(message.getTag())) {
			handlerMsg.arg1 = 2207;
		} else {
			handlerMsg.arg1 = 2205;
		}
		handlerMsg.obj = message;
		getHandler().sendMessage(handlerMsg);
	}

	@Override
	public void onBind(String method, int errorCode, String content) {
	}

	@Override
	public void onNotify(String title, String content) {
	}

	@Override
	public void onNetChange(boolean isNetConnected) {
		// Shows a toast and the net bar when the connection is lost, and hides the bar when it
		// returns.
		if (!isNetConnected) {
			T.showShort(this, R.string.net_error_tip);
			mNetErrorView.setVisibility(View.VISIBLE);
		} else {
			mNetErrorView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNewFriend(ReaderInfo reader) {
		// New-friend events go to the handler under code 6 with subtype 2206 and the ReaderInfo as
		// obj.
		Message handlerMsg = getHandler().obtainMessage(6);
		handlerMsg.arg1 = 2206;
		handlerMsg.obj = reader;
		getHandler().sendMessage(handlerMsg);
	}

	@Override
	public void onTaskBaiDuYunReceive(Message msg) {
		String nick, content, recentId, customerId, ownerId, faceImag;
		RecentItem recentItem;
		// arg1 is the subtype set in onMessage: 2205 is a single chat and 2207 a group chat; any
		// other value is ignored.
		switch (msg.arg1) {
		case 2205:// 单聊消息
			ChatMessage msgItem = (ChatMessage) msg.obj;
			customerId = msgItem.getFrom_reader_id();// 就是读者id
			nick = msgItem.getNick();
			content = msgItem.getMessage();
			// Single-chat rows use "reader_id=" plus the sender id as their image value, e.g.
			// "reader_id=34".
			faceImag = "reader_id="+customerId;
			// Marks the message as received rather than sent, and as unread, before storing it
			// under the owner/sender pair.
			msgItem.setComMeg(true);
			msgItem.setIsNew(1);
			ownerId = ReaderInfo.getInstance().getReader_id();// 自己的id
			mMsgDB.saveMsg(ownerId, customerId, msgItem);
			// This is the same owner_reader id that the item click splits apart; the entry starts
			// with one unread message and the current time.
			recentId = ownerId + "_" + customerId;
			recentItem = new RecentItem(recentId, faceImag, nick, content, 1,
					System.currentTimeMillis());
			mRecentDB.saveRecent(recentItem);
			// Listed only where single chats are shown (mode 0 or 1), as initRecentData filters.
			if (mShowContent != 2) {
				mAdapter.addFirst(recentItem);
			}
			break;
		case 2207:// 群聊消息
			Log.e("wzl-recent chat", "onTaskBaiDuYunReceive --new group message");
			ChatMessage groupMsgItem = (ChatMessage) msg.obj;
			// Group rows take their image value from the message's recipient field and are keyed
			// by the group tag.
			faceImag = groupMsgItem.getTo_reader_id();
			recentId = groupMsgItem.getTag();
			recentItem = new RecentItem(recentId, faceImag,
					groupMsgItem.getNick(), groupMsgItem.getMessage(), 1,
					System.currentTimeMillis());
			mRecentDB.saveRecent(recentItem);
			// Group rows appear only in modes 0 and 2.
			if (mShowContent != 1) {
				mAdapter.addFirst(recentItem);
			}
			break;

		default:
			break;

		}

	}

	/**
	 * Handles this screen's async results after BaseHandler's own handling; only code 5, a
	 * finished image load, is acted on here.
	 */
	private class RecentChatHandler extends BaseHandler {
		public RecentChatHandler(BaseUi ui) {
			super(ui);
		}

		private ImageView imgV;
		private String imgUrl;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:// 图片加载完成
					// The image URL in the message data is also the view tag of the row's
					// ImageView. If no view in the list has that tag, findViewWithTag returns null
					// and the bitmap is dropped.
					imgUrl = msg.getData().getString("data");
					imgV = (ImageView) mRecentListView
							.findViewWithTag(imgUrl);
					if (imgV != null && msg.obj != null) {
						imgV.setImageBitmap((Bitmap) msg.obj);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ui.toast(e.getMessage());
			}
		}
	}

}

/*
 * Shows the signed-in reader's recent one-to-one conversations and keeps them in step with the
 * stored recent list. Setup is split across the lifecycle. First, onCreateView builds the ListView
 * and its listeners. Then onActivityCreated takes the parent activity and the application
 * databases, loads the recent rows and builds the RecentAdapter from the activity's handler and
 * task pool. The listeners read the mAdapter field at click time, so they use the adapter created
 * later. Incoming chat messages enter through onNewReaderMsgReceive, and finished image or
 * nickname lookups through onLoadImageComplete.
 */
package com.norvodor.shuyou.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.push.activity.ChatActivity;
import com.norvodor.shuyou.push.adapter.RecentAdapter;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.push.db.MessageDB;
import com.norvodor.shuyou.push.db.RecentDB;
import com.norvodor.shuyou.widget.CircleImageView;

import java.util.LinkedList;

public class RecentChatMsgFragement extends Fragment {

	private View mainView;
	private PushApplication mApplication;
	private MessageDB mMsgDB;
	private RecentDB mRecentDB;

	private ListView mRecentListView;
	private RecentAdapter mAdapter;
	private LinkedList<RecentItem> mRecentDatas;
	private TextView mEmpty;
	/**
	 * Set in onActivityCreated; the cast requires the host activity to be a BaseFragmentUi.
	 */
	private BaseFragmentUi parentActivity = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.recent_chat_layout, null);
		initView(mainView);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		parentActivity = (BaseFragmentUi) getActivity();
		// initData needs parentActivity to build the adapter, so the cast must come first.
		initData();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initView(View rootView) {
		mRecentListView = (ListView) rootView
				.findViewById(R.id.recent_listview);
		mEmpty = (TextView) rootView.findViewById(R.id.empty);
		mRecentListView.setEmptyView(mEmpty);
		// mAdapter is still null here because initRecentData creates it after the view exists;
		// initRecentData then sets the adapter again.
		mRecentListView.setAdapter(mAdapter);
		mRecentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RecentItem item = (RecentItem) mAdapter.getItem(position);
				ReaderInfo reader = new ReaderInfo();
				// Recent ids take the form owner id, underscore, partner id, as built in
				// onNewReaderMsgReceive. For "12_34", strings[1] is "34", the reader to chat with.
				String[] strings = TextUtils.split(item.getId(), "_");
				// Opening a conversation clears its unread count, saves it and redraws only that
				// row before leaving.
				item.setNewNum(0);
				mRecentDB.saveRecent(item);
				mAdapter.updateView(position);
				reader.setReader_id(strings[1]);
				reader.setFace_image(item.getFaceImg());
				reader.setNickname(item.getName());
				Intent toChatIntent = new Intent(parentActivity,
						ChatActivity.class);
				toChatIntent.setAction("recent chat view");
				// REORDER_TO_FRONT brings an already running ChatActivity forward instead of
				// stacking another one.
				toChatIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				toChatIntent.putExtra("reader", reader);
				startActivity(toChatIntent);
			}
		});

		mRecentListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View arg1, final int position, long arg3) {
						final RecentItem item = (RecentItem) mAdapter
								.getItem(position);
						new AlertDialog.Builder(parentActivity)
								.setTitle("删除？")
								.setNegativeButton("否",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setPositiveButton("是",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												// The row is dropped from the adapter by position
												// and the stored record by id; item was captured
												// when the dialog opened.
												mAdapter.remove(position);
												mRecentDB.delRecent(item
														.getId());
												mAdapter.notifyDataSetChanged();
												dialog.dismiss();
											}
										}).show();
						// Returning true consumes the long press, so the item click listener does
						// not also fire.
						return true;
					}
				});

	}

	private void initData() {
		mApplication = PushApplication.getInstance();
		mMsgDB = mApplication.getMessageDB();
		mRecentDB = mApplication.getRecentDB();
		initRecentData();
	}

	private void initRecentData() {
		String reader_id = ReaderInfo.getInstance().getReader_id();
		// Queries by the signed-in reader's id with a null tag list, the reverse of the group
		// fragment's query.
		mRecentDatas = mRecentDB.getRecentList(reader_id, null);
		mAdapter = new RecentAdapter(parentActivity,
				parentActivity.getHandler(), parentActivity.getTaskPool(),
				mRecentDatas, mRecentListView);
		mRecentListView.setAdapter(mAdapter);
		mAdapter.setListView(mRecentListView);
	}

	public void onNewReaderMsgReceive(Message msg) {

		ChatMessage msgItem = (ChatMessage) msg.obj;
		String customerId = msgItem.getFrom_reader_id();
		String nick = msgItem.getNick();
		String content = msgItem.getMessage();
		// The face image field holds a "reader_id=" string rather than a file name, for example
		// "reader_id=34".
		String faceImag = "reader_id=" + customerId;

		// The message is marked as received and new before it is stored under the owner and sender
		// pair.
		msgItem.setComMeg(true);
		msgItem.setIsNew(1);
		String ownerId = ReaderInfo.getInstance().getReader_id();
		mMsgDB.saveMsg(ownerId, customerId, msgItem);
		String recentId = ownerId + "_" + customerId;

		// Each incoming message creates a recent item with an unread count of 1 and the current
		// time, and addFirst puts it at the top of the list.
		RecentItem recentItem = new RecentItem(recentId, faceImag, nick,
				content, 1, System.currentTimeMillis());
		mRecentDB.saveRecent(recentItem);

		mAdapter.addFirst(recentItem);
	}

	public void onLoadImageComplete(Message msg) {
		// The type key must be present in the bundle. For "ChatNick", the view tagged with the
		// "data" value is a TextView and the nickname comes from the "url" key. Any other type
		// sets a bitmap on a CircleImageView.
		String type = msg.getData().getString("type");
		String imgUrl = msg.getData().getString("data");
		if (type.equals("ChatNick")) {
			TextView nickTV = (TextView) mRecentListView
					.findViewWithTag(imgUrl);
			// findViewWithTag returns null when no row in the list still carries that tag, for
			// example after the row was recycled for another item, so the result is dropped.
			if (nickTV != null) {
				nickTV.setText(msg.getData().getString("url"));
			}
		} else {
			CircleImageView imgV = (CircleImageView) mRecentListView
					.findViewWithTag(imgUrl);
			if (imgV != null && msg.obj != null) {
				imgV.setImageBitmap((Bitmap) msg.obj);
			}
		}
	}
}

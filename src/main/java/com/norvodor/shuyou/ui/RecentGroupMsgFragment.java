/*
 * Shows recent group conversations and keeps them in step with the recent-item store, using the
 * application's tag list. It splits setup across the lifecycle like the one-to-one fragment.
 * onCreateView builds the list and its listeners, and onActivityCreated loads the rows and creates
 * the RecentAdapter from the parent activity's handler and task pool. Incoming group messages
 * arrive through onNewGroupMsgReceive, which may play a sound, always stores the recent item and
 * shows it only for a held tag. onLoadImageComplete places loaded bitmaps.
 */
package com.norvodor.shuyou.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.norvodor.shuyou.model.Tag;
import com.norvodor.shuyou.push.activity.ChatActivity;
import com.norvodor.shuyou.push.adapter.RecentAdapter;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.push.db.RecentDB;
import com.norvodor.shuyou.widget.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedList;

public class RecentGroupMsgFragment extends Fragment {

	private View mainView;
	private PushApplication mApplication;
	private RecentDB mRecentDB; 

	private ListView mRecentListView;
	private RecentAdapter mAdapter;
	private LinkedList<RecentItem> mRecentDatas;
	private TextView mEmpty;
	private BaseFragmentUi parentActivity = null;
	private boolean isReloadData = false;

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
		initData();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initView(View rootView) {
		mRecentListView = (ListView) rootView.findViewById(R.id.recent_listview);
		mEmpty = (TextView) rootView.findViewById(R.id.empty);
		mRecentListView.setEmptyView(mEmpty);
		// mAdapter is null until initRecentData runs in onActivityCreated, which sets the adapter
		// again.
		mRecentListView.setAdapter(mAdapter);
		mRecentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RecentItem item = (RecentItem) mAdapter.getItem(position);
				// Clears the unread count, saves it and redraws only this row before opening the
				// chat.
				item.setNewNum(0);
				mRecentDB.saveRecent(item);
				mAdapter.updateView(position);
				/**群组聊天*/
				Intent toChatIntent = new Intent(parentActivity, ChatActivity.class);
				toChatIntent.setAction("group chat view");
				toChatIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// For a group row the recent id is the group tag, so it is passed as GroupTag,
				// along with the row's name as the title and its face image.
				toChatIntent.putExtra("GroupTag", item.getId());
				toChatIntent.putExtra("title", item.getName());
				toChatIntent.putExtra("groupImg", item.getFaceImg());
				startActivity(toChatIntent);
			}
		});

		mRecentListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View arg1, final int position, long arg3) {
						final RecentItem item = (RecentItem) mAdapter.getItem(position);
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
												// The item is captured when the dialog opens, so the
												// store delete still uses its id after the row
												// leaves the adapter.
												mAdapter.remove(position);
												mRecentDB.delRecent(item.getId());
												mAdapter.notifyDataSetChanged();
												dialog.dismiss();
											}
										}).show();
						// Returning true consumes the long press, so no item click follows.
						return true;
					}
				});

	}

	private void initData() {
		mApplication = PushApplication.getInstance();
		mRecentDB = mApplication.getRecentDB();
		initRecentData();
	}

	private void initRecentData() {
		// A null reader id with the application's tag list is the reverse of the chat fragment's
		// query, which passes an id and no tags.
		String reader_id = null;
		ArrayList<Tag> tagList = PushApplication.getInstance().getTagList();
		mRecentDatas = mRecentDB.getRecentList(reader_id,tagList);
		mAdapter = new RecentAdapter(parentActivity,
				parentActivity.getHandler(), parentActivity.getTaskPool(),
				mRecentDatas, mRecentListView);
		mRecentListView.setAdapter(mAdapter);
		mAdapter.setListView(mRecentListView);
	}
	

	public void onNewGroupMsgReceive(Message msg) {

		ChatMessage msgItem = (ChatMessage) msg.obj;
		// The message's target id fills the recent item's image field, and its tag becomes the
		// recent id, so rows are keyed by group.
		String groupImg = msgItem.getTo_reader_id();
		String recentId = msgItem.getTag();
		/*
		 * 新消息提示音
		 */
		if(PushApplication.getInstance().getSpUtil().getMsgSound() && !msgItem.getFrom_reader_id().equals(ReaderInfo.getInstance().getReader_id())){
			PushApplication.getInstance().getMediaPlayer().start();
		}
		
		int newNum = 1;
		/*
		 * 自己发的消息new num 为0
		 * */
		if(msgItem.getFrom_reader_id().equals(ReaderInfo.getInstance().getReader_id())){
			newNum = 0;
		}
		RecentItem recentItem = new RecentItem(recentId, groupImg, msgItem.getNick(),
				msgItem.getMessage(), newNum, System.currentTimeMillis());
		// Every group message is saved, but it is added to the visible list only if the tag list
		// contains a Tag built from this id, a check that depends on Tag.equals.
		mRecentDB.saveRecent(recentItem);
		if(PushApplication.getInstance().getTagList().contains(new Tag(recentId))){
			mAdapter.addFirst(recentItem);
		}
	}
	
	public void onLoadImageComplete(Message msg) {
		// Unlike the chat fragment, no type is read. Every result is treated as a bitmap for the
		// view tagged with the "data" value, and a null bitmap or a view no longer in the list is
		// skipped.
		String imgUrl = msg.getData().getString("data");
		CircleImageView imgV = (CircleImageView)mRecentListView.findViewWithTag(imgUrl);
		if(imgV!=null && msg.obj!=null){
			imgV.setImageBitmap((Bitmap)msg.obj);
		}
	}
}

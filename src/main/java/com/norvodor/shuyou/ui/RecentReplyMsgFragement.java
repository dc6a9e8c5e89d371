/*
 * Shows the logged-in reader's recent replies, loaded from RecentReplyDB, and lets the user open
 * or delete them. onCreateView inflates the layout and wires the click handlers. onActivityCreated
 * then stores the host activity and builds the adapter with that activity's Handler and task pool.
 * The host passes adapter Messages to onLoadImageComplete, which fills in nicknames and avatars by
 * view tag. onNewReplyMsgReceive rebuilds the list from the database.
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
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.db.RecentReplyDB;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.RecentReplyItem;
import com.norvodor.shuyou.widget.CircleImageView;

import java.util.LinkedList;

public class RecentReplyMsgFragement  extends Fragment{

	/** 当前fragement所在的activity */
	private BaseFragmentUi parentActivity = null;
	private boolean isReloadData = false;

	private  RecentReplyMsgAdapter mAdapter;
	private  RecentReplyDB mRecentReplyDB;
	private  int position;
	private LinkedList<RecentReplyItem> mRecentReplyDatas;
	private PushApplication mApplication;
	
	private ListView mRecentListView;
	private  TextView mEmpty;
	private View mainView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.recent_chat_layout, null);
		initView(mainView);
		return mainView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		// Must be set before initData, because the adapter is built from this activity's handler
		// and task pool.
		parentActivity = (BaseFragmentUi) getActivity();
		initData();
		super.onActivityCreated(savedInstanceState);
	}

	public void onStart() {
		super.onStart();
	}

	private void initView(View rootView) {
		mRecentListView = (ListView) rootView.findViewById(R.id.recent_listview);
		mEmpty = (TextView) rootView.findViewById(R.id.empty);
		mRecentListView.setEmptyView(mEmpty);
		mRecentListView.setAdapter(mAdapter);
		mRecentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click clears the unread count, saves it to the database and hides the visible
				// marker. Type "4" then opens UiTopicReview with the topic id, and any other type
				// opens UiRecentMsgDetail with the whole item.
				RecentReplyItem item = (RecentReplyItem) mAdapter.getItem(position);
				//更新到数据库
				item.setNum(Integer.toString(0));
				mRecentReplyDB.saveRecent(item);
				//更新view 隐藏提示数字
				mAdapter.updateView(position);
				if (item.getType().equals("4")){
					Bundle param = new Bundle();
					param.putString("groupName", "from MSG");
					param.putString("topicId", item.getKey_id());
					((BaseFragmentUi) getActivity()).overlay(UiTopicReview.class, param);
				}else{
					//跳转到回复详情界面
					Intent toDetailIntent = new Intent(parentActivity, UiRecentMsgDetail.class);
					toDetailIntent.setAction("recent chat view");
					// An existing UiRecentMsgDetail instance in the task is brought to the front
					// instead of being stacked again.
					toDetailIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					toDetailIntent.putExtra("ReplyItem", item);
					startActivity(toDetailIntent);
				}
			}

		});
		
		mRecentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View arg1, final int position, long arg3) {
				// The item is captured before the dialog opens, so the database delete still has
				// it after the list removal.
				final RecentReplyItem item = (RecentReplyItem) mAdapter.getItem(position);
				new AlertDialog.Builder(parentActivity)
				.setTitle("删除？")
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This removes the entry from the adapter's list, which is the same object
						// as mRecentReplyDatas, and then from the database.
						mAdapter.remove(position);
						mRecentReplyDB.delRecent(item);
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				}).show();
				return true;
			}
		});
	}

	private void initData() {
		mApplication = PushApplication.getInstance();
		mRecentReplyDB = mApplication.getRecentReplyDB();
		initRecentData();
	}

	private void initRecentData() {
		if (BaseAuth.isLogin()) {
			String reader_id=ReaderInfo.getInstance().getReader_id();
			// Each call reads a fresh list and builds a new adapter, replacing the previous list
			// and adapter.
			mRecentReplyDatas = mRecentReplyDB.getRecentReplyList(reader_id);
			mAdapter = new RecentReplyMsgAdapter(parentActivity, parentActivity.getHandler(), parentActivity.getTaskPool(), mRecentReplyDatas,mRecentListView);
			mRecentListView.setAdapter(mAdapter);
			mAdapter.setListView(mRecentListView);
		}
	}
	
	// 收到新的回复提醒，重新读取
	public void onNewReplyMsgReceive() {
		initRecentData();
	}

	//加载更新
	public void onLoadImageComplete(Message msg) {
		String type = msg.getData().getString("type");
		// "data" holds the view tag, either the position or the position plus reader id.
		String imgUrl = msg.getData().getString("data");
		if (type.equals("ReplyNick")) {
			// findViewWithTag only searches current rows, so a result for a row that has scrolled
			// away is dropped.
			TextView nickTV = (TextView) mRecentListView.findViewWithTag(imgUrl);
			if (nickTV != null)
				nickTV.setText(msg.getData().getString("url"));
		}else{
			// Any type other than "ReplyNick" is treated as an avatar. A missing view or a null
			// bitmap leaves the default avatar.
			CircleImageView imgV=(CircleImageView)mRecentListView.findViewWithTag(imgUrl);
			if(imgV==null)
				return;
			if(msg.obj==null)
				return;
			else
				imgV.setImageBitmap((Bitmap)msg.obj);
		}
		return;
	}

}

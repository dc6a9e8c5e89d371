/*
 * Lists the recent replies that getRecentShuyouCircleReplyList returns for the logged-in reader
 * from the application-wide RecentReplyDB. onCreate sets up the header and registers ImageHandler.
 * It then wires the list's click handlers in initView and builds the adapter in initRecentData,
 * which does nothing when no one is logged in. A tap zeroes the row's count, saves it and opens
 * UiFriendsTimeline for that entry; a long press asks before removing the row from both the
 * adapter and the database. ImageHandler fills in avatars and nicknames found by view tag.
 */
package com.norvodor.shuyou.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.db.RecentReplyDB;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.RecentReplyItem;
import com.norvodor.shuyou.widget.CircleImageView;

import java.util.LinkedList;

public class UiShuYouCircleRecentMsg extends BaseUi {

	private ImageView img_head_ico;
	private ImageView img_head_link_1;
	private ImageView img_head_link_2;
	private TextView tv_head_title;
	
	private ListView mRecentListView;
	private TextView mEmpty;
	
	private PushApplication mApplication;
	/**
	 * The backing list handed to the adapter; it stays null when no reader was logged in at
	 * creation.
	 */
	private LinkedList<RecentReplyItem> mRecentReplyDatas;
	private RecentReplyDB mRecentReplyDB;
	private boolean isReloadData = false;
	private RecentReplyMsgAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.recent_shuyou_circle_msg);

		initHeadView();

		setHeadTitle("消息列表");

		// Registered before initData, so getHandler() returns this handler when the adapter is
		// built.
		setHandler(new ImageHandler(this));
		
		initView();
		// initData must follow initView, because it needs mRecentListView to attach the adapter.
		initData();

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

	private void initView(){
		mRecentListView = (ListView) findViewById(R.id.recent_listview);
		mEmpty = (TextView) findViewById(R.id.empty);
		mRecentListView.setEmptyView(mEmpty);
		// mAdapter is still null at this point because initData runs afterwards; initRecentData
		// attaches the real adapter.
		mRecentListView.setAdapter(mAdapter);
		mRecentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RecentReplyItem item = (RecentReplyItem)mAdapter.getItem(position);
				// Clears the count on screen and stores a count of "0", so the saved item also
				// holds a zero count when the list is loaded again.
				mAdapter.updateView(position);
				item.setNum(Integer.toString(0));
				mRecentReplyDB.saveRecent(item);
				Intent toDetailIntent = new Intent(UiShuYouCircleRecentMsg.this, UiFriendsTimeline.class);
				toDetailIntent.setAction("timeline detail info");
				// UiFriendsTimeline receives the action string and the entry's key id under
				// "time_line_id" to pick the timeline item.
				toDetailIntent.putExtra("time_line_id", item.getKey_id());
				startActivity(toDetailIntent);
			}
			
		});
		mRecentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View arg1, final int position,
					long arg3) {
				// Fetched now, so the confirm callback deletes from the database the same entry it
				// removes by position from the adapter.
				RecentReplyItem item  = (RecentReplyItem)mAdapter.getItem(position);
				 new AlertDialog.Builder(UiShuYouCircleRecentMsg.this)
				 	.setTitle("删除？")
				 	.setNegativeButton("否", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
							}
						})
					.setPositiveButton("是",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mAdapter.remove(position);
								mRecentReplyDB.delRecent(item);
								mAdapter.notifyDataSetChanged();
								dialog.dismiss();
							}
						}).show();
				 // Returning true consumes the long press, so the normal item click does not also
				 // fire.
				 return true;
			}
		});
	}

	private void initData(){
		mApplication = PushApplication.getInstance();
		mRecentReplyDB = mApplication.getRecentReplyDB();
		initRecentData();
	}
	
	private void initRecentData(){
		// When no one is logged in, neither the data nor the adapter is set, and the list shows
		// its empty view.
		if (BaseAuth.isLogin()) {
			String reader_id = ReaderInfo.getInstance().getReader_id();
			mRecentReplyDatas = mRecentReplyDB.getRecentShuyouCircleReplyList(reader_id);
			 mAdapter=new RecentReplyMsgAdapter(UiShuYouCircleRecentMsg.this,getHandler(), getTaskPool(),
					 mRecentReplyDatas,mRecentListView);
			mRecentListView.setAdapter(mAdapter);
			mAdapter.setListView(mRecentListView);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Runs only when logged in, matching the check in initRecentData, and calls
		// clearShuyouReplyMsgCount for that reader.
		if(BaseAuth.isLogin()){
			mRecentReplyDB.clearShuyouReplyMsgCount(ReaderInfo.getInstance().getReader_id());
		}
		super.onDestroy();
	}

	private class ImageHandler extends BaseHandler {
		public ImageHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			try {
				switch (msg.what) {
				case 5:
					
					String type = msg.getData().getString("type");
					String imgUrl = msg.getData().getString("data");
					// A "ReplyNick" message carries a nickname in "url" for the TextView tagged
					// with "data". Any other type carries a bitmap in obj for the image view with
					// that tag. Either is dropped when no row shows that tag.
					if( type.equals("ReplyNick") ){
						TextView nickTV = (TextView)mRecentListView.findViewWithTag(imgUrl);
						if( nickTV != null )
							nickTV.setText( msg.getData().getString("url") );
					}else{
						CircleImageView imgV = (CircleImageView)mRecentListView.findViewWithTag(imgUrl);
						if( imgV != null && msg.obj != null )
							imgV.setImageBitmap((Bitmap) msg.obj);						
					}
					
								
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, such as a message with no "type" making type.equals throw, is
				// printed and shown as a toast.
				ui.toast(e.getMessage());
			}
		}
	}

	/**
	 * Closes the screen from the header icon or title; the two hidden header images have no
	 * listener.
	 */
	private class MyClickListener implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:

				UiShuYouCircleRecentMsg.this.finish();
				break;

			default:

				break;
			}
		}
	}
}

/*
 * Shows the groups a reader has joined as a pull-up-to-load-more list and opens a group's topics
 * when a row is tapped. onCreate reads the reader id from the launching intent, builds the header
 * and list, and requests page 1 with task id 1057. onLoad asks for the next page, and
 * onTaskComplete appends each successful page to allGroupItems, the list the adapter shows.
 * latestCommandMap remembers the last requested page between these calls. GroupListHandler
 * receives cover bitmaps and sets them on the matching row images.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Group;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.RoundImageView;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;

public class UiMyGroup extends BaseUi implements UpPullReFlashListView.IReflashListener{

	private GroupListViewAdapter groupAdapter;
	private UpPullReFlashListView groupListView;
	private BaseHandler mHandler;
	private TextView tv_head_title;
	private ImageView img_head_ico, img_head_link_1, img_head_link_2;
	private String readerId;
	private ArrayList<HashMap<String, Object>> allGroupItems;
	/**
	 * Holds the last requested page number as a String under "params". It stays null until the
	 * first request succeeds in being sent, and onLoad does nothing while it is null.
	 */
	private HashMap<String, Object> latestCommandMap = null;
	Context mContext = null;
	ArrayList<Group> allGroupList;
	/**
	 * Becomes true after any successful page and is never reset. It decides whether a failed
	 * response means the end of the list or an empty result.
	 */
	private boolean isHasData = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shuyougroup_item);
		
		// The handler is created and registered before setUpGroupListView because the adapter is
		// given mHandler, so it must not be null there.
		mHandler = new GroupListHandler(this);
		setHandler(mHandler);
		
		// 获取用户ID
		readerId = getIntent().getExtras().getString("readerId");
		initHeadView();
		setHeadTitle("加入的小组");
		
		// 设置小组列表
		setUpGroupListView();
		
		// 获得所有小组
		doallGroupTask();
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
	 * 加载列表数据
	 */
	private void setUpGroupListView() {
		groupListView = (UpPullReFlashListView) findViewById(R.id.shuyou_all_group);
		groupListView.setInterface(this);

		allGroupItems = new ArrayList<HashMap<String, Object>>();
		// The adapter shares the same allGroupItems list, so appending to it and then calling
		// notifyDataSetChanged is enough to show new rows.
		groupAdapter = new GroupListViewAdapter(this, mHandler, taskPool, allGroupItems,
				R.layout.shuyou_group_list_item, new String[] { "group_id",
						"face_image", "group_name", "fans_count",
						"introduction", "ower_reader_id", "nickname",
						"username", "topic_count" }, new int[] {
						R.id.img_group_cover, R.id.group_name,
						R.id.group_member_num });

		groupListView.setAdapter(groupAdapter);

		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions at or past the item count are ignored, so a click on any row without a
				// backing map does nothing.
				if (position < allGroupItems.size()) {
					String groupId = (String) (allGroupItems.get(position)
							.get("group_id"));
					String groupName = (String) (allGroupItems.get(position)
							.get("group_name")); 
					Bundle param = new Bundle();
					param.putString("GroupId", groupId);
					param.putString("groupName", groupName);
					// Passes the id under "GroupId" and the name under "groupName", the keys the
					// topic screen receives.
					overlay(UiGroupTopic.class, param);
				}
			}
		});
	}
	
	/**
	 * 获得所有小组列表
	 */
	private void doallGroupTask() {

		// A full load always restarts at page 1. The old items are cleared and the list is
		// scrolled to the top, so pages are not mixed with earlier results.
		int page = 1;
		if (allGroupItems != null) {
			allGroupItems.clear();
		}
		if (groupListView != null) {
			groupListView.setSelection(0);
		}

		showLoadBar("正在加载");
		HashMap<String, String> urlParamsall = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		urlParamsall.put("readerId", readerId);
		urlParamsall.put("pageId", Integer.toString(page));
		try {
			doTaskAsync(1057, "http://api.example:6001/group/joinGroupList", urlParamsall);
			// The page is recorded only if doTaskAsync returns without throwing. A failed send
			// therefore leaves latestCommandMap as it was.
			commandMap.put("params", Integer.toString(page));
			setLatestCommandMap(commandMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public HashMap<String, Object> getLatestCommandMap() {
		return latestCommandMap;
	}

	public void setLatestCommandMap(HashMap<String, Object> latestCommandMap) {
		this.latestCommandMap = latestCommandMap;
	}
	
	/**
	 * Called by the list view on pull-up. For example, a stored "params" of "2" makes pageID 3;
	 * pageId "3" is requested and "3" is stored back.
	 */
	public void onLoad() {
		// 上拉获取更多数据
		HashMap<String, Object> commandMap = getLatestCommandMap();

		if (commandMap != null) {

			String page = (String) (commandMap.get("params"));
			int pageID = Integer.parseInt(page) + 1;
			HashMap<String, String> urlParamsall = new HashMap<String, String>();
			urlParamsall.put("readerId", readerId);
			urlParamsall.put("pageId", Integer.toString(pageID));
			try {
				doTaskAsync(1057, "http://api.example:6001/group/joinGroupList",
						urlParamsall);
				// The same map object is updated in place, so the next onLoad continues from this
				// page.
				commandMap.put("params", Integer.toString(pageID));
				setLatestCommandMap(commandMap);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);

		switch (taskId) {
		case 1057:
			try {
				// The list's loading state and the load bar are cleared before the result code is
				// checked, so they end on both success and failure.
				groupListView.loadingComplete();
				String resultCode = message.getCode();
				hideLoadBar(null);
				if (resultCode.equals("10000")) {
					allGroupList = (ArrayList<Group>) message.getResultList(Group.class
							.getSimpleName());
					ArrayList<HashMap<String, Object>> newItems = AppUtil
							.dataToList(allGroupList, new String[] { "group_id",
									"face_image", "group_name", "fans_count",
									"introduction", "ower_reader_id",
									"nickname", "username" });
					isHasData = true;
					// New pages are appended rather than replacing the list, which keeps earlier
					// pages visible while scrolling.
					allGroupItems.addAll(newItems);
					groupAdapter.notifyDataSetChanged();
				} else {
					// Example: if pages 1 and 2 succeeded and page 3 does not, the list is marked
					// fully loaded. If page 1 itself fails, the list area is hidden and the
					// no-result layout is shown.
					if (isHasData)
						groupListView.allDataLoadingComplete();
					else {
						findViewById(R.id.line_lay_list_data).setVisibility(
								View.GONE);
						findViewById(R.id.linelayout_no_result).setVisibility(
								View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
	// 头部视图点击效果
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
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
	
	private class GroupListHandler extends BaseHandler {
		
		private RoundImageView img_list;
		private String type;
		private String imgUrl;
		
		public GroupListHandler(BaseUi baseUi) {
			super(baseUi);
		}

		/**
		 * Any exception while handling a message is printed and its message is shown as a toast
		 * instead of being thrown.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:
					type = msg.getData().getString("type");
					// For "listcover" messages, "data" carries the image URL. The row image is
					// found by a view tag equal to that URL, and a row no longer on screen gives
					// null and is skipped.
					if (type.equals("listcover")) {
						imgUrl = msg.getData().getString("data");
						img_list = (RoundImageView) groupListView
								.findViewWithTag(imgUrl);
						if (img_list != null && msg.obj !=null) {
							img_list.setImageBitmap((Bitmap) msg.obj);
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				toast(e.getMessage());
			}
		}
	}
	
	/**
	 * Called when an item has been selected from the Option Menu.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The home button closes the screen. Every other item falls through to the base class,
		// whose return value is passed on.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}
	
	/** Invoked on Option menu create **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

}

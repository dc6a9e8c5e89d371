/*
 * Lists all reading groups of the type passed in the launching intent's "type" extra, loading
 * pages from the group list endpoint through task 1027 and appending them to an adapter of row
 * maps. onCreate builds the header, handler and list, then requests page 1. onLoad asks for the
 * next page using the page number kept as a string in latestCommandMap. onTaskComplete appends
 * successful pages or marks the list finished on any other code, while GroupListHandler places
 * downloaded covers into rows found by URL tag. Tapping a row opens UiGroupTopic, and the header
 * icon or search action opens UiFindMore.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class UiAllGroup extends BaseUi implements UpPullReFlashListView.IReflashListener {

	private BaseHandler mHandler;

	private UpPullReFlashListView groupListView = null;

	private GroupListViewAdapter groupAdapter;

	/**
	 * Adapter rows built from Group models; cleared by doallGroupTask and extended by each
	 * successful reply.
	 */
	private ArrayList<HashMap<String, Object>> allGroupItems;

	ArrayList<Group> allGroupList;

	/**
	 * "params" holds only the last requested page number as a String, e.g. "1", not a params map.
	 */
	private HashMap<String, Object> latestCommandMap = null;

	/**
	 * Group type from the intent extra; it is sent with every request and shown in the title.
	 */
	String type;

	private ImageView img_head_ico;
	private ImageView img_head_link_1;
	private ImageView img_head_link_2;
	private TextView tv_head_title;
	
	Context mContext = null;

	LinearLayout tempLineLay = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shuyougroup_item);

		Intent intent = getIntent();
		// getExtras() is used directly, so the launching intent must carry a "type" extra.
		type = intent.getExtras().getString("type");

		// The handler is created before setUpGroupListView because the adapter takes mHandler.
		mHandler = new GroupListHandler(this);

		initHeadView();
		setHeadTitle(type + "全部小组");
		setHandler(mHandler);
		setUpGroupListView();
		doallGroupTask(type, "1");
	}

	private void initHeadView() {

		MyClickListener clickListener = new MyClickListener();

		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);

		img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
		img_head_link_1.setOnClickListener(clickListener);

		img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
		img_head_link_2.setOnClickListener(clickListener);
		img_head_link_2.setVisibility(View.GONE);

		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);

	}

	private void setHeadTitle(String title) {
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	private void setUpGroupListView() {

		groupListView = (UpPullReFlashListView) findViewById(R.id.shuyou_all_group);
		groupListView.setInterface(this);
		allGroupItems = new ArrayList<HashMap<String, Object>>();

		groupAdapter = new GroupListViewAdapter(this, mHandler, taskPool,
				allGroupItems, R.layout.shuyou_group_list_item, new String[] {
						"group_id", "face_image", "group_name", "fans_count",
						"introduction", "ower_reader_id", "nickname",
						"username", "topic_count" }, new int[] {
						R.id.img_group_cover, R.id.group_name,
						R.id.group_member_num });

		groupListView.setAdapter(groupAdapter);

		// 点击列表项跳转到小组话题页面
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position indexes allGroupItems directly; positions past the last row open
				// nothing.
				if (position < allGroupItems.size()) {
					String groupId = (String) allGroupItems.get(position).get(
							"group_id");
					String groupName = (String) allGroupItems.get(position)
							.get("group_name");

					Bundle param = new Bundle();
					param.putString("GroupId", groupId);
					param.putString("groupName", groupName);
					overlay(UiGroupTopic.class, param);
				}

			}
		});
		
	}

	/**
	 * Restarts at the given page: it clears the rows, scrolls to the top, shows the load bar and
	 * records page as the paging cursor once the request has started.
	 */
	private void doallGroupTask(String type, String page) {

		if (allGroupItems != null) {
			allGroupItems.clear();
		}

		if (groupListView != null) {
			groupListView.setSelection(0); // 滚动到头部
		}

		showLoadBar("正在加载");

		HashMap<String, String> urlParamsall = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		urlParamsall.put("type", type);
		urlParamsall.put("pageId", page);

		try {
			doTaskAsync(1027, "http://api.reading-app.example:6001/group/groupList", urlParamsall);
			// Only the page string is stored; loadmore rebuilds each request from it and the type
			// argument.
			commandMap.put("params", page);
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
	 * Requests the page after the stored one, e.g. "1" gives pageId "2", and stores "2" before any
	 * reply, so repeated onLoad calls keep advancing. Nothing happens before the first request.
	 */
	private void loadmore(String type) {
		HashMap<String, Object> commandMap = getLatestCommandMap();
		if (commandMap != null) {
			String page = (String) commandMap.get("params");
			int pageID = Integer.parseInt(page) + 1;

			HashMap<String, String> urlParamsall = new HashMap<String, String>();
			urlParamsall.put("type", type);
			urlParamsall.put("pageId", Integer.toString(pageID));

			try {
				doTaskAsync(1027, "http://api.reading-app.example:6001/group/groupList", urlParamsall);
				commandMap.put("params", Integer.toString(pageID));
				setLatestCommandMap(commandMap);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// The icon and title close the screen; the first header icon opens UiFindMore with
			// launch index 1.
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			case R.id.img_head_bar_1:
				Bundle param = new Bundle();
				param.putInt("launch index", 1);
				overlay(UiFindMore.class, param);
				break;

			default:
				break;
			}
		}
	}

	private class GroupListHandler extends BaseHandler {

		private RoundImageView img_list;

		private String imgUrl;

		private String type;

		public GroupListHandler(BaseUi ui) {
			super(ui);

		}

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			try {

				// Only what 5 with type "listcover" is handled: data is the cover URL, matched to
				// a RoundImageView by tag, and the bitmap is dropped if no view is found.
				switch (msg.what) {
				case 5:
					type = msg.getData().getString("type");

					if (type.equals("listcover")) {

						imgUrl = msg.getData().getString("data");

						img_list = (RoundImageView) groupListView
								.findViewWithTag(imgUrl);

						if (img_list != null && msg.obj != null) {
							img_list.setImageBitmap((Bitmap) msg.obj);
						}
					}

					break;
				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception is logged and shown as a toast through the base handler's ui.
				ui.toast(e.getMessage());
			}
		}

	}

	@Override
	public void onLoad() {
		loadmore(type);
	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		String resultCode;
		switch (taskId) {
		case 1027:

			try {

				// The footer is reset and the load bar hidden for every reply before the result is
				// examined.
				groupListView.loadingComplete();
				resultCode = message.getCode();
				hideLoadBar(null);

				// Code "10000" appends this page's groups after the current rows; any other code
				// tells the list that all data has loaded.
				if (resultCode.equals("10000")) {
					allGroupList = (ArrayList<Group>) message.getResultList("Group");

					ArrayList<HashMap<String, Object>> newItems = AppUtil
							.dataToList(
									allGroupList,
									new String[] { "group_id", "face_image",
											"group_name", "fans_count",
											"introduction", "ower_reader_id",
											"nickname", "username", });

					allGroupItems.addAll(newItems);
					groupAdapter.notifyDataSetChanged();
				} else {
					groupListView.allDataLoadingComplete();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The group action bar menu is inflated only when an inflater is available, and the
		// superclass result is returned either way.
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.group_actionbar_actions, menu);
		}
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		boolean bool = true;
		// Home closes the screen and returns true. action_search opens UiFindMore and then falls
		// through to default, so its return value comes from the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_search:
			Bundle param = new Bundle();
			param.putInt("launch index", 1);
			overlay(UiFindMore.class, param);
		default:
			
			bool = super.onMenuItemSelected(featureId, item);
			break;
		}
		return bool;
	}

	/**
	 * Pull events need no action here.
	 */
	public void onPull() {
	}
}

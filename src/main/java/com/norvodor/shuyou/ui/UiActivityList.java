/*
 * Shows a paged list of city events for the reader's city. Pages come from the activity list
 * endpoint through async task 1065 and are appended to an adapter as rows of maps. onCreate works
 * out the city, builds the header and list, then requests page 1. onReflash starts again from page
 * 1, and onLoad asks for the next page using the parameters kept in latestCommandMap. Replies are
 * handled in onTaskComplete, row images arrive as handler messages matched to views by URL tag,
 * and picking a city in UiCityList resets and reloads the list.
 */
package com.norvodor.shuyou.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Activity;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.ReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * 同城活动
 */
public class UiActivityList extends BaseUi implements ReFlashListView.IReflashListener {

	private ActivityListAdapter activityAdapter;

	/**
	 * Backing rows for the adapter, each keyed by activity_id, title, image, begintime, endtime
	 * and address; they are cleared on every reset and appended to on each successful page.
	 */
	private ArrayList<HashMap<String, Object>> activityItems;

	/**
	 * Holds the last request's params map under "params"; onLoad reads its pageId to work out the
	 * next page.
	 */
	private HashMap<String, Object> latestCommandMap = null;

	private BaseHandler mHandler;

	private ReFlashListView activityListView = null;

	private LinearLayout lay;

	private LinearLayout no_lay;

	private TextView text;

	private ArrayList<Activity> activityList = null;

	String city = null;

	private ImageView img_head_ico;
	private TextView tv_head_title;
	private Button head_button;
	/**
	 * True once any page since the last reset came back with code "10000"; it decides whether a
	 * later non-success reply means end of list or no events at all.
	 */
	private boolean hasResultData = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initView();
		// City is the address up to and including the first 市, e.g. "北京市海淀区" gives index 2 and
		// city "北京市"; with no 市, indexOf returns -1 and substring(0, 0) yields an empty string. A
		// null address falls back to 北京市.
		if (BaseAuth.getReader().getAddress() != null) {
			int index = BaseAuth.getReader().getAddress().indexOf("市");
			city = BaseAuth.getReader().getAddress().substring(0, index+1);
		} else {
			city = "北京市";
		}
		// initHeadView writes city onto the head button, so city must be set first.
		initHeadView();
		setHeadTitle("同城活动");

		// The handler must exist before setUpActivityList, because the adapter is built with
		// mHandler.
		mHandler = new ActivityListHandler(this);
		setHandler(mHandler);

		setUpActivityList();
		doActivityListTask();

	}

	private void initView() {
		lay = (LinearLayout) findViewById(R.id.lay);
		no_lay = (LinearLayout) findViewById(R.id.no_lay);
		text = (TextView) findViewById(R.id.no_text);
	}

	/**
	 * Resets to page 1: it clears the rows, scrolls to the top, shows the load bar, clears
	 * hasResultData, starts the request and records its params so onLoad continues from page 1.
	 */
	private void doActivityListTask() {
		int pageID = 1;
		if (activityItems != null) {
			activityItems.clear();
			activityAdapter.notifyDataSetChanged();
		}

		if (activityListView != null) {
			activityListView.setSelection(0); // 滚动到头部
		}

		showLoadBar("努力加载");
		hasResultData = false;
		HashMap<String, String> activityParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		activityParams.put("city", city);
		activityParams.put("pageId", Integer.toString(pageID));

		// The params are stored only if doTaskAsync returns without throwing, so a failed start
		// leaves the previous command map in place.
		try {
			doTaskAsync(1065, "http://api.reading-app.example:6001/activity/activityList", activityParams);
			commandMap.put("params", activityParams);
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

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private void initHeadView() {

		MyClickListener clickListener = new MyClickListener();

		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		head_button = (Button) findViewById(R.id.head_button);
		head_button.setOnClickListener(clickListener);

		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
		head_button.setText(city);
	}

	private void setHeadTitle(String title) {
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	// 设置活动列表
	private void setUpActivityList() {
		activityListView = (ReFlashListView) findViewById(R.id.activity_list);
		activityListView.setInterface(this);
		activityItems = new ArrayList<HashMap<String, Object>>();

		activityAdapter = new ActivityListAdapter(this, mHandler, taskPool,
				activityItems, R.layout.activity_list_item, new String[] {
						"activity_id", "title", "image", "begintime",
						"endtime", "address" }, new int[] {
						R.id.activity_title, R.id.activity_image,
						R.id.activity_start_time, R.id.activity_end_time,
						R.id.activity_address });

		activityListView.setAdapter(activityAdapter);

		// 点击列表项跳转到活动详情页面
		activityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Row position p maps to activityItems index p - 1, e.g. tapping position 3 opens
				// item 2. The refresh header at position 0 and the footer open nothing.
				if (position > 0 && (position - 1) < activityItems.size()) {
					String activityId = (String) activityItems
							.get(position - 1).get("activity_id");

					Bundle param = new Bundle();
					param.putString("activityId", activityId);

					overlay(UiActivity.class, param);
				}

			}
		});

	}

	/**
	 * 刷新
	 */
	@Override
	public void onReflash() {
		// Waits one second on the main thread, then reloads page 1 and closes the refresh header;
		// reflashComplete runs right after the request starts, not after its reply.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doActivityListTask();
				activityListView.reflashComplete();
			}
		}, 1000);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoad() {
		// Continues paging from the stored command, e.g. pageId "1" becomes "2". The same params
		// map is updated in place and stored again, so each call advances one page even before a
		// reply arrives. Nothing happens before the first request.
		HashMap<String, Object> commandMap = getLatestCommandMap();
		if (commandMap != null) {

			HashMap<String, String> activityParams = (HashMap<String, String>) commandMap
					.get("params");

			int pageID = Integer.parseInt(activityParams.get("pageId")) + 1;
			// City is put back with its own value, so later pages keep the city of the last reset
			// rather than the field.
			String city = activityParams.get("city");

			activityParams.put("city", city);
			activityParams.put("pageId", Integer.toString(pageID));

			try {
				doTaskAsync(1065, "http://api.reading-app.example:6001/activity/activityList",
						activityParams);
				commandMap.put("params", activityParams);
				setLatestCommandMap(commandMap);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onPull() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, from the city picker started by the head button, is handled. A
		// blank city still replaces the field but triggers no reload.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				city = data.getExtras().getString("city");// 得到新Activity
														// 关闭后返回的数据
				if (city.trim().length() > 0) {
					head_button.setText(city);
					hasResultData = false;
					doActivityListTask();
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The head icon and title close the screen; the head button opens UiCityList for a result
	 * under request code 1.
	 */
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			case R.id.head_button:
				Intent intent = new Intent();
				intent.setClass(UiActivityList.this, UiCityList.class);
				startActivityForResult(intent, 1);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);

		switch (taskId) {
		case 1065:

			// The load bar is hidden and the list footer reset before the result code is checked,
			// so both end on success and failure alike.
			hideLoadBar(null);

			try {

				String resultCode = message.getCode();

				activityListView.loadingComplete();

				// Code "10000" appends this page's rows after the existing ones;
				// doActivityListTask clears them first, so page 1 starts a fresh list.
				if (resultCode.equals("10000")) {
					hasResultData = true;
					lay.setVisibility(View.VISIBLE);
					no_lay.setVisibility(View.GONE);

					activityList = (ArrayList<Activity>) message.getResultList("Activity");

					ArrayList<HashMap<String, Object>> newItems = AppUtil
							.dataToList(
									activityList,
									new String[] { "activity_id", "title",
											"image", "begintime", "endtime",
											"address" });

					activityItems.addAll(newItems);
					activityAdapter.notifyDataSetChanged();

				} else {
					// 提示刷新完毕
					if (hasResultData) {
						// A non-success reply after earlier data marks the end of paging; with no
						// data since the last reset, the empty layout shows the city with 没有相关活动
						// instead.
						activityListView.allDataLoadingComplete();
						lay.setVisibility(View.VISIBLE);
						no_lay.setVisibility(View.GONE);
					} else {// 没有结果数据
						text.setText(city + "没有相关活动");
						lay.setVisibility(View.GONE);
						no_lay.setVisibility(View.VISIBLE);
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
	// 异步加载图片Handler
	private class ActivityListHandler extends BaseHandler {

		private ImageView imgV;

		private String imgUrl;

		private String type;

		public ActivityListHandler(BaseUi ui) {
			super(ui);

		}

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			try {

				// Only what 5 with type "activity" is handled: the data string is an image URL
				// looked up as a view tag in the list, and if no view carries that tag the bitmap
				// is dropped.
				switch (msg.what) {
				case 5:
					type = msg.getData().getString("type");
					if (type.equals("activity")) {

						imgUrl = msg.getData().getString("data");

						imgV = (ImageView) activityListView
								.findViewWithTag(imgUrl);

						if (imgV != null && msg.obj != null) {
							
							imgV.setImageBitmap((Bitmap) msg.obj);
						} 
					}
					break;
				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception is logged and its message shown as a toast through the base
				// handler's ui.
				ui.toast(e.getMessage());
			}
		}

	}


	/**
	 * These three overrides only delegate to BaseUi.
	 */
	@Override
	public void onTaskComplete(int taskId, String httpResult) {
		super.onTaskComplete(taskId, httpResult);
	}

	@Override
	public void onTaskComplete(int taskId) {
		super.onTaskComplete(taskId);
	}

	@Override
	public void onNetworkError(int taskId) {
		super.onNetworkError(taskId);
	}
}

/*
 * Shows the signed-in user's topics in two swipeable tabs, one for topics the user created and one
 * for topics the user replied to, each backed by a pull-to-refresh list. Selecting a tab rebuilds
 * one shared item list and adapter for that tab's list view, then requests page 1 asynchronously;
 * results come back through onTaskComplete and are appended to the shared list. onLoad requests
 * the next page using the page number kept in latestCommandMap, and onReflash reloads page 1 after
 * a delay. A long press asks for confirmation and then sends a delete or hide request, whose
 * success removes the row the adapter was told about beforehand.
 */
package com.norvodor.shuyou.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Topic;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.ReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the ReFlashListView callbacks, so each list set up through setUpTopicList reports
 * pull-to-refresh and load-more here.
 */
public class UiMyTopic extends BaseUi implements ReFlashListView.IReflashListener {
	// ---------------头部布局---------------
	private ImageView img_head_ico;
	private ImageView img_head_link_1;
	private ImageView img_head_link_2;
	private TextView tv_head_title;
	// ---------------头部布局---------------
	private LinearLayout topic_type;
	private ViewPager topicpager;
	private List<View> listviews;
	private ImageView iv;
	private TextView tv1;
	private TextView tv2;
	/**
	 * Width of one tab label, read lazily on the first page change because during onCreate tv1 has
	 * not been measured yet; it serves as both the cursor width and the cursor's step per tab.
	 */
	private int textViewW = 0;
	/**
	 * Selected tab, 0 or 1; it picks the endpoint, list view, dialog title and task code, and
	 * decides which list responses are still accepted.
	 */
	private int currIndex = 0;
	private View view1;
	private View view2;
	private ReFlashListView mycreatelist;
	private ReFlashListView myreviewlist;
	/**
	 * allTopicItems and topicAdapter are replaced on every setUpTopicList call, so they always
	 * belong to the list view set up last, which is the current tab's.
	 */
	ArrayList<Topic> groupTopicList;
	private ArrayList<HashMap<String, Object>> allTopicItems;
	private GroupTopicListViewAdapter topicAdapter;
	private BaseHandler mHandler;
	/**
	 * Data index of the long-pressed row (the list position minus the header row), handed to the
	 * adapter before a delete request is sent.
	 */
	int positionDel;
	// 最新命令消息
	private HashMap<String, Object> latestCommandMap = null;

	String topicId = null;

	/**
	 * True once the current load has returned at least one successful page; it decides between
	 * showing the empty layout and marking the end of paging.
	 */
	private boolean isHasResult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mytopic);
		mHandler = new TopicListHandler(this);
		setHandler(mHandler);
		initHeadView();
		setHeadTitle("我的话题");
		findViewId();
		initViewPager();
		initTextView();
		initImageView();
		setView1();
		setMyTopic();

	}

	/**
	 * 头部布局及事件
	 */
	private void initHeadView() {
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

	/**
	 * Tapping the back icon or the title closes the screen; the two hidden header images have no
	 * case and do nothing.
	 */
	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			}
		}
	}

	private void setHeadTitle(String titleString) {
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(titleString);
	}

	private void findViewId() {
		topic_type = (LinearLayout) findViewById(R.id.topic_type);
		tv1 = (TextView) findViewById(R.id.topic1);
		tv2 = (TextView) findViewById(R.id.topic2);
		iv = (ImageView) findViewById(R.id.topic_cursor);
		topicpager = (ViewPager) findViewById(R.id.topicpager);
		// With only two pages, a limit of 1 keeps the page that is not shown alive, so its list
		// keeps its views when the tab changes.
		topicpager.setOffscreenPageLimit(1);
	}

	private void initViewPager() {
		listviews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		// Both pages inflate the same layout, so each holds its own group_topic_list, lay and
		// no_lay, which are always looked up through view1 or view2.
		view1 = mInflater.inflate(R.layout.group_topic, null);
		view2 = mInflater.inflate(R.layout.group_topic, null);
		listviews.add(view1);
		listviews.add(view2);
		topicpager.setAdapter(new MainViewPagerAdapter(listviews));
		topicpager.setCurrentItem(0);
		topicpager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void initImageView() {
		// An identity translation leaves the cursor at the left edge, under tab 0.
		Matrix matrix = new Matrix();
		matrix.postTranslate(0, 0);
		iv.setImageMatrix(matrix);
	}

	/**
	 * 选中后的颜色变化
	 */
	private void initTextView() {
		tv1.setOnClickListener(new MyOnClickListener(0));
		tv2.setOnClickListener(new MyOnClickListener(1));
		tv1.setTextColor(this.getResources().getColor(R.color.focus_background));
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The cursor starts at half the screen width because there are two tabs, e.g. a 1080 px
		// wide display gives a 540 px cursor.
		setImageViewWidth(metric.widthPixels / 2);
	}

	/**
	 * A tap only moves the pager; the cursor, colours and data reload all happen in
	 * onPageSelected.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			topicpager.setCurrentItem(index);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int tabIndex) {
			if (textViewW == 0) {
				textViewW = tv1.getWidth();
			}
			// The cursor slides from the old tab's offset to the new one, e.g. with textViewW 540
			// going from tab 0 to tab 1 it moves from 0 to 540 px; currIndex must be read before
			// it is overwritten.
			Animation animation = new TranslateAnimation(textViewW * currIndex,
					textViewW * tabIndex, 0, 0);
			currIndex = tabIndex;
			// Without fill-after the cursor would snap back to its layout position when the
			// animation ends.
			animation.setFillAfter(true);
			animation.setDuration(300);
			iv.startAnimation(animation);
			setTextTitleSelectedColor(tabIndex);
			setImageViewWidth(textViewW);

			// Every selection, even a return to an earlier tab, clears the shared list and reloads
			// page 1 of that tab.
			setMyTopic();

		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixs) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * tab 光标宽度
	 * 
	 * @param width
	 */
	private void setImageViewWidth(int width) {
		// Skips a layout request when the width is already right.
		if (width != iv.getWidth()) {
			ViewGroup.LayoutParams laParams = iv.getLayoutParams();
			laParams.width = width;
			iv.setLayoutParams(laParams);
		}
	}

	/**
	 * 文字变化
	 * 
	 * @param pos
	 */
	private void setTextTitleSelectedColor(int pos) {
		// Gives the label at index pos the focus colour and every other label black; the loop
		// count is taken from the pager's children and the labels from topic_type.
		int count = topicpager.getChildCount();
		for (int i = 0; i < count; i++) {
			TextView mTextView = (TextView) topic_type.getChildAt(i);
			if (pos == i) {
				mTextView.setTextColor(this.getResources().getColor(
						R.color.focus_background));
			} else {
				mTextView.setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * Creates a fresh item list and adapter for the given list view and wires its refresh
	 * callbacks, long press and item click; it must run before doTopicListTask so responses land
	 * in the list now shown.
	 */
	private void setUpTopicList(ReFlashListView mList) {
		mList.setInterface(this);
		allTopicItems = new ArrayList<HashMap<String, Object>>();
		topicAdapter = new GroupTopicListViewAdapter(this, allTopicItems,
				R.layout.group_topic_item, new String[] { "topic_id", "title",
						"group_name", "update_time", "image_content",
						"praise_count", "reply_count", "text_content",
						"group_id" }, new int[] { R.id.topic_name,
						R.id.topic_time, R.id.topic_review, R.id.topic_zan,
						R.id.topic_context });
		mList.setAdapter(topicAdapter);
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// 列表头部占一行，故减一
				positionDel = position - 1;

				String title = "确定删除该话题？";
				// Position 0 is the list header and positions past the data are footer rows;
				// returning false leaves those long presses unhandled.
				if (position == 0 || position - 1 >= allTopicItems.size()) {
					return false;
				}
				topicId = (String) allTopicItems.get(position - 1).get(
						"topic_id");
				if (currIndex == 0) {
					title = "确定删除该话题？";
				} else {
					title = "移除列表？";
				}
				new AlertDialog.Builder(UiMyTopic.this)
						.setTitle(title)
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {

										(dialog).dismiss();
									}
								})
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The row index is stored in the adapter before the
										// request so that onTaskComplete can remove exactly that
										// row when task 1061 or 1062 succeeds.
										topicAdapter.setDelPosition(positionDel);
										HashMap<String, String> urlParams = new HashMap<String, String>();
										urlParams.put("topicId", topicId);
										try {
											// Tab 0 sends task 1061 to the topicDel endpoint; tab
											// 1 sends task 1062 to topicHide.
											if (currIndex == 0) {
												doTaskAsync(
														1061,
														"http://www.bookclub.example:6001/topic/topicDel", urlParams);
											} else {
												doTaskAsync(
														1062,
														"http://www.bookclub.example:6001/topic/topicHide", urlParams);
											}

										} catch (Exception e) {
											e.printStackTrace();
										}
										(dialog).dismiss();
									}
								}).show();
				return true;
			}
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same header and footer guard as the long press; a data row opens UiTopicReview
				// with its group id, group name and topic id.
				if (position == 0 || position - 1 >= allTopicItems.size()) {
					return;
				}
				String topicId = (String) allTopicItems.get(position - 1).get(
						"topic_id");
				String groupId = (String) allTopicItems.get(position - 1).get(
						"group_id");
				String groupName = (String) allTopicItems.get(position - 1)
						.get("group_name");
				Bundle param = new Bundle();
				param.putString("groupId", groupId);
				param.putString("groupName", groupName);
				param.putString("topicId", topicId);
				overlay(UiTopicReview.class, param);
			}
		});
	}

	/**
	 * Sets up the created-topics list of tab 0 during onCreate, before any tab has been selected.
	 */
	private void setView1() {
		mycreatelist = (ReFlashListView) view1
				.findViewById(R.id.group_topic_list);
		setUpTopicList(mycreatelist);
	}

	/**
	 * 按当前 tab 生成 ListView 并加载第一页数据
	 */
	private void setMyTopic() {

		// Case 0 maps to task 1059 on view1 and case 1 to task 1060 on view2; onTaskComplete uses
		// the same pairs.
		switch (currIndex) {
		case 0:
			mycreatelist = (ReFlashListView) view1
					.findViewById(R.id.group_topic_list);
			setUpTopicList(mycreatelist);
			doTopicListTask(mycreatelist, "/topic/createTopicList", 1059, false);
			break;
		case 1:
			myreviewlist = (ReFlashListView) view2
					.findViewById(R.id.group_topic_list);
			setUpTopicList(myreviewlist);
			doTopicListTask(myreviewlist, "/topic/replyTopicList", 1060, false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Always starts again from page 1: it empties the shared items, scrolls to the top, clears
	 * isHasResult and records page "1" so that the next onLoad asks for page 2.
	 */
	private void doTopicListTask(ReFlashListView listView,  String taskUrl, int taskId, boolean isReloading) {
		int iPageID = 1;
		if (allTopicItems != null) {
			allTopicItems.clear();
		}
		if (listView != null) {
			listView.setSelection(0);
		}
		// A pull-to-refresh reload passes true and shows no load bar.
		if(!isReloading){
			showLoadBar("正在加载");
		}		
		isHasResult = false;
		HashMap<String, String> urlParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		urlParams.put("pageId", Integer.toString(iPageID));
		try {
			doTaskAsync(taskId, "http://www.bookclub.example:6001" + taskUrl,
					urlParams);
			// The page number is recorded only after doTaskAsync has returned without throwing.
			commandMap.put("params", Integer.toString(iPageID));
			setLatestCommandMap(commandMap);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	/**
	 * 最新的提交命令数据
	 * 
	 * @return
	 */
	public HashMap<String, Object> getLatestCommandMap() {
		return latestCommandMap;
	}

	public void setLatestCommandMap(HashMap<String, Object> latestCommandMap) {
		this.latestCommandMap = latestCommandMap;
	}

	/*
	 * 菜单、返回键响应
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The action-bar home item closes the screen; other items go to the default handling.
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			returnValue = super.onMenuItemSelected(featureId, item);
			break;
		}
		return returnValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onTaskComplete(int taskCode, BaseMessage message) {
		super.onTaskComplete(taskCode, message);
		ArrayList<HashMap<String, Object>> allTopicItem = new ArrayList<HashMap<String, Object>>();
		switch (taskCode) {
		case 1059://我创建的
			// A list response whose tab is no longer selected is dropped, so a late reply cannot
			// fill the other tab's list.
			if (currIndex != 0) // an answer for the tab left meanwhile
				break;
			String achk = message.getCode().trim();
			hideLoadBar(null);
			mycreatelist.loadingComplete();
			try {
				// Only code "10000" appends the page; any other code adds nothing.
				if (achk.equals("10000")) {
					groupTopicList = (ArrayList<Topic>) message.getResultList("Topic");
					 allTopicItem = AppUtil
							.dataToList(groupTopicList, new String[] {
									"topic_id", "title", "group_name",
									"update_time", "image_content",
									"praise_count", "reply_count",
									"text_content", "group_id" });
					allTopicItems.addAll(allTopicItem);
					topicAdapter.notifyDataSetChanged();
					// The first successful page switches from the empty layout to the list layout.
					if (!isHasResult) {
						view1.findViewById(R.id.lay).setVisibility(View.VISIBLE);
						view1.findViewById(R.id.no_lay).setVisibility(View.GONE);
					}
					isHasResult = true;
				} else {
					// A failure after earlier pages tells the list that paging has ended; a
					// failure before any page shows the empty layout.
					if (isHasResult) {
						mycreatelist.allDataLoadingComplete();
					} else {
						view1.findViewById(R.id.lay).setVisibility(View.GONE);
						view1.findViewById(R.id.no_lay).setVisibility(View.VISIBLE);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1060:// 我回复的
			if (currIndex != 1) // an answer for the tab left meanwhile
				break;
			String achk_latest = message.getCode().trim();
			hideLoadBar(null);
			myreviewlist.loadingComplete();
			try {
				if (achk_latest.equals("10000")) {
					groupTopicList = (ArrayList<Topic>) message.getResultList("Topic");
					allTopicItem = AppUtil
							.dataToList(groupTopicList, new String[] {
									"topic_id", "title", "group_name",
									"update_time", "image_content",
									"praise_count", "reply_count",
									"text_content", "group_id" });
					allTopicItems.addAll(allTopicItem);
					topicAdapter.notifyDataSetChanged();
					if (!isHasResult) {
						view2.findViewById(R.id.lay).setVisibility(View.VISIBLE);
						view2.findViewById(R.id.no_lay).setVisibility(View.GONE);
					}
					isHasResult = true;
				} else {
					if (isHasResult) {
						myreviewlist.allDataLoadingComplete();
					} else {
						view2.findViewById(R.id.lay).setVisibility(View.GONE);
						view2.findViewById(R.id.no_lay).setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case 1061:
			try {
				if (message.getCode().equals("10000")) {
					// Removes the row recorded by setDelPosition; any other code shows the
					// server's message as a toast.
					topicAdapter.removeItem(topicAdapter.getDelPosition());
					toast("删除成功！");
				} else {
					toast(message.getMessage() );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1062:
			try {
				if (message.getCode().equals("10000")) {
					topicAdapter.removeItem(topicAdapter.getDelPosition());
					toast("移除成功！");
				} else {
					toast(message.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;

		}
	}

	/**
	 * Adds no behaviour of its own and passes every message to BaseHandler.
	 */
	private class TopicListHandler extends BaseHandler {

		public TopicListHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	@Override
	public void onLoad() {
		// 加载更多
		switch (currIndex) {
		case 0:
			HashMap<String, Object> commandMapcreate = getLatestCommandMap();
			if (commandMapcreate != null) {
				String page_create = (String) commandMapcreate.get("params");
				int pageID_create = Integer.parseInt(page_create);
				pageID_create++;
				HashMap<String, String> urlParamscreate = new HashMap<String, String>();
				urlParamscreate.put("pageId", Integer.toString(pageID_create));

				try {
					doTaskAsync(
							1059,
							"http://www.bookclub.example:6001/topic/createTopicList",
							urlParamscreate);
					commandMapcreate.put("params",
							Integer.toString(pageID_create));
					setLatestCommandMap(commandMapcreate);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 1:
			HashMap<String, Object> commandMap = getLatestCommandMap();
			if (commandMap != null) {
				String page = (String) commandMap.get("params");
				int pageID = Integer.parseInt(page);
				pageID++;
				HashMap<String, String> urlParamsall = new HashMap<String, String>();
				urlParamsall.put("pageId", Integer.toString(pageID));

				try {
					doTaskAsync(
							1060,
							"http://www.bookclub.example:6001/topic/replyTopicList",
							urlParamsall);
					commandMap.put("params", Integer.toString(pageID));
					setLatestCommandMap(commandMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onPull() {

	}

	@Override
	public void onReflash() {
		switch (currIndex) {
		case 0:
			// Waits 1000 ms, then reloads page 1 of the current tab without a load bar.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doTopicListTask(mycreatelist, "/topic/createTopicList", 1059, true);
					// The refresh header is closed right after the request is sent, not when its
					// response arrives.
					mycreatelist.reflashComplete();
				}
			}, 1000);
			break;
		case 1:
			Handler handlers = new Handler();
			handlers.postDelayed(new Runnable() {
				@Override
				public void run() {
					doTopicListTask(myreviewlist, "/topic/replyTopicList", 1060, true);
					myreviewlist.reflashComplete();
				}
			}, 1000);
			break;
		default:
			break;
		}
	}
}

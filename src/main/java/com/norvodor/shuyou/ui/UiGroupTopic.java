/*
 * Shows one group's topics in a pull-up paging list and lets the user join or leave the group,
 * post a topic, or open the group details. onCreate reads the group id and name from the extras
 * and starts three async requests (member count, membership, first topic page). Every answer comes
 * back through onTaskComplete, which switches on the task id that was passed to doTaskAsync. The
 * isIn flag is written only by setJoinStatus, and it decides both which join/leave request is sent
 * and whether posting is allowed. Paging state is pageId plus hasResultData: doTopicListTask
 * resets both, onLoad advances pageId, and a failing page either ends paging or shows the empty
 * view.
 */
package com.norvodor.shuyou.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Group;
import com.norvodor.shuyou.model.Topic;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 小组主页：小组的话题列表，加入/退出小组，发表话题，小组详情
 */
public class UiGroupTopic extends BaseUi implements UpPullReFlashListView.IReflashListener {
	// 话题行的字段，列表和适配器共用
	private static final String[] TOPIC_FIELDS = { "topic_id", "title", "group_name", "update_time",
			"image_content", "praise_count", "reply_count", "text_content", "group_id" };


	private ImageView img_head_ico;
	private TextView tv_head_title;
	private TextView group_member;
	private Button join_btn;
	private Button create_topic_btn;
	private Button group_info_btn;
	private LinearLayout line_lay_list_data;
	private LinearLayout line_lay_no_result;

	private UpPullReFlashListView topicListView;
	private GroupTopicListViewAdapter topicAdapter;
	/**
	 * Rows shown by the adapter. The same list object is handed to the adapter, so it is only
	 * cleared and appended in place, never reassigned.
	 */
	private ArrayList<HashMap<String, Object>> topicItems;
	/**
	 * Holds only the models of the last page received; their values are copied into topicItems.
	 */
	private ArrayList<Topic> topicList;

	private String groupId;
	private String groupName;
	/** 是否已加入小组 */
	private boolean isIn = false;
	/**
	 * True once any page has returned rows since the last reset. On a failing page it decides
	 * between the list's all-loaded state and the empty-result view.
	 */
	private boolean hasResultData = false;
	/**
	 * Page number sent to the server, starting at 1. onLoad increments it before fetching, and
	 * doTopicListTask resets it.
	 */
	private int pageId = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_topic_main);

		// The extras must carry "GroupId" (capital G) and "groupName". Pages opened from here are
		// given the lowercase key "groupId" instead.
		Bundle param = getIntent().getExtras();
		groupId = param.getString("GroupId");
		groupName = param.getString("groupName");

		// The head views must exist before setHeadTitle writes the title. setUpTopicListView must
		// run before doTopicListTask, which clears the topicItems and topicAdapter it creates.
		initHeadView();
		setHeadTitle(groupName);
		initView();
		setUpTopicListView();

		// The three requests run concurrently, and their answers may arrive in any order; each one
		// is handled by its own case.
		doGroupInfoTask();
		doIsInGroupTask();
		doTopicListTask();
	}

	@Override
	protected void onRestart() {
		// 登录后重新判断是否在组中
		doIsInGroupTask();
		super.onRestart();
	}

	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}

	private void setHeadTitle(String title) {
		tv_head_title.setText(title);
	}

	private void initView() {
		MyClickListener clickListener = new MyClickListener();
		group_member = (TextView) findViewById(R.id.group_topic_member);
		join_btn = (Button) findViewById(R.id.group_join_btn);
		join_btn.setOnClickListener(clickListener);
		create_topic_btn = (Button) findViewById(R.id.group_create_topic_btn);
		create_topic_btn.setOnClickListener(clickListener);
		group_info_btn = (Button) findViewById(R.id.group_info_btn);
		group_info_btn.setOnClickListener(clickListener);
		line_lay_list_data = (LinearLayout) findViewById(R.id.line_lay_list_data);
		line_lay_no_result = (LinearLayout) findViewById(R.id.linelayout_no_result);
	}

	private void setUpTopicListView() {
		topicListView = (UpPullReFlashListView) findViewById(R.id.group_topic_listview);
		topicListView.setInterface(this);
		topicItems = new ArrayList<HashMap<String, Object>>();
		// Rows are maps keyed by TOPIC_FIELDS, the same keys dataToList fills. Nine keys are
		// passed with five view ids, and the pairing between them is up to the adapter.
		topicAdapter = new GroupTopicListViewAdapter(this, topicItems,
				R.layout.group_topic_item, TOPIC_FIELDS, new int[]{ R.id.topic_name,
					R.id.topic_time, R.id.topic_review, R.id.topic_zan, R.id.topic_context });
		topicListView.setAdapter(topicAdapter);
		topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions at or past topicItems.size(), meaning any row the list view shows
				// beyond the data, are ignored.
				if (position < topicItems.size()) {
					String topicId = (String) topicItems.get(position).get("topic_id");
					Bundle param = new Bundle();
					param.putString("groupId", groupId);
					param.putString("groupName", groupName);
					param.putString("topicId", topicId);
					overlay(UiTopicReview.class, param);
				}
			}
		});
	}

	/**
	 * 获取小组信息（成员数）
	 */
	private void doGroupInfoTask() {
		HashMap<String, String> groupParams = new HashMap<String, String>();
		groupParams.put("groupId", groupId);
		doTaskAsync(1043, "http://www.readers.example:6001/group/groupView", groupParams);
	}

	/**
	 * 发送是否在组请求
	 */
	private void doIsInGroupTask() {
		HashMap<String, String> groupParams = new HashMap<String, String>();
		groupParams.put("groupId", groupId);
		doTaskAsync(1028, "http://www.readers.example:6001/group/isInGroup", groupParams);
	}

	/**
	 * 从第一页重新加载话题列表
	 */
	private void doTopicListTask() {
		// Stale rows are cleared and the list is scrolled to the top before fetching. Resetting
		// hasResultData makes a failing first page show the empty view.
		topicItems.clear();
		topicAdapter.notifyDataSetChanged();
		topicListView.setSelection(0);
		hasResultData = false;
		pageId = 1;
		showLoadBar("正在加载");
		doTopicListPageTask();
	}

	private void doTopicListPageTask() {
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("groupId", groupId);
		urlParams.put("pageId", Integer.toString(pageId));
		doTaskAsync(1121, "http://www.readers.example:6001/topic/groupTopicList", urlParams);
	}

	/**
	 * 加入或退出小组
	 */
	private void doJoinOrLeaveTask() {
		HashMap<String, String> groupParams = new HashMap<String, String>();
		groupParams.put("groupId", groupId);
		// isIn picks the request: leave (1123) when in the group, join (1122) otherwise. The flag
		// changes only when the answer arrives, so a second tap before then sends the same request
		// again.
		if (isIn) {
			doTaskAsync(1123, "http://www.readers.example:6001/group/leaveGroup", groupParams);
		} else {
			doTaskAsync(1122, "http://www.readers.example:6001/group/joinGroup", groupParams);
		}
	}

	/**
	 * This is the only writer of isIn, and it keeps the button label in step with it.
	 */
	private void setJoinStatus(boolean in) {
		isIn = in;
		if (isIn) {
			join_btn.setText("退出小组");
		} else {
			join_btn.setText("加入小组");
		}
	}

	@Override
	public void onLoad() {
		// Called by the list on pull-up. After page 1, successive pulls request pages 2, 3 and so
		// on. pageId is not rolled back when a page fails.
		pageId++;
		doTopicListPageTask();
	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		// Every case compares the trimmed code, so a code with surrounding spaces still matches
		// "10000".
		String resultCode = message.getCode().trim();
		switch (taskId) {
		case 1121:
			try {
				// The list's loading state and the load bar are closed for every outcome, before
				// the code is examined.
				topicListView.loadingComplete();
				hideLoadBar(null);
				if (resultCode.equals("10000")) {
					topicList = (ArrayList<Topic>) message.getResultList("Topic");
					ArrayList<HashMap<String, Object>> newItems = (ArrayList<HashMap<String, Object>>) AppUtil
							.dataToList(topicList, TOPIC_FIELDS);
					hasResultData = true;
					// Each page is appended to the rows of earlier pages, not put in their place.
					topicItems.addAll(newItems);
					topicAdapter.notifyDataSetChanged();
					line_lay_list_data.setVisibility(View.VISIBLE);
					line_lay_no_result.setVisibility(View.GONE);
				} else {
					// Example: page 1 succeeds and page 2 returns another code, so
					// allDataLoadingComplete is called. If page 1 itself fails, the empty view is
					// shown instead.
					if (hasResultData) {
						topicListView.allDataLoadingComplete();
					} else {
						line_lay_list_data.setVisibility(View.GONE);
						line_lay_no_result.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1028:
			// Any code other than 10000, including a failed check, counts as not being in the
			// group.
			setJoinStatus(resultCode.equals("10000"));
			break;
		case 1043:
			if (resultCode.equals("10000")) {
				try {
					Group group = (Group) message.getResult("Group");
					group_member.setText("成员：" + group.getFans_count());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 1122:
			if (resultCode.equals("10000")) {
				setJoinStatus(true);
				toast("加入小组成功！");
				// Group info is fetched again so the member count reflects the join.
				doGroupInfoTask();
			} else {
				// The server's message is shown, and isIn keeps its old value.
				toast(message.getMessage());
			}
			break;
		case 1123:
			if (resultCode.equals("10000")) {
				setJoinStatus(false);
				toast("已退出小组！");
				// Group info is fetched again so the member count reflects the leave.
				doGroupInfoTask();
			} else {
				toast(message.getMessage());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 发表话题成功后刷新列表
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			doTopicListTask();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			case R.id.group_join_btn:
				// Joining requires login. Otherwise the login page opens, and onRestart re-checks
				// membership on return.
				if (BaseAuth.isLogin()) {
					doJoinOrLeaveTask();
				} else {
					toast("您还没有登录，请先登录！");
					overlay(UiLogin.class);
				}
				break;
			case R.id.group_create_topic_btn:
				if (!BaseAuth.isLogin()) {
					toast("您还没有登录，请先登录！");
					overlay(UiLogin.class);
				} else if (!isIn) {
					toast("您还不在此小组内，请先加入哦~");
				} else {
					Intent intent = new Intent(UiGroupTopic.this, UiCreateTopic.class);
					intent.putExtra("groupId", groupId);
					startActivityForResult(intent, 1);
				}
				break;
			case R.id.group_info_btn:
				Bundle param = new Bundle();
				param.putString("groupId", groupId);
				overlay(UiGroupInfo.class, param);
				break;
			default:
				break;
			}
		}
	}
}

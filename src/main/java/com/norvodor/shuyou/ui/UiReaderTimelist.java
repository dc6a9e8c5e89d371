/*
 * Shows one reader's timeline as a list that loads more pages when pulled up. The reader id and
 * title come from the launching intent's extras. The header shows a recent-messages button only
 * when that id is the current user's own. buildCommandForTimelist sends page 1 of task 1063 and
 * stores the command; onLoad resends it with the next page. onTaskComplete appends the rows on
 * success, or marks the end of the data, or switches to the no-result layout when nothing was ever
 * loaded. TimeListHandler places downloaded images into the rows whose tag matches.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.Timeline;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.util.DensityUtil;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;

public class UiReaderTimelist extends BaseUi implements UpPullReFlashListView.IReflashListener {
	public static final String COMMAND_PARAMS = "params";
	public static final String COMMAND_TASK_ID = "taskid";
	public static final String COMMAND_TASK_URL = "taskurl";
	private ReaderTimelineListAdapter listItemAdapter;
	private ArrayList<HashMap<String, Object>> timeLineInfoItems;
	private ArrayList<Timeline> mTimeLineList = null;
	private BaseHandler mHandler;
	/**
	 * The command that onLoad repeats for the next page; it stays null until the first request is
	 * sent.
	 */
	private HashMap<String, Object> latestCommandMap = null;
	private UpPullReFlashListView timeLineInfoListView = null;

	private Context mContext = null;
	/**
	 * Set once any page succeeds, so onTaskComplete can tell the end of the pages apart from no
	 * results at all.
	 */
	private boolean isHasResult = false;

	// 左上角图标
	private ImageView img_head_ico;
	private ImageView img_head_link_1;
	// 查看新消息(信件)
	private ImageView img_head_link_2;

	/**
	 * 关注、好友、自己的id
	 */
	private String reader_id;
	// 标题
	private TextView tv_head_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new TimeListHandler(this);
		setHandler(mHandler);
		// 从intent取出Readerid
		Intent intent = this.getIntent();
		// The launching intent must carry extras with "readerId" and "title"; getExtras returns
		// null when an intent has none.
		Bundle data = intent.getExtras();
		reader_id = data.getString("readerId");
		String title = data.getString("title");
		// The layout must be set before initHeadView looks up its views, and reader_id must
		// already be read because initHeadView compares it.
		setContentView(R.layout.reader_timeline);
		initHeadView();
		setHeadTitle(title);
		mContext = this;
		// The list and adapter must exist before buildCommandForTimelist, so its clear and
		// setSelection act on real objects.
		setTimeLineInfoList();
		buildCommandForTimelist(reader_id);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
		img_head_link_1.setVisibility(View.GONE);
		img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
		// 这里判断是否是自己
		if (reader_id.equals(ReaderInfo.getInstance().getReader_id())) {
			img_head_link_2
					.setImageResource(R.drawable.recent_chat_showright_normal);
			img_head_link_2.setOnClickListener(clickListener);

			ViewGroup.LayoutParams para = img_head_link_2.getLayoutParams();
			// Sets the button to 24 dp, converted to pixels for this screen's density, on both
			// sides.
			para.width = DensityUtil.dip2px(this, 24.0F);
			para.height = DensityUtil.dip2px(this, 24.0F);
			img_head_link_2.setLayoutParams(para);

		} else {
			img_head_link_2.setVisibility(View.GONE);
		}

		// 设置点击标题返回事件
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}

	private void setHeadTitle(String title) {
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// The back icon and the title both close the screen, through the fall-through.
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				UiReaderTimelist.this.finish();
				break;
			case R.id.img_head_bar_2: {
				overlay(UiShuYouCircleRecentMsg.class);
				break;
			}
			default:
				break;
			}
		}
	}

	// 构建命令
	private boolean buildCommandForTimelist(String reader_id) {
		// A new timeline always starts at page 1; onLoad counts up from the stored value.
		int pageID = 1;
		int taskID;
		String taskUrl;
		HashMap<String, String> urlParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();

		// Both null checks let this run before setTimeLineInfoList has created the list.
		if (timeLineInfoItems != null) {
			timeLineInfoItems.clear();
		}
		if (timeLineInfoListView != null) {
			timeLineInfoListView.setSelection(0);
		}
		// 加载
		showLoadBar("努力加载中...");

		taskUrl = "http://www.bookapp.example:6001/timeline/timelineList";
		taskID = 1063;
		urlParams.put("readerId", reader_id);

		urlParams.put("pageId", Integer.toString(pageID));
		try {
			// The command map is stored only after this call, so onLoad can resend it.
			doTaskAsync(taskID, taskUrl, urlParams);
			commandMap.put(COMMAND_PARAMS, urlParams);
			commandMap.put(COMMAND_TASK_ID, taskID);
			commandMap.put(COMMAND_TASK_URL, taskUrl);
			setLatestCommandMap(commandMap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The result is true even when sending the request throws.
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	// 初始化界面
	private void setTimeLineInfoList() {
		timeLineInfoListView = (UpPullReFlashListView) findViewById(R.id.list_reader_timelist);
		timeLineInfoItems = new ArrayList<HashMap<String, Object>>();

		// 设置上拉加载事件监听者
		timeLineInfoListView.setInterface(this);
		// 设置listItemAdapter
		listItemAdapter = new ReaderTimelineListAdapter(mContext, mHandler,
				taskPool, timeLineInfoItems, R.layout.reader_timeline_list_item,
				new String[] { "link_id", "link_image",
						"item_image_content", "link_name", "item_text_content",
						"item_time", "item_type", "item_voice_content",
						"item_voice_length", "link_ext1", "link_ext2",
						"link_ext3" },

				new int[] { R.id.img_time_head_circle, R.id.tv_time_month,
						R.id.tv_action_describle, R.id.ex_text,
						R.id.image_layout, R.id.image1, R.id.image2,
						R.id.image3, R.id.item_voice_layout,
						R.id.item_voice_display_voice_play,
						R.id.item_voice_display_voice_progressbar,
						R.id.item_voice_display_voice_time,
						R.id.img_link_info, R.id.tv_link_info_text,
						R.id.line_lay_link_info, R.id.line_lay_line_time

				});
		timeLineInfoListView.setAdapter(listItemAdapter);
	}

	public void onTaskComplete(int taskId, BaseMessage message) {
		ArrayList<Timeline> rList = new ArrayList<Timeline>();
		super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1063:
			try {
				// 主要是解析数据
				timeLineInfoListView.loadingComplete();
				if (message.getCode().equals("10000")) {
					ArrayList<HashMap<String, Object>> news;
					// 为ListView准备的数据结构
					String tableStr[] = { "link_id", "link_image",
							"item_image_content", "link_name",
							"item_text_content", "item_time", "item_type",
							"item_voice_content", "item_voice_length",
							"link_ext1", "link_ext2", "link_ext3" };
					mTimeLineList = (ArrayList<Timeline>) message
							.getResultList("Timeline");
					news = AppUtil
							.dataToList(mTimeLineList, tableStr);

					isHasResult = true;
					timeLineInfoItems.addAll(news);// 追加新数据
					listItemAdapter.notifyDataSetChanged();// 通知界面更新数据
				} else {
					// A failure code after earlier successes marks the end of the pages. For
					// example, if pages 1 and 2 succeeded and page 3 does not, all data counts as
					// loaded. If the first page fails, the list layout is hidden and the no-result
					// layout is shown.
					if (isHasResult) {
						timeLineInfoListView.allDataLoadingComplete();
					} else {
						// 最终的显示状态1
						findViewById(R.id.line_lay_reader_timelist)
								.setVisibility(View.GONE);
						// 最终的显示状态2
						findViewById(R.id.linelayout_no_result).setVisibility(
								View.VISIBLE);

					}
				}
				// Runs after both branches, but is skipped when an exception is thrown earlier in
				// the try.
				hideLoadBar(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	/*
	 * 保存当前上拉Command
	 */
	public HashMap<String, Object> getLatestCommandMap() {
		return this.latestCommandMap;
	}

	public void setLatestCommandMap(HashMap<String, Object> commandMap) {
		this.latestCommandMap = commandMap;
	}

	/*
	 * 
	 * (non-Javadoc) 上拉
	 * 
	 * @see com.norvodor.shuyou.widget.UpPullReFlashListView.IReflashListener#
	 * onLoad()
	 */
	@Override
	public void onLoad() {
		int taskId;
		String taskUrl;
		HashMap<String, String> urlParams;
		HashMap<String, Object> commandMap = getLatestCommandMap();
		if (commandMap != null) {
			urlParams = (HashMap<String, String>) commandMap
					.get(COMMAND_PARAMS);
			// Raises the page in the stored parameter map itself, for example "1" to "2"; the next
			// onLoad continues from "2".
			urlParams.put("pageId", Integer.toString((Integer.parseInt(urlParams
					.get("pageId")) + 1)));
			try {
				taskId = (int) commandMap.get(COMMAND_TASK_ID);
				taskUrl = commandMap.get(COMMAND_TASK_URL).toString();
				// The same command map is stored again, so each later onLoad continues from the
				// page just requested.
				doTaskAsync(taskId, taskUrl, urlParams);
				// 更新最新的命令
				setLatestCommandMap(commandMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class TimeListHandler extends BaseHandler {

		private String type;
		private String imageurl;
		private String imagetag;
		private ImageView image = null;

		public TimeListHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message, including every task completion, reaches the base handler, with no
			// check against the latest command.
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				// 图片下载完成回调
				case 5:
					// 加载图片

					type = msg.getData().getString("type");
					if (type != null) {
						// Only callbacks whose type is "image" are handled; the row is found by
						// the tag under "data".
						if (type.equals("image")) {
							imageurl = msg.getData().getString("url");
							imagetag = msg.getData().getString("data");
							// The code goes on when either value is present, but only imagetag is
							// used for the lookup.
							if (imageurl != null || imagetag != null) {

								Bitmap images = null;
								image = (ImageView) timeLineInfoListView
										.findViewWithTag(imagetag);
								// The bitmap is read only when a matching row is visible, and it
								// is set only if the message actually carries one.
								if (image != null) {
									images = (Bitmap) msg.obj;
								}
								if (images != null) {
									image.setImageBitmap(images);
								}
							}

						}
					}

					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while placing the image is also shown to the user as a toast.
				ui.toast(e.getMessage());
			}

		}
	}

}

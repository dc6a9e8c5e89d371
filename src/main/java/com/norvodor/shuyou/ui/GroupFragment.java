/*
 * Shows one category page of groups: a header with up to four hot groups sits above a
 * pull-to-refresh topic list that loads further pages on demand. The pageIndex argument from
 * newInstance picks the category, and onActivityCreated, setHotGroup, doGroupTopicTask and onLoad
 * each map it to a type string or task ID. Requests go out through the host BaseFragmentUi's
 * doTaskAsync. Results come back through the public methods setUpHotGroupData,
 * setUpHotTopicGroupData and imageLoadComplete, which nothing in this class calls.
 * latestCommandMap carries the last page and task ID from doGroupTopicTask to loadmore, so paging
 * works only after a first request has been recorded.
 */
package com.norvodor.shuyou.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.model.Group;
import com.norvodor.shuyou.model.Topic;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.util.DensityUtil;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.ReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements IReflashListener so the list view can call back onReflash, onLoad and onPull on this
 * fragment.
 */
public class GroupFragment extends Fragment implements ReFlashListView.IReflashListener {
	
	private ReFlashListView TopicListView;
	/**
	 * Category index read from the arguments in onCreate. Values 0 to 5 select a category; any
	 * other value leaves groupType null and sends no requests.
	 */
	private int pageIndex;
	
	/**
	 * Hot-group row inside the header. setUpHotGroup fills it with four tagged cells, and
	 * setUpHotGroupData and imageLoadComplete later find those cells by tag.
	 */
	private LinearLayout tempLineLay = null;
	private TextView allGroup = null;
	
	private BaseFragmentUi groupActivity;
	
	private View mainView, header;
	
	private GroupTopicListViewAdapter topicAdapter;
	/**
	 * Backing list shared with topicAdapter. It is cleared on each first-page request and appended
	 * to as pages arrive, so the adapter must be notified after every change.
	 */
	private ArrayList<HashMap<String, Object>> allTopicItems;
	private ArrayList<Topic> groupTopicList;
	
	/**
	 * Holds "params" (the last requested page, as a string) and "taskid" (also a string). It stays
	 * null until doGroupTopicTask sends successfully, and while it is null loadmore does nothing.
	 */
	private HashMap<String, Object> latestCommandMap = null; 
	/**
	 * Reset on every first-page request. When a non-success code arrives, it decides whether
	 * setUpHotTopicGroupData reports "all loaded" or "no data".
	 */
	private boolean mHasResultData = false;	 //是否请求到数据
	
	//create a new instance is used
	static GroupFragment newInstance(int num){
		GroupFragment f = new GroupFragment();
		Bundle args = new Bundle();
		args.putInt("pageIndex", num);
		f.setArguments(args);
		return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("pageIndex");
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both views are only inflated here. They are wired up in onActivityCreated through
		// initView, which needs the host activity.
		mainView = inflater.inflate(R.layout.group_topic, null);
		header = inflater.inflate(R.layout.shuyougrouphead_item, null);
        return mainView;
    }
	
	/**
	 * Builds the hot-group cells before any request is sent, so that setUpHotGroupData can later
	 * find them by tag.
	 */
	private void initView(final String groupType, View mainView) {
		TopicListView = (ReFlashListView)mainView.findViewById(R.id.group_topic_list);
		tempLineLay = (LinearLayout)header.findViewById(R.id.shuyou_hot_group);
		setUpHotGroup(tempLineLay, groupType);
		
		setTopicList(TopicListView);
		
		allGroup = (TextView)header.findViewById(R.id.all_group);
		allGroup.setOnClickListener(new allGroupListener(groupType));
		
		TopicListView.addHeaderView(header);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initialization here
		this.groupActivity = (BaseFragmentUi)getActivity();
		String groupType = null;
		// Maps the index to its category type string. setHotGroup and onLoad repeat the same
		// mapping, so all three must stay in step.
		switch(pageIndex) {
		case 0:
			groupType = "名人";
			break;
		case 1:
			groupType = "名作";
			break;
		case 2:
			groupType = "同城";
			break;
		case 3:
			groupType = "职场";
			break;
		case 4:
			groupType = "亲子";
			break;
		case 5:
			groupType = "教育";
			break;
		default:
			break;
		}
		initView(groupType, mainView);
		// Passing false shows the loading bar for this first load.
		setHotGroup(false, pageIndex);
	}
	
	/**
	 * Registers this fragment as the list's listener and binds a fresh, empty allTopicItems to a
	 * new adapter.
	 */
	private void setTopicList(ReFlashListView TopicListView) {
		TopicListView.setInterface(this);
		allTopicItems = new ArrayList<HashMap<String,Object>>();
		topicAdapter = new GroupTopicListViewAdapter(groupActivity, 
        											 allTopicItems, R.layout.group_topic_item, 
        											 new String[] { "topic_id", "title", "group_name", "update_time", 
        													 		"image_content", "praise_count", "reply_count","text_content", 
        													 		"group_id" },
        											 new int[] { R.id.topic_name, R.id.topic_time, R.id.topic_review, R.id.topic_zan, R.id.topic_context});
		TopicListView.setAdapter(topicAdapter);
		TopicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// the first two positions are the list's headers
				if ((position - 2) < allTopicItems.size() && position != 0 && position != 1) {
					// Position p maps to allTopicItems index p - 2; for example, position 5 opens
					// the fourth topic. Positions at or beyond the loaded items are ignored.
					String topicId = (String) allTopicItems.get(position - 2).get("topic_id");
					String groupId = (String) allTopicItems.get(position - 2).get("group_id");
					String groupName = (String) allTopicItems.get(position - 2).get("group_name");
					Bundle param = new Bundle();
					param.putString("groupId", groupId);
					param.putString("groupName", groupName);
					param.putString("topicId", topicId);
					groupActivity.overlay(UiTopicReview.class, param);
				}
			}		
		});
	}
	
	/**
	 * Starts a fresh topic listing for one category. It clears the shown items, scrolls to the
	 * top, requests the given page and records the page and task ID for loadmore. Indexes 0 to 5
	 * give task IDs 1111 to 1116; any other index sends task 0.
	 */
	private void doGroupTopicTask(int pageIndex, String type, String page) {
		int taskID = 0;
		if (allTopicItems != null) {
			allTopicItems.clear();
			topicAdapter.notifyDataSetChanged();
		}
		if (TopicListView != null)
			TopicListView.setSelection(0);
		// Cleared here so that a failure code is reported as "no data" until some page succeeds.
		mHasResultData = false;
		
		HashMap<String, String> urlParamsall = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		urlParamsall.put("type", type);
		urlParamsall.put("pageId", page);
		
		switch(pageIndex) {
		case 0:
			taskID = 1111;
			break;
		case 1:
			taskID = 1112;
			break;
		case 2:
			taskID = 1113;
			break;
		case 3:
			taskID = 1114;
			break;
		case 4:
			taskID = 1115;
			break;
		case 5:
			taskID = 1116;
			break;
		default:
			break;
		}
		try {
			// The command map is stored only when doTaskAsync returns without throwing. A failed
			// request therefore leaves the previous map, or null, for loadmore.
			groupActivity.doTaskAsync(taskID, "http://www.bookclub.example:6001/topic/typeHotTopicList", urlParamsall);
			commandMap.put("params", page);
        	commandMap.put("taskid", Integer.toString(taskID));
        	setLatestCommandMap(commandMap); 	//保存当前请求信息
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For indexes 0 to 5, requests that category's hot groups (task IDs 1105 to 1110) and then
	 * page 1 of its topics; other indexes do nothing. isRefresh true skips the loading bar, as a
	 * pull-down refresh does.
	 */
	private void setHotGroup(final boolean isRefresh, final int currIndex) {
		if (currIndex >= 0 && currIndex < 6) {
			if (!isRefresh)
				groupActivity.showLoadBar("努力加载");
			switch(currIndex) {
			case 0:{
				HashMap<String, String> urlParams1 = new HashMap<String, String>();
	    		urlParams1.put("type", "名人");
	    		try {
					groupActivity.doTaskAsync(1105, "http://www.bookclub.example:6001/group/hotGroupList", urlParams1);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		// The topic task ID comes from the pageIndex field, not currIndex. Every caller
	    		// here passes pageIndex, so the two agree.
	    		doGroupTopicTask(pageIndex, "名人", "1");
				break;
			}

			case 1:{
				HashMap<String, String> urlParams2 = new HashMap<String, String>();
	    		urlParams2.put("type", "名作");
	    		try {
					groupActivity.doTaskAsync(1106, "http://www.bookclub.example:6001/group/hotGroupList", urlParams2);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		doGroupTopicTask(pageIndex, "名作", "1");
				break;
			}
			
			case 2:{
				HashMap<String, String> urlParams3 = new HashMap<String, String>();
	    		urlParams3.put("type", "同城");
	    		try {
					groupActivity.doTaskAsync(1107, "http://www.bookclub.example:6001/group/hotGroupList", urlParams3);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		doGroupTopicTask(pageIndex, "同城", "1");
				break;
			}
			
			case 3:{
				HashMap<String, String> urlParams4 = new HashMap<String, String>();
	    		urlParams4.put("type", "职场");
	    		try {
					groupActivity.doTaskAsync(1108, "http://www.bookclub.example:6001/group/hotGroupList", urlParams4);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		doGroupTopicTask(pageIndex, "职场", "1");
				break;
			}
			
			case 4:{
				HashMap<String, String> urlParams5 = new HashMap<String, String>();
	    		urlParams5.put("type", "亲子");
	    		try {
					groupActivity.doTaskAsync(1109, "http://www.bookclub.example:6001/group/hotGroupList", urlParams5);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		doGroupTopicTask(pageIndex, "亲子", "1");
				break;
			}
			
			case 5:{
				HashMap<String, String> urlParams6 = new HashMap<String, String>();
	    		urlParams6.put("type", "教育");
	    		try {
					groupActivity.doTaskAsync(1110, "http://www.bookclub.example:6001/group/hotGroupList", urlParams6);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		doGroupTopicTask(pageIndex, "教育", "1");
				break;
			}
			
			default:
				break;
			}
		}
    }
    
    /**
     * Rebuilds four cells, each (screen width minus dip2px of 10) / 4 wide. For example, on a 1080
     * px screen where dip2px returns 30, each cell is (1080 - 30) / 4 = 262 px. Each cell gets ID
     * 0 to 3 and the tag type + "-" + i, which setUpHotGroupData uses to find it.
     */
    private void setUpHotGroup(LinearLayout tempLineLay, String type) {
    	LayoutInflater mInflater = groupActivity.getLayoutInflater();
    	
    	// Clearing first stops repeated calls from stacking extra cells.
    	tempLineLay.removeAllViews();
    	tempLineLay.setWeightSum(4);
    	
		LinearLayout lineLay;
		DisplayMetrics dm = new DisplayMetrics();
		groupActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams((screenWidth - DensityUtil.dip2px(groupActivity, 10))/4, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// One LayoutParams object is shared by all four cells, so they all get the same width and
		// margins.
		layoutParam.setMargins(0, DensityUtil.dip2px(groupActivity, 12), 0, DensityUtil.dip2px(groupActivity, 15));
		
		for (int i = 0 ; i < 4 ; i++) {
			lineLay = (LinearLayout)mInflater.inflate(R.layout.shuyou_hot_group_item, null);
			lineLay.setId(i);
			lineLay.setTag(type + "-" + i);
			lineLay.setLayoutParams(layoutParam);
			tempLineLay.addView(lineLay);
		}
	}
	
	/**
	 * Fills at most the first four cells; with fewer groups, the remaining cells keep their empty
	 * layout. type must match the one given to setUpHotGroup, or the tag lookup finds no cell.
	 */
	public void setUpHotGroupData(String type, ArrayList<Group> groupList) {
	    Log.e("wzl UiGroup", "enter into setUpHotGroupData");
		LinearLayout lineLay;
		CircleImageView groupcover;
		TextView groupname;
		int shownum = 4;
		if (shownum >= groupList.size()) {
			shownum = groupList.size();
		}
		for (int i = 0 ; i < shownum ; i++) {
			lineLay = (LinearLayout)tempLineLay.findViewWithTag(type + "-" + i);
			Log.i("zyt", lineLay.getTag() + "");
			groupcover = (CircleImageView)lineLay.findViewById(R.id.hot_group_image);
		    groupname = (TextView)lineLay.findViewById(R.id.hot_group_name);
		    
		    String imageUrl = "http://www.bookclub.example:6002/images/small/group_face/" + groupList.get(i).getFace_image();
		    // The cover is tagged with its URL so imageLoadComplete can find it when the bitmap
		    // arrives.
		    groupcover.setTag(imageUrl);
		    // The "hotcover" type is the value imageLoadComplete checks before applying a bitmap.
		    groupActivity.loadImage(imageUrl, pageIndex, "hotcover");
		    groupname.setText(groupList.get(i).getGroup_name());
		    
		    String groupId = groupList.get(i).getGroup_id();
		    String groupName = groupList.get(i).getGroup_name();
		    
		    // Each cell opens the group screen for its own group.
		    lineLay.setOnClickListener(new groupInfoListener(groupId, groupName));
		}
	}
	
	/**
	 * On code "10000", appends the page's topics converted to maps with the same nine keys the
	 * adapter uses. Any other code ends paging: "all loaded" if a page already succeeded,
	 * otherwise "no data". loadingComplete runs first, whatever the result.
	 */
	public void setUpHotTopicGroupData(BaseMessage message) {
		ArrayList<HashMap<String, Object>> newItems;
		String resultCode = message.getCode().trim();
		
		TopicListView.loadingComplete();
		
		try {
			if (resultCode.equals("10000")) {
				groupTopicList = (ArrayList<Topic>) message.getResultList("Topic");
				mHasResultData = true;
				newItems = AppUtil.dataToList(groupTopicList, new String[] { "topic_id", "title", "group_name", "update_time", 
                        			      															 			 "image_content", "praise_count", "reply_count", "text_content", 
                        			      															 			 "group_id" });
				allTopicItems.addAll(newItems);
				topicAdapter.notifyDataSetChanged();
			} else {
				if (mHasResultData)
					TopicListView.allDataLoadingComplete();
		        else 
		        	TopicListView.noDataLoaded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the hot-group cover by the URL tag set in setUpHotGroupData. Messages of other types,
	 * a cover that can't be found or a null bitmap change nothing.
	 */
	public void imageLoadComplete(Message msg) {
		if (msg.getData().getString("type").equals("hotcover")) {
			String imgUrl = msg.getData().getString("data");
			CircleImageView img_cover = (CircleImageView)tempLineLay.findViewWithTag(imgUrl);
			if (img_cover != null && msg.obj != null)
				img_cover.setImageBitmap((Bitmap)msg.obj);
		}
	}
	
	//当加载后更多话题后
	@Override
	public void onLoad() {
		
		// Uses the same index-to-type mapping as onActivityCreated; indexes outside 0 to 5 load
		// nothing.
		switch (pageIndex) {
		case 0:
			loadmore("名人");
			break;
		case 1:
			loadmore("名作");
			break;
		case 2:
			loadmore("同城");
			break;
		case 3:
			loadmore("职场");
			break;
		case 4:
			loadmore("亲子");
			break;
		case 5:
			loadmore("教育");
			break;
		default:
			break;
		}
    }
	
	//下拉刷新时是执行的任务
	@Override
	public void onReflash() {
    	// The Handler is bound to the thread that calls onReflash. After one second it reloads the
    	// hot groups and page 1 without the loading bar.
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setHotGroup(true, pageIndex);
				// reflashComplete runs right after the requests are sent, not when their results
				// arrive.
				TopicListView.reflashComplete();
			}
		}, 1000);
    }
	
	/**
	 * A pull gesture triggers no action.
	 */
	@Override
	public void onPull(){
		
	}
	
	public HashMap<String, Object> getLatestCommandMap() {
		return latestCommandMap;
	}
	
	public void setLatestCommandMap(HashMap<String, Object> latestCommandMap) {
		this.latestCommandMap = latestCommandMap;
	}
	
	/**
	 * Requests the page after the stored one, under the stored task ID. For example, after page 1
	 * with task 1113 it sends pageId 2 with task 1113 and stores "2". The same map is updated in
	 * place, and only when doTaskAsync did not throw.
	 */
	private  void loadmore(String type) {
		HashMap<String, Object> commandMap = getLatestCommandMap(); 
		if (commandMap != null) {
			String page = (String)commandMap.get("params");
			int taskID = Integer.parseInt((String)commandMap.get("taskid"));
        	int pageID = Integer.parseInt(page) + 1;
        	HashMap<String, String> urlParamsall = new HashMap<String, String>();
    		urlParamsall.put("type", type);
    		urlParamsall.put("pageId", Integer.toString(pageID));
    		
	    	try {
	    		groupActivity.doTaskAsync(taskID, "http://www.bookclub.example:6001/topic/typeHotTopicList", urlParamsall);
	    		commandMap.put("params", Integer.toString(pageID));
	        	setLatestCommandMap(commandMap); 	//保存当前请求信息
	    	} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Opens UiAllGroup for the category type captured when initView set up the header.
	 */
	private class allGroupListener implements View.OnClickListener {
		
		private String type;
		
		public allGroupListener(String typ) {
			type = typ;
		}

		@Override
		public void onClick(View v) {
			Bundle param = new Bundle();
			param.putString("type", type);
			groupActivity.overlay(UiAllGroup.class, param);
		}
		
	}
	
	/**
	 * Sends the group ID under the key "GroupId" and the name under "groupName" to UiGroupTopic.
	 */
	private class groupInfoListener implements View.OnClickListener {
		
		private String groupId;
		private String groupName;
		
		public groupInfoListener(String group_id, String group_name) {
			groupId = group_id;
			groupName = group_name;
		}

		@Override
		public void onClick(View v) {
			Bundle param = new Bundle();
			param.putString("GroupId", groupId);
			param.putString("groupName", groupName);
			groupActivity.overlay(com.norvodor.shuyou.ui.UiGroupTopic.class, param);
		}
		
	}

}

/*
 * Shows the user's favourites in three swipeable tabs: digests, topics and activities, in that
 * order. Each tab is a pull-to-refresh list. Picking a tab, by tapping a title or swiping, slides
 * an underline cursor, recolours the titles and calls setMyFavourite. That method points the
 * shared fields lay, no_lay, text and listItems at the chosen page, builds a fresh adapter and
 * requests page 1. onLoad asks for the next page using the page number kept in latestCommandMap,
 * and onReflash reloads page 1 after a delay. onTaskComplete appends rows or shows the empty
 * message, and FavouriteHandler places downloaded bitmaps into image views found by their tag.
 */
package com.norvodor.shuyou.ui;

import android.graphics.Bitmap;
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
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Favorites;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.ReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的收藏夹
 */
public class UiMyFavourite extends BaseUi implements ReFlashListView.IReflashListener {

	private TextView tv_head_title;
	private ImageView img_head_ico, img_head_link_1, img_head_link_2;

	/**
	 * Holds the three tab title TextViews; setTextTitleSelectedColor recolours them by child
	 * index, so their order must match the pager's page order.
	 */
	private LinearLayout favourite_type;
	/**
	 * Underline cursor under the tab titles, moved by a TranslateAnimation and resized to one
	 * tab's width.
	 */
	private ImageView iv;
	private TextView tv1, tv2, tv3;
	/**
	 * Rebound by initView to whichever page was set up last, so they always refer to the current
	 * tab's content and empty-message layouts.
	 */
	private LinearLayout lay,no_lay;
	private TextView text;
	private ViewPager favouritepager;
	private List<View> listviews;
	/**
	 * Width of one tab title, read on the first page change and then reused. It stays 0 until then
	 * because views have no width before layout.
	 */
	private int textViewW = 0;	
	
	private View view1, view2, view3;
	private ActivityListAdapter activityAdapter;
	private ReFlashListView activitylist;
	private GroupTopicListViewAdapter topicAdapter;
	private ReFlashListView topiclist;
	private GoodDigestListAdapter gooddigestAdapter;
	private ReFlashListView digestlist;

	/**
	 * Backing rows of the adapter built most recently. Each setUp method replaces it with a new
	 * list, so clicks, clears and appends all act on the current tab's data.
	 */
	private ArrayList<HashMap<String, Object>> listItems;
	private BaseHandler mHandler;
	/**
	 * Current tab: 0 digests, 1 topics, 2 activities. It selects the branch in setMyFavourite,
	 * onLoad and onReflash, and the task id accepted in onTaskComplete.
	 */
	private int currIndex = 0;
	/**
	 * Its "params" entry holds the last requested page number as a string; onLoad reads it, adds
	 * one and writes it back.
	 */
	private HashMap<String,Object> latestCommandMap = null; // 内部参数
	
	ArrayList<Favorites> favouriteList;
	String topicId = null;
	/**
	 * Becomes true once the current tab receives a successful page and is reset on every tab
	 * setup. It decides whether a non-success result means "no more pages" or "nothing saved".
	 */
	private boolean hasResultData = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfavourite);
		
		// The handler is created before any adapter is built because the digest and activity
		// adapters are given mHandler.
		mHandler = new FavouriteHandler(this);
		setHandler(mHandler);
		
		initHeadView();
		setHeadTitle("收藏夹");
		// findViewId must run before initViewPager, because that method attaches the adapter to
		// the pager found here.
		findViewId();
		initViewPager();
		initTextView();
		initImageView();
		
		initView(view1);
		setView1();
		
		// currIndex is still 0 here, so this sets up the digest tab again and requests its first
		// page.
		setMyFavourite();
	}
	
	/**
	 * Both the back icon and the title text close the screen through MyClickListener; the two link
	 * icons stay hidden.
	 */
	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();

		img_head_ico = (ImageView) this.findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);

		img_head_link_1 = (ImageView) this.findViewById(R.id.img_head_bar_1);
		img_head_link_1.setOnClickListener(clickListener);
		img_head_link_1.setVisibility(View.GONE);

		img_head_link_2 = (ImageView) this.findViewById(R.id.img_head_bar_2);
		img_head_link_2.setOnClickListener(clickListener);
		img_head_link_2.setVisibility(View.GONE);

		tv_head_title = (TextView) this.findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}

	private void setHeadTitle(String titleText) {
		tv_head_title = (TextView) this.findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(titleText);
	}
	
	private void findViewId(){
		favourite_type = (LinearLayout) findViewById(R.id.favourite_type);
		tv1 = (TextView) findViewById(R.id.digest);
		tv2 = (TextView) findViewById(R.id.topic);
		tv3 = (TextView) findViewById(R.id.activity);
		iv = (ImageView) findViewById(R.id.favourite_cursor);
		favouritepager = (ViewPager) findViewById(R.id.favouritepager);
		
		// A limit of 2 keeps all three pages attached, so each page's views stay in place while
		// other tabs are shown.
		favouritepager.setOffscreenPageLimit(2);
	}
	
	/**
	 * Pages are added in the order digest, topic, activity; that order must match the tab indexes
	 * given to MyOnClickListener and the cases in setMyFavourite.
	 */
	private void initViewPager() {
		listviews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		view1 = mInflater.inflate(R.layout.gooddigest, null);
		view2 = mInflater.inflate(R.layout.group_topic, null);
		view3 = mInflater.inflate(R.layout.favorite_activity_list, null);
		listviews.add(view1);
		listviews.add(view2);
		listviews.add(view3);
		
		favouritepager.setAdapter(new MainViewPagerAdapter(listviews));
		favouritepager.setCurrentItem(0);
		favouritepager
				.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * The cursor's start offset uses the old currIndex, so currIndex may only be updated after
		 * the animation is built. For example, with titles 240 px wide, going from tab 0 to tab 2
		 * slides the cursor from 0 to 480 px. setFillAfter keeps it there after the 300 ms
		 * animation. setMyFavourite then loads the newly selected tab.
		 */
		@Override
		public void onPageSelected(int tabIndex) {
			if (textViewW == 0) {
				textViewW = tv1.getWidth();
            }
		
			TranslateAnimation animation = new TranslateAnimation(textViewW * currIndex,
					textViewW *  tabIndex, 0, 0);
			
			currIndex = tabIndex;			
			animation.setFillAfter(true);
			animation.setDuration(300);
			iv.startAnimation(animation);
			
			setTextTitleSelectedColor(tabIndex);
			setImageViewWidth(textViewW);
			
			setMyFavourite();
		}
	}
	
	private void initView(View view) {
		lay = (LinearLayout) view.findViewById(R.id.lay);
		no_lay = (LinearLayout) view.findViewById(R.id.no_lay);
		text = (TextView) view.findViewById(R.id.no_text);
	}
	
	/**
	 * Places the cursor image at the origin so that later translations start from the first tab.
	 */
	private void initImageView() {
		Matrix matrix = new Matrix();
		matrix.postTranslate(0, 0);
		iv.setImageMatrix(matrix);// 设置动画初始位置
	}
	
	/**
	 * Highlights the first title and sets the cursor to a third of the screen width, for example
	 * 360 px on a 1080 px screen, until a real title width is measured.
	 */
	private void initTextView() {
		tv1.setOnClickListener(new MyOnClickListener(0));
		tv2.setOnClickListener(new MyOnClickListener(1));
		tv3.setOnClickListener(new MyOnClickListener(2));
		tv1.setTextColor(getResources().getColor(R.color.focus_background));
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screenW = metric.widthPixels;
		setImageViewWidth(screenW / 3);
	}
	
	/**
	 * The column keys name the map entries that onTaskComplete fills for this tab. mHandler and
	 * taskPool are also passed to the adapter, and later the digest removal result reads the
	 * adapter's position.
	 */
	private void setUpDigestList(ReFlashListView listview){
		listview.setInterface(this);
		listItems = new ArrayList<HashMap<String, Object>>();
		
		// 创建适配器
		gooddigestAdapter = new GoodDigestListAdapter(this, mHandler, taskPool,
				listItems, R.layout.gooddigest_item,
				new String[] { "id", "content", "image_name", "is_collect"},
				new int[] { R.id.gooddigest_text, R.id.gooddigest_image,R.id.gooddigest_collection,R.id.gooddigest_share});
		// 添加并存入listview
		listview.setAdapter(gooddigestAdapter);
		
	}
	
	/**
	 * Same pattern as the digest list: a fresh listItems and adapter. Clicking a row opens the
	 * topic review screen with that row's topic, group id and group name.
	 */
	private void setUpTopicList(ReFlashListView listview){
		listview.setInterface(this);
		listItems = new ArrayList<HashMap<String, Object>>();
		
		// 创建适配器
		topicAdapter = new GroupTopicListViewAdapter(this, listItems, R.layout.group_topic_item,
				new String[] { "topic_id", "title", "group_name", "update_time", "image_content", "praise_count","reply_count", "group_id"}, 
				new int[] { R.id.topic_name, R.id.topic_time, R.id.topic_review, R.id.topic_zan, R.id.topic_context});
		listview.setAdapter(topicAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are offset by one from listItems, so row 1 is listItems[0]. The header row
				// and positions past the end of the data are ignored.
				if (position > 0 && position - 1 < listItems.size()) {
					String topicId = (String) listItems.get(position - 1)
							.get("topic_id");
					String groupId = (String) listItems.get(position - 1)
							.get("group_id");
					String groupName = (String) listItems.get(position - 1)
							.get("group_name");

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
	 * Builds the activity tab's list and adapter over a fresh listItems. Clicking a row opens
	 * UiActivity with that row's activity_id.
	 */
	private void setUpActivityList(ReFlashListView listview){
		listview.setInterface(this);
		listItems = new ArrayList<HashMap<String, Object>>();
		
		// 创建适配器
		activityAdapter = new ActivityListAdapter(this,mHandler, taskPool, listItems,
				R.layout.activity_list_item, new String[] { "activity_id",
						"title", "image", "begintime", "endtime", "address" },
				new int[] { R.id.activity_title, R.id.activity_image,
						R.id.activity_start_time, R.id.activity_end_time,
						R.id.activity_address });
		// 添加并存入listview
		listview.setAdapter(activityAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 判断ListView底部
				if (position > 0 && position - 1 < listItems.size()) {
					String activityId = (String) listItems.get(position - 1).get(
							"activity_id");
					Bundle param = new Bundle();
					param.putString("activityId", activityId);
					overlay(UiActivity.class, param);
				}
			}
		});
	}
	
	private void setView1() {
		digestlist = (ReFlashListView) view1.findViewById(R.id.good_digest_listview);
		setUpDigestList(digestlist);	
	}
	
	/**
	 * Only changes the layout params when the width actually differs, which avoids a relayout on
	 * every page change.
	 */
	private void setImageViewWidth(int iv_width) {
		if (iv_width != iv.getWidth()) {
			ViewGroup.LayoutParams laParams = iv.getLayoutParams();
			laParams.width = iv_width;
			iv.setLayoutParams(laParams);
		}
	}
	
	/**
	 * The loop bound is the pager's child count, used as the number of tabs. With all three pages
	 * kept attached, this is three, matching the title views in favourite_type.
	 */
	private void setTextTitleSelectedColor(int index) {
		int count = favouritepager.getChildCount();
		for (int i = 0; i < count; i++) {
			TextView mTextView = (TextView) favourite_type.getChildAt(i);
			if (index == i) {
				mTextView.setTextColor(getResources().getColor(R.color.focus_background));
			} else {
				mTextView.setTextColor(Color.BLACK);
			}
		}
	}
	
	/**
	 * Tapping a title only moves the pager; loading happens in onPageSelected, which runs when the
	 * page actually changes.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			favouritepager.setCurrentItem(index);
		}
	}
	
	/**
	 * Each branch resets hasResultData, rebinds the shared views and list to that tab's page, then
	 * requests page 1. Task ids follow 1073 + 1000 × tab. The server type codes are not in tab
	 * order: tab 0 sends "1", tab 1 sends "3" and tab 2 sends "2".
	 */
	private void setMyFavourite(){
		switch(currIndex){
		case 0 :
			hasResultData = false;
			initView(view1);
			digestlist = (ReFlashListView) view1
					.findViewById(R.id.good_digest_listview);
			this.setUpDigestList(digestlist);
			doFavouriteListTask(digestlist,"/favorites/favoritesList",1073,"1",false);
			break;
		case 1 : 
			hasResultData = false;
			initView(view2);
			topiclist = (ReFlashListView) view2.findViewById(R.id.group_topic_list);
			this.setUpTopicList(topiclist);
			doFavouriteListTask(topiclist,"/favorites/favoritesList",2073,"3",false);
			break;
		case 2 : 
			hasResultData = false;
			initView(view3);
			activitylist =(ReFlashListView) view3.findViewById(R.id.activity_list);
			this.setUpActivityList(activitylist);
			doFavouriteListTask(activitylist,"/favorites/favoritesList",3073,"2",false);
			break;
		}
	}
	
	/**
	 * Always requests page 1. It empties listItems so a refresh does not keep old rows, and it
	 * scrolls to the top. The loading bar is shown only outside pull-to-refresh. The page number
	 * is recorded in a new map only if doTaskAsync returns without throwing; otherwise the
	 * previous map is kept.
	 */
	private void doFavouriteListTask(ReFlashListView listview , String taskUrl, int taskId, String type, boolean inReflash){
		int pageId = 1;
		if (listItems != null) {
			listItems.clear();
		}
		if (listview != null) {
			listview.setSelection(0);
		}

		if (!inReflash) {
			showLoadBar("正在加载");
		}
		
		HashMap<String, String> Params = new HashMap<String, String>();
		HashMap<String,Object> commandMap = new HashMap<String,Object>(); 				
		
		Params.put("type", type);
		Params.put("pageId", Integer.toString(pageId));
		try {
			// The request URL is the fixed server base joined with taskUrl; the parameters carry
			// the type code and the page number.
			doTaskAsync(taskId, "http://www.server.example:6001" + taskUrl, Params);
			commandMap.put("params",  Integer.toString(pageId));//前台输入分页			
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
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/** 翻页 加载更多 */
	@Override
	public void onLoad() {
		String page_create;
		switch(currIndex){
		case 0:
			HashMap<String, Object> digestcommandMap = getLatestCommandMap();
			if(digestcommandMap!=null){
				page_create = (String) digestcommandMap.get("params");
				int digestpageID = Integer.parseInt(page_create) + 1;
				HashMap<String, String> digestParams = new HashMap<String, String>();
				digestParams.put("type", "1");
				digestParams.put("pageId", Integer.toString(digestpageID));
				try {
					doTaskAsync(1073, "http://www.server.example:6001/favorites/favoritesList", digestParams);
					digestcommandMap.put("params",  Integer.toString(digestpageID));			
					setLatestCommandMap(digestcommandMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 1:			
			HashMap<String, Object> topiccommandMap = getLatestCommandMap();
			if (topiccommandMap != null) {
				String page = (String) topiccommandMap.get("params");
				int pageID = Integer.parseInt(page) + 1;

				HashMap<String, String> topicurlParams = new HashMap<String, String>();
				topicurlParams.put("type", "3");
				topicurlParams.put("pageId", Integer.toString(pageID));
				
				try {
					doTaskAsync(2073, "http://www.server.example:6001/favorites/favoritesList", topicurlParams);
					topiccommandMap.put("params",  Integer.toString(pageID));
					setLatestCommandMap(topiccommandMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 2:
			HashMap<String, Object> activitycommandMap = getLatestCommandMap();
			if (activitycommandMap != null) {
				String activitypage = (String) activitycommandMap.get("params");
				int activitypageID = Integer.parseInt(activitypage) + 1;

				HashMap<String, String> activityurlParams = new HashMap<String, String>();
				activityurlParams.put("type", "2");
				activityurlParams.put("pageId", Integer.toString(activitypageID));

				try {
					doTaskAsync(3073, "http://www.server.example:6001/favorites/favoritesList", activityurlParams);
					activitycommandMap.put("params",  Integer.toString(activitypageID));		
					setLatestCommandMap(activitycommandMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/** 下拉刷新 */
	@Override
	public void onReflash() {
		// Each branch waits 1000 ms on a main-thread Handler, then reloads page 1 with inReflash
		// set so no loading bar appears. reflashComplete is called right after the request is
		// issued, not when its answer arrives.
		switch(currIndex){
		case 0:
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() { 
			@Override 
			public void run() {
				doFavouriteListTask(digestlist,"/favorites/favoritesList",1073,"1",true);
				// 通知listView加载完毕
				digestlist.reflashComplete();
			} }, 1000); 
			break;
		case 1:
			Handler handlers = new Handler(); 
			handlers.postDelayed(new Runnable() { 	
				@Override
				public void run() {
					doFavouriteListTask(topiclist,"/favorites/favoritesList",2073,"3",true);
					// 通知listView加载完毕
					topiclist.reflashComplete();
				} }, 1000); 
			break;
		case 2:
			Handler handleres = new Handler(); 
			handleres.postDelayed(new Runnable() { 	
				@Override
				public void run() {
					doFavouriteListTask(activitylist,"/favorites/favoritesList",3073,"2",true);
					// 通知listView加载完毕
					activitylist.reflashComplete();
				} }, 1000); 
			break;
		}
	}

	@Override
	public void onPull() {
		
	}

	/**
	 * In each tab branch, loadingComplete runs first so the list's loading footer is released even
	 * when the answer carries no data. Successful rows are converted with AppUtil.dataToList using
	 * the same keys as that tab's adapter and appended, so successive pages accumulate in
	 * listItems.
	 */
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		List<String> strList = new ArrayList<String>();
		ArrayList<HashMap<String, Object>> newItems;
		// A favourites-list request carries its tab in the id (1073 digests, 2073 topics, 3073
		// activities), so an answer for a tab no longer shown is dropped and the rest is routed by
		// the tab currently shown. A result code other than "10000" after data has arrived means no
		// more pages. Before any data arrives, the same code shows the empty message instead.
		if (taskId == 1073 + 1000 * currIndex) {
			this.hideLoadBar(null);
			String resultCode = message.getCode().trim();			
			switch(currIndex){
			case 0:
				digestlist.loadingComplete();
				try {
					if (resultCode.equals("10000")) {
						hasResultData = true;
						lay.setVisibility(View.VISIBLE);
						no_lay.setVisibility(View.GONE);
						favouriteList = (ArrayList<Favorites>) message.getResultList("Favorites");	
						newItems = AppUtil.dataToList(favouriteList, new String[] { "id", "content", "image_name", "is_collect"});
						listItems.addAll(newItems);						
						gooddigestAdapter.notifyDataSetChanged();
					}else{ 
						if(hasResultData){
							digestlist.allDataLoadingComplete();
							lay.setVisibility(View.VISIBLE);
							no_lay.setVisibility(View.GONE);
						} else {
							text.setText("没有收藏的书摘！");
							lay.setVisibility(View.GONE);
							no_lay.setVisibility(View.VISIBLE);
						}						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				topiclist.loadingComplete();
				try {
					if (resultCode.equals("10000")) {
						hasResultData = true;
						lay.setVisibility(View.VISIBLE);
						no_lay.setVisibility(View.GONE);
						favouriteList = (ArrayList<Favorites>) message.getResultList("Favorites");	
						newItems = AppUtil.dataToList(favouriteList, new String[] { "topic_id", "title", "group_name", "update_time", "image_content", "praise_count", "reply_count", "group_id"});
						listItems.addAll(newItems);
						topicAdapter.notifyDataSetChanged();
					}else{
						if(hasResultData){
							topiclist.allDataLoadingComplete();
							lay.setVisibility(View.VISIBLE);
							no_lay.setVisibility(View.GONE);
						} else {
							text.setText("没有收藏的话题！");
							lay.setVisibility(View.GONE);
							no_lay.setVisibility(View.VISIBLE);
						}						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				activitylist.loadingComplete();
				try {
					if (resultCode.equals("10000")) {
						hasResultData = true;
						lay.setVisibility(View.VISIBLE);
						no_lay.setVisibility(View.GONE);
						favouriteList = (ArrayList<Favorites>) message.getResultList("Favorites");
						newItems = AppUtil.dataToList(favouriteList, new String[] { "activity_id", "title", "image", "begintime", "endtime", "address"});
						listItems.addAll(newItems);
						activityAdapter.notifyDataSetChanged();
					}else{
						if(hasResultData){
							activitylist.allDataLoadingComplete();
							lay.setVisibility(View.VISIBLE);
							no_lay.setVisibility(View.GONE);
						} else {
							text.setText("没有收藏的活动！");
							lay.setVisibility(View.GONE);
							no_lay.setVisibility(View.VISIBLE);
						}						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		// Result of removing a digest from favourites. The adapter's stored position identifies
		// the row acted on; it is marked uncollected and removed. An emptied list then switches to
		// the empty message shown in the current tab's layouts.
		if (taskId == 1075) {
			if (message.getCode().equals("10000")) {
				int position = gooddigestAdapter.getPosition();			
				HashMap<String, Object> map = (HashMap<String, Object>) gooddigestAdapter.getItem(position);
				map.put("is_collect", "0");
				
				gooddigestAdapter.removeItem(position);
				
				if(gooddigestAdapter.getCount()==0){
					text.setText("没有收藏的书摘！");
					lay.setVisibility(View.GONE);
					no_lay.setVisibility(View.VISIBLE);
				}else{
					lay.setVisibility(View.VISIBLE);
					no_lay.setVisibility(View.GONE);
				}
				
			}
		}		
		// Share result: shows a success toast on code "10000", otherwise the server's message.
		if (taskId == 1088) {
			toast(message.getCode().trim().equals("10000") ? "分享成功" : message.getMessage());
		}
		
	}
	
	int positionDel;
	/**
	 * Handles the header clicks set up in initHeadView; the icon and the title both close the
	 * screen.
	 */
	private class MyClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			}
		}
	
	}
	
	/**
	 * Receives the bitmaps loaded for list rows. Message what 5 carries "type" and the image URL
	 * in its data and the Bitmap in obj. The URL is the tag of the target ImageView, so a row
	 * scrolled out of view is simply not found. Only "digest" and "activity" are handled. A
	 * missing type throws inside the try, which is caught and shown as a toast.
	 */
	private class FavouriteHandler extends BaseHandler {

		/**
		 * Scratch fields overwritten by each message; they hold no state between messages.
		 */
		private String type;
		private String imgUrl;
		private ImageView imgV;

		public FavouriteHandler(BaseUi ui) {
			super(ui);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:
					type = msg.getData().getString("type");
					if(type.equals("digest")){
						imgUrl = msg.getData().getString("data");
						imgV = (ImageView) digestlist.findViewWithTag(imgUrl);
						if (imgV != null && msg.obj != null) {
							imgV.setImageBitmap((Bitmap) msg.obj);
						}
					}else if(type.equals("activity")){
						imgUrl = msg.getData().getString("data");
						imgV = (ImageView) activitylist.findViewWithTag(imgUrl);
						if (imgV != null && msg.obj != null) {
							imgV.setImageBitmap((Bitmap) msg.obj);
						}
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ui.toast(e.getMessage());
			}
		}
	}
	
}

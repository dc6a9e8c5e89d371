/*
 * Runs a two-page search screen: the first pager page searches groups and the second searches
 * topics, with one SearchView feeding whichever page is current. Each query clears that page's
 * rows, bumps searchCount and sends a request whose task id carries the count. onTaskComplete uses
 * the count to drop late answers and appends the rest to the page's item list. Pulling up on a
 * list calls onLoad, which resends the recorded command with the next page number. Switching pages
 * rebuilds the new page's list, forgets the recorded command and blanks the query text.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Group;
import com.norvodor.shuyou.model.Topic;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.RoundImageView;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Search screen with two pager pages. currIndex 0 searches groups (task 1083) and 1 searches
 * topics (task 1084), each request adding ten times its number to the task id. onLoad fetches
 * the next page of the last search.
 */
public class UiFindMore extends BaseUi implements UpPullReFlashListView.IReflashListener{
	/**
	 * Intent extra key whose int value onCreate passes to the pager as the first page; a missing
	 * extra means 0, the group page.
	 */
	public static final String LAUNCH_MODE="launch index";
	private TextView text;
	//viewpager相关
	   private LinearLayout no_lay;
	private LinearLayout lay;
	private ViewPager vpager;
	private TextView tv1,tv2;
	private View view1,view2;
	private List<View> listviews;
	private ImageView img_head_ico;
	private ImageView iv;
	//搜索相关
	private SearchView searchView = null;
	//搜索结果相关
	private ArrayList<HashMap<String,Object>>GroupItems,TopicItems;
	ArrayList<Group>GroupList;
	ArrayList<Topic>TopicList;
	//获取到搜索结果的小组列表
	private UpPullReFlashListView grouplist;
	private GroupListViewAdapter groupAdapter;
	private UpPullReFlashListView topiclist;
	private GroupTopicListViewAdapter topicAdapter;
	
	//主导航栏
	private LinearLayout linearLayout;
	//标签宽度
	private int textViewW = 0;
	/**
	 * Current page index, 0 for groups and 1 for topics; only onPageSelected changes it, and
	 * setMyView, the query listener and onLoad all branch on it.
	 */
	private int currIndex = 0;
	
	//记录当前搜索指令
	private HashMap<String,Object>latestCommandMap=null;
	// Number of the latest request; only its answer is shown.
	private int searchCount = 0;
	
    Context mContext=null;
	/**
	 * Set to false when a topic search starts or the topic page is rebuilt, and to true when topic
	 * rows arrive.
	 */
	private boolean hasResultData = false;
	
	private TextView textView;
	private BaseHandler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_more_main);
		// Set before any list is built, because the group adapter receives mHandler and
		// ImageHandler places the cover bitmaps it gets into the group list.
		mHandler=new ImageHandler(this);
		setHandler(mHandler);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// The order matters: the pager needs the views found here, and setMyView needs view1 and
		// view2 inflated by initViewPager. With currIndex still 0, only the group list is built at
		// this point.
		findViewId();
		initViewPager();
		initTextView();
		initImageView();
		initSearchView();
		setMyView();
		// An extra of 1 changes the page, so onPageSelected runs and builds the topic list; 0
		// leaves the group page as built above.
		vpager.setCurrentItem(getIntent().getIntExtra(LAUNCH_MODE, 0));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Binds the result and empty-result layouts from a page view; only the topic page is passed
	 * in, and the topic branch of onTaskComplete shows lay and hides no_lay.
	 */
	private void initView(View view){
		lay=(LinearLayout) view.findViewById(R.id.lay);
		no_lay=(LinearLayout) view.findViewById(R.id.no_lay);
		text=(TextView) view.findViewById(R.id.no_text);
	}

	/*
	 * 查找标签栏、动态线和ViewPager控件
	 */
	private void findViewId() {
		//主界面标签栏
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		tv1 = (TextView) findViewById(R.id.text1);
		tv2 = (TextView) findViewById(R.id.text2);
		//动态线
		iv = (ImageView) findViewById(R.id.cursor);
		vpager = (ViewPager) findViewById(R.id.vpager);
		// A limit of 1 with two pages keeps both page views alive while the other page is shown.
		vpager.setOffscreenPageLimit(1);
	}

	private void initViewPager() {
		listviews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		//动态加载第一个界面
		view1 = mInflater.inflate(R.layout.group_search, null);
		//动态加载第二个界面
		view2 = mInflater.inflate(R.layout.search_topic, null);
		listviews.add(view1);
		listviews.add(view2);
		vpager.setAdapter(new MainViewPagerAdapter(listviews));
		vpager.setCurrentItem(0);
		vpager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	/**
	 * 初始化头标
	 */
	private void initTextView() {
		tv1.setOnClickListener(new MyOnClickListener(0));
		tv2.setOnClickListener(new MyOnClickListener(1));
		tv1.setTextColor(getResources().getColor(R.color.focus_background));
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The cursor line starts at half the screen width, so on a 1080-pixel-wide screen it is
		// 540 wide, one tab.
		setImageViewWidth(metric.widthPixels / 2);
	}
	private void initImageView() {
		Matrix matrix = new Matrix();
		matrix.postTranslate(0, 0);
		iv.setImageMatrix(matrix);
	}
	/**
	 * 设置不用列表页的相关属性
	 */
	private void setMyView() {
        // Builds only the list of the current page; other values of currIndex do nothing.
        switch (currIndex) {
		case 0://搜索小组
			setUpGroupListView();
			break;
		case 1://搜索话题
			hasResultData = false;
			initView(view2);
			setUpTopicList();
			break;
		default:
			break;
		}
	}
	/**
	 * Creates a new empty GroupItems and adapter on every call, so rows from earlier searches on
	 * this page are dropped.
	 */
	private void setUpGroupListView(){
		grouplist = (UpPullReFlashListView) view1.findViewById(R.id.shuyou_all_group);
		grouplist.setInterface(this);
		GroupItems = new ArrayList<HashMap<String, Object>>();
		groupAdapter=new GroupListViewAdapter(this, mHandler, taskPool, GroupItems,
				R.layout.shuyou_group_list_item, new String[] {
					"group_id","face_image","group_name","fans_count","introduction","ower_reader_id","nickname","username", "topic_count"},
					new int[]{R.id.img_group_cover, R.id.group_name, R.id.group_member_num });
		//连接控件和数据源
		grouplist.setAdapter(groupAdapter);
		//设置item点击事件
		grouplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// Positions at or past the item count are ignored, so only rows backed by
						// GroupItems open a group.
						if(position<GroupItems.size()){
							String groupId = (String) GroupItems.get(position).get("group_id");
							String groupName = (String) GroupItems.get(position).get("group_name");
							Bundle param = new Bundle();
							param.putString("GroupId", groupId);
							param.putString("groupName", groupName);
							overlay(UiGroupTopic.class,param);
						}
					}
				});
	}
	/**
	 * Like setUpGroupListView, each call replaces TopicItems and the adapter with new, empty ones.
	 */
	private void setUpTopicList() {
		topiclist = (UpPullReFlashListView) view2.findViewById(R.id.topic_list);
		topiclist.setInterface(this);
		//创建一个list
		TopicItems = new ArrayList<HashMap<String, Object>>();
		//设置GroupTopicListViewAdapter指定数据源
		topicAdapter = new GroupTopicListViewAdapter(this ,TopicItems,
				R.layout.group_topic_item, new String[] {
				"topic_id","title","group_name","update_time","image_content","praise_count","reply_count","text_content","group_id" }, new int[]{ R.id.topic_name, 
					R.id.topic_time, R.id.topic_review, R.id.topic_zan, R.id.topic_context });
		topiclist.setAdapter(topicAdapter);
		//设置item点击事件
		topiclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only positions inside TopicItems open the topic; the group id and name travel
				// along with the topic id.
				if(position<TopicItems.size()){
					String topicId = (String) TopicItems.get(position).get("topic_id");
					String groupId = (String) TopicItems.get(position).get("group_id");
					String groupName = (String) TopicItems.get(position).get("group_name");
					Bundle param = new Bundle();
					param.putString("groupId", groupId);
					param.putString("groupName", groupName);
					param.putString("topicId", topicId);
					overlay(UiTopicReview.class,param);
				}
			}
		});
	}

	private void setTextTitleSelectedColor(int position) {
		// The loop count comes from the pager's children, while the colored views come from the
		// tab bar, whose first children are the two tab labels.
		int tabCount = vpager.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			TextView tabTextView = (TextView) linearLayout.getChildAt(i);
			if (position == i) {
				tabTextView.setTextColor(getResources().getColor(R.color.focus_background));
			} else {
				tabTextView.setTextColor(Color.BLACK);
			}
		}
	}

	private void setImageViewWidth(int w) {
		// Layout params are only replaced when the width differs; before layout the view's width
		// is 0, so the first call always applies.
		if (w != iv.getWidth()) {
			ViewGroup.LayoutParams laParams = iv.getLayoutParams();
			laParams.width = w;
			iv.setLayoutParams(laParams);
		}
	}

	/*
	 * 搜索小组
	 */
	private void doGroupSearchTask(String keyword) {
		// The old rows are cleared and the adapter notified before the keyword is checked, so even
		// an empty keyword empties the list.
		if (GroupItems != null) { //清空显示内容
			GroupItems.clear();
		}
		if (grouplist != null) {
			grouplist.setSelection(0);
		}
		if(groupAdapter!=null){
			groupAdapter.notifyDataSetChanged();
		}
		// An empty keyword hides the load bar and sends nothing; the recorded command stays as it
		// was, so onLoad would still page through the previous keyword.
		if(keyword.length()>0){
			showLoadBar("努力搜索");
			hasResultData = false;
			//添加任务
			HashMap<String, String> urlParamsall = new HashMap<String, String>();
			HashMap<String, Object> commandMap = new HashMap<String,Object>();
			urlParamsall.put("type", "1");
			urlParamsall.put("keyword", keyword);
			urlParamsall.put("pageId", "1");
			// searchCount is raised before the call. With count 2 becoming 3 the task id is 1083 +
			// 30 = 1113, which onTaskComplete maps back to 1083 and the group branch.
			try {
				//加入队列
				this.doTaskAsync(1083 + 10 * ++searchCount, "http://www.reader-app.example:6001/group/groupSearch", urlParamsall);
				//更新与记录搜索指令
				commandMap.put("params", urlParamsall);
				// Only one command is kept for both tabs; a tab switch drops it. It is recorded
				// only after doTaskAsync returns without an exception.
				setLatestCommandMap(commandMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			hideLoadBar();
		}
	}
	/*
	 * 搜索帖子
	 */
	private void doTopicSearchTask(String keyword) {
		if (TopicItems != null) { //清空显示内容
			TopicItems.clear();
		}
		if (topiclist!= null) {
			topiclist.setSelection(0);
		}
		if(topicAdapter != null){
			topicAdapter.notifyDataSetChanged();
		}

		hasResultData = false;
		// Same flow as the group search, with base id 1084; the recorded command is again the
		// single one that onLoad continues.
		if(keyword.length()>0){
			showLoadBar("努力搜索");
			HashMap<String, String> urlParamsall = new HashMap<String, String>(); 
			HashMap<String, Object> commandMap = new HashMap<String,Object>();
			urlParamsall.put("type", "1");
			urlParamsall.put("keyword", keyword);
			urlParamsall.put("pageId", "1"); //指定默认页号
			try {
				//加入队列
				this.doTaskAsync(1084 + 10 * ++searchCount, "http://www.reader-app.example:6001/topic/topicSearch", urlParamsall);
				//更新与记录搜索指令
				commandMap.put("params", urlParamsall);
				setLatestCommandMap(commandMap);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else{
			hideLoadBar();
		}


	}
	/**
	 * @return latestCommandMap
	 */
	public HashMap<String, Object> getLatestCommandMap() {
		return latestCommandMap;
	}
	/**
	 * @param latestCommandMap 要设置的 latestCommandMap
	 */
	public void setLatestCommandMap(HashMap<String, Object> latestCommandMap) {
		this.latestCommandMap = latestCommandMap;
	}

	/**
	 * The header icon's listener finishes the activity, since MyOnClickListener checks the view id
	 * before using its index.
	 */
	private void initSearchView() {
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(new MyOnClickListener(0));
		searchView = (SearchView) findViewById(R.id.search_view);
		searchView.setIconifiedByDefault(false);
		searchView.setFocusable(true);
		searchView.setFocusableInTouchMode(true);
		searchView.requestFocus();
		searchView.setQueryHint("小组关键字");
		// Both submit and every text change start a new search on the current page, so each
		// keystroke sends a request and raises searchCount, leaving only the last one's answer
		// shown.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				switch (currIndex) {
				case 0://搜索小组
					GroupItems.clear();
					grouplist.setSelection(0);
					doGroupSearchTask(query);
					break;
				case 1://搜索话题
					TopicItems.clear();
					topiclist.setSelection(0);
					doTopicSearchTask(query);
					break;
				default:
					break;
				}
				// Returning false lets SearchView also run its default submit handling.
				return false;
			}
			// Also called when the text is cleared, which empties the list without sending a
			// request.
			@Override
			public boolean onQueryTextChange(String newText) {
				switch (currIndex) {
				case 0://搜索小组
					GroupItems.clear();
					grouplist.setSelection(0);
					doGroupSearchTask(newText);
					break;
				case 1://搜索话题
					TopicItems.clear();
					topiclist.setSelection(0);
					doTopicSearchTask(newText);
					break;
				default:
					break;
				}
				return false;
			}
		});
		//修改搜索控件的搜索图标，基于android源码做的修改
		int searchSrcTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		// The query text view is found by its framework id name and colored white; this field is
		// reused later to blank the text on page switches.
		textView = (TextView) searchView.findViewById(searchSrcTextId);
		textView.setTextColor(Color.WHITE);
		Field mSearchHintIconField=null;
		try {
			// mSearchHintIcon is a private SearchView field read by reflection. When it is found,
			// the hint icon inside the query field is hidden; without it the icon stays.
			mSearchHintIconField = searchView.getClass().getDeclaredField("mSearchHintIcon");
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
			return;
		}
		// If the field is missing the method returned above, so the hint icon is left in place.
		mSearchHintIconField.setAccessible(true);
		ImageView mSearchHintIcon = null;
		try {
			mSearchHintIcon = (ImageView) mSearchHintIconField.get(searchView);

			// The icon is hidden, its drawable dropped and its size set to wrap content, so it
			// takes no room beside the query text.
			if (mSearchHintIcon != null) {
				mSearchHintIcon.setVisibility(View.GONE);
				mSearchHintIcon.setImageDrawable(null);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				mSearchHintIcon.setLayoutParams(layoutParams);
			}
		} catch (IllegalArgumentException | ClassCastException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Home closes the screen; the author-name search item is consumed but does nothing; all other
	 * items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.search_by_book_author_name:

			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//imghandler
	private class ImageHandler extends BaseHandler {
		private String type,imgUrl;
		private RoundImageView img_list;
		public ImageHandler(BaseUi ui) {
			super(ui);
		}

		/**
		 * Only messages with what equal to 5 and type "listcover" are handled; the data string is
		 * the image URL, used as the tag of the target view.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:
					type = msg.getData().getString("type");
					if (type.equals("listcover")) { //列表
						imgUrl = msg.getData().getString("data");
						// Only the group list is searched, so the row may have been recycled or
						// removed; then no view has the tag and the bitmap is discarded.
						img_list = (RoundImageView) grouplist.findViewWithTag(imgUrl);
						if (img_list != null&&msg.obj!=null) {
							img_list.setImageBitmap((Bitmap) msg.obj);
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, such as a null type, is printed and shown as a toast with its
				// message.
				ui.toast(e.getMessage());
			}
		}
	}
	/*
	 * 页面选项卡点击监听器
	 */	
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;
		public MyOnClickListener(int i) {
			index = i;
		}
		public void onClick(View v) {
			// The same class serves the two tab labels, which switch pages, and the header icon,
			// which closes the screen.
			if(v.getId()==R.id.img_head_bar_icon){
				finish();
			}else{
				vpager.setCurrentItem(index);
			}
		}
	};
	/*
	 * 页面切换监听器
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		//滑动时
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		//切换页面时
		public void onPageSelected(int position) {
			//设置动态线长度
			if (textViewW == 0) {
				// The tab width is read lazily at the first page change, once tv1 has been laid
				// out, and then kept.
				textViewW = tv1.getWidth();
			}

			// The start offset uses the old currIndex, so it must be computed before currIndex is
			// updated. With a 540-pixel tab, going from page 0 to 1 slides the cursor from 0 to
			// 540, and fill-after keeps it there.
			Animation animation = new TranslateAnimation(textViewW * currIndex,
					textViewW * position, 0, 0);
			currIndex = position;
			animation.setFillAfter(true);
			animation.setDuration(300);
			iv.startAnimation(animation);

			setTextTitleSelectedColor(position);
			setImageViewWidth(textViewW);
			// currIndex already holds the new page, so setMyView rebuilds that page's list. It
			// also creates a fresh, empty item list and adapter each time, so results shown
			// earlier on that page are dropped, and with them the search that onLoad continues.
			setMyView();
			// Clearing the command means onLoad does nothing on the new page until a new search is
			// made.
			setLatestCommandMap(null);

			// Blanking the text through the inner text view makes the query listener fire with an
			// empty string, which clears the rebuilt list without a request.
			switch (currIndex) {
			case 0:
				textView.setText("");
				searchView.setQueryHint("小组关键字");
				break;
			case 1:
				textView.setText("");
				searchView.setQueryHint("话题关键字");
				break;
			default:
				break;
			}

		}
		//滑动状态变化时
		public void onPageScrollStateChanged(int arg0) {}
	}
	/*
	 * 上拉刷新使用
	 */
	@Override
	public void onLoad() {
		// Continues the command recorded by the last search on this page; with no recorded command
		// a pull-up sends nothing and the list's loading state is not ended here.
		switch (currIndex) {
		case 0://搜索小组
			//查找上次没有加载完成的任务
			HashMap<String, Object> commandMapgroup = getLatestCommandMap();
			if (commandMapgroup != null) {
				//查询下一页
				HashMap<String, String> group = (HashMap<String, String>) commandMapgroup
						.get("params");
				// The stored page number is parsed and raised by one, so after a first search with
				// pageId "1" the pull-up asks for page 2 with the same keyword.
				int pageIDgroup = Integer.parseInt(group.get("pageId")) + 1;
				String text=group.get("keyword");
				//设置下一页的搜索参数
				HashMap<String, String> urlParamsgroup = new HashMap<String, String>();
				urlParamsgroup.put("type", "1");
				urlParamsgroup.put("keyword", text);
				urlParamsgroup.put("pageId", Integer.toString(pageIDgroup));
				try {//加入队列
					this.doTaskAsync(1083 + 10 * ++searchCount, "http://www.reader-app.example:6001/group/groupSearch", urlParamsgroup);
					// The same command map is kept and its params replaced, so the next pull-up
					// counts from the page just requested.
					commandMapgroup.put("params",urlParamsgroup);
					setLatestCommandMap(commandMapgroup);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 1://搜索话题
			//查找上次没有加载完成的任务
			HashMap<String, Object> commandMap = getLatestCommandMap();
			if (commandMap != null) {
				HashMap<String, String> topic = (HashMap<String, String>) commandMap
						.get("params");
				// Same paging as the group case, with the topic base id 1084 in the task id.
				int pageID = Integer.parseInt(topic.get("pageId")) + 1;
				String text1= topic.get("keyword");
				HashMap<String, String> urlParamsall = new HashMap<String, String>();
				urlParamsall.put("type", "1");
				urlParamsall.put("keyword", text1);
				urlParamsall.put("pageId", Integer.toString(pageID));
				try {//加入队列
					this.doTaskAsync(1084 + 10 * ++searchCount, "http://www.reader-app.example:6001/topic/topicSearch", urlParamsall);
					commandMap.put("params",urlParamsall);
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
	
	/**
	 * Each task id is base + 10 × searchCount. A topic answer 1114 with count 3 gives (1114 −
	 * 1083) / 10 = 3, a match, and 1114 − 30 = 1084 picks the topic branch; once count is 4, that
	 * answer gives 3 and is dropped.
	 */
	@Override
	public void onTaskComplete(int taskId, BaseMessage msg) {
		super.onTaskComplete(taskId, msg);
		//获取到搜索结果的小组列表
		ArrayList<HashMap<String, Object>> currGroupInfo = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> currTopicInfo = new ArrayList<HashMap<String, Object>>();
		// Answers of earlier requests (an older keyword, a search started again) are dropped.
		if ((taskId - 1083) / 10 != searchCount)
			return;
		switch (taskId - 10 * searchCount) {
		case 1083:
			hideLoadBar(null);
			grouplist.loadingComplete();// 上拉刷新使用
		try {
			// Only a code of 10000 appends rows; otherwise the list keeps what it had, but the
			// load bar and loading state are still ended.
			if (msg.getCode().equals("10000")) {
				GroupList =  (ArrayList<Group>) msg.getResultList("Group");
				currGroupInfo = AppUtil.dataToList(GroupList,new String[] {
						"group_id","face_image","group_name","fans_count","introduction","ower_reader_id","nickname","username"});
				// Rows are appended, not replaced, so each page fetched by onLoad extends the
				// list; new searches empty it beforehand.
				GroupItems.addAll(currGroupInfo);
				//必须更新一下
				groupAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		break;
		case 1084:
			// The code is trimmed before comparison here, unlike the group branch.
			String resultCode =msg.getCode().trim();
			hideLoadBar(null);
			topiclist.loadingComplete();// 上拉刷新使用
		try {
			if (resultCode.equals("10000")) {
				hasResultData = true;
				// lay and no_lay come from initView(view2), which setMyView calls when the topic
				// page is built.
				lay.setVisibility(View.VISIBLE);
				no_lay.setVisibility(View.GONE);
				TopicList = (ArrayList<Topic>) msg.getResultList("Topic");
				currTopicInfo = AppUtil.dataToList(TopicList,new String[] { 
						"topic_id","title","group_name","update_time","image_content","praise_count","reply_count","text_content","group_id"});
				TopicItems.addAll(currTopicInfo);
				//此时必须更新一下,否则不会显示滚动加载出来的其他页帖子
				topicAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		break;
		default:
			break;
		}
	}

}

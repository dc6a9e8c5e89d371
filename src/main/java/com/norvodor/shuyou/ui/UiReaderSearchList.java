/*
 * Searches readers by nickname and shows the matches in a list that loads more pages when pulled
 * up. Each change or submit in the SearchView runs handleSearchRequestIntent, which clears the
 * list, sends page 1 of task 1094 and stores its command map as the latest command. onLoad resends
 * that stored command with the next page number. onTaskComplete turns each successful answer into
 * row maps and appends them. ReaderListHandler drops completions that do not belong to the latest
 * command and puts downloaded images into the rows whose tag matches.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
*
* @notes 检索书友。
**/
public class UiReaderSearchList extends BaseUi implements UpPullReFlashListView.IReflashListener{
	/**
	 * Keys for the command map's URL parameters, task id and task URL; onLoad reads them back to
	 * request the next page.
	 */
	public static final String COMMAND_PARAMS = "params";
	public static final String COMMAND_TASK_ID = "taskid";
	public static final String COMMAND_TASK_URL = "taskurl";
	private ReaderInfoListAdapter listItemAdapter;
	private ArrayList<HashMap<String, Object>> readerInfoItems;
	private ArrayList<ReaderInfo> mReaderList=null;
	private BaseHandler mHandler;
	/**
	 * Shared by handleSearchRequestIntent, onLoad and ReaderListHandler; null means no active
	 * query, so onLoad sends nothing.
	 */
	private HashMap<String,Object> latestCommandMap = null; 
	// 左上角图标
	private ImageView img_head_ico;
	private UpPullReFlashListView readerInfoListView=null;
	private Context mContext=null;
	private LinearLayout line_lay_no_result = null;
	private LinearLayout line_lay_reader_list =null;
	private boolean hasResultData = false;
	private SearchView searchView = null;
	 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//加载组件
        mHandler=new ReaderListHandler(this);
		setHandler(mHandler);
        setContentView(R.layout.search_readerlist_main);
        line_lay_no_result = (LinearLayout)findViewById(R.id.linelayout_no_result);
        line_lay_reader_list = (LinearLayout)findViewById(R.id.linelayout_readerlist);
        // This must be set before setUpReaderInfoList, which passes mContext to the adapter.
        mContext=this;
        initSearchView();
        setUpReaderInfoList();// 初始化界面
	}
	
    private void initSearchView(){
        img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
        img_head_ico.setOnClickListener(new MyClickListener());
        //获取Searchview对象，并进行配置
        searchView = (SearchView)findViewById(R.id.search_view);
        //使searchview一直显示搜索editext
        searchView.setIconifiedByDefault(false);
        //设置默认获取焦点
        searchView.setFocusable(true); 
        searchView.setFocusableInTouchMode(true);
        searchView.requestFocus();
        // 设置输入提示语
        searchView.setQueryHint("输入用户昵称");
        // 设置输入搜索文本监听
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

        	// 搜索框内容更改时触发
			@Override
			public boolean onQueryTextChange(String newText) {
				handleSearchRequestIntent(newText);
				return false;
			}

			// 不满足条件点击搜索不会回调该方法
			@Override
			public boolean onQueryTextSubmit(String query) {
				handleSearchRequestIntent(query);
				return false;
			}
        });
           
        //搜索文本字体颜色
        int id = 0;
		// Looks up the platform's id for the SearchView's text field by name at runtime;
		// getIdentifier returns 0 when no id has that name.
		id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(id);
        textView.setTextColor(Color.WHITE);
        
        // 通过反射取得搜索提示图标
        Field mSearchHintIconField = null;
        try {
          // getDeclaredField searches only the runtime class of searchView, not its superclasses;
          // if the field is absent the method returns here and the hint icon stays visible.
          mSearchHintIconField = searchView.getClass().getDeclaredField("mSearchHintIcon");
        } catch (NoSuchFieldException e) {
          e.printStackTrace();
          return;
        }
        // The field is private, so without this call get throws IllegalAccessException.
        mSearchHintIconField.setAccessible(true);
        try {
          ImageView mSearchHintIcon = (ImageView)mSearchHintIconField.get(searchView);
          if (mSearchHintIcon != null) {
        	// 隐藏放大镜图标
            mSearchHintIcon.setVisibility(View.GONE);
            mSearchHintIcon.setImageDrawable(null);
            mSearchHintIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          }
        } catch (IllegalArgumentException | ClassCastException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}
	
	/**
	 * Starts a search at page 1. It clears the current results first and records the request so
	 * onLoad can page on from it. An empty query sends no request and clears the stored command,
	 * so no answer or page of an earlier query reaches the empty list.
	 */
	private void handleSearchRequestIntent(String query)
	  {
		int pageID = 1;
		int taskID;
		String taskUrl;
		HashMap<String, String> urlParams= new HashMap<String, String>();
		HashMap<String,Object> commandMap= new HashMap<String,Object>();
		// readerInfoItems is null only before setUpReaderInfoList has run.
		if(readerInfoItems!=null){
			readerInfoItems.clear();
			listItemAdapter.notifyDataSetChanged();
		}
		// Jumps back to the top so the new results are not shown from an old scroll position.
		readerInfoListView.setSelection(0);
		
		String queryStr = query;
		// onQueryTextChange fires on every edit, so each keystroke starts a fresh page-1 request,
		// and deleting all the text falls to the else branch.
		if (queryStr.length() > 0) {
			showLoadBar("正努力搜索");
			hasResultData = false;
			
			// For the query "li" the request carries type=0, pageId=1, keyword=li.
			urlParams.put("type", "0");// 0检索书友，1检索新品
			urlParams.put("pageId", Integer.toString(pageID));
			urlParams.put("keyword", queryStr);
			
			taskID=1094;
			taskUrl="http://www.bookapp.example:6001/reader/readerSearch";	
			try {
				// The same commandMap object is passed here and then stored as the latest command;
				// ReaderListHandler compares by reference, so this object identity is what ties an
				// answer to this query.
				doTaskAsync(taskID, taskUrl, urlParams, commandMap);
				commandMap.put(COMMAND_PARAMS, urlParams);
				commandMap.put(COMMAND_TASK_ID, taskID);
				commandMap.put(COMMAND_TASK_URL, taskUrl);
				setLatestCommandMap(commandMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			hideLoadBar();
			setLatestCommandMap(null);
		}

	  }

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	// 初始化界面
	private void setUpReaderInfoList(){
		readerInfoListView = (UpPullReFlashListView) findViewById(R.id.list_reader);
		readerInfoItems = new ArrayList<HashMap<String, Object>>();
		//设置上拉加载事件监听者
		readerInfoListView.setInterface(this);
		//设置listItemAdapter
		listItemAdapter=new ReaderInfoListAdapter(mContext, mHandler, taskPool, 
				readerInfoItems, R.layout.reader_list_item, new String[] {
				"face_image","sex", "nickname","personality_sign","city"}, new int[] {
				R.id.img_person_pic,R.id.img_reader_sex,R.id.text_reader_nichen,
				R.id.text_reader_qianming,R.id.text_reader_address});
		readerInfoListView.setAdapter(listItemAdapter);
		//点击项查看项目
		readerInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks on positions at or beyond the number of data rows are ignored.
				if(position < readerInfoItems.size()){
					Bundle Params = new Bundle();//通过bundle封装需要传递的参数
					// reader_id is in each row map because tableStr in onTaskComplete includes it,
					// although the adapter binds no view to it.
					String readerID=(String)readerInfoItems.get(position).get("reader_id");
					Params.putString("readerid", readerID);
					Params.putString("type", "localData");
					Params.putString("nick",(String)readerInfoItems.get(position).get("nickname"));
					overlay(UiReaderInfo.class, Params);
				}
			}
		});	
		
	}

	public void onTaskComplete(int taskId, BaseMessage message) {
		ArrayList<ReaderInfo> rList = new  ArrayList<ReaderInfo>();
		super.onTaskComplete(taskId, message);	
		/*
		 * 主要是解析数据
		 */
		switch (taskId) {

		case 1094:
			try {
				// 主要是解析数据
				hideLoadBar(null);
				readerInfoListView.loadingComplete();
				// Only code "10000" changes the list or the layouts; any other code leaves both as
				// they are.
				if (message.getCode().equals("10000")) {
					hasResultData = true;
					ArrayList<HashMap<String, Object>> news;
					String tableStr[] = { "face_image"
							,"sex","nickname","personality_sign","city","reader_id"
							};

					mReaderList = (ArrayList<ReaderInfo>) message
							.getResultList("ReaderInfo");
					news = AppUtil
							.dataToList(mReaderList, tableStr);
					// Rows are appended, so a page fetched by onLoad lands under the earlier
					// pages; a new query empties the list first in handleSearchRequestIntent.
					readerInfoItems.addAll(news);// 追加新数据

					line_lay_reader_list.setVisibility(View.VISIBLE);
					line_lay_no_result.setVisibility(View.GONE);
					listItemAdapter.notifyDataSetChanged();// 通知界面更新数据
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}
	}	
	
	/*
	 * 
	 * 上拉加载接口之一
	 */
	public HashMap<String,Object> getLatestCommandMap(){
		return this.latestCommandMap;
	}
	public void setLatestCommandMap(HashMap<String,Object> commandMap){
		 this.latestCommandMap=commandMap;
	}
	/*
	 * 上拉加载接口
	 * (non-Javadoc)
	 * @see com.norvodor.shuyou.widget.UpPullReFlashListView.IReflashListener#onLoad()
	 */
	@Override
	public void onLoad() {
		int taskId;
		String taskUrl;
		HashMap<String,String> urlParams;
		HashMap<String,Object> commandMap = getLatestCommandMap();
		if(commandMap != null){
			urlParams = (HashMap<String, String>) commandMap.get(COMMAND_PARAMS);
			// Raises the page in the stored parameter map itself, for example "1" to "2". The next
			// onLoad then goes from "2" to "3".
			urlParams.put("pageId", Integer.toString((Integer.parseInt(urlParams.get("pageId")) +1)));
			try {
				taskId = (int) commandMap.get(COMMAND_TASK_ID);
				taskUrl = commandMap.get(COMMAND_TASK_URL).toString();
				// The same command map object is sent and stored again, so the handler's reference
				// check still accepts this page's answer.
				doTaskAsync(taskId, taskUrl, urlParams, commandMap);
				//更新最新的命令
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
	
	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon: {
				UiReaderSearchList.this.finish();
				break;
			}
			default:
				break;
			}
		}
	}
	
	private class ReaderListHandler extends BaseHandler {

		private String imgUrl;
		private ImageView imgV;
		
		public ReaderListHandler(BaseUi ui) {
			super(ui);
		}
		
		  @Override  
	        public void handleMessage(Message msg) {  
	            // The answer of an earlier query (not the latest command) is dropped.
	            if (msg.what == BaseTask.TASK_COMPLETE && msg.obj != getLatestCommandMap()) {
	            	return;
	            }
	            // Because of the return above, a dropped completion never reaches the base
	            // handler.
	            super.handleMessage(msg);  
				try {
					switch (msg.what) {  
						//图片下载完成回调
		                case 5:  
		                	// The image URL arrives under "data". The row ImageView tagged with
		                	// that URL is looked up, and if no visible row carries the tag, the
		                	// bitmap is ignored.
		                	imgUrl= msg.getData().getString("data");
		                    Object bitmap=msg.obj;
		                    imgV=(ImageView) readerInfoListView.findViewWithTag(imgUrl);
		                    if(imgV!=null&&bitmap!=null){
		                    	imgV.setImageBitmap((Bitmap)bitmap);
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

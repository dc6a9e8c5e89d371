/*
 * Shows a list of readers near a location, fetched page by page from a map geosearch service, with
 * more pages loaded as the user pulls up. onCreate builds the header and list, picks current or
 * last saved coordinates, and requests page 0. onLoad requests the following pages from the same
 * coordinate source, chosen by isOffline. Each response comes back through onTaskComplete as task
 * 2204, and parserLBSResult turns its contents into rows appended to readerInfoItems, which backs
 * the adapter. Avatar bitmaps arrive separately in ReaderListHandler, and tapping a row opens
 * UiReaderInfo for that reader.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiReaderLbsList extends BaseUi implements UpPullReFlashListView.IReflashListener{

	private UpPullReFlashListView readerInfoListView = null;
	private ReaderInfoListAdapter listItemAdapter;
	/**
	 * Rows shown by the adapter. Each page's rows are appended and the list is never cleared, so
	 * pages accumulate. The click listener indexes this same list by position.
	 */
	private ArrayList<HashMap<String, Object>> readerInfoItems;
	private Context mContext = null;
	private BaseHandler mHandler;
	private ArrayList<ReaderInfo> mReaderList = null;
	private LinearLayout line_lay_no_result = null;
	private LinearLayout line_lay_reader_list = null;
	/**
	 * Set once any page has rows; after that, an empty page no longer switches to the no-result
	 * layout.
	 */
	private boolean hasResultData = false;
	/**
	 * Set when there was no current location at start, so onLoad also uses the saved coordinates
	 * and every page shares one origin.
	 */
	private boolean isOffline = false;
	/**
	 * Next page that onLoad requests. onCreate asks for page 0 directly, so pull-ups ask for 1,
	 * then 2, and so on.
	 */
	private int pageIndex = 1;
	/*head 相关*/
	private TextView tv_head_title;
	private ImageView img_head_ico;
	private ImageView img_head_link_1;
	private ImageView img_head_link_2;
	public static final String COMMAND_PARAMS = "params";
	public static final String COMMAND_TASK_URL = "taskurl";
	public static final String COMMAND_TASK_ID = "taskid";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before setUpReaderInfoList runs, because the adapter is built
		// with mHandler.
		mHandler = new ReaderListHandler(this);
		setHandler(mHandler);
		setContentView(R.layout.reader_list_main);
		initHeadView();
		setHeadTitle("附近的人");
		
		line_lay_no_result = (LinearLayout)findViewById(R.id.linelayout_no_result);
		line_lay_reader_list = (LinearLayout)findViewById(R.id.linelayout_readerlist);
		// Must be set before setUpReaderInfoList, which passes mContext to the adapter.
		mContext = this;
		setUpReaderInfoList();
		showLoadBar("努力搜索");

		 if(ReaderInfo.getInstance().getLocation() == null){
			 Log.e("xyz lbs list", " location failed, please check some location permission is opened!");
			// no current location: fall back to the last saved one
			isOffline = true;
			// Saved values default to 0 when nothing was stored. The call takes longitude first,
			// then latitude.
			float lat = AppUtil.getSharedPreferences(this).getFloat("location latit", 0.0f);
			float longt = AppUtil.getSharedPreferences(this).getFloat("location longti", 0.0f);
			buildCommandForMainUI(0, longt, lat);
		 }else{
			 
			 // The online branch reads coordinates from BaseAuth's reader, not from the ReaderInfo
			 // instance checked above.
			 buildCommandForMainUI(0, BaseAuth.getReader().getLocation().getLongitude(),
					 BaseAuth.getReader().getLocation().getLatitude());
		 }
	}
	
	private void initHeadView(){
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView)findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		
		img_head_link_1 = (ImageView)findViewById(R.id.img_head_bar_1);
		img_head_link_1.setOnClickListener(clickListener);
		
		img_head_link_2 = (ImageView)findViewById(R.id.img_head_bar_2);
		img_head_link_2.setVisibility(View.GONE);
		
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}
	private void setHeadTitle(String title){
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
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
	 * Builds a nearby query with the location as "longitude,latitude", a 50000 m radius, results
	 * sorted by ascending distance, and the given page, then sends it asynchronously as task 2204.
	 * ret is never changed, so the method returns false on every path.
	 */
	private boolean buildCommandForMainUI(int pageIndex, double longitude, double latitude){
		boolean ret = false;
		String taskUrl = "https://api.map.baidu.com/geosearch/v3/nearby?ak=YOUR_BAIDU_AK&geotable_id=76919&location="
						+ Double.toString(longitude) + "," + Double.toString(latitude)
						+ "&radius=50000&coord_type=2&sortby=distance:1&page_index=" + Integer.toString(pageIndex);
		try {
			doTaskAsync(2204, taskUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
				default: return super.onMenuItemSelected(featureId, item);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	private void setUpReaderInfoList()
	{
		readerInfoListView = (UpPullReFlashListView)findViewById(R.id.list_reader);
		readerInfoItems = new ArrayList<HashMap<String, Object>>();
		readerInfoListView.setInterface(this);
		listItemAdapter = new ReaderInfoListAdapter(mContext, mHandler, taskPool, readerInfoItems, R.layout.reader_list_item,
				new String[] {"face_image", "sex", "nickname", "personality_sign", "address"}, new int[] { R.id.img_person_pic, R.id.img_reader_sex, R.id.text_reader_nichen, R.id.text_reader_qianming,
				R.id.text_reader_address});
		readerInfoListView.setAdapter(listItemAdapter);
		// add click operation of list item
		readerInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {	
				// Positions at or past the item count are ignored.
				if (position < readerInfoItems.size())
				{
					Bundle Params = new Bundle();
					// reader_id is in each row map because parserLBSResult adds it to the keys
					// given to dataToList.
					String readerID = (String) readerInfoItems.get(position).get("reader_id");
					String  locationAddress= (String)readerInfoItems.get(position).get("address");
					Params.putString("type", "lbsData");
					Params.putString("readerid", readerID);
					Params.putString("location", locationAddress);
					Params.putString("nick",(String) readerInfoItems.get(position).get("nickname"));
					
					overlay(UiReaderInfo.class, Params);
				}
			}
		});
		
	}
	@Override
	public void onTaskComplete(int taskId, String httpResult) {
		switch (taskId) {
			//lbs data
			case 2204: parserLBSResult(httpResult);
				break;
		}
	}
	
	public void parserLBSResult(String httpResult)
	{	
		// Rebuilt on each response, so it holds only the current page's readers.
		mReaderList = new ArrayList<ReaderInfo>();
		String size = "0";
		ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();
		// The loading bar and the list's loading state are cleared before parsing, so they end
		// even if the JSON fails.
		hideLoadBar(null);
		readerInfoListView.loadingComplete();
		 try{
			 JSONObject jsonObject = new JSONObject(httpResult);
			 // size stays "0" when status holds the text "null".
			 if (!jsonObject.getString("status").equals("null")) {
				 size = jsonObject.getString("size");
			 }
		     JSONArray jsonArray = jsonObject.getJSONArray("contents");
		     // Empty contents show the no-result layout only while nothing has ever been loaded.
		     if (jsonArray != null && jsonArray.length() <= 0 && hasResultData == false)
		     {
		    	 line_lay_no_result.setVisibility(View.VISIBLE);
				 line_lay_reader_list.setVisibility(View.GONE);
		     }
		    else if (Integer.parseInt(size) > 0) {
		    	 hasResultData = true;
		     	for(int i=0 ; i < jsonArray.length() ; i++){
			        JSONObject jsonObject2= (JSONObject)jsonArray.opt(i);
			        ReaderInfo reader = new ReaderInfo();
			        reader.setFace_image(jsonObject2.getString("reader_face"));
			        reader.setNickname(jsonObject2.getString("reader_nichen"));
			        reader.setReader_id(jsonObject2.getString("reader_id"));
			        reader.setPersonality_sign(jsonObject2.getString("reader_sign"));
			        reader.setSex(jsonObject2.getString("reader_sex"));
			        // Example: distance 1534 becomes 1234, Math.round(123.4) gives 123, and the
			        // row shows 1.23 km. Distance 200 becomes -100, which is clamped to 50 and
			        // shows 0.05 km.
			        int dist = jsonObject2.getInt("distance") - 300;  // minus 300, at least 50
			        dist = dist <= 0 ? 50 : dist;
			        reader.setAddress(jsonObject2.getString("city") + " , "  + jsonObject2.getString("district") + "  " + Math.round(dist/10.0)/100.0 + "公里");  
			        
			        mReaderList.add(reader);
			    }
			    // list data changed
			    newItems = AppUtil.dataToList(mReaderList, new String[] {"face_image","sex",
					"nickname", "personality_sign", "address", "reader_id"});
			    readerInfoItems.addAll(newItems);
		     	line_lay_reader_list.setVisibility(View.VISIBLE);
		    	line_lay_no_result.setVisibility(View.GONE);
			    listItemAdapter.notifyDataSetChanged();
		   }
		    // A size under 10 is treated as the last page; for example, size 7 tells the list that
		    // all data is loaded.
		    if(Integer.parseInt(size) < 10 && hasResultData)
		    {
		    	readerInfoListView.allDataLoadingComplete();
		    	line_lay_reader_list.setVisibility(View.VISIBLE);
		    	line_lay_no_result.setVisibility(View.GONE);
		    }
		    
		 }catch(JSONException e){
		      // A malformed response is only logged, and rows from earlier pages stay on screen.
		      e.printStackTrace();
		 }
	}

	@Override
	public void onLoad() {
		if (isOffline) {
			float lat = AppUtil.getSharedPreferences(this).getFloat("location latit", 0.0f);
			float longt = AppUtil.getSharedPreferences(this).getFloat("location longti", 0.0f);
			// The post-increment sends the current page and then advances the counter for the next
			// pull.
			buildCommandForMainUI(pageIndex++, longt, lat);
		} else {
			buildCommandForMainUI(pageIndex++, BaseAuth.getReader().getLocation().getLongitude(),
					BaseAuth.getReader().getLocation().getLatitude());
		}
	}

	private class ReaderListHandler extends BaseHandler{
		public ReaderListHandler(BaseUi mUi)
		{
			super(mUi);
		}
		
		/**
		 * Both fields are overwritten by each message and are only used inside handleMessage.
		 */
		private ImageView imgV;
		private String imgUrl;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try { 
				switch (msg.what) {
				// picture loaded: show it in the view tagged with its url
				case 5: imgUrl = msg.getData().getString("data");
					// Avatar views are tagged with their image url. findViewWithTag returns null
					// when no current child carries that tag, and then the bitmap is dropped.
					imgV = (CircleImageView) readerInfoListView.findViewWithTag(imgUrl);  
					if(imgV != null&& msg.obj!=null){
						imgV.setImageBitmap((Bitmap)msg.obj);
					}
					break;
				default:break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure is shown as a toast through the owning screen rather than thrown.
				ui.toast(e.getMessage());
			} 
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class MyClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The header icon and the title both close this screen, and the first header link
			// opens UiReaderSearchList on top of it.
			switch(v.getId()){
				case R.id.img_head_bar_icon:
				case R.id.tv_head_bar_title:
					UiReaderLbsList.this.finish();
				break;
				case R.id.img_head_bar_1:
					UiReaderLbsList.this.overlay(UiReaderSearchList.class);
				break;
			}
		}
	}
}

/*
 * Shows a friends' timeline feed in a pull-to-refresh list, or a single entry's detail when the
 * launching intent's action is "timeline detail info". onCreate builds the views, the header and
 * the adapter in that order, then starts one async request. onTaskComplete routes each reply by
 * task id: it fills the list, updates one row's praise or reply text in place, or sends reply
 * notifications. The paging request is kept in latestCommandMap so onLoad can repeat it with the
 * next pageId, while mIsRefresh and firstTimeLineID decide whether a new page replaces the list or
 * is appended. TimeListHandler puts downloaded bitmaps into views it finds by tag.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.Timeline;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.ReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list's refresh listener, so the list view calls onReflash, onLoad and onPull on
 * this activity.
 */
public class UiFriendsTimeline extends BaseUi implements ReFlashListView.IReflashListener{
	/**
	 * Keys of the map saved by setLatestCommandMap; onLoad reads the same three keys to replay the
	 * last paging request.
	 */
	public static final String COMMAND_PARAMS = "params";
	public static final String COMMAND_TASK_ID = "taskid";
	public static final String COMMAND_TASK_URL = "taskurl";
	/**
	 * Holds the very params map that was sent, so the pageId increment in onLoad changes the map
	 * that later onLoad calls read.
	 */
	private HashMap<String,Object> latestCommandMap = null;
	private ReFlashListView timeLineInfoListView=null;
	private Context mContext=null;
	private View    header;
	private ArrayList<Timeline> mTimeLineList=null;
	
	/**
	 * Backing list shared with listItemAdapter; code clears it or adds to it, then calls
	 * notifyDataSetChanged to redraw.
	 */
	private ArrayList<HashMap<String,Object>> timeLineInfoItems=null;
	
	private ImageView img_head_ico;
	
	private CircleImageView reader;
	private ImageView img_head_link_1;
	
	private TextView tv_head_title;
	
	private TextView tv_new_msg;
	
	private LinearLayout huifu_lay;
	private EditText huifu_text;
	private Button send_btn;
	/**
	 * The text sent as replyContent, possibly with an HTML prefix; after a successful reply it is
	 * appended to the row's TimelineReply and decides who gets notified. It is set to null when a
	 * reply fails.
	 */
	private String mReplyContent;
	private String mReplyBody = "";
	/**
	 * Reader id taken from the reply message's "data"; an empty value means a reply to the post
	 * itself. It is reset to "" after each successful reply.
	 */
	private String secondReply_reader_id = "";
	private FriendsTimelineListAdapter listItemAdapter;
	/**
	 * Set after the first successful page, so a later unsuccessful page is read as the end of data
	 * instead of an empty feed.
	 */
	private boolean isHasResult = false;
	private boolean isDetailInfo = false;

	
	/**
	 * Set when the new-message indicator is tapped, which keeps the indicator hidden for the rest
	 * of this activity's life.
	 */
	private boolean isClearNewMsgFlag=false;
	
	/**
	 * Set by buildCommandForTimelist; a refresh clears the list only when its response brings a
	 * different first entry.
	 */
	private boolean mIsRefresh=false;
	
	private BaseHandler mHandler;
	/**
	 * Set only by the first successful page and never replaced, so every later page is compared
	 * with that first id.
	 */
	private String firstTimeLineID = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		// The handler is created and registered before any view or image load, because async
		// results and bitmaps are posted to it.
		mHandler=new TimeListHandler(this);
		this.setHandler(mHandler);
		mContext =this;
		setContentView(R.layout.friend_timeline);
		// The mode must be known before initView, setHead, initHeadView and setTimeLineInfoList,
		// since each of them branches on isDetailInfo.
		if(getIntent().getAction().equals("timeline detail info")){
			isDetailInfo = true;
		}
		// Order matters: initView finds the list view, setHead adds the header to it (and in list
		// mode finds tv_new_msg, which initHeadView uses), and only then does setTimeLineInfoList
		// set the adapter; older Android versions require addHeaderView before setAdapter.
		this.initView();
		this.setHead();			
		this.initHeadView();

		this.setTimeLineInfoList();
		
		if(isDetailInfo){
			this.buildCommandForTimelineInfo();
		}else{
			this.buildCommandForTimelist(false);
		}
		
	}
	
	@Override
	public void onStart() {
		
		// tv_new_msg is found only in list mode, so the detail screen skips the indicator.
		if (!isDetailInfo) {
			updateNewReplyMsgStatus();
		}
		
		super.onStart();
	}
	
	/**
	 * DESCRIPTION:
	 * 读者新回复消息状态更新
	 */
	private void updateNewReplyMsgStatus(){
		int circleReplyMsgCount = PushApplication.getInstance().getmShuYouNewReplyMsgCount();
		// The indicator shows when the application's reply count is above zero, unless the user
		// has already opened the messages from here.
		if (circleReplyMsgCount > 0 && !isClearNewMsgFlag) {
			tv_new_msg.setVisibility(View.VISIBLE);
			tv_new_msg.setText("有新消息");			
		} else {
			tv_new_msg.setVisibility(View.GONE);			
		}
	}
	
	@Override
	protected void onRestart() {
		
		// isNeedRefresh comes from the base class; the indicator is rechecked only when it returns
		// true.
		if (isNeedRefresh()) {
			updateNewReplyMsgStatus();
		}
		
		super.onRestart();
	}
	
	private void initView(){
		timeLineInfoListView=(ReFlashListView)findViewById(R.id.list_friend_timelist);
		
		if(isDetailInfo){
			timeLineInfoListView.setDivider(null);
		}
		
		huifu_lay = (LinearLayout)findViewById(R.id.huifu_lay);
		huifu_text = (EditText)findViewById(R.id.huifu_text);
		send_btn = (Button)findViewById(R.id.send_btn);	
		// The reply panel stays hidden until onTaskShuYouCircleReply opens it.
		huifu_lay.setVisibility(View.GONE);
		
		//回复内容是否为空
		huifu_text.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {			
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only text still enables the button; the send listener trims it and
				// then sends nothing.
				if(s.length()>0){
					send_btn.setEnabled(true);
				}else{
					send_btn.setEnabled(false);
				}
			}
		});
	}
	private void setHead(){
		header = getLayoutInflater().inflate(R.layout.friend_timeline_head, null);
		
		// Detail mode hides the face and banner areas, shows a spacer and recolors the head bar
		// instead of loading the reader's face.
		if(isDetailInfo){
			header.findViewById(R.id.line_lay_img_face).setVisibility(View.GONE);	
			header.findViewById(R.id.line_lay_head_bg).setVisibility(View.GONE);	
			header.findViewById(R.id.line_lay_head_space).setVisibility(View.VISIBLE);	
			findViewById(R.id.line_lay_friend_head_bar).setBackgroundColor(0xFF54CCF7);
		}else{
			// The indicator lives inside the header, so it is looked up there and not in the
			// activity layout.
			tv_new_msg=(TextView)header.findViewById(R.id.tv_new_reply_count);
			ReaderInfo reader = BaseAuth.getReader();
			String face=reader.getFace_image();
			String url = "http://www.bookapp.example:6002/images/small/reader_face/"+face;
			// The "readerface" type tells TimeListHandler to place the bitmap in the header's
			// reader_image view.
			loadImage(url,"readerface");
		}
		timeLineInfoListView.addHeaderView(header); 
		
	}
	private void initHeadView() {
		// A single listener serves every head-bar view and switches on the clicked view's id.
		MyClickListener clickListener = new MyClickListener();
		img_head_ico=(ImageView)findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		tv_head_title=(TextView)findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
		if(isDetailInfo){
			img_head_link_1=(ImageView)findViewById(R.id.img_head_bar_1);
			img_head_link_1.setVisibility(View.GONE);
			tv_head_title.setText("详情");
		}else{
			img_head_link_1=(ImageView)findViewById(R.id.img_head_bar_1);
			img_head_link_1.setOnClickListener(clickListener);
			reader = (CircleImageView)findViewById(R.id.reader_image);
			reader.setOnClickListener(clickListener);
			tv_new_msg.setOnClickListener(clickListener);
		}
	}
	/**
	 * Always asks for page 1 and always returns true. A plain load clears the list and scrolls to
	 * the top at once, while a refresh leaves both for the response handler.
	 */
	private boolean buildCommandForTimelist(boolean isRefresh){
		int pageID=1;
		
		HashMap<String,String> urlParams= new HashMap<String,String>();
		HashMap<String,Object> commandMap = new HashMap<String,Object>();
		
		this.mIsRefresh = isRefresh;
		if(!isRefresh){
			this.showLoadBarOnly("努力加载");	
			if(timeLineInfoItems!=null){
				timeLineInfoItems.clear();
			}
			
			if(timeLineInfoListView!=null){
				timeLineInfoListView.setSelection(0);
			}
			
		}
		String taskUrl = "http://www.bookapp.example:6001/timeline/friendTimelineList";
		int taskID=1064;
		urlParams.put("pageId",Integer.toString(pageID));
		try {
			// The command map is stored only if doTaskAsync does not throw; a new map here resets
			// paging, so after this call and two onLoad calls the sent pageId is 1, then 2, then
			// 3.
			this.doTaskAsync(taskID, taskUrl, urlParams);
			commandMap.put(COMMAND_PARAMS, urlParams);
			commandMap.put(COMMAND_TASK_ID, taskID);
			commandMap.put(COMMAND_TASK_URL, taskUrl);
			this.setLatestCommandMap(commandMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}	
	
	/**
	 * DESCRIPTION:
	 * 书友圈消息详情
	 */
	private void buildCommandForTimelineInfo(){
		HashMap<String,String> urlParams= new HashMap<String,String>();
		// The entry id comes from the intent extra "time_line_id"; getExtras must be non-null for
		// this to work.
		String time_id=this.getIntent().getExtras().getString("time_line_id");
		urlParams.put("timelineId", time_id);
		this.showLoadBarOnly("努力加载");
		try {
			// This request is never stored in latestCommandMap, so in detail mode onLoad finds no
			// map and does nothing.
			this.doTaskAsync(1102, "http://www.bookapp.example:6001/timeline/friendTimelineInfo", urlParams);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: it first closes an open reply panel, and only otherwise finishes.
		// Every other key goes on to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK ){
			if(huifu_lay.getVisibility()==View.VISIBLE){
				huifu_lay.setVisibility(View.GONE);				
			}else{
				this.finish();	
			}
		}
		// Returning true for Back stops the default handling, which would otherwise also finish
		// the activity.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	private void setTimeLineInfoList() {
		timeLineInfoItems=new ArrayList<HashMap<String,Object>>();
		timeLineInfoListView.setInterface(this);
		
		// The adapter gets the handler and the task pool along with the shared items list, key
		// names and view ids, and is given the list view and the mode right after.
		listItemAdapter = new FriendsTimelineListAdapter(mContext,mHandler,this.taskPool, timeLineInfoItems,
				R.layout.friend_timeline_list_item, new String[]
				{"link_id","link_image","item_image_content","link_name","item_text_content","item_time",
				"item_type","item_voice_content","item_voice_length","link_ext1","link_ext2","link_ext3","item_reader_id",
				"item_reader_nick","item_reader_image","TimelineReply","TimelinePraise","timeline_id"}, 
				
				new int[] {R.id.tv_reader_nick,R.id.tv_timeline_update_time,R.id.tv_action_describle,
				R.id.ex_text, R.id.image_layout,R.id.image1,R.id.image2,R.id.image3,
				R.id.item_voice_layout,R.id.item_voice_display_voice_play,R.id.item_voice_display_voice_progressbar,
				R.id.item_voice_display_voice_time,
				R.id.img_link_info,R.id.tv_link_info_text,R.id.line_lay_link_info,
				R.id.img_reader,R.id.line_lay_replay,R.id.line_lay_praise,R.id.zan,R.id.huifu });
		
		timeLineInfoListView.setAdapter(listItemAdapter);
		listItemAdapter.setListView(timeLineInfoListView);
		
		listItemAdapter.setDetailInfo(isDetailInfo);
	}
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		String resultCode;
		ArrayList<HashMap<String,Object>> timeLineInfoForList= new ArrayList();
		// The base class sees every result first, including task ids that this switch does not
		// handle, such as the notification task.
		super.onTaskComplete(taskId, message);
		switch (taskId){
		case 1064:
			this.hideLoadBarOnly();
			try {
				resultCode = message.getCode();
				// loadingComplete runs before the result code is checked, so the list's loading
				// state ends on success and on failure alike.
				timeLineInfoListView.loadingComplete();
				if(resultCode.equals("10000")){	
					
					mTimeLineList = (ArrayList<Timeline>)message.getResultList("Timeline");
					
					//首条未变则不更新列表
					if(firstTimeLineID == null){
						firstTimeLineID = mTimeLineList.get(0).getTimeline_id();
					}else{
						// A repeated first entry means nothing new arrived, so the break leaves
						// the list untouched; loadingComplete has already run above, and the
						// refresh is over, so the next page appends.
						if(mTimeLineList.get(0).getTimeline_id().equals(firstTimeLineID)){
							this.mIsRefresh = false;
							break;
						}
						
						//如果是刷新
						if(mIsRefresh){
							if(this.timeLineInfoItems!=null){
								this.timeLineInfoItems.clear();
							}							
							if(timeLineInfoListView!=null){
								timeLineInfoListView.setSelection(0);
							}
							this.mIsRefresh = false;
						}
					}
						
					String[] strList = {"link_id","link_image","item_image_content","link_name","item_text_content",
							"item_time","item_type","item_voice_content","item_voice_length","link_ext1",
							"link_ext2","link_ext3","item_reader_id","item_reader_image",
							"item_reader_nick","TimelineReply","TimelinePraise","timeline_id"};
				
					// Each Timeline becomes a map under these keys, which the adapter then reads.
					timeLineInfoForList=AppUtil.dataToList(mTimeLineList, strList);
					timeLineInfoItems.addAll(timeLineInfoForList);					
					this.listItemAdapter.notifyDataSetChanged();
					isHasResult = true;
					findViewById(R.id.linelayout_no_result).setVisibility(View.GONE);
					
					// A page shorter than 10 items is taken as the last one; for example 7 new
					// rows make the list report all data loaded.
					if(timeLineInfoForList.size()<10){
						this.timeLineInfoListView.allDataLoadingComplete();		
					}
					
					
				}else{
					
					// After earlier pages, an unsuccessful code ends paging; with no results ever
					// shown, the empty view is raised above the list and shown.
					if(isHasResult){
						this.timeLineInfoListView.allDataLoadingComplete();	
						findViewById(R.id.linelayout_no_result).setVisibility(View.GONE);
					}else{
						findViewById(R.id.linelayout_no_result).bringToFront();
						findViewById(R.id.linelayout_no_result).setVisibility(View.VISIBLE);
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
			
			break;
		case 1102:
			this.hideLoadBarOnly();
			try {
				resultCode = message.getCode();
				timeLineInfoListView.loadingComplete();
				if(resultCode.equals("10000")){									
					// The single detail entry is wrapped in a one-item list so the same conversion
					// as the paged feed can be reused; rows are appended without clearing.
					mTimeLineList = new ArrayList<Timeline>();
					mTimeLineList.add((Timeline)message.getResult("Timeline"));
					
					String[] strList = {"link_id","link_image","item_image_content","link_name","item_text_content",
							"item_time","item_type","item_voice_content","item_voice_length","link_ext1",
							"link_ext2","link_ext3","item_reader_id","item_reader_image",
							"item_reader_nick","TimelineReply","TimelinePraise","timeline_id"};
						timeLineInfoForList=AppUtil.dataToList(mTimeLineList, strList);
						
						timeLineInfoItems.addAll(timeLineInfoForList);					
						this.listItemAdapter.notifyDataSetChanged();
						
				}else{
					findViewById(R.id.linelayout_no_result).bringToFront();					
					findViewById(R.id.linelayout_no_result).setVisibility(View.VISIBLE);				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
			break;
		case 1076:			
			try{
				resultCode=message.getCode();
				if(resultCode.equals("10000")){					
					// The row is the one at the adapter's recorded position; its TimelinePraise
					// text gets the current reader put in front, and only that row is redrawn.
					int position=listItemAdapter.getPosition();
					HashMap<String, Object> map = (HashMap<String, Object>) listItemAdapter.getItem(position);
					String friends_praise=(String) map.get("TimelinePraise");
					String new_friends_praise = buildJSONDataForFriendsPraise(friends_praise);
					map.put("TimelinePraise", new_friends_praise);
					listItemAdapter.updateView(position);
				}else if(resultCode.equals("13001")){
					// Result code 13001 gets its own toast; any other code shows the server's
					// message.
					this.toast("您已经赞过啦");
				}
				else{
					toast(message.getMessage());
				}
			}catch(Exception e){
				e.printStackTrace();
				
			}
			break;
		case 1078:
			String sReplyResultCode = message.getCode();
			if(sReplyResultCode.equals("10000")){
				// The literal text "null" is treated like a missing reply, so nothing is appended
				// or sent.
				if(mReplyContent!=null && !mReplyContent.equals("null")){
					//当前详细信息位置
					int position=listItemAdapter.getPosition();
					HashMap<String, Object> map = (HashMap<String, Object>) listItemAdapter.getItem(position);
					String friends_reply=(String) map.get("TimelineReply");
					String timeline_id = (String) map.get("timeline_id");
					String timeline_reader_id = (String) map.get("item_reader_id");
					String new_friends_reply = buildJSONDataForFriendsReply(friends_reply);
					map.put("TimelineReply", new_friends_reply);
					listItemAdapter.updateView(position);
					
					// A reply to another reader notifies the post owner with the HTML text unless
					// the owner is the current reader, and the replied-to reader with the plain
					// text unless that reader is the owner; any other reply sends one plain-text
					// notice to the owner.
					if(mReplyContent.startsWith("回复") && !secondReply_reader_id.equals("")){
						//通知动态发布者
						if(!timeline_reader_id.equals(ReaderInfo.getInstance().getReader_id()))
							doTaskAddReplyMessage(timeline_reader_id, timeline_id, mReplyContent);
						//给被回复的人
						if(!timeline_reader_id.equals(secondReply_reader_id))
							doTaskAddReplyMessage(secondReply_reader_id, timeline_id, mReplyBody);
					}else{
						doTaskAddReplyMessage(timeline_reader_id, timeline_id, mReplyBody);
					}
					
					// Cleared so the next reply goes to the post unless a new target is given.
					secondReply_reader_id = "";
				}				
			}else{
				// Dropping the content means a stale reply cannot be appended later.
				mReplyContent = null;	
				toast(message.getMessage());
			}
			break;	
		}
	}
	
	/**
	 * DESCRIPTION:
	 * 消息回复通知被回复人
	 * @param target_reader_id
	 * @param timeline_id
	 * @param replyBody
	 */
	private void doTaskAddReplyMessage(String target_reader_id, String timeline_id, String replyBody) {
		HashMap<String,String> urlParams= new HashMap<String,String>();
		urlParams.put("receiverId", target_reader_id);
		urlParams.put("type", "5");
		urlParams.put("reviewId", timeline_id);
		urlParams.put("keyId", timeline_id);
		urlParams.put("text_content", replyBody);
		try {
			this.doTaskAsync(1089, "http://www.bookapp.example:6001/message/addMessage", urlParams);
		} catch (Exception e) {	
			e.printStackTrace();
		}		
	}

	private String buildJSONDataForFriendsPraise(String friends_praise) {
		// Builds a JSON object with the current reader's id, nickname and face image, then inserts
		// its text into the row's praise string.
		JSONObject jsonObj = new JSONObject(); 
		Log.e("friends timeline", " before build ="+friends_praise);
		try {
			jsonObj.put("reader_id", ReaderInfo.getInstance().getReader_id());
			jsonObj.put("nickname", ReaderInfo.getInstance().getNickname());
			jsonObj.put("face_image", ReaderInfo.getInstance().getFace_image());
			
		} catch (JSONException e) {	
			e.printStackTrace();
		}
		if(friends_praise.equals("null")){
			// The text "null" stands for no praises yet. Otherwise the current reader is put in
			// front of the array, after its first bracket, e.g. "[{a}]" becomes "[\n{me},{a}]".
			friends_praise="[\n"+jsonObj.toString()+"]";
		} else{
		int start = friends_praise.indexOf("[")+1;
		friends_praise= friends_praise.substring(0, start)+"\n"+jsonObj.toString()+","+friends_praise.substring(start);
		}
		return friends_praise;
	}

	private String buildJSONDataForFriendsReply (String friends_reply){
		JSONObject jsonObj = new JSONObject(); 
		try {
			jsonObj.put("reader_id", ReaderInfo.getInstance().getReader_id());
			jsonObj.put("nickname", ReaderInfo.getInstance().getNickname());
			jsonObj.put("reply_content", mReplyContent);
			
		} catch (JSONException e) {	
			e.printStackTrace();
		}
		// The same "null" text rule as for praises: the reply then becomes the only element of a
		// new array.
		if(friends_reply.equals("null")){
			friends_reply="[\n"+jsonObj.toString()+"]";
		} else{
		// Replies go to the end of the array instead, before its last bracket, e.g. "[{a}]" becomes
		// "[{a},{me}]". The reply_content here is mReplyContent, which may carry the HTML prefix
		// built in the send listener.
		int end = friends_reply.lastIndexOf("]");
		friends_reply= friends_reply.substring(0, end)+","+jsonObj.toString()+friends_reply.substring(end);
		}
		return friends_reply;
		
	}
	
	/**
	 * The back icon and the title act like the Back key, closing an open reply panel first.
	 */
	private class MyClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				if(huifu_lay.getVisibility()==View.VISIBLE){
					huifu_lay.setVisibility(View.GONE);
				}else{
					finish();
				}
				break;
			case R.id.img_head_bar_1:
				// Posting needs a login; without one the login screen opens instead.
				if(!BaseAuth.isLogin()){
					Toast.makeText(UiFriendsTimeline.this, "您还没有登录，请先登录！", Toast.LENGTH_SHORT).show();
					overlay(UiLogin.class);
				}else{
					Bundle param = new Bundle();
					overlay(UiCreateStory.class,param);
				}
				break;
			case R.id.tv_new_reply_count:
				// Set before leaving so updateNewReplyMsgStatus keeps the indicator hidden when
				// this screen returns.
				isClearNewMsgFlag=true;
				overlay(UiShuYouCircleRecentMsg.class);				
				break;	
			case R.id.reader_image:
				Bundle bundle = new Bundle();
				// Opens the current reader's own timeline, passing the reader id and a title.
				bundle.putString("readerId", ReaderInfo.getInstance().getReader_id());
				bundle.putString("title", "我的轨迹");
				overlay(UiReaderTimelist.class,bundle);
				break;
			}
		}
	}
	
 
	//更新UI
	private class TimeListHandler extends BaseHandler{
		/**
		 * The fields keep the last message's values and are used only inside handleMessage.
		 */
		private CircleImageView face_image = null;
		private ImageView image = null;
		private CircleImageView readerface= null;
		private String type;
		private   String imageurl;
		private String faceurl;
		private String readerurl;
		private String imagetag;
		private String facetag;
		public TimeListHandler(BaseUi ui) {
			super(ui);
		}
		  @Override
		  public void  handleMessage(Message msg) {
			  super.handleMessage(msg);
			  try{
				  
				  switch (msg.what) {
				  // Only what == 5 is handled: obj carries the bitmap, and the bundle carries the
				  // "type", "url" and "data" (tag) strings.
				  case 5:
					  type = msg.getData().getString("type");
						if(type!=null&&type.equals("faceimage")){
							faceurl=msg.getData().getString("url");
							facetag=msg.getData().getString("data");
							if(faceurl!=null||facetag!=null){
								// The tag finds the view among the list's current views; if no
								// view has that tag, the bitmap is dropped.
								face_image =(CircleImageView)timeLineInfoListView.findViewWithTag(facetag);
								Bitmap images=null;				    
							    if(face_image!=null){
							    	images=(Bitmap)msg.obj;
							    }
							    if(images!=null)
							    	face_image.setImageBitmap(images);
							}
								
						}
						if(type!=null&&type.equals("readerface")){
							readerurl = msg.getData().getString("data");
							if(readerurl!=null){
								// The reader face is always put into the header's reader_image;
								// "data" is only checked for null.
								readerface =(CircleImageView)header.findViewById(R.id.reader_image);
								Bitmap images=null;				    
							    if(readerface!=null){
							    	images=(Bitmap)msg.obj;
							    }
							    if(images!=null)
							    	readerface.setImageBitmap(images);
							}
						}
						if(type!=null&&type.equals("image")){
							imageurl=msg.getData().getString("url");
							imagetag=msg.getData().getString("data");
							if(imageurl!=null||imagetag!=null){
								Bitmap images=null;	
							    // Same lookup as for faces, but for a plain ImageView in a list
							    // row.
							    image =(ImageView)timeLineInfoListView.findViewWithTag(imagetag);
							    if(image!=null){
							    	images=(Bitmap)msg.obj;
							    }
							    if(images!=null)
							    	image.setImageBitmap(images);
							}
						}
					    break;
				  }
			  }catch(Exception e){
				  e.printStackTrace();
				  // Any failure while placing a bitmap is shown to the user as a toast through the
				  // handler's ui.
				  ui.toast(e.getMessage());
			  }
		  }
	}
	
	@Override
	public void onLoad() {
		HashMap<String,Object> commandMap = this.getLatestCommandMap();
		// Only the paging list request is stored, so this is null before the first list request
		// and in detail mode.
		if(commandMap!=null){
			HashMap<String,String> urlParams = (HashMap<String,String>)commandMap.get(COMMAND_PARAMS);
			// Changes the stored pageId in place, for example "2" becomes "3", before sending the
			// next page request.
			urlParams.put("pageId",Integer.toString(Integer.parseInt(urlParams.get("pageId"))+1));
				try {
					this.doTaskAsync((Integer)commandMap.get(COMMAND_TASK_ID) , commandMap.get(COMMAND_TASK_URL).toString(), urlParams);
					this.setLatestCommandMap(commandMap);
				} catch (Exception e) {
					e.printStackTrace();
		   		}
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public HashMap<String, Object> getLatestCommandMap() {
		return latestCommandMap;
	}
	public void setLatestCommandMap(HashMap<String, Object> latestCommandMap) {
		this.latestCommandMap = latestCommandMap;
	}
	@Override
	public void onReflash() {
		// The posted work runs after 1000 ms. In list mode reflashComplete is called right after
		// the page 1 request starts, not when the response arrives.
		Handler handler =new Handler();
		handler.postDelayed(new Runnable(){
			public void run(){
				if(isDetailInfo){//详细
					timeLineInfoListView.loadingComplete();
				}else{
					buildCommandForTimelist(true);
					timeLineInfoListView.reflashComplete();
				}
			}
		}, 1000);
	}


	
	@Override
	public void 	onTaskShuYouCircleReply(Message msg){		

		// "data" holds the replied-to reader's id and "type" that reader's name; an empty type
		// means a reply to the post owner.
		secondReply_reader_id = msg.getData().getString("data");
		final String type = msg.getData().getString("type");

		huifu_lay.setVisibility(View.VISIBLE);
		huifu_text.requestFocus();
		huifu_text.setFocusable(true);
		huifu_text.setText("");	
		
		// The entry being answered is the adapter's current row, which supplies the timeline id
		// and the owner's nickname for the hint.
		int position = listItemAdapter.getPosition();
		HashMap<String, Object> map = (HashMap<String, Object>) listItemAdapter.getItem(position);
		
		final String linkId=(String) map.get("timeline_id");
		String nickname=(String) map.get("item_reader_nick");
		
		if(!type.equals("")){
			huifu_text.setHint("回复"+type+":");
		}else{
			huifu_text.setHint("回复"+nickname+":");
		}
		
		// The listener is replaced on each open, so it captures this row's id and this reply's
		// type.
		send_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel closes and the keyboard hides even when the text is empty and nothing
				// is sent.
				huifu_lay.setVisibility(View.GONE);	
				InputMethodManager imm = (InputMethodManager)UiFriendsTimeline.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String content=huifu_text.getText().toString().trim();
				if(!content.equals("")){
					HashMap<String,String> Params = new HashMap<String,String>(); 
					Params.put("timelineId", linkId);
					if(!type.equals("")){
						// Both the nickname and the text are HTML-encoded before going inside the
						// font markup. mReplyBody keeps the plain text for the notification
						// message.
						String htmlStrHead = "回复 <font color=#b3b3b3>" + TextUtils.htmlEncode(type) + "</font> ";
						String htmlString=  new StringBuilder().append(htmlStrHead).append(TextUtils.htmlEncode(content)).toString();
						Params.put("replyContent", htmlString);		
						mReplyContent = htmlString;
						mReplyBody = content;
					}else{
						Params.put("replyContent", content);	
						mReplyContent = content;
						mReplyBody = content;
					}
					try {
						doTaskAsync(1078,"http://www.bookapp.example:6001/timeline/replyTimeline" ,Params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}		
			}
		});			
	}

		
	@Override
	public void onPull() {
		// Starting a pull hides the empty view so it does not cover the list.
		findViewById(R.id.linelayout_no_result).setVisibility(View.GONE);
	}

}

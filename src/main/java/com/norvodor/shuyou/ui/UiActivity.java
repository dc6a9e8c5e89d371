/*
 * Shows one event's details, whether the reader has it in favourites, and a paged list of reader
 * reviews, with header buttons to post a comment and to share. onCreate reads the activityId extra
 * and starts asynchronous requests through doTaskAsync, each tagged with a numeric task id.
 * onTaskComplete switches on that id, treats the result code "10000" as success and updates the
 * views. Image bitmaps arrive separately through ActivityReviewListHandler, which matches them to
 * views by a type string and a tag. Paging state lives in latestCommandMap: the first-page request
 * resets it and each pull-up load advances it. allReviewItems is the same list the adapter shows,
 * so edits to it appear after notifyDataSetChanged.
 */
package com.norvodor.shuyou.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Activity;
import com.norvodor.shuyou.model.Activityreview;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.util.DensityUtil;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.UpPullReFlashListView;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements IReflashListener so the review list calls onLoad when the user pulls up for more.
 */
public class UiActivity extends BaseUi implements UpPullReFlashListView.IReflashListener{
	private String activityId;
	private View header = null;
	private TextView activity_title = null;
	private ImageView activity_image = null;
	private TextView activity_introduce = null;
	private UpPullReFlashListView reviewListView = null;
	private String readerId;
	
    private BaseHandler mHandler = null;
    
    private ArrayList<HashMap<String, Object>> allReviewItems = null;
    private ActivityReviewListAdapter reviewAdapter;
    
	private ImageView img_head_ico, img_head_link_1, img_head_link_2;
	private TextView tv_head_title;
	
	private LinearLayout activity_collect = null;
	private ImageView activity_collect_image = null;
	private TextView activity_info_collect = null;
	
	private boolean isCollect = false;
	
	//share
	private View view;
	/**
	 * The share click appends activityId to this base to build the shared link.
	 */
	private String shareUrl = "http://www.readers.example:6002/shanghui_web/share_pages/activity_share.php?activityId=";
	/**
	 * These SDK handles are static, so every onCreate overwrites them and all instances share the
	 * latest ones; SharePopupWindow receives them as they are at click time.
	 */
	public static QQAuth mQQAuth;
	public static Tencent tencent;
	public static QQShare mQQShare = null;
	private String activityTitle;
	private String introduce;
	private String imageurl;
	public static IWeiboShareAPI mWeiboShareAPI = null;
	private IWXAPI wxApi;
	
	/**
	 * Holds only the most recently received page of reviews; each successful 1067 response
	 * replaces it.
	 */
	ArrayList<Activityreview> activityReviewList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tencent = Tencent.createInstance(UiLogin.mAppid, this);
		mQQAuth = QQAuth.createInstance(UiLogin.mAppid,this);
		setContentView(R.layout.activity_review);
		view = (View) this.findViewById(R.id.main_ui);
		mQQShare = new QQShare(this, mQQAuth.getQQToken());
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		wxApi = WXAPIFactory.createWXAPI(UiActivity.this, "YOUR_WECHAT_APP_ID");
		
		initHeadView();
		setHeadTitle("活动详情");
		
        // The handler must be created before setActivityReviewList, because the adapter is given
        // mHandler there; reversing the order would leave the adapter holding null.
        mHandler = new ActivityReviewListHandler(this);
        this.setHandler(mHandler);

		// Assumes the starting intent carries extras; every request below sends this id.
		activityId = getIntent().getExtras().getString("activityId");
		
		// Must run before setHead, which adds the header to the reviewListView assigned here.
		this.setActivityReviewList();//初始化评论
		
		doactivityIntroduce();
		
		doActivityCollectTask();
		
		setHead();
		initView();
	    doActivityReviewListTask();
		
		// readerId stays null for a reader who is not logged in.
		if (BaseAuth.isLogin()) {
			readerId = ReaderInfo.getInstance().getReader_id();
		}
		
	}
	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		
		img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
		(img_head_link_1).setOnClickListener(clickListener);
		
	    // Both header icons are forced to 24dp, converted to pixels for the screen density.
	    ViewGroup.LayoutParams para = img_head_link_1.getLayoutParams();
        //修改的宽和高
	    para.width = DensityUtil.dip2px(this, 24);
	    para.height = DensityUtil.dip2px(this, 24);
	    img_head_link_1.setLayoutParams(para);
	    
		img_head_link_1.setImageResource(R.drawable.ico_pl_norm);
		
		img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
		(img_head_link_2).setOnClickListener(clickListener);
		img_head_link_2.setImageResource(R.drawable.ico_share_norm);
		
		para = img_head_link_2.getLayoutParams();
	    para.width = DensityUtil.dip2px(this, 24);
	    para.height = DensityUtil.dip2px(this, 24);
	    img_head_link_2.setLayoutParams(para);
		
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		(tv_head_title).setOnClickListener(clickListener);
	}
	
	private void setHeadTitle(String title) {

		// Looks the view up again, so this works even if it is called before initHeadView.
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}
	
	private void initView(){
		activity_title = (TextView) findViewById(R.id.activity_title);
		activity_image = (ImageView) findViewById(R.id.activity_image);
		activity_introduce = (TextView) findViewById(R.id.activity_introduce);
		
		activity_collect = (LinearLayout) findViewById(R.id.activity_collect);
		activity_collect_image = (ImageView) findViewById(R.id.activity_collect_image);
		activity_info_collect = (TextView) findViewById(R.id.activity_info_collect);
		
		// isCollect picks between the delete request (1075) and the add request (1074). The flag
		// and the button change only when the response code is 10000, so a failed request leaves
		// the button unchanged.
		activity_collect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    if (BaseAuth.isLogin()) {
					if (isCollect) {
						//取消收藏
			            HashMap<String, String>delParams = new HashMap<String, String>();                                         
			            delParams.put("type", "2");
			            delParams.put("itemId", activityId);
						try {
							doTaskAsync(1075, "http://www.readers.example:6001/favorites/favoritesDel", delParams);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else {
						//收藏
						HashMap<String, String> addParams = new HashMap<String, String>();     
						addParams.put("type", "2");
						addParams.put("itemId", activityId);
						try {
							doTaskAsync(1074, "http://www.readers.example:6001/favorites/favoritesAdd", addParams);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					toast("您还没有登录，请先登录！");
					overlay(UiLogin.class);
				}

			}
		});
	}
	
	private void setHead(){
		
		
		// Inflated with no parent and added as a list header, so the event details scroll together
		// with the reviews.
		header = getLayoutInflater().inflate(R.layout.activity_introduce, null);
		reviewListView.addHeaderView(header);
	}
	/*
	 *评论列表
	 */
	private void setActivityReviewList(){
        // Registering this activity is what makes pull-up loads reach onLoad.
        reviewListView = (UpPullReFlashListView)findViewById(R.id.activity_review_list);
        reviewListView.setInterface(this);

        // This list object is never reassigned; the adapter keeps it, so the list changes only
        // through clear and addAll on this object.
        allReviewItems = new ArrayList<HashMap<String, Object>>();
        reviewAdapter = new ActivityReviewListAdapter(
        		UiActivity.this,//setContext
        		mHandler,//setHandler,
        		taskPool,
        		allReviewItems,//setAdapterData,
        		R.layout.comments_list_item,//setItemLayout,
                new String[]{  "reader_id","review_id", "nickname", "face_image", "text_content", "image_content", "voice_content","voice_length", "location","create_time","praise_count", "activity_id"},// data Keys in list item
                new int[]{R.id.small_face, R.id.user_name, R.id.location, R.id.zan, R.id.zan_sum, R.id.ex_text,R.id.image_layout, R.id.image1, R.id.image2, R.id.image3,R.id.item_voice_layout, R.id.item_voice_display_voice_play,R.id.item_voice_display_voice_progressbar, R.id.item_voice_display_voice_time, R.id.time, R.id.huifu, R.id.delete_review }
                );
        reviewAdapter.setListView(reviewListView);
        reviewListView.setAdapter(reviewAdapter); 
    }
	
	@Override
	protected void onRestart() {
		// needRefresh is set by the comment button, so coming back from the reply screen reloads
		// reviews from page 1.
		if (isNeedRefresh()) {
			doActivityReviewListTask();
		}
		super.onRestart();
	}
	/**
	 * 请求activity的json数据
	 */
	private void doactivityIntroduce(){
        HashMap<String, String> activityParams = new HashMap<String, String>();
        activityParams.put("activityId", activityId);           
        try {
			doTaskAsync(1066, "http://www.readers.example:6001/activity/activityInfo", activityParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void doActivityCollectTask(){
		/*
		 *查询是否已收藏
		 */
        HashMap<String, String> collectParams = new HashMap<String, String>();
        collectParams.put("activityId", activityId);           
        try {
			doTaskAsync(1080, "http://www.readers.example:6001/activity/activityIsCollect", collectParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Resets paging: empties the shared list, scrolls to the top, requests page 1 and records "1"
	 * as the last requested page.
	 */
	private void doActivityReviewListTask(){
		/*
		 *读取评论
		 */
		if(null!=allReviewItems)
		allReviewItems.clear();
		if(null!=reviewListView)
		reviewListView.setSelection(0);
		int pageId = 1;
		HashMap<String, String> activityParams = new HashMap<String, String>();
	    HashMap<String, Object> commandMap = new HashMap<String, Object>();
		activityParams.put("activityId", activityId);
        activityParams.put("pageId", Integer.toString(pageId));            
        try {
			doTaskAsync(1067, "http://www.readers.example:6001/activity/activityReviewList", activityParams);
			// The page is recorded only when doTaskAsync returns without throwing; otherwise the
			// previous value stays.
			commandMap.put("params", Integer.toString(pageId));
			setLatestCommandMap(commandMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps "params" to the page number, as a string, of the last review request sent; it stays
	 * null until the first request, and onLoad does nothing while it is null.
	 */
	private HashMap<String, Object> latestCommandMap = null;
	public HashMap<String, Object> getLatestCommandMap() {
		return latestCommandMap;
	}
	public void setLatestCommandMap(HashMap<String, Object> latestCommandMap) {
		this.latestCommandMap = latestCommandMap;
	}
	/**
	 * 加载评论
	 */
	@Override
	public void onLoad() {
		HashMap<String, Object> commandMap = getLatestCommandMap();
		if(commandMap != null){
			String page = (String) commandMap.get("params");
			// Example: after the first load stored "1", the first pull-up requests page 2 and
			// stores "2". The counter moves when the request is sent, not when it succeeds.
			int pageID =  Integer.parseInt(page)+1;
			HashMap<String, String> urlParamsall = new HashMap<String, String>();
			urlParamsall.put("activityId", activityId);
			urlParamsall.put("pageId", Integer.toString(pageID));
			try {
				doTaskAsync(1067, "http://www.readers.example:6001/activity/activityReviewList", urlParamsall);
				// The same map object is updated in place and then set again.
				commandMap.put("params", Integer.toString(pageID));
				setLatestCommandMap(commandMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		String msg = null;
		String code = null;
		ArrayList<?> items = new ArrayList<Object>();
		switch (taskId) {
		case 1066:
			try {
				// "10000" is the success code in every case of this switch.
				if (message.getCode().equals("10000")) {
					@SuppressWarnings("unused")
					Activity activity = new Activity();
					activity = (Activity) message.getResult("Activity");
					
					// Title and intro are cached for the share popup; they stay null until this
					// request succeeds.
					activityTitle = activity.getTitle();
					introduce = activity.getIntroduce();
					
					activity_title.setText(activity.getTitle());
					activity_introduce.setText(activity.getIntroduce());
					
					//显示图片
					String image = activity.getImage();
					// An empty image name skips loading. The tag "activity_image" routes the
					// bitmap to the matching branch of the handler.
					if (!image.equals("")) {
						imageurl = "http://www.readers.example:6002/images/small/activity_image/" + image;	
						loadImage(imageurl, "activity_image");
					}
				} else {
					msg = message.getMessage();
					toast(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1067:
			/*
			 *设置评论中headView，以及listView
			 */
			String reviewPageCode = message.getCode().trim();
			// Called before the code is checked, so the list's loading state is reset on both
			// success and failure.
			reviewListView.loadingComplete();
			try {
					if(reviewPageCode.equals("10000")){
						activityReviewList =(ArrayList<Activityreview>) message .getResultList("Activityreview");	
						ArrayList<HashMap<String, Object>> newItems = AppUtil.dataToList(activityReviewList,
				        		new String[]{         
				                			"reader_id","review_id", "nickname", "face_image", "text_content", "image_content", "voice_content","voice_length", "location","create_time","praise_count", "activity_id"});
						// Pages are appended, not replaced; a fresh start comes only from the
						// clear in doActivityReviewListTask.
						allReviewItems.addAll(newItems);
						reviewAdapter.notifyDataSetChanged();
					}else{
						// Any code other than success is treated as "no more data".
						reviewListView.allDataLoadingComplete();
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1069:
			/*
			 *获得点赞数
			 */
			try {
				code = message.getCode();

				if (code.equals("10000")) {
					// The row is found through the adapter's getDelPosition, the row it recorded
					// when it sent the request. The count is stored as a string, so "4" becomes
					// "5", and only that row is redrawn.
					int position = reviewAdapter.getDelPosition();
					HashMap<String, Object> map = (HashMap<String, Object>) reviewAdapter.getItem(position);
					map.put("praise_count", Integer.toString(Integer.parseInt(((String) map.get("praise_count")))+1));
					reviewAdapter.updateView(position);
				}else if(code.equals("13001")){
					toast("您已经赞过，不能再赞哦~");
				} else {
					toast(message.getMessage());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1080:
			/*
			 *判断是否收藏
			 */
			msg = message.getCode().trim();
			// Any other code, including a failed query, shows the item as not in favourites.
			if (msg.equals("10000")) {
				isCollect = true;
				activity_collect_image.setImageDrawable(getResources().getDrawable(R.drawable.ico_collect_press));
				activity_info_collect.setText("取消收藏");
			}else{
				isCollect = false;
				activity_collect_image.setImageDrawable(getResources().getDrawable(R.drawable.ico_collect_norm));
				activity_info_collect.setText("收藏");
			}
			break;
		case 1074:
			/*
			 *查看收藏是否成功
			 */
			msg = message.getCode().trim();
			if (msg.equals("10000")) {
				isCollect = true;
				activity_collect_image.setImageDrawable(getResources().getDrawable(R.drawable.ico_collect_press));
				activity_info_collect.setText("取消收藏");
			}else {
				toast(message.getMessage());
			}
			break;
		case 1075:

			msg = message.getCode().trim();
			if (msg.equals("10000")) {
				isCollect = false;
				activity_collect_image.setImageDrawable(getResources().getDrawable(R.drawable.ico_collect_norm));
				activity_info_collect.setText("收藏");
			}else {
				toast(message.getMessage());
			}
			break;
		case 1070:
			/*
			 *删除评论
			 */
			try {
				code = message.getCode();

				if (code.equals("10000")) {
					// Removes the row at the same recorded adapter position that the praise case
					// uses.
					int position = reviewAdapter.getDelPosition();
					reviewAdapter.removeItem(position);
					
					toast("删除成功！");
				} else {
					toast(message.getMessage());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Handles the share result: success shows a fixed message, anything else shows the
		// server's message.
		case 1088:
			msg = message.getCode().trim();
			if (msg.equals("10000")) {
				toast("分享成功");
			}else {
				toast(message.getMessage());
			}
			break;
		default:
			break;
        }
			
	}
	/**
	 * Receives loaded bitmaps. Only what == 5 is acted on, and the type string in the message data
	 * picks the target view.
	 */
	private class ActivityReviewListHandler extends BaseHandler {
		private String facetag;
		private String type;
		private String imagetag;
		private CircleImageView face_image= null;
		private ImageView image= null;
		private String faceurl;
		private String imageurl;
		private String aimageurl;
		public ActivityReviewListHandler (BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:
					type = msg.getData().getString("type");
					
					// The event picture goes straight to the header image once a "data" value is
					// present.
					if (type != null && type.equals("activity_image")) {
						aimageurl = msg.getData().getString("data");
						if (aimageurl != null) { 
							activity_image.setImageBitmap((Bitmap) msg.obj);
						}
					} 
					if (type != null && type.equals("faceimage")) {
						faceurl = msg.getData().getString("url");	
						facetag = msg.getData().getString("data");
						// findViewWithTag searches only the rows currently attached to the list. A
						// row scrolled away or reused for another item returns null, and that
						// bitmap is dropped.
						if (faceurl != null || facetag != null) {										
							face_image = (CircleImageView) reviewListView
									.findViewWithTag(facetag);
							Bitmap images = null;
							if (face_image != null) {
								images = (Bitmap) msg.obj;
							}
							if (images != null) {
								face_image.setImageBitmap(images);
							}
						}
					}
					if (type != null && type.equals("image")) {
						imageurl = msg.getData().getString("url");
						imagetag = msg.getData().getString("data");
						if (imageurl != null || imagetag != null) {
							
							Bitmap images = null;
							image= (ImageView) reviewListView.findViewWithTag(imagetag);
							if (image != null) {
								images = (Bitmap) msg.obj;
							}
							if (images != null) {
								image.setImageBitmap(images);
							}
						}
				     }
				break;
				default:
					break;
				}
			} catch (Exception e) {
				// Any failure while applying a bitmap is printed and its message is shown as a
				// toast.
				e.printStackTrace();
				ui.toast(e.getMessage());
			}
		}

	}
	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The back icon and the title both close this screen.
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				UiActivity.this.finish();
				break;
			case R.id.img_head_bar_1:
				if (BaseAuth.isLogin()) {
					Bundle Params = new Bundle();
					// Marks the screen for refresh before opening the reply screen, so onRestart
					// reloads page 1 with the new comment.
					setNeedRefresh(true);
					Params.putString("activityId", activityId);
					Params.putString("type", "comment");
					overlay(UiActivityReply.class, Params);
				} else {
					Toast.makeText(UiActivity.this, "您还没有登录，请先登录！", Toast.LENGTH_SHORT).show();
					overlay(UiLogin.class);
				}
				break;
			case R.id.img_head_bar_2:
				if(BaseAuth.isLogin()){
				// Sharing requires login. Title, image URL and intro are whatever the 1066
				// response left, and they may still be null if it has not arrived.
				String url = shareUrl + activityId;
				SharePopupWindow shares = new SharePopupWindow(UiActivity.this,
						activityTitle, imageurl, introduce, url, tencent,
						mQQShare, mWeiboShareAPI,wxApi);
				shares.showAtLocation(view, Gravity.BOTTOM, 0, 0);
				}else {
					Toast.makeText(UiActivity.this, "您还没有登录，请先登录！", Toast.LENGTH_SHORT).show();
					overlay(UiLogin.class);
				}
				break;
			default:
				break;
			}
		}

	}
	}

/*
 * Shows one recent-reply message in detail: the original review (activity, book or topic) in a
 * list header, its replies as rows below, and a bar naming the parent item above. onCreate reads
 * the RecentReplyItem from the intent and, by its type, builds the matching adapter and starts two
 * async requests, one for the review thread and one for the parent item. onTaskComplete routes
 * each result by task id; a thread result is split so its last element fills the header and the
 * rest become rows. Images load through the task pool and come back to ReplyMsgDetailHandler as
 * what-5 messages whose data string equals the tag of the view to fill. StartClickListener plays
 * the header's voice clip with one shared MediaPlayer and play flag, and onDestroy releases that
 * player.
 */
package com.norvodor.shuyou.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Activity;
import com.norvodor.shuyou.model.Activityreview;
import com.norvodor.shuyou.model.Book;
import com.norvodor.shuyou.model.Bookreview;
import com.norvodor.shuyou.model.RecentReplyItem;
import com.norvodor.shuyou.model.Topic;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.util.UIUtil;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.ExpandingTextView;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/* 
 * 最近回复消息 查看
 * */
public class UiRecentMsgDetail extends BaseUi implements UpPullReFlashListView.IReflashListener{
	
	/**
	 * Lists parsed from the three thread responses; only the one matching the message type is ever
	 * filled, and its last element is taken as the original review.
	 */
	private ArrayList<Topic> topicReviewData;
	private ArrayList<Activityreview> activityReviewData;
	private ArrayList<Bookreview> bookReviewData;
	
	/**
	 * Reply message passed in the launching intent under "ReplyItem"; its type picks the branch
	 * throughout this class, its review id fetches the thread and its key id fetches the parent
	 * item.
	 */
	private RecentReplyItem msgItem;
	
	/**
	 * Base paths for full-size review images, handed to SmallImgClickListener and on to UiImage;
	 * the header thumbnails themselves load from the matching small-image paths built inline.
	 */
	private String activityURL = "http://www.bookclub.example:6002/images/big/activityreview_image/";
	private String topicURL = "http://www.bookclub.example:6002/images/big/topic_image/";
	private String bookURL = "http://www.bookclub.example:6002/images/big/bookreview_image/";
	
	/**
	 * Filled only by a successful 1053 result; until then they are null and the parent bar click
	 * forwards null group values.
	 */
	private String group_id,group_name;
	/**
	 * Inflated in setHead and added to the list; initView looks up the original-review widgets
	 * inside it rather than in the activity layout.
	 */
	private View header;
	/**
	 * Placeholder put into each thumbnail before its load starts, so a slot never shows an old
	 * bitmap while waiting.
	 */
	private Drawable defaultImageCover;
		
	/* 帖子 列表 控件*/
	private BaseHandler mHandler;
	/**
	 * One list serves all three types; onCreate sets exactly one of the three adapters on it.
	 */
	private UpPullReFlashListView reviewReplyListView;
	private BookCommentListAdapter bookReviewReplyAdapter;
	private TopicReviewListAdapter topicReviewReplyAdapter;
	
	private ImageView img_base_info;
	
	private LinearLayout line_lay_base_info;
	
	private TextView tv_base_info;
	
	private String readerId;
	
	private ImageView img_head_ico,img_head_link_1,img_head_link_2;
	private TextView tv_head_title;
	private ActivityReviewListAdapter activityReviewReplyAdapter;
	/**
	 * Rows backing whichever adapter is active; each thread request clears it and a success adds
	 * every element except the original.
	 */
	private ArrayList<HashMap<String, Object>> allReviewItems;
	
	private LinearLayout line_lay_msg_list,line_lay_no_result;

	/**
	 * Replaced with a new empty map each time a thread request is sent; the map carries no entries
	 * here.
	 */
	private HashMap<String, Object> latestCommandMap = null;
	
	private Bookreview originalBookReview;
	private Activityreview originalActivityReview;
	private Topic originalTopicReview;
	/* HEAD 列表 控件*/
	private CircleImageView face = null;
	private TextView nickname = null;
	private TextView location = null;
	private ExpandingTextView comment = null;
		
	// 图片
	private LinearLayout image_layout = null;

	private ImageView image1 = null;
	// 图片
	private ImageView image2 = null;
	// 图片
	private ImageView image3 = null;
	private LinearLayout voice_layout = null;
	private ImageView VoicePlay = null;
	private ProgressBar VoiceProgressBar = null;
	private TextView VoiceTime = null;
	private TextView createtime = null; 
	private String imageurl = null;
	
	// 语音参数
	private int mPlayCurrentPosition;	// 当前位置
	/**
	 * True from the tap that starts preparing until stop is tapped or playback completes; every
	 * StartClickListener reads and writes this one flag.
	 */
	private boolean mPlayState = false;	// 播放状态
	/**
	 * Only one player exists at a time; starting again releases the previous one first.
	 */
	private MediaPlayer mMediaPlayer;	// 播放类
	
	/**
	 * The steps run in a fixed order: handler, then list and adapter, then header, then header
	 * widgets, because each step uses what the one before created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reply_msg_main);
		
		defaultImageCover = this.getResources().getDrawable(R.drawable.image_bacl);
		
		initTitleBarView();
		setHeadTitle("消息详情");
		// Must exist before any set*ReviewList call, since each adapter is constructed with
		// mHandler.
		mHandler = new ReplyMsgDetailHandler(this);
		this.setHandler(mHandler);
		
		// The branch below, the parent bar click and every thread task read this item, so it is
		// required for the screen to work.
		msgItem = (RecentReplyItem) this.getIntent().getSerializableExtra("ReplyItem");
		
		String msgType = msgItem.getType();

		// Hidden by the first onTaskComplete call, whichever of the two requests answers first.
		showLoadBar("努力加载");
		
		// Type "1" is an activity review, "2" a book review and "3" a topic, judged by the
		// requests each branch sends; any other value runs no branch and starts no request.
		if(msgType.equals("1")){	
			
			setActivityReviewList();
			doActivityReplyListTask(msgItem.getReview_id());
			doactivityIntroduce(msgItem.getKey_id());
		}else if(msgType.equals("2")){
			
			setBookReviewList();
			doBookReplyListTask(msgItem.getReview_id());
			doBookIntroduce(msgItem.getKey_id());
		}else if(msgType.equals("3")){
			
			setTopicReviewList();
			doTopicReplyListTask(msgItem.getReview_id());
			doTopicIntroduce(msgItem.getKey_id());
		}
		
		// setHead adds the header to reviewReplyListView, which only the branch above assigns;
		// initView then reads widgets from that header.
		this.setHead();
		this.initView(header);
	}

	/**
	 * Both the back icon and the title close the screen through one shared MyClickListener; the
	 * two side buttons are hidden here.
	 */
	private void  initTitleBarView(){
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView)findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		
		img_head_link_1 = (ImageView)findViewById(R.id.img_head_bar_1);
		img_head_link_1.setVisibility(View.GONE);
		
		img_head_link_2 = (ImageView)findViewById(R.id.img_head_bar_2);
		img_head_link_2.setVisibility(View.GONE);
		
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);
		
		tv_head_title.setOnClickListener(clickListener);		
	}
	
	/**
	 * Looks the title view up again instead of relying on initTitleBarView having run first.
	 */
	private void  setHeadTitle(String title){
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);	
		tv_head_title.setText(title);
	}

	// 初始化View
	private void initView(View head){
		
		// The parent-item bar and the empty/list containers come from the activity layout, while
		// the widgets from the face onward come from the header passed in.
		img_base_info = (ImageView) findViewById(R.id.img_base_info);
		
		tv_base_info  = (TextView) findViewById(R.id.tv_base_info);
		
		line_lay_base_info = (LinearLayout) findViewById(R.id.line_lay_base_info);
		
		line_lay_no_result = (LinearLayout) findViewById(R.id.linelayout_no_result);
		
		line_lay_msg_list = (LinearLayout) findViewById(R.id.line_lay_msg_data);
		
		// Opens the parent item of the review. For type "2" the key id is the book id, and
		// bookName is filled only after task 1005 succeeds. For type "3", group_id and
		// group_name come only from task 1053.
		line_lay_base_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String msgType = msgItem.getType();
				
				if(msgType.equals("1")){
					Bundle param = new Bundle();
					param.putString("activityId", msgItem.getKey_id());
					overlay(UiActivity.class, param);	
				}else if( msgType.equals("2")){
					Bundle Params = new Bundle();
					Params.putString("searchType", "5");
					Params.putString("keyword", msgItem.getKey_id());
					Params.putString("bookname", bookName);
				
					overlay(UiBookInfoComment.class, Params);
				}else if(msgType.equals("3")){
					Bundle param = new Bundle();
				    param.putString("groupId", group_id);
					param.putString("groupName", group_name);
					param.putString("topicId", msgItem.getKey_id());
					overlay(UiTopicReview.class, param);					
				}
								
			}
		});
		
		// These belong to the header view, so the image handler can reach them through the list's
		// findViewWithTag.
		face = (CircleImageView) head.findViewById(R.id.small_face);
		
		nickname = (TextView) head.findViewById(R.id.user_name);
			
		location = (TextView) head.findViewById(R.id.location);
			
		comment = (ExpandingTextView) head.findViewById(R.id.ex_text);
		
		image_layout = (LinearLayout) head.findViewById(R.id.image_layout);
		
		image1 = (ImageView) head.findViewById(R.id.image1);
		
		// 图片
		image2 = (ImageView) head.findViewById(R.id.image2);
		// 图片
		image3 = (ImageView) head.findViewById(R.id.image3);
		voice_layout = (LinearLayout) head.findViewById(R.id.item_voice_layout);
		VoicePlay = (ImageView) head.findViewById(R.id.item_voice_display_voice_play);
		VoiceProgressBar = (ProgressBar) head.findViewById(R.id.item_voice_display_voice_progressbar);
		VoiceTime = (TextView) head.findViewById(R.id.item_voice_display_voice_time);
		createtime = (TextView) head.findViewById(R.id.time);
	}
	
	/* 加载显示活动回复信息*/
	private void showActivityOriginalReview(Activityreview data){
		// 头像
		String imagex = "";
        // The server's literal string "null" means no avatar; the face view then keeps its layout
        // default. The tag is the int 10000 joined to the URL as a string, so URL U gives
        // "10000U", the same string loadImage sends back as data for the handler to find this
        // view.
        if(!data.getFace_image().equals("null"))
        {
        	imagex = "http://www.bookclub.example:6002/images/small/reader_face/" + data.getFace_image();
        	face.setTag(10000 + imagex);
        	loadImage(10000, imagex,"faceimage");
        }
        // 名称
        String name = data.getNickname();
        nickname.setText(name);
        // 内容
        comment.setTextView(Html.fromHtml(data.getText_content()));
        // 图片
        String images = data.getImage_content();
        // "null" hides the image row. Otherwise the names are split on ";", so "a.jpg;b.jpg" gives
        // two entries and runs only the two-image branch; a count above three matches no branch
        // and the three views keep their current state.
        if("null".equals(images))
        {
        	image_layout.setVisibility(View.GONE);
        }
        else 
        {
        	String[] image = TextUtils.split(images, ";");
        	// Gets every file name plus the full-size path, so tapping any thumbnail opens the
        	// whole set at that index.
        	SmallImgClickListener imgListener = new SmallImgClickListener(activityURL, image);
        	image_layout.setVisibility(View.VISIBLE);        
			int i = image.length;
			// 加载图片
			if (i == 1) {
				String imageurl = "http://www.bookclub.example:6002/images/small/activityreview_image/" + image[0];
				image1.setVisibility(View.VISIBLE);
				// The placeholder and tag are set before the load starts so a later bitmap can
				// find this view by tag.
				image1.setImageDrawable(defaultImageCover);
				image2.setVisibility(View.GONE);
				image3.setVisibility(View.GONE);
				image1.setTag(10000 + imageurl);
				this.loadImage(10000, imageurl,"image");
				image1.setOnClickListener(imgListener);
			}
			if (i == 2) {
				String imageurl1 = "http://www.bookclub.example:6002/images/small/activityreview_image/" + image[0];
				String imageurl2 = "http://www.bookclub.example:6002/images/small/activityreview_image/" + image[1];
				image1.setVisibility(View.VISIBLE);
				image2.setVisibility(View.VISIBLE);
				image1.setImageDrawable(defaultImageCover);
				image2.setImageDrawable(defaultImageCover);
				image3.setVisibility(View.GONE);
				image1.setTag(10000 + imageurl1);
				image2.setTag(10000 + imageurl2);

				this.loadImage(10000, imageurl1,"image");
				this.loadImage(10000, imageurl2,"image");
				image1.setOnClickListener(imgListener);
				image2.setOnClickListener(imgListener);
			}
			if (i == 3) {
				String imageurl1 = "http://www.bookclub.example:6002/images/small/activityreview_image/" + image[0];
				String imageurl2 = "http://www.bookclub.example:6002/images/small/activityreview_image/" + image[1];
				String imageurl3 = "http://www.bookclub.example:6002/images/small/activityreview_image/" + image[2];
				image1.setVisibility(View.VISIBLE);
				image2.setVisibility(View.VISIBLE);
				image3.setVisibility(View.VISIBLE);
				image1.setImageDrawable(defaultImageCover);
				image2.setImageDrawable(defaultImageCover);
				image3.setImageDrawable(defaultImageCover);
				image1.setTag(10000 + imageurl1);
				image2.setTag(10000 + imageurl2);
				image3.setTag(10000 + imageurl3);
				this.loadImage(10000, imageurl1,"image");
				this.loadImage(10000, imageurl2,"image");
				this.loadImage(10000, imageurl3,"image");
				
				image1.setOnClickListener(imgListener);
				image2.setOnClickListener(imgListener);
				image3.setOnClickListener(imgListener);
			}
        }
        // 语音
        String voicetime = data.getVoice_length();
        // The length is a whole-second string; "0" hides the voice row. A non-numeric value makes
        // parseInt throw, which the calling case in onTaskComplete catches, leaving the create
        // time unset.
        if(!voicetime.equals("0"))
        {
        	voice_layout.setVisibility(View.VISIBLE);
        	int time = Integer.parseInt(voicetime);
        	VoiceTime.setText(voicetime + "″");
        	// A new listener is built for each showing, carrying this clip's URL and its length
        	// for the progress bar maximum.
        	VoicePlay.setOnClickListener(new StartClickListener("http://www.bookclub.example:6002/voices/activity_review/" + data.getVoice_content(), time));
        }
        else 
        {
        	voice_layout.setVisibility(View.GONE);
        }
        // 时间
        String time = UIUtil.TimeToCreate(data.getCreate_time());
        // UIUtil.TimeToCreate turns the stored create time into display text.
        createtime.setText(time);
	}
	
	/* 加载显示话题回复信息*/
	private void showTopicOriginalReview(Topic data){
		// 头像
		String imagex = "";
        // Same header filling as for activity reviews, but thumbnails and voice come from the
        // topic paths.
        if(!data.getFace_image().equals("null"))
        {
        	imagex = "http://www.bookclub.example:6002/images/small/reader_face/" + data.getFace_image();
        	face.setTag(10000 + imagex);
        	this.loadImage(10000, imagex,"faceimage");
        }
        // 名称
        String name = data.getNickname();
        nickname.setText(name);
        // 内容
        comment.setTextView(Html.fromHtml(data.getText_content()));
        // 图片
        String images = data.getImage_content();
        if("null".equals(images))
        {
        	image_layout.setVisibility(View.GONE);
        }
        else 
        {
        	// Same split-and-count rule as the activity case: one to three names fill that many
        	// thumbnails.
        	String[] image = TextUtils.split(images, ";");
        	SmallImgClickListener imgListener = new SmallImgClickListener(topicURL, image);
        	image_layout.setVisibility(View.VISIBLE);        
			int i = image.length;
			// 加载图片
			if (i == 1) {
				String imageurl = "http://www.bookclub.example:6002/images/small/topic_image/" + image[0];
				image1.setVisibility(View.VISIBLE);
				image1.setImageDrawable(defaultImageCover);
				image2.setVisibility(View.GONE);
				image3.setVisibility(View.GONE);
				image1.setTag(10000 + imageurl);
				loadImage(10000, imageurl,"image");
				image1.setOnClickListener(imgListener);
			}
			if (i == 2) {
				String imageurl1 = "http://www.bookclub.example:6002/images/small/topic_image/" + image[0];
				String imageurl2 = "http://www.bookclub.example:6002/images/small/topic_image/" + image[1];
				image1.setVisibility(View.VISIBLE);
				image2.setVisibility(View.VISIBLE);
				image1.setImageDrawable(defaultImageCover);
				image2.setImageDrawable(defaultImageCover);
				image3.setVisibility(View.GONE);
				image1.setTag(10000 + imageurl1);
				image2.setTag(10000 + imageurl2);
				loadImage(10000, imageurl1,"image");
				loadImage(10000, imageurl2,"image");
				image1.setOnClickListener(imgListener);
				image2.setOnClickListener(imgListener);
			}
			if (i == 3) {
				String imageurl1 = "http://www.bookclub.example:6002/images/small/topic_image/" + image[0];
				String imageurl2 = "http://www.bookclub.example:6002/images/small/topic_image/" + image[1];
				String imageurl3 = "http://www.bookclub.example:6002/images/small/topic_image/" + image[2];
				image1.setVisibility(View.VISIBLE);
				image2.setVisibility(View.VISIBLE);
				image3.setVisibility(View.VISIBLE);
				image1.setImageDrawable(defaultImageCover);
				image2.setImageDrawable(defaultImageCover);
				image3.setImageDrawable(defaultImageCover);
				image1.setTag(10000 + imageurl1);
				image2.setTag(10000 + imageurl2);
				image3.setTag(10000 + imageurl3);
				loadImage(10000, imageurl1,"image");
				loadImage(10000, imageurl2,"image");
				loadImage(10000, imageurl3,"image");
				
				image1.setOnClickListener(imgListener);
				image2.setOnClickListener(imgListener);
				image3.setOnClickListener(imgListener);
			}
        }
        // 语音
        String voicetime = data.getVoice_length();
        if(!voicetime.equals("0"))
        {
        	voice_layout.setVisibility(View.VISIBLE);
        	int time = Integer.parseInt(voicetime);
        	VoiceTime.setText(voicetime + "″");
        	// Voice clips for topics come from the topic voice path; the length drives the
        	// progress bar maximum.
        	VoicePlay.setOnClickListener(new StartClickListener("http://www.bookclub.example:6002/voices/topic/" + data.getVoice_content(), time));
        }
        else 
        {
        	voice_layout.setVisibility(View.GONE);
        }
        // 时间
        String time = UIUtil.TimeToCreate(data.getCreate_time());
        createtime.setText(time);
		
	}
	
	/*  加载显示书评回复信息 */
	private void showBookOriginalReview(Bookreview data){
		
		// 头像
		String imagex = "";
        // Same header filling as for activity reviews, but using the book review paths.
        if(!data.getFace_image().equals("null"))
        {
        	imagex = "http://www.bookclub.example:6002/images/small/reader_face/" + data.getFace_image();
        	face.setTag(10000 + imagex);
        	this.loadImage(10000, imagex,"faceimage");
        }
        // 名称
        String name = data.getNickname();
        nickname.setText(name);
        // 内容
        comment.setTextView(Html.fromHtml(data.getText_content()));
        // 图片
        String images = data.getImage_content();
        if("null".equals(images))
        {
        	image_layout.setVisibility(View.GONE);
        }
        else 
        {
        	// Same split-and-count rule: one to three names fill that many thumbnails and tap
        	// through to the full-size book review images.
        	String[] image = TextUtils.split(images, ";");
        	SmallImgClickListener imgListener = new SmallImgClickListener(bookURL, image);
        	image_layout.setVisibility(View.VISIBLE);        
			int i = image.length;
			// 加载图片
			if (i == 1) {
				String imageurl = "http://www.bookclub.example:6002/images/small/bookreview_image/" + image[0];
				image1.setVisibility(View.VISIBLE);
				image1.setImageDrawable(defaultImageCover);
				image2.setVisibility(View.GONE);
				image3.setVisibility(View.GONE);
				image1.setTag(10000 + imageurl);
				this.loadImage(10000, imageurl,"image");
				image1.setOnClickListener(imgListener);
			}
			if (i == 2) {
				String imageurl1 = "http://www.bookclub.example:6002/images/small/bookreview_image/" + image[0];
				String imageurl2 = "http://www.bookclub.example:6002/images/small/bookreview_image/" + image[1];
				image1.setVisibility(View.VISIBLE);
				image2.setVisibility(View.VISIBLE);
				image1.setImageDrawable(defaultImageCover);
				image2.setImageDrawable(defaultImageCover);
				image3.setVisibility(View.GONE);
				image1.setTag(10000 + imageurl1);
				image2.setTag(10000 + imageurl2);

				this.loadImage(10000, imageurl1,"image");
				this.loadImage(10000, imageurl2,"image");
				image1.setOnClickListener(imgListener);
				image2.setOnClickListener(imgListener);
			}
			if (i == 3) {
				String imageurl1 = "http://www.bookclub.example:6002/images/small/bookreview_image/" + image[0];
				String imageurl2 = "http://www.bookclub.example:6002/images/small/bookreview_image/" + image[1];
				String imageurl3 = "http://www.bookclub.example:6002/images/small/bookreview_image/" + image[2];
				image1.setVisibility(View.VISIBLE);
				image2.setVisibility(View.VISIBLE);
				image3.setVisibility(View.VISIBLE);
				image1.setImageDrawable(defaultImageCover);
				image2.setImageDrawable(defaultImageCover);
				image3.setImageDrawable(defaultImageCover);
				image1.setTag(10000 + imageurl1);
				image2.setTag(10000 + imageurl2);
				image3.setTag(10000 + imageurl3);
				this.loadImage(10000, imageurl1,"image");
				this.loadImage(10000, imageurl2,"image");
				this.loadImage(10000, imageurl3,"image");
				
				image1.setOnClickListener(imgListener);
				image2.setOnClickListener(imgListener);
				image3.setOnClickListener(imgListener);
			}
        }
        // 语音
        String voicetime = data.getVoice_length();
        if(!voicetime.equals("0"))
        {
        	voice_layout.setVisibility(View.VISIBLE);
        	int time = Integer.parseInt(voicetime);
        	VoiceTime.setText(voicetime + "″");
        	// Voice clips for book reviews come from the book review voice path.
        	VoicePlay.setOnClickListener(new StartClickListener("http://www.bookclub.example:6002/voices/book_review/" + data.getVoice_content(), time));
        }
        else 
        {
        	voice_layout.setVisibility(View.GONE);
        }
        // 时间
        String time = UIUtil.TimeToCreate(data.getCreate_time());
        createtime.setText(time);
	}
	
	/**
	 * Requires reviewReplyListView to be assigned already; the header is added before onCreate's
	 * initView runs.
	 */
	private void setHead(){

		header = getLayoutInflater().inflate(R.layout.recent_msg_head, null);	
		
		reviewReplyListView.addHeaderView(header);
													
	}
		
	/**
	 * The key array must match the keys given to AppUtil.dataToList in case 1095, so each row map
	 * holds the keys this adapter reads; the view ids are the row widgets in comments_list_item.
	 */
	private void setActivityReviewList(){
		reviewReplyListView = (UpPullReFlashListView) findViewById(R.id.reply_msg_list);
		reviewReplyListView.setInterface(this);
		allReviewItems = new ArrayList<HashMap<String,Object>>();	
		activityReviewReplyAdapter = new ActivityReviewListAdapter(this
				, mHandler
				, this.taskPool
				, allReviewItems
				, R.layout.comments_list_item
				, new String[] { "reader_id", "review_id", "nickname"
				, "face_image", "text_content", "image_content"
				,"voice_content", "voice_length", "location", "create_time", "praise_count", "activity_id"}		, new int[] { R.id.small_face
			        										, R.id.user_name
			        										, R.id.location
			        										, R.id.zan
			        										, R.id.zan_sum
			        										, R.id.ex_text
			        										, R.id.image_layout
															,R.id.image1
															,R.id.image2
															,R.id.image3
															,R.id.item_voice_layout
															,R.id.item_voice_display_voice_play
															,R.id.item_voice_display_voice_progressbar
															,R.id.item_voice_display_voice_time
															,R.id.time
															,R.id.huifu
															,R.id.delete_review});
		// The adapter gets the list as well as the handler and task pool it was constructed with.
		activityReviewReplyAdapter.setListView(reviewReplyListView);
		reviewReplyListView.setAdapter(activityReviewReplyAdapter);
		
	}
	
	/**
	 * Same setup for topics; keys include "topic_id" and "root_id" and must match the array used
	 * in case 1097.
	 */
	private void setTopicReviewList(){
		reviewReplyListView = (UpPullReFlashListView)findViewById(R.id.reply_msg_list);
		reviewReplyListView.setInterface(this);
		allReviewItems = new ArrayList<HashMap<String,Object>>();	
		topicReviewReplyAdapter = new TopicReviewListAdapter(this
				, mHandler
				, this.taskPool
				, allReviewItems
				, R.layout.comments_list_item
				, new String[] { "reader_id", "topic_id", "nickname"
				, "face_image", "text_content", "image_content"
				,"voice_content", "voice_length", "location", "create_time", "praise_count", "root_id"}		, new int[] { R.id.small_face
			        										, R.id.user_name
			        										, R.id.location
			        										, R.id.zan
			        										, R.id.zan_sum
			        										, R.id.ex_text
			        										, R.id.image_layout
															,R.id.image1
															,R.id.image2
															,R.id.image3
															,R.id.item_voice_layout
															,R.id.item_voice_display_voice_play
															,R.id.item_voice_display_voice_progressbar
															,R.id.item_voice_display_voice_time
															,R.id.time
															,R.id.huifu
															,R.id.delete_review});
		topicReviewReplyAdapter.setListView(reviewReplyListView);
		reviewReplyListView.setAdapter(topicReviewReplyAdapter);
	}
	
	/**
	 * Same setup for book reviews; keys include "is_private", "book_id" and "review_id" and must
	 * match the array used in case 1096.
	 */
	private void setBookReviewList(){
		reviewReplyListView = (UpPullReFlashListView)findViewById(R.id.reply_msg_list);
		reviewReplyListView.setInterface(this);
		allReviewItems = new ArrayList<HashMap<String,Object>>();	
		
		bookReviewReplyAdapter = new BookCommentListAdapter(this
				, mHandler
				, this.taskPool
				, allReviewItems
				, R.layout.comments_list_item
				, new String[] { "reader_id", "username", "nickname"
				, "face_image", "text_content", "image_content"
				,"voice_content", "voice_length", "location", "create_time", "praise_count", "is_private", "book_id", "review_id"}		, new int[] { R.id.small_face
			        										, R.id.user_name
			        										, R.id.location
			        										, R.id.zan
			        										, R.id.zan_sum
			        										, R.id.ex_text
			        										, R.id.image_layout
															,R.id.image1
															,R.id.image2
															,R.id.image3
															,R.id.item_voice_layout
															,R.id.item_voice_display_voice_play
															,R.id.item_voice_display_voice_progressbar
															,R.id.item_voice_display_voice_time
															,R.id.time
															,R.id.huifu
															,R.id.delete_review});
		
		bookReviewReplyAdapter.setListView(reviewReplyListView);
		reviewReplyListView.setAdapter(bookReviewReplyAdapter);
	}
	
	/**
	 * Nothing is reloaded on restart; the thread shown stays as first loaded.
	 */
	@Override
	protected void onRestart() {		
		super.onRestart();	
			
	}
	
	/**
	 * Releasing the player ends playback when the screen closes; the progress thread then hits
	 * IllegalStateException and stops.
	 */
	@Override
	protected void onDestroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		super.onDestroy();
	}
	
	/**
	 * Result arrives as task 1066; an exception while starting the request is only printed,
	 * leaving the bar empty.
	 */
	private void doactivityIntroduce(String activityID){
		HashMap<String, String> activityParams = new HashMap<String, String>();
		activityParams.put("activityId",activityID);
		try{
			this.doTaskAsync(
					1066
					,"http://www.bookclub.example:6001/activity/activityInfo"
					,activityParams);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Result arrives as task 1053 and is the only source of the group id and name used by the
	 * parent bar click.
	 */
	private void doTopicIntroduce(String topicID){
		HashMap<String, String> topicParams = new HashMap<String, String>();
		topicParams.put("topicId",topicID);
		try{
			this.doTaskAsync(
					1053
					,"http://www.bookclub.example:6001/topic/topicInfo"
					,topicParams);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Searches with type "5" and the book id as keyword, the same pair the parent bar click
	 * forwards to UiBookInfoComment; result arrives as task 1005.
	 */
	private void doBookIntroduce(String bookID){
		HashMap<String, String> bookParams = new HashMap<String, String>();
		bookParams.put("searchType", "5");
		bookParams.put("keyword", bookID);
		
		try{
			this.doTaskAsync(
					1005
					,"http://www.bookclub.example:6001/book/bookSearch"
					,bookParams);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Clearing the rows and scrolling to the top makes a repeat request replace the list instead
	 * of appending to it; both guards allow calls before the list is built.
	 */
	private void doActivityReplyListTask(String reviewId) {
		if (allReviewItems != null) {
			allReviewItems.clear();
		}
		
		if(reviewReplyListView != null){
			reviewReplyListView.setSelection(0);
		}
		
		HashMap<String, String> activityParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		
		activityParams.put("reviewId", reviewId);
		
		try {
			this.doTaskAsync(1095
					,"http://www.bookclub.example:6001/activity/activityReviewSearch"
					,activityParams);
			
			// Runs only if doTaskAsync did not throw.
			this.setLatestCommandMap(commandMap);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Same as the activity request, but for topic threads, answered as task 1097.
	 */
	private void doTopicReplyListTask(String reviewId) {
		if (allReviewItems != null) {
			allReviewItems.clear();
		}
		
		if(reviewReplyListView != null){
			reviewReplyListView.setSelection(0);
		}
		
		HashMap<String, String> topicParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		
		topicParams.put("reviewId", reviewId);
		
		try {
			this.doTaskAsync(1097
					,"http://www.bookclub.example:6001/topic/topicReviewSearch"
					,topicParams);
			
			this.setLatestCommandMap(commandMap);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Same as the activity request, but for book review threads, answered as task 1096.
	 */
	private void doBookReplyListTask(String reviewId) {
		if (allReviewItems != null) {
			allReviewItems.clear();
		}
		
		if(reviewReplyListView != null){
			reviewReplyListView.setSelection(0);
		}
		
		HashMap<String, String> bookParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		
		bookParams.put("reviewId", reviewId);
		
		try {
			this.doTaskAsync(1096
					,"http://www.bookclub.example:6001/bookReview/bookReviewSearch"
					,bookParams);
			
			this.setLatestCommandMap(commandMap);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Holds the empty map set by the last thread request, or null before any.
	 */
	public HashMap<String, Object> getLatestCommandMap() {
		return latestCommandMap;
	}
	
	public void setLatestCommandMap(HashMap<String, Object> latestCommandMap) {
		this.latestCommandMap = latestCommandMap;
	}

	/**
	 * A pull on the list only ends its loading indicator; no further request is sent.
	 */
	@Override
	public void onLoad() {
		reviewReplyListView.loadingComplete();
		
	}
	
	/**
	 * Handles every request started by this screen, picking the case by task id.
	 */
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {		
		super.onTaskComplete(taskId, message);
		
		// Stays empty for the info tasks, which fill no rows.
		ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();
		// Called for every task id, so the bar goes away as soon as either request returns.
		this.hideLoadBar(null);
		switch(taskId){

		case 1095:
		
			// Ends the list's loading state whether or not the request succeeded.
			reviewReplyListView.loadingComplete();
			String resultCode = message.getCode().trim();
			try {
				
				// "10000" is the success code; any other code shows the empty state instead of the
				// list.
				if (resultCode.equals("10000")) {
					activityReviewData = (ArrayList<Activityreview>)message.getResultList("Activityreview");
					int reviewSize = activityReviewData.size();
					// The last element is the original review and the others are its replies; a
					// result of four gives the header index 3 and three rows.
					originalActivityReview = activityReviewData.get(reviewSize-1);
					this.showActivityOriginalReview(originalActivityReview);					
					newItems = AppUtil.dataToList(activityReviewData , new String[] {"reader_id", "review_id", "nickname", "face_image", "text_content", "image_content","voice_content", "voice_length", "location", "create_time", "praise_count","activity_id"});										
					// Removes by index, dropping the entry at reviewSize-1 so that position is not
					// listed again as a row.
					newItems.remove(reviewSize-1);
					allReviewItems.addAll(newItems);	
					activityReviewReplyAdapter.notifyDataSetChanged();
					// A size of one means only the original came back, so the empty state replaces
					// the reply list while the header still shows.
					if(reviewSize <=1){
						line_lay_no_result.setVisibility(View.VISIBLE);	
						line_lay_msg_list.setVisibility(View.GONE);
					}									
				}else{
					line_lay_no_result.setVisibility(View.VISIBLE);					
					line_lay_msg_list.setVisibility(View.GONE);										
				}
				
			} catch (Exception e) {
				// An empty result makes get(-1) throw; it lands here and only prints, so neither
				// container changes.
				e.printStackTrace();
			}	
			
			break;		
		// Same split as the activity case: last element to the header, the rest to rows.
		case 1096:
			
			try{
				reviewReplyListView.loadingComplete();
				
				if (message.getCode().equals("10000")) {
					
					bookReviewData = (ArrayList<Bookreview>) message.getResultList("Bookreview");								
						int reviewSize = bookReviewData.size();
						originalBookReview = bookReviewData.get(reviewSize-1);
						// 显示书评信息		
						this.showBookOriginalReview(originalBookReview);						
						newItems = AppUtil.dataToList(bookReviewData , new String[] {"reader_id", "username", "nickname", "face_image", "text_content", "image_content", "voice_content", "voice_length", "location", "create_time", "praise_count", "is_private", "book_id", "review_id"});						
						newItems.remove(reviewSize-1);
						allReviewItems.addAll(newItems);							
						bookReviewReplyAdapter.notifyDataSetChanged();	
						if(reviewSize <=1){
							line_lay_no_result.setVisibility(View.VISIBLE);	
							line_lay_msg_list.setVisibility(View.GONE);
						}								
				}else{
					line_lay_no_result.setVisibility(View.VISIBLE);					
					line_lay_msg_list.setVisibility(View.GONE);	
				}
					
			}catch(Exception e){
				
				e.printStackTrace();
			}
												
			break;
			
		// Same split for topics; the code is trimmed before comparing, as in case 1095.
		case 1097:
			
			
			String resultCodeT = message.getCode().trim();
			
			reviewReplyListView.loadingComplete();
			
			try{
				
				if (resultCodeT.equals("10000")){
					
					topicReviewData = (ArrayList<Topic>) message.getResultList("Topic");
					
					int reviewSize = topicReviewData.size();
					originalTopicReview = topicReviewData.get(reviewSize -1);
					//显示话题信息
					this.showTopicOriginalReview(originalTopicReview);
					
					newItems = AppUtil.dataToList(topicReviewData, new String[]{"reader_id", "topic_id", "nickname", "face_image","text_content","image_content","voice_content","voice_length","location","create_time","praise_count","root_id"});					
					
					newItems.remove(reviewSize -1);
					allReviewItems.addAll(newItems);
					topicReviewReplyAdapter.notifyDataSetChanged();
					topicReviewReplyAdapter.setIsinGroup(true);
					
					if(reviewSize <= 1){
						line_lay_no_result.setVisibility(View.VISIBLE);
						line_lay_msg_list.setVisibility(View.GONE);
					}
					
					
				}else{
					line_lay_no_result.setVisibility(View.VISIBLE);					
					line_lay_msg_list.setVisibility(View.GONE);
				}
			
			}catch(Exception e){
				e.printStackTrace();
			}
			
			break;
			
		// On a non-success code the server's message is shown as a toast.
		case 1066:
			try {
				
				if (message.getCode().equals("10000")) {
					Activity activity = new Activity();
					activity = (Activity) message.getResult("Activity");
					showActivityInfo(activity);
					
				} else {
					this.toast(message.getMessage());
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			break;
			
		// A non-success code leaves the bar untouched; a null topic is handled by showTopicInfo.
		case 1053:
			String resultCodeX = message.getCode().trim();
			try {
				
				if (resultCodeX.equals("10000")) {
					Topic topic = (Topic) message.getResult("Topic");
					showTopicInfo(topic);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Success fills the bar and bookName; failures are only logged.
		case 1005:
			try{
				if (message.getCode().trim().equals("10000")) {
					Book book = (Book) message.getResult("Book");
					this.showBookInfo(book);						
				}
	
			}catch(Exception e){
				Log.e("xyz UibookInfo ","get detail info exception happened!!!!!");
				e.printStackTrace();
				
			}
		break;
			
		default:
			break;
		}
	}
	
	/**
	 * Fills the parent bar with the activity title and its small cover image.
	 */
	private void showActivityInfo(Activity activity ){
		
		tv_base_info.setText(activity.getTitle());
	
		String url = "http://www.bookclub.example:6002/images/small/activity_image/" + activity.getImage();
		loadImage(url,"headimage");
		
	}
	
	/**
	 * Null until task 1005 succeeds; the parent bar click forwards it as "bookname".
	 */
	private String bookName;
	
	/**
	 * A null topic shows a notice instead of a title and leaves group_id and group_name null.
	 */
	private void showTopicInfo(Topic topic){
		if(topic == null){
			tv_base_info.setText("此话题已不存在！！");
			img_base_info.setVisibility(View.GONE);
			return;
		}
		
		group_id = topic.getGroup_id();
		group_name = topic.getGroup_name();
		
		// Topics show no image, so the bar image is hidden in both paths.
		tv_base_info.setText("#" +topic.getTitle() +"#");
		img_base_info.setVisibility(View.GONE);
	}
	
	/**
	 * Sets both the visible book name and the field the parent bar click forwards.
	 */
	private void showBookInfo(Book book){
		tv_base_info.setText(book.getBook_name());		
		bookName = book.getBook_name();
		loadImage("http://www.bookclub.example:6002/images/small/book_cover/" + book.getCover_image(),"headimage");
	}
	
	/* 加载图片 */
	public void loadImage(
			final int id
			, final String url
			, final String type) {
		// 把加载图片的任务加到线程池
				this.taskPool.addTask(0, new BaseTask() {
				// Filled inside onComplete and handed to the handler in the message.
				Bitmap bitmap = null;
				@Override
				public void onComplete() {
					// Reads the bitmap through AppCache, then posts it with type, id plus URL and
					// URL to the handler.
					bitmap = AppCache.getCachedImage( UiRecentMsgDetail.this
													, url);
					// The data string is id joined to url, e.g. 10000 and "x.jpg" give
					// "10000x.jpg", matching the tag set on the target view.
					UiRecentMsgDetail.this.sendMessage(
							5
							,type
							,id + url
							,url
							, bitmap);			
				}
			}, 0);
	}
	
	/**
	 * Packs type, data and url into the bundle and the bitmap into obj, then hands it to mHandler
	 * so the view update happens on that handler's thread.
	 */
	public void sendMessage(int what
			, String type
			, String data
			, String url
			, Bitmap bm) {
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putString("data", data);
		b.putString("type", type);
		Message m = new Message();
		m.what = what;
		m.setData(b);
		m.obj = bm;
		mHandler.sendMessage(m);
	}
	
	/**
	 * Applies loaded bitmaps to views; the fields only hold values from the message being handled.
	 */
	private class ReplyMsgDetailHandler extends BaseHandler{
		
		private String type;
		
		private CircleImageView face_image = null;
		private ImageView image = null;
		private String faceurl;
		private String facetag;
		private String aimageurl;
		private String imagetag;
		private String imageurl;
		
		public ReplyMsgDetailHandler(BaseUi ui) {
			super(ui);
		
		}
		
		@Override
		public void handleMessage(Message msg){
			
			super.handleMessage(msg);
			
			try{
				switch (msg.what) {
				
				// The only message code this handler acts on, the one loadImage posts.
				case 5:
					
					type = msg.getData().getString("type");
					
					// The parent bar image is set directly, without a tag lookup.
					if(type != null && type.equals("headimage")){		
						aimageurl = msg.getData().getString("data");
						if(aimageurl != null)
						{
							img_base_info.setImageBitmap((Bitmap)msg.obj);
						}
					}
					
					// The avatar is found by its tag anywhere in the list, header included; if no
					// view has that tag, or the bitmap is null, nothing changes.
					if(type != null && type.equals("faceimage")){
						faceurl = msg.getData().getString("url");
						facetag = msg.getData().getString("data");
						if(faceurl != null || facetag != null)
						{
							face_image = (CircleImageView)reviewReplyListView.findViewWithTag(facetag);
							Bitmap images = null;
							if( face_image != null )
							{
								images = (Bitmap)msg.obj;
							}
							if( images != null )
							{
								face_image.setImageBitmap(images);
							}
						}
					}	
					
					// Thumbnails follow the same lookup by tag as avatars, so each bitmap lands
					// only in the view tagged with its id and URL.
					if(type != null && type.equals("image")){
						imageurl = msg.getData().getString("url");
						imagetag = msg.getData().getString("data");
						if(imageurl != null || imagetag != null){
							Bitmap images = null;
							image = (ImageView)reviewReplyListView.findViewWithTag(imagetag);
							if( image != null )
							{
								images = (Bitmap)msg.obj;
							}
							
							if( images != null )
							{
								image.setImageBitmap(images);
							}
						}
					}				
				}							
				
			}catch(Exception e){
				e.printStackTrace();
				// Any error while applying a bitmap is shown to the user as a toast.
				this.ui.toast(e.getMessage());
			}
		}
	}
	
	/*
	 * 批量显示图片的监听类
	 */
	public class SmallImgClickListener implements View.OnClickListener{
		/**
		 * Full-size base path and file names from the review's image list, passed to UiImage
		 * unchanged.
		 */
		String bigImageUrl = null;
		String imageFile[] = null;
		
		SmallImgClickListener(String imgUrl, String imgFile[]){
			bigImageUrl = imgUrl;
			imageFile = imgFile;
		}
		
		@Override
		public void onClick(View v) {
			// The tapped thumbnail's id picks the start index: image1 is 0, image2 is 1, image3 is
			// 2.
			switch(v.getId()){
			case R.id.image1:
				GotoUiImage(imageFile, 0, bigImageUrl);
				break;
			case R.id.image2:
				GotoUiImage(imageFile, 1, bigImageUrl);
				break;
			case R.id.image3:
				GotoUiImage(imageFile, 2, bigImageUrl);
				break;
			default:
					break;
			}
		}
		
	}
	
	/*
	 * 批量显示图片
	 */
	private void GotoUiImage(String[] image, int mpage, String url)
	{
		// UiImage receives the file names, the start index and the full-size base path under these
		// keys.
		Bundle param = new Bundle();
		param.putStringArray("images", image);
		param.putInt("image_position", mpage);
		param.putString("url", url);
		setNeedRefresh(false);
		overlay(UiImage.class, param);
	}	
	
	/* 语音播放启动监听 */
	private class StartClickListener implements View.OnClickListener
	{	
		/**
		 * Clip length in seconds, used as the progress bar maximum so progress in seconds fills it
		 * exactly.
		 */
		private int voicetime;
		private String url;
		StartClickListener(String voiceurl, int time)
		{
			voicetime = time;
			url = voiceurl;
		}
		
		@Override
		public void onClick(View v) 
		{
			// 第一次播放
			if(mPlayState == false){
				// Frees any earlier player before building a new one for this clip.
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				mMediaPlayer = new MediaPlayer();
				try {
					// If this throws, the catch blocks only print, mPlayState stays false and the
					// button keeps its play image.
					mMediaPlayer.setDataSource(url);
					// The source is readied off the UI thread; playback starts once it is prepared,
					// unless stop was tapped meanwhile.
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							if (!mPlayState) {
								return;
							}
							mMediaPlayer.start();
							
							// Polls while playing and converts milliseconds to seconds for the
							// bar, so 2500 ms shows as 2.
							new Thread(new Runnable() {
								public void run() {
									VoiceProgressBar.setMax(voicetime); 
									mPlayCurrentPosition = 0;
									try {
										while (mMediaPlayer.isPlaying()) {
											mPlayCurrentPosition = mMediaPlayer.getCurrentPosition() / 1000;                                                                         
											VoiceProgressBar.setProgress(mPlayCurrentPosition);
										}
									} catch (IllegalStateException e) {
										// released when the screen closed
									}
								}
							}).start(); 
						}
					});
					// Returns at once; mPlayState is set true right after, so onPrepared starts
					// playback unless stop was tapped first.
					mMediaPlayer.prepareAsync();
					// 更改状态
					mPlayState = true;
					VoicePlay.setImageResource(R.drawable.player_btn_stop);
					// 监听播放完毕后操作
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
					{
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Completion resets the flag, button image and progress, so the next
							// tap starts afresh with a new player.
							mMediaPlayer.stop();
							// 更改状态
							mPlayState = false;
							VoicePlay.setImageResource(R.drawable.player_btn_play);
							// 进度条显示为0
							mPlayCurrentPosition = 0;
							VoiceProgressBar.setProgress(mPlayCurrentPosition);
						}
					});
					
				} catch (IllegalArgumentException e) {
					// Any of these failures is only printed, leaving the flag false.
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
			else
			{
				// 判断在播放话题语音
				if (mMediaPlayer != null) 
				{
					// 判断准备资源完成
					if (mMediaPlayer.isPlaying()) 
					{
						// Clearing the flag before stopping also ends this state for the next tap,
						// which then builds a new player.
						mPlayState = false;
						// 真正正在停止播放
						mMediaPlayer.stop();
						// 更改状态
						VoicePlay.setImageResource(R.drawable.player_btn_play);
						// 进度条显示为0
						mPlayCurrentPosition = 0;
						VoiceProgressBar.setProgress(mPlayCurrentPosition);
					} 
					else 
					{
						// Still preparing: only the flag and UI are reset, and onPrepared then
						// returns without starting.
						mPlayState = false;
						// 准备还在缓冲中
						// 更改状态
						VoicePlay.setImageResource(R.drawable.player_btn_play);
						// 进度条显示为0
						mPlayCurrentPosition = 0;
						VoiceProgressBar.setProgress(mPlayCurrentPosition);
					}
				}
			}
		}
	}
	
	
	/**
	 * 设置 使用者 标题操作区 监听类
	 */
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// The back icon and the title both close this screen.
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:				
				UiRecentMsgDetail.this.finish();
				break;
			default:

				break;
			}

		}
	}
	
}

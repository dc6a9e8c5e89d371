/*
 * Shows one discussion topic above its paged comment list, and lets a signed-in reader like,
 * bookmark, comment on or share it. onCreate reads groupId, groupName and topicId from the intent
 * extras, builds the list and its header view, then sends async requests, each tagged with a
 * numeric task id. onTaskComplete switches on that same id to fill the header, append comment
 * pages, and change the like, bookmark and membership state. Downloaded pictures come back through
 * TopicReviewListHandler, which finds the target view by a tag equal to the image key. The fields
 * isIn, isCollect, praise and latestCommandMap carry state between requests, clicks and replies.
 */
package com.norvodor.shuyou.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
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
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.Topic;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.util.DensityUtil;
import com.norvodor.shuyou.util.ImageUtil;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.UpPullReFlashListView;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements IReflashListener so that a pull-up on reviewListView calls onLoad, which requests the
 * next page of comments.
 */
public class UiTopicReview extends BaseUi implements UpPullReFlashListView.IReflashListener {

	private String groupId;
	private String groupName;
	private LinearLayout group_lay;
	private BaseHandler mHandler;
	private TextView tv_group_name;
	/**
	 * Sent with every topic, like, bookmark and comment-page request, and appended to shareUrl
	 * when sharing.
	 */
	private String topicId;
	/**
	 * Starts as the signed-in reader's id, but the 1053 reply overwrites it with the topic
	 * author's id, which the reply screen and profile clicks then use.
	 */
	private String readerId;
	private String topicTitle;
	/**
	 * Backing list shared with reviewAdapter; doTopicReviewListTask clears it and each successful
	 * 1049 reply appends one page of row maps.
	 */
	private ArrayList<HashMap<String, Object>> allReviewItems;

	// 头部控件
	private CircleImageView face;
	private TextView nickname;
	private TextView CreateTime;
	private TextView text_content;
	private TextView topic_title;
	private TextView location;
	private LinearLayout image_layout;
	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	private ImageView topic_collect_image;
	private LinearLayout topic_collect;
	private LinearLayout zan;
	private TextView praise_count;
	private ImageView img_head_ico;// 头部条左侧图标
	private ImageView img_head_link_1;// 头部条右侧图标1
	private ImageView img_head_link_2;// 头部条右侧图标2
	private TextView tv_head_title;
	private TextView topic_info_collect;
	// 定制listview的每个数据条目组件
	private TopicReviewListAdapter reviewAdapter;
	private UpPullReFlashListView reviewListView;
	private View header;// 帖子的头文件
	/**
	 * Holds the last requested page number, as a String under the key "params"; it stays null
	 * until the first list request is sent, and onLoad does nothing while it is null.
	 */
	private HashMap<String, Object> latestCommandMap = null;
	ArrayList<Topic> topicReviewList;

	/**
	 * Base path handed to UiImage with the picture names when a header picture is tapped; the
	 * header thumbnails load from a different base.
	 */
	private String url = "http://www.bookapp.example:6002/images/big/topic_image/";
	/**
	 * Set only by the 1028 reply; the comment and like actions refuse to act while it is false.
	 */
	private boolean isIn = false;
	/**
	 * Set by the 1079, 1074 and 1075 replies; it decides whether a bookmark tap sends the add or
	 * the delete request.
	 */
	private boolean isCollect = false;

	/**
	 * Like count parsed from the 1053 reply, then raised by one locally on each successful 1054
	 * reply instead of reloading the topic.
	 */
	private int praise;

	/**
	 * These static share objects are recreated on every onCreate, so all open instances share the
	 * most recent ones.
	 */
	public static Tencent tencent;
	public static QQAuth mQQAuth;
	public static QQShare mQQShare = null; // 分享
	private IWeiboShareAPI mWeiboShareAPI = null;
	private IWXAPI wxApi;

	/**
	 * Body text passed to the share popup; it stays null until a 1053 reply succeeds, as does
	 * topicTitle.
	 */
	private String topicinfo;// 帖子内容
	/**
	 * topicId is appended to this to form the shared link.
	 */
	private String shareUrl = "http://www.bookapp.example:6002/shanghui_web/share_pages/topic_share.php?topicId=";
	/**
	 * One fixed picture passed to the share popup, whatever images the topic itself has.
	 */
	private String imageurl = "http://www.bookapp.example:6002/images/small/topic_image/topic.png";
	private View mainView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// QQ分享初始化
		tencent = Tencent.createInstance(UiLogin.mAppid, this);
		mQQAuth = QQAuth.createInstance(UiLogin.mAppid, this);
		setContentView(R.layout.topic_review);
		mQQShare = new QQShare(this, mQQAuth.getQQToken());

		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,
				"YOUR_WEIBO_APP_KEY");
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

		mainView = findViewById(R.id.main_ui);

		// The handler must exist before setTopicReviewList runs, because the adapter receives
		// mHandler when it is built.
		mHandler = new TopicReviewListHandler(this);
		setHandler(mHandler);

		// The extras must be present and groupName must not be null, since initHeadview and the
		// 1049 reply call equals on it.
		Bundle param = this.getIntent().getExtras();
		this.groupId = param.getString("groupId");
		this.groupName = param.getString("groupName");
		this.topicId = param.getString("topicId");
		// 判断是否在组中
		if (BaseAuth.isLogin()) {
			doIsInGroupTask();
		}
		if (BaseAuth.isLogin()) {
			this.readerId = ReaderInfo.getInstance().getReader_id();
		}

		initHeadView();// 初始化头部标题栏

		// Must run before setHead, which adds the header view to reviewListView; calling them the
		// other way round would hit a null list.
		setTopicReviewList();/* 设置帖子评论listView列表 */

		// The loading bar is hidden by the 1053 and 1049 replies.
		showLoadBar("努力加载");
		/* 发获取帖子信息请求 */
		doTopicInfoTask();
		/* 发获取是否收藏了帖子 */
		doTopicCollectTask();
		// 生成帖子头文件
		setHead();
		// Binds the header widgets and their click handlers; the 1053 and 1079 replies later write
		// into the fields bound here.
		initHeadview();

		/* 发帖子评论listView请求 */
		doTopicReviewListTask();
	}

	/**
	 * Sizes both right-hand bar icons to 24dp and sets the comment and share images. All four bar
	 * views share one MyClickListener, which dispatches on the view id.
	 */
	private void initHeadView() {

		MyClickListener clickListener = new MyClickListener();

		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);

		img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
		img_head_link_1.setOnClickListener(clickListener);
		ViewGroup.LayoutParams para;
		para = img_head_link_1.getLayoutParams();
		para.width = DensityUtil.dip2px(this, 24);// 单位dp
		para.height = DensityUtil.dip2px(this, 24);// 单位dp
		img_head_link_1.setLayoutParams(para);
		img_head_link_1.setImageResource(R.drawable.ico_pl_norm);

		img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
		img_head_link_2.setOnClickListener(clickListener);
		img_head_link_2.setImageResource(R.drawable.ico_share_norm);
		para = img_head_link_2.getLayoutParams();
		para.width = DensityUtil.dip2px(this, 24);// 单位dp
		para.height = DensityUtil.dip2px(this, 24);// 单位dp
		img_head_link_2.setLayoutParams(para);

		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);

	}

	/**
	 * 设置title
	 * 
	 * @param title
	 */
	private void setHeadTitle(String title) {
		this.tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		this.tv_head_title.setText(title);
	}

	@Override
	protected void onRestart() {
		// 判断是否在组中
		if (BaseAuth.isLogin()) {
			doIsInGroupTask();
		}
		// 重新刷新列表
		if (isNeedRefresh()) {
			doTopicReviewListTask();
		}
		super.onRestart();
	}

	/**
	 * 发送是否在组请求
	 */
	private void doIsInGroupTask() {
		HashMap<String, String> groupParams = new HashMap<String, String>();
		groupParams.put("groupId", this.groupId);
		// 发送请求
		try {
			this.doTaskAsync(1028,
					"http://www.bookapp.example:6001/group/isInGroup", groupParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送是否收藏帖子请求
	 */
	private void doTopicCollectTask() {
		HashMap<String, String> groupParams = new HashMap<String, String>();
		groupParams.put("topicId", this.topicId);
		// 发送请求
		try {
			this.doTaskAsync(1079,
					"http://www.bookapp.example:6001/topic/topicIsCollect", groupParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取帖子信息请求
	 */
	private void doTopicInfoTask() {
		HashMap<String, String> groupParams = new HashMap<String, String>();
		groupParams.put("topicId", this.topicId);
		// 发送请求
		try {
			this.doTaskAsync(1053, "http://www.bookapp.example:6001/topic/topicInfo",
					groupParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 生成帖子头文件并加入listView
	 */
	private void setHead() {
		this.header = this.getLayoutInflater().inflate(
				R.layout.topic_info, null);
		reviewListView.addHeaderView(header);
	}

	/**
	 * 初始化帖子头文件标题栏
	 */
	private void initHeadview() {

		group_lay = (LinearLayout) findViewById(R.id.group_name_lay);
		if (groupName.equals("from MSG")) {
			group_lay.setVisibility(View.GONE);
			this.setHeadTitle("消息详情");
		}
		tv_group_name = (TextView) findViewById(R.id.group_name);
		tv_group_name.setText("来自:" + groupName);
		topic_title = (TextView) findViewById(R.id.topic_info_title);
		face = (CircleImageView) findViewById(R.id.topic_info_face);
		nickname = (TextView) findViewById(R.id.topic_info_username);
		CreateTime = (TextView) findViewById(R.id.topic_info_time);
		zan = (LinearLayout) findViewById(R.id.topic_info_zan);
		praise_count = (TextView) findViewById(R.id.topic_info_zansum);
		topic_collect = (LinearLayout) findViewById(R.id.topic_collect);
		topic_collect_image = (ImageView) findViewById(R.id.topic_collect_image);
		topic_info_collect = (TextView) findViewById(R.id.topic_info_collect);
		text_content = (TextView) findViewById(R.id.topic_info_text);
		image_layout = (LinearLayout) findViewById(R.id.topic_image_lay);
		image1 = (ImageView) findViewById(R.id.topic_image1);
		image2 = (ImageView) findViewById(R.id.topic_image2);
		image3 = (ImageView) findViewById(R.id.topic_image3);
		location = (TextView) findViewById(R.id.topic_location);

		group_lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle param = new Bundle();
				param.putString("GroupId", groupId);
				param.putString("groupName", groupName);
				overlay(UiGroupTopic.class, param);

			}
		});

		/* 点赞操作 */
		zan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (BaseAuth.isLogin()) {
					// 判断是否在组中
					doIsInGroupTask();
					if (isIn) {
						HashMap<String, String> urlParams = new HashMap<String, String>();
						urlParams.put("topicId", topicId);
						try {
							doTaskAsync(1054, "http://www.bookapp.example:6001/topic/topicPraise",
									urlParams);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						toast("您还不在此小组内，请先加入哦~");
					}
				} else {
					toast("您还没有登录，请先登录！");
					UiTopicReview.this.overlay(UiLogin.class);
				}

			}
		});

		// isCollect picks the request: delete (1075) when it is true, add (1074) otherwise, both
		// with type "3" and the topic id; only a 10000 reply changes isCollect and the icon.
		topic_collect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (BaseAuth.isLogin()) {
					if (isCollect) {
						HashMap<String, String> delParams = new HashMap<String, String>();
						delParams.put("type", "3");
						delParams.put("itemId", topicId);
						try {
							doTaskAsync(1075,
									"http://www.bookapp.example:6001/favorites/favoritesDel", delParams);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						HashMap<String, String> addParams = new HashMap<String, String>();
						addParams.put("type", "3");
						addParams.put("itemId", topicId);
						try {
							doTaskAsync(1074, "http://www.bookapp.example:6001/favorites/favoritesAdd",
									addParams);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					toast("您还没有登录，请先登录！");
					UiTopicReview.this.overlay(UiLogin.class);
				}

			}
		});

	}

	/**
	 * 设置帖子评论listView
	 */
	private void setTopicReviewList() {

		reviewListView = (UpPullReFlashListView) findViewById(R.id.topic_review_list);
		reviewListView.setInterface(this);

		allReviewItems = new ArrayList<HashMap<String, Object>>();
		// 为listview设置适配器
		reviewAdapter = new TopicReviewListAdapter(this, mHandler, taskPool,
				allReviewItems, R.layout.comments_list_item, // 自定义ListView数据item布局
				new String[] { "reader_id", "topic_id", "nickname",
						"face_image", "text_content", "image_content",
						"voice_content", "voice_length", "location",
						"create_time", "praise_count", "root_id" }, // 数据库命名
				new int[] { R.id.small_face, R.id.user_name, R.id.location,
						R.id.zan, R.id.zan_sum, R.id.ex_text,
						R.id.image_layout, R.id.image1, R.id.image2,
						R.id.image3, R.id.item_voice_layout,
						R.id.item_voice_display_voice_play,
						R.id.item_voice_display_voice_progressbar,
						R.id.item_voice_display_voice_time, R.id.time,
						R.id.huifu, R.id.delete_review }

		);
		reviewAdapter.setListView(this.reviewListView);
		reviewListView.setAdapter(reviewAdapter);
	}

	/**
	 * 获取帖子评论列表请求
	 */
	private void doTopicReviewListTask() {

		int pageId = 1;
		if (allReviewItems != null) {
			allReviewItems.clear();
		}
		if (reviewListView != null) {
			reviewListView.setSelection(0);
		}
		HashMap<String, String> topicParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		topicParams.put("topicId", this.topicId);
		topicParams.put("pageId", Integer.toString(pageId));
		try {
			doTaskAsync(1049, "http://www.bookapp.example:6001/topic/topicReplyList",
					topicParams);
			commandMap.put("params", Integer.toString(pageId));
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
	/** 监听listview的上拉加载 */
	public void onLoad() {

		// If latestCommandMap still holds "1", this requests page 2 and stores "2"; the next
		// pull-up then asks for page 3.
		HashMap<String, Object> commandMap = getLatestCommandMap();
		if (commandMap != null) {
			// 从map中取出请求参数中的page值
			String page = (String) commandMap.get("params");
			// 求出该页的下一页，即变量pageID页的评论
			int pageID = Integer.parseInt(page) + 1;
			HashMap<String, String> urlParamsall = new HashMap<String, String>();
			urlParamsall.put("topicId", this.topicId);
			urlParamsall.put("pageId", Integer.toString(pageID));

			try {
				doTaskAsync(1049, "http://www.bookapp.example:6001/topic/topicReplyList",
						urlParamsall);

				// The same map object is changed in place, and the page advances as soon as the
				// request is sent; a reply other than 10000 marks the list as fully loaded.
				commandMap.put("params", Integer.toString(pageID));
				setLatestCommandMap(commandMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" string into a relative label. If the year differs, the string
	 * is returned unchanged. If the day differs within the same year, the year is dropped. On the
	 * same day, the label is the hour difference, or the minute difference if the hour matches.
	 * Input shorter than 16 characters, or with non-numeric fields, throws.
	 */
	private String TimeToCreate(String createtime) {
		/* 与当前时间相比较，分钟或者小时或者日期 */
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		// 获取当前时间
		String curtime = formatter.format(curDate);
		String cur_year = curtime.substring(0, 4);
		// Characters 5 to 10 are "MM-dd", so this compares the month and the day together.
		String cur_month = curtime.substring(5, 10);
		int cur_hour = Integer.parseInt(curtime.substring(11, 13));
		int cur_minute = Integer.parseInt(curtime.substring(14, 16));

		String create_year = createtime.substring(0, 4);
		String create_month = createtime.substring(5, 10);
		int create_hour = Integer.parseInt(createtime.substring(11, 13));
		int create_minute = Integer.parseInt(createtime.substring(14, 16));

		if (cur_year.equals(create_year)) {
			if (!cur_month.equals(create_month)) {
				// Within the same year but on another day, it drops the year, leaving "MM-dd
				// HH:mm:ss".
				createtime = createtime.substring(5);
			} else {
				// On the same day, if created at 09:10 and it is now 12:05, the hours differ by 3,
				// so the label is "3小时前".
				if (cur_hour - create_hour != 0) {
					if (cur_hour - create_hour > 24) {
						createtime = createtime.substring(11);
					} else {
						createtime = (cur_hour - create_hour) + "小时前";
					}
				} else {
					// In the same hour, a post from 12:15 read at 12:40 gives "25分钟前"; in the same
					// minute, it falls through to "1分钟前".
					if (cur_minute - create_minute != 0) {
						createtime = (cur_minute - create_minute) + "分钟前";
					} else {
						createtime = "1" + "分钟前";
					}
				}
			}
		}

		return createtime;
	}

	/**
	 * Passes every image name and the tapped index to UiImage, and clears the refresh flag so that
	 * returning does not reload the comments.
	 */
	private void GotoUiImage(String[] image, int mpage, String url) {
		Bundle param = new Bundle();
		param.putStringArray("images", image);
		param.putInt("image_position", mpage);
		param.putString("url", url);
		setNeedRefresh(false);
		overlay(UiImage.class, param);
	}

	/** 请求结束的后续操作 */
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		String resultCode;
		ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();
		switch (taskId) {
		/* 是否在组内 */
		case 1028:
			resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				this.isIn = true;
				// The adapter keeps its own copy of the membership flag so that each row can gate
				// its own actions.
				reviewAdapter.setIsinGroup(true);
			} else {
				this.isIn = false;
				reviewAdapter.setIsinGroup(false);
			}
			break;

		/* 获取帖子信息 */
		case 1053:
			hideLoadBar(null);
			resultCode = message.getCode().trim();
			try {
				if (resultCode.equals("10000")) {
					Topic topic = (Topic) message.getResult("Topic");// 获取解析的数据
					topicTitle = topic.getTitle();
					topicinfo = topic.getText_content();
					topic_title.setText(topic.getTitle());
					setHeadTitle(topicTitle);
					String faceu = topic.getFace_image();
					// The server sends the literal text "null" when there is no face; otherwise
					// loadImage with type "face_image" fetches it, and the handler puts the bitmap
					// on face.
					if (faceu.equals("null")) {
						face.setImageDrawable(getResources().getDrawable(
								R.drawable.default_touxiang));
					} else {
						String faceurl = "http://www.bookapp.example:6002/images/small/reader_face/"
								+ faceu;
						loadImage(faceurl, "face_image");
					}
					nickname.setText(topic.getNickname());
					CreateTime.setText(TimeToCreate(topic.getCreate_time()));
					// praise must parse as an int; if it does not, the exception skips the rest of
					// the header and is only printed.
					praise = Integer.parseInt(topic.getPraise_count());
					praise_count.setText("赞"
							+ "(" + topic.getPraise_count() + ")");
					if (!(topic.getText_content()).equals("")) {
						text_content.setVisibility(View.VISIBLE);
						// The body is rendered with Html.fromHtml, so markup in the text shows as
						// formatting; an empty body hides the view.
						text_content.setText(Html.fromHtml(topic
								.getText_content()));
					} else {
						text_content.setVisibility(View.GONE);
					}
					String images = topic.getImage_content();
					if ("null".equals(images)) {
						image_layout.setVisibility(View.GONE);
					} else {
						// Splits the image names on ";", so "a.jpg;b.jpg" gives two names: image1
						// and image2 show and image3 hides. Each view is tagged with its thumbnail
						// URL, which the handler later uses to find it. Counts other than 1 to 3
						// leave the three views as they were.
						final String[] image = TextUtils
								.split(images, ";");
						image_layout.setVisibility(View.VISIBLE);
						int i = image.length;
						if (i == 1) {
							final String imageurl = "http://www.bookapp.example:6002/images/small/topic_image/"
									+ image[0];
							image1.setVisibility(View.VISIBLE);
							image2.setVisibility(View.GONE);
							image3.setVisibility(View.GONE);
							image1.setTag(imageurl);
							loadImage(imageurl, "info_image");
							image1.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// A tap passes the whole name array plus this view's index, so
									// the viewer can page through every picture.
									GotoUiImage(image, 0, url);
								}
							});
						}
						if (i == 2) {
							final String imageurl1 = "http://www.bookapp.example:6002/images/small/topic_image/"
									+ image[0];
							final String imageurl2 = "http://www.bookapp.example:6002/images/small/topic_image/"
									+ image[1];
							image1.setVisibility(View.VISIBLE);
							image2.setVisibility(View.VISIBLE);
							image3.setVisibility(View.GONE);
							image1.setTag(imageurl1);
							image2.setTag(imageurl2);
							loadImage(imageurl1, "info_image");
							loadImage(imageurl2, "info_image");
							image1.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									GotoUiImage(image, 0, url);
								}
							});
							image2.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									GotoUiImage(image, 1, url);
								}
							});
						}
						if (i == 3) {
							final String imageurl1 = "http://www.bookapp.example:6002/images/small/topic_image/"
									+ image[0];
							final String imageurl2 = "http://www.bookapp.example:6002/images/small/topic_image/"
									+ image[1];
							final String imageurl3 = "http://www.bookapp.example:6002/images/small/topic_image/"
									+ image[2];
							image1.setVisibility(View.VISIBLE);
							image2.setVisibility(View.VISIBLE);
							image3.setVisibility(View.VISIBLE);
							image1.setTag(imageurl1);
							image2.setTag(imageurl2);
							image3.setTag(imageurl3);
							loadImage(imageurl1, "info_image");
							loadImage(imageurl2, "info_image");
							loadImage(imageurl3, "info_image");
							image1.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									GotoUiImage(image, 0, url);
								}
							});
							image2.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									GotoUiImage(image, 1, url);
								}
							});
							image3.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									GotoUiImage(image, 2, url);
								}
							});
						}
					}
					// From here on, readerId is the author; both the avatar and the nickname open
					// that reader's profile.
					readerId = topic.getReader_id();
					/* 点击头像，看个人信息 */
					ReaderInfoClickListerner readerClick = new ReaderInfoClickListerner(
							readerId);
					face.setOnClickListener(readerClick);
					nickname.setOnClickListener(readerClick);
					String loca = topic.getLocation();
					// The location is hidden when it is missing ("null") or empty.
					if (!loca.equals("null") && !loca.equals("")) {
						location.setVisibility(View.VISIBLE);
						location.setText(topic.getLocation());
					} else {
						location.setVisibility(View.GONE);
					}
				} else {
					// On a failed topic lookup, it shows the no-result view and hides the main
					// content together with the comment and share icons.
					findViewById(R.id.linelayout_no_result).setVisibility(
							View.VISIBLE);
					mainView.setVisibility(View.GONE);
					img_head_link_1.setVisibility(View.GONE);
					img_head_link_2.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		/* 获取帖子评论列表 */
		case 1049:
			hideLoadBar(null);
			// Called whatever the result, so the list leaves its loading state even when the page
			// request fails.
			reviewListView.loadingComplete();
			resultCode = message.getCode().trim();
			try {
				if (resultCode.equals("10000")) {
					topicReviewList = (ArrayList<Topic>) message
							.getResultList("Topic");// 获取解析的数据
					newItems = AppUtil
							.dataToList(topicReviewList, new String[] {
									"reader_id", "topic_id", "nickname",
									"face_image", "text_content",
									"image_content", "voice_content",
									"voice_length", "location", "create_time",
									"praise_count", "root_id" });
					allReviewItems.addAll(newItems);
					// Opened from a message, the rows allow their actions whatever the membership
					// reply said.
					if (groupName.equals("from MSG")) {
						reviewAdapter.setIsinGroup(true);
					}
					reviewAdapter.notifyDataSetChanged();
				} else {
					// Any code other than 10000, including an empty final page, marks all data as
					// loaded.
					reviewListView.allDataLoadingComplete();// 最后一条记录加载完成
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		/* 删除评论 */
		case 1051:
			try {
				resultCode = message.getCode();
				if (resultCode.equals("10000")) {
					// Removes the row at the position the adapter recorded when its delete was
					// started.
					reviewAdapter.removeItem(reviewAdapter.getDelPosition());
					toast("删除成功！");
				} else {
					this.toast(message.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		/* 评论列表点赞 */
		case 1050:
			try {
				resultCode = message.getCode();
				if (resultCode.equals("10000")) {
					// Reuses the adapter's recorded position: a praise_count of "4" becomes "5" in
					// the row map, and updateView redraws only that row.
					int position = reviewAdapter.getDelPosition();
					HashMap<String, Object> map = (HashMap<String, Object>) reviewAdapter
							.getItem(position);
					map.put("praise_count",
							Integer.toString(Integer.parseInt((String) map
									.get("praise_count")) + 1));
					reviewAdapter.updateView(position);
				} else if (resultCode.equals("13001")) {
					this.toast("您已经赞过，不能再赞哦~");
				} else {
					this.toast(message.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		/* 帖子点赞 */
		case 1054:
			try {
				resultCode = message.getCode();
				if (resultCode.equals("10000")) {
					// Adds one to the local count instead of fetching the topic again.
					praise++;
					praise_count.setText("赞" + "("
							+ praise + ")");
				} else if (resultCode.equals("13001")) {
					this.toast("您已经赞过，不能再赞哦~");
				} else {
					this.toast(message.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		/* 是否加入收藏 */
		case 1079:
			resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				this.isCollect = true;
				topic_collect_image.setImageDrawable(UiTopicReview.this
						.getResources().getDrawable(R.drawable.ico_collect_press));
				topic_info_collect.setText("取消");
			} else {
				topic_collect_image.setImageDrawable(UiTopicReview.this
						.getResources().getDrawable(R.drawable.ico_collect_norm));
				this.isCollect = false;
				topic_info_collect.setText("收藏");
			}
			break;

		/* 主题点击收藏 */
		case 1074:
			resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				this.isCollect = true;
				topic_collect_image.setImageDrawable(UiTopicReview.this
						.getResources().getDrawable(R.drawable.ico_collect_press));
				topic_info_collect.setText("取消");
			} else {
				this.toast(message.getMessage());
			}
			break;

		/* 主题点击取消收藏 */
		case 1075:
			resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				this.isCollect = false;
				topic_collect_image.setImageDrawable(UiTopicReview.this
						.getResources().getDrawable(R.drawable.ico_collect_norm));
				topic_info_collect.setText("收藏");
			} else {
				this.toast(message.getMessage());
			}
			break;
		// No request in this class uses 1088; its reply only shows the result in a toast.
		case 1088:
			resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				this.toast("分享成功");
			} else {
				this.toast(message.getMessage());
			}
			break;

		default:
			break;

		}

	}

	/* 头部三个状态的监听 */
	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.img_head_bar_1:// 评论
				if (BaseAuth.isLogin()) {
					if (isIn) {
						Bundle Params = new Bundle();
						// Sets the refresh flag so that onRestart reloads the comments after
						// replying.
						setNeedRefresh(true);
						Params.putString("readerid", readerId);
						Params.putString("topicId", topicId);
						Params.putString("type", "comment");
						overlay(UiTopicReply.class, Params);
					} else {
						toast("您还不在此小组内，请先加入哦~");
					}
				} else {
					Toast.makeText(UiTopicReview.this, "您还没有登录，请先登录！", Toast.LENGTH_SHORT)
							.show();
					UiTopicReview.this.overlay(UiLogin.class);
				}
				break;
			case R.id.img_head_bar_2:// 分享
				if (BaseAuth.isLogin()) {
					// The share data is the topic title and body from the 1053 reply (null if that
					// has not succeeded), the fixed share image, and the link built from topicId.
					String url = shareUrl + topicId;
					SharePopupWindow shares = new SharePopupWindow(
							UiTopicReview.this, topicTitle, imageurl, topicinfo,
							url, tencent, mQQShare,mWeiboShareAPI,wxApi);
					shares.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
				} else {
					Toast.makeText(UiTopicReview.this, "您还没有登录，请先登录！", Toast.LENGTH_SHORT)
							.show();
					UiTopicReview.this.overlay(UiLogin.class);
				}

				break;
			case R.id.img_head_bar_icon:// 返回
				UiTopicReview.this.finish();
				break;
			case R.id.tv_head_bar_title:// 头部标题
				UiTopicReview.this.finish();
				break;
			}
		}
	}

	/**
	 * Handles message 5, an image load finishing. The "type" string in its data picks the target:
	 * the header avatar, a header picture, a row avatar or a row picture. Views are found by a tag
	 * equal to the "data" string.
	 */
	private class TopicReviewListHandler extends BaseHandler {

		private CircleImageView face_image = null;
		private ImageView image = null;
		private String type;
		private String faceurl;
		private String facetag;
		private String imageurl;
		private String imagetag;

		public TopicReviewListHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:// 图片加载完成
					type = msg.getData().getString("type");
					// For "face_image", the bitmap goes straight to the header avatar field.
					if (type != null && type.equals("face_image")) {
						faceurl = msg.getData().getString("data");
						if (faceurl != null && face != null) {
							Bitmap face_bitmap = (Bitmap) msg.obj;
							if (face_bitmap != null) {
								face.setImageBitmap(face_bitmap);
							}
						}
					}
					// For "info_image", the header is searched for the view tagged with that URL,
					// matching the tags set in the 1053 reply.
					if (type != null && type.equals("info_image")) {
						imageurl = msg.getData().getString("data");
						if (imageurl != null) {
							image = (ImageView) header
									.findViewWithTag(imageurl);
							if (image != null) {
								Bitmap info_bitmap = (Bitmap) msg.obj;
								if (info_bitmap != null) {
									image.setImageBitmap(info_bitmap);
								}
							}
						}

					}
					// Row avatars and row pictures are found in reviewListView by the tag in
					// "data"; a row that has scrolled away or been reused returns null and is
					// skipped.
					if (type != null && type.equals("faceimage")) {
						faceurl = msg.getData().getString("url");
						facetag = msg.getData().getString("data");
						if (faceurl != null || facetag != null) {
							face_image = (CircleImageView) reviewListView
									.findViewWithTag(facetag);
							if (face_image != null) {
								Bitmap face_icon_bitmap = (Bitmap) msg.obj;
								if (face_icon_bitmap != null) {
									face_image.setImageBitmap(face_icon_bitmap);
								}
							}
						}

					}
					if (type != null && type.equals("image")) {
						imageurl = msg.getData().getString("url");
						imagetag = msg.getData().getString("data");
						if (imageurl != null || imagetag != null) {
							image = (ImageView) reviewListView
									.findViewWithTag(imagetag);
							if (image != null) {
								Bitmap bitmaps = (Bitmap) msg.obj;
								Log.e("topic image", "bitmaps=" + bitmaps);
								if (bitmaps != null) {
									image.setImageBitmap(bitmaps);
									// Every row picture is also compressed to the same file name,
									// so the file only ever holds the most recent one.
									File file = new File(C.dir.images, "1.jpg");
									ImageUtil
											.compressBmpToFile(bitmaps, file);
								}
							}
						}
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				UiTopicReview.this.toast(e.getMessage());
			}
		}
	}

	/**
	 * Keeps the reader id given at construction and opens that reader's profile, with type
	 * "nolocation", clearing the refresh flag so that returning does not reload the list.
	 */
	private class ReaderInfoClickListerner implements
			android.view.View.OnClickListener {
		private String readerid = null;

		ReaderInfoClickListerner(String reader_id) {
			readerid = reader_id;
		}

		@Override
		public void onClick(View v) {
			Bundle param = new Bundle();
			param.putString("type", "nolocation");
			param.putString("readerid", readerid);
			setNeedRefresh(false);
			overlay(UiReaderInfo.class, param);
		}
	}

}

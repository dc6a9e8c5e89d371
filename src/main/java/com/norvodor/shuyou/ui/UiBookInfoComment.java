/*
 * Shows one book's details and its comment list, and lets the user comment, share, shelve, praise
 * or delete comments, and open reader lists or a group chat. onCreate binds the views, then
 * requests the book details (task 1005), the first page of all comments (1019) and a tag count
 * (1037) through doTaskAsync. Results come back through onTaskComplete, keyed by task id. Image
 * and background-parse results arrive as messages on BookcommentHandler. The two comment tabs each
 * keep their own cached list and page number. Whichever tab is active copies its rows into the
 * single list the adapter displays. latestCommandMap and mCurrentTaskID record which tab onLoad
 * should page next.
 */
package com.norvodor.shuyou.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.model.Book;
import com.norvodor.shuyou.model.Bookreview;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.push.activity.ChatActivity;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.util.DensityUtil;
import com.norvodor.shuyou.util.ImageUtil;
import com.norvodor.shuyou.widget.BookXmlPull;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.ExpandingTextView;
import com.norvodor.shuyou.widget.UpPullReFlashListView;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity that also serves as the pull-to-load listener for the comment list; onLoad is called
 * back from UpPullReFlashListView once setUpCommentList registers this instance.
 */
public class UiBookInfoComment extends BaseUi implements
		UpPullReFlashListView.IReflashListener {
	/**
	 * Task id of the comment list last requested: 1019 for all comments, 1104 for my comments.
	 * onLoad uses it to pick the page counter, and the delete handler uses it to pick which tab to
	 * reload.
	 */
	private int mCurrentTaskID;
	private ImageView img_head_ico;
	private ImageView img_head_link_1;
	private ImageView img_head_link_2;
	public static final String COMMAND_PARAMS = "params";
	private UpPullReFlashListView commentlistView;
	private BookCommentListAdapter bookCommentadapter;
	/**
	 * Backing list of the adapter. Its contents are replaced whenever the tab changes, so it
	 * always mirrors either allCommentInfoItems or myCommentInfoItems.
	 */
	private ArrayList<HashMap<String, Object>> commentInfoItems;
	private TextView tv_head_title;
	private ImageView book_cover;
	private String keyword;
	private String bookid;
	private TextView book_name;
	private TextView book_author;
	private TextView have_read;
	private TextView on_read;
	private TextView want_read;
	private TextView tv_weidu_link;
	private TextView tv_child_tuijian_num;
	private TextView tv_child_shujia_num;
	private Button all_comments;
	private Button my_comments;
	private ExpandingTextView book_brief;
	private RatingBar rating_book;
	private LinearLayout line_lay_status_read;
	private LinearLayout line_lay_status_reading;
	private LinearLayout line_lay_status_wantread;
	private LinearLayout line_lay_group_discuss;
	private LinearLayout line_lay_child_read_btn;
	private LinearLayout line_lay_child_wantread_btn;
	private LinearLayout line_lay_adult_read;
	private LinearLayout line_lay_child_read;
	private ImageView img_btn_read;
	/**
	 * Read from the intent extras in doBookInfoTask and reused on every later book-info refetch,
	 * such as after shelving or in onRestart.
	 */
	private String searchType;
	private String bookcoverurl;
	private String bookbrief;
	private View view;
	private IWXAPI wxApi;

	/**
	 * Replaced on each tap of the read image button; only the most recent popup is kept.
	 */
	private BookListPopupWindow mPopupwin;
	private BaseHandler mHandler;
	/**
	 * Assigned only when BaseAuth reports a login at creation time; otherwise it stays null.
	 */
	private String readerId;
	/**
	 * Per-tab caches. Rows are appended as pages arrive, so after pages 1 and 2 load, a cache
	 * holds both pages in order.
	 */
	private ArrayList<HashMap<String, Object>> allCommentInfoItems;
	private ArrayList<HashMap<String, Object>> myCommentInfoItems;
	private TextView tv_num;
	/**
	 * Static, so every instance shares these; each onCreate replaces them with objects bound to
	 * the newest activity.
	 */
	public static QQAuth mQQAuth;
	public static Tencent tencent;
	public static QQShare mQQShare = null;
	/**
	 * The book id is appended directly, e.g. id "42" gives a URL ending in "bookId=42".
	 */
	private String shareUrl = "http://books.example:6002/shanghui_web/share_pages/book_share.php?bookId=";
	private String bookImg;
	private String bookname;
	private IWeiboShareAPI mWeiboShareAPI = null;
	private String booktype;
    /**
     * Header inflated in setHead and placed above the comments in the list view.
     */
    private View header;
    /**记录最后一次执行的命令*/
	private HashMap<String, Object> latestCommandMap = null;
	/**记录所有评论的页数**/
	private int mAllCommentPageID = 1;
	/**记录我的评论的页数**/
	private int mMyCommentPageID = 1;
	/**最后一次执行任务发的回结果**/
	private ArrayList<Bookreview> mBookReview = null;
	
	/**
	 * Written by the background thread started in onTaskComplete(int, String) and read in the
	 * handler's 2200 case. It is also used by uploadBookInfoToServer for the cover file name.
	 */
	private Book doubanBook = null;
	/**记录是否加载了所有评论**/
	private boolean mIsAllCommentsLoad = false;
	/**记录是否加载了我的评论**/
	private boolean mIsMyCommentsLoad = false;
	
	/**
	 * Order matters here: the QQ auth must exist before QQShare reads its token, and the handler
	 * must exist before setUpCommentList passes it to the adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both Tencent objects use the app id held by UiLogin.
		tencent = Tencent.createInstance(UiLogin.mAppid, this);
		mQQAuth = QQAuth.createInstance(UiLogin.mAppid, this);
		setContentView(R.layout.book_info);
		view = findViewById(R.id.main_ui);
		// Requires mQQAuth from the line above, since the share object is built from its token.
		mQQShare = new QQShare(this, mQQAuth.getQQToken());
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,
				"YOUR_WEIBO_APP_KEY");
		wxApi = WXAPIFactory
				.createWXAPI(this, "YOUR_WX_APP_ID");
		initHeadView();
		showLoadBar("努力加载");
		// Created before setUpCommentList so the adapter receives a non-null handler.
		mHandler = new BookcommentHandler(this);
		setHandler(mHandler);
		// 设置列表
		setUpCommentList();
		// Must follow setUpCommentList, because the header is added to the list view that method
		// looks up.
		setHead();
		// readerId is captured once here; a login made later does not update it.
		if (BaseAuth.isLogin()) {
			readerId = ReaderInfo.getInstance().getReader_id();
		}
		line_lay_group_discuss = (LinearLayout) findViewById(R.id.line_lay_discuss);
		tv_num = (TextView) findViewById(R.id.tv_num);
		all_comments = (Button) findViewById(R.id.all_comments);
		my_comments = (Button) findViewById(R.id.my_comments);

		tv_child_tuijian_num = (TextView) findViewById(R.id.child_tuijian_num);
		tv_child_shujia_num = (TextView) findViewById(R.id.child_shujia_num);
		line_lay_status_read = (LinearLayout) findViewById(R.id.line_lay_status_read_num);
		line_lay_status_reading = (LinearLayout) findViewById(R.id.line_lay_status_reading_num);
		line_lay_status_wantread = (LinearLayout) findViewById(R.id.line_lay_status_wantread_num);
		tv_weidu_link = (TextView) findViewById(R.id.tv_weidu_link);

		line_lay_child_read_btn = (LinearLayout) findViewById(R.id.line_lay_child_read);
		line_lay_child_wantread_btn = (LinearLayout) findViewById(R.id.line_lay_child_wantread);
		img_btn_read = (ImageView) findViewById(R.id.img_bt_text_button_read);
		have_read = (TextView) findViewById(R.id.status_read_num);
		on_read = (TextView) findViewById(R.id.status_reading_num);
		want_read = (TextView) findViewById(R.id.status_toread_num);
		// Must run after every findViewById above, since it attaches listeners to those fields.
		setupButtonClickListener();
		// With this action the screen only shows a not-collected message and makes no server
		// request. The book data then has to arrive through task 2200.
		if (getIntent().getAction().equals("Got book from douban")) {
			showLoadTextOnly("本平台没有收集此图书！");
		} else {
			// keyword doubles as the book id for the comment and tag requests.
			keyword = getIntent().getExtras().getString("keyword");
			doBookInfoTask();
			doAllCommentListTask(keyword);
		}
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
	 * isNeedRefresh is set before leaving for the comment, shelf, chat and recommend screens.
	 * Returning then refetches the book and rebuilds the all-comments tab from page 1. The reset
	 * must come before doAllCommentListTask, or the cached-list shortcut would be taken.
	 */
	@Override
	protected void onRestart() {
		if (isNeedRefresh()) {
			showLoadBar("努力刷新");
			sendRequestGetBookInfo(searchType, keyword);
			resetCommentsStatus();
			doAllCommentListTask(keyword);
		}
		super.onRestart();
	}
	
	// 重置刷新评论的状态
	private void resetCommentsStatus(){
		// Clearing the flags forces the next tab request to hit the server. Clearing the caches
		// keeps the new page 1 from being appended after old rows.
		mIsAllCommentsLoad = false;
		mIsMyCommentsLoad = false;
		// 页数重置
		mAllCommentPageID = 1;
		mMyCommentPageID = 1;
		// 清空列表
		if (allCommentInfoItems != null) {
			allCommentInfoItems.clear();
		}
		// 清空列表
		if (myCommentInfoItems != null) {
			myCommentInfoItems.clear();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/** 初始化头部按钮 **/
	private void initHeadView() {
		// A single listener instance serves the back icon, the title, and the two header actions,
		// dispatching on view id.
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
		img_head_link_1.setOnClickListener(clickListener);
		// Both header icons are forced to 24dp square, converted to pixels for the current screen
		// density.
		ViewGroup.LayoutParams para = img_head_link_1.getLayoutParams();
		para.width = DensityUtil.dip2px(this, 24);
		para.height = DensityUtil.dip2px(this, 24);
		img_head_link_1.setLayoutParams(para);
		img_head_link_1.setImageResource(R.drawable.ico_pl_norm);
		img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
		img_head_link_2.setOnClickListener(clickListener);
		img_head_link_2.setImageResource(R.drawable.ico_share_norm);
		para = img_head_link_2.getLayoutParams();
		para.width = DensityUtil.dip2px(this, 24);
		para.height = DensityUtil.dip2px(this, 24);
		img_head_link_2.setLayoutParams(para);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}
    /**设置标题*/
	private void setHeadTitle(String title) {
		// Looks the title view up again, so it works even if called before initHeadView has stored
		// it.
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}
    /**获取图书信息*/
	private void doBookInfoTask() {
		// Expects the extras to carry searchType, keyword and bookname; the title is shown before
		// the details arrive.
		Bundle Params = getIntent().getExtras();
		searchType = Params.getString("searchType");
		keyword = Params.getString("keyword");
		setHeadTitle(Params.getString("bookname"));
		sendRequestGetBookInfo(searchType, keyword);
	}
    /**发送异步请求获取图书信息*/
	@SuppressWarnings("unchecked")
	private void sendRequestGetBookInfo(String searchType, String keyword) {
		// The response is handled under task 1005 in onTaskComplete.
		HashMap<String, String> bookParams = new HashMap<String, String>();
		bookParams.put("searchType", searchType);
		bookParams.put("keyword", keyword);
		try {
			// Failures are only printed; the load bar shown in onCreate then stays until some
			// later success hides it.
			doTaskAsync(1005, "http://books.example:6001/book/bookSearch", bookParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**获取所有评论列表*/
	@SuppressWarnings("unchecked")
	private void doAllCommentListTask(String bookid) {
		// type 0 selects all comments; doMyCommentListTask sends 1 for the user's own comments.
		int type = 0;
		HashMap<String, String> commentParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		commentParams.put("bookId", bookid);
		commentParams.put("type", Integer.toString(type));
		// 页码初始化为1
		commentParams.put("pageId", Integer.toString(mAllCommentPageID));
		// The same params map is stored and sent, so onLoad's later pageId edits apply to this
		// command.
		commandMap.put(COMMAND_PARAMS, commentParams);
		// 保存执行的命令
		setLatestCommandMap(commandMap, 1019);
		// When this tab was already fetched, only the display is swapped. No request is sent, and
		// the tag count is not reloaded.
		if (mIsAllCommentsLoad) {
			// 换到所有评论的显示
			switchCommentList(allCommentInfoItems);
		} else {
			// 清空列表
			if (commentInfoItems != null) {
				commentInfoItems.clear();
			}
			// 列表刷新
			if (bookCommentadapter != null) {
				bookCommentadapter.notifyDataSetChanged();
			}
			// 回到第一条
			if (commentlistView != null) {
				commentlistView.setSelection(0);
			}
			// 清空列表
			if (allCommentInfoItems != null) {
				// Emptied before the fetch so the first page arriving under task 1019 becomes the
				// cache's first rows.
				allCommentInfoItems.clear();
			}
			// Two requests start together; their replies may arrive in either order, and each is
			// handled by its own case.
			try {
				doTaskAsync(1019, "http://books.example:6001/bookReview/bookReviewList",
						commentParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The tag name is "BOOK" plus the keyword, e.g. "BOOK42"; the same prefix forms the
			// group chat tag. The reply's "Tag" field is shown in tv_num.
			HashMap<String, String> tagParams = new HashMap<String, String>();
			tagParams.put("tagName", "BOOK" + keyword);
			try {
				doTaskAsync(1037, "http://books.example:6001/baidu/baiduTagCount", tagParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    /**获取我的评论列表*/
	@SuppressWarnings("unchecked")
	private void doMyCommentListTask(String bookid) {
		// Same flow as the all-comments request, but with type 1, task 1104, its own page counter
		// and its own cache. No tag count is requested.
		int type = 1;
		HashMap<String, String> commentParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		commentParams.put("bookId", bookid);
		commentParams.put("type", Integer.toString(type));
		commentParams.put("pageId", Integer.toString(mMyCommentPageID));
		commandMap.put(COMMAND_PARAMS, commentParams);
		// 保存执行的命令
		setLatestCommandMap(commandMap, 1104);
		// Cached tab: only swap the displayed rows; onLoad will continue from mMyCommentPageID.
		if (mIsMyCommentsLoad) {
			// 换到我的评论的显示
			switchCommentList(myCommentInfoItems);
		} else {
			// 清空列表
			if (commentInfoItems != null) {
				commentInfoItems.clear();
			}
			// 清空列表
			if (myCommentInfoItems != null) {
				myCommentInfoItems.clear();
			}
			// 列表刷新
			if (bookCommentadapter != null) {
				bookCommentadapter.notifyDataSetChanged();
			}
			// 回到第一条
			if (commentlistView != null) {
				commentlistView.setSelection(0);
			}
			try {
				doTaskAsync(1104, "http://books.example:6001/bookReview/bookReviewList",
						commentParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    /**上传图书信息到服务器*/
	private void uploadBookInfoToServer(Book book) {
		// Builds the book-add request. Missing optional fields are sent as empty strings, so every
		// key is always present.
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("isbn", book.getIsbn());
		urlParams.put("name", book.getBook_name());
		if (book.getAuthor() == null) {
			urlParams.put("author", "");
		} else {
			urlParams.put("author", book.getAuthor());
		}
		if (book.getPublisher() == null) {
			urlParams.put("publisher", "");
		} else {
			urlParams.put("publisher", book.getPublisher());
		}
		if (book.getPublish_date() == null) {
			urlParams.put("publishDate", "");
		} else {
			urlParams.put("publishDate", book.getPublish_date());
		}
		if (book.getBrief_introduction() == null) {
			urlParams.put("introduction", "");
		} else {
			urlParams.put("introduction", book.getBrief_introduction());
		}
		// The cover is sent as a file path. The handler's case 5 (task 2200) writes that file
		// before calling this method, so the order there matters.
		if (book.getCover_image() != null) {
			urlParams.put("file-image/pjpeg", C.dir.faces + "/"
					+ doubanBook.getIsbn() + ".jpg");
		}
		try {
			doTaskAsync(1101, "http://books.example:6001/book/bookAdd", urlParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    //图书详细信息头部
	private void setHead() {
		// Inflated without a parent, so the header takes its size from the list view once added.
		header = LayoutInflater.from(this).inflate(
				R.layout.book_comment_head, null);
		commentlistView.addHeaderView(header);
	}
    /**图书详细信息按钮操作*/
	private void setupButtonClickListener() {
		// Shelf, discussion and info links share one ReadOnClickLisener. The count panels share
		// one ReadStatusNumOnClickLisener.
		View.OnClickListener listener = new ReadOnClickLisener();
		// Each tab button gets its own listListener, so each holds its own underline drawable.
		all_comments.setOnClickListener(new listListener());
		my_comments.setOnClickListener(new listListener());
		ReadStatusNumOnClickLisener readStatusNumClick = new ReadStatusNumOnClickLisener();
		line_lay_status_read.setOnClickListener(readStatusNumClick);
		line_lay_status_reading.setOnClickListener(readStatusNumClick);
		line_lay_status_wantread.setOnClickListener(readStatusNumClick);
		line_lay_group_discuss.setOnClickListener(listener);
		line_lay_child_read_btn.setOnClickListener(readStatusNumClick);
		line_lay_child_wantread_btn.setOnClickListener(readStatusNumClick);
		tv_weidu_link.setOnClickListener(listener);
	}
    /**图书评论信息设置*/
	private void setUpCommentList() {
		commentlistView = (UpPullReFlashListView) findViewById(R.id.book_comment_list_view);
		// Registers this activity so pull-to-load gestures call onLoad.
		commentlistView.setInterface(this);
		commentInfoItems = new ArrayList<HashMap<String, Object>>();
		allCommentInfoItems = new ArrayList<HashMap<String, Object>>();
		myCommentInfoItems = new ArrayList<HashMap<String, Object>>();
		// The adapter gets the handler and task pool so its rows can start their own tasks, such
		// as praise and delete. Results come back here as 1020 and 1021.
		bookCommentadapter = new BookCommentListAdapter(this, mHandler,
				taskPool, commentInfoItems, R.layout.comments_list_item,
				new String[] { "reader_id", "username", "nickname",
						"face_image", "text_content", "image_content",
						"voice_content", "voice_length", "location",
						"create_time", "praise_count", "is_private",
						"book_id", "review_id" }, new int[] {
						R.id.small_face, R.id.user_name, R.id.location,
						R.id.zan, R.id.zan_sum, R.id.ex_text,
						R.id.image_layout, R.id.image1, R.id.image2,
						R.id.image3, R.id.item_voice_layout,
						R.id.item_voice_display_voice_play,
						R.id.item_voice_display_voice_progressbar,
						R.id.item_voice_display_voice_time, R.id.time,
						R.id.huifu, R.id.delete_review });
		// The adapter is given the list view, likely so it can locate row views.
		bookCommentadapter.setListView(commentlistView);
		commentlistView.setAdapter(bookCommentadapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bookinfo_actionbar_actions, menu);
		return true;
	}
	/**获取最后一次任务命令*/
	public HashMap<String, Object> getLatestCommandMap() {
		return latestCommandMap;
	}
    /**设置最后一次任务命令*/
	public void setLatestCommandMap(HashMap<String, Object> latestCommandMap, int task_id) {
		// Stores the command together with its task id, so onLoad can repeat it with the next page
		// number.
		this.latestCommandMap = latestCommandMap;
		mCurrentTaskID = task_id;
	}
    /**加载*/
	@SuppressWarnings("unchecked")
	@Override
	public void onLoad() {
		// Repeats the last comment list request for the next page. For example, after page 1 of
		// all comments, mCurrentTaskID is 1019. The counter then goes 1 to 2, and pageId "2" is
		// written into the stored params. The reply is appended by showCommentsList.
		HashMap<String, Object> commandMap = getLatestCommandMap();
		if (commandMap != null) {
			// 重新改变执行命令的页数
			HashMap<String, String> commentParams = (HashMap<String, String>) commandMap
					.get(COMMAND_PARAMS);
			// Stays 0 only if the stored task id is neither list task.
			int pageID = 0;
			if (mCurrentTaskID == 1019) {
				mAllCommentPageID++;
				pageID = mAllCommentPageID;
			} else if (mCurrentTaskID == 1104) {
				mMyCommentPageID++;
				pageID = mMyCommentPageID;
			}
			// Mutates the map held inside latestCommandMap, so the stored command now carries the
			// new page.
			commentParams.put("pageId", Integer.toString(pageID));
			// 执行任务
			try {
				doTaskAsync(mCurrentTaskID, "http://books.example:6001/bookReview/bookReviewList",
						commentParams);
				// 重新保存执行的命令
				setLatestCommandMap(commandMap, mCurrentTaskID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    /**任务完成*/
	@SuppressWarnings("unchecked")
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		// Lets the base class handle the result first; the switch below then applies
		// screen-specific effects.
		super.onTaskComplete(taskId, message);
		String resultCode;
		switch (taskId) {
		case 1005:// 获取图书的个人信息
			// Trimmed because the code is compared as an exact string.
			resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				Book book;
				try {
					// Any exception from here down, such as a missing field, skips the rest of the
					// UI update and leaves the load bar showing.
					book = (Book) message.getResult(Book.class.getSimpleName());
					book_cover = (ImageView) findViewById(R.id.book_cover);
					bookcoverurl = "http://books.example:6002/images/small/book_cover/"
							+ book.getCover_image();
					bookImg = book.getCover_image();
					// The handler's case 5 matches task id 1005 to put the loaded bitmap into
					// book_cover.
					loadImage(bookcoverurl, 1005);
					book_name = (TextView) findViewById(R.id.book_name);
					book_author = (TextView) findViewById(R.id.book_author);
					rating_book = (RatingBar) findViewById(R.id.rating_book);
					book_brief = (ExpandingTextView) findViewById(R.id.book_brief);
					book_brief.setTextSize(14);
					bookid = book.getBookid();
					booktype = book.getBook_type();
					// Types beginning with "A0" hide the adult read-status panel and show the
					// child panel. The same prefix routes shelving to task 1016.
					if (booktype.startsWith("A0")) {
						line_lay_adult_read = (LinearLayout) findViewById(R.id.adult_book_read_status);
						line_lay_child_read = (LinearLayout) findViewById(R.id.child_book_read);
						line_lay_adult_read.setVisibility(View.GONE);
						line_lay_child_read.setVisibility(View.VISIBLE);
					}
					// Replaces the placeholder listener now that the id and type are known.
					img_btn_read.setOnClickListener(new ImgButtonListener(
							bookid, booktype));
					bookname = book.getBook_name();
					book_name.setText(book.getBook_name());
					// The server may send the literal text "null", which is treated like a missing
					// author.
					if (book.getAuthor() != null
							&& !book.getAuthor().equals("null")) {
						book_author.setText(book.getAuthor());
					} else {
						book_author.setText("作者未知");
					}

					// recommend_index is divided by 20 before being shown as a rating, e.g. "80"
					// becomes 4.0.
					rating_book.setRating(Float.parseFloat(book
							.getRecommend_index()) / 20);
					// 宝宝推荐数
					tv_child_tuijian_num.setText(book.getRecommend_count());
					// 宝宝藏书数
					tv_child_shujia_num.setText(book.getChild_count());
					have_read.setText(book.getRead_count());
					on_read.setText(book.getReading_count());
					want_read.setText(book.getToread_count());
					bookbrief = book.getBrief_introduction();
					book_brief.setTextViewText(bookbrief);
					// The load bar is hidden only on this success path.
					hideLoadBar(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resultCode.equals("10001")) {
				toast("网络错误");
			}
			break;
		case 1014:
		case 1015:
			// 添加书架操作
			try {
				// On success, the book details are refetched so the read counters update, and the
				// main screen is flagged to reload its shelf.
				if (message.getCode().equals("10000")) {
					toast("已加入书架！");
					sendRequestGetBookInfo(searchType, keyword);
					PushApplication.getInstance().getMainActivity().setNeedRefresh(true);
				} else {
					toast("加入书架失败！");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1016:
			// 添加少儿书架
			try {
				if (message.getCode().equals("10000")) {
					toast("已加入少儿书架！");
					// Unlike 1014/1015, the book details are not refetched here.
					PushApplication.getInstance().getMainActivity().setNeedRefresh(true);
				} else {
					toast("加入书架失败！");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 1019:
			// The flag is set before the rows are added, even if the reply code is not "10000", so
			// a failed first load still counts as loaded.
			mIsAllCommentsLoad = true;
			showCommentsList(message, allCommentInfoItems);
			break;
		case 1104:
			mIsMyCommentsLoad = true;
			showCommentsList(message, myCommentInfoItems);
			break;
		case 1020:// 删除评论
			try {
				if (message.getCode().equals("10000")) {
					// The row to remove is the position the adapter recorded for this action. Both
					// caches are reset afterwards, so each tab refetches on its next switch, and the
					// tab shown reloads from page 1.
					int position = bookCommentadapter.getDelPosition();
					bookCommentadapter.removeItem(position);
					resetCommentsStatus();
					if (mCurrentTaskID == 1104) {
						doMyCommentListTask(keyword);
					} else {
						doAllCommentListTask(keyword);
					}
					toast("删除成功！");
				}else{
					toast(message.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 1021:// 赞
			try {
				resultCode = message.getCode();
				if (resultCode.equals("10000")) {
					// Reuses the adapter's recorded position to find the row that was praised.
					int position = bookCommentadapter.getDelPosition();
					HashMap<String, Object> map = (HashMap<String, Object>) bookCommentadapter
							.getItem(position);
					// The count is stored as a string, so it is parsed, incremented and stored
					// back, e.g. "4" becomes "5". Only that row is redrawn.
					map.put("praise_count", Integer.toString(Integer
							.parseInt((String) map.get("praise_count")) + 1));
					bookCommentadapter.updateView(position);
				} else if (resultCode.equals("13001")) {
					toast("您已经赞过啦");
				}else {
					toast(message.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1037:
			try {
				if (message.getCode().equals("10000")) {
					// Reads the "Tag" field of the JSON reply as the count shown beside the
					// discussion entry.
					String result = message.getResult();
					JSONObject jsonobject = new JSONObject(result);
					String count = jsonobject.getString("Tag");
					tv_num.setText(count);
				} else {
					tv_num.setText("0");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1101:
			// Reply to uploadBookInfoToServer. It gives the new server id, which then drives the
			// comment list.
			resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				Book newBook;
				try {
					newBook = (Book) message.getResult(Book.class.getSimpleName());
					// keyword and bookid both become the new id, so later comment, tag and share
					// requests use it.
					keyword = bookid = newBook.getBookid();
					img_btn_read.setOnClickListener(new ImgButtonListener(
							bookid, "A1"));
					doAllCommentListTask(keyword);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resultCode.equals("10001")) {
				toast("网络错误");
			}
			break;
         case 1088:
 			// Reply to a share report (task 1088); anything other than "10000" shows the server's
 			// message.
 			if(message.getCode().trim().equals("10000")){
 				toast("分享成功");
 			}else {
				toast(message.getMessage());
			}
 			break;	
             default:
		break;
		}
	}
    /**给listview设置数据源*/
	@SuppressWarnings("unchecked")
	private void showCommentsList(BaseMessage message, ArrayList<HashMap<String, Object>> listData) {
		// Appends one page of comment rows to a tab cache and to the displayed list.
		ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();
		try {
			String resultCode = message.getCode();
			// Called before the code check, so the loading indicator stops even when the page
			// fails.
			commentlistView.loadingComplete();
			if (resultCode.equals("10000")) {
				mBookReview = (ArrayList<Bookreview>) message
						.getResultList(Bookreview.class.getSimpleName());
				// Converts each Bookreview into a map under these keys, which match the adapter's
				// "from" keys in setUpCommentList.
				newItems = AppUtil.dataToList(mBookReview, new String[] {
						"reader_id", "username", "nickname", "face_image",
						"text_content", "image_content", "voice_content",
						"voice_length", "location", "create_time",
						"praise_count", "is_private", "book_id", "review_id" });
				// Both lists get the same row maps, so an edit such as a praise count applies to
				// the cached copy too.
				listData.addAll(newItems);
				commentInfoItems.addAll(newItems);
				bookCommentadapter.notifyDataSetChanged();
			} else if (commentlistView.getAdapter().getCount() < 3) {
				commentlistView.showNoDataFind("没有相关评论！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**切换评论列表*/
	private void switchCommentList(
			ArrayList<HashMap<String, Object>> newListData) {
		// 清空列表
		if (commentInfoItems != null) {
			commentInfoItems.clear();
		}
		// 回到第一条
		if (commentlistView != null) {
			commentlistView.setSelection(0);
		}
		// Copies the cached rows, so later appends to the cache do not reach the display without
		// another switch.
		commentInfoItems.addAll(newListData);
		if (bookCommentadapter != null) {
			bookCommentadapter.notifyDataSetChanged();
		}
		// An empty cache shows the empty notice; nothing is refetched.
		if (newListData.size() <= 0) {
			commentlistView.showNoDataFind("没有相关评论！");
		}
	}

	@Override
	public void onTaskComplete(int taskId, String httpResult) {
		super.onTaskComplete(taskId, httpResult);
		// Task 2200 delivers raw XML. It is parsed off the UI thread, then message 2200 sends the
		// result to BookcommentHandler for display.
		if (taskId == 2200) {
			hideLoadBar(null); 
			// The bytes are captured before the thread starts, so the worker never reads
			// httpResult itself.
			final InputStream input = new ByteArrayInputStream(httpResult.getBytes());
			new Thread() {
				@Override
				public void run() {
					// doubanBook must be assigned before sendMessage, since the handler reads it
					// at once.
					doubanBook = BookXmlPull.XmlPull(input);
					sendMessage(2200);
				}

			}.start();
		}
	}

	@Override
	public void onTaskComplete(int taskId) {
		super.onTaskComplete(taskId);
	}

	@Override
	public void onNetworkError(int taskId) {
		super.onNetworkError(taskId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
   
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
    /**图书评论handler*/
	private class BookcommentHandler extends BaseHandler {
		/**
		 * Scratch fields reused by every case-5 message; each message overwrites them.
		 */
		private String imageurl;
		private String faceurl;
		private String type;
		private String imagetag;
		private String facetag;
		private CircleImageView face_image = null;
		private ImageView image = null;

		public BookcommentHandler(BaseUi ui) {
			super(ui);
		}
        /**消息处理*/
		@Override
		public void handleMessage(Message msg) {
			// Case 5 carries a Bitmap in msg.obj plus a "task" id, or a "type", "url" and "data"
			// tag. Case 2200 fills the header from doubanBook.
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:// 图片加载完成后刷新封面和列表中的图片
					// Both the 1005 and 2200 ids set the header cover; only 2200 also saves the
					// image and adds the book.
					int taskid = msg.getData().getInt("task");
					if (taskid == 1005)
						book_cover.setImageBitmap((Bitmap) msg.obj);
					if (taskid == 2200) {
						book_cover.setImageBitmap((Bitmap) msg.obj);
						// Saves the cover as the ISBN plus ".jpg" under shuyou/faces on external
						// storage. The upload on the next lines sends that file as the cover.
						File imgFile = new File(
								Environment.getExternalStorageDirectory()
										+ "/shuyou/faces", doubanBook.getIsbn()
										+ ".jpg");
						ImageUtil.compressBmpToFile((Bitmap) msg.obj, imgFile);
						// Runs only after the file is written, so the upload finds the cover. The
						// server reply returns as task 1101.
						uploadBookInfoToServer(doubanBook);
					}
					// Row images are matched by tag, not by position. A row scrolled away has no
					// view with that tag, so the bitmap is dropped.
					type = msg.getData().getString("type");
					if (null != type && type.equals("faceimage")) {
						faceurl = msg.getData().getString("url");
						facetag = msg.getData().getString("data");
						// Proceeds when either the URL or the tag is present; the lookup below
						// uses only the tag.
						if (faceurl != null || facetag != null) {
							Bitmap images = null;
							face_image = (CircleImageView) commentlistView
									.findViewWithTag(facetag);
							if (face_image != null) {
								images = (Bitmap) msg.obj;
							}
							if (images != null) {
								face_image.setImageBitmap(images);
							}
						}
					}
					// 如果配图不为空，则刷新配图
					if (null != type && type.equals("image")) {
						imageurl = msg.getData().getString("url");
						imagetag = msg.getData().getString("data");
						if (imageurl != null || imagetag != null) {
							Bitmap images = null;
							image = (ImageView) commentlistView
									.findViewWithTag(imagetag);
							if (image != null) {
								images = (Bitmap) msg.obj;
							}
							if (images != null) {
								image.setImageBitmap(images);
							}
						}
					}
					break;
				case 2200:
					// Fills the header from the parsed XML book. The cover URL comes straight from
					// the parsed data, and its bitmap returns as case 5 with task 2200.
					book_cover = (ImageView) findViewById(R.id.book_cover);
					bookcoverurl = doubanBook.getCover_image();
					loadImage(bookcoverurl, 2200);
					book_name = (TextView) findViewById(R.id.book_name);
					book_author = (TextView) findViewById(R.id.book_author);
					rating_book = (RatingBar) findViewById(R.id.rating_book);
					book_brief = (ExpandingTextView) findViewById(R.id.book_brief);
					book_brief.setTextSize(14);
					bookname = doubanBook.getBook_name();
					setHeadTitle(bookname);
					book_name.setText(bookname);
					if (doubanBook.getAuthor() != null
							&& !doubanBook.getAuthor().equals("")) {
						book_author.setText(doubanBook.getAuthor());
					} else {
						book_author.setText("作者未知");
					}
					// A book not yet on the server has no counts, so the rating and read counters
					// are zeroed.
					rating_book.setRating(0);
					have_read.setText("0");
					on_read.setText("0");
					want_read.setText("0");
					bookbrief = doubanBook.getBrief_introduction();
					book_brief.setTextViewText(bookbrief);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in either case is printed and shown as a toast, so a bad message
				// does not stop the handler.
				ui.toast(e.getMessage());
			}
		}
	}
    /**显示弹出窗口*/
	class ImgButtonListener implements View.OnClickListener {
		/**
		 * The id and type are captured when the listener is built. Later changes to the outer
		 * fields reach it only through a new listener.
		 */
		private String bookid;
		private String booktype;

		ImgButtonListener(String bookID, String bookType) {
			bookid = bookID;
			booktype = bookType;
		}

		@Override
		public void onClick(View v) {
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int vid = v.getId();
			if (vid == v.getId()) {
				mPopupwin = new BookListPopupWindow(UiBookInfoComment.this,
						bookid, booktype);
				// Places the popup left of the button and centred vertically. For example, a
				// button at (600, 300), 40 high, with a 200x80 popup gives x = 600 - 200 - 20 =
				// 380 and y = 300 + 20 - 40 = 280.
				mPopupwin.showAtLocation(v, Gravity.NO_GRAVITY, location[0]
						- mPopupwin.getWidth() - 20, location[1] + v.getHeight()
						/ 2 - mPopupwin.getHeight() / 2);
			}
		}

	}
    /**头部点击操作*/
	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The back icon and the title both close the screen.
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
				// 评论
			case R.id.img_head_bar_1:
				if (BaseAuth.isLogin()) {
					Bundle Params = new Bundle();
					// Marks this screen so onRestart reloads the book and comments after the
					// comment screen returns.
					setNeedRefresh(true);
					Params.putString("bookID", bookid);
					Params.putString("type", "comment");
					overlay(UiBookComment.class, Params);
				} else {
					Toast.makeText(UiBookInfoComment.this, "您还没有登录，请先登录！",
							Toast.LENGTH_SHORT).show();
					// Without a login, the login screen opens and the comment screen is not
					// opened.
					overlay(UiLogin.class);
				}
				break;
			case R.id.img_head_bar_2:
				if (BaseAuth.isLogin()) {
					// Builds the share page link from the current book id, which may be the id
					// assigned by task 1101.
					String bookurl = shareUrl + bookid;
					SharePopupWindow shares = new SharePopupWindow(
							UiBookInfoComment.this, bookname, bookcoverurl,
							bookbrief, bookurl, tencent, mQQShare,
							mWeiboShareAPI, wxApi);
					// Anchored at the bottom of the root view stored in onCreate.
					shares.showAtLocation(view, Gravity.BOTTOM, 0, 0);
				} else {
					Toast.makeText(UiBookInfoComment.this, "您还没有登录，请先登录！",
							Toast.LENGTH_SHORT).show();
					overlay(UiLogin.class);
				}
				break;
			default:
				break;
			}
		}
	}
    /**阅读操作*/
	private class ReadOnClickLisener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Shelf actions only set type and task id in the switch; the request is sent after it
			// when isSendCommand is true.
			HashMap<String, String> urlParams = new HashMap<String, String>();
			String type = null;
			int taskid = 0;
			boolean isSendCommand = false;
			if (!BaseAuth.isLogin()) {
				Toast.makeText(UiBookInfoComment.this, "您还没有登录，请先登录！",
						Toast.LENGTH_SHORT).show();
				overlay(UiLogin.class);
			} else {
				Bundle Params = null;
				switch (v.getId()) {
				case R.id.line_lay_reading:// 在读
					isSendCommand = true;
					// Types beginning with "A0" go to shelf type "3" (task 1016). Other books use
					// "1" (1014) for reading or "2" (1015) for want-to-read.
					if (booktype.startsWith("A0")) {
						type = "3";
						taskid = 1016;
					} else {
						type = "1";
						taskid = 1014;
					}
					break;
				case R.id.line_lay_read:// 已读
					Params = new Bundle();
					Params.putString("bookID", bookid);
					Params.putString("bookType", booktype);
					// Both "read" entries open the recommend screen instead of shelving, and flag
					// a refresh for the return.
					setNeedRefresh(true);
					overlay(UiBookRecommend.class, Params);
					break;
				case R.id.line_lay_wantread:// 想读
					isSendCommand = true;
					if (booktype.startsWith("A0")) {
						type = "3";
						taskid = 1016;
					} else {
						type = "2";
						taskid = 1015;
					}
					break;
				case R.id.line_lay_child_read:// 已读
					Params = new Bundle();
					Params.putString("bookID", bookid);
					Params.putString("bookType", booktype);
					setNeedRefresh(true);
					overlay(UiBookRecommend.class, Params);
					break;
				case R.id.line_lay_child_wantread:// 想读
					isSendCommand = true;
					if (booktype.startsWith("A0")) {
						type = "3";
						taskid = 1016;
					} else {
						type = "2";
						taskid = 1015;
					}
					break;
				case R.id.line_lay_discuss:// 群讨论
					// The group tag is "BOOK" plus the book id, matching the tag used for the
					// count request.
					if (BaseAuth.isLogin()) {
						Intent toChatIntent = new Intent(
								UiBookInfoComment.this, ChatActivity.class);
						toChatIntent.setAction("group chat view");
						toChatIntent.putExtra("GroupTag", "BOOK"
								+ bookid);
						toChatIntent.putExtra("groupImg", bookImg);
						toChatIntent.putExtra("title", bookname);
						setNeedRefresh(true);
						startActivity(toChatIntent);
					} else
						toast("未登陆，无法查看！");
					break;
				case R.id.tv_weidu_link:// 微读资讯
					Params = new Bundle();
					Params.putString("keyword", bookid);
					Params.putString("bookname", bookname);
					overlay(UiWeiduInfo.class, Params);
					break;
				default:
					break;
				}
				// Sends the shelf request to the shared endpoint. The reply's task id (1014, 1015
				// or 1016) selects the message shown.
				if (isSendCommand) {
					if (BaseAuth.isLogin()) {
						urlParams.put("bookId", bookid);
						urlParams.put("type", type);
						try {
							doTaskAsync(taskid, "http://books.example:6001/book/shelfAdd", urlParams);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(UiBookInfoComment.this,
								"您还没有登录，请先登录！", Toast.LENGTH_SHORT).show();
						overlay(UiLogin.class);
					}
				}
			}
		}

	}
    /**点击阅读状态下的图标*/
	private class ReadStatusNumOnClickLisener implements View.OnClickListener {
		/**
		 * Kept on the listener between clicks; each known id overwrites all three before use.
		 */
		String readStatusDes = null;
		int readStatus;
		boolean isLaunchNew = true;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.line_lay_status_read_num:// 已读
				isLaunchNew = true;
				readStatus = 0;
				readStatusDes = "读过";
				break;
			case R.id.line_lay_status_reading_num:// 在读
				isLaunchNew = true;
				readStatus = 1;
				readStatusDes = "在读";
				break;
			case R.id.line_lay_status_wantread_num:// 想读
				isLaunchNew = true;
				readStatus = 2;
				readStatusDes = "想读";
				break;
			case R.id.line_lay_child_read:// 推荐
				isLaunchNew = true;
				readStatus = 4;
				readStatusDes = "推荐";
				break;
			case R.id.line_lay_child_wantread:// 儿童书架
				isLaunchNew = true;
				readStatus = 3;
				readStatusDes = "儿童书架";
				break;
			default:
				// Unknown ids open nothing.
				isLaunchNew = false;
				break;
			}
			if (isLaunchNew) {
				Bundle bundle = new Bundle();
				bundle.putString("bookid", bookid);
				bundle.putString("bookname", readStatusDes + " 《" + bookname
						+ "》");
				// The index sent is 0 read, 1 reading, 2 want to read, 3 child shelf or 4
				// recommended. The title reads like 在读 《name》.
				bundle.putInt("defaultindex", readStatus);
				overlay(UiReaderList.class, bundle, "reader list by book");
			}
		}
	}
    /**切换评论列表*/
	private class listListener implements View.OnClickListener {
		Resources res = getResources();
		/**
		 * Loaded once when the listener is created. The same drawable moves between the buttons as
		 * the underline of the active tab.
		 */
		Drawable img = res.getDrawable(R.drawable.tap_line);
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.all_comments:
				// setCompoundDrawables draws with the bounds already set on the drawable, so the
				// bounds are set to its minimum size first.
				img.setBounds(0, 0, img.getMinimumWidth(),
						img.getMinimumHeight());
				all_comments.setCompoundDrawables(null, null, null, img);
				// The active tab is opaque blue and the other opaque grey; the cached tab is shown
				// or fetched afterwards.
				all_comments.setTextColor(0xff33b5e5);
				my_comments.setCompoundDrawables(null, null, null, null);
				my_comments.setTextColor(0xff515151);
				doAllCommentListTask(keyword);
				break;
			case R.id.my_comments:
				// The my-comments tab needs a login; otherwise the tab style stays as it was and
				// only a toast is shown.
				if (BaseAuth.isLogin()) {
					img.setBounds(0, 0, img.getMinimumWidth(),
							img.getMinimumHeight());
					my_comments.setCompoundDrawables(null, null, null, img);
					my_comments.setTextColor(0xff33b5e5);
					all_comments.setCompoundDrawables(null, null, null, null);
					all_comments.setTextColor(0xff515151);
					doMyCommentListTask(keyword);
				} else
					toast("您还未登陆！");
				break;
			default:
				break;
			}
		}
	}

}

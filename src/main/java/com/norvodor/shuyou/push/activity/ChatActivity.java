/*
 * Runs a chat screen that works either one-to-one with another reader or as a group discussion
 * bound to a push tag, and lets the user type text with face images and send it. The launching
 * intent's action picks the mode in initData, which also loads one-to-one history from the local
 * message database or asks the server for group history, and builds the adapter that initView then
 * attaches to the list. Pushed messages come in through onMessage, are posted to the handler with
 * an arg1 code, and are shown or recorded in onTaskBaiDuYunReceive. Server requests go through
 * doTaskAsync with numeric task ids, whose replies are dispatched in onTaskComplete. Group
 * membership lives in the application's tag list and in saved preferences, and it decides whether
 * the input bar or the join bar is shown.
 */
package com.norvodor.shuyou.push.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.Tag;
import com.norvodor.shuyou.model.TagMessage;
import com.norvodor.shuyou.push.adapter.FaceAdapter;
import com.norvodor.shuyou.push.adapter.FacePageAdeapter;
import com.norvodor.shuyou.push.adapter.MessageAdapter;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.push.client.PushMessageReceiver;
import com.norvodor.shuyou.push.db.MessageDB;
import com.norvodor.shuyou.push.db.RecentDB;
import com.norvodor.shuyou.push.util.L;
import com.norvodor.shuyou.push.util.SendMsgAsyncTask;
import com.norvodor.shuyou.push.util.SharePreferenceUtil;
import com.norvodor.shuyou.push.util.T;
import com.norvodor.shuyou.push.view.CirclePageIndicator;
import com.norvodor.shuyou.push.view.JazzyViewPager;
import com.norvodor.shuyou.push.xlistview.MsgListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 聊天界面
 *
 */
public class ChatActivity extends BaseUi implements PushMessageReceiver.EventHandler, View.OnTouchListener, View.OnClickListener, MsgListView.IXListViewListener {

	/**
	 * Input box. Its length drives isCanSend, and face spans are added to it by the grid click
	 * handler.
	 */
	private EditText					msgEt;

	private ImageView					sendBtn;

	private ImageView					faceBtn;

	private LinearLayout				faceLinearLayout;

	/**
	 * Pager of six face grids. The page index the user is on is tracked in currentPage.
	 */
	private JazzyViewPager				faceViewPager;

	private Button						head_button;

	private Button						add_to_tag_btn;

	private ImageView					img_head_ico;

	private TextView					tv_head_title;

	private MsgListView					mMsgListView;

	private MessageAdapter				mMsgAdapter;

	private PushApplication				mApplication;

	private SharePreferenceUtil			mSpUtil;

	private MessageDB					mMsgDB;

	private RecentDB					mRecentDB;

	private InputMethodManager			imm;

	/**
	 * The other party in one-to-one chat, read from the "reader" intent extra. In group mode it is
	 * never set, so only the non-group branches may read it.
	 */
	private ReaderInfo					mCustomerReader;

	/**
	 * The signed-in reader, taken from the ReaderInfo singleton.
	 */
	private ReaderInfo					mOwnerReader;

	private Gson						mGson;

	/**
	 * Face codes copied from the face map's key set. The grid click handler relies on this list
	 * and the map's values array being in the same order, so that one index picks a matching code
	 * and image.
	 */
	private List<String>				keys;

	/**
	 * History page counter. It is static, so every instance shares it. initData resets it to 0 for
	 * one-to-one and 1 for group, and onRefresh increments it.
	 */
	private static int					MsgPagerNum;							// 聊天记录加载次数

	/**
	 * Window attributes. The back-key handler reads softInputMode from them.
	 */
	private WindowManager.LayoutParams	params;

	/**
	 * The list the adapter shows. Group history pages are inserted at its front, while a
	 * one-to-one refresh replaces it with a reloaded list.
	 */
	private List<ChatMessage>			mMsgListData;							// 消息对象数组

	/**
	 * Stays true until the first group pull-to-refresh. parserTagMsgHistoryFromServer repositions
	 * the list only once it is false.
	 */
	private boolean						mIsFirstLoadData;

	private BaseHandler					mHandler;

	// 表情页切换特效集合

	private JazzyViewPager.TransitionEffect mEffects[] = { JazzyViewPager.TransitionEffect.Standard, JazzyViewPager.TransitionEffect.Tablet, JazzyViewPager.TransitionEffect.CubeIn, JazzyViewPager.TransitionEffect.CubeOut, JazzyViewPager.TransitionEffect.FlipVertical, JazzyViewPager.TransitionEffect.FlipHorizontal, JazzyViewPager.TransitionEffect.Stack,
			JazzyViewPager.TransitionEffect.ZoomIn, JazzyViewPager.TransitionEffect.ZoomOut, JazzyViewPager.TransitionEffect.RotateUp, JazzyViewPager.TransitionEffect.RotateDown, JazzyViewPager.TransitionEffect.Accordion, };

	/**
	 * Face page index kept up to date by the indicator listener. It is used to turn a grid
	 * position into an index into keys.
	 */
	private int							currentPage = 0;

	/**
	 * Mirrors the visibility of faceLinearLayout. Every place that shows or hides the panel also
	 * updates it, so the back key and face button can rely on it.
	 */
	private boolean						isFaceShow  = false;							// 表情选择框是否显示

    /**
     * The page of group history most recently parsed from the server.
     */
    private ArrayList<TagMessage>	    mTagMsgList = null;

    /**
     * Set only when the intent action is "group chat view".
     */
    private boolean                     isGroupChat = false;

    /**
     * True when the signed-in user's tag list holds groupTag. It decides whether the input bar or
     * the join bar is shown, whether the head button is visible, and whether the exit menu item
     * appears.
     */
    private boolean                     isBindThisGroup = false;

    /**
     * Join bar, shown in group mode to users who are not members. It is the alternative to
     * line_lay_input.
     */
    private LinearLayout                line_lay_add_discuss = null;
    private LinearLayout                line_lay_input = null;

    /**
     * Push tag of the group, taken from the "GroupTag" extra. It also serves as the recent-list id
     * for the group.
     */
    private String                      groupTag = null;
    private String                      mTitle = null;
    /**
     * Group image. Outgoing group messages carry it in to_reader_id, and received group messages
     * pass that field back as the recent item's image.
     */
    private String                      mGroupFace = null;

    /**
     * True while the input box holds at least one character; whitespace counts.
     */
    private boolean                     isCanSend = false;

    /**
     * Order matters here. The handler is set before initData, which passes getHandler() to the
     * adapter. initData runs before initView because the mode flags, title and adapter must exist.
     * initView runs before initFacePage because faceViewPager and faceLinearLayout are looked up
     * there.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_main);
		mIsFirstLoadData = true;
		mHandler = new ChatHandler(this);
		setHandler(mHandler);
		initData();
		initView();

		initFacePage();
        // Registers for pushed messages and events. onDestroy removes it again, so the static list
        // only holds live screens.
        PushMessageReceiver.ehList.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("wzl chat", "onresume");
	}

	/**
	 * Hides the keyboard and the face panel, and resets isFaceShow, so the screen comes back with
	 * neither one open.
	 */
	@Override
	protected void onPause() {
		Log.e("wzl chat", "onpause");
		imm.hideSoftInputFromWindow(msgEt.getWindowToken(), 0);
		faceLinearLayout.setVisibility(View.GONE);
		isFaceShow = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		PushMessageReceiver.ehList.remove(this);
		super.onDestroy();

	}

	/**
	 * The head icon and title close the screen, while the head button leaves the group. The button
	 * is hidden for one-to-one chat, and initView shows it again only for group members.
	 */
	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);

		head_button = (Button) findViewById(R.id.head_button);
		head_button.setOnClickListener(clickListener);

        if(!isGroupChat)
        {
            head_button.setVisibility(View.GONE);
        }

		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);

	}

	/**
	 * Looks the title view up again before setting it, so it works no matter what initHeadView has
	 * done.
	 */
	private void setHeadTitle(String title) {
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		if (getIntent().getAction().equals("recent chat view")) // 从消息记录过来
		{
			mCustomerReader = (ReaderInfo) getIntent().getSerializableExtra("reader");
            // Asks the server for the other reader's push ids. onTaskComplete case 1029 copies the
            // returned bd user id and channel id into mCustomerReader, which the send path then
            // uses.
            doGetBaiduYunUserIDTask(mCustomerReader.getReader_id());
            mTitle = mCustomerReader.getNickname();
			MsgPagerNum = 0;
		} else if (getIntent().getAction().equals("ontime chat view")) // 从附近，或者好友列表过来的立刻跳转
		{
			mCustomerReader = (ReaderInfo) getIntent().getSerializableExtra("reader");
            mTitle = mCustomerReader.getNickname();
			MsgPagerNum = 0;
		}
        else if (getIntent().getAction().equals("group chat view")) // 群聊
        {
            isGroupChat = true;
            groupTag  = getIntent().getStringExtra("GroupTag");
            // Membership is decided by checking whether the tag list contains a new Tag(groupTag),
            // so it depends on Tag's equals. If the user is not logged in or the list is null, the
            // flag stays false.
            if(BaseAuth.isLogin() && PushApplication.getInstance().getTagList()!=null)
            {
                isBindThisGroup = PushApplication.getInstance().getTagList().contains(new Tag(groupTag));
            }
            mTitle = getIntent().getStringExtra("title");
            mGroupFace = getIntent().getStringExtra("groupImg");
			// Group pages start at 1. parserTagMsgHistoryFromServer treats page 1 as the first
			// page when choosing its "no records" toast.
			MsgPagerNum = 1;
            Log.e("wzl group chat", "groupTag=" + groupTag);
        }

        mOwnerReader = ReaderInfo.getInstance();
		mApplication = PushApplication.getInstance();
		mSpUtil = mApplication.getSpUtil();
		mGson = mApplication.getGson();
		mMsgDB = mApplication.getMessageDB();
		mRecentDB = mApplication.getRecentDB();

		// keys follows the face map's key set order, which the face index math depends on.
		Set<String> keySet = PushApplication.getInstance().getFaceMap().keySet();
		keys = new ArrayList<String>();
		keys.addAll(keySet);

        // In group mode this returns an empty list. The history arrives later through task 1031
        // and is inserted into this same list.
        mMsgListData = initMsgData();

        // The adapter keeps the list it is given, so later inserts into mMsgListData show up after
        // notifyDataSetChanged.
        mMsgAdapter = new MessageAdapter(this, getHandler(), getTaskPool(), mMsgListData);
	}

    /**
     * 初始化消息，对于普通用户，消息保存在SQLite中，每次启动程序后通过数据库加载消息记录
     * 对于群聊用户，消息从服务器上加载
     * @return
     */
	private List<ChatMessage> initMsgData() {
		List<ChatMessage> msgList = new ArrayList<ChatMessage>();

		// Group history is not stored locally. Only a server request is made here, and the
		// returned list stays empty.
		if(isGroupChat)
        {
            doTaskGetTagMsg(groupTag, MsgPagerNum);
        }
        else {
            // Loads local history for the owner and partner pair by page number. Each refresh
            // reloads with a larger MsgPagerNum instead of appending.
            List<ChatMessage> list = mMsgDB.getMsg(mOwnerReader.getReader_id(), mCustomerReader.getReader_id(), MsgPagerNum);
            if (list.size() > 0) {
                for (ChatMessage entity : list) {
                    msgList.add(entity);
                }
            }
        }
        return msgList;
    }

    /**
     * Sends mCustomerReader's id as readerId. The reply is handled under task 1029.
     */
    public void doGetBaiduYunUserIDTask(String readerid)
    {
        HashMap<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("readerId", mCustomerReader.getReader_id());
        try {

            // If starting the task fails, the exception is printed and the request is not retried.
            doTaskAsync(1029, "http://www.chatserver.example:6001/baidu/getBaiduId", urlParams);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /** 表情页的监听事件 */
	private void initFacePage() {
		// 获取页卡数
		List<View> lv = new ArrayList<View>();
		// Builds six pages, and each page's grid gets a FaceAdapter for its page index.
		for (int i = 0; i < 6; i++) {
			lv.add(getGridView(i));
		}
		FacePageAdeapter adapter = new FacePageAdeapter(lv, faceViewPager);

		faceViewPager.setAdapter(adapter);
		faceViewPager.setCurrentItem(currentPage);
		// The stored preference is used as an index into mEffects, so it must lie between 0 and
		// 11.
		faceViewPager.setTransitionEffect(mEffects[mSpUtil.getFaceEffect()]);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(faceViewPager);
		adapter.notifyDataSetChanged();
		faceLinearLayout.setVisibility(View.GONE);
		// The listener sits on the indicator, which is bound to the pager, so swipes keep
		// currentPage in step for the index math.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	/**
	 * Builds one page of faces. A tap either deletes backwards from the cursor or adds a face to
	 * the input box.
	 */
	private GridView getGridView(int i) {
		GridView gv = new GridView(this);
		// Seven columns per row.
		gv.setNumColumns(7); // 设置列数

		gv.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 选择时的颜色设置为透明

		gv.setBackgroundColor(Color.TRANSPARENT); // 整体背景颜色为透明

		gv.setCacheColorHint(Color.TRANSPARENT); // 设置拖动ListView时GridView的背景颜色为透明

		gv.setHorizontalSpacing(1); // 设置横向间距为1

		gv.setVerticalSpacing(1); // 设置竖向间距为1

		gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)); // 设置整体布局参数
		gv.setGravity(Gravity.CENTER); // 设置重力为居中

		FaceAdapter adapter = new FaceAdapter(this, i);
		gv.setAdapter(adapter);
		// Move events are consumed, so dragging inside the grid does not scroll it. Taps still
		// reach the item click handler.
		gv.setOnTouchListener(forbiddenScroll()); // 这段代码是防止拖动GridView的时候整体界面跟着动
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position NUM is the delete key, and the faces on a page occupy positions 0 to
				// NUM-1.
				if (position == PushApplication.NUM) // 如果点击了最后一个图标
				{
					int selection = msgEt.getSelectionStart();
					String text = msgEt.getText().toString();
					// If the character before the cursor is "]", the text back to the preceding
					// "[" is removed, so a whole face code goes in one tap. For "hi[ab]" with the
					// cursor at 6, lastIndexOf finds 2 and deletes 2..6, leaving "hi". At cursor 0
					// nothing happens.
					if (selection > 0) // 删除图标
					{
						String text2 = text.substring(selection - 1, selection);
						if ("]".equals(text2)) {
							int start = text.lastIndexOf("[", selection - 1);
							int end = selection;
							msgEt.getText().delete(start, end);
						} else {
							msgEt.getText().delete(selection - 1, selection);
						}
					}
				} else {
					// Turns page and position into an overall face index. With NUM faces per page,
					// page 2 position 3 gives 2*NUM+3.
					int count = currentPage * PushApplication.NUM + position; // 计算加载的位数

                    // Takes the resource id at that index from the map's values. If decodeResource
                    // returns null, the else branch inserts the code as plain text instead.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), (Integer)PushApplication.getInstance().getFaceMap().values().toArray()[count]);

					if (bitmap != null) {
						// 将图片进行缩放
						int rawHeight = bitmap.getHeight();
						// Scales to a fixed 40 by 40 whatever the aspect ratio. An 80x60 bitmap
						// gets widthScale 0.5 and heightScale about 0.667.
						int rawWidth = bitmap.getWidth();
						int newHeight = 40;
						int newWidth = 40;
						// 计算缩放因子
						float heightScale = ((float) newHeight) / rawHeight;
						float widthScale = ((float) newWidth) / rawWidth;
						// 新建立矩阵
						Matrix matrix = new Matrix();
						matrix.postScale(widthScale, heightScale);
						// 对图片进行缩放
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, rawWidth, rawHeight, matrix, true);
						ImageSpan imageSpan = new ImageSpan(ChatActivity.this, bitmap);
						String emojiStr = keys.get(count);
						// The image span covers the code from "[" through "]", so the box shows
						// the picture while getText still gives the code text that gets sent.
						SpannableString spannableString = new SpannableString(emojiStr);
						// 设置表情
						spannableString.setSpan(imageSpan, emojiStr.indexOf('['), emojiStr.indexOf(']') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// This branch adds the face at the end of the text, whereas the fallback
						// branch inserts at the cursor.
						msgEt.append(spannableString); // 把表情追加到输入框末尾

					} else {
						// The fallback rebuilds the content with setText from a String, which
						// leaves the whole box as plain text. The cursor is then placed just after
						// the inserted code.
						String ori = msgEt.getText().toString();
						int index = msgEt.getSelectionStart();
						StringBuilder stringBuilder = new StringBuilder(ori);
						stringBuilder.insert(index, keys.get(count));
						msgEt.setText(stringBuilder.toString());
						msgEt.setSelection(index + keys.get(count).length());
					}
				}
			}
		});
		return gv;
	}

	/** 监听事件注册 */
	private void initView() {

		initHeadView();

		// mTitle was set in initData: the partner's nickname, or the "title" extra for a group.
		setHeadTitle(mTitle);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		params = getWindow().getAttributes();

		mMsgListView = (MsgListView) findViewById(R.id.msg_listView);
		// Touching the list goes through onTouch, which closes the keyboard and the face panel.
		mMsgListView.setOnTouchListener(this);

		// Pull-up loading is off. Older history only comes in through pull-down, via onRefresh.
		mMsgListView.setPullLoadEnable(false);

		// 设置监听器，当需要更新的时候，通过onRefresh()或onLoadMore()更新内容。
		mMsgListView.setXListViewListener(this);

		mMsgListView.setAdapter(mMsgAdapter);
		// Jumps to the newest message. An empty list is left unselected.
		if (mMsgAdapter.getCount() >= 1)
			mMsgListView.setSelection(mMsgAdapter.getCount() - 1);

        line_lay_add_discuss = (LinearLayout)findViewById(R.id.add_discuss);
        line_lay_input = (LinearLayout)findViewById(R.id.inputBar);
        // Non-members in group mode see the join bar in place of the input bar. onClick for
        // add_discuss_btn switches them over when they join.
        if(isGroupChat)
        {
            if(isBindThisGroup)
            {
                head_button.setVisibility(View.VISIBLE);
                line_lay_input.setVisibility(View.VISIBLE);
                line_lay_add_discuss.setVisibility(View.GONE);
            }
            else
            {
                line_lay_add_discuss.setVisibility(View.VISIBLE);
                line_lay_input.setVisibility(View.GONE);
                head_button.setVisibility(View.GONE);
            }
        }
        else
        {
            line_lay_input.setVisibility(View.VISIBLE);
            line_lay_add_discuss.setVisibility(View.GONE);
        }

        add_to_tag_btn = (Button) findViewById(R.id.add_discuss_btn);
        add_to_tag_btn.setOnClickListener(this);

		sendBtn = (ImageView) findViewById(R.id.send_btn);

		faceBtn = (ImageView) findViewById(R.id.face_btn);

		msgEt = (EditText) findViewById(R.id.msg_et);

		faceLinearLayout = (LinearLayout) findViewById(R.id.face_ll);

		faceViewPager = (JazzyViewPager) findViewById(R.id.face_pager);

		msgEt.setOnTouchListener(this);

		// The back key closes the face panel and is consumed when either the panel is showing or
		// softInputMode is STATE_VISIBLE. Otherwise it returns false, so the activity handles back
		// as usual.
		msgEt.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 处理返回键
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE || isFaceShow) { // 隐藏表情选择框
						faceLinearLayout.setVisibility(View.GONE);
						isFaceShow = false;

						return true;
					}
				}
				return false;
			}
		});

		msgEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Only afterTextChanged matters. It keeps isCanSend in step with whether the box
				// is empty, and the send button checks it.
				if (s.length() > 0) {
                    isCanSend = true;
				} else {
                    isCanSend = false;
				}
			}
		});

		faceBtn.setOnClickListener(this);

		sendBtn.setOnClickListener(this);
	}

	/**
	 * Returns true only for ACTION_MOVE, consuming drags. Down and up events still pass through,
	 * so clicks keep working.
	 */
	private View.OnTouchListener forbiddenScroll() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.chat_actionbar_actions, menu);
		}

        MenuItem ExitGroup = menu.findItem(R.id.action_exit_group_chat);
        // The exit item appears only for members. After joining, onClick calls
        // invalidateOptionsMenu so this method runs again.
        if(isBindThisGroup)
        {
            ExitGroup.setVisible(true);
        }
        else
        {
            ExitGroup.setVisible(false);
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.action_recent_chat_list:
            // Opens the recent list with an action that selects group or reader entries.
            // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance in the back
            // stack.
            String chatAction = (isGroupChat ? "group recent chat" : "reader recent chat");
            Intent intent = new Intent();
            intent.setAction(chatAction);
            intent.setClass(this, RecentChatListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
			break;

        case R.id.action_exit_group_chat:
            // Drops the group tag locally, on the server and at the push service, then closes the
            // screen.
            delReaderTag(groupTag);
            finish();
            break;
		default:
            ret = super.onOptionsItemSelected(item);
			break;
		}


		return ret;
	}

	/**
	 * Posts the pushed message to the handler as what 6. arg1 is 2207 for messages that carry a
	 * tag and 2205 otherwise; these are the cases onTaskBaiDuYunReceive switches on. The sound for
	 * one-to-one messages plays here, while group sound is decided on receipt, where the sender
	 * can be checked.
	 */
	@Override
	public void onMessage(ChatMessage message) {

        Message handlerMsg = handler.obtainMessage(6);

        if(!TextUtils.isEmpty(message.getTag()))
        {
            handlerMsg.arg1 = 2207;
        }
        else
        {
            if(PushApplication.getInstance().getSpUtil().getMsgSound())
            {
                PushApplication.getInstance().getMediaPlayer().start();
            }
            handlerMsg.arg1 = 2205;
        }

        handlerMsg.obj = message;
        handler.sendMessage(handlerMsg);
	}

    @Override
    public void onBind(String method, int errorCode, String content) {

    }

    @Override
    public void onNotify(String title, String content) {

    }

    @Override
	public void onNetChange(boolean isNetConnected) {
		// Only a lost connection is reported; a restored one is not.
		if (!isNetConnected)
			T.showShort(this, "网络连接已断开");
	}

	// 输入框的点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.add_discuss_btn:             //加入该社区讨论组
            {
                Log.e("wzl chat view", "add discuss btn clicked");
                // Switches the screen to the member state right away, before any server reply.
                // setReaderTag updates the push tag, the server and the saved tags.
                // invalidateOptionsMenu brings up the exit item.
                isBindThisGroup = true;
                line_lay_input.setVisibility(View.VISIBLE);
                line_lay_add_discuss.setVisibility(View.GONE);
                setReaderTag(groupTag);
                head_button.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();

                // Stores a recent entry keyed by the group tag, so the group appears in the recent
                // list at once.
                RecentItem recentItem = new RecentItem(groupTag, mGroupFace, mTitle, "我加入了此讨论组", 0, System.currentTimeMillis());
                PushApplication.getInstance().getRecentDB().saveRecent(recentItem);
                break;
            }
			case R.id.face_btn: // 表情按钮
				// Hides the keyboard and pauses the calling thread for 80 ms before showing the
				// panel. A second tap simply hides the panel.
				if (!isFaceShow) {
					imm.hideSoftInputFromWindow(msgEt.getWindowToken(), 0); // 隐藏软键盘
					try {
						Thread.sleep(80);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					faceLinearLayout.setVisibility(View.VISIBLE);
					isFaceShow = true;

				} else {

					faceLinearLayout.setVisibility(View.GONE);
					isFaceShow = false;
				}
				break;
			case R.id.send_btn: // 发送消息按钮
			{
                // Nothing is sent while the box is empty. Text made only of spaces still gets
                // through.
                if(!isCanSend)
                    break;

				String msgtext = msgEt.getText().toString();

                ChatMessage msg = new ChatMessage();
                msg.setTime_samp(System.currentTimeMillis());
                // false marks the message as outgoing. The receive paths set true only on messages
                // from other readers.
                msg.setComMeg(false);
                msg.setMessage(msgtext);
                msg.setIsNew(0);
                msg.setFrom_reader_id(ReaderInfo.getInstance().getReader_id());
                msg.setFrom_bd_user_id(ReaderInfo.getInstance().getBd_user_id());
                if(isGroupChat)
                {
                    // For a group, nick is the group title and to_reader_id carries the group
                    // image. The receiving side reads that field back as the recent item's image.
                    msg.setNick(mTitle);
                    msg.setTag(groupTag);
                    msg.setTo_reader_id(mGroupFace);
                }
                else
                {
                    msg.setNick(ReaderInfo.getInstance().getNickname());
                    msg.setTo_reader_id(mCustomerReader.getReader_id());
                    msg.setTag("");
                }
                msg.setMsgType(1);

                // The message is shown locally before sending. msgtext was captured earlier, so
                // clearing the box afterwards does not affect what is sent.
                mMsgAdapter.upDateMsg(msg);
                mMsgListView.setSelection(mMsgAdapter.getCount() - 1);
                msgEt.setText("");

                //发给群消息
                if(isGroupChat)
                    sendTagMessage(groupTag, mGson.toJson(msg));

                //发个人消息
                else {

                    // One-to-one messages go as JSON to the partner's push user id, are saved
                    // locally and update the recent list. Group messages are not stored in the
                    // local database.
                    new SendMsgAsyncTask(mGson.toJson(msg), mCustomerReader.getBd_user_id(), "").send();

                    mMsgDB.saveMsg(mOwnerReader.getReader_id(), mCustomerReader.getReader_id(), msg);
                    // The recent id is owner_partner, for example "12_34". The receive path builds
                    // the same id from to_from for messages coming back from 34 to 12.
                    String recentId = mOwnerReader.getReader_id() + "_" + mCustomerReader.getReader_id();
                    RecentItem recentItem = new RecentItem(recentId, "reader_id="+mCustomerReader.getReader_id(), mCustomerReader.getNickname(), msgtext, 0, System.currentTimeMillis());
                    mRecentDB.saveRecent(recentItem);
                }

			}
                break;

			default:
				break;
		}

	}
    /**
     * Requests one page of group history. The reply, task 1031, is parsed by
     * parserTagMsgHistoryFromServer.
     */
    private void doTaskGetTagMsg(String tag, int pageIndex)
    {
        Log.e("wzl chat", "to get tag msg, tag = " + tag + "--pageIndex=" + pageIndex );
        HashMap<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("tagName", tag);
        urlParams.put("pageId", Integer.toString(pageIndex));
        try {

            doTaskAsync(1031, "http://www.chatserver.example:6001/baidu/tagMessageList", urlParams);
        } catch (Exception e1) {

            e1.printStackTrace();

        }
    }

    /**
     * Stores the message on the server (task 1033) and also pushes it to the tag with an empty
     * user id. The two calls start independently, and neither waits for the other's outcome.
     */
    private void sendTagMessage(String tag, String msg)
    {
        HashMap<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("tagName", tag);
        urlParams.put("message", msg);

        try
        {
            doTaskAsync(1033, "http://www.chatserver.example:6001/baidu/addTagMessage", urlParams);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        new SendMsgAsyncTask(msg, "", tag).send();
    }

    /**
     * Rejects a null tag, the text "null" and an empty string. The push-service SetTag call runs
     * on a new thread, and its result is only logged.
     */
    private void setReaderTag(String tag)
    {
        if(tag == null || tag.equals("null") || tag.length()<1)
        {
            Log.e("wzl chat", " set tag is not correct tag=" + tag);
            return;
        }
        Runnable setTagRunnable  = new Runnable() {
            @Override
			public void run() {
				String result = PushApplication.getInstance().getBaiduPush().SetTag(groupTag, ReaderInfo.getInstance().getBd_user_id());
				Log.e("wzl chat", " set tag to baidu result=" + result);
			}
		};
        new Thread(setTagRunnable).start();

        HashMap<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("tagName", tag);

        try
        {

            // The server's reply to the join comes back as task 1032 in onTaskComplete, where it
            // is only logged.
            doTaskAsync(1032, "http://www.chatserver.example:6001/baidu/joinBaiduTag", urlParams);
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }

        if (PushApplication.getInstance().getTagList() == null) {
            // as UiLogin does: the list from the saved tags
            ArrayList<Tag> tagList = new ArrayList<Tag>();
            // Rebuilds the list from the saved tag names so that the add below has a list to go
            // into.
            for (String tagName : mSpUtil.getTags()) {
                tagList.add(new Tag(tagName));
            }
            PushApplication.getInstance().setTagList(tagList);
        }
        // The tag is added without checking for duplicates, and the whole list is then saved back
        // to preferences.
        PushApplication.getInstance().getTagList().add(new Tag(groupTag));
        mSpUtil.setTags(PushApplication.getInstance().getTagList());
    }

    /**
     * Mirrors setReaderTag. It deletes the push tag on a new thread, asks the server to leave
     * (task 1034), then removes the tag locally and saves the list.
     */
    private void delReaderTag(String tag)
    {
        if(tag == null || tag.equals("null") || tag.length()<1)
        {
            Log.e("wzl chat", " del tag is not correct tag=" + tag);
            return;
        }
        Runnable delTagRunnable  = new Runnable() {
            @Override
            public void run() {
                String result = PushApplication.getInstance().getBaiduPush().DeleteTag(groupTag, ReaderInfo.getInstance().getBd_user_id());
                Log.e("wzl chat", " del tag to baidu result=" + result);
            }
        };
        new Thread(delTagRunnable).start();

        HashMap<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("tagName", tag);

        try
        {

            doTaskAsync(1034, "http://www.chatserver.example:6001/baidu/leaveBaiduTag", urlParams);
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }

        // remove drops the first entry that equals new Tag(groupTag), so it depends on Tag's
        // equals.
        PushApplication.getInstance().getTagList().remove(new Tag(groupTag));
        mSpUtil.setTags(PushApplication.getInstance().getTagList());
    }

    /**
     * Returns false, so the list still scrolls and the input box still takes focus and places the
     * cursor after this runs.
     */
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.msg_listView:
			imm.hideSoftInputFromWindow(msgEt.getWindowToken(), 0);
			faceLinearLayout.setVisibility(View.GONE);
			isFaceShow = false;
			break;
		case R.id.msg_et:
			imm.showSoftInput(msgEt, 0);
			faceLinearLayout.setVisibility(View.GONE);
			isFaceShow = false;
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onNewFriend(ReaderInfo u) {

	}

	@Override
	public void onRefresh() {
        // Group mode asks for the next page. The reply is prepended by
        // parserTagMsgHistoryFromServer, which also stops the refresh indicator.
        if(isGroupChat)
        {
            MsgPagerNum++;
            mIsFirstLoadData = false;
            doTaskGetTagMsg(groupTag, MsgPagerNum);
        }
        else {
            MsgPagerNum++;
            // Restores the position after reloading a larger page. With 10 items before and 20
            // after, it selects 20-10-1=9, the last of the older messages just loaded.
            int position = mMsgAdapter.getCount();
            mMsgListData.clear();
            mMsgListData = initMsgData();
            mMsgAdapter.setMessageList(mMsgListData);
            mMsgListView.stopRefresh();
            mMsgListView.setSelection(mMsgAdapter.getCount() - position - 1);
            L.i("MsgPagerNum = " + MsgPagerNum + ", adapter.getCount() = " + mMsgAdapter.getCount());
        }
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * 收到推送消息
	 *
	 * @param msg
	 */
	@Override
	public void onTaskBaiDuYunReceive(Message msg) {


		// Unread flag stored in the recent item: 1 when the message is not shown on this screen.
		int isNew = 0;
        String recentId;
		ChatMessage msgItem;
		switch (msg.arg1) {
			case 2205:
			{
				Log.e("wzl-onTaskBaiDuYunReceive", "new reader message");
				msgItem = (ChatMessage) msg.obj;
                String toReaderId = msgItem.getTo_reader_id();

                // Messages addressed to a different reader are dropped before being saved or added
                // to the recent list.
                if(!toReaderId.equals(mOwnerReader.getReader_id())) {
                    Log.e("wzl chatActity", "others message, need to upload to local server...");
                    break;
                }

				// A message is shown only when it comes from the current partner. In group mode
				// mCustomerReader is null, so every one-to-one message is marked unread.
				if (mCustomerReader != null && msgItem.getFrom_reader_id().equals(mCustomerReader.getReader_id())) {
					mMsgAdapter.upDateMsg(msgItem);
					mMsgListView.setSelection(mMsgAdapter.getCount() - 1);
				} else {
					isNew = 1;
				}

				// Saved under the pair (to, from). The recent id to_from matches the id the send
				// path builds.
				mMsgDB.saveMsg(toReaderId, msgItem.getFrom_reader_id(), msgItem);
                recentId = toReaderId + "_" + msgItem.getFrom_reader_id();
                RecentItem recentItem = new RecentItem(recentId, "reader_id=" + msgItem.getFrom_reader_id(), msgItem.getNick(), msgItem.getMessage(), isNew, System.currentTimeMillis());
                mRecentDB.saveRecent(recentItem);
				break;
			}

            case 2207:
                Log.e("wzl-onTaskBaiDuYunReceive", "new group message");
                msgItem = (ChatMessage) msg.obj;
                // The sound plays only for messages from other readers.
                if (PushApplication.getInstance().getSpUtil().getMsgSound() && !msgItem.getFrom_reader_id().equals(ReaderInfo.getInstance().getReader_id())) {
                    PushApplication.getInstance().getMediaPlayer().start();
                }
                String faceImg = msgItem.getTo_reader_id();
                // A message for this group from another reader is shown as incoming. The user's
                // own echoes are not added again, since sending already displayed them. Messages
                // for other groups are marked unread.
                if(msgItem.getTag().equals(groupTag) && !msgItem.getFrom_reader_id().equals(ReaderInfo.getInstance().getReader_id())) {
                    msgItem.setComMeg(true);
                    mMsgAdapter.upDateMsg(msgItem);
                }
                else if(msgItem.getFrom_reader_id().equals(ReaderInfo.getInstance().getReader_id()))
                {
                    isNew = 0;
                }
                else
                {
                    isNew = 1;
                }

                // The recent entry is keyed by the group tag, with the group image taken from
                // to_reader_id.
                recentId = msgItem.getTag();
                RecentItem recentItem = new RecentItem(recentId, faceImg, msgItem.getNick(), msgItem.getMessage(), isNew, System.currentTimeMillis());
                mRecentDB.saveRecent(recentItem);
                break;
		}
	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);

		ReaderInfo tempR;
		switch (taskId) {
			case 1029: // 获取百度的user_id
				// The code is trimmed and compared with "10000". Only that value leads to reading
				// the result.
				if (message.getCode().trim().equals("10000")) {
					try {
						tempR = (ReaderInfo) message.getResult("ReaderInfo");
						mCustomerReader.setBd_user_id(tempR.getBd_user_id());
						mCustomerReader.setBd_channel_id(tempR.getBd_channel_id());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					toast("获取账号失败！");
				}
				break;
            case 1031:
                parserTagMsgHistoryFromServer(message);
                break;
            case 1033:            //添加讨论记录到本地服务器
                if (message.getCode().trim().equals("10000")) {
                    Log.i("wzl chat", " save tag message to local server ok!");
                } else {
                    Log.e("wzl chat", " save tag message to local server failed!");
                }
                break;
            case 1032:         //加入讨论组到本地服务器
                if (message.getCode().trim().equals("10000")) {
                    Log.i("wzl chat", " save tag to local server ok!");
                } else {
                    Log.e("wzl chat", " save tag to local server failed!");
                }
                break;
			default:
				break;
		}
	}

    /**
     * Each TagMessage's text_content is parsed as ChatMessage JSON, and each one is inserted at
     * index 0. A page returned as a, b, c therefore ends up as c, b, a ahead of the messages
     * already shown.
     */
    private void parserTagMsgHistoryFromServer(BaseMessage message)
    {
        String resultCode = message.getCode().trim();
        if(resultCode.equals("10000")) {
            try {
                mTagMsgList = (ArrayList<TagMessage>) message.getResultList("TagMessage");
                for(int i=0; i< mTagMsgList.size(); i++)
                {
                    ChatMessage msgItem = PushApplication.getInstance().getGson().fromJson(mTagMsgList.get(i).getText_content(), ChatMessage.class);
                    if(!msgItem.getFrom_reader_id().equals(ReaderInfo.getInstance().getReader_id()))
                    {
                        msgItem.setComMeg(true);
                    }

                    mMsgListData.add(0, msgItem);
                }

                mMsgAdapter.notifyDataSetChanged();
                mMsgListView.stopRefresh();
                // After a refresh, selecting the new page's size puts the previously first message
                // just below the inserted ones. For example, with 15 new messages position 15 is
                // selected. On the first load no position is set.
                if(!mIsFirstLoadData) {
                    mMsgListView.setSelection(mTagMsgList.size());
                }

                // On success the method returns here. A parse exception is printed and falls
                // through to the end.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(resultCode.equals("10001"))
        {
            mMsgListView.stopRefresh();
            if(MsgPagerNum == 1) {
                toast("没有相关消息记录！");
            }
            else
            {
                toast("所有数据加载完毕！");
            }
        }


    }

	/**
	 * Handles head-bar clicks: the icon and title close the screen, and the head button leaves the
	 * group before closing.
	 */
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.img_head_bar_icon:
				case R.id.tv_head_bar_title:
					finish();
					break;
                case R.id.head_button:
                    delReaderTag(groupTag);
                    finish();
                    break;
			}

		}

	}

	/**
	 * Handles image loading for the list. Message what 5 carries a bitmap in obj and a view tag
	 * under "data". The matching ImageView is looked up in the list, and any exception is shown as
	 * a toast.
	 */
	private class ChatHandler extends BaseHandler {

        private String       imgTag;
		private ImageView    imgV;

		public ChatHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				switch (msg.what) {

					case 5:
					    imgTag = msg.getData().getString("data");
						// findViewWithTag returns null when no row with that tag is on screen, so
						// the null check skips bitmaps for rows that are not displayed.
						imgV = (ImageView) mMsgListView.findViewWithTag(imgTag);
                        if(imgV!=null && msg.obj!=null) {
                            imgV.setImageBitmap((Bitmap) msg.obj);
                        }

						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ui.toast(e.getMessage());
			}
		}

	}

}
